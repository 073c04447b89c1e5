package app.listeners;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import nl.selraro.android.fingerprintreader.views.MainActivity;

/**
 * Clears the search focus on pressing the done key
 */
public class EditorActionListener implements android.widget.TextView.OnEditorActionListener {
    /**
     * @param activity The main view of the application
     */
    public EditorActionListener(MainActivity activity) {
        this.activity = activity;
    }

    /** The main view of the application */
    public final MainActivity activity;

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other actions are ignored; returning false lets the default done handling, such as
        // closing the keyboard, still run.
        if(actionId == EditorInfo.IME_ACTION_DONE) MainActivity.clearSearchFocus(activity);
        return false;
    }
}
