/*
 * Collects the app's shared constants: request codes, extra keys, action strings, preference keys
 * with their value strings, file and directory names, colors, and groups of preference keys for
 * settings backup. Only the backup groups, built from keys declared above them, and the storage
 * paths, built from one external storage root, derive from other members. Every interface member
 * is implicitly public, static and final, so fields written as just "static final" are public too.
 * Literal int and String fields are compile-time constants copied into each class that uses them,
 * so changing one needs those classes recompiled; fields set by method calls are computed once,
 * when the interface is initialized.
 */
package at.brirono.android.r2mail2;

import android.graphics.Color;
import android.os.Environment;

/**
 * A class implementing this interface can use these names unqualified; any other class writes
 * Constants.NAME.
 */
public interface Constants {
    /**
     * The request codes run from 1 to 25 with no gaps and no repeats; a new one can take 26 so
     * that each value still maps to exactly one constant.
     */
    public static final int REQ_CODE_PASSWORD_KEY = 1;
    public static final int REQ_CODE_PASSWORD_GENERIC = 2;
    public static final int REQ_CODE_PASSWORD_IMPORTP12 = 3;
    public static final int REQ_CODE_DECRYPT_P7M = 4;
    public static final int REQ_CODE_PASSWORD_CHANGESTOREPASS = 5;
    public static final int REQ_CODE_PASSWORD_CHANGEKEYPASS = 6;
    public static final int REQ_CODE_PASSWORD_SDACTION = 7;
    public static final int REQ_CODE_MASTER_PASS = 8;
    public static final int REQ_CODE_MASTER_PASS_CHANGE = 9;
    public static final int REQ_CODE_MASTER_PASS_CREATE = 10;
    public static final int REQ_CODE_PASSWORD_IMPORTP12_URI = 11;
    public static final int REQ_CODE_RCPT_TO = 12;
    public static final int REQ_CODE_RCPT_CC = 13;
    public static final int REQ_CODE_RCPT_BCC = 14;
    public static final int REQ_CODE_FILE_SELECTOR = 15;
    public static final int REQ_CODE_DIR_SELECTOR = 16;
    public static final int REQ_CODE_SD_GETCERT = 17;
    public static final int REQ_CODE_SD_SIGN = 18;
    public static final int REQ_CODE_SD_DECRYPT = 19;
    public static final int REQ_CODE_SD_DELETE = 20;
    public static final int REQ_CODE_SD_ADD = 21;
    public static final int REQ_CODE_SD_CHANGE_PIN = 22;
    public static final int REQ_CODE_WIPE_PASS_CHANGE = 23;
    public static final int REQ_CODE_GET_OAUTH_TOKEN = 24;
    public static final int REQ_CODE_NOTIFICATION_SOUND = 25;

    /**
     * The fragment id keys here and under RETURN_KEY_FILE_SELECTOR_FRAGID are different strings,
     * "fragementid" and "fragmentId", so a value stored under one is not found under the other.
     */
    public static final String RETURN_KEY_PASSWORD_DIALOG_FRAGID = "fragementid";
    /**
     * RETURN_KEY_PASSWORD_DIALOG_KEYALIAS and INTENT_KEY_PASSWORD_DIALOG_KEYALIAS hold the same
     * string, as do the two ACTION keys, so either name reaches the same extra; changing one
     * string without the other splits them.
     */
    public static final String RETURN_KEY_PASSWORD_DIALOG_KEYALIAS = "keyalias";
    public static final String RETURN_KEY_PASSWORD_DIALOG_PASS = "wortpass";
    public static final String RETURN_KEY_FILE_SELECTOR_FILEPATH = "filepath";
    public static final String RETURN_KEY_FILE_SELECTOR_FRAGID = "fragmentId";
    /**
     * Holds "storePath", the same string as INTENT_KEY_STORE_PATH, so both names address one
     * entry.
     */
    public static final String RETURN_KEY_PASSWORD_DIALOG_KEYSTORE = "storePath";
    public static final String RETURN_KEY_PASSWORD_DIALOG_KEYID = "keyid";
    /**
     * Differs from RETURN_KEY_PASSWORD_DIALOG_PASS only by its suffix, so old and new password can
     * sit in one set of extras without clashing.
     */
    public static final String RETURN_KEY_PASSWORD_DIALOG_NEWPASS = "wortpassneu";
    public static final String RETURN_KEY_PASSWORD_DIALOG_P12FILE = "p12filepath";
    public static final String RETURN_KEY_PASSWORD_DIALOG_ISPGP = "ispgp";
    public static final String RETURN_KEY_PASSWORD_DIALOG_ACTION = "action";
    public static final String RETURN_KEY_PASSWORD_DIALOG_SDACTION = "sdaction";

