package at.brirono.android.r2mail2sdcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Builds intents for the card service and starts them for a result; the reply arrives in the
 * caller's onActivityResult.
 */
public class R2Mail2SDCardHandler implements Constants {

    /**
    *    Retrieve the available certificates and keys from the token (from each slot)
    * 
     * @param act
     *        the caller activity
     * @param pin
     * 		  not encrypted pin for the token
     * @param requestCode
     *        the request code which is used by the caller activity for
     *        processing the retrieved data in the
     *        android.app.Activity#onActivityResult(int, int, android.content.Intent) onActivityResult()} method
     * @throws EncryptionDecryptionException
     *             if some error occurs during the creation of the data stream which will be transfered to the SDCard HW service
     */
	public static void getCerts(final Activity act, final String pin, final int requestCode) throws  EncryptionDecryptionException {
		final Intent rpcintent = new Intent();
		try {
			// -1 means no supported service was found, so the user is sent to install one and no
			// request is made.
			if (checkAvailiablity(act) == -1)
			{
				rpcintent.setAction(INTENT_ACTION_INSTALL_SERVICE);
				// Started without a result, so requestCode is never delivered along this path.
				act.startActivity(rpcintent);
			} else {
				rpcintent.setAction(INTENT_ACTION_GET_CERTS);
				rpcintent.putExtra(EXTRA_PIN, Util.encryptPassword(pin));
				// If the service disappears between the check and this call, the exception is
				// swallowed and no request is sent.
				addCategory(rpcintent, act);
				act.startActivityForResult(rpcintent, requestCode);
			}
		} catch (final PackageNotInstalledException e) {

		}
	}

    public static class CertResponse
    {
    	public boolean isKey;
    	public String alias;
    	public X509Certificate certificate;

