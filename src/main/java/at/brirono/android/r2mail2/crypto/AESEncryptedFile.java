/*
 * Binds a File to AES encryption: an AESEncryptedStream handles the contents, and an
 * AESEncryptedString built from that stream's key, IV, mode and digest handles the file name,
 * turning it into hex text and back. Every constructor ends in the eight-argument one, where null
 * key, IV or mode let the stream pick its own values. Filename results are computed on first
 * request and cached in fields. Metadata is read and written through the parent class, with this
 * class supplying the AES-specific metadata type and a factory that rebuilds an instance from
 * JSON.
 */
package at.brirono.android.r2mail2.crypto;

import java.io.File;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class AESEncryptedFile extends EncryptedFile
{
	/**
	 * Cache for getEncryptedFilename; stays null until the first call with filename encryption on.
	 */
	private String mEncryptedFilename = null;

	/**
	 * Owns the key, IV and mode used for the file contents.
	 */
	private final AESEncryptedStream mAesEncryptedStream;
	/**
	 * Built from the stream at construction and used only for file names; it holds the same key
	 * and IV array objects the stream held at that moment.
	 */
	private final AESEncryptedString mAesEncryptedString;
	
	/**
	 * Key, IV and mode are all left null here, so the stream generates a random key and IV and
	 * probes for a supported mode.
	 */
	public AESEncryptedFile(File file) throws NoSuchAlgorithmException {
		this(file, null, null, null, false, false);
	}

	public AESEncryptedFile(File file, AESEncryptedFileMetaData md) throws EncryptedStreamException, MetaDataEncryptorException, NoSuchAlgorithmException
	{
		// Base64 and filename flags come from the metadata, and setMetaData then runs after the
		// delegating constructor has already built both ciphers.
		this(file, null, null, null, md.getBase64Encode(), md.getEncryptFilename());
		setMetaData(md);
	}
	
	public AESEncryptedFile(File file, boolean encryptFilename) throws NoSuchAlgorithmException {
		this(file, null, null, null, null, false, encryptFilename, false);
	}
	
	public AESEncryptedFile(File file, String algo, boolean encryptFilename) throws NoSuchAlgorithmException {
		this(file, null, null, algo, null, false, encryptFilename, false);
	}
	
	public AESEncryptedFile(File file, boolean encryptFilename, boolean bindFile) throws NoSuchAlgorithmException {
		this(file, null, null, null, null, false, encryptFilename, bindFile);
	}
	
	public AESEncryptedFile(File file, String algo, boolean encryptFilename, boolean bindFile) throws NoSuchAlgorithmException {
		this(file, null, null, algo, null, false, encryptFilename, bindFile);
	}
	
	public AESEncryptedFile(File file, String algo, String digestAlgo, boolean base64Encode, boolean encryptFilename, boolean bindFile) throws NoSuchAlgorithmException {
		this(file, null, null, algo, digestAlgo, false, encryptFilename, bindFile);
	}
	
	public AESEncryptedFile(File file, byte[] key, byte[] iv, String algo, boolean base64Encode, boolean encryptFilename) throws NoSuchAlgorithmException {
		this(file, null, null, algo, null, base64Encode, encryptFilename, false);
	}
	
	/**
	 * Main constructor that every other constructor reaches; the string cipher must be created
	 * after the stream because it copies the stream's parameters.
	 */
	public AESEncryptedFile(File f, byte[] aesKey, byte[] aesIv, String algo, String digestAlgo, boolean base64Encode, boolean encryptFilename, boolean bindFile) throws NoSuchAlgorithmException {
		super(f, encryptFilename, bindFile);
		
		mAesEncryptedStream = new AESEncryptedStream(aesKey, aesIv, algo, digestAlgo, base64Encode);
		mAesEncryptedString = AESEncryptedString.getInstance(mAesEncryptedStream);
	}
	
	@Override
	public String getDecryptedFilename() throws EncryptedFileException {
		// With filename encryption on, the on-disk name is taken as hex ciphertext and decrypted
		// once, then reused from mOriginalFilename; bad hex or a wrong key surfaces as
		// EncryptedFileException.
		if (mEncryptFilename) {
			if (mOriginalFilename == null) {
				try {
					mOriginalFilename = mAesEncryptedString.decryptFromHex(mFile.getName());
				} catch (Exception e) {
					throw new EncryptedFileException("Error decrypting filename: " + e.getMessage(), e);
				}
			}
			return mOriginalFilename;
		} else {
			return mFile.getName();
		}
	}

	@Override
	public String getEncryptedFilename() throws EncryptedFileException {
		// Encryption uses the same key and IV on every call, so one plain name always maps to the
		// same hex name for a given key and IV.
		if (mEncryptFilename) {
			if (mEncryptedFilename == null) {
				try {
					mEncryptedFilename = mAesEncryptedString.encryptToHex(mFile.getName());
				} catch (Exception e) {
					throw new EncryptedFileException("Error encrypting filename: " + e.getMessage(), e);
				}
			}
			return mEncryptedFilename;
		} else {
			// Without filename encryption both getters return the plain on-disk name.
			return mFile.getName();
		}
	}
	
	public boolean canEncryptFilename() {
		return true;
	}

	/**
	 * Starts an AES file metadata object with the given encryptor and merges in whatever the
	 * parent class produces.
	 */
	public AESEncryptedFileMetaData getMetaData(MetaDataEncryptor md) throws MetaDataEncryptorException, JSONException {
		AESEncryptedFileMetaData emd = new AESEncryptedFileMetaData(md);
		emd.combine(super.getMetaData(md));
		return emd;
	}

	public void setMetaData(EncryptedFileMetaData md) throws EncryptedStreamException, MetaDataEncryptorException {
		super.setMetaData(md);
	}
	
	/**
	 * Package-private accessor through which the parent reaches the content cipher.
	 */
	EncryptedStream getEncryptedStream() {
		return mAesEncryptedStream;
	}

	/**
	 * Lets the parent parse JSON into the AES-specific metadata type.
	 */
	protected AESEncryptedFileMetaData parseMetaDataImpl(MetaDataEncryptor md, JSONObject json) throws JSONException {
		return new AESEncryptedFileMetaData(md, json);
	}

	/**
	 * Rebuilds an instance from stored JSON; the three checked failures are each rethrown as
	 * EncryptedFileException with the cause kept.
	 */
	protected AESEncryptedFile getInstanceImpl(File f, MetaDataEncryptor md, JSONObject json) throws EncryptedFileException, MetaDataEncryptorException {
		try {
			return new AESEncryptedFile(f, parseMetaDataImpl(md, json));
		} catch (NoSuchAlgorithmException e) {
			throw new EncryptedFileException("Error creating AESEncryptedFile from MetaData: " + e.getMessage(), e);
		} catch (EncryptedStreamException e) {
			throw new EncryptedFileException("Error creating AESEncryptedFile from MetaData: " + e.getMessage(), e);
		} catch (JSONException e) {
			throw new EncryptedFileException("Error creating AESEncryptedFile from MetaData: " + e.getMessage(), e);
		}
	}

	public byte[] getAESKey() {
		return mAesEncryptedStream.getAESKey();
	}

	public void setAESKey(byte[] aesKey) {
		mAesEncryptedStream.setAESKey(aesKey);
	}

	public byte[] getIV() {
		return mAesEncryptedStream.getIV();
	}

	public void setIV(byte[] iv) {
		mAesEncryptedStream.setIV(iv);
	}

	public String getAESEncryptionMode() {
		return mAesEncryptedStream.getAESEncryptionMode();
	}

	/**
	 * Key bytes followed by IV bytes, as laid out by the stream.
	 */
	public byte[] getKeyAndIV() {
		return mAesEncryptedStream.getKeyAndIV();
	}

	/**
	 * Writes through to the stream; the length must equal key length plus IV length.
	 */
	public void setKeyAndIV(byte[] keyAndIV) {
		mAesEncryptedStream.setKeyAndIV(keyAndIV);
	}
}
