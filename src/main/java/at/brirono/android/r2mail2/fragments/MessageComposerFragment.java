/*
 * Builds, signs, encrypts, saves and sends an email from a compose form hosted in a fragment.
 * onActivityCreated fills the form from fragment arguments, a calling Intent or saved state, and
 * applies the selected account's signature and crypto limits. Send and Save post a chain of
 * Runnables on a private HandlerThread: prepareMessageTask checks recipients, keys and signer
 * passwords through onSaveSend, generateMessageTask builds a MIME and/or PGP message,
 * signMessageTask signs and encrypts, and saveMessageTask or sendMessageTask stores the result.
 * Each step reads fields set by the one before and stops posting once userAbort is set.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;
import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Attachment;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.KeyServer;
import at.brirono.android.r2mail2.OEMVariables;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.AccountList;
import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.activity.KeyServerView;
import at.brirono.android.r2mail2.activity.RecipientDialog;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.crypto.PGPProcessor;
import at.brirono.android.r2mail2.crypto.SMimeProcessor;
import at.brirono.android.r2mail2.crypto.ValidationResult;
import at.brirono.android.r2mail2.exceptions.GeneratingMailException;
import at.brirono.android.r2mail2.exceptions.HttpException;
import at.brirono.android.r2mail2.provider.Note;
import at.brirono.android.r2mail2.provider.SecurityRule;
import at.brirono.android.r2mail2.service.KeyCacheService;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.tasks.CertificateValidatorTask;
import at.brirono.android.r2mail2.transport.ExchangeTransport;
import at.brirono.android.r2mail2.transport.SmtpTransport;
import at.brirono.android.r2mail2.ui.AttachmentAdapter;
import at.brirono.android.r2mail2.ui.EmailAddressAdapter;
import at.brirono.android.r2mail2.ui.RecipientAutoCompleteView;
import at.brirono.android.r2mail2sdcard.EncryptionDecryptionException;
import at.brirono.android.r2mail2sdcard.PackageNotInstalledException;
import at.brirono.android.r2mail2sdcard.R2Mail2SDCardHandler;
import at.brirono.javamailext.IDSaveMimeMessage;
import com.unboundid.ldap.sdk.LDAPException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Implements View.OnClickListener only for the three add-recipient buttons wired in onCreateView.
 * The inherited fields log, app, handler, certDb and msgDb are used throughout but not declared
 * here.
 */
public class MessageComposerFragment extends BasicFragment implements View.OnClickListener, Constants {

    private final String TAG = MessageComposerFragment.class.getName();
    /**
     * Public intent extra keys. Most of them equal the literal keys that newInstance writes and
     * onActivityCreated reads, but the mail text, the quote and the reply message id are stored
     * and read under other literal keys, so a caller must use the literals those two methods use.
     */
    public static final String EXTRA_TO = "at.brirono.android.r2mail2.intent.to";
    public static final String EXTRA_CC = "at.brirono.android.r2mail2.intent.cc";
    public static final String EXTRA_SUBJECT = "at.brirono.android.r2mail2.intent.subject";
    public static final String EXTRA_MAILQUOTE_TEXT = "at.brirono.android.r2mail2.intent.quotedtext";
    public static final String EXTRA_PROCESS_CODE = "at.brirono.android.r2mail2.intent.processcode";
    public static final String EXTRA_PROCESSED_ID = "at.brirono.android.r2mail2.intent.processedid";
    public static final String EXTRA_MAIL_TEXT = "at.brirono.android.r2mail2.intent.text";
    public static final String EXTRA_REPLY_MSG_ID = "at.brirono.android.r2mail2.intent.msgid";
    public static final String EXTRA_ATTACHMENTS = "at.brirono.android.r2mail2.intent.attachments";
    public static final String EXTRA_SMIME = "at.brirono.android.r2mail2.intent.smime";
    public static final String EXTRA_ACCOUNT_ID = "at.brirono.android.r2mail2.intent.accountid";
    public static final String EXTRA_ACCOUNT_ALIAS_EMAIL = "at.brirono.android.r2mail2.intent.alias_email";
    public static final String EXTRA_DRAFT_DB_ID = "at.brirono.android.r2mail2.intent.draftid";
	/**
	 * Instance-state keys; onSaveInstanceState and the restore branch of onActivityCreated use the
	 * same strings as literals, so a renamed constant must be changed in both places too.
	 */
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
	/**
	 * Database id of the draft being edited, -1 when there is none. saveMessageTask deletes the
	 * old row and records the new id here, so repeated saves keep only one draft; sendMessageTask
	 * deletes it once the outgoing copy is queued.
	 */
	private int draftDBid = -1;
	/**
	 * Set only by the Save choice in pressBack, so that saveMessageTask closes the composer after
	 * a successful save instead of leaving it open.
	 */
	private boolean exitAfterSave = false;
	/**
	 * Set by dlgCancelListener when the progress dialog is cancelled. Every task checks it before
	 * posting the next step, and onSend and onSave reset it before starting a new run.
	 */
	private boolean userAbort = false;
	/**
	 * Read from the preferences; the empty-subject dialog clears it when the user confirms, so the
	 * following onSend call skips the subject check.
	 */
	private boolean emptySubjectWarning = true;
	/**
	 * Chooses where the signature goes relative to the quote. The plain text builders and
	 * getHTMLText both honour it: false gives body, signature, quote; true gives body, quote,
	 * signature.
	 */
	private boolean signatureBelowQuote = false;
	/**
	 * When false, onSave unchecks the append-signature box before building a draft, so drafts are
	 * stored without the signature text.
	 */
	private boolean signatureInDraft = false;
	private boolean showAdd = true;
	private boolean showCc = false;
	private boolean showCrypto = true;
	/**
	 * When true the recipient adapter returns only bare addresses. It is derived from the
	 * recipient format preference in onActivityCreated and forced on by an OEM flag.
	 */
	private boolean rcptOnlyEmail = false;
	/**
	 * Passed to every SMimeProcessor.encrypt and encryptToFile call for the S/MIME recipient
	 * identifier.
	 */
	private boolean useSKIinSMIME = true;
	/**
	 * Passed to every PGP public key lookup in the cert database, both for recipients and for the
	 * sender's own keys.
	 */
	private boolean strictCertChecking = true;
	/**
	 * Cert database ids of the chosen S/MIME and PGP signing keys, -1 meaning no signer.
	 * onSaveSend resets both on every run, picks them and may drop one of them again; the
	 * generation and signing steps read them afterwards.
	 */
	private int signerID = -1, pgpSignerID = -1;
	/**
	 * Passwords for the two signing keys. onSaveSend fills them from KeyCacheService,
	 * setPasswordAndSend sets them from outside, and they are cleared after each signing run or
	 * generation error, so every run has to obtain them again.
	 */
	private String signPassword = null, pgpSignPassword = null;
	/**
	 * Threading headers for replies. references holds the space-separated id list from the
	 * arguments, and inreplaymsgid its last entry; both are copied into every generated message.
	 */
	private String inreplaymsgid = null, references = null;
	/**
	 * One of the encStandardValues strings that steers key lookup and signer choice in onSaveSend.
	 * It is refreshed from spnEncStandard only while that spinner is visible; otherwise the last
	 * value, or the global default, stays in force.
	 */
	private String smimevspgp = R2Mail2.SMIMEvsPGP;
	/**
	 * Recipient keys found by onSaveSend, split by standard. The address lists record which
	 * recipients each key set belongs to; setRecipient uses them to put each recipient only into
	 * the message of the matching standard.
	 */
	private ArrayList<X509Certificate> encSMIMECerts = new ArrayList<X509Certificate>();
	private ArrayList<PGPPublicKey> encPGPKeys = new ArrayList<PGPPublicKey>();
	private ArrayList<InternetAddress> encSMIMEAddresses = new ArrayList<InternetAddress>();
	private ArrayList<InternetAddress> encPGPAddresses = new ArrayList<InternetAddress>();
	/**
	 * Addresses already handed to a key server search in this composer. onSaveSend skips them, so
	 * a failed search is never started again automatically for the same address.
	 */
	private ArrayList<String> searchedAddresses = new ArrayList<String>();
	/**
	 * Maps a content id such as "<logo.png@1>" to the local image file. getHTMLText fills it while
	 * rewriting the HTML signature, and generateMimeMessage adds one inline part per entry.
	 */
	private HashMap<String,File> inlineMap = new HashMap<String,File>();
	/**
	 * Id of the original message being answered or forwarded, and the code to mark it with.
	 * sendMessageTask marks it only when both are above -1 and the send succeeded.
	 */
	private int processedID = -1;
	private int processCode = -1;
	private Context context = null;
	/**
	 * Holds the value of the image compression preference; addAttachment compares it with the
	 * "Always" and "Ask" preference values, and any other value leaves images untouched.
	 */
	private String imageCompressStrategie = "";
	/**
	 * True for Send, false for Save. onSaveSend only applies the recipient and empty-subject
	 * checks when sending, and signMessageTask uses it to choose between saveMessageTask and
	 * sendMessageTask.
	 */
	private boolean sendMail = false;
	/**
	 * Records which message was handed to the SD-card signer, so setMessageAndSend knows whether
	 * the returned message replaces pgpMessage or mimeMessage.
	 */
	private boolean waitforPgpMime = false;
	/**
	 * Set by setMessageAndSend once a message comes back from the SD-card signer, so a later
	 * signAndEncrypt run does not hand the same message to that signer again.
	 */
	private boolean skipMimeSignature = false;
	private boolean skipPGPSignature = false;
	/**
	 * Makes onSend look up security rules only once per composer; after a rule dialog is
	 * confirmed, the repeated onSend call goes straight to sending.
	 */
	private boolean secRuleApplied = false;
    /**
     * True while SearchAndImportTask runs, so prepareMessageTask leaves that task's progress
     * dialog open when onSaveSend fails because keys are still being searched.
     */
    private boolean searchInProgress;

    /**
     * Worker thread and handler that run the prepare, generate, sign, save and send Runnables one
     * after another. The cancel listener quits and nulls the handler; checkHandler creates a new
     * pair before the next run.
     */
    private Handler bgHandler = null;
    private HandlerThread bgThread;

    private CheckBox chkSign = null;
    private CheckBox chkEnc = null;
    private CheckBox chkAppendQuote;
    private CheckBox chkAppendSignature;
    private Spinner accountSpinner;
    private LinearLayout ccLayout;
    private LinearLayout bccLayout;
    private Button btnAddTo;
    private Button btnAddCc;
    private Button btnAddBcc;
    private LinearLayout richTextLayout;
    private ToggleButton tglBtnBold;
    private ToggleButton tglBtnItalic;
    private ToggleButton tglBtnUnderline;

    private RecipientAutoCompleteView multiTvTo;
    private RecipientAutoCompleteView multiTvCc;
    private RecipientAutoCompleteView multiTvBcc;

    private EditText subject;
    private EditText mailTextSignature;
    private EditText mailText;
    private WebView mailHTMLSignature;
    private EditText mailTextQuote;


    /**
     * The two possible results of a run: a standard MIME message and a PGP message (inline or
     * PGP/MIME). Both can exist at once when recipients are split between S/MIME and PGP.
     */
    private IDSaveMimeMessage mimeMessage;
    private IDSaveMimeMessage pgpMessage;

    private LinearLayout attachmentLayout;
    private AttachmentAdapter attachmentAdapter = null;
    private MessageComposerHandler customHandler;

    private Intent callIntent;
	/**
	 * First step of the chain: runs onSaveSend and, if every check passed and the user did not
	 * cancel, posts generateMessageTask on the same worker.
	 */
	private Runnable prepareMessageTask = new Runnable() {
		@Override
		public void run() {
			// Shown without a cancel listener, so this step cannot be aborted from the dialog; the
			// later steps pass dlgCancelListener.
			handler.showProgressDialog(getString(R.string.message_composer_progress_prepare), false, null);
			if(onSaveSend() == true) {
				log.d("onSaveSend returned true");
				if(!userAbort)
					bgHandler.post(generateMessageTask);
			}
			else {
				log.d("onSaveSend returned false");
				// When a key search started inside onSaveSend, the search task owns the progress
				// dialog and posts prepareMessageTask again on success, so the dialog must stay up
				// here.
				if(!searchInProgress)
					handler.hideProgressDialog();
			}
		}
	}; 
	
