package at.brirono.android.r2mail2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.Configuration;

import at.brirono.android.r2mail2.provider.MBoxFileManager;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.service.PushMailService;
import at.brirono.android.r2mail2.service.WakeLockHelper;
import at.brirono.javamailext.SMIMECommandMap;
import at.brirono.android.r2mail2.worker.CleanupWorker;
import at.brirono.android.r2mail2.worker.DeleteTempWorker;


import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: holds the settings mirrored into static fields (the preference screens write
 * them on change, the start reads them from the stored settings) and the app-wide state.
 */
// crash reports go only to ACRACrashReporter (no form, no ACRA mail), see onCreate
@ReportsCrashes(formKey = "")
public class R2Mail2 extends Application implements Configuration.Provider {

	private static Context appContext = null;
	private static final AtomicInteger uid = new AtomicInteger(0);
	private static final AtomicInteger tempLocks = new AtomicInteger(0);

	/** demo mode until the licence check says otherwise */
	public static boolean DEMO = true;
	public static boolean DEMO_INFO_SHOWN = false;
	public static int DEMO_COUNT = 0;
	public static int LIC_CHECK_RESULT = 0;

	public static boolean DEBUG = false;
	public static boolean START_ON_BOOT = false;
	public static boolean BG_SYNC = true;
	public static int MASTER_PASS_VALITIDY = 5;
	public static String RSA_PUB_KEY = null;
	public static String RSA_PRIV_KEY = null;
	public static String AES_KEY = null;
	public static String IV = null;
	public static String SALT = null;

	public static boolean MIX_SMIME_PGP = false;
	public static String SMIMEvsPGP = "SMIME_PGP";
	public static String ENC_ALG = "AES256_CBC";
	public static String DIGEST = "SHA256withRSA";
	public static boolean ALLOW_SELFSIGNED = false;
	public static boolean PGPMIME = true;
	public static boolean AUTOADD_KEYS = false;
	public static boolean AUTOADD_KEYS_DIALOG = true;
	public static boolean ENABLE_WEAK_CIPHERS = false;
	public static boolean PROTECTED_HEADERS_ENABLED = false;
	public static boolean PROTECTED_HEADERS_REPLACE_IN_DB = true;
	public static boolean REENTER_WRONG_PASS = true;

	public static String FILE_STORE_PREFIX = "";
	public static String TEMP_DIR = null;
	/** account id to account colour, from Util.getAccountColorMap */
	public static Map<String, Integer> COLOR_MAP = new HashMap<String, Integer>();
	public static int THEME_ID = R.style.R2Mail2;
	public static int THEME_ID_DIALOG = androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog;
	public static int MAINCOLOR = 0xFF1B6FB3;
	public static boolean USE_NAV_DRAWER = false;
	public static boolean HTML_VIEW = true;
	public static boolean FROM_TO = false;
	public static boolean SPLIT_COMPOSER = true;
	public static boolean SMART_INBOX = false;
	public static boolean SMART_INBOX_OPEN = false;
	public static DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	public static DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");

	public static boolean OPEN_ATT_AS_FILE = false;
	public static boolean MARKS_AS_READ_ON_OPEN = true;
	public static boolean ALLOW_SCREENSHOTS = false;
	public static boolean FORCE_BASE64_ENCODING = false;

	/** names of the key store files that exist */
	public static List<String> keyStores = Collections.synchronizedList(new ArrayList<String>());
	/** mail stores that the cleanup must not touch now */
	public static Set<String> blockedStores = Collections.synchronizedSet(new HashSet<String>());
	/** database ids of the attachments being downloaded */
	public static Set<Integer> downloadingAttachments = Collections.synchronizedSet(new HashSet<Integer>());
	/** the sync threads of the mail service and the push service, by account */
	public static final Map<String, MailService.MailThreadHandler> mailThreadHandlers = new HashMap<String, MailService.MailThreadHandler>();
	public static final Map<String, PushMailService.PushMailThreadHandler> pushmailThreadHandlers = new HashMap<String, PushMailService.PushMailThreadHandler>();
	public static WakeLockHelper wlh = null;
	/** the stored accounts by id, loaded at start; the account screens put the accounts they save */
	public static Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();

