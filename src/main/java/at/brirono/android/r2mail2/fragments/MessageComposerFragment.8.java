package at.brirono.android.r2mail2.fragments;

import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Attachment;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.KeyServer;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.crypto.ValidationResult;
import at.brirono.android.r2mail2.service.KeyCacheService;
import at.brirono.android.r2mail2.tasks.CertificateValidatorTask;
import at.brirono.android.r2mail2.ui.RecipientAutoCompleteView;
import at.brirono.javamailext.IDSaveMimeMessage;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import org.bouncycastle.openpgp.PGPPublicKey;

public class MessageComposerFragment extends BasicFragment implements View.OnClickListener, Constants {
	private final String TAG = MessageComposerFragment.class.getName();

	private IDSaveMimeMessage mimeMessage;
	private IDSaveMimeMessage pgpMessage;

	private CheckBox chkSign;
	private CheckBox chkEnc;

	private RecipientAutoCompleteView multiTvTo;
	private RecipientAutoCompleteView multiTvCc;
	private RecipientAutoCompleteView multiTvBcc;
	
	private EditText subject;
	private EditText mailText;
	private EditText mailTextSignature;
	
	private Spinner spnEncStandard;

	private MessageComposerHandler customHandler;
	private Handler bgHandler;
	
	private Spinner accountSpinner;
	
	private boolean sendMail;
	private boolean userAbort;

	private boolean emptySubjectWarning;
	
	private boolean strictCertChecking;
	
	private int signerID;
	private int pgpSignerID;
	private String signPassword;
	private String pgpSignPassword;

	private String smimevspgp;
	private ArrayList<X509Certificate> encSMIMECerts;
	private ArrayList<PGPPublicKey> encPGPKeys;
	private ArrayList<InternetAddress> encSMIMEAddresses;
	private ArrayList<InternetAddress> encPGPAddresses;
	private ArrayList<String> searchedAddresses;

	private boolean waitforPgpMime;
	private boolean skipMimeSignature;
	private boolean skipPGPSignature;
	
	private Runnable prepareMessageTask;
	private Runnable sendMessageTask;
	