    	/**
    	 * The PEM text is turned into bytes with the platform default charset; PEM is ASCII, so
    	 * any ASCII-compatible charset gives the same bytes.
    	 */
    	private CertResponse(String alias, boolean isKey, String certPEM) throws CertificateException
        {
        	this.alias = alias;
        	this.isKey = isKey;
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certPEM.getBytes()));
        }

        /**
         *  Parse the response from {@link #getCerts(android.app.Activity, String, int) getCerts()} function,
         *  
         *  @param b
         *      the Bundle from {@link android.app.Activity#onActivityResult(int, int, android.content.Intent)}
         *  
         *  @return a CertResponse[] where each element represents a certificate or key from the card
         *  
         *  @throws IOException
         *  		If a parse error occurs
         */
        public static CertResponse[] parseCertResponse(final Bundle b) throws IOException
        {
        	// A missing key makes getter return null, which then throws NullPointerException
        	// below, not IOException.
        	final ArrayList<Integer> isKeys = b.getIntegerArrayList(EXTRA_ISKEY_ARRAY);
        	final ArrayList<String> aliases = b.getStringArrayList(EXTRA_ALIAS_ARRAY);
            final ArrayList<String> certPEMs = b.getStringArrayList(EXTRA_CERT_ARRAY);
            // Sized by aliases before the size check runs, but only returned once all three lists
            // are known to match.
            final CertResponse[] certs = new CertResponse[aliases.size()];

            // All three lists must be the same length because entries are paired by index.
            if ((aliases.size() != isKeys.size()) || isKeys.size() != certPEMs.size())
            	throw new IOException("Error arrays have different sizes!");
            
            int i = 0;
            try
            {
            	// i is declared outside the loop so the error message can report which entry
            	// failed to parse.
            	for (; i < aliases.size(); i++)
            		certs[i] = new CertResponse(aliases.get(i), isKeys.get(i) > 0, certPEMs.get(i));
            }
            catch (final CertificateException e)
            {
				throw new IOException("Error parsing certificate at position " + i);
			}

            return certs;
        }
        
        /**
         * Parse the answer of the {@link R2Mail2SDCardHandler#addKey addKey()} function,
         * 
         * @param b
         * 			The Bundle from {@link android.app.Activity#onActivityResult(int, int, android.content.Intent)}
         * @return
         * 			A CertResponse instance, which represents the result of the operation
         * @throws IOException
         * 			If a parse error occurs
         */
        public static CertResponse parseAddResponse(final Bundle b) throws IOException{
        	final String certPEM = b.getString(EXTRA_ADD_CERT);
        	final String alias = b.getString(EXTRA_KEY_ALIAS);
        	
        	try 
        	{
        		// The result of an add is always reported as a key entry.
        		return new CertResponse(alias, true, certPEM);
			} catch (CertificateException e) {
				throw new IOException("Error parsing certificate");
			}
        }
    }

    /**
     * Add Key/Certificate to the card
     *          
     * @param act
     *     		  the caller activity
     * @param requestCode
     * 		  	  the request code which is used by the caller activity for
     *        	  processing the retrieved data in the 
     *        	  android.app.Activity#onActivityResult(int, int, android.content.Intent) onActivityResult()} method
     * @param pin
     * 			  not encrypted pin for the card
     * @param key
     * 			  the key to be added as Private key
     * @param chain
     * 			  the certificate chain to be added
     * 
     * @throws PackageNotInstalledException
     *             if the SD card HW service package is not installed
     * @throws EncryptionDecryptionException
     *             if some error occurs during the creation of the data stream which will be transfered to the SDCard HW service
	 * @throws IOException 
     */	
	public static void addKey(final Activity act, final int requestCode, final String pin,
    final Key key, final Certificate[] chain) throws PackageNotInstalledException, EncryptionDecryptionException, IOException
	{
		try {
			// A chain is passed with a null single certificate, so the service receives one of the
			// two, never both.
			addKey(act, requestCode, pin, Util.pemFromKey(key), null, Util.pemFromCerts(chain));
		} catch (CertificateEncodingException e) {
			throw new IOException("Error encoding certificate: " + e.getMessage());
		}
	}
	
	/**
     * Add Key/Certificate to the card
     * 
     * @param act
     * 			  the caller activity
     * @param requestCode
     * 		  	  the request code which is used by the caller activity for
     *        	  processing the retrieved data in the 
     *        	  android.app.Activity#onActivityResult(int, int, android.content.Intent) onActivityResult()} method
     * @param pin
     * 			  not encrypted pin for the card 
     * @param key
     * 			  included in the card
     * @param cert
     * 			  included in the card
     * 
     * @throws PackageNotInstalledException
     *             if the SD card HW service package is not installed
     * @throws IOException 
     */
	public static void addKey(final Activity act, final int requestCode, final String pin,
	         final Key key, final Certificate cert) throws PackageNotInstalledException, EncryptionDecryptionException, IOException
	{
		try {
			// Mirror of the chain overload: the single certificate is set and the chain extra is
			// left null.
			addKey(act, requestCode, pin, Util.pemFromKey(key), Util.pemFromCert(cert), null);
		} catch (CertificateEncodingException e) {
			throw new IOException("Error encoding certificate: " + e.getMessage());
		}
	}
	
	/**
	 * Shared by both public addKey overloads. Unlike getCerts, it does not offer installation; a
	 * missing service surfaces as PackageNotInstalledException from addCategory.
	 */
	private static void addKey(final Activity act, final int requestCode, final String pin, final String keyPEM,
	       final String certPEM, final String chainPEM) throws PackageNotInstalledException, EncryptionDecryptionException
	{
		final Intent delintent = new Intent();
		delintent.setAction(R2Mail2SDCardHandler.INTENT_ACTION_ADD);
		// Only the encrypted form of the PIN is placed in the intent.
		delintent.putExtra(EXTRA_PIN, Util.encryptPassword(pin));
		delintent.putExtra(EXTRA_ADD_KEY, keyPEM);
		// One of these two extras is null, depending on which overload called this method.
		delintent.putExtra(EXTRA_ADD_CERT, certPEM);
		delintent.putExtra(EXTRA_ADD_CERTCHAIN, chainPEM);
		addCategory(delintent, act);
		act.startActivityForResult(delintent, requestCode);
	}
	
	/**
     * Delete a key with the matching alias from the token
     * 
     * @param act
     *     		  the caller activity
     * @param requestCode
     * 		  	  the request code which is used by the caller activity for
     *        	  processing the retrieved data in the 
     * 			  android.app.Activity#onActivityResult(int, int, android.content.Intent) onActivityResult()} method
     * @param pin
     * 			  not encrypted pin for the card 
     * @param alias
     * 			  the alias used to identify a card slot
     * @throws PackageNotInstalledException
     *             if the SD card HW service package is not installed
     * @throws EncryptionDecryptionException
     *             if some error occurs during the creation of the data stream which will be transfered to the SDCard HW service
     */
    public static void deleteKey(final Activity act, final int requestCode, final String pin,
        final String alias) throws PackageNotInstalledException, EncryptionDecryptionException {
            final Intent delintent = new Intent();
            delintent.setAction(R2Mail2SDCardHandler.INTENT_ACTION_DELETE);
            delintent.putExtra(EXTRA_PIN, Util.encryptPassword(pin));
            delintent.putExtra(EXTRA_KEY_ALIAS, alias);
            addCategory(delintent, act);
            act.startActivityForResult(delintent, requestCode);
    }

	/**
     * Sign Mime Message with a key belonging to a specified {@link java.security.cert.Certificate} on the token.
     * 
     *
     * @param act
     *     		  the caller activity
     * @param requestCode
     *     		  the request code which is used by the caller activity for
     *        	  processing the retrieved data in the 
     *        	  {@link android.app.Activity#onActivityResult(int, int, android.content.Intent) onActivityResult()} method
     * @param pin
     * 			  not encrypted pin for the card 
     * @param alias
     * 			  the alias used to identify a card slot
     * @param message
     * 			  a Mime Message to be signed and created as MultiPart message
     * @param digestOid
     *            the Object Identifier of a digest algorithm to be used in the sign operation
     * @throws IOException
     *             if the message could not be written
     *             
     * @throws MessagingException
     *             if the Mime message is malformed
     * @throws PackageNotInstalledException
     *             if the SD card HW service package is not installed 
     * @throws EncryptionDecryptionException
     * 			  if a communication error occurs
     */
	public static void sign(final Activity act, final int requestCode, final String pin, 
			final String alias, final MimeMessage message, final String digestOid) throws IOException,
			MessagingException, PackageNotInstalledException, 
			EncryptionDecryptionException {
			final Intent signintent = new Intent();
			signintent.setAction(R2Mail2SDCardHandler.INTENT_ACTION_SIGN);
			signintent.putExtra(EXTRA_PIN, Util.encryptPassword(pin));
			signintent.putExtra(EXTRA_DIGEST, digestOid);
			signintent.putExtra(EXTRA_KEY_ALIAS, alias);
			final ByteArrayOutputStream astr = new ByteArrayOutputStream();
			// The whole message is written into memory and sent as one string extra, so a large
			// message enlarges the intent by the same amount.
			message.writeTo(astr);
			// toString uses the platform default charset, so non-ASCII bytes in the message may
			// not survive the round trip unchanged.
			signintent.putExtra(EXTRA_MAIL_STRING, astr.toString());
			addCategory(signintent, act);
			act.startActivityForResult(signintent, requestCode);
	}
	
	
    /**
     * Sign Mime Message with a key belonging to a specified {@link java.security.cert.Certificate} on the token.
     *
     * @param act
     *     		  the caller activity
     * @param requestCode
     *     		  the request code which is used by the caller activity for
     *        	  processing the retrieved data in the 
     *        	  {@link android.app.Activity#onActivityResult(int, int, android.content.Intent) onActivityResult()} method
     * @param pin
     * 			  not encrypted pin for the card 
     * @param alias
     * 			  the alias used to identify a card slot
     * @param uri
     * 			  a URI pointing to a file which contains a Mime Message
     * @param digestOid
     *            the Object Identifier of a digest algorithm to be used in the sign operation
     * @throws PackageNotInstalledException
     *             if the SD card HW service package is not installed 
     * @throws EncryptionDecryptionException
     * 			  if a communication error occurs
     */
	public static void sign(final Activity act, final int requestCode, final String pin, 
			final String alias, final String uri, final String digestOid) throws 
			PackageNotInstalledException, 
			EncryptionDecryptionException {
			final Intent signintent = new Intent();
			signintent.setAction(R2Mail2SDCardHandler.INTENT_ACTION_SIGN);
			signintent.putExtra(EXTRA_PIN, Util.encryptPassword(pin));
			signintent.putExtra(EXTRA_DIGEST, digestOid);
			signintent.putExtra(EXTRA_KEY_ALIAS, alias);
			// Only the URI is sent; the service reads the message itself, which keeps large mails
			// out of the intent.
			signintent.putExtra(EXTRA_MAIL_URI, uri);
			addCategory(signintent, act);
			act.startActivityForResult(signintent, requestCode);
	}

	/**
     * Decrypts message with the key belonging to specified key alias.
     * 
     * @param act
     * 			  the caller activity
     * @param requestCode
     * 		  	  the request code which is used by the caller activity for
     *        	  processing the retrieved data in the
     *        	  {@link android.app.Activity#onActivityResult(int, int, android.content.Intent) onActivityResult()} method
     * @param pin
     * 			  not encrypted pin for the card 
     * @param alias
     * 			  the alias used to identify a card slot
     * @param message
     * 			  a Mime Message to be decrypted
     * @throws IOException
     *             if an I/O error occurred (stream could not be read or written)
     * @throws MessagingException
     *             if the Mime message is malformed
     * @throws PackageNotInstalledException
     *             if the SD card HW service package is not installed
     * @throws EncryptionDecryptionException
     * 			  if a communication error occurs
     */
	public static void decrypt(final Activity act, final int requestCode, final String pin, 
			final String alias, final MimeMessage message) throws IOException,
			MessagingException, PackageNotInstalledException, 
			EncryptionDecryptionException {
			final Intent decrintent = new Intent();
			decrintent.setAction(R2Mail2SDCardHandler.INTENT_ACTION_DECRYPT);
			decrintent.putExtra(EXTRA_PIN, Util.encryptPassword(pin));
			decrintent.putExtra(EXTRA_KEY_ALIAS, alias);
			final ByteArrayOutputStream astr = new ByteArrayOutputStream();
			// Serialised in full before sending, as in sign; for large mails, use the URI
			// overload.
			message.writeTo(astr);
			
			// Decoded with the default charset, the same as the signing path.
			decrintent.putExtra(EXTRA_MAIL_STRING, astr.toString());
			addCategory(decrintent, act);
			act.startActivityForResult(decrintent, requestCode);
	}
	
	
	/**
     * Decrypts message with the key belonging to specified key alias.
     * 
     * @param act
     * 			  the caller activity
     * @param requestCode
     * 		  	  the request code which is used by the caller activity for
     *        	  processing the retrieved data in the
     *        	  {@link android.app.Activity#onActivityResult(int, int, android.content.Intent) onActivityResult()} method
     * @param pin
     * 			  not encrypted pin for the card 
     * @param alias
     * 			  the alias used to identify a card slot
     * @param uri
     * 			  a URI pointing to a file which contains a Mime Message to be decrypted
     * @throws PackageNotInstalledException
     *              if the package r2mail2sdcard is not installed
     * @throws EncryptionDecryptionException
     * 			  if a communication error occurs
     */
	public static void decrypt(final Activity act, final int requestCode, final String pin, 
			final String alias, final String uri) throws 
			PackageNotInstalledException, EncryptionDecryptionException
	{
			final Intent decrintent = new Intent();
			decrintent.setAction(R2Mail2SDCardHandler.INTENT_ACTION_DECRYPT);
			decrintent.putExtra(EXTRA_PIN, Util.encryptPassword(pin));
			decrintent.putExtra(EXTRA_KEY_ALIAS, alias);
			decrintent.putExtra(EXTRA_MAIL_URI, uri);
			addCategory(decrintent, act);
			act.startActivityForResult(decrintent, requestCode);
	}

    /**
	* Allows to change the pin of the card
    * 
     * @param act
     *     		  the caller activity
     * @param requestCode
     * 		  	  the request code which is used by the caller activity for
     *        	  processing the retrieved data in the 
     * 			  android.app.Activity#onActivityResult(int, int, android.content.Intent) onActivityResult()} method
     * @param currentPin
     * 			  not encrypted current pin for the card 
     * @param newPin
     * 			  not encrypted new pin for the token
     * @throws PackageNotInstalledException
     *             if the SD card HW service package is not installed 
     * @throws EncryptionDecryptionException
     * 			  if a communication error occurs
     */
    public static void changePIN(final Activity act, final int requestCode,
            final String currentPin, final String newPin) throws PackageNotInstalledException,
            EncryptionDecryptionException {
        final Intent changePINintent = new Intent();
        changePINintent.setAction(R2Mail2SDCardHandler.INTENT_ACTION_CHANGE_PIN);
        // Both PINs are encrypted separately and sent under different extras.
        changePINintent.putExtra(EXTRA_CURRENT_PIN, Util.encryptPassword(currentPin));
        changePINintent.putExtra(EXTRA_NEW_PIN, Util.encryptPassword(newPin));
        addCategory(changePINintent, act);
        act.startActivityForResult(changePINintent, requestCode);
    }

    /**
     * add the CATEGORY to intent
     * @param intent
     * 			  the Intent to add categories to
     * @param act
     *     		  the caller activity
     * @throws PackageNotInstalledException
     * 			  if no R2Mail2SDCard service installed
     */
    private static void addCategory(final Intent intent, final Activity act) throws PackageNotInstalledException {
		// Checks availability again on every request, so the service chosen can change between
		// calls.
		switch(checkAvailiablity(act)) {
		case SAFESIGN:
			intent.addCategory(INTENT_CATEGORY_SAFESIGN);
			break;
		case CERTGATE:
			intent.addCategory(INTENT_CATEGORY_CERTGATE);
			break;
		// Reached when checkAvailiablity returns -1.
		default:
			throw new PackageNotInstalledException();
		}
	}

    /**
     * These values double as the return codes of checkAvailiablity; -1 is reserved for "none".
     */
    public static final int SAFESIGN = 0;

    public static final int CERTGATE = 1;

    /**
     * determine which supported service is available at the device
     *
     * @param ctx
     *             the android context
     * @return one of
     *          {@link R2Mail2SDCardHandler#CERTGATE} or
     *          {@link R2Mail2SDCardHandler#SAFESIGN},
     *         -1 if none of the supported services is available
     */
	private static int checkAvailiablity(final Context ctx) {
		// The r2mail2sdcard package itself must be installed before either backend counts.
		final PackageManager pm = ctx.getPackageManager();
		PackageInfo pInfo = null;
		try {
			pInfo = pm.getPackageInfo("at.brirono.android.r2mail2sdcard", 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		if (pInfo != null) {
			try {
				// Both certgate packages are required; the first missing one throws, which skips
				// the return.
				pInfo = pm.getPackageInfo(
						"com.mobilesecuritycard.openmobileapi.service", 0);
				pInfo = pm.getPackageInfo("com.certgate.android.jce", 0);
				Log.i(R2Mail2SDCardHandler.class.getSimpleName(),
						"Found com.mobilesecuritycard.openmobileapi.service and "
								+ "com.certgate.android.jce returning CERTGATE");
				// Certgate is checked before safesign, so with both installed, certgate is chosen.
				return CERTGATE;
			} catch (final PackageManager.NameNotFoundException e) {
				Log.i(R2Mail2SDCardHandler.class.getSimpleName(),
						"com.mobilesecuritycard.openmobileapi.service or "
								+ "com.certgate.android.jce package not found");
			}
			try {
				pInfo = pm.getPackageInfo("com.aet.safesign", 0);
				Log.i(R2Mail2SDCardHandler.class.getSimpleName(),
						"Found com.aet.safesign returning SAFESIGN");
				return SAFESIGN;
			} catch (final PackageManager.NameNotFoundException e) {
				Log.i(R2Mail2SDCardHandler.class.getSimpleName(),
						"com.aet.safesign package not found");
			}
		}
		// Also returned when the r2mail2sdcard package is missing, even if a backend is installed.
		return -1;
	}

}
