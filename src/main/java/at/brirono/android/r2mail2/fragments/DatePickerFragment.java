/*
 * Date picker dialog fragment that opens on the day given by setStartTime, in epoch milliseconds,
 * or on today, and reports the chosen date to the listener set beforehand.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends AppCompatDialogFragment {
    DatePickerDialog.OnDateSetListener onDateSetListener = null;
    long startTime = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        // Only a positive time is applied; the default -1 and 0 leave the current date.
        if (startTime > 0) {
            c.setTimeInMillis(startTime);
        }
        int year = c.get(Calendar.YEAR);
        // Calendar months count from 0, as DatePickerDialog expects.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(getActivity(), onDateSetListener, year, month, day);
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener onDateSetListener) {
        this.onDateSetListener = onDateSetListener;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
