/*
 * Metadata record for AESEncryptedString; it inherits the mode, key and IV fields from the stream
 * record and changes only the reported class name and format version "1".
 */
package at.brirono.android.r2mail2.crypto;

import org.json.JSONException;
import org.json.JSONObject;

public class AESEncryptedStringMetaData extends AESEncryptedStreamMetaData {

	private static String VERSION = "1";
	
	public AESEncryptedStringMetaData() throws JSONException {
		super();
	}

	public AESEncryptedStringMetaData(MetaDataEncryptor cryptor) throws JSONException {
		super(cryptor);
	}

	public AESEncryptedStringMetaData(MetaDataEncryptor cryptor, String metadata, boolean isFile) throws JSONException {
		super(cryptor, metadata, isFile);
	}

	public AESEncryptedStringMetaData(MetaDataEncryptor cryptor, JSONObject json) throws JSONException {
		super(cryptor, json);
	}

	public AESEncryptedStringMetaData(MetaData md) {
		super(md);
	}

	/**
	 * Lets a stored record be matched to the string cipher class rather than to the plain stream
	 * class.
	 */
	public String getClassName() {
		return AESEncryptedString.class.getName();
	}

	public String getVersion() {
		return VERSION;
	}

}