	/**
	 * checks recipients, encryption keys and signers before save/send
	 * @return true if its ok to send/save the message, otherwise false
	 */
	private boolean onSaveSend() {
		encSMIMECerts.clear();
		encSMIMEAddresses.clear();
		encPGPKeys.clear();
		encPGPAddresses.clear();
	
		Account account = (Account)this.accountSpinner.getSelectedItem();
		// -1 means no signer is selected. The account's preferred signer is used only when it is
		// among the keys found for its email; otherwise the first key found is taken.
		signerID = -1;
		pgpSignerID = -1;
		int idVal = account.getSmimeSignerId();
		int pgpIDVal = account.getPgpSignerId();
		
		if (spnEncStandard.getVisibility() == View.VISIBLE) {
			int position = spnEncStandard.getSelectedItemPosition();
			String[] choices = getResources().getStringArray(R.array.encStandardValues);
			
			smimevspgp = choices[position];
		}
		
		// Recipient and subject checks apply only to sending. Saving a draft skips them.
		if (multiTvTo.isEmpty() && multiTvCc.isEmpty() && multiTvBcc.isEmpty() && sendMail) {
			this.handler.showError(getString(R.string.messagecomposer_error_no_rcpt));
			return false;	
		} else {
			if ((subject.getVisibility() == View.VISIBLE) 
					&& (subject.getText().length() == 0) 
					&& emptySubjectWarning
					&& sendMail) {
				customHandler.showEmptySubjectDialog();
				
				return false;
			}
		}
		
		String emailAdresses = multiTvTo.getText() + ", " + multiTvCc.getText() + ", " + multiTvBcc.getText();

		// splits at commas that are not inside quotes
		String[] emails = emailAdresses.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
		
		for (String e : emails) {
			String trimmed = e.trim();
			
			// This is only a rough shape check: any non-empty entry without both an at sign and a
			// dot stops the save or send. The empty pieces left by empty Cc or Bcc fields are
			// skipped by the length test.
			if (trimmed != null && trimmed.length() > 0 && (!trimmed.contains("@") || !trimmed.contains("."))) {
				this.handler.showError(getString(R.string.messagecomposer_error_invalid_email_add, e));	

				return false;
			}
		}

		List<Integer> smimeKeyIDs = null;
		List<Integer> pgpKeyIDs = null;
		
		// When signing is off, both ID lists stay null and are never read.
		if (this.chkSign.isChecked()) {
			smimeKeyIDs = new ArrayList<Integer>();
			pgpKeyIDs = new ArrayList<Integer>();
			
			if (smimevspgp.equals("SMIME")) {
				smimeKeyIDs = this.certDb.getSigningKeyIdsFromEmail(account.getAccountEmail());
			} else if (smimevspgp.equals("PGP")) {
				pgpKeyIDs = this.certDb.getPGPKeyIdsForSigning(account.getAccountEmail());
			} else {
				pgpKeyIDs = this.certDb.getPGPKeyIdsForSigning(account.getAccountEmail());
				smimeKeyIDs = this.certDb.getSigningKeyIdsFromEmail(account.getAccountEmail());
			}
			
			if (!smimeKeyIDs.isEmpty()) {
				if (smimeKeyIDs.contains(idVal)) {
					signerID = idVal;
				} else {
					signerID = smimeKeyIDs.get(0);
				}
			}
			
			if (!pgpKeyIDs.isEmpty()) {
				if (pgpKeyIDs.contains(pgpIDVal)) {
					pgpSignerID = pgpIDVal;
				} else {
					pgpSignerID = pgpKeyIDs.get(0);
				}
			}
		}

		ArrayList<String> keyAddresses = new ArrayList<String>();
		boolean encOk = true;
		boolean signOk = true;

		List<KeyServer> keyServsAvail = KeyServer.getAllKeyServers(getActivity(), true);
		boolean keyServAvail = !keyServsAvail.isEmpty();
		
		if (this.chkEnc.isChecked()) {
			try {
				List<X509Certificate> smimecerts;
				List<PGPPublicKey> pgppubkeys;
				InternetAddress[] iarr = InternetAddress.parse(multiTvTo.getText() + ", " + multiTvCc.getText() +
						", " + multiTvBcc.getText());
				
				for (InternetAddress ia : iarr) {
					String a = ia.getAddress();

					smimecerts = this.certDb.getEncCertFromEmail(a);
					pgppubkeys = this.certDb.getPGPPublicKeyForEmail(a, this.strictCertChecking);

					if (smimevspgp.equals("SMIME")) {
						if (smimecerts.isEmpty()) {
							log.d("no key found for " + a);

							keyAddresses.add(a);
							encOk = false;
						} else {
							this.encSMIMECerts.addAll(smimecerts);
							this.encSMIMEAddresses.add(ia);
						}
					} else if (smimevspgp.equals("PGP")) {
						if (pgppubkeys.isEmpty()) {
							log.d("no key found for " + a);

							keyAddresses.add(a);
							encOk = false;
						} else {
							this.encPGPKeys.addAll(pgppubkeys);
							this.encPGPAddresses.add(ia);
						}
					} else if (smimevspgp.equals("SMIME_PGP")) {
						// In SMIME_PGP mode S/MIME is preferred per recipient. The recipient falls
						// back to PGP when there is no S/MIME certificate, or when signing is on
						// without an S/MIME signer and mixing is off, since an unsigned S/MIME
						// part could not then be paired with a PGP signature.
						if (smimecerts.isEmpty() 
								|| (this.chkSign.isChecked() 
										&& (this.signerID == -1) 
										&& !R2Mail2.MIX_SMIME_PGP)) {
							
							if (pgppubkeys.isEmpty()) {
								log.d("no key found for " + a);

								keyAddresses.add(a);
								encOk = false;
							} else {
								this.encPGPKeys.addAll(pgppubkeys);
								this.encPGPAddresses.add(ia);
							}							
						} else {
							this.encSMIMECerts.addAll(smimecerts);
							this.encSMIMEAddresses.add(ia);
						}
					} else { //PGP_SMIME
						// PGP_SMIME mirrors SMIME_PGP with PGP as the preferred standard and
						// S/MIME as the fallback.
						if (pgppubkeys.isEmpty() 
								|| (this.chkSign.isChecked() 
									&& (this.pgpSignerID == -1) 
									&& !R2Mail2.MIX_SMIME_PGP)) {
							
							if (smimecerts.isEmpty()) {
								log.d("no key found for " + a);

								keyAddresses.add(a);
								encOk = false;
							} else {
								this.encSMIMECerts.addAll(smimecerts);
								this.encSMIMEAddresses.add(ia);
							}							
						} else {
							this.encPGPKeys.addAll(pgppubkeys);
							this.encPGPAddresses.add(ia);
						}
					}
				} // for all recipient addresses

				// without recipients only a draft with the account's keys can be encrypted
				if (iarr.length == 0) {
					encOk = false;
				}

				// save mail as draft no recipient check and account cert and key check as needed
				if ((iarr.length == 0) && !sendMail) {
					log.d("adding account certs and key - save message no rcpt");

					if (smimevspgp.equals("SMIME")) {
						this.encSMIMECerts.addAll(this.certDb.getEncCertFromEmail(((Account)this.accountSpinner.getSelectedItem()).getAccountEmail()));
					} else if (smimevspgp.equals("PGP")) {
						this.encPGPKeys.addAll(this.certDb.getPGPPublicKeyForEmail(((Account)this.accountSpinner.getSelectedItem()).getAccountEmail(), this.strictCertChecking));
					} else if (smimevspgp.equals("SMIME_PGP")) {
						this.encSMIMECerts.addAll(this.certDb.getEncCertFromEmail(((Account)this.accountSpinner.getSelectedItem()).getAccountEmail()));
						if (this.encSMIMECerts.isEmpty()) {
							this.encPGPKeys.addAll(this.certDb.getPGPPublicKeyForEmail(((Account)this.accountSpinner.getSelectedItem()).getAccountEmail(), this.strictCertChecking));
						}
					} else { //PGP_SMIME
						this.encPGPKeys.addAll(this.certDb.getPGPPublicKeyForEmail(account.getAccountEmail(), this.strictCertChecking));
						if (this.encPGPKeys.isEmpty()) {
							this.encSMIMECerts.addAll(this.certDb.getEncCertFromEmail(account.getAccountEmail()));
						}
					}
					
					if (this.encSMIMECerts.isEmpty() && this.encPGPKeys.isEmpty()) {
						log.d("no account certs or key found - cannot save encrypted draft without rcpt");

						keyAddresses.add(account.getAccountEmail());
						encOk = false;
					} else {
						encOk = true;
					}
				}					
			} catch (MessagingException me) {
				log.e(TAG, "Error checking certificates for all recipients: " + me.getMessage(), me.getStackTrace());
				this.handler.showError(getString(R.string.messagecomposer_error_no_key_enc_gen));
				encOk = false;
			}
		} // chkEnc.isChecked()
		
		// Addresses already in searchedAddresses are not searched again, which stops the key
		// search from repeating. The dialogs and the import task still receive the full
		// keyAddresses list. Encryption counts as failed in every case, so the user has to save or
		// send again after an import.
		if (!keyAddresses.isEmpty()) {
			ArrayList<String> keysToSearch = new ArrayList<String>();
			
			for (String kaddr : keyAddresses) {
				if (!this.searchedAddresses.contains(kaddr)) {
					keysToSearch.add(kaddr);						
				}					
			}
			
			if (keyServAvail && !keysToSearch.isEmpty()) {
				if (R2Mail2.AUTOADD_KEYS) { 					
					if (R2Mail2.AUTOADD_KEYS_DIALOG) { 
						customHandler.showAutoEmailSearchDialog(keyAddresses);
					} else {
						SearchAndImportTask serachAndImport = new SearchAndImportTask(this.getActivity(), keyAddresses);
	    				serachAndImport.execute();
					}
				} else {
					customHandler.showEmailSearchDialog(keyAddresses.get(0));
				}
				
			} else {
				this.handler.showError(getString(R.string.messagecomposer_error_no_key_for_enc, keyAddresses));
			}
			
			encOk = false;
		}
		
		if (this.chkSign.isChecked()) {
			boolean signBoth = false;
			
			// Both signatures are made only when both signers exist, mixing is off, and each
			// standard has at least one recipient. Otherwise the signer whose standard has no
			// recipients, or the PGP signer when mixing is on, is reset to -1.
			if (smimevspgp.equals("SMIME_PGP")) {
				if (this.signerID == -1) {
					signBoth = false;
				} else {
					if (this.encPGPKeys.isEmpty() 
							|| this.encPGPAddresses.isEmpty()
							|| R2Mail2.MIX_SMIME_PGP) {
						this.pgpSignerID = -1;

						signBoth = false;
					} else if ((this.pgpSignerID != -1)
							&& (this.encSMIMECerts.isEmpty() || this.encSMIMEAddresses.isEmpty())) {
						signerID = -1;

						signBoth = false;
					} else {
						signBoth = true;
					}
				}
			} else if (smimevspgp.equals("PGP_SMIME")){
				if (this.pgpSignerID == -1) {
					signBoth = false;
				} else {
					if (this.encSMIMECerts.isEmpty() 
							|| this.encSMIMEAddresses.isEmpty()
							|| R2Mail2.MIX_SMIME_PGP) {
						signerID = -1;
						
						signBoth = false;
					} else if ((this.pgpSignerID != -1)
							&& (this.encPGPKeys.isEmpty() || this.encPGPAddresses.isEmpty())) {
						pgpSignerID = -1;
						
						signBoth = false;
					} else {
						signBoth = true;
					}
				}
			}
			
			if (signerID != -1) {
				try {
					String subj = this.certDb.getSubject("_id", "" + signerID);

					// Passwords are fetched once and cached in fields. setPasswordAndSend fills
					// them later and restarts preparation, so a second pass skips the prompt.
					if (this.signPassword == null) {
						this.signPassword = KeyCacheService.getKeyPassword(getActivity(), getString(R.string.messagecomposer_enter_password_for_key, subj), signerID, false);
					}
					
					if (this.signPassword != null) {
						signOk = true;
					} else if (this.signPassword == null) {
						return false;
					} else {
						log.d("smime signpassword problem - should not happen");
						this.handler.showError("Error determining password for signing mail!");
						
						signOk = false;
					}				
				} catch (Exception e) {
					// Any failure while reading the password clears the stored and cached password
					// for this key. The next attempt then asks the user again instead of reusing a
					// bad value.
					try {
						this.certDb.setKeyPass(signerID, null);
						KeyCacheService.removeCachedKeyPass(signerID);
					} catch (Exception e1) {}
					
					log.e(TAG, "Error getting keypass for key with ID " + signerID + ": " + e.getMessage(), e.getStackTrace());
					this.handler.showError(getString(R.string.messagecomposer_error_getting_stored_pass));

					signOk = false;
				}					
			} else {
				signOk = false;
			}
			
			if (this.pgpSignerID != -1) {
				try {
					String subj = this.certDb.getPGPSubject(this.pgpSignerID);

					if (this.pgpSignPassword == null) {
						this.pgpSignPassword = KeyCacheService.getKeyPassword(getActivity(), getString(R.string.messagecomposer_enter_password_for_key, subj), this.pgpSignerID, true);
					}
					
					if (this.pgpSignPassword != null) {
						signOk = true;
					} else if (this.pgpSignPassword == null) {
						return false;
					} else {
						log.d("pgp signpassword problem - should not happen");
						this.handler.showError("Error determining password for signing mail!");

						signOk = false;
					}				
				} catch (Exception e) {
					try {
						this.certDb.setPGPKeyPass(this.pgpSignerID, null);
						KeyCacheService.removeCachedKeyPass(this.pgpSignerID);
					} catch (Exception e1) {}
					
					log.e(TAG, "Error getting keypass for key with ID " + this.pgpSignerID + ": " + e.getMessage(), e.getStackTrace());
					this.handler.showError(getString(R.string.messagecomposer_error_getting_stored_pass));

					signOk = false;
				}					
			}

			// checks if pgp signer and smime signer is selected if signboth is on 
			
			if (signBoth && (this.pgpSignerID == -1)) {
				log.d("no pgp signer found for signboth for email: " + account.getAccountEmail());
				this.handler.showError(getString(R.string.messagecomposer_error_no_signing_key_pgp, account.getAccountEmail()));
				
				signOk = false;
			}
			
			if (signBoth && (signerID == -1)) {
				log.d("no smime signer found for signboth for email: " + account.getAccountEmail());
				this.handler.showError(getString(R.string.messagecomposer_error_no_signing_key_smime, account.getAccountEmail()));
				
				signOk = false;
			}
			
			// check if no signer is found.
			
			if (!signBoth && this.pgpSignerID == -1 && signerID == -1) {
				log.d("neigther pgp nor smime signer found for email: " + account.getAccountEmail());
				this.handler.showError(getString(R.string.messagecomposer_error_no_signing_key, account.getAccountEmail()));
				
				signOk = false;
			} else if (!signBoth && this.pgpSignerID == -1 && !this.encPGPKeys.isEmpty() && !R2Mail2.MIX_SMIME_PGP) {
				log.d("no pgp signer found but not mix and pgp enc for email: " + account.getAccountEmail());
				this.handler.showError(getString(R.string.messagecomposer_error_no_signing_key_pgp, account.getAccountEmail()));

				signOk = false;
			} else if (!signBoth && signerID == -1 && !this.encSMIMECerts.isEmpty() && !R2Mail2.MIX_SMIME_PGP) {
				log.d("no smime signer found but not mix and smime enc for email: " + account.getAccountEmail());
				this.handler.showError(getString(R.string.messagecomposer_error_no_signing_key_smime, account.getAccountEmail()));

				signOk = false;
			}
		}
		
		// Each S/MIME encryption certificate must pass both the certificate and chain checks. The
		// first failure stops the loop and blocks sending. A null result is not treated as a
		// failure.
		if (!this.encSMIMECerts.isEmpty()) {
			try {
				final List<X509Certificate> confirmedCerts = this.encSMIMECerts; 
				
				for (X509Certificate cert : confirmedCerts) {
					FullX509Certificate fullCert = new FullX509Certificate(cert);

					ValidationResult.CertificateValidationResult result = CertificateValidatorTask.validateCert(this.getActivity(), fullCert, null);

					if (result != null) {
						if (!result.certValid || !result.chainValid) {
							log.d("error validating certificate " + fullCert.getSubject());
							this.handler.showError(getString(R.string.messagecomposer_error_validate_certificate, fullCert.getSubject(), result.getErrors()));
							
							encOk = false;
							break;
						}
					}
				}
			} catch (CertificateException e) {
				log.e("Error validating certificate for encryption: " + e.getMessage(), e.getStackTrace());
				this.handler.showError(getString(R.string.messagecomposer_error_validate_certificates, e.getMessage()));
				encOk = false;
			}					
		}

		return (encOk && signOk);
	}

