package at.brirono.android.r2mail2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import at.brirono.android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Static helpers used all over the app.
 *
 * <p>Key material and formats:
 * <ul>
 * <li>Master key pair (RSA): the public key is Base64 of its X.509 encoding (R2Mail2.RSA_PUB_KEY,
 * preference "rsaPublic"); the private key is Base64 of its PKCS#8 encoding. The plain private key
 * string is what MasterKeyCacheService caches; in the preference "rsaPrivate" it is stored as
 * {@link #encryptString(String, String)} of that string with the master password when
 * "rsaPrivEnc" is true.</li>
 * <li>{@link #rsaEncrypt(String, String)}: the UTF-8 bytes are cut into blocks, each block is
 * encrypted with RSA/OAEP (SHA-1), the cipher blocks are joined and Base64 encoded on one line.</li>
 * <li>Symmetric keys from {@link #generateNewAES()} are 48 bytes: a 32 byte AES key followed by a
 * 16 byte IV (the same layout as AESEncryptedStream.getKeyAndIV()); they are used with
 * AES/CBC/PKCS5Padding.</li>
 * <li>Account passwords ({@link #encryptPassword(String)}) are AES/CBC encrypted with the hex
 * strings R2Mail2.AES_KEY (32 bytes) and R2Mail2.IV (16 bytes) and Base64 encoded.</li>
 * </ul>
 */
public class Util {

	private static FileLogger log = FileLogger.getInstance();
	private static final String TAG = "Util";

	private static final String HEXES = "0123456789ABCDEF";

	private static final String RSA_CIPHER = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
	/** bytes of overhead of OAEP with SHA-1: 2 * hash length + 2 */
	private static final int RSA_OAEP_OVERHEAD = 42;

	private static final String AES_CIPHER = "AES/CBC/PKCS5Padding";
	private static final int AES_KEY_LENGTH = 32;
	private static final int AES_IV_LENGTH = 16;

	private static final String PASSWORD_CIPHER = "AES/GCM/NoPadding";
	private static final String PASSWORD_KDF = "PBKDF2WithHmacSHA1";
	private static final int PASSWORD_KDF_ITERATIONS = 10000;
	private static final int PASSWORD_SALT_LENGTH = 16;
	private static final int PASSWORD_GCM_IV_LENGTH = 12;
	private static final int PASSWORD_GCM_TAG_BITS = 128;

	private static final SecureRandom random = new SecureRandom();

	private Util() {
	}

	// ------------------------------------------------------------------------------------------
	// hex
	// ------------------------------------------------------------------------------------------

	/**
	 * Upper case hex, two characters per byte; null gives null.
	 */
	public static String getHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			// Masking before the shift keeps the sign of the byte out. (byte) 0xAB gives 0xA0 >> 4
			// = 10 and 0x0B = 11, so "AB". Without the mask, >> 4 of the negative int would be an
			// index out of range.
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt(b & 0x0F));
		}
		return hex.toString();
	}

	/**
	 * Reads hex of either case; null gives null.
	 */
	static byte[] fromHex(String hex) {
		if (hex == null) {
			return null;
		}
		// Surrounding white space is ignored. An odd length after trimming can't make whole bytes.
		String h = hex.trim();
		if (h.length() % 2 != 0) {
			throw new IllegalArgumentException("hex string has an odd length");
		}
		byte[] out = new byte[h.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Character.digit gives -1 for a character that is no hex digit, which is checked just
			// below. Example: "0aFF" gives {0x0A, (byte) 0xFF}.
			int hi = Character.digit(h.charAt(2 * i), 16);
			int lo = Character.digit(h.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not a hex string");
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/**
	 * Hex of the given number of random bytes.
	 */
	public static String getHexSalt(int length) {
		byte[] salt = new byte[length];
		random.nextBytes(salt);
		return getHex(salt);
	}

	// ------------------------------------------------------------------------------------------
	// password based encryption (master key, wipe password)
	// ------------------------------------------------------------------------------------------

	/**
	 * Hash for storing a password: upper case hex of PBKDF2WithHmacSHA1 (10000 iterations, 256
	 * bits) of the password with the salt given as hex (as from {@link #getHexSalt(int)}). The
	 * same password and salt always give the same hash.
	 */
	public static String getPasswordHash(String password, String hexSalt) throws GeneralSecurityException {
		byte[] salt;
		try {
			salt = fromHex(hexSalt);
		} catch (IllegalArgumentException e) {
			// The error is rethrown as a GeneralSecurityException, so callers need to catch only
			// the declared exception.
			throw new InvalidKeySpecException("salt is not hex: " + e.getMessage());
		}
		// An empty salt is refused here because PBEKeySpec throws an unchecked
		// IllegalArgumentException for it.
		if (salt == null || salt.length == 0) {
			throw new InvalidKeySpecException("no salt");
		}
		return getHex(deriveKey(password, salt));
	}

	private static byte[] deriveKey(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// AES_KEY_LENGTH * 8 = 256 bits, so the derived key is 32 bytes. That is the AES-256 key
		// for encryptString and 64 hex characters from getPasswordHash.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PASSWORD_KDF_ITERATIONS, AES_KEY_LENGTH * 8);
		try {
			SecretKeyFactory f = SecretKeyFactory.getInstance(PASSWORD_KDF);
			return f.generateSecret(spec).getEncoded();
		} finally {
			// The spec's copy of the password is cleared even when the factory throws.
			spec.clearPassword();
		}
	}

	/**
	 * Encrypts a string with a password. Output: Base64 of salt (16 bytes), GCM nonce (12 bytes)
	 * and the AES-256-GCM cipher text with its tag; the key is PBKDF2WithHmacSHA1 (10000
	 * iterations) of the password and the salt. Each call uses a fresh salt and nonce.
	 */
	public static String encryptString(String data, String password) throws GeneralSecurityException {
		if (data == null) {
			return null;
		}
		if (password == null) {
			throw new InvalidKeyException("no password");
		}
		// A fresh salt gives a fresh key, and a fresh nonce keeps GCM from ever seeing the same
		// nonce twice under one key.
		byte[] salt = new byte[PASSWORD_SALT_LENGTH];
		random.nextBytes(salt);
		byte[] iv = new byte[PASSWORD_GCM_IV_LENGTH];
		random.nextBytes(iv);

		Cipher cipher = Cipher.getInstance(PASSWORD_CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey(password, salt), "AES"),
				new GCMParameterSpec(PASSWORD_GCM_TAG_BITS, iv));
		byte[] enc = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

		// Layout: salt at 0..15, nonce at 16..27, and the cipher text with its 16 byte tag from
		// 28. Example: "hello" (5 bytes) gives 16 + 12 + 5 + 16 = 49 bytes, or 68 Base64
		// characters.
		byte[] out = new byte[salt.length + iv.length + enc.length];
		System.arraycopy(salt, 0, out, 0, salt.length);
		System.arraycopy(iv, 0, out, salt.length, iv.length);
		System.arraycopy(enc, 0, out, salt.length + iv.length, enc.length);
		return Base64.encodeBase64String(out);
	}

	/**
	 * Reverses {@link #encryptString(String, String)}. A wrong password or changed data fails the
	 * GCM tag check and throws (AEADBadTagException, a BadPaddingException).
	 */
	public static String decryptString(String data, String password) throws GeneralSecurityException {
		if (data == null) {
			return null;
		}
		if (password == null) {
			throw new InvalidKeyException("no password");
		}
		byte[] in;
		try {
			in = Base64.decodeBase64(data);
		} catch (IllegalArgumentException e) {
			throw new BadPaddingException("not Base64: " + e.getMessage());
		}
		// 16 salt + 12 nonce + 16 tag = 44 bytes, which is exactly what encryptString gives for an
		// empty string. Anything shorter can't carry the tag.
		if (in.length < PASSWORD_SALT_LENGTH + PASSWORD_GCM_IV_LENGTH + PASSWORD_GCM_TAG_BITS / 8) {
			throw new BadPaddingException("encrypted data too short");
		}
		byte[] salt = Arrays.copyOfRange(in, 0, PASSWORD_SALT_LENGTH);
		byte[] iv = Arrays.copyOfRange(in, PASSWORD_SALT_LENGTH, PASSWORD_SALT_LENGTH + PASSWORD_GCM_IV_LENGTH);

		Cipher cipher = Cipher.getInstance(PASSWORD_CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(password, salt), "AES"),
				new GCMParameterSpec(PASSWORD_GCM_TAG_BITS, iv));
		byte[] dec = cipher.doFinal(in, PASSWORD_SALT_LENGTH + PASSWORD_GCM_IV_LENGTH,
				in.length - PASSWORD_SALT_LENGTH - PASSWORD_GCM_IV_LENGTH);
		return new String(dec, StandardCharsets.UTF_8);
	}

	// ------------------------------------------------------------------------------------------
	// account passwords (app AES key)
	// ------------------------------------------------------------------------------------------

	/**
	 * R2Mail2.AES_KEY and R2Mail2.IV, read from the preferences "preKeyAES"/"preKeyIV" when the
	 * static fields are not set yet.
	 */
	private static byte[][] getAppKeyAndIV() throws InvalidKeyException {
		String key = R2Mail2.AES_KEY;
		String iv = R2Mail2.IV;
		// Before R2Mail2.onCreate has run there is no app context, and then only the static fields
		// count. Values read here are kept in the static fields for later calls.
		if ((key == null || iv == null) && R2Mail2.getAppContext() != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(R2Mail2.getAppContext());
			if (key == null) {
				key = prefs.getString(Constants.PREFS_KEY_AES, null);
				R2Mail2.AES_KEY = key;
			}
			if (iv == null) {
				iv = prefs.getString(Constants.PREFS_KEY_IV, null);
				R2Mail2.IV = iv;
			}
		}
		if (key == null || iv == null) {
			throw new InvalidKeyException("The app's AES key has not been created yet");
		}
		try {
			byte[] k = fromHex(key);
			byte[] i = fromHex(iv);
			// IvParameterSpec takes any length, and a wrong one would fail only in init. The key
			// length is left to the cipher, which accepts 16, 24 or 32 bytes.
			if (i.length != AES_IV_LENGTH) {
				throw new InvalidKeyException("The app's IV has " + i.length + " bytes instead of " + AES_IV_LENGTH);
			}
			return new byte[][] { k, i };
		} catch (IllegalArgumentException e) {
			throw new InvalidKeyException("The app's AES key or IV is not hex: " + e.getMessage());
		}
	}

	/**
	 * Encrypts an account password with the app's AES key and IV; Base64 output. null gives null.
	 */
	public static String encryptPassword(String password) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		if (password == null) {
			return null;
		}
		// The same app key and IV serve every account password, so stored passwords can only be
		// read back while preKeyAES and preKeyIV stay unchanged.
		byte[][] keyIv = getAppKeyAndIV();
		Cipher cipher = Cipher.getInstance(AES_CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv[0], "AES"), new IvParameterSpec(keyIv[1]));
		return Base64.encodeBase64String(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Reverses {@link #encryptPassword(String)}. null gives null.
	 */
	public static String decryptPassword(String encrypted) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		if (encrypted == null) {
			return null;
		}
		byte[][] keyIv = getAppKeyAndIV();
		byte[] data;
		try {
			data = Base64.decodeBase64(encrypted);
		} catch (IllegalArgumentException e) {
			throw new IllegalBlockSizeException("stored password is not Base64: " + e.getMessage());
		}
		Cipher cipher = Cipher.getInstance(AES_CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv[0], "AES"), new IvParameterSpec(keyIv[1]));
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}

	// ------------------------------------------------------------------------------------------
	// RSA with the master key pair
	// ------------------------------------------------------------------------------------------

	private static PublicKey getPublicKey(String base64X509) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
		if (base64X509 == null) {
			throw new InvalidKeyException("no RSA public key");
		}
		byte[] enc;
		try {
			enc = Base64.decodeBase64(base64X509);
		} catch (IllegalArgumentException e) {
			throw new InvalidKeySpecException("RSA public key is not Base64: " + e.getMessage());
		}
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(enc));
	}

	private static PrivateKey getPrivateKey(String base64Pkcs8) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
		if (base64Pkcs8 == null) {
			throw new InvalidKeyException("no RSA private key (master password not entered)");
		}
		byte[] enc;
		try {
			enc = Base64.decodeBase64(base64Pkcs8);
		} catch (IllegalArgumentException e) {
			throw new InvalidKeySpecException("RSA private key is not Base64: " + e.getMessage());
		}
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(enc));
	}

	private static int getModulusBytes(Object key) throws InvalidKeyException {
		if (!(key instanceof RSAKey)) {
			throw new InvalidKeyException("not an RSA key");
		}
		// The bit length is rounded up to whole bytes: 2048 bits give 256, and 2047 bits also give
		// 256.
		return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
	}

	/**
	 * Encrypts text of any length with an RSA public key given as Base64 of its X.509 encoding.
	 * The UTF-8 bytes are split into blocks that fit RSA/OAEP; the joined cipher blocks are
	 * returned as one line of Base64.
	 */
	public static String rsaEncrypt(String data, String base64PublicKey) throws NoSuchAlgorithmException,
			InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		if (data == null) {
			return null;
		}
		PublicKey key = getPublicKey(base64PublicKey);
		int k = getModulusBytes(key);
		// The overhead is 2 * 20 + 2 for SHA-1, so a modulus of 42 bytes or less leaves no room
		// for data.
		int blockIn = k - RSA_OAEP_OVERHEAD;
		if (blockIn <= 0) {
			throw new InvalidKeyException("RSA key too small");
		}
		Cipher cipher = Cipher.getInstance(RSA_CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key);

		byte[] plain = data.getBytes(StandardCharsets.UTF_8);
		// There is at least one block, so an empty string still gives one cipher block of k bytes,
		// and rsaDecrypt gets it back as "". Example for a 2048 bit key: k = 256 and blockIn =
		// 214. 500 bytes give 3 blocks (214, 214, 72), which is 768 bytes or 1024 Base64
		// characters.
		int blocks = Math.max(1, (plain.length + blockIn - 1) / blockIn);
		byte[] out = new byte[blocks * k];
		int outLen = 0;
		for (int b = 0; b < blocks; b++) {
			int off = b * blockIn;
			int len = Math.min(blockIn, plain.length - off);
			byte[] enc = cipher.doFinal(plain, off, len);
			// rsaDecrypt splits the data every k bytes, so every cipher block must be exactly the
			// modulus length.
			if (enc.length != k) {
				throw new IllegalBlockSizeException("unexpected RSA block size " + enc.length);
			}
			System.arraycopy(enc, 0, out, outLen, enc.length);
			outLen += enc.length;
		}
		return Base64.encodeBase64String(out);
	}

	/**
	 * Reverses {@link #rsaEncrypt(String, String)} with the private key given as Base64 of its
	 * PKCS#8 encoding (the cached master key, MasterKeyCacheService.getMasterPass()).
	 */
	public static String rsaDecrypt(String data, String base64PrivateKey) throws NoSuchAlgorithmException,
			InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		if (data == null) {
			return null;
		}
		PrivateKey key = getPrivateKey(base64PrivateKey);
		int k = getModulusBytes(key);
		byte[] enc;
		try {
			enc = Base64.decodeBase64(data);
		} catch (IllegalArgumentException e) {
			throw new IllegalBlockSizeException("RSA data is not Base64: " + e.getMessage());
		}
		// An empty result or a length that is no multiple of k can never come from rsaEncrypt.
		if (enc.length == 0 || enc.length % k != 0) {
			throw new IllegalBlockSizeException("RSA data of " + enc.length + " bytes is no multiple of the key size " + k);
		}
		Cipher cipher = Cipher.getInstance(RSA_CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, key);

		// Each block decrypts to at most k - 42 bytes, so enc.length bytes always suffice;
		// plainLen marks the used part.
		byte[] plain = new byte[enc.length];
		int plainLen = 0;
		for (int off = 0; off < enc.length; off += k) {
			byte[] dec = cipher.doFinal(enc, off, k);
			// Blocks are joined as bytes and decoded once at the end. A UTF-8 character that the
			// block boundary of rsaEncrypt cut in two is only whole again after joining.
			System.arraycopy(dec, 0, plain, plainLen, dec.length);
			plainLen += dec.length;
		}
		return new String(plain, 0, plainLen, StandardCharsets.UTF_8);
	}

	// ------------------------------------------------------------------------------------------
	// AES with a 48 byte key and IV (32 byte key, 16 byte IV)
	// ------------------------------------------------------------------------------------------

	/**
	 * A new random AES-256 key followed by a random 16 byte IV: 48 bytes.
	 */
	public static byte[] generateNewAES() {
		byte[] keyAndIV = new byte[AES_KEY_LENGTH + AES_IV_LENGTH];
		random.nextBytes(keyAndIV);
		return keyAndIV;
	}

	private static Cipher getAESCipher(int mode, byte[] keyAndIV) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException {
		// 16 bytes or fewer leave no room for a key.
		if (keyAndIV == null || keyAndIV.length <= AES_IV_LENGTH) {
			throw new InvalidKeyException("key and IV of " + (keyAndIV == null ? 0 : keyAndIV.length) + " bytes");
		}
		// The IV is always the last 16 bytes and the key is everything before it. 48 bytes give an
		// AES-256 key, 40 bytes AES-192 and 32 bytes AES-128; other lengths fail in init.
		int keyLen = keyAndIV.length - AES_IV_LENGTH;
		Cipher cipher = Cipher.getInstance(AES_CIPHER);
		cipher.init(mode, new SecretKeySpec(keyAndIV, 0, keyLen, "AES"),
				new IvParameterSpec(keyAndIV, keyLen, AES_IV_LENGTH));
		return cipher;
	}

	public static byte[] encryptBytes(byte[] data, byte[] keyAndIV) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		if (data == null) {
			return null;
		}
		// PKCS5 padding always adds 1 to 16 bytes: 20 bytes give 32, and 16 bytes also give 32.
		return getAESCipher(Cipher.ENCRYPT_MODE, keyAndIV).doFinal(data);
	}

	public static byte[] decryptBytes(byte[] data, byte[] keyAndIV) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		if (data == null) {
			return null;
		}
		return getAESCipher(Cipher.DECRYPT_MODE, keyAndIV).doFinal(data);
	}

	/**
	 * AES of the UTF-8 bytes, as one line of Base64.
	 */
	public static String encryptStringBase64(String data, byte[] keyAndIV) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		if (data == null) {
			return null;
		}
		return Base64.encodeBase64String(encryptBytes(data.getBytes(StandardCharsets.UTF_8), keyAndIV));
	}

	public static String decryptBase64String(String data, byte[] keyAndIV) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		if (data == null) {
			return null;
		}
		byte[] enc;
		try {
			enc = Base64.decodeBase64(data);
		} catch (IllegalArgumentException e) {
			throw new IllegalBlockSizeException("data is not Base64: " + e.getMessage());
		}
		return new String(decryptBytes(enc, keyAndIV), StandardCharsets.UTF_8);
	}

	/**
	 * Decrypting stream over the given (Base64 decoding) stream.
	 */
	public static CipherInputStream getCipherInputStream(InputStream in, byte[] keyAndIV) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		return new CipherInputStream(in, getAESCipher(Cipher.DECRYPT_MODE, keyAndIV));
	}

	/**
	 * Encrypting stream into the given (Base64 encoding) stream; closing it finishes the cipher.
	 */
	public static CipherOutputStream getCipherOutputStream(OutputStream out, byte[] keyAndIV) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		// A flush alone doesn't write the last block and its padding.
		return new CipherOutputStream(out, getAESCipher(Cipher.ENCRYPT_MODE, keyAndIV));
	}

	// ------------------------------------------------------------------------------------------
	// files
	// ------------------------------------------------------------------------------------------

	public static boolean isSDCardPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Base of the temp directory (R2Mail2.TEMP_DIR is this plus "/tmp"): the app directory on
	 * external storage while the mail store is there (R2Mail2.FILE_STORE_PREFIX set), otherwise the
	 * app's internal cache directory.
	 */
	public static File getTempDir(Context context) {
		if (R2Mail2.FILE_STORE_PREFIX != null && R2Mail2.FILE_STORE_PREFIX.length() > 0 && isSDCardPresent()) {
			return new File(Constants.SD_APP_DIR);
		}
		return context.getCacheDir();
	}

	/**
	 * R2Mail2.TEMP_DIR, or, before it is set, the value it gets from getTempDir.
	 */
	private static String getTempDirPath(Context context) {
		if (R2Mail2.TEMP_DIR != null) {
			return R2Mail2.TEMP_DIR;
		}
		Context c = context != null ? context : R2Mail2.getAppContext();
		// Without any context there is no directory, and getDownloadFile then returns null.
		if (c == null) {
			return null;
		}
		// This is the same path that R2Mail2.onCreate sets, so files made before the start
		// finished land where deleteTemp looks.
		return getTempDir(c).getAbsolutePath() + "/tmp";
	}

	/**
	 * Temp directory on external storage for files other apps open (the app's external cache
	 * directory); the internal temp directory when there is no external storage.
	 */
	public static File getSDTempDir(Context context) {
		File dir = null;
		if (isSDCardPresent()) {
			dir = context.getExternalCacheDir();
		}
		if (dir == null) {
			dir = new File(context.getCacheDir(), "tmp");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * A file with a new random name in the temp directory; null if the directory can't be made.
	 */
	public static File getTempFile(Context context) {
		return getDownloadFile(getTempDirPath(context), UUID.randomUUID().toString());
	}

	/**
	 * A file of the given name (made unique) in the temp directory; null if the directory can't
	 * be made.
	 */
	public static File getTempFile(Context context, String name) {
		return getDownloadFile(getTempDirPath(context), name);
	}

	/**
	 * A file of the given name (made unique) in the external temp directory; null if the
	 * directory can't be made.
	 */
	public static File getSDTempFile(Context context, String name) {
		return getDownloadFile(getSDTempDir(context).getAbsolutePath(), name);
	}

	/**
	 * A file for a picture restored into the gallery directory (Constants.SD_PIC_DIR).
	 */
	public static File getAppPictureFile(Context context, String name) {
		return getAppFile(Constants.SD_PIC_DIR, name);
	}

	/**
	 * A file for a thumbnail restored into the thumbnail directory (Constants.SD_THUMBNAIL_DIR).
	 */
	public static File getAppThumbnailFile(Context context, String name) {
		return getAppFile(Constants.SD_THUMBNAIL_DIR, name);
	}

	private static File getAppFile(String dirPath, String name) {
		File dir = new File(dirPath);
		if (!dir.exists() && !dir.mkdirs()) {
			log.e(TAG, "could not create directory " + dirPath);
		}
		return new File(dir, safeFileName(name));
	}

	private static String safeFileName(String name) {
		// A blank name gets a random UUID, so the file still has a name.
		if (name == null || name.trim().length() == 0) {
			return UUID.randomUUID().toString();
		}
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Slashes, backslashes and control characters become "_", so the name can't name a
			// subdirectory: "a/b.pdf" becomes "a_b.pdf".
			if (c == '/' || c == '\\' || c < 0x20) {
				sb.append('_');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A file of the given name in the given directory, which is created if needed. Path
	 * separators in the name become "_". If the name is taken, a number is put before the
	 * extension: "a.pdf", "a(1).pdf", "a(2).pdf" ... A null directory means the temp directory.
	 * Returns null if the directory can't be created.
	 */
	public static File getDownloadFile(String dirPath, String name) {
		if (dirPath == null) {
			dirPath = getTempDirPath(null);
			if (dirPath == null) {
				log.e(TAG, "no directory for " + name);
				return null;
			}
		}
		File dir = new File(dirPath);
		// isDirectory after a failed mkdirs covers a directory that another thread made in the
		// meantime, because mkdirs returns false then.
		if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
			log.e(TAG, "could not create directory " + dirPath);
			return null;
		}
		// The path may exist as a plain file.
		if (!dir.isDirectory()) {
			log.e(TAG, dirPath + " is not a directory");
			return null;
		}
		String fileName = safeFileName(name);
		File file = new File(dir, fileName);
		if (!file.exists()) {
			return file;
		}
		String base = fileName;
		String ext = "";
		int dot = fileName.lastIndexOf('.');
		// dot > 0 leaves names that start with a dot whole: ".profile" becomes ".profile(1)", and
		// "a.tar.gz" becomes "a.tar(1).gz".
		if (dot > 0) {
			base = fileName.substring(0, dot);
			ext = fileName.substring(dot);
		}
		int i = 1;
		// The name is only checked; the file exists only once the caller writes it.
		do {
			file = new File(dir, base + "(" + i + ")" + ext);
			i++;
		} while (file.exists());
		return file;
	}

	/**
	 * Writes text (UTF-8) into a new file of that name in the temp directory; returns its path.
	 */
	public static String writeToTempFile(Context context, String content, String name) throws IOException {
		File f = getTempFile(context, name);
		if (f == null) {
			throw new IOException("Error creating temporary file " + name);
		}
		writeString(f, content);
		return f.getAbsolutePath();
	}

	/**
	 * Writes text (UTF-8) into a new file of that name in the external temp directory; returns
	 * its path.
	 */
	public static String writeToSDTempFile(Context context, String content, String name) throws IOException {
		File f = getSDTempFile(context, name);
		if (f == null) {
			throw new IOException("Error creating temporary file " + name);
		}
		writeString(f, content);
		return f.getAbsolutePath();
	}

	private static void writeString(File f, String content) throws IOException {
		Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
		try {
			if (content != null) {
				w.write(content);
			}
		} finally {
			w.close();
		}
	}

	/**
	 * Writes the message into a file in dir (a random name with ".eml" when name is null) and
	 * returns the file's path, or null if that failed.
	 */
	public static String msgToFile(MimeMessage msg, String dir, String name) {
		File f = getDownloadFile(dir, name != null ? name : UUID.randomUUID().toString() + ".eml");
		if (f == null || msg == null) {
			return null;
		}
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(f));
			msg.writeTo(os);
			os.close();
			// The stream is nulled after a successful close, so the finally block doesn't close it
			// again.
			os = null;
			return f.getAbsolutePath();
		} catch (IOException e) {
			log.e(TAG, "Error writing message to " + f.getAbsolutePath() + ": " + e.getMessage(), e.getStackTrace());
		} catch (MessagingException e) {
			log.e(TAG, "Error writing message to " + f.getAbsolutePath() + ": " + e.getMessage(), e.getStackTrace());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// already failed
				}
			}
		}
		// This is reached only after a failure, and it removes the partly written file.
		f.delete();
		return null;
	}

	public static void copyFile(File src, File dst) throws IOException {
		if (src == null || dst == null) {
			throw new IOException("no source or destination file");
		}
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists()) {
			// Missing parent directories are created, and an existing dst is overwritten.
			parent.mkdirs();
		}
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				int read;
				while ((read = in.read(buf)) != -1) {
					out.write(buf, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes a directory with everything in it.
	 */
	public static void deleteDir(File dir) {
		deleteDir(dir, true);
	}

	/**
	 * Deletes everything in the directory, and the directory itself only when deleteSelf is true.
	 * A plain file is deleted when deleteSelf is true.
	 */
	public static void deleteDir(File dir, boolean deleteSelf) {
		if (dir == null || !dir.exists()) {
			return;
		}
		if (dir.isDirectory()) {
			// listFiles gives null on an I/O error. The contents are then left, and deleting the
			// directory itself fails.
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteDir(f, true);
				}
			}
		}
		// A failed delete is only logged at debug level, so a file in use stays without an error.
		if (deleteSelf && !dir.delete()) {
			log.d(TAG, "could not delete " + dir.getAbsolutePath());
		}
	}

	/**
	 * Empties all temp directories: R2Mail2.TEMP_DIR, the internal and external temp directories
	 * and the external cache directory.
	 */
	public static void deleteTemp(Context context) {
		if (context == null) {
			return;
		}
		log.d(TAG, "deleting temporary files ...");
		// The dirs are kept in a set because the paths can coincide. TEMP_DIR is either the cache
		// "tmp" or SD_APP_DIR + "/tmp", depending on where the mail store is.
		Set<String> dirs = new HashSet<String>();
		if (R2Mail2.TEMP_DIR != null) {
			dirs.add(R2Mail2.TEMP_DIR);
		}
		dirs.add(new File(context.getCacheDir(), "tmp").getAbsolutePath());
		dirs.add(Constants.SD_APP_DIR + "/tmp");
		File extCache = context.getExternalCacheDir();
		if (extCache != null) {
			dirs.add(extCache.getAbsolutePath());
		}
		for (String d : dirs) {
			// Only the contents are deleted; the directories themselves stay. This method does not
			// look at R2Mail2.isTempLocked.
			deleteDir(new File(d), false);
		}
		log.d(TAG, "... temporary files deleted");
	}

	public static void deleteTemp(WeakReference<Context> context) {
		if (context != null) {
			deleteTemp(context.get());
		}
	}

	/**
	 * Whether the file system of dir (or of its nearest existing parent) has more than size bytes
	 * free.
	 */
	public static boolean enoughSpaceLeft(File dir, long size) {
		File f = dir;
		// getUsableSpace gives 0 for a path that doesn't exist, so the nearest existing parent is
		// asked instead. No existing ancestor gives false, and free space equal to size is not
		// enough.
		while (f != null && !f.exists()) {
			f = f.getParentFile();
		}
		if (f == null) {
			return false;
		}
		return f.getUsableSpace() > size;
	}

	// ------------------------------------------------------------------------------------------
	// URIs, intents, system services
	// ------------------------------------------------------------------------------------------

	/**
	 * content:// URI of the app's FileProvider (authority Constants.FILE_PROVIDER_AUTHORITY) for
	 * the file, so other apps may read it; a file:// URI if the file lies outside the provider's
	 * paths.
	 */
	public static Uri getUriFromFile(Context context, File file) {
		try {
			return FileProvider.getUriForFile(context, Constants.FILE_PROVIDER_AUTHORITY, file);
		} catch (IllegalArgumentException e) {
			log.e(TAG, "File " + file.getAbsolutePath() + " is not shared by the FileProvider: " + e.getMessage());
			return Uri.fromFile(file);
		}
	}

	public static Uri getUriFromPath(Context context, String path) {
		return getUriFromFile(context, new File(path));
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager pm = context.getPackageManager();
		// MATCH_DEFAULT_ONLY counts only activities with CATEGORY_DEFAULT, which startActivity
		// needs for an implicit intent.
		return !pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	@SuppressWarnings("deprecation")
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = activity.getCurrentFocus();
		// With no focused view, the decor view's window token still lets the keyboard be hidden.
		if (v == null && activity.getWindow() != null) {
			v = activity.getWindow().getDecorView();
		}
		if (imm != null && v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	// ------------------------------------------------------------------------------------------
	// theme, colours, names
	// ------------------------------------------------------------------------------------------

	/**
	 * The resource id that the theme attribute points to in the context's theme; 0 if none.
	 */
	public static int getResourceID(Context context, int attr) {
		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, tv, true)) {
			return tv.resourceId;
		}
		return 0;
	}

	/**
	 * The resource id that the attribute has in the given style; 0 if none.
	 */
	public static int getStyledID(Context context, int style, int attr) {
		TypedArray a = context.obtainStyledAttributes(style, new int[] { attr });
		try {
			return a.getResourceId(0, 0);
		} finally {
			// TypedArrays come from a shared pool and must be recycled, also when getResourceId
			// throws.
			a.recycle();
		}
	}

	/**
	 * Account id to account colour (Account.getAccountColor; white, i.e. -1, when none is set).
	 */
	public static HashMap<String, Integer> getAccountColorMap(Context context) {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (String id : Account.getAllIds(context)) {
			map.put(id, Account.getAccountColor(context, id));
		}
		return map;
	}

	/**
	 * Display name of a local folder ("R2Mail2.OUTBOX", "R2Mail2.SENT", "R2Mail2.DRAFT",
	 * "R2Mail2.TRASH") or of "INBOX": the string resource folder_outbox, folder_sent,
	 * folder_drafts, folder_trash or folder_inbox when the app has it, else the English name.
	 * Other names come back unchanged.
	 */
	public static String getLocalFolderName(Context context, String folder) {
		if (folder == null) {
			return null;
		}
		String resName;
		String fallback;
		// Only INBOX is matched ignoring case; the local folder names must match exactly.
		if (folder.equalsIgnoreCase("INBOX")) {
			resName = "folder_inbox";
			fallback = "Inbox";
		} else if (folder.equals("R2Mail2.OUTBOX")) {
			resName = "folder_outbox";
			fallback = "Outbox";
		} else if (folder.equals("R2Mail2.SENT")) {
			resName = "folder_sent";
			fallback = "Sent";
		} else if (folder.equals("R2Mail2.DRAFT")) {
			resName = "folder_drafts";
			fallback = "Drafts";
		} else if (folder.equals("R2Mail2.TRASH")) {
			resName = "folder_trash";
			fallback = "Trash";
		} else if (folder.startsWith("R2Mail2.") && folder.length() > "R2Mail2.".length()) {
			String n = folder.substring("R2Mail2.".length());
			// "R2Mail2.SPAM" becomes "Spam". The bare prefix "R2Mail2." fails the length check
			// above and comes back unchanged.
			return n.substring(0, 1).toUpperCase(Locale.ROOT) + n.substring(1).toLowerCase(Locale.ROOT);
		} else {
			return folder;
		}
		if (context != null) {
			// The string is looked up by name, so a build without one of these strings falls back
			// to the English name.
			int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
			if (id != 0) {
				return context.getString(id);
			}
		}
		return fallback;
	}

	// ------------------------------------------------------------------------------------------
	// mail helpers
	// ------------------------------------------------------------------------------------------

	public static String decodeEmailString(String addresses) {
		return decodeEmailString(addresses, false, false, null);
	}

	public static String decodeEmailString(String addresses, boolean personalOnly, boolean emailOnly) {
		return decodeEmailString(addresses, personalOnly, emailOnly, null);
	}

	/**
	 * Turns an address list header value into readable text: each address decoded (RFC 2047
	 * names) as "Name &lt;mail&gt;", joined by ", ". personalOnly gives just the names (the
	 * address where there is no name), emailOnly just the addresses. Addresses equal to
	 * excludeEmail (ignoring case) and repeated addresses are left out; if nothing is left then,
	 * null is returned. Text that can't be parsed as addresses is only MIME decoded. null gives
	 * null.
	 */
	public static String decodeEmailString(String addresses, boolean personalOnly, boolean emailOnly, String excludeEmail) {
		if (addresses == null) {
			return null;
		}
		InternetAddress[] parsed;
		try {
			// false parses leniently, so headers that aren't strictly well formed still give
			// addresses.
			parsed = InternetAddress.parse(addresses, false);
		} catch (AddressException e) {
			try {
				return MimeUtility.decodeText(addresses);
			} catch (UnsupportedEncodingException e1) {
				return addresses;
			}
		}
		StringBuilder sb = new StringBuilder();
		Set<String> seen = new HashSet<String>();
		for (InternetAddress a : parsed) {
			String email = a.getAddress();
			if (email != null) {
				if (excludeEmail != null && email.equalsIgnoreCase(excludeEmail.trim())) {
					continue;
				}
				// Repeats are compared ignoring case, so "a@x" and "A@X" count once. Entries
				// without an address are never left out as repeats.
				if (!seen.add(email.toLowerCase(Locale.ROOT))) {
					continue;
				}
			}
			String personal = a.getPersonal();
			String item;
			// emailOnly wins over personalOnly, and an address without a name shows only the
			// address.
			if (emailOnly || personal == null || personal.length() == 0) {
				item = email != null ? email : a.toUnicodeString();
			} else if (personalOnly) {
				item = personal;
			} else if (email == null) {
				item = a.toUnicodeString();
			} else {
				// A name with special characters is quoted, and its backslashes and quotes are
				// escaped. The name Doe, John gives "Doe, John" <j@x>, which reads back as one
				// address.
				item = (needsQuotes(personal) ? "\"" + personal.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : personal)
						+ " <" + email + ">";
			}
			if (item == null || item.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(item);
		}
		// Only with excludeEmail does an empty result become null; otherwise it is "". Example: "A
		// <a@x>, a@X, b@y" without b@y gives "A <a@x>".
		if (sb.length() == 0 && excludeEmail != null) {
			return null;
		}
		return sb.toString();
	}

	/** whether a display name must be quoted to be read back as one address */
	private static boolean needsQuotes(String personal) {
		for (int i = 0; i < personal.length(); i++) {
			if ("()<>@,;:\\\".[]".indexOf(personal.charAt(i)) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends plain text as HTML: &amp; &lt; &gt; and " escaped, each line break as "&lt;br/&gt;"
	 * followed by a real line break (so quote markers stay at line starts), repeated spaces and
	 * tabs as &amp;nbsp;.
	 */
	public static void appendTextToHTML(String text, StringBuffer sb) {
		if (text == null) {
			return;
		}
		boolean lineStart = true;
		boolean lastSpace = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\r':
				if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					break;
				}
				// a lone CR is a line break
			case '\n':
				sb.append("<br/>\n");
				lineStart = true;
				lastSpace = false;
				continue;
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\t':
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
				lineStart = false;
				lastSpace = true;
				continue;
			case ' ':
				// HTML collapses runs of white space. So a space at a line start or after another
				// space becomes &nbsp;, and only the first of a run stays a plain space: "a  b"
				// gives "a &nbsp;b".
				if (lineStart || lastSpace) {
					sb.append("&nbsp;");
				} else {
					sb.append(' ');
				}
				lineStart = false;
				lastSpace = true;
				continue;
			default:
				sb.append(c);
				break;
			}
			// A CR that starts a CRLF leaves the switch with nothing appended. Skipping the flag
			// reset here keeps the line start for the LF that follows, which writes the single
			// break. Example: "a\r\n b" gives "a<br/>\n&nbsp;b".
			if (c != '\r') {
				lineStart = false;
				lastSpace = false;
			}
		}
	}

	/**
	 * An id for a message that has no server UID: upper case hex of SHA-256 over its Message-ID,
	 * sent date and sender addresses (all from the envelope, so a prefetched message gives the same
	 * value as the full one). null gives null.
	 */
	public static String getLocalUID(Message msg) throws NoSuchAlgorithmException, MessagingException {
		if (msg == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if (msg instanceof MimeMessage) {
			String id = ((MimeMessage) msg).getMessageID();
			if (id != null) {
				sb.append(id.trim());
			}
		}
		// The separators keep the fields apart, so a value can't slide from one field into the
		// next and give the same text. Missing fields stay empty, so messages with none of them
		// all get the hash of "||".
		sb.append('|');
		Date sent = msg.getSentDate();
		if (sent != null) {
			sb.append(sent.getTime());
		}
		sb.append('|');
		Address[] from = msg.getFrom();
		if (from != null) {
			for (Address a : from) {
				if (a instanceof InternetAddress && ((InternetAddress) a).getAddress() != null) {
					// The address is lower-cased, so a change in the case of the sender address
					// gives the same id.
					sb.append(((InternetAddress) a).getAddress().toLowerCase(Locale.ROOT));
				} else if (a != null) {
					sb.append(a.toString());
				}
				sb.append(',');
			}
		}
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		return getHex(md.digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * All body parts of a multipart, with nested multiparts (also those inside attached messages)
	 * replaced by their parts; an attached message is listed itself as well.
	 */
	public static List<Part> getParts(Multipart multipart) throws MessagingException, IOException {
		List<Part> parts = new ArrayList<Part>();
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart bp = multipart.getBodyPart(i);
			if (bp.isMimeType("multipart/*")) {
				Object content = bp.getContent();
				if (content instanceof Multipart) {
					// The recursion flattens any depth. A multipart part whose content is no
					// Multipart is kept as one part.
					parts.addAll(getParts((Multipart) content));
				} else {
					parts.add(bp);
				}
			} else if (bp.isMimeType("message/rfc822")) {
				// The attached message is listed before its parts, and its body is opened only
				// when it is multipart.
				parts.add(bp);
				Object content = bp.getContent();
				if (content instanceof Message) {
					Object inner = ((Message) content).getContent();
					if (inner instanceof Multipart) {
						parts.addAll(getParts((Multipart) inner));
					}
				}
			} else {
				parts.add(bp);
			}
		}
		return parts;
	}

	// ------------------------------------------------------------------------------------------
	// peak times
	// ------------------------------------------------------------------------------------------

	/** minutes after midnight of "H:mm"; def when the text can't be read */
	private static int parseTime(String time, int def) {
		if (time == null) {
			return def;
		}
		String[] p = time.trim().split(":");
		try {
			int h = Integer.parseInt(p[0].trim());
			int m = p.length > 1 ? Integer.parseInt(p[1].trim()) : 0;
			// Hour 24 is allowed for the end of a day. "24:00" gives 1440 and "24:30" is capped to
			// 1440. Other examples: "7" gives 420 and "8:5" gives 485, while "25:00" and "x" give
			// def.
			if (h < 0 || h > 24 || m < 0 || m > 59) {
				return def;
			}
			return Math.min(h * 60 + m, 24 * 60);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Peak periods around cal, merged where they touch, as {start, end, startKnown, endKnown}
	 * in ms. A period starts at the peak start on each peak day (Calendar.DAY_OF_WEEK values,
	 * 1 = Sunday ... 7 = Saturday) and ends at the peak end of that day, or of the next day when
	 * the end is not after the start. Boundaries at the edge of the 17 day window are marked
	 * unknown.
	 */
	private static List<long[]> getPeakPeriods(Calendar cal, Account account) {
		List<long[]> periods = new ArrayList<long[]>();
		List<Integer> days = account.getPeakDays();
		if (days == null || days.isEmpty()) {
			return periods;
		}
		// When the stored times can't be read, the defaults are 08:00 to 20:00.
		int start = parseTime(account.getPeakStart(), 8 * 60);
		int end = parseTime(account.getPeakEnd(), 20 * 60);
		// The window reaches eight days back and ahead. The period holding cal may have started
		// the day before (an end after midnight), and the previous or next peak day may lie up to
		// a week away.
		final int window = 8;
		for (int off = -window; off <= window; off++) {
			Calendar day = (Calendar) cal.clone();
			day.add(Calendar.DAY_OF_MONTH, off);
			if (!days.contains(day.get(Calendar.DAY_OF_WEEK))) {
				continue;
			}
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			Calendar s = (Calendar) day.clone();
			s.add(Calendar.MINUTE, start);
			Calendar e = (Calendar) day.clone();
			// An end not after the start means the period runs past midnight. 22:00 to 06:00 ends
			// at 06:00 the next day, and equal times give 24 hours.
			if (end <= start) {
				e.add(Calendar.DAY_OF_MONTH, 1);
			}
			e.add(Calendar.MINUTE, end);
			// The first and last day of the window may join periods outside it, so their start and
			// end are marked unknown (0).
			long[] period = new long[] { s.getTimeInMillis(), e.getTimeInMillis(), off == -window ? 0 : 1, off == window ? 0 : 1 };
			if (!periods.isEmpty()) {
				long[] last = periods.get(periods.size() - 1);
				// Days are visited in order, so starts only grow and comparing with the last
				// period is enough. Example with 00:00-24:00 on Monday and Tuesday: Monday 00:00
				// to Tuesday 00:00 touches Tuesday's period, and both merge into Monday 00:00 to
				// Wednesday 00:00.
				if (period[0] <= last[1]) {
					// touching or overlapping: one period
					if (period[1] > last[1]) {
						last[1] = period[1];
						// The merged period takes over the known flag of the period it now ends
						// with.
						last[3] = period[3];
					}
					continue;
				}
			}
			periods.add(period);
		}
		return periods;
	}

	public static boolean isOffPeak(Account account) {
		return isOffPeak(Calendar.getInstance(), account);
	}

	/**
	 * True when cal lies in no peak period of the account; always true without peak days.
	 */
	public static boolean isOffPeak(Calendar cal, Account account) {
		long t = cal.getTimeInMillis();
		for (long[] p : getPeakPeriods(cal, account)) {
			// The interval is half open: the start instant is in the peak, the end instant is
			// already off peak.
			if (p[0] <= t && t < p[1]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The first peak start after cal, or with previous the last peak start at or before cal (the
	 * start of the peak cal lies in); null without peak days or when there is none.
	 */
	public static Calendar getNextPeakStart(Calendar cal, Account account, boolean previous) {
		return findPeakBoundary(cal, account, previous, 0);
	}

	/**
	 * The first peak end after cal, or with previous the last peak end at or before cal; null
	 * without peak days or when there is none.
	 */
	public static Calendar getNextPeakEnd(Calendar cal, Account account, boolean previous) {
		return findPeakBoundary(cal, account, previous, 1);
	}

	private static Calendar findPeakBoundary(Calendar cal, Account account, boolean previous, int which) {
		long t = cal.getTimeInMillis();
		Long found = null;
		for (long[] p : getPeakPeriods(cal, account)) {
			// Unknown boundaries at the window edge are skipped, so they are never reported as
			// real peak starts or ends.
			if (p[2 + which] == 0) {
				continue;
			}
			long b = p[which];
			if (previous) {
				if (b <= t && (found == null || b > found)) {
					found = b;
				}
			} else {
				if (b > t && (found == null || b < found)) {
					found = b;
				}
			}
		}
		if (found == null) {
			return null;
		}
		// The result is a clone of cal, so it keeps cal's time zone and other settings.
		Calendar result = (Calendar) cal.clone();
		result.setTimeInMillis(found);
		return result;
	}
}
