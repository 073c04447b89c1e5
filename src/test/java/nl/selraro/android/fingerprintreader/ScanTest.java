/*
 * Tests choosing a Bluetooth reader, scanning a finger, storing and deleting scans, and the byte
 * handling beneath them. Robolectric's Bluetooth shadows and the `FingerprintReader` test class
 * provide a device that answers scans from a picture file on an RFCOMM socket. Several tests skip
 * the link and feed `messageHandler` directly, to check how the scan tab assembles packets and
 * builds the image. `setUp` resets state, stores a login, resets the shadow devices and enables
 * the adapter. `openScanTab`, `picture`, `connectReader`, `scan` and `storedFinger` are shared
 * with the PDF and person tests.
 */
package nl.selraro.android.fingerprintreader;

import static nl.selraro.android.fingerprintreader.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.imageio.ImageIO;

import app.bluetooth.BluetoothService;
import app.listeners.ScanFragment;
import app.model.FingerprintImage;
import app.model.Person;
import app.model.ScannerDevice;
import app.util.CommonUtils;
import d.a.a.a.database.DatabaseHelper;
import d.a.a.a.database.FingerprintStore;
import d.a.a.a.database.PersonRepository;
import nl.selraro.android.fingerprintreader.views.DetailActivity;
import nl.selraro.android.fingerprintreader.views.DevicesActivity;
import nl.selraro.android.fingerprintreader.views.MainActivity;
import stubs.FingerprintReader;

