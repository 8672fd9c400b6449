package at.brirono.android.r2mail2.exceptions;

/**
 * Checked exception for an HTTP request that failed, with the HTTP response code.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int responseCode;

	/**
	 * @param responseCode the HTTP response code (500 for failures without a response)
	 * @param detailMessage the message shown to the user
	 */
	public HttpException(int responseCode, String detailMessage) {
		super(detailMessage);
		this.responseCode = responseCode;
	}

	/**
	 * A code of 500 is also used when there was no response, so it does not prove the server
	 * answered.
	 */
	public int getResponseCode() {
		return responseCode;
	}
}
