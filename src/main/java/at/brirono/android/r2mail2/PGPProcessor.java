/*
 * Provides OpenPGP routines for an Android mail app, built on Bouncy Castle: encrypting and
 * decrypting streams, text and files, clear-signing and one-pass signing, building PGP/MIME
 * multipart/encrypted and multipart/signed messages, and verifying signatures. The public String
 * and file-name entry points wrap their arguments in streams and hand them to the stream-level
 * encrypt, decrypt, signAndEncryptText, signText and sign methods. Every call reads the symmetric
 * cipher from R2Mail2.ENC_ALG and the hash from R2Mail2.DIGEST. Signing and verifying both strip
 * trailing whitespace from each line and put CRLF between lines, through the processLine helpers,
 * so both sides hash the same canonical text. The only shared state is the static logger.
 */
package at.brirono.android.r2mail2;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.util.SharedFileInputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.util.Strings;

/**
 * 
 * A simple utility class that
 * encrypts/decrypts public key based encryption files and also sign text.
 *  
 */
public class PGPProcessor implements Constants {

	/**
	 * Shared debug logger for encrypt, encryptMime and verifyTextSignature.
	 */
	private static FileLogger log = new FileLogger();

	/**
	 * Encrypts a file into an ASCII-armored OpenPGP file. The literal packet stores the input
	 * file's name and modification time, which is all the File object below is used for. The input
	 * stream is closed by pipeFileContents inside encrypt, and this method closes the output
	 * afterwards.
	 */
	public static void encryptFile(String outputFileName, String inputFileName,
			PGPPublicKey[] encKeys) throws IOException, NoSuchProviderException,
			PGPException {

		OutputStream out = new BufferedOutputStream(new FileOutputStream(
				outputFileName));
		InputStream in = new BufferedInputStream(
				new FileInputStream(inputFileName));

		File inFile = new File(inputFileName);

		encrypt(out, in, encKeys, inFile.getName(), new Date(inFile
				.lastModified()));

		out.close();

	}

	/**
	 * Encodes the String as UTF-8, encrypts it with the default literal name and the current time,
	 * and returns the armor. Armor is plain ASCII, so decoding the output as UTF-8 loses nothing.
	 */
	public static String encryptText(String plaintext, PGPPublicKey[] encKeys)
			throws NoSuchProviderException, IOException, PGPException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new ByteArrayInputStream(plaintext.getBytes("UTF-8"));
		encrypt(out, in, encKeys, null, new Date());

