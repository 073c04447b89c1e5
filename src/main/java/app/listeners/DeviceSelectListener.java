/*
 * Handles a tap in the device list by making that device the selected scanner. It shows the choice
 * in the status text and keeps its name and address in the app settings.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import app.model.ScannerDevice;
import app.ui.helper.AppSettings;

import nl.selraro.android.fingerprintreader.R;
import nl.selraro.android.fingerprintreader.views.DevicesActivity;

/**
 * Stores the selected device in the application settings
 */
public class DeviceSelectListener implements AdapterView.OnItemClickListener {
    public DeviceSelectListener(DevicesActivity activity) {
        this.activity = activity;
    }
    public final DevicesActivity activity;

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The tapped position indexes straight into the activity's devices list, so that list must
        // stay in the same order as the adapter rows.
        final ScannerDevice device = activity.devices.get(position);
        activity.repository.setSelectedDevice(device);
        activity.statusText.setText(activity.getString(R.string.devices_status_device_selected) + device.name);
        // Name and address go under two separate preference keys.
        AppSettings.setPreference(activity, "nl.funico.fingerprintreader.usersettings.scanner_name", device.name);
        AppSettings.setPreference(activity, "nl.funico.fingerprintreader.usersettings.scanner_address", device.address);
    }
}
