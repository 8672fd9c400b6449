package at.brirono.javamailext.auth;

import at.brirono.android.r2mail2.FileLogger;

/**
 * Prepares the SASL mechanisms (CRAM-MD5, XOAUTH2) the transports ask JavaMail for.
 * <p>
 * JavaMail runs SASL through javax.security.sasl and its own SASL authenticator classes. Android
 * has no javax.security.sasl and android-mail ships no SASL authenticators: there a session with
 * mail.&lt;protocol&gt;.sasl.enable set fails its login. JavaMail does XOAUTH2 itself (selected
 * with mail.&lt;protocol&gt;.auth.mechanisms, the access token as password), so the transports
 * select it that way with SASL off; nothing has to be registered for it. addProvider checks once
 * whether a SASL framework is there and logs it, so a failed login can be read from the log.
 */
public class SaslProvider {

	private static final String TAG = "SaslProvider";

	/** null until the first call */
	private static Boolean saslAvailable = null;

	/**
	 * Safe to call before every session is built; the check runs only once.
	 */
	public static synchronized void addProvider() {
		if (saslAvailable != null) {
			return;
		}
		// SASL counts as available only if the framework and both JavaMail authenticators are
		// present.
		saslAvailable = classExists("javax.security.sasl.Sasl")
				&& classExists("com.sun.mail.imap.protocol.IMAPSaslAuthenticator")
				&& classExists("com.sun.mail.smtp.SMTPSaslAuthenticator");
		if (saslAvailable) {
			FileLogger.getInstance().i(TAG, "SASL framework found, JavaMail negotiates the SASL mechanisms");
		} else {
			FileLogger.getInstance().i(TAG, "no SASL framework: logins with SASL enabled fail, XOAUTH2 runs through JavaMail's own AUTH");
		}
	}

	private static boolean classExists(String name) {
		try {
			// initialize false only looks the class up without running its static code;
			// LinkageError covers a class that is present but cannot be loaded.
			Class.forName(name, false, SaslProvider.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}
}
