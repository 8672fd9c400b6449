package at.brirono.android.r2mail2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Spinner;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.exceptions.GeneratingMailException;
import at.brirono.android.r2mail2.service.KeyCacheService;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.transport.ExchangeTransport;
import at.brirono.android.r2mail2.transport.SmtpTransport;
import at.brirono.android.r2mail2sdcard.EncryptionDecryptionException;
import at.brirono.android.r2mail2sdcard.PackageNotInstalledException;
import at.brirono.javamailext.IDSaveMimeMessage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.operator.OperatorCreationException;

public class MessageComposerFragment extends BasicFragment implements View.OnClickListener, Constants {
	
	private final String TAG = MessageComposerFragment.class.getName();
	
	private final String BUNDLE_FROM = "r2mail.messagecomposer.from";
	private final String BUNDLE_TO = "r2mail.messagecomposer.to";
	private final String BUNDLE_CC = "r2mail.messagecomposer.cc";
	private final String BUNDLE_BCC = "r2mail.messagecomposer.bcc";
	private final String BUNDLE_ACCOUNT_POS = "r2mail.messagecomposer.account_pos";
	private final String BUNDLE_SIGNATURE = "r2mail.messagecomposer.signature";
	private final String BUNDLE_ENC_STD_POS = "r2mail.messagecomposer.encstandardpos";
	private final String BUNDLE_PGP_STD_POS = "r2mail.messagecomposer.pgpstandardpos";
	private final String BUNDLE_ATTACHMENTS_FILE = "r2mail.messagecomposer.atts_file";
	private final String BUNDLE_ATTACHMENTS_URI = "r2mail.messagecomposer.atts_uri";
	
	private Spinner accountSpinner;
	private Handler bgHandler;
	
	private IDSaveMimeMessage mimeMessage;
	private IDSaveMimeMessage pgpMessage;
	
	private boolean searchInProgress;
	private Spinner spnPGPStandard;
	
	private boolean sendMail = false;
	/**
	 * -1 means the message has no stored draft yet. Otherwise it holds the message DB id of the
	 * current draft.
	 */
	private int draftDBid = -1;
	private boolean exitAfterSave = false;
	private boolean userAbort = false;
	private boolean emptySubjectWarning = true;
	private boolean signatureBelowQuote = false;
	private boolean signatureInDraft = false;
	private boolean showAdd = true;
	private boolean showCc = false;
	private boolean showCrypto = true;
	private boolean rcptOnlyEmail = false;
	private boolean useSKIinSMIME = true;
	private boolean strictCertChecking = true;
	
	private int signerID = -1, pgpSignerID = -1;
	private String signPassword = null, pgpSignPassword = null;
	private String inreplaymsgid = null, references = null;
	private String smimevspgp = R2Mail2.SMIMEvsPGP;
	private ArrayList<X509Certificate> encSMIMECerts = new ArrayList<X509Certificate>();
	private ArrayList<PGPPublicKey> encPGPKeys = new ArrayList<PGPPublicKey>();
	private ArrayList<InternetAddress> encSMIMEAddresses = new ArrayList<InternetAddress>();
	private ArrayList<InternetAddress> encPGPAddresses = new ArrayList<InternetAddress>();
	private ArrayList<String> searchedAddresses = new ArrayList<String>();
	private HashMap<String,File> inlineMap = new HashMap<String,File>();
	
	/**
	 * Both must be above -1 for the source message to be marked after a successful send.
	 */
	private int processedID = -1;
	private int processCode = -1;
	
	private String imageCompressStrategie = "";
	private boolean waitforPgpMime = false;
	private boolean skipMimeSignature = false;
	private boolean skipPGPSignature = false;
	
	private boolean secRuleApplied = false;
	
	private Context context = null;
	
