/*
 * Handles the action buttons of the app's notifications: static builders make explicit intents
 * aimed at this receiver, each carrying one action string and the ids it needs as extras, and
 * onReceive later reads those same extras back to act on the message database, the note alarms,
 * the backup service or an attachment. The PendingIntent builders wrap the plain intents for use
 * in notifications. Builders and handler share only the action and extra key constants, so the
 * type written for a key must match the type read back, such as the message id stored as an int
 * and read with getIntExtra.
 */
package at.brirono.android.r2mail2.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.brirono.android.r2mail2.Attachment;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.backup.BackupService;

public class NotificationReceiver extends BroadcastReceiver {
	public static final String INTENT_NOTIFICATION_ID = "at.brirono.android.intent.INTENT_NOTIFICATION_ID";
	public static final String INTENT_KEY_MESSAGE_ID = "at.brirono.android.intent.INTENT_KEY_MESSAGE_ID";
	public static final String INTENT_KEY_ATTACHMENT_ID = "at.brirono.android.intent.INTENT_KEY_ATTACHMENT_ID";
	public static final String INTENT_KEY_NOTE_ID = "at.brirono.android.intent.INTENT_KEY_NOTE_ID";
	public static final String INTENT_KEY_SNOOZE_TIME = "at.brirono.android.intent.INTENT_KEY_SNOOZE_TIME";
	public static String ACTION_DELETE_MESSAGE = "at.brirono.android.intent.action.ACTION_DELETE_MESSAGE";
	public static String ACTION_MARK_MESSAGE_READ = "at.brirono.android.intent.action.ACTION_MARK_MESSAGE_READ";
	public static String ACTION_REMOVE_NOTIFICATION = "at.brirono.android.intent.action.ACTION_REMOVE_NOTIFICATION";
	public static String ACTION_OPEN_ATTACHMENT = "at.brirono.android.intent.action.ACTION_OPEN_ATTACHMENT";
	public static String ACTION_SAVE_ATTACHMENT = "at.brirono.android.intent.action.ACTION_SAVE_ATTACHMENT";
	public static String ACTION_ABORT_BACKUP = "at.brirono.android.intent.action.ACTION_ABORT_BACKUP";
	public static String ACTION_DISMISS_NOTE_ALARM = "at.brirono.android.intent.action.ACTION_DISMISS_NOTE_ALARM";
	public static String ACTION_SNOOZE_NOTE_ALARM = "at.brirono.android.intent.action.ACTION_SNOOZE_NOTE_ALARM";
	
	/**
	 * Builds the intent for a note alarm's snooze button; onReceive reads the snooze time back and
	 * falls back to 10 if the extra is absent.
	 */
	public static Intent getNoteSnoozeIntent(Context c, long noteId, int snoozeTime) {
		Intent intent = new Intent(c, NotificationReceiver.class);
		intent.setAction(ACTION_SNOOZE_NOTE_ALARM);
		intent.putExtra(INTENT_KEY_NOTE_ID, noteId);
		intent.putExtra(INTENT_KEY_SNOOZE_TIME, snoozeTime);
		return intent;
	}
	
	public static Intent getNoteDismissIntent(Context c, long noteId) {
		Intent intent = new Intent(c, NotificationReceiver.class);
		intent.setAction(ACTION_DISMISS_NOTE_ALARM);
		intent.putExtra(INTENT_KEY_NOTE_ID, noteId);
		return intent;
	}
	
	public static Intent getAbortBackupIntent(Context c) {
		Intent intent = new Intent(c, NotificationReceiver.class);
		intent.setAction(ACTION_ABORT_BACKUP);
		return intent;
	}
	
	/**
	 * The message id is narrowed to int here because onReceive reads it with getIntExtra, which
	 * would not return a long extra and would give the default -1 instead.
	 */
	public static Intent getDeleteMessageIntent(Context c, long msgId, int notificationId) {
		Intent intent = new Intent(c, NotificationReceiver.class);
		intent.setAction(ACTION_DELETE_MESSAGE);
		intent.putExtra(INTENT_KEY_MESSAGE_ID, (int)msgId);
		intent.putExtra(INTENT_NOTIFICATION_ID, notificationId);
		return intent;
	}
	
