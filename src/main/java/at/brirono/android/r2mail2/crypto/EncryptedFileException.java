/*
 * Checked exception for file-level failures such as building filenames or restoring instances;
 * because it extends EncryptedStreamException, stream-level catch blocks receive it too.
 */
package at.brirono.android.r2mail2.crypto;

public class EncryptedFileException extends EncryptedStreamException {

    private static final long serialVersionUID = 1L;

    public EncryptedFileException() {
        super();
    }

    public EncryptedFileException(String message) {
        super(message);
    }

    public EncryptedFileException(String message,
            Throwable cause) {
        super(message, cause);
    }
}
