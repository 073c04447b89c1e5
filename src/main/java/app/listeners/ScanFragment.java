/*
 * Screen for capturing fingerprints over Bluetooth. Tapping one of ten finger buttons picks or
 * creates a record in the repository, and the scan button then sends a request frame to the
 * connected reader. Replies reach messageHandler, which collects image bytes until enough have
 * arrived, turns them into a bitmap on the current record and refreshes the button icons. The scan
 * button and the handler share receiving, expectedCommand and the buffer lengths, which are reset
 * before each request. Lifecycle methods create, start and connect the BluetoothService to the
 * scanner stored in the repository, and stop it on destroy.
 */
package app.listeners;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import androidx.core.internal.view.SupportMenu;
import androidx.fragment.app.Fragment;
import app.util.CommonUtils;
import app.bluetooth.BluetoothService;
import d.a.a.a.database.PersonRepository;
import app.model.FingerprintImage;
import app.model.ScannerDevice;
import app.ui.helper.FingerprintApi;
import app.ui.helper.ListFilter;
import app.ui.helper.PdfGenerateTask;
import nl.selraro.android.fingerprintreader.R;
import nl.selraro.android.fingerprintreader.views.DevicesActivity;

public class ScanFragment extends Fragment {

    public ImageView fingerImage;
    public Button scanButton;
    public TextView fingerNameLabel;
    public TextView scannerNameLabel;
    public TextView statusLabel;
    public ImageButton fingerRightLittle;
    public ImageButton fingerRightRing;
    public ImageButton fingerRightMiddle;
    public ImageButton fingerRightFore;
    public ImageButton fingerRightThumb;

    public ImageButton fingerLeftThumb;
    public ImageButton fingerLeftFore;
    public ImageButton fingerLeftMiddle;
    public ImageButton fingerLeftRing;
    public ImageButton fingerLeftLittle;

    /**
     * Order is right little to right thumb, then left thumb to left little; getFingerKey maps
     * each button to its storage key.
     */
    public ImageButton[] fingerButtons;

    public MenuItem connectItem;
    public MenuItem pdfItem;
    public MenuItem deleteItem;

    public BluetoothAdapter bluetoothAdapter = null;   // Bluetooth adapter. null means device has no bluetooth
    public BluetoothService bluetoothService;          // Bluetooth service for communication with bluetooth devices
    public PersonRepository repository;

    public ListFilter fingerprintFinder;
    /**
     * The record that scan and delete act on; it stays null until a finger button is tapped.
     */
    public FingerprintImage currentFingerprint;

    // Protocol data receiving
    public boolean receiving = false;              // True if waiting for a message from the reader
    public byte expectedCommand = 0;               // The command of the last request sent to the reader
    public byte[] packetBuffer = new byte[10240];  // Buffer for building up a full package
    public int packetLength = 0;                   // The length of the current package
    public byte[] imageBuffer = new byte[73728];   // Buffer for returned image data
    public int imageLength = 0;                    // Bytes in fingerprint image already received

