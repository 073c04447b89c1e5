/*
 * Holds a scanner's display name and address.
 */
package app.model;

/**
 * Scanner device name and address
 */
public class ScannerDevice {
	public String name;
	public String address;

    /**
     * The empty constructor leaves both fields null.
     */
    public ScannerDevice() {
    }

    public ScannerDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
