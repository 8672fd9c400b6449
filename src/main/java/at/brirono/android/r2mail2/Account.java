/*
 * Keeps each mail account's settings in the app's default SharedPreferences. Every value sits
 * under a key made of the account ID, an underscore and a setting name, and one master entry lists
 * the accounts as pipe-joined "id_type_email" records. The context-taking constructors bind the
 * shared static preferences and editor, and load() then copies the stored values into fields.
 * Setters change a field and stage the new value in that single static editor; the value reaches
 * storage when save() or a self-committing setter calls commit(). Static helpers parse the master
 * entry to list, look up, reorder or pick a default account without holding an instance.
 */
package at.brirono.android.r2mail2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Each instance is an in-memory copy of one account's settings, and getters return only that copy.
 * A value another instance changes is not seen here until it has been committed and reload() has
 * run. Static helpers and constructors both reassign the static settings field, so instance reads
 * use whichever default preferences were fetched most recently.
 */
public class Account {
    /**
     * These are static and shared; the constructors create the editor once for the preferences and
     * then reuse it. All Account instances therefore share one editor, and a commit from any one
     * instance writes every change staged through it.
     */
    private static SharedPreferences settings = null;
    private static SharedPreferences.Editor editor = null;
    /** the preferences that editor was created from */
    private static SharedPreferences editorSettings = null;

    /**
     * Single shared logger; every password encryption and decryption failure in this class is
     * reported through it and then swallowed.
     */
    private static FileLogger log = FileLogger.getInstance();

    /**
     * Key of the master account list. It holds records such as "u1_IMAP_a@b|u2_POP_c@d". The order
     * of records in this string is the order used by getAllIds and getAccountNames, and it is
     * changed by moveAccount.
     */
    public static final String PREFS_KEY_ALLACCOUNTS = "accounts";
    /**
     * Holds exactly one account ID. It is written by setAsDefaultAccount and compared by both
     * isDefaultAccount variants with a plain equals.
     */
    public static final String PREFS_KEY_DEFAULT_ACCOUNT = "defaultAccount";
    public static final String PREFS_KEY_NOACCOUNT = "noaccount";

    /**
     * Type names are stored verbatim under the account-type key and in the middle field of each
     * master-list record. getAccountNames compares them with equals, so the exact case matters.
     */
    public static class AccountType {
        public static final String IMAP = "IMAP";
        public static final String POP = "POP";
        public static final String LOCAL = "LOCAL";
        public static final String EXCHANGE = "EXCHANGE";
    }

    /* preferences key of the account */
    private static final String ACCOUNT_TYPE = "accounttype";
    /**
     * Each key suffix here is appended to the account ID and an underscore to form the real
     * preference key. For ID "u1", ACCOUNT_NAME gives "u1_accountname". Because load() reads by
     * the exact string, changing a suffix makes values already stored under the old key
     * unreachable.
     */
    private static final String ACCOUNT_NAME = "accountname";
    private static final String ACCOUNT_EMAIL = "accountemail";
    private static final String ACCOUNT_REPLAY_TO_EMAIL = "accountreplytoemail";
    private static final String DISPLAYNAME = "displayname";
    private static final String COLOR = "color";
    private static final String IN_HOST = "inhost";
    /**
     * Password keys hold the string returned by Util.encryptPassword. load() passes it back
     * through Util.decryptPassword, and it is never decoded anywhere else in this class.
     */
    public static final String IN_PASSWORD = "inpassword";
    private static final String IN_PORT = "inport";
    private static final String IN_SECURITY = "insecurity";
    private static final String IN_AUTH = "inauthentication";
    private static final String IN_FOLDER = "infolder";
    private static final String IN_USERNAME = "inusername";
    private static final String OUT_HOST = "outhost";
    public static final String OUT_PASSWORD = "outpassword";
    private static final String OUT_PORT = "outport";
    private static final String OUT_SECURITY = "outsecurity";
    private static final String OUT_AUTH = "outauthentication";
    private static final String OUT_USERNAME = "outusername";
    /**
     * Keys declared without static, like this one, can be used only from instance code such as
     * load(), the setters and the two key arrays. The static helpers therefore reach only the
     * static keys.
     */
    private final String SIGNATURE = "signature";
    private final String HTML_SIGNATURE = "htmlsignature_file";
    private final String ALWAYS_SIGN = "alwayssign";
    private final String ALWAYS_ENC = "alwaysenc";
    private final String LIMIT_CRYPTO_METHOD = "limitcryptomethod";
    public static final String PGP_SIGNER_ID = "pgpsignerid";
    public static final String SMIME_SIGNER_ID = "smimesignerid";
    public static final String SSL_CLIENT_ID = "sslclientcertid";
    public static final String SSL_CLIENT_PASS = "sslclientcertpass";
    private static final String FOLDER_DRAFT = "folderdrafts";
    private static final String FOLDER_SENT = "foldersent";
    private static final String FOLDER_TRASH = "foldertrash";
    /**
     * These two flags are stored only when false. The setters remove the key for true, and load()
     * falls back to true when the key is absent.
     */
    private static final String FOLDER_EX_DRAFT_ISDEFAULT = "folderExDraftIsDefault";
    private static final String FOLDER_EX_SENT_ISDEFAULT = "folderExSentIsDefault";
    private final String FOLDER_SEPERATOR = "fodlerseperatorstring";
    private static final String STORE_SENT_MAILS = "storeSentMails";
    /**
     * Each cipher list is stored as a single comma-joined string and split back on commas in
     * load(). For example, "A,B" becomes the array {"A","B"}.
     */
    private final String SSL_CHIPHERS_ENABLED_IN = "sslEnabledCihpersIn";
    private final String SSL_CHIPHERS_ENABLED_OUT = "sslEnabledCihpersOut";
    private final String SSL_TRUST_CERT_IN = "sslTrustedCertIn";
    private final String SSL_TRUST_CERT_OUT = "sslTrustedCertOut";
    /**
     * Stored pipe-joined by saveArray. Each alias entry is either a bare address or
     * "name*address", as written by addAlias.
     */
    private final String ALIASES = "aliases";
    private final String SUBSCRIBTION = "subscribtion";
    private final String SUBSCRIBTION_ALL = "subscribtionall";
    private final String FAVORITESFOLDER = "fav_folder";
    private final String PUSHMAILFOLDER = "push_folder";
    private final String SUBSFOLDER = "subs_folder";
    private final String SMARTINBOXFOLDER = "smartinbox_folder";
    /**
     * Holds a colour string. getLEDColor parses it only when it starts with "#" and otherwise
     * falls back to an app-wide preference.
     */
    private final String LED_RGB = "led_rgb";
    private final String EHLO_HOSTNAME = "ehlohostname";
    private final String FORCE_IPVX = "forceipvx";
    private final String AUTOBCC = "autobccemail";
    private final String IMAP_ROOT = "imaproot";
    private final String QUOTATION_CHAR = "quotechar";
    private final String PREFIX_REPLY = "prefixReply";
    private final String PREFIX_FORWARD = "prefixForward";
    public final static String ALLOW_WHILE_IDLE = "allowwhileidle";
    public final static String EXACT_ALARMS = "useexactalarms";
    /**
     * Unlike the other keys, this one is read in load() and written in setNextMailboxCheck without
     * the account ID prefix. One stored value is therefore shared by every account object.
     */
    public final static String NEXT_MAILBOX_CHECK = "nextmailboxcheck";
    public final static String QRESYNC_DISABLED = "qresyncdisabled";
    private final String OAUTH_STATE = "oauthState";
    private final String OAUTH_ACCESS_TOKEN = "oauthAccessToken";
    private final String OAUTH_CLIENT_SECRET = "oauthClientSecret";

    /**
     * The numeric settings from here on are stored as strings: the setters write "" + n, and
     * load() parses them with Integer.valueOf. A stored non-numeric text therefore makes load()
     * throw NumberFormatException.
     */
    public final static String MAX_MSG_DOWNLOAD_NR = "maxmsgdownload";
    public final static String MAX_MSG_DOWNLOAD_SIZE = "maxdownloadsize";
    public final static String PEEK_REFRESH_INTERVALL = "refreshintervallpeak";
    public final static String OFF_PEEK_REFRESH_INTERVALL = "refreshintervalloffpeak";
    public final static String PEAK_START = "peektimestart";
    public final static String PEAK_END = "peektimeend";
    /**
     * Peak days are stored as a semicolon-separated list of integers, such as "1;3;5". When the
     * key is absent, load() falls back to all seven, "1;2;3;4;5;6;7".
     */
    public final static String PEAK_DAYS = "peektimedays";
    public final static String SYNC_FOLDER_INTERVAL = "syncfolderintervall";
    public final static String DAYS_TO_STORE_EMAILS = "daytostoreemails";
    public final static String PUSH_MAIL = "pushmail";
    public final static String PUSH_MAIL_RESTART = "pushmailrestart";
    public final static String EXPUNGE = "expunge";
    public final static String DOWNLOAD_POP3 = "downloadpop3";
    public final static String SEND_MAIL_FOREGROUND = "sendmailforeground";

