/*
 * Wraps JavaMail messages in S/MIME using Bouncy Castle: signing, encrypting to one or more
 * recipient certificates, decrypting with a private key, and checking signatures. Each producing
 * method first copies the source message's content and content type into a fresh MimeBodyPart and
 * hands it to a Bouncy Castle generator or recipient. It then builds a new message from the result
 * and copies across every source header except the Content-* ones, so the protected body keeps its
 * own type. Algorithm choices come from the shared settings R2Mail2.DIGEST and R2Mail2.ENC_ALG.
 * The ToFile variants write headers and body to a randomly named file under R2Mail2.TEMP_DIR and
 * return a message read through a SharedFileInputStream, instead of holding the bytes in memory.
 */
package at.brirono.android.r2mail2;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedParser;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.mail.smime.util.SharedFileInputStream;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.util.StoreException;
import org.bouncycastle.util.Strings;

/**
 * Has only static methods; implementing Constants lets its constants be used without
 * qualification.
 */
public class SMimeProcessor implements Constants {
	
	
	/**
	 * Returns a multipart/signed message holding msg's body plus a detached signature made with
	 * key and cert, or null when msg, its content type or its content is null.
	 */
	public static IDSaveMimeMessage sign(MimeMessage msg, PrivateKey key, X509Certificate cert, List<X509Certificate> certList) throws CertificateEncodingException, IOException, MessagingException, SMIMEException, OperatorCreationException, NoSuchAlgorithmException, NoSuchProviderException {
  	
		MimeBodyPart msgtosign = new MimeBodyPart();
		
		if(msg == null || msg.getContentType() == null || msg.getContent() == null) {
			Log.e("R2Mail2", "Either the content type or the content is null");
			return null;
		}
		
		// Only the body and its type go into the part that is signed; the remaining headers are
		// added back after signing.
		msgtosign.setContent(msg.getContent(), msg.getContentType());

		SMIMESignedGenerator gen = new SMIMESignedGenerator();
		
		JcaSimpleSignerInfoGeneratorBuilder signInfo = new JcaSimpleSignerInfoGeneratorBuilder();
		signInfo.setProvider(new BouncyCastleProvider());
		
		SignerInfoGenerator signBuild;
		
		// Maps the DIGEST setting to a signature algorithm name; any value other than the three
		// listed falls back to SHA1WithRSA.
		if(R2Mail2.DIGEST.equals("RIPEMD160withRSA")) {
			signBuild = signInfo.build("RIPEMD160withRSA", key, cert);
		} else if(R2Mail2.DIGEST.equals("SHA256withRSA")) {
			signBuild = signInfo.build("SHA256withRSA", key, cert);
		} else if(R2Mail2.DIGEST.equals("SHA512withRSA")) {
			signBuild = signInfo.build("SHA512withRSA", key, cert);
		} else {
			signBuild = signInfo.build("SHA1WithRSA", key, cert);
		}
		
		gen.addSignerInfoGenerator(signBuild);
		
		// certList is the set of certificates embedded in the signature; a null or empty list is
		// replaced by one holding only cert, so a recipient can still find the signer's
		// certificate.
		if(certList == null || certList.isEmpty()) {
			certList = new ArrayList<X509Certificate>();
			certList.add(cert);
		}
		
		gen.addCertificates(new JcaCertStore(certList));
		
		MimeMultipart signedContent = gen.generate(msgtosign, new BouncyCastleProvider());
		IDSaveMimeMessage signedMessage = new IDSaveMimeMessage(Session.getInstance(new Properties()));
		// Content is set before headers are copied, and the copy skips Content-* lines, so the
		// message keeps the signed multipart's Content-Type.
		signedMessage.setContent(signedContent, signedContent.getContentType());
		Enumeration headers = msg.getAllHeaderLines();
		

		while (headers.hasMoreElements()) {
			String headerLine = (String)headers.nextElement();
			// Make sure not to override any content-* headers
			if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
				signedMessage.addHeaderLine(headerLine);
			}
		}
		