	@Override
	public void onCreate() {
		super.onCreate();
		// This is set first, because getAppContext, getMBoxFileManager and Util's app key lookup
		// rely on it, and the later steps here may reach them.
		appContext = getApplicationContext();
		// ACRA is set up before the remaining steps, so a crash in them is reported.
		ACRA.init(this);
		ACRA.getErrorReporter().setReportSender(new ACRACrashReporter(this));
		// Bouncy Castle's mail handlers for signed and encrypted parts need AWT: ours replace them
		SMIMECommandMap.install();
		wlh = new WakeLockHelper(this);
		loadSettings(this);
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
		// The public master key and the app key, IV and salt are read here, not in loadSettings.
		// RSA_PRIV_KEY stays null at start.
		RSA_PUB_KEY = s.getString("rsaPublic", null);
		AES_KEY = s.getString("preKeyAES", null);
		IV = s.getString("preKeyIV", null);
		SALT = s.getString("preKeySALT", null);
		// This is the same path Util.getTempDirPath builds while TEMP_DIR is still null, so temp
		// files made earlier are in the same place.
		TEMP_DIR = Util.getTempDir(this).getAbsolutePath() + "/tmp";
		// The contains check keeps keyStores free of a duplicate entry.
		if (getFileStreamPath("private.bks").exists() && !keyStores.contains("private.bks"))
			keyStores.add("private.bks");
		updateAccounts(this);
		// housekeeping: the nightly cleanup (KEEP: an already scheduled one stays) and the temp
		// files a previous run left behind
		CleanupWorker.init(this, false);
		DeleteTempWorker.deleteTemp(this);
	}

