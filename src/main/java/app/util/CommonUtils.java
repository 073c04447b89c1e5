/*
 * Static helpers shared by the screens. logError feeds both the in-memory logEntries list and the
 * system log. The date helpers format in fixed patterns with a fresh formatter on every call. The
 * dialog helpers either run on the current thread or post to the UI thread when a worker asks for
 * them. convertToBmp turns the reader's raw 4-bit image into a complete BMP file held in memory.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.callbacks.ArgsCallback;
import app.ui.helper.DialogTask;
import app.ui.helper.InputClickListener;
import app.ui.helper.NegativeClickListener;
import app.ui.helper.PositiveClickListener;
import app.ui.helper.ShowDialogTask;

import nl.selraro.android.fingerprintreader.R;

/**
 * Shared helpers for logging, dates, texts, dialogs, menus and the reader's image data.
 */
public class CommonUtils
{
    /** Lines logged since the start or the last clear, shown by LogActivity */
    public static List<String> logEntries = new ArrayList<>();

    public static void log(String message)
    {
        // Info line that also goes to the system log.
        logError(message, false, true, null);
    }

    public static void log(String message, boolean isError)
    {
        logError(message, isError, true, null);
    }

    /**
     * Keeps the line in logEntries; writeToConsole also writes it to the system log.
     */
    public static void logError(String message, boolean isError, boolean writeToConsole, Throwable error)
    {
        // Errors get a prefix, so logEntries keeps the kind; a failed close becomes "Error:
        // BluetoothService close failed: ...".
        String line = (isError ? "Error: " : "") + message;
        // Worker threads such as the Bluetooth one log too, and ArrayList is not thread-safe, so
        // adds take the class lock.
        synchronized (CommonUtils.class) {
            logEntries.add(line);
        }
        if (writeToConsole) {
            // Errors are logged at error level with the throwable's stack trace; for info lines
            // the throwable is ignored.
            if (isError) Log.e("Fingerprintreader", line, error);
            else Log.i("Fingerprintreader", line);
        }
    }

/*
*** Dates and texts
*/

    public static String datePattern(boolean withTime)
    {
        return withTime ? "dd-MM-yyyy HH:mm:ss" : "dd-MM-yyyy";
    }

    public static String formatDate(Date date, boolean withTime)
    {
        return format(date, datePattern(withTime));
    }

    public static String formatServerDate(Date date, boolean withTime)
    {
        // Year first, with a literal T between date and time; no zone is written, so the default
        // time zone of the device applies.
        return format(date, withTime ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern)
    {
        // A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US keeps
        // ASCII digits whatever the device language. A null date gives null.
        return date == null ? null : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Returns null for an empty text or one that is not a date in formatDate's form.
     */
    public static Date parseDate(String value, boolean withTime)
    {
        if (isBlank(value)) return null;
        SimpleDateFormat format = new SimpleDateFormat(datePattern(withTime), Locale.US);
        // Strict parsing rejects a month 13, or a day 31 in a 30-day month, instead of rolling it
        // into the next month.
        format.setLenient(false);
        try {
            return format.parse(value.trim());
        } catch (ParseException ex) {
            return null;
        }
    }

    public static boolean isEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    public static boolean isBlank(String value)
    {
        return value == null || value.trim().isEmpty();
    }

    /** Whether value contains search, ignoring case */
    public static boolean matchesSearch(String value, String search)
    {
        if (value == null || search == null) return false;
        // An empty search matches every non-null value; toLowerCase uses the default locale.
        return value.toLowerCase().contains(search.toLowerCase());
    }

    /** Joins the items with the separator; null items are written as nullText, or left out when it is null */
    public static String join(String separator, List<String> items, String nullText)
    {
        // Example with separator ", " and items a, null, b: nullText "-" gives "a, -, b" and
        // nullText null gives "a, b". items itself must not be null.
        StringBuilder result = new StringBuilder();
        for (String item : items) {
            if (item == null) item = nullText;
            if (item == null) continue;
            // A separator is added only once something has been written, so a skipped leading null
            // leaves no separator in front.
            if (result.length() > 0) result.append(separator);
            result.append(item);
        }
        return result.toString();
    }

/*
*** Views
*/

    /** Whether the view shows a bitmap; setImageBitmap(null) leaves a drawable without one */
    public static boolean hasImage(ImageView view)
    {
        Drawable drawable = view == null ? null : view.getDrawable();
        // A null view or drawable counts as no image; a drawable that is not a BitmapDrawable
        // always counts as one.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap() != null;
        return drawable != null;
    }

    public static void hideKeyboard(Activity activity, EditText[] fields)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        for (EditText field : fields) {
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
            // Focus is cleared after hiding, so the field does not keep the cursor.
            field.clearFocus();
        }
    }

    /** Clears the error marks of the fields and hides the keyboard */
    public static void resetInputs(Activity activity, EditText[] fields)
    {
        // A null array means there is nothing to reset, and the keyboard is left as it is.
        if (fields == null) return;
        for (EditText field : fields) field.setError(null);
        hideKeyboard(activity, fields);
    }

    public static void setupHeader(Activity activity, View root, String title, int headerId)
    {
        activity.setTitle(title);
        ((TextView) root.findViewById(headerId)).setText(title);
    }

    /** Tints the menu's icons to show on the dark action bar */
    public static void tintMenu(Activity activity, Menu menu)
    {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            // mutate gives this icon its own state, so the white filter does not spread to other
            // uses of the same drawable; SRC_ATOP keeps the icon's shape and alpha.
            if (icon != null) icon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
    }

/*
*** Dialogs; a dialog asked for from a worker thread is posted to the UI thread
*/

    public static void showDialog(Activity activity, String message, String title, boolean postToUiThread, ArgsCallback callback)
    {
        // This overload takes the message before the title, while the overload with the button
        // text takes the title first. The OK text comes from resources.
        DialogTask task = new DialogTask(activity, title, message, activity.getString(R.string.alert_ok), callback);
        // From a worker thread the task is posted to the UI thread; otherwise it runs now on the
        // calling thread.
        if (postToUiThread) activity.runOnUiThread(task);
        else task.run();
    }

    public static void showDialog(Activity activity, String title, String message, String buttonText, ArgsCallback callback)
    {
        // Not cancelable: back and outside taps do not close it, so the button is the only way
        // out.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonText, new PositiveClickListener(callback))
                .show();
    }

    public static void showConfirmDialog(Activity activity, String message, String title, DialogInterface.OnClickListener listener, boolean postToUiThread)
    {
        ShowDialogTask task = new ShowDialogTask(activity, title, message, activity.getString(R.string.alert_ok), activity.getString(R.string.alert_cancel), listener);
        if (postToUiThread) activity.runOnUiThread(task);
        else task.run();
    }

    public static void showConfirmDialog(Activity activity, String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener listener)
    {
        // Cancel has no listener, so Cancel or back only close the dialog, and listener hears only
        // a click on the positive button.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(negativeText, null)
                .show();
    }

    /**
     * Asks for a text: the input starts with inputText, shows hintText when empty and takes the
     * given input type. OK hands the text to the callback, Cancel calls it without arguments.
     */
    public static void showDialogWithIcon(Activity activity, String title, String message, String positiveText, String negativeText, String inputText, String hintText, int inputType, ArgsCallback callback)
    {
        EditText input = new EditText(activity);
        // The caller's flags are added to the text class, such as an e-mail address variation; 0
        // gives plain text.
        input.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
        input.setText(inputText);
        input.setHint(hintText);
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_email)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(positiveText, new InputClickListener(callback, input))
                .setNegativeButton(negativeText, new NegativeClickListener(callback))
                .show();
    }

/*
*** Reader data
*/

