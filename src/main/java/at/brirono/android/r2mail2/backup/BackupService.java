/*
 * Runs one backup or one restore at a time on the IntentService worker thread. The static backup
 * and restore starters pack the file name, an optional password and an info text into an intent
 * and start the service, as a foreground service on Android O and later. onHandleIntent halts mail
 * sync and puts up a foreground progress notification. doBackup or doRestore then walks the
 * selected items in a fixed order, calling BackupFile once per item and checking isStopped between
 * items. When the work ends, the service leaves the foreground but keeps the notification, and
 * sync is started again; isRestore picks the notification titles.
 */
package at.brirono.android.r2mail2.backup;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.KeyServer;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.CertificateStore;
import at.brirono.android.r2mail2.crypto.MetaDataEncryptorException;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.PictureDatabase;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.r2mail2.service.NotificationReceiver;
import at.brirono.android.r2mail2.service.PushMailService;
import at.brirono.android.r2mail2.tasks.ReSyncStoreTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;

/**
 * An IntentService to create or restore a backup.
 */
public class BackupService extends IntentService {

	/**
	 * Passed to the IntentService constructor, which uses it to name the worker thread.
	 */
	private static final String NAME = "R2Mail2_Backup_Service";
	private static final FileLogger LOG = FileLogger.getInstance();
	private static final String LOG_TAG = "BackupService";

	/**
	 * The action and extra keys are shared by the static starters, which write them, and
	 * onHandleIntent, which reads them back.
	 */
	private static final String ACTION_BACKUP = "at.brirono.r2mail2.backup.ACTION_BACKUP";
	private static final String ACTION_RESTORE = "at.brirono.r2mail2.backup.ACTION_RESTORE";
	private static final String INTENT_KEY_BACKUP_FILE = "at.brirono.r2mail2.backup.INTENT_KEY_BACKUP_FILE";
	private static final String INTENT_KEY_BACKUP_PASSWORD = "at.brirono.r2mail2.backup.INTENT_KEY_BACKUP_PASSWORD";
	private static final String INTENT_KEY_BACKUP_INFO = "at.brirono.r2mail2.backup.INTENT_KEY_BACKUP_INFO";

	/* notification */
	private static final int NOTIFICATION_ID_PROGRESS = 532;
	/**
	 * Kept apart from the progress id, so the final success or error notification is posted as its
	 * own entry and not as the foreground one.
	 */
	private static final int NOTIFICATION_ID_FINAL = 533;
	private static final String NOTIFICATION_CHANNEL_ID = "at.brirono.r2mail2.notification.backup";

	/**
	 * Null until createNotification runs; notifyProgress and setNotification do nothing while it
	 * is null.
	 */
	private NotificationCompat.Builder mNotificationBuilder;
	private NotificationManager mNotificationManager;

	/**
	 * Set in onDestroy and polled by doBackup and doRestore between items, so a running job stops
	 * at its next check.
	 */
	private boolean isStopped = false;
	private boolean isRestore = false;
	private R2Mail2 app;


	public BackupService() {
		super(NAME);
	}


