/*
 * Runs mailbox maintenance in the background. startCleanUp works on the calling thread: it removes
 * old messages, empties each account's trash and removes deleted messages if the preference is on,
 * reads the list of store files to trim, closes the database, then queues one trim intent per file
 * followed by one reschedule intent. onHandleIntent handles these one at a time on the
 * IntentService worker thread. Each intent carries a wake lock id taken by the sender and released
 * once that intent has been handled.
 */
package at.brirono.android.r2mail2.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.provider.MessageDatabase;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CleanupService extends IntentService {
	private static final String ACTION_RESCHEDULE_CLEANUP = "at.brirono.r2mail2.intent.action.ACTION_RESCHEDULE_CLEANUP";
	private static final String ACTION_TRIM_STORE = "at.brirono.r2mail2.intent.action.ACTION_TRIM_STORE";
	private static final String INTENT_KEY_WAKELOCKID = "at.rundqudrat.r2mail2.intent.INTENT_KEY_WAKELOCKID";
	private static final String INTENT_KEY_STOREFILE = "at.rundqudrat.r2mail2.intent.INTENT_KEY_STOREFILE";
	private static FileLogger log = FileLogger.getInstance();
	private R2Mail2 app;

	public CleanupService(){
		super("R2Mail2-CleanUpService");
	}
	
	public static void init(Context c){
		Intent i = new Intent();
		i.setClass(c, CleanupService.class);
		i.setAction(ACTION_RESCHEDULE_CLEANUP);
		// Rescheduling is short, so the wake lock is held for at most 20000 ms, that is 20
		// seconds.
		i.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000L, "R2Mail2 Cleanup"));
		c.startService(i);
	}
	
	public static void trimMailboxStore(Context c, String storefile){
		Intent i = new Intent();
		i.setClass(c, CleanupService.class);
		i.setAction(ACTION_TRIM_STORE);
		i.putExtra(INTENT_KEY_STOREFILE, storefile);
		// Reorganizing a store can take long, so this wake lock allows 600000 ms, that is 10
		// minutes.
		i.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(600000L, "R2Mail2 Cleanup"));
		c.startService(i);
	}
	
	public static void startCleanUp(Context c){
		startCleanUp(c, false);
	}

	/**
	 * @param reorganizeAll true trims every store file, false only those getFolderCleanUpNeeded names
	 */
	public static void startCleanUp(Context c, boolean reorganizeAll){
		MessageDatabase db = R2Mail2.getMsgDb(c);
		db.removeOldMessages();
		boolean emptyTrash = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("prefKeyCleanupEmptyTrash", false);
		if(emptyTrash){
			Account[] accs = Account.getAccounts(c, false);
			for(Account account : accs){
				db.emptyTrash(account);
			}
			db.removeDeleted();
		}
		ArrayList<String> folderlist = reorganizeAll ? db.getAllStoreFiles(null) : db.getFolderCleanUpNeeded();
		// The file list is read before the database is closed; trims run later in the service from
		// this list.
		R2Mail2.closeMsgDb(c);

		for(String f : folderlist){
			trimMailboxStore(c, f);
		}
		// Queued after every trim intent, so the worker thread handles the rescheduling only after
		// those trims.
		init(c);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		app = (R2Mail2)getApplication();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// -1 marks an intent without a wake lock id, which the release at the end skips.
		int wlid = intent.getIntExtra(INTENT_KEY_WAKELOCKID, -1);
		if (ACTION_RESCHEDULE_CLEANUP.equals(intent.getAction())) {
			rescheduleCleanUp();
		} else if (ACTION_TRIM_STORE.equals(intent.getAction())) {
			String storefile = intent.getExtras().getString(INTENT_KEY_STOREFILE);
			if(storefile != null){
				log.i("Start cleanup for storefile "+storefile+" ...");
				// The store file stays in blockedStores while reorganize runs; the finally block
				// removes it even when an IOException or another exception is thrown.
				R2Mail2.blockedStores.add(storefile);
				try {
					R2Mail2.getMBoxFileManager().reorganize(storefile);
				} catch (IOException e) {
					log.e("Error trimming storefile "+storefile+": "+e.getMessage(), e.getStackTrace());
				} finally {
					R2Mail2.blockedStores.remove(storefile);
				}
				log.i("... finished cleanup");
			}
		}
		// Reached for either action and also for an unrecognised one, so any wake lock an intent
		// brought is released.
		if(wlid != -1){
			R2Mail2.wlh.releaseWakeLock(wlid);
		}		
	}
	
	private void rescheduleCleanUp(){
		// The preference holds a number of days, and "-1" turns scheduling off. With "1" at 14:37,
		// the target becomes the next day at 02:37, since only the hour is set and minutes and
		// seconds are kept.
		String cleanup = PreferenceManager.getDefaultSharedPreferences(app).getString("prefKeyCleanupInterval", "1");
		if (!cleanup.equals("-1")) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, Integer.valueOf(cleanup));
			cal.set(Calendar.HOUR_OF_DAY, 2);
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);

			Intent i = new Intent(app, TimerBroadcastReceiver.class);
			i.setAction("at.brirono.android.intent.action.ACTION_CLEANUP");
			// FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists, so an
			// alarm is set only then and an existing one is left unchanged.
			PendingIntent timerBroadcastReceiverIntent = PendingIntent.getBroadcast(app, 0, i, PendingIntent.FLAG_NO_CREATE);
			if(timerBroadcastReceiverIntent == null){
				timerBroadcastReceiverIntent = PendingIntent.getBroadcast(app, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
				log.i("Next Cleanup will be on: " + dateFormat.format(cal.getTime()) + " at "
				+ timeFormat.format(cal.getTime()));
				// RTC_WAKEUP fires at that wall-clock time even when the device is asleep.
				alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), timerBroadcastReceiverIntent);
			}
		}
	}
}
