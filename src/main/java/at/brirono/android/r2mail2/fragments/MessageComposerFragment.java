package at.brirono.android.r2mail2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.ui.AttachmentAdapter;
import at.brirono.android.r2mail2.ui.EmailAddressAdapter;
import at.brirono.android.r2mail2.ui.RecipientAutoCompleteView;
import at.brirono.javamailext.IDSaveMimeMessage;
import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import javax.mail.internet.InternetAddress;
import org.bouncycastle.openpgp.PGPPublicKey;

/**
 * Compose screen for one outgoing message; the same fragment also handles drafts, replies and
 * S/MIME or PGP signing and encryption, as its fields show.
 */
public class MessageComposerFragment extends BasicFragment implements View.OnClickListener, Constants {

    private final String TAG = MessageComposerFragment.class.getName();
    /**
     * Intent extra keys are fully qualified with the package name so they cannot clash with extras
     * set by other apps that share the intent.
     */
    public static final String EXTRA_TO = "at.brirono.android.r2mail2.intent.to";
    public static final String EXTRA_CC = "at.brirono.android.r2mail2.intent.cc";
    public static final String EXTRA_SUBJECT = "at.brirono.android.r2mail2.intent.subject";
    public static final String EXTRA_MAILQUOTE_TEXT = "at.brirono.android.r2mail2.intent.quote";
    public static final String EXTRA_PROCESS_CODE = "at.brirono.android.r2mail2.intent.processcode";
    public static final String EXTRA_PROCESSED_ID = "at.brirono.android.r2mail2.intent.processedid";
    public static final String EXTRA_MAIL_TEXT = "at.brirono.android.r2mail2.intent.mailtext";
    /**
     * The literal value reads "replay_msg_id" and not "reply"; callers that build the intent must
     * use this constant, not a retyped string.
     */
    public static final String EXTRA_REPLY_MSG_ID = "at.brirono.android.r2mail2.intent.replay_msg_id";
    public static final String EXTRA_ATTACHMENTS = "at.brirono.android.r2mail2.intent.attachments";
    public static final String EXTRA_SMIME = "at.brirono.android.r2mail2.intent.smime";
    public static final String EXTRA_ACCOUNT_ID = "at.brirono.android.r2mail2.intent.accountid";
    public static final String EXTRA_ACCOUNT_ALIAS_EMAIL = "at.brirono.android.r2mail2.intent.alias_email";
    public static final String EXTRA_DRAFT_DB_ID = "at.brirono.android.r2mail2.intent.draftid";
    /**
     * These keys are assigned per instance rather than declared static, so every instance must set
     * all of them before any saved state is read or written.
     */
    private final String BUNDLE_FROM;
    private final String BUNDLE_TO;
    private final String BUNDLE_CC;
    private final String BUNDLE_BCC;
    private final String BUNDLE_ACCOUNT_POS;
    private final String BUNDLE_SIGNATURE;
    private final String BUNDLE_ENC_STD_POS;
    private final String BUNDLE_PGP_STD_POS;
    private final String BUNDLE_ATTACHMENTS_FILE;
    private final String BUNDLE_ATTACHMENTS_URI;
    private int draftDBid;
    private boolean exitAfterSave;
    private boolean userAbort;
    private boolean emptySubjectWarning;
    private boolean signatureBelowQuote;
    private boolean signatureInDraft;
    private boolean showAdd;
    private boolean showCc;
    private boolean showCrypto;
    private boolean rcptOnlyEmail;
    private boolean useSKIinSMIME;
    private boolean strictCertChecking;
    private int signerID;
    private int pgpSignerID;
    private String signPassword;
    private String pgpSignPassword;
    private String inreplaymsgid;
    private String references;
    private String smimevspgp;
    /**
     * S/MIME certificates are paired with encSMIMEAddresses and PGP keys with encPGPAddresses;
     * when one list in a pair changes, its partner should change with it.
     */
    private ArrayList<X509Certificate> encSMIMECerts;
    private ArrayList<PGPPublicKey> encPGPKeys;
    private ArrayList<InternetAddress> encSMIMEAddresses;
    private ArrayList<InternetAddress> encPGPAddresses;
    private ArrayList<String> searchedAddresses;
    /**
     * Maps a name to a local file that is to be embedded inline in the message body.
     */
    private HashMap<String, File> inlineMap;
    private int processedID;
    private int processCode;
    private Context context;
    private String imageCompressStrategie;
    private boolean sendMail;
    private boolean waitforPgpMime;
    private boolean skipMimeSignature;
    private boolean skipPGPSignature;
    private boolean secRuleApplied;
    private boolean searchInProgress;

    /**
     * Work posted to bgHandler runs on bgThread, off the UI thread; views must only be touched
     * from the UI thread.
     */
    private Handler bgHandler;
    private HandlerThread bgThread;

    private CheckBox chkSign;
    private CheckBox chkEnc;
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
     * Two message objects are kept, one for the S/MIME path and one for the PGP path.
     */
    private IDSaveMimeMessage mimeMessage;
    private IDSaveMimeMessage pgpMessage;

    private LinearLayout attachmentLayout;
    private AttachmentAdapter attachmentAdapter;
    private MessageComposerHandler customHandler;

    private Intent callIntent;
    /**
     * The task fields cover the steps from preparing a message through generating, signing and
     * saving it to sending it.
     */
    private Runnable prepareMessageTask;
    private Runnable generateMessageTask;
    private Runnable signMessageTask;
    private Runnable saveMessageTask;
    private Runnable sendMessageTask;

    /**
     * Shared by progress dialogs so that cancelling any of them goes through one listener.
     */
    private DialogInterface.OnCancelListener dlgCancelListener;
    private EmailAddressAdapter rcptToAdapter;
    private Spinner spnEncStandard;
    private Spinner spnPGPStandard;
    private ArrayAdapter<String> pgpStandardAdapter;
    private ArrayAdapter<String> encStandardAdapter;
}
