/*
 * Checks an X.509 certificate and its issuer chain, either on the calling thread or as an Android
 * background task, and reports the outcome in a CertificateValidationResult. The static
 * validateCert overloads read or take the check options and build a list with the target
 * certificate first. They then either call validate directly or start the task, whose
 * doInBackground calls the same validate. validate sorts the chain, completes it from the
 * certificate database, requires a self-signed last entry, then checks dates and CRL/OCSP
 * revocation for each link. Progress and outcome go to an optional CallbackHandler and an optional
 * callback on the UI thread.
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
import at.brirono.android.r2mail2.crypto.CertCrlOcspDownloader;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.crypto.ValidationResult.CertificateValidationResult;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.javax.naming.NamingException;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

/**
 * Validates a certificate chain.
 */
public class CertificateValidatorTask extends AsyncTask<FullX509Certificate, String, CertificateValidationResult> {

	/**
	 * Receives the result in onPostExecute; the result is null when the task was started with no
	 * certificates.
	 */
	public interface CertificateValidationCallback {
		void onValidationFinished(CertificateValidationResult result);
	}
	
	private CertificateValidationCallback certificateValidationCallback = null;
	
	/**
	 * Certificate store opened in the constructor. It is used for trust lookup, chain completion
	 * and the CRL cache, and is closed from finalize.
	 */
	private X509Database db = null;
	private boolean chkOCSP = false;
	private boolean chkCRL = false;
	private boolean downloadIssuer = false;
	private boolean includeSystemRoots = false;
	/**
	 * Optional UI handler. Every static validateCert overload passes null, so only code that
	 * constructs the task directly gets progress dialogs and messages.
	 */
	private CallbackHandler handler = null;
	private Context context;

	private FileLogger log = FileLogger.getInstance();
	
	public CertificateValidatorTask(Context context, boolean chkOCSP, boolean chkCRL, boolean downloadIssuer, boolean includeSystemRoots, CallbackHandler handler) {
		db = R2Mail2.getCertDb(context);
		this.chkOCSP = chkOCSP;
		this.chkCRL = chkCRL;
		this.downloadIssuer = downloadIssuer;
		this.includeSystemRoots = includeSystemRoots;
		this.handler = handler;
		this.context = context;
	}
	
	/**
	 * Releases the shared certificate database once the task object is collected, because the
	 * constructor opened it.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (db != null)
			R2Mail2.closeCertDb();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (handler != null)
			handler.showProgressDialog(context.getString(R.string.certvalidator_validating));
	}
	
	/**
	 * Runs validation on the calling thread with no handler, so no dialogs appear. An empty chain
	 * makes validate throw CertificateException.
	 */
	public static CertificateValidationResult validateCert(Context context, boolean chkOcsp, boolean chkCrl, boolean downloadIssuer, boolean useSystemRoots, ArrayList<FullX509Certificate> chain) throws CertificateException {
		CertificateValidatorTask task = new CertificateValidatorTask(context, chkOcsp, chkCrl, downloadIssuer, useSystemRoots, null);
		return task.validate(chain);
	}
	
	/**
	 * Asynchronous variant: the list is copied into the varargs array, and the result arrives
	 * through the callback on the UI thread.
	 */
	public static void validateCert(Context context, boolean chkOcsp, boolean chkCrl, boolean downloadIssuer, boolean useSystemRoots, ArrayList<FullX509Certificate> chain, CertificateValidationCallback callback) {
		CertificateValidatorTask task = new CertificateValidatorTask(context, chkOcsp, chkCrl, downloadIssuer, useSystemRoots, null);
		task.setCertificateValidationCallback(callback);
		task.execute(chain.toArray(new FullX509Certificate[]{}));
	}
	
	/**
	 * Derives the options from the default shared preferences and puts cert at index 0 ahead of
	 * the other certificates. A null cert returns null without validating.
	 */
	public static CertificateValidationResult validateCert(Context context, FullX509Certificate cert, Collection<FullX509Certificate> chain) throws CertificateException {
		if (cert == null)
			return null;

		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String revOrder = mPreferences.getString("prefRevokationCheckOrder", "");
		boolean downLoadIssuerCert = mPreferences.getBoolean("prefDownloadIssuerCert", true);
		boolean systemRoots = mPreferences.getBoolean("prefUseSystemRootStore", true);

		String[] revOptions = context.getResources().getStringArray(R.array.revocationOrder);
		
		boolean chkCRL = true;
		boolean chkOCSP = true;
		// Index 1 of the revocationOrder array turns off OCSP, index 2 turns off CRL, and index 3
		// turns off both; any other stored value keeps both checks. For example, a value equal to
		// revOptions[2], ignoring case, gives chkOCSP true and chkCRL false.
		if (revOrder.equalsIgnoreCase(revOptions[1])) {
			chkOCSP = false;
		} else if (revOrder.equalsIgnoreCase(revOptions[2])) {
			chkCRL = false;
		} else if (revOrder.equalsIgnoreCase(revOptions[3])) {
			chkOCSP = false;
			chkCRL = false;
		}

		ArrayList<FullX509Certificate> fullChain = new ArrayList<FullX509Certificate>();
		fullChain.add(cert);
		if (chain != null)
			fullChain.addAll(chain);
		
		return validateCert(context, chkOCSP, chkCRL, downLoadIssuerCert, systemRoots, fullChain);
	}
	