		// saveChanges brings the headers in line with the new content before the message is
		// returned.
		signedMessage.saveChanges();
		return signedMessage;
	}

	/**
	 * Encrypts msg's body for every certificate in certs and returns it as a message carrying
	 * msg's non-content headers, or null when the content type or content is null.
	 */
	public static IDSaveMimeMessage encrypt(MimeMessage msg, ArrayList<X509Certificate> certs) throws MessagingException, CMSException, CertificateEncodingException, SMIMEException, IOException {
		  
		MimeBodyPart msgtoenc = new MimeBodyPart();
		
		if(msg.getContentType() == null || msg.getContent() == null) {
			Log.e("R2Mail2", "Either the content type or the content is null");
			return null;
		}
		
		msgtoenc.setContent(msg.getContent(), msg.getContentType());

		SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();

		// One key-transport recipient info is added per certificate, so the content key is
		// encrypted once for each holder.
		for(X509Certificate cert : certs) {
			JceKeyTransRecipientInfoGenerator rcptInfo = new JceKeyTransRecipientInfoGenerator(cert);
			gen.addRecipientInfoGenerator(rcptInfo);
		}
		
		OutputEncryptor encryptor = null;
		
		// ENC_ALG picks the content cipher: DES_EDE3_CBC and AES128_CBC are matched by name, and
		// any other value uses AES-256-CBC. The second argument is the key size in bits.
		if(R2Mail2.ENC_ALG.equals("DES_EDE3_CBC")) {
			
			encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(new BouncyCastleProvider()).build();
			
		} else if(R2Mail2.ENC_ALG.equals("AES128_CBC")) {
			
			encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC, 128).setProvider(new BouncyCastleProvider()).build();
			
		} else {
			
			encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC, 256).setProvider(new BouncyCastleProvider()).build();
		
		}
		
		MimeBodyPart encryptedContent = gen.generate(msgtoenc, encryptor);
		// Serializing the enveloped part and parsing it back turns the body part into a whole
		// message whose content headers are the part's own.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encryptedContent.writeTo(out);
		
		IDSaveMimeMessage encryptedMessage = new IDSaveMimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(out.toByteArray()));
		out.close();
		Enumeration headers = msg.getAllHeaderLines();
		
		while (headers.hasMoreElements()) {
			String headerLine = (String)headers.nextElement();
			// Make sure not to override any content-* headers
			if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
				encryptedMessage.addHeaderLine(headerLine);
			}
		}
		
		encryptedMessage.saveChanges();
		return encryptedMessage;
	}
	
	/**
	 * Encrypts like encrypt, but writes the result to a new file named by a random UUID under
	 * R2Mail2.TEMP_DIR and returns a message that reads from it, so large bodies need not sit in
	 * memory. The file stays on disk after the method returns.
	 */
	public static IDSaveMimeMessage encryptToFile(MimeMessage msg, ArrayList<X509Certificate> certs) throws MessagingException, CMSException, CertificateEncodingException, SMIMEException, IOException {
	  
		MimeBodyPart msgtoenc = new MimeBodyPart();
		
		if(msg.getContentType() == null || msg.getContent() == null) {
			Log.e("R2Mail2", "Either the content type or the content is null");
			return null;
		}
		
		msgtoenc.setContent(msg.getContent(), msg.getContentType());
	
		SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
	
		for(X509Certificate cert : certs) {
			JceKeyTransRecipientInfoGenerator rcptInfo = new JceKeyTransRecipientInfoGenerator(cert);
			gen.addRecipientInfoGenerator(rcptInfo);
		}
		
		OutputEncryptor encryptor = null;
		
		if(R2Mail2.ENC_ALG.equals("DES_EDE3_CBC")) {
			
			encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(new BouncyCastleProvider()).build();
			
		} else if(R2Mail2.ENC_ALG.equals("AES128_CBC")) {
			
			encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC, 128).setProvider(new BouncyCastleProvider()).build();
			
		} else {
			
			encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC, 256).setProvider(new BouncyCastleProvider()).build();
		
		}
		
		MimeBodyPart encryptedContent = gen.generate(msgtoenc, encryptor);
		
		File outputFile = Util.getDownloadFile(R2Mail2.TEMP_DIR, UUID.randomUUID().toString());
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
		// Headers are written first, each ending in CRLF, so the enveloped part's own headers and
		// body follow them and the file parses as one message.
		byte[] newline = "\r\n".getBytes("UTF-8");
		Enumeration headers = msg.getAllHeaderLines();
		
		while (headers.hasMoreElements()) {
			String headerLine = (String)headers.nextElement();
			// Make sure not to override any content-* headers
			if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
				out.write(headerLine.getBytes());
				out.write(newline);
			}
		}
		
		// writeTo emits the part's Content-* headers, a blank line and then the encoded body,
		// which completes the header block begun above.
		encryptedContent.writeTo(out);
		// The stream is closed before the file is reopened, so every buffered byte has reached the
		// file.
		out.close();
		SharedFileInputStream in = new SharedFileInputStream(outputFile);
		
		return new IDSaveMimeMessage(Session.getInstance(new Properties()), in);
	}
	
	/**
	 * Decrypts with key for the given recipient entry and returns a new MimeMessage built from the
	 * plaintext, with msg's non-content headers added. Returns null when recipient or key is null.
	 * The whole plaintext is held in memory as one byte array.
	 */
	public static MimeMessage decrypt(MimeMessage msg, PrivateKey key, RecipientInformation recipient) throws CMSException, SMIMEException, MessagingException, IOException {

		byte[] decryptedContent = null;
		
		if(recipient != null && key != null) {
			decryptedContent = recipient.getContent(new JceKeyTransEnvelopedRecipient(key));
		}
		
		if(decryptedContent != null) {
	    
	    // toMimeBodyPart parses the plaintext as a MIME entity, so its Content-* headers become
	    // the new message's content headers.
	    MimeBodyPart plainContent = SMIMEUtil.toMimeBodyPart( decryptedContent );
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    plainContent.writeTo(out);
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(out.toByteArray()));
			out.close();
			// msg supplies only headers at this point; its body is not read.
			Enumeration headers = msg.getAllHeaderLines();
			
			while (headers.hasMoreElements()) {
				String headerLine = (String)headers.nextElement();
				// Make sure not to override any content-* headers
				if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
					message.addHeaderLine(headerLine);
				}
			}
			
			message.saveChanges();
	    return message;
	    
		} else {
			
			return null;
		
		}

  }
	
	/**
	 * Streaming form of decrypt: the plaintext is copied in chunks into a new UUID-named file
	 * under R2Mail2.TEMP_DIR after msg's non-content headers, then reopened as a MimeMessage.
	 * Returns null when recipient or key is null.
	 */
	public static MimeMessage decryptToFile(MimeMessage msg, PrivateKey key, RecipientInformation recipient) throws CMSException, SMIMEException, MessagingException, IOException {
		
		CMSTypedStream decryptedContent = null;
		
		if(recipient != null && key != null) {
			decryptedContent = recipient.getContentStream(new JceKeyTransEnvelopedRecipient(key));
		}
		
		if(decryptedContent != null) {
		    
		    File outputFile = Util.getDownloadFile(R2Mail2.TEMP_DIR, UUID.randomUUID().toString());
		    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
		    byte[] newline = "\r\n".getBytes("UTF-8");
		    Enumeration headers = msg.getAllHeaderLines();
		    
		    while (headers.hasMoreElements()) {
		        String headerLine = (String)headers.nextElement();
		        // Make sure not to override any content-* headers
		        if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
		            out.write(headerLine.getBytes());
		            out.write(newline);
		        }
		    }
		    
			// The decrypted content begins with its own content headers, so it continues the
			// header block written above. It is copied in 32760-byte chunks until a read returns
			// zero or less.
			byte[] buf = new byte[32760];
			
			while(true) {
				int len = decryptedContent.getContentStream().read(buf, 0, buf.length);
				if(len <= 0) break;
				out.write(buf, 0, len);
			}
			
		    // Closed before reopening so all buffered bytes are in the file.
		    out.close();
		    SharedFileInputStream in = new SharedFileInputStream(outputFile);
			return new MimeMessage(Session.getInstance(new Properties()), in);
		    
			} else {
			
			return null;
		
			}
	}

	/**
	 * Builds an SMIMESignedParser for msg and passes it to the parser overload, with tempfile as
	 * the parser's backing file. An unsigned message yields a result with signatureValid false and
	 * a single error.
	 */
	public static ValidationResult.SignatureValidationResult verifySignature(Context context, MimeMessage msg, File tempfile) throws MessagingException, IOException, CMSException, SMIMEException, CertificateParsingException, CertificateEncodingException, StoreException, OperatorCreationException, CertificateException {
		
		ValidationResult.SignatureValidationResult result; 
		
		if(issigned(msg)) {
			
			SMIMESignedParser s = null;
			
			// A multipart/signed message is parsed from its multipart content; any other signed
			// form, such as opaque pkcs7-mime, is parsed from the whole message.
			if(msg.isMimeType("multipart/signed")) {
				
				MimeMultipart mimemp = (MimeMultipart)msg.getContent();
			    s = new SMIMESignedParser(mimemp, tempfile);
			} else {
				
				s = new SMIMESignedParser(msg, tempfile);
			}
			
		    result = verifySignature(context, msg, s);
		} else {
			result = new ValidationResult.SignatureValidationResult();
			result.errors.add("Message not signed!");
		}
		
		return result;
	}

	/**
	 * For each signer, takes the first certificate matching its signer id, verifies the signature
	 * with it and records the certificate's encoded form as signerCertificate; any further matches
	 * go into signerIntermediates. A signer with no matching certificate is skipped and leaves the
	 * result untouched.
	 */
	public static ValidationResult.SignatureValidationResult verifySignature(Context context, MimeMessage msg, SMIMESignedParser smimemsg) throws CertificateParsingException, CertificateEncodingException, StoreException, OperatorCreationException, CertificateException, MessagingException, IOException, CMSException, SMIMEException {
		
		ValidationResult.SignatureValidationResult result = new ValidationResult.SignatureValidationResult();
		
		BouncyCastleProvider bcprovider = new BouncyCastleProvider();
		
		Iterator signersIt = smimemsg.getSignerInfos().getSigners().iterator();
		
		String senderEmail = null;
		String fromEmail = null;
		
		// From and Sender are reduced to bare lower-case addresses for comparison with the
		// certificate; only the first From address is used.
		if(msg.getFrom() != null && msg.getFrom().length > 0) {
			fromEmail = new InternetAddress(msg.getFrom()[0].toString()).getAddress().toLowerCase();
		}
		
		if(msg.getSender() != null) {
			senderEmail = new InternetAddress(msg.getSender().toString()).getAddress().toLowerCase();
		}

		while (signersIt.hasNext()) {
			SignerInformation signer = (SignerInformation)signersIt.next();
			Collection<X509CertificateHolder> signerCert = smimemsg.getCertificates().getMatches(signer.getSID());
			Iterator<X509CertificateHolder> signerCertIt = signerCert.iterator();
			
			if(!signerCert.isEmpty()) {
				
				try {
					X509CertificateHolder certHolder = signerCertIt.next();
					// verify checks the signature against the certificate's public key. A digest
					// mismatch throws CMSSignerDigestMismatchException, so the assignment is
					// skipped and the catch below adds an error.
					result.signatureValid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bcprovider).build(certHolder));
					
					FullX509Certificate cert = new FullX509Certificate(certHolder.getEncoded());
					result.signerCertificate = cert;
					
					while (signerCertIt.hasNext()) {
						X509Certificate intermCert = new JcaX509CertificateConverter().setProvider(bcprovider).getCertificate(signerCertIt.next());
						result.signerIntermediates.add(intermCert);
					}
					
					// The signing certificate must name the From or Sender address, if it names any
					if(!cert.getAllEmail().isEmpty() && (fromEmail == null || !cert.getAllEmail().contains(fromEmail)) && (senderEmail == null || !cert.getAllEmail().contains(senderEmail)) ) {
						// Example: a certificate naming one address that matches neither From nor
						// Sender fails both tests and is marked invalid, while a certificate
						// naming no address skips the check.
						result.signatureValid = false;
						result.errors.add(context.getString(R.string.sigvalidator_error_noemail));
					}
					
				} catch (CMSSignerDigestMismatchException ex) {
					// Only a digest mismatch is caught here; every other exception propagates to
					// the caller.
					result.errors.add(context.getString(R.string.sigvalidator_error_modified));
				}
			}
		}
		
		return result;
	}

	/**
	 * True for multipart/signed whose Content-Type mentions a pkcs7-signature type, or for
	 * pkcs7-mime in either spelling whose Content-Type mentions signed-data. contains searches the
	 * raw header, so these words match anywhere among its parameters.
	 */
	public static Boolean issigned(MimeMessage msg) throws MessagingException {

		if(msg.isMimeType("multipart/signed") && (msg.getContentType().contains("application/x-pkcs7-signature") || msg.getContentType().contains("application/pkcs7-signature"))) {
			
			return true;
		
		} else if((msg.isMimeType("application/pkcs7-mime") || msg.isMimeType("application/x-pkcs7-mime")) && msg.getContentType().contains("signed-data")) {
			
			return true;
			
		} else if(msg.isMimeType("application/octet-stream") && msg.getContentType().matches("p7m|p7s|p7c|p7z")) {
			
			return true;
		
		}
		else return false;
	}

	/**
	 * True only for pkcs7-mime in either spelling whose Content-Type mentions enveloped-data, so a
	 * signed-data pkcs7-mime message gives false here.
	 */
	public static Boolean isencrypted(MimeMessage msg) throws MessagingException {
		
		if((msg.isMimeType("application/pkcs7-mime") || msg.isMimeType("application/x-pkcs7-mime")) && msg.getContentType().contains("enveloped-data")) {
			
			return true;
		
		}
		else return false;
	}
}
