/*
 * Wraps JavaMail messages in S/MIME with the Bouncy Castle CMS and mail APIs, and unwraps them
 * again. sign turns a message body into a multipart/signed message. encrypt and encryptToFile turn
 * it into an enveloped part, either in memory or through a temporary file. The decrypt variants
 * and verifySignature go the other way and fill ValidationResult objects, so validation findings
 * land in result fields and error lists. Signature and content algorithms come from the static
 * settings R2Mail2.DIGEST and R2Mail2.ENC_ALG, read on each call. Every path that builds a new
 * message copies the source's non-content header lines onto it, so the new S/MIME structure keeps
 * its own Content-* headers.
 */
package at.brirono.android.r2mail2.crypto;

import android.util.Log;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.javamailext.IDSaveMimeMessage;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.RecipientKeyIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.smime.SMIMEAttributes;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerId;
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
import org.bouncycastle.mail.smime.util.SharedFileInputStream;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.StoreException;
import org.bouncycastle.util.Strings;

/**
 * Holds only static operations and no instance state, so callers share nothing but the static
 * R2Mail2 settings and whatever the JavaMail sessions created per call hold.
 */
public class SMimeProcessor implements Constants {

    /**
     * Names the headers that describe a body. decrypt uses this list to split envelope headers
     * such as From or Subject from the headers that belong to the content.
     */
    public static final String[] CONTENT_HEADERS = new String[]{"Content-Type", "Content-Description",
            "Content-Disposition", "Content-Transfer-Encoding"};

    /**
     * Signs the content of message and returns a new multipart/signed message carrying the
     * original non-content headers, or null when message, its content type or its content is null.
     * The signer certificate, plus certChain or just the signing certificate, is embedded so
     * receivers can verify without a directory lookup. The method calls getContent repeatedly,
     * which assumes the message content is readable more than once.
     */
    public static IDSaveMimeMessage sign(MimeMessage message, PrivateKey signingKey,
                                         X509Certificate signingCert, List<X509Certificate> certChain,
                                         boolean base64encode)
            throws CertificateEncodingException, IOException, MessagingException, SMIMEException, OperatorCreationException {

        MimeBodyPart body = new MimeBodyPart();

        // The null test on message comes first, so the later getContentType and getContent calls
        // are never made on a null reference.
        if (message == null || message.getContentType() == null || message.getContent() == null) {
            Log.e("R2Mail2", "Either the content type or the content is null");
            return null;
        }

        // Only String content gets an explicit transfer encoding here: base64 when asked,
        // otherwise quoted-printable. Multipart content keeps whatever encoding JavaMail chooses
        // for its parts.
        body.setContent(message.getContent(), message.getContentType());
        if (message.getContent() instanceof String) {
            if (base64encode) {
                body.setHeader("Content-Transfer-Encoding", "base64");
            } else {
                body.setHeader("Content-Transfer-Encoding", "quoted-printable");
            }
        }

        ASN1EncodableVector signedAttributes = new ASN1EncodableVector();
        SMIMECapabilityVector caps = new SMIMECapabilityVector();

        caps.addCapability(SMIMECapability.dES_EDE3_CBC);
        caps.addCapability(SMIMECapability.aES128_CBC);
        caps.addCapability(SMIMECapability.aES192_CBC);
        caps.addCapability(SMIMECapability.aES256_CBC);

        caps.addCapability(NISTObjectIdentifiers.id_aes128_GCM);
        caps.addCapability(NISTObjectIdentifiers.id_aes192_GCM);
        caps.addCapability(NISTObjectIdentifiers.id_aes256_GCM);

        signedAttributes.add(new SMIMECapabilitiesAttribute(caps));

        SMIMESignedGenerator generator = new SMIMESignedGenerator();

        JcaSimpleSignerInfoGeneratorBuilder builder = new JcaSimpleSignerInfoGeneratorBuilder();
        // A fresh BouncyCastleProvider instance is handed to the builder, so signing does not
        // depend on the provider being registered with java.security.Security.
        builder.setProvider(new BouncyCastleProvider());

        // Maps the configured digest name to a JCA signature algorithm. Any value other than the
        // three RSA names checked, for example "SHA384withRSA", falls through to SHA1WithRSA.
        if (R2Mail2.DIGEST.equals("RIPEMD160withRSA")) {
            generator.addSignerInfoGenerator(builder.build("RIPEMD160withRSA", signingKey, signingCert));
        } else if (R2Mail2.DIGEST.equals("SHA256withRSA")) {
            generator.addSignerInfoGenerator(builder.build("SHA256withRSA", signingKey, signingCert));
        } else if (R2Mail2.DIGEST.equals("SHA512withRSA")) {
            generator.addSignerInfoGenerator(builder.build("SHA512withRSA", signingKey, signingCert));
        } else {
            generator.addSignerInfoGenerator(builder.build("SHA1WithRSA", signingKey, signingCert));
        }

        // Without a supplied chain, only the signing certificate is embedded. The parameter is
        // reassigned to a new list, so the caller's list is never modified.
        if (certChain == null || certChain.isEmpty()) {
            certChain = new ArrayList<X509Certificate>();
            certChain.add(signingCert);
        }
        generator.addCertificates(new JcaCertStore(certChain));

        // Produces a multipart/signed whose first part is body and whose second part holds the
        // detached CMS signature.
        MimeMultipart mp = generator.generate(body);

        // A session built from empty Properties is enough here, because the message is only
        // assembled and serialized, never sent from this method.
        IDSaveMimeMessage sign = new IDSaveMimeMessage(Session.getInstance(new Properties()));
        // Set all original MIME headers in the signed message
        sign.setContent(mp, mp.getContentType());
        // The lowercase prefix test makes the filter case-insensitive. For example, "CONTENT-TYPE:
        // text/plain" is skipped, so the multipart/signed Content-Type set on the line above
        // survives.
        Enumeration headers = message.getAllHeaderLines();

        while (headers.hasMoreElements()) {
            String headerLine = (String) headers.nextElement();

            // Don't override existing header!
            if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
                sign.addHeaderLine(headerLine);
            }
        }

