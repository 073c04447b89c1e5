package app.ui.helper;

import android.content.DialogInterface;

import app.callbacks.ArgsCallback;

/**
 * Dismisses the dialog before calling accept. With a null callback it only dismisses.
 */
public final class PositiveClickListener implements DialogInterface.OnClickListener {
    public final ArgsCallback callback;

    public PositiveClickListener(ArgsCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.callback != null) this.callback.accept();
    }
}
