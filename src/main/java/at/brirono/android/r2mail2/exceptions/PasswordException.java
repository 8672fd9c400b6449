/*
 * Checked exception with an optional detail message and no added fields or logic.
 */
package at.brirono.android.r2mail2.exceptions;

public class PasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	public PasswordException() {
		super();
	}
	
	public PasswordException(String detailMessage) {
		super(detailMessage);
	}
}
