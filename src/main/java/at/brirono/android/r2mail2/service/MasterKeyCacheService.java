/*
 * Keeps the master password in two static copies, R2Mail2.RSA_PRIV_KEY and a private static copy,
 * and runs a service that decides when the cached copy should be cleared. Static helpers called
 * from activities and backup code wrap each event in an intent with one of the ACTION_ strings and
 * start the service. onStartCommand dispatches on that action to update the count of running
 * activities, the backup flag, the alarm and the notification. While the service holds the
 * password in the foreground, an ongoing notification is shown. Once no activity is counted and no
 * backup runs, an alarm is armed that fires a broadcast carrying the REMOVE_MASTER_PASS action.
 */
package at.brirono.android.r2mail2.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.MasterPasswordActivity;
import at.brirono.android.r2mail2.activity.R2Mail2Start;

import java.text.DateFormat;
import java.util.Calendar;

public class MasterKeyCacheService extends Service {

    private static FileLogger LOG = FileLogger.getInstance();
    private static final String TAG = "MasterKeyCacheService";

    /**
     * True on API 16 and up; foregroundService then hides the icon with minimum priority instead
     * of swapping in a placeholder icon.
     */
    public static final boolean HIDDEN_NOTIFICATION_SUPPORTED = Build.VERSION.SDK_INT >= 16;

    /**
     * Serves as both the foreground notification id and the request code of the alarm broadcast,
     * so onCreate gets the same PendingIntent on every creation because of FLAG_UPDATE_CURRENT.
     */
    private static final int SERVICE_RUNNING_ID = 9321;
    private static final String NOTIFICATION_CHANNEL_ID = "at.brirono.r2mail2.notification.channel.masterpass";

    // Intent key to allow passing additional info with an intent
    private static final String INTENT_KEY_WAKELOCKID = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_WAKELOCKID";
    /**
     * Boolean extra read only by ACTION_REMOVE_MASTERPASS; when true and activities are still
     * counted, the start activity is launched after clearing.
     */
    private static final String INTENT_KEY_START_INIT_ACTIVITY = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_START_INIT_ACTIVITY";

    public static final String ACTION_SET_MASTERPASS = "at.brirono.android.intent.action.ACTION_SET_MASTERPASS";
    public static final String ACTION_REMOVE_MASTERPASS = "at.brirono.android.intent.action.ACTION_REMOVE_MASTERPASS";
    public static final String ACTION_ACTIVITY_START_EVENT = "at.brirono.android.intent.action.ACTION_ACTIVITY_START_EVENT";
    public static final String ACTION_ACTIVITY_START_EVENT_NEW = "at.brirono.android.intent.action.ACTION_ACTIVITY_START_EVENT_NEW";
    public static final String ACTION_ACTIVITY_STOP_EVENT = "at.brirono.android.intent.action.ACTION_ACTIVITY_STOP_EVENT";
    public static final String ACTION_BACKUP_START_EVENT = "at.brirono.android.intent.action.ACTION_BACKUP_START_EVENT";
    public static final String ACTION_BACKUP_STOP_EVENT = "at.brirono.android.intent.action.ACTION_BACKUP_STOP_EVENT";

    /**
     * Second copy of the password; startTimeoutIfAppropriate checks only this copy, and
     * getMasterPass refreshes it from R2Mail2.RSA_PRIV_KEY.
     */
    private static String rsa_priv_key = null;
    /**
     * Number of activity start events minus stop events, never below 0. It is an instance field,
     * so it starts again at 0 whenever the service is recreated.
     */
    private int activitiesRunning = 0;
    private PendingIntent pending;
    private boolean showStatusBarIcon = true;
    /**
     * While true, startTimeoutIfAppropriate returns without arming the alarm, so the password
     * outlives the activities during a backup.
     */
    private boolean backupRunning = false;