		return out.toString("UTF-8");

	}

	/**
	 * Writes an armored, integrity-protected, ZIP-compressed literal packet holding all of in. One
	 * session key is encrypted to every key in encKeys. The layers nest as armor, then encryption,
	 * then compression, then literal, and they are closed from the inside out at the end.
	 */
	public static void encrypt(OutputStream out, InputStream in,
			PGPPublicKey[] encKeys, String filename, Date lastModifiedDate)
			throws IOException, NoSuchProviderException, PGPException {
		
		// A null or empty key array is rejected before any stream is wrapped.
		if (encKeys == null || encKeys.length == 0)
			throw new IOException("No key to encrypt for!");

		int encAlg;

		// Only the two exact strings choose 3DES or AES-128. Any other ENC_ALG value, including a
		// misspelt one, falls through to AES-256.
		if (R2Mail2.ENC_ALG.equals("DES_EDE3_CBC"))
			encAlg = SymmetricKeyAlgorithmTags.TRIPLE_DES;
		else if (R2Mail2.ENC_ALG.equals("AES128_CBC"))
			encAlg = SymmetricKeyAlgorithmTags.AES_128;
		else
			// "AES256_CBC"
			encAlg = SymmetricKeyAlgorithmTags.AES_256;

		ArmoredOutputStream aout = new ArmoredOutputStream(out);
		
        // The integrity packet appends a modification detection code, which decrypt checks through
        // pbe.verify().
        JcePGPDataEncryptorBuilder encBuilder = new JcePGPDataEncryptorBuilder(encAlg).setWithIntegrityPacket(true)
        .setSecureRandom(new SecureRandom()).setProvider(new BouncyCastleProvider());
		
        PGPEncryptedDataGenerator encryptGen =
	        new PGPEncryptedDataGenerator(encBuilder);
		
        // One key-encryption method is added per recipient, so any single recipient's private key
        // can decrypt. A null entry stops the whole call with an IOException.
        for (PGPPublicKey encKey : encKeys)
	        if (encKey == null) throw new IOException("Error encrypting for public key NULL");
	        else encryptGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(encKey).setProvider(new BouncyCastleProvider()));

        // Opening with a buffer makes the generator write partial-length packets, so the plaintext
        // length need not be known in advance.
        OutputStream cOut = encryptGen.open(aout, new byte[65536]);
		PGPCompressedDataGenerator comData = new PGPCompressedDataGenerator(
				PGPCompressedData.ZIP);
		// The text and MIME callers pass a null filename, so their literal packets are named
		// "encrypted.asc".
		String s = (filename == null) ? "encrypted.asc" : filename;
		PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();
		// BINARY mode keeps the bytes exactly as given, with no line-ending conversion.
		OutputStream pOut = lData.open(comData.open(cOut), PGPLiteralData.BINARY,
				s, lastModifiedDate, new byte[65536]);

		// copy
		log.d("--writing data");
		// Copies with a 65536-byte buffer. pipeFileContents closes pOut, which ends the literal
		// packet, and it also closes in.
		pipeFileContents(in, pOut, new byte[65536].length);
		log.d("--finished");

		// Compression, then encryption, then armor must close in this order. Each layer must
		// finish its packet before the layer outside it writes its trailer.
		comData.close();
		cOut.close();
		aout.close();
	}

	/**
	 * Encrypts a MimeMessage as PGP/MIME (multipart/encrypted).
	 * All headers except the content headers are copied to the new message;
	 * the content headers are encrypted together with the content.
	 * If useTmpFile is set, the result is written to a temporary file,
	 * otherwise it is kept in memory.
	 */
	public static IDSaveMimeMessage encryptMime(MimeMessage msg, PGPPublicKey[] encKeys, boolean useTmpFile)
			throws MessagingException, IOException,
			NoSuchProviderException, PGPException {

		// The key check repeats here so that no temp file or header output is produced for a call
		// that would fail inside encrypt.
		if (encKeys == null || encKeys.length == 0)
			throw new IOException("No key to encrypt for!");

		log.d("starting pgp mime encryption - use temp file: " + useTmpFile);
		File outputFile = null;
		OutputStream out;

		if (useTmpFile){
			// The temp file gets a random UUID name under R2Mail2.TEMP_DIR. A null result is
			// turned into an IOException on the next line.
			outputFile = Util.getDownloadFile(R2Mail2.TEMP_DIR, UUID.randomUUID().toString());
			if (outputFile == null) throw new IOException("error generating temp file"); 
			out = new BufferedOutputStream(new FileOutputStream(outputFile));
		}	else
			out = new ByteArrayOutputStream();
		
		// A new random UUID is used for every message's boundary.
		String boundary = "--R2Mail2" + UUID.randomUUID().toString();
		byte[] newline = "\r\n".getBytes("UTF-8");
		
		// Collects the Content-* header lines. They are put in front of the body inside the
		// ciphertext, so that decryption yields a complete MIME entity with its own content
		// headers.
		ByteArrayOutputStream headerstream = new ByteArrayOutputStream();

		// copy headerlines to new mail
		@SuppressWarnings("unchecked")
		Enumeration<String> headers = msg.getAllHeaderLines();

		// The prefix test ignores case. For example "Content-Transfer-Encoding: base64" goes into
		// the encrypted part, while "Subject: hi" is written to the outer message.
		while (headers.hasMoreElements()) {
			String headerLine = headers.nextElement();

			// all, except Content-Headers - these are added to the encrypted
			// content part of the mail
			if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
				out.write(headerLine.getBytes());
				out.write(newline);
			} else {
				headerstream.write(headerLine.getBytes());
				headerstream.write(newline);

			}
		}
		
		// headers - finish them with newline 
		headerstream.write(newline);

		
		// now new mail header - mime header
		out.write("Content-Type: multipart/encrypted;".getBytes());
		out.write(newline);
		// The protocol and boundary parameters go on indented continuation lines of the folded
		// Content-Type header.
		out.write("  protocol=\"application/pgp-encrypted\";".getBytes());
		out.write(newline);
		out.write(("  boundary=\"" + boundary + "\"").getBytes());
		out.write(newline);
		
		// ----- definition part handler
		out.write(newline);
		// The first part is the application/pgp-encrypted control part, whose body is the
		// "Version: 1" line.
		out.write("--".getBytes());
		out.write(boundary.getBytes());
		out.write(newline);
		out.write("Content-Type: application/pgp-encrypted".getBytes());
		out.write(newline);
		out.write("Content-Description: PGP/MIME version identification".getBytes());
		out.write(newline);
		out.write(newline);
		out.write("Version: 1".getBytes());
		out.write(newline);
		
		// ---- encrypted content part handler
		out.write(newline);
		// The second part carries the armored ciphertext produced by encrypt below.
		out.write("--".getBytes());
		out.write(boundary.getBytes());
		out.write(newline);
		out.write("Content-Type: application/octet-stream; name=\"encrypted.asc\"".getBytes());
		out.write(newline);
		out.write("Content-Description: OpenPGP encrypted message".getBytes());
		out.write(newline);
		out.write("Content-Disposition: inline; filename=\"encrypted.asc\"".getBytes());
		out.write(newline);
		out.write(newline);
		out.flush();

		ByteArrayOutputStream bodystream = new ByteArrayOutputStream();
		// The body is encoded with the message's own transfer encoding, so it matches the
		// Content-Transfer-Encoding header that was moved into headerstream.
		OutputStream encodedOut = MimeUtility.encode(bodystream, msg.getEncoding());
		msg.getDataHandler().writeTo(encodedOut);
		encodedOut.close();
		// Plaintext order is the content headers, a blank line, then the encoded body.
		// decryptMimeToFile relies on this layout to rebuild a parseable message.
		InputStream is =new SequenceInputStream (new ByteArrayInputStream(headerstream.toByteArray()),new ByteArrayInputStream(bodystream.toByteArray()));
		// encrypt leaves out writable, so the closing boundary can be appended after the armor.
		encrypt(out, is, encKeys, null, new Date());
		out.flush();
		// The final boundary carries a trailing "--" to end the multipart.
		out.write(newline);
		out.write("--".getBytes());
		out.write(boundary.getBytes());
		out.write("--".getBytes());
		out.write(newline);
		out.flush();
		
		IDSaveMimeMessage encryptedMessage;
		
		// With a temp file, the message reads lazily from disk through SharedFileInputStream.
		// Otherwise the in-memory bytes are parsed directly; the cast holds because that branch
		// created a ByteArrayOutputStream.
		if (useTmpFile){
			SharedFileInputStream in = new SharedFileInputStream(outputFile);
			encryptedMessage = new IDSaveMimeMessage(
				Session.getInstance(new Properties()), in);
		} else {
			encryptedMessage = new IDSaveMimeMessage(
					Session.getInstance(new Properties()), 
						new ByteArrayInputStream(((ByteArrayOutputStream)out).toByteArray()));
			out.close();
		}
		log.d("finished pgp mime encryption");
		return encryptedMessage;

		}
	
	/**
	 * Builds the encrypted message in memory.
	 */
	public static IDSaveMimeMessage encryptMime(MimeMessage msg, PGPPublicKey[] encKeys)
			throws MessagingException, IOException,
			NoSuchProviderException, PGPException {
		return encryptMime(msg, encKeys, false);
	}
	
	/**
	 * Builds the encrypted message in a temp file, for bodies too large to hold in memory.
	 */
	public static IDSaveMimeMessage encryptMimeToFile(MimeMessage msg, PGPPublicKey[] encKeys)
			throws MessagingException, IOException,
			NoSuchProviderException, PGPException {
		return encryptMime(msg, encKeys, true);
	}
	
	/**
	 * Decrypts an armored or binary OpenPGP file into outputFileName using a single private key.
	 */
	public static void decryptFile(String outputFileName,
			String inputFileName, PGPPrivateKey privKey) throws IOException,
			PGPException {

		OutputStream out = new BufferedOutputStream(new FileOutputStream(
				outputFileName));
		InputStream in = new BufferedInputStream(
				new FileInputStream(inputFileName));
		decrypt(out, in, privKey);
		out.close();

	}

	/**
	 * When getCharset finds a charset marker in the armor text, that charset is used both to turn
	 * the ciphertext into bytes and to decode the plaintext. Without one, the platform default
	 * encodes the input and UTF-8 decodes the output.
	 */
	public static String decryptText(String ciphertext, PGPPrivateKey privKey)
			throws IOException, PGPException {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in;
		String charset = getCharset(ciphertext);
		if (charset != null)
			in = new ByteArrayInputStream(ciphertext.getBytes(charset));
		else
			in = new ByteArrayInputStream(ciphertext.getBytes());
		
		decrypt(out, in, privKey);
		return (charset!= null)? out.toString(charset) : out.toString("UTF-8");

	}
	
	/**
	 * Finds the session-key packet for privKey's key ID and decrypts the data. It unwraps optional
	 * compression and copies the literal content to out. Both out and in are closed by
	 * pipeFileContents.
	 */
	public static void decrypt(OutputStream out, InputStream in,
			PGPPrivateKey privKey) throws IOException, PGPException {
		
        // getDecoderStream detects whether the input is armored or binary and removes the armor if
        // present.
        InputStream pgpin = PGPUtil.getDecoderStream(in);
        PGPObjectFactory         pgpF = new PGPObjectFactory(pgpin);
        PGPEncryptedDataList enc;

        Object                   o = pgpF.nextObject();

        //
        // the first object might be a PGP marker packet.
        //
        if (o instanceof PGPEncryptedDataList) {
            enc = (PGPEncryptedDataList) o;
        } else {
            enc = (PGPEncryptedDataList) pgpF.nextObject();
        }

        //
        // find the secret key
        //
        Iterator                    it = enc.getEncryptedDataObjects();
        PGPPrivateKey     sKey = null;
        PGPPublicKeyEncryptedData      pbe = null;
        // Stops at the first packet whose 64-bit key ID equals privKey's. pbe is left pointing at
        // that packet for decryption and the integrity check.
        while (sKey == null && it.hasNext())
        {
            pbe = (PGPPublicKeyEncryptedData)it.next();
            
            if (pbe.getKeyID() == privKey.getKeyID())
            	sKey = privKey;
        }
        
        // A missing key raises IllegalArgumentException, not PGPException. Callers that catch only
        // PGPException will not see it.
        if (sKey == null) {
            throw new IllegalArgumentException("secret key for message not found.");
        }

        PublicKeyDataDecryptorFactory decBuilder = new JcePublicKeyDataDecryptorFactoryBuilder().setProvider(new BouncyCastleProvider()).build(sKey);
        
        InputStream         clear = pbe.getDataStream(decBuilder);
        PGPObjectFactory        plainFact = new PGPObjectFactory(clear);
        Object                  data = plainFact.nextObject();
        
        // Compression is optional. When present, a new factory parses the packets inside the
        // decompressed stream.
        if (data instanceof PGPCompressedData){
            PGPCompressedData   cData = (PGPCompressedData)data;
            InputStream         compressedStream = new BufferedInputStream(cData.getDataStream());
            plainFact = new PGPObjectFactory(compressedStream);
            data = plainFact.nextObject();
        }
        
        if (data instanceof PGPLiteralData) {
            InputStream unc = ((PGPLiteralData) data).getInputStream();
    		pipeFileContents(unc, out, new byte[65536].length);
        }
        else if (data instanceof PGPOnePassSignatureList) {
            // For a one-pass signed message, the signature list is passed over and the next packet
            // is read as the literal content.
            PGPOnePassSignatureList    l = (PGPOnePassSignatureList) data;
            l.get(0);
          
            InputStream unc = ((PGPLiteralData) plainFact.nextObject()).getInputStream();

            pipeFileContents(unc, out, new byte[65536].length);
        
        } else {
            throw new PGPException("message is not a simple encrypted file - type unknown.");
        }

        // The integrity check needs the stream to be fully read, so it runs only after the
        // plaintext is written. out may already hold data when this throws, and callers must
        // discard it in that case.
        if (pbe.isIntegrityProtected() && !pbe.verify()) {
            throw new PGPException("message failed integrity check.");
        }
	        


	}

	/**
	 * Treats a two-part multipart as PGP/MIME and decrypts the second part. It writes the outer
	 * non-content headers, then the plaintext, which starts with the Content-* headers and blank
	 * line placed there by encryptMime, so the file parses as one whole message. Any other content
	 * is returned unchanged.
	 */
	public static MimeMessage decryptMimeToFile(MimeMessage msg, PGPPrivateKey key) 
		throws IOException, MessagingException, PGPException {

		Object cont = msg.getContent();
		if (cont instanceof Multipart){
			Multipart mPart = (Multipart) cont;
			
			if (mPart.getCount() == 2){

				// decrypt
				InputStream is = mPart.getBodyPart(1).getInputStream();
				// The plaintext is written to a randomly named file in R2Mail2.TEMP_DIR.
				File outputFile = Util.getDownloadFile(R2Mail2.TEMP_DIR, UUID.randomUUID().toString());
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
				byte[] newline = "\r\n".getBytes("UTF-8");

				// copy all headers except the content headers; these come from the decrypted part
				Enumeration headers = msg.getAllHeaderLines();
				while (headers.hasMoreElements()) {
					String headerLine = (String) headers.nextElement();
					if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
						out.write(headerLine.getBytes());
						out.write(newline);
					}
				}
				decrypt(out, is, key);
				out.close();
				
				// SharedFileInputStream lets the returned message read its content lazily from the
				// temp file.
				SharedFileInputStream in = new SharedFileInputStream(outputFile);
				return new MimeMessage(Session.getInstance(new Properties()), in);

			}
		}
		
		return msg;
	}
	
	/**
	 * Writes an armored, ZLIB-compressed one-pass signed file: a one-pass signature packet, a
	 * literal packet with the file's bytes, then the signature packet. BINARY_DOCUMENT hashes the
	 * raw bytes without text canonicalization.
	 */
	public static void signFile(
		String   outputFileName,
        String   inputFileName,
        PGPPrivateKey privKey, PGPPublicKey pubKey)
        throws SignatureException, PGPException, IOException
{
        int digest;
        
        // Unrecognised DIGEST values fall back to SHA-1. The same mapping is repeated in each
        // signing method.
        if (R2Mail2.DIGEST.equals("RIPEMD160withRSA"))
        	digest = PGPUtil.RIPEMD160;
        else if (R2Mail2.DIGEST.equals("SHA256withRSA"))
        	digest = PGPUtil.SHA256;
        else if (R2Mail2.DIGEST.equals("SHA512withRSA"))
        	digest = PGPUtil.SHA512;
        else // "SHA1withRSA"
        	digest = PGPUtil.SHA1;
        
        OutputStream out = new ArmoredOutputStream(
        		new BufferedOutputStream(new FileOutputStream(outputFileName)));        
        // The signer is built from pubKey's algorithm, so pubKey must be the public half of
        // privKey.
        PGPSignatureGenerator    sGen = new PGPSignatureGenerator(
        	new JcaPGPContentSignerBuilder(
        			pubKey.getAlgorithm(), digest).setProvider(new BouncyCastleProvider()));

        sGen.init(PGPSignature.BINARY_DOCUMENT, privKey);

        Iterator                 it = pubKey.getUserIDs();
        
        // Only the first user ID is embedded, as a hashed signer-user-ID subpacket, so the
        // signature covers it.
        if (it.hasNext()){
            PGPSignatureSubpacketGenerator  spGen = new PGPSignatureSubpacketGenerator();

            spGen.setSignerUserID(false, (String)it.next());
            sGen.setHashedSubpackets(spGen.generate());
        }
	    
        PGPCompressedDataGenerator  cGen = new PGPCompressedDataGenerator(PGPCompressedData.ZLIB);
        BCPGOutputStream            bOut = new BCPGOutputStream(cGen.open(out));
        // The one-pass packet precedes the data, which lets a reader compute the hash while
        // streaming the literal content.
        sGen.generateOnePassVersion(false).encode(bOut);
        File                 file = new File(inputFileName);
        PGPLiteralDataGenerator lGen = new PGPLiteralDataGenerator();
        OutputStream            lOut = lGen.open(
                                            bOut,
                                            PGPLiteralData.BINARY,
                                            file);
        FileInputStream         fIn = new FileInputStream(file);
        int                     ch;
        
        // Each byte is written to the literal packet and fed to the hash, so the signature covers
        // exactly the stored bytes.
        while ((ch = fIn.read()) >= 0){
        	
        	lOut.write(ch);
            sGen.update((byte)ch);
        }

        // The literal packet must be closed before the signature packet follows it. Then
        // compression and armor are closed, outer last.
        lGen.close();
        sGen.generate().encode(bOut);
        cGen.close();
        out.close();
}

	/**
	 * Signs and encrypts a String as UTF-8 and returns the armored result.
	 */
	public static String signAndEncryptText(String plaintext,
			PGPPrivateKey privKey, PGPPublicKey pubKey, PGPPublicKey[] encKeys)
			throws SignatureException, IOException, PGPException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(plaintext.getBytes("UTF-8")));
		
		signAndEncryptText(out, in, privKey, pubKey, encKeys, null, new Date());
		
		return out.toString("UTF-8");
	}

