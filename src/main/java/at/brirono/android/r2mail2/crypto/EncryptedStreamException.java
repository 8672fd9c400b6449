/*
 * Checked exception for encryption stream failures, such as a missing EncryptedStream or a digest
 * mismatch, with an optional message and cause.
 */
package at.brirono.android.r2mail2.crypto;

public class EncryptedStreamException extends Exception {
    private static final long serialVersionUID = 1L;

    public EncryptedStreamException() {
    }

    public EncryptedStreamException(String message) {
        super(message);
    }

    public EncryptedStreamException(String message, Throwable cause) {
        super(message, cause);
    }

}