	/**
	 * The message id doubles as the request code, so each message gets its own pending intent, and
	 * a second call for the same id replaces the extras of the existing one because of
	 * FLAG_UPDATE_CURRENT; delete and mark-read intents for the same message stay apart because
	 * their actions differ.
	 */
	public static PendingIntent getDeleteMessagePendingIntent(Context c, long msgId, int notificationId) {
		return PendingIntent.getBroadcast(c, (int)msgId, getDeleteMessageIntent(c, msgId, notificationId), PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static Intent getMarkAsReadMessageIntent(Context c, long msgId, int notificationId) {
		Intent intent = new Intent(c, NotificationReceiver.class);
		intent.setAction(ACTION_MARK_MESSAGE_READ);
		intent.putExtra(INTENT_KEY_MESSAGE_ID, (int)msgId);
		intent.putExtra(INTENT_NOTIFICATION_ID, notificationId);
		return intent;
	}

	public static PendingIntent getMarkAsReadPendingIntent(Context c, long msgId, int notificationId) {
		return PendingIntent.getBroadcast(c, (int)msgId, getMarkAsReadMessageIntent(c, msgId, notificationId), PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static Intent getOpenAttachmentIntent(Context c, int attachmentId) {
		Intent intent = new Intent(c, NotificationReceiver.class);
		intent.setAction(ACTION_OPEN_ATTACHMENT);
		intent.putExtra(INTENT_KEY_ATTACHMENT_ID, attachmentId);
		return intent;
	}

	/**
	 * Uses the attachment id as request code, in the same way the message builders use the message
	 * id.
	 */
	public static PendingIntent getOpenAttachmentPendingIntent(Context c, int attachmentId) {
		return PendingIntent.getBroadcast(c, attachmentId, getOpenAttachmentIntent(c, attachmentId), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static Intent getSaveAttachmentIntent(Context c, int attachmentId) {
		Intent intent = new Intent(c, NotificationReceiver.class);
		intent.setAction(ACTION_SAVE_ATTACHMENT);
		intent.putExtra(INTENT_KEY_ATTACHMENT_ID, attachmentId);
		return intent;
	}
	
	public static PendingIntent getSaveAttachmentPendingIntent(Context c, int attachmentId) {
		return PendingIntent.getBroadcast(c, attachmentId, getSaveAttachmentIntent(c, attachmentId), PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Dispatches on the action; an action that matches none of the branches below, or a required
	 * id extra that is missing, leads to no work at all.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null) {
			return;
		}
		
		if(ACTION_REMOVE_NOTIFICATION.equals(intent.getAction())) {
			NotificationHelper.cancelNewMailNotification(context, null, true);
		}
		else if(ACTION_SNOOZE_NOTE_ALARM.equals(intent.getAction())) {
			// The alarm is snoozed in the database first and only then is its notification
			// cancelled; a missing note id reaches both calls as -1.
			R2Mail2.getMsgDb(context).snoozeNoteAlarm(intent.getLongExtra(INTENT_KEY_NOTE_ID, -1), intent.getIntExtra(INTENT_KEY_SNOOZE_TIME, 10));
			NotificationHelper.cancelNoteAlarm(context, intent.getLongExtra(INTENT_KEY_NOTE_ID, -1));
		}
		else if(ACTION_DISMISS_NOTE_ALARM.equals(intent.getAction())) {
			NotificationHelper.cancelNoteAlarm(context, intent.getLongExtra(INTENT_KEY_NOTE_ID, -1));
		}
		else if(ACTION_ABORT_BACKUP.equals(intent.getAction())) {
			Intent stopBackup = new Intent(context, BackupService.class);
			// Stops the backup service by naming its class; no extras are needed.
			context.stopService(stopBackup);
		}
		else if(ACTION_DELETE_MESSAGE.equals(intent.getAction())) {
			if(intent.hasExtra(INTENT_KEY_MESSAGE_ID)) {
				// deleteMessage takes an array, so the single id is wrapped in one; after this
				// message's own notification is cancelled, checkNewMailNotification re-evaluates
				// the new-mail notification for the changed database.
				R2Mail2.getMsgDb(context).deleteMessage(new int[] { intent.getIntExtra(INTENT_KEY_MESSAGE_ID, -1) });
				NotificationHelper.cancelNotification(intent.getIntExtra(INTENT_NOTIFICATION_ID, -1));
				NotificationHelper.checkNewMailNotification(context);
			}
		}
		else if(ACTION_MARK_MESSAGE_READ.equals(intent.getAction())) {
			if(intent.hasExtra(INTENT_KEY_MESSAGE_ID)) {
				// Same order as the delete branch: update the database, cancel this message's
				// notification, then re-check the new-mail notification.
				R2Mail2.getMsgDb(context).markMessageAsRead(intent.getIntExtra(INTENT_KEY_MESSAGE_ID, -1));
				NotificationHelper.cancelNotification(intent.getIntExtra(INTENT_NOTIFICATION_ID, -1));
				NotificationHelper.checkNewMailNotification(context);
			}
		}
		else if(ACTION_OPEN_ATTACHMENT.equals(intent.getAction())) {
			if(intent.hasExtra(INTENT_KEY_ATTACHMENT_ID)) {
				Attachment att = R2Mail2.getMsgDb(context).getAttachment(intent.getIntExtra(INTENT_KEY_ATTACHMENT_ID, -1));
				// A null lookup result is skipped silently.
				if(att != null) {
					att.doOpenAttachment(context);
				}
			}
		}		
	}

}