    /**
     * Name taken from the last device-name message; on connect it is used only when the repository
     * has no selected device.
     */
    public String deviceName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_detail_scan, menu);
        CommonUtils.tintMenu(getActivity(), menu);

        // SupportMenu offers group dividers on any version, while a framework menu only has
        // setGroupDividerEnabled from API 28 (P), so older framework menus get no dividers.
        if (menu instanceof SupportMenu) {
            ((SupportMenu) menu).setGroupDividerEnabled(true);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                menu.setGroupDividerEnabled(true);
            }
        }

        // The items are kept so clicks can be matched by identity and other code can toggle them;
        // PDF needs a shown image and delete needs a selected finger.
        connectItem = menu.findItem(R.id.action_detail_scan_connect);
        pdfItem = menu.findItem(R.id.action_detail_scan_pdf);
        deleteItem = menu.findItem(R.id.action_detail_scan_delete);
        pdfItem.setEnabled(CommonUtils.hasImage(fingerImage));
        deleteItem.setEnabled(currentFingerprint != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opens the device list; onResume later reads the chosen scanner back from repository.
        if (item == connectItem) {

            Intent devicesIntent = new Intent();
            devicesIntent.setClassName(getActivity(), DevicesActivity.class.getName());
            startActivity(devicesIntent);
            return true;

        } else if (item == pdfItem) {

            // The PDF is built on a new thread, off the UI thread; without a shown image nothing
            // happens, yet the click is still reported as handled.
            if (CommonUtils.hasImage(fingerImage)) {
                FingerprintApi api = new FingerprintApi(getActivity(), R.id.scanFragment);
                new Thread(new PdfGenerateTask(api, currentFingerprint)).start();
            }
            return true;

        } else if (item == deleteItem) {

            String title = getString(R.string.msg_delete_confirmation_title);
            String msg = getString(R.string.msg_finger_delete_confirmation);
            // Deletion itself is left to DeleteConfirmListener, which the dialog calls back on its
            // click.
            CommonUtils.showConfirmDialog(getActivity(), msg, title, new DeleteConfirmListener(this), true);

            return true;

        }

        // Unmatched items go to the base class, but false is returned whatever it decides.
        super.onOptionsItemSelected(item);
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);

        // The repository and finder must exist before refreshFingerButtons runs at the end of this
        // method.
        repository = new PersonRepository(getActivity());
        fingerprintFinder = new ListFilter(getActivity());
        fingerImage = view.findViewById(R.id.scanFingerImage);
        scanButton = view.findViewById(R.id.scanButton);
        fingerNameLabel = view.findViewById(R.id.scanFingerNameLabel);
        scannerNameLabel = view.findViewById(R.id.scanScannerNameLabel);
        statusLabel = view.findViewById(R.id.scanStatusLabel);
        fingerRightLittle = view.findViewById(R.id.scanFingerRightLittle);
        fingerRightRing = view.findViewById(R.id.scanFingerRightRing);
        fingerRightMiddle = view.findViewById(R.id.scanFingerRightMiddle);
        fingerRightFore = view.findViewById(R.id.scanFingerRightFore);
        fingerRightThumb = view.findViewById(R.id.scanFingerRightThumb);
        fingerLeftLittle = view.findViewById(R.id.scanFingerLeftLittle);
        fingerLeftRing = view.findViewById(R.id.scanFingerLeftRing);
        fingerLeftMiddle = view.findViewById(R.id.scanFingerLeftMiddle);
        fingerLeftFore = view.findViewById(R.id.scanFingerLeftFore);
        fingerLeftThumb = view.findViewById(R.id.scanFingerLeftThumb);

        fingerButtons = new ImageButton[]{fingerRightLittle, fingerRightRing, fingerRightMiddle, fingerRightFore, fingerRightThumb,
                fingerLeftThumb, fingerLeftFore, fingerLeftMiddle, fingerLeftRing, fingerLeftLittle};

        // Without an adapter, scanning, service creation in onStart and onResume, and connecting
        // are all skipped.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Scan button sends the image request to the reader
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The old image is cleared on every tap, even when no request can be sent.
                fingerImage.setImageBitmap(null);
                pdfItem.setEnabled(false);
                statusLabel.setText(R.string.scan_place_finger);

                // A request goes out only when no reply is pending and a service exists; otherwise
                // the tap just clears the preview and shows the prompt.
                if (!receiving && bluetoothAdapter != null && bluetoothService != null) {
                    // Nine-byte frame: two header bytes, two zero bytes, command 0x30, two zero
                    // bytes (by the handler's size rule of 9 plus bytes 5 and 6, this gives
                    // exactly 9 bytes), then two checksum bytes.
                    final byte[] message = new byte[9];
                    message[0] = 'F';
                    message[1] = 'T';
                    message[2] = 0;
                    message[3] = 0;
                    message[4] = (byte) 0x30;
                    message[5] = (byte) 0;
                    message[6] = (byte) 0;

                    // Sums bytes 0 to 6: 70 ('F') + 84 ('T') + 48 (0x30) = 202. After the 0xFF
                    // mask byte 7 is 202, and byte 8, the masked sum shifted right by 8, is always
                    // 0.
                    int sum = 0;
                    for (int i = 0; i <= 6; i++) {
                        sum += message[i];
                    }
                    sum = sum & 0xFF;
                    message[7] = (byte) sum;
                    message[8] = (byte) (sum >> 8);

                    // State is set before write, so the handler routes any reply into the image
                    // buffer starting at offset 0.
                    receiving = true;
                    expectedCommand = 0x30;
                    packetLength = 0;
                    imageLength = 0;
                    bluetoothService.write(message);
                }
            }
        });

        // Set click listeners for finger buttons
        for (ImageButton b : fingerButtons) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delegates to the static selectFinger with this fragment.
                    selectFinger(ScanFragment.this, (ImageButton) v);
                }
            });
        }

        // Shows which fingers already have images as soon as the view exists.
        refreshFingerButtons();
        return view;
    }

    /**
     * Compares by identity with the ten finger fields; any other button gives an empty string.
     */
    public final String getFingerKey(ImageButton b) {
        String result = "";
        if (b == fingerLeftLittle) {
            result = "finger_left_little";
        } else if (b == fingerLeftRing) {
            result = "finger_left_ring";
        } else if (b == fingerLeftMiddle) {
            result = "finger_left_middle";
        } else if (b == fingerLeftFore) {
            result = "finger_left_fore";
        } else if (b == fingerLeftThumb) {
            result = "finger_left_thumb";
        } else if (b == fingerRightLittle) {
            result = "finger_right_little";
        } else if (b == fingerRightRing) {
            result = "finger_right_ring";
        } else if (b == fingerRightMiddle) {
            result = "finger_right_middle";
        } else if (b == fingerRightFore) {
            result = "finger_right_fore";
        } else if (b == fingerRightThumb) {
            result = "finger_right_thumb";
        }
        return result;
    }

    /**
     * Loads the stored list once and gives each button the set icon or the plain background. It
     * needs repository, fingerprintFinder and fingerButtons, all set in onCreateView.
     */
    public final void refreshFingerButtons() {
        List<FingerprintImage> list = repository.getFingerprints();

        for (ImageButton b : fingerButtons) {

            String fingerKey = getFingerKey(b);

            // Fingers with no stored record keep the plain background.
            int imageId = R.drawable.finger_bg;

            FingerprintImage fi = fingerprintFinder.findByKey(list, fingerKey);
            if (fi != null) {
                // A finger is set when its bitmap is loaded or its image file exists
                boolean hasImage = fi.bitmap != null
                        || (!CommonUtils.isEmpty(fi.imageFileName) && fi.getImageFile(getActivity()).exists());
                imageId = hasImage ? R.drawable.fingerprint_set : R.drawable.finger_bg;
            }

            b.setImageResource(imageId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Close bluetooth connection
        if (bluetoothService != null) {
            try {
                // Exceptions from stop are swallowed so they cannot interrupt fragment teardown.
                bluetoothService.stop();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Makes sure a Bluetooth service exists when the adapter is on, then connects to the scanner
     * stored in repository, if there is one.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Open bluetooth connection if not open yet
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // The else branch covers Bluetooth that was off during onStart but is on by now, so
            // onStart made no service.
            if (bluetoothService != null) {
                // Only a service whose getState() returns STATE_NONE is restarted.
                if (bluetoothService.getState() == BluetoothService.STATE_NONE) {
                    bluetoothService.start();
                }
            } else {
                bluetoothService = new BluetoothService(getActivity(), messageHandler);
            }
        }

        ScannerDevice device = repository.getSelectedDevice();

        // With no stored scanner the label is blanked, which keeps selectFinger from enabling the
        // scan button.
        if (device == null) {
            scannerNameLabel.setText("");
        } else {
            // Both adapter and service are needed to connect; the scanner label is filled only
            // when the handler later sees STATE_CONNECTED.
            if (bluetoothAdapter != null && bluetoothService != null) {
                BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(device.address);
                if (btDevice != null) {
                    bluetoothService.connect(btDevice);
                }
            }
        }
    }

    /**
     * Creates the service early when the adapter is on, so onResume only has to start or connect it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothService == null) {
            bluetoothService = new BluetoothService(getActivity(), messageHandler);
        }
    }

    /**
     * Makes the tapped finger current. It uses the stored record with that key, or appends a new
     * record to the stored list when none exists or its fingerKey is empty.
     */
    public static void selectFinger(ScanFragment scanFragment, ImageButton b) {
        String fingerKey = scanFragment.getFingerKey(b);
        // The button's content description doubles as the finger's display name.
        String fingerName = b.getContentDescription().toString();

        // Find/create FingerPrintImage for the finger
        List<FingerprintImage> prints = scanFragment.repository.getFingerprints();
        scanFragment.currentFingerprint = scanFragment.fingerprintFinder.findByKey(prints, fingerKey);
        // A found record with an empty fingerKey is not reused: a fresh record is appended and the
        // list saved back, so each such tap adds one entry.
        if (scanFragment.currentFingerprint == null || CommonUtils.isEmpty(scanFragment.currentFingerprint.fingerKey)) {
            scanFragment.currentFingerprint = new FingerprintImage();
            prints.add(scanFragment.currentFingerprint);
            scanFragment.repository.setFingerprints(prints);
        }
        // Key and name are written on every selection, so an existing record picks up the button's
        // current description.
        scanFragment.currentFingerprint.fingerKey = fingerKey;
        scanFragment.currentFingerprint.fingerName = fingerName;

        scanFragment.fingerNameLabel.setText(fingerName);

        // When loadBitmap gives nothing, both the preview and this finger's button fall back to
        // empty.
        Bitmap bitmap = scanFragment.currentFingerprint.loadBitmap(scanFragment.getActivity());
        if (bitmap != null) {
            scanFragment.fingerImage.setImageBitmap(bitmap);
        } else {
            scanFragment.fingerImage.setImageBitmap(null);
            b.setImageResource(R.drawable.finger_bg);
        }
        scanFragment.statusLabel.setText("");

        // The menu items may still be null if the options menu has not been created yet, hence the
        // checks; delete is allowed even without an image.
        boolean scanButtonsEnabled = CommonUtils.hasImage(scanFragment.fingerImage);
        if (scanFragment.pdfItem != null) {
            scanFragment.pdfItem.setEnabled(scanButtonsEnabled);
        }
        if (scanFragment.deleteItem != null) {
            scanFragment.deleteItem.setEnabled(true);
        }

        // In this class the scanner label is non-empty only after STATE_CONNECTED, so its text
        // serves as the connection flag for scanning.
        String scannerName = scanFragment.scannerNameLabel.getText().toString();
        scanFragment.scanButton.setEnabled(!CommonUtils.isEmpty(scannerName));
    }

    // Handler to process messages from bluetooth thread
    @SuppressLint("HandlerLeak")
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what codes other than 1, 2, 4 and 5 are ignored.
            switch (msg.what) {
                // State change
                case 1:
                    switch (msg.arg1) {

                        // Connected
                        case BluetoothService.STATE_CONNECTED:
                            ScannerDevice device = repository.getSelectedDevice();
                            // Prefers the repository's selected device name and falls back to
                            // deviceName.
                            scannerNameLabel.setText(device != null ? device.name : deviceName);
                            statusLabel.setText(getString(R.string.devices_status_connected_with) + (device != null ? device.name : deviceName));
                            // Scanning is enabled only once a finger is selected; otherwise
                            // selectFinger enables it later, based on the label.
                            scanButton.setEnabled(currentFingerprint != null);
                            break;

                        // Connecting
                        case BluetoothService.STATE_CONNECTING:
                            ScannerDevice s = repository.getSelectedDevice();
                            // This status text survives the fall-through, which only touches the
                            // name label, the scan button and receiving.
                            statusLabel.setText(getString(R.string.devices_status_connecting_with) + (s != null ? s.name : "..."));

                            // fall through
                        case BluetoothService.STATE_LISTEN:
                            // fall through
                        case BluetoothService.STATE_NONE:
                            // Any state other than connected clears the scanner name, blocks
                            // scanning and ends a pending request, whose reply can no longer come.
                            scannerNameLabel.setText("");
                            scanButton.setEnabled(false);
                            receiving = false;
                            break;

                        default:
                            break;
                    }
                    break;

                // Incoming data
                case 2:

                    // msg.obj holds the received bytes and msg.arg1 holds how many of them are
                    // valid.
                    byte[] buffer = (byte[]) msg.obj;

                    // Empty chunks and chunks starting with 0x1b are dropped without touching
                    // either buffer.
                    if (buffer.length > 0 && buffer[0] != 0x1b) {
                        int len = msg.arg1;

                        // The target buffer is chosen by the command of the last request, not by
                        // the content of the reply.
                        if (expectedCommand == 0x30) {

                            // Return is image, fill the image buffer and create a bitmap if complete
                            len = Math.max(0, Math.min(len, Math.min(buffer.length, imageBuffer.length - imageLength)));
                            for (int index = 0; index < len; index++) {
                                imageBuffer[imageLength + index] = buffer[index];
                            }
                            imageLength += len;

                            // The image counts as complete at 256 * 360 / 2 = 46080 bytes.
                            if (imageLength >= 256 * 360 / 2) {
                                try {
                                    // Convert image data to bitmap
                                    byte[] img = CommonUtils.convertToBmp(imageBuffer, 256, 360, 0);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                                    CommonUtils.log("ScanFragment.BluetoothCallback fingerprint received");
                                    // The new bitmap replaces the record's image, so the old
                                    // vector file and source path no longer match it and are
                                    // dropped.
                                    currentFingerprint.setBitmap(bitmap);

                                    // Remove the previous vector file
                                    currentFingerprint.deleteVectorFile(getActivity());
                                    currentFingerprint.vectorFileName = null;
                                    currentFingerprint.sourcePath = null;

                                    fingerImage.setImageBitmap(bitmap);
                                    pdfItem.setEnabled(true);
                                    statusLabel.setText(R.string.bluetooth_fingerreceived);

                                    // Redraws the finger icons so this finger shows as set.
                                    refreshFingerButtons();
                                } catch (Exception ex) {
                                    CommonUtils.logError("ScanFragment.BluetoothCallback error converting fingerprint data to Bitmap: " + ex.getLocalizedMessage(), true, true, null);
                                    statusLabel.setText(R.string.bluetooth_fingerreceived_image_error);
                                }
                                // Both success and failure reset the byte count and the pending
                                // flag, so the next scan tap can send a request.
                                imageLength = 0;
                                receiving = false;
                            }
                        } else {

                            // Return is other data, fill the packet buffer and handle package if complete
                            len = Math.max(0, Math.min(len, Math.min(buffer.length, packetBuffer.length - packetLength)));
                            for (int i = 0; i < len; i++) {
                                packetBuffer[packetLength + i] = buffer[i];
                            }
                            packetLength += len;

                            // Size is 9 fixed bytes plus a 16-bit little-endian count in bytes 5
                            // and 6, e.g. 0x10 and 0x01 give 9 + 16 + 256 = 281. The mask undoes
                            // sign extension, so 0x80 in byte 6 adds 32768.
                            int packetSize = 9 + (packetBuffer[5] & 0xFF) + ((packetBuffer[6] << 8) & 0xFF00);
                            // A full buffer also ends the packet, so a declared size above 10240
                            // cannot keep receiving set forever.
                            if (packetLength >= packetSize || packetLength >= packetBuffer.length) {
                                // Packet received, reset buffer and flags
                                packetLength = 0;
                                receiving = false;

                                if (packetBuffer[0] == 0x46 && packetBuffer[1] == 0x54) {
                                    byte responseCommand = packetBuffer[4];
                                }
                            }
                        }
                    }
                    break;

                // Device name
                case 4:
                    // Kept as the fallback name shown on STATE_CONNECTED.
                    deviceName = msg.getData().getString("device_name");
                    break;

                // UI message
                case 5:
                    // Shows text sent by the service in the status label.
                    statusLabel.setText(msg.getData().getString("ui_message"));
                    break;

                default:
                    break;
            }
        }
    };


}