/**
 * Signs and encrypts in one pass. The layers are armor, then encryption, then ZIP compression,
 * which wraps the one-pass signature, literal and signature packets. encKeys must be non-null,
 * non-empty and free of null entries, because no check is made here.
 */
public static void signAndEncryptText(
    OutputStream  out,
    BufferedInputStream   in,
    PGPPrivateKey pgpPrivKey,
    PGPPublicKey pgpPubKey, 
    PGPPublicKey[] encKeys,
    String filename, Date lastModifiedDate)
    throws IOException, PGPException, SignatureException 
{
    
    int digest;
    
    if (R2Mail2.DIGEST.equals("RIPEMD160withRSA"))
    	digest = PGPUtil.RIPEMD160;
    else if (R2Mail2.DIGEST.equals("SHA256withRSA"))
    	digest = PGPUtil.SHA256;
    else if (R2Mail2.DIGEST.equals("SHA512withRSA"))
    	digest = PGPUtil.SHA512;
    else // "SHA1withRSA"
    	digest = PGPUtil.SHA1;

    int encAlg;
    if (R2Mail2.ENC_ALG.equals("DES_EDE3_CBC"))
    	encAlg = SymmetricKeyAlgorithmTags.TRIPLE_DES;
    else if (R2Mail2.ENC_ALG.equals("AES128_CBC"))
    	encAlg = SymmetricKeyAlgorithmTags.AES_128;
    else // "AES256_CBC"
    	encAlg = SymmetricKeyAlgorithmTags.AES_256;

    
	ArmoredOutputStream aout = new ArmoredOutputStream(out);
	
    JcePGPDataEncryptorBuilder encBuilder = new JcePGPDataEncryptorBuilder(encAlg).setWithIntegrityPacket(true)
    .setSecureRandom(new SecureRandom()).setProvider(new BouncyCastleProvider());
	
    PGPEncryptedDataGenerator encryptGen =
        new PGPEncryptedDataGenerator(encBuilder);
	
    // One key-encryption method is added per recipient key.
    for (PGPPublicKey encKey : encKeys)
        encryptGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(encKey).setProvider(new BouncyCastleProvider()));

    OutputStream cOut = encryptGen.open(aout, new byte[65536]);

	PGPCompressedDataGenerator comData = new PGPCompressedDataGenerator(
			PGPCompressedData.ZIP);

	OutputStream comOut = comData.open(cOut);
    
    // Uses the same DIGEST-derived hash and first-user-ID subpacket as the other signing methods.
    PGPSignatureGenerator    sigGen = new PGPSignatureGenerator(
        new JcaPGPContentSignerBuilder(pgpPubKey.getAlgorithm(), digest).setProvider(new BouncyCastleProvider()));
    PGPSignatureSubpacketGenerator  spGen = new PGPSignatureSubpacketGenerator();
    
    sigGen.init(PGPSignature.BINARY_DOCUMENT, pgpPrivKey);

    Iterator it = pgpPubKey.getUserIDs();
    
    if (it.hasNext())  {
        spGen.setSignerUserID(false, (String)it.next());
        sigGen.setHashedSubpackets(spGen.generate());
    }

    // The one-pass header goes inside the compressed stream, ahead of the literal packet.
    sigGen.generateOnePassVersion(false).encode(comOut);

    
    String s = (filename == null) ? "encrypted.asc" : filename;
	PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();
	OutputStream pOut = lData.open(comOut, PGPLiteralData.BINARY,
			s, lastModifiedDate, new byte[65536]);


    
    // Each chunk goes both to the literal stream and to the hash, so the signature covers exactly
    // the plaintext bytes.
    byte[] buffer = new byte[65536];
    while (true){
    	int bytesRead = in.read(buffer);
    	if (bytesRead == -1) break;
    	else {
    		pOut.write(buffer, 0 , bytesRead);
    		sigGen.update(buffer, 0 , bytesRead);
    		pOut.flush();
    	}
	
    }
    
    // The literal packet is finished before the signature packet is encoded after it. The
    // remaining layers then close from the inside out, and armor closes last.
    pOut.close();
    lData.close();
    sigGen.generate().encode(comOut);
    comOut.close();
    comData.close();
    cOut.close();
    encryptGen.close();
    aout.close();
    // This method closes the input; the String wrapper does not.
    in.close();
}