    /**
     * Prefers R2Mail2.RSA_PRIV_KEY and copies it into the local field, so a value set there also
     * enables the timer check. When it is null, the local copy is returned, which may also be
     * null.
     */
    public static synchronized String getMasterPass() {
        if (R2Mail2.RSA_PRIV_KEY != null) {
            MasterKeyCacheService.rsa_priv_key = R2Mail2.RSA_PRIV_KEY;
            return R2Mail2.RSA_PRIV_KEY;
        }
        else {
            return MasterKeyCacheService.rsa_priv_key;
        }
    }

    /**
     * Writes both copies first. Only a non-null value starts the service; passing null clears both
     * copies without telling the service.
     */
    public static synchronized void setMasterPass(Context context, String mpass) {
        R2Mail2.RSA_PRIV_KEY = mpass;
        MasterKeyCacheService.rsa_priv_key = mpass;

        if(mpass != null) {
            Intent mServiceIntent = new Intent();
            mServiceIntent.setClass(context, MasterKeyCacheService.class);
            mServiceIntent.setAction(ACTION_SET_MASTERPASS);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // With rsaPrivEnc on API 26+, a foreground start is used, and the service must call
            // startForeground. Both branches of foregroundService do that on those versions.
            if (prefs.getBoolean("rsaPrivEnc", false))
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    FileLogger.DEBUG(TAG, "startForegroundService ...");
                    context.startForegroundService(mServiceIntent);
                }
                else {
                    context.startService(mServiceIntent);
                }
            else {
                context.startService(mServiceIntent);
            }
        }
    }

    /**
     * True when either copy is set; unlike getMasterPass it does not sync the two.
     */
    public static synchronized boolean isMasterPassCached() {
        return R2Mail2.RSA_PRIV_KEY != null || MasterKeyCacheService.rsa_priv_key != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY here lets a restart without an intent do nothing and keep the service
        // alive.
        if (intent == null) {
            // Restarted by the system without an intent; nothing to process.
            return Service.START_STICKY;
        }

        // The WakeLockId, if specified, should be freed when we're done with the intent.
        int wakeLockID = intent.getIntExtra(INTENT_KEY_WAKELOCKID, -1);

        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_SET_MASTERPASS:
                    LOG.d(TAG, "setting masterpass ...");
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // Without rsaPrivEnc the service shows no notification and arms no alarm for
                    // this event.
                    if (prefs.getBoolean("rsaPrivEnc", false)) {
                        foregroundService(true);
                        startTimeoutIfAppropriate();
                    }
                    break;
                case ACTION_REMOVE_MASTERPASS:
                    LOG.i(TAG, "deleting masterpass ...");
                    // Both copies are cleared before the service stops, so callers of
                    // isMasterPassCached see false at once.
                    R2Mail2.RSA_PRIV_KEY = null;
                    MasterKeyCacheService.rsa_priv_key = null;
                    LOG.d(TAG, "stopForeground notification ...");
                    stopForeground(true);
                    stopSelf();
                    if (intent.getBooleanExtra(INTENT_KEY_START_INIT_ACTIVITY, false)) {
                        // activitiesRunning still holds this instance's count after stopSelf, so
                        // the start activity is relaunched only when a screen is open.
                        if (activitiesRunning > 0) {
                            LOG.d(TAG, "... restarting init activity ...");
                            LOG.d(TAG, "... activity count ... " + activitiesRunning);
                            final Intent initIntent = new Intent(getApplicationContext(), R2Mail2Start.class);
                            initIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(initIntent);
                        }
                    }
                    break;
                case ACTION_ACTIVITY_START_EVENT_NEW:
                    LOG.d(TAG, "start activity new ...");
                    LOG.d(TAG, "... setting activity count to 0");
                    // START_EVENT_NEW comes from startActivity when no password was cached;
                    // resetting first makes the count exactly 1 after handleActivityStarted.
                    activitiesRunning = 0;
                    handleActivityStarted();
                    break;
                case ACTION_ACTIVITY_START_EVENT:
                    LOG.d(TAG, "start activity ...");
                    handleActivityStarted();
                    break;
                case ACTION_ACTIVITY_STOP_EVENT:
                    LOG.d(TAG, "stop activity ...");
                    handleActivityStopped();
                    break;
                case ACTION_BACKUP_START_EVENT:
                    LOG.d(TAG, "start backup ...");
                    // The flag is set before anything else so later stop events cannot arm the
                    // alarm. foregroundService(false) rebuilds the notification without the tap
                    // and delete intents.
                    backupRunning = true;
                    stopTimeout();
                    foregroundService(false);
                    break;
                case ACTION_BACKUP_STOP_EVENT:
                    LOG.d(TAG, "stop backup ...");
                    backupRunning = false;
                    // The actions are restored, and the alarm is armed only if no activity is
                    // counted by now.
                    foregroundService(true);
                    startTimeoutIfAppropriate();
                    break;
            }
        }

        // Release the wakelock if it was acquired.
        if (wakeLockID != -1) {
            // Released only after the action has been handled, so the device stays awake until the
            // removal is done.
            R2Mail2.wlh.releaseWakeLock(wakeLockID);
        }

        // If the process dies before this intent is finished, the system delivers it again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A single PendingIntent serves as the alarm target and as the notification's tap and
        // delete intent. Cancelling it in stopTimeout therefore matches whatever alarm was armed.
        pending = PendingIntent.getBroadcast(this, SERVICE_RUNNING_ID,
                new Intent("at.brirono.android.intent.action.REMOVE_MASTER_PASS", null, this, TimerBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read only here, so a change to this preference takes effect only after the service is
        // recreated.
        showStatusBarIcon = prefs.getBoolean("prefKeyMasterPassStatusbarIcon", true);

        LOG.i(TAG, "MasterKeyCacheService created!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.i(TAG, "MasterKeyCacheService destroyed!");
    }


    /**
     * Any armed alarm is cancelled first, because an open activity keeps the password. For
     * example, a count of 0 becomes 1.
     */
    private void handleActivityStarted() {
        stopTimeout();
        if (activitiesRunning < 0) {
            activitiesRunning = 0;
        }
        activitiesRunning += 1;
        LOG.d(TAG, "Incrementing activity count..." + activitiesRunning);

    }

    /**
     * The count is clamped at 0, so an extra stop event is harmless. Going from 2 to 1 leaves the
     * timer off, while going from 1 to 0 lets it be armed.
     */
    private void handleActivityStopped() {
        if (activitiesRunning > 0) {
            activitiesRunning -= 1;
        }
        startTimeoutIfAppropriate();
        LOG.d(TAG, "Decrementing activity count..." + activitiesRunning);
    }

    /**
     * The alarm is armed only when all of these hold: no backup is running, no activity is
     * counted, rsaPrivEnc is on, the local copy is set, and MASTER_PASS_VALITIDY is above 0. Any
     * earlier alarm is cancelled first, so the deadline restarts from now.
     */
    private void startTimeoutIfAppropriate() {
        if (backupRunning) {
            LOG.i("Backup is running - deleting of MasterPass is delayed.");
            return;
        }

        if (activitiesRunning < 1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (prefs.getBoolean("rsaPrivEnc", false)) {
                if (MasterKeyCacheService.rsa_priv_key != null) {
                    if (R2Mail2.MASTER_PASS_VALITIDY > 0) {
                        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        am.cancel(pending);

                        // MASTER_PASS_VALITIDY is in minutes. Up to 10 minutes uses the
                        // elapsed-realtime clock, so 5 gives now plus 300000 ms, unaffected by
                        // clock changes. Longer values use wall-clock time, so 60 gives now plus
                        // 60 minutes, logged as a date and time.
                        if (R2Mail2.MASTER_PASS_VALITIDY <= 10) {
                            final long t = SystemClock.elapsedRealtime() + (R2Mail2.MASTER_PASS_VALITIDY * 60 * 1000);
                            LOG.i(TAG, "Deleting MasterPass in: " + ((R2Mail2.MASTER_PASS_VALITIDY * 60 * 1000)) +
                                        " milliseconds (" + R2Mail2.MASTER_PASS_VALITIDY + " minutes)");
                            // On API 23+ setExactAndAllowWhileIdle fires even in Doze, on API 19
                            // to 22 setExact keeps it exact, and older versions fall back to set.
                            if (Build.VERSION.SDK_INT >= 23) {
                                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, t, pending);
                            }
                            else if (Build.VERSION.SDK_INT >= 19) {
                                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, t, pending);
                            } else {
                                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, t, pending);
                            }
                        }
                        else {
                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.MINUTE, R2Mail2.MASTER_PASS_VALITIDY);

                            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
                            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);

                            LOG.i(TAG, "Deleting MasterPass at: " + dateFormat.format(cal.getTime()) + " " + timeFormat.format(cal.getTime()) );

                            if (Build.VERSION.SDK_INT >= 23) {
                                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
                            }
                            else if (Build.VERSION.SDK_INT >= 19) {
                                am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
                            } else {
                                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancelling an alarm that was never armed has no effect, so this can be called on every start
     * event.
     */
    private void stopTimeout() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pending);
        LOG.d(TAG, "cancel deletion of master pass");
    }

    /**
     * withActions=false leaves out the tap and delete intents, so the user cannot remove the
     * password from the notification. A validity of 0 or less keeps no notification.
     */
    private void foregroundService(boolean withActions) {
        // A validity of 0 or less means the password never expires. On API 26+ the channel is
        // created first, and stopForeground before startForeground replaces any earlier
        // notification under the same id.
        if (R2Mail2.MASTER_PASS_VALITIDY > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
            }
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            if (withActions) {
                builder.setDeleteIntent(pending);
                builder.setContentIntent(pending);
                builder.setContentText(getString(R.string.notify_master_pass_click));
            }
            builder.setContentTitle(getString(R.string.notify_master_pass_cached_title));
            builder.setSmallIcon(R.drawable.ic_stat_notify_masterpass_cached);
            // With the icon turned off, API 16+ lowers the priority to the minimum, and older
            // versions show a placeholder icon instead. Otherwise the priority is high.
            if (!showStatusBarIcon) {
                if (!HIDDEN_NOTIFICATION_SUPPORTED) {
                    builder.setSmallIcon(R.drawable.ic_placeholder);
                }
                else {
                    builder.setPriority(NotificationCompat.PRIORITY_MIN);
                }
            }
            else {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            builder.setOngoing(true);

            LOG.d(TAG, "startForeground notification ...");
            stopForeground(true);
            startForeground(SERVICE_RUNNING_ID, builder.build());
        }
        else {
            LOG.d(TAG, "stopForeground notification ...");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A foreground start must still be answered with startForeground before the
                // notification is removed again.
                createNotificationChannel();
                startForeground(SERVICE_RUNNING_ID, new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_notify_masterpass_cached).build());
            }
            stopForeground(true);
        }
    }


    /**
     * When a password is cached, this only counts the activity. Otherwise it opens the password
     * prompt and sends START_EVENT_NEW, which resets the count to 1.
     */
    public static void startActivity(Activity activity) {
        Intent mServiceIntent = new Intent(activity, MasterKeyCacheService.class);

        // This will put the masterpass dialog up if required.
        if (MasterKeyCacheService.rsa_priv_key != null || R2Mail2.RSA_PRIV_KEY != null) {
            LOG.d(TAG, "startActivity called from " + activity.getLocalClassName());
            mServiceIntent.setAction(MasterKeyCacheService.ACTION_ACTIVITY_START_EVENT);
        } else {
            LOG.d(TAG, "Starting MasterPasswordActivity from startActivity with " + activity.getLocalClassName());
            MasterPasswordActivity.askMasterPassword(activity);
            mServiceIntent.setAction(MasterKeyCacheService.ACTION_ACTIVITY_START_EVENT_NEW);
        }

        // Add this activity to the service's activity count.
        activity.startService(mServiceIntent);
    }

    /**
     * Unlike startActivity, this does not touch the activity count. It returns askMasterPassword's
     * result when nothing is cached.
     */
    public static boolean checkMasterPass(Activity activity) {
        if (MasterKeyCacheService.rsa_priv_key != null || R2Mail2.RSA_PRIV_KEY != null) {
            return true;
        }
        else {
            LOG.d(TAG, "Starting MasterPasswordActivity from checkMasterPass with " + activity.getLocalClassName());
            return MasterPasswordActivity.askMasterPassword(activity);
        }
    }

    // Removes this activity from the service's activity count.
    public static void stopActivity(Activity activity) {
        LOG.d(TAG, "stopActivity called from " + activity.getLocalClassName());

        Intent mServiceIntent = new Intent(activity, MasterKeyCacheService.class);
        mServiceIntent.setAction(MasterKeyCacheService.ACTION_ACTIVITY_STOP_EVENT);

        // This always uses a plain start, because the stop event never calls startForeground.
        activity.startService(mServiceIntent);
    }

    /**
     * A wakelock id is attached so the device stays awake until onStartCommand handles the removal
     * and releases it. The removal always goes through a plain start.
     */
    public static void removeMasterPass(Context context, boolean startInitActivity) {
        LOG.d(TAG, "removeMasterPass called ...");
        final Intent mServiceIntent = new Intent(context, MasterKeyCacheService.class);
        mServiceIntent.setAction(MasterKeyCacheService.ACTION_REMOVE_MASTERPASS);
        // Acquire wakelock so that we definitely receive the intent.
        // The wakelock is cleared once the intent has been processed.
        mServiceIntent.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(2000L, "R2Mail2"));
        mServiceIntent.putExtra(INTENT_KEY_START_INIT_ACTIVITY, startInitActivity);
        context.startService(mServiceIntent);
    }

    /**
     * Uses the same start choice as setMasterPass. The service answers through
     * foregroundService(false), which on API 26+ calls startForeground in both branches.
     */
    public static void startBackup(Context context) {
        LOG.d(TAG, "startBackup called ...");
        final Intent mServiceIntent = new Intent(context, MasterKeyCacheService.class);
        mServiceIntent.setAction(MasterKeyCacheService.ACTION_BACKUP_START_EVENT);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("rsaPrivEnc", false))
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LOG.d(TAG, "startForegroundService ...");
                context.startForegroundService(mServiceIntent);
            }
            else {
                context.startService(mServiceIntent);
            }
        else {
            context.startService(mServiceIntent);
        }
    }

    /**
     * Sent with the same start choice, so foregroundService(true) calls startForeground in time on
     * API 26+.
     */
    public static void stopBackup(Context context) {
        LOG.d(TAG, "stopBackup called ...");
        final Intent mServiceIntent = new Intent(context, MasterKeyCacheService.class);
        mServiceIntent.setAction(MasterKeyCacheService.ACTION_BACKUP_STOP_EVENT);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("rsaPrivEnc", false))
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LOG.d(TAG, "startForegroundService ...");
                context.startForegroundService(mServiceIntent);
            }
            else {
                context.startService(mServiceIntent);
            }
        else {
            context.startService(mServiceIntent);
        }
    }

    /**
     * This is called before every notification is built on API 26+. It uses a low-importance
     * channel with no vibration, lights or badge, hidden on the lock screen.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        String  description;
        int     importance  = NotificationManager.IMPORTANCE_LOW;

        description = getString(R.string.notification_channel_masterpass);

        final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, description, importance);
        channel.enableVibration(false);
        channel.enableLights(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
}
