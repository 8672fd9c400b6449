package at.brirono.android.util;

/**
 * Base64 with the static names the app calls (commons-codec style), on top of android.util.Base64:
 * encodeBase64 gives one line, encodeBase64String lines of 76 characters each ended by CRLF (so a
 * PEM block can be built around it); decoding ignores line breaks and white space.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * NO_WRAP gives a single line with no line breaks at all.
	 */
	public static String encodeBase64(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static String encodeBase64String(byte[] data) {
		// Without NO_WRAP the encoder wraps every 76 characters; CRLF ends each line, the last one
		// too, with CR LF instead of LF.
		return android.util.Base64.encodeToString(data, android.util.Base64.CRLF);
	}

	public static byte[] decodeBase64(String base64) {
		// DEFAULT skips CR, LF and other white space while decoding.
		return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
	}

	public static byte[] decodeBase64(byte[] base64) {
		return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
	}
}