/**
 * Returns a clear-signed armored block of the UTF-8 text.
 */
public static String signText(
    String   plaintext,
    PGPPrivateKey pgpPrivKey,
    PGPPublicKey pgpPubKey)
    throws IOException, PGPException, SignatureException 
{

ByteArrayOutputStream out = new ByteArrayOutputStream();
BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(plaintext.getBytes("UTF-8")));

signText(out, in, pgpPrivKey, pgpPubKey);
return out.toString( "UTF-8" );
}

/**
 * Writes a cleartext signature. Each line is written readable, with trailing whitespace removed,
 * and the armored signature follows. CRLF is hashed between lines but not after the last, so "a
 * \nb" is hashed as "a\r\nb".
 */
private static void signText( OutputStream   out, InputStream    fileIn, PGPPrivateKey pgpPrivKey,    PGPPublicKey pgpPubKey) throws PGPException, IOException , SignatureException 
{
	int digest;
	
    if (R2Mail2.DIGEST.equals("RIPEMD160withRSA"))
    	digest = PGPUtil.RIPEMD160;
    else if (R2Mail2.DIGEST.equals("SHA256withRSA"))
    	digest = PGPUtil.SHA256;
    else if (R2Mail2.DIGEST.equals("SHA512withRSA"))
    	digest = PGPUtil.SHA512;
    else // "SHA1withRSA"
    	digest = PGPUtil.SHA1;

	PGPSignatureGenerator    sigGen = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(pgpPubKey.getAlgorithm(), digest).setProvider(new BouncyCastleProvider()));
	PGPSignatureSubpacketGenerator  spGen = new PGPSignatureSubpacketGenerator();

	// The canonical-text signature type matches the CRLF and whitespace rules applied line by line
	// below.
	sigGen.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, pgpPrivKey);

	Iterator it = pgpPubKey.getUserIDs();
	if (it.hasNext())
	{
	    spGen.setSignerUserID(false, (String)it.next());
	    sigGen.setHashedSubpackets(spGen.generate());
	}

	ArmoredOutputStream  aOut = new ArmoredOutputStream(out);
	// Starts the cleartext header, which names the hash chosen by digest.
	aOut.beginClearText(digest);
	// Lines are decoded with the platform default charset, and processLine re-encodes them as
	// UTF-8 for output and hashing.
	BufferedReader fReader = new BufferedReader(new InputStreamReader(fileIn));

	byte[] newline = "\r\n".getBytes("UTF-8");
	
	 // The first line is handled outside the loop, so separators come only between lines. Empty
	 // input gives null, which processLine ignores.
	 String line = fReader.readLine();
	 processLine(line, aOut, sigGen);

    while ((line = fReader.readLine()) != null){
    	aOut.write(newline);
     	sigGen.update(newline);
     	processLine(line, aOut, sigGen);
     }

	// the final line ending is written but not signed
	aOut.write(newline);

	// endClearText switches the stream back to armor mode, so the signature packet is written as a
	// BEGIN PGP SIGNATURE block.
	fileIn.close();
	aOut.endClearText();

	BCPGOutputStream bOut = new BCPGOutputStream(aOut);
	sigGen.generate().encode(bOut);
	aOut.close();
}

