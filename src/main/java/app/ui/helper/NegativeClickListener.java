package app.ui.helper;

import android.content.DialogInterface;

import app.callbacks.ArgsCallback;

/**
 * Dismisses the dialog, then calls accept on the callback if one is set.
 */
public final class NegativeClickListener implements DialogInterface.OnClickListener {
    public final ArgsCallback callback;

    public NegativeClickListener(ArgsCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.callback != null) this.callback.accept();
    }
}
