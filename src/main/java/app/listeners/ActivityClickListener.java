package app.listeners;

import android.view.View;

import nl.selraro.android.fingerprintreader.views.MainActivity;

/**
 * Clears the search focus of the main screen on click
 */
public class ActivityClickListener implements android.view.View.OnClickListener {
    public ActivityClickListener(MainActivity activity) {
        this.activity = activity;
    }
    public final MainActivity activity;
    @Override
    public void onClick (View v) {
        // Any click on the attached view removes focus from the search field.
        MainActivity.clearSearchFocus(activity);
    }
}
