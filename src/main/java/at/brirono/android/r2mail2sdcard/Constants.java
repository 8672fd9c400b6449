/*
 * Shared constants for the handler that implements this interface: storage paths, a log name and
 * tag, and the intent actions, categories and extra keys used to talk to the card service.
 * Interface fields are implicitly public, static and final, even where final is left out.
 */
package at.brirono.android.r2mail2sdcard;

import android.os.Environment;

public interface Constants
{

	/**
	 * Read once, when the interface is first initialized, from the device's external storage
	 * directory.
	 */
	public static String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	public static String APP_DIR = SD_PATH + "/Android/data/at.brirono.android.r2mail2sdcard";

	/**
	 * Same value as APP_DIR but built separately, so changing one does not change the other.
	 */
	public static String LOG_FILE_DIR = SD_PATH + "/Android/data/at.brirono.android.r2mail2sdcard";

	/**
	 * For example, SD_PATH + "/Android/data/at.brirono.android.r2mail2sdcard/tmp".
	 */
	public static String TEMP_DIR = APP_DIR + "/" + "tmp";

	public static String LOG_FILE_NAME = "r2mail2sdcard";

	public static String LOG_TAG = "R2Mail2SDCardService";

	public final static String INTENT_ACTION_GET_CERTS = "at.brirono.android.r2mail2sdcard.intent.getcerts";
	
	public final static String INTENT_ACTION_CHANGE_PIN = "at.brirono.android.r2mail2sdcard.intent.changepin";

	public final static String INTENT_ACTION_ADD = "at.brirono.android.r2mail2sdcard.intent.addkeycert";

	public final static String INTENT_ACTION_DELETE = "at.brirono.android.r2mail2sdcard.intent.deletekeycert";

	public final static String INTENT_ACTION_SIGN = "at.brirono.android.r2mail2sdcard.intent.sign";

	public final static String INTENT_ACTION_DECRYPT = "at.brirono.android.r2mail2sdcard.intent.decrpyt";

	/**
	 * addCategory adds exactly one of these two categories, chosen from the detected provider.
	 */
	public final static String INTENT_CATEGORY_CERTGATE = "at.brirono.android.r2mail2sdcard.intentcat.certgate";

	public final static String INTENT_CATEGORY_SAFESIGN = "at.brirono.android.r2mail2sdcard.intentcat.safesign";

	public final static String INTENT_ACTION_INSTALL_SERVICE = "at.brirono.android.r2mail2sdcard.intent.installsrv";
	
	/**
	 * The alias, is-key and certificate lists are parallel; parseCertResponse rejects them unless
	 * all three sizes match.
	 */
	public final static String EXTRA_ALIAS_ARRAY = "at.brirono.android.r2mail2sdcard.intent.aliasarray";
	
	public final static String EXTRA_ISKEY_ARRAY = "at.brirono.android.r2mail2sdcard.intent.iskeyarray";
	
	public final static String EXTRA_CERT_ARRAY = "at.brirono.android.r2mail2sdcard.intent.certarray";
	
	public final static String EXTRA_DIGEST = "at.brirono.android.r2mail2sdcard.intent.digest";
	
	/**
	 * PIN extras carry the output of Util.encryptPassword, not the plain PIN.
	 */
	public final static String EXTRA_PIN = "at.brirono.android.r2mail2sdcard.intent.pin";
	
	public final static String EXTRA_CURRENT_PIN = "at.brirono.android.r2mail2sdcard.intent.currpin";

	public final static String EXTRA_NEW_PIN = "at.brirono.android.r2mail2sdcard.intent.newpin";
	
	public final static String EXTRA_KEY_ALIAS = "at.brirono.android.r2mail2sdcard.intent.keyalias";
	
	/**
	 * The sign and decrypt requests set either this extra or EXTRA_MAIL_URI, never both.
	 */
	public final static String EXTRA_MAIL_STRING = "at.brirono.android.r2mail2sdcard.intent.mailstring";
	
	public final static String EXTRA_MAIL_URI = "at.brirono.android.r2mail2sdcard.intent.mailuri";
	
	/**
	 * The private addKey puts all three add extras, with null for the one that overload does not
	 * use.
	 */
	public final static String EXTRA_ADD_KEY = "at.brirono.android.r2mail2sdcard.intent.addkey";
	
	public final static String EXTRA_ADD_CERT = "at.brirono.android.r2mail2sdcard.intent.addcert";
	
	public final static String EXTRA_ADD_CERTCHAIN = "at.brirono.android.r2mail2sdcard.intent.addcertchain";
}
