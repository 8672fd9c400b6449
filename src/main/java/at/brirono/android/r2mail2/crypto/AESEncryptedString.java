/*
 * Encrypts and decrypts whole strings with the AES parameters inherited from AESEncryptedStream,
 * using UTF-8 unless a charset is given. Encryption runs one Cipher.doFinal over the string's
 * bytes; decryption reads the bytes back through the inherited cipher input stream. Hex and Base64
 * variants wrap the byte forms so results can be stored as text, as AESEncryptedFile does with
 * file names.
 */
package at.brirono.android.r2mail2.crypto;

import at.brirono.android.util.Base64;
import at.brirono.org.apache.commons.codec.DecoderException;
import at.brirono.org.apache.commons.codec.binary.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptedString extends AESEncryptedStream {

	private static final String DEFAULT_CHARSET = "UTF-8";
	
	/**
	 * Passes the stream's own key and IV arrays, so in-place changes to them, as made by
	 * setKeyAndIV, show up in both objects.
	 */
	public static AESEncryptedString getInstance(AESEncryptedStream aesEncryptedStream) throws NoSuchAlgorithmException {
		return new AESEncryptedString(
				aesEncryptedStream.getAESKey(),
				aesEncryptedStream.getIV(),
				aesEncryptedStream.getAESEncryptionMode(),
				aesEncryptedStream.getDigestAlgorithm(),
				aesEncryptedStream.isBase64Encoded());
	}
	
	public AESEncryptedString() throws NoSuchAlgorithmException {
		super();
	}
	
	public AESEncryptedString(byte[] aesKey, byte[] aesIv, String rAESEncMode, String digestAlgoStr, boolean base64Encode) throws NoSuchAlgorithmException {
		super(aesKey, aesIv, rAESEncMode, digestAlgoStr, base64Encode);
	}

	public byte[] encrypt(String s) throws EncryptedStreamException, IOException {
		return encrypt(s, DEFAULT_CHARSET);
	}
	
	/**
	 * Builds a new cipher with the same key and IV on every call, so equal input strings give
	 * equal ciphertext.
	 */
	public byte[] encrypt(String s, String charsetName) throws EncryptedStreamException, IOException {
		try {
			Cipher cipher = Cipher.getInstance(getAESEncryptionMode());
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getAESKey(), "AES"), new IvParameterSpec(getIV()));
			return cipher.doFinal(s.getBytes(charsetName));
		} catch (GeneralSecurityException e) {
			throw new EncryptedStreamException("Error encrypting string: " + e.getMessage(), e);
		}
	}
	
	public String encryptToHex(String s) throws EncryptedStreamException, IOException {
		return encryptToHex(s, DEFAULT_CHARSET);
	}

	public String encryptToHex(String s, String charsetName) throws EncryptedStreamException, IOException {
		return Hex.encodeHexString(encrypt(s, charsetName));
	}

	public String encryptToBase64(String s) throws EncryptedStreamException, IOException {
		return encryptToBase64(s, DEFAULT_CHARSET);
	}

	public String encryptToBase64(String s, String charsetName) throws EncryptedStreamException, IOException {
		return Base64.encodeBase64String(encrypt(s, charsetName));
	}
	
	public String decrypt(byte[] b) throws EncryptedStreamException, IOException {
		return decrypt(b, DEFAULT_CHARSET);
	}

	/**
	 * Reads in 512-byte chunks until end of stream and closes the cipher stream in finally, even
	 * when a read fails, then decodes the gathered bytes with the given charset.
	 */
	public String decrypt(byte[] b, String charsetName) throws EncryptedStreamException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		InputStream cis = getCipherInputStream(bais);
		
		try {
			byte[] buffer = new byte[512];		
			int length;
			while ((length = cis.read(buffer)) != -1) {
				baos.write(buffer, 0, length);
			}
		} finally {
			cis.close();
		}
		return baos.toString(charsetName);
	}
	
	public String decryptFromHex(String hex) throws DecoderException, EncryptedStreamException, IOException {
		return decryptFromHex(hex, DEFAULT_CHARSET);
	}
	
	/**
	 * Hex decoding throws DecoderException on an odd length or a non-hex character, before any
	 * decryption starts.
	 */
	public String decryptFromHex(String hex, String charsetName) throws DecoderException, EncryptedStreamException, IOException {
		return decrypt(Hex.decodeHex(hex.toCharArray()), charsetName);
	}

	public String decryptFromBase64(String base64) throws DecoderException, EncryptedStreamException, IOException {
		return decryptFromBase64(base64, DEFAULT_CHARSET);
	}

	/**
	 * Base64 counterpart of decryptFromHex, using the bundled Base64 helper.
	 */
	public String decryptFromBase64(String base64, String charsetName) throws DecoderException, EncryptedStreamException, IOException {
		return decrypt(Base64.decodeBase64(base64), charsetName);
	}	
}
