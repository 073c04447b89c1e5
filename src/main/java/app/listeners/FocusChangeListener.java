package app.listeners;

import android.view.View;

import nl.selraro.android.fingerprintreader.views.MainActivity;

/**
 * Clears the search focus of the main screen when the view loses focus
 */
public class FocusChangeListener implements android.view.View.OnFocusChangeListener {
    /**
     * @param activity The main view of the application
     */
    public FocusChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    /** The main view of the application */
    public final MainActivity activity;

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only losing focus clears the search; gaining focus does nothing.
        if(!hasFocus) MainActivity.clearSearchFocus(activity);
    }
}
