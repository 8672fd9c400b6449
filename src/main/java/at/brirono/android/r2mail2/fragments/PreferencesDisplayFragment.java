/*
 * Copies the display settings into static fields of R2Mail2, where the rest of the app reads them,
 * and uses DefaultSettings when a key is absent. Time and date formats take a stored pattern if
 * one exists, and otherwise the device's locale format.
 */
package at.brirono.android.r2mail2.fragments;

import android.annotation.SuppressLint;
import android.text.format.DateFormat;

import at.brirono.android.r2mail2.DefaultSettings;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;

import java.text.SimpleDateFormat;

public class PreferencesDisplayFragment extends PreferencesFragment {

    /**
     * The SimpleDateFormat instances are built from a stored pattern with the default locale.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    protected void applyPreferences() {

        if (mSettings.getBoolean("prefKeyTheme", DefaultSettings.getBoolean("prefKeyTheme"))) {
            R2Mail2.THEME_ID = R.style.R2Mail2Dark;
        } else {
            R2Mail2.THEME_ID = R.style.R2Mail2;
        }

        // activation of navigation drawer
        R2Mail2.USE_NAV_DRAWER = mSettings.getBoolean("prefKeyUseNavDrawer", DefaultSettings.getBoolean("prefKeyUseNavDrawer"));

        // HTML view
        R2Mail2.HTML_VIEW = mSettings.getBoolean("prefKeyViewHTML", DefaultSettings.getBoolean("prefKeyViewHTML"));

        // Smart Inbox functions
        R2Mail2.SMART_INBOX = mSettings.getBoolean("prefKeySmartInbox", DefaultSettings.getBoolean("prefKeySmartInbox"));
        R2Mail2.SMART_INBOX_OPEN = mSettings.getBoolean("prefKeySmartInboxOpen", DefaultSettings.getBoolean("prefKeySmartInboxOpen"));

        // time format
        if (mSettings.contains("prefKeyTimeFormat")) {
            R2Mail2.TIME_FORMAT = new SimpleDateFormat(mSettings.getString("prefKeyTimeFormat", "HH:mm"));
        } else if (getContext() != null){
            R2Mail2.TIME_FORMAT = DateFormat.getTimeFormat(getContext());
        }

        // date format
        if (mSettings.contains("prefKeyDateFormat")) {
            R2Mail2.DATE_FORMAT = new SimpleDateFormat(mSettings.getString("prefKeyDateFormat", "MM/dd/yyyy"));
        } else if (getContext() != null) {
            R2Mail2.DATE_FORMAT = DateFormat.getDateFormat(getContext());
        }

        // The color map needs a context, so it is not refreshed while the fragment is detached.
        if (getContext() != null) {
            R2Mail2.updateColorMap(getContext());
        }
    }

    /**
     * No preference needs setup beyond the XML given by getResourceId.
     */
    @Override
    protected void initPreferences() {

    }

    @Override
    protected int getResourceId() {
        return R.xml.preferences_display;
    }

    @Override
    public int getTitleId() {
        return R.string.preferences_display;
    }
}
