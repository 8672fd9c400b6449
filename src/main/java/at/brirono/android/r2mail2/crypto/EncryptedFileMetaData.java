/*
 * Adds the two file-level fields EncryptedFile keeps to the stream metadata JSON: whether the
 * filename is encrypted, and the original filename. EncryptedFile.getMetaData fills these and
 * combines in the stream fields, and setMetaData reads them back; the filename goes through the
 * MetaDataEncryptor when one is set.
 */
package at.brirono.android.r2mail2.crypto;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedFileMetaData extends EncryptedStreamMetaData {

    // Top-level fields
    public static final String ENCRYPT_FILENAME = "encryptFilename";
    public static final String FILENAME = "filename";
    public static final String[] FIELDS = new String[] {
            ENCRYPT_FILENAME,
            FILENAME
    };

    public EncryptedFileMetaData() throws JSONException {
        this(null, null);
    }

    public EncryptedFileMetaData(MetaDataEncryptor mde) throws JSONException {
        this(mde, null);
    }

    public EncryptedFileMetaData(MetaDataEncryptor mde, String metaDataString, boolean decrypt) throws JSONException {
        super(mde, metaDataString, decrypt);
    }

    public EncryptedFileMetaData(MetaDataEncryptor mde, JSONObject json) throws JSONException {
        super(mde, json);
    }

    public EncryptedFileMetaData(MetaData metaData) {
        super(metaData);
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public String getClassName() {
        // Reports EncryptedFile's class name, not the name of this subclass.
        return EncryptedFile.class.getName();
    }


    /**
     * Stores the flag as the string "true" or "false", whereas base64 in EncryptedStreamMetaData
     * is a JSON boolean.
     */
    public void setEncryptFilename(boolean encryptFilename) throws JSONException {
        if (encryptFilename) {
            mJson.put(ENCRYPT_FILENAME, "true");
        } else {
            mJson.put(ENCRYPT_FILENAME, "false");
        }
    }

    public boolean getEncryptFilename() {
        return getJSONValue(ENCRYPT_FILENAME, false);
    }

    /**
     * @param filename the filename to set
     */
    public void setFilename(String filename) throws MetaDataEncryptorException, JSONException {
        // A null name removes the key instead of storing anything, so a later getFilename finds no
        // value.
        if (filename == null) {
            // just to be safe - save no info about empty filename
            mJson.remove(FILENAME);
        } else {
            if (mMDE == null) {
                // Without an encryptor the name is only encoded, so it stays readable in the JSON;
                // getBytes uses the platform default charset.
                mJson.put(FILENAME, encode(filename.getBytes()));
            } else {
                mJson.put(FILENAME, encode(mMDE.encrypt(filename.getBytes())));
            }
        }
    }

    /**
     * @return the filename
     */
    public String getFilename() throws MetaDataEncryptorException {
        byte[] filename;
        // Mirrors setFilename: the bytes decrypt only when mMDE is set, so the reader needs the
        // same encryptor the writer had.
        if (mMDE == null) {
            filename = decode(getJSONValue(FILENAME, null));
        } else {
            filename = mMDE.decrypt(decode(getJSONValue(FILENAME, null)));
        }

        if (filename == null) {
            return null;
        } else {
            return new String(filename);
        }
    }
}
