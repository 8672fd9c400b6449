/*
 * Top-level settings screen whose only setup is showing the installed app's versionName as the
 * summary of the "prefVersion" entry; it applies nothing on pause.
 */
package at.brirono.android.r2mail2.fragments;

import androidx.preference.Preference;

import at.brirono.android.r2mail2.R;

public class PreferencesOverviewFragment extends PreferencesFragment
{
    public PreferencesOverviewFragment()
    {
    }

    @Override
    protected void initPreferences()
    {
        Preference versionPref = findPreference("prefVersion");
        // Any exception while looking up the package, such as one from a detached fragment, leaves
        // a fixed error text as the summary.
        try
        {
            String version = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
            versionPref.setSummary(version);
        }
        catch (Exception e)
        {
            versionPref.setSummary("Error determining version.");
        }
    }

    @Override
    protected void applyPreferences()
    {
        // Nothing to do
    }

    @Override
    protected int getResourceId()
    {
        return R.xml.preferences;
    }

    @Override
    public int getTitleId()
    {
        return R.string.preferences;
    }
}