    public static final String INTENT_KEY_PASSWORD_DIALOG_KEYALIAS = "keyalias";
    public static final String INTENT_KEY_PASSWORD_DIALOG_TEXT = "pwdText";
    public static final String INTENT_KEY_PASSWORD_DIALOG_ACTION = "action";
    public static final String INTENT_KEY_REQ_CODE = "reqCode";
    public static final String INTENT_KEY_FILE_EXTENSION_FILTER = "extFilter";
    public static final String INTENT_KEY_STORE_PATH = "storePath";

    /**
     * The six action strings share the prefix at.brirono.android.x509tools rather than this
     * package's at.brirono.android.r2mail2, and each one is unique within the set.
     */
    public static final String SIGN = "at.brirono.android.x509tools.SIGN";
    public static final String VERIFY = "at.brirono.android.x509tools.VERIFY";
    public static final String VIEW = "at.brirono.android.x509tools.VIEW";
    public static final String ENCRYPT = "at.brirono.android.x509tools.ENCRYPT";
    public static final String DECRYPT = "at.brirono.android.x509tools.DECRYPT";
    public static final String SIGNANDENCRYPT = "at.brirono.android.x509tools.SIGNANDENCRYPT";

    /**
     * The key's value is the same text as its constant name.
     */
    public static final String EXTRA_ERROR = "EXTRA_ERROR";

    /**
     * None of these five keys appears in any backup group at the end of this interface, so a
     * settings backup built from those groups leaves them out.
     */
    public static final String PREFS_KEY_AES = "preKeyAES";
    public static final String PREFS_KEY_IV = "preKeyIV";
    public static final String PREFS_KEY_SALT = "preKeySALT";
    public static final String PREFS_KEY_VALID_LIC_DATE = "preKeyValidLicDate";
    public static final String PREFS_KEY_BACKGROUND_SYNC = "preKeyBackgroundSync";

    /**
     * The three RSA entries make up the whole of BACKUP_PREFS_RSA_KEY, while the five ECC entries
     * below appear in no backup group.
     */
    public static final String PREFS_KEY_RSAPUB = "rsaPublic";
    public static final String PREFS_KEY_RSAPRIV = "rsaPrivate";
    public static final String PREFS_KEY_RSAPRIVISENC = "rsaPrivEnc";
    public static final String PREFS_KEY_ECCPUB = "eccPublic";
    /**
     * The _FIX constants are separate keys, "eccPublicDH" and "eccPrivateDH", so they store their
     * own entries beside "eccPublic" and "eccPrivate".
     */
    public static final String PREFS_KEY_ECCPUB_FIX = "eccPublicDH";
    public static final String PREFS_KEY_ECCPRIV = "eccPrivate";
    public static final String PREFS_KEY_ECCPRIV_FIX = "eccPrivateDH";
    public static final String PREFS_KEY_ECCPRIVISENC = "eccPrivEnc";


