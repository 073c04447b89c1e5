/*
 * Starts App Center analytics and crash reporting, records an application start event with the
 * device id, and hands the rest of startup to a SplashThread. setupScanner loads persons and
 * restores the saved scanner device into the static PersonRepository.selectedDevice, returning
 * false with an error dialog on failure. navigateNext opens LoginActivity when no token is stored
 * and MainActivity otherwise. The static overloads let code that holds only the activity reference
 * call these two steps.
 */
package nl.selraro.android.fingerprintreader.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.util.CommonUtils;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import d.a.a.a.database.PersonRepository;
import app.ui.helper.AppSettings;
import app.model.ScannerDevice;
import app.listeners.SplashThread;

import java.util.HashMap;

import nl.selraro.android.fingerprintreader.R;

/**
 * Splashscreen activity, sets up the scanner and opens the next activity.
 */
public class SplashscreenActivity extends Activity
{
    /**
     * The splash finishes as soon as it is paused, so it is gone once the next activity covers it
     * and Back never returns to it.
     */
    @Override
    public void onPause() {
        super.onPause(); // Always call the superclass method first
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        AppCenter.start(
                this.getApplication(), "<APP_CENTER_APP_SECRET>",
                new Class[]{Analytics.class, Crashes.class});

        // Double-brace initialization builds an anonymous HashMap subclass holding the single
        // Device property.
        Analytics.trackEvent("Application.Start", new HashMap<String, String>() {{
            put("Device", AppSettings.getDeviceId(SplashscreenActivity.this));
        }});

        new SplashThread(this).start();
    }

    /**
     * Setup the scanner and load settings from database.
     * @return Returns true if the scanner has loaded successfully.
     */
    public final boolean setupScanner()
    {
        try {
            // The returned list is discarded; any exception while loading makes setup return
            // false.
            new PersonRepository(this).getPersons(false);

            String scannerName = AppSettings.getPreference(this, "nl.funico.fingerprintreader.usersettings.scanner_name", null);
            String scannerAddress = AppSettings.getPreference(this, "nl.funico.fingerprintreader.usersettings.scanner_address", null);

            // When the stored address fails this check, the static selectedDevice is left unchanged
            // rather than cleared.
            if (!CommonUtils.isEmpty(scannerAddress)) {
                PersonRepository.selectedDevice = new ScannerDevice(scannerName, scannerAddress);
            }

            return true;
        } catch (Exception ex) {
            // Errors are both logged and shown to the user in a dialog before false is returned.
            CommonUtils.logError(ex.getLocalizedMessage(), true, true, null);
            CommonUtils.showDialog(this, ex.getLocalizedMessage(), getString(R.string.msg_error_defaulttitle), true, null);

            return false;
        }
    }


    public final void navigateNext(){
        String token = AppSettings.getPreference(this, "nl.funico.fingerprintreader.usersettings.token", null);

        Intent nextActivity = new Intent();
        // A null token and an empty token both count as logged out.
        if (token == null || token.isEmpty()) {
            nextActivity.setClassName(this, LoginActivity.class.getName());
        } else {
            // show mainactivity
            nextActivity.setClassName(this, MainActivity.class.getName());
            // The App Center user id is set to the device id only for a logged-in start.
            String accountID = AppSettings.getDeviceId(this);
            AppCenter.setUserId(accountID);
        }
        startActivity(nextActivity);
    }

    public static boolean setupScanner(SplashscreenActivity activity) {
        return activity.setupScanner();
    }

    public static void navigateNext(SplashscreenActivity activity) {
        activity.navigateNext();
    }
}
