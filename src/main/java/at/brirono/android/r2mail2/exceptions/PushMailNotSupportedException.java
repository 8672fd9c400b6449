/*
 * Checked exception that adds nothing to Exception but its own type, so a catch block can single
 * this case out.
 */
package at.brirono.android.r2mail2.exceptions;

public class PushMailNotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	public PushMailNotSupportedException(){
		super();
	}
	
	public PushMailNotSupportedException(String detailMessage) {
		super(detailMessage);
	}
}
