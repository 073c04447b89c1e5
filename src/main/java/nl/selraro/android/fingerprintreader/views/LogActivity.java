/*
 * Shows the shared in-memory log CommonUtils.logEntries in a text field, one "- "-prefixed line
 * per entry. A menu action replaces the log with an empty list and redraws the field.
 */
package nl.selraro.android.fingerprintreader.views;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import nl.selraro.android.fingerprintreader.R;

import app.util.CommonUtils;

public class LogActivity extends AppCompatActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_log, menu);
        CommonUtils.tintMenu(this, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_log_clear) {
            // Assigns a new list instead of clearing the old one. Any code still holding a
            // reference to the old list keeps its entries.
            CommonUtils.logEntries = new ArrayList<>();
            refreshLog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        CommonUtils.setupHeader(this, findViewById(R.id.logActivity), "Log Overview", R.id.logHeader );
        refreshLog();
    }

    public final void refreshLog(){
        EditText logTextInput = findViewById(R.id.logText);
        logTextInput.setText("");
        // A null log is replaced with an empty list so the loop below has something to iterate.
        if (CommonUtils.logEntries == null) {CommonUtils.logEntries = new ArrayList<>();}
        for (String line : CommonUtils.logEntries){
            // Each entry is appended by reading back the whole text and setting it again, with
            // every line ending in "\r\n".
            logTextInput.setText(logTextInput.getText() + "- " + line + "\r\n");
        }
    }

}
