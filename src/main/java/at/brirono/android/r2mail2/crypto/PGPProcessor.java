package at.brirono.android.r2mail2.crypto;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.ValidationResult.PGPDecryptionResult;
import at.brirono.android.r2mail2.crypto.ValidationResult.PGPSignatureValidationResult;
import at.brirono.javamailext.IDSaveMimeMessage;
import at.brirono.javamailext.MultipartDataHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.ECDHPublicBCPGKey;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.mail.smime.util.SharedFileInputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.PBEDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.PublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcePBEDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

public class PGPProcessor implements Constants{
	
	/** Key id reported for password based (symmetric) encrypted data */
    public static final long PBE_KEYID = -123;

    /**
     * Standard 4 headers used in this class and supplementary classes
     */
    public static final String [] CONTENT_HEADERS = {"Content-Type", "Content-Description", "Content-Disposition", "Content-Transfer-Encoding"};
	
	/** logging engine */
	private static final FileLogger log = FileLogger.getInstance();
	
	public static List<Long> getEncKeyIds(String message) throws IOException{
		// Get the Encrypted data
		return getEncKeyIds(new ByteArrayInputStream(message.getBytes()));
	}
	
	/**
	 * Only a two-part PGP/MIME structure is inspected, and the second part is read as the
	 * ciphertext. Any other part count gives an empty list.
	 */
	public static List<Long> getEncKeyIds(javax.mail.Multipart encrypted) throws IOException, MessagingException{
		List<Long> result = new ArrayList<Long>();
		if (encrypted.getCount()==2)
			result = getEncKeyIds(encrypted.getBodyPart(1).getInputStream());

		return result;
	}
	/**
	 * Returns the recipient key ids in packet order. Password-encrypted entries are reported as
	 * PBE_KEYID. Input with no encrypted data list gives an empty list, and any other packet type
	 * throws IOException.
	 */
	public static List<Long> getEncKeyIds(InputStream in) throws IOException {
		List<Long> result = new ArrayList<Long>();
		PGPEncryptedDataList enc = null;
		Object o;
		
		// Get the Encrypted data
		PGPObjectFactory pgpFactory = new PGPObjectFactory(org.bouncycastle.openpgp.PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator());
		// the first object might be a PGP marker packet
		o = pgpFactory.nextObject();
	    if (o instanceof PGPEncryptedDataList) 
	        enc = (PGPEncryptedDataList) o;
	    else 
	        enc = (PGPEncryptedDataList) pgpFactory.nextObject();
		if (enc != null) {
			// iterate over all keys encrypted for this message
			Iterator<PGPEncryptedData> pbeIt = enc.getEncryptedDataObjects();
		    while (pbeIt.hasNext()) {
		        o = pbeIt.next();
		
		        if (o instanceof PGPPublicKeyEncryptedData) 
		        	result.add(((PGPPublicKeyEncryptedData)o).getKeyID());
		        else if (o instanceof PGPPBEEncryptedData)
		        	result.add(PBE_KEYID);
		        else
		        	throw new IOException("Unkown PGP object "+o.getClass().getName());
			}
		}
		
		return result;
	}


	/**
	 * Get the unique IDs of the signer's keys. 
	 * ClearSign means the message is not encrypted
	 * but only authenticated.
	 * @param message clear signed message
	 * @return key ids of all signatures found
	 * @throws IOException
	 */
	public static List<Long> getSigKeyIds(String message) throws IOException {
		return getSigKeyIds(new ByteArrayInputStream(message.getBytes()),true);
	}
	public static List<Long> getSigKeyIds(javax.mail.Multipart signed) throws IOException, MessagingException{
		List<Long> result = new ArrayList<Long>();
		if (signed.getCount()==2)
			result = getSigKeyIds(signed.getBodyPart(1).getInputStream(),false);

		return result;
	}
	/**
	 * With clearsigned set, the armored cleartext is consumed first so that the factory starts at
	 * the signature block. A first object that is not a signature list gives an empty list.
	 */
	public static List<Long> getSigKeyIds(InputStream in, boolean clearsigned) throws IOException {
		List<Long> result = new ArrayList<Long>();
		Object msg;
		
		// the object that is used to read the mail.
		ArmoredInputStream armoruedMSGStream = new ArmoredInputStream(in);
	    
		// skip the part in front of the signature. This part is not signed.
		// do not skip this part for mime-muiltiparts messages. That's already done before
	    int ch;
		// The read stops at end of input, or at the first byte after the cleartext section ends.
		if(clearsigned){
		    do{
		    	ch = armoruedMSGStream.read();
		    }while(ch >= 0 && armoruedMSGStream.isClearText());
		}

	    // read all stuff in armor-block
	    PGPObjectFactory pgpFactory = new PGPObjectFactory(armoruedMSGStream, new BcKeyFingerprintCalculator());
	    msg = pgpFactory.nextObject();
	    
		// signature resp. the list of signatures
        PGPSignatureList signatureList = null;
        if(msg instanceof PGPSignatureList){
	    	signatureList = (PGPSignatureList)msg;
        }

        // add a list of signing keys
        if(signatureList != null){
	        for(int i=0;i<signatureList.size();i++){
	        	result.add(signatureList.get(i).getKeyID());
	        }
        }
        
        return result;
	}

	/**
	 * 
	 * @param filenameEncrypted file to write the armored cipher text to
	 * @param filenamePlain single file to encrypt
	 * @param key public keys of the recipients
	 * @throws IOException
	 * @throws PGPException
	 */
	public static void encryptFile(String filenameEncrypted, String filenamePlain, PGPPublicKey key[])
		throws IOException, PGPException {
		
		// Streams
		OutputStream out = new BufferedOutputStream(new FileOutputStream(filenameEncrypted));
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(filenamePlain));
		
		File fileplain = new File(filenamePlain);
		encrypt(out, in, key, fileplain.getName(), new Date(fileplain.lastModified()));
		
