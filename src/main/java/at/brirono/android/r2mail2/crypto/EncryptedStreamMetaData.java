/*
 * Holds the stream-level settings that EncryptedStream saves and restores through getMetaData and
 * setMetaData: digest algorithm, digest value, digest salt, and whether the data is Base64
 * encoded. Binary values pass through encode and decode into the JSON. The digest value is also
 * encrypted with the MetaDataEncryptor when one is set; the salt never is.
 */
package at.brirono.android.r2mail2.crypto;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedStreamMetaData extends MetaData {

    // Top-level fields
    public static final String DIGEST_ALGORITHM = "digestAlgorithm";
    public static final String DIGEST_DATA = "digestData";
    public static final String DIGEST_SALT_DATA = "digestSaltData";
    public static final String BASE64_ENCODED = "base64";
    /**
     * Lists the four top-level keys this class adds.
     */
    public static final String[] FIELDS = new String[] {
            DIGEST_ALGORITHM,
            DIGEST_DATA,
            DIGEST_SALT_DATA,
            BASE64_ENCODED
    };

    public EncryptedStreamMetaData() throws JSONException {
        this(null, null);
    }

    public EncryptedStreamMetaData(MetaDataEncryptor mde) throws JSONException {
        this(mde, null);
    }

    public EncryptedStreamMetaData(MetaDataEncryptor mde, JSONObject json) throws JSONException {
        super(mde, json);
    }

    public EncryptedStreamMetaData(MetaDataEncryptor mde, String metaDataString, boolean decrypt) throws JSONException {
        super(mde, metaDataString, decrypt);
    }

    public EncryptedStreamMetaData(MetaData metaData) {
        super(metaData);
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public String getClassName() {
        // Reports EncryptedStream's class name, not the name of this class.
        return EncryptedStream.class.getName();
    }


    public void setSaltData(byte[] saltData) throws JSONException {
        // Null removes the key. An empty array leaves any earlier value in place, so an empty salt
        // is never stored.
        if (saltData == null) {
            mJson.remove(DIGEST_SALT_DATA);
        } else {
            if (saltData.length > 0) {
                // do not encrypt
                mJson.put(DIGEST_SALT_DATA, encode(saltData));
            }
        }
    }

    public byte[] getSaltData() {
        // Read back without decryption, matching the unencrypted write in setSaltData.
        byte[] saltData  = decode(getJSONValue(DIGEST_SALT_DATA, null));
        return saltData;
    }

    /**
     * Set the digest value for checking data integrity.
     *
     * @param digestData digest value
     * @throws MetaDataEncryptorException On error
     * @throws JSONException On error
     */
    public void setDigestData(byte[] digestData) throws MetaDataEncryptorException, JSONException {
        // Same null and empty-array rules as setSaltData, but a non-empty digest is encrypted when
        // mMDE is set.
        if (digestData == null) {
            mJson.remove(DIGEST_DATA);
        } else {
            if (digestData.length > 0) {
                if (mMDE == null) {
                    mJson.put(DIGEST_DATA, encode(digestData));
                } else {
                    mJson.put(DIGEST_DATA, encode(mMDE.encrypt(digestData)));
                }
            }
        }
    }

    public byte[] getDigestData() throws MetaDataEncryptorException {
        byte[] digestData;
        if (mMDE == null) {
            digestData = decode(getJSONValue(DIGEST_DATA, null));
        } else {
            // Decrypts only when mMDE is set, so the value that EncryptedStream.checkDigest
            // compares against depends on using the same encryptor as the writer.
            digestData = mMDE.decrypt(decode(getJSONValue(DIGEST_DATA, null)));
        }
        return digestData;
    }

    /**
     * Set the digest type (no digest if set to null)
     *
     * @param digestAlgorithm Digest identifier
     */
    public void setDigestAlgorithm(String digestAlgorithm) throws JSONException {
        // With null, org.json's put removes the key, so getDigestAlgorithm returns null and
        // EncryptedStream.setMetaData then turns the digest off.
        mJson.put(DIGEST_ALGORITHM, digestAlgorithm);
    }

    public String getDigestAlgorithm() {
        return getJSONValue(DIGEST_ALGORITHM, null);
    }

    /**
     * @param base64Encode whether the data is base64 encoded
     */
    public void setBase64Encode(boolean base64Encode) throws JSONException {
        if (base64Encode) {
            // Stored as a JSON boolean; getBase64Encode falls back to false when the key is
            // absent.
            mJson.put(BASE64_ENCODED, true);
        } else {
            mJson.put(BASE64_ENCODED, false);
        }
    }

    /**
     * @return whether the data is base64 encoded
     */
    public boolean getBase64Encode() {
        return getJSONValue(BASE64_ENCODED, false);
    }

}
