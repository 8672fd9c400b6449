package at.brirono.android.r2mail2.crypto;

import at.brirono.org.apache.commons.codec.binary.Base64;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for easy handling of the meta data for messages, stored as a JSON object.
 */
public abstract class MetaData {

    /**
     * the actual JSON object holding the meta data
     */
    protected final JSONObject mJson;
    /**
     * the {@link MetaDataEncryptor} associated with the meta data
     */
    protected final MetaDataEncryptor mMDE;
    public static final String FIELD_CLASSNAME = "className";
    public static final String FIELD_VERSION = "versionCode";
    public static final String FIELD_MDE_CLASS = "metaDataEncryptorID";

    /**
     * Used for creating a MetaData object from a JSON String, optionally base64 encoded.
     *
     * @param mde metaDataEncryptor associated with the data
     * @param data JSONObject as String
     * @param base64Encoded is data encoded
     * @throws JSONException if the JSONObject cannot be parsed
     */
    public MetaData(MetaDataEncryptor mde, String data, boolean base64Encoded) throws JSONException {
        mMDE=mde;
        if (base64Encoded) {
            // new String(byte[]) uses the platform default charset, while generate uses getBytes()
            // the same way. Both sides must run with the same default.
            mJson = new JSONObject(new String(decode(data)));
        } else {
            mJson = new JSONObject(data);
        }
    }

    /**
     * Used for creating a MetaData object from a JSONObject.
     *
     * @param mde metaDataEncryptor associated with the data
     * @param json JSONObject
     * @throws JSONException if the JSONObject cannot be parsed
     */
    public MetaData(MetaDataEncryptor mde, JSONObject json) throws JSONException {
        mMDE=mde;
        if (json == null) {
            mJson = new JSONObject();
        } else {
            mJson = json;
            // Only a supplied JSON is checked. A new empty object has no identifier to compare
            // against.
            checkMDEIdentifier();
        }
        // These fields are overwritten on every construction from a JSONObject, so the stored
        // class name and version always match the current subclass.
        mJson.put(FIELD_CLASSNAME, getClassName());
        mJson.put(FIELD_VERSION, getVersion());
        if (mde != null) {
            mJson.put(FIELD_MDE_CLASS, mde.getIdentifier());
        }
    }

    /**
     * Used for creating an empty MetaData object.
     *
     * @param mde metaDataEncryptor associated with the data
     * @throws JSONException if the JSONObject cannot be parsed
     */
    public MetaData(MetaDataEncryptor mde) throws JSONException {
        this(mde, null);
    }

    /**
     * Used for creating an empty MetaData object without a {@link MetaDataEncryptor}.
     *
     * @throws JSONException if the JSONObject cannot be parsed
     */
    public MetaData() throws JSONException {
        this(null, null);
    }

    /**
     * Constructor for cloning of the class. MetaDataEncryptor and the actual JSONObject get copied
     * just by referencing them from the original object. So any changes made to the copied object
     * will propagate to the original one.
     *
     * @param md the object to clone
     */
    public MetaData(MetaData md) {
        // The JSONObject is shared with md, not copied, so a put on either object is seen by both.
        mMDE = md.mMDE;
        mJson = md.mJson;
    }

    /**
     * Method for the non-base64 encoded JSONObject as String.
     *
     * @return non-base64 encoded JSONObject as String
     */
    public String generate() {
        return mJson.toString();
    }

    /**
     * Method for generation of the JSONObject as String, optionally base64 encoded.
     *
     * @param base64 should the String be base64 encoded
     * @return JSONObject contained in the MetaData object as String, optionally base64 encoded.
     */
    public String generate(boolean base64) {
        if (base64) {
            // encode returns null for empty bytes, but mJson.toString() is never empty because it
            // is at least "{}".
            return encode(mJson.toString().getBytes());

        }
        return mJson.toString();
    }

    /**
     * Method for retrieving of the {@link JSONObject} used by the object.
     *
     * @return the JSONObject used by the MetaData object.
     */
    public JSONObject getJson() {
        return mJson;
    }

