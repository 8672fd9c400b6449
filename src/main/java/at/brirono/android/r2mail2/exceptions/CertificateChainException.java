/*
 * Checked certificate exception that carries the certificate chain it was raised for, so a
 * catching caller can inspect or show that chain.
 */
package at.brirono.android.r2mail2.exceptions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertificateChainException extends CertificateException {

	private static final long serialVersionUID = 1L;
	private X509Certificate[] certChain;
	
	/**
	 * Leaves the chain null, so getCertChain returns null for instances made this way.
	 */
	public CertificateChainException() {
		super();
	}
	
	public CertificateChainException(String message, X509Certificate[] chain) {
		super(message);
		this.certChain = chain;
	}
	
	public X509Certificate[] getCertChain() {
		return this.certChain;
	}
}
