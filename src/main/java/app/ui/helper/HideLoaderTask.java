/*
 * Hides the host's loader view by setting it to GONE. host.view must already be set, for example
 * by ShowLoaderTask, or run throws a NullPointerException.
 */
package app.ui.helper;

import android.view.View;

public class HideLoaderTask implements Runnable {
    public HideLoaderTask(FingerprintApi host) {
        this.host = host;
    }

    public final FingerprintApi host;

    @Override
    public void run() {
        host.view.setVisibility(View.GONE);
    }
}