    /**
     * Checks if the possibly present MetaDataEncryptorID in the {@link JSONObject} matches the
     * identifier of the currently used {@link MetaDataEncryptor}. If not an
     * {@link IllegalArgumentException} is thrown.
     */
    private void checkMDEIdentifier() {
        // The String overload is picked by the cast. A missing field yields null, which the checks
        // below rely on.
        String eID = getJSONValue(FIELD_MDE_CLASS, (String) null);
        // The JSON identifier and the encryptor identifier must be either both absent or equal.
        // Any mismatch throws IllegalArgumentException.
        if (eID != null && mMDE == null) {
            throw new IllegalArgumentException("Wrong MetaDataEncryptor! Supplied JSON contains identifier '" + eID + "' but no MetaDataEncryptor supplied.");
        }
        if (mMDE != null) {
            if (eID != null && mMDE.getIdentifier() != null) {
                if (!mMDE.getIdentifier().equals(eID)) {
                    throw new IllegalArgumentException("Wrong MetaDataEncryptor! Supplied JSON contains identifier '" + eID + "' but actual MetaDataEncryptor identifier is '" + mMDE.getIdentifier() + "'.");
                }
            }
            if (eID == null && mMDE.getIdentifier() != null) {
                throw new IllegalArgumentException("Wrong MetaDataEncryptor! Supplied JSON contains no identifier but actual MetaDataEncryptor identifier is '" + mMDE.getIdentifier() + "'.");
            }
            if (eID != null && mMDE.getIdentifier() == null) {
                throw new IllegalArgumentException("Wrong MetaDataEncryptor! Supplied JSON contains identifier '" + eID + "' but actual MetaDataEncryptor has no identifier.");
            }
        }
    }

    /**
     * Keys already present in this object win. Only missing keys are copied from md, so the result
     * is not symmetric.
     */
    protected void combine(MetaData md) {
        Iterator<String> keys = md.getJson().keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!mJson.has(key)) {
                try {
                    mJson.put(key, md.mJson.get(key));
                } catch (JSONException e) {
                    // cannot happen as values were extracted from a jsonobject before...
                }
            }
        }
    }

    /**
     * Getter for an int value stored in the class JSONObject.
     *
     * @param key          value from the JSON get
     * @param defaultValue value to return if value for given key not found
     * @return value of the given JSON key, or defaultValue if value for key not found
     */
    protected int getJSONValue(String key, int defaultValue) {
        if (mJson == null)
            return defaultValue;
        return mJson.optInt(key, defaultValue);
    }

    /**
     * Getter for a long value stored in the class JSONObject.
     *
     * @param key          value from the JSON get
     * @param defaultValue value to return if value for given key not found
     * @return value of the given JSON key, or defaultValue if value for key not found
     */
    protected long getJSONValue(String key, long defaultValue) {
        if (mJson == null)
            return defaultValue;
        return mJson.optLong(key, defaultValue);
    }

    /**
     * Getter for a String value stored in the class JSONObject.
     *
     * @param key          value from the JSON get
     * @param defaultValue value to return if value for given key not found
     * @return value of the given JSON key, or defaultValue if value for key not found
     */
    protected String getJSONValue(String key, String defaultValue) {
        if (mJson == null)
            return defaultValue;
        return mJson.optString(key, defaultValue);
    }

    /**
     * Getter for a boolean value stored in the class JSONObject.
     *
     * @param key          value from the JSON get
     * @param defaultValue value to return if value for given key not found
     * @return value of the given JSON key, or defaultValue if value for key not found
     */
    protected boolean getJSONValue(String key, boolean defaultValue) {
        if (mJson == null)
            return defaultValue;
        return mJson.optBoolean(key, defaultValue);
    }

    /**
     * Base64 encoding of a byte array.
     *
     * @param data data to encode
     * @return base64 encoded data, or null if data is empty
     */
    protected String encode(byte[] data) {
        String encBase64 = null;
        // An empty array gives null, not "". Callers must handle a null result.
        if (data.length > 0)
            encBase64 = Base64.encodeBase64String(data);
        return encBase64;
    }

    /**
     * Base64 decoding of a String.
     *
     * @param decBase64 base64 encoded String
     * @return decoded data, or an empty array if decBase64 is null
     */
    protected byte[] decode(String decBase64) {
        byte[] decData = new byte[0];
        // A null input gives a zero-length array. Passing that to the JSON parser then fails with
        // JSONException.
        if (decBase64 != null)
            decData = Base64.decodeBase64(decBase64);
        return decData;
    }

    public abstract String getVersion();

    public abstract String getClassName();
}