    /**
     * PREFS_KEY_VERSION, PREFS_KEY_OLDVERSION and PREFS_KEY_STOREPASSWORD are in no backup group.
     */
    public static final String PREFS_KEY_VERSION = "prefVersion";
    public static final String PREFS_KEY_OLDVERSION = "oldVersion";
    public static final String PREFS_KEY_STOREPASSWORD = "keyStoreIntegrityPass";
    public static final String PREFS_KEY_DOWNLAOD_CERTS = "prefDownloadIssuerCert";
    public static final String PREFS_KEY_STRICT_CERT_CHECK = "prefKeyStrictCertCheck";
    public static final String PREFS_KEY_ALLOW_SELFSIGNED = "prefKeyAllowSelfSigned";
    public static final String PREFS_KEY_ENABLE_WEAK_CIPHER = "prefKeyEnableWeakCipher";
    public static final String PREFS_KEY_USESYSTEM_ROOT = "prefUseSystemRootStore";
    public static final String PREFS_KEY_DEBUG = "prefKeyDebug";
    public static final String PREFS_KEY_LANGUAGE = "prefKeyLanguage";
    public static final String PREFS_KEY_EXIT_STOP_ALL = "prefKeyExitStopAll";
    public static final String PREFS_KEY_REVOCE_ORDER = "prefRevokationCheckOrder";
    public static final String PREFS_KEY_SMIMEvsPGP = "prefKeySMIMEvsPGP";
    public static final String PREFS_KEY_MIX_SMIME_PGP = "prefKeyMixSMIMEandPGP";
    public static final String PREFS_KEY_DIGEST = "prefKeyDigest";
    public static final String PREFS_KEY_START_ON_BOOT = "prefKeyStartOnBoot";
    public static final String PREFS_KEY_WIDGET = "prefKeyWidget";
    public static final String PREFS_KEY_SMART_INBOX = "prefKeySmartInbox";
    public static final String PREFS_KEY_FILE_LOCATION = "prefKeyFileLocation";
    public static final String PREFS_KEY_CLEANUP = "prefKeyCleanup";
    public static final String PREFS_KEY_CLEANUP_INTERVAL = "prefKeyCleanupInterval";
    public static final String PREFS_KEY_ENC_DATA = "prefKeyEncStore";
    public static final String PREFS_KEY_THEME = "prefKeyTheme";
    public static final String PREFS_KEY_SUPPORT_EMAIL = "prefKeySupportEmail";
    public static final String PREFS_KEY_MASTERPASS_WIPE = "prefKeyMasterPassWipe";
    public static final String PREFS_KEY_WIPEPASS = "prefKeyWipePassword";
    public static final String PREFS_KEY_WIPEPASS_HEX_SALT = "prefKeyWipePasswordHexSalt";
    public static final String PREFS_KEY_WIPEPASS_CHANGE = "prefKeyChangeWipePassword";
    public static final String PREFS_KEY_MASTERPASS_VALITITY = "prefKeyMasterPassValidity";
    public static final String PREFS_KEY_RESTORE_SETTINGS = "prefKeyRestoreSettings";
    public static final String PREFS_KEY_BACKUP_SETTINGS = "prefKeyBackupSettings";
    public static final String PREFS_KEY_BACKUP_RESTORE = "prefKeyBackupRestore";
    public static final String PREFS_KEY_MASTERPASS_CHANGE = "prefKeyChangeMasterPassword";
    public static final String PREFS_KEY_DATE_FORMAT = "prefKeyDateFormat";
    public static final String PREFS_KEY_TIME_FORMAT = "prefKeyTimeFormat";
    public static final String PREFS_KEY_FORCE_BASE64_ENCODING = "prefKeyForceBase64Encoding";
    public static final String PREFS_KEY_PGPMIME = "prefKeyPGPMime";
    public static final String PREFS_KEY_IMPORT_ONREPLY = "prefKeyImportOnReply";
    public static final String PREFS_KEY_AUTOADD_KEYS = "prefKeyAutoAddKeys";
    public static final String PREFS_KEY_CAMERA_ENABLE = "prefKeyEnableCamera";
    public static final String PREFS_KEY_CAMERA_USE_SYSTEM_APP = "prefKeyCameraUseSystemApp";
    public static final String PREFS_KEY_CAMERA_USE_SYSTEM_GALLERY = "prefKeyCameraUseSystemGallery";
    public static final String PREFS_KEY_CAMERA_RESOLUTION_FRONT = "prefKeyCameraResolutionFront";
    public static final String PREFS_KEY_CAMERA_RESOLUTION_BACK = "prefKeyCameraResolutionBack";
    public static final String PREFS_KEY_CAMERA_DISABLE_FRONT_CAMERA = "prefKeyCameraDisableFrontCamera";
    public static final String PREFS_KEY_CONFIRM_DELETE = "prefKeyConfirmDeletionOfMessages";
    public static final String PREFS_KEY_CONFIRM_EDIT_DRAFT = "prefKeyConfirmEditDraft";
    public static final String PREFS_KEY_MASTERPASS_STATUS_ICON = "prefKeyMasterPassStatusbarIcon";
    public static final String PREFS_KEY_KEYPASS_CACHE_TIME = "prefKeyKeyPassCacheTime";
    public static final String PREFS_KEY_AUTOADD_KEYS_DIALOG = "prefKeyAutoAddKeysDialog";
    public static final String PREFS_KEY_MASTERPASS_WIPE_COUNT = "prefKeyMasterPassWipeCount";
    public static final String PREFS_KEY_OPEN_ATT_AS_FILE = "prefKeyPrevOpenAttAsFile";
    public static final String PREFS_KEY_MARK_AS_READ_ON_OPEN = "prefKeyMarkAsReadOnOpen";
    public static final String PREFS_KEY_IGNORE_PGP_INTEGRITY = "prefKeyIgnorePGPIntegrity";
    public static final String PREFS_KEY_CLEANUP_EMPTY_TRASH = "prefKeyCleanupEmptyTrash";
    /**
     * These three keys are in no backup group, unlike PREFS_KEY_CLEANUP_INTERVAL and
     * PREFS_KEY_CLEANUP_EMPTY_TRASH, which are in BACKUP_PREFS_GENERAL.
     */
    public static final String PREFS_KEY_CLEAN_CONTACTS = "prefKeyCleanContacts";
    public static final String PREFS_KEY_CLEAN_LOCAL_MAILS = "prefKeyCleanLocalMails";
    public static final String PREFS_KEY_REORGANIZE_LOCAL_STORE = "prefKeyReorganizeLocalStore";

    public static final String PREFS_KEY_SHOW_REMOTE_CONTENT = "prefKeyShowRemoteContent";

    public static final String PREFS_KEY_WARN_EMPTY_SUBJECT = "prefKeyWarnOnEmtpySubject";
    public static final String PREFS_KEY_SIGNATURE_END = "prefKeySignatureEndOfMessage";
    public static final String PREFS_KEY_SIGNATURE_IN_DRAFT = "prefKeySignatureInDraft";
    public static final String PREFS_KEY_SHORT_QUOTE_INFO = "prefKeyShortQuoteInfo";
    public static final String PREFS_KEY_PREV_NEXT_NAV = "prefKeyPrevNextNav";
    public static final String PREFS_KEY_PROGRESS_OVERLAY = "prefKeyShowProgressOverlay";

