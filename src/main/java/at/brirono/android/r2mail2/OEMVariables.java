package at.brirono.android.r2mail2;

/**
 * Switches that a branded build may set differently; these are the values of the standard build.
 */
public class OEMVariables {
	/** the quick-launch bar (mail, notes, gallery) above the lists */
	public static final boolean SHOW_QUICK_LAUNCH = true;
	/** pictures can be taken with the camera into the encrypted gallery */
	public static final boolean SUPPORT_CAMERA = true;
	/** attachments may never leave the app (no save or open outside) */
	public static final boolean NEVER_EXPORT_ATTACHMENTS = false;
	/** the password dialog hides the key-password information */
	public static final boolean HIDE_PASSWORD_INFO_KEYPASS = false;
	/** an account set to always encrypt doesn't let the composer switch encryption off */
	public static final boolean FORCE_ENCRYPTION_IF_ACCOUNT_ALWAYS_ENC = false;
	/** recipients are written as bare addresses, without their names */
	public static final boolean USE_ONLY_EMAIL_ADDRESS_OF_RCPT = false;
	/** the cleanup removes old messages from the server too, not only from the device */
	public static final boolean DELETE_OLD_MESSAGES_FROM_SERVER = false;
}
