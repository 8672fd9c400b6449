/*
 * Receives the app's timer and system broadcasts and turns each action into a call on the mail,
 * push-mail, key-cache or notification services. Some actions are matched exactly and others by
 * prefix, and the per-account mailbox check carries its account id appended to the action string
 * rather than as an extra. Mailbox checks and push restarts first test connectivity; when offline
 * a mailbox check is rescheduled instead, while a push restart is only logged.
 */
package at.brirono.android.r2mail2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.Util;

public class TimerBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION_CHECK_MAILBOX = "at.brirono.android.intent.action.ACTION_CHECK_MAILBOX";
	public static final String ACTION_RESTART_PUSHMAIL= "at.brirono.android.intent.action.ACTION_RESTART_PUSHMAIL";
	public static final String ACTION_STOP_PUSHMAIL= "at.brirono.android.intent.action.ACTION_STOP_PUSHMAIL";
	public static final String ACTION_INIT_PUSHMAIL= "at.brirono.android.intent.action.ACTION_INIT_PUSHMAIL";
	public static final String ACTION_REMOVE_CACHED_KEYPASS = "at.brirono.android.intent.action.ACTION_REMOVE_CACHED_KEYPASS";
	public static final String INTENT_KEY_ACCOUNTID = "at.brirono.android.intent.INTENT_KEY_ACCOUNTID";
	public static final String INTENT_KEY_FOLDER = "at.brirono.android.intent.INTENT_KEY_FOLDER";
	public static final String ACTION_INIT_NETWORK_CHANGE = "at.brirono.android.intent.action.ACTION_INIT_NETWORK_CHANGE";
	public static final String ACTION_ALARM_FOR_NOTE = "at.brirono.android.intent.action.ACTION_ALARM_FOR_NOTE";
	public static final String INTENT_KEY_NOTEID = "at.brirono.android.intent.INTENT_KEY_NOTEID";
	public static final String ACTION_REMOVE_MASTERPASS = "at.brirono.android.intent.action.REMOVE_MASTER_PASS";
	
	private static final FileLogger log = FileLogger.getInstance();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if(action == null) {
			return;
		}
		
		// Actions are compared with equals or startsWith, and the order of the branches matters
		// because a prefix test also accepts the exact string.
		if(ACTION_REMOVE_MASTERPASS.equals(action)) {
			log.d("TimerBroadcastReceiver received ACTION_REMOVE_MASTERPASS");
		    MasterKeyCacheService.removeMasterPass(context, true);
		}
		else if(ACTION_CHECK_MAILBOX.equals(action)) {
			if(Util.isOnline(context)) {
				log.d("TimerBroadcastReceiver received ACTION_CHECK_MAILBOX");
				MailService.actionCheckAllMailboxes(context, false, false);
			}
			else {
				log.d("TimerBroadcastReceiver ACTION_CHECK_MAILBOX skipped because we are offline");
				MailService.actionRescheduleAllMailcheck(context);
			}
		}
		else if(action.startsWith(ACTION_CHECK_MAILBOX)) {
			// The account id is whatever follows the prefix, so the check-mailbox action followed
			// by "7" yields accountId "7".
			String accountId = action.substring(ACTION_CHECK_MAILBOX.length());
			log.d("TimerBroadcastReceiver received ACTION_CHECK_MAILBOX and ID " + accountId);
			// An empty id is rejected.
			if(accountId.length() > 0) {
				if(Util.isOnline(context)) {
					MailService.actionCheckMailbox(context, accountId, false, false);
				}
				else {
					log.d("TimerBroadcastReceiver ACTION_CHECK_MAILBOX skipped because we are offline");
					MailService.actionRescheduleMailcheck(context, accountId);
				}
			}
			else {
				log.d("TimerBroadcastReceiver ACTION_CHECK_MAILBOX skipped because mailbox id is NULL");
			}
		}
		else if(action.startsWith(ACTION_RESTART_PUSHMAIL)) {
			if(Util.isOnline(context)) {
				String accountid = intent.getStringExtra(INTENT_KEY_ACCOUNTID);
				String folder = intent.getStringExtra(INTENT_KEY_FOLDER);
				if(accountid != null && folder != null) {
					log.d("TimerBroadcastReceiver received ACTION_RESTART_PUSHMAIL and ID " + accountid + " Folder " + folder);
					PushMailService.restartPushMail(context, accountid, folder);
				}
			}
			else {
				// Unlike a mailbox check, an offline push restart is not rescheduled here.
				log.d("TimerBroadcastReceiver ACTION_RESTART_PUSHMAIL skipped because we are offline");
			}
		}
		else if(action.startsWith(ACTION_STOP_PUSHMAIL)) {
			String accountid = intent.getStringExtra(INTENT_KEY_ACCOUNTID);
			String folder = intent.getStringExtra(INTENT_KEY_FOLDER);
			if(accountid != null && folder != null) {
				log.d("TimerBroadcastReceiver received ACTION_STOP_PUSHMAIL and ID " + accountid + " Folder " + folder);
				PushMailService.stopPushMail(context, accountid, folder);
			}
		}
		else if(action.equals(ACTION_INIT_PUSHMAIL)) {
			PushMailService.init(context);
		}
		else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
			log.d("TimerBroadcastReceiver received SCREEN OFF");
		}
		else if(ACTION_INIT_NETWORK_CHANGE.equals(action)) {
			PushMailService.init(context);
			MailService.init(context);
		}
		else if(ACTION_REMOVE_CACHED_KEYPASS.equals(action)) {
			log.d("TimerBroadcastReceiver received ACTION_REMOVE_CACHED_KEYPASS");
			KeyCacheService.removeKeyPassCache(context);
		}
		else if(action.startsWith(ACTION_ALARM_FOR_NOTE)) {
			log.d("TimerBroadcastReceiver received ACTION_ALARM_FOR_NOTE");
			// A missing note id is passed on as -1.
			NotificationHelper.notifyNoteAlarm(context, intent.getLongExtra(INTENT_KEY_NOTEID, -1));
		}
	}

}
