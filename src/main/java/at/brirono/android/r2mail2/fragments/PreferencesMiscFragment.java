/*
 * Misc settings screen with no listeners. On every pause, applyPreferences copies four boolean
 * settings (open attachment as file, mark as read on open, allow screenshots, force Base64
 * encoding) into static fields of R2Mail2, using DefaultSettings for any key never stored.
 */
package at.brirono.android.r2mail2.fragments;

import at.brirono.android.r2mail2.DefaultSettings;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;

public class PreferencesMiscFragment extends PreferencesFragment
{
    public PreferencesMiscFragment()
    {

    }

    @Override
    protected void applyPreferences()
    {
        // The rest of the app sees these values only through the static fields, so a change takes
        // effect once the screen is paused.
        R2Mail2.OPEN_ATT_AS_FILE = mSettings.getBoolean("prefKeyPrevOpenAttAsFile",
                DefaultSettings.getBoolean("prefKeyPrevOpenAttAsFile"));
        R2Mail2.MARKS_AS_READ_ON_OPEN = mSettings.getBoolean("prefKeyMarkAsReadOnOpen",
                DefaultSettings.getBoolean("prefKeyMarkAsReadOnOpen"));
        R2Mail2.ALLOW_SCREENSHOTS = mSettings.getBoolean("prefKeyAllowScreenshots",
                DefaultSettings.getBoolean("prefKeyAllowScreenshots"));
        R2Mail2.FORCE_BASE64_ENCODING = mSettings.getBoolean("prefKeyForceBase64Encoding",
                DefaultSettings.getBoolean("prefKeyForceBase64Encoding"));
    }

    @Override
    protected void initPreferences()
    {
        // Nothing to do
    }

    @Override
    protected int getResourceId()
    {
        return R.xml.preferences_misc;
    }

    @Override
    public int getTitleId()
    {
        return R.string.preferences_misc;
    }
}
