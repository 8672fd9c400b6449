package at.brirono.android.r2mail2.crypto;

import java.security.SecureRandom;

/**
 * Small crypto helpers.
 */
public class CryptoUtil {

	private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * @param length number of characters
	 * @return a random password of the given length made of the letters A-Z, a-z and the digits
	 * 0-9, each character drawn uniformly with a {@link SecureRandom}
	 */
	public static String getPasswordAlphaNumeric(int length) {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(Math.max(length, 0));
		for (int i = 0; i < length; i++) {
			sb.append(ALPHA_NUMERIC.charAt(random.nextInt(ALPHA_NUMERIC.length())));
		}
		return sb.toString();
	}
}
