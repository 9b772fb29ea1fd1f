/*
 * Shows a date picker dialog that opens on today unless setDefaultDate gives another day,
 * optionally limited to a minimum and a maximum date. The setters only store values and
 * onCreateDialog reads them, so they must be called before the dialog is created. The OK button
 * reads the picker and reports through onDateSet to the OnDateSelectListener, and Cancel cancels
 * the dialog.
 */
package com.ralrinix.fps.custom;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ParseException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.ralrinix.fps.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
    /**
     * A bound is applied only when all three of its fields are non-zero; a 0 in any of them leaves
     * that bound unset.
     */
    int minYear = 0, minMonth = 0, minDay = 0;
    int maxYear = 0, maxMonth = 0, maxDay = 0;
    /**
     * The starting date handed to DatePickerDialog; month is 0-based, as Calendar returns it.
     */
    int year, month, day;
    private OnDateSelectListener listener;

    public DatePickerFragment()
    {
        final Calendar cal = Calendar.getInstance();
        this.year = cal.get(Calendar.YEAR);
        this.month = cal.get(Calendar.MONTH);
        this.day = cal.get(Calendar.DAY_OF_MONTH);
    }


    /**
     * Reads the picker's current values itself, because onCreateDialog replaces the dialog's own
     * positive-button handler.
     */
    private void onPositiveClick(DatePickerDialog dialog, DialogInterface dialogInterface, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            DatePicker datePicker = dialog.getDatePicker();
            onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
    }

    private static void onNegativeClick(DialogInterface dialogInterface, int which)
    {
        if (which == DialogInterface.BUTTON_NEGATIVE)
        {
            dialogInterface.cancel();
        }
    }


    public void setMinDate(int minYear, int minMonth, int minDay)
    {
        this.minYear = minYear;
        this.minMonth = minMonth;
        this.minDay = minDay;
    }

    public void setOnDateSelectListener(OnDateSelectListener listener)
    {
        this.listener = listener;
    }

    public void setMaxDate(int maxYear, int maxMonth, int maxDay)
    {
        this.maxYear = maxYear;
        this.maxMonth = maxMonth;
        this.maxDay = maxDay;
    }

    public void setDefaultDate(int year, int month, int day)
    {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Builds day-month-year text and parses it with dd-MM-yyyy, where MM is a month number counted
     * from 1, giving midnight in the default time zone. A parse failure returns 0, which
     * onCreateDialog treats as no bound.
     */
    public long toMillis(int year, int month, int day)
    {
        Date date;
        try
        {
            String dateText = "" + day + "-" + month + "-" + year;

            date = new SimpleDateFormat("dd-MM-yyyy").parse(dateText);
            return date.getTime();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        catch (java.text.ParseException e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, this.year, this.month, this.day);

        // When setMinDate was not used, days before today can't be picked, because the minimum
        // sits one second before now.
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

        if (this.minDay != 0 && this.minMonth != 0 && this.minYear != 0)
        {
            long millis = toMillis(this.minYear, this.minMonth, this.minDay);

            if (millis != 0)
            {
                dialog.getDatePicker().setMinDate(millis);
            }
        }
        if (this.maxYear != 0 && this.maxMonth != 0 && this.maxDay != 0)
        {
            long millis = toMillis(this.maxYear, this.maxMonth, this.maxDay);

            if (millis != 0)
            {
                dialog.getDatePicker().setMaxDate(millis);
            }
        }

        // Setting these buttons replaces the dialog's own button listeners, so OK reaches
        // onDateSet through onPositiveClick.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.general_ok), (dialogInterface, which) -> onPositiveClick(dialog, dialogInterface, which));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.general_cancel), (dialogInterface, which) -> onNegativeClick(dialogInterface, which));

        return dialog;
    }

    /**
     * The values come straight from DatePicker, so month is 0-based. Nothing is sent when no
     * listener is set.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        if (listener != null)
        {
            listener.onDateSelect(view, year, month, day);
        }
    }

    public interface OnDateSelectListener
    {
        void onDateSelect(DatePicker view, int year, int month, int day);
    }
}
