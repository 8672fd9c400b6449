/*
 * Password settings screen. On resume it caches the wipe checkbox and the change-wipe-password
 * entry, and checkMasterPass enables them only while the "rsaPrivEnc" flag is set. Clicks open the
 * create, change or wipe password dialogs, and turning wipe off requires the master password. On
 * pause, the master password validity string is parsed into R2Mail2.MASTER_PASS_VALITIDY.
 */
package at.brirono.android.r2mail2.fragments;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import at.brirono.android.r2mail2.DefaultSettings;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.MasterPasswordActivity;
import at.brirono.android.r2mail2.activity.PasswordDialog;

public class PreferencesPasswordFragment extends PreferencesFragment implements Preference.OnPreferenceClickListener
{
    /**
     * Cached in initPreferences and null until then, which is why setWipePref checks for null.
     */
    private CheckBoxPreference mDoWipePref;
    private Preference mChangeWipePassPref;

    public PreferencesPasswordFragment()
    {

    }

    @Override
    protected void applyPreferences()
    {
        String validity = mSettings.getString("prefKeyMasterPassValidity",
                DefaultSettings.getString("prefKeyMasterPassValidity"));
        // A missing value leaves the previous validity in place; otherwise the string is parsed as
        // a whole number.
        if (validity != null)
        {
            R2Mail2.MASTER_PASS_VALITIDY = Integer.valueOf(validity);
        }
    }

    @Override
    protected void initPreferences()
    {
        Preference prefMasterPass = findPreference("prefKeyChangeMasterPassword");
        if (prefMasterPass != null)
        {
            prefMasterPass.setOnPreferenceClickListener(this);
        }
        mChangeWipePassPref = findPreference("prefKeyChangeWipePassword");
        mDoWipePref = (CheckBoxPreference) findPreference("prefKeyMasterPassWipe");

        checkMasterPass();
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        if (preference != null)
        {
            switch (preference.getKey())
            {
                case "prefKeyChangeMasterPassword":
                    if (mSettings.getBoolean("rsaPrivEnc", false))
                    {
                        PasswordDialog.changeMasterPassword(getActivity());
                    }
                    else
                    {
                        PasswordDialog.createMasterPassword(getActivity());
                    }
                    return true;
                case "prefKeyChangeWipePassword":
                    PasswordDialog.changeWipePassword(getActivity());
                    return true;
                case "prefKeyMasterPassWipe":
                    // The click has already toggled the box, so an unchecked box means the user
                    // turned wipe off. The box is set back to checked and the master password is
                    // requested, so a click alone cannot switch wipe off; turning it on needs
                    // nothing more.
                    if (!mDoWipePref.isChecked())
                    {
                        mDoWipePref.setChecked(true);
                        MasterPasswordActivity.askMasterPassword(getActivity());
                    }
                    return true;
            }
        }
        return false;
    }

    /**
     * Without the flag, the wipe option is unchecked and both entries are disabled with their
     * listeners removed, so neither reacts until the flag is set and this method runs again.
     */
    public void checkMasterPass()
    {
        if (mSettings.getBoolean("rsaPrivEnc", false))
        {
            mDoWipePref.setEnabled(true);
            mChangeWipePassPref.setEnabled(true);
            mDoWipePref.setOnPreferenceClickListener(this);
            mChangeWipePassPref.setOnPreferenceClickListener(this);
        }
        else
        {
            mDoWipePref.setChecked(false);
            mDoWipePref.setEnabled(false);
            mChangeWipePassPref.setEnabled(false);
            mDoWipePref.setOnPreferenceClickListener(null);
            mChangeWipePassPref.setOnPreferenceClickListener(null);
        }
    }

    /**
     * The checkbox is cached only after initPreferences has run, so calls before that do nothing.
     */
    public void setWipePref(boolean value)
    {
        if (mDoWipePref != null)
        {
            mDoWipePref.setChecked(value);
        }
    }

    protected int getResourceId()
    {
        return R.xml.preferences_password;
    }

    @Override
    public int getTitleId()
    {
        return R.string.preferences_password;
    }
}