// MIME signing - output should be written, as the input-stream has to be sent
// to the server. Afterwards the signature is returned to generate the mail in
// MultiPart-Mime-Format.
private static byte[] sign( OutputStream   out, MimeBodyPart content, PGPPrivateKey pgpPrivKey,    PGPPublicKey pgpPubKey) throws PGPException, IOException , SignatureException, MessagingException 
{
	// Uses the same DIGEST mapping as signMime's micalg, so the declared micalg and the real hash
	// agree.
	int digest;
	
    if (R2Mail2.DIGEST.equals("RIPEMD160withRSA"))
    	digest = PGPUtil.RIPEMD160;
    else if (R2Mail2.DIGEST.equals("SHA256withRSA"))
    	digest = PGPUtil.SHA256;
    else if (R2Mail2.DIGEST.equals("SHA512withRSA"))
    	digest = PGPUtil.SHA512;
    else // "SHA1withRSA"
    	digest = PGPUtil.SHA1;

	PGPSignatureGenerator    sGen = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(pgpPubKey.getAlgorithm(), digest).setProvider(new BouncyCastleProvider()));
	PGPSignatureSubpacketGenerator  spGen = new PGPSignatureSubpacketGenerator();

	// Canonical text mode fits the CRLF-terminated lines fed below.
	sGen.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, pgpPrivKey);

	Iterator it = pgpPubKey.getUserIDs();
	if (it.hasNext())
	{
	    spGen.setSignerUserID(false, (String)it.next());
	    sGen.setHashedSubpackets(spGen.generate());
	}

	// Headerlines to Buffer
	byte[] newline = "\r\n".getBytes("UTF-8");
	ByteArrayOutputStream headerBos = new ByteArrayOutputStream();
	// Headers are rebuilt as "Name: value" and then split into lines. A folded value spans several
	// lines, each stripped and hashed with its own CRLF.
	Enumeration e = content.getAllHeaders();
    while (e.hasMoreElements())
    {
    	Header hdr = (Header)e.nextElement();
    	headerBos.write((hdr.getName() + ": " + hdr.getValue()).getBytes());
    	headerBos.write(newline);
    }
	
    //read line by line, each line is signed and written with a trailing newline
	BufferedReader headerReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(headerBos.toByteArray())));

    // Unlike signText, every line, the last included, is hashed and written with a trailing CRLF.
    while (true){    		
    	String headerline = headerReader.readLine();
	    if (headerline == null) break;
	    else {
	    	processLine(headerline, out, sGen);
	    	sGen.update(newline);
			out.write(newline);
	    }
    }

    // empty line between headers and body
    sGen.update(newline);
	out.write(newline);
	 
	ByteArrayOutputStream bodyBos = new ByteArrayOutputStream();
	// The body is encoded with the part's transfer encoding, so the hashed bytes are the bytes
	// sent.
	OutputStream encodedOut = MimeUtility.encode(bodyBos, content.getEncoding());
	content.getDataHandler().writeTo(encodedOut);
	encodedOut.close();
	BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bodyBos.toByteArray())));
	
    while (true){
 	String line = reader.readLine();
	    if (line == null) break;
	    else {
	    	processLine(line, out, sGen);
	    	sGen.update(newline);
			out.write(newline);
	    }
    }


    // One more CRLF is written and hashed after the encoded body.
    sGen.update(newline);
	out.write(newline);

	// The signature is armored into memory and returned for the caller to put in the second MIME
	// part.
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	ArmoredOutputStream sigOut = new ArmoredOutputStream(bos);
	BCPGOutputStream bOut = new BCPGOutputStream(sigOut);
	sGen.generate().encode(bOut);
	sigOut.close();
	
	
	return bos.toByteArray();
	}