	/**
	 * Uses the same preference mapping as the synchronous overload, then starts the task. A null
	 * cert returns without ever calling the callback.
	 */
	public static void validateCert(Context context, FullX509Certificate cert, Collection<FullX509Certificate> chain, CertificateValidationCallback callback) {
		if (cert == null)
			return;

		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String revOrder = mPreferences.getString("prefRevokationCheckOrder", "");
		boolean downLoadIssuerCert = mPreferences.getBoolean("prefDownloadIssuerCert", true);
		boolean systemRoots = mPreferences.getBoolean("prefUseSystemRootStore", true);

		String[] revOptions = context.getResources().getStringArray(R.array.revocationOrder);
		
		boolean chkCRL = true;
		boolean chkOCSP = true;
		if (revOrder.equalsIgnoreCase(revOptions[1])) {
			chkOCSP = false;
		} else if (revOrder.equalsIgnoreCase(revOptions[2])) {
			chkCRL = false;
		} else if (revOrder.equalsIgnoreCase(revOptions[3])) {
			chkOCSP = false;
			chkCRL = false;
		}

		ArrayList<FullX509Certificate> fullChain = new ArrayList<FullX509Certificate>();
		fullChain.add(cert);
		if (chain != null)
			fullChain.addAll(chain);
		
		validateCert(context, chkOCSP, chkCRL, downLoadIssuerCert, systemRoots, fullChain, callback);
	}
	
	/**
	 * certValid describes the end certificate (dates plus revocation) and chainValid describes its
	 * issuers. A lone self-signed certificate is judged only by its dates and by whether it is in
	 * the store; every other input goes through sortChain and db.getChain.
	 */
	private CertificateValidationResult validate(ArrayList<FullX509Certificate> chain) throws CertificateException {
		CertificateValidationResult result = new CertificateValidationResult();
		ArrayList<FullX509Certificate> sortedChain;
		
		if (chain.isEmpty())
			throw new CertificateException(context.getString(R.string.certvalidator_no_cert));
		
		// A single self-signed certificate has no separate issuer to ask about revocation, so only
		// its dates and store membership are checked.
		if (chain.size() == 1 && chain.get(0).isSelfSigned()) {
			FullX509Certificate cert = chain.get(0);
			
			// cert valid?
			if (!cert.isValid()) {
				result.certValid = false;
				result.errors.add(context.getString(R.string.certvalidator_outdated));
				return result;
			}
		
			result.certValid = true;
		
			if (db.isCertInStore(cert)) {
				result.chainValid = true;
			} else {
				result.chainValid = false;
				result.errors.add(context.getString(R.string.certvalidator_selfsigned_not_trusted));
			}
		} else {
			
			// sortChain removes entries from the list it is given as it places them, so chain is
			// consumed here.
			sortedChain = sortChain(chain);
			if (sortedChain.isEmpty()) {
				result.certValid = false;
				result.chainValid = false;
				result.errors.add(context.getString(R.string.certvalidator_error_building_certchain));
				return result;
			} else {
				// The first sorted entry is the end certificate. Its own checks run after the
				// chain loop, so chain errors are collected first.
				FullX509Certificate cert = sortedChain.get(0);
				// get whole certificate chain 
				sortedChain = db.getChain(sortedChain, downloadIssuer, includeSystemRoots);
				// Set before any trust check, so the completed chain is returned even when
				// validation fails.
				result.sortedChain = sortedChain;
	
				// chain valid?
				if ((sortedChain.isEmpty()) || (!sortedChain.get(sortedChain.size() - 1).isSelfSigned())) {
					result.certValid = false;
					result.chainValid = false;
					result.errors.add(context.getString(R.string.certvalidator_no_trusted_root));
					return result;
				} else {
					result.chainValid = true;
					// check all chain cert's validity and CRL/OCSP
	
					for (int i = 1; i < sortedChain.size(); i++) {
						if (!sortedChain.get(i).isValid()) {
							result.chainValid = false;
							result.errors.add(context.getString(R.string.certvalidator_certchain_expired));
						}
						if (i < (sortedChain.size() - 1)) {
							CertificateValidationResult crlCheckResult = checkCrlAndOCSP(sortedChain.get(i), sortedChain.get(i+1), null, chkOCSP, chkCRL);
							// Only a completed check that marked the certificate invalid fails the
							// chain. A lookup that could not finish does not change chainValid.
							if (crlCheckResult != null && !crlCheckResult.certValid && crlCheckResult.revocationCheckDone) {
								result.chainValid = false;
								result.errors.add(context.getString(R.string.certvalidator_certchain_revoked));
							}
						}
					}
				}

				if (!cert.isValid()) {
					result.certValid = false;
					result.errors.add(context.getString(R.string.certvalidator_outdated));
					return result;
				}
				
				result.certValid = true;

				// Revocation of the end certificate is checked against its direct issuer at index
				// 1, and the outcome is merged into the same result.
				result = checkCrlAndOCSP(cert, sortedChain.get(1), result, chkOCSP, chkCRL);
			}
		}
		
		return result;
	}
	