    /**
     * Wraps the reader's image, rows from the top, two pixels a byte with the first in the high
     * nibble, in a 4-bit BMP with a 16-grey palette (0 black, 15 white).
     *
     * @param offset where the pixel data starts in data
     */
    public static byte[] convertToBmp(byte[] data, int width, int height, int offset)
    {
        int sourceStride = width / 2;
        // BMP rows are padded to a multiple of 4 bytes: width 10 gives ((40 + 31) / 32) * 4 = 8,
        // so 3 zero bytes follow the 5 data bytes of each row.
        int rowSize = ((width * 4 + 31) / 32) * 4;
        // A 14-byte file header, a 40-byte info header and 16 palette entries of 4 bytes: 118.
        int pixelOffset = 14 + 40 + 16 * 4;
        byte[] bmp = new byte[pixelOffset + rowSize * height];
        bmp[0] = 'B';
        bmp[1] = 'M';
        // Width 8 and height 2 give 118 + 4 * 2 = 126 bytes. Compression at 30 is left 0, meaning
        // uncompressed.
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, pixelOffset);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);          // positive: the last row comes first
        bmp[26] = 1;                      // planes
        bmp[28] = 4;                      // bits per pixel
        putInt(bmp, 34, rowSize * height);
        putInt(bmp, 46, 16);              // colours used
        for (int i = 0; i < 16; i++) {
            // Spreads 0..15 over 0..255, since 15 * 17 = 255; each entry is blue, green and red,
            // with a reserved fourth byte left at 0.
            int grey = i * 17;
            bmp[54 + i * 4] = (byte) grey;
            bmp[55 + i * 4] = (byte) grey;
            bmp[56 + i * 4] = (byte) grey;
        }
        for (int row = 0; row < height; row++) {
            // Source row 0 goes to the last BMP row because the file stores rows bottom-up. data
            // must hold offset + height * (width / 2) bytes, or arraycopy throws.
            System.arraycopy(data, offset + row * sourceStride, bmp, pixelOffset + (height - 1 - row) * rowSize, sourceStride);
        }
        return bmp;
    }

    public static void putInt(byte[] buffer, int index, int value)
    {
        // Little-endian, low byte first: 126 becomes 126, 0, 0, 0 and 0x01020304 becomes 4, 3, 2,
        // 1.
        for (int i = 0; i < 4; i++) buffer[index + i] = (byte) (value >> (8 * i));
    }
}