		out.close();
		
	}

	/**
	 * @param text should be the cleartext-message (or an inital part of it, e.g. enough to get the headers)
	 * @return charset used in the message, null if we could not get the charset
	 */
	public static String getCharset(String text){
		String result = null;
		int start = -1;
		int end = -1;

		if(text.contains("Charset:")){
			// For example, "Charset: UTF-8\n" gives start at the offset after the 9 characters of
			// "Charset: ", so the result is "UTF-8".
			start = text.indexOf("Charset: ") + 9;
			end = text.indexOf(System.getProperty("line.separator"),text.indexOf("Charset: "));
			result = text.substring(start, end);
		}else if(text.indexOf("charset=") != -1){
			start = text.indexOf("charset=") + 8;
			end = text.indexOf(System.getProperty("line.separator"),text.indexOf("charset="));
			result = text.substring(start, end);
		}else if(text.contains("charset")){
			// URL encoded charset parameter
			start = text.indexOf("charset%3D") + 10;
			end = text.indexOf(System.getProperty("line.separator"),text.indexOf("charset%3D"));
			result = text.substring(start, end);
		}
		
		if(result != null)
			result = result.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll(System.getProperty("line.separator"), "").replaceAll("\r", "").replaceAll("\"", "").trim();
		
		return result;
	}
	
	/**
	 * 
	 * @param plain cleartext (message to encrypt)
	 * @param key of the recipients
	 * @return ciphertext
	 * @throws IOException
	 * @throws PGPException
	 */
	public static String encryptText(String plain, PGPPublicKey key[]) throws IOException, PGPException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        encrypt(out, new ByteArrayInputStream(plain.getBytes(StandardCharsets.UTF_8)), key, null, new Date());
       // the armored result is returned as UTF-8 string
       return out.toString("UTF-8");
	} 
		
	/**
	 * A MessagingException is impossible here because no MimeBodyPart is passed.
	 */
	public static void encrypt(OutputStream out, InputStream in, PGPPublicKey key[], String filename, Date lastModified) throws IOException, PGPException{
		try{
			encrypt(out, in, null, key, filename, lastModified);
		}catch (MessagingException e){
			// it should never happen that we have a part here
		}
	}
	public static void encrypt(OutputStream out, MimeBodyPart part, PGPPublicKey key[], String filename, Date lastModified) throws IOException, PGPException, MessagingException{
		encrypt(out, null, part, key, filename, lastModified);
	}
	/**
	 * Exactly one of in and part is used; in wins if both are given. The order of layers is armor,
	 * then encryption with an integrity packet, then ZIP compression, then a binary literal
	 * packet. Closing must happen from the inside out, or the trailing packets are lost.
	 */
	public static void encrypt(OutputStream out, InputStream in, MimeBodyPart part, PGPPublicKey key[], String filename, Date lastModified) throws IOException, PGPException, MessagingException {
		if(key == null || key.length == 0)
			throw new IOException("No key to encrypt for!");
		
		// remove clones
		key = removeDuplicateKeys(key);
		
		// Algorithm
		int algo;
		// Any unrecognized ENC_ALG value falls back to AES-256.
		if (R2Mail2.ENC_ALG.equals("DES_EDE3_CBC")){
			algo = PGPEncryptedData.TRIPLE_DES;
		}else if (R2Mail2.ENC_ALG.equals("AES128_CBC")){
			algo = PGPEncryptedData.AES_128;	
		}else{
			algo = PGPEncryptedData.AES_256;
		}
		
		// Streams
		ArmoredOutputStream armoredOutS = new ArmoredOutputStream(out);
		OutputStream encStream;
		
		PGPEncryptedDataGenerator encDataGen = new PGPEncryptedDataGenerator(
        		new JcePGPDataEncryptorBuilder(algo)
                	.setWithIntegrityPacket(true)
                	.setSecureRandom(new SecureRandom())
                	.setProvider(new BouncyCastleProvider()) );
        
        // Adding a method for encrypting a session key for each recipient 
		for(PGPPublicKey k : key){
			if(k == null){
				throw new IOException("Error encrypting for public key NULL");
			}
			
			// ECDH keys on a curve with no named parameter spec are silently skipped. If every key
			// is skipped, open() receives no methods and fails.
			if(k.getAlgorithm() == PGPPublicKey.ECDH){
				ECDHPublicBCPGKey ecdhKey = (ECDHPublicBCPGKey)k.getPublicKeyPacket().getKey();
	        	ECNamedCurveParameterSpec namedCurve = null;
	        	String curveName = ECNamedCurveTable.getName(ecdhKey.getCurveOID());
	        	if(curveName != null){
	        		namedCurve = org.bouncycastle.jce.ECNamedCurveTable.getParameterSpec(curveName);
	        	}
	        	
	        	// skip ECDH keys whose curve has no known named parameter spec
	        	if(namedCurve == null){
	        		continue;
	        	}
			}
			
			encDataGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(k)
					.setProvider(new BouncyCastleProvider()) );
		}
		// The 64 KiB buffer produces partial-length packets, because the total size is not known
		// in advance.
		encStream = encDataGen.open(armoredOutS, new byte[65536]);

		PGPCompressedDataGenerator comdataGen = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
		OutputStream comStream;
		
		String filenameorig = "encrypted.asc";
		if (filename!=null){
			//attach real filename
			filenameorig = filename;
		}
        comStream = new PGPLiteralDataGenerator().open(comdataGen.open(encStream),
        		'b', // b = binary
        		filenameorig,
                lastModified,
                new byte [65536] // our buffer
                );
        
        // Encrypt
        // because the length of data is not known yet, we need to use an buffer
        if (in!=null){
        	// pipeFileContents closes both comStream and in, which ends the literal packet.
        	pipeFileContents(in, comStream, 65536);
        }else if (part!=null){
        	part.writeTo(comStream);
        	comStream.close();
        }
        
		// Finish encryption layer. Add integrity packet.
		comdataGen.close();
        encStream.close();
        armoredOutS.close();
		
	}

	/**
	 * @param message message to encrypt
	 * @param keys public keys of the recipients
	 * @param useTempFile assemble the encrypted payload in a temp file instead of memory
	 * @param memoryHole protect headers using memory hole
	 * @param helper memory hole helper, created if null and memory hole is used
	 * @return the PGP/MIME encrypted message
	 * @throws MessagingException 
	 * @throws IOException if no key is given or the temp file cannot be created
	 * @throws PGPException
	 */
	private static IDSaveMimeMessage encryptMime(MimeMessage message, PGPPublicKey[] keys, boolean useTempFile, boolean memoryHole, MemoryHoleHelper helper) 
			throws MessagingException, IOException, PGPException
	{
		// Both headers and body are moved into an inner part that is encrypted as one unit. The
		// outer message keeps only the non-content headers, or the memory hole outer headers.
		File tempfile = null;
		if(keys == null || keys.length == 0)
			throw new IOException("No key to encrypt for!");
		log.d("starting pgp mime encryption - use temp file: "+useTempFile);
		
		OutputStream out;
		if(useTempFile){
			tempfile = Util.getDownloadFile(R2Mail2.TEMP_DIR, UUID.randomUUID().toString());
			if(tempfile == null)
				throw new IOException("error generating temp file");
			out = new BufferedOutputStream(new FileOutputStream(tempfile));
		}else{
			out = new ByteArrayOutputStream();
		}
		
		// make sure message's internal id and content id are set properly
		message.saveChanges();

		Enumeration<String> encryptedHeaders;
		Enumeration<String> persistentHeaders;
		MimeBodyPart bp;

		if(memoryHole){
			log.d("using memory hole to protect headers");
			if(helper == null)
				helper = MemoryHoleHelper.getInstance(message,false);

			persistentHeaders = helper.getOuterHeaders();
			bp = helper.getMemoryHoleBodyPart();
		}else{
			// get list of all headers, but not content
			// headers that should be part of the multi part layer
			persistentHeaders = message.getNonMatchingHeaderLines(CONTENT_HEADERS);
			// headers that should be protected by encryption
			encryptedHeaders = message.getMatchingHeaderLines(CONTENT_HEADERS);

			// create body part corresponding to the mime headers
			bp = new MimeBodyPart();
			bp.setDataHandler(message.getDataHandler());
			while(encryptedHeaders.hasMoreElements())
				bp.addHeaderLine(encryptedHeaders.nextElement());
			// Clearing the helper means header replacement only happens in memory hole mode.
			helper = null;
		}

		// Encryption and write to stream 
		PGPProcessor.encrypt(out, bp, keys, null, new Date());
		// A file-backed stream is flushed but never closed here. The FileDataSource reads the file
		// afterwards.
		out.flush();

		// construct the final multipart layer
		MimeMultipart mp = new MimeMultipart("encrypted; protocol=\"application/pgp-encrypted\"");
		mp.setPreamble("This is an OpenPGP/MIME encrypted message (RFC 4880 and 3156)");
		
		// protocol version header part
		MimeBodyPart versionPart = new MimeBodyPart();
		versionPart.setDataHandler(new DataHandler(new ByteArrayDataSource("Version: 1\n".getBytes(), "application/pgp-encrypted")));
		versionPart.setHeader("Content-Type", "application/pgp-encrypted");	
		versionPart.setHeader("Content-Description", "PGP/MIME version identification");
		// The transfer encoding is left for JavaMail to choose when the message is written.
		versionPart.removeHeader("Content-Transfer-Encoding");

		// encrypted payload part
		MimeBodyPart dataPart = new MimeBodyPart();
		if(useTempFile){
			dataPart.setDataHandler(new DataHandler(new FileDataSource(tempfile)));
		}else{
			dataPart.setDataHandler(new DataHandler(new ByteArrayDataSource(((ByteArrayOutputStream)out).toByteArray(), "application/octet-stream; name=\"encrypted.asc\"")));
		}
		dataPart.setHeader("Content-Type", "application/octet-stream; name=\"encrypted.asc\"");
		dataPart.setHeader("Content-Description", "OpenPGP encrypted message");
		dataPart.setHeader("Content-Disposition", "inline; filename=\"encrypted.asc\"");
		dataPart.removeHeader("Content-Transfer-Encoding");

		mp.addBodyPart(versionPart);
		mp.addBodyPart(dataPart);
		log.d("finished pgp mime encryption");
		IDSaveMimeMessage result = new IDSaveMimeMessage(Session.getInstance(new Properties()));
		result.setDataHandler(new MultipartDataHandler(mp));
		// add the rest of the headers to the outer part
		while(persistentHeaders.hasMoreElements())
			result.addHeaderLine(persistentHeaders.nextElement());
		if(helper != null)
			helper.removeAndReplaceHeaders(result);
		// message fully assembled, generate the correct headers
		result.saveChanges();
		return result;
	}

	public static IDSaveMimeMessage encryptMime(MimeMessage message, PGPPublicKey[] keys, boolean memoryHole, boolean allowOverride)
			throws MessagingException, IOException, PGPException
	{
		// Memory hole is applied only when both flags are set.
		return encryptMime(message,keys,false,(memoryHole && allowOverride),null);
	}
	public static IDSaveMimeMessage encryptMimeToFile(MimeMessage message, PGPPublicKey[] keys, boolean memoryHole, boolean allowOverride)
			throws MessagingException, IOException, PGPException
	{
		return encryptMime(message,keys,true,(memoryHole && allowOverride),null);
	}

	/**
	 * 
	 * @param filenameDecrypted file to write the plain text to
	 * @param filenameEncrypted file to decrypt
	 * @param key private key to decrypt with
	 * @param retriever lookup for the signer's public key
	 * @param password password for symmetric encrypted data
	 * @param allowUnprotected accept data that is neither integrity protected nor signed
	 * @return the decryption result
	 * @throws IOException
	 * @throws PGPException
	 */
	public static PGPDecryptionResult decryptFile(String filenameDecrypted, String filenameEncrypted, PGPPrivateKey key, PGPKeyRetriever retriever,  String password, boolean allowUnprotected) 
	throws IOException, PGPException {
		// Streams
		OutputStream out = new BufferedOutputStream(new FileOutputStream(filenameDecrypted));
		
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(filenameEncrypted));
		PGPDecryptionResult result = decrypt(out, in, key, retriever, password, allowUnprotected);
		out.close();

		return result;
	}

	/**
	 * Decrypts the ASCII-Armered text, which can have different charsets.
	 * 
	 * @param ciphertext ASCII-Armered ciphertext
	 * @param key to decrypt (this is done by PGPLib)
	 * @param retriever lookup for the signer's public key
	 * @param password password for symmetric encrypted data
	 * @param charset charset of the ciphertext, detected if null
	 * @param allowUnprotected accept data that is neither integrity protected nor signed
	 * @return the decryption result
	 * @throws IOException
	 * @throws PGPException
	 */
	public static PGPDecryptionResult decryptText(String ciphertext, PGPPrivateKey key, PGPKeyRetriever retriever, String password, String charset, boolean allowUnprotected)
	throws IOException, PGPException {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        if(charset==null)
        	charset = getCharset(ciphertext);
        
        PGPDecryptionResult pgpresult;
        
        // now decrypt
        if(charset!=null)
        	pgpresult = decrypt(out, new ByteArrayInputStream(ciphertext.getBytes(charset)), key, retriever, password, allowUnprotected);
        else
        	pgpresult = decrypt(out, new ByteArrayInputStream(ciphertext.getBytes()), key, retriever, password, allowUnprotected);
       
        // now return the result as a string in the charset the message was in...
        if(charset!=null)
        	pgpresult.plainText = out.toString(charset);
        else
        	pgpresult.plainText = out.toString("UTF-8");
        
        return pgpresult;
	}

	/**
	 * Decrypts one OpenPGP message with either a password or the given private key, writes the
	 * literal data to out, and closes out. A password is preferred whenever a PBE packet exists.
	 * The integrity (MDC) check runs only after all data has been written, so out may already hold
	 * plaintext when a PGPException is thrown.
	 */
	public static PGPDecryptionResult decrypt(OutputStream out, InputStream in, PGPPrivateKey key, PGPKeyRetriever retriever, String password, boolean allowUnprotected) 
	throws IOException, PGPException {
		PGPPBEEncryptedData pbe = null;
		Object o;
		InputStream clear;
		PGPDecryptionResult result = new PGPDecryptionResult();
        PGPEncryptedDataList enc = null;
        
		// Data Stream
        PGPObjectFactory pgpFactory = new PGPObjectFactory(org.bouncycastle.openpgp.PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator());
        // the first object might be a PGP marker packet
        o = pgpFactory.nextObject();
        // A leading marker packet is skipped by reading one more object. A second non-list object
        // would make the cast throw ClassCastException.
        if (o instanceof PGPEncryptedDataList)
        	enc = (PGPEncryptedDataList) o;
        else 
        	enc = (PGPEncryptedDataList) pgpFactory.nextObject();
        if(enc == null){
        	// Here o is the object read first. If it was null, because the input was empty,
        	// building this message throws NullPointerException.
        	log.e("Cannot decrypt PGP message: cannot get pgp dataobject with class: " + o.getClass().getName());
        	result.errors.add("Cannot decrypt PGP message: cannot get pgp dataobject with class: " + o.getClass().getName());
        	return result;
        }
        // find the secret key
        PGPPublicKeyEncryptedData pbeSecKey = null;
		PGPPrivateKey privKey = null;

    	Iterator<PGPEncryptedData> encdata = enc.getEncryptedDataObjects();
    	
    	while(encdata.hasNext()){
    		o = encdata.next();
    		if(o instanceof PGPPublicKeyEncryptedData){
    			PGPPublicKeyEncryptedData tmp = (PGPPublicKeyEncryptedData)o;
    			// The key is chosen only by key id. When several recipient entries carry the same
    			// id, the last one wins. Every recipient id is still recorded in encKeyIds.
    			if (tmp.getKeyID() == key.getKeyID()){
    				pbeSecKey = tmp;
    				privKey = key;
    			}
    			result.encKeyIds.add(tmp.getKeyID());
    		}else if(o instanceof PGPPBEEncryptedData){
				pbe = (PGPPBEEncryptedData)o;
				result.encKeyIds.add(PBE_KEYID);
			}
    	}
   
        // Decryption
        boolean integrityProtectionEnabled = true;
    	if (pbe != null && password != null ){
			// symmetrical
    		PBEDataDecryptorFactory decryptorFactory = new JcePBEDataDecryptorFactoryBuilder(
                    new BcPGPDigestCalculatorProvider())
                    .setProvider(new BouncyCastleProvider())
                    .build(password.toCharArray());
			clear = pbe.getDataStream(decryptorFactory);
			integrityProtectionEnabled = pbe.isIntegrityProtected();
    	}else if(pbeSecKey != null && privKey != null){
			// asymmetrical
    		PublicKeyDataDecryptorFactory decryptorFactory = 
    	               new JcePublicKeyDataDecryptorFactoryBuilder()
    	                   .setProvider(new BouncyCastleProvider())
    	                   .build(privKey);
            clear = pbeSecKey.getDataStream(decryptorFactory);
            result.algorithm = pbeSecKey.getSymmetricAlgorithm(decryptorFactory);
			integrityProtectionEnabled = pbeSecKey.isIntegrityProtected();
    	}else{
			// This is thrown when no password matches a PBE packet and the private key id is not
			// among the recipients. The caller must handle an unchecked exception here.
			throw new IllegalArgumentException("secret key for message not found.");			
		}
	
		if(clear == null){
			throw new IOException("cannot get cleartext");
		}
		
		// got cleartext, let's verify the signature
		result.isdecrypted = true;
	    
		PGPOnePassSignatureList    ops;
		PGPLiteralData             c;
		
	    pgpFactory = new PGPObjectFactory(clear, new BcKeyFingerprintCalculator());

	    // skip a compressed layer (if any)
	    
	    o = pgpFactory.nextObject();
	    if (o instanceof PGPCompressedData) {
		    	PGPCompressedData      cData = (PGPCompressedData)o;
		    	InputStream            compressedStream = new BufferedInputStream(cData.getDataStream());
		    	pgpFactory = new PGPObjectFactory(compressedStream, new BcKeyFingerprintCalculator());
		    	o = pgpFactory.nextObject();
	    }
	    // A signature list placed before the literal data is skipped without being verified.
	    if (o instanceof PGPSignatureList)
	    	o = pgpFactory.nextObject();

		// now we are down to the literal data. maybe with a signature
	    if (o instanceof PGPLiteralData) {
	    	// no signatures to check. hopefully the encryption layer is enough...
	    	
	    	// if the data is neither integrity protected nor signed we cancel
	    	if(!allowUnprotected && !integrityProtectionEnabled){
	    		throw new PGPException("Error decrypting data! Data is neither integrity protected nor signed!");
	    	}
	        c = (PGPLiteralData) o;
	        InputStream unc = c.getInputStream();
			pipeFileContents(unc, out, 65536);
		}else if (o instanceof PGPOnePassSignatureList) {
			// check for signatures...
        	result.signaturValidationResult = new PGPSignatureValidationResult();
		    PGPPublicKey sigKey = null;
		    PGPOnePassSignature ops1 = null;
			ops = (PGPOnePassSignatureList) o;
			PGPOnePassSignature onePassSignature = null;
			c = (PGPLiteralData) pgpFactory.nextObject();
	        InputStream unc = c.getInputStream();
	    	
			// Only the first one-pass signature whose key the retriever knows is checked.
			for(int i=0;i<ops.size();i++){
				ops1 = ops.get(i);
				if(ops1 != null && retriever != null)
					sigKey = retriever.getPGPPublicKey(ops1.getKeyID());
				if(sigKey != null){
					onePassSignature = ops1;
					break;
				}
			}
			
				
			if (sigKey!=null && onePassSignature != null){
				result.signaturValidationResult.signerKey = new FullPGPKey(sigKey);
	    		result.signaturValidationResult.hashAlgorithm = onePassSignature.getHashAlgorithm();

				// now copy the data read to write
			    byte[] buf = new byte[65536];
			    int len;
			    
			    onePassSignature.init(
			            new JcaPGPContentVerifierBuilderProvider().setProvider(new BouncyCastleProvider()),
			            sigKey);
			    
				while ((len = unc.read(buf)) != -1) { 
					out.write(buf, 0, len);
					onePassSignature.update(buf, 0, len);
				}
				out.flush();
				
			    PGPSignatureList p3 = (PGPSignatureList) pgpFactory.nextObject();
				// Verification uses the first trailing signature, even if it does not belong to
				// the chosen one-pass signature.
				PGPSignature sig = p3.get(0);
				result.signaturValidationResult.signatureValid = onePassSignature.verify(sig);
				if(!result.signaturValidationResult.signatureValid && !allowUnprotected && !integrityProtectionEnabled){
					throw new PGPException("Error decrypting data! Data is neither integrity protected nor signed!");
				}
			}else {
				// Unless the data is neither integrity protected nor allowed unprotected, the
				// plaintext is still written when no signer key is found, and the result is
				// flagged nokeyfound.
				if(!allowUnprotected && !integrityProtectionEnabled){
					throw new PGPException("Error decrypting data! Data is neither integrity protected nor signed!");
				}
				pipeFileContents(unc, out, 65536);
				result.signaturValidationResult.nokeyfound = true;
			}

	    }else{
			throw new PGPException("message is not a simple encrypted file - type unknown.");
	    }
	    
	    // do integrity check at the end and raise error if incorrect.
	    if(integrityProtectionEnabled){
	    	if(pbe != null && !pbe.verify()){
		    	throw new PGPException("Error decrypting data integrity protection failed!");
	    	}else if(pbeSecKey != null && !pbeSecKey.verify()){
		    	throw new PGPException("Error decrypting data integrity protection failed!");
	    	}
	    }

		return result;
	}

	/**
	 * Treats the second part of a two-part multipart as ciphertext and parses the decrypted bytes
	 * as a MIME message. A non-multipart message gives isdecrypted false. Other part counts return
	 * an empty result that also has isdecrypted false.
	 */
	private static PGPDecryptionResult decryptMime(
			MimeMessage message, 
			PGPPrivateKey key,
			PGPKeyRetriever retriever,
			String password, 
			boolean useTempFile,
			boolean allowUnprotected
	) throws IOException, MessagingException, PGPException{
		// get message from part
		PGPDecryptionResult result = new PGPDecryptionResult();

		Object content = message.getContent();
		if(!(content instanceof javax.mail.Multipart)){
			// message is not PGP/MIME
			result.isdecrypted = false;
		}else{
			Multipart encrypted = (Multipart) content;
			if (encrypted.getCount()==2){
				Enumeration<String> lostspamheaders;
				
				lostspamheaders = message.getNonMatchingHeaderLines(PGPProcessor.CONTENT_HEADERS);

				InputStream in = encrypted.getBodyPart(1).getInputStream();
				OutputStream out;
				MimeMessage plainMessage;

				File tempfile = null;
				if(useTempFile){
					tempfile = Util.getDownloadFile(R2Mail2.TEMP_DIR, UUID.randomUUID().toString());
					if(tempfile == null)
						throw new IOException("error generating temp file");
					out = new BufferedOutputStream(new FileOutputStream(tempfile));
				}else{
					out = new ByteArrayOutputStream();
				}
				result = decrypt(out, in, key, retriever, password, allowUnprotected);
				// This is only reached if decrypt did not throw. decrypt has already closed out,
				// so the close that follows is a second close.
				result.isdecrypted = true;

				out.close();

				InputStream inm;
				if(useTempFile)
					inm = new SharedFileInputStream(tempfile);
				else
					inm =  new ByteArrayInputStream(((ByteArrayOutputStream)out).toByteArray());
				
				plainMessage = new MimeMessage(Session.getInstance(new Properties()),inm);
				// fill in the memory hole helper
				result.memoryHoleHeaders = new MemoryHoleHeaders(
					plainMessage,
					MemoryHoleHeaders.PRIORITY_ENCRYPTED_ONLY,
					false
				);
				// replace the non content headers of the decrypted message with the outer ones,
				// so headers present in both are not doubled
				Enumeration<Header> plainheads =  plainMessage.getNonMatchingHeaders(PGPProcessor.CONTENT_HEADERS);
				// Removal works by header name, so repeated inner headers go all at once before
				// the outer lines are added.
				while(plainheads.hasMoreElements()){
					plainMessage.removeHeader(plainheads.nextElement().getName());
				}
				while(lostspamheaders.hasMoreElements()){
					plainMessage.addHeaderLine(lostspamheaders.nextElement());
				}
				plainMessage.saveChanges();
				result.decryptedMessage = plainMessage;
			}
		}
		
		return result;
	}
	
	public static PGPDecryptionResult decryptMimeToFile(
			MimeMessage message, 
			PGPPrivateKey key,
			PGPKeyRetriever retriever,
			String password, 
			boolean allowUnprotected
	) throws IOException, MessagingException, PGPException{
		return decryptMime(
				message, 
				key,
				retriever,
				password, 
				true,
				allowUnprotected);
	}

	public static PGPDecryptionResult decryptMime(
			MimeMessage message, 
			PGPPrivateKey key,
			PGPKeyRetriever retriever,
			String password, 
			boolean allowUnprotected
	) throws IOException, MessagingException, PGPException{
		return decryptMime(
				message, 
				key,
				retriever,
				password, 
				false,
				allowUnprotected);
	}
	
	/**
	 * 
	 * @param output
	 * @param input the file to be signed
	 * @param signKey
	 * @param pgpPublicKey
	 * @throws PGPException
	 * @throws IOException
	 */
	public static void signFile(String output, String input, PGPPrivateKey signKey, PGPPublicKey pgpPublicKey) 
			throws PGPException, IOException{

		//set the algorithm
		int hashAlgorithm = 0;
		// Only the hash part of DIGEST is used. The key's own algorithm decides the signature
		// type, and unknown values fall back to SHA-1.
		if (R2Mail2.DIGEST.equals("RIPEMD160withRSA"))
			hashAlgorithm = HashAlgorithmTags.RIPEMD160;
		else if (R2Mail2.DIGEST.equals("SHA256withRSA"))
			hashAlgorithm = HashAlgorithmTags.SHA256;
		else if (R2Mail2.DIGEST.equals("SHA512withRSA"))
			hashAlgorithm = HashAlgorithmTags.SHA512;
		else //SHA1
			hashAlgorithm = HashAlgorithmTags.SHA1;
		
		ArmoredOutputStream armoredOutS = new ArmoredOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
		
		PGPSignatureGenerator sigGen =
            new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(pgpPublicKey.getAlgorithm(), hashAlgorithm).setProvider(new BouncyCastleProvider()));
		PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();

		sigGen.init(PGPSignature.BINARY_DOCUMENT, signKey);

		Iterator<String> it = pgpPublicKey.getUserIDs();
		if (it.hasNext())
        {
            // Only the first user id is added, as a non-critical hashed subpacket.
            spGen.setSignerUserID(false, (String)it.next());
            sigGen.setHashedSubpackets(spGen.generate());
        }

		PGPCompressedDataGenerator comdataGen = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZLIB);
		BCPGOutputStream bOut = new BCPGOutputStream(comdataGen.open(armoredOutS));
		sigGen.generateOnePassVersion(false).encode(bOut);
        
        PGPLiteralDataGenerator lGen = new PGPLiteralDataGenerator();

        File fileplain = new File(input);
        OutputStream lOut = lGen.open(
        		bOut, 
                PGPLiteralData.BINARY,
                fileplain);

        FileInputStream fIn = new FileInputStream(fileplain);
        int ch;
        // The file is read one byte at a time. The same byte goes to the literal stream and to the
        // signer, so both see identical data.
        while ((ch = fIn.read()) >= 0)
        {
            lOut.write(ch);
            sigGen.update((byte)ch);
        }
        
        lGen.close();
        
        sigGen.generate().encode(bOut);
        
        comdataGen.close();
		armoredOutS.close();
		
	} 

	public static String signAndEncryptText(String plainText, PGPPrivateKey signKey, PGPPublicKey signingKey, PGPPublicKey[] encKey)
			throws IOException, PGPException {
		String result = "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		signAndEncryptText(
			out, 
			new BufferedInputStream(new ByteArrayInputStream(plainText.getBytes(StandardCharsets.UTF_8))), 
			signKey, 
			signingKey, 
			encKey, 
			null,
			new Date()
		);
        
		result = out.toString("UTF-8");

		return result;
	}
		
	/**
	 * Uses the same layering as encrypt, with one-pass signature, literal data and trailing
	 * signature inside the compression layer. Each layer is closed from the inside out. in is
	 * closed at the end, but out is only closed through the armor stream.
	 */
	public static void signAndEncryptText(OutputStream out, BufferedInputStream in, PGPPrivateKey signKey, PGPPublicKey signingKey, PGPPublicKey[] encKey, String filename, Date lastModified) 
			throws IOException, PGPException {

		//set the algorithm
		int hashAlgorithm = 0;
		if (R2Mail2.DIGEST.equals("RIPEMD160withRSA"))
			hashAlgorithm = HashAlgorithmTags.RIPEMD160;
		else if (R2Mail2.DIGEST.equals("SHA256withRSA"))
			hashAlgorithm = HashAlgorithmTags.SHA256;
		else if (R2Mail2.DIGEST.equals("SHA512withRSA"))
			hashAlgorithm = HashAlgorithmTags.SHA512;
		else //SHA1
			hashAlgorithm = HashAlgorithmTags.SHA1;
			
			// Algorithm
			int algo;
			if (R2Mail2.ENC_ALG.equals("DES_EDE3_CBC")){
				algo = PGPEncryptedData.TRIPLE_DES;
			}else if (R2Mail2.ENC_ALG.equals("AES128_CBC")){
				algo = PGPEncryptedData.AES_128;	
			}else{
				algo = PGPEncryptedData.AES_256;
			}
			
		// Encryption layer 
	    ArmoredOutputStream armoredOutS = new ArmoredOutputStream(out);
        PGPEncryptedDataGenerator encDataGen = new PGPEncryptedDataGenerator(
        		new JcePGPDataEncryptorBuilder(algo)
        		.setWithIntegrityPacket(true)
        		.setSecureRandom(new SecureRandom())
        				.setProvider(new BouncyCastleProvider()) );
		
		// remove clones
		encKey = removeDuplicateKeys(encKey);
		
		// Unlike encrypt, null keys and ECDH curves are not checked here.
		for(PGPPublicKey k : encKey)
			encDataGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(k)
			.setProvider(new BouncyCastleProvider()) );
        		
		OutputStream encOut = encDataGen.open(armoredOutS, new byte[65536]);
        
		// Compression layer
		PGPCompressedDataGenerator comdataGen = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
		OutputStream comOut = comdataGen.open(encOut);

		// Signature layer
        PGPSignatureGenerator sigGen =
                new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(signingKey.getAlgorithm(), hashAlgorithm).setProvider(new BouncyCastleProvider()));
		PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
		sigGen.init(PGPSignature.BINARY_DOCUMENT, signKey);

		Iterator<String> it = signingKey.getUserIDs();
		if (it.hasNext())
        {
			spGen.setSignerUserID(false, (String)it.next());
			sigGen.setHashedSubpackets(spGen.generate());
        }
		sigGen.generateOnePassVersion(false).encode(comOut);
		
		String filenameorig = "encrypted.asc";
		if (filename!=null){
			//attach real filename
			filenameorig = filename;
		}
        PGPLiteralDataGenerator lGen = new PGPLiteralDataGenerator();
        OutputStream literalOut = lGen.open(comOut, 
        		PGPLiteralData.BINARY,
        		filenameorig,
                lastModified,
                new byte [65536] // our buffer
                );
		
		// Encrypt, sign and compress
        byte[] buffer = new byte[65536];
        int read;
        while((read = in.read(buffer)) != -1) {
                literalOut.write(buffer, 0, read);
            	sigGen.update(buffer, 0, read);
                literalOut.flush();
        }
        
		// Finish literal data layer
        literalOut.close();
        lGen.close();
        
        // Finish signature layer
        sigGen.generate().encode(comOut);
        
        // Finish compression layer
        comOut.close();
		comdataGen.close();
        
        // Finish encryption layer. Add integrity packet.
        encOut.close();
		encDataGen.close();
		armoredOutS.close();
		
		in.close();
	}
	
	public static String signText(String plainText, PGPPrivateKey signKey, PGPPublicKey signingKey) throws IOException, PGPException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		signText(out, new BufferedInputStream(new ByteArrayInputStream(plainText.getBytes(StandardCharsets.UTF_8))), signKey, signingKey); 
		return out.toString("UTF-8");
	}
	private static void signText(OutputStream out, InputStream in, PGPPrivateKey signKey, PGPPublicKey signingKey) throws PGPException, IOException {
		// cleartext signature needs of course no encryption/integrity layer
		// since the message is already in clear
        
        //set the algorithm
        int hashAlgorithm = 0;
        if (R2Mail2.DIGEST.equals("RIPEMD160withRSA"))
                hashAlgorithm = HashAlgorithmTags.RIPEMD160;
        else if (R2Mail2.DIGEST.equals("SHA256withRSA"))
                hashAlgorithm = HashAlgorithmTags.SHA256;
        else if (R2Mail2.DIGEST.equals("SHA512withRSA"))
                hashAlgorithm = HashAlgorithmTags.SHA512;
        else //SHA1
                hashAlgorithm = HashAlgorithmTags.SHA1;

		PGPSignatureGenerator sigGen =
             new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(signingKey.getAlgorithm(), hashAlgorithm).setProvider(new BouncyCastleProvider()));
        PGPSignatureSubpacketGenerator spGen = 
    		new PGPSignatureSubpacketGenerator();
        
        // CANONICAL_TEXT_DOCUMENT matches the CRLF line joining that the cleartext armor uses.
        sigGen.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, signKey);
        
        Iterator<?> it = signingKey.getUserIDs();
        if (it.hasNext())
        {
                spGen.setSignerUserID(false, (String)it.next());
                sigGen.setHashedSubpackets(spGen.generate());
        }
        ArmoredOutputStream aOut = new ArmoredOutputStream(out);
		// Starts the cleartext armor section. The hash algorithm given here must be the same one
		// used by sigGen, because it is announced in the Hash header.
		aOut.beginClearText(hashAlgorithm);
		
		BufferedReader lineIn = new BufferedReader(new InputStreamReader(in));
        // The first line is hashed without a leading separator. Later lines are each preceded by
        // CRLF, so no line ending follows the last line in the signed data.
        String prev = lineIn.readLine();
        processLine(prev, aOut, sigGen);
        byte[] crlf = "\r\n".getBytes(StandardCharsets.UTF_8);
        String str;
        while((str = lineIn.readLine()) != null){
        	aOut.write(crlf);
            sigGen.update(crlf);
            processLine(str, aOut, sigGen);
        }

        // the final line ending is not part of the signed text
        aOut.write(crlf);
        in.close();

        aOut.endClearText();

        BCPGOutputStream bOut = new BCPGOutputStream(aOut);
        sigGen.generate().encode(bOut);
        aOut.close();
	}

	/**
	 * Sign a MimeBodyPart and return the armored detached signature
	 * 
	 * @param out Output stream to write the canonicalized part to
	 * @param part Body part to be signed 
	 * @param signKey Private Key to sign with
	 * @param signingKey Encoded public Key only used to sign
	 * @return signature
	 * @throws PGPException for errors with the key
	 * @throws IOException for errors in reading the input file or storing the intermediate output files
	 * @throws MessagingException if a error occurred reading the mime body part
	 */
	private static byte[] sign(OutputStream out, MimeBodyPart part, PGPPrivateKey signKey, PGPPublicKey signingKey) 
			throws PGPException, IOException, MessagingException 
	{
		
        //set the algorithm
        int hashAlgorithm = 0;
        if (R2Mail2.DIGEST.equals("RIPEMD160withRSA"))
                hashAlgorithm = HashAlgorithmTags.RIPEMD160;
        else if (R2Mail2.DIGEST.equals("SHA256withRSA"))
                hashAlgorithm = HashAlgorithmTags.SHA256;
        else if (R2Mail2.DIGEST.equals("SHA512withRSA"))
                hashAlgorithm = HashAlgorithmTags.SHA512;
        else //SHA1
                hashAlgorithm = HashAlgorithmTags.SHA1;

		PGPSignatureGenerator sigGen =
                new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(signingKey.getAlgorithm(), hashAlgorithm).setProvider(new BouncyCastleProvider()));
        PGPSignatureSubpacketGenerator spGen = 
			new PGPSignatureSubpacketGenerator();
        
        sigGen.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, signKey);
        
        Iterator<String> it = signingKey.getUserIDs();
        if (it.hasNext())
        {
                spGen.setSignerUserID(false, (String)it.next());
                sigGen.setHashedSubpackets(spGen.generate());
        }
		ByteArrayOutputStream outsig = new ByteArrayOutputStream();
        ArmoredOutputStream aOut = new ArmoredOutputStream(outsig);
        
		BCPGOutputStream bOut = new BCPGOutputStream(aOut);

		// canonicalizes line endings while feeding the signature generator
		SignatureOutputStream sigOut = new SignatureOutputStream(out,sigGen);
		// feed DataHandler with OutputStream
		part.writeTo(sigOut);
		// feed outsig with signature
		sigOut.generateSignature().encode(bOut);
		
		aOut.close();
		byte[] result = outsig.toByteArray();


		return result;
	}
	
	/**
	 * 
	 * @param message a MimeMessage to be signed
	 * @param signKey the private key.
	 * @param signingKey the corresponding public key.
	 * @param useTempFile indicates if the generated Mime Message should be assembled in RAM or a temp. file
	 * @param memoryHole protect headers using memory hole
	 * @param helper contains headers aggregation and memoryhole headers, if memory hole choice is "this message only"
	 * @return the PGP/MIME signed message
	 * @throws MessagingException 
	 * @throws PGPException 
	 * @throws IOException 
	 */
	private static IDSaveMimeMessage signMime(
			MimeMessage message, 
			PGPPrivateKey signKey, 
			PGPPublicKey signingKey, 
			boolean useTempFile, 
			boolean memoryHole, 
			MemoryHoleHelper helper
	) throws MessagingException, IOException, PGPException
	{
    	final String preamble = "This is an OpenPGP/MIME signed message (RFC 4880 and 3156)";
		
		// micalg has to follow the same DIGEST mapping as the hash chosen in sign, otherwise
		// receivers may reject the signature.
		String micalg = ((R2Mail2.DIGEST.equals("RIPEMD160withRSA"))?"pgp-ripemd160":
			((R2Mail2.DIGEST.equals("SHA256withRSA"))?"pgp-sha256":
				((R2Mail2.DIGEST.equals("SHA512withRSA"))?"pgp-sha512":
					"pgp-sha1")));
        
		OutputStream out;
		File tempfile = null;
    	MemoryHoleHelper foundHeadersHelper = null;
        if(useTempFile){
			tempfile = Util.getDownloadFile(R2Mail2.TEMP_DIR, UUID.randomUUID().toString());
			if(tempfile == null)
				throw new IOException("error generating temp file");
			out = new BufferedOutputStream(new FileOutputStream(tempfile));
        }else{
			out = new ByteArrayOutputStream();
        }

		Enumeration<String> protectedHeaders, unprotectedHeaders;
		MimeBodyPart ip;
        if(memoryHole){
            // whole message is signed, how to deal with protected headers is decided later.
			log.d("using memory hole to protected headers");
            if(helper == null)
            	helper = MemoryHoleHelper.getInstance(message,true);
    		foundHeadersHelper = helper;
			unprotectedHeaders = helper.getOuterHeaders();
        	ip = helper.getMemoryHoleBodyPart();
        }else{
            // only the body with the unprotected headers is signed
	        // get list of all headers, but not content
	        unprotectedHeaders = message.getNonMatchingHeaderLines(CONTENT_HEADERS);
	        protectedHeaders = message.getMatchingHeaderLines(CONTENT_HEADERS);
			// create body part corresponding to the mime headers and parts
			ip = new MimeBodyPart();
			ip.setDataHandler(message.getDataHandler());
	        while(protectedHeaders.hasMoreElements())
	        	ip.addHeaderLine(protectedHeaders.nextElement());
        }

		// Signature and write to stream 
		byte[] signature = PGPProcessor.sign(out, ip, signKey, signingKey);
		
		MimeMultipart mp = new MimeMultipart("signed; micalg="+micalg+"; protocol=\"application/pgp-signature\"");
		mp.setPreamble(preamble);
		
		// the signed part, read back from the canonicalized output
		MimeBodyPart bodyPart = useTempFile 
				? new MimeBodyPart(new FileInputStream(tempfile))
				: new MimeBodyPart(new ByteArrayInputStream(((ByteArrayOutputStream)out).toByteArray()));
		
		
		MimeBodyPart signatureheaderPart = new MimeBodyPart();

		signatureheaderPart.setDataHandler(new DataHandler(new ByteArrayDataSource(signature, "application/pgp-signature; name=\"signature.asc\"")));
		signatureheaderPart.setHeader("Content-Description", "OpenPGP digital signature");
		signatureheaderPart.setHeader("Content-Disposition", "attachment; filename=\"signature.asc\"");

		// adding both parts as explained above.
		mp.addBodyPart(bodyPart);
		mp.addBodyPart(signatureheaderPart);
		
		log.d("finished pgp mime signature");
		IDSaveMimeMessage result = new IDSaveMimeMessage(Session.getInstance(new Properties()));

		result.setDataHandler(new MultipartDataHandler(mp));
		
		// adding non-matching headers to the outer part
		while(unprotectedHeaders.hasMoreElements())
			result.addHeaderLine(unprotectedHeaders.nextElement());
		
		if(foundHeadersHelper != null)
			foundHeadersHelper.removeAndReplaceHeaders(result);
		// message fully assembled, generate the correct headers
		result.saveChanges();
		return result;
	}
	
	public static IDSaveMimeMessage signMime(MimeMessage message, PGPPrivateKey signKey, PGPPublicKey signingKey)
			throws MessagingException, IOException, PGPException
	{
		return signMime(message,signKey,signingKey,false,false,null);
	}

	public static IDSaveMimeMessage signMimeToFile(MimeMessage message, PGPPrivateKey signKey, PGPPublicKey signingKey)
			throws MessagingException, IOException, PGPException
	{
		return signMime(message,signKey,signingKey,true,false,null);
	}

	public static IDSaveMimeMessage signMime(MimeMessage message, PGPPrivateKey signKey, PGPPublicKey signingKey, boolean allowMemoryHole, boolean allowHeaderAggregationAndProtection)
			throws MessagingException, IOException, PGPException
	{
		// gather headers if header aggregation is to be used.
		MemoryHoleHelper helper = MemoryHoleHelper.getInstance(message,allowHeaderAggregationAndProtection);
		return signMime(message,signKey,signingKey,false,allowMemoryHole, helper);
	}
	
	/**
	 * Signs the message, assembling it in a temp file
	 * @param message
	 * @param signKey
	 * @param signingKey
	 * @param allowMemoryHole
	 * @param allowHeaderAggregationAndProtection
	 * @return the PGP/MIME signed message
	 * @throws MessagingException
	 * @throws IOException
	 * @throws PGPException
	 */
	public static IDSaveMimeMessage signMimeToFile(MimeMessage message, PGPPrivateKey signKey, PGPPublicKey signingKey, boolean allowMemoryHole, boolean allowHeaderAggregationAndProtection)
			throws MessagingException, IOException, PGPException
	{
		// gather headers if header aggregation is to be used.
		MemoryHoleHelper helper = MemoryHoleHelper.getInstance(message,allowHeaderAggregationAndProtection);
		return signMime(message,signKey,signingKey,true,allowMemoryHole, helper);
	}
	
	/**
	 * Verify a cleartextsignature - result of <code>message.getSignedContent()</code>
	 */
	public static PGPSignatureValidationResult verifyTextSignature(String message, String charset, PGPKeyRetriever retriever) throws IOException, PGPException {
		PGPSignatureValidationResult result = verifyTextSignature(charset!=null 
			? new ByteArrayInputStream(message.getBytes(charset))
			: new ByteArrayInputStream(message.getBytes()),retriever);
		return result;
	}

	/**
	 * Verifies a clear-text signed mail
	 * 
	 * @param in { Armored InputStream }
	 * @param retriever lookup for the signer's public key
	 * @return the signature validation result
	 * @throws IOException	on any IO related exceptions
	 * @throws PGPException on any wrong password exceptions
	 */
	public static PGPSignatureValidationResult verifyTextSignature(InputStream in, PGPKeyRetriever retriever) 
			throws IOException, PGPException {
		
	    // get the message as cleartext
		ArmoredInputStream aIn = new ArmoredInputStream(in);

	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    int ch;
	    // Collects only the armored cleartext bytes, with dash-escaping already undone by
	    // ArmoredInputStream.
	    while((ch = aIn.read()) >= 0 && aIn.isClearText()){
	    	out.write((byte)ch);
	    }
	    
		// now read a signature
		PGPSignatureList sigList;
				
		PGPObjectFactory pgpFact = new PGPObjectFactory(aIn, new BcKeyFingerprintCalculator());
		Object o = pgpFact.nextObject();
		if(o instanceof PGPSignatureList)
			sigList = (PGPSignatureList)o;
		else{
			PGPSignatureValidationResult noSignature = new PGPSignatureValidationResult();
			noSignature.errors.add("No signature found.");
			return noSignature;
		}
		
		PGPPublicKey pgpPubKey = null;
		PGPSignature signature = null;
		// The loop stops at the first signature whose key the retriever knows. If none is found,
		// the last signature is passed on together with a null key, and the result is marked
		// nokeyfound.
		for(int i=0;i<sigList.size();i++){
			signature = sigList.get(i);
			if(signature != null)
				pgpPubKey = retriever.getPGPPublicKey(signature.getKeyID());
			if(pgpPubKey != null)
				break;
		}
		
		PGPSignatureValidationResult result = verifyTextSignature(out.toByteArray(),pgpPubKey,signature);

	    return result;
	}
	/**
	 * Verifies a cleartext signature over already de-armored text by re-canonicalizing it: lines
	 * are joined with CRLF, trailing spaces, tabs and line endings are dropped from each line, and
	 * no CRLF is hashed after the last line. This mirrors signText, so changing either side alone
	 * makes valid signatures fail.
	 */
	public static PGPSignatureValidationResult verifyTextSignature(byte[] verificationText, PGPPublicKey pgpPubKey, PGPSignature signature) 
			throws IOException, PGPException{
		PGPSignatureValidationResult result = new PGPSignatureValidationResult();
		
		if(pgpPubKey != null){
			// Store signer key
			result.signerKey = new FullPGPKey(pgpPubKey);
			signature.init(
					new JcaPGPContentVerifierBuilderProvider().setProvider(new BouncyCastleProvider()),
					pgpPubKey);
			
			// Reading line by line to calculate the signature
	        BufferedInputStream inbuf = new BufferedInputStream(new ByteArrayInputStream(verificationText));
	        // there may be trailing whitespaces in input in signText() the
	        // CRLF line separator is added if it is not the last line
	        // - we turn the lines (including before the EOF) into a MIME conform format (CRLF line separation and no trailing wsp):
	        // In order to do so, we have to do internal read-ahead with line buffers and a BufferedInputStream.
	        
	        // initialize for first line.
	        ByteArrayOutputStream line1 = new ByteArrayOutputStream();
	        // set nextchar to the last read char
	        // function sets line1 buffer and gets nextChar;
	        int nextChar = readInputLine(line1, inbuf);
	        byte newline[] = "\r\n".getBytes();
	        processLine(signature, line1.toByteArray());
	        // When the text has no line ending at all, only that single stripped line is hashed,
	        // with no separator.
	        if (nextChar == -1) {
	        	// end of message
	        } else {
	        	// The read-ahead character is passed into the next readInputLine so that the CRLF
	        	// separator is hashed only when another line follows. For example, "a \r\nb"
	        	// hashes "a", CRLF, "b", and "a\r\n" hashes only "a" plus one empty line joined by
	        	// CRLF.
	        	do{
		        	// trick to ensure that we don't add a new line at the end
	                nextChar = readInputLine(line1, nextChar, inbuf);
	                signature.update(newline);
	            	processLine(signature, line1.toByteArray());
	        	}while(nextChar != -1);
	        }
		    inbuf.close();
	
		    // verify signature
		    boolean validity = signature.verify();
			result.signatureValid = validity;
		    result.hashAlgorithm = signature.getHashAlgorithm();
	
		    log.d("signature validity: " + validity);
		}else{
			log.d("no public key found to validate signature");
			result.nokeyfound = true;
		}

		return result;
	}
	public static PGPSignatureValidationResult verifyMimeSignature(Multipart signed, PGPKeyRetriever retriever) throws IOException, MessagingException, PGPException{
		
		PGPSignatureValidationResult result = new PGPSignatureValidationResult();		

		// Only PGP/MIME signed multiparts with exactly two parts are accepted.
		if(signed.getCount()!= 2){
			result.errors.add("Malformed PGP/MIME signature");
			return result;
		}
		// A second part that is not a pgp-signature returns an empty result with no error.
		if(!signed.getBodyPart(1).isMimeType("application/pgp-signature")){
			return result;
		}

    	PGPPublicKey pgpPubKey = null;
		PGPObjectFactory pgpFact;
		PGPSignature signature = null;
	
		ArmoredInputStream in = new ArmoredInputStream(signed.getBodyPart(1).getInputStream());
		pgpFact = new PGPObjectFactory(in, new BcKeyFingerprintCalculator());
		Object o = pgpFact.nextObject();

		PGPSignatureList sigList;
		if(o instanceof PGPSignatureList){
			sigList = (PGPSignatureList)o;
			for(int i=0;i<sigList.size();i++){
				signature = sigList.get(i);
				if(signature != null)
					pgpPubKey = retriever.getPGPPublicKey(signature.getKeyID());
				if(pgpPubKey != null)
					break;
			}
		}else{
			result.errors.add("Malformed PGP/MIME signature");
			return result;
		}		
		
		if(pgpPubKey == null || signature == null){
			result.nokeyfound = true;
			return result;
		}

		return verifyMimeSignature(signed.getBodyPart(0), pgpPubKey, signature);
	}
	public static PGPSignatureValidationResult verifyMimeSignature(BodyPart signedPart, PGPPublicKey pgpPubKey, PGPSignature signature) 
			throws IOException, MessagingException, PGPException{
		PGPSignatureValidationResult result = new PGPSignatureValidationResult();		
	    
		// Store signer key
		result.signerKey = new FullPGPKey(pgpPubKey);

		ByteArrayOutputStream bufout;
		InputStream pgpdataStream = null;

		signature.init(
                new JcaPGPContentVerifierBuilderProvider().setProvider(new BouncyCastleProvider()),
				pgpPubKey);
		
		// as we don't know what charset was used in the signature, we need to do all operation on bytes and cannot use Strings or StringBuffers
	    byte newline[] = "\r\n".getBytes();

		bufout = new ByteArrayOutputStream();

		result.memoryHoleHeaders = new MemoryHoleHeaders(
			signedPart,
			MemoryHoleHeaders.PRIORITY_SIGNED_ONLY,
			false
		);

		ByteArrayOutputStream bufout2;

		bufout2 = new ByteArrayOutputStream();

		// write all headers with CRLF
		MimeBodyPart outerPart = (MimeBodyPart)signedPart;
		Enumeration<String> headit = outerPart.getAllHeaderLines();
		while(headit.hasMoreElements()){
			bufout2.write(headit.nextElement().getBytes());
			bufout2.write(newline);
		}
		// write the CRLF from end of headers
		bufout2.write(newline);

		// headers followed by the raw data segment of the mime part
		pgpdataStream = new SequenceInputStream(new ByteArrayInputStream(bufout2.toByteArray()), outerPart.getRawInputStream());

	    //verify
		BufferedReader lineIn = new BufferedReader(new InputStreamReader(pgpdataStream));
        // Each header and body line is hashed without trailing whitespace and joined with CRLF,
        // and a CRLF is also hashed after the last line. This matches what SignatureOutputStream
        // produced when signing.
        String nextStr;
        while((nextStr = lineIn.readLine()) != null){
        	processLine(signature, nextStr.getBytes());
        	bufout.write(nextStr.getBytes());
            signature.update(newline);
            bufout.write(newline);
        }
        pgpdataStream.close();

		boolean validity = signature.verify();
		
		result.signatureValid = validity;
	    result.hashAlgorithm = signature.getHashAlgorithm();
		
		return result;
	}
	/**
	 * Drops trailing whitespace (Character.isWhitespace) before writing and hashing the UTF-8
	 * bytes of one line. A null line, which readLine returns for empty input, writes and hashes
	 * nothing.
	 */
	private static void processLine(String s, OutputStream aOut,
			PGPSignatureGenerator sigGen) throws IOException{
        if (s == null){
            return;
        }

        char[] chars = s.toCharArray();
        
        int        end = chars.length;
        
        while (end > 0){
            if (!Character.isWhitespace(chars[end - 1]))
            {
            	break;
            }
            end--;
        }

        byte[] data = null;
        data = s.substring(0, end).getBytes(StandardCharsets.UTF_8);
        
        if(aOut!=null)
        	aOut.write(data);
        sigGen.update(data);
    }
	private static int readInputLine(
	        ByteArrayOutputStream bOut,
	        InputStream    fIn) throws IOException{
		int ch;
		bOut.reset();
	    while ((ch = fIn.read()) >= 0){
	            bOut.write(ch);
	            if (ch == '\r' || ch == '\n')
	            {
	                    return readPassedEOL(bOut, ch, fIn);
	            }
	    }
        return -1;
	}
	private static int readInputLine(
	        ByteArrayOutputStream bOut,
	        int ch, InputStream    fIn) throws IOException{
		bOut.reset();
        boolean done = false;
        do{
        	bOut.write(ch);
            if (ch == '\r' || ch == '\n'){
                ch = readPassedEOL(bOut, ch, fIn);
                done = true;
            }else{
                if((ch = fIn.read()) < 0){
                	done = true;
            	}
            }
        }while(!done);

        return (ch < 0)?-1:ch;
	}
	/**
	 * Consumes a CRLF pair as a single line ending. Returns the first character of the next line,
	 * or -1 at end of input.
	 */
	private static int readPassedEOL(ByteArrayOutputStream bOut, int lastCh, InputStream fIn) throws IOException{
		int ch = fIn.read();
	    if (lastCh == '\r' && ch == '\n'){
		    bOut.write(ch);
	        ch = fIn.read();
	    }
	    return ch;
	}
	private static boolean isLineEnding(
	    byte    b){
	    return b == '\r' || b == '\n';
	}
	private static void processLine(
	    PGPSignature    sig,
	    byte[] line) 
	{
		int length = getLengthWithoutWhiteSpace(line);
		if (length > 0)
		{
		    sig.update(line, 0, length);
		}
	}
	/**
	 * The result counts bytes up to the last non-whitespace byte. For example, "ab \r\n" gives 2,
	 * and a line of only whitespace gives 0 and hashes nothing.
	 */
	private static int getLengthWithoutWhiteSpace(
	    byte[]    line)
	{
		int    end = line.length - 1;
		
		while (end >= 0 && isWhiteSpace(line[end]))
		{
			end--;
		}
		
		return end + 1;
	}
	private static boolean isWhiteSpace(
	    byte    b)
	{
		return isLineEnding(b) || b == '\t' || b == ' ';
	}
	/**
	 * Copies until read returns a value of 0 or less, then closes both streams. Callers must not
	 * write to out afterwards.
	 */
	private static void pipeFileContents(
			InputStream in, OutputStream out,
			int bufferLenght) throws IOException{
		// uses a buffer to write the plain text.
		if(in == null)
			throw new IOException("InputStream is NULL");
		byte[] buffer = new byte[bufferLenght];
        int len;
        while((len = in.read(buffer)) > 0){
	        out.write(buffer, 0, len);
        }
        out.close();
        in.close();
	}

	/**
	 * Keeps the first key seen for each key id, in the original order. A null entry throws
	 * NullPointerException.
	 */
	private static PGPPublicKey[] removeDuplicateKeys(PGPPublicKey[] key){
		List<PGPPublicKey> purgedKeys = new ArrayList<PGPPublicKey>();
		List<Long> purgedKeyIds = new ArrayList<Long>();
		for(PGPPublicKey k : key){
			if(!purgedKeyIds.contains(k.getKeyID())){
				purgedKeys.add(k);
				purgedKeyIds.add(k.getKeyID());
			}
		}
		
		key = purgedKeys.toArray(new PGPPublicKey[]{});
		return key;
	}
	
	public static interface PGPKeyRetriever{
		public PGPPublicKey getPGPPublicKey(long keyid);
	}
	
	/**
	 * Output stream that canonicalizes line endings to CRLF, strips trailing
	 * whitespace of each line and feeds the written lines into the
	 * PGPSignatureGenerator.
	 */
	public static class SignatureOutputStream extends FilterOutputStream{		
		/**
		 * Holds bytes not yet split into lines. count is the number of valid bytes, from 0 up to
		 * buf.length.
		 */
		private byte[]                  buf = new byte[8192];
		private int                     count = 0;
		private final PGPSignatureGenerator sGen;
		private final byte[] newline;
	    public SignatureOutputStream(
	    		OutputStream out, 
	    		PGPSignatureGenerator sGen, 
	    		int buflen)
	    {
	        super(out);
	        this.sGen = sGen;
	        buf = new byte[buflen];
			newline = new byte[2];
        	newline[0] = '\r';
        	newline[1] = '\n';
	    }
		
	    // Use default buffer size (8192 bytes)
	    public SignatureOutputStream(OutputStream out, PGPSignatureGenerator sGen)
	    {
	        this(out, sGen, 8192);
	    }
	    
	    /**
	     * Writes the byte to the specified output stream. 
	     * 
	     * @param b the <code>byte</code>.
	     * @throws  IOException  if an I/O error occurs.
	     */
	    @Override
	    public synchronized void write(int b) throws IOException{
	        if (count >= buf.length)
	            flushBuffer(false);
	        if (count >= buf.length)
	            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + 1));
	        buf[count++] = (byte)b;
	    }
	    
	    /**
	     * Writes <code>len</code> bytes from the specified <code>byte</code> array 
	     * starting at offset <code>off</code> to the stream.
	     * <p/>
	     * If the buffer is not large enough to accomodate the content of the array
	     * the buffer is flushed and the content is passed through the buffer
	     * byte by byte.
	     * <p/>
	     * If the buffer is too small for the content its contents are flushed.
	     * 
	     * @param data  byte array containing data for writing.
	     * @param off	offset in buffer to start writing from
	     * @param len	the amount of data to be written
	     * @throws IOException if an error occurs writing the data.
	     */
	    @Override
	    public synchronized void write(byte[] data, int off, int len) throws IOException
	    {
	        // Data at least as large as the buffer is fed byte by byte after a flush, so it is
	        // canonicalized and hashed like any other data.
	        if (len >= buf.length) {
	        	flushBuffer(false);
	            for (int i = 0; i < len; i++)
	                write(data[off + i]);
	            return;
	        }
	        if (len > buf.length - count) {
	            flushBuffer(false);
	        }
	        if (len > buf.length - count) {
	            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + len));
	        }
	        System.arraycopy(data, off, buf, count, len);
	        count += len;
	    }

	    /**
	     * Flushes the stream.
	     * 
	     * @throws IOException if an I/O error occurs.
	     */
	    @Override
	    public synchronized void flush() throws IOException
	    {
	        flushBuffer(false);
	        out.flush();
	    }
	    
	    /**
	     * Splits the buffered bytes into lines at CR, LF, CRLF or LFCR and emits each line with a
	     * CRLF through appendLine. With separate false, an incomplete last line is moved to the
	     * front of the buffer and kept for the next write. With separate true, the remainder is
	     * emitted as a final line, and it also gets a CRLF.
	     */
	    private void flushBuffer(boolean separate) throws IOException{
	        if(count > 0) {
	        	int lineStart = 0;
	        	for(int i = 0; i < count; ++i) {
	        		if (buf[i] == '\n'){
	        			if(i>0){
		        			appendLine(new String(buf, lineStart, i - lineStart));
	        			}else{
	        				appendLine("");
	        			}
	        			// A paired LFCR is consumed as one line break, so one line ending never
	        			// yields an extra empty line.
	        			if(i+1<count && buf[i+1] == '\r' )
	        				i++;
	        			lineStart = i+1;
	        		}else if (buf[i] == '\r' )  {
	        			if(i>0){
		        			appendLine(new String(buf, lineStart, i - lineStart));
	        			}else{
	        				appendLine("");
	        			}
	        			// CRLF is treated as a single break for the same reason.
	        			if(i+1<count && buf[i+1] == '\n' )
	        				i++;
	        			lineStart = i+1;
	        		}
	        	}
	            if (separate) {
        			appendLine(new String(buf, lineStart, count - lineStart));
	            }else if (lineStart < count){
	                // Carries the unterminated tail to the front of the buffer so that a line
	                // split across two writes is hashed as one line.
	                System.arraycopy(buf, lineStart, buf, 0, count - lineStart);
	                count -= lineStart;
	            }else{
	                count = 0;
	            }
	        }
	    }
	    
	    /**
	     * Each emitted line has trailing Unicode whitespace removed and is written as UTF-8,
	     * followed by CRLF. The same bytes go to both the output and the signature generator, so
	     * the written part and the signature always match.
	     */
	    private void appendLine(String lineInput) throws IOException {  
	        if (lineInput == null){
	            return;
	        }

	        char[]  chars = lineInput.toCharArray();
	        int    end = chars.length;
	        while (end > 0){
	            if (!Character.isWhitespace(chars[end - 1])){
	                break;
	            }
	            end--;
	        }
	        
	        byte[] data = lineInput.substring(0, end).getBytes(StandardCharsets.UTF_8);
	        out.write(data);
			out.write(newline);
	    	sGen.update(data);
			sGen.update(newline);
		}
		
		/**
		 * Return a signature object containing the current signature state.
		 * 
		 * @return the PGPSignature
		 * @throws IOException
		 */
		public PGPSignature generateSignature() throws IOException, PGPException{
			// The true argument forces the last partial line out, including its trailing CRLF,
			// before the signature is produced. The wrapped stream is then closed, so nothing may
			// be written after this call.
			flushBuffer(true);
			out.flush();
			super.close();
			PGPSignature sig = sGen.generate();
			return sig;
		}
	}

}