	/**
	 * Second step: decides which messages to build from the signers and key lists chosen by
	 * onSaveSend, builds them, and posts signMessageTask unless the user cancelled.
	 */
	private Runnable generateMessageTask = new Runnable() {
		@Override
		public void run() {
			handler.showProgressDialog(getString(R.string.message_composer_progress_prepare), false, dlgCancelListener);
			
			try {
				// With mixing disabled, a PGP message is built when there is a PGP signer or PGP
				// recipients, and an extra S/MIME message when there is also an S/MIME signer or
				// S/MIME recipients. With mixing enabled only the PGP key list decides. Otherwise
				// one plain MIME message is built.
				if(R2Mail2.MIX_SMIME_PGP == false) {
					if(pgpSignerID != -1 || (!encPGPKeys.isEmpty() && !encPGPAddresses.isEmpty())) {
						// PGP spinner position 0 builds an inline PGP message in pgpMessage; any
						// other position builds a MIME message that generateMimeMessage(true)
						// stores in pgpMessage, to be signed or encrypted as PGP/MIME by
						// signAndEncrypt.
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
	 * Third step: signResult stays -1 when an exception was caught, becomes -2 when signAndEncrypt
	 * returned false because an SD-card signature is still pending, and 1 on success; only 1 moves
	 * on to save or send.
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
			
			// Routing by mode: Save goes to saveMessageTask and Send to sendMessageTask, but only
			// after a full success without a cancel; every other outcome just closes the progress
			// dialog.
			if(sendMail == false && !userAbort && signResult == 1)
				bgHandler.post(saveMessageTask);
			else if(sendMail == true && !userAbort && signResult == 1)
				bgHandler.post(sendMessageTask);
			else
				handler.hideProgressDialog();
			
			// Runs on every path, so passwords never outlive one signing attempt.
			signPassword = null;
			pgpSignPassword = null;
		}
	};
	
	/**
	 * Fourth step in Save mode: stores the generated message as a draft in the account's drafts
	 * folder, replaces the previous draft and triggers a sync of the account.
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
					// Only one message becomes the draft: mimeMessage when it exists, otherwise
					// pgpMessage. Both are flagged as draft and seen before storing.
					if(mimeMessage != null) {
						log.d("store draft message to db");
						mimeMessage.setFlag(Flags.Flag.DRAFT, true);
						mimeMessage.setFlag(Flags.Flag.SEEN, true);
						mimeid = msgDb.storeMessage(account.getId(), account.getFolderDrafts(), mimeMessage, "-1");
						
						log.d("store message to mbox file");
						// The row is created first so that downloadAndStore can write the message
						// content under the returned id.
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
					// For example, a stored PGP draft with id 42 sets draftDBid to 42, and a later
					// save deletes row 42 before recording the new id.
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
			
			// Clearing both messages means a later run has to build them again from the form.
			mimeMessage = null;
			pgpMessage = null;
			
			handler.hideProgressDialog();
			
			if(exitAfterSave)
				handler.exit();
		}
	};
	
	/**
	 * Fourth step in Send mode: queues every generated message in the outbox, sends it directly
	 * when the account sends in the foreground, otherwise leaves it to the background service, and
	 * on any failure removes the queued rows again.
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
						// A message whose recipient array is empty after recipient filtering is
						// rejected; the exception is caught below and sets storeResult to -1.
						if(mimeMessage.getAllRecipients() != null && mimeMessage.getAllRecipients().length == 0)
							throw new MessagingException("Message with no recipient!");
						
						log.d("store message to sent to db");
						// The message is stored in the outbox folder before any sending, so a
						// later direct-send failure can remove it by its id.
						mimeid = msgDb.storeMessage(account.getId(), "R2Mail2.OUTBOX", mimeMessage, "-1");
						
						log.d("store message to mbox file");
						msgDb.downloadAndStore(mimeid, mimeMessage, null);
						
						// now remove old draft
						if(draftDBid > -1) {
							log.d("delete draft message");
							msgDb.deleteMessage(new int[]{draftDBid});
						}
						
						// Recipients of queued messages are added to the contact list that feeds
						// the address autocomplete.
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
			
			// Direct sending happens only for foreground-sending accounts and only when every
			// message was queued without error and the user did not cancel.
			if(account.isSentForeground() && storeResult == 1 && !userAbort) {
				// Exchange accounts use ExchangeTransport, all others SmtpTransport; both send
				// each message and then move its outbox row to the account's sent folder.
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
				
				// Runs after the direct-send attempt whether it succeeded or not, so the moved
				// rows are synced with the server.
				msgDb.setUploadActions(account.getId());
				MailService.doBackgroundTask(context, account.getId());
			}
			
			// Success path: background-sending accounts get an upload request for the service, the
			// original message is marked as processed, and the composer closes.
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

	/**
	 * Cancel handler for the progress dialogs: sets userAbort, interrupts and quits the worker,
	 * and nulls bgHandler so that checkHandler starts a fresh worker on the next Send or Save.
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
     * Shared autocomplete adapter for the To, Cc and Bcc fields, and the adapters behind the two
     * crypto spinners.
     */
    private EmailAddressAdapter rcptToAdapter;
    private Spinner spnEncStandard = null;
    private Spinner spnPGPStandard = null;
    private ArrayAdapter<String> pgpStandardAdapter;
    private ArrayAdapter<String> encStandardAdapter;

	/**
	 * Fragments need a public no-argument constructor so Android can recreate them; the factory
	 * methods below supply arguments through setArguments instead.
	 */
	public MessageComposerFragment(){
		super();
	}

	/**
	 * Packs the compose data into the argument bundle read by onActivityCreated. Null strings and
	 * a null attachment list are left out, so the containsKey checks there skip them; the int
	 * values are always written.
	 */
	public static MessageComposerFragment newInstance(String accountId, 
			String to, String cc, String subject, String mailText, 
			String quote, int smime, int mailId, ArrayList<String> attachments, 
			String replyMsgId, String aliasMailAdr, int processCode,
			int processFlag) {
		MessageComposerFragment messageComposerFragment = 
				new MessageComposerFragment();
		Bundle args = new Bundle();
		args.putString("at.brirono.android.r2mail2.intent.accountid", accountId);
		if (to != null) {
			args.putString("at.brirono.android.r2mail2.intent.to", to);
		}
		if (cc != null) {
			args.putString("at.brirono.android.r2mail2.intent.cc", cc);
		}
		if (subject != null) {
			args.putString("at.brirono.android.r2mail2.intent.subject", subject);
		}
		if (mailText != null) {
			args.putString("at.brirono.android.r2mail2.intent.mailtext", mailText);
		}
		if (quote != null) {
			args.putString("at.brirono.android.r2mail2.intent.quote", quote);
		}
		if (replyMsgId != null) {
			args.putString("at.brirono.android.r2mail2.intent.replay_msg_id", replyMsgId);
		}
		if (aliasMailAdr != null) {
			args.putString("at.brirono.android.r2mail2.intent.alias_email", aliasMailAdr);
		}
		args.putInt("at.brirono.android.r2mail2.intent.smime", smime);
		args.putInt("at.brirono.android.r2mail2.intent.draftid", mailId);
		if (attachments != null) {
			args.putStringArrayList("at.brirono.android.r2mail2.intent.attachments", attachments);
		}
		args.putInt("at.brirono.android.r2mail2.intent.processedid", processCode);
		args.putInt("at.brirono.android.r2mail2.intent.processcode", processFlag);
		messageComposerFragment.setArguments(args);
		return messageComposerFragment;
	}
	
	/**
	 * Starts a composer from a note: only its title becomes the subject and its content the mail
	 * text, so the account is picked as the default account.
	 */
	public static MessageComposerFragment newInstance(Note note) {
		MessageComposerFragment messageComposerFragment = 
				new MessageComposerFragment();
		Bundle args = new Bundle();
		if (note.getTitle() != null) {
			args.putString("at.brirono.android.r2mail2.intent.subject", note.getTitle());
		}
		if (note.getContent() != null) {
			args.putString("at.brirono.android.r2mail2.intent.mailtext", note.getContent());
		}
		messageComposerFragment.setArguments(args);
		return messageComposerFragment;
	}
	
	/**
	 * Inflates the layout, looks up all widgets and wires the add-recipient buttons; the form
	 * contents, preferences and listeners are set later in onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.message_composer_fragment,
				container, false);
		
		/** all layouts */
		ccLayout = (LinearLayout) v.findViewById(R.id.sendMailLayoutCc);
		bccLayout = (LinearLayout) v.findViewById(R.id.sendMailLayoutBcc);
		attachmentLayout = (LinearLayout)
				v.findViewById(R.id.sendMailAttachmentList);
		richTextLayout = (LinearLayout)
				v.findViewById(R.id.sendMailRichTextLayout);
		
		/** all spinners*/
		accountSpinner = (Spinner) v.findViewById(R.id.sendMailAccountSpinner);
		
		/** all checkboxes */
		chkSign = (CheckBox) v.findViewById(R.id.sendMailchkSign);
		chkEnc = (CheckBox) v.findViewById(R.id.sendMailchkEnc);
		chkAppendSignature = (CheckBox)
				v.findViewById(R.id.sendMailAppendSignatureChk);
		
		/** edit texts for mail text, signature and quote*/
		mailText = (EditText) v.findViewById(R.id.sendMailmailText);
		mailTextSignature = (EditText)
				v.findViewById(R.id.sendMailmailSignatureText);
		mailHTMLSignature = (WebView)
				v.findViewById(R.id.sendMailmailSignatureHTML);
		chkAppendQuote = (CheckBox)
				v.findViewById(R.id.sendMailAppendQuoteChk);
		mailTextQuote = (EditText)
				v.findViewById(R.id.sendMailQuotedText);
		
		/** edit text for subject*/
		subject = (EditText) v.findViewById(R.id.sendMaileditSubject);
		
		/** the multi recepient fields */
		multiTvTo = (RecipientAutoCompleteView) 
				v.findViewById(R.id.sendMailmultiACTVTo);
		multiTvCc = (RecipientAutoCompleteView) 
				v.findViewById(R.id.sendMailmultiACTVCc);
		multiTvBcc = (RecipientAutoCompleteView) 
				v.findViewById(R.id.sendMailmultiACTVBcc);
		/** request focus on the TO field */
		multiTvTo.requestFocus();
	
		/** the spinners for S/MIME and PGP standards */
		spnEncStandard = (Spinner) v.findViewById(R.id.sendMailspnEncStandard);
		// Both crypto spinners start hidden; showCryptoOpt makes them visible when signing or
		// encryption is switched on.
		spnEncStandard.setVisibility(View.GONE);
		spnPGPStandard = 
				(Spinner) v.findViewById(R.id.sendMailspnPGPStandard);
		spnPGPStandard.setVisibility(View.GONE);
		
		/** the Add To, CC and BCC buttons */
		btnAddTo = (Button) v.findViewById(R.id.sendMailbtnAddTo);
		btnAddCc = (Button) v.findViewById(R.id.sendMailbtnAddCc);
		btnAddBcc = (Button) v.findViewById(R.id.sendMailbtnAddBcc);
		
		/** the Buttons for rich text composer */
		tglBtnBold = (ToggleButton) 
				v.findViewById(R.id.sendMailRichTextButtonBold);
		tglBtnUnderline = (ToggleButton) 
				v.findViewById(R.id.sendMailRichTextButtonUnderline);
		tglBtnItalic = (ToggleButton) 
				v.findViewById(R.id.sendMailRichTextButtonItalic);
		
		/**
		 * initialize all listeners
		 */
		btnAddTo.setOnClickListener(this);
		btnAddCc.setOnClickListener(this);
		btnAddBcc.setOnClickListener(this);
		
		return v;
	}

	/**
	 * Starts the worker thread, reads preferences, fills the account and crypto spinners, then
	 * initialises the form from arguments on a fresh start or from saved state after recreation,
	 * and finally installs the listeners and handles a calling Intent.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        context = getActivity();

		// The worker thread runs the message Runnables; bgHandler is recreated by checkHandler
		// when the thread was quit by a cancel.
		bgThread = new HandlerThread("R2Mail2 Composer Worker");
		bgThread.start();
		bgHandler = new Handler(bgThread.getLooper());

		// Paired with releaseTempLock in onDestroy.
		app.getTempLock();

		// Created on the main thread, so dialogs requested from the worker through it are shown on
		// the UI thread.
		customHandler = new MessageComposerHandler();

		attachmentAdapter = new AttachmentAdapter(getActivity(), true, attachmentLayout);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		emptySubjectWarning = settings.getBoolean("prefKeyWarnOnEmtpySubject", true);
		signatureBelowQuote = settings.getBoolean("prefKeySignatureEndOfMessage", false);
		signatureInDraft = settings.getBoolean("prefKeySignatureInDraft", false);
		showAdd = settings.getBoolean("prefKeyComposerViewAdd", true);
		showCc = settings.getBoolean("prefKeyComposerShowCC", false);
		showCrypto = settings.getBoolean("prefKeyComposerShowCryptoOpt", true);
		useSKIinSMIME = settings.getBoolean("prefKeyUseSKIinSMIME", true);
		strictCertChecking = settings.getBoolean("prefKeyStrictCertCheck", true);

		// IME_FLAG_NO_EXTRACT_UI stops the keyboard from switching every text field to full-screen
		// extract editing in landscape.
		if (settings.getBoolean("prefKeyComposerNoLandscape", true)) {
			multiTvTo.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			multiTvCc.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			multiTvBcc.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			subject.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mailText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mailTextSignature.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mailTextQuote.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}

		// Any recipient format other than the "Full" preference value means bare addresses; for
		// example the default "prefKeyComposerRcptFormatFull" gives false.
		rcptOnlyEmail = !settings.getString("prefKeyComposerRcptFormat",
				"prefKeyComposerRcptFormatFull").equals(
				"prefKeyComposerRcptFormatFull");

		if (OEMVariables.USE_ONLY_EMAIL_ADDRESS_OF_RCPT) {
			rcptOnlyEmail = true;
		}

		imageCompressStrategie = settings.getString("prefKeyComposerCompressImage", "prefKeyComposerCompressImageAsk");

		// Only the accounts returned by Account.getAccounts with the flag true are offered; the
		// account branches below depend on how many there are.
		Account[] accounts = Account.getAccounts(getActivity(), true);
		ArrayAdapter<Account> adapter = new ArrayAdapter<Account>(getActivity(), android.R.layout.simple_spinner_item, accounts);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		accountSpinner.setAdapter(adapter);

		encStandardAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.encStandard));
		encStandardAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spnEncStandard.setAdapter(encStandardAdapter);

		pgpStandardAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.pgpStandard));
		pgpStandardAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spnPGPStandard.setAdapter(pgpStandardAdapter);

		if (savedInstanceState == null) {
			String accountID = null;
			String alias_email = null;

			// Initial state from the fragment arguments
			if (getArguments() != null) {

				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.accountid")) {
					accountID = getArguments().getString(
							"at.brirono.android.r2mail2.intent.accountid");
				}

				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.alias_email")) {
					alias_email = getArguments().getString(
							"at.brirono.android.r2mail2.intent.alias_email");
				}

				// The caret is moved to the start so a reply can be typed above prefilled text.
				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.mailtext")) {
					mailText.setText(getArguments().getString("at.brirono.android.r2mail2.intent.mailtext"));
					mailText.setSelection(0);
				}

				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.quote")) {
					mailTextQuote.setText(getArguments().getString("at.brirono.android.r2mail2.intent.quote"));
					mailTextQuote.setSelection(0);
				}

				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.subject")) subject.setText(getArguments().getString("at.brirono.android.r2mail2.intent.subject"));
				// The trailing ", " lets the next typed address be appended as a separate entry,
				// and focus moves to the body because the recipient is already known.
				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.to") && getArguments().getString("at.brirono.android.r2mail2.intent.to") != null) {
					multiTvTo.setText(getArguments().getString("at.brirono.android.r2mail2.intent.to") + ", ");
					mailText.requestFocus();
				}

				// A prefilled Cc calls showCC, which toggles both the Cc and Bcc rows.
				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.cc") && getArguments().getString("at.brirono.android.r2mail2.intent.cc") != null) {
					multiTvCc.setText(getArguments().getString("at.brirono.android.r2mail2.intent.cc") + ", ");
					showCC();
					mailText.requestFocus();
				}

				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.attachments")) {
					ArrayList<String> atts = getArguments().getStringArrayList(
							"at.brirono.android.r2mail2.intent.attachments");
					if (atts != null) {
						for (String att : atts) {
							attachmentAdapter.add(new Attachment(new File(att)));
						}
					}
				}

				// The last space-separated id is the one replied to; for example "<a@x> <b@y>"
				// sets inreplaymsgid to "<b@y>". split always returns at least one element for a
				// non-empty string, so the else branch only matters for unusual input.
				references = getArguments().getString(
						"at.brirono.android.r2mail2.intent.replay_msg_id");

				if (references != null) {
					String[] refs = references.split(" ");
					if (refs.length > 0)  {
						inreplaymsgid = refs[refs.length - 1];
					} else {
						inreplaymsgid = references;
					}
				}

				// Global defaults first: PGP/MIME (position 1) or inline PGP (position 0), and the
				// encryption standard whose value equals the global default. The smime argument
				// below may override them.
				if (R2Mail2.PGPMIME) {
					spnPGPStandard.setSelection(1);
				} else {
					spnPGPStandard.setSelection(0);
				}

				String[] encStdValues = getResources().getStringArray(R.array.encStandardValues);
				for (int i = 0; i < encStdValues.length; i++) {
					if (encStdValues[i].equals(R2Mail2.SMIMEvsPGP)) {
						spnEncStandard.setSelection(i);
						break;
					}
				}

				// The smime argument presets the crypto options: 1 to 5 select the S/MIME spinner
				// position 3, 10 to 12 PGP/MIME and 13 to 15 inline PGP at position 2; within each
				// group the codes check sign, encrypt or both. Unknown codes change nothing.
				if (getArguments().containsKey("at.brirono.android.r2mail2.intent.smime")) {
					switch (getArguments().getInt("at.brirono.android.r2mail2.intent.smime", 0)) {
						//S/MIME
						case 1:
							chkSign.setChecked(true);
							spnEncStandard.setSelection(3);
							break;
						case 2:
							chkEnc.setChecked(true);
							spnEncStandard.setSelection(3);
							showCryptoOpt(true, false);
							break;
						case 3:
							chkSign.setChecked(true);
							spnEncStandard.setSelection(3);
							break;
						case 4:
							chkEnc.setChecked(true);
							spnEncStandard.setSelection(3);
							showCryptoOpt(true, false);
							break;
						case 5:
							chkSign.setChecked(true);
							chkEnc.setChecked(true);
							spnEncStandard.setSelection(3);
							showCryptoOpt(true, false);
							break;

						//PGP
						case 10:
							chkSign.setChecked(true);
							spnPGPStandard.setSelection(1);
							spnEncStandard.setSelection(2);
							showCryptoOpt(true, false);
							break;
						case 11:
							chkEnc.setChecked(true);
							spnPGPStandard.setSelection(1);
							spnEncStandard.setSelection(2);
							showCryptoOpt(true, false);
							break;
						case 12:
							chkSign.setChecked(true);
							chkEnc.setChecked(true);
							spnPGPStandard.setSelection(1);
							spnEncStandard.setSelection(2);
							showCryptoOpt(true, false);
							break;

						//PGP/TEXT
						case 13:
							chkSign.setChecked(true);
							spnPGPStandard.setSelection(0);
							spnEncStandard.setSelection(2);
							showCryptoOpt(true, false);
							break;
						case 14:
							chkEnc.setChecked(true);
							spnPGPStandard.setSelection(0);
							spnEncStandard.setSelection(2);
							showCryptoOpt(true, false);
							break;
						case 15:
							chkSign.setChecked(true);
							chkEnc.setChecked(true);
							spnPGPStandard.setSelection(0);
							spnEncStandard.setSelection(2);
							showCryptoOpt(true, false);
							break;
						default:
							break;
					}
				}

				draftDBid = getArguments().getInt(
						"at.brirono.android.r2mail2.intent.draftid", -1);

				processedID = getArguments().getInt(
						"at.brirono.android.r2mail2.intent.processedid", -1);

				processCode = getArguments().getInt(
						"at.brirono.android.r2mail2.intent.processcode", -1);

			}

		    // Welcher Account?
		    // Showing error if no account was found
		    if (accounts.length == 0) {
		            new CustomDialog(getActivity(), getString(R.string.messagecomposer_error_no_accounts), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.exit();
						}
		            });

		    // one account
		    } else
		    if (accounts.length == 1) {
		    	accountSpinner.setSelection(0);
		    	accountSpinner.setVisibility(View.GONE);

		    // several accounts
		    } else {
		    	int selectedPos = -1;
		    	Account acc = null;
		     	// The account from the arguments is used unless it is missing or is the
		     	// "smartInbox_ID" placeholder, in which case the default account is chosen.
		     	if (accountID != null && !accountID.equals("smartInbox_ID")) {
		    		acc = new Account(getActivity(), accountID);
		    	} else {
		    		acc = Account.getDefaultAccount(getActivity());
		    	}
		    	// Stops at the first account with the wanted id whose address equals the alias, or
		    	// at the first match when no alias was given; otherwise the last account with that
		    	// id stays selected.
		    	for (int a = 0; a < accounts.length; a++) {
		    		if (accounts[a].getId().equals(acc.getId())) {
		    			selectedPos = a;
		    			if (alias_email == null || accounts[a].getAccountEmail().equalsIgnoreCase(alias_email)) {
		    				break;
		    			}
		    		}
		    	}
		    	if (selectedPos != -1) {
		    		accountSpinner.setSelection(selectedPos);
		    	}
		    }

		    // Sets up the signature area for the selected account: hidden when it has neither text
		    // nor HTML signature, an editable text signature, or an HTML signature file shown in
		    // the WebView.
		    if (accounts.length > 0) {
				Account sel = (Account) accountSpinner.getSelectedItem();
				if (sel.getSignature().length() < 1 && sel.getHtml_signature() == null) {
                    mailTextSignature.setVisibility(View.GONE);
                    mailHTMLSignature.setVisibility(View.GONE);
                    chkAppendSignature.setVisibility(View.GONE);
                    chkAppendSignature.setChecked(false);
                } else
                if (sel.getHtml_signature() == null) {
					mailTextSignature.setVisibility(View.VISIBLE);
                    mailHTMLSignature.setVisibility(View.GONE);
                    chkAppendSignature.setVisibility(View.VISIBLE);
                    chkAppendSignature.setChecked(true);
					mailTextSignature.setText(sel.getSignature());

					// A text signature already at the end of the body is cut off, together with a
					// "-- \n" delimiter before it, because generation appends the signature again.
					// For example "Hi\n-- \nBob" with signature "Bob" becomes "Hi\n-- \n", then
					// "Hi".
					String text = mailText.getText().toString();
					if (text.endsWith(sel.getSignature())) {
						text = text.substring(0, text.length() - sel.getSignature().length());
						//Säubern
						if (text.endsWith("-- " + "\n")) {
							text = text.substring(0, text.length() - 4);
						}
						mailText.setText(text);
					}
                } else {
                    // The text signature is still copied when it has more than one character,
                    // while only the HTML view is shown.
                    if (sel.getSignature().length() > 1) mailTextSignature.setText(sel.getSignature());
					mailTextSignature.setVisibility(View.GONE);
                    mailHTMLSignature.setVisibility(View.VISIBLE);
                    chkAppendSignature.setChecked(true);
                    mailHTMLSignature.loadUrl("file:///" + sel.getHtml_signature());
                }
				// Account defaults switch signing or encryption on; with the OEM force flag the
				// encryption box is also locked for always-encrypt accounts.
				if (sel.isAlwaysSign()) chkSign.setChecked(true);

				chkEnc.setEnabled(true);
				if (sel.isAlwaysEnc()) {
					chkEnc.setChecked(true);
					if (OEMVariables.FORCE_ENCRYPTION_IF_ACCOUNT_ALWAYS_ENC) chkEnc.setEnabled(false);
				}

				// Accounts limited to one standard lock the encryption spinner: S/MIME only
				// selects position 3, PGP only selects position 2 and also locks the PGP spinner
				// when just one of PGP/MIME or inline PGP is allowed.
				if (sel.hasCryptoMethodLimitation()) {
					if (sel.allowCryptoOnlySMIME()) {
						spnEncStandard.setSelection(3);
					} else if (sel.allowCryptoOnlyPGP()) {
						spnEncStandard.setSelection(2);
						if (sel.allowCryptoMethodPGPMIME() && !sel.allowCryptoMethodPGPTEXT()) {
							spnPGPStandard.setSelection(1);
							spnPGPStandard.setEnabled(false);
						} else if (!sel.allowCryptoMethodPGPMIME() && sel.allowCryptoMethodPGPTEXT()) {
							spnPGPStandard.setSelection(0);
							spnPGPStandard.setEnabled(false);
						} else {
							spnPGPStandard.setEnabled(true);
						}
					}
					spnEncStandard.setEnabled(false);
				} else {
					spnEncStandard.setEnabled(true);
					spnPGPStandard.setEnabled(true);
				}
			}
		} else if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("r2mail.messagecomposer.from")) accountSpinner.setSelection(savedInstanceState.getInt("r2mail.messagecomposer.from"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.to")) multiTvTo.setText(savedInstanceState.getString("r2mail.messagecomposer.to"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.cc")) multiTvCc.setText(savedInstanceState.getString("r2mail.messagecomposer.cc"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.bcc")) multiTvBcc.setText(savedInstanceState.getString("r2mail.messagecomposer.bcc"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.account_pos")) accountSpinner.setSelection(savedInstanceState.getInt("r2mail.messagecomposer.account_pos"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.signature")) mailTextSignature.setText(savedInstanceState.getString("r2mail.messagecomposer.signature"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.encstandardpos")) spnEncStandard.setSelection(savedInstanceState.getInt("r2mail.messagecomposer.encstandardpos"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.pgpstandardpos")) spnPGPStandard.setSelection(savedInstanceState.getInt("r2mail.messagecomposer.pgpstandardpos"));
			if (savedInstanceState.containsKey("r2mail.messagecomposer.atts_file")) {
				ArrayList<String> filepath = savedInstanceState.getStringArrayList("r2mail.messagecomposer.atts_file");
				for (String path : filepath) {
					File file = new File(path);
					if (file.exists()) addAttachment(file);
				}
			}
			if (savedInstanceState.containsKey("r2mail.messagecomposer.atts_uri")) {
				ArrayList<String> filepath = savedInstanceState.getStringArrayList("r2mail.messagecomposer.atts_uri");
				for (String path : filepath) {
					addAttachment(Uri.parse(path));
				}
			}
		}

		// The quote checkbox and the quote text are only offered when there is quoted text, and
		// start checked.
		if (mailTextQuote.getText().length() > 0) {
			chkAppendQuote.setVisibility(View.VISIBLE);
			chkAppendQuote.setChecked(true);
			mailTextQuote.setVisibility(View.VISIBLE);
		} else {
			chkAppendQuote.setVisibility(View.GONE);
			mailTextQuote.setVisibility(View.GONE);
		}

		chkAppendQuote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mailTextQuote.setVisibility(View.VISIBLE);
				} else {
					mailTextQuote.setVisibility(View.GONE);
				}
			}
		});


		// Repeats the signature and crypto setup whenever another account is chosen; without a
		// limitation it also resets both spinners to the global defaults, discarding a manual
		// choice.
		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Account sel = (Account) accountSpinner.getSelectedItem();
				if (sel.getSignature().length() < 1 && sel.getHtml_signature() == null) {
                    mailTextSignature.setVisibility(View.GONE);
                    mailHTMLSignature.setVisibility(View.GONE);
                    chkAppendSignature.setVisibility(View.GONE);
                    chkAppendSignature.setChecked(false);
                } else
                if (sel.getHtml_signature() == null) {
                    mailTextSignature.setVisibility(View.VISIBLE);
                    mailHTMLSignature.setVisibility(View.GONE);
                    chkAppendSignature.setVisibility(View.VISIBLE);
                    chkAppendSignature.setChecked(true);
                    mailTextSignature.setText(sel.getSignature());

					String text = mailText.getText().toString();
					if (text.endsWith(sel.getSignature())) {
						text = text.substring(0, text.length() - sel.getSignature().length());
						//Säubern
						if (text.endsWith("-- " + "\n")) {
							text = text.substring(0, text.length() - 4);
						}
						mailText.setText(text);
					}
                } else {
                    if (sel.getSignature().length() > 1) mailTextSignature.setText(sel.getSignature());
                    mailTextSignature.setVisibility(View.GONE);
                    mailHTMLSignature.setVisibility(View.VISIBLE);
                    chkAppendSignature.setChecked(true);
                    mailHTMLSignature.loadUrl("file:///" + sel.getHtml_signature());
                }
				if (sel.isAlwaysSign()) chkSign.setChecked(true);

				chkEnc.setEnabled(true);
				if (sel.isAlwaysEnc()) {
					chkEnc.setChecked(true);
					if (OEMVariables.FORCE_ENCRYPTION_IF_ACCOUNT_ALWAYS_ENC) chkEnc.setEnabled(false);
				}
				
				if (sel.hasCryptoMethodLimitation()) {
					if (sel.allowCryptoOnlySMIME()) {
						spnEncStandard.setSelection(3);
					} else if (sel.allowCryptoOnlyPGP()) {
						spnEncStandard.setSelection(2);
						if (sel.allowCryptoMethodPGPMIME() && !sel.allowCryptoMethodPGPTEXT()) {
							spnPGPStandard.setSelection(1);
							spnPGPStandard.setEnabled(false);
						} else if (!sel.allowCryptoMethodPGPMIME() && sel.allowCryptoMethodPGPTEXT()) {
							spnPGPStandard.setSelection(0);
							spnPGPStandard.setEnabled(false);
						} else {
							spnPGPStandard.setEnabled(true);
						}
					}
					spnEncStandard.setEnabled(false);
				} else {
					spnEncStandard.setEnabled(true);
					spnPGPStandard.setEnabled(true);

					String[] encStdValues = getResources().getStringArray(R.array.encStandardValues);
					for (int i = 0; i < encStdValues.length; i++) {
						if (encStdValues[i].equals(R2Mail2.SMIMEvsPGP)) {
							spnEncStandard.setSelection(i);
							break;
						}
					}

					if (R2Mail2.PGPMIME) {
						spnPGPStandard.setSelection(1);
					} else {
						spnPGPStandard.setSelection(0);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter) {}
		});

		// One adapter serves all three recipient fields, so its encryption and address-only
		// settings affect them together.
		rcptToAdapter = new EmailAddressAdapter(getActivity(), null, msgDb);
		multiTvTo.getAutoCompleteTextView().setAdapter(rcptToAdapter);
		multiTvCc.getAutoCompleteTextView().setAdapter(rcptToAdapter);
		multiTvBcc.getAutoCompleteTextView().setAdapter(rcptToAdapter);

		// The PGP mode spinner is shown for encryption positions 0 to 2 and hidden for position 3,
		// the position this code selects for S/MIME only.
		spnEncStandard.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					spnPGPStandard.setVisibility(View.VISIBLE);
					break;
				case 1:
					spnPGPStandard.setVisibility(View.VISIBLE);
					break;
				case 2:
					spnPGPStandard.setVisibility(View.VISIBLE);
					break;
				case 3:
					spnPGPStandard.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter) {	}
		});

		// Turning encryption on needs either an S/MIME signing key alias for the account address
		// or the lowercased account address in the PGP encryption list; without either, the box is
		// unchecked again and the crypto options are hidden.
		chkEnc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Account selAcc = (Account) accountSpinner.getSelectedItem();
					if (selAcc != null) {
						List<String> cAliases = certDb.getSigningKeyAliasFromEmail(selAcc.getAccountEmail());
						List<String> PGPEmails = certDb.getPGPEmailAdressesForEncryption(strictCertChecking);
						if (cAliases.isEmpty() && !PGPEmails.contains(selAcc.getAccountEmail().toLowerCase())) {
							handler.showError(getString(R.string.messagecomposer_error_no_key_for_enc_sign));
							chkEnc.setChecked(false);
							showCryptoOpt(false, true);
						} else {
							rcptToAdapter.setEncryption(false);
							showCryptoOpt(true, false);
						}
					}
				} else {
					rcptToAdapter.setEncryption(false);
					if (!chkSign.isChecked()) showCryptoOpt(false, true);
				}

			}
		});

		// Same key check as for encryption; the crypto options are shown only when the account has
		// both an S/MIME alias and a PGP key, and hidden when neither signing nor encryption stays
		// checked.
		chkSign.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Account selAcc = (Account) accountSpinner.getSelectedItem();
					if (selAcc != null) {
						List<String> aliases = certDb.getSigningKeyAliasFromEmail(selAcc.getAccountEmail());

						List<String> PGPEmails = certDb.getPGPEmailAdressesForEncryption(strictCertChecking);

						if (aliases.isEmpty() && !PGPEmails.contains(selAcc.getAccountEmail().toLowerCase())) {
							handler.showError(getString(R.string.messagecomposer_error_no_key_for_enc_sign));
							chkSign.setChecked(false);
							showCryptoOpt(false, true);
						} else {
							if (!aliases.isEmpty() && PGPEmails.contains(selAcc.getAccountEmail().toLowerCase())) showCryptoOpt(true, false);
						}
					}
				} else {
					if (!chkEnc.isChecked()) showCryptoOpt(false, true);
				}
			}
		});

        // Shows the text or HTML signature view that matches the account while the box is checked,
        // and hides both otherwise; the generation code reads the same box.
        chkAppendSignature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Account sel = (Account) accountSpinner.getSelectedItem();
				if (sel != null) {
					if (isChecked) {
						if (sel.getHtml_signature() == null) {
							mailTextSignature.setVisibility(View.VISIBLE);
						} else {
							mailHTMLSignature.setVisibility(View.VISIBLE);
						}
					} else {
						mailTextSignature.setVisibility(View.GONE);
						mailHTMLSignature.setVisibility(View.GONE);
					}
				}
            }
        });
		
		// A calling Intent set by setIntent is applied only for the view, sendto, send and
		// send-multiple actions, after the form defaults are in place so its values are added on
		// top.
		if (callIntent != null && (Intent.ACTION_VIEW.equals(callIntent.getAction()) ||
				Intent.ACTION_SENDTO.equals(callIntent.getAction()) || 
				Intent.ACTION_SEND.equals(callIntent.getAction()) || 
				Intent.ACTION_SEND_MULTIPLE.equals(callIntent.getAction()))) {
	        initFromIntent(callIntent);
		}

		// A reopened draft may still contain the signature in its body; checkSignature removes it
		// so it is not appended twice.
		if (draftDBid != -1) {
			checkSignature();
		}

		// showCC toggles the Cc and Bcc rows, so the preference flips their current state.
		if (showCc) showCC();
		if (rcptOnlyEmail) rcptToAdapter.setReturnOnlyAddress(true);
		if (!showAdd) {
			btnAddTo.setVisibility(View.GONE);
			btnAddCc.setVisibility(View.GONE);
			btnAddBcc.setVisibility(View.GONE);
		}
	}

    /**
     * Saves recipients, account position, signature text, both spinner positions and the
     * attachment file paths and URIs; the restore branch of onActivityCreated reads the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("r2mail.messagecomposer.from", accountSpinner.getSelectedItemPosition());
        savedInstanceState.putString("r2mail.messagecomposer.to", multiTvTo
                .getText());
        savedInstanceState.putString("r2mail.messagecomposer.cc", multiTvCc
                .getText());
        savedInstanceState.putString("r2mail.messagecomposer.bcc", multiTvBcc
                .getText());
        savedInstanceState.putInt("r2mail.messagecomposer.account_pos", accountSpinner.getSelectedItemPosition());
        savedInstanceState.putString(
                "r2mail.messagecomposer.signature", mailTextSignature.getText()
                        .toString());
        savedInstanceState.putInt("r2mail.messagecomposer.encstandardpos", spnEncStandard.getSelectedItemPosition());
        savedInstanceState.putInt("r2mail.messagecomposer.pgpstandardpos", spnPGPStandard.getSelectedItemPosition());
        savedInstanceState.putStringArrayList(
                "r2mail.messagecomposer.atts_file", attachmentAdapter
                        .getAttachmentsFilePaths());
        savedInstanceState.putStringArrayList(
                "r2mail.messagecomposer.atts_uri", attachmentAdapter
                        .getAttachmentsUris());
    }

    /**
     * Detaches the autocomplete cursor, releases the temp lock taken in onActivityCreated and
     * quits the worker looper if a handler still exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rcptToAdapter != null)
            rcptToAdapter.changeCursor(null);

        app.releaseTempLock();

        if (bgHandler != null) {
            bgHandler.getLooper().quit();
        }
    }


    /**
     * generates a mimemessage out of the form elements
     */
    private void generateMimeMessage() throws GeneratingMailException {
        generateMimeMessage(false);
    }

    /**
     * Builds a MIME message from the form for the selected account. With pgp true the result goes
     * to pgpMessage for PGP/MIME processing, otherwise to mimeMessage. Any messaging, PGP or IO
     * error becomes a GeneratingMailException with a user message.
     */
    private void generateMimeMessage(boolean pgp)
            throws GeneratingMailException {
        // getting the session
        Properties props = new Properties();
        Account acc = (Account) accountSpinner.getSelectedItem();

        Session session = Session.getInstance(props);

        IDSaveMimeMessage msg = new IDSaveMimeMessage(session, acc);

        try {

            // getHTMLText must run before the inlineMap check below, because it is the call that
            // registers the inline signature images.
            String htmlText = null;
            if (acc.getHtml_signature() != null) {
                htmlText = getHTMLText(acc);
            }


            String text = null;
            // Text order follows signatureBelowQuote: with false the result is body, "\n-- \n",
            // signature, then quote and "\n"; with true it is body, quote and "\n", then "\n-- \n"
            // and signature.
            if (chkAppendSignature.isChecked() && !signatureBelowQuote)
                text = mailText.getText().toString() + "\n-- \n" + mailTextSignature.getText().toString();
            else
                text = mailText.getText().toString();

            if (chkAppendQuote.isChecked())
                text = text + mailTextQuote.getText().toString() + "\n";

            if (chkAppendSignature.isChecked() && signatureBelowQuote)
                text = text + "\n-- \n" + mailTextSignature.getText().toString();

            // if a PGP signer is set (and no S/MIME signer), sign the text with the PGP key
            if (pgpSignerID != -1
                    && this.pgpSignPassword != null
                    && signerID == -1
                    && R2Mail2.MIX_SMIME_PGP
                    && spnPGPStandard.getSelectedItemPosition() == 0) {

                PGPSecretKey key = certDb.getPGPSecretKey(pgpSignerID);

                if (key == null)
                    throw new PGPException("Error getting secret key from database");

                PGPPrivateKey privkey = null;
                try {
                    PBESecretKeyDecryptor decryptor = new JcePBESecretKeyDecryptorBuilder()
                            .setProvider(new BouncyCastleProvider()).build(
                                    pgpSignPassword.toCharArray());
                    privkey = key.extractPrivateKey(decryptor);
                } catch (PGPException e) {
                    // if there was a wrong password entered, delete the stored
                    // (wrong)
                    // password
                    try {
                        certDb.setPGPKeyPass(pgpSignerID, null);
                        KeyCacheService.removeCachedKeyPass(pgpSignerID);
                    } catch (Exception e2) {
                    }

                    throw new GeneratingMailException(getString(R.string.messagecomposer_error_signing_or_encrypting_wrong_pass));
                }

                if (privkey != null)
                    text = PGPProcessor.signText(text, privkey, key.getPublicKey());
            }

            // Without attachments or an HTML part the body is the whole message; otherwise a
            // multipart is built with the text first.
            if (attachmentAdapter.isEmpty() && htmlText == null) {
                msg.setText(text);

                if (R2Mail2.FORCE_BASE64_ENCODING)
                    msg.setHeader("Content-Transfer-Encoding", "base64");
                else
                    msg.setHeader("Content-Transfer-Encoding", "quoted-printable");
            } else {
                Multipart mp = null;
                // A multipart/related container is used only when inline images were registered,
                // so their cid: references resolve to the parts added below.
                if (inlineMap.isEmpty())
                    mp = new MimeMultipart();
                else
                    mp = new MimeMultipart("related");

                MimeBodyPart msgPart = new MimeBodyPart();
                msgPart.setText(text);

                if (R2Mail2.FORCE_BASE64_ENCODING)
                    msg.setHeader("Content-Transfer-Encoding", "base64");
                else
                    msg.setHeader("Content-Transfer-Encoding", "quoted-printable");

                // With an HTML signature the body becomes a multipart/alternative holding the
                // plain text and the HTML version, wrapped into one part of the outer multipart.
                if (htmlText != null) {
                    MimeMultipart mptxt = new MimeMultipart("alternative");
                    mptxt.addBodyPart(msgPart);

                    MimeBodyPart htmlPart = new MimeBodyPart();
                    htmlPart.setHeader("Content-Type", "text/plain; charset=\"utf-8\"");
                    htmlPart.setContent(htmlText, "text/html; charset=utf-8");

                    if (R2Mail2.FORCE_BASE64_ENCODING)
                        htmlPart.setHeader("Content-Transfer-Encoding", "base64");
                    else
                        htmlPart.setHeader("Content-Transfer-Encoding", "quoted-printable");

                    mptxt.addBodyPart(htmlPart);

                    msgPart = new MimeBodyPart();
                    msgPart.setContent(mptxt);
                }

                mp.addBodyPart(msgPart);

                // Add attachments and so on
                for (final Attachment attachment : attachmentAdapter.getAttachments()) {
                    MimeBodyPart p2 = new MimeBodyPart();
                    if (attachment.getUri() != null) {

                        ContentResolver cr = getActivity()
                                .getContentResolver();

                        InputStream is;
                        try {
                            is = cr.openInputStream(Uri.parse(attachment.getUri()));
                            File outFile = Util.getDownloadFile(R2Mail2.TEMP_DIR,
                                    attachment.getFilename());

                            OutputStream out = new FileOutputStream(outFile);
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = is.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                            out.flush();
                            out.close();
                            attachment.setFilepath(outFile.getAbsolutePath());
                        } catch (FileNotFoundException e) {
                            log.e(TAG, "Error generating MimeMessage - Attachment not found: " + e.getMessage(), e.getStackTrace());
                            throw new GeneratingMailException(getString(R.string.messagecomposer_error_generating_msg_att_not_found, e.getMessage()));
                        } catch (IOException e) {
                            log.e(TAG, "Error generating MimeMessage - Attachment could not be stored to temp: " + e.getMessage(), e.getStackTrace());
                            throw new GeneratingMailException(getString(R.string.messagecomposer_error_generating_msg_att_not_stored_to_temp, e.getMessage()));
                        }
                    }

                    FileDataSource fds = null;
                    if (attachment.getFilepath() != null)
                        fds = new FileDataSource(attachment.getFilepath());

                    if (fds != null) {
                        p2.setDataHandler(new DataHandler(fds));
                        p2.setFileName(attachment.getFilename());
                        p2.setHeader("Content-Transfer-Encoding", "base64");
                        mp.addBodyPart(p2);
                    }
                }

                // Each inline image becomes an inline part with its content id; the file name is
                // taken from the id, so "<logo.png@1>" gives "logo.png".
                for (String contentId : inlineMap.keySet()) {

                    MimeBodyPart p2 = new MimeBodyPart();

                    FileDataSource fds = null;
                    fds = new FileDataSource(inlineMap.get(contentId));

                    p2.setDataHandler(new DataHandler(fds));
                    p2.setFileName(contentId.substring(1).split("@")[0]);
                    p2.setHeader("Content-Transfer-Encoding", "base64");
                    p2.setDisposition("inline");
                    p2.setContentID(contentId);

                    mp.addBodyPart(p2);

                }

                msg.setContent(mp);

            }

            // Fill in header
            // Set from
            try {
                // The OEM flag decides whether the From header carries the display name or only
                // the account address.
                if (OEMVariables.USE_ONLY_EMAIL_ADDRESS_OF_RCPT)
                    msg.setFrom(new InternetAddress(acc.getAccountEmail()));
                else {
                    InternetAddress from = new InternetAddress(acc.getAccountEmail(), acc.getDisplayName());
                    msg.setFrom(from);
                }
            } catch (UnsupportedEncodingException e) {
                log.e(TAG, "Error set from in generateMimeMessage: " + e.getMessage(), e.getStackTrace());
                throw new GeneratingMailException(getString(R.string.messagecomposer_error_setting_from));
            }

            // set reply to
            if (acc.getAccountReplyToEmail() != null && !acc.getAccountReplyToEmail().isEmpty()) {
                try {
                    InternetAddress replyTo = new InternetAddress(acc.getAccountReplyToEmail());
                    InternetAddress[] replyToArr = {replyTo};
                    msg.setReplyTo(replyToArr);
                } catch (AddressException e) {
                    log.e(TAG, "Error set replyTo in generateMimeMessage: " + e.getMessage(), e.getStackTrace());
                }
            }

            // Set Tos
            try {

                // All three fields are parsed; setRecipient then keeps, when encrypting, only the
                // recipients whose keys match this message's standard.
                InternetAddress[] toarr = InternetAddress
                        .parse(multiTvTo.getText());
                InternetAddress[] cc = InternetAddress.parse(multiTvCc
                        .getText());
                InternetAddress[] bcc = InternetAddress.parse(multiTvBcc
                        .getText());

                setRecipient(msg, Message.RecipientType.TO, toarr, pgp);
                setRecipient(msg, Message.RecipientType.CC, cc, pgp);
                setRecipient(msg, Message.RecipientType.BCC, bcc, pgp);

                // The automatic Bcc address is added outside setRecipient, so it is not filtered
                // by the encryption key lists.
                if (acc.getAutoBccEmail() != null) {
                    InternetAddress addr = new InternetAddress(acc.getAutoBccEmail());
                    msg.addRecipient(Message.RecipientType.BCC, addr);
                }

            } catch (AddressException e) {
                log.e(TAG, "Error set recipients in generate MimeMessage: " + e.getMessage(), e.getStackTrace());
                throw new GeneratingMailException(getString(R.string.messagecomposer_error_setting_rcpt));
            }

            msg.setSentDate(new Date());

            // The subject is only set while its field is visible.
            if (subject.getVisibility() != View.GONE)
                msg.setSubject(subject.getText().toString());

            // Set Mailer
            msg.addHeader("X-Mailer", "R2Mail2");

            if (inreplaymsgid != null)
                msg.setHeader("In-Reply-To", inreplaymsgid);

            if (references != null)
                msg.setHeader("References", references);

            // saveChanges updates headers such as Content-Type and Message-ID, so they are fixed
            // before the message is signed, encrypted or stored.
            msg.saveChanges();

            if (pgp) {
                pgpMessage = msg;
            } else {
                mimeMessage = msg;
            }

        } catch (MessagingException e) {
            log.e(TAG, "Error generatingMimeMessage: " + e.getMessage(), e.getStackTrace());
            throw new GeneratingMailException(getString(R.string.messagecomposer_error_generating_msg, e.getMessage()));
        } catch (PGPException e) {
            log.e(TAG, "Error generatingMimeMessage: " + e.getMessage(), e.getStackTrace());
            throw new GeneratingMailException(getString(R.string.messagecomposer_error_generating_msg, e.getMessage()));
        } catch (IOException e) {
            log.e(TAG, "Error generatingMimeMessage: " + e.getMessage(), e.getStackTrace());
            throw new GeneratingMailException(getString(R.string.messagecomposer_error_generating_msg, e.getMessage()));
        }
    }

    /**
     * Builds an inline PGP message in pgpMessage: the body is signed and encrypted, only signed or
     * only encrypted as text, attachments are encrypted as separate files, and headers are set as
     * in generateMimeMessage with PGP recipient filtering.
     */
    private void generatePGPMessage() throws GeneratingMailException {

        Account acc = (Account) accountSpinner.getSelectedItem();

        Session s = Session.getInstance(new Properties());

        pgpMessage = new IDSaveMimeMessage(s, acc);
        try {

            String mailTextStr = "";
            if (chkAppendSignature.isChecked() && !signatureBelowQuote) {
                mailTextStr = mailText.getText().toString() + "\n-- \n" +
                        mailTextSignature.getText().toString();
            } else {
                mailTextStr = mailText.getText().toString();
            }

            if (chkAppendQuote.isChecked()) {
                mailTextStr += mailTextQuote.getText().toString() + "\n";
            }

            if (chkAppendSignature.isChecked() && signatureBelowQuote) {
                mailTextStr += "\n-- \n" + mailTextSignature.getText().toString();
            }

            // Three cases: with a PGP signer, a password, encryption on and PGP keys, the text is
            // signed and encrypted; with a signer and password only, it is clear-signed; with
            // encryption and keys but no signer, it is only encrypted.
            if (pgpSignerID != -1 && pgpSignPassword != null && chkEnc.isChecked() &&
                    !encPGPKeys.isEmpty()) {
                PGPSecretKey secKey = certDb.getPGPSecretKey(pgpSignerID);
                if (secKey != null) {
                    //add sender keys
                    encPGPKeys.addAll(certDb.getPGPPublicKeyForEmail(acc.getAccountEmail(), strictCertChecking));
                    PGPPrivateKey pgpPrivateKey;
                    try {
                        pgpPrivateKey = secKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder()
                                .setProvider(new BouncyCastleProvider())
                                .build(pgpSignPassword.toCharArray()));
                    } catch (PGPException e) {
                        handler.showError(getString(R.string.wrong_password));
                        try {
                            certDb.setPGPKeyPass(pgpSignerID, null);
                            //remove cached key/pass from memory
                            KeyCacheService.removeCachedKeyPass(pgpSignerID);
                        } catch (Exception ex) {
                            //ignore
                        }
                        throw new GeneratingMailException(getString(R.string.messagecomposer_error_signing_or_encrypting_wrong_pass));
                    }

                    if (pgpPrivateKey != null) {
                        mailTextStr = PGPProcessor.signAndEncryptText(mailTextStr, pgpPrivateKey,
                                secKey.getPublicKey(), encPGPKeys.toArray(new PGPPublicKey[0]));
                    } else {
                        throw new PGPException("Error getting secret key from database");
                    }
                } else {
                    throw new PGPException("Error getting secret key from database");
                }
            } else if (pgpSignerID != -1 && pgpSignPassword != null) {
                PGPSecretKey secKey = certDb.getPGPSecretKey(pgpSignerID);
                if (secKey != null) {
                    PGPPrivateKey pgpPrivateKey;
                    try {
                        pgpPrivateKey = secKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder()
                                .setProvider(new BouncyCastleProvider())
                                .build(pgpSignPassword.toCharArray()));
                    } catch (PGPException e) {
                        handler.showError(getString(R.string.wrong_password));
                        try {
                            certDb.setPGPKeyPass(pgpSignerID, null);
                        } catch (Exception ex) {
                            //ignore
                        }
                        throw new GeneratingMailException(getString(R.string.messagecomposer_error_signing_or_encrypting_wrong_pass));
                    }

                    if (pgpPrivateKey != null) {
                        mailTextStr = PGPProcessor.signText(mailTextStr, pgpPrivateKey,
                                secKey.getPublicKey());
                    }
                } else {
                    throw new PGPException("Error getting secret key from database");
                }
            } else if (chkEnc.isChecked() && !encPGPKeys.isEmpty()) {
                encPGPKeys.addAll(certDb.getPGPPublicKeyForEmail(acc.getAccountEmail(), strictCertChecking));
                mailTextStr = PGPProcessor.encryptText(mailTextStr, encPGPKeys.toArray(new PGPPublicKey[0]));
            }

            // Without attachments the signed or encrypted text is the whole body, sent as UTF-8
            // plain text.
            if (attachmentAdapter.isEmpty()) {
                pgpMessage.setText(mailTextStr);
                pgpMessage.setHeader("Content-Type", "text/plain; charset=\"utf-8\"");
                if (R2Mail2.FORCE_BASE64_ENCODING) {
                    pgpMessage.setHeader("Content-Transfer-Encoding", "base64");
                } else {
                    pgpMessage.setHeader("Content-Transfer-Encoding", "quoted-printable");
                }
            } else {
                Multipart mp = new MimeMultipart();
                MimeBodyPart mbpText = new MimeBodyPart();
                mbpText.setText(mailTextStr);
                mbpText.setHeader("Content-Type", "text/plain; charset=\"utf-8\"");
                if (R2Mail2.FORCE_BASE64_ENCODING) {
                    pgpMessage.setHeader("Content-Transfer-Encoding", "base64");
                } else {
                    pgpMessage.setHeader("Content-Transfer-Encoding", "quoted-printable");
                }

                mp.addBodyPart(mbpText);

                for (Attachment att : attachmentAdapter.getAttachments()) {
                    MimeBodyPart mbpAtt = new MimeBodyPart();
                    FileDataSource source = null;
                    String attName = att.getFilename();

                    // Content URIs are copied into a temp file first, as in generateMimeMessage,
                    // so the file can be encrypted or read by FileDataSource.
                    if (att.getUri() != null) {
                        ContentResolver cR = getActivity().getContentResolver();
                        InputStream input = null;
                        try {
                            input = cR.openInputStream(Uri.parse(att.getUri()));
                            File outFile = Util.getDownloadFile(R2Mail2.TEMP_DIR,
                                    att.getFilename());
                            OutputStream output = new FileOutputStream(outFile);
                            int read;
                            byte[] bytes = new byte[1024];
                            while ((read = input.read(bytes)) > 0) {
                                output.write(bytes, 0, read);
                            }
                            output.flush();
                            output.close();
                            att.setFilepath(outFile.getAbsolutePath());
                        } catch (FileNotFoundException e) {
                            log.e(TAG, "Error generating PGPMessage - Attachment not found: " +
                                    e.getMessage(), e.getStackTrace());
                            throw new GeneratingMailException(getString(R.string.messagecomposer_error_generating_msg_att_not_found,
                                    e.getMessage()));
                        } catch (IOException e) {
                            log.e(TAG, "Error generating PGPMessage - Attachment could not " +
                                    "be stored to temp: " + e.getMessage(), e.getStackTrace());
                            throw new GeneratingMailException(getString(R.string.messagecomposer_error_generating_msg_att_not_stored_to_temp,
                                    e.getMessage()));
                        }
                    }

                    if (att.getFilepath() != null) {
                        // Attachments are encrypted to the same key list as the body. For example,
                        // "a.pdf" becomes "a.pdf.pgp", and the part's file name is changed to
                        // match.
                        if (chkEnc.isChecked() && !encPGPKeys.isEmpty()) {
                            File outFile = Util.getDownloadFile(R2Mail2.TEMP_DIR,
                                    att.getFilename()+".pgp");
                            PGPProcessor.encryptFile(outFile.getAbsolutePath(), att.getFilepath(),
                                    encPGPKeys.toArray(new PGPPublicKey[0]));
                            attName = outFile.getName();
                            source = new FileDataSource(outFile.getAbsoluteFile());
                        } else {
                            source = new FileDataSource(att.getFilepath());
                        }
                    }

                    // An attachment without a file path adds no part.
                    if (source != null) {
                        mbpAtt.setDataHandler(new DataHandler(source));
                        mbpAtt.setFileName(attName);
                        mp.addBodyPart(mbpAtt);
                    }
                }
                pgpMessage.setContent(mp);
            }
            try {
                pgpMessage.setFrom(new InternetAddress(acc.getAccountEmail(), acc.getDisplayName()));
            } catch (UnsupportedEncodingException e) {
                log.e(TAG, "Error set from in generate PGPMessage: " + e.getMessage(), e.getStackTrace());
                throw new GeneratingMailException(getString(R.string.messagecomposer_error_setting_from));
            }

            //set replyTo
            if(acc.getAccountReplyToEmail()!=null){
                try {
                    pgpMessage.setReplyTo(new InternetAddress[] {new InternetAddress(acc.getAccountReplyToEmail())});
                } catch (AddressException add) {
                    log.e(TAG, "Error set replyTo in generateMimeMessage: " + add.getMessage(), add.getStackTrace());
                }
            }

            // Recipients are filtered with isPGP true, so when encrypting only recipients with PGP
            // keys get this message.
            try {
                //first get the CharSequences from RecipientEditTextViews
                InternetAddress[] ia_to =InternetAddress.parse(multiTvTo.getText());
                InternetAddress[] ia_cc =InternetAddress.parse(multiTvCc.getText());
                InternetAddress[] ia_bcc =InternetAddress.parse(multiTvBcc.getText());

                setRecipient(pgpMessage, Message.RecipientType.TO, ia_to, true);
                setRecipient(pgpMessage, Message.RecipientType.CC, ia_cc, true);
                setRecipient(pgpMessage, Message.RecipientType.BCC, ia_bcc, true);

                if(acc.getAutoBccEmail()!=null){
                    pgpMessage.addRecipient(Message.RecipientType.BCC,new InternetAddress(acc.getAutoBccEmail()));
                }
            } catch (AddressException e) {
                log.e(TAG, "Error set recipients in generate PGPMessage: " + e.getMessage(), e.getStackTrace());
                throw new GeneratingMailException(getString(R.string.messagecomposer_error_setting_rcpt));
            }

            pgpMessage.setSentDate(new Date());
            // Unlike generateMimeMessage, the subject is set here whether or not its field is
            // visible.
            pgpMessage.setSubject(subject.getText().toString());
            pgpMessage.addHeader("X-Mailer", "R2Mail2");
            if (inreplaymsgid != null) {
                pgpMessage.setHeader("In-Reply-To", inreplaymsgid);
            }
            if (references != null) {
                pgpMessage.setHeader("References", references);
            }

            pgpMessage.saveChanges();

        } catch (MessagingException e) {
            log.e(TAG, "Error generating PGPMessage: " + e.getMessage(), e.getStackTrace());
            throw new GeneratingMailException(getString(R.string.messagecomposer_error_generating_msg,
                    e.getMessage()));
        } catch (IOException e) {
            log.e(TAG, "Error generating PGPMessage: " + e.getMessage(), e.getStackTrace());
            throw new GeneratingMailException(getString(R.string.messagecomposer_error_generating_msg,
                    e.getMessage()));
        } catch (PGPException e) {
            log.e(TAG, "Error generating PGPMessage: " + e.getMessage(), e.getStackTrace());
            throw new GeneratingMailException(getString(R.string.messagecomposer_error_generating_msg,
                    e.getMessage()));
        }
    }

