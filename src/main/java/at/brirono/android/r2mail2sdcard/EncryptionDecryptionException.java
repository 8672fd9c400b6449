/*
 * Checked exception declared by the handler's requests when building the data sent to the card
 * service fails.
 */
package at.brirono.android.r2mail2sdcard;

public class EncryptionDecryptionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EncryptionDecryptionException()
	{

	}

	public EncryptionDecryptionException(String msg)
	{
		super(msg);
	}
}
