/*
 * Button listener that dismisses the dialog, then passes the EditText's text to the callback as
 * its argument. The text is read at click time. With a null callback the listener only dismisses
 * the dialog.
 */
package app.ui.helper;

import android.content.DialogInterface;
import android.widget.EditText;

import app.callbacks.ArgsCallback;

public final class InputClickListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final ArgsCallback callback;

    public InputClickListener(ArgsCallback callback, EditText input)
    {
        this.callback = callback;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.callback != null) this.callback.accept(this.input.getText().toString());
    }
}
