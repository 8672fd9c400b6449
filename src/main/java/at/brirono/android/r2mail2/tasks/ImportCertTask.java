/*
 * Adds certificates to the app's private BKS keystore and records each one in the certificate
 * database. The task runs importCert for each argument in the background. importCert only goes
 * ahead when the private keystore is listed in R2Mail2.keyStores and the certificate is within its
 * dates, and it reads the keystore password from shared preferences. The static importCerts loads
 * the keystore, picks a free alias for each certificate, writes database rows and entries, then
 * saves the keystore.
 */
package at.brirono.android.r2mail2.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.provider.X509Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Task who really imports the certificate to the database
 */
public class ImportCertTask extends AsyncTask<FullX509Certificate, Void, Integer> {
	private final String LOG_TAG = "ImportCertTask";
	private Context context;
	private CallbackHandler handler;
	private FileLogger log = FileLogger.getInstance();
	
	public ImportCertTask(Context context, CallbackHandler handler) {
		this.handler = handler;
		this.context = context;
	}
	
	protected void onPreExecute() {
		if (handler != null) {
			handler.showProgressDialog(context.getString(R.string.certificatestore_import), true, null);
		}
	}

	@Override
	protected Integer doInBackground(FullX509Certificate... certs) {
		for (FullX509Certificate cert : certs)
			importCert(cert);
		// onPostExecute ignores this value and only hides the dialog.
		return -1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if ( handler != null )
			handler.hideProgressDialog();
	}
	
	/**
	 * Import a certificate (= verify, store in database and keystore, etc...)
	 * @param cert
	 */
	private void importCert(FullX509Certificate cert) {
		
		// Without a registered private keystore nothing is imported, but the database is still
		// opened and closed.
		String keyStore = null;
		if (R2Mail2.keyStores.contains("private.bks"))
			keyStore = "private.bks";

		X509Database db = R2Mail2.getCertDb(context);

		if (cert != null) {
			try {
				if (cert.isValid() && keyStore != null) {
					File ksFile = context.getFileStreamPath(keyStore);
					ArrayList<FullX509Certificate> chain = new ArrayList<FullX509Certificate>();
					chain.add(cert);
					
					SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
					String keyStoreIntegrity = mPreferences.getString("keyStoreIntegrityPass", null);
					
					ImportCertTask.importCerts(chain, db, ksFile, keyStoreIntegrity);
				}
				
			} catch (Exception e) {
				// Failures are only logged, so the task reports nothing to the handler.
				log.e("Error importing certificate: " + e.getMessage(), e.getStackTrace());
			}
			
		}
		
		R2Mail2.closeCertDb(context);
	}
	
	/**
	 * Import certificate chain with given certs
	 * @param certs
	 * @param db
	 * @param keystore
	 * @param keystorePassword
	 * @throws IOException
	 */
	public static void importCerts(ArrayList<FullX509Certificate> certs, X509Database db, File keystore, String keystorePassword) throws IOException {
		try {
			KeyStore ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
			// A null password throws here, and like any other failure it surfaces as the
			// IOException from the outer catch.
			ks.load(new FileInputStream(keystore), keystorePassword.toCharArray());
			for (FullX509Certificate cert : certs) {
				if (cert != null && cert.isValid() && ks != null) {
		
					// The alias starts as the decimal serial. When it, or its key-prefixed form,
					// holds a different certificate, a suffix is added to the current alias:
					// serial 42 becomes 42_1, then 42_1_2.
					String alias = cert.getSerialNumber().toString();
					int i = 1;
					while (ks.containsAlias(alias) || ks.containsAlias("key" + alias)) {
						X509Certificate kscert = (X509Certificate) ks.getCertificate(alias);
						if (kscert == null)
							kscert = (X509Certificate) ks.getCertificate("key" + alias);
		
						// An equal certificate under either alias form ends the search and keeps
						// the current alias.
						if (kscert != null && kscert.equals(cert)) {
							// certificate already in keystore
							break;
						} else {
							// another certificate with same alias is there
							// -> add _x to alias
							alias = alias + "_" + (i++);
						}
		
					}
					// store in database
					db.storeCertificate(cert, null, "private.bks", "BKS", alias);
					// Keystore entries stay in memory until ks.store below, which runs once after
					// the whole loop.
					ks.setCertificateEntry(alias, cert);
				}
		
			}
			// store back to keystore
			ks.store(new FileOutputStream(keystore), keystorePassword.toCharArray());
		} catch (Exception e) {
			// Every failure, including a missing keystore file or a failed save, is wrapped in
			// IOException with the cause attached.
			throw new IOException("Error importing certificate: " + e.getMessage(), e);
		}
	}
	
}