    /**
     * Several MLIST constants hold strings without "MList" ("prefKeyFromTo",
     * "prefKeyUnCheckOnClick", "prefKeyThreadView", "prefKeyShowFilter"), so the constant name
     * does not predict the stored key text.
     */
    public static final String PREFS_KEY_MLIST_DATETIME = "prefKeyMListDateTime";
    public static final String PREFS_KEY_MLIST_FROM_TO = "prefKeyFromTo";
    public static final String PREFS_KEY_MLIST_INDICATOR = "prefKeyMListShowIndicator";
    public static final String PREFS_KEY_MLIST_UNCHECK_ON_CLICK = "prefKeyUnCheckOnClick";
    public static final String PREFS_KEY_MLIST_THREAD_VIEW = "prefKeyThreadView";
    public static final String PREFS_KEY_MLIST_STAR = "prefKeyMListShowStar";
    public static final String PREFS_KEY_MLIST_CHECKBOX = "prefKeyMListShowCheckbox";
    public static final String PREFS_KEY_MLIST_SHOW_FILTER = "prefKeyShowFilter";

    /**
     * The four digest strings use the Java "<digest>with<cipher>" signature algorithm naming, so
     * each can be passed to Signature.getInstance as written, given a provider that offers it.
     */
    public static final String PREFS_KEY_DIGEST_SHA1 = "SHA1withRSA";
    public static final String PREFS_KEY_DIGEST_SHA256 = "SHA256withRSA";
    public static final String PREFS_KEY_DIGEST_SHA512 = "SHA512withRSA";
    public static final String PREFS_KEY_DIGEST_RIPEMD160 = "RIPEMD160withRSA";

    /**
     * These four strings are values, not keys; OCSP_CRL joins the two single names with an
     * underscore, and NONE is a fourth, separate value.
     */
    public static final String PREFS_KEY_REVOCE_ORDER_OCSP = "OCSP";
    public static final String PREFS_KEY_REVOCE_ORDER_CRL = "CRL";
    public static final String PREFS_KEY_REVOCE_ORDER_OCSP_CRL = "OCSP_CRL";
    public static final String PREFS_KEY_REVOCE_ORDER_NONE = "NONE";

    /**
     * PREFS_KEY_ENCALG is a key; the three strings after it share its name as a prefix and hold
     * algorithm labels with underscores, not in the algorithm/mode/padding form of JCA
     * transformation strings.
     */
    public static final String PREFS_KEY_ENCALG = "prefKeyEncAlg";
    public static final String PREFS_KEY_ENCALG_DES_EDE3_CBC = "DES_EDE3_CBC";
    public static final String PREFS_KEY_ENCALG_AES128_CBC = "AES128_CBC";
    public static final String PREFS_KEY_ENCALG_AES256_CBC = "AES256_CBC";

    public static final String PREFS_KEY_USE_DRAWER = "prefKeyUseNavDrawer";
    public static final String PREFS_KEY_SMART_INBOX_OPEN = "prefKeySmartInboxOpen";

    public static final String PREFS_KEY_FOLDER_EXPAND_LOCAL = "prefKeyFolderExpandLocal";
    public static final String PREFS_KEY_FOLDER_EXPAND_ACCOUNT = "prefKeyFolderExpandAccount";
    public static final String PREFS_KEY_REPLY_ENCRYPTED = "prefKeyReplyEncryptedOnEncryptedMails";
    public static final String PREFS_KEY_DEMO_COUNT = "prefKeyDemoCount";

    public static final String PREFS_KEY_VIEW_HTML = "prefKeyViewHTML";


    /**
     * Of these seven sender and badge keys, only PREFS_KEY_MLIST_SENDER and
     * PREFS_KEY_MLIST_CONTACTBADGE are in BACKUP_PREFS_DISPLAY.
     */
    public static final String PREFS_KEY_MLIST_SENDER = "prefKeyMListShowSender";
    public static final String PREFS_KEY_MLIST_SENDER_FULL = "prefKeyMListShowSenderFull";
    public static final String PREFS_KEY_MLIST_SENDER_PERSONAL = "prefKeyMListShowSenderPersonal";
    public static final String PREFS_KEY_MLIST_SENDER_EMAIL = "prefKeyMListShowSenderEmail";
    public static final String PREFS_KEY_MLIST_SENDER_CONTACT_NICKNAME = "prefKeyMListShowSenderContactNickname";
    public static final String PREFS_KEY_MLIST_SENDER_CONTACT_DISPLAYNAME = "prefKeyMListShowSenderContactDisplayName";
    public static final String PREFS_KEY_MLIST_CONTACTBADGE = "prefKeyMListShowContactBagde";