    /* config to prefernce mapping */
    private final String[] BACKUP_SETTINGS = { ACCOUNT_TYPE, ACCOUNT_NAME, ACCOUNT_EMAIL, ACCOUNT_REPLAY_TO_EMAIL, DISPLAYNAME, COLOR, IN_HOST, IN_PORT,
            IN_USERNAME, IN_SECURITY, IN_AUTH, IN_FOLDER, OUT_HOST, OUT_PORT, OUT_USERNAME, OUT_SECURITY, OUT_AUTH, FOLDER_DRAFT, FOLDER_SENT, FOLDER_TRASH,
            FOLDER_EX_DRAFT_ISDEFAULT, FOLDER_EX_SENT_ISDEFAULT, STORE_SENT_MAILS, MAX_MSG_DOWNLOAD_NR, MAX_MSG_DOWNLOAD_SIZE, PEEK_REFRESH_INTERVALL,
            OFF_PEEK_REFRESH_INTERVALL, PEAK_START, PEAK_END, PEAK_DAYS, DAYS_TO_STORE_EMAILS, SIGNATURE, ALWAYS_SIGN, ALWAYS_ENC, SSL_CHIPHERS_ENABLED_IN,
            SSL_CHIPHERS_ENABLED_OUT, SSL_TRUST_CERT_IN, SSL_TRUST_CERT_OUT, PUSH_MAIL_RESTART, FOLDER_SEPERATOR, ALIASES, SUBSCRIBTION, SUBSCRIBTION_ALL,
            FAVORITESFOLDER, PUSHMAILFOLDER, SUBSFOLDER, SMARTINBOXFOLDER, LED_RGB, EHLO_HOSTNAME, FORCE_IPVX, AUTOBCC, IMAP_ROOT, SYNC_FOLDER_INTERVAL,
            DOWNLOAD_POP3, PUSH_MAIL, EXPUNGE, SEND_MAIL_FOREGROUND, QRESYNC_DISABLED, EXACT_ALARMS, ALLOW_WHILE_IDLE, QUOTATION_CHAR, HTML_SIGNATURE,
            PREFIX_REPLY, PREFIX_FORWARD, LIMIT_CRYPTO_METHOD, OAUTH_STATE, OAUTH_ACCESS_TOKEN, OAUTH_CLIENT_SECRET };

    /**
     * Keys left out of getPreferencesArray: the two passwords, the client certificate ID and
     * password, both signer IDs and the next-check time. delete() removes the prefixed keys of
     * both arrays, so a key that is in neither array stays stored after an account is deleted.
     */
    private final String[] NOT_BACKUP_SETTINGS = { IN_PASSWORD, OUT_PASSWORD, SSL_CLIENT_ID, SSL_CLIENT_PASS, SMIME_SIGNER_ID, PGP_SIGNER_ID,
    NEXT_MAILBOX_CHECK};

    private String accountType = null;
    private String accountName = null;
    private String accountEmail = null;
    private String accountId = null;
    private String displayName = null;
    /**
     * Cached copy of the master list string. load() refreshes it, and the new-account constructor
     * extends it before staging it back.
     */
    private String accounts = null;
    /**
     * load() uses -1 as the default colour, which is the same int as 0xFFFFFFFF, so both mean
     * opaque white.
     */
    private int color = 0xFFFFFFFF;
    private String inHost = null;
    private String inPort = null;
    private String inUsername = null;
    private String inPassword = null;
    private String inSecurity = null;
    private String inAuthentication = null;
    private String inFolder = null;
    private String outHost = null;
    private String outPort = null;
    private String outUsername = null;
    private String outPassword = null;
    private String outSecurity = null;
    private String outAuthentication = null;
    private String signature = null;
    private String html_signature = null;
    private ArrayList<String> aliases = new ArrayList<String>();
    private ArrayList<String> subscribtion = new ArrayList<String>();
    private ArrayList<String> favfolder = new ArrayList<String>();
    private ArrayList<String> pushfolder = new ArrayList<String>();
    private ArrayList<String> subsfolder = new ArrayList<String>();
    private ArrayList<String> smartinboxfolder = new ArrayList<String>();
    private String led_rgb = null;
    private boolean alwaysSign = false;
    private boolean alwaysEnc = false;
    /**
     * A signer or certificate ID of -1 means none is chosen. The matching setters remove the
     * stored key for that value instead of writing -1.
     */
    private int smime_signer_id = -1;
    private int pgp_signer_id = -1;
    /**
     * -1 means no forced IP version. setForceIPvX removes the key for that value, and load() falls
     * back to -1.
     */
    private int forceipvx = -1;
    private String autoBccEmail = null;
    private String limitCryptoMethod = null;
    private int sslClientCertID = -1;
    private String sslClientCertPass = null;
    private String[] sslEnabledCiphersIn = null;
    private String[] sslEnabledCiphersOut = null;
    private String sslTrustedCertIn = null;
    private String sslTrustedCertOut = null;
    private String accountReplyToEmail = null;
    private String folderDrafts = null;
    private String folderSent = null;
    private String folderTrash = null;
    private boolean folderExDraftIsDefault = true;
    private boolean folderExSentIsDefault = true;
    private String fodlerSeperatorString = null;
    private boolean storeSentMails = true;
    private String ehloHostname = null;
    private String imapRoot = null;
    private int maxMessageToDownload = 25;
    /**
     * This initial value only applies to objects not filled by load(). When the key is absent,
     * load() sets -1 instead.
     */
    private int maxDownloadSize = 1;
    /**
     * Refresh intervals are minutes, as nextMailboxCheckDelay adds them with Calendar.MINUTE. A
     * value of 0 means there is no interval for that part of the day.
     */
    private int refreshIntervalPeak = 0;
    private int refreshIntervalOffPeak = 0;
    private int syncFolderInterval = 24;
    private int daysToStoreEmails = 30;
    /**
     * Objects filled by load() get "08:00" and "20:00" when no value is stored. These field
     * initialisers apply only to the lightweight constructors and the null-argument case.
     */
    private String peakStart = "8:00";
    private String peakEnd = "18:00";
    /**
     * Day numbers of the peak period. An empty list, which load() gives for a stored empty string,
     * makes nextMailboxCheckDelay return -1 when there is also no off-peak interval.
     */
    private ArrayList<Integer> peakDays = new ArrayList<Integer>();
    private boolean pushmail = false;
    private int pushmailrestart = 24;
    private boolean expunge = false;
    private boolean downloadpop3 = true;
    private boolean sentForeground = false;
    private boolean subscribeAll = false;
    private String quotationChars = ">";
    private String prefixReply = null;
    private String prefixForward = null;
    /**
     * Epoch milliseconds of the pending mailbox check, or -1 when none is stored.
     * nextMailboxCheckDelay compares it against the next peak interval.
     */
    private long nextMailboxCheck = -1;
    private boolean qresyncDisabled = false;
    private boolean useExactAlarms = false;
    private boolean allowWhileIdle = false;
    private String oauthState = null;
    private String oauthAccessToken = null;
    private String oauthClientSecret = null;

    /**
     * Pseudo-account IDs. The context constructor fills these objects from string resources
     * instead of stored keys, so they never appear in the master list unless a caller adds them.
     */
    public final static String SMART_INBOX_ACCOUNT_ID = "smartInbox_ID";
    public final static String LOCAL_ACCOUNT_ID = "local";
    /**
     * Used as the folder separator of the local pseudo-account; it is set in the constructor
     * rather than loaded.
     */
    public final static String LOCAL_ACCOUNT_SEP = "/";

    /* IMAP SECURITY */
    public final static String SECURITY_NONE = "none";
    public final static String SECURITY_STARTTLS = "starttls";
    public final static String SECURITY_TLS = "tls";

    /* IMAP AUTH */
    public final static String AUTH_NONE = "none";
    public final static String AUTH_PLAIN = "plain";
    public final static String AUTH_ENCRYPTED = "encrypted";
    public final static String AUTH_OAUTH2 = "oauth2";

    /**
     * loads a specific account
     * 
     * @param context
     *            Context
     * @param accountID
     *            ID of the account
     */
    public Account(Context context, String accountID) {
        // With a null context or ID, the object keeps only its field initialisers and its
        // accountId stays null. The static settings and editor are left as they were, which may
        // still be null.
        if (context == null || accountID == null) {
            return;
        }
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A new editor is made only when a different preferences object comes back. If the same
        // object is returned, the existing editor, together with any changes staged but not yet
        // committed, is kept.
        if (editorSettings != settings) {
            editor = settings.edit();
            editorSettings = settings;
        }
        // The smart inbox gets its name and description from string resources and uses its name as
        // its inbox folder. Nothing is read from storage, and reload() skips this ID.
        if (accountID.equals(SMART_INBOX_ACCOUNT_ID)) {
            this.accountEmail = context.getString(R.string.account_list_smart_inbox_desc);
            this.accountName = context.getString(R.string.account_list_smart_inbox);
            this.accountId = SMART_INBOX_ACCOUNT_ID;
            this.accountType = AccountType.LOCAL;
            this.inFolder = this.accountName;
        } else if (accountID.equals(LOCAL_ACCOUNT_ID)) {
            this.accountEmail = context.getString(R.string.folder_dialog_local);
            this.accountName = context.getString(R.string.folder_dialog_local);
            this.accountId = LOCAL_ACCOUNT_ID;
            this.accountType = AccountType.LOCAL;
            this.fodlerSeperatorString = LOCAL_ACCOUNT_SEP;
            this.inFolder = this.accountName;
            /* default folder */
            this.favfolder.add("R2Mail2.DRAFT");
            this.favfolder.add("R2Mail2.OUTBOX");
            this.favfolder.add("R2Mail2.SENT");
            this.favfolder.add("R2Mail2.TRASH");
        } else {
            // Every other ID is read from its prefixed keys; absent keys yield the defaults
            // written in load().
            load(accountID);
        }
    }

    /**
     * creates a new account
     * 
     * @param accountType
     * @param accountEmail
     */
    public Account(Context context, String accountType, String accountEmail) {
        // Binds the static preferences and editor exactly as the ID constructor does, then looks
        // for a stored account with the same type and address before creating a new one.
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (editorSettings != settings) {
            editor = settings.edit();
            editorSettings = settings;
        }
        this.accountEmail = accountEmail;
        this.accountType = accountType;
        if (settings.contains(PREFS_KEY_ALLACCOUNTS)) {
            accounts = settings.getString(PREFS_KEY_ALLACCOUNTS, "");
            String[] accountsArray = accounts.split("\\|");
            for (String account : accountsArray) {
                int pos = account.indexOf("_");
                accountId = account.substring(0, pos);
                String accountEmailCheck = account.substring(pos + 1);
                if (accountEmailCheck.equalsIgnoreCase(accountEmail)) {
                    String type = account.substring(pos + 1, account.indexOf("_", pos));
                    if (type.equals(accountType)) {
                        // found it
                        load(accountId);
                    }
                }
            }
            // inHost is set only by load(), so a null here means no stored record was loaded. A
            // fresh random UUID becomes the ID, and its record is appended after a pipe. For
            // example, "a_IMAP_x@y" becomes "a_IMAP_x@y|<uuid>_IMAP_new@z". These values are only
            // staged; save() must run to store them.
            if (this.inHost == null) {
                // new account
                accountId = UUID.randomUUID().toString();
                accounts += "|" + accountId + "_" + this.accountType + "_" + this.accountEmail;
                editor.putString(PREFS_KEY_ALLACCOUNTS, accounts);
                editor.putString(accountId + "_" + ACCOUNT_TYPE, this.accountType);
                editor.putString(accountId + "_" + ACCOUNT_EMAIL, this.accountEmail);
            }
        } else {
            // new account
            accountId = UUID.randomUUID().toString();
            // With no master list yet, the first record is written without a leading pipe, so the
            // string never starts with "|".
            accounts = accountId + "_" + this.accountType + "_" + this.accountEmail;
            editor.putString(PREFS_KEY_ALLACCOUNTS, accounts);
            editor.putString(accountId + "_" + ACCOUNT_TYPE, this.accountType);
            editor.putString(accountId + "_" + ACCOUNT_EMAIL, this.accountEmail);
        }
    }

