package at.brirono.android.r2mail2.crypto;

/**
 * Interface for the {@link MetaDataEncryptor}, which handles the encryption of metadata for messages.
 */

public interface MetaDataEncryptor {
    /**
     * method for encrypting a byte[].
     *
     * @param data data to encrypt
     * @return the encrypted byte[]
     */
    byte[] encrypt(byte[] data) throws MetaDataEncryptorException;

    /**
     * method for decrypting a byte[].
     *
     * @param data data to decrypt
     * @return the decrypted byte[]
     */
    byte[] decrypt(byte[] data) throws MetaDataEncryptorException;

    /**
     * This is stored in the metadata JSON and has to match when the data is read back.
     */
    String getIdentifier();
}
