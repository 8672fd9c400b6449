package at.brirono.javax.naming;

/**
 * Stand-in for javax.naming.NamingException, which Android lacks and no artifact serves under this
 * package. The code only catches it and reads getMessage()/getStackTrace(); it is a checked
 * exception that is neither an IOException nor a CertificateException.
 */
public class NamingException extends Exception {

	public NamingException() {
		super();
	}

	public NamingException(String explanation) {
		super(explanation);
	}
}
