/*
 * Shared base for the settings screens. It inflates the XML named by getResourceId, loads the
 * default SharedPreferences into mSettings and calls initPreferences on every resume, and calls
 * applyPreferences on every pause. Subclasses therefore wire their listeners in initPreferences
 * and copy values into app-wide state in applyPreferences.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.FileLogger;

public abstract class PreferencesFragment extends PreferenceFragmentCompat implements Constants
{
    protected FileLogger LOG = FileLogger.getInstance();
    protected SharedPreferences mSettings;

    public PreferencesFragment()
    {
        super();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, @Nullable String rootKey)
    {
        setPreferencesFromResource(getResourceId(), rootKey);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // When the fragment is detached, mSettings is not refreshed and initPreferences does not
        // run.
        if (getActivity() != null)
        {
            mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            initPreferences();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        applyPreferences();
    }

    protected abstract void initPreferences();

    protected abstract void applyPreferences();

    protected abstract int getResourceId();

    public abstract int getTitleId();
}
