/*
 * Turns an EditText into a date field. attach wires touch, click and focus listeners that each
 * call showPicker. It also builds one DatePickerDialog, reused on every opening, that writes the
 * chosen date back into the field. showPicker returns without effect while dialog is null, that
 * is, until attach has run. Otherwise it optionally hides the keyboard, presets the dialog from
 * the field's text, and shows it.
 */
package app.ui.helper;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

import app.util.CommonUtils;

public class DatePickerHelper
{
    public DatePickerHelper(Activity activity)
    {
        this.activity = activity;
    }

    public Activity activity;
    public DatePickerDialog dialog;
    public EditText editText;
    /**
     * Defaults to false, so the keyboard is left alone unless a caller sets this before the picker
     * opens.
     */
    public boolean hideKeyboard;

    public DatePickerDialog attach(EditText textField) {
        // Attach values
        editText = textField;

        // Make the field clickable and open the picker on touch, click or focus
        editText.setLongClickable(false);
        editText.setClickable(true);
        editText.setFocusable(true);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showPicker();
                // Returning false leaves the touch to the view's normal handling, so one tap can
                // also trigger the click or focus listener, and showPicker may run more than once.
                return false;
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker();
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showPicker();
                }
            }
        });

        // Show default date
        Calendar calendar = Calendar.getInstance();
        // The dialog starts at today's date; showPicker moves it to the field's date when there is
        // one.
        dialog = new DatePickerDialog(
                activity, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                Calendar selected = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar.MONTH, so it passes straight to set. The
                // hour and minute keep the current time of day.
                selected.set(year, monthOfYear, dayOfMonth);
                // formatDate is called with false, the same flag showPicker gives parseDate, so a
                // picked date can be read back to preset the next opening.
                textField.setText(CommonUtils.formatDate(selected.getTime(), false));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return dialog;
    }

    public void showPicker() {

        if (dialog == null) {
            return;
        }

        if (hideKeyboard)
        {
            CommonUtils.hideKeyboard(activity, new EditText[] { editText });
        }

        // Preset the picker to the date already entered, if it can be parsed
        String value = editText.getText().toString();
        // Empty text, or text that parseDate returns null for, leaves the dialog at its previous
        // date.
        if (!value.isEmpty())
        {
            Date date = CommonUtils.parseDate(value, false);
            if (date != null)
            {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                dialog.updateDate(year, month, day);
            }
        }

        //Show the DatePicker dialog
        dialog.show();
    }
}