    /**
     * Adds the parsed addresses of one recipient type. When encryption is on, only addresses found
     * in the key address list of the message's standard are added, so each recipient appears only
     * in the message it can decrypt.
     */
    private void setRecipient(MimeMessage msg, Message.RecipientType rType, InternetAddress[] rcpt, boolean isPGP)
            throws MessagingException, UnsupportedEncodingException {
        // Setting the personal name again makes JavaMail encode it, so non-ASCII display names are
        // valid in the header.
        for (InternetAddress internetAddress : rcpt) {
            internetAddress.setPersonal(internetAddress.getPersonal());
        }
        if (chkEnc.isChecked()) {
            for (InternetAddress Int : rcpt) {
                if (isPGP) {
                    // Membership uses InternetAddress.equals, which compares the address part, not
                    // the display name.
                    if (encPGPAddresses.contains(Int)) {
                        msg.addRecipient(rType, new InternetAddress(Int.getAddress(), Int.getPersonal()));
                    }
                } else {
                    if (encSMIMEAddresses.contains(Int)) {
                        msg.addRecipient(rType, new InternetAddress(Int.getAddress(), Int.getPersonal()));
                    }
                }
            }
        } else {
            msg.addRecipients(rType, rcpt);
        }
    }

	/**
	 * Applies S/MIME signing, PGP/MIME signing, S/MIME encryption and PGP/MIME encryption in that
	 * order to the messages built earlier. Returns false only when an SD-card signature was
	 * requested and the result arrives later through setMessageAndSend.
	 */
	private boolean signAndEncrypt()
			throws KeyStoreException,
			NoSuchAlgorithmException,
			CertificateException,
			OperatorCreationException,
			UnrecoverableKeyException,
			MessagingException,
			CMSException, SMIMEException, IOException, PGPException, PackageNotInstalledException, EncryptionDecryptionException {
		boolean encryptionSuccessful = true;
		// No S/MIME signing without both a signer and a password; a signer without a password is
		// an error.
		if (signerID == -1 || signPassword == null) {
			if (signerID != -1 && signPassword == null)
				throw new IOException(getString(R.string.messagecomposer_error_password_null));
		} else {
			String keyStorePath = certDb.getKeyStorePath(signerID);
			String keyAlias = certDb.getKeyAlias(signerID);
			if (keyAlias == null)
				throw new KeyStoreException("Could not find alias for signer id " + signerID);
			//R2Mail2 SDCard private key signing.
			// Check if keyStorePath is R2Mail2 SDCard ("SD Card").
			if (keyStorePath.equals("SD Card")) {
				if (!attachmentAdapter.isEmpty()) {
					if (!skipMimeSignature && mimeMessage != null) {
						String tempMimeFileName = Util.msgToFile(mimeMessage, R2Mail2.TEMP_DIR, null);
						if (tempMimeFileName == null) {
							throw new IOException(getString(R.string.messagecomposer_error_writing_temp_msg));
						}
						R2Mail2SDCardHandler.sign(
								getActivity(),
								18,
								signPassword,
								keyAlias,
								tempMimeFileName,
								R2Mail2.DIGEST
						);
						// Returning false makes signMessageTask stop the chain; waitforPgpMime
						// tells setMessageAndSend which message the result replaces.
						waitforPgpMime = false;
						encryptionSuccessful = false;
					} else if (!skipPGPSignature && pgpMessage != null && R2Mail2.MIX_SMIME_PGP) {
						String tempPgpFileName = Util.msgToFile(pgpMessage, R2Mail2.TEMP_DIR, null);
						if (tempPgpFileName == null) {
							throw new IOException(getString(R.string.messagecomposer_error_writing_temp_msg));
						}
						R2Mail2SDCardHandler.sign(
								getActivity(),
								18,
								signPassword,
								keyAlias,
								pgpMessage,
								R2Mail2.DIGEST
						);
						waitforPgpMime = true;
						encryptionSuccessful = false;
					}
				}
				// No attachments.
				else {
					if (!skipMimeSignature && mimeMessage != null) {
						R2Mail2SDCardHandler.sign(
								getActivity(),
								18,
								signPassword,
								keyAlias,
								mimeMessage,
								R2Mail2.DIGEST
						);
						waitforPgpMime = false;
						encryptionSuccessful = false;
					} else if (!skipPGPSignature && pgpMessage != null && R2Mail2.MIX_SMIME_PGP) {
						R2Mail2SDCardHandler.sign(
								getActivity(),
								18,
								signPassword,
								keyAlias,
								pgpMessage,
								R2Mail2.DIGEST
						);
						waitforPgpMime = true;
						encryptionSuccessful = false;
					}
				}
			} else {
				// Software keys: the private key is read from the keystore with the password, and
				// the chain passed to the signer excludes null and self-signed certificates.
				PrivateKey signPrivKey = certDb.getPrivateKey(context, keyAlias, signPassword);
				FullX509Certificate signCert = certDb.getCert(signerID);
				ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();
				for (FullX509Certificate cert : certDb.getChain(signCert, false, true)) {
					if (cert != null && !cert.isSelfSigned()) certChain.add(cert.getCertificate());
				}
				if (signPrivKey == null || signCert == null)
					throw new IOException(getString(R.string.messagecomposer_error_get_key_to_sign));
				if (mimeMessage != null)
					mimeMessage = SMimeProcessor.sign(mimeMessage, signPrivKey, signCert, certChain, R2Mail2.FORCE_BASE64_ENCODING);
				// pgpMessage gets an S/MIME signature only when mixing standards is enabled.
				if (pgpMessage != null && R2Mail2.MIX_SMIME_PGP)
					pgpMessage = SMimeProcessor.sign(pgpMessage, signPrivKey, signCert, certChain, R2Mail2.FORCE_BASE64_ENCODING);
			}
			// Stops before the PGP and encryption steps while an SD-card signature is pending.
			if (!encryptionSuccessful) {
				return encryptionSuccessful;
			}
		}
		// PGP/MIME signing; inline PGP was already applied in generatePGPMessage, so only PGP
		// spinner position 1 is handled here.
		if (pgpSignerID == -1 || pgpSignPassword == null) {
			//no pgp signing
		} else {
			PGPSecretKey secretKey = certDb.getPGPSecretKey(pgpSignerID);
			PGPPrivateKey signKey = null;
			if (secretKey == null) throw new PGPException("Error getting secret key from database");
			try {
				signKey = secretKey.extractPrivateKey(
						new JcePBESecretKeyDecryptorBuilder().setProvider(new BouncyCastleProvider()).build(pgpSignPassword.toCharArray())
				);
			} catch (PGPException e) {
				// we take this as wrong passphrase
				handler.showError(getString(R.string.wrong_password));
				try {
					certDb.setPGPKeyPass(pgpSignerID, null);
					KeyCacheService.removeCachedKeyPass(pgpSignerID);
				} catch (Exception e1) {
				}
				throw new UnrecoverableKeyException(getString(R.string.messagecomposer_error_signing_or_encrypting_wrong_pass));
			}
			if (signKey == null)
				throw new PGPException("Error getting secret key from database");
			// Messages without attachments are processed in memory, messages with attachments
			// through the ToFile variants. The last argument tells the signer whether encryption
			// is off.
			if (attachmentAdapter.isEmpty()) { //no attachments
				if (mimeMessage != null && R2Mail2.MIX_SMIME_PGP && spnPGPStandard.getSelectedItemPosition() == 1)
					mimeMessage = PGPProcessor.signMime(mimeMessage, signKey, secretKey.getPublicKey(), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkEnc.isChecked());
				if (pgpMessage != null && spnPGPStandard.getSelectedItemPosition() == 1)
					pgpMessage = PGPProcessor.signMime(pgpMessage, signKey, secretKey.getPublicKey(), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkEnc.isChecked());
			} else {
				if (mimeMessage != null && R2Mail2.MIX_SMIME_PGP && spnPGPStandard.getSelectedItemPosition() == 1)
					mimeMessage = PGPProcessor.signMimeToFile(mimeMessage, signKey, secretKey.getPublicKey(), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkEnc.isChecked());
				if (pgpMessage != null && spnPGPStandard.getSelectedItemPosition() == 1)
					pgpMessage = PGPProcessor.signMimeToFile(pgpMessage, signKey, secretKey.getPublicKey(), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkEnc.isChecked());
			}
		}
		// S/MIME encryption for recipients with certificates; the sender's own encryption
		// certificates are added so the sender can read the message.
		if (chkEnc.isChecked() && !encSMIMECerts.isEmpty()) {//encrypt smime
			encSMIMECerts.addAll(
					certDb.getEncCertFromEmail(((Account) accountSpinner.getSelectedItem()).getAccountEmail()) //add sender's key too
			);
			if (attachmentAdapter.isEmpty()) {
				log.d("smime encrypting messages in memory");
				if (mimeMessage != null)
					mimeMessage = SMimeProcessor.encrypt(mimeMessage, encSMIMECerts, useSKIinSMIME, R2Mail2.FORCE_BASE64_ENCODING);
				// pgpMessage is S/MIME-encrypted only when there are no PGP keys and mixing is
				// enabled, so a message meant for PGP recipients is never encrypted to S/MIME
				// certificates.
				if (pgpMessage != null && encPGPKeys.isEmpty() && R2Mail2.MIX_SMIME_PGP) //no mixing pgp keys
					pgpMessage = SMimeProcessor.encrypt(pgpMessage, encSMIMECerts, useSKIinSMIME, R2Mail2.FORCE_BASE64_ENCODING);
			} else {
				log.d("smime encrypting messages in file");
				if (mimeMessage != null)
					mimeMessage = SMimeProcessor.encryptToFile(mimeMessage, encSMIMECerts, useSKIinSMIME);
				if (pgpMessage != null && encPGPKeys.isEmpty() && R2Mail2.MIX_SMIME_PGP) //no mixing pgp keys
					pgpMessage = SMimeProcessor.encryptToFile(pgpMessage, encSMIMECerts, useSKIinSMIME);
			}
		}
		// PGP/MIME encryption with the recipients' keys plus the sender's; mimeMessage is only
		// included when mixing is enabled. The last argument tells the encryptor whether signing
		// is off.
		if (chkEnc.isChecked() && !encPGPKeys.isEmpty()) {//encrypt pgp
			encPGPKeys.addAll(certDb.getPGPPublicKeyForEmail(((Account) accountSpinner.getSelectedItem()).getAccountEmail(), strictCertChecking)); //add sender's key too.
			if (attachmentAdapter.isEmpty()) {
				log.d("pgp mime encrypting messages in memory");
				if (mimeMessage != null && R2Mail2.MIX_SMIME_PGP &&
						spnPGPStandard.getSelectedItemPosition() == 1)//use pgp/mime
					mimeMessage = PGPProcessor.encryptMime(mimeMessage, encPGPKeys.toArray(new PGPPublicKey[0]), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkSign.isChecked());
				if (pgpMessage != null && spnPGPStandard.getSelectedItemPosition() == 1)//use pgp/mime
					pgpMessage = PGPProcessor.encryptMime(pgpMessage, encPGPKeys.toArray(new PGPPublicKey[0]), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkSign.isChecked());
			} else {
				log.d("pgp mime encrypting messages in file");
				if (mimeMessage != null && R2Mail2.MIX_SMIME_PGP &&
						spnPGPStandard.getSelectedItemPosition() == 1)//use pgp/mime
					mimeMessage = PGPProcessor.encryptMimeToFile(mimeMessage, encPGPKeys.toArray(new PGPPublicKey[0]), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkSign.isChecked());
				if (pgpMessage != null && spnPGPStandard.getSelectedItemPosition() == 1)//use pgp/mime
					pgpMessage = PGPProcessor.encryptMimeToFile(pgpMessage, encPGPKeys.toArray(new PGPPublicKey[0]), R2Mail2.PROTECTED_HEADERS_ENABLED, !chkSign.isChecked());
			}
		}
		return encryptionSuccessful;
	}