    /**
     * creates an account object without reading the preferences
     * 
     * @param accountName
     * @param accountEmail
     * @param accountId
     */
    public Account(String accountName, String accountEmail, String accountId) {
        // Builds a label-only object. It does not touch the preferences, so any setter called on
        // it stages into whatever static editor an earlier context constructor created.
        this.accountName = accountName;
        this.accountEmail = accountEmail;
        this.accountId = accountId;
    }

    /**
     * creates an account object without reading the preferences
     * 
     * @param accountName
     * @param accountEmail
     * @param displayName
     * @param accountId
     */
    public Account(String accountName, String accountEmail, String displayName, String accountId) {
        this.accountName = accountName;
        this.accountEmail = accountEmail;
        this.accountId = accountId;
        this.displayName = displayName;
    }

    public void reload() {
        // Refills all fields from storage, discarding unsaved in-memory changes. Only the smart
        // inbox is skipped; an object for the local ID is refilled from "local_"-prefixed keys,
        // which replaces the values its constructor set.
        if (!accountId.equals(SMART_INBOX_ACCOUNT_ID)) {
            load(accountId);
        }
    }

    /**
     * Reads every field from keys prefixed with the given ID through the static settings. That
     * field must have been set by a constructor or static helper first. An ID with no stored keys
     * still loads, and every field then takes the default shown beside it.
     */
    private void load(String accountID) {
        this.accountId = accountID;
        accountType = settings.getString(accountID + "_" + ACCOUNT_TYPE, "");
        accountName = settings.getString(accountID + "_" + ACCOUNT_NAME, "");
        accountEmail = settings.getString(accountID + "_" + ACCOUNT_EMAIL, "");
        accountReplyToEmail = settings.getString(accountID + "_" + ACCOUNT_REPLAY_TO_EMAIL, "");
        displayName = settings.getString(accountID + "_" + DISPLAYNAME, "");
        color = settings.getInt(accountID + "_" + COLOR, -1);

        inHost = settings.getString(accountID + "_" + IN_HOST, "");
        inPort = settings.getString(accountID + "_" + IN_PORT, "");
        inUsername = settings.getString(accountID + "_" + IN_USERNAME, "");
        inSecurity = settings.getString(accountID + "_" + IN_SECURITY, "");
        inAuthentication = settings.getString(accountID + "_" + IN_AUTH, "");
        // With no stored inbox name, the incoming folder falls back to "INBOX".
        inFolder = settings.getString(accountID + "_" + IN_FOLDER, "INBOX");

        outHost = settings.getString(accountID + "_" + OUT_HOST, "");
        outPort = settings.getString(accountID + "_" + OUT_PORT, "");
        outUsername = settings.getString(accountID + "_" + OUT_USERNAME, "");
        outSecurity = settings.getString(accountID + "_" + OUT_SECURITY, "");
        outAuthentication = settings.getString(accountID + "_" + OUT_AUTH, "");

        alwaysSign = settings.getBoolean(accountID + "_" + ALWAYS_SIGN, false);
        alwaysEnc = settings.getBoolean(accountID + "_" + ALWAYS_ENC, false);
        smime_signer_id = settings.getInt(accountID + "_" + SMIME_SIGNER_ID, -1);
        pgp_signer_id = settings.getInt(accountID + "_" + PGP_SIGNER_ID, -1);
        limitCryptoMethod = settings.getString(accountID + "_" + LIMIT_CRYPTO_METHOD, null);

        signature = settings.getString(accountID + "_" + SIGNATURE, "");
        html_signature = settings.getString(accountID + "_" + HTML_SIGNATURE, null);

        // Drafts and sent fall back to the local folder names when unset. Trash has no default and
        // stays null.
        folderDrafts = settings.getString(accountID + "_" + FOLDER_DRAFT, "R2Mail2.DRAFT");
        folderSent = settings.getString(accountID + "_" + FOLDER_SENT, "R2Mail2.SENT");
        folderTrash = settings.getString(accountID + "_" + FOLDER_TRASH, null);
        folderExDraftIsDefault = settings.getBoolean(accountID + "_" + FOLDER_EX_DRAFT_ISDEFAULT, true);
        folderExSentIsDefault = settings.getBoolean(accountID + "_" + FOLDER_EX_SENT_ISDEFAULT, true);
        fodlerSeperatorString = settings.getString(accountID + "_" + FOLDER_SEPERATOR, null);
        storeSentMails = settings.getBoolean(accountID + "_" + STORE_SENT_MAILS, true);
        refreshIntervalPeak = Integer.valueOf(settings.getString(accountID + "_" + PEEK_REFRESH_INTERVALL, "0"));
        refreshIntervalOffPeak = Integer.valueOf(settings.getString(accountID + "_" + OFF_PEEK_REFRESH_INTERVALL, "0"));
        peakStart = settings.getString(accountID + "_" + PEAK_START, "08:00");
        peakEnd = settings.getString(accountID + "_" + PEAK_END, "20:00");
        // Clearing first keeps reload() from appending to the old days. The length check skips a
        // stored empty string, which would otherwise reach Integer.valueOf(""). For example, "1;3"
        // gives [1, 3].
        peakDays.clear();
        String days = settings.getString(accountID + "_" + PEAK_DAYS, "1;2;3;4;5;6;7");
        if (days.length() > 0) {
            for (String day : days.split(";")) {
                peakDays.add(Integer.valueOf(day));
            }
        }
        syncFolderInterval = Integer.valueOf(settings.getString(accountID + "_" + SYNC_FOLDER_INTERVAL, "24"));
        maxDownloadSize = Integer.valueOf(settings.getString(accountID + "_" + MAX_MSG_DOWNLOAD_SIZE, "-1"));
        maxMessageToDownload = Integer.valueOf(settings.getString(accountID + "_" + MAX_MSG_DOWNLOAD_NR, "25"));
        downloadpop3 = settings.getBoolean(accountID + "_" + DOWNLOAD_POP3, true);
        pushmail = settings.getBoolean(accountID + "_" + PUSH_MAIL, false);
        pushmailrestart = Integer.valueOf(settings.getString(accountID + "_" + PUSH_MAIL_RESTART, "24"));
        expunge = settings.getBoolean(accountID + "_" + EXPUNGE, false);
        sentForeground = settings.getBoolean(accountID + "_" + SEND_MAIL_FOREGROUND, false);
        subscribeAll = settings.getBoolean(accountID + "_" + SUBSCRIBTION_ALL, false);
        daysToStoreEmails = Integer.valueOf(settings.getString(accountID + "_" + DAYS_TO_STORE_EMAILS, "30"));
        // Read without the account prefix, so every account gets the same value.
        nextMailboxCheck = settings.getLong(NEXT_MAILBOX_CHECK, -1);
        qresyncDisabled = settings.getBoolean(accountID + "_" + QRESYNC_DISABLED, false);
        useExactAlarms = settings.getBoolean(accountID + "_" + EXACT_ALARMS, false);
        allowWhileIdle = settings.getBoolean(accountID + "_" + ALLOW_WHILE_IDLE, false);

        sslClientCertID = settings.getInt(accountID + "_" + SSL_CLIENT_ID, -1);

        // When a cipher key is absent, the field is left unchanged rather than set to null. A
        // reload after the key was removed therefore keeps the old array.
        String ciphers = settings.getString(accountID + "_" + SSL_CHIPHERS_ENABLED_IN, null);
        if (ciphers != null) {
            sslEnabledCiphersIn = ciphers.split(",");
        }
        ciphers = settings.getString(accountID + "_" + SSL_CHIPHERS_ENABLED_OUT, null);
        if (ciphers != null) {
            sslEnabledCiphersOut = ciphers.split(",");
        }
        sslTrustedCertIn = settings.getString(accountID + "_" + this.SSL_TRUST_CERT_IN, null);
        sslTrustedCertOut = settings.getString(accountID + "_" + this.SSL_TRUST_CERT_OUT, null);

        // Each password is decrypted only when its stored text is non-empty. The first failure is
        // logged and skips the remaining decryptions in this block, leaving those fields at their
        // previous values, which is null on a first load.
        try {
            if (settings.getString(accountID + "_" + IN_PASSWORD, "").length() > 0) {
                inPassword = Util.decryptPassword(settings.getString(accountID + "_" + IN_PASSWORD, ""));
            }
            if (settings.getString(accountID + "_" + OUT_PASSWORD, "").length() > 0) {
                outPassword = Util.decryptPassword(settings.getString(accountID + "_" + OUT_PASSWORD, ""));
            }
            if (settings.getString(accountID + "_" + SSL_CLIENT_PASS, "").length() > 0) {
                sslClientCertPass = Util.decryptPassword(settings.getString(accountID + "_" + SSL_CLIENT_PASS, ""));
            }
        } catch (InvalidKeyException e) {
            log.e("Error decrpyting password: " + e.getMessage(), e.getStackTrace());
        } catch (NoSuchAlgorithmException e) {
            log.e("Error decrpyting password: " + e.getMessage(), e.getStackTrace());
        } catch (NoSuchPaddingException e) {
            log.e("Error decrpyting password: " + e.getMessage(), e.getStackTrace());
        } catch (IllegalBlockSizeException e) {
            log.e("Error decrpyting password: " + e.getMessage(), e.getStackTrace());
        } catch (BadPaddingException e) {
            log.e("Error decrpyting password: " + e.getMessage(), e.getStackTrace());
        } catch (InvalidAlgorithmParameterException e) {
            log.e("Error decrpyting password: " + e.getMessage(), e.getStackTrace());
        }
        // loadArray replaces the contents of the existing lists, so calling reload() again does
        // not duplicate any alias or folder entry.
        loadArray(aliases, this.ALIASES);
        loadArray(subscribtion, this.SUBSCRIBTION);
        loadArray(favfolder, this.FAVORITESFOLDER);
        loadArray(pushfolder, this.PUSHMAILFOLDER);
        loadArray(subsfolder, this.SUBSFOLDER);
        loadArray(smartinboxfolder, this.SMARTINBOXFOLDER);
        led_rgb = settings.getString(accountID + "_" + this.LED_RGB, null);
        ehloHostname = settings.getString(accountID + "_" + this.EHLO_HOSTNAME, null);
        imapRoot = settings.getString(accountID + "_" + this.IMAP_ROOT, null);
        quotationChars = settings.getString(accountID + "_" + this.QUOTATION_CHAR, ">");
        prefixReply = settings.getString(accountID + "_" + this.PREFIX_REPLY, null);
        prefixForward = settings.getString(accountID + "_" + this.PREFIX_FORWARD, null);
        forceipvx = settings.getInt(accountID + "_" + this.FORCE_IPVX, -1);
        autoBccEmail = settings.getString(accountID + "_" + this.AUTOBCC, null);
        // Refreshes the cached master list so that later additions start from the stored state.
        accounts = settings.getString(PREFS_KEY_ALLACCOUNTS, "");
        oauthState = settings.getString(accountID + "_" + this.OAUTH_STATE, null);
        oauthAccessToken = settings.getString(accountID + "_" + this.OAUTH_ACCESS_TOKEN, null);
        oauthClientSecret = settings.getString(accountID + "_" + this.OAUTH_CLIENT_SECRET, null);
    }