	/**
	 * Tries OCSP responders first, then CRL distribution points, and returns at the first
	 * definitive answer. With resultToAppendTo null, a fresh result is returned; otherwise flags
	 * and errors are merged into it. If no source answers, certValid keeps its earlier value.
	 */
	private CertificateValidationResult checkCrlAndOCSP(FullX509Certificate cert, FullX509Certificate parent, CertificateValidationResult resultToAppendTo, boolean checkOcsp, boolean checkCrl) {
		CertificateValidationResult result = null;
		if (resultToAppendTo == null) {
			result = new CertificateValidationResult();
		} else 
			result = resultToAppendTo;
		if (cert != null && parent != null) {
			if (chkOCSP) {
				// check OCSPs
				for (String ocspServer : cert.getOCSP()) {
					int ocspResult;
					try {
						ocspResult = CertCrlOcspDownloader.checkOCSP(cert.getSerialNumber(), ocspServer, parent);
						// -1: request error, 1: good, 2: revoked, anything else: try next server
						switch (ocspResult) {
							// A request error marks the certificate invalid but goes on to the
							// next responder and then to the CRL path, which can set certValid
							// again.
							case -1:
	
								result.errors.add(context.getString(R.string.certvalidator_ocsp_error));
								result.revocationCheckDone = true;
								result.certValid = false;
								break;
	
							case 1:
								result.revocationCheckDone = true;
								result.certValid = true;
								return result;
	
							case 2:
								result.revocationCheckDone = true;
								result.certValid = false;
								result.errors.add(context.getString(R.string.certvalidator_ocsp_revoked));
								return result;
						}
	
					} catch (Exception e) {
						// An exception is recorded as an error without changing certValid, and the
						// next responder is tried.
						result.errors.add(context.getString(R.string.certvalidator_ocsp_error_exception, e.getMessage()));
						log.e("Error during OCSP Request: " + e.getMessage(), e.getStackTrace());
					}
				}
			}

			if (chkCRL) {
				// check CRLs
				X509CRL crl = null;
				for (String crlDP : cert.getCRLDistributionPoints()) {
					try {
						
						// A CRL cached in the database is used when present; otherwise it is
						// downloaded and stored for later lookups.
						crl = db.getCRL(crlDP);
						if (crl == null) {
							log.d("no valid crl found in db, start downloading from " + crlDP + " ...");
							crl = CertCrlOcspDownloader.downloadCRL(crlDP);
							db.storeCRL(crl, crlDP);
						} else {
							log.d("using cached crl from db for " + crlDP + " ...");
						}
						
						if (crl != null) {
							// Set as soon as a CRL is available, even if its signature or dates
							// then fail.
							result.revocationCheckDone = true;
							// check signer / valitity
							try {
								crl.verify(parent.getPublicKey());
								// The CRL is only used between thisUpdate and nextUpdate. Outside
								// that window, the loop moves on to the next distribution point
								// without a verdict.
								if (crl.getThisUpdate().before(Calendar.getInstance().getTime()) && crl.getNextUpdate().after(Calendar.getInstance().getTime())) {
									// crl is valid, check if current cert is revoked

									X509CRLEntry revoked = crl.getRevokedCertificate(cert.getCertificate());
									if (revoked != null) {
										result.certValid = false;
										result.errors.add(context.getString(R.string.certvalidator_crl_revoked, "" + revoked.getSerialNumber()));
										return result;
									} else {
										result.certValid = true;
										return result;
									}

								}

							} catch (Exception e) {
								// Any exception in this block, including one from verify, is
								// reported as an invalid signature, and the next point is tried.
								log.e("Error verifying CRL - Signature invalid!");
								result.errors.add(context.getString(R.string.certvalidator_crl_signature_invalid));
							}
						}
						
						
					} catch (CRLException e) {
						// Each failure type is recorded for its distribution point, and the loop
						// continues.
						result.errors.add(context.getString(R.string.certvalidator_crl_downloaderror, crlDP));
						log.e("Error downloading CRL: " + e.getMessage(), e.getStackTrace());
					} catch (IOException e) {
						result.errors.add(context.getString(R.string.certvalidator_crl_downloaderror, crlDP));
						log.e("Error downloading CRL: " + e.getMessage(), e.getStackTrace());
					} catch (NamingException e) {
						result.errors.add(context.getString(R.string.certvalidator_crl_downloaderror, crlDP));
						log.e("Error downloading CRL: " + e.getMessage(), e.getStackTrace());
					} catch (CertificateException e) {
						result.errors.add(context.getString(R.string.certvalidator_crl_downloaderror, crlDP));
						log.e("Error downloading CRL: " + e.getMessage(), e.getStackTrace());
					}
				}
				
			}
		}
		return result;
	}
	