	/**
	 * checks recipients, encryption keys and signers before save/send
	 * @return true if its ok to send/save the message, otherwise false
	 */
	private boolean onSaveSend() {
		// The lists are rebuilt on every run, so keys found in earlier attempts do not carry over.
		encSMIMECerts.clear();
		encSMIMEAddresses.clear();
		encPGPKeys.clear();
		encPGPAddresses.clear();
	
		Account account = (Account)this.accountSpinner.getSelectedItem();
		signerID = -1;
		pgpSignerID = -1;
		int idVal = account.getSmimeSignerId();
		int pgpIDVal = account.getPgpSignerId();
		
		// The standard is read from the spinner only while it is visible; positions map to the
		// encStandardValues strings in order.
		if (spnEncStandard.getVisibility() == View.VISIBLE) {
			int position = spnEncStandard.getSelectedItemPosition();
			String[] choices = getResources().getStringArray(R.array.encStandardValues);
			
			smimevspgp = choices[position];
		}
		
		// No recipients at all is an error only when sending; a draft may be saved without
		// recipients.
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
			
			if (trimmed != null && trimmed.length() > 0 && (!trimmed.contains("@") || !trimmed.contains("."))) {
				this.handler.showError(getString(R.string.messagecomposer_error_invalid_email_add, e));	

				return false;
			}
		}