	/** copies the stored settings, or their defaults, into the static fields */
	public static void loadSettings(Context context) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		DEBUG = s.getBoolean("prefKeyDebug", DefaultSettings.getBoolean("prefKeyDebug"));
		START_ON_BOOT = s.getBoolean("prefKeyStartOnBoot", DefaultSettings.getBoolean("prefKeyStartOnBoot"));
		// The preference is stored as a string. A value that isn't a whole number throws
		// NumberFormatException out of loadSettings, and so out of onCreate.
		MASTER_PASS_VALITIDY = Integer.valueOf(s.getString("prefKeyMasterPassValidity",
				DefaultSettings.getString("prefKeyMasterPassValidity")));
		MIX_SMIME_PGP = s.getBoolean("prefKeyMixSMIMEandPGP", DefaultSettings.getBoolean("prefKeyMixSMIMEandPGP"));
		SMIMEvsPGP = s.getString("prefKeySMIMEvsPGP", DefaultSettings.getString("prefKeySMIMEvsPGP"));
		ENC_ALG = s.getString("prefKeyEncAlg", DefaultSettings.getString("prefKeyEncAlg"));
		DIGEST = s.getString("prefKeyDigest", DefaultSettings.getString("prefKeyDigest"));
		ALLOW_SELFSIGNED = s.getBoolean("prefKeyAllowSelfSigned", DefaultSettings.getBoolean("prefKeyAllowSelfSigned"));
		PGPMIME = s.getBoolean("prefKeyPGPMime", DefaultSettings.getBoolean("prefKeyPGPMime"));
		AUTOADD_KEYS = s.getBoolean("prefKeyAutoAddKeys", DefaultSettings.getBoolean("prefKeyAutoAddKeys"));
		AUTOADD_KEYS_DIALOG = s.getBoolean("prefKeyAutoAddKeysDialog", DefaultSettings.getBoolean("prefKeyAutoAddKeysDialog"));
		ENABLE_WEAK_CIPHERS = s.getBoolean("prefKeyEnableWeakCipher", DefaultSettings.getBoolean("prefKeyEnableWeakCipher"));
		PROTECTED_HEADERS_ENABLED = s.getBoolean("prefKeyProtectedHeadersEnable",
				DefaultSettings.getBoolean("prefKeyProtectedHeadersEnable"));
		PROTECTED_HEADERS_REPLACE_IN_DB = s.getBoolean("prefKeyProtectedHeadersReplaceHeadersDB",
				DefaultSettings.getBoolean("prefKeyProtectedHeadersReplaceHeadersDB"));
		// true picks the dark theme.
		THEME_ID = s.getBoolean("prefKeyTheme", DefaultSettings.getBoolean("prefKeyTheme"))
				? R.style.R2Mail2Dark : R.style.R2Mail2;
		USE_NAV_DRAWER = s.getBoolean("prefKeyUseNavDrawer", DefaultSettings.getBoolean("prefKeyUseNavDrawer"));
		HTML_VIEW = s.getBoolean("prefKeyViewHTML", DefaultSettings.getBoolean("prefKeyViewHTML"));
		SMART_INBOX = s.getBoolean("prefKeySmartInbox", DefaultSettings.getBoolean("prefKeySmartInbox"));
		SMART_INBOX_OPEN = s.getBoolean("prefKeySmartInboxOpen", DefaultSettings.getBoolean("prefKeySmartInboxOpen"));
		// Without a stored format, the device's own formats are used, so its 12/24 hour setting
		// applies. The literal default in getString is never reached behind the contains check.
		TIME_FORMAT = s.contains("prefKeyTimeFormat") ? new SimpleDateFormat(s.getString("prefKeyTimeFormat", "HH:mm"))
				: android.text.format.DateFormat.getTimeFormat(context);
		DATE_FORMAT = s.contains("prefKeyDateFormat") ? new SimpleDateFormat(s.getString("prefKeyDateFormat", "MM/dd/yyyy"))
				: android.text.format.DateFormat.getDateFormat(context);
		OPEN_ATT_AS_FILE = s.getBoolean("prefKeyPrevOpenAttAsFile", DefaultSettings.getBoolean("prefKeyPrevOpenAttAsFile"));
		MARKS_AS_READ_ON_OPEN = s.getBoolean("prefKeyMarkAsReadOnOpen", DefaultSettings.getBoolean("prefKeyMarkAsReadOnOpen"));
		ALLOW_SCREENSHOTS = s.getBoolean("prefKeyAllowScreenshots", DefaultSettings.getBoolean("prefKeyAllowScreenshots"));
		FORCE_BASE64_ENCODING = s.getBoolean("prefKeyForceBase64Encoding",
				DefaultSettings.getBoolean("prefKeyForceBase64Encoding"));
	}

	/** reloads accounts from the stored settings: new and changed accounts in, deleted ones out */
	public static void updateAccounts(Context context) {
		Map<String, Account> stored = Account.getAccountsMap(context);
		// The map is updated in place, not replaced, so code holding it sees the change. retainAll
		// removes only the deleted ids, so accounts that are still stored never disappear from the
		// map.
		accounts.keySet().retainAll(stored.keySet());
		accounts.putAll(stored);
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * WorkManager (worker/*) initialises itself on its first use with this configuration: the
	 * manifest carries no androidx.startup InitializationProvider (aapt merges no library
	 * manifests, and Robolectric installs no content providers).
	 */
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}

	/** a number that differs on each call, for unique message ids */
	public static int getUid() {
		// The counter starts at 1 after each process start and wraps to negative after
		// Integer.MAX_VALUE calls.
		return uid.incrementAndGet();
	}

	/** held while a screen or task works with files in the temp dirs; the temp cleanup skips then */
	public void getTempLock() {
		// Each call needs exactly one releaseTempLock, best in a finally; the count isn't clamped
		// at zero.
		tempLocks.incrementAndGet();
	}

	public void releaseTempLock() {
		tempLocks.decrementAndGet();
	}

	public static boolean isTempLocked() {
		return tempLocks.get() > 0;
	}

	/** the shared message database; users counts the getMsgDb calls not yet closed */
	private static MessageDatabase msgDb = null;
	private static int msgDbUsers = 0;
	private static MBoxFileManager mboxFileManager = null;

	/** every call is paired with one closeMsgDb call when the caller is done with it */
	public static MessageDatabase getMsgDb(Context context) {
		// This uses the same R2Mail2.class lock as closeMsgDb, so a close can't run between
		// counting a user and handing out the database.
		synchronized (R2Mail2.class) {
			msgDbUsers++;
			msgDb = MessageDatabase.getInstance(context);
			return msgDb;
		}
	}

	public static void closeMsgDb(Context context) {
		// The context is not used.
		closeMsgDb();
	}

	/** the connection is closed when the last user is done; the next use opens it again */
	public static void closeMsgDb() {
		synchronized (R2Mail2.class) {
			// The count never goes below zero, so an extra close leaves it at 0.
			if (msgDbUsers > 0) {
				msgDbUsers--;
			}
			if (msgDbUsers == 0 && msgDb != null) {
				msgDb.close();
			}
		}
	}

	/** one instance for the app, because it keeps track of the store files being written */
	public static synchronized MBoxFileManager getMBoxFileManager() {
		// The manager is created lazily under the class lock. It needs appContext, so it gets a
		// working context only after onCreate.
		if (mboxFileManager == null) {
			mboxFileManager = new MBoxFileManager(appContext);
		}
		return mboxFileManager;
	}

	private static X509Database certDb = null;
	private static int certDbUsers = 0;

	/** every call is paired with one closeCertDb call when the caller is done with it */
	public static X509Database getCertDb(Context context) {
		synchronized (R2Mail2.class) {
			certDbUsers++;
			// This uses the same class lock as closeCertDb, so counting and handing out happen
			// together.
			certDb = X509Database.getInstance(context);
			return certDb;
		}
	}

	public static void closeCertDb(Context context) {
		// The context is not used.
		closeCertDb();
	}

	/** the connection is closed when the last user is done; the next use opens it again */
	public static void closeCertDb() {
		synchronized (R2Mail2.class) {
			if (certDbUsers > 0) {
				certDbUsers--;
			}
			if (certDbUsers == 0 && certDb != null) {
				certDb.close();
			}
		}
	}

	public static void updateColorMap(Context context) {
		// The map is replaced, not changed, so readers keep the map they already hold.
		COLOR_MAP = Util.getAccountColorMap(context);
	}
}
