/*
 * Runs push-mail connections, one per account and folder, as a foreground Android service. Static
 * helpers such as restartPushMail, stopPushMail and offlineAbortAll send action intents.
 * onStartCommand queues those intents, with their start IDs, onto one service HandlerThread. Its
 * handler refreshes the ongoing notification, then finds or creates a PushMailThreadHandler under
 * the key "accountId_folder" in the shared R2Mail2.pushmailThreadHandlers map and posts start or
 * stop messages to it. Each PushMailThreadHandler runs the blocking push call on its own
 * HandlerThread and sets restart, or peak-time stop and restart, alarms aimed at
 * TimerBroadcastReceiver. The service stops itself only once that map is empty, and each entry
 * removes itself when it handles MSG_FINISH.
 */
package at.brirono.android.r2mail2.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.CallbackHandlerBroadcast;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.exceptions.ExceptionHandler;
import at.brirono.android.r2mail2.exceptions.PushMailNotSupportedException;
import at.brirono.android.r2mail2.transport.ExchangeTransport;
import at.brirono.android.r2mail2.transport.ImapTransport;
import at.brirono.android.r2mail2.transport.Transport;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;

import javax.mail.FolderClosedException;
import javax.mail.MessagingException;
import javax.mail.StoreClosedException;

public class PushMailService extends Service {

    private final static String TAG = "PushMailService";

    private static FileLogger log = FileLogger.getInstance();

    /**
     * Actions that PushMailServiceHandler.handleMessage dispatches on. Each static helper below
     * builds an intent carrying exactly one of them.
     */
    private static final String ACTION_RESTART_PUSHMAIL = "at.brirono.android.r2mail2.intent.action.ACTION_RESTART_PUSHMAIL";
    private static final String ACTION_RESCHEDULE_PUSHMAIL = "at.brirono.android.r2mail2.intent.action.ACTION_RESCHEDULE_PUSHMAIL";
    private static final String ACTION_STOP_PUSHMAIL = "at.brirono.android.r2mail2.intent.action.ACTION_STOP_PUSHMAIL";
    private static final String ACTION_OFFLINE_ABORT = "at.brirono.android.r2mail2.intent.action.ACTION_OFFLINE_ABORT";
    /**
     * Extra keys: a wakelock ID that the sender acquires and the service thread releases after
     * handling, then the account ID and the folder name. A missing folder becomes INBOX in
     * handleMessage.
     */
    private static final String INTENT_KEY_WAKELOCKID = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_WAKELOCKID";
    private static final String INTENT_KEY_ACCOUNTID = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_ACCOUNTID";
    private static final String INTENT_KEY_FOLDER = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_FOLDER";

    /**
     * Every createNotification call passes this same ID to startForeground, so the ongoing
     * notification is replaced in place rather than duplicated.
     */
    private static final int SERVICE_RUNNING_ID = 4216;

	private static final String NOTIFICATION_CHANNEL_ID = "at.brirono.r2mail2.notification.channel.pushmail";
	
    /**
     * Set up in onCreate. Every start request goes through this single thread, so intents are
     * handled one at a time in the order they arrived.
     */
    private volatile Looper mServiceLooper;
    private volatile PushMailServiceHandler mServiceHandler;
    
    /**
     * Start IDs in arrival order. onStartCommand adds to this list, and stopAllButLatest trims it
     * to the highest ID when push threads keep the service alive.
     */
    private ArrayList<Integer> ids = new ArrayList<>();
    
    private R2Mail2 app;
    private CallbackHandler handler;

    // this is for the BoundService
    private final IBinder mBinder = new PushMailServiceBinder();
    /**
     * Callback handlers registered by bound clients. Only the two methods at the end of the class
     * add to or remove from this list.
     */
    private ArrayList<CallbackHandler> mBoundedHandler = new ArrayList<>();

    /**
     * onBind returns this binder, so a client in the same process can reach this service instance
     * directly.
     */
    public class PushMailServiceBinder extends Binder {
    	PushMailService getService() {
            // Return this instance of PushMailService so clients can call public methods
            return PushMailService.this;
        }
    }

    private final class PushMailServiceHandler extends Handler {
    	
