/*
 * Holds an AES key, IV and cipher mode and turns them into cipher-wrapping input and output
 * streams. The constructor fills any missing value: it takes the first mode from
 * DEFAULT_AES_ENC_MODES that the platform's Cipher accepts, and random bits for key and IV. Every
 * path that changes the IV also passes it to the parent as the salt, so the two never differ.
 * getMetaData and setMetaData round-trip mode, key and IV through AESEncryptedStreamMetaData.
 */
package at.brirono.android.r2mail2.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

/**
 * EncryptedStream that uses the AES encryption algorithm
 * to provide encryption and decryption of an InputStream/OutputStream respectively.
 * This helps to transparently perform these steps before/after reading/writing stuff
 * from/to Files, pipes, etc...
 * 
 * @see java.io.InputStream
 * @see java.io.OutputStream
 */
public class AESEncryptedStream extends EncryptedStream {
	
	/**
	 * Default length of AES encryption key
	 */
	public static final int DEFAULT_AES_LENGTH = 256;
    
	/**
	 * Default length of IV for aes en/decryption
	 */
	public static final int DEFAULT_AES_IV = 128;
    
	/**
	 * Default AES encryption modes used to find a possible AES encryption mode for this platform
	 */
	public static final String[] DEFAULT_AES_ENC_MODES = new String[] {"AES/GCM/NoPadding", "AES/CBC/PKCS7Padding", "AES/CBC/PKCS5Padding"};
    
	/**
	 * Key bytes; its length is fixed by the first value assigned and checked by setAESKey and
	 * setKeyAndIV.
	 */
	private byte[] mAESKey;
	/**
	 * IV bytes, always mirrored into the parent's salt.
	 */
	private byte[] mIV;
	/**
	 * Transformation string handed to Cipher.getInstance.
	 */
	private String mAESEncMode;

	public AESEncryptedStream() throws NoSuchAlgorithmException {
		this(null, null, null, null, true);
	}
	
	public AESEncryptedStream(byte[] aesKey, byte[] aesIv, String rAESEncMode, boolean base64Encode) throws NoSuchAlgorithmException {
		this(aesKey, aesIv, rAESEncMode, null, base64Encode);
	}
	
	/**
	 * Null arguments are replaced by defaults; a non-null mode is used as given, without checking
	 * that the platform supports it.
	 */
	public AESEncryptedStream(byte[] aesKey, byte[] aesIv, String rAESEncMode, String digestAlgoStr, boolean base64Encode) throws NoSuchAlgorithmException {
		super(digestAlgoStr);

		// Modes are tried in array order and the first one Cipher.getInstance accepts wins; for
		// example, a provider without GCM falls through to "AES/CBC/PKCS7Padding".
		if (rAESEncMode == null) {
			mAESEncMode = null;
			for (String aesEncMode : DEFAULT_AES_ENC_MODES) {
				try {
					Cipher.getInstance(aesEncMode);
					mAESEncMode = aesEncMode;
					break;
				} catch (NoSuchAlgorithmException nsae) {
					// ignore and try next
				} catch (NoSuchPaddingException nsp) {
					// ignore and try next
				}
			}

			// Reached only when all three default modes were rejected.
			if (mAESEncMode == null) {
				throw new IllegalArgumentException("Please provide a supported AES-Encryption-Mode, non of the following default modes are supported: " + Arrays.toString(DEFAULT_AES_ENC_MODES));
			}
		} else {
			mAESEncMode = rAESEncMode;
		}
		
		if (aesKey == null) {
			// Requests DEFAULT_AES_LENGTH (256) random bits for the key.
			mAESKey = getRandomBits(DEFAULT_AES_LENGTH);
		} else {
			mAESKey = aesKey;
		}

		if (aesIv == null) {
			// Requests DEFAULT_AES_IV (128) random bits for the IV.
			mIV = getRandomBits(DEFAULT_AES_IV);
		} else {
			mIV = aesIv;
		}
		
		// Set salt to be IV
		setSalt(mIV);
		
		setBase64Encoded(base64Encode);
	}

	public byte[] getAESKey() {
		return mAESKey;
	}

