/*
 * Lists Bluetooth devices for the user to pick one. Paired devices are added during creation, and
 * a discovery scan then adds found devices through a broadcast receiver. addDevice keeps devices
 * and deviceAdapter in step by appending to both and skipping addresses already listed, so row i
 * of the list matches devices.get(i). When there is no adapter, or Bluetooth is off or disabled,
 * bluetoothAdapter is set to null; this disables the start button and turns startScan into a
 * no-op. onDestroy cancels discovery and unregisters the receiver.
 */
package nl.selraro.android.fingerprintreader.views;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners.DeviceSelectListener;
import app.model.ScannerDevice;
import d.a.a.a.database.PersonRepository;
import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nl.selraro.android.fingerprintreader.R;

public class DevicesActivity extends AppCompatActivity {

    public ArrayAdapter<String> deviceAdapter;
    public Button startButton;
    public TextView statusText;
    public PersonRepository repository;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Replaced in onCreate. Its order must stay the same as the rows of deviceAdapter.
     */
    public List<ScannerDevice> devices = new ArrayList<>();

    public final void addDevice(final ScannerDevice scanner){
        boolean addNew = true;
        for (ScannerDevice device : this.devices) {
            // The comparison ignores case, so "0A:1B" and "0a:1b" count as the same device. A
            // scanner with a null address never matches, so it is always added.
            if ((scanner.address != null && scanner.address.equalsIgnoreCase(device.address))){
                addNew = false;
                break;
            }
        }
        if (addNew) {
            this.devices.add(scanner);
            this.deviceAdapter.add(scanner.name);
        }
    }

    public final void startScan(){
        if (bluetoothAdapter != null) {
            statusText.setText(R.string.devices_status_start);
            // A running discovery is cancelled and started again, so each press begins a fresh
            // scan. The status text is set without checking the result of startDiscovery.
            if (bluetoothAdapter.isDiscovering()) {bluetoothAdapter.cancelDiscovery();}
            bluetoothAdapter.startDiscovery();
        }
    }

    public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Discover Bluetooth device
            if (BluetoothDevice.ACTION_FOUND.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final ScannerDevice scanner = new ScannerDevice(device.getName(), device.getAddress());
                // Found devices without a name are skipped. Paired devices added in onCreate get
                // no such check.
                if (!CommonUtils.isBlank(scanner.name)){ addDevice(scanner); }
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        this.repository = new PersonRepository(this);
        this.devices = new ArrayList<>();
        CommonUtils.setupHeader(this, findViewById(R.id.devicesActivity), getString(R.string.devices_title), R.id.devicesHeader );

        this.statusText = findViewById(R.id.devices_status);
        startButton = findViewById(R.id.devicesStartButton);
        ListView newDevicesListView = findViewById(R.id.devicesListView);
        deviceAdapter = new ArrayAdapter<>(this, R.layout.devicelist_row);
        newDevicesListView.setAdapter(deviceAdapter);

        // Discover new devices
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Registered before the Bluetooth checks and whatever their outcome, which is why
        // onDestroy can unregister it in every case.
        registerReceiver(discoveryReceiver, filter);

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Both failure branches null the adapter and disable the button; only the status message
        // tells the off state apart from the disabled state.
        if (this.bluetoothAdapter == null || this.bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
            this.bluetoothAdapter = null;
            this.startButton.setEnabled(false);
            this.statusText.setText(R.string.devices_status_bluetooth_error_unavailable);
        } else if (this.bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            this.bluetoothAdapter = null;
            this.startButton.setEnabled(false);
            this.statusText.setText(R.string.devices_status_bluetooth_error_disabled);
        } else {
            // Paired devices are listed before any scan result and pass through the same duplicate
            // check.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                final ScannerDevice scanner = new ScannerDevice(device.getName(), device.getAddress());
                addDevice(scanner);
            }
        }

        startButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startScan();
                }
            }
        );
        ListView foundDevicesListView = findViewById(R.id.devicesListView);
        // The listener receives the whole activity, and is attached to the same devicesListView
        // that shows deviceAdapter.
        foundDevicesListView.setOnItemClickListener(new DeviceSelectListener(this));
        // Scans as soon as the screen opens. This does nothing when bluetoothAdapter was nulled
        // above.
        startScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.bluetoothAdapter != null) {
            // Any exception from cancelDiscovery is swallowed, so the receiver is still
            // unregistered afterwards.
            try{this.bluetoothAdapter.cancelDiscovery();} catch (Exception ex){}
        }
        if (this.discoveryReceiver !=null) {unregisterReceiver(this.discoveryReceiver);}
    }
}
