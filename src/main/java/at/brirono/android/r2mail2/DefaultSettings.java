/*
 * Holds one lazily built, process-wide table of built-in default values for preference keys, which
 * init fills once and static typed getters read. Each getter looks up the key and returns the
 * stored value only when it has the requested Java type. Otherwise it returns a fixed fallback
 * (false, null or -1), so callers always get a value, even for keys that are absent or stored
 * under another type.
 */
package at.brirono.android.r2mail2;

import java.util.HashMap;
import java.util.Map;

public class DefaultSettings implements Constants{

	/**
	 * Single shared instance; stays null until the first getInstance call creates it.
	 */
	private static DefaultSettings INSTANCE = null;
	/**
	 * Maps preference key to default value. Values are Boolean, String or Integer exactly as init
	 * stores them, and each typed getter only matches its own type.
	 */
	private final Map<String,Object> defaults = new HashMap<>();

	/**
	 * get the DefaultSettings Instance
	 * @return an entire set of default values
	 */
	public static DefaultSettings getInstance(){
		// The first call creates the object and fills the table; every later call returns that
		// same object, so init runs once here.
		if (INSTANCE == null ){
			INSTANCE = new DefaultSettings();
			INSTANCE.init();
		}
		return INSTANCE;
	}

	/**
	 * A key put twice keeps its last value. Number-like defaults stored as Strings ("1", "5",
	 * "10") must be read with getString and parsed by the caller, because getInt returns -1 for
	 * them.
	 */
	private void init(){
		//General Settings
		this.defaults.put("prefKeyDebug", false);
		this.defaults.put("prefKeyStartOnBoot", false);
		this.defaults.put("prefKeyExitStopAll", false);
		this.defaults.put("prefKeyWidget", false);
		this.defaults.put("prefKeyFileLocation", false);
		this.defaults.put("prefKeyEncStore", false );
		this.defaults.put("prefKeyCleanupInterval", "1");
		this.defaults.put("prefKeyCleanupEmptyTrash", false);
		this.defaults.put("prefKeyMasterPassValidity", "5");
		this.defaults.put("prefKeyMasterPassWipe", false);
		// The only Integer default, so getInt returns 10 for this key while getString returns
		// null.
		this.defaults.put("prefKeyMasterPassWipeCount", 10);
		this.defaults.put("prefKeyMasterPassStatusbarIcon",true);
		// String like prefKeyMasterPassValidity; its screen stores strings and its readers use getString.
		this.defaults.put("prefKeyKeyPassCacheTime","-1");
		this.defaults.put("prefDownloadIssuerCert", true);
		this.defaults.put("prefUseSystemRootStore", true);
		// This String and others like it below name one option of a choice rather than free text,
		// and are read with getString.
		this.defaults.put("prefRevokationCheckOrder", "OCSP_CRL");


		// Security Settings
		this.defaults.put("prefKeySMIMEvsPGP", "SMIME_PGP");
		this.defaults.put("prefKeyMixSMIMEandPGP", false);
		this.defaults.put("prefKeyPGPMime", true);
		this.defaults.put("prefKeyDigest", "SHA256withRSA");
		this.defaults.put("prefKeyEncAlg", "AES256_CBC");
		this.defaults.put("prefKeyStrictCertCheck", false);
		this.defaults.put("prefKeyAllowSelfSigned", false);
		this.defaults.put("prefKeyImportOnReply", true);
		this.defaults.put("prefKeyAutoAddKeys", false);
		this.defaults.put("prefKeyAutoAddKeysDialog", true);
		this.defaults.put("prefKeyReplyEncryptedOnEncryptedMails", true);
		this.defaults.put("prefKeyEncKeySelectionSchema", "all");
		this.defaults.put("prefKeyEnableWeakCipher", false);
		this.defaults.put("prefKeyUseSKIinSMIME", true);
		this.defaults.put("prefKeyProtectedHeadersEnable", false);
		this.defaults.put("prefKeyProtectedHeadersReplaceHeadersDB", true);
		this.defaults.put("prefKeyProtectedHeadersSubjectReplace", "Encrypted Message");
		this.defaults.put("prefKeyIgnorePGPIntegrity", false);

		// Notification
		this.defaults.put("prefKeyNotificationEnabled", true);
		this.defaults.put("prefKeyNotificationTaskbar", true);
		this.defaults.put("prefKeyNotificationVibrate", true);
		// The colour is kept as "#RRGGBB" text; turning it into a colour value is up to the
		// reader.
		this.defaults.put("prefKeyNotificationLEDColor", "#F3971B");
		this.defaults.put("prefKeyNotificationOnEveryNewMail", false);
		this.defaults.put("prefKeyNotificationShowDate", false);
		this.defaults.put("prefKeyNotificationShowSubject", false);
		this.defaults.put("prefKeyNotificationShowSender", false);
		this.defaults.put("prefKeyNotificationShowAccountName", false);
		this.defaults.put("prefKeyNotificationShowContent", false);

		// General
		this.defaults.put("prefKeyTheme", false);
		this.defaults.put("prefKeyUseNavDrawer", true);
		this.defaults.put("prefKeyViewHTML", true);
		this.defaults.put("prefKeySmartInbox", false);
		this.defaults.put("prefKeySmartInboxOpen", false);
		this.defaults.put("prefKeyFolderExpandLocal", false);
		this.defaults.put("prefKeyFolderExpandAccount", false);
		this.defaults.put("prefKeyShowProgressOverlay", false);
		//Message List
		this.defaults.put("prefKeyThreadView", false);
		this.defaults.put("prefKeyFromTo", false);
		this.defaults.put("prefKeyUnCheckOnClick", true);
		this.defaults.put("prefKeyMListShowCheckbox", true);
		this.defaults.put("prefKeyMListShowStar", true);
		this.defaults.put("prefKeyMListShowContactBagde", true);
		this.defaults.put("prefKeyMListShowSender", "prefKeyMListShowSenderPersonal");
		this.defaults.put("prefKeyMListShowIndicator", true);
		this.defaults.put("prefKeyMListDateTime", false);
		this.defaults.put("prefKeyContextMenu", false);
		this.defaults.put("prefKeyShowFilter", true);

		//Composer
		this.defaults.put("prefKeyComposerViewAdd", true);
		this.defaults.put("prefKeyComposerRcptFormat", "prefKeyComposerRcptFormatFull");
		this.defaults.put("prefKeyComposerShowCC", false);
		this.defaults.put("prefKeyComposerShowCryptoOpt", true);
		this.defaults.put("prefKeyComposerUseRichText", false);
		this.defaults.put("prefKeyComposerNoLandscape", true);
		this.defaults.put("prefKeyComposerCompressImage", "prefKeyComposerCompressImageAsk");

		//Camera
		this.defaults.put("prefKeyEnableCamera", false);
		this.defaults.put("prefKeyCameraUseSystemApp", false);
		this.defaults.put("prefKeyCameraUseSystemGallery", false);
		this.defaults.put("prefKeyCameraDisableFrontCamera", false);

		//Notes
		this.defaults.put("prefKeyEnableNotes", false);
		this.defaults.put("prefKeyNoteSnoozeTime", "10");
		this.defaults.put("prefKeyNoteShowContentOfAlarm", false);
		this.defaults.put("prefKeyNoteSortNewestFirst", true);
		this.defaults.put("prefKeyNoteEnableSwipe", false);

		//Messages
		this.defaults.put("prefKeyWarnOnEmtpySubject", true);
		this.defaults.put("prefKeyConfirmDeletionOfMessages", true);
		this.defaults.put("prefKeyConfirmEditDraft", false);
		this.defaults.put("prefKeyShowRemoteContent", false);
		this.defaults.put("prefKeySignatureEndOfMessage", false);
		this.defaults.put("prefKeySignatureInDraft", false);
		this.defaults.put("prefKeyShortQuoteInfo", false);
		this.defaults.put("prefKeyPrevNextNav", false);
		this.defaults.put("prefKeyPrevOpenAttAsFile", false);
		this.defaults.put("prefKeyForceBase64Encoding", false);
		this.defaults.put("prefKeyMarkAsReadOnOpen",true);
		this.defaults.put("prefKeyAllowScreenshots", false);
	}