        // Lets JavaMail update the structural headers from the new multipart content before the
        // message is handed back.
        sign.saveChanges();

        return sign;
    }

    /**
     * Encrypts the message content for every certificate in encryptionCertificates and returns a
     * message built from the serialized enveloped part plus the original non-content headers. It
     * returns null when the content type or the content is null. Unlike sign, String content gets
     * a base64 header only when base64encode is true; otherwise no transfer encoding is set here.
     */
    public static IDSaveMimeMessage encrypt(MimeMessage message, ArrayList<X509Certificate> encryptionCertificates,
                                            boolean addSubjectKeyIdentifier, boolean base64encode)
            throws MessagingException, CMSException, CertificateEncodingException, SMIMEException, IOException {

        MimeBodyPart body = new MimeBodyPart();

        if (message.getContentType() == null || message.getContent() == null) {
            Log.e("R2Mail2", "Either the content type or the content is null");
            return null;
        }

        body.setContent(message.getContent(), message.getContentType());
        if (message.getContent() instanceof String && base64encode) {
            body.setHeader("Content-Transfer-Encoding", "base64");
        }

        SMIMEEnvelopedGenerator enveloped = new SMIMEEnvelopedGenerator();
        // Each certificate always yields one recipient info identified by issuer and serial (the
        // constructor taking the certificate). With addSubjectKeyIdentifier set, a certificate
        // carrying a SubjectKeyIdentifier extension also yields a second recipient info keyed by
        // that identifier. For example, two such certificates produce four entries, which lets
        // clients that look up recipients either way find theirs.
        for (X509Certificate encryptionCert : encryptionCertificates) {

            if (addSubjectKeyIdentifier) {
                Extensions ext = new JcaX509CertificateHolder(encryptionCert).getExtensions();
                if (ext != null) {
                    SubjectKeyIdentifier subKid = SubjectKeyIdentifier.fromExtensions(ext);
                    if (subKid != null) {
                        enveloped.addRecipientInfoGenerator(
                                new JceKeyTransRecipientInfoGenerator(subKid.getKeyIdentifier(),
                                        encryptionCert.getPublicKey()));
                    }
                }
            }

            enveloped.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(encryptionCert));
        }

        // Selects the content cipher from R2Mail2.ENC_ALG. Any unlisted value, for example
        // "AES192_CBC", ends in the last branch and uses AES-256-CBC. DES_EDE3_CBC is the only
        // branch that passes no explicit key size and relies on the builder default.
        MimeBodyPart encrypted = enveloped.generate(body,
                R2Mail2.ENC_ALG.equals("DES_EDE3_CBC") ?
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(new BouncyCastleProvider()).build()
                        : R2Mail2.ENC_ALG.equals("AES128_CBC") ?
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC, 128).setProvider(new BouncyCastleProvider()).build()
                        : R2Mail2.ENC_ALG.equals("AES128_GCM") ?
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_GCM, 128).setProvider(new BouncyCastleProvider()).build()
                        : R2Mail2.ENC_ALG.equals("AES256_GCM") ?
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_GCM, 256).setProvider(new BouncyCastleProvider()).build()
                        : R2Mail2.ENC_ALG.equals("AES128_CCM") ?
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CCM, 128).setProvider(new BouncyCastleProvider()).build()
                        : R2Mail2.ENC_ALG.equals("AES256_CCM") ?
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CCM, 256).setProvider(new BouncyCastleProvider()).build()
                        :
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC, 256).setProvider(new BouncyCastleProvider()).build());

        // The enveloped part is serialized and parsed back as a MimeMessage, so the part's own
        // Content-Type and transfer-encoding headers become the top-level headers of the result.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        encrypted.writeTo(os);

        IDSaveMimeMessage encryptedMessage = new IDSaveMimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(os.toByteArray()));
        // Closing a ByteArrayOutputStream has no effect on the byte array already taken from it.
        os.close();

        // Set all original MIME headers in the encrypted message
        Enumeration headers = message.getAllHeaderLines();

        // The original non-content headers are appended after the headers parsed from the
        // enveloped part, so the S/MIME Content-Type stays the only Content-Type.
        while (headers.hasMoreElements()) {
            String headerLine = (String) headers.nextElement();

            // Don't override existing header!
            if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
                encryptedMessage.addHeaderLine(headerLine);
            }
        }

        // Lets JavaMail update the structural headers of the parsed message before it is returned.
        encryptedMessage.saveChanges();

        return encryptedMessage;
    }

    /**
     * Works like encrypt, but streams the result into a temporary file and returns a message that
     * reads lazily from that file, so a large encrypted body is not held as one byte array. There
     * is no transfer-encoding option and no saveChanges call here. The file stays in the temporary
     * directory after the method returns; nothing in this method deletes it.
     */
    public static IDSaveMimeMessage encryptToFile(MimeMessage message, ArrayList<X509Certificate> encryptionCertificates,
                                                  boolean addSubjectKeyIdentifier)
            throws MessagingException, CMSException, CertificateEncodingException, SMIMEException, IOException {

        MimeBodyPart body = new MimeBodyPart();

        if (message.getContentType() == null || message.getContent() == null) {
            Log.e("R2Mail2", "Either the content type or the content is null");
            return null;
        }

        body.setContent(message.getContent(), message.getContentType());

        SMIMEEnvelopedGenerator enveloped = new SMIMEEnvelopedGenerator();
        // Builds recipient infos exactly as encrypt does: one by issuer and serial for every
        // certificate, plus one by SubjectKeyIdentifier when requested and present.
        for (X509Certificate encryptionCert : encryptionCertificates) {

            if (addSubjectKeyIdentifier) {
                Extensions ext = new JcaX509CertificateHolder(encryptionCert).getExtensions();
                if (ext != null) {
                    SubjectKeyIdentifier subKid = SubjectKeyIdentifier.fromExtensions(ext);
                    if (subKid != null) {
                        enveloped.addRecipientInfoGenerator(
                                new JceKeyTransRecipientInfoGenerator(subKid.getKeyIdentifier(),
                                        encryptionCert.getPublicKey()));
                    }
                }
            }

            enveloped.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(encryptionCert));
        }

        // Uses the same ENC_ALG mapping as encrypt, including the AES-256-CBC fallback for unknown
        // names.
        MimeBodyPart encrypted = enveloped.generate(body,
                R2Mail2.ENC_ALG.equals("DES_EDE3_CBC") ?
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(new BouncyCastleProvider()).build()
                        : R2Mail2.ENC_ALG.equals("AES128_CBC") ?
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC, 128).setProvider(new BouncyCastleProvider()).build()
                        : R2Mail2.ENC_ALG.equals("AES128_GCM") ?
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_GCM, 128).setProvider(new BouncyCastleProvider()).build()
                        : R2Mail2.ENC_ALG.equals("AES256_GCM") ?
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_GCM, 256).setProvider(new BouncyCastleProvider()).build()
                        : R2Mail2.ENC_ALG.equals("AES128_CCM") ?
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CCM, 128).setProvider(new BouncyCastleProvider()).build()
                        : R2Mail2.ENC_ALG.equals("AES256_CCM") ?
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CCM, 256).setProvider(new BouncyCastleProvider()).build()
                        :
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC, 256).setProvider(new BouncyCastleProvider()).build());

        // A random UUID name keeps concurrent calls from writing to the same temporary file.
        File download = Util.getDownloadFile(R2Mail2.TEMP_DIR, UUID.randomUUID().toString());

        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(download));

        // Header lines in a MIME message end in CRLF, so each copied line is terminated with these
        // two bytes.
        byte[] crlf = "\r\n".getBytes(StandardCharsets.UTF_8);

        // Set all original MIME headers in the encrypted message
        Enumeration headers = message.getAllHeaderLines();
        while (headers.hasMoreElements()) {
            String headerLine = (String) headers.nextElement();

            // Don't override existing header!
            if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
                // String.getBytes without an argument encodes the header line in the platform
                // default charset.
                os.write(headerLine.getBytes());
                os.write(crlf);
            }
        }

        // writeTo emits the enveloped part's own headers, a blank line and the body. After the
        // header lines written above, the file therefore reads as one complete message whose
        // Content-* headers come from the part.
        encrypted.writeTo(os);
        // Closing flushes the buffered stream, which must happen before the file is reopened for
        // reading below.
        os.close();

        // SharedFileInputStream lets JavaMail read parts of the message from the file on demand
        // instead of copying it all into memory.
        SharedFileInputStream is = new SharedFileInputStream(download);

        return new IDSaveMimeMessage(Session.getInstance(new Properties()), is);
    }

    /**
     * Decrypts into an in-memory message. See the private decrypt for the steps and the null
     * cases.
     */
    public static ValidationResult.SMIMEDecryptionResult decrypt(MimeMessage message, PrivateKey privateKey,
                                                                 RecipientInformation recipientInformation)
            throws CMSException, MessagingException, IOException {
        return decrypt(message, privateKey, recipientInformation, false);
    }

    /**
     * Decrypts into a temporary file that backs the returned message. Like encryptToFile, this
     * leaves the file in the temporary directory after the call.
     */
    public static ValidationResult.SMIMEDecryptionResult decryptToFile(MimeMessage message, PrivateKey privateKey,
                                                                       RecipientInformation recipientInformation)
            throws CMSException, MessagingException, IOException {
        return decrypt(message, privateKey, recipientInformation, true);
    }

    /**
     * Recovers the content key with privateKey through the chosen recipient entry, streams the
     * plaintext out, and parses it as a MimeMessage. The result keeps the outer message's
     * non-content headers and the inner message's content headers. It returns null when
     * recipientInformation or privateKey is null, or when no content stream is produced. A wrong
     * key surfaces as a CMSException from getContentStream.
     */
    private static ValidationResult.SMIMEDecryptionResult decrypt(MimeMessage message, PrivateKey privateKey,
                                                                  RecipientInformation recipientInformation, boolean writeToFile)
            throws CMSException, MessagingException, IOException {
        ValidationResult.SMIMEDecryptionResult result = new ValidationResult.SMIMEDecryptionResult();
        File outputFile = null;
        CMSTypedStream cmsTypedStream = null;

        if (recipientInformation != null && privateKey != null) {
            cmsTypedStream = recipientInformation.getContentStream(
                    new JceKeyTransEnvelopedRecipient(privateKey));
        }

        if (cmsTypedStream == null) {
            return null;
        }

        // The outer envelope headers are captured before any decryption work, from the original
        // message. They replace the inner ones further down.
        Enumeration nonMatchingHeaderLines = message.getNonMatchingHeaderLines(CONTENT_HEADERS);
        OutputStream output;

        // The branch chosen here must match the one at the second writeToFile test. That test
        // casts output to ByteArrayOutputStream in the in-memory case.
        if (writeToFile) {
            outputFile = Util.getDownloadFile(R2Mail2.TEMP_DIR, UUID.randomUUID().toString());
            output = new BufferedOutputStream(new FileOutputStream(outputFile));
        } else {
            output = new ByteArrayOutputStream();
        }

        // Copies the decrypted stream in 32760-byte chunks until read reports end of stream. For
        // example, 70000 bytes arrive as two full chunks and one of 4480 bytes.
        final int BUFFER_SIZE = 32760;
        byte[] buf = new byte[BUFFER_SIZE];
        int bytesRead;
        InputStream is = cmsTypedStream.getContentStream();

        while ((bytesRead = is.read(buf, 0, BUFFER_SIZE)) > 0) {
            output.write(buf, 0, bytesRead);
        }

        // Closing flushes a file-backed stream, so the file is complete before
        // SharedFileInputStream opens it.
        output.close();

        InputStream is2;

        if (writeToFile) {
            is2 = new SharedFileInputStream(outputFile);
        } else {
            ByteArrayOutputStream outputStream = (ByteArrayOutputStream) output;
            ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());

            is2 = inputStream;
        }

        // The decrypted bytes are parsed as a complete MIME message, so the plaintext is expected
        // to start with its own header section.
        final MimeMessage decryptedMessage = new MimeMessage(Session.getInstance(new Properties()), is2);

        // Init MemoryHole headers
        result.memoryHoleHeaders = new MemoryHoleHeaders(decryptedMessage, MemoryHoleHeaders.PRIORITY_ENCRYPTED_ONLY, false);

        // MemoryHoleHeaders was built on the line above from the decrypted message's own headers,
        // before the loop below strips them. Moving that construction after the loop would lose
        // the protected inner headers.
        Enumeration<Header> nonMatchingHeaders = decryptedMessage.getNonMatchingHeaders(CONTENT_HEADERS);

        // Copy the message headers from the original message into the decrypted message
        while (nonMatchingHeaders.hasMoreElements()) {
            // removeHeader drops every occurrence of a name. The loop therefore clears all inner
            // non-content headers, even when a name appears several times.
            Header header = nonMatchingHeaders.nextElement();

            decryptedMessage.removeHeader(header.getName());
        }

        // Adds the outer non-content header lines captured earlier. The result has the outer
        // envelope with the decrypted content headers and body.
        while (nonMatchingHeaderLines.hasMoreElements()) {
            String headerLine = (String) nonMatchingHeaderLines.nextElement();

            decryptedMessage.addHeaderLine(headerLine);
        }

        // Lets JavaMail update the structural headers after the header swap, before the message is
        // stored in the result.
        decryptedMessage.saveChanges();

        result.decryptedMessage = decryptedMessage;
        return result;
    }

    /**
     * Checks the S/MIME type first, then builds a streaming parser and delegates to the
     * parser-based overload. Unsigned messages get a result that holds only the "Message not
     * signed!" error.
     */
    public static ValidationResult.SignatureValidationResult verifySignature(MimeMessage message, File downloadPart,
                                                                             SMIMEProcessorHelper helper)
            throws MessagingException, IOException, CMSException, SMIMEException, StoreException, OperatorCreationException, CertificateException {
        if (!issigned(message)) {
            ValidationResult.SignatureValidationResult result = new ValidationResult.SignatureValidationResult();
            result.errors.add("Message not signed!");
            return result;
        }
        SMIMESignedParser sp;

        // A multipart/signed message carries the content and a detached signature as two parts, so
        // the parser is given the multipart. Otherwise the signed data is encapsulated in the
        // message body itself. downloadPart is passed to the parser as the file it uses to hold
        // the signed content.
        if (message.isMimeType("multipart/signed")) {
            MimeMultipart mimeMultipart = (MimeMultipart) message.getContent();
            sp = new SMIMESignedParser(new BcDigestCalculatorProvider(), mimeMultipart, downloadPart);
        } else {
            sp = new SMIMESignedParser(new BcDigestCalculatorProvider(), message, downloadPart);
        }

        return verifySignature(message, sp, helper);
    }

    /**
     * Verifies only the first signer in the parsed data and records its certificate, algorithms,
     * advertised capabilities and preferred encryption certificate in the result. It then
     * downgrades signatureValid when the sender address, key usage or extended key usage does not
     * fit. Finally it collects the intermediate certificates that lead from the signer toward a
     * self-signed root. Most validation problems end up as text in result.errors, using the
     * helper's wording when a helper is given.
     */
    public static ValidationResult.SignatureValidationResult verifySignature(MimeMessage message, SMIMESignedParser signedParser,
                                                                             SMIMEProcessorHelper helper)
            throws StoreException, OperatorCreationException, CertificateException, MessagingException, IOException, CMSException {
        ValidationResult.SignatureValidationResult result = new ValidationResult.SignatureValidationResult();

        BouncyCastleProvider bc = new BouncyCastleProvider();
        JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter().setProvider(bc);
        IssuerAndSerialNumber encryptionCertSelector = null;

        String fromEmail = null;

        // The sender address comes from the first From entry, falling back to Sender. It is
        // lowercased so the later comparison with the certificate's addresses ignores case on this
        // side.
        if (message.getFrom() != null && message.getFrom().length > 0) {
            fromEmail = new InternetAddress(message.getFrom()[0].toString()).getAddress().toLowerCase();
        }
        if (fromEmail == null && message.getSender() != null) {
            fromEmail = new InternetAddress(message.getSender().toString()).getAddress().toLowerCase();
        }

        // The signed content is parsed as a MimeMessage only to offer its headers as MemoryHole
        // headers. Any failure, for example content that is not a full message, leaves
        // memoryHoleHeaders as it was.
        try {
            // If the signature was applied to a mime message, offer its headers
            // as MemoryHole headers.
            MimeMessage mimeMessage = signedParser.getContentAsMimeMessage(null);
            result.memoryHoleHeaders = new MemoryHoleHeaders(mimeMessage,
                    MemoryHoleHeaders.PRIORITY_SIGNED_ONLY, false);

        } catch (Exception e) {
            // Ignore errors.
        }

        Collection c;
        // Only the first SignerInformation is examined. Further signers in the same signature are
        // not verified.
        Iterator it = signedParser.getSignerInfos().getSigners().iterator();

        Store certs = signedParser.getCertificates();

        ArrayList<FullX509Certificate> signerCertChain = new ArrayList<FullX509Certificate>();

        FullX509Certificate cert = null;
        byte[] encryptionCertSubKeyIdentifier = null;

        if (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();
            // The first certificate matching the signer identifier is treated as the signer
            // certificate. Any further matches are added to signerCertChain below.
            c = certs.getMatches(signer.getSID());
            Iterator certIt = c.iterator();
            if (!c.isEmpty()) {
                try {
                    X509CertificateHolder holder = (X509CertificateHolder) certIt.next();

                    FullX509Certificate newCert = new FullX509Certificate(holder.getEncoded());
                    cert = newCert;

                    // For RSA keys of 1024 bits or fewer, any exception from verification is
                    // reported as an insecure key size and signatureValid is left untouched. A
                    // 2048-bit key takes the plain branch, where a digest mismatch goes to the
                    // catch at the end of this block.
                    if (cert.isRSA() && cert.getPublicKeyLength() <= 1024) {
                        try {
                            result.signatureValid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(holder));
                        } catch (Exception e) {
                            // Key size is too small!
                            if (helper != null) {
                                result.errors.add(helper.getErrorText(SMIMEProcessorHelper.ERROR_CODE_SIGNATURE_INVALID_KEY_SIZE_INSECURE));
                            } else {
                                result.errors.add("The message was singed with a key which size isn't considered secure anymore!");
                            }
                        }
                    } else {
                        // When this verify throws CMSSignerDigestMismatchException, every
                        // following step in the try block is skipped. signerCertificate then stays
                        // unset, and the chain stays empty unless certificates were already added.
                        result.signatureValid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(holder));
                    }

                    result.signerCertificate = cert;
                    result.digestAlgOID = signer.getDigestAlgOID();
                    result.encAlgOID = signer.getEncryptionAlgOID();

                    // The encryption key preference attribute names the certificate the signer
                    // wants mail encrypted to. Tag 0 gives issuer and serial, tags 1 and 2 give a
                    // subject key identifier, and any other tag is ignored. Only the first
                    // attribute value is read.
                    if (signer.getSignedAttributes() != null) {
                        Attribute attr = signer.getSignedAttributes().get(SMIMEAttributes.encrypKeyPref);
                        if (attr != null) {
                            DLTaggedObject t = (DLTaggedObject) attr.getAttrValues().getObjectAt(0);

                            switch (t.getTagNo()) {
                                case 0:
                                    encryptionCertSelector = IssuerAndSerialNumber
                                            .getInstance(t.getObject());
                                    break;

                                case 1:
                                    encryptionCertSubKeyIdentifier = RecipientKeyIdentifier
                                            .getInstance(t.getObject()).getSubjectKeyIdentifier().getOctets();
                                    break;

                                case 2:
                                    encryptionCertSubKeyIdentifier = SubjectKeyIdentifier
                                            .getInstance(t.getObject()).getKeyIdentifier();
                                    break;

                                default:
                                    break;
                            }
                        }

                        // Each entry of the first SMIMECapabilities value contributes its
                        // algorithm OID as a dotted string to smimeCap. A malformed structure
                        // stops the parse silently, and the OIDs already added are kept.
                        try {
                            Attribute smimeCapabilites = signer.getSignedAttributes().get(SMIMEAttributes.smimeCapabilities);
                            if (smimeCapabilites != null) {
                                ASN1Set set = smimeCapabilites.getAttrValues();
                                if (set != null) {
                                    if (set.iterator().hasNext()) {
                                        DERSequence caps = (DERSequence) set.iterator().next();
                                        for (DERSequence seq : (Iterable<DERSequence>) (Iterable) caps) {
                                            ASN1ObjectIdentifier capability = (ASN1ObjectIdentifier) seq
                                                    .getObjectAt(0);
                                            result.smimeCap.add(capability.getId());
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    // certIt still points past the signer certificate, so only additional
                    // certificates with the same signer identifier are added here.
                    while (certIt.hasNext()) {
                        X509Certificate cqh = certConverter.getCertificate((X509CertificateHolder) certIt.next());
                        signerCertChain.add(new FullX509Certificate(cqh));
                    }

                    // The address check runs only when the certificate lists at least one email
                    // address. It then fails both when no From or Sender address exists and when
                    // the address is absent from the certificate.
                    if (!cert.getAllEmail().isEmpty()
                            && (fromEmail == null || !cert.getAllEmail().contains(fromEmail))) {
                        result.signatureValid = false;

                        if (helper != null) {
                            result.errors.add(helper.getErrorText(SMIMEProcessorHelper.ERROR_CODE_SIGNATURE_INVALID_EMAIL_NOT_IN_CERT));
                        } else {
                            result.errors.add("Sender email address is not in signing certificate!");
                        }
                    }

                    // Check cert KeyUsage
                    // KeyUsage has to include digitalSignature OR nonRepudiation OR both
                    if (cert.getKeyUsage() != null && !(cert.getKeyUsage()[0] || cert.getKeyUsage()[1])) {
                        // Reached when a KeyUsage extension exists but bit 0 (digitalSignature)
                        // and bit 1 (nonRepudiation) are both clear. A certificate without
                        // KeyUsage passes this check.
                        result.signatureValid = false;

                        if (helper != null) {
                            result.errors.add(helper.getErrorText(SMIMEProcessorHelper.ERROR_CODE_SIGNATURE_INVALID_CERT_KEYUSAGE_MISSING));
                        } else {
                            result.errors.add("Signing certificate may not be used for digital signatures (wrong keyUsage)!");
                        }
                    }

                    // Check cert ExtendedKeyUsage
                    // If ExtendedKeyUsage exists, it has to include emailProtection or anyExtendedKeyUsage
                    if (cert.hasExtKeyUsage() && !cert.extKeyUsageHasPurpose(KeyPurposeId.anyExtendedKeyUsage)
                            && !cert.extKeyUsageHasPurpose(KeyPurposeId.id_kp_emailProtection)) {
                        // Reached only when an ExtendedKeyUsage extension exists and names neither
                        // anyExtendedKeyUsage nor emailProtection. A certificate without the
                        // extension passes.
                        result.signatureValid = false;

                        if (helper != null) {
                            result.errors.add(helper.getErrorText(SMIMEProcessorHelper.ERROR_CODE_SIGNATURE_INVALID_CERT_KEYEXTUSAGE_MISSING));
                        } else {
                            result.errors.add("Signing certificate may not be used for email protection (wrong extendedKeyUsage)!");
                        }
                    }

                    // IssuerSelector matches every stored certificate except the signer's own, so
                    // the chain receives all other embedded certificates, whether related or not.
                    c = certs.getMatches(new IssuerSelector(signer.getSID()));
                    Iterator it2 = c.iterator();
                    while (it2.hasNext()) {
                        X509CertificateHolder holder2 = (X509CertificateHolder) it2.next();

                        X509Certificate cqh = certConverter.getCertificate(holder2);
                        signerCertChain.add(new FullX509Certificate(cqh));
                    }
                } catch (CMSSignerDigestMismatchException e) {
                    if (helper != null) {
                        result.errors.add(helper.getErrorText(SMIMEProcessorHelper.ERROR_CODE_SIGNATURE_INVALID_MODIFIED));
                    } else {
                        result.errors.add("The message was modified after signing!");
                    }
                }
            }
        }

        // Sort the cert chain
        if (!signerCertChain.isEmpty()) {
            boolean changed = true;
            FullX509Certificate signerCertToSearch = result.signerCertificate;

            while (!(signerCertToSearch.isSelfSigned()) && changed) {
                changed = false;
                for (FullX509Certificate cert2 : signerCertChain) {
                    if (!cert2.isSelfSigned()) {
                        if (signerCertToSearch.isSigneBy(cert2)) {
                            result.signerIntermediates.add(cert2);
                            signerCertToSearch = cert2;
                            changed = true;
                        }
                    }
                }
            }

            // Looks for the preferred encryption certificate among signerCertChain, which does not
            // contain the signer certificate itself. A subject key identifier takes precedence
            // over issuer and serial. The issuer is compared as a BCStyle-formatted name string.
            if (encryptionCertSelector != null || encryptionCertSubKeyIdentifier != null) {
                for (FullX509Certificate cert2 : signerCertChain) {
                    if (encryptionCertSubKeyIdentifier != null) {
                        if (cert2.getSubjectKeyIdentifier().equals(encryptionCertSubKeyIdentifier)) {
                            result.encryptionCertificate = cert2;
                            break;
                        }
                    } else if (encryptionCertSelector != null && cert2.getSerialNumber()
                            .equals(encryptionCertSelector.getSerialNumber().getValue())) {
                        if (cert2.getIssuer().equals(BCStyle.INSTANCE.toString(encryptionCertSelector.getName()))) {
                            result.encryptionCertificate = cert2;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Selector passed to Store.getMatches that accepts every certificate except the one identified
     * by sid. Its match result is the inverse of a signer-identifier match.
     */
    static class IssuerSelector implements Selector {
        SignerId sid;

        public IssuerSelector(SignerId sid) {
            this.sid = sid;
        }

        /**
         * Objects that are not certificate holders always match. A holder is rejected when its
         * SubjectKeyIdentifier equals the signer's, or, when the signer has no key identifier or
         * the holder has no extensions, when both serial number and issuer are equal. A holder
         * with extensions but no SubjectKeyIdentifier extension matches when the signer identifier
         * has a key identifier.
         */
        public boolean match(Object obj) {
            boolean match = true;
            if (obj instanceof X509CertificateHolder) {
                X509CertificateHolder holder = (X509CertificateHolder) obj;
                if (sid.getSubjectKeyIdentifier() != null && holder.hasExtensions()) {
                    SubjectKeyIdentifier subKid = SubjectKeyIdentifier.fromExtensions(holder.getExtensions());
                    if (subKid != null) {
                        match = !Arrays.equals(subKid.getKeyIdentifier(), sid.getSubjectKeyIdentifier());
                    }
                } else if (holder.getSerialNumber().equals(sid.getSerialNumber())
                        && holder.getIssuer().equals(sid.getIssuer())) {
                    match = false;
                }
            }
            return match;
        }

        /**
         * The copy shares the same SignerId instance. The selector never modifies it.
         */
        public IssuerSelector clone() {
            return new IssuerSelector(sid);
        }
    }

    /**
     * Treats three shapes as signed: multipart/signed with a PKCS#7 signature protocol, pkcs7-mime
     * whose Content-Type contains "signed-data", and octet-stream whose Content-Type mentions a
     * .p7m, .p7s, .p7c or .p7z name. The substring tests are case-sensitive, while the regex is
     * case-insensitive. For example, "application/octet-stream; name=smime.P7M" counts as signed.
     */
    public static Boolean issigned(MimeMessage m) throws MessagingException { // check smime signed

        Boolean signed = true;

        if (m.isMimeType("multipart/signed")) {
            // Signed Mail
            if (m.getContentType().contains("application/x-pkcs7-signature")
                    || m.getContentType().contains("application/pkcs7-signature")) {
                return signed;
            }
        } else if (m.isMimeType("application/pkcs7-mime") || m.isMimeType("application/x-pkcs7-mime")) {
            if (m.getContentType().contains("signed-data")) {
                return signed;
            }
        } else if (m.isMimeType("application/octet-stream")) {
            // detached attachments
            if (m.getContentType().matches("(?is).*\\.(p7m|p7s|p7c|p7z)\\b.*")) {
                return signed;
            }
        }

        return !signed;
    }

    /**
     * Only pkcs7-mime parts whose Content-Type contains "enveloped-data" count as encrypted. The
     * substring test is case-sensitive.
     */
    public static Boolean isencrypted(MimeMessage m) throws MessagingException {
        Boolean encrypted = true;

        if (m.isMimeType("application/pkcs7-mime") || m.isMimeType("application/x-pkcs7-mime")) {
            if (m.getContentType().contains("enveloped-data")) {
                return encrypted;
            }
        }
        return !encrypted;
    }

    /**
     * Lets callers supply their own wording for verification errors, selected by the codes 0 to 4
     * below. When no helper is passed, verifySignature falls back to fixed English messages.
     */
    public interface SMIMEProcessorHelper {
        int ERROR_CODE_SIGNATURE_INVALID_EMAIL_NOT_IN_CERT = 0;
        int ERROR_CODE_SIGNATURE_INVALID_MODIFIED = 1;
        int ERROR_CODE_SIGNATURE_INVALID_CERT_KEYUSAGE_MISSING = 2;
        int ERROR_CODE_SIGNATURE_INVALID_CERT_KEYEXTUSAGE_MISSING = 3;
        int ERROR_CODE_SIGNATURE_INVALID_KEY_SIZE_INSECURE = 4;

        String getErrorText(int errorCode);
    }
}
