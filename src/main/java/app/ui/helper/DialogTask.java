/*
 * Captures the arguments for CommonUtils.showDialog in final fields and makes that call when run,
 * so the dialog can be shown later by whatever executes the Runnable.
 */
package app.ui.helper;

import android.app.Activity;

import app.callbacks.ArgsCallback;
import app.util.CommonUtils;

public final class DialogTask implements Runnable {
    public final Activity activity;
    public final String title;
    public final String message;
    public final String buttonText;
    public final ArgsCallback callback;

    public DialogTask(Activity activity, String title, String message, String buttonText, ArgsCallback callback)
    {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Show dialog
        CommonUtils.showDialog(this.activity, this.title, this.message, this.buttonText, this.callback);
    }
}
