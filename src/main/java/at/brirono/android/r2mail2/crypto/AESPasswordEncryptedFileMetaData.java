/*
 * Metadata for password-encrypted files. Every constructor forwards its arguments unchanged to
 * AESEncryptedFileMetaData, and the two overrides make the metadata report
 * AESPasswordEncryptedFile and version "1".
 */
package at.brirono.android.r2mail2.crypto;

import org.json.JSONException;
import org.json.JSONObject;

public class AESPasswordEncryptedFileMetaData extends AESEncryptedFileMetaData {

    private static String VERSION = "1";

    public AESPasswordEncryptedFileMetaData() throws JSONException {
        super();
    }

    public AESPasswordEncryptedFileMetaData(MetaDataEncryptor moMetaDataEncryptor) throws JSONException {
        super(moMetaDataEncryptor);
    }

    public AESPasswordEncryptedFileMetaData(MetaDataEncryptor moMetaDataEncryptor, String pPassword, boolean pEncrypt) throws JSONException {
        super(moMetaDataEncryptor, pPassword, pEncrypt);
    }

    public AESPasswordEncryptedFileMetaData(MetaDataEncryptor moMetaDataEncryptor, JSONObject pJson) throws JSONException {
        super(moMetaDataEncryptor, pJson);
    }

    @Override
    public String getClassName() {
        // Reports the fully qualified name of AESPasswordEncryptedFile, not the name of this
        // metadata class.
        return AESPasswordEncryptedFile.class.getName();
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
}
