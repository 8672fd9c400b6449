/*
 * Keeps a local SQLite store of X.509 certificates, CRLs, OpenPGP key rings with one row per key,
 * and per-address security rules, and answers the lookups the mail code needs on top of it.
 * getInstance hands out one shared instance per process, and that instance opens the writable
 * database once; every query goes through the shared mDb handle. Certificates come in through
 * storeCertificate (directly, from key stores, from directories or from AIA downloads) and are
 * de-duplicated in insertCert. PGP rings come in through storePGPKeyRing, which writes a ring row
 * and its key rows in one transaction. Stored key passwords are RSA-encrypted with
 * R2Mail2.RSA_PUB_KEY and decrypted with the cached master password. Deleting a certificate object
 * or a PGP ring is followed by refreshContactEncState, so the contacts in the message database
 * stay in step.
 */
package at.brirono.android.r2mail2.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.DefaultSettings;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.CertCrlOcspDownloader;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.crypto.PGPProcessor;
import at.brirono.android.r2mail2.crypto.PGPUtil;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.util.Base64;
import at.brirono.javax.naming.NamingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.bcpg.ECDHPublicBCPGKey;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;

/**
 * class to handle all operations to and from our local certificate store 
 */
public class X509Database extends SQLiteOpenHelper implements Constants, PGPProcessor.PGPKeyRetriever{
	
	private final FileLogger log = FileLogger.getInstance();
	/**
	 * Writable handle opened in the constructor and used by every query; getInstance checks it
	 * through isOpen to decide whether a new instance has to be built.
	 */
	private SQLiteDatabase mDb = null;
	/**
	 * Application context (getInstance passes getApplicationContext), used for preferences, the
	 * files directory and the message database.
	 */
	private final Context con;
	private final static String DATABASE_NAME = "x509tools";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so each new version
	 * needs both a CREATE in onCreate and a matching branch in onUpgrade.
	 */
	private final static int DATABASE_VERSION = 3;
	/**
	 * Shared instance; getInstance replaces it once its database handle has been closed.
	 */
	private static X509Database sInstance;
	
	/**
	 * Passed as the subpacket type to hasSubpacket in pgpIsEncryptionKey and pgpIsSigningKey
	 * before getKeyFlags is read.
	 */
	private final int KEY_FLAGS = 27;
	
	/**
	 * Synchronized so that concurrent callers share one helper. A new one is built when none
	 * exists or when the previous handle was closed, for example by finalize or through getDb().
	 * Passing the application context keeps an Activity from being held by the static field.
	 */
	public static synchronized X509Database getInstance(Context context) {
        if (sInstance == null || !sInstance.isOpen()) {
            sInstance = new X509Database(context.getApplicationContext());
        }
        return sInstance;
    }
	