    /**
     * saves the account
     */
    public void save() {
        // Commits everything staged in the shared editor, including values staged by any other
        // instance. The editor is null only when no context-taking constructor has run, and then
        // nothing is written.
        if (editor != null) {
            editor.commit();
        }
    }

    /**
     * delete the account
     */
    public void delete() {
        // Stages removal of every prefixed key in both arrays. The master list is then rebuilt
        // from the freshly stored string rather than from the cached copy.
        for (String key : BACKUP_SETTINGS) {
            editor.remove(accountId + "_" + key);
        }
        for (String key : NOT_BACKUP_SETTINGS) {
            editor.remove(accountId + "_" + key);
        }
        // Kept records are joined with a trailing pipe that is trimmed afterwards. For example,
        // deleting "a" from "a_IMAP_x|b_POP_y" gives "b_POP_y|" and then "b_POP_y". If nothing
        // remains, the master key is removed entirely.
        String newAccounts = "";
        accounts = settings.getString(PREFS_KEY_ALLACCOUNTS, "");
        for (String account : accounts.split("\\|")) {
            if (!account.startsWith(accountId)) {
                newAccounts += account + "|";
            }
        }
        if (newAccounts.length() == 0) {
            editor.remove(PREFS_KEY_ALLACCOUNTS);
        } else {
            editor.putString(PREFS_KEY_ALLACCOUNTS, newAccounts.substring(0, newAccounts.length() - 1));
        }
        // Commits immediately, which also writes any other changes staged in the shared editor.
        editor.commit();
    }