    public static final String PREFS_KEY_NOTES_ENABLE = "prefKeyEnableNotes";
    public static final String PREFS_KEY_NOTES_SNOOZE_TIME = "prefKeyNoteSnoozeTime";
    /**
     * The default is the String "10", not an int, so a numeric use needs parsing, for example
     * Integer.parseInt("10") giving 10; the _DEFAULT constant is a value, not a key.
     */
    public static final String PREFS_KEY_NOTES_SNOOZE_TIME_DEFAULT = "10";
    public static final String PREFS_KEY_NOTES_SHOW_CONTENT_OF_ALARM = "prefKeyNoteShowContentOfAlarm";
    public static final String PREFS_KEY_NOTES_SORT_NEWEST_FIRST = "prefKeyNoteSortNewestFirst";
    public static final String PREFS_KEY_NOTES_ENABLE_SWIPE = "prefKeyNoteEnableSwipe";

    public static final String PREFS_KEY_PROTECT_HEADERS_ENABLED = "prefKeyProtectedHeadersEnable";
    public static final String PREFS_KEY_PROTECT_HEADERS_SUBJECT_REPLACE = "prefKeyProtectedHeadersSubjectReplace";
    /**
     * The default subject is a literal English string, not a resource, so it is not looked up per
     * locale.
     */
    public static final String PREFS_KEY_PROTECT_HEADERS_SUBJECT_REPLACE_DEFAULT = "Encrypted Message";
    /**
     * PREFS_KEY_PROTECT_HEADERS_INFO is in no backup group, while the other three protected-header
     * keys are in BACKUP_PREFS_SEC.
     */
    public static final String PREFS_KEY_PROTECT_HEADERS_INFO = "prefKeyProtectedHeadersDesc";
    public static final String PREFS_KEY_PROTECT_HEADERS_REPLACE_IN_DB = "prefKeyProtectedHeadersReplaceHeadersDB";

    /**
     * The three schema strings "longest", "all" and "newest" are short values distinct from the
     * key "prefKeyEncKeySelectionSchema"; BACKUP_PREFS_SEC holds only the key.
     */
    public static final String PREFS_KEY_ENC_KEY_SELECTION_SCHEMA = "prefKeyEncKeySelectionSchema";
    public static final String PREFS_KEY_ENC_KEY_SELECTION_SCHEMA_LONGEST = "longest";
    public static final String PREFS_KEY_ENC_KEY_SELECTION_SCHEMA_ALL = "all";
    public static final String PREFS_KEY_ENC_KEY_SELECTION_SCHEMA_NEWEST = "newest";

    public static final String PREFS_KEY_NOTIFICATION_ENABLED = "prefKeyNotificationEnabled";
    public static final String PREFS_KEY_NOTIFICATION_TASKBAR = "prefKeyNotificationTaskbar";
    public static final String PREFS_KEY_NOTIFICATION_VIBRATE = "prefKeyNotificationVibrate";
    public static final String PREFS_KEY_NOTIFICATION_SOUND = "prefKeyNotificationSound";
    public static final String PREFS_KEY_NOTIFICATION_LED_COLOR = "prefKeyNotificationLEDColor";
    /**
     * "#F3971B" parses, for example with Color.parseColor, to the opaque int 0xFFF3971B, that is
     * red 243, green 151, blue 27; it is close to, but not equal to, R2_COLOR.
     */
    public static final String PREFS_KEY_NOTIFICATION_LED_COLOR_DEFAULT = "#F3971B";

    public static final String PREFS_KEY_NOTIFICATION_ON_EVERY_NEW_MAIL = "prefKeyNotificationOnEveryNewMail";
    public static final String PREFS_KEY_NOTIFICATION_SHOW_DATE = "prefKeyNotificationShowDate";
    public static final String PREFS_KEY_NOTIFICATION_SHOW_SENDER = "prefKeyNotificationShowSender";
    public static final String PREFS_KEY_NOTIFICATION_SHOW_SUBJECT = "prefKeyNotificationShowSubject";
    public static final String PREFS_KEY_NOTIFICATION_SHOW_ACCOUNT_NAME = "prefKeyNotificationShowAccountName";
    public static final String PREFS_KEY_NOTIFICATION_SHOW_CONTENT = "prefKeyNotificationShowContent";

    public static final String PREFS_KEY_MLIST_CONTEXT_MENU = "prefKeyContextMenu";

