/*
 * Settings screen for the mail app, built from R.xml.preferences, whose listeners are wired up in
 * onResume and dispatched by key in onPreferenceClick and onPreferenceChange. When the screen
 * pauses, setPres copies the saved values into static fields on R2Mail2 and re-initialises the
 * push and mail services, so changes reach the rest of the app then. Longer actions (cleanup,
 * rebuilding contacts, wiping local mail, backup, restore, moving data files) run as AsyncTasks
 * that show a progress dialog the user cannot cancel and report errors from onPostExecute. Backup
 * writes a flat XML map of string and boolean entries, which the restore path reads back, filling
 * gaps from the shared defaults map.
 */
package at.brirono.android.r2mail2.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.KeyServer;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.service.CleanupService;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.service.PushMailService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Implementing Constants brings in the unqualified names used below, such as SD_DATA_DIR,
 * BACKUP_PATH and the BACKUP_PREFS_* key arrays.
 */
public class Preferences extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Constants,
		Preference.OnPreferenceChangeListener {

	/**
	 * Fallback values per preference key, filled once when the class loads; appendSettings uses
	 * them when a key has never been stored, so a backup still records its effective value.
	 * setPres passes its own literal fallbacks with the same values, so a changed default has to
	 * be updated in both places.
	 */
	public static Map<String, Object> defaults = new HashMap<String, Object>();
	FileLogger log = FileLogger.getInstance();
	/**
	 * Set in onResume, then read by the click, change and result handlers, which therefore depend
	 * on onResume having run first.
	 */
	private CheckBoxPreference mixsmimepgp, autoaddkeys, pgpmime, wipe;
	static {
		defaults.put("prefKeyFileLocation", false);
		defaults.put("prefKeyEncStore", false);
		defaults.put("prefKeyDebug", false);
		defaults.put("prefKeyStartOnBoot", false);
		defaults.put("prefKeyMasterPassValidity", "5");
		defaults.put("prefKeyMasterPassStatusbarIcon", true);

		// sec
		defaults.put("prefKeyMixSMIMEandPGP", true);
		defaults.put("prefKeySMIMEvsPGP", "SMIME_PGP");
		defaults.put("prefKeyEncAlg", "AES256_CBC");
		defaults.put("prefKeyDigest", "SHA1withRSA");
		defaults.put("prefKeyAllowSelfSigned", false);
		defaults.put("prefKeyPGPMime", false);
		defaults.put("prefKeyAutoAddKeys", false);
		defaults.put("prefKeyStrictCertCheck", false);
		defaults.put("prefDownloadIssuerCert", true);
		defaults.put("prefRevokationCheckOrder", "OCSP/Fallback is CRL");
		defaults.put("prefUseSystemRootStore", true);

		// notify
		defaults.put("prefKeyNotificationEnabled", true);
		defaults.put("prefKeyNotificationTaskbar", true);
		defaults.put("prefKeyNotificationVibrate", true);
		defaults.put("prefKeyNotificationLEDColor", "#F3971B");

		// display
		defaults.put("prefKeyTheme", false);
		defaults.put("prefKeySplitComposer", true);
		defaults.put("prefKeyViewHTML", true);
		defaults.put("prefKeyThreadView", false);
		defaults.put("prefKeyFromTo", false);
		defaults.put("prefKeySmartInbox", false);
		defaults.put("prefKeySmartInboxOpen", false);

		// misc
		defaults.put("prefKeyWarnOnEmtpySubject", true);
		defaults.put("prefKeyConfirmDeletionOfMessages", true);
		defaults.put("prefKeyConfirmEditDraft", false);
		defaults.put("prefKeyShowRemoteContent", false);
		defaults.put("prefKeySignatureEndOfMessage", false);
		defaults.put("prefKeyShortQuoteInfo", false);
		defaults.put("prefKeyPrevNextNav", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only inflates the preference tree; all listeners are attached in onResume.
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Preference versionPref = this.findPreference("prefVersion");
		Preference languagePref = this.findPreference("prefKeyLanguage");
		Preference changeMasterPassPref = this
				.findPreference("prefKeyChangeMasterPassword");
		final Preference fileLocationPref = this
				.findPreference("prefKeyFileLocation");
		final Preference cleanupPref = this.findPreference("prefKeyCleanup");
		this.autoaddkeys = (CheckBoxPreference) this
				.findPreference("prefKeyAutoAddKeys");
		final Preference clearcontacts = this
				.findPreference("prefKeyCleanContacts");
		final Preference clearlocalmails = this
				.findPreference("prefKeyCleanLocalMails");
		final Preference backupsettings = this
				.findPreference("prefKeyBackupSettings");
		final Preference restoresettings = this
				.findPreference("prefKeyRestoreSettings");
		this.mixsmimepgp = (CheckBoxPreference) this
				.findPreference("prefKeyMixSMIMEandPGP");
		this.pgpmime = (CheckBoxPreference) this.findPreference("prefKeyPGPMime");
		this.wipe = (CheckBoxPreference) this
				.findPreference("prefKeyMasterPassWipe");
		CheckBoxPreference encdata = (CheckBoxPreference) Preferences.this
				.findPreference("prefKeyEncStore");

		// Wipe can only be turned on once "rsaPrivEnc" is true; otherwise it is forced off and
		// disabled, and gets no click listener.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"rsaPrivEnc", false)) {
			this.wipe.setChecked(false);
			this.wipe.setEnabled(false);
		} else {
			this.wipe.setOnPreferenceClickListener(this);
		}
		this.autoaddkeys.setOnPreferenceChangeListener(this);
		changeMasterPassPref.setOnPreferenceClickListener(this);
		fileLocationPref.setOnPreferenceChangeListener(this);
		cleanupPref.setOnPreferenceClickListener(this);
		clearcontacts.setOnPreferenceClickListener(this);
		clearlocalmails.setOnPreferenceClickListener(this);
		backupsettings.setOnPreferenceClickListener(this);
		restoresettings.setOnPreferenceClickListener(this);
		this.mixsmimepgp.setOnPreferenceChangeListener(this);
		this.pgpmime.setOnPreferenceChangeListener(this);
		encdata.setOnPreferenceChangeListener(this);
		languagePref.setOnPreferenceChangeListener(this);

		// Without mounted external storage the file-location switch is greyed out, so MoveDataTask
		// cannot be started from here.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			fileLocationPref.setEnabled(false);
		}
		// The summary shows the installed package's versionName; if the lookup fails it is only
		// logged and the summary stays as the XML set it.
		try {
			versionPref.setSummary(this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			this.log.e("can't get Version String from Application");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved values are pushed into the app-wide statics here, on every pause, not on each
		// individual change.
		setPres();
	}

	/**
	 * Reads each stored setting, falling back to the same values as the defaults map, and writes
	 * it into R2Mail2's static fields, where other code reads the current configuration.
	 */
	private void setPres() {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		R2Mail2.DEBUG = settings.getBoolean("prefKeyDebug", false);
		R2Mail2.START_ON_BOOT = settings.getBoolean("prefKeyStartOnBoot", false);
		// The validity is stored as a string, so Integer.valueOf throws NumberFormatException if
		// the stored text is not a whole number.
		R2Mail2.MASTER_PASS_VALITIDY = Integer.valueOf(settings.getString(
				"prefKeyMasterPassValidity", "5"));
		R2Mail2.MIX_SMIME_PGP = settings
				.getBoolean("prefKeyMixSMIMEandPGP", true);
		R2Mail2.SMIMEvsPGP = settings.getString("prefKeySMIMEvsPGP", "SMIME_PGP");
		R2Mail2.ENC_ALG = settings.getString("prefKeyEncAlg", "AES256_CBC");
		R2Mail2.DIGEST = settings.getString("prefKeyDigest", "SHA1withRSA");
		R2Mail2.ALLOW_SELFSIGNED = settings.getBoolean("prefKeyAllowSelfSigned",
				false);
		R2Mail2.PGPMIME = settings.getBoolean("prefKeyPGPMime", false);
		R2Mail2.AUTOADD_KEYS = settings.getBoolean("prefKeyAutoAddKeys", false);
		// With the SD location on, the data directory is created if missing and its path plus "/"
		// becomes the prefix for stored files; with it off the prefix is empty.
		if (settings.getBoolean("prefKeyFileLocation", false)) {
			File sddatadir = new File(SD_DATA_DIR);
			if (!sddatadir.exists()) {
				sddatadir.mkdirs();
			}
			R2Mail2.FILE_STORE_PREFIX = SD_DATA_DIR + "/";
		} else
			R2Mail2.FILE_STORE_PREFIX = "";

		R2Mail2.TEMP_DIR = Util.getTempDir(this).getAbsolutePath() + "/tmp";
		if (settings.getBoolean("prefKeyTheme", false)) {
			R2Mail2.THEME_ID = R.style.R2Mail2Dark;
		} else
			R2Mail2.THEME_ID = R.style.R2Mail2Light;

		R2Mail2.SPLIT_COMPOSER = settings.getBoolean("prefKeySplitComposer",
				true);
		R2Mail2.HTML_VIEW = settings.getBoolean("prefKeyViewHTML", true);
		R2Mail2.FROM_TO = settings.getBoolean("prefKeyFromTo", false);

		R2Mail2.SMART_INBOX = settings.getBoolean("prefKeySmartInbox", false);

		R2Mail2.SMART_INBOX_OPEN = settings.getBoolean("prefKeySmartInboxOpen",
				false);

		// After the statics are refreshed, the account colour map is rebuilt and both mail
		// services are re-initialised, so they start from the new settings.
		R2Mail2.COLOR_MAP = Util.getAccountColorMap(this);
		PushMailService.init(this);
		MailService.init(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Each key routes to its own action; true is always returned, so every click counts as
		// handled.
		if (preference.getKey().equals("prefKeyChangeMasterPassword")) {
			PasswordDialog.changeMasterPassword(this);
		} else if (preference.getKey().equals("prefKeyCleanup")) {
			new CleanupTask().execute(this);
		} else if (preference.getKey().equals("prefKeyCleanContacts")) {
			// Runs at once with no confirmation, unlike clearing local mails, which first asks
			// through a dialog with a delete action.
			new ClearContactsTask().execute();
		} else if (preference.getKey().equals("prefKeyCleanLocalMails")) {
			new CustomDialog(Preferences.this,
					getString(R.string.preferences_local_clear_warning),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							new ClearLocalMailTask().execute();
						}

					}, getString(R.string.delete_action), null,
					getString(R.string.cancel));
		} else if (preference.getKey().equals("prefKeyBackupSettings")) {
			new BackupSettingsTask().execute(this);
		} else if (preference.getKey().equals("prefKeyRestoreSettings")) {
			// Only opens a file picker limited to xml; the parsing happens in the case 15 branch
			// of onActivityResult, which reads the path from the "filepath" extra.
			FileSelector.openFile(this, "xml", false);
		} else if (preference.getKey().equals("prefKeyMasterPassWipe")) {
			// The checkbox has already toggled when this listener runs, so an unchecked state
			// means the user tried to turn wipe off. It is ticked again and the master password is
			// requested; apart from onResume, only a RESULT_OK in case 8 of onActivityResult
			// clears it.
			if (!wipe.isChecked()) {
				wipe.setChecked(true);
				PasswordDialog.askMasterPassword(Preferences.this);
			}
		}
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// newValue is the state being switched to. Turning it on moves files from the internal
		// prefix "" to SD_DATA_DIR, and turning it off moves them back. The preference is saved
		// because true is returned, and set back in MoveDataTask if the move does not succeed.
		if (preference.getKey().equals("prefKeyFileLocation")) {
			String from = SD_DATA_DIR, to = "";
			if ((Boolean) newValue) {
				from = "";
				to = SD_DATA_DIR;
			}
			new MoveDataTask(from, to).execute();
		} else if (preference.getKey().equals("prefKeyAutoAddKeys")) {
			if ((Boolean) newValue) {
				new CustomDialog(Preferences.this,
						getString(R.string.preferences_autoaddkey_warning));
			}
		} else if (preference.getKey().equals("prefKeyPGPMime")) {
			// newValue covers only the preference being changed, so the other checkbox's current
			// state decides whether PGP/MIME and mixing would both be on.
			if ((Boolean) newValue && mixsmimepgp.isChecked()) {
				new CustomDialog(Preferences.this,
						getString(R.string.preferences_pgpmime_and_mix_warning));
			}
		} else if (preference.getKey().equals("prefKeyMixSMIMEandPGP")) {
			if ((Boolean) newValue && pgpmime.isChecked()) {
				new CustomDialog(Preferences.this,
						getString(R.string.preferences_pgpmime_and_mix_warning));
			}
		} else if (preference.getKey().equals("prefKeyEncStore")) {
			if ((Boolean) newValue) {
				new CustomDialog(Preferences.this,
						getString(R.string.preferences_enc_warning));
			}
		} else if (preference.getKey().equals("prefKeyLanguage")
				&& newValue != null) {
			Locale locale = new Locale((String) newValue);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getApplicationContext().getResources().updateConfiguration(config,
					null);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// extras stays null when no intent comes back, which case 15 checks before reading the
		// file path.
		Bundle extras = null;
		if (intent != null)
			extras = intent.getExtras();
		switch (requestCode) {
		// Decides the wipe checkbox from the result: RESULT_OK clears it, anything else leaves it
		// ticked again.
		case 8:
			if (resultCode == RESULT_OK) {
				this.wipe.setChecked(false);
			} else { // password input was cancelled. reset wipe
				this.wipe.setChecked(true);
			}
			break;
		case 9:
			if (resultCode == RESULT_OK) {
				new CustomDialog(Preferences.this,
						getString(R.string.preferences_password_changed));
			} else {
				new CustomDialog(Preferences.this,
						getString(R.string.preferences_error_change_master_password));
			}
			break;
		// Before the restore is offered, the chosen file is parsed once only to see whether it
		// holds account settings, which selects the warning text and the importAccounts flag.
		case 15:
			if (resultCode == RESULT_OK && extras != null) {
				final String filename = extras.getString("filepath");
				try {
					InputStream inputStream = new FileInputStream(filename);

					DocumentBuilderFactory docFactory = DocumentBuilderFactory
							.newInstance();
					// DOCTYPE declarations are refused, so documents with inline DTDs or external
					// entities fail to parse; parsers without this feature go on without it.
					try {
						docFactory.setFeature(
								"http://apache.org/xml/features/disallow-doctype-decl",
								true);
					} catch (ParserConfigurationException e) {
						// parser does not support this feature
					}
					DocumentBuilder docBuilder;
					docBuilder = docFactory.newDocumentBuilder();
					Document doc = docBuilder.parse(inputStream);
					Element root = doc.getDocumentElement();
					Node child = root.getFirstChild();
					boolean accountpresent = false;
					// Only direct children of the root are scanned, and the loop stops at the
					// first match. For example, <string name="x_accounttype"> makes accountpresent
					// true, and confirming then restores with importAccounts set, which deletes
					// the current accounts.
					while (child != null) {
						if (child.getNodeType() == Node.ELEMENT_NODE) {
							Element element = (Element) child;
							String type = element.getNodeName();
							String name = element.getAttribute("name");
							if (type.equals("string")
									&& name.endsWith("_accounttype")) {
								accountpresent = true;
								break;
							}
						}
						child = child.getNextSibling();
					}
					inputStream.close();
					if (accountpresent) {
						new CustomDialog(Preferences.this,
								getString(R.string.preferences_restore_account_warning),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										new RestoreSettingsTask(
												Preferences.this, filename,
												true).execute();
									}

								}, getString(R.string.ok), null,
								getString(R.string.cancel));
					} else {
						new CustomDialog(Preferences.this,
								getString(R.string.preferences_restore_warning),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										new RestoreSettingsTask(
												Preferences.this, filename,
												false).execute();
									}

								}, getString(R.string.ok), null,
								getString(R.string.cancel));
					}
				} catch (FileNotFoundException e) {
					this.log.e("Error reading backupfile: " + e.getMessage(),
							e.getStackTrace());
					new CustomDialog(Preferences.this, getResources()
							.getString(R.string.preferences_error_restore,
									e.getMessage()));
				} catch (ParserConfigurationException e) {
					this.log.e("Error reading backupfile: " + e.getMessage(),
							e.getStackTrace());
					new CustomDialog(Preferences.this, getResources()
							.getString(R.string.preferences_error_restore,
									e.getMessage()));
				} catch (SAXException e) {
					this.log.e("Error reading backupfile: " + e.getMessage(),
							e.getStackTrace());
					new CustomDialog(Preferences.this, getResources()
							.getString(R.string.preferences_error_restore,
									e.getMessage()));
				} catch (IOException e) {
					this.log.e("Error reading backupfile: " + e.getMessage(),
							e.getStackTrace());
					new CustomDialog(Preferences.this, getResources()
							.getString(R.string.preferences_error_restore,
									e.getMessage()));
				}
			}

		}
	}

	/**
	 * The result is passed to onPostExecute, where a non-null string would be shown as a cleanup
	 * error.
	 */
	private class CleanupTask extends AsyncTask<Context, Void, String> {
		private ProgressDialog progressDlg;

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the screen stays blocked until onPostExecute
			// dismisses it.
			progressDlg = ProgressDialog.show(Preferences.this, "", Preferences.this.getResources().getString(R.string.preferences_cleanup_progress), true, false, null);
		}

		/**
		 * Cleanup runs with the activity passed to execute as its Context.
		 */
		@Override
		protected String doInBackground(Context... params) {
			CleanupService.startCleanUp(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDlg.dismiss();
			if (result != null) {
				new CustomDialog(Preferences.this,
						getResources().getString(
								R.string.preferences_error_cleanup, result));
			}
		}
	}

	private class ClearContactsTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog progressDlg;

		@Override
		protected void onPreExecute() {
			progressDlg = ProgressDialog.show(Preferences.this, "", Preferences.this.getResources().getString(R.string.preferences_cleanup_progress), true, false, null);
		}

		/**
		 * Rebuilds the contact list from the certificate store: the contact table is cleared, then
		 * every address with an S/MIME certificate and every PGP address usable for encryption is
		 * added again.
		 */
		@Override
		protected String doInBackground(Void... params) {
			X509Database certDb = R2Mail2
					.getCertDb(getApplicationContext());
			MessageDatabase msgDb = R2Mail2.getMsgDb(getApplicationContext());
			msgDb.clearContactDB(false);
			for (String email : certDb.getEmailAddresses()) {
				msgDb.addContact(null, email, true);
			}
			for (String email : certDb.getPGPEmailAdressesForEncryption(false)) {
				msgDb.addContact(null, email, true);
			}
			// Both databases are closed on this thread once the rebuild is done.
			R2Mail2.closeCertDb(getApplicationContext());
			R2Mail2.closeMsgDb(getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDlg.dismiss();
		}
	}

	private class ClearLocalMailTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog progressDlg;

		@Override
		protected void onPreExecute() {
			progressDlg = ProgressDialog.show(Preferences.this, "", Preferences.this.getResources().getString(R.string.preferences_cleanup_progress), true, false, null);
		}

		/**
		 * Wipes the whole message database; the user confirmed this in the dialog shown from
		 * onPreferenceClick.
		 */
		@Override
		protected String doInBackground(Void... params) {
			MessageDatabase msgDb = R2Mail2.getMsgDb(getApplicationContext());
			msgDb.wipe();
			R2Mail2.closeMsgDb(getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDlg.dismiss();
		}
	}

	private class BackupSettingsTask extends AsyncTask<Context, Void, String[]> {
		private ProgressDialog progressDlg;

		@Override
		protected void onPreExecute() {
			progressDlg = ProgressDialog.show(Preferences.this, "", Preferences.this.getResources().getString(R.string.preferences_backup_progress), true, false, null);
		}

		/**
		 * Writes all backed-up settings to one XML file and returns {error message, file path}.
		 * The error slot is null on success, and the path is null if the failure happened before
		 * it was set.
		 */
		@Override
		protected String[] doInBackground(Context... context) {
			String errors = null, backupfilepath = null;
			try {
				// The name carries only the day, as R2Mail2_Backup_yyyy_MM_dd.xml, so two backups
				// on the same day use the same file name.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd");
				File backupFile = Util.getDownloadFile(BACKUP_PATH,
						"R2Mail2_Backup_" + dateFormat.format(new Date())
								+ ".xml");
				backupfilepath = backupFile.getAbsolutePath();
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context[0]);
				Map<String, ?> map = settings.getAll();
				Element el;

				DocumentBuilderFactory docFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder docBuilder;
				docBuilder = docFactory.newDocumentBuilder();
				Document doc = docBuilder.newDocument();
				// The root element is "map", and each section below starts with an XML comment;
				// restore skips comment nodes, so they only help human readers.
				Element baseelement = doc.createElement("map");
				doc.appendChild(baseelement);

				// general settings
				baseelement
						.appendChild(doc.createComment("General Settings"));

				appendSettings(doc, baseelement, map, BACKUP_PREFS_GENERAL);

				// security settings
				baseelement
						.appendChild(doc.createComment("Security Settings"));
				appendSettings(doc, baseelement, map, BACKUP_PREFS_SEC);

				// notification settings
				baseelement.appendChild(doc
						.createComment("Notification Settings"));
				appendSettings(doc, baseelement, map, BACKUP_PREFS_NOTIFY);

				// view settings
				baseelement.appendChild(doc.createComment("Display Settings"));
				appendSettings(doc, baseelement, map, BACKUP_PREFS_DISPLAY);

				// misc settings
				baseelement.appendChild(doc.createComment("Misc Settings"));
				appendSettings(doc, baseelement, map, BACKUP_PREFS_MISC);

				// key servers
				baseelement
						.appendChild(doc.createComment("Keyserver Settings"));
				// Each key server and each account contributes its own list of preference keys, so
				// settings stored under per-server or per-account keys are included.
				ArrayList<KeyServer> keyservers = KeyServer
						.getAllKeyServers(context[0], false);
				for (KeyServer ks : keyservers) {
					baseelement.appendChild(doc.createComment(ks.getName()));
					appendSettings(doc, baseelement, map, ks.getPreferencesArray());
				}

				// accounts
				baseelement.appendChild(doc.createComment("Account Settings"));
				// The raw "accounts" value is copied only if it is stored; unlike appendSettings,
				// there is no default to fall back to.
				if (map.get("accounts") != null) {
					el = doc.createElement("string");
					el.setAttribute("name", "accounts");
					el.appendChild(doc.createTextNode((String) map
							.get("accounts")));
					baseelement.appendChild(el);
				}
				Account[] accounts = Account.getAccounts(context[0], false);
				for (Account acc : accounts) {
					baseelement.appendChild(doc.createComment(acc
							.getAccountName()));
					appendSettings(doc, baseelement, map, acc
							.getPreferencesArray());
				}

				TransformerFactory factory = TransformerFactory.newInstance();
				Transformer transformer = factory.newTransformer();
				// Indented output; the added whitespace text nodes are ignored on restore because
				// only element nodes are read.
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");

				FileWriter sw = new FileWriter(backupFile);
				StreamResult result = new StreamResult(sw);
				DOMSource source = new DOMSource(doc);
				transformer.transform(source, result);
				sw.close();

			} catch (FileNotFoundException e) {
				log.e("Error writing backupfile: " + e.getMessage(), e.getStackTrace());
				errors = e.getMessage();
			} catch (IOException e) {
				log.e("Error writing backupfile: " + e.getMessage(), e.getStackTrace());
				errors = e.getMessage();
			} catch (ParserConfigurationException e) {
				log.e("Error writing backupfile: " + e.getMessage(), e.getStackTrace());
				errors = e.getMessage();
			} catch (TransformerException e) {
				log.e("Error writing backupfile: " + e.getMessage(), e.getStackTrace());
				errors = e.getMessage();
			}
			return new String[]{errors, backupfilepath}; 
		}

		@Override
		protected void onPostExecute(String[] result) {
			progressDlg.dismiss();
			// A non-null error is shown in a dialog; otherwise a toast shows where the file was
			// written.
			if (result[0] != null) {
				new CustomDialog(Preferences.this, getResources().getString(
						R.string.preferences_error_backup, result[0]));
			} else {
				Toast.makeText(Preferences.this, getString(R.string.preferences_backup_success, result[1]), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Appends one element per key in settingsArray, using the stored value or else the entry from
	 * defaults. Keys with neither are skipped, and so are values that are neither String nor
	 * Boolean, such as ints or sets.
	 */
	private void appendSettings(Document doc, Element baseelement,
			Map<String, ?> map, String[] settingsArray) {
		Element el;
		Object value;
		for (String key : settingsArray) {
			value = map.get(key);
			if (value == null) {
				value = defaults.get(key);
			}
			if (value != null) {
				// Strings carry their value as text, e.g. an unset validity key gives <string
				// name="prefKeyMasterPassValidity">5</string>; booleans use a value attribute, as
				// <boolean name="prefKeyDebug" value="false"/>.
				if (value instanceof String) {
					el = doc.createElement("string");
					el.setAttribute("name", key);
					el.appendChild(doc.createTextNode((String) value));
					baseelement.appendChild(el);
				} else if (value instanceof Boolean) {
					el = doc.createElement("boolean");
					el.setAttribute("name", key);
					el.setAttribute("value", value.toString());
					baseelement.appendChild(el);
				}
			}
		}

	}

	/**
	 * Writes every string and boolean entry from a backup file into the default SharedPreferences.
	 * When importAccounts is set, all existing accounts and local mail are removed first.
	 */
	private class RestoreSettingsTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog progressDlg;
		private Context context;
		private String filepath;
		private boolean importAccounts;

		public RestoreSettingsTask(Context context, String filepath,
				boolean importAccounts) {
			this.context = context;
			this.filepath = filepath;
			this.importAccounts = importAccounts;
		}

		@Override
		protected void onPreExecute() {
			progressDlg = ProgressDialog.show(Preferences.this, "", Preferences.this.getResources().getString(R.string.preferences_restore_progress), true, false, null);
		}

		@Override
		protected String doInBackground(Void... v) {
			String errors = null;
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			try {
				InputStream inputStream = new FileInputStream(filepath);

				DocumentBuilderFactory docFactory = DocumentBuilderFactory
						.newInstance();
				try {
					docFactory.setFeature(
							"http://apache.org/xml/features/disallow-doctype-decl",
							true);
				} catch (ParserConfigurationException e) {
					// parser does not support this feature
				}
				DocumentBuilder docBuilder;
				docBuilder = docFactory.newDocumentBuilder();
				// Parsing happens before any accounts are deleted, so a file that fails to parse
				// leaves existing accounts and mail untouched.
				Document doc = docBuilder.parse(inputStream);
				Element root = doc.getDocumentElement();
				Node child = root.getFirstChild();
				if (importAccounts) {
					Account[] accounts = Account.getAccounts(context, false);
					for (Account acc : accounts) {
						acc.delete();
					}
					MessageDatabase msgDb = R2Mail2
							.getMsgDb(getApplicationContext());
					msgDb.wipe();
					R2Mail2.closeMsgDb(getApplicationContext());
					// Dropping "noaccount" together with the deleted accounts means that flag is
					// not kept from before the restore; it stays unset unless the backup file
					// itself writes it.
					editor.remove("noaccount");
				}
				// Tag names match case-insensitively, and any entry in the file is restored
				// whether or not it belongs to one of the backup key lists.
				while (child != null) {
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) child;
						String type = element.getNodeName();
						String name = element.getAttribute("name");
						if (type.equalsIgnoreCase("string")) {
							String value = element.getTextContent();
							// Text content is preferred and the value attribute is the fallback;
							// if both are empty the entry is skipped, so the existing value for
							// that key stays.
							if (value.length() == 0)
								value = element.getAttribute("value");
							if (value.length() > 0) {
								editor.putString(name, value);
							}
						} else if (type.equalsIgnoreCase("boolean")) {
							// Only "true" in any letter case gives true; any other value, e.g.
							// "yes", restores false.
							editor.putBoolean(name, element.getAttribute(
									"value").equalsIgnoreCase("true"));
						}
					}
					child = child.getNextSibling();
				}
				// All entries are committed together at the end, so an exception while reading
				// leaves no partial settings written. R2Mail2's statics pick up the new values the
				// next time setPres runs, on onPause.
				editor.commit();
			} catch (FileNotFoundException e) {
				log.e("Error reading backupfile: " + e.getMessage(), e.getStackTrace());
				errors = e.getMessage();
			} catch (SAXException e) {
				log.e("Error reading backupfile: " + e.getMessage(), e.getStackTrace());
				errors = e.getMessage();
			} catch (IOException e) {
				log.e("Error reading backupfile: " + e.getMessage(), e.getStackTrace());
				errors = e.getMessage();
			} catch (ParserConfigurationException e) {
				log.e("Error reading backupfile: " + e.getMessage(), e.getStackTrace());
				errors = e.getMessage();
			}
			return errors;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDlg.dismiss();
			if (result != null) {
				new CustomDialog(Preferences.this, getResources().getString(
						R.string.preferences_error_restore, result));
			}
		}
	}

	/**
	 * Moves data files between two storage prefixes, where "" is the internal location and
	 * SD_DATA_DIR the SD one. Failures come back as a message string, and success as null.
	 */
	private class MoveDataTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog progressDlg;
		private String from, to;

		MoveDataTask(String from, String to) {
			this.from = from;
			this.to = to;
		}

		@Override
		protected void onPreExecute() {
			progressDlg = ProgressDialog.show(Preferences.this, "", Preferences.this.getResources().getString(
					R.string.preferences_moving_files_progress), true, false, null);
		}

		@Override
		protected String doInBackground(Void... v) {
			MessageDatabase db = R2Mail2.getMsgDb(getApplicationContext());
			// Without an SD card nothing is moved, and the returned message triggers the same
			// rollback as a failed move.
			if (Util.isSDCardPresent()) {
				try {
					db.moveDataFiles(from, to);
				} catch (FileNotFoundException e) {
					log.e("Error moving datafiles from " + from + " to " + to
							+ ": " + e.getMessage(), e.getStackTrace());
					return e.getMessage();
				} catch (IOException e) {
					log.e("Error moving datafiles from " + from + " to " + to
							+ ": " + e.getMessage(), e.getStackTrace());
					return e.getMessage();
				}
				R2Mail2.closeMsgDb(getApplicationContext());
			} else {
				return getString(R.string.sd_card_no_accessible);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDlg.dismiss();
			// Puts the checkbox back to the state before the change: from is non-empty only when
			// moving off the SD card. Turning the SD location on moves from "" and so unchecks it
			// again. setChecked saves the value without calling onPreferenceChange, so no reverse
			// move starts.
			if (result != null) {
				((CheckBoxPreference) Preferences.this
						.findPreference("prefKeyFileLocation")).setChecked(from
						.length() > 0);
				new CustomDialog(Preferences.this, getResources().getString(
						R.string.preferences_error_moving_files, from, to,
						result));
			}
		}
	}

}
