/*
 * Edits, stores and shows a set of weekdays as a dialog preference with one checkbox per day. The
 * set is a list of Calendar day constants, persisted as a string joined by ";" (for example
 * "2;3;4") and parsed back by fromString. While the dialog is open, each checkbox change edits the
 * list directly; closing with OK and passing the change listener persists the new string, and any
 * other close restores the list saved when the dialog was bound. The doselect flag mutes the
 * checkbox listener while the code itself ticks boxes, so restoring the dialog state does not add
 * entries again.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import at.brirono.android.r2mail2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class DayOfWeekPreference extends DialogPreference implements
CompoundButton.OnCheckedChangeListener {

    /**
     * Holds Calendar day values (SUNDAY 1 through SATURDAY 7) in the order they were added or
     * parsed.
     */
    private ArrayList<Integer> peakDays = new ArrayList<Integer>();

    private CheckBox chkMo;
    private CheckBox chkTu;
    private CheckBox chkWed;
    private CheckBox chkThu;
    private CheckBox chkFr;
    private CheckBox chkSa;
    private CheckBox chkSu;
    /**
     * True only inside select(), so onCheckedChanged ignores the checks that select() sets itself.
     */
    private boolean doselect = false;
    /** The stored form of peakDays when the dialog was bound. */
    private String dialogStartValue;

    public DayOfWeekPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        setDialogLayoutResource(R.layout.day_of_week_preference);
        setPositiveButtonText(getContext().getString(R.string.ok));
        setNegativeButtonText(getContext().getString(R.string.cancel));
    }

    public DayOfWeekPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDialogLayoutResource(R.layout.day_of_week_preference);
        setPositiveButtonText(getContext().getString(R.string.ok));
        setNegativeButtonText(getContext().getString(R.string.cancel));
    }

    public DayOfWeekPreference(Context context) {
        this(context, null);
        setDialogLayoutResource(R.layout.day_of_week_preference);
        setPositiveButtonText(getContext().getString(R.string.ok));
        setNegativeButtonText(getContext().getString(R.string.cancel));
    }

    /**
     * Must run on each newly bound dialog view, as the checkbox fields point into that view.
     */
    private void init(View v) {
        this.chkMo = (CheckBox) v.findViewById(R.id.day_of_week_pref_mo);
        this.chkTu = (CheckBox) v.findViewById(R.id.day_of_week_pref_tu);
        this.chkWed = (CheckBox) v.findViewById(R.id.day_of_week_pref_wed);
        this.chkThu = (CheckBox) v.findViewById(R.id.day_of_week_pref_thu);
        this.chkFr = (CheckBox) v.findViewById(R.id.day_of_week_pref_fr);
        this.chkSa = (CheckBox) v.findViewById(R.id.day_of_week_pref_sa);
        this.chkSu = (CheckBox) v.findViewById(R.id.day_of_week_pref_su);
        this.chkMo.setOnCheckedChangeListener(this);
        this.chkTu.setOnCheckedChangeListener(this);
        this.chkWed.setOnCheckedChangeListener(this);
        this.chkThu.setOnCheckedChangeListener(this);
        this.chkFr.setOnCheckedChangeListener(this);
        this.chkSa.setOnCheckedChangeListener(this);
        this.chkSu.setOnCheckedChangeListener(this);
    }

    private void selectAll(boolean doselect) {
        chkMo.setChecked(doselect);
        chkTu.setChecked(doselect);
        chkWed.setChecked(doselect);
        chkThu.setChecked(doselect);
        chkFr.setChecked(doselect);
        chkSa.setChecked(doselect);
        chkSu.setChecked(doselect);
    }

    /**
     * Ticks the box for each stored day; values outside Calendar's day range match no case and are
     * ignored.
     */
    private void select() {
        doselect = true;
        for (Integer day : peakDays) {
            switch (day) {
            case Calendar.MONDAY:
                chkMo.setChecked(true);
                break;
            case Calendar.TUESDAY:
                chkTu.setChecked(true);
                break;
            case Calendar.WEDNESDAY:
                chkWed.setChecked(true);
                break;
            case Calendar.THURSDAY:
                chkThu.setChecked(true);
                break;
            case Calendar.FRIDAY:
                chkFr.setChecked(true);
                break;
            case Calendar.SATURDAY:
                chkSa.setChecked(true);
                break;
            case Calendar.SUNDAY:
                chkSu.setChecked(true);
                break;
            }
        }
        doselect = false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String colon = "";
        for (Integer value : peakDays) {
            sb.append(colon).append(value);
            colon = ";";
        }
        return sb.toString();
    }

    public String toTextString(Context ctx) {
        String sep = "";
        if (ctx == null)
            return "";
        // Sorts a copy so the stored order is unchanged; Calendar numbering puts Sunday first,
        // e.g. [6, 2] reads as the monday resource, then the friday resource.
        ArrayList<Integer> week = (ArrayList<Integer>) peakDays.clone();
        StringBuilder sb = new StringBuilder();
        Collections.sort(week);
        for (Integer value : week) {
            sb.append(sep).append(getLocalizedDayString(ctx, value));
            sep = ", ";
        }
        return sb.toString();
    }

    /**
     * Unknown values or a missing string resource give an empty name.
     */
    private String getLocalizedDayString(Context ctx, int value) {
        if (ctx != null) {
            try {
                switch (value) {
                case Calendar.MONDAY:
                    return ctx.getString(R.string.monday);
                case Calendar.TUESDAY:
                    return ctx.getString(R.string.tuesday);
                case Calendar.WEDNESDAY:
                    return ctx.getString(R.string.wednesday);
                case Calendar.THURSDAY:
                    return ctx.getString(R.string.thursday);
                case Calendar.FRIDAY:
                    return ctx.getString(R.string.friday);
                case Calendar.SATURDAY:
                    return ctx.getString(R.string.saturday);
                case Calendar.SUNDAY:
                    return ctx.getString(R.string.sunday);
                }
            } catch (Resources.NotFoundException e) {
                // missing resource: fall through to the empty string
            }
        }
        return "";// should be empty in case of error
    }

    /**
     * Null leaves the list unchanged and "" clears it; otherwise each part is parsed, e.g. "3;5"
     * gives [3, 5], and a non-numeric part throws NumberFormatException.
     */
    private void fromString(String value) {
        if (value == null)
            return;
        if (value.length() > 0) {
            String[] values = value.split(";");
            peakDays.clear();
            for (String v : values)
                peakDays.add(Integer.valueOf(v));
        } else {
            peakDays.clear();
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Saved before the boxes are bound, so onDialogClosed can undo live edits on cancel or
        // veto.
        dialogStartValue = this.toString();
        init(view);
        // Clears all boxes first so each one ends matching peakDays after select().
        selectAll(false);
        select();
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // The change listener can veto the new value. Cancelling the dialog or a veto restores
        // peakDays to the value it had when the dialog was opened.
        if (positiveResult && callChangeListener(this.toString())) {
            persistString(this.toString());
        } else {
            fromString(dialogStartValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        return a.getString(index);
    }

    /**
     * Without a persisted or default value, all seven days are selected.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String temp = "1;2;3;4;5;6;7";
        if (restoreValue) {
            if (defaultValue == null) {
                temp = this.getPersistedString(temp);
            } else {
                temp = this.getPersistedString(defaultValue.toString());
            }
        } else {
            // A fresh value is persisted right away, so it is stored even if the dialog is never
            // opened.
            temp = defaultValue == null ? temp : defaultValue.toString();
            if (shouldPersist()) {
                persistString(temp);
            }
        }
        fromString(temp);
    }

    /**
     * Unlike the dialog path, this does not consult the change listener before persisting.
     */
    public void setValue(String value) {

        fromString(value);
        if (shouldPersist()) {
            persistString(value);
        }
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (doselect)
            return;

        switch (buttonView.getId()) {
        case R.id.day_of_week_pref_mo:
            if (isChecked) {
                peakDays.add(Calendar.MONDAY);
            } else {
                // Boxing to Integer calls remove(Object), which removes the day value; remove(int)
                // would remove by list index.
                peakDays.remove(Integer.valueOf(Calendar.MONDAY));
            }
            break;
        case R.id.day_of_week_pref_tu:
            if (isChecked) {
                peakDays.add(Calendar.TUESDAY);
            } else {
                peakDays.remove(Integer.valueOf(Calendar.TUESDAY));
            }
            break;
        case R.id.day_of_week_pref_wed:
            if (isChecked) {
                peakDays.add(Calendar.WEDNESDAY);
            } else {
                peakDays.remove(Integer.valueOf(Calendar.WEDNESDAY));
            }
            break;
        case R.id.day_of_week_pref_thu:
            if (isChecked) {
                peakDays.add(Calendar.THURSDAY);
            } else {
                peakDays.remove(Integer.valueOf(Calendar.THURSDAY));
            }
            break;
        case R.id.day_of_week_pref_fr:
            if (isChecked) {
                peakDays.add(Calendar.FRIDAY);
            } else {
                peakDays.remove(Integer.valueOf(Calendar.FRIDAY));
            }
            break;
        case R.id.day_of_week_pref_sa:
            if (isChecked) {
                peakDays.add(Calendar.SATURDAY);
            } else {
                peakDays.remove(Integer.valueOf(Calendar.SATURDAY));
            }
            break;
        case R.id.day_of_week_pref_su:
            if (isChecked) {
                peakDays.add(Calendar.SUNDAY);
            } else {
                peakDays.remove(Integer.valueOf(Calendar.SUNDAY));
            }
            break;
        }
    }
}