    /**
     * The five COMPRESS_IMG_ALWAYS, _NEVER, _ASK and RCPT_FORMAT_EMAIL, _FULL strings carry the
     * full prefKey prefix, unlike the short value strings of other settings, and none of the five
     * appears in a backup group.
     */
    public static final String PREFS_KEY_COMPOSER_USE_RICHTEXT = "prefKeyComposerUseRichText";
    public static final String PREFS_KEY_COMPOSER_NO_LANDSCAPE = "prefKeyComposerNoLandscape";
    public static final String PREFS_KEY_COMPOSER_COMPRESS_IMG = "prefKeyComposerCompressImage";
    public static final String PREFS_KEY_COMPOSER_COMPRESS_IMG_ALWAYS = "prefKeyComposerCompressImageAlways";
    public static final String PREFS_KEY_COMPOSER_COMPRESS_IMG_NEVER = "prefKeyComposerCompressImageNever";
    public static final String PREFS_KEY_COMPOSER_COMPRESS_IMG_ASK = "prefKeyComposerCompressImageAsk";
    public static final String PREFS_KEY_COMPOSER_SHOW_CC = "prefKeyComposerShowCC";
    public static final String PREFS_KEY_COMPOSER_SHOW_CRYPTO_OPT = "prefKeyComposerShowCryptoOpt";
    public static final String PREFS_KEY_COMPOSER_SHOW_ADD = "prefKeyComposerViewAdd";
    public static final String PREFS_KEY_COMPOSER_RCPT_FORMAT = "prefKeyComposerRcptFormat";
    public static final String PREFS_KEY_COMPOSER_RCPT_FORMAT_EMAIL = "prefKeyComposerRcptFormatEmail";
    public static final String PREFS_KEY_COMPOSER_RCPT_FORMAT_FULL = "prefKeyComposerRcptFormatFull";

    public static final String PREFS_KEY_ALLOW_SCREENSHOTS = "prefKeyAllowScreenshots";

    /**
     * SMIME_PGP and PGP_SMIME are distinct strings, so the order of the two names matters whenever
     * a stored value is compared against them.
     */
    public static final String PREFS_KEY_SMIMEvsPGP_SMIME = "SMIME";
    public static final String PREFS_KEY_SMIMEvsPGP_PGP = "PGP";
    public static final String PREFS_KEY_SMIMEvsPGP_SMIME_PGP = "SMIME_PGP";
    public static final String PREFS_KEY_SMIMEvsPGP_PGP_SMIME = "PGP_SMIME";

    public static final String PREFS_KEY_USE_SKI = "prefKeyUseSKIinSMIME";

    /**
     * The two keyring names and PRIVATE_STORE_FILENAME are bare file names with no directory part,
     * so each has to be joined to a directory before it locates a file.
     */
    public static final String PGP_PRIV_KEYRING = "secret.pgp";
    public static final String PGP_PUB_KEYRING = "pubring.pgp";

    /**
     * The .bks extension is the one used for BouncyCastle keystore files, as on the system store
     * path below.
     */
    public static final String PRIVATE_STORE_FILENAME = "private.bks";
    /**
     * Both system paths are absolute and do not start from SD_PATH; the directory path ends with a
     * slash, so a file name can be appended to it directly.
     */
    public static final String SYSTEM_ROOT_STORE_PATH = "/system/etc/security/cacerts.bks";
    public static final String SYSTEM_ROOT_STORE_DIR = "/system/etc/security/cacerts/";

    public static final String LOG_TAG = "R2Mail2";

    /**
     * "Android Keystore" contains a space, so it is not the provider name "AndroidKeyStore" that
     * KeyStore.getInstance accepts.
     */
    public static final String ANDROID_KEYSTORE = "Android Keystore";
    public static final String SDCARD_KEYSTORE = "SD Card";

    /**
     * Color.rgb returns an opaque ARGB int; for (241, 147, 0) that is 0xFFF19300, which as a
     * signed int is -945408. Being a method result, it is computed during interface initialization
     * rather than inlined.
     */
    public static final int R2_COLOR = Color.rgb(241, 147, 0);

    /**
     * Evaluated once, during initialization of this interface, by asking Environment for the
     * external storage root; every path below is built from this single snapshot, so a later
     * change of the root does not reach them. Fields using SD_PATH must stay below it, since a
     * simple-name use above it is an illegal forward reference.
     */
    static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    // R2 directories on external storage
    static final String SD_APP_DIR = SD_PATH + "/Android/data/at.brirono.android.r2mail2";
    /**
     * Fixed suffixes under SD_PATH. For a root of "/storage/emulated/0" this gives
     * "/storage/emulated/0/Android/data/at.brirono.android.r2mail2/data".
     */
    static final String SD_DATA_DIR = SD_PATH + "/Android/data/at.brirono.android.r2mail2/data";
    /**
     * Each app path repeats the full "/Android/data/at.brirono.android.r2mail2" segment instead of
     * building on SD_APP_DIR, so changing that segment means editing every line; with a root of
     * "/storage/emulated/0" this one ends in ".../attachments".
     */
    public static final String SD_ATTACHENT_DIR = SD_PATH + "/Android/data/at.brirono.android.r2mail2/attachments";
    /**
     * "NOTES" is upper case; on a case-sensitive file system it is a different directory from
     * "notes".
     */
    static final String SD_NOTE_DIR = SD_PATH + "/Android/data/at.brirono.android.r2mail2/NOTES";
    public static final String SD_PIC_DIR = SD_PATH + "/Android/data/at.brirono.android.r2mail2/DCIM";
    /**
     * Sits inside SD_PIC_DIR; the leading dot follows the Unix convention that hides an entry from
     * ordinary listings. For "/storage/emulated/0" the full path ends in ".../DCIM/.thumbnails".
     */
    public static final String SD_THUMBNAIL_DIR = SD_PATH + "/Android/data/at.brirono.android.r2mail2/DCIM/.thumbnails";

