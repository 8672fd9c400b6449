/*
 * Builds, in the test, the signed and encrypted mail the app must read, and opens and checks the
 * mail the app writes, all through the "BC" provider that MailFixture registers. The S/MIME
 * builders start from message and text and end in MailFixture.bytes, so each returns raw bytes
 * that MailFixture.deliver accepts. The PGP builders share pgpSignEncrypt, which puts compressed,
 * one-pass-signed literal data inside public-key encryption, with encryptionKey choosing the
 * subkey to encrypt to. The reading helpers throw AssertionError when a message was not made for
 * the given keys, and textOf gathers the readable text of a part.
 */
package at.brirono.android.r2mail2.activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * Bouncy Castle on the test's side of the wire: makes the signed and encrypted messages other mail
 * programs send, and opens and checks what the app sends.
 */
public final class MailCrypto {

	private MailCrypto() {
	}

	/**
	 * A bare message with From, To, Subject and the current sent date, on a new session from
	 * MailFixture.session; callers set the content and call saveChanges before it is serialized.
	 */
	static MimeMessage message(String from, String to, String subject) throws Exception {
		MimeMessage m = new MimeMessage(MailFixture.session());
		m.setFrom(new InternetAddress(from));
		m.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(to));
		m.setSubject(subject);
		m.setSentDate(new Date());
		return m;
	}

	/**
	 * A text/plain body part whose text is declared and encoded as UTF-8.
	 */
	static MimeBodyPart text(String text) throws Exception {
		MimeBodyPart p = new MimeBodyPart();
		p.setText(text, "UTF-8");
		return p;
	}

	/** a multipart/signed message, as S/MIME mail programs send it */
	static byte[] smimeSigned(String from, String to, String subject, String text, PrivateKey key, X509Certificate cert)
			throws Exception {
		SMIMESignedGenerator gen = new SMIMESignedGenerator();
		// One SHA256withRSA signer for this key and certificate; the key has to match the
		// certificate's public key for the signature to verify.
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build("SHA256withRSA", key, cert));
		// The signer's certificate is carried inside the signature, so a receiver can check it
		// without having it beforehand.
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		// generate returns the two-part multipart/signed body: the text part and the detached
		// signature.
		MimeMultipart signed = gen.generate(text(text));
		MimeMessage m = message(from, to, subject);
		// The multipart's own content type holds the protocol, micalg and boundary parameters, so
		// it is copied onto the message unchanged.
		m.setContent(signed, signed.getContentType());
		// saveChanges sets the headers that follow from the content, such as MIME-Version and
		// Message-ID, before the bytes are taken.
		m.saveChanges();
		return MailFixture.bytes(m);
	}

	/** an application/pkcs7-mime enveloped message for the holder of this certificate */
	static byte[] smimeEncrypted(String from, String to, String subject, String text, X509Certificate recipient) throws Exception {
		SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
		// The content key is wrapped only for the recipient certificate's public key, with no copy
		// for the sender.
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient).setProvider("BC"));
		// The text part is encrypted with AES-128 in CBC mode under a fresh content key; the
		// result is one application/pkcs7-mime body part.
		MimeBodyPart env = gen.generate(text(text), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build());
		MimeMessage m = message(from, to, subject);
		// The enveloped part's content and type are moved onto the message itself, so the whole
		// message is the pkcs7-mime entity rather than holding it as a part.
		m.setContent(env.getContent(), env.getContentType());
		m.saveChanges();
		return MailFixture.bytes(m);
	}

	/** a PGP/MIME message, signed by the sender's key and encrypted to the recipient's */
	static byte[] pgpMimeSignedEncrypted(String from, String to, String subject, String text, PGPPublicKeyRing recipient,
			PGPSecretKeyRing signer, String signerPass) throws Exception {
		// The inner MIME entity that is signed and encrypted: one header, an empty line and the
		// text, with CRLF line ends as MIME uses.
		byte[] inner = ("Content-Type: text/plain; charset=UTF-8\r\n\r\n" + text + "\r\n").getBytes(StandardCharsets.UTF_8);
		// Signed with the primary secret key of the signer's ring, unlocked by signerPass, and
		// encrypted to the recipient ring's encryption subkey.
		String armored = pgpSignEncrypt(inner, encryptionKey(recipient), signer.getSecretKey(), signerPass);
		// The outer message is written by hand in the multipart/encrypted shape: a control part
		// holding "Version: 1", then the armored data part; nanoTime gives each call its own
		// Message-ID.
		String raw = "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\nMessage-ID: <pgp-" + System.nanoTime()
				+ "@example.org>\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/encrypted; protocol=\"application/pgp-encrypted\"; boundary=\"enc-boundary\"\r\n\r\n"
				+ "--enc-boundary\r\nContent-Type: application/pgp-encrypted\r\n\r\nVersion: 1\r\n\r\n"
				+ "--enc-boundary\r\nContent-Type: application/octet-stream; name=\"encrypted.asc\"\r\n\r\n" + armored + "\r\n"
				+ "--enc-boundary--\r\n";
		// Armored PGP output is ASCII, and the headers are taken to be ASCII as well.
		return raw.getBytes(StandardCharsets.US_ASCII);
	}

	/** a text/plain message whose body is an inline PGP message, signed and encrypted */
	static byte[] pgpInline(String from, String to, String subject, String text, PGPPublicKeyRing recipient,
			PGPSecretKeyRing signer, String signerPass) throws Exception {
		MimeMessage m = message(from, to, subject);
		// The armored block is the whole body, declared as US-ASCII; here the signature covers
		// only the UTF-8 bytes of text, with no MIME header around them.
		m.setText(pgpSignEncrypt(text.getBytes(StandardCharsets.UTF_8), encryptionKey(recipient), signer.getSecretKey(), signerPass),
				"US-ASCII");
		m.saveChanges();
		return MailFixture.bytes(m);
	}

	static PGPPublicKey encryptionKey(PGPPublicKeyRing ring) {
		// Walks the ring in its stored key order and returns the first match.
		for (Iterator<PGPPublicKey> it = ring.getPublicKeys(); it.hasNext();) {
			PGPPublicKey k = it.next();
			// isEncryptionKey judges by algorithm, so an RSA_GENERAL master key would pass as
			// well; skipping master keys lands on the subkey that MailFixture.pgpKey flags for
			// encryption.
			if (!k.isMasterKey() && k.isEncryptionKey())
				return k;
		}
		// A ring without a subkey, or with none that can encrypt, ends here.
		throw new IllegalArgumentException("no encryption subkey");
	}

	static String pgpSignEncrypt(byte[] data, PGPPublicKey encKey, PGPSecretKey signKey, String pass) throws Exception {
		// The packets nest from the outside in: armor, encryption, compression, then one-pass
		// signature header, literal data and signature; the streams are closed from the inside
		// out.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ArmoredOutputStream armor = new ArmoredOutputStream(out);
		// AES-256 with an integrity packet, which pgpDecrypt checks with verify.
		PGPEncryptedDataGenerator enc = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
				.setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()).setProvider("BC"));
		enc.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(encKey).setProvider("BC"));
		// Giving a buffer makes the encrypted packet use partial lengths of up to 4096 bytes, so
		// its total size need not be known in advance.
		OutputStream encOut = enc.open(armor, new byte[4096]);
		PGPCompressedDataGenerator comp = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
		OutputStream compOut = comp.open(encOut);
		// The signing key is unlocked with pass; a wrong pass makes extractPrivateKey throw.
		PGPPrivateKey priv = signKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(pass.toCharArray()));
		PGPSignatureGenerator sg = new PGPSignatureGenerator(
				new JcaPGPContentSignerBuilder(signKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256).setProvider("BC"));
		// BINARY_DOCUMENT signs the bytes as they are, without line-end normalization, matching
		// the literal data's BINARY mode.
		sg.init(PGPSignature.BINARY_DOCUMENT, priv);
		// The one-pass header has to come before the literal data so a reader can hash the data
		// while reading it.
		sg.generateOnePassVersion(false).encode(compOut);
		PGPLiteralDataGenerator lit = new PGPLiteralDataGenerator();
		// Literal data with an empty file name and the current time; its length is given up front,
		// so this packet has a fixed length.
		OutputStream litOut = lit.open(compOut, PGPLiteralData.BINARY, "", data.length, new Date());
		litOut.write(data);
		// The same bytes go to the signature as to the literal stream, so the signature covers
		// exactly data.
		sg.update(data);
		// Closing the literal stream ends its packet, so the signature packet written next follows
		// it.
		lit.close();
		sg.generate().encode(compOut);
		comp.close();
		encOut.close();
		armor.close();
		// Armored bytes are ASCII, so decoding them as US-ASCII is exact.
		return out.toString("US-ASCII");
	}

	/** the literal data of a PGP message encrypted to this key ring, after its integrity check */
	static byte[] pgpDecrypt(byte[] message, PGPSecretKeyRing ring, String pass) throws Exception {
		// getDecoderStream takes armored and binary input alike.
		JcaPGPObjectFactory f = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(message)));
		Object o = f.nextObject();
		// When the first object is not the encrypted-data list, the second one is taken to be;
		// anything else fails with a ClassCastException.
		PGPEncryptedDataList list = o instanceof PGPEncryptedDataList ? (PGPEncryptedDataList) o : (PGPEncryptedDataList) f.nextObject();
		PGPPublicKeyEncryptedData data = null;
		PGPPrivateKey key = null;
		// Stops at the first encrypted session key whose key id names a secret key in the ring,
		// and unlocks that key with pass.
		for (Iterator<?> it = list.getEncryptedDataObjects(); it.hasNext() && key == null;) {
			PGPPublicKeyEncryptedData d = (PGPPublicKeyEncryptedData) it.next();
			PGPSecretKey sk = ring.getSecretKey(d.getKeyID());
			if (sk != null) {
				data = d;
				key = sk.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(pass.toCharArray()));
			}
		}
		if (key == null)
			throw new AssertionError("not encrypted to the recipient's key");
		// The session key is recovered with the private key and the decrypted packet stream opened
		// with it.
		f = new JcaPGPObjectFactory(data.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().setProvider("BC").build(key)));
		byte[] literal = null;
		// Reads every packet: a compressed packet replaces the factory with one over its contents,
		// so the literal data inside is reached; other packets, such as the signatures
		// pgpSignEncrypt writes, are passed over. literal stays null when there is no literal
		// data.
		while ((o = f.nextObject()) != null) {
			if (o instanceof PGPCompressedData)
				f = new JcaPGPObjectFactory(((PGPCompressedData) o).getDataStream());
			else if (o instanceof PGPLiteralData)
				literal = ((PGPLiteralData) o).getInputStream().readAllBytes();
		}
		// verify checks the integrity packet, which needs the whole stream read, so it has to come
		// after the loop.
		if (!data.verify())
			throw new AssertionError("integrity check failed");
		return literal;
	}

	/**
	 * Checks the detached signature of a multipart/signed PGP/MIME entity (RFC 3156) with the
	 * signer's key ring: it covers the first part with its headers, in CRLF form.
	 */
	static boolean pgpVerifyMime(byte[] mime, PGPPublicKeyRing signer) throws Exception {
		// Every line end becomes CRLF exactly once: "a\r\nb\nc" turns into "a\nb\nc" and then into
		// "a\r\nb\r\nc". ISO-8859-1 maps each byte to one char and back, so offsets in s are byte
		// offsets.
		String s = new String(mime, StandardCharsets.ISO_8859_1).replace("\r\n", "\n").replace("\n", "\r\n");
		MimeMessage m = new MimeMessage(MailFixture.session(), new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)));
		if (!m.isMimeType("multipart/signed"))
			throw new AssertionError("not signed: " + m.getContentType());
		// delim is the boundary line without its CRLF, for example "--b" for boundary=b.
		String delim = "--" + new ContentType(m.getContentType()).getParameter("boundary");
		// start points just past the first "--b\r\n".
		int start = s.indexOf(delim + "\r\n") + delim.length() + 2;
		// The signed bytes end at the CRLF before the next delimiter, which belongs to the
		// delimiter: for "--b\r\nContent-Type: text/plain\r\n\r\nhi\r\n--b" they are
		// "Content-Type: text/plain\r\n\r\nhi".
		byte[] signed = s.substring(start, s.indexOf("\r\n" + delim, start)).getBytes(StandardCharsets.ISO_8859_1);
		// The second body part holds the detached signature; only the first signature in its list
		// is checked.
		byte[] sigPart = ((MimeMultipart) m.getContent()).getBodyPart(1).getInputStream().readAllBytes();
		PGPSignature sig = ((PGPSignatureList) new JcaPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(sigPart)))
				.nextObject()).get(0);
		// The signature's key id has to name a key, master or subkey, in the signer's ring.
		PGPPublicKey pk = signer.getPublicKey(sig.getKeyID());
		if (pk == null)
			throw new AssertionError("signed by a key that is not the sender's");
		sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), pk);
		sig.update(signed);
		return sig.verify();
	}

	/** the certificate an S/MIME signature was made with, if the signature verifies over this part */
	static X509Certificate smimeVerify(MimeMultipart signed, X509Certificate expected) throws Exception {
		// Parses the multipart/signed into its content and its signature.
		SMIMESigned s = new SMIMESigned(signed);
		// Returns after the first signer info, checking it against the expected certificate rather
		// than any certificate carried in the message.
		for (SignerInformation si : s.getSignerInfos().getSigners()) {
			if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(expected)))
				throw new AssertionError("S/MIME signature does not verify");
			return expected;
		}
		throw new AssertionError("no signer");
	}

	/** decrypts an enveloped part for the holder of this key */
	static MimeBodyPart smimeDecrypt(Part enveloped, X509Certificate cert, PrivateKey key) throws Exception {
		// The part has to be a MimeMessage, as the cast requires.
		SMIMEEnveloped env = new SMIMEEnveloped((MimeMessage) enveloped);
		// Looks up the recipient entry by an id made from the certificate; null when the message
		// was not encrypted to it.
		RecipientInformation ri = env.getRecipientInfos().get(new JceKeyTransRecipientId(cert));
		if (ri == null)
			throw new AssertionError("not encrypted to the recipient's certificate");
		// Unwraps the content key with the private key and parses the decrypted bytes as a body
		// part.
		return SMIMEUtil.toMimeBodyPart(ri.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider("BC")));
	}

	static String textOf(Part p) throws Exception {
		Object c = p.getContent();
		if (c instanceof String)
			return (String) c;
		if (c instanceof Multipart) {
			Multipart mp = (Multipart) c;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mp.getCount(); i++)
				if (mp.getBodyPart(i).isMimeType("text/*") || mp.getBodyPart(i).isMimeType("multipart/*"))
					sb.append(textOf(mp.getBodyPart(i)));
			return sb.toString();
		}
		return "";
	}
}