		List<Integer> smimeKeyIDs = null;
		List<Integer> pgpKeyIDs = null;
		
		// Signers are chosen before the key lookup because the SMIME_PGP and PGP_SMIME branches
		// below read signerID and pgpSignerID. The account's preferred key wins if it is in the
		// list, otherwise the first key found.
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

		// Key servers decide below whether missing keys can be searched for.
		List<KeyServer> keyServsAvail = KeyServer.getAllKeyServers(getActivity(), true);
		boolean keyServAvail = !keyServsAvail.isEmpty();
		
		// For each recipient the certificates and PGP keys of the address are looked up, and the
		// recipient is assigned to one standard. A recipient without a usable key is collected in
		// keyAddresses and makes encryption fail.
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
		
		// Missing keys are searched only for addresses not searched before and only when a key
		// server exists: automatically, after a confirming dialog, or by opening the manual search
		// for the first address. encOk stays false, so this run ends and a successful automatic
		// search restarts preparation.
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
				// Without a key server, or when every address was already searched, the missing
				// addresses are only reported.
				this.handler.showError(getString(R.string.messagecomposer_error_no_key_for_enc, keyAddresses));
			}
			
			encOk = false;
		}
		
		if (this.chkSign.isChecked()) {
			boolean signBoth = false;
			
			// Decides whether both signers stay. For SMIME_PGP, with an S/MIME signer the PGP
			// signer is dropped when there are no PGP recipients or mixing is enabled, and the
			// S/MIME signer is dropped when a PGP signer exists and there are no S/MIME
			// recipients; otherwise both sign.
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
			
			// The S/MIME password comes from KeyCacheService unless setPasswordAndSend supplied
			// it. When none comes back the method returns false, and setPasswordAndSend later
			// posts prepareMessageTask again with the password.
			if (signerID != -1) {
				try {
					String subj = this.certDb.getSubject("_id", "" + signerID);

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
			
			// Same password handling for the PGP signer, with the PGP flag passed to
			// KeyCacheService; a successful PGP lookup sets signOk to true even when the S/MIME
			// branch set it to false.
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
		
		// Every encryption certificate is validated with its chain; the first invalid one is
		// reported and stops encryption. A null result from the validator counts as valid.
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

		// Encryption and signing checks must both pass; when encryption is off encOk stays true.
		return (encOk && signOk);
	}

	/**
	 * checks if a signature was added to the mailtext and removes it, so it is not send along
	 */
	private void checkSignature() {
		// Removes the signature delimiter and text from the end of the body, so a draft body does
		// not carry the signature that generation appends again.
		String bodyText = this.mailText.getText().toString();
		String mailSign = "-- \n" + this.mailTextSignature.getText().toString(); 
		
		if (mailSign == null || bodyText == null) {
			return;
		}
		
		// Runs of CR and LF collapse to one "\n" before comparing, so "\r\n-- \r\nBob" still
		// matches; when the signature is found, blank lines elsewhere in the body are collapsed
		// too.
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
		// A null password is refused with an error; otherwise the worker is checked and
		// preparation starts again from onSaveSend with the given password.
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
		// Takes the message returned by the SD-card signer, stores it in the field chosen by
		// waitforPgpMime, marks that message as signed and goes straight to sendMessageTask,
		// skipping the generation steps.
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
		// Null files are ignored.
		if (f != null) {
			addAttachment(new Attachment(f));
		}
	}
	
	/**
	 * adds the content behind an uri as attachment
	 * @param uri uri to attach
	 */
	public void addAttachment(Uri uri) {
		// loadAttachmentInfo returns null for a file inside the app data directory and for a URI
		// without a file name.
		if (uri != null) {
			addAttachment(loadAttachmentInfo(uri));
		}
	}

	/**
	 * Adds the attachment to the list, then applies the compression preference to PNG and JPEG
	 * images: always compress, ask in a dialog whose first button compresses, or leave it as is.
	 */
	private void addAttachment(final Attachment a) {
        if (attachmentAdapter != null) {
            attachmentAdapter.add(a);
            if (a.isMimeType("image/png") || a.isMimeType("image/jpeg") || a.isMimeType("image/jpg")) {
                switch (imageCompressStrategie) {
                    case "prefKeyComposerCompressImageAlways":
                        new CompressImageTask(a).execute();
                        break;
                    case "prefKeyComposerCompressImageAsk":
                        new CustomDialog(context, saveGetString(R.string.message_composer_attach_image_dialog, a.getFilename()),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new CompressImageTask(a).execute();
                                    }
                                }, saveGetString(R.string.message_composer_attach_image_compress),
                                null, saveGetString(R.string.message_composer_attach_image_orig_size));

                        break;
                    default:
                        // do nothing
                }
            }
        }
    }

    /**
     * Replaces the current To entries with the given list; a null list changes nothing. setCc and
     * setBcc do the same for their fields.
     */
    public void setTo(ArrayList<String> rcps) {
        if (rcps != null) {
            multiTvTo.setText("");
            for (String rcp : rcps) {
                multiTvTo.addItem(rcp);
            }
        }
    }

    public void setCc(ArrayList<String> rcps) {
        if (rcps != null) {
            multiTvCc.setText("");
            for (String rcp : rcps) {
                multiTvCc.addItem(rcp);
            }
        }
    }

    public void setBcc(ArrayList<String> rcps) {
        if (rcps != null) {
            multiTvBcc.setText("");
            for (String rcp : rcps) {
                multiTvBcc.addItem(rcp);
            }
        }
    }

    /**
     * Back asks whether to discard or save. Discard closes the composer and opens the account list
     * first when the composer is the root of its task; Save runs a draft save that closes the
     * composer afterwards.
     */
    public void pressBack() {
        new CustomDialog(getActivity(), getString(R.string.messagecomposer_save_as_draft),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity().isTaskRoot()) {
                            // go to account list, but only if we have no parent activity stack
                            Intent i = new Intent(getActivity(), AccountList.class);
                            startActivity(i);
                            handler.exit();
                        } else {
                            handler.exit();
                        }
                    }
                },
                getString(R.string.discard),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitAfterSave = true;
                        sendMail = false;
                        onSave();
                    }
                }, getString(R.string.save));
    }

    /**
     * Toggles the Cc and Bcc rows together.
     */
    public void showCC() {
        if (ccLayout.getVisibility() == View.GONE) {
            ccLayout.setVisibility(View.VISIBLE);
            bccLayout.setVisibility(View.VISIBLE);
        } else {
            ccLayout.setVisibility(View.GONE);
            bccLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Toggles the crypto spinners, bypassing the showCrypto preference.
     */
    public void showCryptoOpt() {
        if (spnEncStandard.getVisibility() == View.VISIBLE) {
            showCryptoOpt(false, true);
        } else {
            showCryptoOpt(true, true);
        }
    }

    /**
     * The showCrypto preference can keep the spinners hidden unless forceShow is true. The PGP
     * mode spinner is only shown when the encryption spinner is not at position 3.
     */
    private void showCryptoOpt(boolean visible, boolean forceShow) {
        if (forceShow || showCrypto) {
            if (visible) {
                spnEncStandard.setVisibility(View.VISIBLE);
                if (spnEncStandard.getSelectedItemPosition() != 3) {
                    spnPGPStandard.setVisibility(View.VISIBLE);
                }
            } else {
                spnEncStandard.setVisibility(View.GONE);
                spnPGPStandard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a send. Typed text is committed as recipients first; then, once per composer, the
     * first security rule matching a recipient is applied and confirmed in a dialog, whose
     * confirmation calls onSend again.
     */
    public void onSend() {
        log.i("send clicked");
        multiTvTo.addCurrentItem();
        multiTvCc.addCurrentItem();
        multiTvBcc.addCurrentItem();

        // check if we have this recipient in a security rule
        if (!secRuleApplied) {
            InternetAddress[] inetAddresses;
            try {
                inetAddresses = InternetAddress.parse(multiTvTo.getText() + ", " + multiTvCc.getText() + ", " + multiTvBcc.getText());
            } catch (AddressException e) {
                log.e("Error parsing email address: " + e.getMessage(), e.getStackTrace());
                handler.showError(getString(R.string.messagecomposer_error_invalid_email_add, e.getMessage()));
                return;
            }

            secRuleApplied = true;
            // The current choice is encoded for the rule lookup: 1 for none, 2 for sign only, 3
            // for encrypt only, 4 for both.
            int signatureType = 1;
            if (chkSign.isChecked() && chkEnc.isChecked()) {
                signatureType = 4;
            } else if (chkSign.isChecked()) {
                signatureType = 2;
            } else if (chkEnc.isChecked()) {
                signatureType = 3;
            }

            Account acc = (Account) accountSpinner.getSelectedItem();
            for (InternetAddress addr : inetAddresses) {
                SecurityRule secRule = certDb.getSecurityRule(acc.getAccountEmail(), addr.getAddress(), signatureType);
                if (secRule != null) {
                    // Rule encryption types: 0 turns encryption off, 1 selects position 3, 2
                    // selects position 2 with inline PGP, 3 position 2 with PGP/MIME; the
                    // signature type uses the same codes, and it is applied after the encryption
                    // type, so its spinner choice wins.
                    switch (secRule.getEncryptionType()) {
                        case 0:
                            chkEnc.setChecked(false);
                            break;
                        case 1:
                            chkEnc.setChecked(true);
                            spnEncStandard.setSelection(3);
                            break;
                        case 2:
                            chkEnc.setChecked(true);
                            spnEncStandard.setSelection(2);
                            spnPGPStandard.setSelection(0);
                            break;
                        case 3:
                            chkEnc.setChecked(true);
                            spnEncStandard.setSelection(2);
                            spnPGPStandard.setSelection(1);
                            break;
                    }
                    switch (secRule.getSignatureType()) {
                        case 0:
                            chkSign.setChecked(false);
                            break;
                        case 1:
                            chkSign.setChecked(true);
                            spnEncStandard.setSelection(3);
                            break;
                        case 2:
                            chkSign.setChecked(true);
                            spnEncStandard.setSelection(2);
                            spnPGPStandard.setSelection(0);
                            break;
                        case 3:
                            chkSign.setChecked(true);
                            spnEncStandard.setSelection(2);
                            spnPGPStandard.setSelection(1);
                            break;
                    }
                    customHandler.showDialogSecRuleApplied(secRule.getDBid());
                    // Sending waits for the confirmation dialog; secRuleApplied is already set, so
                    // the repeated onSend goes straight to sending.
                    return;
                }
            }
        }
        // A cancelled run leaves no worker, so one is created before posting.
        checkHandler();
        userAbort = false;
        sendMail = true;
        bgHandler.post(prepareMessageTask);
    }

    /**
     * Saves a draft through the same chain as onSend, with sendMail false so recipient and subject
     * checks are skipped.
     */
    public void onSave() {
        log.i("save clicked");

        multiTvTo.addCurrentItem();
        multiTvCc.addCurrentItem();
        multiTvBcc.addCurrentItem();

        checkHandler();
        userAbort = false;
        sendMail = false;
        // Unchecking the box also hides the signature view through its listener.
        if (!signatureInDraft) {
            chkAppendSignature.setChecked(false);
        }

        bgHandler.post(prepareMessageTask);
    }

    /**
     * Recreates the worker when the thread has ended or the cancel listener nulled the handler.
     */
    private void checkHandler() {
        if (!bgThread.isAlive() || bgHandler == null) {
            bgThread = new HandlerThread("R2Mail2 Composer Worker");
            bgThread.start();
            bgHandler = new Handler(bgThread.getLooper());
        }
    }

    @Override
    public void onClick(View v) {
        ArrayList<String> rcpList;
        String[] rcpTable;

        switch (v.getId()) {
            case R.id.sendMailbtnAddTo:
                if (!multiTvTo.addCurrentItem()) {
                    rcpList = new ArrayList<String>();
                    rcpTable = multiTvTo.getText().split(",");
                    for (String rcp : rcpTable) {
                        // len <= 3 is no valid email address
                        if (rcp.trim().length() > 3) {
                            rcpList.add(rcp.trim());
                        }
                    }
                    RecipientDialog.rcptTo(getActivity(), rcpList, rcptOnlyEmail, false);
                }
                break;
            case R.id.sendMailbtnAddBcc:
                if (!multiTvBcc.addCurrentItem()) {
                    rcpList = new ArrayList<String>();
                    rcpTable = multiTvBcc.getText().split(",");
                    for (String rcp : rcpTable) {
                        // len <= 3 is no valid email address
                        if (rcp.trim().length() > 3) {
                            rcpList.add(rcp.trim());
                        }
                    }
                    RecipientDialog.rcptBcc(getActivity(), rcpList, rcptOnlyEmail, false);
                }
                break;
            case R.id.sendMailbtnAddCc:
                if (!multiTvCc.addCurrentItem()) {
                    rcpList = new ArrayList<String>();
                    rcpTable = multiTvCc.getText().split(",");
                    for (String rcp : rcpTable) {
                        // len <= 3 is no valid email address
                        if (rcp.trim().length() > 3) {
                            rcpList.add(rcp.trim());
                        }
                    }
                    RecipientDialog.rcptCc(getActivity(), rcpList, rcptOnlyEmail, false);
                }
                break;
        }
    }

    /**
     * Must be called before onActivityCreated, which applies the Intent once.
     */
    public void setIntent(Intent i) {
        this.callIntent = i;
    }

    /**
     * Adds recipients, subject, text and streamed attachments from a share or mailto Intent to the
     * form, and shows the Cc or Bcc row when it has content.
     */
    public void initFromIntent(Intent i) {
        String[] steArr = i.getStringArrayExtra(Intent.EXTRA_EMAIL);
        if (steArr != null) {
            for (String ste : steArr) {
                multiTvTo.addItem(ste);
            }
        }
        String[] cte = i.getStringArrayExtra(Intent.EXTRA_CC);
        if (cte != null) {
            for (String ccte : cte) {
                multiTvCc.addItem(ccte);
            }
        }
        String[] bte = i.getStringArrayExtra(Intent.EXTRA_BCC);
        if (bte != null) {
            for (String bcte : bte) {
                multiTvBcc.addItem(bcte);
            }
        }
        String ste = i.getStringExtra(Intent.EXTRA_SUBJECT);
        if (ste != null) {
            subject.setText(ste);
        }
        Uri mailTo = i.getData();
        if (mailTo != null) {
            if ("mailto".equals(mailTo.getScheme())) {
                String sTo = mailTo.toString();
                String[] toArray;
                int toIndex = sTo.indexOf("?");
                if (toIndex == -1) {
                    toArray = URLDecoder.decode(sTo.substring(7)).split(",");
                } else {
                    toArray = URLDecoder.decode(sTo.substring(7, toIndex)).split(",");
                }
                for (String to : toArray) {
                    multiTvTo.addItem(to);
                }
            } else {
                String tmp = mailTo.getSchemeSpecificPart();
                if (tmp != null) {
                    String[] toArray = tmp.split(",");
                    for (String to : toArray) {
                        multiTvTo.addItem(to);
                    }
                }
            }
        }

        // The shared text is appended, keeping any text already in the body.
        CharSequence text = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            mailText.append(text);
        }
        if (multiTvCc.getText().length() > 0) {
            ccLayout.setVisibility(View.VISIBLE);
        }
        if (multiTvBcc.getText().length() > 0) {
            bccLayout.setVisibility(View.VISIBLE);
        }
        // Send delivers one stream URI, send-multiple a list; each becomes an attachment.
        if (Intent.ACTION_SEND.equals(i.getAction()) && i.hasExtra(Intent.EXTRA_STREAM)) {
            Uri uri = i.getParcelableExtra(Intent.EXTRA_STREAM);
            addAttachment(uri);
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(i.getAction()) && i.hasExtra(Intent.EXTRA_STREAM)) {
            ArrayList<Parcelable> uriList = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uriList != null) {
                for (Parcelable u : uriList) {
                    addAttachment((Uri) u);
                }
            }
        }
    }

    /**
     * Builds an Attachment for a URI. Name and size come from the content resolver, the name falls
     * back to the last path segment. A file URI without a size becomes a local-file attachment,
     * everything else a URI attachment. Any Throwable is rethrown as a RuntimeException.
     */
    private Attachment loadAttachmentInfo(Uri uri) {
        try {
            Attachment att = null;
            int fileSize = -1;
            String filename = null;
            String scheme = uri.getScheme();
            String mimeType = "";

            ContentResolver cr = getActivity().getContentResolver();
            if (cr != null) {
                Cursor metadataCursor = null;
                try {
                    // Both columns are optional for providers; a SQLiteException is only logged
                    // and the fallbacks below apply.
                    metadataCursor = cr.query(uri, new String[]{
                                    OpenableColumns.DISPLAY_NAME,
                                    OpenableColumns.SIZE
                            }, null, null, null
                    );
                    if (metadataCursor != null && metadataCursor.moveToFirst()) {
                        filename = metadataCursor.getString(0);
                        fileSize = metadataCursor.getInt(1);
                    }
                } catch (SQLiteException ex) {
                    log.e("Error get attachment info from content resolver: " + ex.getMessage());
                } finally {
                    if (metadataCursor != null) {
                        metadataCursor.close();
                    }
                }

                mimeType = cr.getType(uri);
                if (mimeType == null) {
                    mimeType = "";
                }
            }
            if (filename == null) {
                filename = uri.getLastPathSegment();
            }

            String localFile = null;

            // Only when no size was found: a file URI gets its size in KB and is refused inside
            // the app data directory, and other schemes get size 0.
            if (fileSize < 0) {
                if ("file".equalsIgnoreCase(scheme)) {
                    localFile = uri.getPath();
                    if (localFile != null) {
                        if (isInAppDataDir(new File(localFile))) {
                            log.e("Attachment refused, file is located in the application data directory: " + localFile);
                            return null;
                        }
                        // The cast binds before the division, so a 5000-byte file gives 5000 /
                        // 1024 = 4.
                        fileSize = (int) new File(localFile).length() / 1024;
                    }
                } else {
                    fileSize = 0;
                }
            }

            // localFile is only set on the file-URI path above, so a file URI whose size came from
            // the resolver still becomes a URI attachment.
            if (filename != null && localFile != null) {
                att = new Attachment(filename, localFile, fileSize);
            } else if (filename != null && uri != null) {
                att = new Attachment(filename, mimeType, uri.toString(), fileSize);
            }
            return att;
        } catch (Throwable thrown) {
            throw new RuntimeException(thrown);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator check makes
     * "/data/app" match "/data/app/x" but not "/data/app2/x".
     */
    private boolean isInAppDataDir(File file) throws IOException {
        File dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalFile();
        String filePath = file.getCanonicalFile().getPath();
        String dataPath = dataDir.getPath();
        return filePath.equals(dataPath) || filePath.startsWith(dataPath + File.separator);
    }

    /**
     * lets create an html text part
     */
    private String getHTMLText(Account acc) {
        // Builds the HTML part: body, then quote and signature in the order set by
        // signatureBelowQuote, with an HTML signature whose local images are rewritten to cid:
        // references and registered in inlineMap.
        StringBuffer sb = new StringBuffer();
        sb.append("<html><body>");

        // start with the text Message
        String messageText = mailText.getText().toString();
        if (messageText != null) {
            Util.appendTextToHTML(messageText, sb);
        }

        if (chkAppendQuote.isChecked() && signatureBelowQuote) {
            Util.appendTextToHTML(mailTextQuote.getText().toString(), sb);
        }

        // add text signature if there is no html signature
        if (acc.getHtml_signature() == null && chkAppendSignature.isChecked()) {
            Util.appendTextToHTML("\n-- \n" + mailTextSignature.getText().toString(), sb);
        }

        // add html signature if there is one
        if (acc.getHtml_signature() != null && chkAppendSignature.isChecked()) {
            // The HTML signature file is read line by line and joined with CRLF; a read error is
            // only logged and the signature is left out.
            sb.append("<br>").append("\r\n");

            // load signature
            File f = new File(acc.getHtml_signature());
            if (f.exists()) {
                BufferedReader br;
                try {
                    br = new BufferedReader(new FileReader(f));
                    StringBuffer tmpsb = new StringBuffer();
                    String line;
                    while ((line = br.readLine()) != null) {
                        tmpsb.append(line).append("\r\n");
                    }
                    String sigString = tmpsb.toString();

                    // lets check if we have img tags to replace
                    String regX = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
                    Pattern htmlTagPattern = Pattern.compile(regX, Pattern.CASE_INSENSITIVE);
                    Matcher matcher = htmlTagPattern.matcher(sigString);

                    int pos = 0;
                    int cnt = 0;

                    // Copies the text between matches and replaces each src. Local images that
                    // exist next to the signature file become "cid:name@n", with n counting
                    // matches from 1; data:, http and https sources and missing files are copied
                    // unchanged.
                    if (matcher.find()) {
                        do {
                            sb.append(sigString, pos, matcher.start(1));
                            pos = matcher.end(1);
                            cnt++;

                            String imgfile = matcher.group(1);
                            if (!imgfile.startsWith("data:") && !imgfile.startsWith("http://") && !imgfile.startsWith("https://")) {
                                File imgFile = new File(f.getParent(), imgfile);
                                if (imgFile.exists()) {
                                    // For the first match "logo.png" the key "<logo.png@1>" is
                                    // stored and the src becomes "cid:logo.png@1", so the inline
                                    // part's content id matches.
                                    inlineMap.put("<" + imgfile + "@" + cnt + ">", imgFile);
                                    sb.append("cid:").append(imgfile).append("@").append(cnt);
                                } else {
                                    sb.append(imgfile);
                                }
                            } else {
                                sb.append(imgfile);
                            }

                        } while (matcher.find());

                        // Appends the text after the last match.
                        sb.append(sigString.substring(pos));
                    } else {
                        sb.append(sigString);
                    }

                } catch (IOException e) {
                    log.e("Error appending HTML Signature: " + e.getMessage(), e.getStackTrace());
                }
            }

        }

        if (chkAppendQuote.isChecked() && !signatureBelowQuote) {
            Util.appendTextToHTML(mailTextQuote.getText().toString(), sb);
        }

        sb.append("</body></html>");

        return sb.toString();
    }

    /**
     * Importes the public PGP key ring into local store
     *
     * @param pubkr key ring to import
     * @throws PGPException thrown on any PGP errors
     * @throws IOException  thrown on any IO errors
     */
    private void importPGPPublicKeyRing(PGPPublicKeyRing pubkr) throws IOException, PGPException {
        // Adds a public key ring to the key ring file in the app's files directory and to the cert
        // database. An existing file is read, extended and rewritten; otherwise a new file holds
        // only this ring.
        File keyfile = new File(getActivity().getFilesDir(), "pubring.pgp");
        if (keyfile.exists()) {
            PGPPublicKeyRingCollection pgpKeyRings = new PGPPublicKeyRingCollection(new FileInputStream(keyfile),
                    new BcKeyFingerprintCalculator());
            try {
                // Bouncy Castle raises IllegalArgumentException when the ring is already in the
                // collection; that case is only logged, and neither the database nor the file is
                // changed.
                PGPPublicKeyRingCollection coll = PGPPublicKeyRingCollection.addPublicKeyRing(pgpKeyRings, pubkr);
                certDb.storePGPKeyRing(pubkr);
                coll.encode(getActivity().openFileOutput("pubring.pgp", Context.MODE_PRIVATE));
                log.d("imported public keyring");
            } catch (IllegalArgumentException e) {
                log.d("public keyring already in store");
            }
        } else {
            PGPPublicKeyRingCollection pgpKeyRings = new PGPPublicKeyRingCollection(pubkr.getEncoded(),
                    new BcKeyFingerprintCalculator());
            certDb.storePGPKeyRing(pubkr);
            pgpKeyRings.encode(getActivity().openFileOutput("pubring.pgp", Context.MODE_PRIVATE));
            log.d("imported public keyring");
        }
    }

    /**
     * Imports a valid certificate into the "private.bks" keystore and the cert database under its
     * serial number; nothing is done when that keystore is not listed or the certificate is null
     * or not valid.
     */
    private void importCert(FullX509Certificate x509) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        String ksFilename = R2Mail2.keyStores.contains("private.bks") ? "private.bks" : null;
        if (x509 != null && x509.isValid() && ksFilename != null) {
            BigInteger serNo = x509.getSerialNumber();
            String alias = serNo.toString();
            KeyStore ks;
            ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
            String kpass = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("keyStoreIntegrityPass", null);
            ks.load(new FileInputStream(getActivity().getFileStreamPath(ksFilename)), kpass.toCharArray());
            int i = 1;
            // Checks both alias and "key" + alias. An identical certificate stops the import;
            // otherwise a suffix is appended to the alias, so "12345" becomes "12345_1", then
            // "12345_1_2".
            while (ks.containsAlias(alias) || ks.containsAlias("key" + alias)) {
                X509Certificate xc = (X509Certificate) ks.getCertificate(alias);
                if (xc == null) {
                    xc = (X509Certificate) ks.getCertificate("key" + alias);
                }
                if (xc != null && xc.equals(x509)) {
                    log.i("R2Mail2", "Certificate already in Store");
                    return;
                }
                alias = alias + "_" + (i++);
            }

            String wpass = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("keyStoreIntegrityPass", null);

            // The database entry is written before the keystore entry and file.
            certDb.storeCertificate(x509, null, ksFilename, "BKS", alias);
            ks.setCertificateEntry(alias, x509);
            ks.store(new FileOutputStream(getActivity().getFileStreamPath(ksFilename)), wpass.toCharArray());
        }
    }

    /**
     * List and UI update callbacks have no effect in the composer.
     */
    @Override
    public void onUpdateMessageList(String accountName, String folderName) {
    }

    @Override
    public void onUpdateUI(int type) {
    }

    /**
     * Searches the key servers for every address without a key and imports the results. On success
     * for all addresses, it posts prepareMessageTask so the send or save continues; otherwise the
     * addresses without results are reported.
     */
    private class SearchAndImportTask extends AsyncTask<Void, Void, ArrayList<String>> {
        ArrayList<String> emails = new ArrayList<String>();

        private Context context;

        public SearchAndImportTask(Context _context, ArrayList<String> _emails) {
            context = _context;
            emails = _emails;
            // The addresses are marked as searched when the task is created, so onSaveSend does
            // not search them again even if this search fails.
            searchedAddresses.addAll(emails);
        }

        @Override
        protected void onPreExecute() {
            // Tells prepareMessageTask to leave the progress dialog open while the search runs.
            searchInProgress = true;
            handler.showProgressDialog(getString(R.string.searching));
        }

        @Override
        protected ArrayList<String> doInBackground(Void... dummy) {
            ArrayList<String> notFound = new ArrayList<String>();
            ArrayList<KeyServer.KeySearchResult> res = new ArrayList<KeyServer.KeySearchResult>();
            ArrayList<KeyServer> servers = KeyServer.getAllKeyServers(context, true);

            for (String recipient : emails) {
                res.clear();

                if (handler != null)
                    handler.setProgressDialogText(saveGetString(R.string.searching) + " " + recipient);

                // Servers are tried in order, and the first non-empty result ends the search for
                // that address. A failing server is reported and the next one is tried.
                for (KeyServer server : servers) {
                    // search for key
                    try {
                        ArrayList<KeyServer.KeySearchResult> tmp = server.search(recipient, 0, true);

                        if (!tmp.isEmpty()) {
                            res.addAll(tmp);
                            break;
                        }
                    } catch (LDAPException e) {
                        if (handler != null)
                            handler.showError(saveGetString(R.string.keyserver_error_search, e.getMessage()));
                    } catch (HttpException e) {
                        if (handler != null)
                            handler.showError(saveGetString(R.string.keyserver_error_search, e.getMessage()));
                    } catch (IOException e) {
                        if (handler != null)
                            handler.showError(saveGetString(R.string.keyserver_error_search, e.getMessage()));
                    } catch (GeneralSecurityException e) {
                        if (handler != null)
                            handler.showError(saveGetString(R.string.keyserver_error_search, e.getMessage()));
                    }
                }
                if (res.isEmpty()) {
                    notFound.add(recipient);
                } else {
                    for (KeyServer.KeySearchResult k : res) {
                        handler.setProgressDialogText(saveGetString(R.string.imporing) + " " + recipient);
                        // Results of type "PGP" are imported as key rings, all others as
                        // certificates; a failed import is only logged, so the address still
                        // counts as found.
                        if ("PGP".equals(k.getType())) {
                            PGPPublicKeyRing pubkr = k.getPGPPubKey();
                            try {
                                importPGPPublicKeyRing(pubkr);
                            } catch (Exception e1) {
                                log.e("Error auto import pgp key: " + e1.getMessage(), e1.getStackTrace());
                            }
                        } else {
                            FullX509Certificate cert = k.getCert();
                            try {
                                importCert(cert);
                            } catch (Exception e1) {
                                log.e("Error auto import certificate: " + e1.getMessage(), e1.getStackTrace());
                            }
                        }
                    }
                }
            }
            return notFound;
        }

        /**
         * A repeated preparation finds the imported keys; it is not posted when the user cancelled
         * in the meantime.
         */
        @Override
        protected void onPostExecute(ArrayList<String> notFound) {
            handler.hideProgressDialog();
            if (notFound.isEmpty()) {
                if (!userAbort)
                    bgHandler.post(prepareMessageTask);
            } else {
                if (isAdded()) {
                    handler.showError(saveGetString(R.string.messagecomposer_error_no_key_for_enc, notFound));
                }
            }
            searchInProgress = false;
        }
    }

    /**
     * Replaces an image attachment with a recompressed copy in a temp file that keeps the original
     * file name; on failure the original stays and an error is shown if the fragment is still
     * attached.
     */
    private class CompressImageTask extends AsyncTask<Void, Void, Attachment> {
        private Attachment attachment = null;

        public CompressImageTask(Attachment att) {
            attachment = att;
        }

        @Override
        protected void onPreExecute() {
            if (attachment != null) {
                // Marks the attachment with state 1 and refreshes its row while it is being
                // compressed.
                attachment.setState(1);
                attachmentAdapter.update(attachment);
            }
        }

        @Override
        protected Attachment doInBackground(Void... dummy) {
            File compresedFile = null;
            Attachment compresedAttachment = null;

            if (attachment != null) {
                InputStream is = null;
                boolean success = false;
                if (attachment.getUri() != null) {
                    ContentResolver cres = getActivity().getContentResolver();
                    try {
                        is = cres.openInputStream(Uri.parse(attachment.getUri()));
                    } catch (FileNotFoundException e2) {
                        log.e("Error getting inputstream for attachment " + attachment.getUri(),
                                e2.getStackTrace());
                    }

                } else if (attachment.getFilepath() != null) {
                    try {
                        is = new FileInputStream(attachment.getFilepath());
                    } catch (FileNotFoundException e2) {
                        log.e("Error getting inputstream for attachment " + attachment.getFilepath(),
                                e2.getStackTrace());
                    }
                }

                if (is != null) {
                    // start compressing
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    if (bm != null) {
                        try {
                            compresedFile = Util.getTempFile(context, attachment.getFilename());

                            OutputStream os = new FileOutputStream(compresedFile);

                            // PNG stays PNG, whose encoder ignores the quality value, and all
                            // other images are written as JPEG with quality 70.
                            if (attachment.isMimeType("image/png")) {
                                bm.compress(Bitmap.CompressFormat.PNG, 70, os);
                            } else {
                                bm.compress(Bitmap.CompressFormat.JPEG, 70, os);
                            }
                            success = true;
                        } catch (FileNotFoundException e1) {
                            log.e("Error compressing attachment - could not access tempfile.", e1.getStackTrace());
                            compresedFile = null;
                        }
                    }
                }

                if (success && compresedFile != null) {
                    compresedAttachment = new Attachment(compresedFile);
                    compresedAttachment.setFilename(attachment.getFilename());
                }
            }

            return compresedAttachment;
        }

        /**
         * The original entry is removed only after a compressed copy exists.
         */
        @Override
        protected void onPostExecute(Attachment compresedAttachment) {
            if (compresedAttachment != null) {
                if (attachment != null) {
                    attachmentAdapter.remove(attachment);
                }
                attachmentAdapter.add(compresedAttachment);
            } else if (isAdded()) {
                if (attachment != null) {
                    handler.showError(context.getString(R.string.messagecomposer_error_compressing_image, attachment.getFilename()));
                } else {
                    handler.showError(context.getString(R.string.messagecomposer_error_compressing_image));
                }
            }
        }
    }

    /**
     * Handler created on the main thread in onActivityCreated, so the worker can ask for dialogs
     * through it. The show methods send messages and handleMessage builds the dialogs only while
     * the fragment is attached and not being removed.
     */
    public class MessageComposerHandler extends Handler {
        private static final int MSG_SEARCH_EMAIL = 1;
        private static final int MSG_AUTO_SEARCH_EMAIL = 2;
        private static final int MSG_EMPTY_SUBJECT_WARN = 3;
        private static final int MSG_SEC_RULE_APPLIED = 4;

        @Override
        public void handleMessage(android.os.Message msg) {
            if (getActivity() != null && isAdded() && !isRemoving()) {
                switch (msg.what) {
                    case MSG_SEARCH_EMAIL: {
                        final String email = (String) msg.obj;
                        new CustomDialog(getActivity(),
                                getString(R.string.messagecomposer_error_no_key_for_enc_search, email),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        KeyServerView.searchKeyServer(getActivity(), email);
                                    }
                                }, getString(R.string.search), null, getString(R.string.cancel));
                        break;
                    }
                    // The confirming button starts SearchAndImportTask for all listed addresses.
                    case MSG_AUTO_SEARCH_EMAIL: {
                        final ArrayList<String> emails = (ArrayList<String>) msg.obj;
                        new CustomDialog(getActivity(),
                                getString(R.string.messagecomposer_error_no_key_for_enc_search, emails),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new SearchAndImportTask(getActivity(), emails).execute();
                                    }
                                }, getString(R.string.search), null, getString(R.string.cancel));
                        break;
                    }
                    // Confirming turns the empty-subject warning off and calls onSend again, which
                    // then passes the subject check.
                    case MSG_EMPTY_SUBJECT_WARN:
                        new CustomDialog(getActivity(),
                                getString(R.string.messagecomposer_error_empty_subject),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        emptySubjectWarning = false;
                                        onSend();
                                    }
                                }, getString(R.string.message_composer_send_without_subject), null, getString(R.string.cancel));
                        break;
                    // Shows the rule id and the resulting sign, encrypt and standard choice; for
                    // encryption position 2 the PGP mode is appended. Confirming calls onSend
                    // again.
                    case MSG_SEC_RULE_APPLIED:
                        Integer secRuleVal = msg.arg1;
                        String sign;
                        String enc;

                        sign = chkSign.isChecked() ? getString(R.string.yes) : getString(R.string.no);
                        enc = chkEnc.isChecked() ? getString(R.string.yes) : getString(R.string.no);
                        String standard;
                        if (!chkSign.isChecked() && !chkEnc.isChecked()) {
                            standard = getString(R.string.none);
                        } else {
                            standard = (String) spnEncStandard.getSelectedItem();
                            //show pgp mode
                            if (spnEncStandard.getSelectedItemPosition() == 2) {
                                standard = standard + " (" + spnPGPStandard.getSelectedItem() + ")";
                            }
                        }


                        new CustomDialog(getActivity(),
                                getString(R.string.messagecomposer_error_security_rule_applied, secRuleVal, sign, enc, standard),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onSend();
                                    }
                                }, getString(R.string.send_mail), null, getString(R.string.cancel));
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        }

        /**
         * Each show method wraps its data in a message with the matching code, so it can be called
         * from the worker thread.
         */
        public void showEmailSearchDialog(String email) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_SEARCH_EMAIL;
            msg.obj = email;
            sendMessage(msg);
        }

        public void showAutoEmailSearchDialog(ArrayList<String> emails) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_AUTO_SEARCH_EMAIL;
            msg.obj = emails;
            sendMessage(msg);
        }

        public void showEmptySubjectDialog() {
            sendEmptyMessage(MSG_EMPTY_SUBJECT_WARN);
        }

        public void showDialogSecRuleApplied(int pos) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_SEC_RULE_APPLIED;
            msg.arg1 = pos;
            sendMessage(msg);
        }

    }
}
