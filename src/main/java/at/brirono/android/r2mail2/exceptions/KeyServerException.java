/*
 * Plain checked exception that holds only an optional detail message and adds no fields.
 */
package at.brirono.android.r2mail2.exceptions;

public class KeyServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public KeyServerException() {
		super();
	}
	
	public KeyServerException(String detailMessage) {
		super(detailMessage);
	}
}
