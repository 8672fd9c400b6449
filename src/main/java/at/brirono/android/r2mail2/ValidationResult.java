/*
 * Result holders for PGP signature, S/MIME signature and certificate-chain checks. Each one starts
 * out not valid with an empty error list, is filled in by the checking code through its public
 * fields, and joins its errors into one string for display.
 */
package at.brirono.android.r2mail2;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.bouncycastle.openpgp.PGPPublicKey;

public class ValidationResult {

	/**
	 * Adds a newline after each message, and trim then drops the last one; two errors give one
	 * line break between them, and an empty list gives an empty string.
	 */
	private static String getErrors(ArrayList<String> errors) {
		StringBuffer validationText = new StringBuffer();
		for(String s : errors) {
			validationText.append(s+"\n");
		}
		return validationText.toString().trim();
	}
	
	public static class PGPSignatureValidationResult {
		public boolean signatureValid = false;
		public ArrayList<String> errors = new ArrayList<String>();
		public PGPPublicKey signerKey;
	
		public String getErrors() {
			return ValidationResult.getErrors(errors);
		}
	}
	
	public static class SignatureValidationResult {
		public boolean signatureValid = false;
		public ArrayList<String> errors = new ArrayList<String>();
		public FullX509Certificate signerCertificate;
		/**
		 * A HashSet, so a certificate added twice is kept once.
		 */
		public Collection<X509Certificate> signerIntermediates = new HashSet<X509Certificate>();
	
		public String getErrors() {
			StringBuffer validationText = new StringBuffer();
			for(String s : errors) {
				validationText.append(s+"\n");
			}
			return validationText.toString().trim();
		}
	}
	
	public static class CertificateValidationResult {
		public boolean chainValid = false;
		public boolean revocationCheckDone = false;
		public boolean certValid = false;
		public ArrayList<String> errors = new ArrayList<String>();
		public ArrayList<at.brirono.android.r2mail2.FullX509Certificate> sortedChain = new ArrayList<at.brirono.android.r2mail2.FullX509Certificate>();
	
		public String getErrors() {
			StringBuffer validationText = new StringBuffer();
			for(String s : errors) {
				validationText.append(s+"\n");
			}
			return validationText.toString().trim();
		}
	}
}
