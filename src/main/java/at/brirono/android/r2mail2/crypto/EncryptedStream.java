package at.brirono.android.r2mail2.crypto;

import at.brirono.org.apache.commons.codec.binary.Base64InputStream;
import at.brirono.org.apache.commons.codec.binary.Base64OutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONException;

/**
 * Base class for cipher streams, with optional base64 encoding and an optional salted digest over
 * the stored data.
 */
public abstract class EncryptedStream {

    public static final String DEFAULT_HASH_ALG = "SHA-256";

    /**
     * A line length of -1 makes the commons-codec base64 streams write no line breaks.
     */
    private static final int BASE64_LINE_LENGTH = -1;
    private static final byte[] NEWLINE = "\r\n".getBytes();

    private MessageDigest mDigest = null;
    private byte[] mDigestValue = null;
    private byte[] mSalt = null;
    private boolean mBase64Encoded;
    private SecureRandom mSecureRandom;

    public EncryptedStream() {
    }

    public EncryptedStream(boolean calculateDigest) throws NoSuchAlgorithmException {
        this(null, calculateDigest);
    }

    public EncryptedStream(String digestAlgorithm) throws NoSuchAlgorithmException {
        this(null, digestAlgorithm);
    }

    public EncryptedStream(SecureRandom secureRandom, boolean calculateDigest) throws NoSuchAlgorithmException {
        if (secureRandom == null) {
            mSecureRandom = new SecureRandom();
        } else {
            mSecureRandom = secureRandom;
        }
        if (calculateDigest) {
            mDigest = MessageDigest.getInstance(DEFAULT_HASH_ALG);
        }
    }

    public EncryptedStream(SecureRandom secureRandom, String digestAlgorithm) throws NoSuchAlgorithmException {
        if (secureRandom == null) {
            mSecureRandom = new SecureRandom();
        } else {
            mSecureRandom = secureRandom;
        }
        if (digestAlgorithm != null) {
            mDigest = MessageDigest.getInstance(digestAlgorithm);
        }
    }

    /**
     * Creates a random number of the given size.
     *
     * @param length length in bit
     * @return byte-array with random data
     */
    protected byte[] getRandomBits(int length) {
        // Length is given in bits and rounded down to whole bytes, e.g. 256 gives 32 bytes.
        return getRandomBytes(length / 8);
    }

    /**
     * Creates an random byte-array with the given size.
     *
     * @param size in bytes
     * @return byte-array with random data
     */
    protected byte[] getRandomBytes(int size) {
        byte bytes[] = new byte[size];
        mSecureRandom.nextBytes(bytes);
        return bytes;
    }

    abstract EncryptedOutputStream getCipherOutputStream(OutputStream os) throws EncryptedStreamException;

    abstract InputStream getCipherInputStream(InputStream is) throws EncryptedStreamException;

    public EncryptedOutputStream getOutputStream(OutputStream os) throws EncryptedStreamException {
        return getOutputStream(os, mSalt);
    }

    /**
     * The digest wraps the outermost stream, so it covers the bytes actually stored (ciphertext,
     * base64 encoded if enabled), prefixed with the salt.
     */
    public EncryptedOutputStream getOutputStream(OutputStream os, byte[] salt) throws EncryptedStreamException {
        EncryptedOutputStream eos;

        if (mDigest == null) {
            if (mBase64Encoded) {
                eos = getCipherOutputStream(new Base64OutputStream(os, true, BASE64_LINE_LENGTH, NEWLINE));
            } else {
                eos = getCipherOutputStream(os);
            }
        } else {
            // Resets first, so the digest covers only this stream, not earlier ones.
            mDigest.reset();
            mDigestValue = null;
            writeDigestSalt(salt);
            if (mBase64Encoded) {
                eos = getCipherOutputStream(new Base64OutputStream(new DigestOutputStream(os, mDigest), true, BASE64_LINE_LENGTH, NEWLINE));
            } else {
                eos = getCipherOutputStream(new DigestOutputStream(os, mDigest));
            }
        }

        return eos;
    }

    /**
     * Base64 decoding sits below the cipher, the reverse of the order used for writing.
     */
    public InputStream getInputStream(InputStream is) throws EncryptedStreamException {
        InputStream ios;

        if (mBase64Encoded) {
            ios = getCipherInputStream(new Base64InputStream(is, false, BASE64_LINE_LENGTH, NEWLINE));
        } else {
            ios = getCipherInputStream(is);
        }

        return ios;
    }

    private void writeDigestSalt(byte[] salt) {
        if (mDigest != null && salt != null) {
            mDigest.update(salt);
        }
    }

    public void checkDigest(InputStream is) throws IOException, EncryptedStreamException {
        checkDigest(is, mSalt, mDigestValue);
    }