/** Jobs 9, 10 and 11: choose the reader, scan a finger, delete a scan, and what they rest on */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The device address used for the reader in every test, and stored in `selectedDevice`.
     */
    public static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The top-left pixel colour of a finger button whose finger has a scan; `UNSET` is the colour
     * for a finger without one. Both are compared through `color`.
     */
    public static final int SET = 0xFF2E7D32;
    public static final int UNSET = 0xFFB0BEC5;

    /**
     * The default adapter, enabled in `setUp`; tests create devices and sockets through it.
     */
    public BluetoothAdapter adapter;

    @Before
    public void setUp() {
        reset();
        storeLogin(new Date());
        ShadowBluetoothDevice.reset();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Opens the detail screen the way the main screen does, then switches the bottom navigation to
     * the scan tab. It idles the looper so the fragment is attached before it is returned. A null
     * person opens the tab for tests that store nothing.
     */
    public static ScanFragment openScanTab(Person person) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showDetail(person);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        detail.bottomNav.setSelectedItemId(R.id.navigation_scan);
        shadowOf(Looper.getMainLooper()).idle();
        return detail.scanFragment;
    }

    /**
     * Assumes the button's drawable is a bitmap, and reads its top-left pixel.
     */
    public static int color(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /** Grey stripes from black on the left to white on the right, upside down in the lower half */
    public static File picture() throws Exception {
        BufferedImage image = new BufferedImage(256, 360, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 360; y++) {
            for (int x = 0; x < 256; x++) {
                // `x / 16` gives 16 bands numbered 0 to 15, and times 17 spreads them from 0 to
                // 255. For example, x = 20 is band 1, grey 17, which is 0xFF111111. In the lower
                // half the bands run the other way, so x = 250 gives 15 - 15 = 0, black.
                int grey = (y < 180 ? x / 16 : 15 - x / 16) * 17;
                image.setRGB(x, y, grey << 16 | grey << 8 | grey);
            }
        }
        // A new temporary file, so each caller gets its own picture and can overwrite it.
        File file = File.createTempFile("finger", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void chooseTheReader() throws Exception {
        // A paired reader is listed before discovery starts.
        BluetoothDevice paired = adapter.getRemoteDevice(ADDRESS);
        shadowOf(paired).setName("Reader 1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        ScanFragment scan = openScanTab(null);
        scan.onOptionsItemSelected(scan.connectItem);
        Intent intent = shadowOf(scan.getActivity()).getNextStartedActivity();
        assertEquals(DevicesActivity.class.getName(), intent.getComponent().getClassName());

        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, intent).setup().get();
        // Opening the devices screen starts discovery.
        assertTrue(adapter.isDiscovering());
        found(adapter.getRemoteDevice("66:77:88:99:AA:BB"), "Reader 2");
        // The same device found twice is listed once.
        found(adapter.getRemoteDevice("66:77:88:99:AA:BB"), "Reader 2");
        // A found device without a name is not listed, so the count stays at two.
        found(adapter.getRemoteDevice("CC:CC:CC:CC:CC:CC"), null);
        assertEquals(Arrays.asList("Reader 1", "Reader 2"), Arrays.asList(devices.deviceAdapter.getItem(0), devices.deviceAdapter.getItem(1)));
        assertEquals(2, devices.deviceAdapter.getCount());

        ListView list = devices.findViewById(R.id.devicesListView);
        // Clicking the second row selects Reader 2. The choice shows in the status line, becomes
        // `selectedDevice`, and is stored in settings as both name and address.
        list.performItemClick(null, 1, 1);
        assertEquals(app().getString(R.string.devices_status_device_selected) + "Reader 2", ((TextView) devices.findViewById(R.id.devices_status)).getText().toString());
        assertEquals("66:77:88:99:AA:BB", PersonRepository.selectedDevice.address);
        assertEquals("Reader 2", stored("nl.funico.fingerprintreader.usersettings.scanner_name"));
        assertEquals("66:77:88:99:AA:BB", stored("nl.funico.fingerprintreader.usersettings.scanner_address"));
    }

    /**
     * Sets the device name first, because the screen reads the name when the broadcast arrives.
     * Idling delivers the broadcast before the caller checks the list.
     */
    public static void found(BluetoothDevice device, String name) {
        shadowOf(device).setName(name);
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void devicesScreenTellsWhenBluetoothIsOffOrMissing() {
        // A disabled adapter that is turning off gives the disabled message and a disabled start
        // button.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_OFF);
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        assertEquals(app().getString(R.string.devices_status_bluetooth_error_disabled), ((TextView) devices.findViewById(R.id.devices_status)).getText().toString());
        assertFalse(devices.startButton.isEnabled());

        // The unsupported flag is static shadow state, so `finally` restores it; otherwise later
        // tests would run without Bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
            assertEquals(app().getString(R.string.devices_status_bluetooth_error_unavailable), ((TextView) devices.findViewById(R.id.devices_status)).getText().toString());
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    /** The reader stand-in, chosen as the app's reader, scanning the picture file */
    public static void connectReader(File picture) throws Exception {
        ShadowBluetoothDevice.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(reader).setName("Reader 1");
        BluetoothSocket socket = reader.createRfcommSocketToServiceRecord(BluetoothService.SERIAL_PORT_UUID);
        FingerprintReader.attach(socket, picture);
        PersonRepository.selectedDevice = new ScannerDevice("Reader 1", ADDRESS);
    }

    public static void scan(ScanFragment scan) throws Exception {
        // Waits until the status shows that the finger was received, which happens only after the
        // whole image has arrived.
        scan.scanButton.performClick();
        waitUntil(() -> app().getString(R.string.bluetooth_fingerreceived).equals(scan.statusLabel.getText().toString()));
    }

    @Test
    public void scanAFingerAndSaveIt() throws Exception {
        connectReader(picture());
        Person person = PersonsTest.person("Anna", "Amsterdam", "A1");

        ScanFragment scan = openScanTab(person);
        // The scanner name appears only once the link is up; scanning earlier would fail.
        waitUntil(() -> "Reader 1".equals(scan.scannerNameLabel.getText().toString()));
        scan.fingerLeftThumb.performClick();
        assertEquals("Left thumb", scan.fingerNameLabel.getText().toString());
        assertTrue(scan.scanButton.isEnabled());
        // Before a scan exists, PDF is disabled.
        assertFalse(scan.pdfItem.isEnabled());

        scan(scan);
        Bitmap image = ((BitmapDrawable) scan.fingerImage.getDrawable()).getBitmap();
        // Pixels follow `picture()`: black and 0x11 grey in the first bands of the top half, white
        // at the right, and black at the right of the lower half.
        assertEquals(256, image.getWidth());
        assertEquals(0xFF000000, image.getPixel(3, 10));
        assertEquals(0xFF111111, image.getPixel(20, 10));
        assertEquals(0xFFFFFFFF, image.getPixel(250, 10));
        assertEquals(0xFF000000, image.getPixel(250, 350));
        // Only the scanned finger's button turns to `SET`.
        assertEquals(SET, color(scan.fingerLeftThumb));
        assertEquals(UNSET, color(scan.fingerRightThumb));
        assertTrue(scan.pdfItem.isEnabled());
        assertTrue(scan.deleteItem.isEnabled());

        shadowOf(scan.getActivity()).clickMenuItem(R.id.action_detail_save);
        String fileName = "Person" + person.id + "_finger_left_thumb.jpg";
        // Saving writes a non-empty JPEG named after the person and finger key, and a Finger row
        // holding the same name.
        assertTrue(new File(app().getDir("finger_data", 0), fileName).length() > 0);
        try (Cursor cursor = new DatabaseHelper(app()).getReadableDatabase().rawQuery("SELECT PersonId, FingerKey, Name, ImageFileName FROM Finger", null)) {
            cursor.moveToFirst();
            assertEquals(person.id + "|finger_left_thumb|Left thumb|" + fileName,
                    cursor.getInt(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(3));
        }

        ScanFragment reopened = openScanTab(person);
        // A reopened tab marks the stored finger and loads its image. A finger without a scan
        // shows no image and leaves PDF disabled.
        assertEquals(SET, color(reopened.fingerLeftThumb));
        reopened.fingerLeftThumb.performClick();
        assertTrue(CommonUtils.hasImage(reopened.fingerImage));
        reopened.fingerRightThumb.performClick();
        assertFalse(CommonUtils.hasImage(reopened.fingerImage));
        assertFalse(reopened.pdfItem.isEnabled());
    }

    @Test
    public void aLinkLostDuringAScanLetsTheNextLinkScan() throws Exception {
        BluetoothDevice reader = adapter.getRemoteDevice(ADDRESS);
        shadowOf(reader).setName("Reader 1");
        // The socket is made before the tab opens and is never fed a reply, so the scan waits
        // until its stream is closed.
        BluetoothSocket silent = reader.createRfcommSocketToServiceRecord(BluetoothService.SERIAL_PORT_UUID);
        PersonRepository.selectedDevice = new ScannerDevice("Reader 1", ADDRESS);
        ScanFragment scan = openScanTab(null);
        waitUntil(() -> "Reader 1".equals(scan.scannerNameLabel.getText().toString()));
        scan.fingerLeftThumb.performClick();
        scan.scanButton.performClick();
        // Closing the input feeder ends the stream in the middle of the scan, and the tab must
        // report the lost connection.
        shadowOf(silent).getInputStreamFeeder().close();
        waitUntil(() -> app().getString(R.string.bluetooth_connection_lost).equals(scan.statusLabel.getText().toString()));

        // A working reader is attached and connected by hand; the scan that follows must complete.
        connectReader(picture());
        scan.bluetoothService.connect(adapter.getRemoteDevice(ADDRESS));
        waitUntil(() -> "Reader 1".equals(scan.scannerNameLabel.getText().toString()));
        scan(scan);
    }

    @Test
    public void aSecondTapDuringTheTransferKeepsTheImageWhole() throws Exception {
        ScanFragment scan = openScanTab(null);
        scan.fingerLeftThumb.performClick();
        // Puts the fragment in the receiving state for command 0x30, as a started scan would,
        // without a link.
        scan.receiving = true;
        scan.expectedCommand = 0x30;
        byte[] pixels = FingerprintReader.scan(picture());
        // Message `what` 2 carries a chunk, with its length in `arg1`. The first 20000 bytes of a
        // scan arrive here.
        scan.messageHandler.handleMessage(scan.messageHandler.obtainMessage(2, 20000, -1, Arrays.copyOf(pixels, 20000)));
        // A second tap while bytes are still arriving must not restart or drop the transfer.
        scan.scanButton.performClick();
        byte[] rest = Arrays.copyOfRange(pixels, 20000, pixels.length);
        scan.messageHandler.handleMessage(scan.messageHandler.obtainMessage(2, rest.length, -1, rest));
        assertTrue(CommonUtils.hasImage(scan.fingerImage));
        // The bottom-right pixel comes from the last bytes, black in the reversed lower half, so
        // the image was built whole.
        assertEquals(0xFF000000, ((BitmapDrawable) scan.fingerImage.getDrawable()).getBitmap().getPixel(250, 350));
    }

    /** A stored right ring finger scan of the person, with its image and vector files */
    public static FingerprintImage storedFinger(Person person) throws Exception {
        return storedFinger(person, "finger_right_ring", "Right ring finger", 0);
    }

    /** A stored scan of the finger, in one grey level, with its image and vector files */
    public static FingerprintImage storedFinger(Person person, String key, String name, int grey) throws Exception {
        FingerprintImage finger = new FingerprintImage();
        finger.fingerKey = key;
        finger.fingerName = name;
        finger.imageFileName = "Person" + person.id + "_" + key + ".jpg";
        finger.vectorFileName = "Person" + person.id + "_" + key + ".pdf";
        File image = new File(app().getDir("finger_data", 0), finger.imageFileName);
        Bitmap print = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        print.eraseColor(0xFF000000 | grey * 0x010101);
        try (FileOutputStream out = new FileOutputStream(image)) {
            print.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        File vector = new File(image.getParent(), finger.vectorFileName);
        assertTrue(vector.createNewFile());
        new FingerprintStore(app()).saveFingerprints(new ArrayList<>(Arrays.asList(finger)), person.id);
        return finger;
    }

    @Test
    public void deleteAScan() throws Exception {
        Person person = PersonsTest.person("Anna", "Amsterdam", "A1");
        FingerprintImage finger = storedFinger(person);
        File image = new File(app().getDir("finger_data", 0), finger.imageFileName);
        File vector = new File(image.getParent(), finger.vectorFileName);
        ScanFragment scan = openScanTab(person);
        // The stored finger's button shows as scanned when the tab opens.
        assertEquals(SET, color(scan.fingerRightRing));
        scan.fingerRightRing.performClick();
        scan.onOptionsItemSelected(scan.deleteItem);
        confirm(app().getString(R.string.msg_finger_delete_confirmation));

        // Confirming deletes both files and clears the names, the image, the finger label and the
        // button colour.
        assertFalse(image.exists());
        assertFalse(vector.exists());
        assertNull(scan.currentFingerprint.imageFileName);
        assertNull(scan.currentFingerprint.vectorFileName);
        assertFalse(CommonUtils.hasImage(scan.fingerImage));
        assertEquals("", scan.fingerNameLabel.getText().toString());
        assertEquals(UNSET, color(scan.fingerRightRing));
    }

    @Test
    public void packetRepliesAreAssembledByTheirLength() {
        ScanFragment scan = openScanTab(null);
        // A reply to command 0x31 is expected.
        scan.expectedCommand = 0x31;
        scan.receiving = true;
        // The first 7 bytes are a reply header. The fragment records a packet length of 7 and
        // keeps receiving, because the reply is not complete.
        scan.messageHandler.handleMessage(scan.messageHandler.obtainMessage(2, 7, -1, new byte[] {'F', 'T', 0, 0, 0x31, 2, 0}));
        assertEquals(7, scan.packetLength);
        assertTrue(scan.receiving);
        // The next 4 bytes complete the reply, so the packet length goes back to 0 and receiving
        // ends.
        scan.messageHandler.handleMessage(scan.messageHandler.obtainMessage(2, 4, -1, new byte[] {0, 0, 5, 6}));
        assertEquals(0, scan.packetLength);
        assertFalse(scan.receiving);
    }

    @Test
    public void convertToBmpKeepsTheRowsAndNibblesInOrder() {
        // A 4x3 image at two pixels per byte needs 6 bytes, plus 1 leading byte skipped by the
        // offset argument 1.
        byte[] data = new byte[1 + 4 * 3 / 2];
        data[1] = (byte) 0xF0;  // top row: white, black
        data[6] = 0x0F;         // bottom row: ..., black, white
        byte[] bmp = CommonUtils.convertToBmp(data, 4, 3, 1);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
        assertEquals(0xFFFFFFFF, bitmap.getPixel(0, 0));
        assertEquals(0xFF000000, bitmap.getPixel(1, 0));
        assertEquals(0xFF000000, bitmap.getPixel(2, 2));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(3, 2));
    }

    @Test
    public void failedSavesKeepTheOldFileNames() {
        // A detail screen with no person is enough to give the finger a context for its files.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        FingerprintImage finger = new FingerprintImage();
        finger.personNumber = 5;
        finger.fingerKey = "finger_left_fore";
        finger.setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Putting a directory at the image file's path makes the JPEG save fail; `imageFileName`
        // must stay null.
        assertTrue(finger.getImageFile(detail).mkdir());
        assertFalse(finger.saveBitmap(detail));
        assertNull(finger.imageFileName);

        finger.vectorFileName = "old.pdf";
        // Copying from a source path that does not exist fails, and the previous vector name is
        // kept.
        finger.setSourcePath("/nonexistent/finger.pdf");
        assertFalse(finger.saveVectorFile(detail));
        assertEquals("old.pdf", finger.vectorFileName);
    }
}