/**
 * Builds a PGP/MIME multipart/signed message. Outer non-content headers are copied to the top, the
 * content and its Content-* headers become a new body part that is signed as the first part, and
 * the armored signature forms the second part.
 */
public static IDSaveMimeMessage signMime( MimeMessage msg,
    PGPPrivateKey pgpPrivKey,
    PGPPublicKey pgpPubKey, boolean useTmpFile)
    throws MessagingException, IOException, SignatureException , PGPException
{
	
	String micalg;
	// Maps the same DIGEST value used in sign. For example "SHA256withRSA" gives "pgp-sha256" here
	// and PGPUtil.SHA256 there.
	if (R2Mail2.DIGEST.equals("RIPEMD160withRSA"))
		micalg = "pgp-ripemd160";
	else if (R2Mail2.DIGEST.equals("SHA256withRSA"))
		micalg = "pgp-sha256";
	else if (R2Mail2.DIGEST.equals("SHA512withRSA"))
		micalg = "pgp-sha512";
	else // "SHA1withRSA"
		micalg = "pgp-sha1";
		
	File outputFile = null;
	OutputStream out;
	
	if (useTmpFile) {
		outputFile = Util.getDownloadFile(R2Mail2.TEMP_DIR, UUID.randomUUID().toString());
		if (outputFile == null) throw new IOException("error generating temp file");
		out = new BufferedOutputStream(new FileOutputStream(outputFile));
	} else {
		out = new ByteArrayOutputStream();
	}


	byte[] newline = "\r\n".getBytes("UTF-8");
	MimeBodyPart msgtosign = new MimeBodyPart();
	// A null message, content type or content makes the method return null rather than throw, so
	// callers must handle null.
	if (msg == null || msg.getContentType() == null
			|| msg.getContent() == null){
		Log.e("R2Mail2", "Either the content type or the content is null");
		return null;
	}
	
	// The content and its type move into msgtosign, and then every Content-* header is copied, so
	// the signed part keeps the original content headers.
	msgtosign.setContent(msg.getContent(), msg.getContentType());
	Enumeration e = msg.getAllHeaders();
    while (e.hasMoreElements())
    {
    	Header hdr = (Header)e.nextElement();
    	if (Strings.toLowerCase(hdr.getName()).startsWith("content-")){
    		msgtosign.setHeader(hdr.getName(), hdr.getValue());
    	}
    }
    
    @SuppressWarnings("unchecked")
	Enumeration<String> headers = msg.getAllHeaderLines();
    
	// Only non-content headers stay outside, because the outer Content-Type becomes
	// multipart/signed.
	while (headers.hasMoreElements()) {
			String headerLine = headers.nextElement();
		
			// all, except Content-Headers
			if (!Strings.toLowerCase(headerLine).startsWith("content-")) {
				out.write(headerLine.getBytes());
				out.write(newline);
			}
	}
    
    // A fresh random boundary is made for each signed message.
    String boundary = "--R2Mail2" + UUID.randomUUID().toString();
    out.write("Content-Type: multipart/signed;".getBytes());
	if (micalg != null) {
		out.write(newline);
		out.write(("  micalg=" + micalg + ";").getBytes());
	}
	out.write(newline);
	out.write("  protocol=\"application/pgp-signature\";".getBytes());
	out.write(newline);
	out.write(("  boundary=\"" + boundary + "\"").getBytes());
	out.write(newline);
	out.write(newline);
	out.write("--".getBytes());
	out.write(boundary.getBytes());
	out.write(newline);

    // sign writes the signed part's headers and body straight to out and returns the armored
    // signature bytes.
    byte[] signature = sign(out, msgtosign, pgpPrivKey, pgpPubKey);

    
    // END CONTENTPART, ADD SIGNATURE, END MAIL
	out.write(newline);
	out.write("--".getBytes());
	out.write(boundary.getBytes());
	out.write(newline);
	out.write("Content-Type: application/pgp-signature; name=\"signature.asc\"".getBytes());
	out.write(newline);
	out.write("Content-Description: PGP/MIME digital signature".getBytes());
	out.write(newline);
	out.write("Content-Disposition: attachment; filename=\"signature.asc\"".getBytes());
	out.write(newline);
	out.write(newline);
	out.write(signature);
	out.write(newline);
	out.write("--".getBytes());
	out.write(boundary.getBytes());
	out.write("--".getBytes());
	out.write(newline);
    out.flush();
	
	IDSaveMimeMessage result;
	// A temp-file result reads lazily from disk. An in-memory result parses the accumulated bytes,
	// and the cast holds because that branch created a ByteArrayOutputStream.
	if (useTmpFile){
		SharedFileInputStream in = new SharedFileInputStream(
				outputFile);
		result = new IDSaveMimeMessage(Session.getInstance(new Properties()),
				in);
	}
    else {
    	result = new IDSaveMimeMessage ( Session.getInstance(new Properties()), new ByteArrayInputStream(((ByteArrayOutputStream)out).toByteArray()));
    	out.close();
	}
	
    return result;

}