    /**
     * static method to return all accounts name
     * 
     * @param context
     *            Context
     * @param accountType
     *            type of the accounts
     * @return list of account names
     */
    public static List<String> getAccountNames(Context context, String accountType) {
        // Each record is parsed as ID before the first underscore and type between the first and
        // second. For example, "u1_IMAP_me@x" gives ID "u1" and type "IMAP", and "u1" is added
        // only when the type matches.
        List<String> accounts = new ArrayList<String>();
        // The private getAccountName reads the static settings, so that field has to be assigned
        // here before the loop runs.
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings.contains(PREFS_KEY_ALLACCOUNTS)) {
            String allAccounts = settings.getString(PREFS_KEY_ALLACCOUNTS, "");
            String[] accountsArray = allAccounts.split("\\|");
            for (String account : accountsArray) {
                int pos = account.indexOf("_");
                String accountID = account.substring(0, pos);
                pos++;
                String type = account.substring(pos, account.indexOf("_", pos));
                if (type.equals(accountType)) {
                    // found it
                    accounts.add(getAccountName(accountID));
                }
            }
        }
        return accounts;
    }

    /**
     * static method to return all accounts name
     * 
     * @param context
     *            Context
     * @return list of account names
     */
    public static List<String> getAccountNames(Context context) {
        // Returns names for every record in master-list order. A record with no stored name
        // contributes an empty string.
        List<String> accounts = new ArrayList<String>();
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings.contains(PREFS_KEY_ALLACCOUNTS)) {
            String allAccounts = settings.getString(PREFS_KEY_ALLACCOUNTS, "");
            String[] accountsArray = allAccounts.split("\\|");
            for (String account : accountsArray) {
                int pos = account.indexOf("_");
                String accountID = account.substring(0, pos);
                accounts.add(getAccountName(accountID));
            }
        }
        return accounts;
    }

    /**
     * static method to return the account name of an accounts
     * 
     * @param context
     *            Context
     * @param id
     *            account id
     * @return account name
     */
    public static String getAccountName(Context context, String id) {
        // Returns null for a null argument or when no name is stored, unlike the private variant,
        // which returns an empty string.
        if (context == null || id == null)
            return null;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        return (settings.getString(id + "_" + ACCOUNT_NAME, null));
    }

    /**
     * static method to return the account name of an account
     * 
     * @param accountID
     *            account id
     * @return account name
     */
    private static String getAccountName(String accountID) {
        // Returns the stored name, or an empty string when the key is absent. It depends on the
        // caller having already set the static settings.
        if (settings.contains(accountID + "_" + ACCOUNT_NAME)) {
            return settings.getString(accountID + "_" + ACCOUNT_NAME, "");
        } else {
            return settings.getString(accountID + "_" + ACCOUNT_NAME, "");
        }
    }

    /**
     * static method to return the IDs of all accounts
     * 
     * @return list of IDs
     */
    public static ArrayList<String> getAllIds(Context context) {
        // Records whose underscore is missing or first are skipped. For example, an empty master
        // string splits to [""], finds no underscore, and yields an empty list.
        ArrayList<String> accounts = new ArrayList<String>();
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings.contains(PREFS_KEY_ALLACCOUNTS)) {
            String allAccounts = settings.getString(PREFS_KEY_ALLACCOUNTS, "");
            String[] accountsArray = allAccounts.split("\\|");
            for (String account : accountsArray) {
                int pos = account.indexOf("_");
                if (pos > 0) {
                    String accountID = account.substring(0, pos);
                    accounts.add(accountID);
                }
            }
        }
        return accounts;
    }

    /**
     * Reads the stored trash folder directly, without building an Account, and returns null when
     * unset.
     */
    public static String getTrashFolder(Context consext, String accountID) {
        return PreferenceManager.getDefaultSharedPreferences(consext).getString(accountID + "_" + FOLDER_TRASH, null);
    }

    /**
     * Returns null when no sent folder is stored, whereas load() substitutes "R2Mail2.SENT" in
     * that case.
     */
    public static String getSentFolder(Context consext, String accountID) {
        return PreferenceManager.getDefaultSharedPreferences(consext).getString(accountID + "_" + FOLDER_SENT, null);
    }

    /**
     * static method to return all accounts, optionally with their aliases
     * 
     * @return list of accounts
     */
    public static ArrayList<Account> getAccountsList(Context context, boolean withAliases) {
        // Builds a fully loaded Account per stored ID in master-list order. When asked, each alias
        // of an account is added right after its owner.
        ArrayList<Account> accounts = new ArrayList<Account>();
        for (String key : getAllIds(context)) {
            Account acc = new Account(context, key);
            accounts.add(acc);
            if (withAliases && !acc.getAliases().isEmpty()) {
                for (String alias : acc.getAliases()) {
                    AliasAccount alis;
                    // addAlias writes "name*address", so index 0 is the name part and index 1 the
                    // address. An entry without "*" is passed as a bare address.
                    if(alias.contains("*")) {
                        //name * email
                        String[] alisName = alias.split("\\*");
                        alis = new AliasAccount(context, acc, alisName[1],alisName[0]);
                    }
                    else {
                        alis = new AliasAccount(context, acc, alias);
                    }
                    accounts.add(alis);
                }
            }
        }
        return accounts;
    }

    /**
     * static method to return all accounts, optionally with their aliases
     * 
     * @return array of accounts
     */
    public static Account[] getAccounts(Context context, boolean withAliases) {
        // The same list as getAccountsList, copied into an array.
        ArrayList<Account> accounts = getAccountsList(context, withAliases);
        return accounts.toArray(new Account[] {});
    }

    /**
     * static method to return all accounts mapped by their ID
     * 
     * @return map of ID to account
     */
    public static HashMap<String, Account> getAccountsMap(Context context) {
        // Loads each stored account keyed by its ID; aliases are not included.
        HashMap<String, Account> accounts = new HashMap<String, Account>();
        for (String key : getAllIds(context)) {
            Account acc = new Account(context, key);
            accounts.put(key, acc);
        }
        return accounts;
    }

    /**
     * return the account to a specific email
     * 
     * @param email
     *            email of the account
     * @param withAliases
     *            should aliases also be taken into account
     * @return account or null if no account with the email exists
     */
    public static Account getAccountToEmail(Context context, String email, boolean withAliases) {
        // Loads every account on each call and returns the first whose address matches ignoring
        // case, in master-list order. Since aliases follow their owner, an owner's address wins
        // over an identical alias.
        Account[] accounts = getAccounts(context, withAliases);
        for (Account acc : accounts) {
            if (acc.getAccountEmail().equalsIgnoreCase(email)) {
                return acc;
            }
        }
        return null;
    }

    /**
     * static method to return the account color of an account
     * 
     * @param context
     *            Context
     * @param id
     *            account id
     * @return account color
     */
    public static Integer getAccountColor(Context context, String id) {
        // Reads the colour without loading the account; it falls back to opaque white, the same
        // value as the field initialiser.
        return (PreferenceManager.getDefaultSharedPreferences(context).getInt(id + "_" + COLOR, 0xFFFFFFFF));
    }

    /**
     * move account up or down
     * 
     * @param context
     *            Context
     * @param accountID
     *            account id
     * @param up
     *            up or down
     */
    public static void moveAccount(Context context, String accountID, boolean up) {
        // position stays 0 when the ID is not found. Moving an unknown ID down therefore swaps the
        // first two records, and moving it up changes nothing.
        ArrayList<String> accounts = new ArrayList<String>();
        int position = 0;

        settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings.contains(PREFS_KEY_ALLACCOUNTS)) {
            String[] accountsArray = settings.getString(PREFS_KEY_ALLACCOUNTS, "").split("\\|");
            int counter = 0;
            for (String account : accountsArray) {
                String id = account.substring(0, account.indexOf("_"));
                if (id.equals(accountID)) {
                    position = counter;
                }
                accounts.add(account);
                counter++;
            }
        }
        // Swaps with the neighbour only inside the list bounds. For example, with [a, b, c],
        // moving b up gives [b, a, c], while moving a up or c down leaves the order unchanged.
        if (up) {
            if (position > 0) {
                Collections.swap(accounts, position, position - 1);
            }
        } else {
            if (position < accounts.size() - 1) {
                Collections.swap(accounts, position, position + 1);
            }
        }
        // store new
        SharedPreferences.Editor editor = settings.edit();
        StringBuilder strAcc = new StringBuilder();
        for (String account : accounts) {
            strAcc.append("|").append(account);
        }
        // Every record was prefixed with a pipe, and the first one is dropped here. For example,
        // "|b|a|c" becomes "b|a|c".
        editor.putString(PREFS_KEY_ALLACCOUNTS, strAcc.toString().substring(1));
        editor.commit();
    }

    /**
     * Lists the full prefixed keys of the settings in BACKUP_SETTINGS, leaving out passwords,
     * certificate and signer IDs and the next-check time.
     */
    public String[] getPreferencesArray() {
        ArrayList<String> result = new ArrayList<String>();
        for (String key : BACKUP_SETTINGS) {
            result.add(accountId + "_" + key);
        }
        return result.toArray(new String[] {});
    }

    @Override
    public String toString() {
        return accountName + " (" + accountEmail + ")";
    }

    public String getId() {
        return accountId;
    }

    public void setInHost(String inHost) {
        // Like the other plain setters, this stages the value in the shared editor and updates the
        // field. Nothing is stored until save() or a self-committing setter commits.
        editor.putString(accountId + "_" + IN_HOST, inHost);
        this.inHost = inHost;
    }

    public String getInHost() {
        return inHost;
    }

    public void setInPort(String inPort) {
        editor.putString(accountId + "_" + IN_PORT, inPort);
        this.inPort = inPort;
    }

    public String getInPort() {
        return inPort;
    }

    public void setInUsername(String inUsername) {
        editor.putString(accountId + "_" + IN_USERNAME, inUsername);
        this.inUsername = inUsername;
    }

    public String getInUsername() {
        return inUsername;
    }

    public void setInPassword(String inPassword) {
        // On any encryption failure the error is logged and nothing is staged, yet the field below
        // is still updated. This object then uses the new password while storage keeps the
        // previous one.
        try {
            editor.putString(accountId + "_" + IN_PASSWORD, Util.encryptPassword(inPassword));
        } catch (InvalidKeyException e) {
            log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
        } catch (NoSuchAlgorithmException e) {
            log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
        } catch (NoSuchPaddingException e) {
            log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
        } catch (IllegalBlockSizeException e) {
            log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
        } catch (BadPaddingException e) {
            log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
        } catch (InvalidAlgorithmParameterException e) {
            log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
        }
        this.inPassword = inPassword;
    }

    public String getInPassword() {
        return inPassword;
    }

    public void setInSecurity(String inSecurity) {
        editor.putString(accountId + "_" + IN_SECURITY, inSecurity);
        this.inSecurity = inSecurity;
    }

    public String getInSecurity() {
        return inSecurity;
    }

    public void setInAuthentication(String inAuthentication) {
        editor.putString(accountId + "_" + IN_AUTH, inAuthentication);
        this.inAuthentication = inAuthentication;
    }

    public String getInAuthentication() {
        return inAuthentication;
    }

    public void setInFolder(String inFolder) {
        editor.putString(accountId + "_" + IN_FOLDER, inFolder);
        this.inFolder = inFolder;
    }

    public String getInFolder() {
        return inFolder;
    }

    public void setOutHost(String outHost) {
        editor.putString(accountId + "_" + OUT_HOST, outHost);
        this.outHost = outHost;
    }

    public String getOutHost() {
        return outHost;
    }

    public void setOutPort(String outPort) {
        editor.putString(accountId + "_" + OUT_PORT, outPort);
        this.outPort = outPort;
    }

    public String getOutPort() {
        return outPort;
    }

    public void setOutUsername(String outUsername) {
        editor.putString(accountId + "_" + OUT_USERNAME, outUsername);
        this.outUsername = outUsername;
    }

    public String getOutUsername() {
        return outUsername;
    }

    public void setOutPassword(String outPassword) {
        // Follows the same pattern as setInPassword: if encryption fails, only the in-memory value
        // changes.
        try {
            editor.putString(accountId + "_" + OUT_PASSWORD, Util.encryptPassword(outPassword));
        } catch (InvalidKeyException e) {
            log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
        } catch (NoSuchAlgorithmException e) {
            log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
        } catch (NoSuchPaddingException e) {
            log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
        } catch (IllegalBlockSizeException e) {
            log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
        } catch (BadPaddingException e) {
            log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
        } catch (InvalidAlgorithmParameterException e) {
            log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
        }
        this.outPassword = outPassword;
    }

    public String getOutPassword() {
        return outPassword;
    }

    public void setOutSecurity(String outSecurity) {
        editor.putString(accountId + "_" + OUT_SECURITY, outSecurity);
        this.outSecurity = outSecurity;
    }

    public String getOutSecurity() {
        return outSecurity;
    }

    public void setOutAuthentication(String outAuthentication) {
        editor.putString(accountId + "_" + OUT_AUTH, outAuthentication);
        this.outAuthentication = outAuthentication;
    }

    public String getOutAuthentication() {
        return outAuthentication;
    }

    public void setAccountName(String accountName) {
        editor.putString(accountId + "_" + ACCOUNT_NAME, accountName);
        this.accountName = accountName;
    }

    public String getAccountName() {
        // load() stores an empty string for a missing name, so the fallback to the address applies
        // only to objects whose name was never loaded or was set to null.
        if (accountName != null) {
            return accountName;
        } else {
            return accountEmail;
        }
    }

    public void setDisplayName(String displayName) {
        editor.putString(accountId + "_" + DISPLAYNAME, displayName);
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setColor(int color) {
        editor.putInt(accountId + "_" + COLOR, color);
        this.color = color;
    }

    public int getColor() {
        return this.color;
    }

    public void setAccountType(String accountType) {
        editor.putString(accountId + "_" + ACCOUNT_TYPE, accountType);
        this.accountType = accountType;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountEmail(String accountEmail) {
        editor.putString(accountId + "_" + ACCOUNT_EMAIL, accountEmail);
        this.accountEmail = accountEmail;
    }

    public String getAccountEmail() {
        return accountEmail;
    }

    public void setAccountReplyToEmail(String accountReplyToEmail) {
        editor.putString(accountId + "_" + ACCOUNT_REPLAY_TO_EMAIL, accountReplyToEmail);
        this.accountReplyToEmail = accountReplyToEmail;
    }

    public String getAccountReplyToEmail() {
        return this.accountReplyToEmail;
    }

    public void setAsDefaultAccount() {
        // Commits at once, writing this ID as the default together with anything else pending in
        // the shared editor.
        editor.putString(PREFS_KEY_DEFAULT_ACCOUNT, accountId);
        editor.commit();
    }

    public boolean isDefaultAccount() {
        // Compares against the static settings, which belong to whichever preferences were fetched
        // last.
        return settings.getString(PREFS_KEY_DEFAULT_ACCOUNT, "").equals(accountId);
    }

    public static Account getDefaultAccount(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored default ID is loaded even if its keys are gone, giving an object with default
        // values. Without a stored default, the first account in master-list order is used, and
        // null is returned when there is none.
        if (settings.contains(PREFS_KEY_DEFAULT_ACCOUNT)) {
            String ID = settings.getString(PREFS_KEY_DEFAULT_ACCOUNT, "");
            return new Account(context, ID);
        } else {
            Account[] accounts = getAccounts(context, false);
            if (accounts.length > 0)
                return accounts[0];
        }
        return null;
    }

    public static boolean isDefaultAccount(Context context, String ID) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(PREFS_KEY_DEFAULT_ACCOUNT, "").equals(ID);
    }

    public void setMaxMessageToDownload(int maxMessageToDownload) {
        // Stored as text so that load() can read it back through Integer.valueOf; the same applies
        // to the interval and count setters below.
        editor.putString(accountId + "_" + MAX_MSG_DOWNLOAD_NR, "" + maxMessageToDownload);
        this.maxMessageToDownload = maxMessageToDownload;
    }

    public int getMaxMessageToDownload() {
        return this.maxMessageToDownload;
    }

    public void setMaxDownloadSize(int maxDownloadSize) {
        editor.putString(accountId + "_" + MAX_MSG_DOWNLOAD_SIZE, "" + maxDownloadSize);
        this.maxDownloadSize = maxDownloadSize;
    }

    public int getMaxDownloadSize() {
        return this.maxDownloadSize;
    }

    public void setPeakRefreshIntervall(int intervall) {
        editor.putString(accountId + "_" + PEEK_REFRESH_INTERVALL, intervall + "");
        this.refreshIntervalPeak = intervall;
    }

    public int getPeakRefreshIntervall() {
        return this.refreshIntervalPeak;
    }

    public void setOffPeakRefreshIntervall(int intervall) {
        editor.putString(accountId + "_" + OFF_PEEK_REFRESH_INTERVALL, intervall + "");
        this.refreshIntervalOffPeak = intervall;
    }

    public int getOffPeakRefreshIntervall() {
        return this.refreshIntervalOffPeak;
    }

    public int getSyncFolderInterval() {
        return syncFolderInterval;
    }

    public void setSyncFolderInterval(int syncFolderInterval) {
        editor.putString(accountId + "_" + SYNC_FOLDER_INTERVAL, syncFolderInterval + "");
        this.syncFolderInterval = syncFolderInterval;
    }

    public int getDaysToStoreEmails() {
        return daysToStoreEmails;
    }

    public void setDaysToStoreEmails(int daysToStoreEmails) {
        editor.putString(accountId + "_" + DAYS_TO_STORE_EMAILS, daysToStoreEmails + "");
        this.daysToStoreEmails = daysToStoreEmails;
    }

    public String getPeakStart() {
        return this.peakStart;
    }

    public void setPeakStart(String peakStart) {
        editor.putString(accountId + "_" + PEAK_START, peakStart);
        this.peakStart = peakStart;
    }

    public String getPeakEnd() {
        return this.peakEnd;
    }

    public void setPeakEnd(String peakEnd) {
        editor.putString(accountId + "_" + PEAK_END, peakEnd);
        this.peakEnd = peakEnd;
    }

    public ArrayList<Integer> getPeakDays() {
        return this.peakDays;
    }

    public void setPeakDays(ArrayList<Integer> peakDays) {
        // Joins the days with semicolons and drops the trailing one; for example, [1, 3, 5] gives
        // "1;3;5". An empty list stores "", which load() reads as no peak days rather than the
        // all-week default. The caller's list object itself becomes the field.
        String peak = "";
        for (Integer day : peakDays) {
            peak += day + ";";
        }
        if (peak.length() == 0) {
            editor.putString(accountId + "_" + PEAK_DAYS, "");
        } else {
            editor.putString(accountId + "_" + PEAK_DAYS, peak.substring(0, peak.length() - 1));
        }
        this.peakDays = peakDays;
    }

    public boolean needsPeriodicMailCheck() {
        // Without push, a periodic check is always needed. With push, one is needed only if some
        // subscribed folder is also in subsfolder. For example, subscriptions [INBOX, Work] and
        // subsfolder [Work] give true.
        if (pushmail == true) {
            for (String subs : this.subscribtion) {
                if (this.subsfolder.contains(subs)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    
    public boolean isPushmail() {
        return this.pushmail;
    }

    public void setPushmail(boolean pushmail) {
        editor.putBoolean(accountId + "_" + PUSH_MAIL, pushmail);
        this.pushmail = pushmail;
    }

    public int getPushmailRestart() {
        return this.pushmailrestart;
    }

    public void setPushmailRestart(int pushmailrestart) {
        editor.putString(accountId + "_" + PUSH_MAIL_RESTART, "" + pushmailrestart);
        this.pushmailrestart = pushmailrestart;
    }

    public boolean isExpunge() {
        return this.expunge;
    }

    public void setExpunge(boolean expunge) {
        editor.putBoolean(accountId + "_" + EXPUNGE, expunge);
        this.expunge = expunge;
    }

    public boolean isDownloadpop3() {
        return this.downloadpop3;
    }

    public void setDownloadpop3(boolean downloadpop3) {
        editor.putBoolean(accountId + "_" + DOWNLOAD_POP3, downloadpop3);
        this.downloadpop3 = downloadpop3;
    }

    public boolean isSentForeground() {
        return this.sentForeground;
    }

    public void setSentForeground(boolean sentForeground) {
        editor.putBoolean(accountId + "_" + SEND_MAIL_FOREGROUND, sentForeground);
        this.sentForeground = sentForeground;
    }

    public boolean isSubscribeAll() {
        return this.subscribeAll;
    }

    public void setSubscribeAll(boolean subscribeAll) {
        editor.putBoolean(accountId + "_" + SUBSCRIBTION_ALL, subscribeAll);
        this.subscribeAll = subscribeAll;
    }

    public long getNextMailboxCheck() {
        return this.nextMailboxCheck;
    }

    public void setNextMailboxCheck(long nextMailboxCheck) {
        // A positive time is stored, and zero or less removes the key. It commits at once, and the
        // key is shared by all accounts.
        if (nextMailboxCheck > 0) {
            editor.putLong(NEXT_MAILBOX_CHECK, nextMailboxCheck);
        } else {
            editor.remove(NEXT_MAILBOX_CHECK);
        }
        editor.commit();
        this.nextMailboxCheck = nextMailboxCheck;
    }

    public boolean isQresyncDisabled() {
        return this.qresyncDisabled;
    }

    public void setQresyncDisabled(boolean qresyncDisabled) {
        editor.putBoolean(accountId + "_" + QRESYNC_DISABLED, qresyncDisabled);
        this.qresyncDisabled = qresyncDisabled;
    }

    public boolean isUseExactAlarms() {
        return this.useExactAlarms;
    }

    public void setUseExactAlarms(boolean useExactAlarms) {
        editor.putBoolean(accountId + "_" + EXACT_ALARMS, useExactAlarms);
        this.useExactAlarms = useExactAlarms;
    }

    public boolean isAllowWhileIdle() {
        return this.allowWhileIdle;
    }

    public void setAllowWhileIdle(boolean allowWhileIdle) {
        editor.putBoolean(accountId + "_" + ALLOW_WHILE_IDLE, allowWhileIdle);
        this.allowWhileIdle = allowWhileIdle;
    }

    public void setFolderDrafts(String folderDrafts) {
        // Null removes the key, so the next load() brings back the default "R2Mail2.DRAFT" even
        // though the field is null until then.
        if (folderDrafts == null) {
            editor.remove(accountId + "_" + FOLDER_DRAFT);
        } else {
            editor.putString(accountId + "_" + FOLDER_DRAFT, folderDrafts);
        }
        this.folderDrafts = folderDrafts;
    }

    public String getFolderDrafts() {
        return this.folderDrafts;
    }

    public void setFolderSent(String folderSent) {
        // Null removes the key, so the next load() brings back "R2Mail2.SENT".
        if (folderSent == null) {
            editor.remove(accountId + "_" + FOLDER_SENT);
        } else {
            editor.putString(accountId + "_" + FOLDER_SENT, folderSent);
        }
        this.folderSent = folderSent;
    }

    public String getFolderSent() {
        return this.folderSent;
    }

    public void setFolderTrash(String folderTrash) {
        // Null removes the key, and load() then also yields null because trash has no default.
        if (folderTrash == null) {
            editor.remove(accountId + "_" + FOLDER_TRASH);
        } else {
            editor.putString(accountId + "_" + FOLDER_TRASH, folderTrash);
        }
        this.folderTrash = folderTrash;
    }

    public String getFolderTrash() {
        return this.folderTrash;
    }

    public String getSignature() {
        // Never returns null: a null field is turned into an empty string for callers.
        if (signature == null) {
            return "";
        } else {
            return signature;
        }
    }

    public void setSignature(String signature) {
        if (signature == null) {
            editor.remove(accountId + "_" + SIGNATURE);
        } else {
            editor.putString(accountId + "_" + SIGNATURE, signature);
        }
        this.signature = signature;
    }

    public String getHtml_signature() {
        return html_signature;
    }

    public void setHtml_signature(String html_signature) {
        if (html_signature == null) {
            editor.remove(accountId + "_" + HTML_SIGNATURE);
        } else {
            editor.putString(accountId + "_" + HTML_SIGNATURE, html_signature);
        }
        this.html_signature = html_signature;
    }

    public String getFodlerSeperatorString() {
        return this.fodlerSeperatorString;
    }

    public void setFodlerSeperatorString(String fodlerSeperatorString) {
        // Unlike most setters here, this commits immediately.
        if (fodlerSeperatorString == null) {
            editor.remove(accountId + "_" + FOLDER_SEPERATOR);
        } else {
            editor.putString(accountId + "_" + FOLDER_SEPERATOR, fodlerSeperatorString);
        }
        editor.commit();
        this.fodlerSeperatorString = fodlerSeperatorString;
    }

    public boolean isAlwaysSign() {
        return this.alwaysSign;
    }

    public void setAlwaysSign(boolean signed) {
        // Only true is stored and false removes the key. Since load() defaults to false, both give
        // the same result on reload. The commit happens at once.
        if (signed == true) {
            editor.putBoolean(accountId + "_" + ALWAYS_SIGN, signed);
        } else {
            editor.remove(accountId + "_" + ALWAYS_SIGN);
        }
        editor.commit();
        this.alwaysSign = signed;
    }

    public boolean isAlwaysEnc() {
        return this.alwaysEnc;
    }

    public void setAlwaysEnc(boolean enc) {
        if (enc == true) {
            editor.putBoolean(accountId + "_" + ALWAYS_ENC, enc);
        } else {
            editor.remove(accountId + "_" + ALWAYS_ENC);
        }
        editor.commit();
        this.alwaysEnc = enc;
    }

    public int getSmimeSignerId() {
        return this.smime_signer_id;
    }

    public void setSmimeSingerId(int smime_signer_id) {
        // Negative IDs remove the key. This setter does not commit, while the PGP variant below
        // does.
        if (smime_signer_id > -1) {
            editor.putInt(accountId + "_" + SMIME_SIGNER_ID, smime_signer_id);
        } else {
            editor.remove(accountId + "_" + SMIME_SIGNER_ID);
        }
        this.smime_signer_id = smime_signer_id;
    }

    public int getPgpSignerId() {
        return this.pgp_signer_id;
    }

    public void setPgpSingerId(int pgp_signer_id) {
        if (pgp_signer_id > -1) {
            editor.putInt(accountId + "_" + PGP_SIGNER_ID, pgp_signer_id);
        } else {
            editor.remove(accountId + "_" + PGP_SIGNER_ID);
        }
        editor.commit();
        this.pgp_signer_id = pgp_signer_id;
    }

    public int getSslClientCertID() {
        return this.sslClientCertID;
    }

    public void setSslClientCertID(int id) {
        // Only exactly -1 removes the key; any other value, including other negatives, is stored
        // as is.
        if (id == -1) {
            editor.remove(accountId + "_" + SSL_CLIENT_ID);
        } else {
            editor.putInt(accountId + "_" + SSL_CLIENT_ID, id);
        }
        this.sslClientCertID = id;
    }

    public String getSslClientCertPass() {
        return this.sslClientCertPass;
    }

    public void setSslClientCertPass(String sslClientCertPass) {
        // Null removes the stored password. An encryption failure is logged and leaves the stored
        // value as it was, while the field still takes the new password.
        if (sslClientCertPass == null) {
            editor.remove(accountId + "_" + SSL_CLIENT_PASS);
        } else {
            try {
                editor.putString(accountId + "_" + SSL_CLIENT_PASS, Util.encryptPassword(sslClientCertPass));
            } catch (InvalidKeyException e) {
                log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
            } catch (NoSuchAlgorithmException e) {
                log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
            } catch (NoSuchPaddingException e) {
                log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
            } catch (IllegalBlockSizeException e) {
                log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
            } catch (BadPaddingException e) {
                log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
            } catch (InvalidAlgorithmParameterException e) {
                log.e("Error enryption password: " + e.getMessage(), e.getStackTrace());
            }
        }
        this.sslClientCertPass = sslClientCertPass;
    }

    public String[] getSslEnabledCiphersIn() {
        return this.sslEnabledCiphersIn;
    }

    public String[] getSslEnabledCiphersOut() {
        return this.sslEnabledCiphersOut;
    }

    public String getSslEnabledCiphersStringIn(String sep) {
        // Each cipher is prefixed with the separator, and the first separator is then cut off. For
        // example, {"A","B"} with ", " gives ", A, B" and then "A, B". Returns null when no list
        // is set.
        if (this.sslEnabledCiphersIn != null) {
            StringBuilder ciphers = new StringBuilder();
            for (String cipher : this.sslEnabledCiphersIn) {
                ciphers.append(sep).append(cipher);
            }
            return ciphers.toString().substring(sep.length());
        }
        return null;
    }

    public String getSslEnabledCiphersStringOut(String sep) {
        if (this.sslEnabledCiphersOut != null) {
            StringBuilder ciphers = new StringBuilder();
            for (String cipher : this.sslEnabledCiphersOut) {
                ciphers.append(sep).append(cipher);
            }
            return ciphers.toString().substring(sep.length());
        }
        return null;
    }

    public void setSslEnabledCiphersIn(String[] ciphers) {
        // Null or empty input clears both storage and field. Otherwise null and empty entries are
        // skipped when storing, but the field keeps the array as given. For example, {"A","","B"}
        // stores "A,B", yet the field holds three entries until reload.
        if (ciphers == null || ciphers.length == 0) {
            editor.remove(accountId + "_" + SSL_CHIPHERS_ENABLED_IN);
            this.sslEnabledCiphersIn = null;
        } else {
            StringBuilder sb = new StringBuilder();
            for (String cipher : ciphers) {
                if (cipher != null && cipher.length() > 0) {
                    sb.append(",").append(cipher);
                }
            }
            editor.putString(accountId + "_" + SSL_CHIPHERS_ENABLED_IN, sb.toString().substring(1));
            this.sslEnabledCiphersIn = ciphers;
        }
    }

    public void setSslEnabledCiphersOut(String[] ciphers) {
        // Follows the same rules as the incoming variant, applied to the outgoing key.
        if (ciphers == null || ciphers.length == 0) {
            editor.remove(accountId + "_" + SSL_CHIPHERS_ENABLED_OUT);
            this.sslEnabledCiphersOut = null;
        } else {
            StringBuilder sb = new StringBuilder();
            for (String cipher : ciphers) {
                if (cipher != null && cipher.length() > 0) {
                    sb.append(",").append(cipher);
                }
            }
            editor.putString(accountId + "_" + SSL_CHIPHERS_ENABLED_OUT, sb.toString().substring(1));
            this.sslEnabledCiphersOut = ciphers;
        }
    }

    public String getSSLTrustedCertIn() {
        return sslTrustedCertIn;
    }

    public String getSSLTrustedCertOut() {
        return sslTrustedCertOut;
    }

    public void setSSLTrustedCertIn(String certName) {
        // Null removes the trusted-certificate key and clears the field; otherwise the name is
        // staged.
        if (certName == null) {
            editor.remove(accountId + "_" + SSL_TRUST_CERT_IN);
            this.sslTrustedCertIn = null;
        } else {
            editor.putString(accountId + "_" + SSL_TRUST_CERT_IN, certName);
            this.sslTrustedCertIn = certName;
        }
    }

    public void setSSLTrustedCertOut(String certName) {
        if (certName == null) {
            editor.remove(accountId + "_" + SSL_TRUST_CERT_OUT);
            this.sslTrustedCertOut = null;
        } else {
            editor.putString(accountId + "_" + SSL_TRUST_CERT_OUT, certName);
            this.sslTrustedCertOut = certName;
        }
    }

    public ArrayList<String> getAliases() {
        return aliases;
    }

    public String getAliasesEmails() {
        // Returns only the address part of each alias, comma-joined, or null when there are none.
        // For example, ["Bob*b@x", "c@y"] gives "b@x,c@y".
        if(aliases.isEmpty()) {
            return null;
        }
        else {
            StringBuilder emails = new StringBuilder();
            for(String email:aliases) {
                emails.append(",");
                if(email.contains("*")) {
                    String[] names = email.split("\\*");
                    emails.append(names[1]);
                }
                else emails.append(email);
            }
            return emails.toString().substring(1);
        }
    }

    public void setAliases(ArrayList<String> aliases) {
        // Replaces the list object itself and commits it through saveArray.
        this.aliases = aliases;
        saveArray(aliases, this.ALIASES);

    }

    public void addAlias(String alias, String format) {
        if (alias == null)
            return;
        // A non-empty format is stored in front of the address with "*", giving "format*alias". A
        // null alias is ignored, and duplicates are not checked before the list is committed.
        if (format != null && format.length() > 0) {
            aliases.add(format + "*" + alias);
        } else {
            aliases.add(alias);
        }
        saveArray(aliases, this.ALIASES);
    }

    public void removeAlias(String alias) {
        // Removes the first entry equal to the argument, which must match the stored form
        // including any "name*" part. The list is then committed.
        aliases.remove(alias);
        saveArray(aliases, this.ALIASES);
    }

    public ArrayList<String> getSubscribtions() {
        return subscribtion;
    }
    public void setSubscribtions(ArrayList<String> subscribtion) {
        this.subscribtion = subscribtion;
        saveArray(subscribtion, this.SUBSCRIBTION);
    }

    public ArrayList<String> getFavFolder() {
        return favfolder;
    }
    public void setFavFolder(ArrayList<String> favfolder) {
        this.favfolder = favfolder;
        saveArray(favfolder, this.FAVORITESFOLDER);
    }

    public void addFavFolder(String fav) {
        // Adding a favourite also subscribes to it. Each list is saved only if it actually
        // changed.
        if(!favfolder.contains(fav)) {
            favfolder.add(fav);
            saveArray(favfolder, this.FAVORITESFOLDER);
        }
        
        if(!subscribtion.contains(fav)) {
            subscribtion.add(fav);
            saveArray(subscribtion, this.SUBSCRIBTION);
        }

    }
    
    public void removeFavFolder(String fav) {
        // Removing a favourite leaves the folder's subscription in place.
        if(favfolder.contains(fav)) {
            favfolder.remove(fav);
            saveArray(favfolder, this.FAVORITESFOLDER);
        }
    }

    public ArrayList<String> getPushFolder() {
        return pushfolder;
    }
    public void setPushFolder(ArrayList<String> pushfolder) {
        this.pushfolder = pushfolder;
        saveArray(pushfolder, this.PUSHMAILFOLDER);
    }

    public ArrayList<String> getSubsFolder() {
        return subsfolder;
    }

    public void setSubsFolder(ArrayList<String> subsfolder) {
        this.subsfolder = subsfolder;
        saveArray(subsfolder, this.SUBSFOLDER);
    }

    public ArrayList<String> getSmartInboxFolder() {
        return smartinboxfolder;
    }

    public void setSmartInboxFolder(ArrayList<String> smartinboxfolder) {
        this.smartinboxfolder = smartinboxfolder;
        saveArray(smartinboxfolder, this.SMARTINBOXFOLDER);
    }

    private void saveArray(ArrayList<String> array, String key) {
        // Joins the entries with pipes and commits at once; an empty list removes the key. An
        // entry that itself contains "|" comes back as two entries on the next load.
        if (array.size() > 0) {
            String value = "";
            String pipe = "";
            for (String folder : array) {
                value += pipe + folder;
                pipe = "|";
            }
            editor.putString(accountId + "_" + key, value);
        } else {
            editor.remove(accountId + "_" + key);
        }
        editor.commit();
    }

    private void loadArray(ArrayList<String> result, String key) {
        // Clears the list first so that reloads replace its content. An absent or empty key leaves
        // the list empty.
        result.clear();
        String allFolder = settings.getString(accountId + "_" + key, "");
        if (allFolder.length() > 0) {
            for (String folder : allFolder.split("\\|")) {
                result.add(folder);
            }
        }
    }

    public void setLEDColor(String led_rgb) {
        if (led_rgb == null) {
            editor.remove(accountId + "_" + this.LED_RGB);
        } else {
            editor.putString(accountId + "_" + this.LED_RGB, led_rgb);
        }
        this.led_rgb = led_rgb;
    }

    public String getStoredLEDColor() {
        return this.led_rgb;
    }

    public int getLEDColor() {
        // The account's own colour is used only when it starts with "#". Otherwise the app-wide
        // notification colour is used, and plain white when that does not start with "#" either.
        // Color.parseColor throws IllegalArgumentException for a "#" string it cannot parse.
        if (this.led_rgb != null && this.led_rgb.startsWith("#")) {
            return Color.parseColor(this.led_rgb);
        } else {
            String led_rgb = settings.getString("prefKeyNotificationLEDColor", "#F3971B");
            if (led_rgb.startsWith("#")) {
                return Color.parseColor(led_rgb);
            } else {
                return Color.WHITE;
            }
        }
    }

    public void setEHLOHostname(String ehloHostname) {
        if (ehloHostname == null) {
            editor.remove(accountId + "_" + this.EHLO_HOSTNAME);
        } else {
            editor.putString(accountId + "_" + this.EHLO_HOSTNAME, ehloHostname);
        }
        this.ehloHostname = ehloHostname;
    }

    public String getEHLOHostname() {
        return this.ehloHostname;
    }

    public void setIMAPRoot(String imapRoot) {
        if (imapRoot == null) {
            editor.remove(accountId + "_" + this.IMAP_ROOT);
        } else {
            editor.putString(accountId + "_" + this.IMAP_ROOT, imapRoot);
        }
        this.imapRoot = imapRoot;
    }

    public String getIMAPRoot() {
        return this.imapRoot;
    }

    public String getQuotationChars() {
        return this.quotationChars;
    }

    public void setQuotationChars(String quotationChars) {
        if (quotationChars == null) {
            editor.remove(accountId + "_" + this.QUOTATION_CHAR);
        } else {
            editor.putString(accountId + "_" + this.QUOTATION_CHAR, quotationChars);
        }
        this.quotationChars = quotationChars;
    }

    public String getPrefixReply() {
        return this.prefixReply;
    }

    public void setPrefixReply(String prefixReply) {
        if (prefixReply == null) {
            editor.remove(accountId + "_" + this.PREFIX_REPLY);
        } else {
            editor.putString(accountId + "_" + this.PREFIX_REPLY, prefixReply);
        }
        this.prefixReply = prefixReply;
    }

    public String getPrefixForward() {
        return this.prefixForward;
    }

    public void setPrefixForward(String prefixForward) {
        if (prefixForward == null) {
            editor.remove(accountId + "_" + this.PREFIX_FORWARD);
        } else {
            editor.putString(accountId + "_" + this.PREFIX_FORWARD, prefixForward);
        }
        this.prefixForward = prefixForward;
    }

    public int getForceIPvX() {
        return forceipvx;
    }

    public void setForceIPvX(int forceipv6) {
        // -1 removes the key, so load() falls back to -1 again; any other value is stored.
        if (forceipv6 == -1) {
            editor.remove(accountId + "_" + this.FORCE_IPVX);
        } else {
            editor.putInt(accountId + "_" + this.FORCE_IPVX, forceipv6);
        }
        this.forceipvx = forceipv6;
    }

    public String getAutoBccEmail() {
        return autoBccEmail;
    }

    public void setAutoBccEmail(String autoBccEmail) {
        if (autoBccEmail == null) {
            editor.remove(accountId + "_" + this.AUTOBCC);
        } else {
            editor.putString(accountId + "_" + this.AUTOBCC, autoBccEmail);
        }
        this.autoBccEmail = autoBccEmail;
    }

    public boolean isFolderExSentIsDefault() {
        return this.folderExSentIsDefault;
    }

    public void setFolderExSentIsDefault(boolean folderExSentIsDefault) {
        // True is the default and removes the key, while false is stored explicitly; load()
        // restores true when the key is absent.
        if (folderExSentIsDefault) {
            editor.remove(accountId + "_" + FOLDER_EX_SENT_ISDEFAULT);
        } else {
            editor.putBoolean(accountId + "_" + FOLDER_EX_SENT_ISDEFAULT, folderExSentIsDefault);
        }
        this.folderExSentIsDefault = folderExSentIsDefault;
    }

    public boolean isFolderExDraftIsDefault() {
        return this.folderExDraftIsDefault;
    }

    public void setFolderExDraftIsDefault(boolean folderExDraftIsDefault) {
        if (folderExDraftIsDefault) {
            editor.remove(accountId + "_" + FOLDER_EX_DRAFT_ISDEFAULT);
        } else {
            editor.putBoolean(accountId + "_" + FOLDER_EX_DRAFT_ISDEFAULT, folderExDraftIsDefault);
        }
        this.folderExDraftIsDefault = folderExDraftIsDefault;
    }

    public boolean storeSentMails() {
        return this.storeSentMails;
    }

    public void setStoreSentMails(boolean storeSentMails) {
        // Stored only when false, matching the true default in load().
        if (storeSentMails) {
            editor.remove(accountId + "_" + STORE_SENT_MAILS);
        } else {
            editor.putBoolean(accountId + "_" + STORE_SENT_MAILS, storeSentMails);
        }
        this.storeSentMails = storeSentMails;
    }

    public boolean hasCryptoMethodLimitation() {
        // Any stored limitation string, even one naming a single method, counts as a limitation.
        return limitCryptoMethod != null;
    }

    public boolean allowCryptoMethodSMIME() {
        // Checks by substring on the underscore-joined limitation string written by
        // setCryptoMethodLimitation, such as "SMIME_PGPTEXT".
        return limitCryptoMethod != null && limitCryptoMethod.contains("SMIME");
    }

    public boolean allowCryptoMethodPGPMIME() {
        return limitCryptoMethod != null && limitCryptoMethod.contains("PGPMIME");
    }

    public boolean allowCryptoMethodPGPTEXT() {
        return limitCryptoMethod != null && limitCryptoMethod.contains("PGPTEXT");
    }

    public boolean allowCryptoOnlySMIME() {
        // True only when S/MIME is listed and neither PGP form is; it is false when no limitation
        // is stored.
        return (allowCryptoMethodSMIME() && !allowCryptoMethodPGPMIME() && !allowCryptoMethodPGPTEXT());
    }

    public boolean allowCryptoOnlyPGP() {
        // True when at least one PGP form is listed and S/MIME is not; it is false when no
        // limitation is stored.
        return (!allowCryptoMethodSMIME() && (allowCryptoMethodPGPMIME() || allowCryptoMethodPGPTEXT()));
    }

    public void removeCryptoMethodLimitations() {
        // Clears the field and stages removal of the key, without committing.
        limitCryptoMethod = null;
        editor.remove(accountId + "_" + LIMIT_CRYPTO_METHOD);
    }

    public void setCryptoMethodLimitation(boolean smime, boolean pgpmime, boolean pgptext) {
        StringBuilder cryptoPrefs = new StringBuilder();
        if (smime) {
            cryptoPrefs.append("_SMIME");
        }
        if (pgpmime) {
            cryptoPrefs.append("_PGPMIME");
        }
        if (pgptext) {
            cryptoPrefs.append("_PGPTEXT");
        }
        // Each chosen method adds "_NAME", and the first underscore is stripped. For example,
        // smime and pgptext give "SMIME_PGPTEXT". Choosing none or all three stores no limitation
        // at all.
        if (cryptoPrefs.length() > 0 && (smime != true || pgpmime != true || pgptext != true)) {
            editor.putString(accountId + "_" + LIMIT_CRYPTO_METHOD, cryptoPrefs.substring(1));
            limitCryptoMethod = cryptoPrefs.substring(1);
        } else {
            removeCryptoMethodLimitations();
        }
    }

    public String getOAuthState() {
        return oauthState;
    }

    public void setOAuthState(String state) {
        // Null removes the stored OAuth state; the token and secret setters below follow the same
        // rule.
        if (state == null) {
            editor.remove(accountId + "_" + this.OAUTH_STATE);
        } else {
            editor.putString(accountId + "_" + this.OAUTH_STATE, state);
        }
        oauthState = state;
    }

    public String getOAuthAccessToken() {
        return oauthAccessToken;
    }

    public void setOAuthAccessToken(String token) {
        if (token == null) {
            editor.remove(accountId + "_" + this.OAUTH_ACCESS_TOKEN);
        } else {
            editor.putString(accountId + "_" + this.OAUTH_ACCESS_TOKEN, token);
        }
        oauthAccessToken = token;
    }

    public String getOAuthClientSecret() {
        return oauthClientSecret;
    }

    public void setOAuthClientSecret(String secret) {
        if (secret == null) {
            editor.remove(accountId + "_" + this.OAUTH_CLIENT_SECRET);
        } else {
            editor.putString(accountId + "_" + this.OAUTH_CLIENT_SECRET, secret);
        }
        oauthClientSecret = secret;
    }

    public long nextMailboxCheckDelay() {
        // Returns milliseconds until the next check, 1 to ask for an immediate check during peak
        // time, or -1 when neither interval is set or no later time can be found.
        if (getPeakRefreshIntervall() > 0 || getOffPeakRefreshIntervall() > 0) {
            Calendar now = Calendar.getInstance();
            Calendar next = Calendar.getInstance();
            if (Util.isOffPeak(now, this)) {
                // off peak
                if (getOffPeakRefreshIntervall() > 0) {
                    // next check is the intervall
                    next.add(Calendar.MINUTE, getOffPeakRefreshIntervall());
                    // When adding the off-peak interval crosses into peak time, the check moves to
                    // the time that Util.getNextPeakStart returns instead.
                    if (Util.isOffPeak(next, this) == false) {
                        // intervall is already into the peak hours
                        next = Util.getNextPeakStart(next, this, true);
                    }
                } else {
                    // no intervall set, get next peak start
                    if (getPeakDays().isEmpty()) {
                        // no peak time set
                        return -1;
                    }
                    // With no off-peak interval, the next check is the start of the next peak
                    // period, or -1 when there are no peak days.
                    next = Util.getNextPeakStart(next, this, false);
                }
            } else {
                // peak time
                if (getPeakRefreshIntervall() > 0) {
                    next.add(Calendar.MINUTE, getPeakRefreshIntervall());
                    // For example, with a 15-minute peak interval at 10:00, next is 10:15. A
                    // pending check stored for 10:05, or none stored at all, returns 1. One stored
                    // for 10:30 falls through and returns 15 minutes, that is 900000 ms.
                    if (nextMailboxCheck == -1 || nextMailboxCheck < next.getTimeInMillis()) {
                        // no pending check, or the pending check is before the next intervall
                        return 1;
                    }
                } else {
                    // no intervall set
                    next = Util.getNextPeakEnd(next, this, false);
                }
            }
            // When a Util helper returns null, no delay is computed and the method falls through
            // to -1.
            if (next != null) {
                return next.getTimeInMillis() - now.getTimeInMillis();
            }
        }
        return -1;
    }

}
