/*
 * Metadata record for AES-encrypted files; every constructor defers to the parent, and this type
 * only adds the AESEncryptedFile class name and format version "1" so a stored record can be
 * matched to the file type that reads it.
 */
package at.brirono.android.r2mail2.crypto;

import org.json.JSONException;
import org.json.JSONObject;

public class AESEncryptedFileMetaData extends EncryptedFileMetaData {

	private static String VERSION = "1";
	
	public AESEncryptedFileMetaData() throws JSONException {
		super();
	}

	public AESEncryptedFileMetaData(MetaDataEncryptor cryptor) throws JSONException {
		super(cryptor);
	}

	public AESEncryptedFileMetaData(MetaDataEncryptor cryptor, String metadata, boolean isFile) throws JSONException {
		super(cryptor, metadata, isFile);
	}
	
	public AESEncryptedFileMetaData(MetaDataEncryptor cryptor, JSONObject json) throws JSONException {
		super(cryptor, json);
	}

	/**
	 * Names the class that getInstanceImpl in AESEncryptedFile rebuilds from this record.
	 */
	public String getClassName() {
		return AESEncryptedFile.class.getName();
	}

	public String getVersion() {
		return VERSION;
	}

}