	/**
	 * Boolean values are returned unchanged. String values go through Boolean.valueOf, which gives
	 * true only for "true" ignoring case, so prefKeyCleanupInterval ("1") yields false. A missing
	 * key or any other type also yields false.
	 */
	public static boolean getBoolean(String key){
		if (getInstance().defaults.containsKey(key)){
			Object tmp = getInstance().defaults.get(key);
			if(tmp instanceof Boolean){
				return (boolean)tmp;
			}else if(tmp instanceof String){
				return Boolean.valueOf((String)tmp);
			}
		}
		return false;
	}

	/**
	 * Returns only String values. A Boolean key such as prefKeyDebug, or an unknown key, gives
	 * null, so callers must handle null.
	 */
	public static String getString(String key){
		if (getInstance().defaults.containsKey(key)){
			Object tmp = getInstance().defaults.get(key);
			if(tmp instanceof String){
				return (String)tmp;
			}
		}
		return null;
	}

	/**
	 * Returns only Integer values. For example, prefKeyMasterPassValidity holds the String "5" and
	 * so gives -1. The fallback -1 cannot be told apart from a stored -1.
	 */
	public static int getInt(String key){
		if (getInstance().defaults.containsKey(key)){
			Object tmp = getInstance().defaults.get(key);
			if(tmp instanceof Integer){
				return (int)tmp;
			}
		}
		return -1;
	}

	/**
	 * Accepts only Long values. The Integer 10 under prefKeyMasterPassWipeCount is not a Long, so
	 * it also gives -1.
	 */
	public static long getLong(String key){
		if (getInstance().defaults.containsKey(key)){
			Object tmp = getInstance().defaults.get(key);
			if(tmp instanceof Long){
				return (long)tmp;
			}
		}
		return -1;
	}

	/**
	 * Returns the raw, untyped value, or null for an unknown key; the caller must check the type
	 * itself.
	 */
	public static Object get(String key){
		if (getInstance().defaults.containsKey(key)){
			return getInstance().defaults.get(key);
		}
		return null;
	}

}
