/*
 * Re-runs the main screen's list filter after every edit of the search field, once the new text is
 * in place; the two earlier callbacks do nothing.
 */
package app.fingerprint.scanner.core.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import nl.selraro.android.fingerprintreader.views.MainActivity;

/**
 * Filters the person list of the main screen while the search text changes
 */
public class SearchTextWatcher implements TextWatcher {
    public SearchTextWatcher(MainActivity activity) {
        this.activity = activity;
    }
    public final MainActivity activity;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The Editable is not passed on; the static filter receives only the activity.
        MainActivity.runFilterItems(activity);
    }
}
