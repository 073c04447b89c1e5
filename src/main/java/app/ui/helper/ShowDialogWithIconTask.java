/*
 * Defers a CommonUtils.showDialogWithIcon call that, besides the title, message and two button
 * texts, carries a preset text, a hint text, an inputType and an ArgsCallback.
 */
package app.ui.helper;

import android.app.Activity;

import app.callbacks.ArgsCallback;
import app.util.CommonUtils;

/**
 * Runnable wrapper for CommonUtils.showDialogWithIcon. Arguments are captured at construction and
 * passed through in the same order, and inputType is handed on unchecked.
 */
public final class ShowDialogWithIconTask implements Runnable {
    public final Activity activity;
    public final String title;
    public final String message;
    public final String positiveText;
    public final String negativeText;
    public final String inputText;
    public final String hintText;
    /**
     * Passed through unchanged, so its meaning is whatever showDialogWithIcon makes of it.
     */
    public final int inputType;
    public final ArgsCallback callback;

    public ShowDialogWithIconTask(Activity activity, String title, String message, String positiveText, String negativeText, String inputText, String hintText, int inputType, ArgsCallback callback)
    {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.inputText = inputText;
        this.hintText = hintText;
        // callback is assigned before inputType, unlike the parameter order; each parameter goes
        // to its own field, so the order has no effect.
        this.callback = callback;
        this.inputType = inputType;
    }

    @Override
    public void run() {
        // Show dialog
        CommonUtils.showDialogWithIcon(activity, this.title, this.message, this.positiveText, this.negativeText, this.inputText, this.hintText, this.inputType, callback);
    }
}