	/**
	 * checks if a signature was added to the mailtext and removes it, so it is not send along
	 */
	private void checkSignature() {
		String bodyText = this.mailText.getText().toString();
		String mailSign = "-- \n" + this.mailTextSignature.getText().toString(); 
		
		if (mailSign == null || bodyText == null) {
			return;
		}
		
		bodyText = bodyText.replaceAll("[\\r\\n]+", "\n");
		
		if (bodyText.endsWith(mailSign)) {
			bodyText = bodyText.substring(0, bodyText.length() - mailSign.length());
			
			this.mailText.setText(bodyText);
		}
	}
	
	/**
	 * sets the signing password and restarts the message preparation
	 * @param password password to set
	 * @param isPGPKey true if it is pgp password
	 */
	public void setPasswordAndSend(String password, boolean isPGPKey) {
		if (password != null) {
			if (isPGPKey) {
				pgpSignPassword = password;
			} else {
				signPassword = password;
			}
			
			checkHandler();

			if (!userAbort) {
				this.bgHandler.post(this.prepareMessageTask);
			}
		} else {
			this.handler.showError(getString(R.string.messagecomposer_enter_password_to_sign));
		}
	}
	
	/**
	 * sets the signed or encrypted message and sends it
	 * @param msg message to set and send
	 */
	public void setMessageAndSend(IDSaveMimeMessage msg) {
		// waitforPgpMime decides which slot the returned message fills. The matching skip flag
		// stops the signing step for that standard from running again when sending resumes.
		if (msg != null) {
			if (waitforPgpMime) {
				this.pgpMessage = msg;
				
				skipPGPSignature = true;
			} else {
				this.mimeMessage = msg;
				
				skipMimeSignature = true;
			}
			
			checkHandler();
			
			if (!userAbort) {
				this.bgHandler.post(this.sendMessageTask);
			}
		} else {
			this.handler.showError(getString(R.string.messagecomposer_error_signing_or_encrypting));
		}
	}

	/**
	 * adds a file as attachment
	 * @param f file to attach
	 */
	public void addAttachment(File f) {
		if (f != null) {
			addAttachment(new Attachment(f));
		}
	}
	
	/**
	 * adds the content behind an uri as attachment
	 * @param uri uri to attach
	 */
	public void addAttachment(Uri uri) {
		if (uri != null) {
			addAttachment(loadAttachmentInfo(uri));
		}
	}
}
