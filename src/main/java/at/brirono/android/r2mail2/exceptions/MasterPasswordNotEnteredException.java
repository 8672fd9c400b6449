/*
 * Checked exception holding only an optional detail message, so callers can catch this case apart
 * from other exceptions by its type.
 */
package at.brirono.android.r2mail2.exceptions;

public class MasterPasswordNotEnteredException extends Exception {

	private static final long serialVersionUID = 1L;

	public MasterPasswordNotEnteredException() {
		super();
	}
	
	public MasterPasswordNotEnteredException(String detailMessage) {
		super(detailMessage);
	}
}