	/**
	 * Private, so instances only come from getInstance. Opening the writable database here runs
	 * onCreate for a new file or onUpgrade for an older one the first time it is used.
	 */
	private X509Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.con = context;
		mDb = this.getWritableDatabase();

	}
	
	/**
	 * Closes the handle when the instance is collected; a later getInstance then sees isOpen
	 * return false and builds a fresh helper.
	 */
	@Override
    protected void finalize(){
		log.d("X509Database finalize called!");
        if (mDb != null)
            mDb.close();
        try {
			super.finalize();
		} catch (Throwable e) {
			log.e("Error closing Database: " + e.getStackTrace());
		}
	}
	
	 /**
	  * Exposes the shared handle; closing it from outside makes isOpen false, so the next
	  * getInstance creates a new helper.
	  */
	 public SQLiteDatabase getDb() {
	        return mDb;
	    }

    public boolean isOpen() {
        if (mDb != null)
            return mDb.isOpen();
        else
            return false;
    }
	
	/**
	 * Creates all five tables for a fresh database at DATABASE_VERSION. Boolean columns hold 0 or
	 * 1, which the queries compare with = 0 and = 1. In both PGP tables c_type is 0 for secret and
	 * 1 for public.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		log.i("creating sqlite db version " + DATABASE_VERSION);
		// c_email, c_aia, c_ocsp, c_crldp and c_extkeyusage hold comma-joined lists, and
		// c_keyusage holds the concatenated indices of set key-usage bits; storeCertificate builds
		// all of these. c_keyalias is set only for certificates stored with a private-key entry
		// alias, and many lookups use it to pick those certificates.
		db.execSQL("CREATE TABLE certificates (" +
				"_id INTEGER PRIMARY KEY," +
				"c_serial TEXT NOT NULL," +
				"c_version TINYINT NOT NULL," +
				"c_sigalg TEXT NOT NULL," +
				"c_issuer TEXT NOT NULL," +
				"c_subject TEXT NOT NULL," +
				"c_valid_from LONG NOT NULL," +
				"c_valid_to LONG NOT NULL," +
				"c_aia TEXT," +		//Authority Information Access
				"c_aki TEXT," +	//Authority KeyIdentifier
				"c_ski TEXT," +	//Subject KeyIdentifier
				"c_keyusage TEXT," +
				"c_extkeyusage TEXT," +
				"c_crldp TEXT," +	//Crl Distribution Points
				"c_ocsp TEXT," +	//OCSP Access
				"c_email TEXT," +
				"c_isca BOOLEAN," +
				"c_isselfsigned BOOLEAN," +
				"c_cert BLOB NOT NULL," +
				"c_certstore TEXT," +
				"c_certstoretype TEXT," +
				"c_certalias TEXT," +
				"c_keyalias TEXT," +
				"c_keypass TEXT," +
				"c_section TEXT" +
				");");
		// One row per distribution point: storeCRL updates the row whose crl_distpoint matches
		// instead of inserting a second one.
		db.execSQL("CREATE TABLE crls (" +
				"_id INTEGER PRIMARY KEY," +
				"crl_version TINYINT NOT NULL," +
				"crl_sigalg TEXT NOT NULL," +
				"crl_issuer TEXT NOT NULL," +
				"crl_thisupdate LONG NOT NULL," +
				"crl_nextupdate LONG NOT NULL," +
				"crl_aki TEXT," +	//Authority KeyIdentifier
				"crl_number INTEGER," +
				"crl_crl BLOB NOT NULL," +
				"crl_isdelta_crl BOOLEAN," +
				"crl_distpoint TEXT" +
				");");
		// Holds the encoded ring, its master key id, and the newline-joined user ids and
		// comma-joined emails from getUserIDsAndEmail. c_keypass is kept per ring, not per key.
		db.execSQL("CREATE TABLE pgp_key_rings (" +	//PGPKeyRings - aka PublicKeyRings or SecretKeyRings
				"_id INTEGER PRIMARY KEY," +
				"c_master_key_id INT64," +
				"c_master_key_uid TEXT," +
				"c_master_key_email TEXT," +
				"c_type TINYINT," +	//0 - private 1 - public
				"c_keypass TEXT," +
				"c_key_ring_data BLOB" +
				");");
		// One row per key in a ring, linked through c_key_ring_id. A c_expiry of 0 means no
		// expiry, and the queries accept it as still valid.
		db.execSQL("CREATE TABLE pgp_keys (" +
				"_id INTEGER PRIMARY KEY," +
				"c_key_id INT64," +
				"c_type TINYINT," + //0 - private 1 - public
				"c_is_master_key BOOLEAN, " +
				"c_algorithm INTEGER, " +
				"c_key_size INTEGER, " +
				"c_can_sign BOOLEAN, " +
				"c_can_encrypt BOOLEAN, " +
				"c_is_revoked BOOLEAN, " +
				"c_creation INTEGER, " +
				"c_expiry INTEGER, " +
				"c_key_ring_id INTEGER, " +
				"c_fingerprint TEXT, " +
				"c_rank INTEGER" +
				");");
		
		// getSecurityRule matches rules on sender, recipient and UI state; s_r_order decides which
		// of several matches wins.
		db.execSQL("CREATE TABLE security_rules (" +
				"_id INTEGER PRIMARY KEY," +
				"s_r_order INTEGER," +
				"s_r_from TEXT," +
				"s_r_rcpt TEXT, " +
				"s_r_uistate TINYINT, " +
				"s_r_encrypt TINYINT, " +
				"s_r_encrypt_key INTEGER, " +
				"s_r_sign TINYINT, " +
				"s_r_sign_key INTEGER" +
				");");
	}
	
	/**
	 * The steps add up. A version 1 database gets the PGP tables and then, since 1 < 3, the
	 * security_rules table; a version 2 database only gets security_rules. The CREATE statements
	 * must stay identical to those in onCreate so that upgraded and fresh installs end up with the
	 * same schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log.i("upgrading x509 database from " + oldVersion + " to version " + newVersion + " ...");
		
		if(oldVersion == 1){
			log.i("creating pgp tables");
			db.execSQL("CREATE TABLE pgp_key_rings (" +	//PGPKeyRings - aka PublicKeyRings or SecretKeyRings
					"_id INTEGER PRIMARY KEY," +
					"c_master_key_id INT64," +
					"c_master_key_uid TEXT," +
					"c_master_key_email TEXT," +
					"c_type TINYINT," +	//0 - private 1 - public
					"c_keypass TEXT," +
					"c_key_ring_data BLOB" +
					");");
			db.execSQL("CREATE TABLE pgp_keys (" +
					"_id INTEGER PRIMARY KEY," +
					"c_key_id INT64," +
					"c_type TINYINT," + //0 - private 1 - public
					"c_is_master_key BOOLEAN, " +
					"c_algorithm INTEGER, " +
					"c_key_size INTEGER, " +
					"c_can_sign BOOLEAN, " +
					"c_can_encrypt BOOLEAN, " +
					"c_is_revoked BOOLEAN, " +
					"c_creation INTEGER, " +
					"c_expiry INTEGER, " +
					"c_key_ring_id INTEGER, " +
					"c_fingerprint TEXT, " +
					"c_rank INTEGER" +
					");");
		}
		if(oldVersion < 3){
			db.execSQL("CREATE TABLE security_rules (" +
					"_id INTEGER PRIMARY KEY," +
					"s_r_order INTEGER," +
					"s_r_from TEXT," +
					"s_r_rcpt TEXT, " +
					"s_r_uistate TINYINT, " +
					"s_r_encrypt TINYINT, " +
					"s_r_encrypt_key INTEGER, " +
					"s_r_sign TINYINT, " +
					"s_r_sign_key INTEGER" +
					");");
		}
	}
	
	/**
	 * Functions to store Certificates to the local Database
	 */
	
	public int storeCertificate(X509Certificate x509Certificate) throws CertificateException{
		// Stores the certificate with no key store, type or aliases, so its row gets no c_keyalias
		// and is treated as a plain public or CA certificate.
		FullX509Certificate fullX509Cert = new FullX509Certificate(x509Certificate);
		return storeCertificate(fullX509Cert, null, null, null, null);
	}
	
	/**
	 * Wraps the plain certificate and forwards the store details unchanged: keyStoreAlias becomes
	 * c_keyalias and entryAlias becomes c_certalias.
	 */
	public int storeCertificate(X509Certificate x509Certificate, String keyStoreAlias, String keyStoreLocation, String keyStoreType, String entryAlias) throws CertificateException{
		FullX509Certificate fullX509Cert = new FullX509Certificate(x509Certificate); 
		return storeCertificate(fullX509Cert, keyStoreAlias, keyStoreLocation, keyStoreType, entryAlias);
	}
	
	/**
	 * Flattens the certificate into one certificates row. List fields are comma-joined, key usage
	 * is encoded as digits, and the issuer's organisation or common name goes into c_section.
	 * insertCert then decides between insert, update or nothing, and its row id is returned. Email
	 * addresses of non-CA certificates are also added as contacts in the message database.
	 */
	public int storeCertificate(FullX509Certificate x509Certificate, String keyStoreAlias, String keyStoreLocation, String keyStoreType, String entryAlias) throws CertificateException{
		ContentValues values = new ContentValues();
		byte[] enc_cert;
		
		log.i("storing certificate with serial " + x509Certificate.getSerialNumber().toString() + " to db ...");
		
		values.put("c_serial", x509Certificate.getSerialNumber().toString());
		values.put("c_version", x509Certificate.getVersion());
		values.put("c_sigalg", x509Certificate.getSigAlgName());
		values.put("c_issuer", x509Certificate.getIssuer());
		values.put("c_subject", x509Certificate.getSubject());
		values.put("c_valid_from", x509Certificate.getNotBefore().getTime());
		values.put("c_valid_to", x509Certificate.getNotAfter().getTime());
		//check for email addresses and store into contacts
		String emails = "";
		for(String buff: x509Certificate.getAllEmail()){
			emails += ("," + buff);
		}
		if(emails.length() > 0){
			values.put("c_email", emails.substring(1));
			// CA certificates may carry addresses too, but only end-entity ones become contacts.
			// The message database is closed again in finally even if addContact throws.
			if(!x509Certificate.isCA()){
				MessageDatabase msg = null;
				try{
					msg = R2Mail2.getMsgDb(con);
					for(String address: emails.split(",")){
						msg.addContact(null, address, true);
					}
				}finally{
					if(msg != null)
						R2Mail2.closeMsgDb(con);
				}
			}
		}
		// AIA and OCSP lists use the same leading-comma joining, and each column is left NULL when
		// its list is empty.
		String aia = "";
		for(String buff: x509Certificate.getAuthorityInformationAccess()){
			aia += ("," + buff);
		}
		String ocsp = "";
		for(String buff: x509Certificate.getOCSP()){
			ocsp += ("," + buff);
		}
		if(aia.length() > 0)
			values.put("c_aia", aia.substring(1));
		if(ocsp.length() > 0)
			values.put("c_ocsp", ocsp.substring(1));
		// findCerts prefers c_ski for de-duplication; rows without it are matched through issuer
		// plus serial instead.
		if(x509Certificate.getSubjectKeyIdentifier() != null)
			values.put("c_ski", x509Certificate.getSubjectKeyIdentifierHexString());
		if(x509Certificate.getAuthorityKeyIdentifier() != null)
			values.put("c_aki", x509Certificate.getAuthorityKeyIdentifierHexString());
		String crldps = "";
		for(String buff: x509Certificate.getCRLDistributionPoints()){
			crldps += ("," + buff);
		}
		if(crldps.length() > 0)
			values.put("c_crldp", crldps.substring(1));
		// The usage string lists the indices of true bits in order, without separators: a usage
		// array true,false,true,true is stored as '023'. The lookups test a bit with contains on
		// its single digit.
		boolean [] key_usage = x509Certificate.getKeyUsage();
		if(key_usage != null){
			String key_usage_buf = "";
			
			for(int i = 0; i < key_usage.length; i++){
				if(key_usage[i] == true)
					key_usage_buf += i;
			}
			values.put("c_keyusage", (key_usage_buf));
		}
		// Extended key usage OIDs are comma-joined. When the extension is absent the column stays
		// NULL, and the strict lookups accept NULL as unrestricted.
		List<String> exteded_key_usage = x509Certificate.getCertificate().getExtendedKeyUsage();
		if(exteded_key_usage != null){
			String key_ext_usage_buf = "";
			for(String conter: exteded_key_usage){
				key_ext_usage_buf += "," + conter;
			}
		
			values.put("c_extkeyusage", (key_ext_usage_buf.substring(1)));
		}	
		
		values.put("c_isca", x509Certificate.isCA());
		enc_cert = x509Certificate.getEncoded();
		values.put("c_cert", enc_cert);
		values.put("c_isselfsigned", x509Certificate.isSelfSigned());
		if(keyStoreAlias != null)	//set the alias if we received one - otherwise the key won't be inserted in the db
			values.put("c_keyalias", keyStoreAlias);
		// Store location and type are written only as a pair; if either is missing, both columns
		// stay NULL.
		if(keyStoreLocation != null && keyStoreType != null){
			values.put("c_certstore", keyStoreLocation);
			values.put("c_certstoretype", keyStoreType);
		}
		if(entryAlias != null)
			values.put("c_certalias", entryAlias);
		// getSection can throw CertificateEncodingException, which propagates to the caller before
		// anything is written.
		values.put("c_section", getSection(x509Certificate));
		
		
		return insertCert(values);
	}
	
	
	
	/**
	 * Finds candidates through findCerts (by SKI, or by issuer and serial) and compares the full
	 * DER bytes, so two certificates that share an SKI but differ in content are both kept. For an
	 * identical certificate, the row is rewritten only when it lacks a key alias or cert alias
	 * that the new values supply; otherwise its id is returned unchanged. With no identical match,
	 * a new row is inserted.
	 */
	private int insertCert(ContentValues values){
		long ret = -1;
		Cursor cursor = null;
		
		try{
			cursor = findCerts(values.getAsString("c_ski"), values.getAsString("c_serial"), values.getAsString("c_issuer"), new String[]{"_id","c_cert", "c_keyalias", "c_certalias"});
			//insert values or update values if they yet hasn't been entered into the db
			while(cursor != null && cursor.moveToNext()){
				//we got a result - test if the certificate is the same
				if(Arrays.equals(cursor.getBlob(1), (values.getAsByteArray("c_cert")))){
					//Certiifcates are the same - check keyalias and certalias if they are already set in the db
					if(cursor.isNull(2) && values.getAsString("c_keyalias") != null){
						ret = mDb.update("certificates", values, 
								"_id = ?", new String[]{"" + cursor.getInt(0)});
						log.i("... certificate " + ret + " updated successfully!");
					}else if(cursor.isNull(3) && values.getAsString("c_certalias") != null){
						ret = mDb.update("certificates", values, 
								"_id = ?", new String[]{"" + cursor.getInt(0)});
						log.i("... certificate " + ret + " updated successfully!");						
					}else{
						//everything set nothing to do
						ret = cursor.getInt(0);
						log.i("... no update needed!");
					}
				}
			}
			// ret stays -1 when findCerts returned null, the cursor was empty, or no candidate had
			// identical bytes.
			if(ret == -1){
				// 'c_cert' is only the null-column argument of insert; c_cert itself is always
				// filled by storeCertificate.
				ret = mDb.insert("certificates", "c_cert", values);
				log.i("... certificate stored successfully!");
			}else
				log.i("... certificate already in store " + ret);
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return (int)ret;
	}
	
	/**
	 * functions to delete certificates from the local x509 store
	 */
	
	public void deleteCertificate(int index){
		// Deletes by row id only; unlike the certificate overload, it does not refresh the
		// contacts' encryption state.
		mDb.delete("certificates", "_id = ?", new String[]{"" + index});
		log.i(".. deleted entry from row " + index + " from DB!");
	}
	
	/**
	 * Removes only rows whose stored bytes equal this certificate's encoding, so a different
	 * certificate sharing the SKI, or the issuer and serial, survives. Afterwards the contacts'
	 * encryption flags are recomputed, because the deleted certificate may have been the last one
	 * for an address.
	 */
	public void deleteCertificate(X509Certificate x509){
		log.i("deleting certificate with serial " + x509.getSerialNumber().toString() + " from db ...");
		FullX509Certificate fullCert = new FullX509Certificate(x509);
		Cursor c = findCerts(fullCert.getSubjectKeyIdentifierHexString(), fullCert.getSerialNumber().toString(), fullCert.getIssuer(), new String[]{"_id","c_cert"});
		
		while(c.moveToNext()){
			long rowid = c.getLong(0);
			try {
				if(Arrays.equals(fullCert.getEncoded(),(c.getBlob(1))))
					deleteCertificate((int)rowid);
			} catch (CertificateEncodingException e) {
				log.e("Error deleting certitifcate with serial: " + 
						 fullCert.getSerialNumber().toString() + "\n" + e.getMessage());
			}
		}
		if(c != null)
			c.close();
		refreshContactEncState();
	}
	
	/**
	 * Empties the certificates table but keeps the schema, the CRLs and the PGP data.
	 */
	public void dropCertificateTable(){
		log.i("Delete DB ...");
		mDb.delete("certificates", null, null);
		log.i("... DB deleted!");
	}
	
	/**
	 * Removes rows whose store location and store type are both the literal 'SD Card'; rows from
	 * other sources stay.
	 */
	public void dropSDCardKeystore(){
		log.i("Delete sdcard keystore entries ...");
		mDb.delete("certificates", "c_certstore = ? AND c_certstoretype = ?", new String[]{"SD Card", "SD Card"}); 
	}
	
	/**
	 * functions to load key stores and directories
	 */
	
	public void loadFromKeyStore(String keyStoreLocation, String type, String password) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException{
		FileInputStream is = null;
		try{
			log.i("Beginning import of certificates from " + keyStoreLocation);
			KeyStore keyStore;
			// Absolute paths are opened as given; any other location is taken as a file name
			// inside the app's files directory, so 'private.bks' becomes filesDir/private.bks.
			// storeCertificate records the location string as passed, not the resolved path.
			if(keyStoreLocation.startsWith("/"))
				is = new FileInputStream(keyStoreLocation);
			else
				is = new FileInputStream(con.getFilesDir() + "/" + keyStoreLocation);
			// Passing the BouncyCastle provider explicitly means the store type is resolved by
			// that provider instead of the platform's default lookup.
			keyStore = KeyStore.getInstance(type, new BouncyCastleProvider());
	
			// A null password is replaced by an empty char array rather than passed on as null.
			keyStore.load(is, password != null ? password.toCharArray() : "".toCharArray());
			Enumeration<String> enumeration = keyStore.aliases();
			// Counts every alias, including entries that are neither keys nor certificates, so the
			// logged import count can be higher than the number of rows actually added.
			int counter = 0;
	
			while (enumeration.hasMoreElements()){
				counter++;
				String entry = enumeration.nextElement();
				// For a key entry, the first chain certificate belongs to the key and gets the
				// alias as both key alias and cert alias. The remaining chain certificates are
				// stored bare, without a store location, so they are not tied to this key store.
				if(keyStore.isKeyEntry(entry)){
					Certificate[] certs = keyStore.getCertificateChain(entry);
					if(certs.length > 0){
						storeCertificate(new FullX509Certificate(certs[0]), entry, keyStoreLocation, type, entry);
						for(int i = 1; i < certs.length; i++){
							storeCertificate(new FullX509Certificate(certs[i]));
						}
					}
				}else if(keyStore.isCertificateEntry(entry)){
					// Trusted-certificate entries get a cert alias and a store location but no key
					// alias, so lookups that need c_keyalias skip them.
					storeCertificate(new FullX509Certificate(keyStore.getCertificate(entry)), null, keyStoreLocation, type, entry);
				}
			}
			
			log.i("Imported " + counter + " entrys to DB. DB contains " + this.count() + " entries.");
		}catch(FileNotFoundException e){
			log.e("Error: Cannot read keystore " + keyStoreLocation + " - no import: " + e.getMessage(), e.getStackTrace());
		}finally{
			if (is != null)
				is.close();
		}

	
	}
	
	/**
	 * Imports each readable file in the directory as one certificate, recording the directory as
	 * the store location and 'DIR' as the type. A file that fails to parse or store is logged and
	 * skipped, so one bad file does not stop the rest. listFiles returns null when the path is not
	 * a directory, and that case is reported.
	 */
	public void loadFromKeyDir(String cert_dir){
		File certDir = new File(cert_dir);
		if(certDir.exists() && certDir.canRead()){
			File[] files = certDir.listFiles();
			if(files != null){
				for(File key : files){
					if(key.exists() && key.canRead()){
						try {
							storeCertificate(new FullX509Certificate(new FileInputStream(key)), null, cert_dir, "DIR", null);
							
						} catch (Exception e) {
							log.e("Error importing certificate from file " + key.getAbsolutePath() + ": " + e.getMessage(), e.getStackTrace());
						}
					}
				}
				
			}else{
				log.e("Error importing certs: " + cert_dir + " is not a directory!");
			}
		}else{
			log.e("Error importing certs: " + cert_dir + " does not exists or can't be read!");
		}
	}
	
	/**
	 * Rewrites c_certstore on every row that pointed at oldLoc; c_certstoretype and all other
	 * columns are left unchanged.
	 */
	public void changeKeystoreLocation(String oldLoc, String newLoc){
		Cursor c = mDb.query("certificates", new String[] {"_id","c_certstore",}, "c_certstore = ?", new String[]{oldLoc}, null, null, null);
		while(c.moveToNext()){
			ContentValues values = new ContentValues();
			values.put("c_certstore", newLoc);			
			//update the database entry
			mDb.update("certificates", values, "_id = ?", new String[]{"" + c.getInt(0)});
		}
		if(c != null)
			c.close();	
	}
	
	/**
	 * Uses the value of the issuer's first O attribute and falls back to its last CN. IETFUtils
	 * escapes special characters with backslashes, which are then removed: an organisation value
	 * Example, Inc comes back as 'Example\, Inc' and is stored as 'Example, Inc'.
	 */
	private String getSection(FullX509Certificate cert) throws CertificateEncodingException{
		X500Name issuer = new JcaX509CertificateHolder(cert).getIssuer();
		RDN[] org = issuer.getRDNs(BCStyle.O);
		RDN[] cn = issuer.getRDNs(BCStyle.CN);
		String ret;

		if(org.length != 0)
			ret = IETFUtils.valueToString(org[0].getFirst().getValue());
		else{
			ret = IETFUtils.valueToString(cn[cn.length-1].getFirst().getValue());
		}
		
		return ret.replace("\\", "");
	}
	
	/**
	 * Counts only rows that have a cert alias, that is, entries imported from key stores, not
	 * every certificate; loadFromKeyStore logs this number.
	 */
	public int count(){
		Cursor c = mDb.query("certificates", new String[] {"_id", "c_cert"}, "c_certalias NOT NULL", null, null, null, null);

		int ret = c.getCount();
		c.close();
		return ret;
	}
	
	/**
	 * Check if a Certificate is already in the local x509 store
	 * @param cert the certificate
	 * @return true if certificate is already in store - otherwise false
	 */
	
	public boolean isCertInStore(X509Certificate cert){
		return isCertInStore(new FullX509Certificate(cert));
	}
	
	/**
	 * True when a row found by SKI, or by issuer and serial, holds exactly the same encoded bytes.
	 * An encoding failure is logged and reported as false.
	 */
	public boolean isCertInStore(FullX509Certificate cert){
		boolean ret = false;
		try{
			Cursor c = findCerts(cert.getSubjectKeyIdentifierHexString(), cert.getSerialNumber().toString(), cert.getIssuer(), new String[]{"_id","c_cert"});
			
			// findCerts returns null when the certificate has neither a usable SKI nor an issuer
			// and serial; the result is then false.
			while(c != null && c.moveToNext()){
				if(Arrays.equals(c.getBlob(1),cert.getEncoded())){
					ret = true;
				}
			}
			if(c != null)
				c.close();
		}catch (CertificateEncodingException e) {
			log.e("Error encoding certificate passed to isCertInStore: " + e.getStackTrace());
		}
		return ret;
	}
	
	/**
	 * Get all email addresses that are linked with Certificates in our local store.
	 * @return ArrayList with all the EmailAddresses-Strings
	 */
	public ArrayList<String> getEmailAddresses(boolean strictCheck, boolean needSign, boolean needCryptoCert){
		// Collects the distinct addresses of certificates that have c_email. With strictCheck,
		// rows must be valid now and carry the extended-key-usage OID from the LIKE pattern or no
		// such extension, and the key-usage digits are tested. Without strictCheck, needSign and
		// needCryptoCert are ignored and expired certificates count too.
		ArrayList<String> ret = new ArrayList<String>();
		Cursor c = null;
		Calendar cal = Calendar.getInstance();
		String addnoselect="";
		// When R2Mail2.ALLOW_SELFSIGNED is false, rows flagged as CA are left out; the column
		// tested is c_isca, not c_isselfsigned.
		if(!R2Mail2.ALLOW_SELFSIGNED)
			addnoselect += " AND c_isca = 0";
		if(strictCheck)
			c = mDb.query("certificates", new String[] {"c_email","c_keyusage"}, "c_email NOT NULL" 
					+ " AND c_valid_from < " + cal.getTimeInMillis() + " AND c_valid_to > " + cal.getTimeInMillis()
					+ " AND (c_extkeyusage LIKE '%1.3.6.1.5.5.7.3.4%' OR c_extkeyusage IS NULL)"
					+ addnoselect, null, null, null, null);
		else
			c = mDb.query("certificates", new String[] {"c_email","c_keyusage"}, "c_email NOT NULL" + addnoselect, null, null, null, null);
		
		while(c != null && c.moveToNext()){
			// In strict mode this query does not exclude rows with NULL key usage, so keyUsage can
			// be null here. Such rows are skipped first, as in the other lookups.
			String keyUsage = c.getString(1);
			if(strictCheck){
				if(keyUsage == null)
					continue;
				// Signing needs usage digit 0 or 1, and encryption needs digit 2 or 3. With both
				// flags set, a row must pass both tests.
				if(needSign && !keyUsage.contains("0") && !keyUsage.contains("1"))
					continue;
				if(needCryptoCert && !keyUsage.contains("3") && !keyUsage.contains("2"))
					continue;
			}
			// Addresses are split from the comma-joined column and kept in first-seen order;
			// duplicates are dropped by exact, case-sensitive comparison.
			for(String email : c.getString(0).split(",")){
				if(!ret.contains(email))
					ret.add(email);
			}
		}
		if (c != null){
			c.close();
			c=null;
		}
		return ret;
	}
	
	/**
	 * Get the encryption certificates from our local x509 store
	 * @param email the email address to search for
	 * @return the list of matching certificates
	 */
	public List<X509Certificate> getEncCertFromEmail(String email){
		// Reads strict checking and the selection schema from preferences, falling back to
		// DefaultSettings, and asks for encryption-capable certificates only.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		boolean strictCheck = prefs.getBoolean("prefKeyStrictCertCheck", DefaultSettings.getBoolean("prefKeyStrictCertCheck"));
		String method = prefs.getString("prefKeyEncKeySelectionSchema", DefaultSettings.getString("prefKeyEncKeySelectionSchema"));
		return getCertFromEmail(email, strictCheck, false, true, method);
	}
	
	/**
	 * get the signing certificates from our local x509store
	 * @param email the email address to search for
	 * @return the list of matching certificates
	 */
	public List<X509Certificate> getSignCertFromEmail(String email){
		// Signing lookups use the strict preference with false as its fallback and always return
		// every match, because the selection is fixed to 'all'.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		boolean strictCheck = prefs.getBoolean("prefKeyStrictCertCheck", false);
		String method = "all";
		return getCertFromEmail(email, strictCheck, true, false, method);
	}
	
	public List<X509Certificate> getCertFromEmail(String email, boolean strictCheck, boolean needSign, boolean needCryptoCert, String selection){
		String select = null;
		boolean singleResult = false;
		if(needCryptoCert){
			// A switch on a String throws NullPointerException for null, so callers must pass a
			// selection whenever needCryptoCert is true.
			switch (selection) {
				
				case "longest":
					select = "c_valid_to DESC";
					singleResult = true;
					break;
				case "newest":
					select = "c_valid_from DESC";
					singleResult = true;
					break;
				default:
					singleResult = false;
					break;
			}
		}
		
		List<X509Certificate> ret = new ArrayList<X509Certificate>();
		Cursor c = null;
		Calendar cal = Calendar.getInstance();
		String addnoselect="";
		if(!R2Mail2.ALLOW_SELFSIGNED)
			addnoselect += " AND c_isca = 0";
		if(strictCheck)
			addnoselect += " AND (c_extkeyusage LIKE '%1.3.6.1.5.5.7.3.4%' OR c_extkeyusage IS NULL)";
		try{
			// The email is bound as an argument inside the LIKE pattern, while the current time is
			// written into the SQL as a number.
			c = mDb.query("certificates", new String[]{"c_cert","c_email", "c_keyusage"}, "c_email LIKE ? AND c_valid_from < " + cal.getTimeInMillis() + " AND c_valid_to > " + cal.getTimeInMillis() + addnoselect, new String[]{"%" + email + "%"}, null, null, select);
			
			while(c != null && c.moveToNext()){
				String keyUsage = c.getString(2);
				if(strictCheck){
					if(keyUsage == null)
						continue;
					if (needSign && !keyUsage.contains("0") && !keyUsage.contains("1"))
						continue;
					if (needCryptoCert && !keyUsage.contains("3") && !keyUsage.contains("2"))
						continue;
				}
				// c_email cannot be NULL here, since LIKE on a NULL value never selects the row.
				String[] emails = c.getString(1).split(",");
				for(String mail : emails){
					if(email.equalsIgnoreCase(mail)){
						if(!c.isNull(0))
							try {
								// A row whose blob cannot be parsed is logged and skipped. The
								// break after the first matching address keeps a certificate from
								// being added twice when its list repeats the address.
								ret.add(new FullX509Certificate(c.getBlob(0)));
							} catch (Exception e) {
								log.e("Error building certificate from DB blob in getCertFromEmail: " + e.getStackTrace());
							}
						break;
					}
				}
			}
		}finally{
			if(c != null)
				c.close();
		}
		// Because the cursor was ordered, the first element is the longest-valid or the newest
		// certificate; subList returns a view backed by ret.
		if(singleResult && ret.size() > 1)
			return ret.subList(0, 1);
		else
			return ret;
	}
	
	/**
	 * get the exact certificate specified by a table index from our local x509 store
	 * @param index index to the sqlite db
	 * @return the FullX509Certificate
	 */
	
	public FullX509Certificate getCert(int index){
		// Returns null when no row has this id or when the stored bytes cannot be parsed.
		Cursor c = mDb.query("certificates", new String[]{"c_cert"}, "_id = " + index, null, null, null, null);
		FullX509Certificate x509 = null;
		if(c.moveToFirst()){
			try {
				x509 = new FullX509Certificate(c.getBlob(0));
			} catch (Exception e) {
				x509 = null;
			} 
		}
			
		c.close();
		return x509;
	}
	
	/**
	 * Returns every CA-flagged certificate from any store as a plain X509Certificate; rows that
	 * cannot be parsed are skipped without logging.
	 */
	public X509Certificate[] getTrustedRoots(){
		ArrayList<X509Certificate> tmp = new ArrayList<X509Certificate>();
		Cursor c = null;
		try{
			c = mDb.query("certificates", new String[]{"c_cert"}, "c_isca = 1", null, null, null, null);
			
			while(c.moveToNext()){
				try{
					tmp.add(new FullX509Certificate(c.getBlob(0)).getCertificate());
				}catch(Exception e){}
			}
		}finally{
			if(c != null)
				c.close();
		}
		return tmp.toArray(new X509Certificate[]{});
	}
	
	/**
	 * get all root certificates from the database that where loaded by the user
	 * @return ArrayList with the root certificates
	 */
	
	public ArrayList<FullX509Certificate> getRootCerts(){
		// Like getTrustedRoots, but returns FullX509Certificate objects and leaves out rows whose
		// store is the system cacerts directory path. Rows with a NULL c_certstore are kept,
		// because IS NOT treats NULL as a value.
		ArrayList<FullX509Certificate> tmp = new ArrayList<FullX509Certificate>();
		Cursor c = null;
		try{
			c = mDb.query("certificates", new String[]{"c_cert"}, "c_isca = 1 AND c_certstore IS NOT '/system/etc/security/cacerts/'", null, null, null, null);
			
			while(c.moveToNext()){
				try{
					tmp.add(new FullX509Certificate(c.getBlob(0)));
				}catch(Exception e){}
			}
		}finally{
			if(c != null)
				c.close();
		}
		return tmp;
	}
	
	/**
	 * get all end user certificates from the database
	 * @return ArrayList with the end user certificates
	 */
	public ArrayList<FullX509Certificate> getPublicCerts(){
		// Returns all non-CA rows, regardless of validity or key alias.
		ArrayList<FullX509Certificate> tmp = new ArrayList<FullX509Certificate>();
		Cursor c = null;
		try{
			c = mDb.query("certificates", new String[]{"c_cert"}, "c_isca = 0", null, null, null, null);
			
			while(c.moveToNext()){
				try{
					tmp.add(new FullX509Certificate(c.getBlob(0)));
				}catch(Exception e){}
			}
		}finally{
			if(c != null)
				c.close();
		}
		return tmp;
	}
	
	/**
	 * Returns the distinct key aliases of certificates that are valid now, have c_keyalias set,
	 * and list email exactly, ignoring case. With strict checking, a row also needs usage digit 0
	 * or 1. The aliases are the values getPrivateKey looks up.
	 */
	public List<String> getSigningKeyAliasFromEmail(String email){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		boolean strictCheck = prefs.getBoolean("prefKeyStrictCertCheck", false);
		
		List<String> ret = new ArrayList<String>();
		Cursor c = null;
		Calendar cal = Calendar.getInstance();
		String addnoselect="";
		if(!R2Mail2.ALLOW_SELFSIGNED)
			addnoselect += " AND c_isca = 0";
		if(strictCheck)
			addnoselect += " AND (c_extkeyusage LIKE '%1.3.6.1.5.5.7.3.4%' OR c_extkeyusage IS NULL)";
		
		try{
			c = mDb.query("certificates", new String[]{"c_keyalias","c_email", "c_keyusage"}, "c_email LIKE ? AND c_valid_from < " + cal.getTimeInMillis() + " AND c_valid_to > " + cal.getTimeInMillis() + " AND c_keyalias NOT NULL" + addnoselect, new String[]{"%" + email + "%"}, null, null, null);
			while(c.moveToNext()){
				String keyUsage = c.getString(2);
				if(strictCheck){
					if(keyUsage == null)
						continue;
					if(!keyUsage.contains("0") && !keyUsage.contains("1"))
						continue;
				}
				for(String mail : c.getString(1).split(",")){
					if(email.equalsIgnoreCase(mail) && !ret.contains(c.getString(0))){
						ret.add(c.getString(0));
					}
				}
			}
		}finally{
			if(c != null)
				c.close();
		}
		return ret;
	}	
	
	/**
	 * Same selection as getSigningKeyAliasFromEmail, but returns row ids, which getKeyAlias,
	 * getKeyPass and getCert accept.
	 */
	public ArrayList<Integer> getSigningKeyIdsFromEmail(String email){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		boolean strictCheck = prefs.getBoolean("prefKeyStrictCertCheck", false);
		
		ArrayList<Integer> ret = new ArrayList<Integer>();
		Cursor c = null;
		Calendar cal = Calendar.getInstance();
		String addnoselect="";
		if(!R2Mail2.ALLOW_SELFSIGNED)
			addnoselect += " AND c_isca = 0";
		if(strictCheck)
			addnoselect += " AND (c_extkeyusage LIKE '%1.3.6.1.5.5.7.3.4%' OR c_extkeyusage IS NULL)";
		
		try{
			c = mDb.query("certificates", new String[]{"_id","c_email", "c_keyusage"}, "c_email LIKE ? AND c_valid_from < " + cal.getTimeInMillis() + " AND c_valid_to > " + cal.getTimeInMillis() + " AND c_keyalias NOT NULL" + addnoselect, new String[]{"%" + email + "%"}, null, null, null);
			
			while(c != null && c.moveToNext()){
				String keyUsage = c.getString(2);
				if(strictCheck){
					if(keyUsage == null)
						continue;
					if(!keyUsage.contains("0") && !keyUsage.contains("1"))
						continue;
				}
				for(String mail : c.getString(1).split(",")){
					if(email.equalsIgnoreCase(mail) && !ret.contains(c.getInt(0))){
						ret.add(c.getInt(0));
					}
				}
			}
		}finally{
			if(c != null)
				c.close();
		}
		return ret;
	
	}
	
	/**
	 * Returns the row ids of every certificate with a key alias that is valid now, regardless of
	 * address. Strict checking uses a different extended-key-usage OID pattern and requires usage
	 * digit 0 or 4.
	 */
	public ArrayList<Integer> getAuthenticationKeyIds(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		boolean strictCheck = prefs.getBoolean("prefKeyStrictCertCheck", false);
		
		ArrayList<Integer> ret = new ArrayList<Integer>();
		Cursor c = null;
		Calendar cal = Calendar.getInstance();
		String addnoselect="";
		if(!R2Mail2.ALLOW_SELFSIGNED)
			addnoselect += " AND c_isca = 0";
		if(strictCheck)
			addnoselect += " AND (c_extkeyusage LIKE '%1.3.6.1.5.5.7.3.2%' OR c_extkeyusage IS NULL)";
		
		try{
			c = mDb.query("certificates", new String[]{"_id","c_email", "c_keyusage"}, "c_valid_from < " + cal.getTimeInMillis() + " AND c_valid_to > " + cal.getTimeInMillis() + " AND c_keyalias NOT NULL" + addnoselect,null, null, null, null);
			
			while(c != null && c.moveToNext()){
				String keyUsage = c.getString(2);
				if(strictCheck){
					if(keyUsage == null)
						continue;
					if(!keyUsage.contains("0") && !keyUsage.contains("4"))
						continue;
				}
				ret.add(c.getInt(0));
			}
		}finally{
			if(c != null)
				c.close();
		}
		return ret;
	
	}
	
	/**
	 * get list of all keyids in the database
	 * @return ArrayList<Integer>
	 */
	public ArrayList<Integer> getAllKeyIds(){
		// Includes expired and CA rows; only the presence of a key alias counts.
		ArrayList<Integer> ret = new ArrayList<Integer>();
		Cursor c = null;
		try{
		c = mDb.query("certificates", new String[]{"_id"}, "c_keyalias NOT NULL", null, null, null, null);
		
			while(c != null && c.moveToNext()){
				ret.add(c.getInt(0));
				}
		}finally{
			if(c != null)
			c.close();
			}
		return ret;
	}
	
	/**
	 * get a HashMap with list of Idexes for all authentication certificates in the database and their
	 * matching Full X509 Certificates
	 * @return HashMap<Integer, FullX509Certificate>
	 */
	public HashMap<Integer, FullX509Certificate> getAuthenticationCertificates(){
		// Like getAuthenticationKeyIds, but maps each row id to its parsed certificate; rows whose
		// blob cannot be parsed are left out of the map.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		boolean strictCheck = prefs.getBoolean("prefKeyStrictCertCheck", false);
		
		HashMap<Integer, FullX509Certificate> ret = new HashMap<Integer, FullX509Certificate>();
		Cursor c = null;
		Calendar cal = Calendar.getInstance();
		String addnoselect="";
		if(!R2Mail2.ALLOW_SELFSIGNED)
			addnoselect += " AND c_isca = 0";
		if(strictCheck)
			addnoselect += " AND (c_extkeyusage LIKE '%1.3.6.1.5.5.7.3.2%' OR c_extkeyusage IS NULL)";
		try{
			c = mDb.query("certificates", new String[]{"_id","c_email", "c_keyusage", "c_cert"}, "c_valid_from < " + cal.getTimeInMillis() + " AND c_valid_to > " + cal.getTimeInMillis() + " AND c_keyalias NOT NULL" + addnoselect,null, null, null, null);
			
			while(c != null && c.moveToNext()){
				String keyUsage = c.getString(2);
				if(strictCheck){
					if(keyUsage == null)
						continue;
					if(!keyUsage.contains("0") && !keyUsage.contains("4"))
						continue;
				}
				try{
					ret.put(c.getInt(0), new FullX509Certificate(c.getBlob(3)));
				}catch(UnsupportedEncodingException | CertificateException e){}
			}
		}finally{
			if(c != null)
				c.close();
		}
		return ret;
	
	}
	
	/**
	 * get the keyalias for the certificate with the given id from our local keystore
	 * @param index index to the sqlite db
	 * @return the keyalias as a string
	 */
	
	public String getKeyAlias(int index){
		// Returns null when the row is missing or has no key alias.
		Cursor c = mDb.query("certificates", new String[]{"c_keyalias"}, "_id = " + index, null, null, null, null);
		String ret = null;
		if(c.moveToFirst())
				ret = c.getString(0);		
		c.close();
		return ret;
	}
	
	/**
	 * get the password to the private key associated with the given id from the local keystore
	 * @param index index to the sqlite db
	 * @return the password
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws NoSuchPaddingException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 */
	public String getKeyPass(int index) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException{
		Cursor c = null;
		String ret = null;
		// Without a cached master password nothing is decrypted and null is returned, just as when
		// no password is stored; isKeyPassStored tells the two cases apart.
		String mpass = MasterKeyCacheService.getMasterPass();
		try{
			c = mDb.query("certificates", new String[]{"c_keypass"}, "_id = " + index + " AND c_keypass NOT NULL", null, null, null, null);
			if(c.moveToFirst() && mpass != null)
				ret = Util.rsaDecrypt(c.getString(0), mpass);
		}finally{
			if(c != null)
				c.close();
		}
		return ret;
	}
	
	/**
	 * Check whether a password is saved for a key
	 * @param id id of the certificate to test
	 * @return true = password saved / false = no password saved
	 */
	public boolean isKeyPassStored(int id){
		// Only checks for a non-NULL c_keypass, so it works without the master password.
		Cursor cursor = null;
		try{
			cursor = mDb.query("certificates", new String[]{"c_keypass"}, "_id = " + id + " AND c_keypass NOT NULL", null, null, null, null);
			if(cursor.moveToFirst()){
				cursor.close();
				cursor=null;
				return true;
			}
		}finally{
			if(cursor != null){
				cursor.close();
				cursor = null;
			}
		}
		return false;
	}
	
	/**
	 * set the password for the private key associated with the given id from the local keystore
	 * @param index index to the sqlite db
	 * @param password the password to store, null removes it
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws NoSuchPaddingException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 */
	public void setKeyPass(int index, String password) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException{
		// Encrypts with the app's RSA public key, so a password can be stored even when the master
		// password is not cached. A null password clears the column. When R2Mail2.RSA_PUB_KEY is
		// null nothing is written, not even the clearing.
		ContentValues values = new ContentValues();
		String pubkey = R2Mail2.RSA_PUB_KEY;
		
		if(pubkey != null){
			if(password != null)
				values.put("c_keypass", Util.rsaEncrypt(password, pubkey));
			else
				values.putNull("c_keypass");
			mDb.update("certificates", values, "_id = ?", new String[]{index + ""});
		}
	}
	
	/**
	 * delete the password from the certificate with the given index in the db
	 * @param index the index to delete the password on
	 */
	public void removeKeyPass(int index){
		// Clears the stored password even when no RSA public key is available, which setKeyPass
		// with null would not do.
		ContentValues values = new ContentValues();
		values.putNull("c_keypass");
		mDb.update("certificates", values, "_id = ?", new String[]{index + ""});
	}
	
	/**
	 * get a hash map with all keypasswords and their key value 
	 * @return HashMap<String, String> with keypasswords
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws NoSuchPaddingException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 */
	public HashMap<String, String> getKeyPassMap() throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, IOException, BadPaddingException, InvalidKeyException, InvalidKeySpecException{
		// Maps a row fingerprint to the decrypted password for every row that has one. The
		// fingerprint is the Base64 SHA-256 of the serial, SKI hex and issuer strings, in that
		// order, each skipped when NULL. getKeyIDMap and setKeyPassMap compute the same value, so
		// the three must change together. The fingerprint is built from certificate fields, not
		// row ids, so the map still matches rows re-imported under new ids.
		HashMap<String, String> ret = new HashMap<String, String>();

		Cursor c = null;
		try{
			c = mDb.query("certificates", new String[]{"_id","c_serial","c_ski","c_issuer", "c_keypass"}, "c_keypass NOT NULL", null, null, null, null);
	
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			String hash;
			
			while(c != null && c.moveToNext()){
				// reset clears the digest state left over from the previous row, so each
				// fingerprint covers one row only.
				sha.reset();
				if(!c.isNull(1))
					sha.update(c.getString(1).getBytes());
				if(!c.isNull(2))
					sha.update(c.getString(2).getBytes());
				if(!c.isNull(3))
					sha.update(c.getString(3).getBytes());
				hash = Base64.encodeBase64String(sha.digest());
				// Uses the same cached master password as getKeyPass, read again for each row.
				ret.put(hash, Util.rsaDecrypt(c.getString(4), MasterKeyCacheService.getMasterPass()));
			}
		}finally{
			if(c != null)
				c.close();
		}
		return ret;
	}
	
	/**
	 * get a HashMap with the c_id as key and the hash as value
	 * @return HashMap<Integer, String>
	 */
	public HashMap<Integer, String> getKeyIDMap() {
		// Maps the row id of each row with a key alias to the fingerprint getKeyPassMap uses; rows
		// are not limited to those with a password. If SHA-256 is unavailable, the empty map is
		// returned.
		HashMap<Integer, String> ret = new HashMap<Integer, String>();

		Cursor c = null;
		try{
			c = mDb.query("certificates", new String[]{"_id","c_serial","c_ski","c_issuer"}, "c_keyalias NOT NULL", null, null, null, null);
						
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			String hash;
			
			while(c != null && c.moveToNext()){
				sha.reset();
				if(!c.isNull(1))
					sha.update(c.getString(1).getBytes());
				if(!c.isNull(2))
					sha.update(c.getString(2).getBytes());
				if(!c.isNull(3))
					sha.update(c.getString(3).getBytes());
				hash = Base64.encodeBase64String(sha.digest());
				ret.put(c.getInt(0), hash);
			}
		}catch(NoSuchAlgorithmException e){
			;
		} finally{
			if(c != null)
				c.close();
		}
		return ret;
	}
	
	/**
	 * set password to certificates passed in keymap with the certificate identifying hash and the password as value
	 * @param keymap
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws NoSuchPaddingException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 */
	public void setKeyPassMap(HashMap<String, String> keymap) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, IOException, BadPaddingException, InvalidKeyException, InvalidKeySpecException{
		// Reverse of getKeyPassMap: recomputes the fingerprint of each row with a key alias and
		// stores the matching password through setKeyPass, which encrypts it again. Missing and
		// empty passwords are skipped, so this method never clears a stored password.
		Cursor c = null;
		try{

			c = mDb.query("certificates", new String[]{"_id","c_serial","c_ski","c_issuer"}, "c_keyalias IS NOT NULL", null, null, null, null);			
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			String hash;
			
			while(c.moveToNext()){
				sha.reset();
				
				if(!c.isNull(1))
					sha.update(c.getString(1).getBytes());
				if(!c.isNull(2))
					sha.update(c.getString(2).getBytes());
				if(!c.isNull(3))
					sha.update(c.getString(3).getBytes());
				
				hash = Base64.encodeBase64String(sha.digest());
				
				String pass = keymap.get(hash);
				if(pass != null && !pass.isEmpty())
					setKeyPass(c.getInt(0), pass);
			}
		}finally{
			if(c != null)
				c.close();
		}
	}
	
	/**
	 * get the certalias for the certificate at the given id in the database
	 * @param index
	 * @return the certalias
	 */
	
	public String getCertAlias(int index){
		// Returns null when the row is missing or its cert alias is NULL.
		Cursor c = mDb.query("certificates", new String[]{"c_certalias"}, "_id = " + index, null, null, null, null);
		String ret = null;
		if(c.moveToFirst() && !c.isNull(0))
				ret = c.getString(0);
		c.close();
		return ret;
	}
	
	/**
	 * get the subject field for the certificate with the given id
	 * @param index index to the certificate in the db
	 * @return the subject string
	 */
	
	public String getSubject(int index){
		// The id is bound as a string; the INTEGER affinity of _id still makes it compare as a
		// number.
		return getSubject("_id", index+"");
	}
	
	/**
	 * get the subject string from the database using the given field with the given search string
	 * @param field the field we use to retrieve the subject string
	 * @param search the content used for the field to identify the right row in table
	 * @return The Subject String representing the x509 Certificates subject
	 */
	public String getSubject(String field, String search){
		// A null search is bound as an empty string, because query selection arguments may not be
		// null.
		if(search == null)
			search ="";
		// field goes into the SQL text as given, so it must be a column name; only the value is
		// bound. The subject of the first matching row is returned.
		Cursor c = mDb.query("certificates", new String[]{"c_subject"}, field + " = ?", new String[]{search}, null, null, null);
		String ret = null;
		if(c.moveToFirst()){
			ret = c.getString(0);
		}
		c.close();
		return ret;
	}
	
	/**
	 * get the cursor for the Recipient Info Activity List
	 * @return the cursor to the list
	 */
	
	public Cursor getRecipientInfoCursor(){
		// Returns an open cursor over certificates that have a key alias; the caller must close
		// it.
		return mDb.query("certificates", new String[]{"c_subject","c_keyalias","c_cert","c_keypass", "_id"}, "c_keyalias NOT NULL",null, null, null, null);
	}
	
	/**
	 * get a Map of certificates that are list for the given mail address
	 * @param mail the email address for which the certificates are needed
	 * @return HashMap<FullX509Certificate,Integer> with Certificate and database index
	 */
	
	public HashMap<FullX509Certificate, Integer> getCertificateForKeys(String mail){
		ArrayList<FullX509Certificate> certs = new ArrayList<FullX509Certificate>();
		ArrayList<Integer> dbids = new ArrayList<Integer>(); 
		Cursor c = null;
		try{
			c = mDb.query("certificates", new String[]{"c_cert","c_keyalias", "c_email", "_id"}, "c_keyalias NOT NULL", null, null, null, null);
			while(c.moveToNext()){
				try {
					String emails = "";
					if(!c.isNull(2))
						emails = c.getString(2);
					if(!c.isNull(2) && mail != null && emails.contains(mail)){
						certs.add(0,new FullX509Certificate(c.getBlob(0)));	
						dbids.add(0, c.getInt(3));
					}else{
						certs.add(new FullX509Certificate(c.getBlob(0)));
						dbids.add(c.getInt(3));
					}
				} catch (UnsupportedEncodingException | CertificateException e) {;}
			}
		}finally{
			if(c != null)
				c.close();
		}
		LinkedHashMap<FullX509Certificate, Integer> ret = new LinkedHashMap<FullX509Certificate, Integer>();
		for(int i = 0; i < certs.size(); i++){
			ret.put(certs.get(i), dbids.get(i));
		}
		return ret;
	}
	
	/**
	 * get a cursor to the certificates matching the subject key identifier or, without one, issuer and serial
	 * @param ski
	 * @param serial
	 * @param issuer
	 * @param fields
	 * @return Cursor or null if nothing to search for
	 */
	private Cursor findCerts(String ski, String serial, String issuer, String[] fields){
		// An SKI is used only when it is longer than one character. Otherwise both issuer and
		// serial are required, and with neither the cursor stays null, which callers treat as no
		// match.
		Cursor cursor = null;
		if(ski != null && ski.length() > 1){
			cursor = mDb.query("certificates", fields, 
					"c_ski = ?", 
					new String[]{ski}, 
					null, null, null);
		}else if(serial != null && issuer != null){
			cursor = mDb.query("certificates", fields, 
					"c_issuer = ? AND c_serial = ?", 
					new String[]{issuer, serial}, 
					null, null, null);
		}
		return cursor;
	}
	
	/**
	 * Method to get PrivateKey for Signing or Decryption
	 */
	public PrivateKey getPrivateKey(Context c, String alias, String keypass) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{
		// Loads a private key by alias from the store recorded on the first row with that key
		// alias. Only the store location 'private.bks' (in any case) is handled: it is opened with
		// the 'keyStoreIntegrityPass' preference, which is empty if unset, and the key is read
		// with keypass. Any other location, including 'Android Keystore', gives null.
		Cursor cursor = null;
		PrivateKey key = null;
		KeyStore keystore;
		try{
			cursor = mDb.query("certificates", new String[]{"c_certstore", "c_certstoretype"}, "c_keyalias = ?", new String[]{alias}, null, null, null);
			
			if(cursor != null && cursor.moveToFirst()){				
				
				if(cursor.getString(0).equalsIgnoreCase("private.bks")){	//we got a bks keystore from our own application set at import thread
					String KEYSTORE_INTEGRITY_PASS = PreferenceManager.getDefaultSharedPreferences(c).getString("keyStoreIntegrityPass", "");

					keystore = KeyStore.getInstance(cursor.getString(1), new BouncyCastleProvider());
					if(cursor.getString(0).startsWith("/")){
						keystore.load(new FileInputStream(cursor.getString(0)), KEYSTORE_INTEGRITY_PASS.toCharArray());
						key = (PrivateKey)keystore.getKey(alias, keypass.toCharArray());						
					}else{
						// openFileInput resolves the name inside the app's files directory, the
						// same place loadFromKeyStore uses for relative locations.
						keystore.load(c.openFileInput(cursor.getString(0)), KEYSTORE_INTEGRITY_PASS.toCharArray());
						key = (PrivateKey)keystore.getKey(alias, keypass.toCharArray());
					}
				}else if(cursor.getString(0).equalsIgnoreCase("Android Keystore")){	//we got a key from the android keystore

				}
			}		
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return key;
	}
	
	/**
	 * Method to get the Path of an Internal Keystore containing the key with the given id
	 * @param id the id of the key
	 * @return the path as a string
	 */
	
	public String getKeyStorePath(int id){
		// Returns an empty string, not null, when the row is missing or has no store location.
		Cursor cursor = mDb.query("certificates", new String[]{"c_certstore"}, "_id = ?", new String[]{"" + id}, null, null, null);

		String ret = "";
		if(cursor.moveToFirst()){
			if(!cursor.isNull(0))
				ret = cursor.getString(0);
		}
		if(cursor != null){
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * get a list of all keystore paths in the db
	 * @return ArrayList<String> with all the paths
	 */
	
	public ArrayList<String> getKeyStoreList(){
		ArrayList<String> ret = new ArrayList<String>();
		
		// A distinct query, so each store location appears once however many certificates came
		// from it.
		Cursor cursor = mDb.query(true, "certificates", new String[]{"c_certstore"}, "c_certstore NOT NULL", null, null, null, null, null);
		while(cursor.moveToNext()){
			ret.add(cursor.getString(0));
		}
		if(cursor != null){
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * Starts the chain with cert as its only element; in the returned list each later element
	 * signed the one before it.
	 */
	public ArrayList<FullX509Certificate> getChain(FullX509Certificate cert, boolean downloadIfSelfSigned, boolean onlyCryptapp) throws CertificateException{
		ArrayList<FullX509Certificate> chain = new ArrayList<FullX509Certificate>();
		chain.add(cert);
		return getChain(chain, downloadIfSelfSigned, onlyCryptapp);
	}
	
	/**
	 * Extends the chain recursively from its last element until that element is self-signed or no
	 * issuer is found. Issuers come first from CA rows that match the AKI against c_ski or the
	 * issuer name against c_subject; the first one that is valid now and verifies the signature is
	 * taken. Failing that, with downloadIfSelfSigned set, AIA URLs are tried. A leaf, a stored
	 * intermediate and a stored self-signed root give a list of three that ends at the root.
	 */
	public ArrayList<FullX509Certificate> getChain(ArrayList<FullX509Certificate> chain, boolean downloadIfSelfSigned, boolean onlyCryptapp) throws CertificateException{
		//first we get the last element in the cert chain
		FullX509Certificate certloc = chain.get(chain.size()-1);
		if(certloc != null && !certloc.isSelfSigned()){
			Cursor cursor = null;
			String[] fields;
			String select;
			// With an AKI, matching either c_ski or c_subject widens the search and the signature
			// check below decides; without one, only the issuer name is compared.
			if(certloc.getAuthorityKeyIdentifierHexString() != null){
				fields = new String[]{certloc.getAuthorityKeyIdentifierHexString(), certloc.getIssuer()};
				select = "c_isca = 1 AND (c_ski = ? OR c_subject = ?)";
			}else{
				fields = new String[]{certloc.getIssuer()};
				select = "c_isca = 1 AND c_subject = ?";
			}
			// With onlyCryptapp false, CA rows recorded as coming from the two system store paths
			// are excluded. Rows with a NULL store stay eligible, because IS NOT compares NULL as
			// a value.
			if(!onlyCryptapp)
				select += " AND c_certstore IS NOT " + "'/system/etc/security/cacerts.bks' AND c_certstore IS NOT "+"'/system/etc/security/cacerts/'";
			try{
				cursor = mDb.query("certificates", new String[]{"c_cert"}, select, fields, null, null, null);
				while(cursor.moveToNext()){
					if(!cursor.isNull(0)){
						FullX509Certificate certip = new FullX509Certificate(cursor.getBlob(0));
						if(certip.isValid()){
							if(certloc.isSigneBy(certip)){
								chain.add(certip);
								// The recursive call runs while this cursor is still open; finally
								// closes it once the call returns.
								return getChain(chain, downloadIfSelfSigned, onlyCryptapp);
							}
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				log.e("Error loading certificate from DB", e.getStackTrace());
			}finally{
				if(cursor != null)
					cursor.close();
			}
			//no cert in the database available so we need to download the certificate
			if(certloc.getAuthorityInformationAccess() != null && downloadIfSelfSigned){
				log.d("Trying to download issuer cert from aia information...");
				for(String url: certloc.getAuthorityInformationAccess()){
					try {
						FullX509Certificate certip = new FullX509Certificate(CertCrlOcspDownloader.downloadCert(url));
						if(certip.isValid()){
							// A downloaded issuer that is self-signed is not taken, so a download
							// never ends the chain at a root; roots have to come from the
							// database.
							if(certloc.isSigneBy(certip) && !certip.isSelfSigned()){
								chain.add(certip);
								log.d("found issuer cert!");
								// The downloaded issuer is stored before recursing, so a later
								// lookup for the same issuer is answered from the database.
								storeCertificate(certip, null, null, null, null);
								return getChain(chain, downloadIfSelfSigned, onlyCryptapp);
							}
						}
					} catch (IOException e) {
						log.e("Error while downloading the issuer certificate: " + e.getMessage(), e.getStackTrace());
					}catch (NamingException e){
						log.e("Error while downloading the issuer certificate: " + e.getMessage(), e.getStackTrace());
					}catch (Exception e){
						log.e("Error while downloading the issuer certificate: " + e.getMessage(), e.getStackTrace());
					}
				}
			}
		}
		// Reached when the last element is self-signed or null, or when no issuer could be found.
		return chain;
	}
	
	//CRL DB handling
	public void storeCRL(X509CRL crl, String crldp){
		// Stores or replaces the CRL for one distribution point; a null CRL or point is only
		// logged.
		if(crl != null && crldp != null){
			ContentValues values = new ContentValues();
			log.i("storing crl " + crldp + " to db ...");
			values.put("crl_version", crl.getVersion());
			values.put("crl_sigalg", crl.getSigAlgName());
			values.put("crl_issuer", crl.getIssuerDN().toString());
			values.put("crl_thisupdate", crl.getThisUpdate().getTime());
			values.put("crl_nextupdate", crl.getNextUpdate().getTime());
			values.put("crl_distpoint", crldp);
			
			byte[] aki = crl.getExtensionValue(Extension.authorityKeyIdentifier.getId());
			if(aki != null){
				AuthorityKeyIdentifier akie = new AuthorityKeyIdentifier(aki);
				
				values.put("crl_aki", Util.getHex(akie.getKeyIdentifier()));
			}
			
			byte[] crlNumber = crl.getExtensionValue(Extension.cRLNumber.getId());
			if(crlNumber != null){
				// The extension value is an octet string that wraps the DER CRLNumber, so it is
				// unwrapped twice: first the octet string, then the number inside it. A parse
				// failure leaves crl_number NULL.
				ASN1InputStream temp = new ASN1InputStream(crlNumber);
				ASN1InputStream oct;
				try {
					ASN1OctetString octet = (ASN1OctetString)temp.readObject();
					oct = new ASN1InputStream(octet.getOctets());
					CRLNumber cNumber = CRLNumber.getInstance(oct.readObject());
					values.put("crl_number", cNumber.toString());
				} catch (IOException e) {
					//crlnumber is null - do nothing
				}
			}
			
			Cursor cursor = null;			
			try {
				values.put("crl_crl", crl.getEncoded());
				try{
					// The lookup is by distribution point only, so a newer CRL from the same point
					// replaces the old row.
					cursor = mDb.query("crls", new String[]{"_id"}, "crl_distpoint = ?", new String[]{crldp}, null, null, null);
					if(cursor != null && cursor.moveToFirst()){
						mDb.update("crls", values, "_id = ?", new String[]{"" + cursor.getInt(0)});
					}else
						mDb.insert("crls", "crl_crl", values);
				}finally{
					if(cursor!= null)
						cursor.close();
				}
			} catch (CRLException e) {
				// An encoding failure returns before the success log and leaves any earlier CRL
				// for this point untouched.
				log.e("Error encoding CRL - CRL for DB " + crldp + " is not stored: " + e.getMessage(), e.getStackTrace());
				return;
			}
				
			log.i("... crl stored");
		}else
			log.e("Error storing CRL: CRL or CRLDP are NULL");
	}
	
	/**
	 * Returns the stored CRL only while the current time lies between its this-update and
	 * next-update times. Outside that window, or when nothing is stored, the result is null, so
	 * callers have to fetch a fresh CRL. Parse failures are logged and also give null.
	 */
	public X509CRL getCRL(String crldp){
		Calendar cal = Calendar.getInstance();
		Cursor cursor = mDb.query("crls", new String[]{"crl_crl"}, "crl_distpoint = ? AND crl_thisupdate < " + cal.getTimeInMillis() + " AND crl_nextupdate > " + cal.getTimeInMillis(), new String[]{crldp}, null, null, null);
		X509CRL ret = null;
		if(cursor.moveToFirst()){
			try{
				byte[] enc_crl = cursor.getBlob(0);
				ByteArrayInputStream bain = new ByteArrayInputStream(enc_crl);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				ret = (X509CRL)cf.generateCRL(bain);
				bain.close();
			}catch (CRLException e) {
				log.e("Error getting CRL from Database for CRLDP: " + crldp + " - " + e.getMessage(), e.getStackTrace());
			} catch (CertificateException e) {
				log.e("Error getting CRL from Database for CRLDP: " + crldp + " - " + e.getMessage(), e.getStackTrace());
			} catch (IOException e) {
				log.e("Error getting CRL from Database for CRLDP: " + crldp + " - " + e.getMessage(), e.getStackTrace());
			}finally{
				if(cursor != null)
					cursor.close();
			}
		}
		
		return ret;
	}
	
	public void deleteCRL(String crldp){
		mDb.delete("crls", "crl_distpoint = ?", new String[]{crldp});
	}
	
	public void deleteAllCRLs(){
		mDb.delete("crls", null, null);
	}
	
	// PGP Methods
	
	/**
	 * Store a PGPPublicKeyRing to database including all public keys in the ring
	 * @param pubRing
	 * @return the id of the ring in the db
	 * @throws IOException
	 */
	public int storePGPKeyRing(PGPPublicKeyRing pubRing) throws IOException{
		// Writes the ring row and one row per public key in one transaction, so a failure leaves
		// neither. The ring is upserted by master key id and type, so importing an updated ring
		// refreshes the stored data and its key rows. Addresses from the user ids are added as
		// contacts in the message database, outside this transaction.
		int ret_id;
		mDb.beginTransaction();
		try{
		ContentValues values = new ContentValues();
		
		PGPPublicKey masterKey = pubRing.getPublicKey();		
		long keyID = masterKey.getKeyID();
		
		values.put("c_master_key_id", Long.valueOf(keyID));
		
		// Element 0 holds the newline-joined user ids and element 1 the comma-joined addresses;
		// either may be null.
		String userIds[] = getUserIDsAndEmail(masterKey);
		if(userIds[0] != null)
			values.put("c_master_key_uid", userIds[0]);
		else
			values.putNull("c_master_key_uid");
		if(userIds[1] != null){
			values.put("c_master_key_email", userIds[1]);
			MessageDatabase msg = null;
			try{
				msg = R2Mail2.getMsgDb(con);
				for(String address: userIds[1].split(",")){
					msg.addContact(null, address, true);
				}
			}finally{
				if(msg != null)
					R2Mail2.closeMsgDb(con);
			}
		}
		else
			values.putNull("c_master_key_email");
		values.put("c_type", 1);
		values.put("c_key_ring_data", pubRing.getEncoded());
		
		ret_id = insertPGPKeyRing(values);
		// Throwing here skips setTransactionSuccessful, so endTransaction rolls the transaction
		// back.
		if(ret_id == -1)
			throw new IOException("Error saving public key ring " + keyID + " failed");
		
		Iterator<?> it = pubRing.getPublicKeys();
		
		while(it.hasNext()){
			PGPPublicKey key_el = (PGPPublicKey) it.next();
			// A revocation on the master key is passed on, so every key of a revoked master is
			// stored as revoked.
			storePGPKey(ret_id, key_el, masterKey.hasRevocation());
		}
	
		mDb.setTransactionSuccessful();
		}finally{
			mDb.endTransaction();
		}
		return ret_id;
	}
	
	/**
	 * Store a PGPSecretKeyRing to database including all secret keys in the ring
	 * @param secRing
	 * @return the id of the ring in the db
	 * @throws IOException
	 */
	public int storePGPKeyRing(PGPSecretKeyRing secRing) throws IOException{
		// Stores a secret ring as type 0, in its own row beside any public ring of the same master
		// key, and adds no contacts. Only keys that carry private material become key rows, so
		// entries without a private part are left out. After the commit the ring is tested for an
		// empty passphrase, and if it has one, '' is stored as its password.
		int ret_id;
		mDb.beginTransaction();
		try{
		ContentValues values = new ContentValues();
		PGPPublicKey masterKeyPubKey = secRing.getPublicKey();		
		long keyID = masterKeyPubKey.getKeyID();
		
		values.put("c_master_key_id", Long.valueOf(keyID));
		
		String userIds[] = getUserIDsAndEmail(masterKeyPubKey);
		if(userIds[0] != null)
			values.put("c_master_key_uid", userIds[0]);
		else
			values.putNull("c_master_key_uid");
		if(userIds[1] != null)
			values.put("c_master_key_email", userIds[1]);
		else
			values.putNull("c_master_key_email");
		values.put("c_type", 0);
		values.put("c_key_ring_data", secRing.getEncoded());
		
		ret_id = insertPGPKeyRing(values);
		if(ret_id == -1)
			throw new IOException("Error saving public key ring " + keyID + " failed");
		
		Iterator<?> it = secRing.getSecretKeys();
		
		while(it.hasNext()){
			PGPSecretKey key_el = (PGPSecretKey) it.next();
			if(!key_el.isPrivateKeyEmpty()){
				storePGPKey(ret_id, key_el, masterKeyPubKey.hasRevocation());
			}
		}
	
		mDb.setTransactionSuccessful();
		}finally{
			mDb.endTransaction();
		}
		
		//check if the private key is saved with the standard empty password. if so set the empty password
		try{
			// Re-encrypting through an empty-passphrase decryptor succeeds only if the ring's keys
			// open without a passphrase; the copy with the throwaway passphrase is discarded. A
			// PGPException means a passphrase is needed.
			PGPSecretKeyRing testing = PGPSecretKeyRing.copyWithNewPassword(secRing, new BcPBESecretKeyDecryptorBuilder(
	                new JcaPGPDigestCalculatorProviderBuilder().setProvider(new BouncyCastleProvider()).build()).build(new char[0]),
	                new BcPBESecretKeyEncryptorBuilder(secRing.getSecretKey().getKeyEncryptionAlgorithm()).build("test".toCharArray()));
			if(testing != null)
				try{
					log.d("importing pgpkey without passphrase - set stored passphrase to ''");
					// true marks ret_id as a ring id, so setPGPKeyPass does not look it up in
					// pgp_keys.
					setPGPKeyPass(ret_id, "", true);
				}catch(Exception e){
					log.e("error saving empty passphrase: " + e.getMessage(), e.getStackTrace());
				}
		}catch(PGPException e){
			//key has no empty passphrase - do nothing
		}
		
		return ret_id;
	}
	
	/**
	 * Internal function as helper function to add a single PGPPublicKey to the database
	 * @param key_ring_id the id of the key ring in the database
	 * @param key the public key to store to the database
	 * @param revoked true/false If public key is revoked in public key ring
	 * @return the database index id of the added entry in the db 
	 */
	private int storePGPKey(int key_ring_id, PGPPublicKey key, boolean revoked){
		// Builds one pgp_keys row describing a public key and upserts it through insertPGPKey.
		// c_is_revoked is set only when the key is revoked and stays NULL otherwise; the queries
		// accept NULL as not revoked.
		ContentValues values = new ContentValues();
		values.put("c_key_id", Long.valueOf(key.getKeyID()));
		values.put("c_type", 1);
		values.put("c_is_master_key", Boolean.valueOf(key.isMasterKey()));
		values.put("c_algorithm", Integer.valueOf(key.getAlgorithm()));
		values.put("c_key_size", Integer.valueOf(getBits(key)));
		values.put("c_can_sign", Boolean.valueOf(pgpIsSigningKey(key)));
		values.put("c_can_encrypt", Boolean.valueOf(pgpIsEncryptionKey(key)));
		if(revoked || key.hasRevocation())
			values.put("c_is_revoked", Boolean.valueOf(true));
		values.put("c_creation", Long.valueOf(key.getCreationTime().getTime()));
		// Expiry is the creation time plus the key's valid days: a key created at time T with 30
		// valid days gets T plus 30 days in milliseconds. Zero valid days means no expiry and is
		// stored as 0, which the queries treat as never expiring.
		if(key.getValidDays() > 0)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(key.getCreationTime());
			cal.add(Calendar.DAY_OF_YEAR, key.getValidDays());
			long expiry = cal.getTimeInMillis();
			values.put("c_expiry", Long.valueOf(expiry));
		}else
			values.put("c_expiry", Integer.valueOf(0));
		values.put("c_key_ring_id", Integer.valueOf(key_ring_id));
		values.put("c_fingerprint", Util.getHex(key.getFingerprint()));
		
		return insertPGPKey(values);
	}
	
	/**
	 * Internal Function to add a PGPSecretKey to the Database
	 * @param key_ring_id 
	 * @param key
	 * @return
	 */
	private int storePGPKey(int key_ring_id, PGPSecretKey key, boolean revoked){
		// A secret key is described through its public part and stored with type 0; otherwise the
		// row has the same fields as for a public key.
		PGPPublicKey key_el = key.getPublicKey();
		
		ContentValues values = new ContentValues();
		values.put("c_key_id", Long.valueOf(key.getKeyID()));
		values.put("c_type", 0);
		values.put("c_is_master_key", Boolean.valueOf(key.isMasterKey()));
		values.put("c_algorithm", Integer.valueOf(key_el.getAlgorithm()));
		values.put("c_key_size", Integer.valueOf(getBits(key_el)));
		values.put("c_can_sign", Boolean.valueOf(pgpIsSigningKey(key_el)));
		values.put("c_can_encrypt", Boolean.valueOf(pgpIsEncryptionKey(key_el)));
		if(revoked || key_el.hasRevocation())
			values.put("c_is_revoked", Boolean.valueOf(true));
		values.put("c_creation", Long.valueOf(key_el.getCreationTime().getTime()));
		if(key_el.getValidDays() > 0)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(key_el.getCreationTime());
			cal.add(Calendar.DAY_OF_YEAR, key_el.getValidDays());
			long expiry = cal.getTimeInMillis();
			values.put("c_expiry", Long.valueOf(expiry));
		}else
			values.put("c_expiry", Integer.valueOf(0));
		values.put("c_key_ring_id", Integer.valueOf(key_ring_id));
		values.put("c_fingerprint", Util.getHex(key_el.getFingerprint()));
		
		return insertPGPKey(values);
	}

	/**
	 * get UserID and Email Adress from a PGP Public Key
	 * @param pubKey
	 * @return array of strings with UserID on first place and the Email on second
	 */
	public static String[] getUserIDsAndEmail(PGPPublicKey pubKey){
		StringBuffer userBuf = new StringBuffer();
		StringBuffer mailBuf = new StringBuffer();
		
		Iterator<?> it = pubKey.getUserIDs();
		while(it.hasNext()){
			String user_el = (String) it.next();
			userBuf.append(user_el);
			userBuf.append("\n");
			
			int s = user_el.lastIndexOf("<");
            int e = user_el.lastIndexOf(">");
            if ((s >= 0) && (e > 0)) {
            	mailBuf.append(",");
            	mailBuf.append(user_el, s + 1, e);
            } else {
            	mailBuf.append(",");
            	mailBuf.append(user_el);
            }
		}
		String email = mailBuf.toString().trim();
		
		if(email.length() > 1)
			email = email.substring(1);
		else
			email = null;
		
		String uid = userBuf.toString().trim();
		
		if(uid.length() == 0)
			uid = null;
		
		return new String[]{uid, email};
	}
	
	/**
	 * insert a PGPKeyRing into the db if it's not already in the db
	 * @param values
	 * @return the id of the inserted ring or the already in db ring
	 */
	private int insertPGPKeyRing(ContentValues values){
		// Upserts by master key id and type, so the public and secret rings of one master key live
		// in separate rows. Both branches return the ring's row id, which storePGPKeyRing uses as
		// c_key_ring_id; -1 comes only from a failed insert.
		long ret = -1;
		Cursor cursor = null;
		try{
			cursor = mDb.query("pgp_key_rings", new String[]{"_id"}, "c_master_key_id = ? AND c_type = ?", 
					new String[]{"" + values.getAsLong("c_master_key_id"), "" + values.getAsInteger("c_type")}, 
					null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				mDb.update("pgp_key_rings", values, "_id = ?", new String[]{"" + cursor.getInt(0)});
				ret = cursor.getInt(0);
				log.d("PGPKeyRing already in store - updating entry " + cursor.getInt(0));
			}else{
				ret = mDb.insert("pgp_key_rings", "c_master_key_id", values);
				log.d("PGPKeyRing added to db with id " + ret);
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return (int) ret;
	}
	
	/**
	 * insert a PGPKey into the db if it's not already in the db
	 * @param values
	 * @return the id of the inserted key or the number of updated rows for an existing key
	 */
	private int insertPGPKey(ContentValues values){
		// Keyed by key id, type and ring id, so the same key can appear once under its public ring
		// and once under its secret ring.
		long ret = -1;
		Cursor cursor = null;
		try{
			cursor = mDb.query("pgp_keys", new String[]{"_id"}, "c_key_id = ? AND c_type = ? AND c_key_ring_id = ?", 
					new String[]{"" + values.getAsLong("c_key_id"), "" + values.getAsInteger("c_type"), "" + values.getAsInteger("c_key_ring_id")}, 
					null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				ret = mDb.update("pgp_keys", values, "_id = ?", new String[]{"" + cursor.getInt(0)});
				log.d("PGPKey already in store - updating entry " + cursor.getInt(0));
			}else{
				ret = mDb.insert("pgp_keys", "c_key_id", values);
				log.d("PGPKey added to db with id " + ret);
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return (int) ret;
	}
	
	/**
	 * Deletes all keys and keyrings with the given id
	 * @param id
	 */
	public void deletePGPKeyRing(int id){
		// id is a ring row id. Keys and ring are removed together, and then the contacts'
		// encryption flags are recomputed, since the ring's addresses may no longer have a usable
		// key.
		mDb.beginTransaction();
		int keys = mDb.delete("pgp_keys", "c_key_ring_id = ?", new String[]{"" + id});
		int rings = mDb.delete("pgp_key_rings", "_id = ?", new String[]{"" + id});
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		log.d("deleted " + keys + " keys and " + rings + " keyrings for databaseid " + id);
		refreshContactEncState();
	}
	
	/**
	 * Maps each secret key's PGP key id to its pgp_keys row id; when the same key id is stored
	 * twice, the row read later wins.
	 */
	public HashMap<Long, Integer> getPGPKeyIDs(){
		HashMap<Long, Integer> ret = new HashMap<Long, Integer>();
		Cursor cursor = null;
		try{
			cursor = mDb.query("pgp_keys", new String[]{"_id","c_key_id"}, "c_key_id NOT NULL AND c_type = 0", null, null, null, null);
			while(cursor != null && cursor.moveToNext()){
				ret.put(cursor.getLong(1), cursor.getInt(0));
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return ret;
	}
	
	/**
	 * get a list of all database ids where secrets keys are saved
	 * @return
	 */
	public ArrayList<Integer> getPGPAllSecretKeyRingIDs(){
		// Returns ring row ids, not key row ids.
		ArrayList<Integer> ret = new ArrayList<Integer>();
		Cursor cursor = null;
		try{
			cursor = mDb.query("pgp_key_rings", new String[]{"_id","c_type"}, "c_type = 0", null, null, null, null);
			while(cursor != null && cursor.moveToNext()){
				ret.add(cursor.getInt(0));
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return ret;
	}
	
	/**
	 * get a list of all public key rings
	 * @return ArrayList<PGPPublicKeyRing> with all public key rings
	 */
	public ArrayList<PGPPublicKeyRing> getPGPAllPublicKeyRings(){
		// Parses each stored public ring. Only the first PGP object in each blob is read, and rows
		// that fail to parse or are not public rings are skipped.
		ArrayList<PGPPublicKeyRing> ret = new ArrayList<PGPPublicKeyRing>();
		Cursor cursor = null;
		try{
			cursor = mDb.query("pgp_key_rings", new String[]{"c_key_ring_data", "c_type"}, "c_type = 1", null, null, null, null);
			while(cursor != null && cursor.moveToNext()){
				PGPObjectFactory object = new PGPObjectFactory(cursor.getBlob(0), new BcKeyFingerprintCalculator());
				Object key = null;
				try{
					key = object.nextObject();
					if(key != null && key instanceof PGPPublicKeyRing){
						ret.add((PGPPublicKeyRing)key);
					}
				}catch(IOException e){;}
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return ret;
	}
	
	/**
	 * get a list of all secret key rings
	 * @return ArrayList<PGPSecretKeyRing> with all secret key rings
	 */
	public ArrayList<PGPSecretKeyRing> getPGPAllSecretKeyRings(){
		// Secret counterpart of getPGPAllPublicKeyRings over rings of type 0, with the same
		// skipping of rows that cannot be used.
		ArrayList<PGPSecretKeyRing> ret = new ArrayList<PGPSecretKeyRing>();
		Cursor cursor = null;
		try{
			cursor = mDb.query("pgp_key_rings", new String[]{"c_key_ring_data", "c_type"}, "c_type = 0", null, null, null, null);
			while(cursor != null && cursor.moveToNext()){
				PGPObjectFactory object = new PGPObjectFactory(cursor.getBlob(0), new BcKeyFingerprintCalculator());
				Object key = null;
				try{
					key = object.nextObject();
					if(key != null && key instanceof PGPSecretKeyRing){
						ret.add((PGPSecretKeyRing)key);
					}
				}catch(IOException e){;}
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return ret;
	}
	
	/**
	 * get a list of database ids of valid secret pgp signing keys for the given email address
	 * @return ArrayList<Integer> with database ids of the matching keys
	 */
	public ArrayList<Integer> getPGPKeyIdsForSigning(String email){
		// Returns the pgp_keys row ids of secret keys that can sign, are not revoked, are already
		// created, and are unexpired or have no expiry. Their rings must list email exactly,
		// ignoring case. These are key row ids, the kind getPGPSecretKey and getPGPKeyPass expect.
		log.d("looking for pgp keys for signing for email '" + email + "'...");
		ArrayList<Integer> ret = new ArrayList<Integer>();
		Calendar cal = Calendar.getInstance();
		long time = cal.getTimeInMillis();
		Cursor cursor = null;
		try{
			String q = "SELECT pgp_keys._id, pgp_key_rings.c_master_key_email" +
					" FROM pgp_keys INNER JOIN pgp_key_rings ON pgp_keys.c_key_ring_id = pgp_key_rings._id" +
					" WHERE pgp_key_rings.c_master_key_email NOT NULL" +
					" AND pgp_keys.c_creation < " + time +
					" AND (pgp_keys.c_expiry > " + time + " OR pgp_keys.c_expiry = 0)" +
					" AND pgp_keys.c_can_sign = 1" +
					" AND (pgp_keys.c_is_revoked = 0 OR pgp_keys.c_is_revoked IS NULL)" +
					" AND pgp_keys.c_type = 0";	// private keys
			
			cursor = mDb.rawQuery(q, null);
			while(cursor != null && cursor.moveToNext()){
				log.d("found secret key for with following emails: '" + cursor.getString(1) + "'");
				for(String el : cursor.getString(1).split(",")){
					
					if(el.equalsIgnoreCase(email) && !ret.contains(cursor.getInt(0))){
						log.d("...adding id " + cursor.getInt(0) + " for email " + el);
						ret.add(cursor.getInt(0));
					}
				}
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return ret;
	}
	
	/**
	 * get the stored pgp key ring for a given keyring id in our database
	 * @param id
	 * @return
	 */
	public Object getPGPKeyRing(int id){
		// Treats id as a ring row id.
		return getPGPKeyRing(id, false);
	}
	
	/**
	 * get pgp key ring with given id
	 * @param id the database is of the key to search for or the keyring database id
	 * @return the keyring as PGPPublicKeyRing or PGPSecretKeyRing for keyId == -1 false for not found
	 */
	public Object getPGPKeyRing(int id, boolean searchRingId){
		// With searchRingId true, id is a pgp_keys row id that is first mapped to its ring. An
		// unknown key id returns Boolean.FALSE rather than null, and the callers' instanceof
		// checks treat that as no ring. A missing ring row gives null; otherwise the first PGP
		// object in the blob is returned, a PGPPublicKeyRing or a PGPSecretKeyRing depending on
		// c_type.
		Cursor cursor = null;
		Object ret = null;
		
		if(searchRingId)
			id = getPGPKeyRingID(id);
		
		if(id == -1)
			return false;
		try{
			cursor = mDb.query("pgp_key_rings", new String[]{"c_key_ring_data"}, "_id = ? ", new String[]{"" + id}, null, null, null);
			
			while(cursor != null && cursor.moveToNext()){
				PGPObjectFactory object = new PGPObjectFactory(cursor.getBlob(0), new BcKeyFingerprintCalculator());
				
				ret = object.nextObject();
			}
		}catch(IOException e){
			log.e("Error reading PGPPublicKey from blob: " + e.getMessage(), e.getStackTrace());
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return ret;
	}
	
	
	
	/**
	 * Check whether a password is saved for a key
	 * @param id 
	 * @return true = password saved / false = no password saved
	 */
	public boolean isPGPKeyPassStored(int id, boolean searchRingId){
		// searchRingId means the same as in getPGPKeyRing: true makes id a key row id that is
		// mapped to its ring first. Like isKeyPassStored, this needs no master password.
		Cursor cursor = null;

		if(searchRingId)
			id = getPGPKeyRingID(id);
		
		if(id == -1)
			return false;
		try{
			cursor = mDb.query("pgp_key_rings", new String[]{"c_keypass"}, 
					"_id = " + id + " AND c_keypass NOT NULL", null, null, null, null);
			if(cursor.moveToFirst()){
				cursor.close();
				return true;
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return false;
	}
	
	/**
	 * id is a pgp_keys row id; the password is stored on its ring. Returns null when the key is
	 * unknown, no password is stored, or no master password is cached.
	 */
	public String getPGPKeyPass(int id) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, IOException, BadPaddingException{
		Cursor c = null;
		String ret = null;
		String mpass = MasterKeyCacheService.getMasterPass();
		
		int keyring_id = getPGPKeyRingID(id);
		if(keyring_id == -1)
			return null;
		
		try{
			c = mDb.query("pgp_key_rings", new String[]{"c_keypass"}, "_id = " + keyring_id + " AND c_keypass NOT NULL", null, null, null, null);
			if(c.moveToFirst() && mpass != null)
				ret = Util.rsaDecrypt(c.getString(0), mpass);
		}finally{
			if(c != null)
				c.close();
		}
		return ret;
	}
	
	/**
	 * This method also checks if a key with the keyid is existing in the db. 
	 * If a password is already in the db for this keyring this will be updated
	 * @param id database id of a pgp public or secret key 
	 * @param password password for the key
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws NoSuchPaddingException 
	 */
	public void setPGPKeyPass(int id, String password) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException{
		// false means id is a key row id that is mapped to its ring.
		setPGPKeyPass(id, password, false);
	}
	
	/**
	 * remove the stored password of the keyring the key with the given database id belongs to
	 * @param keyring_id database id of the key
	 */
	public void removePGPKeyPass(int keyring_id){
		ContentValues values = new ContentValues();
		values.putNull("c_keypass");
		
		// The value is looked up as a pgp_keys row id and replaced by its ring id; an unknown id
		// returns without any change.
		keyring_id = getPGPKeyRingID(keyring_id);
		if(keyring_id == -1)
			return;
		mDb.update("pgp_key_rings", values, "_id = ?", new String[]{keyring_id + ""});
	}
	
	/**
	 * If a password is already in the db for this keyring this will be updated
	 * @param id database id of a pgp key, or of the keyring if searchRingId is true
	 * @param password password for the key
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws NoSuchPaddingException 
	 */
	public void setPGPKeyPass(int id, String password, boolean searchRingId) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException{
		// Here searchRingId true means id already is a ring row id, the reverse of the flag in
		// getPGPKeyRing and isPGPKeyPassStored; false maps a key row id to its ring. An unknown
		// key throws IOException. The password is RSA-encrypted with R2Mail2.RSA_PUB_KEY and a
		// null password clears it; without that key nothing is written.
		ContentValues values = new ContentValues();
		String pubkey = R2Mail2.RSA_PUB_KEY;
		
		if(!searchRingId)
			id = getPGPKeyRingID(id);
		
		if(id == -1)
			throw new IOException("Could not find keyring to key!");
		
		if(pubkey != null){
			if(password != null)
				values.put("c_keypass", Util.rsaEncrypt(password, pubkey));
			else
				values.putNull("c_keypass");
			mDb.update("pgp_key_rings", values, "_id = ?", new String[]{"" + id});
		}
	}
	
	/**
	 * get a hash map with all keypasswords and their key value 
	 * @return HashMap<String, String> with keypasswords
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws NoSuchPaddingException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 */
	public HashMap<String, String> getPGPKeyPassMap() throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, IOException, BadPaddingException, InvalidKeyException, InvalidKeySpecException{
		// Maps a ring fingerprint to its decrypted password for each secret ring with a stored
		// password. The fingerprint is the Base64 SHA-256 of the master key id as decimal text,
		// the user ids and the addresses, skipping NULLs. It must match what getPGPKeyIDMap and
		// setPGPKeyPassMap compute.
		HashMap<String, String> ret = new HashMap<String, String>();

		Cursor c = null;
		try{
			c = mDb.query("pgp_key_rings", new String[]{"_id","c_master_key_id","c_master_key_uid","c_master_key_email", "c_keypass"}, "c_type = 0 AND c_keypass NOT NULL", null, null, null, null);
	
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			String hash;
			
			while(c != null && c.moveToNext()){
				sha.reset();
				if(!c.isNull(1))
					sha.update(c.getString(1).getBytes());
				if(!c.isNull(2))
					sha.update(c.getString(2).getBytes());
				if(!c.isNull(3))
					sha.update(c.getString(3).getBytes());
				hash = Base64.encodeBase64String(sha.digest());
				ret.put(hash, Util.rsaDecrypt(c.getString(4), MasterKeyCacheService.getMasterPass()));
			}
		}finally{
			if(c != null)
				c.close();
		}
		return ret;
	}
	
	/**
	 * get a HashMap with the c_id as key and the hash as value
	 * @return HashMap<Integer, String>
	 */
	public HashMap<Integer, String> getPGPKeyIDMap() {
		// Maps each secret ring's row id to the fingerprint getPGPKeyPassMap uses, whether or not
		// a password is stored; if SHA-256 is unavailable the map stays empty.
		HashMap<Integer, String> ret = new HashMap<Integer, String>();

		Cursor c = null;
		try{
			c = mDb.query("pgp_key_rings", new String[]{"_id","c_master_key_id","c_master_key_uid", "c_master_key_email"}, "c_type = 0", null, null, null, null);
						
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			String hash;
			
			while(c != null && c.moveToNext()){
				sha.reset();
				if(!c.isNull(1))
					sha.update(c.getString(1).getBytes());
				if(!c.isNull(2))
					sha.update(c.getString(2).getBytes());
				if(!c.isNull(3))
					sha.update(c.getString(3).getBytes());
				hash = Base64.encodeBase64String(sha.digest());
				ret.put(c.getInt(0), hash);
			}
		}catch(NoSuchAlgorithmException e){
			;
		} finally{
			if(c != null)
				c.close();
		}
		return ret;
	}
	
	/**
	 * set password to pgp keyrings passed in keymap with the keyring identifying hash and the password as value
	 * @param keymap
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws NoSuchPaddingException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 */
	public void setPGPKeyPassMap(HashMap<String, String> keymap) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, IOException, BadPaddingException, InvalidKeyException, InvalidKeySpecException{
		// Recomputes each secret ring's fingerprint and stores the matching non-empty password;
		// the true flag passes the ring row id directly. Rings without an entry keep their current
		// password.
		Cursor c = null;
		try{

			c = mDb.query("pgp_key_rings", new String[]{"_id","c_master_key_id","c_master_key_uid", "c_master_key_email"}, "c_type = 0", null, null, null, null);			
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			String hash;
			
			while(c.moveToNext()){
				sha.reset();
				
				if(!c.isNull(1))
					sha.update(c.getString(1).getBytes());
				if(!c.isNull(2))
					sha.update(c.getString(2).getBytes());
				if(!c.isNull(3))
					sha.update(c.getString(3).getBytes());
				
				hash = Base64.encodeBase64String(sha.digest());
				
				String pass = keymap.get(hash);
				if(pass != null && !pass.isEmpty())
					setPGPKeyPass(c.getInt(0), pass, true);
			}
		}finally{
			if(c != null)
				c.close();
		}
	}
	
	/**
	 * get the keyring id for a given keyid (database is of the table in database
	 * @param keyid
	 * @return
	 */
	private int getPGPKeyRingID(int keyid){
		// Maps a pgp_keys row id to the ring it belongs to, or returns -1 when no such key row
		// exists; the PGP ring and password methods that translate ids stop early on this -1.
		Cursor cursor = null;
		
		try{
			cursor = mDb.query("pgp_keys", new String[]{"c_key_ring_id"}, "_id = " + keyid, null, null, null, null);
		
			if(cursor.moveToFirst())
				return cursor.getInt(0);
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return -1;
	}
	
	
	/**
	 * keyid is a pgp_keys row id. The result is the ring's master key id in hex from
	 * getPGPKeyIdString, a newline and the stored user ids, or null when the key or its ring is
	 * missing.
	 */
	public String getPGPSubject(int keyid){
		int id = getPGPKeyRingID(keyid);
		String ret = null;
		
		if(id == -1)
			return ret;
		
		Cursor c = null;
		try{
			c = mDb.query("pgp_key_rings", new String[]{"c_master_key_id", "c_master_key_uid"}, "_id = " + id, null, null, null, null);
			
			if(c.moveToFirst()){
				ret = getPGPKeyIdString(c.getLong(0)) + "\n" + c.getString(1);
			}
		}finally{
			if(c != null)
				c.close();
		}
		return ret;
	}
	
	/**
	 * get the private key with a given keyid
	 * @param id
	 * @return the PGPPrivateKey for keyid or null
	 * @throws IOException 
	 */
	public PGPSecretKey getPGPSecretKey(int id) throws IOException{
		// id is a pgp_keys row id. The join returns that key's ring blob and its PGP key id, and
		// the secret key is taken from the ring by that id. If the key row belongs to a public
		// ring, the details are logged and null is returned.
		PGPSecretKey ret = null;
		PGPObjectFactory factory = null;
		Object key = null;
		Cursor cursor = null;
		
		try{
			cursor = mDb.rawQuery("SELECT pgp_key_rings.c_key_ring_data, pgp_keys.c_key_id FROM pgp_keys INNER JOIN pgp_key_rings ON pgp_keys.c_key_ring_id = pgp_key_rings._id WHERE pgp_keys._id = " + id, null);
			if(cursor.moveToFirst()){
				factory =  new PGPObjectFactory(cursor.getBlob(0), new BcKeyFingerprintCalculator());
				key = factory.nextObject();
				if(key != null && key instanceof PGPSecretKeyRing){
					ret = ((PGPSecretKeyRing)key).getSecretKey(cursor.getLong(1));
				}else{
					log.d("found pgp key for databaseid " + id + " but");
					log.d("keyring is null:" + (key == null));
					log.d("keyring instance of pgpsecretkeyring: " + (key instanceof PGPSecretKeyRing));
				}

			}else{
				log.d("No key for found for id: " + id);
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		log.d("returning pgp key is null: " + (ret == null));
		return ret;
	}
	
	/**
	 * Finds public keys for email in any stored ring, public or secret, after an SQL LIKE
	 * prefilter and an exact, case-insensitive match on the split address list. The
	 * 'prefKeyEncKeySelectionSchema' preference sets the order: 'newest' sorts by creation and
	 * 'longest' by expiry, both descending, and each returns only the first key. Under 'longest',
	 * keys stored with expiry 0 sort after keys that have a date.
	 */
	public List<PGPPublicKey> getPGPPublicKeyForEmail(String email, boolean canEncryptOnly){
		List<PGPPublicKey> ret = new ArrayList<PGPPublicKey>();
		Cursor cursor = null;
		PGPObjectFactory factory = null;
		Object key = null;
		int encSelectionMethod = 0;
		final int NEWEST_KEY = 0, LONGEST_KEY = 1, ALL_KEYS = 2;
		
		String order = "";
		
		switch (PreferenceManager.getDefaultSharedPreferences(con).getString("prefKeyEncKeySelectionSchema", DefaultSettings.getString("prefKeyEncKeySelectionSchema"))) {
			case "newest":
				encSelectionMethod = NEWEST_KEY;
				order = " ORDER BY c_creation DESC";
				break;
			case "longest":
				encSelectionMethod = LONGEST_KEY;
				order = " ORDER BY c_expiry DESC";
				break;
			case "all":
				encSelectionMethod = ALL_KEYS;
				break;
			default:
				encSelectionMethod = ALL_KEYS;
				break;
		}
		
		Calendar cal = Calendar.getInstance();
		long time = cal.getTimeInMillis();
		try{
			
			// With canEncryptOnly, keys must carry the stored encryption capability and lie inside
			// their validity period; otherwise validity is not checked and the algorithm list
			// decides.
			if(canEncryptOnly){
				cursor = mDb.rawQuery("SELECT pgp_key_rings.c_key_ring_data, pgp_key_rings.c_master_key_email, pgp_keys.c_key_id FROM pgp_keys INNER JOIN pgp_key_rings ON pgp_keys.c_key_ring_id = pgp_key_rings._id WHERE pgp_key_rings.c_master_key_email LIKE ? AND pgp_keys.c_creation < " + time + " AND (pgp_keys.c_expiry > " + time + " OR pgp_keys.c_expiry = 0) AND pgp_keys.c_can_encrypt = 1 AND (pgp_keys.c_is_revoked = 0 OR pgp_keys.c_is_revoked IS NULL)" + order, new String[]{"%" + email + "%"});
			}else{		//without the validity checks only keys of encryption capable algorithms are selected:
						//RSA_ENCRYPT[2], RSA_GENERAL[1], ELGAMAL_GENERAL[20], ELGAMAL_ENCRYPT[16], ECDH[18]
				cursor = mDb.rawQuery("SELECT pgp_key_rings.c_key_ring_data, pgp_key_rings.c_master_key_email, pgp_keys.c_key_id FROM pgp_keys INNER JOIN pgp_key_rings ON pgp_keys.c_key_ring_id = pgp_key_rings._id WHERE pgp_key_rings.c_master_key_email LIKE ? AND pgp_keys.c_algorithm IN (" + 2 + ", " + 1 + ", " + 20 + ", " + 16 + ", " + 18 + ") AND (pgp_keys.c_is_revoked = 0 OR pgp_keys.c_is_revoked IS NULL)" + order, new String[]{"%" + email + "%"});
			}
			while(cursor != null && cursor.moveToNext()){
				for(String address: cursor.getString(1).split(",")){
					// The ring blob is parsed again for each matching address; the contains check
					// keeps an address listed twice from adding the key twice.
					if(email.equalsIgnoreCase(address)){
						factory =  new PGPObjectFactory(cursor.getBlob(0), new BcKeyFingerprintCalculator());
						key = factory.nextObject();
								
						if(key != null && key instanceof PGPPublicKeyRing){
							PGPPublicKey tmp = ((PGPPublicKeyRing)key).getPublicKey(cursor.getLong(2));
							
							// isPGPPublicKeySupported leaves out keys on curves for which the
							// library has no named parameters.
							if(tmp != null && !ret.contains(tmp) && isPGPPublicKeySupported(tmp)){
								ret.add(tmp);
							}
						}else if(key != null && key instanceof PGPSecretKeyRing){	//if there is no public key in our database try if there is a secret key we can use for encryption
							
							PGPPublicKey tmp = ((PGPSecretKeyRing)key).getPublicKey(cursor.getLong(2));
							
							if(tmp != null && !ret.contains(tmp) && isPGPPublicKeySupported(tmp)){
								ret.add(tmp);
							}
						}
					}
				}
			}
		}catch(IOException e){
			log.e("Error reading PGPPublicKey from blob: " + e.getMessage(), e.getStackTrace());
		}finally{
			if(cursor != null)
				cursor.close();
		}
		// The query order carries through the loop, so the first element is the newest or the
		// longest-lived supported key.
		if(encSelectionMethod == LONGEST_KEY || encSelectionMethod == NEWEST_KEY)
			if(ret.size() > 1)
				return ret.subList(0, 1);
		
		return ret;
	}
	
	/**
	 * Check if a PGPPublicKey is supported by the BouncyCastle lightweight API
	 * @param key
	 * @return true if it is supported otherwise false
	 */
	private boolean isPGPPublicKeySupported(PGPPublicKey key){
		// Returns false for null. Algorithm 18 keys count as supported only when their curve OID
		// maps to a name and BouncyCastle has parameters for that name; any other algorithm is
		// accepted.
		boolean ret = false;
		if(key != null){
			int alg = key.getAlgorithm();
			
			//test for supported curves
			if(alg == 18){
				ECDHPublicBCPGKey ecKey = (ECDHPublicBCPGKey) key.getPublicKeyPacket().getKey();
				
				String name = ECNamedCurveTable.getName(ecKey.getCurveOID());
				ECParameterSpec spec = null;
				if (name != null){
				    spec = org.bouncycastle.jce.ECNamedCurveTable.getParameterSpec(name);
				}else{
					spec = null;
				}
				
				if(spec != null)
					ret = true;
			}else{
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Test if there is a PGPMasterKey in the database
	 * @param keyid Identifing id of the master key
	 * @return true if key exists in store
	 */
	public boolean isPGPPublicKeyInStore(long keyid){
		// Matches the master key id in rings of either type, so a stored secret ring alone also
		// makes this true; subkey ids are not searched.
		Cursor cursor = null;
		try{
			cursor = mDb.query("pgp_key_rings", new String[]{"_id"}, "c_master_key_id = ?", new String[]{keyid + ""}, null, null, null);
			if(cursor.moveToFirst())
				return true;
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return false;
	}
	
	/**
	 * Implements PGPProcessor.PGPKeyRetriever. Finds any ring that contains a key with this PGP
	 * key id, master key or subkey, and takes the key from it. When several rows match, the value
	 * from the last row read is kept. A key on an unsupported curve, or no key at all, gives null.
	 */
	@Override
	public PGPPublicKey getPGPPublicKey(long keyid){
		Cursor cursor = null;
		PGPObjectFactory factory = null;
		PGPPublicKey ret = null;
		Object key = null;
		
		try{
			cursor = mDb.rawQuery("SELECT pgp_key_rings.c_key_ring_data FROM pgp_keys INNER JOIN pgp_key_rings ON pgp_keys.c_key_ring_id = pgp_key_rings._id WHERE pgp_keys.c_key_id = " + keyid, null);

			while(cursor != null && cursor.moveToNext()){
				factory =  new PGPObjectFactory(cursor.getBlob(0), new BcKeyFingerprintCalculator());
				key = factory.nextObject();
						
				if(key != null && key instanceof PGPPublicKeyRing){
					ret = ((PGPPublicKeyRing)key).getPublicKey(keyid);
				}else if(key != null && key instanceof PGPSecretKeyRing){	//if there is no public key ring try the public key of a secret key ring
					ret = ((PGPSecretKeyRing)key).getPublicKey(keyid);
				}
			}
		}catch(IOException e){
			log.e("Error reading PGPPublicKey from blob: " + e.getMessage(), e.getStackTrace());
		}finally{
			if(cursor != null)
				cursor.close();
		}
		if(isPGPPublicKeySupported(ret))
			return ret;
		else
			return null;
	}
	
	/**
	 * id is a ring row id; returns the master public key of a public or secret ring, or null.
	 */
	public PGPPublicKey getPGPPublicKey(int id){
		Object tmp = getPGPKeyRing(id);
		
		if(tmp != null && tmp instanceof PGPPublicKeyRing)
			return ((PGPPublicKeyRing)tmp).getPublicKey();
		else if(tmp != null && tmp instanceof PGPSecretKeyRing)
			return ((PGPSecretKeyRing)tmp).getPublicKey();
		else
			return null;
	}
	
	/**
	 * For a secret ring, a new public ring is built from the encoding of its master public key
	 * alone, so the ring's subkeys are not included; an encoding error gives null.
	 */
	public PGPPublicKeyRing getPGPPublicKeyRing(int id){
		Object tmp = getPGPKeyRing(id);
		
		if(tmp != null && tmp instanceof PGPPublicKeyRing)
			return (PGPPublicKeyRing)tmp;
		else if(tmp != null && tmp instanceof PGPSecretKeyRing){
			PGPPublicKey pubKey = ((PGPSecretKeyRing)tmp).getPublicKey();
			if(pubKey != null)
				try {
					return new PGPPublicKeyRing(pubKey.getEncoded(), new BcKeyFingerprintCalculator());
				} catch (IOException e) {
					return null;
				}
		}
		return null;
	}
	
	/**
	 * Returns lower-cased addresses of rings that have a usable encryption key. With
	 * canEncryptOnly, the stored capability and validity are checked; otherwise only the algorithm
	 * list and revocation count. refreshContactEncState calls it with false.
	 */
	public ArrayList<String> getPGPEmailAdressesForEncryption(boolean canEncryptOnly){
		ArrayList<String> ret = new ArrayList<String>();
		Cursor c = null;
		Calendar cal = Calendar.getInstance();
		long time = cal.getTimeInMillis();
		try{			
			if(canEncryptOnly)
				c = mDb.rawQuery("SELECT pgp_key_rings.c_master_key_email FROM pgp_keys INNER JOIN pgp_key_rings ON pgp_keys.c_key_ring_id = pgp_key_rings._id WHERE pgp_key_rings.c_master_key_email NOT NULL AND pgp_keys.c_creation < " + time + " AND (pgp_keys.c_expiry > " + time + " OR pgp_keys.c_expiry = 0) AND pgp_keys.c_can_encrypt = 1 AND (pgp_keys.c_is_revoked = 0 OR pgp_keys.c_is_revoked IS NULL)", null);
			else
				c = mDb.rawQuery("SELECT pgp_key_rings.c_master_key_email FROM pgp_keys INNER JOIN pgp_key_rings ON pgp_keys.c_key_ring_id = pgp_key_rings._id WHERE pgp_key_rings.c_master_key_email NOT NULL AND pgp_keys.c_algorithm IN (" + 2 + ", " + 1 + ", " + 20 + ", " + 16 + ", " + 18 + ") AND (pgp_keys.c_is_revoked = 0 OR pgp_keys.c_is_revoked IS NULL)", null);

			while(c != null && c.moveToNext()){
				for(String el_address : c.getString(0).split(",")){
					if(!ret.contains(el_address))
						ret.add(el_address.toLowerCase());
				}
			}
		}finally{
			if(c != null)
				c.close();
		}
		return ret;
	}
	
	/**
	 * Signing counterpart of getPGPEmailAdressesForEncryption; the fallback branch uses its own
	 * set of algorithm numbers.
	 */
	public ArrayList<String> getPGPEmailAdressesForSigning(boolean canSignOnly){
		ArrayList<String> ret = new ArrayList<String>();
		Cursor c = null;
		Calendar cal = Calendar.getInstance();
		long time = cal.getTimeInMillis();
		try{			
			if(canSignOnly)
				c = mDb.rawQuery("SELECT pgp_key_rings.c_master_key_email FROM pgp_keys INNER JOIN pgp_key_rings ON pgp_keys.c_key_ring_id = pgp_key_rings._id WHERE pgp_key_rings.c_master_key_email NOT NULL AND pgp_keys.c_creation < " + time + " AND (pgp_keys.c_expiry > " + time + " OR pgp_keys.c_expiry = 0) AND pgp_keys.c_can_sign = 1 AND (pgp_keys.c_is_revoked = 0 OR pgp_keys.c_is_revoked IS NULL)", null);
			else
				c = mDb.rawQuery("SELECT pgp_key_rings.c_master_key_email FROM pgp_keys INNER JOIN pgp_key_rings ON pgp_keys.c_key_ring_id = pgp_key_rings._id WHERE pgp_key_rings.c_master_key_email NOT NULL AND pgp_keys.c_algorithm IN (" + 3  + ", " + 1 + ", " + 20 + ", " + 17 + ", " + 19 + ") AND (pgp_keys.c_is_revoked = 0 OR pgp_keys.c_is_revoked IS NULL)", null);

			while(c != null && c.moveToNext()){
				for(String el_address : c.getString(0).split(",")){
					if(!ret.contains(el_address))
						ret.add(el_address.toLowerCase());
				}
			}
		}finally{
			if(c != null)
				c.close();
		}
		return ret;
	}
	
	/**
	 * For keys of version 4 and later, the key-flag subpackets in the key's signatures decide, and
	 * for a master key only its self-signatures count. Any signature whose hashed or unhashed
	 * flags include either encryption flag makes the result true. If some signature carries flags
	 * but none allows encryption, the result is false; if no signature carries flags, the
	 * algorithm alone decides. Version 3 keys defer to the library's isEncryptionKey.
	 */
	private boolean pgpIsEncryptionKey(PGPPublicKey key){
		if(key.getVersion() > 3){
			Iterator<PGPSignature> signatures = key.getSignatures();
			boolean signatureFound = false;
			while(signatures.hasNext()){
				PGPSignature signature = signatures.next();

				// for a master key only its self-signatures are checked
				if((key.isMasterKey() && signature.getKeyID() != key.getKeyID()))
					continue;
				
				PGPSignatureSubpacketVector vector = signature.getHashedSubPackets();
				if(vector != null && vector.hasSubpacket(KEY_FLAGS)){
					if((vector.getKeyFlags()&(KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0)
						return true;// key can be used for encryption
					else
						signatureFound = true;
				}
				PGPSignatureSubpacketVector unhashedPackets = signature.getUnhashedSubPackets();
				if(unhashedPackets != null && unhashedPackets.hasSubpacket(KEY_FLAGS)){
					if((unhashedPackets.getKeyFlags()&(KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0)
						return true;	//key can be used for encryption
					else
						signatureFound = true;
				}
			}
			if(!signatureFound && (key.getAlgorithm() == 2 || key.getAlgorithm() == 1 || key.getAlgorithm() == 20 || key.getAlgorithm() == 16 || key.getAlgorithm() == 18))
				return true;

		}else
			return key.isEncryptionKey();
		
		return false;
	}
	
	/**
	 * Same rule as pgpIsEncryptionKey, using the sign-data flag and the signing algorithm set;
	 * version 3 keys are always taken as signing keys.
	 */
	private boolean pgpIsSigningKey(PGPPublicKey key){
		if(key.getVersion() > 3){
			Iterator<PGPSignature> signatures = key.getSignatures();
			boolean signatureFound = false;
			while(signatures.hasNext()){
				PGPSignature signature = signatures.next();

				// for a master key only its self-signatures are checked
				if((key.isMasterKey() && signature.getKeyID() != key.getKeyID()))
					continue;
				
				PGPSignatureSubpacketVector vector = signature.getHashedSubPackets();
				if(vector != null && vector.hasSubpacket(KEY_FLAGS)){
					if((vector.getKeyFlags()&(KeyFlags.SIGN_DATA)) != 0)
						return true;		// we got a signing key
					else
						signatureFound = true;
				}
				PGPSignatureSubpacketVector unhashedPackets = signature.getUnhashedSubPackets();
				if(unhashedPackets != null && unhashedPackets.hasSubpacket(KEY_FLAGS)){
					if((unhashedPackets.getKeyFlags()&(KeyFlags.SIGN_DATA)) != 0)
						return true;	// we got a signing key
					else
						signatureFound = true;
				}
			}
			if(!signatureFound && (key.getAlgorithm() == 3 || key.getAlgorithm() == 1 || key.getAlgorithm() == 17 || key.getAlgorithm() == 20 || key.getAlgorithm() == 19))
				return true;

		}else
			return true;	//we have no possibility to test for key usage in older public keys therefore we also return true
		
		return false;
	}
	
	/**
	 * Returns an open cursor over the keys of one ring row; the caller must close it.
	 */
	public Cursor getPGPKeyCursor(int key_ring_id){
		Cursor cursor = mDb.query("pgp_keys",
				new String[]{"_id","c_algorithm","c_creation","c_expiry","c_fingerprint","c_key_id","c_type","c_key_size","c_is_master_key","c_is_revoked","c_can_sign","c_can_encrypt"}, 
				"c_key_ring_id = " + key_ring_id, null, null, null, null);
		return cursor;
	}
	
	/**
	 * Builds a cursor with the same columns as the database variant from a ring held in memory,
	 * without touching the database. Every row has _id -1, type 1 and c_is_master_key 0. The
	 * c_expiry column gets creation plus valid days in milliseconds, or 0 without expiry, and a
	 * revoked master marks every key as revoked.
	 */
	public Cursor getPGPKeyCursor(PGPPublicKeyRing key_ring){
		MatrixCursor cursor = new MatrixCursor(new String[]{"_id","c_algorithm","c_creation","c_expiry","c_fingerprint","c_key_id","c_type","c_key_size","c_is_master_key","c_is_revoked","c_can_sign","c_can_encrypt"});	
		Iterator<?> it = key_ring.getPublicKeys();
		PGPPublicKey key_el;
		PGPPublicKey master = key_ring.getPublicKey();
		
		
		while(it.hasNext()){
			key_el = (PGPPublicKey)it.next();
			long creation_time = 0;
			if(key_el.getValidDays() > 0){
				Calendar cal = Calendar.getInstance();
				cal.setTime(key_el.getCreationTime());
				cal.add(Calendar.DAY_OF_YEAR, key_el.getValidDays());
				
				creation_time = cal.getTimeInMillis();
			}
			int revoked = 0;
			if(master.hasRevocation() || key_el.hasRevocation())
				revoked = 1;
			int sign = 0;
			if(pgpIsSigningKey(key_el))
				sign = 1;
			int enc = 0;
			if(pgpIsEncryptionKey(key_el))
				enc = 1;
			cursor.addRow(new Object[]{-1, key_el.getAlgorithm(), key_el.getCreationTime().getTime(), creation_time, Util.getHex(key_el.getFingerprint()), key_el.getKeyID(), 1,
					getBits(key_el), 0, revoked, sign, enc});
		}	
		return cursor;
	}
	
	private static int getBits(PGPPublicKey key){
		return PGPUtil.getBitStrength(key);
	}
	
	/**
	 * Formats the 64-bit id as its 8 big-endian bytes through Util.getHex, so id 1 gives the hex
	 * of bytes 00 00 00 00 00 00 00 01.
	 */
	public String getPGPKeyIdString(long id){
		ByteBuffer bbuf = ByteBuffer.allocate(8);
		bbuf.order(ByteOrder.BIG_ENDIAN);
		bbuf.putLong(id);
		
		String hexKeyId = Util.getHex(bbuf.array());
		return hexKeyId;		
	}
	
	/**
	 * Empties both PGP tables; certificates, CRLs and security rules stay.
	 */
	public void dropPGPTable(){
		log.i("Delete PGP DB ...");
		mDb.delete("pgp_key_rings", null, null);
		mDb.delete("pgp_keys", null, null);
		log.i("... PGP DB deleted!");
	}
	
	/**
	 * import pgp key store file an stores all keys and keyrings in the sqlite database
	 * @param file the file path to the key store
	 * @throws IOException
	 * @throws PGPException
	 */
	public void loadFromPGPPubKeystore(File file) throws IOException, PGPException{
		// getDecoderStream accepts both armored and binary input. Each ring is stored through
		// storePGPKeyRing in its own transaction, so rings stored before a failing one stay in the
		// database. A missing or unreadable file is only logged.
		if(file.exists() && file.canRead()){
			InputStream in = org.bouncycastle.openpgp.PGPUtil.getDecoderStream(new FileInputStream(file));
			PGPPublicKeyRingCollection pgpCol = new PGPPublicKeyRingCollection(in, new BcKeyFingerprintCalculator());
			Iterator<?> it = pgpCol.getKeyRings();
			
			while(it.hasNext()){
				storePGPKeyRing((PGPPublicKeyRing)it.next());
			}
		}else{
			log.e("error importing pgp public keystore file does not exists: " + file.getAbsolutePath());
		}	
	}
	
	/**
	 * Secret counterpart of loadFromPGPPubKeystore; each ring goes through the secret
	 * storePGPKeyRing, including its empty-passphrase test.
	 */
	public void loadFromPGPSecKeystore(File file) throws IOException, PGPException{
		if(file.exists() && file.canRead()){
			InputStream in = org.bouncycastle.openpgp.PGPUtil.getDecoderStream(new FileInputStream(file));
			PGPSecretKeyRingCollection pgpCol = new PGPSecretKeyRingCollection(in, new BcKeyFingerprintCalculator());
			Iterator<?> it = pgpCol.getKeyRings();			
			while(it.hasNext()){
				storePGPKeyRing((PGPSecretKeyRing)it.next());
			}
		}else{
			log.e("error importing pgp private keystore file does not exists: " + file.getAbsolutePath());
		}	
	}
	
	/**
	 * Writes all stored public rings as one encoded collection. The first row's blob seeds the
	 * collection directly; later rows are parsed and added one by one, and rows that are not
	 * public rings are skipped. With no rows nothing is written, and out is not closed here.
	 */
	public void writeToPGPPubKeystore(OutputStream out) throws IOException, PGPException{
		Cursor cursor = null;
		PGPPublicKeyRingCollection pgpRings = null;
		if(out != null){
			try{
				cursor = mDb.query("pgp_key_rings", new String[]{"c_key_ring_data"}, "c_type = 1", null, null, null, null);
				
				if(cursor.moveToFirst()){
					pgpRings = new PGPPublicKeyRingCollection(cursor.getBlob(0), new BcKeyFingerprintCalculator());
					while(cursor.moveToNext()){
						PGPObjectFactory obj = new PGPObjectFactory(cursor.getBlob(0), new BcKeyFingerprintCalculator());
						Object keyring = null;
						keyring = obj.nextObject();
						
						if(keyring != null && keyring instanceof PGPPublicKeyRing){
							pgpRings = PGPPublicKeyRingCollection.addPublicKeyRing(pgpRings, (PGPPublicKeyRing)keyring);
						}
					}
				}
			}finally{
				if(cursor != null)
					cursor.close();
			}
			if(pgpRings != null)
				pgpRings.encode(out);
		}
	}
	
	/**
	 * Secret counterpart of writeToPGPPubKeystore, reading the rings of type 0.
	 */
	public void writeToPGPSecKeystore(OutputStream out) throws IOException, PGPException{
		Cursor cursor = null;
		PGPSecretKeyRingCollection pgpRings = null;
		if(out != null){
			try{
				cursor = mDb.query("pgp_key_rings", new String[]{"c_key_ring_data"}, "c_type = 0", null, null, null, null);
				
				if(cursor.moveToFirst()){
					pgpRings = new PGPSecretKeyRingCollection(cursor.getBlob(0), new BcKeyFingerprintCalculator());
					while(cursor.moveToNext()){
						PGPObjectFactory obj = new PGPObjectFactory(cursor.getBlob(0), new BcKeyFingerprintCalculator());
						Object keyring = null;
						keyring = obj.nextObject();
						
						if(keyring != null && keyring instanceof PGPSecretKeyRing){
							pgpRings = PGPSecretKeyRingCollection.addSecretKeyRing(pgpRings, (PGPSecretKeyRing)keyring);
						}
					}
				}
			}finally{
				if(cursor != null)
					cursor.close();
			}
			if(pgpRings != null)
				pgpRings.encode(out);
		}
	}
	
	/**
	 * Marks contact addresses as encryption-capable when they appear in a stored certificate or in
	 * a PGP ring with an encryption-capable algorithm. The certificate addresses are taken without
	 * strict checks, so expired certificates also count.
	 */
	public void refreshContactEncState(){
		MessageDatabase msg = null;
		try{
			msg = R2Mail2.getMsgDb(con);
			msg.setContactEnc(getEmailAddresses(false, false, true), true);
			msg.setContactEnc(getPGPEmailAdressesForEncryption(false), true);
		}finally{
			if(msg != null)
				R2Mail2.closeMsgDb(con);
		}
	}
	
	//Security Rule methods
	public void upateAddSecurityRule(int id, int order, String from, String rcpt, int uistate, int encrypt, int encryptKey, int sign, int signKey){
		// An id of 0 or more updates that row; -1 or below inserts a new rule.
		ContentValues values = new ContentValues();
		values.put("s_r_order", order);
		values.put("s_r_from", from);
		values.put("s_r_rcpt", rcpt);
		values.put("s_r_uistate", uistate);
		values.put("s_r_encrypt", encrypt);
		values.put("s_r_encrypt_key", encryptKey);
		values.put("s_r_sign", sign);
		values.put("s_r_sign_key", signKey);
		if(id > -1)
			mDb.update("security_rules", values, "_id = ?", new String[]{"" + id});
		else
			mDb.insert("security_rules", "s_r_order", values);
	}
	
	public void removeSecurityRule(int id){
		mDb.delete("security_rules", "_id = ?", new String[]{"" + id});
	}
	/**
	 * Returns the rules sorted by s_r_order; the caller must close the cursor.
	 */
	public Cursor getSecurityRuleCursor(){
		return mDb.query("security_rules", new String[]{"_id", "s_r_order", "s_r_from", "s_r_rcpt", "s_r_uistate", 
				"s_r_encrypt", "s_r_encrypt_key", "s_r_sign", "s_r_sign_key"}, null, null, null, null, "s_r_order");
	}
	
	/**
	 * Returns the single best rule for a sender, recipient and UI state, or null. A rule's sender
	 * may be '*', '*@' plus the sender's domain, or the exact sender. Its recipient may be '*@'
	 * plus the recipient's domain or the exact recipient, and its UI state 0 or the given one. Of
	 * all matching rules, the one with the lowest s_r_order wins through the ordering and the
	 * limit of 1.
	 */
	public SecurityRule getSecurityRule(String from, String rcpt, int uistate){
		String domain_from = null;
		if(from != null && from.contains("@"))
			domain_from = from.split("@", -1)[1];
		String domain_rcpt = null;
		if(rcpt != null && rcpt.contains("@"))
			domain_rcpt = rcpt.split("@", -1)[1];
		Cursor cursor = null;
		if(domain_from != null && domain_rcpt != null){
			try{
				cursor = mDb.query("security_rules", new String[]{"_id", "s_r_order", "s_r_from", "s_r_rcpt", "s_r_uistate", 
					"s_r_encrypt", "s_r_encrypt_key", "s_r_sign", "s_r_sign_key"}, 
					"s_r_from IN (?,?,?) AND s_r_rcpt IN (?,?) AND s_r_uistate IN (?,?)",  
					new String[]{"*", "*@" + domain_from, from, "*@" + domain_rcpt, rcpt, "0", "" + uistate}, 
					null, null, "s_r_order", "1");
			
				if(cursor.moveToFirst())
					return new SecurityRule(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), 
							cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8));
			}finally{
				if(cursor != null)
					cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Loads one rule by its row id, or returns null when no row matches.
	 */
	public SecurityRule getSecurityRule(int id){
		Cursor cursor = null;
		try{
			cursor = mDb.query("security_rules", new String[]{"_id", "s_r_order", "s_r_from", "s_r_rcpt", "s_r_uistate", 
						"s_r_encrypt", "s_r_encrypt_key", "s_r_sign", "s_r_sign_key"}, 
						"_id = ?", new String[]{"" + id}, null, null, null);
			if(!cursor.moveToFirst())
				return null;
			else{
				return new SecurityRule(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), 
					cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8));
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
	}
}