	public MessageComposerFragment(){
		super();
	}
	
	
	/**
	 * Cancelling the progress dialog sets userAbort, interrupts and quits the background looper,
	 * and drops bgHandler. Every stage checks userAbort before posting to bgHandler, so no further
	 * stage is queued after a cancel.
	 */
	private DialogInterface.OnCancelListener dlgCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface di) {
			log.i("User aborted task");
			userAbort = true;
			bgHandler.getLooper().getThread().interrupt();
			bgHandler.getLooper().quit();
			bgHandler = null;
		}
	};
	
	/**
	 * First stage of the chain prepare → generate → sign → save or send. Each stage posts the next
	 * to bgHandler, and only while userAbort is unset, so a cancel stops the chain at the next
	 * hand-off.
	 */
	private Runnable prepareMessageTask = new Runnable() {
		@Override
		public void run() {
			handler.showProgressDialog(getString(R.string.message_composer_progress_prepare), false, null);
			// A false result ends the chain here. The progress dialog stays open while
			// searchInProgress is set, because the search in progress still owns it.
			if(onSaveSend() == true) {
				log.d("onSaveSend returned true");
				if(!userAbort)
					bgHandler.post(generateMessageTask);
			}
			else {
				log.d("onSaveSend returned false");
				if(!searchInProgress)
					handler.hideProgressDialog();
			}
		}
	}; 
	
	/**
	 * Builds mimeMessage and/or pgpMessage. Both can exist after this step: a PGP message for the
	 * PGP recipients and an S/MIME message for the rest. Save and send handle each one.
	 */
	private Runnable generateMessageTask = new Runnable() {
		@Override
		public void run() {
			handler.showProgressDialog(getString(R.string.message_composer_progress_prepare), false, dlgCancelListener);
			
			try {
				// When S/MIME and PGP may not be mixed, the PGP path is taken if there is a PGP
				// signer, or if there are both PGP keys and PGP addresses. An S/MIME message is
				// added only when an S/MIME signer or both S/MIME certs and addresses exist.
				if(R2Mail2.MIX_SMIME_PGP == false) {
					if(pgpSignerID != -1 || (!encPGPKeys.isEmpty() && !encPGPAddresses.isEmpty())) {
						// Spinner position 0 selects inline PGP. Any other position builds
						// PGP/MIME through generateMimeMessage(true).
						if(spnPGPStandard.getSelectedItemPosition() == 0) {
							log.i("generating pgp message");
							generatePGPMessage();
						}
						else {
							log.i("generating pgp mime message");
							generateMimeMessage(true);
						}
						
						if(signerID != -1 || (!encSMIMECerts.isEmpty() && !encSMIMEAddresses.isEmpty())) {
							log.i("generating message");
							generateMimeMessage();
						}
					}
					else {
						log.i("generating message");
						generateMimeMessage();
					}
				}
				else if(!encPGPKeys.isEmpty()) {
					if(spnPGPStandard.getSelectedItemPosition() == 0) {
						log.i("generating pgp message");
						generatePGPMessage();
					}
					else {
						log.i("generating pgp mime message");
						generateMimeMessage(true);
					}
					
					if(!encSMIMECerts.isEmpty()) {
						log.i("generating message");
						generateMimeMessage();
					}
				}
				else {
					log.i("generating message");
					generateMimeMessage();
				}
				
				if(!userAbort)
					bgHandler.post(signMessageTask);
			} catch (GeneratingMailException e) {
				handler.showError(e.getMessage());
				signPassword = null;
				pgpSignPassword = null;
				handler.hideProgressDialog();
			}
		}
	}; 
	
	/**
	 * signResult is -1 after an exception, -2 when signAndEncrypt returns false, and 1 on success.
	 * Only 1 lets the chain continue to save or send.
	 */
	private Runnable signMessageTask = new Runnable() {
		@Override
		public void run() {
			int signResult = -1;
			
			try {
				log.d("sign and encrypt message");
				if(signAndEncrypt() == false)
					signResult = -2;
				else
					signResult = 1;
			} catch(KeyStoreException e) {
				log.e(TAG, "Error signing or encrypting mail: " + e.getMessage(), e.getStackTrace());
				if(!userAbort)
					handler.showError(getString(R.string.messagecomposer_error_signing_or_encrypting));
			} catch (NoSuchAlgorithmException e) {
				log.e(TAG, "Error signing or encrypting mail: " + e.getMessage(), e.getStackTrace());
				if(!userAbort)
					handler.showError(getString(R.string.messagecomposer_error_signing_or_encrypting));
			} catch (CertificateException e) {
				log.e(TAG, "Error signing or encrypting mail: " + e.getMessage(), e.getStackTrace());
				if(!userAbort)
					handler.showError(getString(R.string.messagecomposer_error_signing_or_encrypting));
			} catch (OperatorCreationException e) {
				log.e(TAG, "Error signing or encrypting mail: " + e.getMessage(), e.getStackTrace());
				if(!userAbort)
					handler.showError(getString(R.string.messagecomposer_error_signing_or_encrypting));
			} catch (UnrecoverableKeyException e) {
				log.e(TAG, "WRONG PASSWORD - Error signing or encrypting mail: " + e.getMessage(), e.getStackTrace());
				handler.showError(getString(R.string.messagecomposer_error_signing_or_encrypting_wrong_pass));
				// remove stored keypw
				if(signerID != -1) {
					try {
						certDb.setKeyPass(signerID, null);
						KeyCacheService.removeCachedKeyPass(signerID);
					} catch(Exception ex) {
						log.e("Error removing stored keypass for id " + signerID);
					}
				}
			} catch (MessagingException e) {
				log.e(TAG, "Error signing or encrypting mail: " + e.getMessage(), e.getStackTrace());
				if(!userAbort)
					handler.showError(getString(R.string.messagecomposer_error_signing_or_encrypting));
			} catch (CMSException e) {
				log.e(TAG, "Error signing or encrypting mail: " + e.getMessage(), e.getStackTrace());
				if(!userAbort)
					handler.showError(getString(R.string.messagecomposer_error_signing_or_encrypting));
			} catch (SMIMEException e) {
				log.e(TAG, "Error signing or encrypting mail: " + e.getMessage(), e.getStackTrace());
				if(!userAbort)
					handler.showError(getString(R.string.messagecomposer_error_signing_or_encrypting));
			} catch (IOException e) {
				log.e(TAG, "Error signing or encrypting mail: " + e.getMessage(), e.getStackTrace());
				if(!userAbort)
					handler.showError(getString(R.string.messagecomposer_error_signing_or_encrypting));
			} catch (PGPException e) {
				log.e(TAG, "Error signing or encrypting mail: " + e.getMessage(), e.getStackTrace());
				if(!userAbort)
					handler.showError(getString(R.string.messagecomposer_error_signing_or_encrypting));
			} catch (PackageNotInstalledException e) {
				handler.showError(getString(R.string.sd_card_app_not_installed));
			} catch (EncryptionDecryptionException e) {
				log.e(TAG, "Error signing or encrypting mail: " + e.getMessage(), e.getStackTrace());
				if(!userAbort)
					handler.showError(getString(R.string.messagecomposer_error_signing_or_encrypting));
			}
			
			// The choice between save and send follows sendMail. Every other outcome closes the
			// dialog.
			if(sendMail == false && !userAbort && signResult == 1)
				bgHandler.post(saveMessageTask);
			else if(sendMail == true && !userAbort && signResult == 1)
				bgHandler.post(sendMessageTask);
			else
				handler.hideProgressDialog();
			
			// Both passwords are cleared after every signing attempt, successful or not.
			signPassword = null;
			pgpSignPassword = null;
		}
	};
	
	/**
	 * Stores the draft. If both messages exist, only mimeMessage is stored, because of the
	 * else-if.
	 */
	private Runnable saveMessageTask = new Runnable() {
		@Override
		public void run() {
			handler.showProgressDialog(getString(R.string.message_composer_progress_saving), false, dlgCancelListener);
			int mimeid = -1, pgpid = -1;
			Account account = null;
			
			try {
				account = (Account)accountSpinner.getSelectedItem();
				if(!userAbort) {
					if(mimeMessage != null) {
						log.d("store draft message to db");
						mimeMessage.setFlag(Flags.Flag.DRAFT, true);
						mimeMessage.setFlag(Flags.Flag.SEEN, true);
						mimeid = msgDb.storeMessage(account.getId(), account.getFolderDrafts(), mimeMessage, "-1");
						
						log.d("store message to mbox file");
						msgDb.downloadAndStore(mimeid, mimeMessage, null);
					}
					else if(pgpMessage != null) {
						log.d("store draft message to db");
						pgpMessage.setFlag(Flags.Flag.DRAFT, true);
						pgpMessage.setFlag(Flags.Flag.SEEN, true);
						pgpid = msgDb.storeMessage(account.getId(), account.getFolderDrafts(), pgpMessage, "-1");
						
						log.d("store message to mbox file");
						msgDb.downloadAndStore(pgpid, pgpMessage, null);
					}
					
					// now remove old draft
					if(draftDBid > -1) {
						log.d("delete old draft message");
						msgDb.deleteMessage(new int[]{draftDBid}, true);
					}
					// The PGP id takes precedence. If neither message was stored, draftDBid
					// becomes -1, meaning there is no draft.
					draftDBid = pgpid != -1 ? pgpid : mimeid;
					
					// trigger sync job for this account
					if(!userAbort) {
						msgDb.setUploadActions(account.getId());
						MailService.doBackgroundTask(context, account.getId());
						MailService.actionUpdateFlags(context, account.getId());
					}
				}
			}
			catch(Exception e) {
				log.e(TAG, "Error storing mail: " + e.getMessage(), e.getStackTrace());
				handler.showError(getString(R.string.messagecomposer_error_store_msg));
				handler.hideProgressDialog();
				
				// if a message was already saved, remove it from DB
				int[] ids = pgpid != -1 ? new int[]{pgpid} : mimeid != -1 ? new int[]{mimeid} : null;
				if(ids != null)
					msgDb.deleteMessage(ids);
				
				return;
			}
			
			// The messages are cleared only after a successful save, so the next save builds fresh
			// ones.
			mimeMessage = null;
			pgpMessage = null;
			
			handler.hideProgressDialog();
			
			if(exitAfterSave)
				handler.exit();
		}
	};
	
	/**
	 * Stores each existing message in the outbox, then either sends it directly (when sending in
	 * the foreground) or leaves it for the background service. The progress dialog is cancelable
	 * only for background sending.
	 */
	private Runnable sendMessageTask = new Runnable() {
		@Override
		public void run() {
			int mimeid = -1, pgpid = -1;
			int storeResult = 1;
			Account account = (Account)accountSpinner.getSelectedItem();
			
			handler.showProgressDialog(getString(R.string.message_composer_progress_sending), !account.isSentForeground(), dlgCancelListener);
			
			if(!userAbort) {
				try {
					if(mimeMessage != null) {
						// A null recipient array skips this check. Only an empty array is
						// rejected.
						if(mimeMessage.getAllRecipients() != null && mimeMessage.getAllRecipients().length == 0)
							throw new MessagingException("Message with no recipient!");
						
						log.d("store message to sent to db");
						// The folder name here is the literal string "R2Mail2.OUTBOX", not a
						// constant lookup.
						mimeid = msgDb.storeMessage(account.getId(), "R2Mail2.OUTBOX", mimeMessage, "-1");
						
						log.d("store message to mbox file");
						msgDb.downloadAndStore(mimeid, mimeMessage, null);
						
						// now remove old draft
						if(draftDBid > -1) {
							log.d("delete draft message");
							msgDb.deleteMessage(new int[]{draftDBid});
						}
						
						msgDb.addContacts(mimeMessage.getAllRecipients());
					}
					if(pgpMessage != null) {
						if(pgpMessage.getAllRecipients() != null && pgpMessage.getAllRecipients().length == 0)
							throw new MessagingException("Message with no recipient!");
						
						log.d("store pgpMessage to sent to db");
						pgpid = msgDb.storeMessage(account.getId(), "R2Mail2.OUTBOX", pgpMessage, "-1");
						
						log.d("store pgpMessage to mbox file");
						msgDb.downloadAndStore(pgpid, pgpMessage, null);
						
						// now remove old draft
						if(draftDBid > -1) {
							log.d("delete draft message");
							msgDb.deleteMessage(new int[]{draftDBid});
						}
						
						msgDb.addContacts(pgpMessage.getAllRecipients());
					}
				}
				catch(MessagingException e) {
					log.e(TAG, "Error storing message locally: " + e.getMessage(), e.getStackTrace());
					handler.showError(getString(R.string.messagecomposer_error_store_msg));
					
					// storeResult -1 skips the foreground send and the exit, and deletes any
					// copies already stored in this run.
					storeResult = -1;
				} 
				catch(FileNotFoundException e) {
					log.e(TAG, "Error storing message locally: " + e.getMessage(), e.getStackTrace());
					handler.showError(getString(R.string.messagecomposer_error_store_msg));
					
					storeResult = -1;
				} 
				catch (NoSuchAlgorithmException e) {
					log.e(TAG, "Error storing message locally: " + e.getMessage(), e.getStackTrace());
					handler.showError(getString(R.string.messagecomposer_error_store_msg));
					
					storeResult = -1;
				} 
				catch (IOException e) {
					log.e(TAG, "Error storing message locally: " + e.getMessage(), e.getStackTrace());
					handler.showError(getString(R.string.messagecomposer_error_store_msg));
					
					storeResult = -1;
				} 
				catch (InvalidKeyException e) {
					log.e(TAG, "Error storing message locally: " + e.getMessage(), e.getStackTrace());
					handler.showError(getString(R.string.messagecomposer_error_store_msg));
					
					storeResult = -1;
				} 
				catch (InvalidKeySpecException e) {
					log.e(TAG, "Error storing message locally: " + e.getMessage(), e.getStackTrace());
					handler.showError(getString(R.string.messagecomposer_error_store_msg));
					
					storeResult = -1;
				}
				catch (NoSuchPaddingException e) {
					log.e(TAG, "Error storing message locally: " + e.getMessage(), e.getStackTrace());
					handler.showError(getString(R.string.messagecomposer_error_store_msg));
					
					storeResult = -1;
				}
				catch (IllegalBlockSizeException e) {
					log.e(TAG, "Error storing message locally: " + e.getMessage(), e.getStackTrace());
					handler.showError(getString(R.string.messagecomposer_error_store_msg));
					
					storeResult = -1;
				}
				catch (BadPaddingException e) {
					log.e(TAG, "Error storing message locally: " + e.getMessage(), e.getStackTrace());
					handler.showError(getString(R.string.messagecomposer_error_store_msg));
					
					storeResult = -1;
				} 
				catch (InvalidAlgorithmParameterException e) {
					log.e(TAG, "Error storing message locally: " + e.getMessage(), e.getStackTrace());
					handler.showError(getString(R.string.messagecomposer_error_store_msg));
					
					storeResult = -1;
				}
			}
			
			// Foreground sending moves each message from the outbox to the sent folder only after
			// its own send succeeds. A send failure sets storeResult -1, and the outbox copies are
			// then deleted below.
			if(account.isSentForeground() && storeResult == 1 && !userAbort) {
				if(account.getAccountType().equals("EXCHANGE")) {
					ExchangeTransport transport = new ExchangeTransport(app, account, handler);
					
					try {
						log.d("directly sending email");
						if(mimeMessage != null) {
							transport.sendEmail(mimeMessage);
							msgDb.moveMessage(new int[]{mimeid}, account.getId(), account.getFolderSent());
						}
						if(pgpMessage != null) {
							transport.sendEmail(pgpMessage);
							msgDb.moveMessage(new int[]{pgpid}, account.getId(), account.getFolderSent());
						}
					} catch (MessagingException e) {
						log.e(TAG, "Error sending pgpMessage: " + e.getMessage(), e.getStackTrace());
						handler.showError(getString(R.string.messagecomposer_error_sending_mail, e.getMessage()));
						storeResult = -1;
					} catch (NumberFormatException e) {
						log.e(TAG, "Error sending pgpMessage: " + e.getMessage(), e.getStackTrace());
						handler.showError(getString(R.string.messagecomposer_error_sending_mail, e.getMessage()));
						storeResult = -1;
					} catch (IOException e) {
						log.e(TAG, "Error sending pgpMessage: " + e.getMessage(), e.getStackTrace());
						handler.showError(getString(R.string.messagecomposer_error_sending_mail, e.getMessage()));
						storeResult = -1;
					}
				}
				else {
					SmtpTransport transport = new SmtpTransport(app, account, handler);
					
					try {
						log.d("directly sending email");
						if(mimeMessage != null) {
							transport.sendEmail(mimeMessage);
							msgDb.moveMessage(new int[]{mimeid}, account.getId(), account.getFolderSent());
						}
						if(pgpMessage != null) {
							transport.sendEmail(pgpMessage);
							msgDb.moveMessage(new int[]{pgpid}, account.getId(), account.getFolderSent());
						}
					} catch (MessagingException e) {
						log.e(TAG, "Error sending pgpMessage: " + e.getMessage(), e.getStackTrace());
						handler.showError(getString(R.string.messagecomposer_error_sending_mail, e.getMessage()));
						storeResult = -1;
					} catch (NumberFormatException e) {
						log.e(TAG, "Error sending pgpMessage: " + e.getMessage(), e.getStackTrace());
						handler.showError(getString(R.string.messagecomposer_error_sending_mail, e.getMessage()));
						storeResult = -1;
					} catch (IOException e) {
						log.e(TAG, "Error sending pgpMessage: " + e.getMessage(), e.getStackTrace());
						handler.showError(getString(R.string.messagecomposer_error_sending_mail, e.getMessage()));
						storeResult = -1;
					}
				}
				
				// The upload actions and background task run whether or not the direct send
				// succeeded.
				msgDb.setUploadActions(account.getId());
				MailService.doBackgroundTask(context, account.getId());
			}
			
			if(storeResult == 1 && !userAbort) {
				// either schedule the background service
				if(!account.isSentForeground()) {
					log.d("call service to send email");
					MailService.actionUploadSendMsgs(context, false);
				}
				
				// mark original message as processed
				if(processedID > -1 && processCode > -1) {
					msgDb.markMessageAsProcessed(processedID, processCode);
					MailService.actionUpdateFlags(context, account.getId());
				}
				
				handler.exit();
			}
			else {
				// message could not be sent
				if(mimeid != -1)
					msgDb.deleteMessage(new int[]{mimeid});
				if(pgpid != -1)
					msgDb.deleteMessage(new int[]{pgpid});
			}
			
			handler.hideProgressDialog();
		}
	};
	
	
}
