/*
 * Runs mail work for every account away from the main thread. Static starters put an action,
 * account id, folder and a wake-lock id into an Intent and start this service. ServiceHandler
 * reads each Intent on its own HandlerThread and passes the work to a MailThreadHandler for that
 * account, kept in the shared map R2Mail2.mailThreadHandlers; outgoing mail uses one
 * SendingThreadHandler instead. When a worker finishes, it disconnects, leaves the map and asks
 * the service to stop, which happens only when the map is empty and no sending thread exists.
 * After each check, rescheduleMailboxCheck arms an AlarmManager alarm aimed at
 * TimerBroadcastReceiver.
 */
package at.brirono.android.r2mail2.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.CallbackHandlerBroadcast;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.LocalMessage;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.exceptions.ExceptionHandler;
import at.brirono.android.r2mail2.provider.DelayedActions;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.transport.ExchangeTransport;
import at.brirono.android.r2mail2.transport.ImapTransport;
import at.brirono.android.r2mail2.transport.PopTransport;
import at.brirono.android.r2mail2.transport.SmtpTransport;
import at.brirono.android.r2mail2.transport.Transport;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;

/**
 * Three kinds of HandlerThread cooperate here: one service thread that only dispatches Intents,
 * one thread per account that does the network work, and one thread for sending. The only state
 * they share is R2Mail2.mailThreadHandlers and the mailSendingThread field.
 */
public class MailService extends Service {

    private static final String TAG = "R2Mail2 MailService";

    /**
     * Extra keys written by the static starters and read back in ServiceHandler.handleMessage with
     * fixed defaults. An absent wake-lock id or database id reads as -1, an absent folder or
     * mailbox id reads as null, and the two flags read as false.
     */
    private static final String INTENT_KEY_FORCE_CHECK = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_FORCE_CHECK";
    private static final String INTENT_KEY_NROFMESSAGES = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_NROFMESSAGES";
    private static final String INTENT_KEY_MAILBOXID = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_MAILBOXID";
    private static final String INTENT_KEY_WAKELOCKID = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_WAKELOCKID";
    private static final String INTENT_KEY_FOLDER = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_FOLDER";
    private static final String INTENT_KEY_FOREGROUND = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_FOREGROUND";
    private static final String INTENT_KEY_DATABASEID = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_DATABASEID";

    /**
     * Each action string selects one branch in ServiceHandler.handleMessage. An Intent whose
     * action matches none of them still gets its wake lock released and still calls
     * stopMailService.
     */
    private static final String ACTION_RESCHEDULE_MAILBOXCHECK = "at.brirono.android.r2mail2.intent.action.ACTION_RESCHEDULE_MAILBOXCHECK";
    private static final String ACTION_CHECK_MAILBOX = "at.brirono.android.r2mail2.intent.action.ACTION_CHECK_MAILBOX";
    private static final String ACTION_GET_MORE_MESSAGES = "at.brirono.android.r2mail2.intent.action.ACTION_GET_MORE_MESSAGES";
    private static final String ACTION_EXPUNGE_FOLDER = "at.brirono.android.r2mail2.intent.action.ACTION_EXPUNGE_FOLDER";
    private static final String ACTION_UPLOAD_SEND_MSGS = "at.brirono.android.r2mail2.intent.action.ACTION_UPLOAD_SEND_MSGS";
    private static final String ACTION_UPDATE_FLAGS = "at.brirono.android.r2mail2.intent.action.ACTION_UPDATE_FLAGS";
    private static final String ACTION_OFFLINE_ABORT = "at.brirono.android.r2mail2.intent.action.ACTION_OFFLINE_ABORT";
    private static final String ACTION_DOWNLOAD_MSG = "at.brirono.android.r2mail2.intent.action.ACTION_DOWNLOAD_MSG";
    private static final String ACTION_DOWNLOAD_MSG_CONTENT = "at.brirono.android.r2mail2.intent.action.ACTION_DOWNLOAD_MSG_CONTENT";
    private static final String ACTION_DO_BACKGROUND_TASK = "at.brirono.android.r2mail2.intent.action.ACTION_DO_BACKGROUND_TASK";

    /**
     * Shared by createNotificationChannel and the builder in createNotification. On Android O and
     * later the foreground notification is only shown under a channel that was created with this
     * same id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "at.brirono.r2mail2.notification.channel.mailsync";

    /**
     * Re-arms the periodic check for every account. The alarm is looked up with FLAG_NO_CREATE,
     * which returns null when no matching PendingIntent exists, so alarm == null means nothing is
     * scheduled for that account. One Intent object is reused, and only its action changes per
     * account. Because the action is what tells the PendingIntents apart, each account gets its
     * own alarm.
     */
    public static void init(Context context) {
        Intent serviceIntent = new Intent(context, TimerBroadcastReceiver.class);
        // schedule next check for all accounts
        for (Account account : Account.getAccounts(context, false)) {

            // This string plus the account id must match, character for character, the action set
            // in rescheduleMailboxCheck and cancelAllAlarms. Otherwise the lookup cannot find the
            // alarm those methods create or cancel.
            serviceIntent.setAction("at.brirono.android.intent.action.ACTION_CHECK_MAILBOX" + account.getId());
            PendingIntent alarm = PendingIntent.getBroadcast(context, 0, serviceIntent, PendingIntent.FLAG_NO_CREATE);
            if (account.needsPeriodicMailCheck()) {
                // Off-peak, or with no peak interval, an alarm is only created when none exists.
                // No immediate check is started, so an already-armed off-peak alarm is left as it
                // is.
                if (Util.isOffPeak(Calendar.getInstance(), account) || account.getPeakRefreshIntervall() <= 0) {
                    if (alarm == null) {
                        // schedule off-peak refresh
                        actionRescheduleMailcheck(context, account.getId());
                    }

                } else {
                    // Example: a peak interval of 15 gives now + 15 * 60 * 1000 = now + 900,000
                    // ms. If the stored next check is now + 1,200,000, it lies later than that, so
                    // a check starts at once. A stored value of -1 means no check was ever
                    // recorded. The check itself calls rescheduleMailboxCheck when it finishes,
                    // which replaces the stale alarm.
                    long scheduledTime = Calendar.getInstance().getTimeInMillis() + account.getPeakRefreshIntervall() * 60 * 1000;
                    // calculate scheduled mailcheck time
                    if (account.getNextMailboxCheck() == -1 || account.getNextMailboxCheck() > scheduledTime || alarm == null) {
                        // no mailcheck scheduled OR scheduled check is too late OR no alarm found
                        actionCheckMailbox(context, account.getId(), false, false);
                    }
                }
            }
        }
        // Start Service for uploading
        actionUploadSendMsgs(context, false);

    }

    /**
     * Same decision as the loop in init(Context), for one account only, and without starting the
     * upload. Here the interval is multiplied by 60000L, so the product is computed as a long.
     */
    public static void init(Context context, Account account) {
        Intent intent = new Intent(context, TimerBroadcastReceiver.class);
        intent.setAction("at.brirono.android.intent.action.ACTION_CHECK_MAILBOX" + account.getId());
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (account.needsPeriodicMailCheck()) {
            if (Util.isOffPeak(Calendar.getInstance(), account) || account.getPeakRefreshIntervall() <= 0) {
                if (alarm == null) {
                    // schedule off-peak refresh
                    actionRescheduleMailcheck(context, account.getId());

                }
            } else {
                long scheduledTime = Calendar.getInstance().getTimeInMillis() + account.getPeakRefreshIntervall() * 60000L;
                // calculate scheduled mailcheck time
                if (account.getNextMailboxCheck() == -1 || account.getNextMailboxCheck() > scheduledTime || alarm == null) {
                    // no mailcheck scheduled OR scheduled check is too late OR no alarm found
                    actionCheckMailbox(context, account.getId(), false, false);
                }
            }
        }
    }

    /**
     * Each account gets its own service Intent and its own 20-second wake lock. ServiceHandler
     * then handles them one after another on the service thread.
     */
    public static void actionRescheduleAllMailcheck(Context context) {
        FileLogger.DEBUG(TAG, "actionRescheduleAllMailcheck called");
        Account[] accounts = Account.getAccounts(context, false);
        for (Account a : accounts) {
            actionRescheduleMailcheck(context, a.getId());
        }
    }

