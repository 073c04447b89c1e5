/*
 * Builds the about screen: header and window title from a string resource, the version text from
 * AppSettings, and a button that opens the log screen.
 */
package nl.selraro.android.fingerprintreader.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.helper.AppSettings;
import app.util.CommonUtils;

import nl.selraro.android.fingerprintreader.R;

/**
 * Shows the app's version and opens the log.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The header id must name a TextView inside the aboutActivity root, because setupHeader
        // casts it.
        CommonUtils.setupHeader(this, findViewById(R.id.aboutActivity), getString(R.string.about_title), R.id.aboutHeader);

        TextView versionText = findViewById(R.id.aboutVersionText);
        versionText.setText(AppSettings.getVersionString(this));

        findViewById(R.id.aboutLogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextActivity = new Intent();
                // setClassName with this activity as the context looks up LogActivity in the app's
                // own package.
                nextActivity.setClassName(AboutActivity.this, LogActivity.class.getName());
                startActivity(nextActivity);
            }
        });
    }
}
