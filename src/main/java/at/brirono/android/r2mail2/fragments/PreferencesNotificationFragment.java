/*
 * Notification settings screen. Clicking the sound preference opens the new-mail notification
 * channel settings on Android O and later, or a ringtone picker on earlier versions. On O and
 * later the vibrate checkbox is also disabled. On every pause, applyPreferences re-runs
 * NotificationHelper's init.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.service.NotificationHelper;

public class PreferencesNotificationFragment extends PreferencesFragment implements Preference.OnPreferenceClickListener
{

    public PreferencesNotificationFragment()
    {

    }

    @Override
    protected void applyPreferences()
    {
        NotificationHelper.getInstance().init();
    }

    @Override
    protected void initPreferences()
    {
        Preference prefRingtone = findPreference("prefKeyNotificationSound");
        if (prefRingtone != null)
        {
            prefRingtone.setOnPreferenceClickListener(this);
        }

        // On Android O and later the vibrate checkbox is disabled, and onPreferenceClick sends
        // vibrate clicks to the channel settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CheckBoxPreference vibratePreference = (CheckBoxPreference) findPreference("prefKeyNotificationVibrate");
            if (vibratePreference != null)
            {
                vibratePreference.setEnabled(false);
            }
        }

    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        if (preference == null || preference.getKey() == null)
        {
            return false;
        }

        if ("prefKeyNotificationSound".equals(preference.getKey()))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationHelper.openNewMailChannel(requireContext());
            }
            else
            {
                // The picker lists notification sounds, including the default and silent entries,
                // and uses the system default notification sound as its default.
                Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                i.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                        Settings.System.DEFAULT_NOTIFICATION_URI
                );
                // A stored non-empty URI is preselected; with the empty-string default the picker
                // opens without a selection.
                String uri = mSettings.getString("prefKeyNotificationSound", "");
                if (uri != null && uri.length() > 0)
                {
                    i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uri));
                }
                // The chosen ringtone comes back as an activity result with request code 25.
                startActivityForResult(i, 25);
            }

            return true;
        }

        // Vibrate clicks are handled only on Android O and later; on earlier versions they return
        // false and the checkbox behaves normally.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && "prefKeyNotificationVibrate".equals(preference.getKey()))
        {
            NotificationHelper.openNewMailChannel(requireContext());
            return true;
        }

        return false;
    }

    @Override
    protected int getResourceId()
    {
        return R.xml.preferences_notification;
    }

    @Override
    public int getTitleId()
    {
        return R.string.preferences_notification;
    }
}
