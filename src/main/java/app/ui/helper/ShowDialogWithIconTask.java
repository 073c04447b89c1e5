package app.ui.helper;

import android.app.Activity;

import app.callbacks.ArgsCallback;
import app.util.CommonUtils;

/**
 * Runnable wrapper for CommonUtils.showDialogWithIcon. Arguments are captured at construction and
 * passed through in the same order, and type is handed on unchecked.
 */
public final class ShowDialogWithIconTask implements Runnable {
    public final Activity activity;
    public final String title;
    public final String message;
    public final String positiveText;
    public final String negativeText;
    public final String neutralText;
    public final String buttonText;
    public final int type;
    public final ArgsCallback callback;

    public ShowDialogWithIconTask(Activity activity, String title, String message, String positiveText, String negativeText, String neutralText, String buttonText, int type, ArgsCallback callback)
    {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.neutralText = neutralText;
        this.buttonText = buttonText;
        this.callback = callback;
        this.type = type;
    }

    @Override
    public void run() {
        // Show dialog
        CommonUtils.showDialogWithIcon(activity, this.title, this.message, this.positiveText, this.negativeText, this.neutralText, this.buttonText, this.type, callback);
    }
}
