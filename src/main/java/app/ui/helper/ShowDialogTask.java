/*
 * Captures the arguments for CommonUtils.showConfirmDialog and calls it when run. Unlike
 * DialogTask, it carries separate positive and negative button texts and takes a
 * DialogInterface.OnClickListener instead of an ArgsCallback. All values are final and fixed at
 * construction.
 */
package app.ui.helper;

import android.app.Activity;
import android.content.DialogInterface;

import app.util.CommonUtils;

public final class ShowDialogTask implements Runnable {
    public final Activity activity;
    public final String title;
    public final String message;
    public final String positiveText;
    public final String negativeText;
    public final DialogInterface.OnClickListener listener;

    public ShowDialogTask(Activity activity, String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener listener)
    {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Show dialog
        CommonUtils.showConfirmDialog(activity, this.title, this.message, this.positiveText, this.negativeText, this.listener);
    }
}
