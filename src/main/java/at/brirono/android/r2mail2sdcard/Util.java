package at.brirono.android.r2mail2sdcard;

import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * Helpers that build the payloads R2Mail2SDCardHandler puts into its intents for the card
 * service: PEM text of keys and certificates, and the PIN.
 */
public class Util {

	/**
	 * Example: 100 bytes of DER give 136 Base64 characters, written as lines of 64, 64 and 8.
	 */
	private static final int PEM_LINE_LENGTH = 64;

	private Util() {
	}

	/**
	 * The PIN as the card service expects it in EXTRA_PIN / EXTRA_CURRENT_PIN / EXTRA_NEW_PIN.
	 *
	 * The service decrypts the PIN with a scheme and key shared between the two apps; neither is
	 * part of this code base, so no value the service could read can be built here. Rather than
	 * sending the PIN in clear or in a form the service can't read, this fails, and the request
	 * is not sent.
	 */
	public static String encryptPassword(String pin) throws EncryptionDecryptionException {
		throw new EncryptionDecryptionException("The PIN encryption of the SD card service is not available in this build");
	}

	/**
	 * PEM of a key from its encoding: "PRIVATE KEY" for PKCS#8, "PUBLIC KEY" for X.509,
	 * otherwise the algorithm's "... KEY".
	 */
	public static String pemFromKey(Key key) throws EncryptionDecryptionException {
		// A null key gives null rather than an exception.
		if (key == null) {
			return null;
		}
		// getEncoded returns null for keys that don't support encoding.
		byte[] enc = key.getEncoded();
		if (enc == null) {
			throw new EncryptionDecryptionException("The key can't be exported (no encoding)");
		}
		String type;
		if ("PKCS#8".equalsIgnoreCase(key.getFormat())) {
			type = "PRIVATE KEY";
		} else if ("X.509".equalsIgnoreCase(key.getFormat())) {
			type = "PUBLIC KEY";
		} else {
			// Locale.ROOT keeps the case conversion independent of the device language. For
			// example, "ec" becomes "EC KEY".
			type = key.getAlgorithm().toUpperCase(java.util.Locale.ROOT) + " KEY";
		}
		return toPem(type, enc);
	}

	/**
	 * PEM ("CERTIFICATE") of one certificate.
	 */
	public static String pemFromCert(Certificate cert) throws CertificateEncodingException {
		if (cert == null) {
			return null;
		}
		return toPem("CERTIFICATE", cert.getEncoded());
	}

	/**
	 * The PEM blocks of all certificates, one after the other, in the given order.
	 */
	public static String pemFromCerts(Certificate[] certs) throws CertificateEncodingException {
		if (certs == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Certificate c : certs) {
			// Null entries are skipped, and an empty array gives an empty string.
			if (c != null) {
				sb.append(pemFromCert(c));
			}
		}
		return sb.toString();
	}

	private static String toPem(String type, byte[] der) {
		// NO_WRAP leaves the line breaks to the loop below, at PEM_LINE_LENGTH characters each.
		String b64 = android.util.Base64.encodeToString(der, android.util.Base64.NO_WRAP);
		StringBuilder sb = new StringBuilder();
		sb.append("-----BEGIN ").append(type).append("-----\n");
		for (int i = 0; i < b64.length(); i += PEM_LINE_LENGTH) {
			sb.append(b64, i, Math.min(b64.length(), i + PEM_LINE_LENGTH)).append('\n');
		}
		sb.append("-----END ").append(type).append("-----\n");
		return sb.toString();
	}
}
