/*
 * Clears the main screen's search focus on any touch of the view it is attached to.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import nl.selraro.android.fingerprintreader.views.MainActivity;

/**
 * Clears the search focus of the main screen on touch
 */
public class TouchListener implements android.view.View.OnTouchListener {
    public TouchListener(MainActivity activity) {
        this.activity = activity;
    }
    public final MainActivity activity;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        MainActivity.clearSearchFocus(activity);
        // Returning false leaves the touch unconsumed, so the view still handles it normally.
        return false;
    }
}
