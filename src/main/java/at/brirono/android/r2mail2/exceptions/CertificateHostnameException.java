/*
 * Certificate exception for a host-name mismatch. It carries the host name that was checked, the
 * names read from the certificate and the chain, so a catching caller can report the mismatch.
 */
package at.brirono.android.r2mail2.exceptions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertificateHostnameException extends CertificateException {

	private static final long serialVersionUID = 1L;
	private String hostname;
	private String[] hostnamesInCert;
	private X509Certificate[] certChain;
	
	/**
	 * All three fields stay null with this constructor, so each getter then returns null.
	 */
	public CertificateHostnameException() {
		super();
	}
	
	public CertificateHostnameException(String message, String hostname, String[] hostnamesInCert, X509Certificate[] chain) {
		super(message);
		this.hostname = hostname;
		this.hostnamesInCert = hostnamesInCert;
		this.certChain = chain;
	}
	
	public String getHostname() {
		return this.hostname;
	}
	
	public String[] getHostnamesFoundInCert() {
		return this.hostnamesInCert;
	}
	
	public X509Certificate[] getCertChain() {
		return this.certChain;
	}
}
