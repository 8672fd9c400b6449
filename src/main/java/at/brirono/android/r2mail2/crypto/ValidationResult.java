/*
 * Groups plain public result holders filled during S/MIME and PGP signature checks,
 * certificate-chain validation and decryption, each with its own list of error messages. The
 * signature and certificate holders turn those lists into one string through the shared getErrors
 * helper.
 */
package at.brirono.android.r2mail2.crypto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.mail.internet.MimeMessage;

import org.bouncycastle.cms.RecipientInformationStore;

/**
 * Generic container class to store status, intermediate results etc 
 * from smime/pgpcontainers
 */
public class ValidationResult {
	/**
	 * Joins messages with newlines and trims the result, so ["a", "b"] gives "a\nb" and an empty
	 * list gives an empty string; leading whitespace of the first message and trailing whitespace
	 * of the last are lost.
	 */
	private static String getErrors(ArrayList<String> errList) {
		StringBuffer sb = new StringBuffer();
		for (Iterator<String> it = errList.iterator(); it.hasNext(); ) 
			sb.append(it.next()+"\n");
		return sb.toString().trim();
	}
	public static class SignatureValidationResult {
		public boolean signatureValid = false;
		public String digestAlgOID;
		public String encAlgOID;
		public ArrayList<String> smimeCap = new ArrayList<String>();
		public ArrayList<String> errors = new ArrayList<String>();
		public MemoryHoleHeaders memoryHoleHeaders = null;
		public FullX509Certificate signerCertificate;
		public FullX509Certificate encryptionCertificate;
		public Collection<FullX509Certificate> signerIntermediates = new HashSet<FullX509Certificate>();
		
		public String getErrors() {
			return ValidationResult.getErrors(errors);
		}		
	}
	public static class SMIMEDecryptionResult {
		public RecipientInformationStore smimeRecipientStore;
		public MimeMessage decryptedMessage;
		public ArrayList<String> errors = new ArrayList<String>();
		public MemoryHoleHeaders memoryHoleHeaders = null;
		public boolean isdecrypted = false;
		public FullX509Certificate decryptionCertificate;
		public String encAlgOID = null;
		/**
		 * Starts with an empty recipient store so the field is not null before decryption fills
		 * it.
		 */
		public SMIMEDecryptionResult() {
			smimeRecipientStore = new RecipientInformationStore(new ArrayList());
		}
	}
	/**
	 * The three flags are separate and all start false; sortedChain starts empty until validation
	 * fills it.
	 */
	public static class CertificateValidationResult {
		public boolean chainValid = false;
		public boolean revocationCheckDone = false;
		public boolean certValid = false;
		public ArrayList<String> errors = new ArrayList<String>();
		public ArrayList<FullX509Certificate> sortedChain = new ArrayList<FullX509Certificate>();
		
		public String getErrors() {
			return ValidationResult.getErrors(errors);
		}
	}
	public static class PGPSignatureValidationResult {
		public int hashAlgorithm = -1;
		public boolean signatureValid = false;
		public FullPGPKey signerKey = null;
		public ArrayList<String> errors = new ArrayList<String>();
		public MemoryHoleHeaders memoryHoleHeaders = null;
		public boolean nokeyfound = false;
		
		public String getErrors() {
			return ValidationResult.getErrors(errors);
		}
	}
	public static class PGPDecryptionResult {
		public int algorithm = -1;
		public FullPGPKey decryptionKey = null;
		public MimeMessage decryptedMessage;
		public String plainText;
		public ArrayList<Long> encKeyIds = new ArrayList<Long>();
		/**
		 * This field has no initializer, so it stays null unless the decryption code attaches a
		 * signature result.
		 */
		public PGPSignatureValidationResult signaturValidationResult;
		public boolean passwordEncrypted = false;
		public MemoryHoleHeaders memoryHoleHeaders = null;
		public ArrayList<String> errors = new ArrayList<String>();
		public boolean isdecrypted = false;
	}
}