        public PushMailServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        	// msg.obj is the intent that onStartCommand stored. A null intent skips all of the
        	// handling below, and only the stop check at the end runs.
        	Intent i = (Intent) msg.obj;
        	if (i != null) {
        		log.d(TAG,"PushMailService called with ACTION: "+i.getAction());
        		
        		// Refreshing the foreground notification first, on every request, puts the service
        		// in the foreground right after startForegroundService, as Android O and later
        		// require.
        		createNotification();
        		
        		// -1 marks an intent without a wakelock ID. In that case nothing is released at
        		// the end.
        		int wakelockId = i.getIntExtra(INTENT_KEY_WAKELOCKID, -1);
        		
        		String accountId = i.getStringExtra(INTENT_KEY_ACCOUNTID);
        		String folder = i.getStringExtra(INTENT_KEY_FOLDER);

        		if (folder == null) folder = "INBOX";
        		
        		// startPushmail(true) requests an initial folder refresh before the push
        		// connection opens. When BG_SYNC is off, the request is only acknowledged and
        		// nothing starts.
        		if (ACTION_RESTART_PUSHMAIL.equals(i.getAction())) {
        			if (R2Mail2.BG_SYNC) {
        				// get handler, get thread
        				PushMailThreadHandler pH = getPushMailThreadHandler(accountId, folder);
        				// start pushmail
        				pH.startPushmail(true);
        			}
        		} else if (ACTION_STOP_PUSHMAIL.equals(i.getAction())) {
        			// get handler, stop pushmail
        			PushMailThreadHandler pH = getPushMailThreadHandler(accountId, folder);
        			// getPushMailThreadHandler creates a handler when none is registered. Stopping
        			// an unknown account and folder therefore starts a new thread, which handles
        			// MSG_STOP_PUSHMAIL and then finishes.
        			pH.stopPushmail();
        		} else if (ACTION_OFFLINE_ABORT.equals(i.getAction())) {
        			try {
    	    			// Push threads remove their own entries in MSG_FINISH, so iterating the
    	    			// shared map here can throw ConcurrentModificationException. The loop then
    	    			// ends at that point and the error is logged.
    	    			for (PushMailThreadHandler pH : R2Mail2.pushmailThreadHandlers.values()) {
    	    				pH.stopPushmail();
    	    			}
        			} catch (ConcurrentModificationException e) {
        				log.e("Error shutting down handler threads: "+e.getMessage(), e.getStackTrace());
        			}        			
        			// close all running pushmail threads ... and wait 10 seconds (small Thread.sleep)
        			SystemClock.sleep(10000);
        		} else if (ACTION_RESCHEDULE_PUSHMAIL.equals(i.getAction())) {
        			// Interval 0 measures from now. If now is peak time, the restart alarm fires
        			// at once; if it is off-peak, stop and restart alarms are set around the peak
        			// times.
        			reschedulePushmailRestart(0, accountId, folder);
        		} 
        		
            	// The sender's wakelock is held across the whole handling, so the device stays
            	// awake until the thread handler has been found and sent its message.
            	if (wakelockId != -1) R2Mail2.wlh.releaseWakeLock(wakelockId);
        	}
        	