    /**
     * Null arguments are ignored before any wake lock is taken. FOREGROUND is always false, so
     * ServiceHandler calls createNotification. On Android O and later, that startForeground call
     * is what a service launched with startForegroundService is required to make.
     */
    public static void actionRescheduleMailcheck(Context context, String mailboxId) {
        if (context == null || mailboxId == null) {
            return;
        }
        FileLogger.DEBUG(TAG, "actionRescheduleMailcheck called");
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, MailService.class);
        serviceIntent.setAction(ACTION_RESCHEDULE_MAILBOXCHECK);
        serviceIntent.putExtra(INTENT_KEY_MAILBOXID, mailboxId);
        serviceIntent.putExtra(INTENT_KEY_FOREGROUND, false);
        // The wake lock is taken here, in the caller. Only its int id travels in the Intent, and
        // the service thread releases it by that id once the Intent has been dispatched.
        serviceIntent.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000L, TAG));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * No mailbox id is put in the Intent, so ServiceHandler walks Account.getAllIds and queues a
     * check for each account. forceCheck is also written as the foreground flag. A forced check
     * therefore uses startService and shows no notification, while an unforced one uses
     * startForegroundService on O and later.
     */
    public static void actionCheckAllMailboxes(Context context, boolean background, boolean forceCheck) {
        FileLogger.DEBUG(TAG, "actionCheckAllMailboxes called");
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, MailService.class);
        serviceIntent.setAction(ACTION_CHECK_MAILBOX);
        serviceIntent.putExtra(INTENT_KEY_FORCE_CHECK, forceCheck);
        serviceIntent.putExtra(INTENT_KEY_FOREGROUND, forceCheck);
        serviceIntent.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000L, TAG));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !forceCheck) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Without a folder extra, the account thread checks the account's in-folder and its subscribed
     * folders. The foreground flag picks both the start method and whether ServiceHandler shows
     * the notification.
     */
    public static void actionCheckMailbox(Context context, String mailboxId, boolean forceCheck, boolean foreground) {
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, MailService.class);
        serviceIntent.setAction(ACTION_CHECK_MAILBOX);
        serviceIntent.putExtra(INTENT_KEY_MAILBOXID, mailboxId);
        serviceIntent.putExtra(INTENT_KEY_FORCE_CHECK, forceCheck);
        serviceIntent.putExtra(INTENT_KEY_FOREGROUND, foreground);
        serviceIntent.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000L, TAG));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !foreground) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    public static void actionCheckMailbox(Context context, String mailboxId, String folder, boolean forceCheck,
                                          boolean foreground) {
        // folder must be non-null, because startsWith is called on it. The outbox is turned into
        // an upload request. Any other folder starting with "R2Mail2." is local, so nothing is
        // started and no wake lock is taken.
        if ("R2Mail2.OUTBOX".equals(folder)) {
            actionUploadSendMsgs(context, false);
            return;
        }
        if (folder.startsWith("R2Mail2.")) {
            return;
        }
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, MailService.class);
        serviceIntent.setAction(ACTION_CHECK_MAILBOX);
        serviceIntent.putExtra(INTENT_KEY_MAILBOXID, mailboxId);
        serviceIntent.putExtra(INTENT_KEY_FOLDER, folder);
        serviceIntent.putExtra(INTENT_KEY_FORCE_CHECK, forceCheck);
        serviceIntent.putExtra(INTENT_KEY_FOREGROUND, foreground);
        serviceIntent.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000L, TAG));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !foreground) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Always uses startService with no FOREGROUND extra. That extra reads as false, so
     * ServiceHandler still creates the notification. If this Intent arrives without a count,
     * ServiceHandler falls back to 1.
     */
    public static void actionGetMoreMessages(Context context, String mailboxId, String folder, int nrOfMessages) {
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, MailService.class);
        serviceIntent.setAction(ACTION_GET_MORE_MESSAGES);
        serviceIntent.putExtra(INTENT_KEY_MAILBOXID, mailboxId);
        serviceIntent.putExtra(INTENT_KEY_FOLDER, folder);
        serviceIntent.putExtra(INTENT_KEY_NROFMESSAGES, nrOfMessages);
        serviceIntent.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000L, TAG));
        context.startService(serviceIntent);
    }

    /**
     * The account id travels under the mailbox-id key. ServiceHandler ignores the request when it
     * is null.
     */
    public static void actionUpdateFlags(Context context, String accountId) {
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, MailService.class);
        serviceIntent.setAction(ACTION_UPDATE_FLAGS);
        serviceIntent.putExtra(INTENT_KEY_MAILBOXID, accountId);
        serviceIntent.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000L, TAG));
        context.startService(serviceIntent);
    }

    /**
     * The parameter is stored as the FOREGROUND extra. true leads to startService and no
     * notification; false leads to startForegroundService on O and later plus the notification.
     * The wake lock lasts 300000 ms, against 20000 ms in the other starters.
     */
    public static void actionUploadSendMsgs(Context context, boolean background) {
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, MailService.class);
        serviceIntent.setAction(ACTION_UPLOAD_SEND_MSGS);
        serviceIntent.putExtra(INTENT_KEY_FOREGROUND, background);
        serviceIntent.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(300000L, TAG));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !background) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * No account or folder is attached. ServiceHandler asks every running account thread to finish
     * at once and then blocks the service thread for ten seconds.
     */
    public static void offlineAbortAll(Context context) {
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, MailService.class);
        serviceIntent.setAction(ACTION_OFFLINE_ABORT);
        serviceIntent.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000L, TAG));
        context.startService(serviceIntent);
    }

    /**
     * Always runs as a background start, with a notification, so pending delayed actions of the
     * account run on its thread. SendingThreadHandler calls this after a sent message has been
     * queued for upload.
     */
    public static void doBackgroundTask(Context context, String accountId) {
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, MailService.class);
        serviceIntent.setAction(ACTION_DO_BACKGROUND_TASK);
        serviceIntent.putExtra(INTENT_KEY_MAILBOXID, accountId);
        serviceIntent.putExtra(INTENT_KEY_FOREGROUND, false);
        serviceIntent.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000L, TAG));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Uses startService with no FOREGROUND extra, so the notification is created. Both account id
     * and folder must be non-null, or ServiceHandler does nothing.
     */
    public static void expungeFolder(Context context, String accountId, String folder) {
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, MailService.class);
        serviceIntent.setAction(ACTION_EXPUNGE_FOLDER);
        serviceIntent.putExtra(INTENT_KEY_MAILBOXID, accountId);
        serviceIntent.putExtra(INTENT_KEY_FOLDER, folder);
        serviceIntent.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000L, TAG));
        context.startService(serviceIntent);
    }


    /**
     * Filled and emptied by bound clients through setBoundedCallbackHandler and
     * removeBoundedCallbackHandler. ArrayList.add accepts the same handler twice, and remove drops
     * one entry at a time.
     */
    private ArrayList<CallbackHandler> mBoundedHandler = new ArrayList<>();
    private R2Mail2 app;
    private MessageDatabase db;
    /**
     * Created in onCreate and handed to every Transport and worker. Progress bars, errors and list
     * refreshes from all threads go through this one object.
     */
    private CallbackHandlerBroadcast handler = null;
    /**
     * Written once in onCreate and read by onStartCommand, which the system always calls after
     * onCreate.
     */
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;

    /**
     * Null when no sending thread exists. While it is non-null, stopMailService refuses to stop
     * the service. MSG_FINISH sets it back to null before asking for the stop.
     */
    private SendingThreadHandler mailSendingThread;
    private final FileLogger LOG = FileLogger.getInstance();
    /**
     * startForeground always uses this id, so each createNotification call replaces the same
     * notification instead of adding a new one.
     */
    private static final int SERVICE_RUNNING_ID = 4222;
    private NotificationHelper notificationHelper;

    private final IBinder mBinder = new MailServiceBinder();


    @Override
    public void onCreate() {
        super.onCreate();

        // The dispatch thread is started here, before any onStartCommand, so mServiceHandler is
        // ready when the first Intent is queued.
        app = (R2Mail2) getApplication();
        notificationHelper = new NotificationHelper(this.app);
        db = R2Mail2.getMsgDb(app);
        handler = new CallbackHandlerBroadcast(this);
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Does no work on the main thread. The Intent and its startId are queued for
        // ServiceHandler, which later passes startId to stopMailService(int).
        LOG.i(TAG, "Received start id " + startId + " and flag " + flags + ": " + intent);
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        // If the process is killed before stopSelf(startId) covers this start, the system delivers
        // the same Intent again. Its wake-lock id, though, refers to the old process.
        return START_REDELIVER_INTENT;
    }

    private void stopMailService() {
        // Stops only when no account thread is registered and no sending thread exists. Otherwise
        // the last worker to finish calls this again from its own MSG_FINISH branch.
        if (R2Mail2.mailThreadHandlers.isEmpty() && mailSendingThread == null) {
            stopForeground(true);
            this.stopSelf();
        } else {
            LOG.d("MailService not stopped " + R2Mail2.mailThreadHandlers.size() + " threads running!");
        }
    }
    private void stopMailService(int startId) {
        if (R2Mail2.mailThreadHandlers.isEmpty() && mailSendingThread == null) {
            stopForeground(true);
            // stopSelf(startId) only stops the service when startId is the most recent start. An
            // Intent that arrives while this one is handled keeps the service alive.
            this.stopSelf(startId);
        } else {
            LOG.d("MailService not stopped for " + R2Mail2.mailThreadHandlers.size() + " threads running! ID: " + startId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupting a thread does not end it by itself, but getMailThreadHandler treats an
        // interrupted thread as unusable and replaces it on the next request.
        for (MailThreadHandler thread : R2Mail2.mailThreadHandlers.values()) {
            LOG.d(TAG, "interrupting thread for " + thread.account.getAccountName());
            thread.getLooper().getThread().interrupt();
        }
        mServiceLooper.quit();
        LOG.d("Mailservice destroyed!");
        // db is set in onCreate, so it is normally non-null here. The database is closed through
        // the application's close method.
        if (db != null) {
            R2Mail2.closeMsgDb(app);
        }
    }

    /**
     * Computes the next check time from the peak and off-peak settings, stores it on the account
     * and arms one alarm for it. MSG_CHECKMAIL calls it after each check, the no-internet path
     * calls it, and so do the reschedule action and the background-sync-off path.
     */
    private void rescheduleMailboxCheck(Account account) {
        Calendar calendar = Calendar.getInstance();
        // Example: peak 0 and off-peak 0 mean no alarm is set. Any alarm armed earlier stays in
        // place.
        if (account.getPeakRefreshIntervall() <= 0 && account.getOffPeakRefreshIntervall() <= 0) {
            return; // do not reschedule mailchecks at all
        }
        // Example: off-peak with an interval of 60, at 21:30. The time moves to 22:30. If 22:30
        // falls in peak time, the result is replaced by what Util.getNextPeakStart computes from
        // 22:30.
        if (Util.isOffPeak(calendar, account)) {
            if (account.getOffPeakRefreshIntervall() > 0) {
                // off-peak uses intervall - add intervall - or find next peak start
                calendar.add(Calendar.MINUTE, account.getOffPeakRefreshIntervall());
                if (!Util.isOffPeak(calendar, account)) {
                    // still off-peak? yes = add intervall, no = recalc peak start
                    calendar = Util.getNextPeakStart(calendar, account, true);
                }
            } else {
                // off-peak does not use intervall
                if (account.getPeakDays().isEmpty()) {
                    return; // do not refresh anymore
                }
                // calc peak start
                calendar = Util.getNextPeakStart(calendar, account, false);
            }
        } else {
            // peak - check intervall
            if (account.getPeakRefreshIntervall() > 0) {
                // peak use intervall - add intervall
                calendar.add(Calendar.MINUTE, account.getPeakRefreshIntervall());
            } else {
                // peak does not use intervall - calc peak end -> off-peak start
                calendar = Util.getNextPeakEnd(calendar, account, false);
            }
        }
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);

        // Same target and action string as init and cancelAllAlarms, so this alarm is the one they
        // later find or cancel.
        Intent serviceIntent = new Intent(app, TimerBroadcastReceiver.class);


        serviceIntent.setAction("at.brirono.android.intent.action.ACTION_CHECK_MAILBOX" + account.getId());
        // With flags 0, getBroadcast returns the existing matching PendingIntent or creates one.
        // AlarmManager cancels any alarm already set for the same PendingIntent, so each account
        // has at most one pending check.
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, serviceIntent, 0);
        AlarmManager alarm = (AlarmManager) app.getSystemService(ALARM_SERVICE);
        LOG.i("Next Mailboxcheck for " + account.getAccountName() + " will be at: " + dateFormat.format(calendar.getTime())
                + " " + timeFormat.format(calendar.getTime()));

        // init compares this stored time against now plus the peak interval to decide whether a
        // check is overdue.
        account.setNextMailboxCheck(calendar.getTimeInMillis());

        // Exact alarms and allow-while-idle are chosen per account. setExactAndAllowWhileIdle and
        // setAndAllowWhileIdle exist from API 23 (M), and setExact from API 19 (KITKAT); older
        // systems fall back to set.
        if (account.isUseExactAlarms()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && account.isAllowWhileIdle()) {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarm.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            } else {
                alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            }
        } else {
            // No exact alarm
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && account.isAllowWhileIdle()) {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            } else {
                alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            }
        }

    }

    /**
     * Rebuilds each account's alarm action and looks it up with FLAG_NO_CREATE. Only alarms that
     * already exist are cancelled, and no new PendingIntent is created.
     */
    public static void cancelAllAlarms(Context context) {
        FileLogger.DEBUG("Cancel all set future mailbox checks:");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ArrayList<String> ids = Account.getAllIds(context);
        Intent serviceIntent = new Intent(context, TimerBroadcastReceiver.class);
        for (String id : ids) {
            serviceIntent.setAction("at.brirono.android.intent.action.ACTION_CHECK_MAILBOX" + id);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, serviceIntent, PendingIntent.FLAG_NO_CREATE);
            if (pi != null) {
                FileLogger.DEBUG("... cancel periodic mailboxcheck for " + id);
                alarmManager.cancel(pi);
            }
        }
    }

    /**
     * Errors go only to the broadcast callback handler. Before onCreate has set it, they are
     * dropped.
     */
    private void showMailCheckError(String error) {
        if (handler != null) {
            handler.showError(error);
        }
    }

    private void toastMessage(String text) {
        // Posts the toast to the main looper, so this can be called from any worker thread.
        Handler h = new Handler(app.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void sendMsgs() {
        // Returns without creating a sending thread when nothing is queued. That keeps
        // mailSendingThread null, so stopMailService can still stop the service.
        if (R2Mail2.getMsgDb(app).getMessageIdsToSend().isEmpty()) {
            return;
        }
        SendingThreadHandler stH = getMailSendingThread();
        stH.sendMessages();
    }

    /**
     * Reuses the sending thread while it is alive and not interrupted, and otherwise starts a new
     * HandlerThread. Only the sending thread and the service thread call this, and both are single
     * threads.
     */
    private SendingThreadHandler getMailSendingThread() {

        if (mailSendingThread != null) {
            if (!mailSendingThread.getLooper().getThread().isAlive()) {
                LOG.d("mailSendingThread not alive! starting new one!");
                mailSendingThread = null;
            } else if (mailSendingThread.getLooper().getThread().isInterrupted()) {
                LOG.d("mailSendingThread is interrupted! starting new one!");
                mailSendingThread = null;
            }
        }
        if (mailSendingThread == null) {
            // thread does not exist yet - setup
            LOG.d("Creating new mailSendingThread ");

            HandlerThread thread = new HandlerThread("R2Mail2 MailSendingThread");
            thread.start();
            thread.setUncaughtExceptionHandler(new ExceptionHandler());
            mailSendingThread = new SendingThreadHandler(thread.getLooper());
        }
        return mailSendingThread;
    }

    private MailThreadHandler getMailThreadHandler(String accountId) {
        return getMailThreadHandler(new Account(app, accountId));
    }
    /**
     * Returns the account's worker from the shared map, keyed by account id. A dead or interrupted
     * thread is replaced. A new worker is registered before it is returned, so the next request
     * for the same id reuses it.
     */
    private MailThreadHandler getMailThreadHandler(Account account) {

        MailThreadHandler handler = R2Mail2.mailThreadHandlers.get(account.getId());
        if (handler != null) {
            if (!handler.getLooper().getThread().isAlive()) {
                LOG.d("handler for " + account.getId() + " not alive! starting new one!");
                handler = null;
            } else if (handler.getLooper().getThread().isInterrupted()) {
                LOG.d("handler for " + account.getId() + " is interrupted! starting new one!");
                handler = null;
            }
        }
        if (handler == null) {
            // thread does not exist yet - setup
            LOG.d("Creating new MailThreadHandler for " + account.toString());

            HandlerThread thread = new HandlerThread(account.toString());
            thread.start();
            thread.setUncaughtExceptionHandler(new ExceptionHandler());
            handler = new MailThreadHandler(thread.getLooper(), account);
            // Registering here is what makes stopMailService wait. The entry is removed only in
            // the worker's MSG_FINISH or MSG_FINISH_NOW branch.
            R2Mail2.mailThreadHandlers.put(account.getId(), handler);
        }
        return handler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setBoundedCallbackHandler(CallbackHandler callbackHandler) {
        mBoundedHandler.add(callbackHandler);
    }

    public void removeBoundedCallbackHandler(CallbackHandler callbackHandler) {
        mBoundedHandler.remove(callbackHandler);
    }

    /**
     * Clients in the same process cast the IBinder from onBind to this class and call the public
     * methods of the service directly.
     */
    public class MailServiceBinder extends Binder {
        MailService getService() {
            // Return this instance so clients can call public methods
            return MailService.this;
        }
    }

    /**
     * Called by a bound client. It always forces the check, so the account thread skips its
     * background tasks and ends with a push check and a delayed finish. The outbox goes to the
     * sending thread instead.
     */
    public void refreshFolder(String accountId, String folder) {
        if (folder == null || accountId == null) {
            return;
        }
        if ("R2Mail2.OUTBOX".equals(folder)) {
            sendMsgs();
            return;
        }
        MailThreadHandler thread = getMailThreadHandler(accountId);
        thread.checkMail(folder, true);
    }

    /**
     * A forced check of the account's in-folder and subscribed folders. A null account id is
     * ignored.
     */
    public void refrehAccount(String accountId) {
        if (accountId == null) {
            return;
        }
        MailThreadHandler thread = getMailThreadHandler(accountId);
        thread.checkMail(null, true);
    }

    /**
     * Queues a forced check on every account's thread. The threads run in parallel, one per
     * account.
     */
    public void refreshAllAccounts() {
        ArrayList<String> ids = Account.getAllIds(app);
        for (String id : ids) {
            MailThreadHandler thread = getMailThreadHandler(id);
            thread.checkMail(null, true);
        }
    }

    /**
     * Null arguments or a count of zero or less are ignored before any thread is created.
     */
    public void getMoreMessages(String accountId, String folder, int nrOfMessages) {
        if (folder == null || accountId == null || nrOfMessages <= 0) {
            return;
        }
        MailThreadHandler thread = getMailThreadHandler(accountId);
        thread.getMoreMessages(folder, nrOfMessages);
    }

    public void expungeFolder(String accountId, String folder) {
        if (folder == null || accountId == null) {
            return;
        }
        MailThreadHandler thread = getMailThreadHandler(accountId);
        thread.expungeFolder(folder);
    }

    public void doBackgroundTasks(String accountId) {
        if (accountId == null) {
            return;
        }
        MailThreadHandler thread = getMailThreadHandler(accountId);
        thread.doBackgroundTask();
    }

    public void updateFlags(String accountId) {
        if (accountId == null) {
            return;
        }
        MailThreadHandler thread = getMailThreadHandler(accountId);
        thread.updateFlags();

    }

    /**
     * The text lists one account name per registered worker, each followed by a line separator,
     * e.g. "Home\nWork\n". When no worker is registered yet, the text is empty. ServiceHandler
     * calls this for every Intent whose foreground flag is false.
     */
    private void createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        StringBuilder text = new StringBuilder();
        for (MailThreadHandler threadHandler : R2Mail2.mailThreadHandlers.values()) {
            text.append(threadHandler.account.getAccountName());
            text.append(System.lineSeparator());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(getString(R.string.mailsync_notification_title));
        builder.setContentText(text.toString());
        builder.setSmallIcon(R.drawable.ic_stat_notify_pushmail);
        builder.setOngoing(true);
        // Drops the previous foreground notification before posting the new one with the same id.
        stopForeground(true);
        LOG.i(TAG, "startForeground notification ...");
        startForeground(SERVICE_RUNNING_ID, builder.build());
    }

    /**
     * Low importance, with no vibration, lights or badge, and hidden on the lock screen. This
     * channel only carries the ongoing sync notification. Creating a channel with an existing id
     * again only updates it.
     */
    private void createNotificationChannel() {
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getString(R.string.notification_channel_mailsync),
                importance);
        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        notificationChannel.setShowBadge(false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Handles all outgoing mail on one thread. MSG_SEND sends every queued message, and MSG_FINISH
     * ends the thread and clears mailSendingThread.
     */
    private class SendingThreadHandler extends Handler {

        private static final int MSG_SEND = 1;
        private static final int MSG_FINISH = 2;

        public SendingThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Holds the last error message from the loop. After the loop, non-null means an error
            // notification, and null cancels a previous one.
            String exception = null;
            switch (msg.what) {
                case MSG_SEND:
                    MessageDatabase mDb = R2Mail2.getMsgDb(app);
                    ArrayList<Integer> msgIds = mDb.getMessageIdsToSend();
                    // Nothing queued means the thread ends at once through MSG_FINISH.
                    if (msgIds.isEmpty()) {
                        exit();
                    } else {
                        // send msgs in background
                        if (!Util.isOnline(app)) {
                            toastMessage(getString(R.string.mailservice_toast_no_internet_error));
                            LOG.d(TAG, "No internet connection - skip sending!");
                            notificationHelper.notifyErrorSendingMessage(getString(R.string.mailservice_toast_no_internet_error));
                            exit();
                            break;
                        }
                        // Taken only after the online check succeeded. It is released at the end
                        // of the send loop, after the database is closed.
                        app.getTempLock();
                        handler.showProgressBar(getString(R.string.mailservice_progress_send));
                        for (Integer msgId : msgIds) {
                            try {
                                LocalMessage lm = new LocalMessage(msgId, app, null);
                                Account a = new Account(app, lm.getAccountid());
                                // Exchange accounts send the raw stream and always move the
                                // message to the local "R2Mail2.SENT" folder. Other accounts send
                                // the MimeMessage over SMTP.
                                if (a.getAccountType().equals("EXCHANGE")) {
                                    if (lm.getMessageInputStream() != null) {
                                        ExchangeTransport t = new ExchangeTransport(app, a, handler);
                                        t.sendEmail(lm.getMessageInputStream());
                                        LOG.d(TAG, "Moving message to R2Mail2.SENT");
                                        mDb.moveMessage(new int[]{msgId}, a.getId(), "R2Mail2.SENT");
                                    } else {
                                        exception = "Error getting local message!";
                                    }
                                } else {
                                    if (lm.getMimeMessage() != null) {
                                        SmtpTransport t = new SmtpTransport(app, a, handler);
                                        t.sendEmail(lm.getMimeMessage());
                                        LOG.d(TAG, "Moving message to " + a.getFolderSent());
                                        // When sent mail is kept, the message moves to the
                                        // account's sent folder; otherwise its row is deleted.
                                        if (a.storeSentMails()) {
                                            mDb.moveMessage(new int[]{msgId}, a.getId(), a.getFolderSent());
                                        } else {
                                            // delete message from local store - not needed anymore
                                            mDb.removeMessage(msgId, false);
                                        }

                                    } else {
                                        exception = "Error getting local message!";
                                    }
                                }
                                toastMessage(getString(R.string.mailservice_toast_send_success, lm.getSubject()));
                                // A kept sent message is marked for upload, and the account thread
                                // is started to append it on the server through
                                // MSG_DO_BACKGROUND_TASK.
                                if (a.storeSentMails()) {
                                    mDb.setUploadActions(a.getId());
                                    doBackgroundTask(app, a.getId());
                                }

                                handler.updateMessageList("local", "R2Mail2.OUTBOX");
                            } catch (MessagingException e) {
                                exception = e.getMessage();
                                LOG.e(TAG, "Error sending email: " + e.getMessage(), e.getStackTrace());
                            } catch (NumberFormatException e) {
                                exception = e.getMessage();
                                LOG.e(TAG, "Error sending email: " + e.getMessage(), e.getStackTrace());
                            } catch (IOException e) {
                                exception = e.getMessage();
                                LOG.e(TAG, "Error sending email: " + e.getMessage(), e.getStackTrace());
                            }
                        }
                        if (exception != null) {
                            notificationHelper.notifyErrorSendingMessage(exception);
                        } else {
                            notificationHelper.cancelErrorSendingMessage();
                        }
                        handler.hideProgressBar();
                        // mDb was obtained at the start of MSG_SEND, so this close pairs with that
                        // getMsgDb call.
                        if (mDb != null) {
                            R2Mail2.closeMsgDb(app);
                        }
                        app.releaseTempLock();
                        exit();
                    }
                    break;
                // Clears the field before stopMailService, because stopMailService refuses to stop
                // while mailSendingThread is non-null. Messages still queued after quit are
                // dropped.
                case MSG_FINISH:
                    mailSendingThread = null;
                    MailService.this.stopMailService();
                    getLooper().quit();
                    break;
            }

        }

        /**
         * Removes a pending MSG_FINISH first, so a finish queued by the previous round cannot end
         * the thread before this send runs.
         */
        public void sendMessages() {
            removeMessages(MSG_FINISH);
            sendEmptyMessage(MSG_SEND);
        }

        private void exit() {
            sendEmptyMessage(MSG_FINISH);
        }
    }


    /**
     * Runs on the service HandlerThread. It reads the extras, shows the notification when needed,
     * hands the work to a worker thread, releases the wake lock and asks for a stop with this
     * Intent's startId.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                LOG.i(TAG, "MailService called with ACTION: " + intent.getAction());

                // Default values: -1 for the wake-lock and database ids, null for the account and
                // folder, false for both flags.
                int wakeLock = intent.getIntExtra(INTENT_KEY_WAKELOCKID, -1);
                String accountId = intent.getStringExtra(INTENT_KEY_MAILBOXID);
                String folder = intent.getStringExtra(INTENT_KEY_FOLDER);
                boolean forceCheck = intent.getBooleanExtra(INTENT_KEY_FORCE_CHECK, false);
                boolean foreground = intent.getBooleanExtra(INTENT_KEY_FOREGROUND, false);
                int databaseId = intent.getIntExtra(INTENT_KEY_DATABASEID, -1);

                // Whenever the foreground flag is false, a foreground notification is posted,
                // matching the startForegroundService calls in the starters.
                if (foreground) {
                    LOG.i(TAG, "called with foreground - no notification will be created.");
                } else {
                    LOG.i(TAG, "called from background - notification will be created.");
                    createNotification(); // called from background -> notification needed!
                }
                // The smart inbox id is not a real account, so the Intent is dropped before any
                // worker is created.
                if (accountId != null && accountId.equals("smartInbox_ID")) {
                    // do not process msg for smartInbox
                    return;
                }
                if (ACTION_CHECK_MAILBOX.equals(intent.getAction())) {
                    LOG.d(TAG, "checkmailbox for mailbox: " + accountId + ", folder: " + folder + ", force: " + forceCheck);

                    // With background sync off, a non-forced check only schedules the next alarm.
                    // The wake lock is released and stopMailService called before the early return.
                    if (!R2Mail2.BG_SYNC && !forceCheck) {
                        // user does not want background sync - do not check and reschedule!
                        LOG.d(TAG, "Background Sync disabled - do not sync but reschedule!");
                        rescheduleMailboxCheck(new Account(app, accountId));
                        if (wakeLock != -1) {
                            R2Mail2.wlh.releaseWakeLock(wakeLock);
                        }
                        MailService.this.stopMailService(msg.arg1);
                        return;
                    }
                    // With an account id, only that account is checked, honoring the folder extra.
                    // Without one, every account gets a check of its default folders.
                    if (accountId != null) {
                        MailThreadHandler thread = getMailThreadHandler(accountId);
                        thread.checkMail(folder, forceCheck);
                    } else {
                        ArrayList<String> ids = Account.getAllIds(app);
                        for (String id : ids) {
                            MailThreadHandler thread = getMailThreadHandler(id);
                            thread.checkMail(null, forceCheck);
                        }
                    }
                } else if (ACTION_UPLOAD_SEND_MSGS.equals(intent.getAction())) {
                    sendMsgs();
                } else if (ACTION_GET_MORE_MESSAGES.equals(intent.getAction())) {
                    // Defaults to 1 if the extra is absent.
                    int nrOfMessages = intent.getIntExtra(INTENT_KEY_NROFMESSAGES, 1);
                    MailThreadHandler thread = getMailThreadHandler(accountId);
                    thread.getMoreMessages(folder, nrOfMessages);
                } else if (ACTION_RESCHEDULE_MAILBOXCHECK.equals(intent.getAction())) {
                    rescheduleMailboxCheck(new Account(app, accountId));
                } else if (ACTION_OFFLINE_ABORT.equals(intent.getAction())) {
                    // Each finishImmediatly queues MSG_FINISH_NOW. The worker thread then removes
                    // itself from the shared map, which can change it while this loop iterates.
                    // That case is caught here.
                    try {
                        Iterator<MailThreadHandler> it = R2Mail2.mailThreadHandlers.values().iterator();
                        while (it.hasNext()) {
                            MailThreadHandler t = it.next();
                            t.finishImmediatly();
                        }
                    } catch (ConcurrentModificationException e) {
                        LOG.e("Error shutting down handler threads: " + e.getMessage(), e.getStackTrace());
                        // no grace - just wait
                    }
                    // Blocks the service thread for 10 seconds, so Intents arriving meanwhile wait
                    // in its queue until the workers have had time to disconnect.
                    SystemClock.sleep(10 * 1000);
                } else if (ACTION_DO_BACKGROUND_TASK.equals(intent.getAction())) {
                    if (accountId != null) {
                        MailThreadHandler thread = getMailThreadHandler(accountId);
                        thread.doBackgroundTask();
                    }
                } else if (ACTION_EXPUNGE_FOLDER.equals(intent.getAction())) {
                    if (folder != null && accountId != null) {
                        MailThreadHandler thread = getMailThreadHandler(accountId);
                        thread.expungeFolder(folder);
                    }

                } else if (ACTION_UPDATE_FLAGS.equals(intent.getAction())) {
                    if (accountId != null) {
                        MailThreadHandler thread = getMailThreadHandler(accountId);
                        thread.updateFlags();
                    }
                } else if (ACTION_DOWNLOAD_MSG.equals(intent.getAction())) {
                    LOG.d(TAG, "getting thread to download message");
                    // Both downloads need an account id and a non-negative database id.
                    // ACTION_DOWNLOAD_MSG passes true (the full message) and
                    // ACTION_DOWNLOAD_MSG_CONTENT passes false.
                    if (accountId != null && databaseId > -1) {
                        MailThreadHandler thread = getMailThreadHandler(accountId);
                        thread.getMessageContent(databaseId, true);
                    }
                } else if (ACTION_DOWNLOAD_MSG_CONTENT.equals(intent.getAction())) {
                    LOG.d(TAG, "getting thread to download content");
                    if (accountId != null && databaseId > -1) {
                        MailThreadHandler thread = getMailThreadHandler(accountId);
                        thread.getMessageContent(databaseId, false);
                    }
                }

                // Released right after dispatch. The worker keeps its own wake lock, so releasing
                // this one does not wait for the mail work.
                if (wakeLock != -1) {
                    R2Mail2.wlh.releaseWakeLock(wakeLock);
                }
            }
            // Also reached for a null Intent. If workers are still registered, nothing stops here,
            // and the last worker's finish tries again.
            MailService.this.stopMailService(msg.arg1);
        }
    }

    /**
     * One per account, with its own thread and Transport. Public methods take a wake lock, cancel
     * a pending finish and queue a message. Each job ends by calling finish or finishImmediatly,
     * so the thread outlives its last job by 60 seconds or ends at once.
     */
    public class MailThreadHandler extends Handler {

        private static final int MSG_CHECKMAIL = 1;
        private static final int MSG_FINISH = 2;
        private static final int MSG_UPDATE_FLAGS = 3;
        private static final int MSG_GET_MORE_MESSEGES = 4;
        private static final int MSG_GET_MESSEGE_CONTENT = 5;
        private static final int MSG_DO_BACKGROUND_TASK = 6;
        private static final int MSG_EXPUNGE_FOLDER = 7;
        private static final int MSG_FINISH_NOW = 8;


        /**
         * The Transport is built once per worker, in the constructor, and reused by every job
         * until MSG_FINISH disconnects it.
         */
        private Account account;
        private Transport transport;
        private String TAG;
        /**
         * Id of the worker's 300000 ms wake lock, or -1 when none has been taken. checkWakeLock
         * takes one only when the value is -1.
         */
        private int wakelockId = -1;


        public MailThreadHandler(Looper looper, Account account) {
            super(looper);
            this.account = account;
            // Transport.getInstance chooses the protocol from the account. handleMessage branches
            // on the instance type: ImapTransport, PopTransport or ExchangeTransport.
            this.transport = Transport.getInstance(app, account, handler);
            this.TAG = "R2Mail2 Thread " + account.getAccountName();
            this.wakelockId = R2Mail2.wlh.getWakeLock(300000L, MailService.TAG);
        }

        @Override
        public void handleMessage(Message msg) {
            String folder;
            switch (msg.what) {
                case MSG_CHECKMAIL:
                    folder = (String) msg.obj;
                    boolean background = true;
                    // arg1 is 1 only for a forced check; forced checks count as not background.
                    if (msg.arg1 == 1) {
                        background = false;
                    }
                    // Without a network, the check is skipped but the next alarm is still armed.
                    // The finish is delayed by 60 seconds.
                    if (!Util.isOnline(app)) {
                        LOG.d(TAG, "No internet connection - skip mailboxcheck!");
                        showMailCheckError(getString(R.string.mailservice_error_mailcheck_no_internet));
                        rescheduleMailboxCheck(account);
                        finish();
                        break;
                    }
                    boolean refreshInbox = false;
                    // A null folder means a whole-account check. The in-folder is used, falling
                    // back to "INBOX" when it is null or empty, and subscribed folders are
                    // refreshed as well.
                    if (folder == null) {
                        folder = account.getInFolder();
                        refreshInbox = true;
                    }

                    if (folder == null || folder.equals("")) {
                        folder = "INBOX";
                    }

                    try {
                        handler.showAccountAction(account.getId());
                        if (this.transport instanceof ImapTransport) {
                            // Strips the IMAP root and separator from the label. Example: root
                            // "INBOX", separator "." and folder "INBOX.Work" give 5 + 1 = 6, which
                            // is at most 10, so the label is "Work". A folder no longer than the
                            // prefix is shown in full.
                            if (account.getIMAPRoot() != null &&
                                    folder.startsWith(account.getIMAPRoot()) &&
                                    account.getIMAPRoot().length() + account.getFodlerSeperatorString().length() <= folder.length()) {
                                handler.showProgressBar(getString(R.string.mailservice_progress_check_mailbox,
                                        folder.substring(
                                                account.getIMAPRoot().length() + account.getFodlerSeperatorString().length()),
                                        account.getAccountName()));
                            } else {
                                handler.showProgressBar(getString(R.string.mailservice_progress_check_mailbox, folder, account.getAccountName()));
                            }
                            LOG.d(TAG, "refreshing " + folder + " ...");
                            this.transport.refreshFolder(folder);
                            if (refreshInbox) {
                                for (String subFolder : account.getSubsFolder()) {
                                    if (subFolder.equals(folder)) {
                                        continue;
                                    }
                                    if (!account.getPushFolder().contains(subFolder) || !background) { // if background and pushfolder contains folder check it via push - else via pull
                                        this.transport.refreshFolder(subFolder);
                                    }
                                }
                            }
                        } else if (this.transport instanceof PopTransport) {
                            handler.showProgressBar(getString(R.string.mailservice_progress_check_mailbox, folder, account.getAccountName()));
                            LOG.d(TAG, "refreshing " + folder + " ...");
                            this.transport.refreshFolder(folder);
                            // This delayed finish is replaced later, because both finish and
                            // finishImmediatly call abortFinish first.
                            finish();
                        } else if (this.transport instanceof ExchangeTransport) {
                            handler.showProgressBar(getString(R.string.mailservice_progress_check_mailbox, folder, account.getAccountName()));
                            LOG.d(TAG, "refreshing " + folder + " ...");
                            this.transport.refreshFolder(folder);
                            if (refreshInbox) {
                                for (String subFolder : account.getSubsFolder()) {
                                    if (subFolder.equals(folder)) {
                                        continue;
                                    }
                                    if (!account.getPushFolder().contains(subFolder) || !background) { // if background and pushfolder contains folder check it via push - else via pull
                                        this.transport.refreshFolder(subFolder);
                                    }
                                }
                            }
                            // Example: a sync interval of 24 moves c to 24 hours ago. A folder
                            // whose last sync lies before that is fully synchronized after the
                            // refresh.
                            Calendar c = Calendar.getInstance();
                            c.add(Calendar.HOUR_OF_DAY, -account.getSyncFolderInterval());
                            LOG.d("Lastsync: " + db.getFolderLastSync(account.getId(), folder) + " < " + c.getTimeInMillis());
                            if (db.getFolderLastSync(account.getId(), folder) < c.getTimeInMillis()) {
                                LOG.d(TAG, "synchronize " + folder + " ...");
                                this.transport.syncFolder(folder);
                            }
                        }
                    } catch (NoSuchProviderException e) {
                        LOG.e(TAG, "Error refresh mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_mailcheck_refresh, account.getAccountName(), e.getMessage()));
                    } catch (FileNotFoundException e) {
                        LOG.e(TAG, "Error refresh mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_mailcheck_refresh, account.getAccountName(), e.getMessage()));
                    } catch (MessagingException e) {
                        LOG.e(TAG, "Error refresh mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_mailcheck_refresh, account.getAccountName(), e.getMessage()));
                    } catch (IOException e) {
                        LOG.e(TAG, "Error refresh mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_mailcheck_refresh, account.getAccountName(), e.getMessage()));
                    } catch (NumberFormatException e) {
                        LOG.e(TAG, "Error refresh mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_mailcheck_refresh, account.getAccountName(), e.getMessage()));
                    } catch (InvalidKeyException e) {
                        LOG.e(TAG, "Error refresh mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_mailcheck_refresh, account.getAccountName(), e.getMessage()));
                    } catch (NoSuchAlgorithmException e) {
                        LOG.e(TAG, "Error refresh mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_mailcheck_refresh, account.getAccountName(), e.getMessage()));
                    } catch (InvalidKeySpecException e) {
                        LOG.e(TAG, "Error refresh mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_mailcheck_refresh, account.getAccountName(), e.getMessage()));
                    } catch (NoSuchPaddingException e) {
                        LOG.e(TAG, "Error refresh mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_mailcheck_refresh, account.getAccountName(), e.getMessage()));
                    } catch (IllegalBlockSizeException e) {
                        LOG.e(TAG, "Error refresh mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_mailcheck_refresh, account.getAccountName(), e.getMessage()));
                    } catch (BadPaddingException e) {
                        LOG.e(TAG, "Error refresh mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_mailcheck_refresh, account.getAccountName(), e.getMessage()));
                    } catch (InvalidAlgorithmParameterException e) {
                        LOG.e(TAG, "Error refresh mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_mailcheck_refresh, account.getAccountName(), e.getMessage()));
                    } finally {
                        handler.hideProgressBar();
                        handler.hideAccountAction(account.getId());
                        handler.updateMessageList(account.getId(), folder);
                        handler.updateUI(3);
                    }
                    //reschedule next mailcheck
                    rescheduleMailboxCheck(account);
                    NotificationHelper.checkNewMailNotification(app);
                    // A forced check also checks push mail and keeps the thread for 60 seconds. A
                    // background check ends the thread at once.
                    if (!background) {
                        PushMailService.checkPushmail(app, account, folder);
                        finish(); // finish after 60 more secs
                    } else {
                        finishImmediatly();
                    }

                    break;
                // Both finish messages do the same work. abortFinish removes only MSG_FINISH, so
                // an immediate finish that is already queued still runs.
                case MSG_FINISH:
                case MSG_FINISH_NOW:
                    LOG.d(TAG, "... finishing MailThreadHandler for " + account.toString());
                    try {
                        if (transport != null) {
                            transport.disconnect();
                        }
                    } catch (Exception e) {
                        LOG.e(TAG, "Error disconnection transport: " + e.getMessage(), e.getStackTrace());
                    }
                    // The map is shared with the service thread and other workers, so the removal
                    // is synchronized on the map itself.
                    synchronized (R2Mail2.mailThreadHandlers) {
                        R2Mail2.mailThreadHandlers.remove(account.getId());
                    }
                    // Removing this worker first is needed, because stopMailService only stops the
                    // service when the map is empty.
                    MailService.this.stopMailService();
                    if (wakelockId != -1) {
                        R2Mail2.wlh.releaseWakeLock(wakelockId);
                    }
                    this.getLooper().quit();
                    break;
                case MSG_UPDATE_FLAGS:
                    // Only folders with pending flag changes are visited. A failure in one folder
                    // is logged and the next folder is still processed.
                    ArrayList<String> flagUpdateFolder = db.getFlagUpdateFolder(account.getId());
                    for (String foldername : flagUpdateFolder) {
                        try {
                            transport.changeFlagsOnServer(foldername);
                        } catch (MessagingException e) {
                            LOG.e(TAG, "Error changing flags for mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
                        }
                    }
                    finish(); // finish after 60 more secs
                    break;
                case MSG_GET_MORE_MESSEGES:
                    int nrOfMessages = msg.arg2;
                    folder = (String) msg.obj;
                    try {
                        if (!folder.startsWith("R2Mail2.")) { // local folders are not fetched from the server
                            transport.getMoreMessages(folder, nrOfMessages);
                        }

                    } catch (InvalidKeyException e) {
                        LOG.e(TAG, "Error getting more messages in folder " + folder + ":" + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, folder, e.getMessage()));
                    } catch (NumberFormatException e) {
                        LOG.e(TAG, "Error getting more messages in folder " + folder + ":" + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, folder, e.getMessage()));
                    } catch (NoSuchAlgorithmException e) {
                        LOG.e(TAG, "Error getting more messages in folder " + folder + ":" + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, folder, e.getMessage()));
                    } catch (FileNotFoundException e) {
                        LOG.e(TAG, "Error getting more messages in folder " + folder + ":" + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, folder, e.getMessage()));
                    } catch (InvalidKeySpecException e) {
                        LOG.e(TAG, "Error getting more messages in folder " + folder + ":" + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, folder, e.getMessage()));
                    } catch (NoSuchPaddingException e) {
                        LOG.e(TAG, "Error getting more messages in folder " + folder + ":" + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, folder, e.getMessage()));
                    } catch (IllegalBlockSizeException e) {
                        LOG.e(TAG, "Error getting more messages in folder " + folder + ":" + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, folder, e.getMessage()));
                    } catch (BadPaddingException e) {
                        LOG.e(TAG, "Error getting more messages in folder " + folder + ":" + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, folder, e.getMessage()));
                    } catch (InvalidAlgorithmParameterException e) {
                        LOG.e(TAG, "Error getting more messages in folder " + folder + ":" + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, folder, e.getMessage()));
                    } catch (MessagingException e) {
                        LOG.e(TAG, "Error getting more messages in folder " + folder + ":" + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, folder, e.getMessage()));
                    } catch (IOException e) {
                        LOG.e(TAG, "Error getting more messages in folder " + folder + ":" + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, folder, e.getMessage()));
                    } finally {
                        handler.updateMessageList(account.getId(), folder);
                        handler.hideProgressBar();
                    }
                    finish(); // finish after 60 more secs
                    break;
                case MSG_GET_MESSEGE_CONTENT:
                    // arg1 carries the database id and arg2 the download mode. 0 reads the message
                    // content only, and any other value downloads and stores the whole message.
                    int dbId = msg.arg1;
                    int fullDownload = msg.arg2;
                    LOG.d(TAG, "getting message content for msg " + dbId + " full " + fullDownload + "...");
                    try {
                        if (fullDownload == 0) {
                            db.getMessageContent(dbId, null, transport);
                        } else {
                            db.downloadAndStore(dbId, null, transport);
                        }

                    } catch (InvalidKeyException e) {
                        LOG.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
                    } catch (NoSuchAlgorithmException e) {
                        LOG.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
                    } catch (InvalidKeySpecException e) {
                        LOG.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
                    } catch (NoSuchPaddingException e) {
                        LOG.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
                    } catch (IllegalBlockSizeException e) {
                        LOG.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
                    } catch (BadPaddingException e) {
                        LOG.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
                    } catch (InvalidAlgorithmParameterException e) {
                        LOG.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
                    } catch (MessagingException e) {
                        LOG.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
                    } catch (IOException e) {
                        LOG.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
                        showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
                    } finally {
                        handler.updateUI(7);
                    }
                    LOG.d(TAG, "...finished getting message content for msg " + dbId + " full " + fullDownload);
                    finish();
                    break;

                case MSG_DO_BACKGROUND_TASK:
                    boolean success = false;
                    // Runs each stored delayed action once. A successful action is removed, and a
                    // failed or unknown one gets its error count increased. That count makes later
                    // upload attempts check the server first.
                    HashMap<Integer, DelayedActions.Action> actions = db.getCustomAction(account.getId());

                    for (int i : actions.keySet()) {
                        if (actions.get(i) == null) {
                            // log error and remove action - not readable
                            LOG.d("removing custom action with id " + i + " cause its NULL");
                            db.removeCustomAction(i);
                            continue;
                        }
                        if (actions.get(i) instanceof DelayedActions.MoveAction) {
                            try {
                                DelayedActions.MoveAction moveAction = (DelayedActions.MoveAction) actions.get(i);
                                HashMap<String, String> remoteUIDs = transport.moveMessage(
                                        moveAction.fromfolder,
                                        moveAction.tofolder,
                                        moveAction.remoteuid, moveAction.markAsRead);

                                // IF REMOTE MOVE WAS OK
                                if (!remoteUIDs.containsValue("-99")) {
                                    HashMap<String, Integer> sourceUIDMap = moveAction.getRemoteUIDMap();
                                    SQLiteDatabase mDb = db.getDb();
                                    // Each source UID maps to a local row id. That row gets the
                                    // destination folder and the new remote UID returned by the
                                    // server for the same source UID.
                                    for (String sourceUID : sourceUIDMap.keySet()) {
                                        ContentValues values = new ContentValues();
                                        values.put("m_folder", moveAction.tofolder);
                                        values.put("m_remote_uuid", remoteUIDs.get(sourceUID));
                                        mDb.update("messages", values,
                                                "_id = ?", new String[]{"" + sourceUIDMap.get(sourceUID)});
                                    }
                                    success = true;
                                } else {
                                    // move was NOT OK - refresh tofolder and from folder to show correct messgaes

                                    LOG.e("Error moving message from " + moveAction.fromfolder + " to " + moveAction.tofolder
                                            + " refreshing...");
                                    try {
                                        transport.refreshFolder(moveAction.tofolder);
                                        transport.refreshFolder(moveAction.fromfolder);
                                    } catch (Exception e) {
                                        LOG.e("Error refreshing destination or from folder after move:" + e.getMessage(), e.getStackTrace());
                                    }

                                }
                            } catch (MessagingException e) {
                                showMailCheckError(getString(R.string.mailservice_error_moving, e.getMessage()));
                                LOG.e("Error doing custom action MOVE: " + e.getMessage(), e.getStackTrace());
                            }
                        } else if (actions.get(i) instanceof DelayedActions.UploadAction) {
                            DelayedActions.UploadAction uploadAction = (DelayedActions.UploadAction) actions.get(i);
                            LocalMessage lm = new LocalMessage(uploadAction.dbid, app, null);
                            if (lm.getMimeMessage() != null) {
                                // A null remote UID or "-1" means the message was never stored on
                                // the server. Any other value counts as already uploaded and
                                // removes the action.
                                if (lm.getRemoteuid() == null || lm.getRemoteuid().equals("-1")) {
                                    LOG.d(TAG, "uploading mail to " + account.getAccountName() + " " + lm.getFolder());
                                    try {
                                        // After an earlier failure, the folder is refreshed and
                                        // the message reloaded before appending. If the earlier
                                        // append actually reached the server, the refreshed remote
                                        // UID prevents a second copy.
                                        if (db.errorCountCustomAction(i) > 0) {
                                            // we had errors check server before appending
                                            try {
                                                transport.refreshFolder(lm.getFolder());
                                                lm = new LocalMessage(uploadAction.dbid, app, null);
                                                if (lm.getRemoteuid() == null || lm.getRemoteuid().equals("-1")) {
                                                    transport.appendMessage(lm.getFolder(), lm.getMimeMessage(), lm.getDatabaseId());
                                                }
                                            } catch (Exception e) {
                                                LOG.e("Error refreshing folder " + lm.getFolder() + " during upload check: " + e.getMessage(), e.getStackTrace());
                                                throw new MessagingException(e.getMessage(), e);
                                            }
                                        } else {
                                            transport.appendMessage(lm.getFolder(), lm.getMimeMessage(), lm.getDatabaseId());
                                        }
                                        LOG.d(TAG, "upload finished!");
                                        success = true;
                                    } catch (FileNotFoundException e) {
                                        toastMessage(getString(R.string.mailservice_toast_upload_error));
                                        LOG.e(TAG, "Error uploading email: " + e.getMessage(), e.getStackTrace());
                                    } catch (MessagingException e) {
                                        toastMessage(getString(R.string.mailservice_toast_upload_error));
                                        LOG.e(TAG, "Error uploading email: " + e.getMessage(), e.getStackTrace());
                                    } catch (IOException e) {
                                        toastMessage(getString(R.string.mailservice_toast_upload_error));
                                        LOG.e(TAG, "Error uploading email: " + e.getMessage(), e.getStackTrace());
                                    }
                                } else {
                                    success = true;
                                    LOG.d(TAG, "message with id " + lm.getRemoteuid() + " " + account.getAccountName() + " already uploaded to " + lm.getFolder());
                                }
                            }
                        }
                        // success is reset after each removal, so one successful action does not
                        // count for the next.
                        if (success) {
                            db.removeCustomAction(i);
                            success = false;
                        } else {
                            db.incrementCustomActionError(i);
                        }
                    }
                    finish(); // finish after 60 more secs
                    break;
                case MSG_EXPUNGE_FOLDER:
                    folder = (String) msg.obj;
                    try {
                        // A failed expunge is reported as a toast, and the thread still finishes
                        // 60 seconds later.
                        transport.expungeFolder(folder);
                    } catch (MessagingException e) {
                        toastMessage(getString(R.string.mailservice_toast_error_expunge, folder, e.getMessage()));
                        LOG.e(TAG, "Error expunging folder " + folder + ":" + e.getMessage(), e.getStackTrace());
                    }
                    finish();
                    break;
            }
        }

        /**
         * Replaces any pending finish with one 60 seconds from now. A new request in that window
         * cancels it through abortFinish and keeps the connection open.
         */
        public void finish() {
            checkWakeLock();
            abortFinish();
            // remove pending messages
            // reschedule to finish after x mins
            Message msg = Message.obtain();
            msg.what = MSG_FINISH;
            LOG.d("send finish for " + account.toString() + " in 60000");
            sendMessageDelayed(msg, 60000L);

        }

        /**
         * Sends MSG_FINISH_NOW instead of MSG_FINISH, so later calls to abortFinish cannot cancel
         * it.
         */
        public void finishImmediatly() {
            checkWakeLock();
            abortFinish();
            // remove pending messages
            Message msg = Message.obtain();
            msg.what = MSG_FINISH_NOW;
            LOG.d("send immediate finish for " + account.toString());
            sendMessage(msg);

        }

        /**
         * A non-forced check queues MSG_DO_BACKGROUND_TASK first, so delayed moves and uploads run
         * before the refresh. Any unhandled check already queued is dropped, and only this call's
         * folder and force flag run.
         */
        public void checkMail(String folder, boolean forceCheck) {
            checkWakeLock();
            if (!forceCheck) { // on forced refresh, nothing will happen outside selected folder and no new messages should arrive
                doBackgroundTask(); // do background task each pull call
            }
            abortFinish();
            removeMessages(MSG_CHECKMAIL);
            Message msg = Message.obtain();
            msg.what = MSG_CHECKMAIL;
            msg.arg1 = forceCheck ? 1 : 0;
            msg.obj = folder;
            LOG.d("send mailcheck for " + account.toString());
            sendMessage(msg);
        }

        public void updateFlags() {
            checkWakeLock();
            abortFinish();
            removeMessages(MSG_UPDATE_FLAGS);
            Message msg = Message.obtain();
            msg.what = MSG_UPDATE_FLAGS;
            LOG.d("send update flags for " + account.toString());
            sendMessage(msg);
        }

        /**
         * Requests are not merged, so two calls fetch two batches. Local folders are skipped
         * inside the handler.
         */
        public void getMoreMessages(String folder, int nrOfMessages) {
            checkWakeLock();
            abortFinish();
            Message msg = Message.obtain();
            msg.what = MSG_GET_MORE_MESSEGES;
            msg.arg2 = nrOfMessages;
            msg.obj = folder;
            LOG.d("send getmoremesseges for " + account.toString());
            sendMessage(msg);
        }

        public void doBackgroundTask() {
            checkWakeLock();
            abortFinish();
            Message msg = Message.obtain();
            msg.what = MSG_DO_BACKGROUND_TASK;
            LOG.d("send dobackground tasks for " + account.toString());
            sendMessage(msg);
        }

        public void expungeFolder(String folder) {
            checkWakeLock();
            abortFinish();
            Message msg = Message.obtain();
            msg.what = MSG_EXPUNGE_FOLDER;
            msg.obj = folder;
            LOG.d("send expungeFolder '" + folder + "' for " + account.toString());
            sendMessage(msg);
        }

        /**
         * Queued behind any running job. The result reaches the UI through handler.updateUI, even
         * when an error is caught.
         */
        public void getMessageContent(int dbId, boolean fullDownload) {
            checkWakeLock();
            abortFinish();
            Message msg = Message.obtain();
            msg.what = MSG_GET_MESSEGE_CONTENT;
            msg.arg1 = dbId;
            msg.arg2 = fullDownload ? 1 : 0;
            LOG.d("send getmessagecontent for msg " + dbId + " for " + account.toString());
            sendMessage(msg);

        }

        /**
         * Re-acquires the wake lock if wakelockId is still -1, so each request runs under a wake
         * lock.
         */
        private void checkWakeLock() {
            if (wakelockId == -1) {
                wakelockId = R2Mail2.wlh.getWakeLock(300000L, MailService.TAG);
            }
        }

        /**
         * Removes only MSG_FINISH and not MSG_FINISH_NOW, so only the delayed finish is cancelled.
         */
        private void abortFinish() {
            removeMessages(MSG_FINISH);
        }
    }
}