public static IDSaveMimeMessage signMime( MimeMessage msg,
        PGPPrivateKey pgpPrivKey,
        PGPPublicKey pgpPubKey)
throws MessagingException, IOException, SignatureException , PGPException
{
	return signMime(msg, pgpPrivKey, pgpPubKey, false);
}

public static IDSaveMimeMessage signMimeToFile( MimeMessage msg,
        PGPPrivateKey pgpPrivKey,
        PGPPublicKey pgpPubKey)
throws MessagingException, IOException, SignatureException , PGPException
{
	return signMime(msg, pgpPrivKey, pgpPubKey, true);
}

/**
 * Checks sig against inputText with the same canonicalization as signText. Lines end at CR, LF or
 * CRLF, trailing space, tab and line endings are dropped, and CRLF is hashed only between lines.
 * "a \r\nb\n" hashes as "a\r\nb".
 */
public static ValidationResult.PGPSignatureValidationResult verifyTextSignature(byte[] inputText, PGPPublicKey pgpKey, PGPSignature sig) throws IOException, PGPException, SignatureException  	    	
{
	
	ValidationResult.PGPSignatureValidationResult result = new ValidationResult.PGPSignatureValidationResult();
	// signerKey is set first, so the result names the key even when verification fails.
	result.signerKey = pgpKey;
    
    sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(new BouncyCastleProvider()), pgpKey);

    
    InputStream sigIn = new BufferedInputStream(new ByteArrayInputStream(inputText));

    ByteArrayOutputStream lineOut = new ByteArrayOutputStream();

    // Reads the first line. The return value is the first byte of the next line, or -1 at end of
    // input.
    int         lookAhead = readInputLine(lineOut, sigIn);
    
    byte[] newline = "\r\n".getBytes();
    
    processLine(sig, lineOut.toByteArray());
    
	// Every later line is preceded by a hashed CRLF, which matches the separator-only rule of
	// signText.
	if (lookAhead != -1){
		do {
            lookAhead = readInputLine(lineOut, lookAhead, sigIn);
	        sig.update(newline);
	        processLine(sig, lineOut.toByteArray());

		} while (lookAhead != -1);
	}
    
    sigIn.close();

    result.signatureValid = sig.verify();

    log.d("signature valid: " + result.signatureValid);
    
    return result;
}

/**
 * Same canonical check as verifyTextSignature, but reads the signed text from a stream and closes
 * it.
 */
public static ValidationResult.PGPSignatureValidationResult verifySignature(InputStream sigIn, PGPPublicKey pgpKey, PGPSignature sig) throws IOException, MessagingException, PGPException, SignatureException  	    	
{
	
	ValidationResult.PGPSignatureValidationResult result = new ValidationResult.PGPSignatureValidationResult();
	result.signerKey = pgpKey;
    
    sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(new BouncyCastleProvider()), pgpKey);
    
    ByteArrayOutputStream lineOut = new ByteArrayOutputStream();

    int         lookAhead = readInputLine(lineOut, sigIn);
    
    byte[] newline = "\r\n".getBytes();
    
    processLine(sig, lineOut.toByteArray());
    
	if (lookAhead != -1){
		do {
            lookAhead = readInputLine(lineOut, lookAhead, sigIn);
	        sig.update(newline);
	        processLine(sig, lineOut.toByteArray());

		} while (lookAhead != -1);
	}
    
    sigIn.close();


    result.signatureValid = sig.verify();        

    log.d("signature valid: " + result);

    
    return result;    
}

/**
 * Rebuilds the signed part as its raw header lines, a blank line and its raw body. Each line is
 * hashed without trailing whitespace and then followed by CRLF, mirroring sign, where every line
 * including the last ends with CRLF.
 */
public static ValidationResult.PGPSignatureValidationResult verifyMimeSignature(BodyPart part, PGPPublicKey pgpKey, PGPSignature sig) throws IOException, MessagingException, PGPException, SignatureException  	    	
{
	
	ValidationResult.PGPSignatureValidationResult result = new ValidationResult.PGPSignatureValidationResult();
	result.signerKey = pgpKey;
   			
    sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(new BouncyCastleProvider()), pgpKey);

    byte[] newline = "\r\n".getBytes();

	ByteArrayOutputStream temp = new ByteArrayOutputStream();

    // generate new stream containing header + newline + content
	ByteArrayOutputStream headerstream = new ByteArrayOutputStream();

	// copy headerlines of the part
	@SuppressWarnings("unchecked")
	Enumeration<String> headers = ((MimeBodyPart)part).getAllHeaderLines();

	// Raw header lines are used here, while sign rebuilt headers as "Name: value", so both sides
	// must produce the same text for a match.
	while (headers.hasMoreElements()) {
			String headerLine = headers.nextElement();
			headerstream.write(headerLine.getBytes());
			headerstream.write(newline);
	}
	headerstream.write(newline);

    
    // getRawInputStream gives the body still transfer-encoded, which matches what sign hashed
    // after MimeUtility.encode.
    InputStream sigIn =new SequenceInputStream (new ByteArrayInputStream(headerstream.toByteArray()),((MimeBodyPart)part).getRawInputStream());
	// readLine drops the line terminators, so CR, LF and CRLF all end up hashed as one CRLF.
	BufferedReader reader = new BufferedReader(new InputStreamReader(sigIn));

 	while (true){
 		String line = reader.readLine();
 	    if (line == null) break;
 	    else {
		    processLine(sig,line.getBytes());
		    temp.write(line.getBytes());
		    sig.update(newline);
		    temp.write(newline);
 	    }
     }

    sigIn.close();

    result.signatureValid = sig.verify();        

    
    return result;    
}


