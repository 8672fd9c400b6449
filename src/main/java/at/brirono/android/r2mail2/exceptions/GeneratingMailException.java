/*
 * Plain checked exception with an optional detail message and no state or logic of its own.
 */
package at.brirono.android.r2mail2.exceptions;

public class GeneratingMailException extends Exception {

	private static final long serialVersionUID = 1L;

	public GeneratingMailException() {
		super();
	}
	
	public GeneratingMailException(String detailMessage) {
		super(detailMessage);
	}
}