    /**
     * Does nothing without a digest or a stored value. It consumes and closes the given stream, so
     * the caller needs a new stream for reading.
     */
    public void checkDigest(InputStream is, byte[] salt, byte[] digestValue)
            throws IOException, EncryptedStreamException {

        if (mDigest != null && digestValue != null) {
            mDigest.reset();
            // The salt is fed first, as in getOutputStream, so both digests match for unchanged
            // data.
            writeDigestSalt(salt);
            InputStream checkIS = new DigestInputStream(is, mDigest);

            /* we read the stream calculating the digest - we don't do anything with
             * the data itself
             */
            byte[] buf = new byte[2048];
            while (checkIS.read(buf) > 0) {
            }
            checkIS.close();

            // check if digest is correct
            byte[] md = mDigest.digest();

            // Uses MessageDigest.isEqual rather than a plain array comparison.
            if (!MessageDigest.isEqual(md, digestValue)) {
                throw new EncryptedStreamException("Error validating digest - encrypted data was modified.");
            }
        }
    }

    /**
     * @return digest algorithm or null if no digest used
     */
    public String getDigestAlgorithm() {
        if (mDigest == null) {
            return null;
        } else {
            return mDigest.getAlgorithm();
        }
    }

    public MessageDigest getDigest() {
        return mDigest;
    }

    /**
     * Set the digest algorithm. If set to null, no digest is applied.
     *
     * @param algorithm NULL or a valid java.security.MessageDigest identifier.
     */
    public void setDigest(String algorithm) throws EncryptedStreamException {
        if (algorithm == null) {
            mDigest = null;
        } else {
            try {
                mDigest = MessageDigest.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                throw new EncryptedStreamException("Error settings MessageDigest - no such algorithm: " + e.getMessage(), e);
            }
        }
    }

    /**
     * @param digest the digest to set
     */
    public void setDigest(MessageDigest digest) {
        mDigest = digest;
    }

    /**
     * @return current digest value
     */
    public byte[] getDigestValue() {
        // The value is computed once and then cached. digest() resets the MessageDigest, so it is
        // only called when no cached value exists.
        if (mDigestValue != null) {
            return mDigestValue;
        } else if (mDigestValue == null && mDigest == null) {
            return null;
        } else {
            mDigestValue = mDigest.digest();
            return mDigestValue;
        }
    }

    public void setDigestValue(byte[] digestValue) {
        mDigestValue = digestValue;
    }

    /**
     * @return the salt
     */
    public byte[] getSalt() {
        return mSalt;
    }

    /**
     * @param salt the salt to set
     */
    public void setSalt(byte[] salt) {
        this.mSalt = salt;
    }

    /**
     * @return the secureRandom
     */
    public SecureRandom getSecureRandom() {
        return mSecureRandom;
    }

    /**
     * @param secureRandom the secureRandom to set
     */
    public void setSecureRandom(SecureRandom secureRandom) {
        mSecureRandom = secureRandom;
    }

    /**
     * Get the metadata as string.
     *
     * @param mde MetaDataEncryptor
     * @param encrypt boolean
     * @return String
     * @throws MetaDataEncryptorException On error
     * @throws JSONException On error
     */
    public String getMetaDataString(MetaDataEncryptor mde, boolean encrypt) throws JSONException,
            MetaDataEncryptorException {
        return getMetaData(mde).generate(encrypt);
    }

    /**
     * @return the base64Encoded
     */
    public boolean isBase64Encoded() {
        return mBase64Encoded;
    }

    /**
     * @param base64Encoded the base64Encoded to set
     */
    public void setBase64Encoded(boolean base64Encoded) {
        mBase64Encoded = base64Encoded;
    }

    /**
     * Get the default metadata.
     *
     * @param mde MetaDataEncryptor
     * @return MetaData
     * @throws MetaDataEncryptorException On error
     * @throws JSONException On error
     */
    public EncryptedStreamMetaData getMetaData(MetaDataEncryptor mde) throws MetaDataEncryptorException, JSONException {
        EncryptedStreamMetaData metaData = new EncryptedStreamMetaData(mde);
        // The salt is stored even when no digest is used; the digest fields are only written when
        // a digest exists.
        metaData.setBase64Encode(isBase64Encoded());
        metaData.setSaltData(getSalt());
        if (getDigest() != null) {
            metaData.setDigestAlgorithm(getDigest().getAlgorithm());
            metaData.setDigestData(getDigestValue());
        }
        return metaData;
    }

    /**
     * Apply the given metadata.
     *
     * @param metaData MetaData
     * @throws EncryptedStreamException On error
     * @throws MetaDataEncryptorException On error
     */
    public void setMetaData(EncryptedStreamMetaData metaData) throws EncryptedStreamException,
            MetaDataEncryptorException {
        if (metaData != null) {
            setBase64Encoded(metaData.getBase64Encode());
            setSalt(metaData.getSaltData());
            // The algorithm is set before the value. A null algorithm turns off digest checking.
            setDigest(metaData.getDigestAlgorithm());
            setDigestValue(metaData.getDigestData());
        }
    }

}