	/**
	 * Orders certificates from the end entity upward by scanning the input repeatedly. Self-signed
	 * certificates are dropped, a non-CA certificate starts the list, and a certificate that
	 * signed the current tail is appended. Input [root, inter, leaf] drops root and takes leaf in
	 * the first pass, then takes inter in the next pass, giving [leaf, inter].
	 */
	private ArrayList<FullX509Certificate> sortChain(ArrayList<FullX509Certificate> chain) {
		ArrayList<FullX509Certificate> sorted = new ArrayList<FullX509Certificate>();
		boolean retry = false;
		// One pass per input certificate is enough to place one certificate per pass.
		int size = chain.size();
		
		// for all certificates in stack
		for (int i = 0; i < size; i++) {
			
			// for first rotation & non-CA certs
			for (int j = 0; j < chain.size(); j++) {
				FullX509Certificate cert = chain.get(j);
				if (cert.isSelfSigned()) {
					// don't keep self signed certs here
					chain.remove(cert);
				} else if (!cert.isCA() && sorted.isEmpty()) {
					// non ca certs cannot have childs
					sorted.add(cert);
					chain.remove(cert);
				// does current cert fit to the chain end?
				} else if (!sorted.isEmpty() && sorted.get(sorted.size() - 1).isSigneBy(cert)) {
					// add to chain and remove from input list
					sorted.add(cert);
					chain.remove(cert);
				// in if first, alter rotation, top ca certs, no childs in list, then add to chain
				} else if (retry && cert.isCA() && sorted.isEmpty()) {
					
					boolean hasChilds = false;
					for (int k = 0; k < chain.size(); k++) {
						if (chain.get(k).isSigneBy(cert))
							hasChilds = true;
					}

					if (!hasChilds) {
						sorted.add(cert);
						chain.remove(cert);
					}

				}

				
			}
			
			// chain end couldn't be found in cycle, repeat once in retry mode
			if (sorted.isEmpty() && !retry) {
				// Decrementing i repeats the pass in retry mode, so the retry does not use up one
				// of the size passes. In retry mode, a CA that signed nothing left in the list may
				// start the chain.
				i--;
				retry = true;
			}
			
		}
		
		return sorted;
	}
	
	/**
	 * Copies the varargs into a list for validate. An empty array returns null, which
	 * onPostExecute passes on to the callback.
	 */
	@Override
	protected CertificateValidationResult doInBackground(FullX509Certificate... certData) {
		try {
			if (certData.length < 1)
				return null;
			ArrayList<FullX509Certificate> chain = new ArrayList<FullX509Certificate>();
			for (FullX509Certificate c : certData)
				chain.add(c);

			return validate(chain);
		} catch (CertificateException e) {
			// cannot happen
			return null;
		}
		
	}
	
	/**
	 * Runs on the UI thread. The callback is notified first, even with null; then the dialog is
	 * hidden, and both outcomes are shown through showError.
	 */
	protected void onPostExecute(CertificateValidationResult result) {

		if (certificateValidationCallback != null)
			certificateValidationCallback.onValidationFinished(result);
		
		// handle progress widgets
		if (handler != null) {
			handler.hideProgressDialog();
			if (result == null)
				return;
			if (result.certValid)
				handler.showError(context.getString(R.string.certvalidator_cert_valid));
			else {
				// Each error becomes a bullet line; trim drops the trailing newline.
				StringBuffer errorList = new StringBuffer();
				for (String error : result.errors) {
					errorList.append("* " + error + "\n");
				}
				handler.showError(context.getString(R.string.certvalidator_cert_invalid, errorList.toString().trim()));
			}
		}
	}
	
	/**
	 * you can set a callback object here, which is invoked, once the validator works are finished
	 * @param callback
	 */
	public void setCertificateValidationCallback(CertificateValidationCallback callback) {
		this.certificateValidationCallback = callback;
	}

}
