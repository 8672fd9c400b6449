/*
 * Drives the general settings screen. initPreferences registers this fragment as the click or
 * change listener for the language, storage, encryption, cleanup, contacts, local mail, backup and
 * restore preferences. Clicks start the matching worker, task, dialog or activity, while changes
 * take effect immediately: switching the locale, warning about encryption, moving stored data or
 * rescheduling cleanup. On pause, applyPreferences copies the debug, start-on-boot and
 * file-location settings into static fields of R2Mail2 and recomputes its temp directory.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import at.brirono.android.r2mail2.DefaultSettings;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.BackupActivity;
import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.activity.FileSelector;
import at.brirono.android.r2mail2.tasks.BackupSettingsTask;
import at.brirono.android.r2mail2.tasks.ClearContactsTask;
import at.brirono.android.r2mail2.tasks.ClearLocalMailTask;
import at.brirono.android.r2mail2.tasks.MoveDataTask;
import at.brirono.android.r2mail2.worker.CleanupWorker;

import java.io.File;
import java.util.Locale;

public class PreferencesGeneralFragment extends PreferencesFragment implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener
{
    public PreferencesGeneralFragment()
    {
    }

    @Override
    protected void applyPreferences()
    {
        // Each read falls back to the DefaultSettings value when the key has never been stored.
        R2Mail2.DEBUG = mSettings.getBoolean("prefKeyDebug", DefaultSettings.getBoolean("prefKeyDebug"));
        R2Mail2.START_ON_BOOT = mSettings.getBoolean("prefKeyStartOnBoot",
                DefaultSettings.getBoolean("prefKeyStartOnBoot"));
        // When the external location is chosen, the directory is created if absent and
        // FILE_STORE_PREFIX becomes SD_DATA_DIR plus a trailing slash; otherwise the prefix is the
        // empty string.
        if (mSettings.getBoolean("prefKeyFileLocation", DefaultSettings.getBoolean("prefKeyFileLocation")))
        {
            File f = new File(SD_DATA_DIR);
            if (!f.exists())
            {
                f.mkdirs();
            }
            R2Mail2.FILE_STORE_PREFIX = SD_DATA_DIR + "/";
        }
        else
        {
            R2Mail2.FILE_STORE_PREFIX = "";
        }

        // The temp directory is always a "tmp" subfolder of Util.getTempDir and is rebuilt on each
        // pause.
        R2Mail2.TEMP_DIR = Util.getTempDir(getContext()).getAbsolutePath() + "/tmp";
    }

    @Override
    protected void initPreferences()
    {
        ListPreference langPref = (ListPreference) findPreference("prefKeyLanguage");
        if (langPref != null)
        {
            langPref.setOnPreferenceChangeListener(this);
        }
        CheckBoxPreference filePref = (CheckBoxPreference) findPreference("prefKeyFileLocation");
        if (filePref != null)
        {
            filePref.setOnPreferenceChangeListener(this);
            // Without mounted external storage the location checkbox is disabled, so it cannot be
            // switched; its change listener is still registered.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                filePref.setEnabled(false);
            }
        }
        CheckBoxPreference prefEnc = (CheckBoxPreference) findPreference("prefKeyEncStore");
        if (prefEnc != null)
        {
            prefEnc.setOnPreferenceChangeListener(this);
        }

        Preference cleanupIntervalPreference = findPreference("prefKeyCleanupInterval");
        if (cleanupIntervalPreference != null)
        {
            cleanupIntervalPreference.setOnPreferenceChangeListener(this);
        }

        // These entries are actions rather than stored values, so they get click listeners and are
        // dispatched in onPreferenceClick.
        Preference cleanupPreference = findPreference("prefKeyCleanup");
        if (cleanupPreference != null)
        {
            cleanupPreference.setOnPreferenceClickListener(this);
        }
        Preference contactsPreference = findPreference("prefKeyCleanContacts");
        if (contactsPreference != null)
        {
            contactsPreference.setOnPreferenceClickListener(this);
        }
        Preference localMailsPref = findPreference("prefKeyCleanLocalMails");
        if (localMailsPref != null)
        {
            localMailsPref.setOnPreferenceClickListener(this);
        }
        Preference reorganizePreference = findPreference("prefKeyReorganizeLocalStore");
        if (reorganizePreference != null)
        {
            reorganizePreference.setOnPreferenceClickListener(this);
        }
        Preference settingsBackupPreference = findPreference("prefKeyBackupSettings");
        if (settingsBackupPreference != null)
        {
            settingsBackupPreference.setOnPreferenceClickListener(this);
        }
        Preference settingsRestorePreference = findPreference("prefKeyRestoreSettings");
        if (settingsRestorePreference != null)
        {
            settingsRestorePreference.setOnPreferenceClickListener(this);
        }
        Preference backupRestorePreference = findPreference("prefKeyBackupRestore");
        if (backupRestorePreference != null)
        {
            backupRestorePreference.setOnPreferenceClickListener(this);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        if (preference == null)
        {
            return false;
        }

        Context context = getContext();
        if (context == null)
        {
            return false;
        }

        // Returning true marks the click as handled; any other key returns false.
        switch (preference.getKey())
        {
            // Both keys call the same worker entry point, passing true for the reorganize key and
            // false for cleanup.
            case "prefKeyReorganizeLocalStore":
                CleanupWorker.reorganize(context, true);
                return true;
            case "prefKeyCleanup":
                CleanupWorker.reorganize(context, false);
                return true;
            case "prefKeyCleanContacts":
                new ClearContactsTask(getContext()).execute();
                return true;
            case "prefKeyCleanLocalMails":
                // Clearing local mails asks for confirmation first. The task runs only from the
                // delete button, and the cancel button has no listener.
                new CustomDialog(
                        getContext(),
                        getString(R.string.preferences_local_clear_warning),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                new ClearLocalMailTask(getContext()).execute();
                            }
                        },
                        getString(R.string.delete_action),
                        null,
                        getString(R.string.cancel));
                return true;
            case "prefKeyBackupSettings":
                new BackupSettingsTask(getContext()).execute();
                return true;
            case "prefKeyRestoreSettings":
                FileSelector.openFile(getActivity(), "xml", false);
                return true;
            case "prefKeyBackupRestore":
                BackupActivity.openBackupActivity(getContext());
                return true;
        }

        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if (preference == null || preference.getKey() == null)
        {
            return false;
        }
        switch (preference.getKey())
        {
            case "prefKeyLanguage":
                // A null value is accepted without touching the configuration.
                if (newValue == null)
                {
                    return true;
                }
                Configuration config = new Configuration();
                // The string "null" selects the system language, so the configuration's locale is
                // cleared instead of being built from that string.
                if (newValue.equals("null"))
                {
                    // setLocale exists only from API 17; older versions assign the public locale
                    // field instead.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                    {
                        config.setLocale(null);
                    }
                    else
                    {
                        config.locale = null;
                    }
                }
                else
                {
                    // Any other value, such as "de", becomes both the process-wide default Locale
                    // and the configuration's locale.
                    Locale locale = new Locale((String) newValue);
                    Locale.setDefault(locale);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                    {
                        config.setLocale(locale);
                    }
                    else
                    {
                        config.locale = locale;
                    }
                }
                // Applies the locale to the current resources, passing null display metrics.
                getContext().getResources().updateConfiguration(config, null);
                return true;
            case "prefKeyEncStore":
                // The warning dialog appears only when encryption is switched on; switching it off
                // shows nothing.
                if ((Boolean) newValue)
                {
                    new CustomDialog(getContext(), getString(R.string.preferences_enc_warning));
                }
                return true;
            case "prefKeyFileLocation":
                // Enabling moves data from the empty path to SD_DATA_DIR, and disabling moves it
                // from SD_DATA_DIR back to the empty path.
                String oldPath = "";
                String newPath = "";
                if ((Boolean) newValue)
                {
                    newPath = SD_DATA_DIR;
                }
                else
                {
                    oldPath = SD_DATA_DIR;
                }
                // Because true is returned, the checkbox is saved as newValue right away. The
                // inverse is kept so the checkbox can be set back if the asynchronous move fails.
                final boolean oldValue = !(Boolean) newValue;
                new MoveDataTask(getContext(), oldPath, newPath) {
                    @Override
                    protected void onPostExecute(BasicAsyncTaskResult result) {
                        super.onPostExecute(result);
                        // a move that did not succeed leaves the files where the old setting points
                        if (result != null && !result.finishedSuccessful())
                            ((CheckBoxPreference) preference).setChecked(oldValue);
                    }
                }.execute();
                return true;
            case "prefKeyCleanupInterval":
            {
                // The stored value is still the old one here, with a default of "1", because the
                // listener runs before the new value is saved. For example, changing "1" to "7"
                // reschedules, while picking "1" again does not.
                String currentInterval = preference.getSharedPreferences().getString(
                        "prefKeyCleanupInterval",
                        "1"
                );

                if (currentInterval != null && !currentInterval.equals((String) newValue))
                {
                    // requireContext throws IllegalStateException when the fragment is detached;
                    // that case is logged and the cleanup is not rescheduled.
                    try
                    {
                        // Reschedule worker
                        CleanupWorker.init(requireContext(), true);
                    }
                    catch (IllegalStateException exception)
                    {
                        LOG.e("Error rescheduling cleanup, context is null.");
                    }
                }

                return true;
            }
        }
        // Keys not listed return false, so their new values are not saved.
        return false;
    }

    @Override
    protected int getResourceId()
    {
        return R.xml.preferences_general;
    }

    @Override
    public int getTitleId()
    {
        return R.string.preferences_general;
    }
}