	/**
	 * The new key must match the current key's length, so the key size cannot change here; the
	 * array reference is replaced, not copied.
	 */
	public void setAESKey(byte[] aesKey) {
		if (mAESKey.length != aesKey.length) {
			throw new IllegalArgumentException("Key length of " + aesKey.length+ " does not match initialized length of " + mAESKey.length);
		} else {
			mAESKey = aesKey;
		}
	}
	
	public byte[] getIV() {
		return mIV;
	}

	/**
	 * Same length rule as setAESKey; the new IV also becomes the salt.
	 */
	public void setIV(byte[] iv) {
		if (mIV.length != iv.length) {
			throw new IllegalArgumentException("Key length of " + iv.length + " does not match initialized length of " + mIV.length);
		} else {
			mIV = iv;

			// Set salt to be IV
			setSalt(mIV);			
		}
	}

	public byte[] getKeyAndIV() {
		// Layout is key first, then IV; for example, a 32-byte key and a 16-byte IV give 48 bytes,
		// with the key at 0 to 31 and the IV at 32 to 47.
		byte[] keyAndIV = new byte[mIV.length + mAESKey.length];
		System.arraycopy(mAESKey, 0, keyAndIV, 0, mAESKey.length);
		System.arraycopy(mIV, 0, keyAndIV, mAESKey.length, mIV.length);
		return keyAndIV;
	}

	/**
	 * Copies into the existing key and IV arrays in place rather than replacing them, so every
	 * holder of those arrays sees the new bytes.
	 */
	public void setKeyAndIV(byte[] keyAndIV) {
		if (keyAndIV.length != (mAESKey.length + mIV.length)) {
			throw new IllegalArgumentException("Key and IV parameter is length " + keyAndIV.length + " but key has length " + mAESKey.length + " and IV has length " + mIV.length);
		} else {
			System.arraycopy(keyAndIV, 0, mAESKey, 0, mAESKey.length);
			System.arraycopy(keyAndIV, mAESKey.length, mIV, 0, mIV.length);

			// Set salt to be IV
			setSalt(mIV);			
		}
	}

	public String getAESEncryptionMode() {
		return mAESEncMode;
	}
	
	private SecretKeySpec getAESKeyFromByteArray(byte[] key) {
        return new SecretKeySpec(key, "AES");
	}
	
	@Override
	protected EncryptedOutputStream getCipherOutputStream(OutputStream os) throws EncryptedStreamException {
		try {
			Cipher cipher = Cipher.getInstance(mAESEncMode);
			cipher.init(Cipher.ENCRYPT_MODE, getAESKeyFromByteArray(mAESKey), new IvParameterSpec(mIV));
			return new EncryptedOutputStream(os, cipher);
		} catch (Exception e) {
			throw new EncryptedStreamException("Error getting OutputStream: " + e.getMessage(), e);
		}
	}

	@Override
	protected InputStream getCipherInputStream(InputStream is) throws EncryptedStreamException {
		try {
			Cipher cipher = Cipher.getInstance(mAESEncMode);
			cipher.init(Cipher.DECRYPT_MODE, getAESKeyFromByteArray(mAESKey), new IvParameterSpec(mIV));
			return new CipherInputStream(is, cipher);
		} catch (Exception e) {
			throw new EncryptedStreamException("Error getting InputStream: " + e.getMessage(), e);
		}
	}

	@Override
	public AESEncryptedStreamMetaData getMetaData(MetaDataEncryptor mde) throws MetaDataEncryptorException, JSONException {
		AESEncryptedStreamMetaData md = new AESEncryptedStreamMetaData(mde);
		md.combine(super.getMetaData(mde));
		md.setEncAlgorithm(getAESEncryptionMode());
		md.setKeyData(getAESKey());
		md.setIvData(getIV());
		md.setSaltData(null);
		return md;
	}
	
	@Override
	public void setMetaData(EncryptedStreamMetaData md) throws EncryptedStreamException, MetaDataEncryptorException {
		super.setMetaData(md);

		if (md != null) {
			AESEncryptedStreamMetaData emd = new AESEncryptedStreamMetaData(md);

			mAESEncMode = emd.getEncAlgorithm();
			mAESKey = emd.getKeyData();
			mIV = emd.getIvData();

			// Set salt to be IV
			setSalt(mIV);
		}
	}
}
