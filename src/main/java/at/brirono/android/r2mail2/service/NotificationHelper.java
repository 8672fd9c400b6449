/*
 * Builds and posts Android notifications for new mail, errors when sending, attachment downloads
 * and note alarms. Its settings come from the default shared preferences, which init copies into
 * fields. On API 26 and later the constructor also creates the notification channels from those
 * fields. The static entry points all use one lazily created instance: they open the message
 * database, query it, pass the results to private instance methods, and close the database in a
 * finally block. New-mail state (the cached builder, the last posted count and the target account
 * id) persists between calls, so repeated checks can skip posting again. Download builders are
 * kept per part id, so later progress, finish or error calls update the same notification.
 */
package at.brirono.android.r2mail2.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.CallbackHandlerBroadcast;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.AccountList;
import at.brirono.android.r2mail2.activity.NoteList;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.Note;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class NotificationHelper{
	private final Context mContext;
	private final NotificationManager notificationManager;
	/**
	 * Created on the first getInstance call with the application context. Every static entry point
	 * works through this one object, so the preference fields and new-mail state are shared across
	 * callers.
	 */
	private static NotificationHelper INSTANCE = null;
	
	//uri to the current notification ringtone
	private Uri NOTIFICATION_RINGTONE_URI;
	//show notification
	private boolean NOTIFICATION_ENABLED;
	//show notification icon in taskbar
	private boolean NOTIFICATION_TASKBAR;
	//vibrate on notification
	private boolean NOTIFICATION_VIBRATE;
	//color for the notification LED
	private int NOTIFICATION_RGB;
	//use the notification to alert about each new email (even if there where already new emails before)
	private boolean NOTIFICATION_ON_EVERY_NEW_MAIL;
	//show details of new mails in the notification
	private boolean NOTIFICATION_SHOW_CONTENT_OF_NEW_MAIL;
	/**
	 * Each of these four flags adds one part to a new-mail detail line. If any of them is set,
	 * NOTIFICATION_SHOW_CONTENT_OF_NEW_MAIL becomes true.
	 */
	private boolean NOTIFICATION_SHOW_CONTENT_DATE;
	private boolean NOTIFICATION_SHOW_CONTENT_SENDER;
	private boolean NOTIFICATION_SHOW_CONTENT_SUBJECT;
	private boolean NOTIFICATION_SHOW_CONTENT_ACCOUNT;
	
	//show details of a note alarm
	private boolean NOTIFICATION_SHOW_CONTENT_OF_NOTE_ALARM;
	//snooze time for note alarms
	private int NOTE_ALARM_SNOOZE_TIME; 
	
	//Notification IDs
	private final int NOTIFICATION_ID_ERROR_SENDING = 2;
	/**
	 * The new-mail summary uses ID 10. Grouped single-mail notifications use 11, 12 and so on (10
	 * + index + 1).
	 */
	private final int NOTIFICATION_ID_NEW_MESSAGES = 10;
	/**
	 * Base ID for downloads, offset by the part id: part 7 is posted under 107.
	 */
	private final int NOTIFICATION_ID_DOWNLOAD_ATT = 100;
	/**
	 * Base ID for note alarms, offset by the note id: note 5 is posted under 1005.
	 */
	private final int NOTIFICATION_ID_NOTE_ALARM = 1000;
	
	//Notification Channel IDs
	public final static String CHANNEL_ID_NEW_MAIL = "at.brirono.r2mail2.notification.mail";
	/**
	 * Passed to every NotificationCompat.Builder. The channels themselves are only registered on
	 * API 26 and later, in createNotificationChannels.
	 */
	public final static String CHANNEL_ID_DOWNLOAD = "at.brirono.r2mail2.notification.download";
	public final static String CHANNEL_ID_PUSHMAIL = "at.brirono.r2mail2.notification.pushmail";
	public final static String CHANNEL_ID_ERROR = "at.brirono.r2mail2.notification.error";
	public final static String CHANNEL_ID_NOTE = "at.brirono.r2mail2.notification.note";
	
	//this attachment are showing there download progress in there notification 
	private final SparseArray<NotificationCompat.Builder> attachmentsToDownload = new SparseArray<NotificationCompat.Builder>();
	
	//references to the current mail notification
	private NotificationCompat.Builder newMailNotificationBuilder = null;
	/**
	 * Count shown by the last posted new-mail notification, reset to 0 by cancelNewMessage.
	 * notifyNewMessages compares against it to skip unchanged updates and to decide whether to
	 * alert again.
	 */
	private int newMailNotificationCount = 0;
	/**
	 * Account id that the last new-mail tap intent opened. It is null when several accounts were
	 * listed and "smartInbox_ID" when the smart inbox was open.
	 */
	private String newMailNotificationAccountId = "";

	/**
	 * Receives updateUI(5) whenever a download finishes, fails or is canceled.
	 */
	private CallbackHandlerBroadcast mHandler;
	
	private FileLogger log = FileLogger.getInstance();
	
	
	/**
	 * Lazily builds the shared instance on first use. Later calls return the same object, whose
	 * preference fields change only when init is called again.
	 */
	public static NotificationHelper getInstance(){
		if(NotificationHelper.INSTANCE == null){
			NotificationHelper.INSTANCE = new NotificationHelper(R2Mail2.getAppContext());
		}		
		return NotificationHelper.INSTANCE;	    	
	}
	
	
	/**
	 * Reads the preferences before creating the channels. The channel sound, vibration and lights
	 * are taken from the fields that init fills.
	 */
	public NotificationHelper(Context context){	
		super();
		mContext = context;
		notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mHandler = new CallbackHandlerBroadcast(context);
			
		this.init();		
		createNotificationChannels();
	}
	
	
	/**
	 * Reloads every preference-backed field and can be called again after settings change. It does
	 * not recreate the channels, so already registered channels keep their earlier sound and
	 * vibration.
	 */
	public void init(){
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// set the notification sound
		if(settings.getString("prefKeyNotificationSound", "").length() > 0){			
			// An empty or missing value leaves the URI null. In that case no custom sound is set
			// on any builder or channel.
			this.NOTIFICATION_RINGTONE_URI = Uri.parse(settings.getString("prefKeyNotificationSound",""));						
		}else{
			this.NOTIFICATION_RINGTONE_URI = null;
		}
		
		// show notification
		this.NOTIFICATION_ENABLED = settings.getBoolean("prefKeyNotificationEnabled", true);
		
		// show notification icon in taskbar
		this.NOTIFICATION_TASKBAR = settings.getBoolean("prefKeyNotificationTaskbar", true);
		
		// vibrate on notification
		this.NOTIFICATION_VIBRATE = settings.getBoolean("prefKeyNotificationVibrate", true);
		
		// RGB for LED
		if(settings.getString("prefKeyNotificationLEDColor", "#F3971B").startsWith("#")){
			// Only values starting with "#" are parsed. Any other value becomes -1, which every
			// later LED check treats as "no color".
			this.NOTIFICATION_RGB = Color.parseColor(settings.getString("prefKeyNotificationLEDColor", "#F3971B"));
		}else{
			this.NOTIFICATION_RGB = -1;
		}
	
		// notifiy about every new mail (even if there where already mails before)
		this.NOTIFICATION_ON_EVERY_NEW_MAIL = settings.getBoolean("prefKeyNotificationOnEveryNewMail", false);

		// show details of new mail
		this.NOTIFICATION_SHOW_CONTENT_DATE = settings.getBoolean("prefKeyNotificationShowDate", false);
		this.NOTIFICATION_SHOW_CONTENT_SENDER = settings.getBoolean("prefKeyNotificationShowSender", false);
		this.NOTIFICATION_SHOW_CONTENT_SUBJECT = settings.getBoolean("prefKeyNotificationShowSubject", false);
		this.NOTIFICATION_SHOW_CONTENT_ACCOUNT = settings.getBoolean("prefKeyNotificationShowAccountName", false);
		// For example, with only the subject option checked this is true, so
		// checkNewMailNotification also fetches the per-message details.
		this.NOTIFICATION_SHOW_CONTENT_OF_NEW_MAIL = this.NOTIFICATION_SHOW_CONTENT_DATE || this.NOTIFICATION_SHOW_CONTENT_SENDER || this.NOTIFICATION_SHOW_CONTENT_SUBJECT || this.NOTIFICATION_SHOW_CONTENT_ACCOUNT;
		
		// show details of note alrams
		this.NOTIFICATION_SHOW_CONTENT_OF_NOTE_ALARM = settings.getBoolean("prefKeyNoteShowContentOfAlarm", false);
				
		try{
			// The snooze time is stored as a string preference. If it does not parse, for example
			// "abc", the catch falls back to 10.
			this.NOTE_ALARM_SNOOZE_TIME = Integer.valueOf(settings.getString("prefKeyNoteSnoozeTime","10")).intValue();
		}catch (Exception e){
			this.NOTE_ALARM_SNOOZE_TIME =  10;
		}
		
	}
	
	
	/**
	 * Registers four channels: error, new mail, download and note. Each takes its sound, vibration
	 * and light switch from the fields set in init.
	 */
	private void createNotificationChannels(){
		
		
		// Channels exist only from API 26 on. Older versions instead set sound, vibration and
		// lights on each builder, as notifyNewMessages and notifyNoteAlarm do.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
			if(notificationManager != null){

				String channelName = "";
				String channelId = "";
				
				// Notification Channel for error sending
				channelId = CHANNEL_ID_ERROR;
				channelName = mContext.getString(R.string.notification_channel_error);
				// High importance lets the error alert use sound and appear as a heads-up
				// notification.
				NotificationChannel channelError = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
				channelError.setShowBadge(false);
				
				// set notification sound
				if(NOTIFICATION_RINGTONE_URI != null){			
					// Passing null audio attributes lets the system use its defaults for the
					// channel sound.
					channelError.setSound(NOTIFICATION_RINGTONE_URI, null);
				}
								
				// vibrate on notification
				channelError.enableVibration(NOTIFICATION_VIBRATE);
				
				// LED
				if(NOTIFICATION_RGB != -1){
					// This only switches lights on or off. No light color is set on the channel
					// here.
					channelError.enableLights(true);
				}else{
					channelError.enableLights(false);
				}
				
				notificationManager.createNotificationChannel(channelError);
				
				
				// Notification Channel for new mails
				channelId = CHANNEL_ID_NEW_MAIL;
				channelName = mContext.getString(R.string.notification_channel_new_mail);
				NotificationChannel channelNewMail = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
				
				// set notification sound
				if(NOTIFICATION_RINGTONE_URI != null){			
					channelNewMail.setSound(NOTIFICATION_RINGTONE_URI, null);
				}
				
				// vibrate on mail notification
				channelNewMail.enableVibration(NOTIFICATION_VIBRATE);

				// LED
				if(NOTIFICATION_RGB != -1){
					channelNewMail.enableLights(true);
				}else{
					channelNewMail.enableLights(false);					
				}
				
				notificationManager.createNotificationChannel(channelNewMail);
				
				
				// Notification Channel for download progress
				channelId = CHANNEL_ID_DOWNLOAD;
				channelName = mContext.getString(R.string.notification_channel_download);
				// Default importance, with no custom sound or vibration, so download progress
				// updates stay quiet.
				NotificationChannel channelDownload = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
				channelDownload.setShowBadge(false);
				
				notificationManager.createNotificationChannel(channelDownload);	
				
				
				// Notification Channel for note alarms
				channelId = CHANNEL_ID_NOTE;
				channelName = mContext.getString(R.string.notification_channel_note_alarm);
				// High importance, so note alarms can pop up like the new-mail and error channels.
				NotificationChannel channelNote = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
				
				// set notification sound
				if(NOTIFICATION_RINGTONE_URI != null){			
					channelNote.setSound(NOTIFICATION_RINGTONE_URI, null);
				}
				
				// LED
				if(NOTIFICATION_RGB != -1){
					channelNote.enableLights(true);
				}else{
					channelNote.enableLights(false);					
				}
				
				channelNote.enableVibration(NOTIFICATION_VIBRATE);

				channelNote.setShowBadge(false);
				
				notificationManager.createNotificationChannel(channelNote);
							
			}
		}

		
	}
	
	
	/**
	 * Opens the system notification settings screen for this whole app, not one channel. NEW_TASK
	 * is needed because the context may not be an Activity.
	 */
	public static void openNewMailChannel(Context context){		
		
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This key string is the value of Settings.EXTRA_APP_PACKAGE, which the settings screen
		// uses to pick the app.
		intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
		
		context.startActivity(intent);
	}


	/**
	 * Reads the unnotified recent counts and either posts the new-mail notification or cancels it.
	 * Per-message details are fetched only when some content option is on; otherwise null is
	 * passed to skip the InboxStyle.
	 */
	public static void checkNewMailNotification(Context context){
		
		NotificationHelper notificationHelper = NotificationHelper.getInstance();
		if(notificationHelper.NOTIFICATION_ENABLED){			
			MessageDatabase msgDb = null;
			try{
				msgDb = R2Mail2.getMsgDb(context);
				if(msgDb.hasRecentMessages()){
					if(notificationHelper.NOTIFICATION_SHOW_CONTENT_OF_NEW_MAIL){
						notificationHelper.notifyNewMessages(msgDb.getRecentCount(), msgDb.getRecentInfo());
					}else{
						notificationHelper.notifyNewMessages(msgDb.getRecentCount(), null);
					}
				}else{
					// With no recent messages the summary is removed and the cached state is
					// reset, so the next mail starts a fresh notification.
					notificationHelper.cancelNewMessage();
				}	
			}finally{
				// The database is closed only if getMsgDb returned one. If the open itself threw,
				// nothing is closed.
				if(msgDb != null){
					R2Mail2.closeMsgDb(context);
				}
			}
		}		
	}


	/**
	 * If markAsNotified is true, the account's recent entries are kept but marked as notified;
	 * otherwise they are removed. The summary notification is canceled either way, whether or not
	 * notifications are enabled.
	 */
	public static void cancelNewMailNotification(Context context, String accountId, boolean markAsNotified){
		NotificationHelper notificationHelper = NotificationHelper.getInstance();
		MessageDatabase msgDb = null;
		try{
			msgDb = R2Mail2.getMsgDb(context);
			if(markAsNotified){
				msgDb.markRecentAsNotified(accountId);
			}else{
				msgDb.removeRecent(accountId);
			}
		}finally{
			if(msgDb != null){
				R2Mail2.closeMsgDb(context);
			}
		}
		notificationHelper.cancelNewMessage();
	}
	
	
	public static  void cancelNotification(int notificationId){
		// IDs of zero or below are ignored and nothing is canceled.
		if(notificationId > 0){
			NotificationHelper notificationHelper = NotificationHelper.getInstance();
			notificationHelper.cancel(notificationId);
		}
	}
	
	
	public static void notifyNoteAlarm(Context context, long noteId){
		
		NotificationHelper notificationHelper = NotificationHelper.getInstance();
		// Needs notifications enabled and a note id of 0 or more. If the database has no such
		// note, nothing is posted.
		if(notificationHelper.NOTIFICATION_ENABLED && noteId > -1){
			MessageDatabase msgDb = null;
			try{
				msgDb = R2Mail2.getMsgDb(context);
				Note note = msgDb.getNote(noteId);
				if(note != null){
					notificationHelper.notifyNoteAlarm(noteId, note.getTitle(), note.getContent());
				}
			}finally{
				if(msgDb != null){
					R2Mail2.closeMsgDb(context);
				}
			}
		}
		
	}
	
	
	public static void cancelNoteAlarm(Context context, long noteId){
		NotificationHelper notificationHelper = NotificationHelper.getInstance();
		notificationHelper.cancelNoteAlarm(noteId);
	}

	
	private void cancel(int notificationId){		
		notificationManager.cancel(notificationId);
		
	}
	
	
	/**
	 * The recent map holds counts per account id plus a "smartInbox_ID" entry with the total.
	 * details lists the messages in the order they appear in the InboxStyle.
	 */
	private void notifyNewMessages(HashMap<String, Integer> recent, ArrayList<NotificationEmailInfo> details){
		log.d("notifyNewMessages called ...");
		
		
		int newMessagesCount = 0;
		
		if(recent.containsKey("smartInbox_ID")){
			// For example, {smartInbox_ID=3, acc1=2, acc2=1} gives a count of 3. After the removal
			// below, recent.size() is 2, counting only real accounts.
			newMessagesCount = recent.get("smartInbox_ID");
		}
		// The entry is removed from the caller's map so that every later size check counts
		// accounts only.
		recent.remove("smartInbox_ID");
		log.d("count: " + newMessagesCount + ", recent: " + recent.size());	
		
		
		if(newMessagesCount == 0 || recent.size() == 0){
			return;
		}
		
		
		// nothing changed since the last notification
		if(newMessagesCount == newMailNotificationCount && !NOTIFICATION_SHOW_CONTENT_OF_NEW_MAIL){
			// When the count is unchanged and no details are shown, posting is skipped in three
			// cases: the smart inbox is open, several accounts are listed again, or the same
			// single account is listed again. For example, a last post of 2 for acc1 followed by 2
			// for acc1 returns here.
			if(R2Mail2.SMART_INBOX && R2Mail2.SMART_INBOX_OPEN){
				return;
			}
			if(recent.size() > 1 && newMailNotificationAccountId == null){
				return;
			}
			if(recent.size() == 1 && (recent.keySet().iterator().next()).equals(newMailNotificationAccountId)){
				return;
			}
		}
		
		if(!NOTIFICATION_ENABLED){
			return;
		}
			
		// Reusing the cached builder updates the existing notification in place and keeps its
		// setup. cancelNewMessage drops the builder so the next mail builds a new one.
		NotificationCompat.Builder notificationBuilder = newMailNotificationBuilder;
		
		if(notificationBuilder == null){
		
			notificationBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID_NEW_MAIL);
			
			// Icons and Sound
			notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_newmail);

			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			notificationBuilder.setCategory(NotificationCompat.CATEGORY_EMAIL);
						
			// On API 26 and later, sound and vibration come from the channel, so they are only set
			// on the builder for older versions.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
				
				//set notification ringtone
				if(NOTIFICATION_RINGTONE_URI != null){
					notificationBuilder.setSound(NOTIFICATION_RINGTONE_URI);
				}
				
				//vibrate on mail notification
				if(NOTIFICATION_VIBRATE){
					notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
					log.d("set defaults to vibrate");
				}				
			}

			// set listener for notification dismissed
			Intent dismissIntent = new Intent(mContext, NotificationReceiver.class);
			dismissIntent.setAction(NotificationReceiver.ACTION_REMOVE_NOTIFICATION);
			// Broadcasts to NotificationReceiver when the user swipes the summary away.
			PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(mContext, 0, dismissIntent, 0);
			notificationBuilder.setDeleteIntent(dismissPendingIntent);
		}
				
		// It alerts again only if the option is on and the count grew. For example, 2 posted and
		// now 3 alerts, while 3 posted and now 3 or 2 updates silently.
		if(NOTIFICATION_ON_EVERY_NEW_MAIL && (newMailNotificationCount < newMessagesCount)){
			notificationBuilder.setOnlyAlertOnce(false);
		}else{
			notificationBuilder.setOnlyAlertOnce(true);
		}
		
		// With the taskbar option off, the builder is posted unchanged. A new builder therefore
		// gets no tap intent, title, text, lights or number.
		if(NOTIFICATION_TASKBAR){

			//intent to open the account(s) with new mails
			final Intent intent;			
	        String notificationAccountId = null;
			
	        Account account = null;		
			
	 		// Tap target: the smart inbox if it is open, the account list if several accounts have
	 		// mail, otherwise the single account's inbox folder when one is set.
	 		if(R2Mail2.SMART_INBOX && R2Mail2.SMART_INBOX_OPEN){
	 			notificationAccountId = "smartInbox_ID";
	 			
	 			intent = AccountList.getOpenAccountIntent(mContext, notificationAccountId, null);
			}else if(recent.size()>1){				
				intent = AccountList.getOpenAccountIntent(mContext, null, null);
			}else{
				// Exactly one account remains here, since the early return excluded an empty map
				// and the previous branch handled more than one.
				notificationAccountId = (recent.keySet().iterator().next());
				Account inboxAccount = new Account(mContext, notificationAccountId);
				if(inboxAccount.getInFolder() != null){
					intent = AccountList.getOpenAccountIntent(mContext, notificationAccountId, inboxAccount.getInFolder());
				}else{
					intent = AccountList.getOpenAccountIntent(mContext, notificationAccountId, null);
				}
			}
            // Remembered for the unchanged-count check at the top of the next call.
            newMailNotificationAccountId = notificationAccountId;
			
			// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of the pending intent
			// set by the previous call.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			notificationBuilder.setContentIntent(resultPendingIntent);			
			
	       // Set LED color
	       if(recent.size()==1){
	    	   Account ledAccount = new Account(mContext, (recent.keySet().iterator().next()));
	    	   
	    	   if(ledAccount.getLEDColor() != -1){
	   				notificationBuilder.setLights(ledAccount.getLEDColor(), 1000, 350);
	   			}else if(NOTIFICATION_RGB != -1){
	   				notificationBuilder.setLights(NOTIFICATION_RGB, 1000, 350);
	   			}	    	   	
	       }else if(NOTIFICATION_RGB != -1){
				notificationBuilder.setLights(NOTIFICATION_RGB, 1000, 350);
			}

	    	//Set number of new messages to notification icon
			notificationBuilder.setNumber(newMessagesCount);
			
			// set notification usual properties
			notificationBuilder.setContentTitle(mContext.getString(R.string.notify_new_mail_title));
			notificationBuilder.setContentText(mContext.getString(R.string.notify_you_got_new_mail, newMessagesCount));
			
			ArrayList<Notification> groupedNotifications = new ArrayList<Notification>(); 
			
			// create an InboxStyle if details should be shown
			if(details != null && NOTIFICATION_SHOW_CONTENT_OF_NEW_MAIL){
				
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				inboxStyle.setBigContentTitle(mContext.getString(R.string.notify_you_got_new_mail, newMessagesCount));

				// display maximum 5 messages					
				int messagesToDisplay = 5;					
				// At most five lines are shown. For example, 7 details give 5 lines plus a "+2
				// ..." line below.
				if(details.size() < 5){messagesToDisplay = details.size();}		
				
				for(int i=0; i<messagesToDisplay; i++){
					StringBuilder line = new StringBuilder();
					NotificationEmailInfo info = details.get(i);
					
					if(NOTIFICATION_SHOW_CONTENT_ACCOUNT){
						// account is assigned only here. With the account option off it stays
						// null, so the single notifications get no sub text.
						account = R2Mail2.accounts.get(info.getAccountId());
						if(account != null){								
							line.append(account.getAccountName()+": ");
						}
					}
					
					if(NOTIFICATION_SHOW_CONTENT_SENDER){
						// Raw HTML tags, turned into bold and italic spans by Html.fromHtml when
						// the line is added.
						line.append("<b>");
						line.append(info.getSender());
						line.append("</b> ");
					}
					
					if(NOTIFICATION_SHOW_CONTENT_SUBJECT){
						line.append(info.getSubject());
						line.append(" ");							
					}
					
					if(NOTIFICATION_SHOW_CONTENT_DATE){
						Calendar currentDate = Calendar.getInstance();
						//display time only for mails from today
						if(info.getDate().get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR)){
							line.append("<i>(");
							line.append(info.getTimeString());
							line.append(")</i>");
						}else{
							line.append("<i>(");
							line.append(info.getDateString());
							line.append(")</i>");
						}
					}
					
					// trim drops the trailing space left by the subject or sender part.
					inboxStyle.addLine(Html.fromHtml(line.toString().trim()));

					//create the single line notifications for this message
					if(NOTIFICATION_SHOW_CONTENT_SENDER && NOTIFICATION_SHOW_CONTENT_SUBJECT)
					{						
						NotificationCompat.Builder singleNotificationBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID_NEW_MAIL)
						.setSmallIcon(R.drawable.ic_stat_notify_newmail)
						.setGroup("GROUP_KEY_EMAIL")
						.setWhen(info.getDate().getTimeInMillis())
						.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
						.setAutoCancel(true)
						.setContentTitle(info.getSender())
						.setContentText(info.getSubject())
						.setContentIntent(PendingIntent.getActivity(mContext, 0, AccountList.getOpenMessageIntent(mContext, (int) info.getDbId()), PendingIntent.FLAG_UPDATE_CURRENT))							
						.addAction(R.drawable.ic_delete_light, mContext.getString(R.string.delete), NotificationReceiver.getDeleteMessagePendingIntent(mContext, info.getDbId(), NOTIFICATION_ID_NEW_MESSAGES+i+1) )
						.addAction(R.drawable.ic_read_dark, mContext.getString(R.string.markasread_action), NotificationReceiver.getMarkAsReadPendingIntent(mContext, info.getDbId(), NOTIFICATION_ID_NEW_MESSAGES+i+1) );
						
						if(account != null){
							singleNotificationBuilder.setSubText(account.getAccountName());
						}
						groupedNotifications.add(singleNotificationBuilder.build());
					}
				}	
				
				// add a summary line if not all messages are displayed
				if(messagesToDisplay < details.size()){
					inboxStyle.addLine("+"+(details.size()-messagesToDisplay)+" ...");
				}

				notificationBuilder.setStyle(inboxStyle);
				
				// The summary shares the group key with the children so the system bundles them
				// under it.
				notificationBuilder.setGroup("GROUP_KEY_EMAIL");
				notificationBuilder.setGroupSummary(true);

				for(int i=0; i<groupedNotifications.size(); i++){		
					log.d("... create grouped notification ("+(NOTIFICATION_ID_NEW_MESSAGES+i+1)+")");
					// The children are posted before the summary, which is posted at the end of
					// the method under ID 10.
					notificationManager.notify(NOTIFICATION_ID_NEW_MESSAGES+i+1, groupedNotifications.get(i));
				}	
			}
		}
		
		log.d("... create new notification ("+NOTIFICATION_ID_NEW_MESSAGES+")");
		// Posting under the fixed ID 10 replaces any earlier new-mail summary.
		notificationManager.notify(NOTIFICATION_ID_NEW_MESSAGES, notificationBuilder.build());			
		
		// The count and builder are stored for the comparisons and reuse in the next call.
		newMailNotificationCount = newMessagesCount;
		newMailNotificationBuilder = notificationBuilder;
	}

	
	/**
	 * Resets the count and builder, so the next notifyNewMessages skips none of its checks and
	 * builds a fresh builder.
	 */
	private void cancelNewMessage(){
		log.d("cancelNewMessage called ...");
		cancel(NOTIFICATION_ID_NEW_MESSAGES);
		newMailNotificationCount = 0;
		newMailNotificationBuilder = null;
	}
	

	public void notifyErrorSendingMessage(String error){
		log.d("notifyErrorSendingMessage called ...");
		// A tap opens the outbox folder of the "local" account.
		final Intent intent = AccountList.getOpenAccountIntent(mContext, "local", "R2Mail2.OUTBOX");
		PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID_ERROR);
		mBuilder.setContentIntent(resultPendingIntent);

		// Before Jelly Bean there is no expanded style, so plain title and text are used. Later
		// versions use BigTextStyle with the formatted error text.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mBuilder.setContentTitle(mContext.getString(R.string.notify_error_sending_mail_title));
            mBuilder.setContentText(error);			
		}else{
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.setBigContentTitle(mContext.getString(R.string.notify_error_sending_mail_title));
			bigTextStyle.bigText(mContext.getString(R.string.notify_error_sending_mail_text, error));
			// The summary text is the first 25 characters of the formatted error text.
			bigTextStyle.setSummaryText(mContext.getString(R.string.notify_error_sending_mail_text, error).substring(0, 25));
			mBuilder.setStyle(bigTextStyle);
		}
		
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_warnung);
		
		if(NOTIFICATION_RINGTONE_URI != null){
			mBuilder.setSound(NOTIFICATION_RINGTONE_URI);
		}
		
		//vibrate on notification
		if(NOTIFICATION_VIBRATE){
			// Default lights are always requested, and default vibration is added when the
			// preference is on.
			mBuilder.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE);
		}else{
			mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
		}
		// Posting a second error under the same ID 2 updates the shown notification without
		// alerting again.
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setAutoCancel(true);
		notificationManager.notify(NOTIFICATION_ID_ERROR_SENDING, mBuilder.build());
	}

	
	public void cancelErrorSendingMessage(){
		log.d("cancelErrorSendingMessage called ...");
		notificationManager.cancel(NOTIFICATION_ID_ERROR_SENDING);
	}
	
	
	/**
	 * Shows an indeterminate progress bar and stores the builder under partId for the later
	 * progress, finish and error calls. The part id as request code gives each download its own
	 * tap intent.
	 */
	public void notifyDownloadAttachment(int partId, int messageId, String filename){
		log.d("notifyDownloadAttachment called ...");
		final Intent intent = AccountList.getOpenAccountIntent(mContext, messageId);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, partId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID_DOWNLOAD);
		mBuilder.setContentIntent(resultPendingIntent);
		
		mBuilder.setContentTitle(mContext.getString(R.string.mailservice_progress_downloading_attachment));
        mBuilder.setContentText(mContext.getString(R.string.mailservice_progress_waiting_for_download, filename));
		
		mBuilder.setProgress(0, 0, true);
		
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_download);		 
		attachmentsToDownload.put(partId, mBuilder);
		notificationManager.notify(NOTIFICATION_ID_DOWNLOAD_ATT + partId, mBuilder.build());
	}

	
	/**
	 * Progress runs on a 0 to 100 scale. If no builder is stored for the part, nothing is shown,
	 * and the remove changes nothing.
	 */
	public void notifyDownloadAttachmentProgress(int partId, int progress, String filename){
		log.d("notifyDownloadAttachmentProgress called ...");
		NotificationCompat.Builder mBuilder = attachmentsToDownload.get(partId);

		if(mBuilder != null){
			mBuilder.setProgress(100, progress, false);
			attachmentsToDownload.put(partId, mBuilder);
			notificationManager.notify(NOTIFICATION_ID_DOWNLOAD_ATT + partId, mBuilder.build());
		}else{
			attachmentsToDownload.remove(partId);	
		}
	}
	
	
	public void notifyDownloadAttachmentFinished(int partId, String filename){
		log.d("notifyDownloadAttachmentFinished called ...");
		NotificationCompat.Builder mBuilder = attachmentsToDownload.get(partId);
		// The builder is removed before the final update, so later progress calls for this part
		// post nothing.
		attachmentsToDownload.remove(partId);
		
		if(mBuilder != null){
			mBuilder.setContentTitle(mContext.getString(R.string.mailservice_progress_download_finished));
	        mBuilder.setContentText(filename);
	        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_download);
			// setProgress(0, 0, false) hides the progress bar in the finished notification.
			mBuilder.setProgress(0, 0, false);
	        mBuilder.setAutoCancel(true);
	        // A tap now opens the downloaded attachment through NotificationReceiver instead of
	        // the message.
	        mBuilder.setContentIntent(NotificationReceiver.getOpenAttachmentPendingIntent(mContext, partId));
			notificationManager.notify(NOTIFICATION_ID_DOWNLOAD_ATT + partId, mBuilder.build());
		}		
        // The UI update is sent even when no builder was found for the part.
        mHandler.updateUI(5);
	}	
	

	public void notifyDownloadAttachmentError(int partId, String error, String filename){
		log.d("notifyDownloadAttachmentError called ...");
		NotificationCompat.Builder mBuilder = attachmentsToDownload.get(partId);
		attachmentsToDownload.remove(partId);
		
		if(mBuilder != null){
			// The title becomes the error text. The progress bar keeps its last state because
			// setProgress is not called.
			mBuilder.setContentTitle(error);
	        mBuilder.setContentText(filename);
	        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_warnung);
	        mBuilder.setAutoCancel(true);
	        notificationManager.notify(NOTIFICATION_ID_DOWNLOAD_ATT + partId, mBuilder.build());
		}
		mHandler.updateUI(5);
	}	
	
	
	public void notifyDownloadAttachmentCancel(int partId){
		log.d("notifyDownloadAttachmentCancel called ...");
		// Removes both the notification and the stored builder, so later progress calls for this
		// part show nothing.
		notificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_ATT + partId);
		attachmentsToDownload.remove(partId);		
		mHandler.updateUI(5);
	}

	
	/**
	 * Posts one notification per note under 1000 + noteId, with snooze and dismiss actions. The
	 * title and text come from the note only when the content option is on.
	 */
	private void notifyNoteAlarm(long noteId, String title, String content){
		log.d("notifyNoteAlarm called ...");
		if(NOTIFICATION_ENABLED){
			final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID_NOTE);
			notificationBuilder.setSmallIcon(R.drawable.ic_note_dark);
			notificationBuilder.setAutoCancel(true);
			

			final Intent intent = NoteList.getOpenNoteIntent(mContext, noteId);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(resultPendingIntent);
			
			// Without the option, or with a null title, a generic string is shown instead of the
			// note's title.
			if(title != null && NOTIFICATION_SHOW_CONTENT_OF_NOTE_ALARM){
				notificationBuilder.setContentTitle(title);							
			}else{
				notificationBuilder.setContentTitle(mContext.getString(R.string.notes_notify_title));
			}
			
			if(content != null && NOTIFICATION_SHOW_CONTENT_OF_NOTE_ALARM){
				notificationBuilder.setContentText(content);							
			}else{
				notificationBuilder.setContentText(mContext.getString(R.string.notes_notify_text));
			}

			// Sound, vibration, lights and priority are set on the builder only before API 26.
			// Later versions take them from the note channel.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
				//set notification ringtone
				if(NOTIFICATION_RINGTONE_URI != null){
					notificationBuilder.setSound(NOTIFICATION_RINGTONE_URI);
				}
				
				//vibrate on notitifaction
				if(NOTIFICATION_VIBRATE){
					notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				}
				
		        if(NOTIFICATION_RGB != -1){
		        	notificationBuilder.setLights(NOTIFICATION_RGB, 1000, 350);
	            }
				notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
			}			
			notificationBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
			
			// The note id as request code gives each note its own pending intents. The snooze
			// intent carries the snooze time read in init, 10 by default.
			PendingIntent noteSnoozePendingIntent = PendingIntent.getBroadcast(mContext, (int)noteId, NotificationReceiver.getNoteSnoozeIntent(mContext, noteId, NOTE_ALARM_SNOOZE_TIME), PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.addAction(R.drawable.ic_snooze_light, mContext.getString(R.string.notification_snooze), noteSnoozePendingIntent);
			PendingIntent noteDismissPendingIntent = PendingIntent.getBroadcast(mContext, (int)noteId, NotificationReceiver.getNoteDismissIntent(mContext, noteId), PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.addAction(R.drawable.ic_alarm_off_light, mContext.getString(R.string.notification_dismiss), noteDismissPendingIntent);

			// The same formula, 1000 + noteId, is used by cancelNoteAlarm, so the two must stay in
			// step.
			notificationManager.notify(NOTIFICATION_ID_NOTE_ALARM+(int)noteId, notificationBuilder.build());
		}
	}
	
	
	public void cancelNoteAlarm(long noteId){
		log.d("cancelNoteAlarm called ...");
		// The note id is cast to int exactly as when posting, so the same ID is canceled.
		notificationManager.cancel(NOTIFICATION_ID_NOTE_ALARM+(int)noteId);
	}

}
