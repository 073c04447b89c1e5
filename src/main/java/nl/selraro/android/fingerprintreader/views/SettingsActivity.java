/*
 * Shows the device id and a logout button. Logout clears the stored token, email and token-checked
 * date, then starts LoginActivity as a new task with the old task cleared, so Back cannot return
 * to the signed-in screens. With the token gone, SplashscreenActivity.navigateNext also routes to
 * login on the next start.
 */
package nl.selraro.android.fingerprintreader.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.CommonUtils;

import app.ui.helper.AppSettings;

import nl.selraro.android.fingerprintreader.R;

public class SettingsActivity extends AppCompatActivity {

    public Button logoutButton;
    public Button addSampleDataButton;

    public final void logout(){

        AppSettings.setPreference(this, "nl.funico.fingerprintreader.usersettings.token", null);
        AppSettings.setEmail((Activity) this, null);
        AppSettings.setTokenChecked((Activity) this, null);

        Intent nextActivity = new Intent();
        nextActivity.setClassName(this, LoginActivity.class.getName());

        // CLEAR_TASK only takes effect together with NEW_TASK; combined, they remove every
        // existing activity of the task.
        nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(nextActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        CommonUtils.setupHeader(this, this.findViewById(R.id.settingsActivity), getString(R.string.settings_title), R.id.settingsHeader);

        this.logoutButton = findViewById(R.id.logoutButton);
        this.logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        // This label shows the same device id that the splash screen reports to analytics.
        TextView deviceId = findViewById(R.id.settingRegisteredLabelValue);

        deviceId.setText(AppSettings.getDeviceId(this));

        this.addSampleDataButton = findViewById(R.id.buttonAddSAmpleData);

    }

}