	/**
	 * The password extra is left out when null, so onHandleIntent reads null for it. On O and
	 * later, startForegroundService expects the service to call startForeground soon;
	 * createNotification does that through setNotification.
	 */
	public static void backup(Context context, String backupFile, String password, String infoText) {
		Intent i = new Intent();
		i.setClass(context, BackupService.class);
		i.setAction(ACTION_BACKUP);
		i.putExtra(INTENT_KEY_BACKUP_FILE, backupFile);
		if (password != null) {
			i.putExtra(INTENT_KEY_BACKUP_PASSWORD, password);
		}
		i.putExtra(INTENT_KEY_BACKUP_INFO, infoText);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LOG.d(LOG_TAG, "backup called with foreground ...");
			context.startForegroundService(i);
		} else {
			context.startService(i);
		}
	}

	/**
	 * Mirrors backup apart from the action; the restore branch of onHandleIntent handles it.
	 */
	public static void restore(Context context, String backupFile, String password, String infoText) {
		Intent i = new Intent();
		i.setClass(context, BackupService.class);
		i.setAction(ACTION_RESTORE);
		i.putExtra(INTENT_KEY_BACKUP_FILE, backupFile);
		if (password != null) {
			i.putExtra(INTENT_KEY_BACKUP_PASSWORD, password);
		}
		i.putExtra(INTENT_KEY_BACKUP_INFO, infoText);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LOG.d(LOG_TAG, "restore called with foreground ...");
			context.startForegroundService(i);
		} else {
			context.startService(i);
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		LOG.d(LOG_TAG, "BackupService created...");

		app = (R2Mail2)getApplication();
		// Used by setNotification to post the final notification; if it is null, that notification
		// goes through startForeground.
		mNotificationManager = (NotificationManager)app.getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
		}

		// Paired with MasterKeyCacheService.stopBackup in onDestroy, so the two calls bracket the
		// service's lifetime.
		MasterKeyCacheService.startBackup(app);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isStopped = true;
		MasterKeyCacheService.stopBackup(app);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With a null intent there are no extras to read and nothing is done.
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra(INTENT_KEY_BACKUP_FILE);
		String password = intent.getStringExtra(INTENT_KEY_BACKUP_PASSWORD);
		String infoText = intent.getStringExtra(INTENT_KEY_BACKUP_INFO);

		// Both actions share this one BackupFile, built from the name and the password, which may
		// be null.
		BackupFile backupFile = new BackupFile(fileName, password);

		// Mail sync is halted before any data is read or written; startAllSync at the end runs
		// after either branch and after any exception the branches catch.
		stopAllSync();

		if (ACTION_BACKUP.equals(intent.getAction())) {
			isRestore = false;
			try {
				LOG.i(LOG_TAG, "Starting backup to " + fileName + " ...");

				// Called before initBackup so the foreground notification is up before file work
				// starts.
				createNotification();

				backupFile.initBackup();

				BackupInfo backupInfo = new BackupInfo(infoText);
				doBackup(backupFile, backupInfo);
				// An aborted backup deletes the partial file instead of closing it.
				if (isStopped) {
					backupFile.delete();
					LOG.i("... abort backup");
				} else {
					backupFile.closeBackupFile();
					notifySuccess(fileName);
					LOG.i("... finished backup");
				}
			} catch (IOException e) {
				// Every backup failure logs, shows the error notification and deletes the partial
				// file.
				LOG.e("Error creating backup: " + e.getMessage(), e);
				notifyError(e.getMessage());
				backupFile.delete();
			} catch (JSONException e) {
				LOG.e("Error creating backup: " + e.getMessage(), e);
				notifyError(e.getMessage());
				backupFile.delete();
			} catch (MetaDataEncryptorException e) {
				LOG.e("Error creating backup: " + e.getMessage(), e);
				notifyError(e.getMessage());
				backupFile.delete();
			} catch (NoSuchAlgorithmException e) {
				LOG.e("Error creating backup: " + e.getMessage(), e);
				notifyError(e.getMessage());
				backupFile.delete();
			} catch (InvalidKeySpecException e) {
				LOG.e("Error creating backup: " + e.getMessage(), e);
				notifyError(e.getMessage());
				backupFile.delete();
			}

		} else if (ACTION_RESTORE.equals(intent.getAction())) {
			isRestore = true;
			try {
				LOG.i(LOG_TAG, "Starting restore from " + fileName + " ...");

				createNotification();

				backupFile.initRestore();

				// NOTE: when restoring we do not delete the backup file in case we may need additional data by the user ...
				BackupInfo backupInfo = new BackupInfo(infoText);
				doRestore(backupFile, backupInfo);
				// An aborted restore closes the backup file and keeps it, as restore errors below
				// also leave it in place.
				if (isStopped) {
					backupFile.closeBackupFile();
					LOG.i("... abort restore");
				} else {
					backupFile.closeBackupFile();
					notifySuccess(fileName);
					LOG.i("... finished restore");
				}
			} catch (IOException e) {
				// Restore errors only log and notify; the backup file is kept.
				LOG.e("Error restore backup: " + e.getMessage(), e);
				notifyError(e.getMessage());
			} catch (JSONException e) {
				LOG.e("Error restore backup: " + e.getMessage(), e);
				notifyError(e.getMessage());
			} catch (InvalidKeySpecException e) {
				LOG.e("Error restore backup: " + e.getMessage(), e);
				notifyError(e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				LOG.e("Error restore backup: " + e.getMessage(), e);
				notifyError(e.getMessage());
			}
		}

		// Passing false leaves the last notification on screen after the service leaves the
		// foreground.
		stopForeground(false);

		startAllSync();
	}

	/**
	 * Percentages come from integer division over the count of selected items. With 3 items, the
	 * steps show 1*100/3 = 33, then 66, then 100.
	 */
	private void doBackup(BackupFile backupFile, BackupInfo info) throws IOException, JSONException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		MessageDatabase messageDatabase = MessageDatabase.getInstance(app);
		PictureDatabase pictureDatabase = PictureDatabase.getInstance(app);
		X509Database x509Database =  X509Database.getInstance(app);

		// we now calculate percentage based on options selected ...
		int current = 0;
		int total = info.getItemsCount();
		// Covers a stop that lands before the first item.
		if (isStopped) return;

		if (info.includeSettings()) {
			current++;
			notifyProgress(current * 100 / total, getString(R.string.backup_item_settings));
			backupFile.addProgramSettings(prefs);
		}

		for (BackupInfo.AccountInfo ai : info.getAccounts()) {
			if (isStopped) return;

			// Built from the stored id, so the account name in the progress text comes from local
			// data.
			Account mAccount = new Account(app, ai.getId());

			current++;
			String text = getString(R.string.backup_item_accounts) + ": " + mAccount.getAccountName();
			notifyProgress(current * 100 / total, text);
			// Key ID maps from the X.509 database are passed so the account backup can refer to
			// its keys.
			backupFile.addAccount(prefs, mAccount, ai.isSettings(), ai.isPassword(), ai.isEmail(), messageDatabase, x509Database.getKeyIDMap(), x509Database.getPGPKeyIDMap());
		}

		if (isStopped) return;
		if (info.includeNotes()) {
			current++;
			notifyProgress(current * 100 / total, getString(R.string.backup_item_notes));
			backupFile.addNotes(messageDatabase.getAllNotes());
		}

		if (isStopped) return;
		if (info.includePictures()) {
			current++;
			notifyProgress(current * 100 / total, getString(R.string.backup_item_pics));
			backupFile.addPictures(pictureDatabase.getAllPictures());
		}

		if (isStopped) return;
		if (info.includeKeysServers()) {
			current++;
			notifyProgress(current * 100 / total, getString(R.string.backup_item_keys_keyserver));
			backupFile.addKeyServers(prefs, KeyServer.getAllKeyServers(app, false));
		}

		if (isStopped) return;
		if (info.includeKeysCAs()) {
			current++;
			notifyProgress(current * 100 / total, getString(R.string.backup_item_keys_ca));
			backupFile.addCACertificates(x509Database.getRootCerts());
		}

		if (isStopped) return;
		if (info.includeKeysPublic()) {
			current++;
			notifyProgress(current * 100 / total, getString(R.string.backup_item_keys_public));
			// Both key files live in the app's private files directory, as getFileStreamPath
			// resolves them.
			File tmpPGPFile = getFileStreamPath("pubring.pgp");
			backupFile.addPublicKeys(x509Database.getPublicCerts(), tmpPGPFile);
		}

		if (isStopped) return;
		if (info.includeKeysPrivate()) {
			current++;
			notifyProgress(current * 100 / total, getString(R.string.backup_item_keys_private));

			// ks stays null when private.bks does not exist, and file becomes null when secret.pgp
			// is missing; addPrivateKeys receives those nulls.
			KeyStore ks = null;
			File file = getFileStreamPath("private.bks");
			if (file.exists()) {
				try {
					ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
					FileInputStream fis = new FileInputStream(getFileStreamPath("private.bks"));
					ks.load(fis, "".toCharArray());
				} catch (Exception e) {
					// Any keystore failure is rethrown as IOException, so onHandleIntent's
					// IOException handler deletes the partial backup.
					throw new IOException("Error loading keystore: " + e.getMessage(), e);
				}
			}
			file = getFileStreamPath("secret.pgp");
			if (!file.exists()) file = null;
			backupFile.addPrivateKeys(ks, file);
		}

		if (isStopped) return;
		// This step posts no progress update and does not advance current.
		if (info.includeKeysPasswords()) {
			try {
				backupFile.addPrivateKeysPassword(x509Database.getKeyPassMap(), x509Database.getPGPKeyPassMap());
			} catch (Exception e) {
				throw new IOException("Error getting passwords: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Keys are restored before accounts, so the key ID maps read for each account already hold the
	 * restored keys. The remaining order is notes, pictures, key servers and then CAs.
	 */
	private void doRestore(BackupFile backupFile, BackupInfo info) throws IOException, JSONException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		MessageDatabase messageDatabase = MessageDatabase.getInstance(app);
		PictureDatabase pictureDatabase = PictureDatabase.getInstance(app);
		X509Database x509Database =  X509Database.getInstance(app);

		// we now calculate percentage based on options selected ...
		int current = 0;
		int total = info.getItemsCount();
		if (isStopped) return;

		if (info.includeSettings()) {
			current++;
			notifyProgress(current * 100 / total, getString(R.string.backup_item_settings));
			backupFile.restoreProgramSettings(prefs);
		}

		if (isStopped) return;
		// Set by either key step; it triggers a single resync after both have run.
		boolean resyncDbKey = false; // make a dbkey resync if keys get restored ...
		if (info.includeKeysPublic()) {
			resyncDbKey = true;
			current++;
			notifyProgress(current * 100 / total, getString(R.string.backup_item_keys_public));
			File file = getFileStreamPath("private.bks");
			// May create a fresh private keystore when none exists yet.
			String keyStorePass = privateKeyStorePass(prefs);
			backupFile.restorePublicKeys(x509Database, file, keyStorePass, getFileStreamPath("pubring.pgp"));
		}

		if (isStopped) return;
		if (info.includeKeysPrivate()) {
			resyncDbKey = true;
			current++;
			notifyProgress(current * 100 / total, getString(R.string.backup_item_keys_private));
			File file = getFileStreamPath("private.bks");
			String keyStorePass = privateKeyStorePass(prefs);
			backupFile.restorePrivateKeys(x509Database, file, keyStorePass, getFileStreamPath("secret.pgp"));
		}
		if (resyncDbKey) {
			try {
				// Key passwords are restored only after the resync, and only when a key item was
				// selected; any failure here becomes an IOException.
				ReSyncStoreTask.doReSync(app, false, x509Database);
				if (info.includeKeysPasswords()) {
					backupFile.restorePrivateKeysPassword(x509Database);
				}
			} catch (Exception e) {
				throw new IOException("Error restoring keys: " + e.getMessage(), e);
			}
		}

		if (isStopped) return;
		for (BackupInfo.AccountInfo ai : info.getAccounts()) {
			if (isStopped) return;

			Account mAccount = new Account(app, ai.getId());
			current++;
			// The name comes from the backup info, because the account may not exist locally yet.
			String text = getString(R.string.backup_item_accounts) + ": " + ai.getName();
			notifyProgress(current * 100 / total, text);
			backupFile.restoreAccount(prefs, mAccount, ai.isSettings(), ai.isEmail(), messageDatabase,
					Constants.SD_ATTACHENT_DIR, x509Database.getKeyIDMap(), x509Database.getPGPKeyIDMap());

			// restoring is much like we would go when creating a new account in the ui ...
			if (!Account.getAllIds(app).contains(mAccount.getId())) {
				String accounts = prefs.getString("accounts", ""); // ''|'localid_type_email'|<...>
				if (accounts.isEmpty()) {
					accounts = mAccount.getId() + "_" + mAccount.getAccountType() + "_" + mAccount.getAccountEmail();
				} else if (!"local".equals(mAccount.getId())) {
					accounts += "|" + mAccount.getId() + "_" + mAccount.getAccountType() + "_" + mAccount.getAccountEmail();
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("accounts", accounts);
				// commit writes synchronously, so updateAccounts below reads the new list.
				editor.commit();

				// reinit in-memory data
				R2Mail2.updateAccounts(getApplicationContext());
			}
		}

		if (isStopped) return;
		if (info.includeNotes()) {
			current++;
			notifyProgress(current * 100 / total, getString(R.string.backup_item_notes));
			backupFile.restoreNotes(messageDatabase);
		}

		if (isStopped) return;
		if (info.includePictures()) {
			current++;
			notifyProgress(current * 100 / total, getString(R.string.backup_item_pics));
			backupFile.restorePictures(getApplicationContext(), pictureDatabase);
		}

		if (isStopped) return;
		if (info.includeKeysServers()) {
			current++;
			notifyProgress(current * 100 / total, getString(R.string.backup_item_keys_keyserver));
			backupFile.restoreKeyserver(prefs);
		}

		if (isStopped) return;
		if (info.includeKeysCAs()) {
			current++;
			notifyProgress(current * 100 / total, getString(R.string.backup_item_keys_ca));
			// CA certificates go into the same private keystore as the restored keys, under the
			// same password.
			backupFile.restoreCACertificates(x509Database, getFileStreamPath("private.bks"),
					privateKeyStorePass(prefs));
		}
	}

	/**
	 * The restored certificates and keys go into the private key store; restored into a fresh app,
	 * which has none yet, it is made as the certificate store makes it: empty, with a new random
	 * password.
	 */
	private String privateKeyStorePass(SharedPreferences prefs) throws IOException {
		// Both paths return keyStoreIntegrityPass from prefs, which is null when absent; a
		// GeneralSecurityException from creating the store is rethrown as IOException.
		if (getFileStreamPath("private.bks").exists())
			return prefs.getString("keyStoreIntegrityPass", null);
		try {
			CertificateStore.newPrivateKeyStore(this);
		} catch (GeneralSecurityException e) {
			throw new IOException("Error creating keystore: " + e.getMessage(), e);
		}
		return prefs.getString("keyStoreIntegrityPass", null);
	}

	/**
	 * Aborts both push and regular mail services; startAllSync re-initialises them in the same
	 * order.
	 */
	private void stopAllSync() {
		PushMailService.offlineAbortAll(app);
		MailService.offlineAbortAll(app);
	}
	private void startAllSync() {
		PushMailService.init(app);
		MailService.init(app);
	}


	// ---------------- notification helper methods ----------------
	public void createNotification() {
		// Starts as an indeterminate bar until the first notifyProgress, with a cancel action that
		// broadcasts NotificationReceiver's abort-backup intent.
		String title = (isRestore) ? getString(R.string.backup_progress_restore) : getString(R.string.backup_progress_backup);
		mNotificationBuilder = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_ID)
				.setContentTitle(title)
				.setSmallIcon(R.drawable.ic_stat_notify_backup)
				.setProgress(0,0,true)
				.setAutoCancel(false)
				.setOngoing(true) // make not clearible ...
				.setPriority(NotificationCompat.PRIORITY_HIGH) // head-up notification ...
				.setCategory(NotificationCompat.CATEGORY_PROGRESS);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across runs and
		// refreshes its extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, NotificationReceiver.getAbortBackupIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);
		mNotificationBuilder.addAction(R.drawable.ic_cancel_light, getString(R.string.cancel), pendingIntent);

		Notification notification = mNotificationBuilder.build();
		// false routes through startForeground, which puts the service in the foreground under the
		// progress id.
		setNotification(false, notification);
	}

	public void notifyProgress(int percentage, String infoText) {
		// Progress posted before createNotification is dropped.
		if (mNotificationBuilder == null) {
			return;
		}
		mNotificationBuilder.setContentText(infoText);
		mNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(infoText));
		// Max is fixed at 100, matching the current * 100 / total values from doBackup and
		// doRestore.
		mNotificationBuilder.setProgress(100, percentage, false);

		Notification notification = mNotificationBuilder.build();
		setNotification(false, notification);
	}

	public void notifyError(String errText) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_ID);
		if (isRestore) {
			mBuilder.setContentTitle(getString(R.string.backup_error_restore));
		} else {
			mBuilder.setContentTitle(getString(R.string.backup_error_backup));
		}
		mBuilder.setSmallIcon(R.drawable.ic_stat_notify_error);
		mBuilder.setContentText(errText);
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(errText));
		mBuilder.setAutoCancel(false);
		mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT); // no head-up notification...
		mBuilder.setCategory(NotificationCompat.CATEGORY_ERROR);

		Notification notification = mBuilder.build();
		// true posts under the final id through the manager; if createNotification never ran,
		// setNotification drops this notification.
		setNotification(true, notification);
	}

	public void notifySuccess(String infoText) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_ID);
		if (isRestore) {
			mBuilder.setContentTitle(getString(R.string.backup_restore_success));
		} else {
			mBuilder.setContentTitle(getString(R.string.backup_backup_success));
		}
		mBuilder.setSmallIcon(R.drawable.ic_stat_notify_backup);
		mBuilder.setContentText(infoText);
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(infoText));
		mBuilder.setAutoCancel(false);
		mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT); // no head-up notification...
		mBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);

		Notification notification = mBuilder.build();
		setNotification(true, notification);
	}

	/**
	 * With false, or with no manager, the notification goes through startForeground under the
	 * progress id. Otherwise it is posted under the final id.
	 */
	public void setNotification(boolean inForeground, Notification notification) {
		if (mNotificationBuilder != null) {
			if (!inForeground || mNotificationManager == null) {
				LOG.d("set foreground notification ...");
				startForeground(NOTIFICATION_ID_PROGRESS, notification);
			} else {
				mNotificationManager.notify(NOTIFICATION_ID_FINAL, notification);
			}
		}
	}

	private void createNotificationChannel() {
		// Importance is DEFAULT at channel level; on O and later this governs over the
		// per-notification priorities set above.
		NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.notification_channel_backup), NotificationManager.IMPORTANCE_DEFAULT);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); // hide data on lock screen
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
			notificationManager.createNotificationChannel(channel);
	}

}
