/*
 * Checked exception that MetaDataEncryptor implementations throw when encrypting or decrypting
 * fails, optionally wrapping the cause.
 */
package at.brirono.android.r2mail2.crypto;

public class MetaDataEncryptorException extends Exception {

    private static final long serialVersionUID = 1L;
    public MetaDataEncryptorException() {}
    public MetaDataEncryptorException(String message) { super(message);}
    public MetaDataEncryptorException(String message, Throwable cause) { super(message, cause); }

}