    /**
     * Unlike the app paths, this starts from the shared Pictures directory that Environment
     * reports and then adds "/R2Mail2"; it is also fixed at initialization.
     */
    public static final String SD_PIC_DIR_PUBLIC = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/R2Mail2";
    /**
     * Equal to SD_APP_DIR, the parent of the data, attachment, note and picture directories, so
     * log files sit beside those subdirectories rather than in one of their own.
     */
    static final String LOG_FILE_DIR = SD_APP_DIR;

    /**
     * A content URI built with this authority resolves only if a provider declares the same
     * authority string, so the two have to change together.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "at.brirono.android.r2mail2.externalfileprovider";
    /**
     * Points at "Download" directly under the storage root, outside the app's own directory tree.
     */
    public static final String BACKUP_PATH = SD_PATH + "/Download";

    /**
     * Nineteen "#rrggbb" strings, indices 0 to 18, each in the six-digit form Color.parseColor
     * accepts; "#feffff" is near-white and "#000000" is black. An index computed elsewhere has to
     * stay in that range, for example index % SMART_INBOX_COLORS.length.
     */
    public static final String[] SMART_INBOX_COLORS = {"#e65157", "#95c26f", "#53badc", "#f2a82d", "#e484e2", "#84e4df", "#8e61b1", "#dc4f22", "#d9d02f", "#637b55", "#bfa669", "#f89696", "#8e0000", "#449def", "#7d8a96", "#9ea406", "#860488", "#feffff", "#000000"};

