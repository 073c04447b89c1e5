/*
 * Background thread that runs SplashscreenActivity.setupScanner, keeps the splash visible at least
 * 1500 ms in total, then calls navigateNext on the UI thread. If setup returns false, nothing
 * further happens; any exception is logged and shown in an error dialog.
 */
package app.listeners;

import nl.selraro.android.fingerprintreader.R;
import nl.selraro.android.fingerprintreader.views.SplashscreenActivity;

import app.util.CommonUtils;

// Runs in separate thread in SplashscreenActivity
// Runs the scanner setup and, after a minimal amount of time, navigates to the next screen.
public class SplashThread extends Thread {

    public final SplashscreenActivity activity;

    public SplashThread(SplashscreenActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void run()
    {
        try
        {
            long startTime = System.currentTimeMillis();
            if (SplashscreenActivity.setupScanner(activity))
            {
                long endTime = System.currentTimeMillis();
                long timeTaken = endTime - startTime;
                long minimumSplashscreenTime = 1500;
                // Only the remainder is slept: setup taking 400 ms sleeps 1100 ms, and setup over
                // 1500 ms moves on at once.
                if (timeTaken < minimumSplashscreenTime)
                {
                    Thread.sleep(minimumSplashscreenTime - timeTaken);
                }

                // Navigation is posted to the UI thread because this runs on a background thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SplashscreenActivity.navigateNext(activity);
                    }
                });
            }
        }
        catch (Exception e)
        {
            CommonUtils.logError(e.toString(), true, true, null);
            CommonUtils.showDialog(activity, e.getLocalizedMessage(), activity.getString(R.string.msg_error_defaulttitle), true, null);
        }
    }
}
