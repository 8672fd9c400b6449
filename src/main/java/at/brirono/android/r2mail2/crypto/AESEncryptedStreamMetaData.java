/*
 * Stores an AES stream's mode, key and IV in the parent's JSON object under three fixed names.
 * When a MetaDataEncryptor is present, the key is encrypted before it is encoded, and reading
 * decrypts it again; the IV and mode are always kept unencrypted.
 */
package at.brirono.android.r2mail2.crypto;

import org.json.JSONException;
import org.json.JSONObject;

public class AESEncryptedStreamMetaData extends EncryptedStreamMetaData {

	/**
	 * JSON field names; a record written under these names must be read back under the same ones.
	 */
	public static String AES_ENCRYPTED_STREAM_ENC_ALGORITHM = "encAlgorithm";
	public static String AES_ENCRYPTED_STREAM_KEY_DATA = "keyData";
	public static String AES_ENCRYPTED_STREAM_IV_DATA = "ivData";

	private static String VERSION = "1";
	
	public AESEncryptedStreamMetaData() throws JSONException {
		super();
	}

	public AESEncryptedStreamMetaData(MetaDataEncryptor cryptor) throws JSONException {
		super(cryptor);
	}

	public AESEncryptedStreamMetaData(MetaDataEncryptor cryptor, String metadata, boolean isFile) throws JSONException {
		super(cryptor, metadata, isFile);
	}

	public AESEncryptedStreamMetaData(MetaDataEncryptor cryptor, JSONObject json) throws JSONException {
		super(cryptor, json);
	}

	public AESEncryptedStreamMetaData(MetaData md) {
		super(md);
	}

	public void setEncAlgorithm(String rEncAlgorithm) throws JSONException {
		mJson.put(AES_ENCRYPTED_STREAM_ENC_ALGORITHM, rEncAlgorithm);
	}

	public String getEncAlgorithm() {
		return getJSONValue(AES_ENCRYPTED_STREAM_ENC_ALGORITHM, null);
	}

	/**
	 * Null removes the stored key, while an empty array leaves any existing entry as it is.
	 */
	public void setKeyData(byte[] rKeyData) throws MetaDataEncryptorException, JSONException {
		if (rKeyData == null) {
			mJson.remove(AES_ENCRYPTED_STREAM_KEY_DATA);
		} else if (rKeyData.length > 0) {
			if (mMDE == null) {	
				mJson.put(AES_ENCRYPTED_STREAM_KEY_DATA, encode(rKeyData));
			} else {
				mJson.put(AES_ENCRYPTED_STREAM_KEY_DATA, encode(mMDE.encrypt(rKeyData)));
			}
		}
	}

	/**
	 * Decrypts with the current encryptor, so it must be the same one that setKeyData used.
	 */
	public byte[] getKeyData() throws MetaDataEncryptorException {
		if (mMDE == null) {
			return decode(getJSONValue(AES_ENCRYPTED_STREAM_KEY_DATA, null));
		} else {
			return mMDE.decrypt(decode(getJSONValue(AES_ENCRYPTED_STREAM_KEY_DATA, null)));
		}
	}

	/**
	 * Same null and empty rules as setKeyData, but the IV is only encoded, never encrypted.
	 */
	public void setIvData(byte[] rIvData) throws JSONException {
		if (rIvData == null) {
			mJson.remove(AES_ENCRYPTED_STREAM_IV_DATA);
		} else if (rIvData.length > 0) {
			mJson.put(AES_ENCRYPTED_STREAM_IV_DATA, encode(rIvData));
		}
	}

	public byte[] getIvData() {
		return decode(getJSONValue(AES_ENCRYPTED_STREAM_IV_DATA, null));
	}
	
	/**
	 * Names the stream class this record describes.
	 */
	public String getClassName() {
		return AESEncryptedStream.class.getName();
	}

	public String getVersion() {
		return VERSION;
	}
}