    /**
     * The groups refer to key constants rather than repeating strings, so a changed key string
     * flows into its group; a newly added preference is left out of every group until it is listed
     * in one. final fixes only the array reference, not its elements, so the arrays should be
     * treated as read-only.
     */
    public static final String[] BACKUP_PREFS_GENERAL = {PREFS_KEY_LANGUAGE, PREFS_KEY_DEBUG, PREFS_KEY_START_ON_BOOT, PREFS_KEY_EXIT_STOP_ALL, PREFS_KEY_WIDGET, PREFS_KEY_FILE_LOCATION, PREFS_KEY_ENC_DATA, PREFS_KEY_CLEANUP_INTERVAL, PREFS_KEY_CLEANUP_EMPTY_TRASH};
    public static final String[] BACKUP_PREFS_RSA_KEY = {PREFS_KEY_RSAPUB, PREFS_KEY_RSAPRIV, PREFS_KEY_RSAPRIVISENC};
    /**
     * Keeps PREFS_KEY_WIPEPASS and PREFS_KEY_WIPEPASS_HEX_SALT in one group, so a backup taking
     * one takes the other; PREFS_KEY_WIPEPASS_CHANGE and PREFS_KEY_MASTERPASS_CHANGE are not in
     * it.
     */
    public static final String[] BACKUP_PREFS_MASTERPASS = {PREFS_KEY_MASTERPASS_VALITITY, PREFS_KEY_MASTERPASS_WIPE, PREFS_KEY_MASTERPASS_WIPE_COUNT, PREFS_KEY_MASTERPASS_STATUS_ICON, PREFS_KEY_KEYPASS_CACHE_TIME, PREFS_KEY_WIPEPASS, PREFS_KEY_WIPEPASS_HEX_SALT};
    /**
     * Holds 21 keys, listing only the key of settings such as PREFS_KEY_DIGEST, PREFS_KEY_ENCALG
     * and PREFS_KEY_REVOCE_ORDER, never the value strings declared beside them.
     */
    public static final String[] BACKUP_PREFS_SEC = {PREFS_KEY_DOWNLAOD_CERTS, PREFS_KEY_USESYSTEM_ROOT, PREFS_KEY_REVOCE_ORDER, PREFS_KEY_SMIMEvsPGP, PREFS_KEY_MIX_SMIME_PGP, PREFS_KEY_PGPMIME, PREFS_KEY_DIGEST, PREFS_KEY_ENCALG, PREFS_KEY_STRICT_CERT_CHECK, PREFS_KEY_ALLOW_SELFSIGNED, PREFS_KEY_IMPORT_ONREPLY, PREFS_KEY_AUTOADD_KEYS, PREFS_KEY_AUTOADD_KEYS_DIALOG, PREFS_KEY_REPLY_ENCRYPTED, PREFS_KEY_ENC_KEY_SELECTION_SCHEMA, PREFS_KEY_ENABLE_WEAK_CIPHER, PREFS_KEY_USE_SKI, PREFS_KEY_PROTECT_HEADERS_REPLACE_IN_DB, PREFS_KEY_PROTECT_HEADERS_ENABLED, PREFS_KEY_PROTECT_HEADERS_SUBJECT_REPLACE, PREFS_KEY_IGNORE_PGP_INTEGRITY};
    /**
     * Holds all eleven PREFS_KEY_NOTIFICATION_* keys; the LED color _DEFAULT string is a value and
     * is not listed.
     */
    public static final String[] BACKUP_PREFS_NOTIFY = {PREFS_KEY_NOTIFICATION_ENABLED, PREFS_KEY_NOTIFICATION_TASKBAR, PREFS_KEY_NOTIFICATION_VIBRATE, PREFS_KEY_NOTIFICATION_SOUND, PREFS_KEY_NOTIFICATION_LED_COLOR, PREFS_KEY_NOTIFICATION_ON_EVERY_NEW_MAIL, PREFS_KEY_NOTIFICATION_SHOW_DATE, PREFS_KEY_NOTIFICATION_SHOW_SENDER, PREFS_KEY_NOTIFICATION_SHOW_SUBJECT, PREFS_KEY_NOTIFICATION_SHOW_ACCOUNT_NAME, PREFS_KEY_NOTIFICATION_SHOW_CONTENT};
    /**
     * The largest group, with 28 keys; PREFS_KEY_COMPOSER_COMPRESS_IMG is here and again in
     * BACKUP_PREFS_MISC, so code walking every group meets that key twice.
     */
    public static final String[] BACKUP_PREFS_DISPLAY = {PREFS_KEY_THEME, PREFS_KEY_USE_DRAWER, PREFS_KEY_VIEW_HTML, PREFS_KEY_SMART_INBOX, PREFS_KEY_DATE_FORMAT, PREFS_KEY_TIME_FORMAT, PREFS_KEY_SMART_INBOX_OPEN, PREFS_KEY_FOLDER_EXPAND_LOCAL, PREFS_KEY_FOLDER_EXPAND_ACCOUNT, PREFS_KEY_PROGRESS_OVERLAY, PREFS_KEY_MLIST_THREAD_VIEW, PREFS_KEY_MLIST_FROM_TO, PREFS_KEY_MLIST_UNCHECK_ON_CLICK, PREFS_KEY_MLIST_CHECKBOX, PREFS_KEY_MLIST_STAR, PREFS_KEY_MLIST_CONTACTBADGE, PREFS_KEY_MLIST_SENDER, PREFS_KEY_MLIST_INDICATOR, PREFS_KEY_MLIST_DATETIME, PREFS_KEY_MLIST_CONTEXT_MENU, PREFS_KEY_MLIST_SHOW_FILTER, PREFS_KEY_COMPOSER_SHOW_ADD, PREFS_KEY_COMPOSER_RCPT_FORMAT, PREFS_KEY_COMPOSER_SHOW_CC, PREFS_KEY_COMPOSER_SHOW_CRYPTO_OPT, PREFS_KEY_COMPOSER_USE_RICHTEXT, PREFS_KEY_COMPOSER_NO_LANDSCAPE, PREFS_KEY_COMPOSER_COMPRESS_IMG};
    /**
     * The two camera resolution keys are in no group, while the other four camera keys and all
     * five notes keys are here.
     */
    public static final String[] BACKUP_PREFS_FEATURES = {PREFS_KEY_CAMERA_ENABLE, PREFS_KEY_CAMERA_USE_SYSTEM_APP, PREFS_KEY_CAMERA_USE_SYSTEM_GALLERY, PREFS_KEY_CAMERA_DISABLE_FRONT_CAMERA, PREFS_KEY_NOTES_ENABLE, PREFS_KEY_NOTES_SNOOZE_TIME, PREFS_KEY_NOTES_SHOW_CONTENT_OF_ALARM, PREFS_KEY_NOTES_SORT_NEWEST_FIRST, PREFS_KEY_NOTES_ENABLE_SWIPE};
    /**
     * A group with a single key.
     */
    public static final String[] BACKUP_PREFS_SUPPORT = {PREFS_KEY_SUPPORT_EMAIL};
    /**
     * PREFS_KEY_MARK_AS_READ_ON_OPEN is neither here nor in any other group, so it is left out of
     * a backup built from these arrays.
     */
    public static final String[] BACKUP_PREFS_MISC = {PREFS_KEY_WARN_EMPTY_SUBJECT, PREFS_KEY_CONFIRM_DELETE, PREFS_KEY_CONFIRM_EDIT_DRAFT, PREFS_KEY_SHOW_REMOTE_CONTENT, PREFS_KEY_SIGNATURE_END, PREFS_KEY_SIGNATURE_IN_DRAFT, PREFS_KEY_SHORT_QUOTE_INFO, PREFS_KEY_PREV_NEXT_NAV, PREFS_KEY_OPEN_ATT_AS_FILE, PREFS_KEY_FORCE_BASE64_ENCODING, PREFS_KEY_COMPOSER_COMPRESS_IMG, PREFS_KEY_ALLOW_SCREENSHOTS};
}