/**
 * Reads bytes up to and including the first CR or LF into bOut, and readPassedEOL adds the LF of a
 * CRLF. It returns the first byte of the next line, or -1. Empty input leaves bOut empty and
 * returns -1.
 */
private static int readInputLine(ByteArrayOutputStream bOut, InputStream fIn) throws IOException {
	
	bOut.reset();
	int ch, lookAhead = -1;
	
    do {
        ch = fIn.read();
        if (ch < 0) break;
		bOut.write(ch);
	} while (ch != '\r' && ch != '\n');

    if  (ch >= 0) lookAhead = readPassedEOL(bOut, ch, fIn);
	return lookAhead;
}



/**
 * Variant that starts from a byte already read. That byte is written first, because the previous
 * call consumed it as its lookahead.
 */
private static int readInputLine(ByteArrayOutputStream bOut, int lookAhead, InputStream fIn)
	throws IOException {
	bOut.reset();

	int ch = lookAhead;

	do {
	    bOut.write(ch);
	    if (ch == '\r' || ch == '\n'){
	    	lookAhead = readPassedEOL(bOut, ch, fIn);
	        break;
	    }
		ch = fIn.read();
	} while (ch >= 0);

	// When the stream ends before any line ending, there is no next line, so -1 is returned.
	if (ch < 0) lookAhead = -1;
	
	return lookAhead;
}

/**
 * After a CR followed by LF, the LF joins the line and one more byte is read. For "x\r\ny" it
 * returns 'y'. A lone CR or LF returns the following byte unchanged.
 */
private static int readPassedEOL(ByteArrayOutputStream bOut, int lastCh, InputStream fIn) throws IOException {
	int lookAhead = fIn.read();

	if (lastCh == '\r' && lookAhead == '\n')
	{
		bOut.write(lookAhead);
		lookAhead = fIn.read();
	}

	return lookAhead;
}

/**
 * Hashes the line without trailing whitespace. A line that is empty or all whitespace adds nothing
 * to the hash.
 */
private static void processLine(
    PGPSignature        sig,
    byte[]              line)
    throws SignatureException, IOException 
{       
  int length = getLengthWithoutWhiteSpace(line);
  if (length > 0)
  {
      sig.update(line, 0, length);
  }
}

/**
 * Removes trailing characters that Character.isWhitespace accepts, then writes the UTF-8 bytes to
 * the output when one is given and hashes the same bytes. A null line does nothing.
 */
private static void processLine(String pLine, OutputStream pArmoredOutput, PGPSignatureGenerator pSignatureGenerator) throws IOException, SignatureException {
    if (pLine == null)
        return;
    // trailing whitespace needs to be removed
    char[] chars = pLine.toCharArray();
    int len = chars.length;
    while (len > 0) {
    	if (!Character.isWhitespace(chars[len - 1]))
    		break;
    	len--;
    }

	byte[] data = pLine.substring(0, len).getBytes("UTF-8");

	if (pArmoredOutput != null)
	   pArmoredOutput.write(data);
	pSignatureGenerator.update(data);
}


/**
 * Returns the index just past the last byte that is not whitespace. For "ab \r\n", end moves from
 * 4 down to 1, at 'b', and the result is 2.
 */
private static int getLengthWithoutWhiteSpace(
		byte[]	line) {
	int end = line.length - 1;

	while (end >= 0 && isWhiteSpace(line[end]))
	{
	    end--;
	}

	return end + 1;
}

private static boolean isWhiteSpace(
		byte	b) {
	// Only CR, LF, tab and space count as whitespace for the byte-based verification path.
	return isLineEnding(b) || b == '\t' || b == ' ';
}

private static boolean isLineEnding(
		byte	b) {
	return b == '\r' || b == '\n';
}

/**
 * Copies until read returns a value of zero or below, then closes both streams. The encrypt and
 * decrypt paths rely on this close to finish their literal output. A null input raises an
 * IOException.
 */
private static void pipeFileContents(InputStream in, OutputStream pOut, int bufSize) throws IOException {
	if (in == null) throw new IOException("InputStream is NULL");

	byte[] buf = new byte[bufSize];
	int len;

	while ((len = in.read(buf)) > 0) {
		pOut.write(buf, 0, len);
	}
	pOut.close();
	in.close();
}

/**
 * Searches for "Charset:" first, then "charset=", then "charset", and takes the text from the
 * marker to the next platform line separator. Returns null when no marker is found. With a "\n"
 * separator, "Charset: UTF-8\n" gives "UTF-8".
 */
public static String getCharset(String text){
	String charset = null;
	
	// find charset
	if (text.contains("Charset:"))
		charset = text.substring(text.indexOf("Charset: ") + 9, text.indexOf(System.getProperty("line.separator"), text.indexOf("Charset: ")));
	else if (text.indexOf("charset=") !=-1)
		charset = text.substring(text.indexOf("charset=")  + 8, text.indexOf(System.getProperty("line.separator"), text.indexOf("charset=")));
	else if (text.contains("charset"))
		charset = text.substring(text.indexOf("charset%3D")  + 10, text.indexOf(System.getProperty("line.separator"), text.indexOf("charset%3D")));
	

	// Removes any line breaks, quotes and surrounding spaces left in the extracted value.
	if (charset != null){
		charset = charset.replaceAll("\r\n", "");
		charset = charset.replaceAll("\n", "");
		charset = charset.replaceAll(System.getProperty("line.separator"), "");
		charset = charset.replaceAll("\r", "");
		charset = charset.replaceAll("\"", "");
		charset = charset.trim();
	}

	return charset;
}


}
