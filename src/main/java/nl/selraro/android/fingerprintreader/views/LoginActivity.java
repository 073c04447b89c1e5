/*
 * Collects an email address and a software key and checks them in that order. The first empty
 * field stops the attempt with a dialog. Otherwise LoginTask runs with a FingerprintApi on a new
 * background thread. The activity finishes itself in onPause, so it ends whenever another screen
 * covers it.
 */
package nl.selraro.android.fingerprintreader.views;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.helper.FingerprintApi;
import app.ui.helper.LoginTask;
import app.util.CommonUtils;

import nl.selraro.android.fingerprintreader.R;

public class LoginActivity extends AppCompatActivity {

    public EditText emailText;
    public EditText softwareKeyText;
    public EditText[] fields;
    public Button loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);
        this.emailText = findViewById(R.id.loginEmailText);
        this.softwareKeyText = findViewById(R.id.loginSoftwarekeyText);
        this.loginButton = findViewById(R.id.loginButton);

        // Captured so the anonymous click listener can reach the activity's fields and use it as
        // the dialog context.
        final LoginActivity activity = this;
        // This array is passed to resetInputs at the start of every click, before any check runs.
        this.fields = new EditText[]{this.emailText, this.softwareKeyText};

        this.loginButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.resetInputs(activity, activity.fields);
                    if (activity.emailText.getText().toString().length() == 0) {
                        CommonUtils.showDialog(activity,
                                getString(R.string.msg_login_fillemail),
                                getString(R.string.msg_registration_defaulttitle),
                                false, null);
                        return;
                    }
                    if (activity.softwareKeyText.getText().toString().length() == 0) {
                        CommonUtils.showDialog(activity,
                                getString(R.string.msg_login_fillsoftwarekey),
                                getString(R.string.msg_registration_defaulttitle),
                                false, null);
                        return;
                    }

                    // FingerprintApi receives the activity together with the id of the login root
                    // layout.
                    FingerprintApi api = new FingerprintApi(activity, R.id.loginActivity);
                    String email = activity.emailText.getText().toString();
                    String softwareKey = activity.softwareKeyText.getText().toString();
                    // The login runs off the UI thread and nothing here waits for it. Every click
                    // that passes both checks starts its own thread.
                    new Thread(new LoginTask(api, email, softwareKey)).start();
                }
            }
        );
    }

    @Override
    public void onPause(){
        super.onPause();
        // Finishing on pause means that leaving this screen, even for a moment, ends it and
        // discards the typed input.
        this.finish();
    }
}