            // Stop the service using the startId, so that we don't stop the service in the middle of handling another job
        	stopPushMailService(msg.arg1);
        }
    }
    
    /**
     * Used from MSG_FINISH on a push thread, which has no start ID. Android's stopSelf() without
     * an ID stops the service even when newer start requests are still queued.
     */
    private void stopPushMailService() {
    	if (R2Mail2.pushmailThreadHandlers.isEmpty()) {
            stopForeground(true);
	    	stopSelf();
    	} else {
    		stopAllButLatest();
    		log.d(TAG,"PushMailService not stopped "+R2Mail2.pushmailThreadHandlers.size()+" threads running!");
    	}
    }

    /**
     * Android's stopSelf(startId) stops the service only if startId is the most recent start it
     * received. A request that arrives meanwhile therefore keeps the service alive.
     */
    private void stopPushMailService(int startId) {
    	if (R2Mail2.pushmailThreadHandlers.isEmpty()) {
            stopForeground(true);
	    	stopSelf(startId);
    	} else {
    		stopAllButLatest();
    		log.d(TAG,"PushMailService not stopped for "+R2Mail2.pushmailThreadHandlers.size()+" threads running! ID: "+startId);
    	}
    }
    
    /**
     * Example: ids [5,3,7] are sorted to [3,5,7], stopSelf(3) and stopSelf(5) are issued, and the
     * list becomes [7]. Because 7 is the most recent start, those two calls cannot stop the
     * service. With zero or one ID, nothing changes.
     */
    private void stopAllButLatest() {
		log.d(TAG, "stopAllButLast called - got "+this.ids.size()+" ids");
		if (this.ids.size() > 1) {
			Collections.sort(this.ids);
			int latest = this.ids.get(this.ids.size()-1);
			for (int x = 0; x < this.ids.size()-1; x++) {
				log.d(TAG,"stopping for old ID " + this.ids.get(x));
				stopSelf(this.ids.get(x));
			}
			this.ids = new ArrayList<>();
			this.ids.add(latest);
		}
    }

    /**
    * Called to initialize all pushmail connections
    */
   public static void init(Context c) {
		log.d(TAG, "pushMailService init called from "+c.getClass().getSimpleName());
		// Each push-enabled account is handled with its inbox first and then each extra push
		// folder. At peak time a folder starts now. Off-peak, a restart is rescheduled only when
		// peak days are configured, and otherwise that folder gets neither.
		Account[] accounts = Account.getAccounts(c, false);
		for (Account account : accounts) {
			if (account.isPushmail()) {
				// isOffPeak is evaluated again for each folder with a fresh Calendar, so folders
				// handled on either side of a peak boundary can get different treatment.
				if (!Util.isOffPeak(Calendar.getInstance(), account)) {
					restartPushMail(c, account.getId(), account.getInFolder());
				} else {
					// if peakdays are configured then reschedule for offpeak end
					if (!account.getPeakDays().isEmpty()) {
						reschedulePushMailRestart(c, account.getId(), account.getInFolder());
					}
				}
				for (String push : account.getPushFolder()) {
					if (!Util.isOffPeak(Calendar.getInstance(), account)) {
						restartPushMail(c, account.getId(), push);
					} else {
						// if peakdays are configured then reschedule for offpeak end
						if (!account.getPeakDays().isEmpty()) {
							reschedulePushMailRestart(c, account.getId(), push);
						}
					}
				}
			}
		}
	}

    public static void init(Context c, Account account) {
		// Applies the same per-folder decision as init(Context) to a single account. checkPushmail
		// calls this, which re-inits every push folder of the account, not only the folder it
		// checked.
		log.d(TAG, "pushMailService init called with account "+account.getAccountName()+" from "+c.getClass().getSimpleName());
		if (account.isPushmail()) {
			if (!Util.isOffPeak(Calendar.getInstance(), account)) {
				restartPushMail(c, account.getId(), account.getInFolder());
			} else {
				// if peakdays are configured then reschedule for offpeak end
				if (!account.getPeakDays().isEmpty()) {
					reschedulePushMailRestart(c, account.getId(), account.getInFolder());
				}
			}
			for (String push : account.getPushFolder()) {
				if (!Util.isOffPeak(Calendar.getInstance(), account)) {
					restartPushMail(c, account.getId(), push);
				} else {
					// if peakdays are configured then reschedule for offpeak end
					if (!account.getPeakDays().isEmpty()) {
						reschedulePushMailRestart(c, account.getId(), push);
					}
				}
			}				
		}
	}

    public static void restartPushMail(Context c, String accountId, String folder) {
		log.d(TAG, "pushMailService restartPushMail called from " + c.getClass().getSimpleName());
		// Takes a 20-second wakelock before sending, and handleMessage releases it by ID once
		// done. On Android O and later, startForegroundService is used; the service then calls
		// startForeground through createNotification.
		Intent i = new Intent();
		i.setClass(c, PushMailService.class);
		i.setAction(ACTION_RESTART_PUSHMAIL);
		i.putExtra(INTENT_KEY_ACCOUNTID, accountId);
		i.putExtra(INTENT_KEY_FOLDER, folder);
		i.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000, TAG));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	c.startForegroundService(i);
        } else {
        	c.startService(i);
        }
	}
    
    public static void stopPushMail(Context c, String accountId, String folder) {
		log.d(TAG, "pushMailService stopPushMail called from "+c.getClass().getSimpleName());
		// Builds the same intent shape as restartPushMail, but the action makes handleMessage post
		// MSG_STOP_PUSHMAIL to the thread handler.
		Intent i = new Intent();
		i.setClass(c, PushMailService.class);
		i.setAction(ACTION_STOP_PUSHMAIL);
		i.putExtra(INTENT_KEY_ACCOUNTID, accountId);
		i.putExtra(INTENT_KEY_FOLDER, folder);
		i.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000, TAG));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	c.startForegroundService(i);
        } else {
        	c.startService(i);
        }
	}
    
    private static void reschedulePushMailRestart(Context c, String accountId, String folder) {
		log.d(TAG, "pushMailService updatePushMail called from "+c.getClass().getSimpleName());
		// The service handles ACTION_RESCHEDULE_PUSHMAIL with interval 0. For an off-peak call
		// from init, this sets the peak-end stop and next-peak-start restart alarms instead of
		// connecting now.
		Intent i = new Intent();
		i.setClass(c, PushMailService.class);
		i.setAction(ACTION_RESCHEDULE_PUSHMAIL);
		i.putExtra(INTENT_KEY_ACCOUNTID, accountId);
		i.putExtra(INTENT_KEY_FOLDER, folder);
		i.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000, TAG));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	c.startForegroundService(i);
        } else {
        	c.startService(i);
        }
	}
    
    public static void offlineAbortAll(Context c) {
    	log.d(TAG, "pushMailService offlineAbortAll called from "+c.getClass().getSimpleName());
    	// Nothing is sent while no push thread is registered, so an idle app neither starts the
    	// service nor takes a wakelock. The intent carries no account or folder, and the abort
    	// branch needs neither.
    	if (!R2Mail2.pushmailThreadHandlers.isEmpty()) {
			Intent i = new Intent();
			i.setClass(c, PushMailService.class);
			i.setAction(ACTION_OFFLINE_ABORT);
			i.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000, TAG));
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        	c.startForegroundService(i);
	        } else {
	        	c.startService(i);
	        }
    	}
	}

    @Override
    public void onCreate() {
        super.onCreate();
        this.app = (R2Mail2) this.getApplication();
        // This callback handler is passed to Transport.getInstance for every push thread created
        // by this service.
        this.handler = new CallbackHandlerBroadcast(this);
        // A dedicated HandlerThread keeps intent handling off the main thread. The 10-second sleep
        // in the offline abort therefore blocks only this thread.
        HandlerThread thread = new HandlerThread("PushMailService");
        thread.start(); 
        mServiceLooper = thread.getLooper();
        mServiceHandler = new PushMailServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.d(TAG, "PushMailService received start id "+startId+" and flag "+flags+" ...");

        // For each start request, send a message to start a job and deliver the start ID so we know which request we're stopping when we finish the job
        ids.add(startId);
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);

        // A redelivered intent returns START_NOT_STICKY, so it is not delivered a third time after
        // another kill. Every other start returns START_REDELIVER_INTENT, so the system restarts
        // the service with the same intent if the process dies before stopSelf(startId).
        if ((flags&START_FLAG_REDELIVERY) != 0) {
        	log.d(TAG,"... started with flag START_FLAG_REDELIVERY return START_NOT_STICKY");
        	return START_NOT_STICKY;
        } else if ((flags&START_FLAG_RETRY) != 0) {
        	log.d(TAG,"... started with flag START_FLAG_RETRY return START_REDELIVER_INTENT");        	
        	return START_REDELIVER_INTENT;
        } else {
        	log.d(TAG,"... started with flag "+flags+" return START_REDELIVER_INTENT");
        	return START_REDELIVER_INTENT;
        }
    }

    @Override
    public void onDestroy() {
		super.onDestroy();
        
        // Push threads are interrupted, but their map entries stay. getPushMailThreadHandler later
        // finds those threads dead or interrupted and replaces them.
        for (PushMailThreadHandler pH : R2Mail2.pushmailThreadHandlers.values()) {
        	log.d(TAG,"interrupting thread for PUSH_"+pH.account.getAccountName());
        	pH.getLooper().getThread().interrupt();
        }
        // Quitting the looper ends the service thread and drops any queued start messages that
        // were not yet handled.
        mServiceLooper.quit();
        
        log.d("PushMailService destroyed!");
	}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    	log.d("service is terminated because of recent task kill ... schedule INIT of pushmail service in 5 seconds");
        // Schedules an init broadcast to TimerBroadcastReceiver 5 seconds ahead on the
        // elapsed-realtime clock with wakeup. It uses the most exact alarm call each API level
        // offers, and setExactAndAllowWhileIdle also fires in Doze.
        Intent i = new Intent(app, TimerBroadcastReceiver.class);
    	i.setAction("at.brirono.android.intent.action.ACTION_INIT_PUSHMAIL");
		PendingIntent pi = PendingIntent.getBroadcast(app, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = ((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+5000, pi);
    	} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+5000, pi);
    	} else {
    		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+5000, pi);
    	}
    	super.onTaskRemoved(rootIntent);
    }
    
    private void createNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
		}

        // Lists each registered push thread as "account (local folder name)" on its own line under
        // the info text.
        StringBuilder text = new StringBuilder(getString(R.string.pushmail_notification_info));
    	text.append(System.lineSeparator());
    	for (PushMailThreadHandler tH : R2Mail2.pushmailThreadHandlers.values()) {
    		text.append(tH.account.getAccountName())
				.append(" (")
				.append(Util.getLocalFolderName(PushMailService.this, tH.folder))
				.append(")")
				.append(System.lineSeparator());
    	}

        NotificationCompat.Builder nB = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        nB.setContentTitle(getString(R.string.pushmail_notification_title));
        nB.setContentText(text.toString());
        nB.setSmallIcon(R.drawable.ic_stat_notify_pushmail);
        nB.setOngoing(true);
                
        // stopForeground(true) followed by startForeground swaps in the notification with the new
        // text under the same ID.
        stopForeground(true);
        startForeground(SERVICE_RUNNING_ID, nB.build());
    }

	private void createNotificationChannel() {
		// Low importance, with vibration, lights and badge off. VISIBILITY_SECRET keeps the
		// notification off the lock screen. Creating a channel whose ID already exists does not
		// create a second channel.
		NotificationChannel nc = new NotificationChannel(NOTIFICATION_CHANNEL_ID, this.getString(R.string.notification_channel_pushmail), NotificationManager.IMPORTANCE_LOW);
		nc.enableVibration(false);
		nc.enableLights(false);
		nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		nc.setShowBadge(false);

		NotificationManager am = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (am != null) {
			am.createNotificationChannel(nc);
		}
	}

    /**
     * Method to reschedule pushmail for the folder specified in the interval in minutes
     * 
     * @param intervalMin
     */
    private void reschedulePushmailRestart(int intervalMin, String accountId, String folder) {
    	// Builds an Account from the ID and delegates to the overload below.
    	Account account = new Account(this, accountId);
    	reschedulePushmailRestart(intervalMin, account, folder);
    }
    
    /**
     * Method to reschedule pushmail for the folder specified in the interval in minutes
     * 
     * @param interval
     */
    private void reschedulePushmailRestart(int interval, Account account, String folder) {
    	
    	Integer intervalMin = interval;
    	DateFormat dfm = android.text.format.DateFormat.getTimeFormat(this);
		DateFormat dfd = android.text.format.DateFormat.getDateFormat(this);
    	
    	// The next restart time is now plus the interval. Example: an interval of 15 at 10:00
    	// gives 10:15.
    	Calendar calNextRestart = Calendar.getInstance();
    	calNextRestart.add(Calendar.MINUTE, intervalMin);

    	// Every alarm goes to TimerBroadcastReceiver with an action that embeds the account ID and
    	// folder, for example "..._RESTART_PUSHMAIL_a1_INBOX". PendingIntent matching compares the
    	// action but ignores extras, so each pair gets its own pending intent, and
    	// FLAG_UPDATE_CURRENT replaces an earlier alarm for that pair.
    	Intent i = new Intent(this.app, TimerBroadcastReceiver.class);
    	i.putExtra("at.brirono.android.intent.INTENT_KEY_ACCOUNTID", account.getId());
    	i.putExtra("at.brirono.android.intent.INTENT_KEY_FOLDER", folder);
    	
    	AlarmManager am = ((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
    	// if the next restart falls into offpeak, schedule around the peak times instead
    	if (Util.isOffPeak(calNextRestart, account)) {
    		// only when peak days are configured: schedule stop at end of peak and restart at next peak start
    		if (!account.getPeakDays().isEmpty()) {
	    		// create pending intent for stop
	    		Calendar calNextStop = Util.getNextPeakEnd(calNextRestart, account, true);
	    		// The stop and restart actions differ, so the stop alarm at peak end and the
	    		// restart alarm at peak start are separate pending intents and both stay set.
	    		if (calNextStop != null) {
			    	i.setAction("at.brirono.android.intent.action.ACTION_STOP_PUSHMAIL" + "_" + account.getId() + "_" + folder);
					PendingIntent piStop = PendingIntent.getBroadcast(this.app, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		    		// schedule stop for end of peak
					log.i("Next pushmail STOP for "+account.toString()+" "+folder+" will be at: "+dfd.format(calNextStop.getTime())+" "+dfm.format(calNextStop.getTime()));
					// RTC_WAKEUP uses the wall-clock time from the Calendar, unlike the
					// elapsed-realtime alarm set in onTaskRemoved.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calNextStop.getTimeInMillis(), piStop);
			    	} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			    		am.setExact(AlarmManager.RTC_WAKEUP, calNextStop.getTimeInMillis(), piStop);
			    	} else {
			    		am.set(AlarmManager.RTC_WAKEUP, calNextStop.getTimeInMillis(), piStop);
			    	}
	    		}
	    		// create real pending intent for restart
	    		Calendar calNextStart = Util.getNextPeakStart(calNextStop, account, false);
	    		if (calNextStart != null) {
			    	i.setAction("at.brirono.android.intent.action.ACTION_RESTART_PUSHMAIL" + "_" + account.getId() + "_" + folder);
			    	PendingIntent piRestart = PendingIntent.getBroadcast(this.app, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

					// schedule for next
			    	log.i("Next pushmail RESTART for "+account.toString()+" "+folder+" will be at: "+dfd.format(calNextStart.getTime())+" "+dfm.format(calNextStart.getTime()));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calNextStart.getTimeInMillis(), piRestart);
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						am.setExact(AlarmManager.RTC_WAKEUP, calNextStart.getTimeInMillis(), piRestart);
					} else {
						am.set(AlarmManager.RTC_WAKEUP, calNextStart.getTimeInMillis(), piRestart);
					}
	    		}
    		}
    	} else {
	    	// At peak time a single restart alarm is set at now plus the interval. It uses the
	    	// same action as the off-peak restart, so it replaces any pending restart for this
	    	// pair. IMAP push calls this on every start, which moves the alarm forward each time.
	    	i.setAction("at.brirono.android.intent.action.ACTION_RESTART_PUSHMAIL" + "_" + account.getId() + "_" + folder);
	    	PendingIntent piRestart = PendingIntent.getBroadcast(this.app, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	
	    	log.i("Next pushmail RESTART for "+account.toString()+" "+folder+" will be at: "+dfd.format(calNextRestart.getTime())+" "+dfm.format(calNextRestart.getTime()));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calNextRestart.getTimeInMillis(), piRestart);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				am.setExact(AlarmManager.RTC_WAKEUP, calNextRestart.getTimeInMillis(), piRestart);
			} else {
				am.set(AlarmManager.RTC_WAKEUP, calNextRestart.getTimeInMillis(), piRestart);
			}
    	}
    }

    /**
     * Cancels all pushmail-restarts for account or all accounts
     * 
     * @param context
     * @param account
     */
    public static void cancelAllAlarms(Context context, Account account) {
    	// A null account means every account. The loop rebuilds the restart action strings used by
    	// reschedulePushmailRestart. FLAG_NO_CREATE returns null when no matching pending intent
    	// exists, so only alarms that exist are cancelled. Only restart actions are rebuilt here.
    	log.d("Cancel all future pushmail restarts:");
    	AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
    	Account[] accounts;
    	if (account == null) {
    		accounts = Account.getAccounts(context, false);
    	} else {
    		accounts = new Account[] {account};
    	}
        Intent i = new Intent(context, TimerBroadcastReceiver.class);
    	for (Account a : accounts) {
	    	i.setAction("at.brirono.android.intent.action.ACTION_RESTART_PUSHMAIL" + "_" + a.getId() + "_" + a.getInFolder());
	    	PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_NO_CREATE);
	    	if (pi != null) {
		    	log.d("... cancel pushmail restart for "+a.toString()+" "+a.getInFolder());
		    	am.cancel(pi);
	    	}
    		for (String push : a.getPushFolder()) {
    	    	i.setAction("at.brirono.android.intent.action.ACTION_RESTART_PUSHMAIL" + "_" + a.getId() + "_" + push);
    	    	PendingIntent pic = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_NO_CREATE);
    	    	if (pic != null) {
    		    	log.d("... cancel pushmail restart for "+a.toString()+" "+push);
    		    	am.cancel(pic);
    	    	}
    		}
    	}
    }

	public static void checkPushmail(Context c, Account account, String inFolder) {
		log.d(TAG,"Checking if pushmail is active for "+account.getAccountName()+": "+inFolder);
		// Re-inits the account only when a handler exists for "accountId_folder" but is not inside
		// a push session. When no handler is registered, nothing happens.
		PushMailThreadHandler pH = R2Mail2.pushmailThreadHandlers.get(account.getId()+"_"+inFolder);
		if (pH != null && !pH.isPushmailRunning()) {
			log.d(TAG,"Init PushMail for "+account.getAccountName());
			init(c, account);
  		}
	}
	
    private PushMailThreadHandler getPushMailThreadHandler(String accountId, String folder) {
		// now we have to decide if there is an existing thread handler for this connection/account or if we have to start a new one
		PushMailThreadHandler pH = R2Mail2.pushmailThreadHandlers.get(accountId+"_"+folder);
		if (pH != null) {
			// need to check if thread is alive and not interrupted
			if (!pH.getLooper().getThread().isAlive()) {
				log.d("pushmail handler for "+accountId+" and folder "+folder+" not alive! starting new one!");
				pH = null;
			} else if (pH.getLooper().getThread().isInterrupted()){
				log.d("pushmail handler for "+accountId+" and folder "+folder+" is interrupted! starting new one!");
				pH = null;
			}
		}
		// if handler is still null then start new one
		if (pH == null) {
			Account account = new Account(this.app, accountId);
			log.d("Creating new PushMailThreadHandler for "+account.toString()+" and folder "+folder);
			// HandlerThread.getLooper waits until the started thread has prepared its looper, so
			// the handler below always gets a live looper. The new entry replaces any stale one
			// under the same key.
			HandlerThread thread = new HandlerThread("PUSH_"+account.getAccountName()+"_"+folder);
	        thread.start();
	        thread.setUncaughtExceptionHandler(new ExceptionHandler());
			pH = new PushMailThreadHandler(thread.getLooper(), account, folder);
			R2Mail2.pushmailThreadHandlers.put(accountId+"_"+folder, pH);				
		}
		return pH;
    }
    
	/**
	 * Runs one account and folder. MSG_START_PUSHMAIL blocks this thread during push, so later
	 * messages wait behind it. stopPushmail, finish and delayedRestart therefore call
	 * checkPushmail on the calling thread first, telling an active push to stop directly instead
	 * of queueing behind it.
	 */
	public class PushMailThreadHandler extends Handler {
		
		private static final int MSG_START_PUSHMAIL = 1;
		private static final int MSG_STOP_PUSHMAIL = 2;
		private static final int MSG_FINISH = 3;
		
		private String TAG;

		private Account account;
		private String folder;
        private Transport transport;
        /**
         * -1 means no wakelock is held. The constructor takes a 5-minute lock so the device stays
         * awake until push begins.
         */
        private int wakelockId = -1;
        private boolean pushmailActive = false;
		
		public PushMailThreadHandler(Looper looper, Account account, String folder) {
			super(looper);
			this.account = account;
			this.folder = folder;
	        // Only ImapTransport and ExchangeTransport support push. Any other transport type
	        // finishes on its first start.
	        transport = Transport.getInstance(app, this.account, handler);
	        TAG = "R2Mail2 PushMailThread "+this.account.getAccountName();
	        
			wakelockId = R2Mail2.wlh.getWakeLock(5*60*1000, "R2Mail2 PushMailService"); 
		}
        
		@Override
		public void handleMessage(Message msg) {	
			
			switch (msg.what) {
			// Three guards end the handler without connecting: no network, push disabled on the
			// account, or off-peak time. Each finish posts MSG_FINISH, which removes the map entry
			// and ends this thread.
			case MSG_START_PUSHMAIL: {
				// check if connection is online
				if (!Util.isOnline(app)) {
					// log
					log.d(TAG,"No internet connection - do not start pushmail for "+account.toString()+" folder "+folder);
					// just finish - nothing to do
					finish();
				} else if (!account.isPushmail()) {
					// log
					log.d(TAG,"PushMail is not activated - do not start pushmail for "+account.toString()+" folder "+folder);
					// just finish - nothing to do
					finish();
				} else if (Util.isOffPeak(Calendar.getInstance(), account)) {
					// log
					log.d(TAG,"Offpeak - do not start pushmail for "+account.toString()+" folder "+folder);
					// just finish - nothing to do
					finish();
				} else {
					log.d(TAG,"starting pushmail for "+account.toString()+" and folder "+folder+"...");
					// arg1 == 1 marks an initial run, which refreshes the folder and checks
					// new-mail notifications before push. Both startPushmail(true) and
					// delayedRestart send 1.
					boolean initialRun = (msg.arg1 == 1 ? true : false);
					if (transport instanceof ImapTransport) {
						try {
							if (initialRun) {
								// do a transport refresh = reconnect and refresh of defined folder
								transport.refreshFolder(folder);
								NotificationHelper.checkNewMailNotification(app);
							}
							
							// For IMAP, the periodic restart alarm is re-armed getPushmailRestart
							// minutes ahead each time a push session is about to begin.
							reschedulePushmailRestart(account.getPushmailRestart(), account, folder);
							
							// acquire a short wakelock of 2000 milliseconds and release the long one before the push connection blocks
							pushmailActive = true;
							R2Mail2.wlh.getWakeLock(2000, "R2Mail2 PushMailService");
							R2Mail2.wlh.releaseWakeLock(wakelockId);
							// Setting -1 makes checkWakeLock in finally, and in the helper
							// methods, take a fresh 5-minute lock once push returns.
							wakelockId = -1;
							
							((ImapTransport)transport).startPushMail(folder);
							
						} catch (FolderClosedException e) {
							// FolderClosedException and StoreClosedException are subclasses of
							// MessagingException, so they must be caught first. Those two retry on
							// this handler after 15 s without finishing, so the thread and map
							// entry survive. Other MessagingExceptions and generic errors set a
							// 5-minute alarm and finish, while an unsupported push finishes with
							// no retry.
							log.e(TAG,"Error in pushmail FOLDER CLOSED for mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
							delayedRestart(15000);
						} catch (StoreClosedException e) {
							log.e(TAG,"Error in pushmail STORE CLOSED for mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
							delayedRestart(15000);
						} catch (MessagingException e) {
							log.e(TAG,"Error in pushmail UNKNOWN for mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
							reschedulePushmailRestart(5, account, folder);
							finish();
						} catch (PushMailNotSupportedException e) {
							log.e(TAG,"Error pushmail not supported for mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
							finish();
						} catch (Exception e) {
							log.e(TAG,"Error refresh before pushmail for mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
							reschedulePushmailRestart(5, account, folder);
							finish();
						} finally {
							// if start pushmail fails then we do not have the wakelock toggled on again
							checkWakeLock();
							// we are here outside the pushmail so it is deactivated
							pushmailActive = false;
						}
					} else if (transport instanceof ExchangeTransport) {
		        		// Exchange
						try {
							if (initialRun) {
								transport.refreshFolder(folder);
								NotificationHelper.checkNewMailNotification(app);
							}
							
							// acquire a short wakelock of 2000 milliseconds and release the long one before the push connection blocks
							pushmailActive = true;
							R2Mail2.wlh.getWakeLock(2000, "R2Mail2 PushMailService");
							R2Mail2.wlh.releaseWakeLock(wakelockId);
							wakelockId = -1;

							// start exchangetransport pushmail
							((ExchangeTransport)transport).startPushMail();							
						} catch (MessagingException e) {
							// Exchange does not re-arm the periodic alarm before push. A
							// MessagingException here retries through a 1-minute alarm, and other
							// errors use a 5-minute alarm.
							log.e(TAG,"Error during pushmail for mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
							reschedulePushmailRestart(1, account, folder);
							finish();
						} catch (PushMailNotSupportedException e) {
							log.e(TAG,"Error pushmail not supported for mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
							finish();
						} catch (Exception e) {
							log.e(TAG,"Error refresh before pushmail for mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
							reschedulePushmailRestart(5, account, folder);
							finish();
						} finally {
							// if pushmail fails then we do not have the wakelock toggled on again
							checkWakeLock();
							// we are here outside the pushmail so it is deactivated
							pushmailActive = false;
						}				
					} else {
						log.e(TAG, "Error trying to start pushmail for type which does not support pushmail!");
						finish();
					}
				}
			}
				break;
			case MSG_STOP_PUSHMAIL: {
				log.d(TAG,"... stopping pushmail for "+account.getAccountName()+" and folder "+folder);
				if (transport instanceof ImapTransport) {
					((ImapTransport)transport).stopPushMail();
				} else if (transport instanceof ExchangeTransport) {
					((ExchangeTransport)transport).stopPushMail();
				}
				// Any push still running was already told to stop by checkPushmail in
				// stopPushmail. finish then queues MSG_FINISH after this message.
				finish();
			}
				break;
			case MSG_FINISH: {
				log.d(TAG,"... finishing PushMailThreadHandler for "+account.getAccountName()+" and folder "+folder);
				// and disconnect transport
				try {
					// Disconnect errors are logged and ignored, so the map removal, service stop
					// and looper quit still run.
					if (transport != null) transport.disconnect();
				} catch (Exception e) {
					log.e(TAG, "Error disconnection transport: "+e.getMessage(), e.getStackTrace());
				}
				
				// now delete entry from pushThreadHandlers 
				synchronized (R2Mail2.pushmailThreadHandlers) {
					R2Mail2.pushmailThreadHandlers.remove(account.getId()+"_"+folder);
				}
				
				// stop PushMailService if there are no more pushmail threads running
				stopPushMailService();
				
	            // The looper is quit last. Messages sent to this handler afterwards, including
	            // delayed restarts, are not handled.
	            if (wakelockId != -1) R2Mail2.wlh.releaseWakeLock(wakelockId);
	            
				// quit looper
				getLooper().quit();
				
			}
				break;
			}
					
		}
		
		/**
		 * A wakelock is ensured before posting, so the device stays awake until MSG_FINISH
		 * releases it.
		 */
		public void finish() {
			// check if wakelock is still running i.e. no restart has happened
			checkWakeLock();
        	// disable push notifications if transport is active
			checkPushmail();
			
			Message msg = Message.obtain();
			msg.what = MSG_FINISH;
			log.d(TAG,"send pushmailhandler finish for "+account.toString()+" and folder "+folder);
			sendMessage(msg);
		}
		
		/**
		 * Clears any active push and its pending starts before queueing a new start, so two start
		 * messages do not stack up.
		 */
		private void startPushmail(boolean initialRun) {
			log.d(TAG,"startPushmail");
			// check if wakelock is still running i.e. no restart has happened
			checkWakeLock();
        	// disable push notifications if transport is active
			checkPushmail();
			
			Message msg = Message.obtain();
			msg.what = MSG_START_PUSHMAIL;
			msg.arg1 = (initialRun ? 1 : 0);
			log.d(TAG,"send startpushmail with initial "+initialRun+" for "+account.toString()+" folder "+folder);
			sendMessage(msg);
		}
		
		/**
		 * Runs on this push thread from a catch block, where pushmailActive may still be true.
		 * checkPushmail then stops the transport's push and clears pending starts before the
		 * delayed initial run is queued.
		 */
		private void delayedRestart(long delayMillis) {
			// if pushmail is not set on account then do nothing
			if (!account.isPushmail()) return;
			
			// check if wakelock is still running i.e. no restart has happened
			checkWakeLock();
        	// disable push notifications if transport is active
			checkPushmail();
			
			Message msg = Message.obtain();
			msg.what = MSG_START_PUSHMAIL;
			msg.arg1 = 1; // this is initial run!
			log.d(TAG,"send delayed pushmail restart for "+account.toString()+" in "+delayMillis);
			sendMessageDelayed(msg, delayMillis);
		}
		
		private void stopPushmail() {
			// check if wakelock is still running i.e. no restart has happened
			checkWakeLock();
        	// disable push notifications if transport is active
			checkPushmail();
			
			Message msg = Message.obtain();
			msg.what = MSG_STOP_PUSHMAIL;

			log.d(TAG,"send stoppushmail for "+account.toString()+" folder "+folder);
			sendMessage(msg);
		}
		
		/**
		 * Takes a lock only when none is recorded, so repeated calls do not stack 5-minute locks
		 * under this handler.
		 */
		private void checkWakeLock() {
			log.d(TAG,"checkwakelock");
			// if no wakelock is held start new wakelock from scratch
			if (wakelockId == -1) {
				wakelockId = R2Mail2.wlh.getWakeLock(5*60*1000, "R2Mail2 PushMailService"); 
			}
		}
		
		/**
		 * removeMessages also drops pending delayed restarts, so a stop or finish is not followed
		 * by a reconnect from an older request.
		 */
		private void checkPushmail() {
			log.d(TAG,"checkpushmail");
			if (pushmailActive) {
				// remove pending messages
				removeMessages(MSG_START_PUSHMAIL);
				// actually stop push
				if (transport instanceof ImapTransport) {
					((ImapTransport)transport).stopPushMail();
				} else if (transport instanceof ExchangeTransport) {
					((ExchangeTransport)transport).stopPushMail();
				}
				// set active to false
				pushmailActive = false;
			}
		}
		
		private boolean isPushmailRunning() {
			// Read by the static checkPushmail from outside this handler's thread.
			return pushmailActive;
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------------------
	// start of BoundService implementation
	// -------------------------------------------------------------------------------------------------------------------------------------
	
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, and binding alone starts no push thread.
        return mBinder;
    }
    
    public void setBoundedCallbackHandler(CallbackHandler handler) {
    	// The list allows duplicates, and removal drops the first matching entry.
    	mBoundedHandler.add(handler);
    }
    
    public void removeBoundedCallbackHandler(CallbackHandler handler) {
    	mBoundedHandler.remove(handler);
    }
}
