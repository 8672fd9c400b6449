/*
 * Shows a time picker dialog that starts at a preset instant, or at the current time when none is
 * set, and passes the picked time to the given listener. Both setters have to be called before the
 * dialog is created, because onCreateDialog reads their fields.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends AppCompatDialogFragment {

    TimePickerDialog.OnTimeSetListener onTimeSetListener = null;
    /**
     * -1 means unset; any value of zero or below makes the picker start from the current time.
     */
    long startTime = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        if ( startTime > 0 ) {
            c.setTimeInMillis(startTime);
        }
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // The 12- or 24-hour mode follows the device's time format setting.
        return new TimePickerDialog(getActivity(), onTimeSetListener, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    public void setOnTimeSetListener( TimePickerDialog.OnTimeSetListener listener ) {
        this.onTimeSetListener = listener;
    }

    /**
     * Epoch milliseconds, from which only the hour and minute are used.
     */
    public void setStartTime( long millis ) {
        this.startTime = millis;
    }
}
