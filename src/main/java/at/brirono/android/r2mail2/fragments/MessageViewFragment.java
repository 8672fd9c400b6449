/*
 * Shows one mail message and the actions a user can take on it. onStart builds a LocalMessage from
 * the fragment arguments and loadMessage fills the header and starts loading. When onUpdateUI gets
 * an event, setContent draws the body, security icons and attachment list. Reply, reply-all,
 * forward and draft editing build MessageComposer intents from the fields setHeader and
 * setMemoryHoleHeader keep (displaySubject and the others) and from the plain text, and may import
 * S/MIME certificates. Save, delete and move run as AsyncTasks that report through the shared
 * handler. The lifecycle order matters: onCreateView binds views, onActivityCreated reads
 * preferences and creates context and attachmentAdapter, and only then can onStart load.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Attachment;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.KeyServer;
import at.brirono.android.r2mail2.LocalMessage;
import at.brirono.android.r2mail2.OEMUtil;
import at.brirono.android.r2mail2.OEMVariables;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.activity.FolderDialog;
import at.brirono.android.r2mail2.activity.KeyServerView;
import at.brirono.android.r2mail2.activity.MessageComposer;
import at.brirono.android.r2mail2.activity.NoteView;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.crypto.MemoryHoleHeaders;
import at.brirono.android.r2mail2.crypto.ValidationResult;
import at.brirono.android.r2mail2.service.AttachmentDownloadService;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.tasks.CertificateValidatorTask;
import at.brirono.android.r2mail2.tasks.ImportCertTask;
import at.brirono.android.r2mail2.tasks.SaveImageTask;
import at.brirono.android.r2mail2.ui.AttachmentAdapter;
import at.brirono.android.r2mail2.ui.MessageScrollView;
import at.brirono.android.r2mail2.ui.RecipientTextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class MessageViewFragment extends BasicFragment implements Constants, View.OnClickListener, View.OnLongClickListener, RecipientTextView.OnRcptClickListener, CertificateValidatorTask.CertificateValidationCallback, SignatureInfoFragment.SignatureInfoListener, EncryptionInfoFragment.EncryptionInfoListener {

    /**
     * Callback for the host, called by DeleteMessageTask.onPostExecute only when the delete
     * returned 1.
     */
    public interface OnMessageDeleteListener {
        public void onMessageDeleteClick();
    }

    /**
     * Callback for the host, which gets the direction (true for next) and the current message's
     * account id and database id and must pick and show the neighbouring message itself.
     */
    public interface OnNextPreviousClickListener {
        public void onNextPreviousClick(boolean next, String accountid, int dbId);
    }

    /**
     * Argument keys read in onStart, where a URI wins over a database id, and a database id wins
     * over the local uid, folder and account id triple, which is used only if all three are
     * present.
     */
    public static final String EXTRA_DATABASEID = "extra_msg_dbid";
    public static final String EXTRA_ACCOUNT_ID = "extra_account_id";
    public static final String EXTRA_LOCAL_UID = "extra_local_uid";
    public static final String EXTRA_FOLDER = "extra_folder";
    public static final String EXTRA_URI = "extra_uri";
    /**
     * Set from getActivity() in onActivityCreated, so it is null during onCreateView; the
     * listeners and onStart run later and use it.
     */
    private Context context;

    /**
     * The message shown now. It stays null until onStart builds it, and displayMsg resets it to
     * force a fresh load, so most entry points check it for null before use.
     */
    private LocalMessage localMsg;
    private OnMessageDeleteListener onMessageDeleteListener;
    private OnNextPreviousClickListener onNextPreviousClickListener;

    private Button btnDownloadFullMsg;
    private Button btnShowRemoteContent;
    private ToggleButton btnExpandHeaders;
    private ToggleButton btnStar;
    private View btnNext;
    private View btnPrev;
    private ImageView imgSigned;
    private ImageView imgEncrypted;
    private View btnShowAttachments;
    private View btnShowText;
    private AttachmentAdapter attachmentAdapter;
    private MessageScrollView scrollAll;
    private ScrollView scrollHeader;

    private TextView tvSubject;

    private TextView tvTo;
    private RecipientTextView tvToText;

    private TextView tvCc;
    private RecipientTextView tvCcText;

    private TextView tvDate;
    private TextView tvDateText;

    private TextView tvSize;
    private TextView tvSizeText;

    private TextView tvFolder;
    private TextView tvFolderText;

    private RecipientTextView tvFrom;

    private TextView tvSecurity;
    private TextView tvSecurityText;

    private LinearLayout contentLayout;
    private LinearLayout webcontentLayout;
    private LinearLayout attachmentList;
    private LinearLayout headerLayout;
    /**
     * The recipient popup while it is open, and null otherwise; onRcptClick uses it as a toggle
     * and its dismiss listener clears it.
     */
    private PopupMenu pw;
    private View lineAboveSecurityLayout;

    /**
     * Text of the recipient view last clicked in onRcptClick, read later by
     * onContactItemClickListener when a popup item is picked.
     */
    private String contact;
    /**
     * Password from the last decrypt call, handed to Attachment.openAttachment so attachments of
     * the decrypted message can be opened.
     */
    private String decryptionPassword;

    /**
     * Whether the full header (To, Cc, date, size, security, folder) is shown; the expand button
     * and a tap on the header flip it, then changeHeaderView applies it.
     */
    private boolean isExpandHeaders;

    /**
     * onActivityCreated overwrites the preference-backed defaults below. The "show remote content"
     * button also sets downloadRemoteContent to true, and setContent or the full-download button
     * set viewInlineImages to true.
     */
    private boolean downloadRemoteContent = false;
    private boolean viewInlineImages = false;
    private boolean confirmDelete = true;
    private boolean autoEditDrafts = false;
    private boolean shortQuoteInfo = false;
    private boolean prevNextNav = false;
    /**
     * True only until the first setContent pass has drawn, so the offer to edit a draft appears
     * once and not on every redraw.
     */
    private boolean firstLoad = true;
    /**
     * Inverse of the prefKeyViewHTML preference; changeView flips it, and getView and the overflow
     * menu pruning read it.
     */
    private boolean preferTextView = false;
    private boolean replyEncrypted = true;
    private boolean mImportCertsOnReply = true;
    private boolean mIgnorePGPIntegrity = false;

    /**
     * Given to the cancellable progress dialogs of SaveMessageTask and MoveMessageTaks; cancelling
     * stops the message's running tasks and leaves the activity unless it is the root.
     */
    private DialogInterface.OnCancelListener dlgCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface arg0) {
            localMsg.abortTasks();
            handler.exitActivityIfNotRoot();
        }
    };

    /**
     * Result of the asynchronous signer certificate check. While it is null, setContent starts a
     * validation; displayMsg clears it so the next message is validated again.
     */
    private ValidationResult.CertificateValidationResult certificateValidationResult = null;

    /**
     * Header values used for reply, forward, quoting and save. setHeader sets them from the stored
     * message and setMemoryHoleHeader may replace them with protected headers after decryption.
     */
    private String displaySubject = null;
    private String displayTo = null;
    private String displayCc = null;
    private String displayFrom = null;

    /**
     * Creates a fragment that loads the message by its database id on start.
     */
    public static MessageViewFragment newInstance(int msgDatabaseId) {
        MessageViewFragment mvf = new MessageViewFragment();
        Bundle b = new Bundle();
        b.putInt(EXTRA_DATABASEID, msgDatabaseId);
        mvf.setArguments(b);
        return mvf;
    }

    /**
     * Creates a fragment that loads the message by local uid, folder and account id; onStart needs
     * all three.
     */
    public static MessageViewFragment newInstance(String localUid, String folder, String accountId) {
        MessageViewFragment mvf = new MessageViewFragment();
        Bundle b = new Bundle();
        b.putString(EXTRA_LOCAL_UID, localUid);
        b.putString(EXTRA_FOLDER, folder);
        b.putString(EXTRA_ACCOUNT_ID, accountId);
        mvf.setArguments(b);
        return mvf;
    }

    /**
     * Creates a fragment that parses a message from a content or file URI. The URI is stored as a
     * string and parsed again in onStart.
     */
    public static MessageViewFragment newInstance(Uri uri) {
        MessageViewFragment mvf = new MessageViewFragment();
        Bundle b = new Bundle();
        b.putString(EXTRA_URI, uri.toString());
        mvf.setArguments(b);
        return mvf;
    }

    /**
     * Inflates the layout, keeps references to every view and wires the listeners. No message
     * exists yet, so each listener that touches localMsg checks it for null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.message_view_fragment, container, false);

        webcontentLayout = (LinearLayout) view.findViewById(R.id.msgViewWebContentLayout);
        tvSubject = (TextView) view.findViewById(R.id.msgViewTVsubjectText);
        tvFrom = (RecipientTextView) view.findViewById(R.id.msgViewTVfromText);

        tvTo = (TextView) view.findViewById(R.id.msgViewTVto);
        tvCc = (TextView) view.findViewById(R.id.msgViewTVcc);
        tvDate = (TextView) view.findViewById(R.id.msgViewTVdate);
        tvSize = (TextView) view.findViewById(R.id.msgViewTVsize);

        tvToText = (RecipientTextView) view.findViewById(R.id.msgViewTVtoText);
        tvCcText = (RecipientTextView) view.findViewById(R.id.msgViewTVccText);
        tvDateText = (TextView) view.findViewById(R.id.msgViewTVdateText);
        tvSizeText = (TextView) view.findViewById(R.id.msgViewTVsizeText);

        tvSecurity = (TextView) view.findViewById(R.id.msgViewTVSecurity);
        tvSecurityText = (TextView) view.findViewById(R.id.msgViewTVSecurityText);

        tvFolder = (TextView) view.findViewById(R.id.msgViewTVFolder);
        tvFolderText = (TextView) view.findViewById(R.id.msgViewTVFolderText);

        scrollHeader = (ScrollView) view.findViewById(R.id.msgViewHeaderScroll);
        scrollAll = (MessageScrollView) view.findViewById(R.id.msgViewMessageScrollView);

        lineAboveSecurityLayout = view.findViewById(R.id.msgViewLineAboveSecurityLayout);

        headerLayout = (LinearLayout) view.findViewById(R.id.msgViewHeaderLayout);

        tvFrom.setOnRcptClickListener(this);
        tvToText.setOnRcptClickListener(this);
        tvCcText.setOnRcptClickListener(this);

        btnDownloadFullMsg = (Button) view.findViewById(R.id.msgViewBtnDownloadFullMsg);
        // viewInlineImages is set before the download starts so that the redraw after the download
        // includes the inline images.
        btnDownloadFullMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewInlineImages = true;
                if (localMsg != null)
                    localMsg.downloadFullMessage();
            }
        });
        btnShowRemoteContent = (Button) view.findViewById(R.id.msgViewBtnShowRemoteContent);
        // setContent only redraws when contentChanged is true, so the flag is raised before the
        // call; otherwise remote content would not appear until the next load.
        btnShowRemoteContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadRemoteContent = true;
                btnShowRemoteContent.setVisibility(View.GONE);
                if (localMsg != null)
                    localMsg.contentChanged = true;
                setContent();
            }
        });
        btnShowAttachments = view.findViewById(R.id.msgViewBtnShowAttachments);
        btnShowAttachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachments(true);
            }
        });
        btnShowText = view.findViewById(R.id.msgViewBtnShowText);
        btnShowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachments(false);
            }
        });

        btnExpandHeaders = (ToggleButton) view.findViewById(R.id.msgViewBtnExpandHeader);
        // A click on the ToggleButton already changes its own checked state, so only the field and
        // the views need updating here.
        btnExpandHeaders.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                isExpandHeaders = !isExpandHeaders;
                changeHeaderView();
            }
        });
        // A tap on the header area flips the same state, and because the ToggleButton was not
        // clicked its checked state must be set by hand to stay in step.
        headerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                isExpandHeaders = !isExpandHeaders;
                changeHeaderView();
                btnExpandHeaders.setChecked(isExpandHeaders);
            }
        });

        btnStar = (ToggleButton) view.findViewById(R.id.msgViewBtnStar);
        // The guard against localMsg.flagged stops a second database write when setContent calls
        // setChecked with the stored flag. A user toggle writes the flag to the database,
        // refreshes the list and, with background sync on, pushes flags to the server.
        btnStar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (localMsg != null && localMsg.flagged != checked) {
                    msgDb.changeMessageFlagged(localMsg.getDatabaseId(), checked);
                    localMsg.flagged = checked;
                    handler.updateMessageList(localMsg.getAccountid(), localMsg.getFolder());
                    // Flags are pushed to the server only with background sync enabled and never
                    // for POP accounts.
                    if (R2Mail2.BG_SYNC && !"POP".equals(localMsg.getAccount().getAccountType()))
                        MailService.actionUpdateFlags(getActivity(), localMsg.getAccountid());
                }
            }
        });

        // Navigation and action buttons share this fragment's onClick and onLongClick, which
        // dispatch on the view id.
        btnPrev = view.findViewById(R.id.msgViewBtnPrev);
        btnPrev.setOnClickListener(this);
        btnPrev.setOnLongClickListener(this);

        btnNext = view.findViewById(R.id.msgViewBtnNext);
        btnNext.setOnClickListener(this);
        btnNext.setOnLongClickListener(this);

        View btnReply = view.findViewById(R.id.msgViewBtnReply);
        btnReply.setOnClickListener(this);
        btnReply.setOnLongClickListener(this);

        View btnReplyAll = view.findViewById(R.id.msgViewBtnReplyAll);
        btnReplyAll.setOnClickListener(this);
        btnReplyAll.setOnLongClickListener(this);

        View btnForward = view.findViewById(R.id.msgViewBtnForward);
        btnForward.setOnClickListener(this);
        btnForward.setOnLongClickListener(this);

        View btnDelete = view.findViewById(R.id.msgViewBtnDelete);
        btnDelete.setOnClickListener(this);
        btnDelete.setOnLongClickListener(this);

        View btnMore = view.findViewById(R.id.msgViewBtnOverflow);
        btnMore.setOnClickListener(this);
        btnMore.setOnLongClickListener(this);

        imgSigned = (ImageView) view.findViewById(R.id.msgViewBtnSigned);
        imgEncrypted = (ImageView) view.findViewById(R.id.msgViewBtnEncrypted);

        attachmentList = (LinearLayout) view.findViewById(R.id.msgViewAttachmentList);

        return view;
    }

    /**
     * Takes a temporary lock on the app that onDestroy releases, and reads the user preferences
     * that later drawing and replies depend on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app.getTempLock();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        confirmDelete = sharedPrefs.getBoolean("prefKeyConfirmDeletionOfMessages", true);
        autoEditDrafts = sharedPrefs.getBoolean("prefKeyConfirmEditDraft", false);
        downloadRemoteContent = sharedPrefs.getBoolean("prefKeyShowRemoteContent", false);
        shortQuoteInfo = sharedPrefs.getBoolean("prefKeyShortQuoteInfo", false);
        prevNextNav = sharedPrefs.getBoolean("prefKeyPrevNextNav", false);
        // The stored preference says whether HTML is shown, so it is negated to give
        // preferTextView; with the default true, HTML is preferred.
        preferTextView = !sharedPrefs.getBoolean("prefKeyViewHTML", true);
        replyEncrypted = sharedPrefs.getBoolean("prefKeyReplyEncryptedOnEncryptedMails", true);
        mImportCertsOnReply = sharedPrefs.getBoolean("prefKeyImportOnReply", true);
        mIgnorePGPIntegrity = sharedPrefs.getBoolean("prefKeyIgnorePGPIntegrity", false);
        // Without the prefKeyPrevNextNav preference the previous and next buttons are hidden
        // completely.
        if (!prevNextNav) {
            btnPrev.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
        }
        context = getActivity();

        // Clicks on attachments fall into three cases. A file already on disk or an in-memory MIME
        // part opens the open/save dialog. An attachment not yet downloaded either fails on
        // duplicate file names, is cancelled if it is already queued but not yet stored, or is
        // added to the shared download set and handed to AttachmentDownloadService.
        attachmentAdapter = new AttachmentAdapter(context, false, attachmentList, new AttachmentAdapter.OnAttachmentClickListener() {
            @Override
            public void onAttachmentClick(Attachment att, View v) {
                // open attachment
                if (att.getFilepath() != null) {
                    openSaveAttachment(att);
                } else if (att.getMsgPart() != null) {
                    openSaveAttachment(att);
                } else {
                    // check if there is a duplicate filename in the list
                    if (attachmentAdapter.hasDuplicateNames()) {
                        // show a dialog if there are duplicate filenames in the list
                        handler.showError(saveGetString(R.string.messageview_duplicate_att_name));
                    } else if (R2Mail2.downloadingAttachments.contains(att.getDatabaseID())) {
                        // If the attachment is already stored, a second click while it is still
                        // listed does nothing. Casting the id to Integer in the removal makes the
                        // list use remove(Object) and not remove(int index).
                        if (!msgDb.isAttachmentDownloaded(att.getDatabaseID())) {
                            // stop downloading attachment if is already in download list and clicked again
                            R2Mail2.downloadingAttachments.remove((Integer) att.getDatabaseID());
                            attachmentAdapter.updateView(att, v);
                        }
                    } else {
                        // start downloading attachment
                        R2Mail2.downloadingAttachments.add(att.getDatabaseID());
                        // The id is added to the shared set before the service starts, so the
                        // adapter's updateView can show it as downloading right away.
                        AttachmentDownloadService.downloadAttachment(context, att.getDatabaseID(), localMsg.getDatabaseId(), att.getDecodedFilename());
                        attachmentAdapter.updateView(att, v);
                    }
                }
            }
        });

    }

    /**
     * Display a message using the MessageViewFragment
     */
    public void displayMsg(int dbId) {
        // Replaces the arguments in place with just the new database id, clears the old message
        // and its certificate result, and calls onStart, which sees the null message and loads the
        // new one.
        Bundle b = new Bundle();
        b.putInt(EXTRA_DATABASEID, dbId);
        if (getArguments() != null) {
            getArguments().clear();
            getArguments().putAll(b);
        } else {
            this.setArguments(b);
        }
        localMsg = null;
        certificateValidationResult = null;
        onStart();
    }

    /**
     * Builds the message only when none is held. With a URI, a load failure is logged and localMsg
     * stays null, so loadMessage does nothing. When a message is already held, it is reloaded only
     * if its reloadonopen flag asks for it, and the flag is cleared first.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (localMsg == null) {
            String localUid = null;
            String folder = null;
            String accountId = null;
            int extraDatabaseId = -1;
            String extraUri = null;
            if (getArguments() != null) {
                localUid = getArguments().getString(EXTRA_LOCAL_UID);
                folder = getArguments().getString(EXTRA_FOLDER);
                accountId = getArguments().getString(EXTRA_ACCOUNT_ID);
                // -1 stands for a missing database id, both as the default here and in the check
                // below.
                extraDatabaseId = getArguments().getInt(EXTRA_DATABASEID, -1);
                extraUri = getArguments().getString(EXTRA_URI);
            }
            if (extraUri != null) {
                try {
                    localMsg = new LocalMessage(Uri.parse(extraUri), context, handler);
                } catch (FileNotFoundException e) {
                    log.e("Error loading message from uri " + extraUri + ": " + e.getMessage(), e.getStackTrace());
                } catch (MessagingException e) {
                    log.e("Error loading message from uri " + extraUri + ": " + e.getMessage(), e.getStackTrace());
                }
            } else if (extraDatabaseId != -1) {
                localMsg = new LocalMessage(extraDatabaseId, context, handler);
            } else if ((localUid != null) && (folder != null) && (accountId != null)) {
                localMsg = new LocalMessage(accountId, folder, localUid, context, handler);
            }
            loadMessage();
        } else {
            // reload if the message asks for it
            if (localMsg.reloadonopen) {
                localMsg.reloadonopen = false;
                loadMessage();
            }
        }
    }

    /**
     * Listens to the attachment download progress broadcast; when the progress extra is -1 or
     * missing, the attachment list is redrawn.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh the attachment view when a download reports no progress value
            if (intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_ACTION_UPDATE_DOWNLOAD_PROGRESS")) {
                int progress = intent.getIntExtra("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_PROGRESS", -1);
                if (progress == -1)
                    localMsg.refreshAttachmentView(true);
            }
        }

    };

    /**
     * Registered in onResume and unregistered in onPause, so the receiver is live only while the
     * fragment is in the foreground and the two calls stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("at.brirono.android.r2mail2.intent.BROADCAST_ACTION_UPDATE_DOWNLOAD_PROGRESS");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mIntentReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mIntentReceiver);
    }

    /**
     * Releases the temporary lock taken in onActivityCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        app.releaseTempLock();
    }

    /**
     * Callback from CertificateValidatorTask, started in setContent for an S/MIME signer
     * certificate.
     */
    @Override
    public void onValidationFinished(ValidationResult.CertificateValidationResult certValRes) {
        // store the result and update the signature icon
        certificateValidationResult = certValRes;
        setCertificateValidationView();
    }

    /**
     * The callback can arrive after the fragment is detached, so nothing is drawn then. A valid
     * certificate with a valid chain gives the ok icon, a valid chain with an invalid certificate
     * gives the error icon, and any invalid chain gives the undefined icon. For example, certValid
     * true and chainValid false ends in the undefined icon.
     */
    private void setCertificateValidationView() {
        if (!isAdded())
            return;
        if (certificateValidationResult != null) {
            if (certificateValidationResult.certValid && certificateValidationResult.chainValid) {
                imgSigned.setImageDrawable(getResources().getDrawable(Util.getResourceID(context, R.attr.btn_msgview_sign_ok)));
            } else if (certificateValidationResult.chainValid) {
                imgSigned.setImageDrawable(getResources().getDrawable(Util.getResourceID(context, R.attr.btn_msgview_sign_error)));
            } else {
                imgSigned.setImageDrawable(getResources().getDrawable(Util.getResourceID(context, R.attr.btn_msgview_sign_undef)));
            }
        }
    }

    /**
     * Source for EncryptionInfoFragment; returns null while no message is loaded.
     */
    @Override
    public ValidationResult.SMIMEDecryptionResult getSMIMEDecryptionResult() {
        if (localMsg != null)
            return localMsg.smimeDecryptionResult;
        return null;
    }

    @Override
    public ValidationResult.PGPDecryptionResult getPGPDecryptionResult() {
        if (localMsg != null)
            return localMsg.pgpDecryptionResult;
        return null;
    }

    public void setOnMessageDeleteListener(OnMessageDeleteListener l) {
        this.onMessageDeleteListener = l;
    }

    public void setOnNextPreviousClickListener(
            OnNextPreviousClickListener l) {
        this.onNextPreviousClickListener = l;
    }

    /**
     * Called after the master password was entered; reloads the message
     */
    public void onMasterPassEnter() {
        // Loading may have stopped for lack of the master password, so the whole load runs again,
        // header included.
        loadMessage();
    }

    /**
     * Click listener for all the buttons
     */
    @Override
    public void onClick(View v) {
        // Every button in this switch needs a message loaded in onStart(), so clicks are ignored
        // while none is loaded.
        if (localMsg == null)
            return;
        // The sending account is built for every click, including navigation clicks, because the
        // reply and forward branches need its addresses and prefixes.
        final Account account = new Account(context, localMsg.getAccountid());
        switch (v.getId()) {
            case R.id.msgViewBtnNext:
                openNext();
                break;
            case R.id.msgViewBtnDelete:
                // With confirmation on, deleteMessage runs only from the dialog's delete button;
                // cancel does nothing.
                if (confirmDelete) {
                    new CustomDialog(context, saveGetString(R.string.messageview_ask_delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            deleteMessage();
                        }
                    },
                            saveGetString(R.string.delete_action), null, saveGetString(R.string.cancel));
                } else {
                    deleteMessage();
                }
                break;
            // A reply goes to the Reply-To address if the message has one, otherwise to the
            // sender, and is marked with process code 2.
            case R.id.msgViewBtnReply:

                Intent rplyIntent = getReplyForwardIntent(account, true);
                rplyIntent.putExtra("at.brirono.android.r2mail2.intent.processcode", 2);

                // respect replyto field if set
                if (localMsg.getReplyto() != null)
                    rplyIntent.putExtra("at.brirono.android.r2mail2.intent.to", Util.decodeEmailString(localMsg.getReplyto()));
                else
                    rplyIntent.putExtra("at.brirono.android.r2mail2.intent.to", Util.decodeEmailString(localMsg.getFrom()));

                startActivity(rplyIntent);

                handler.exitActivityIfNotRoot();
                break;
            // A reply-all uses process code 4. Its To is the Reply-To address (or the sender)
            // joined by a comma to the original To list, and its Cc is the original Cc; both are
            // decoded with the account's own address passed in.
            case R.id.msgViewBtnReplyAll:
                Intent reallAllIntent = getReplyForwardIntent(account, true);
                reallAllIntent.putExtra("at.brirono.android.r2mail2.intent.processcode", 4);

                // respect replyto-field if set
                String respectReplyto = localMsg.getReplyto() != null ? localMsg.getReplyto() : localMsg.getFrom();

                String to = Util.decodeEmailString(respectReplyto + "," + localMsg.getTo(), false, false, account.getAccountEmail());
                String cc = Util.decodeEmailString(localMsg.getCc(), false, false, account.getAccountEmail());

                reallAllIntent.putExtra("at.brirono.android.r2mail2.intent.to", to);
                reallAllIntent.putExtra("at.brirono.android.r2mail2.intent.cc", cc);

                startActivity(reallAllIntent);

                handler.exitActivityIfNotRoot();
                break;
            // A forward (process code 1) carries every attachment that can be reached as a file:
            // existing files directly, MIME parts after being written to temp files. A part that
            // fails to write is skipped without notice.
            case R.id.msgViewBtnForward:
                final Intent fwdIntent = getReplyForwardIntent(account, false);
                fwdIntent.putExtra("at.brirono.android.r2mail2.intent.processcode", 1);

                ArrayList<String> fwdAttachments = new ArrayList<String>();
                boolean notdownloaded = false;
                for (int i = 0; i < attachmentAdapter.getCount(); i++) {
                    Attachment att = attachmentAdapter.get(i);
                    if (att.getFilepath() != null) {
                        fwdAttachments.add(att.getFilepath());
                    } else if (att.getMsgPart() != null) {
                        try {
                            File fwdAtt = localMsg.saveAttachmentToTemp(att.getMsgPart());
                            fwdAttachments.add(fwdAtt.getAbsolutePath());
                        } catch (Exception e) {
                        }
                    } else {
                        // attachment is not downloaded yet
                        notdownloaded = true;
                    }
                }
                // The attachment extra is added only when at least one file was collected, so the
                // composer sees no empty list.
                if (fwdAttachments.size() > 0)
                    fwdIntent.putExtra("at.brirono.android.r2mail2.intent.attachments", fwdAttachments);

                // If any attachment was never downloaded, the user is warned first and the forward
                // goes ahead only after OK, with just the attachments that were available.
                if (notdownloaded) {
                    // show a dialog there are some not downloaded attachments to forward
                    DialogInterface.OnClickListener btnOKListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            startActivity(fwdIntent);
                            handler.exitActivityIfNotRoot();
                        }
                    };
                    new CustomDialog(context, saveGetString(R.string.messageview_warning_forward_downloaded_att), btnOKListener, null);
                } else {
                    startActivity(fwdIntent);
                    handler.exitActivityIfNotRoot();
                }
                break;
            case R.id.msgViewBtnPrev:
                openPrevious();
                break;
            // Items are pruned by state. A downloaded message loses "download full"; one not
            // downloaded loses header view, save and delete-local-copy. With both HTML and text,
            // only the switch to the other view stays. With HTML only, both switches go. With no
            // HTML, the browser item and both switches go.
            case R.id.msgViewBtnOverflow:
                if (localMsg != null) {
                    PopupMenu pw = new PopupMenu(context, v);
                    pw.inflate(R.menu.popup_menu_message_view_buttons_more);
                    Menu m = pw.getMenu();
                    if (m != null) {
                        if (localMsg.downloaded) {
                            m.removeItem(R.id.msgview_more_popup_download_full);
                        } else {
                            m.removeItem(R.id.msgview_more_popup_show_header);
                            m.removeItem(R.id.msgview_more_popup_save);
                            m.removeItem(R.id.msgview_more_popup_delete_local_copy);
                        }
                        if (localMsg.getTextHTML() != null && localMsg.getTextPlain() != null) {
                            if (preferTextView)
                                m.removeItem(R.id.msgview_more_popup_text);
                            else
                                m.removeItem(R.id.msgview_more_popup_html);
                        } else {
                            if (localMsg.getTextHTML() != null) {
                                m.removeItem(R.id.msgview_more_popup_html);
                                m.removeItem(R.id.msgview_more_popup_text);
                            } else {
                                m.removeItem(R.id.msgview_more_popup_open_in_browser);
                                m.removeItem(R.id.msgview_more_popup_html);
                                m.removeItem(R.id.msgview_more_popup_text);
                            }
                        }
                    }
                    // Each handled item returns true and any unknown id returns false, so the
                    // popup knows whether the click was consumed.
                    pw.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item == null)
                                return false;
                            switch (item.getItemId()) {
                                case R.id.msgview_more_popup_move:
                                    FolderDialog.folderToMove((Activity) context, localMsg.getAccountid(), new Integer[]{localMsg.getDatabaseId()});
                                    break;
                                case R.id.msgview_more_popup_html:
                                case R.id.msgview_more_popup_text:
                                    changeView();
                                    break;
                                case R.id.msgview_more_popup_open_in_browser:
                                    openHTMLexternal();
                                    break;
                                case R.id.msgview_more_popup_save:
                                    saveMessage();
                                    break;
                                case R.id.msgview_more_popup_show_header:
                                    // Shows the raw header text from getMessageHeader in a dialog
                                    // fragment.
                                    MessageSourceDialogFragment msdlg = new MessageSourceDialogFragment();
                                    msdlg.setSourceText(getMessageHeader());
                                    msdlg.show(getFragmentManager(), "message_source_fragment");
                                    break;
                                case R.id.msgview_more_popup_download_full:
                                    downloadFullMessage();
                                    break;
                                case R.id.msgview_more_popup_delete_local_copy:
                                    deleteLocalCopy();
                                    break;
                                // A note gets the subject, the plain text and the attachments that
                                // exist as files or can be written to temp files; parts that fail
                                // to write are left out.
                                case R.id.msgview_more_popup_create_note_from:
                                    if (localMsg != null) {
                                        ArrayList<String> attFilePaths = new ArrayList<String>();
                                        for (int i = 0; i < attachmentAdapter.getCount(); i++) {
                                            Attachment att = attachmentAdapter.get(i);
                                            if (att.getFilepath() != null) {
                                                attFilePaths.add(att.getFilepath());
                                            } else if (att.getMsgPart() != null) {
                                                try {
                                                    File attFile = localMsg.saveAttachmentToTemp(att.getMsgPart());
                                                    attFilePaths.add(attFile.getAbsolutePath());
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                        NoteView.openNote(context, localMsg.getSubject(), localMsg.getTextPlain(), attFilePaths);
                                    }
                                    break;
                                default:
                                    return false;
                            }
                            return true;
                        }
                    });
                    pw.show();
                }
                break;
        }
    }

    /**
     * For replies with a valid S/MIME signature, a signer certificate and the import preference
     * on, the signer, its intermediates and the encryption certificate are each imported in their
     * own ImportCertTask if not yet stored. Then it builds the composer intent with quoted text,
     * subject, alias, account, security state and the message-id chain.
     */
    private Intent getReplyForwardIntent(Account account, boolean reply) {
        if (reply) {
            if ((localMsg.smimeValidationResult != null) && localMsg.smimeValidationResult.signatureValid && (localMsg.smimeValidationResult.signerCertificate != null) && mImportCertsOnReply) {
                if (!certDb.isCertInStore(localMsg.smimeValidationResult.signerCertificate))
                    new ImportCertTask(context, null).execute(new FullX509Certificate[]{localMsg.smimeValidationResult.signerCertificate});
                if (!localMsg.smimeValidationResult.signerIntermediates.isEmpty()) {
                    for (FullX509Certificate cert : localMsg.smimeValidationResult.signerIntermediates) {
                        if (!certDb.isCertInStore(cert))
                            new ImportCertTask(context, null).execute(new FullX509Certificate[]{cert});
                    }
                }
                if (localMsg.smimeValidationResult.encryptionCertificate != null) {
                    if (!certDb.isCertInStore(localMsg.smimeValidationResult.encryptionCertificate))
                        new ImportCertTask(context, null).execute(new FullX509Certificate[]{localMsg.smimeValidationResult.encryptionCertificate});
                }
            }
        }
        // Both reply and forward quote the text with quotation chars, since getQuotedOriginalText
        // is called with true.
        final Intent fwdIntent = new Intent(context, MessageComposer.class);
        fwdIntent.putExtra("at.brirono.android.r2mail2.intent.quotedtext", getQuotedOriginalText(true));
        fwdIntent.putExtra("at.brirono.android.r2mail2.intent.processedid", localMsg.getDatabaseId());
        // The prefix is the account's own one or the resource default when the account has none.
        // If the subject already starts with a prefix, it is kept as it is. For example, with the
        // account reply prefix "AW:", "AW: lunch" stays the same while "lunch" becomes "AW:
        // lunch".
        if (displaySubject != null) {
            String pre = "";
            if (reply) {
                pre = account.getPrefixReply();
                if (pre == null)
                    pre = saveGetString(R.string.reply_prefix);
            } else {
                pre = account.getPrefixForward();
                if (pre == null)
                    pre = saveGetString(R.string.forward_prefix);
            }

            // The check takes the account's prefix as it is, possibly null, so with no custom
            // prefix only the resource arrays decide whether the subject is already prefixed.
            if (((reply && isReplyPrefixed(displaySubject, account.getPrefixReply())) || (!reply && isForwardPrefixed(displaySubject, account.getPrefixForward())))) {
                fwdIntent.putExtra("at.brirono.android.r2mail2.intent.subject", displaySubject);
            } else {
                fwdIntent.putExtra("at.brirono.android.r2mail2.intent.subject", pre + " " + displaySubject);
            }
        } else {
            if (reply) {
                fwdIntent.putExtra("at.brirono.android.r2mail2.intent.subject", saveGetString(R.string.reply_prefix));
            } else {
                fwdIntent.putExtra("at.brirono.android.r2mail2.intent.subject", saveGetString(R.string.forward_prefix));
            }
        }
        // When the message reached one of the account's aliases and not its main address, the
        // composer is told to send from that alias.
        String aliasEmail = findAliasEmail(localMsg.getTo(), localMsg.getCc(), account.getAccountEmail(), account.getAliasesEmails());
        if (aliasEmail != null) {
            fwdIntent.putExtra("at.brirono.android.r2mail2.intent.alias_email", aliasEmail);
        }
        fwdIntent.putExtra("at.brirono.android.r2mail2.intent.accountid", account.getId());

        // The original security state goes to the composer only if replyEncrypted is set and the
        // message was signed or encrypted (state above 0).
        if ((replyEncrypted) && (localMsg.getSecurityState() > 0))
            fwdIntent.putExtra("at.brirono.android.r2mail2.intent.smime", localMsg.getSecurityState());

        // The message ids are chained for threading. For example, references "<a@x>" and message
        // id "<b@x>" give "<a@x> <b@x>"; without references only the message id is passed.
        if (localMsg.getReferences() != null) {
            fwdIntent.putExtra("at.brirono.android.r2mail2.intent.msgid", localMsg.getReferences() + " " + localMsg.getMsgId());
        } else {
            fwdIntent.putExtra("at.brirono.android.r2mail2.intent.msgid", localMsg.getMsgId());
        }
        return fwdIntent;
    }

    /**
     * The custom prefix must match exactly at the start, with case and without an added colon.
     * Each array entry gets ":" appended and is compared with the lower-cased subject, so an entry
     * "re" matches "RE: news" and "re: news" but not "Re news".
     */
    private boolean isReplyPrefixed(String subject, String customReplyPrefix) {
        String[] replyPreFix = getResources().getStringArray(R.array.reply_prefix_all);

        if (customReplyPrefix != null) {
            if (subject.startsWith(customReplyPrefix))
                return true;
        }
        for (String pre : replyPreFix) {
            if (subject.toLowerCase().startsWith(pre + ":"))
                return true;
        }
        return false;
    }

    /**
     * Same rules as isReplyPrefixed, applied to the custom forward prefix and the
     * forward_prefix_all array.
     */
    private boolean isForwardPrefixed(String subject, String customForwardPrefix) {
        String[] forwardPrefix = getResources().getStringArray(R.array.forward_prefix_all);

        if (customForwardPrefix != null) {
            if (subject.startsWith(customForwardPrefix))
                return true;
        }
        for (String pre : forwardPrefix) {
            if (subject.toLowerCase().startsWith(pre + ":"))
                return true;
        }
        return false;
    }

    private String findAliasEmail(String to, String cc, String accountEmail, String aliases) {
        if (aliases == null) return null; // no aliases on account

        // Aliases are split on commas without trimming, so an alias must equal a parsed address
        // character for character to count.
        ArrayList<String> aliasEmail = new ArrayList<String>();

        // create an arraylist from aliases string
        for (String a : aliases.split(",")) aliasEmail.add(a);

        // split email addresses of this mail
        StringBuilder emailAddresses = new StringBuilder();
        // A field that fails to parse is logged and adds no addresses; the other field is still
        // checked.
        if (to != null) {
            try {
                for (InternetAddress distAdr : InternetAddress.parse(to)) {
                    emailAddresses.append(distAdr.getAddress()).append(",");
                }
            } catch (AddressException e) {
                log.e("Error parsing email in findAliasEmail: " + e.getMessage());
            }
        }
        if (cc != null) {
            try {
                for (InternetAddress distAdr : InternetAddress.parse(cc)) {
                    emailAddresses.append(distAdr.getAddress()).append(",");
                }
            } catch (AddressException e) {
                log.e("Error parsing email in findAliasEmail: " + e.getMessage());
            }
        }
        log.d("Find alias in emailaddresses: " + emailAddresses.toString());
        log.d("Avaliable Aliases: " + aliases);
        // check if account email address was used
        String retVal = null;
        // The main address check ends the search at once, even if an alias was already found
        // earlier in the list.
        for (String email : emailAddresses.toString().split(",")) {
            if (accountEmail.equalsIgnoreCase(email)) {
                log.d("Found accountEmail " + accountEmail + " returning null");
                return null;
            }
            if (aliasEmail.contains(email)) {
                retVal = email;
            }
        }
        log.d("Returning alias: " + retVal);
        return retVal;
    }

    /**
     * Long clicks show the button's label as a toast and are always consumed by returning true,
     * including for buttons with no label case such as the overflow button.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.msgViewBtnDelete:
                Toast.makeText(context, saveGetString(R.string.delete_action), Toast.LENGTH_LONG).show();
                break;
            case R.id.msgViewBtnForward:
                Toast.makeText(context, saveGetString(R.string.forward_action), Toast.LENGTH_LONG).show();
                break;
            case R.id.msgViewBtnNext:
                Toast.makeText(context, saveGetString(R.string.next), Toast.LENGTH_LONG).show();
                break;
            case R.id.msgViewBtnPrev:
                Toast.makeText(context, saveGetString(R.string.back), Toast.LENGTH_LONG).show();
                break;
            case R.id.msgViewBtnReply:
                Toast.makeText(context, saveGetString(R.string.reply_action), Toast.LENGTH_LONG).show();
                break;
            case R.id.msgViewBtnReplyAll:
                Toast.makeText(context, saveGetString(R.string.replyall_action), Toast.LENGTH_LONG).show();
                break;
        }
        return true;
    }

    /**
     * Load Message from DB. Works async
     * <p>
     * Calls {@link LocalMessage#load()}
     */
    private void loadMessage() {
        // The PGP integrity preference is passed on before loading, and the header is filled at
        // once from stored data so it shows while the body loads in the background.
        if (localMsg != null) {
            localMsg.setPgpIgnoreIntegrityProtection(mIgnorePGPIntegrity);
            setHeader();
            // ask before loading large encrypted messages
            if (((localMsg.getSecurityState() > 1) && (localMsg.getSecurityState() < 10)) || (localMsg.getSecurityState() > 10)) {
                // Every security state except 0, 1 and 10 counts here: all states above 1 other
                // than 10. A message with such a state and a size above 2000000 asks first, and
                // choosing No leaves it unloaded. For example, state 11 with size 3000000 shows
                // the dialog, while state 10 of the same size loads right away.
                if (localMsg.getSize() > 2000000) {
                    // show warning about the size
                    new CustomDialog(context, saveGetString(R.string.messageview_decrypt_large_message), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            localMsg.load();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    localMsg.load();
                }
            } else {
                localMsg.load();
            }
        }
    }

    /**
     * Called via Handler when the message is loaded and we can with safety read it
     */
    private void setContent() {
        // Runs only when the message reports changed content, so repeated update events do not
        // redraw. The adapter is rebuilt from the message's attachments and the list starts
        // hidden.
        if (localMsg != null && localMsg.contentChanged) {
            attachmentAdapter.removeAll();
            for (Attachment att : localMsg.getAttachments()) {
                attachmentAdapter.add(att);
            }
            // Visibility is reset before the checks below, which switch on only what this message
            // needs; otherwise icons from the previously shown message could stay visible.
            attachmentList.setVisibility(View.GONE);
            btnShowText.setVisibility(View.GONE);
            imgSigned.setVisibility(View.GONE);
            imgEncrypted.setVisibility(View.GONE);
            boolean drawLine = false;
            // Inline images of a message already downloaded are shown at once. Otherwise the
            // download button offers to fetch them.
            if (localMsg.hasInlineImages() && localMsg.downloaded) {
                // if all images are already downloaded draw the inline images
                viewInlineImages = true;
                btnDownloadFullMsg.setVisibility(View.GONE);
            } else if (localMsg.hasInlineImages()) {
                btnDownloadFullMsg.setText(R.string.button_download_msg_inline);
                btnDownloadFullMsg.setVisibility(View.VISIBLE);
            }
            // The remote-content button appears only when the message has remote images and they
            // are not already allowed by preference or an earlier click.
            if (localMsg.hasRemoteImages && !downloadRemoteContent)
                btnShowRemoteContent.setVisibility(View.VISIBLE);

            // The body always goes into the web content layout, which is made visible in case the
            // attachment view had hidden it.
            contentLayout = webcontentLayout;
            contentLayout.setVisibility(View.VISIBLE);
            // load security infos on top
            if (localMsg.getSecurityState() > 0) {
                drawLine = true;
                // The security text is built with append, so it is cleared first to avoid adding
                // to the previous message's text.
                tvSecurityText.setText("");
                switch (localMsg.getSecurityState()) {
                    case 1:
                        imgSigned.setVisibility(View.VISIBLE);
                        tvSecurityText.append(" S/MIME signed");
                        btnDownloadFullMsg.setText(R.string.button_download_msg_signed);
                        break;
                    case 3:
                        // sign and encrypt
                        imgSigned.setVisibility(View.VISIBLE);
                        tvSecurityText.append(" S/MIME signed");
                        btnDownloadFullMsg.setText(R.string.button_download_msg_signed_enveloped);
                        break;
                    case 2:
                        tvSecurityText.append(" S/MIME enveloped");
                        btnDownloadFullMsg.setText(R.string.button_download_msg_encrypted);
                        break;
                    case 4:
                        imgEncrypted.setVisibility(View.VISIBLE);
                        tvSecurityText.append(" S/MIME encrypted");
                        btnDownloadFullMsg.setText(R.string.button_download_msg_encrypted);
                        break;
                    case 5:
                        // sign and encrypt
                        imgSigned.setVisibility(View.VISIBLE);
                        imgEncrypted.setVisibility(View.VISIBLE);
                        tvSecurityText.append(" S/MIME encrypted and signed");
                        btnDownloadFullMsg.setText(R.string.button_download_msg_encrypted);
                        break;
                    case 10:
                    case 13:
                        // is PGP/Signed
                        imgSigned.setVisibility(View.VISIBLE);
                        tvSecurityText.append(" PGP signed");
                        btnDownloadFullMsg.setText(R.string.button_download_msg_signed);
                        break;
                    case 11:
                    case 14:
                        // is PGP/Encrypted
                        imgEncrypted.setVisibility(View.VISIBLE);
                        tvSecurityText.append(" PGP encrypted");
                        btnDownloadFullMsg.setVisibility(View.GONE);
                        break;
                    case 12:
                    case 15:
                        // is PGP/Encrypted/Signed
                        imgSigned.setVisibility(View.VISIBLE);
                        imgEncrypted.setVisibility(View.VISIBLE);
                        tvSecurityText.append(" PGP encrypted and signed");
                        btnDownloadFullMsg.setText(R.string.button_download_msg_signed);
                        break;
                }
                // if message is decrypted assign button callbacks and draw signer icon and verify sig
                if (localMsg.downloaded) {
                    // A downloaded message needs no download button. The encryption icon opens an
                    // S/MIME info dialog for states 4 and 5, and a PGP one for 11, 12, 14 and 15.
                    btnDownloadFullMsg.setVisibility(View.GONE);
                    if (localMsg.getSecurityState() == 4 || localMsg.getSecurityState() == 5) {
                        imgEncrypted.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                EncryptionInfoFragment encInfoFrag = EncryptionInfoFragment.newInstanceSMIME();
                                encInfoFrag.setEncryptionInfoListener(MessageViewFragment.this);
                                encInfoFrag.show(getFragmentManager(), "encryptionInfoDialog");
                            }
                        });
                    } else if (localMsg.getSecurityState() == 11 || localMsg.getSecurityState() == 12 || localMsg.getSecurityState() == 14 || localMsg.getSecurityState() == 15) {
                        imgEncrypted.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                EncryptionInfoFragment encInfoFrag = EncryptionInfoFragment.newInstancePGP();
                                encInfoFrag.setEncryptionInfoListener(MessageViewFragment.this);
                                encInfoFrag.show(getFragmentManager(), "encryptionInfoDialog");
                            }
                        });
                    }

                    // S/MIME results take priority over PGP results. The icon then also opens the
                    // matching signature info dialog.
                    if (localMsg.smimeValidationResult != null) {
                        imgSigned.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SignatureInfoFragment siFrag = SignatureInfoFragment.newInstanceSMIME();
                                siFrag.setSignatureInfoListener(MessageViewFragment.this);
                                siFrag.show(getFragmentManager(), "signatureInfoDialog");
                            }
                        });

                        // An invalid signature shows error, a missing signer certificate shows
                        // undefined, and a certificate not yet validated shows undefined while
                        // CertificateValidatorTask runs. With a result already present, error is
                        // set here, and setCertificateValidationView near the end of this method
                        // replaces it with the icon for the stored result.
                        if (!localMsg.smimeValidationResult.signatureValid) {
                            imgSigned.setImageDrawable(getResources().getDrawable(Util.getResourceID(context, R.attr.btn_msgview_sign_error)));
                        } else if (localMsg.smimeValidationResult.signerCertificate == null) {
                            // no signer or signer cert for checking
                            imgSigned.setImageDrawable(getResources().getDrawable(Util.getResourceID(context, R.attr.btn_msgview_sign_undef)));
                        } else if (localMsg.smimeValidationResult.signerCertificate != null && certificateValidationResult == null) {
                            // Validate the signer certificate here
                            imgSigned.setImageDrawable(getResources().getDrawable(Util.getResourceID(context, R.attr.btn_msgview_sign_undef)));
                            // The task reports back through onValidationFinished, which stores the
                            // result and updates the icon.
                            CertificateValidatorTask.validateCert(context, localMsg.smimeValidationResult.signerCertificate, localMsg.smimeValidationResult.signerIntermediates, this);
                        } else {
                            imgSigned.setImageDrawable(getResources().getDrawable(Util.getResourceID(context, R.attr.btn_msgview_sign_error)));
                        }
                    } else if (localMsg.pgpValidationResult != null) {
                        imgSigned.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SignatureInfoFragment siFrag = SignatureInfoFragment.newInstancePGP();
                                siFrag.setSignatureInfoListener(MessageViewFragment.this);
                                siFrag.show(getFragmentManager(), "signatureInfoDialog");
                            }
                        });
                        // For PGP only a valid signature gives the ok icon; both other branches
                        // show the error icon.
                        if (localMsg.pgpValidationResult.signatureValid) {
                            imgSigned.setImageDrawable(getResources().getDrawable(Util.getResourceID(context, R.attr.btn_msgview_sign_ok)));
                        } else if (!localMsg.pgpValidationResult.signatureValid && localMsg.pgpValidationResult.signerKey == null) {
                            imgSigned.setImageDrawable(getResources().getDrawable(Util.getResourceID(context, R.attr.btn_msgview_sign_error)));
                        } else {
                            imgSigned.setImageDrawable(getResources().getDrawable(Util.getResourceID(context, R.attr.btn_msgview_sign_error)));
                        }
                    }
                } else {
                    // if message is not yet downloaded, offer Button to download and decrypt
                    btnDownloadFullMsg.setVisibility(View.VISIBLE);
                }
            }
            // show attachment-list-button if the message has attachments
            if (localMsg.hasAttachments()) {
                btnShowAttachments.setVisibility(View.VISIBLE);
                drawLine = true;
            } else {
                btnShowAttachments.setVisibility(View.GONE);
            }
            // Toggle button-status for starred / flagged messages
            btnStar.setChecked(localMsg.flagged);
            // actually draw the content
            contentLayout.removeAllViews();
            // The body view is built from the current preferences; the views removed just before
            // keep earlier bodies from stacking up.
            contentLayout.addView(localMsg.getView(preferTextView, downloadRemoteContent, viewInlineImages));
            // Drafts open in the composer at once when prefKeyConfirmEditDraft is set, otherwise
            // after the user confirms; either way only on the first draw.
            if (firstLoad && localMsg.isDraft()) {
                //offer editing if message is a draft
                if (autoEditDrafts) {
                    openEditDraft();
                } else {
                    new CustomDialog(context, saveGetString(R.string.messageview_edit_draft), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            openEditDraft();
                        }
                    }, null);
                }
            }
            if (drawLine)
                lineAboveSecurityLayout.setVisibility(View.VISIBLE);
            // The stored certificate result is applied last so it can override the icon chosen
            // above. Protected headers then replace the plain header values before the flags are
            // reset.
            setCertificateValidationView();
            setMemoryHoleHeader();
            firstLoad = false;
            // Clearing contentChanged makes later calls return early until something marks the
            // content changed again.
            localMsg.contentChanged = false;
            if (scrollAll != null)
                scrollAll.excludeChildren();
            // Ends any progress dialog a load or download started.
            handler.hideProgressDialog();
        }
    }

    /**
     * Set the visible header view from LocalMessage
     */
    private void setHeader() {
        // The display fields are set together with the views so that replies use the same values
        // the user sees, until protected headers replace them.
        tvSubject.setText(localMsg.getSubject());
        displaySubject = localMsg.getSubject();
        tvFrom.setText(localMsg.getFrom());
        displayFrom = localMsg.getFrom();
        tvToText.setText(localMsg.getTo());
        displayTo = localMsg.getTo();
        tvCcText.setText(localMsg.getCc());
        displayCc = localMsg.getCc();
        // Without a date the date text keeps whatever it showed before.
        if (localMsg.getDate() != null) {
            Date d = new Date(localMsg.getDate().getTime());
            tvDateText.setText(R2Mail2.DATE_FORMAT.format(d) + " - " + R2Mail2.TIME_FORMAT.format(d));
        }
        tvSizeText.setText(localMsg.getSizeString());
        tvFolderText.setText(OEMUtil.getLocalFolderName(localMsg.getFolder()));
        // Applies the current expand state, since showing Cc depends on whether the Cc text just
        // set is empty.
        changeHeaderView();
    }

    /**
     * Set Information from a decrypted Memory Hole header
     */
    private void setMemoryHoleHeader() {
        // Protected headers override the outer ones only for the headers present. Only the subject
        // is MIME-decoded, falling back to the raw value if decoding fails; To, Cc and From are
        // shown as given.
        if (localMsg != null) {
            MemoryHoleHeaders memHoleHead = localMsg.getMemoryHoleHeaders();
            if (memHoleHead.isNotEmtpy()) {
                log.d("Found protected headers:");
                MemoryHoleHeaders.MemoryHoleHeader header = null;
                header = memHoleHead.getHeader("Subject");
                if (header != null) {
                    try {
                        tvSubject.setText(MimeUtility.decodeText(header.getValue()));
                        displaySubject = MimeUtility.decodeText(header.getValue());
                    } catch (UnsupportedEncodingException e) {
                        log.e("Error decoding memory hole subject: " + e.getMessage());
                        tvSubject.setText(header.getValue());
                        displaySubject = header.getValue();
                    }
                }

                header = memHoleHead.getHeader("To");
                if (header != null) {
                    tvToText.setText(header.getValue());
                    displayTo = header.getValue();
                }
                // CC
                header = memHoleHead.getHeader("Cc");
                if (header != null) {
                    tvCcText.setText(header.getValue());
                    displayCc = header.getValue();
                }
                // FROM
                header = memHoleHead.getHeader("From");
                if (header != null) {
                    tvFrom.setText(header.getValue());
                    displayFrom = header.getValue();
                }
            }
        }
    }

    /**
     * Keeps the password for opening attachments later, then asks the message to decrypt,
     * optionally retrying with the default key.
     */
    public void decrypt(String password, boolean retryWithDefaultKey) {
        decryptionPassword = password;
        localMsg.decryptMessage(password, retryWithDefaultKey);
    }

    /**
     * Set the decrypted mimemessage
     */
    public void setDecryptedMsg(MimeMessage decryptedMsg) {
        // After storing the decrypted MIME message it posts update event 4, which onUpdateUI
        // answers with setContent.
        localMsg.setDecryptedMimeMessage(decryptedMsg);
        handler.updateUI(4);
    }

    /**
     * Returns true if the message should be loaded again
     */
    public boolean needsReload() {
        // Reports the message's reloadonopen flag without clearing it; onStart clears it when it
        // reloads.
        if (localMsg != null)
            return localMsg.reloadonopen;
        return false;
    }

    /**
     * return the subject from the displayed message
     */
    public String getSubject() {
        // May be the protected subject from a decrypted message, not the outer one.
        return displaySubject;
    }

    @Override
    public ValidationResult.CertificateValidationResult getSignerCertificateValidationResult() {
        return certificateValidationResult;
    }

    @Override
    public ValidationResult.SignatureValidationResult getSMIMESignatureValidationResult() {
        if (localMsg != null)
            return localMsg.smimeValidationResult;
        return null;
    }

    @Override
    public ValidationResult.PGPSignatureValidationResult getPGPSignatureValidationResult() {
        if (localMsg != null)
            return localMsg.pgpValidationResult;
        return null;
    }

    @Override
    public String getFromEmail() {
        if (localMsg != null)
            return localMsg.getFromEmail();
        return null;
    }

    private void changeHeaderView() {
        // The layout params place the date label below the last recipient row that is visible.
        RelativeLayout.LayoutParams asiLayPar = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Collapsed, every detail label and value is hidden and the header scroll view is
        // disabled.
        if (!isExpandHeaders) {
            tvTo.setVisibility(View.GONE);
            tvCc.setVisibility(View.GONE);
            tvDate.setVisibility(View.GONE);
            tvSize.setVisibility(View.GONE);
            tvSecurity.setVisibility(View.GONE);
            tvFolder.setVisibility(View.GONE);

            tvToText.setVisibility(View.GONE);
            tvCcText.setVisibility(View.GONE);
            tvDateText.setVisibility(View.GONE);
            tvSizeText.setVisibility(View.GONE);
            tvSecurityText.setVisibility(View.GONE);
            tvFolderText.setVisibility(View.GONE);
            if (scrollHeader != null)
                scrollHeader.setEnabled(false);
        } else {
            tvTo.setVisibility(View.VISIBLE);
            tvToText.setVisibility(View.VISIBLE);
            // Cc is shown only when its text is not empty. The date row is anchored below the Cc
            // value, or below the To value when Cc is hidden.
            if (tvCcText.getText().length() > 0) {
                tvCc.setVisibility(View.VISIBLE);
                tvCcText.setVisibility(View.VISIBLE);
                asiLayPar.addRule(RelativeLayout.BELOW, tvCcText.getId());
            } else {
                tvCc.setVisibility(View.GONE);
                tvCcText.setVisibility(View.GONE);
                asiLayPar.addRule(RelativeLayout.BELOW, tvToText.getId());
            }
            tvDate.setVisibility(View.VISIBLE);
            tvDateText.setVisibility(View.VISIBLE);
            tvDate.setLayoutParams(asiLayPar);
            tvSize.setVisibility(View.VISIBLE);
            tvSizeText.setVisibility(View.VISIBLE);
            tvSecurity.setVisibility(View.VISIBLE);
            tvSecurityText.setVisibility(View.VISIBLE);
            tvFolder.setVisibility(View.VISIBLE);
            tvFolderText.setVisibility(View.VISIBLE);
            if (scrollHeader != null)
                scrollHeader.setEnabled(true);
        }
    }

    private void showAttachments(boolean show) {
        // Attachments and body share the area: showing the list hides the body and its download
        // and remote-content buttons and offers a button back to the text.
        if (show) {
            webcontentLayout.setVisibility(View.GONE);
            btnDownloadFullMsg.setVisibility(View.GONE);
            btnShowRemoteContent.setVisibility(View.GONE);
            btnShowAttachments.setVisibility(View.GONE);
            btnShowText.setVisibility(View.VISIBLE);
            attachmentList.setVisibility(View.VISIBLE);
        } else {
            // Switching back shows the body and the attachments button; the download and
            // remote-content buttons stay hidden until the next setContent.
            btnShowAttachments.setVisibility(View.GONE);
            attachmentList.setVisibility(View.GONE);
            btnShowText.setVisibility(View.GONE);
            btnShowAttachments.setVisibility(View.VISIBLE);
            webcontentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads the attachments, and content of the mail
     */
    public void downloadFullMessage() {
        // Same action as the inline download button, but without setting viewInlineImages.
        if (localMsg != null)
            localMsg.downloadFullMessage();
    }

    private void deleteLocalCopy() {
        if (localMsg != null) {
            // The message is removed from the database with true as second argument and then
            // loaded again, so the view shows whatever state remains.
            msgDb.removeMessage(localMsg.getDatabaseId(), true);
            // refresh View
            loadMessage();
        }
    }

    /**
     * Changes if the html or the text message is displayed.
     */
    public void changeView() {
        // Marks the content changed so setContent draws the other variant instead of returning
        // early.
        preferTextView = !preferTextView;
        if (localMsg != null)
            localMsg.contentChanged = true;
        setContent();
    }

    /**
     * Returns the message header for display in {@link MessageSourceDialogFragment}. See {@link LocalMessage#getMessageHeader()}
     */
    public String getMessageHeader() {
        if (localMsg != null)
            return localMsg.getMessageHeader();
        return null;
    }

    /**
     * Start a {@link SaveMessageTask} saving the message to the Download folder
     */
    public void saveMessage() {
        // The task gets app as its context.
        new SaveMessageTask(app).execute();
    }


    public void moveMessage(String folder, int[] databaseIds) {
        // A missing folder or id list is ignored; the target folder is passed to the task as its
        // single parameter.
        if (databaseIds == null || folder == null)
            return;
        new MoveMessageTaks(databaseIds).execute(folder);
    }

    /**
     * Deletes the displayed message from DB.
     * <p>
     * Notifies the {@link OnMessageDeleteListener} on success
     */
    private void deleteMessage() {
        // Only the message shown is deleted, as a one-element id array.
        int[] idsToDelete = new int[1];
        idsToDelete[0] = localMsg.getDatabaseId();
        new DeleteMessageTask(idsToDelete).execute();
    }

    public void openNext() {
        // Expects a loaded message; onClick checks that before calling. Without a listener set,
        // nothing happens.
        if (onNextPreviousClickListener != null)
            onNextPreviousClickListener.onNextPreviousClick(true, localMsg.getAccountid(), localMsg.getDatabaseId());
    }

    public void openPrevious() {
        if (onNextPreviousClickListener != null)
            onNextPreviousClickListener.onNextPreviousClick(false, localMsg.getAccountid(), localMsg.getDatabaseId());
    }

    public void openHTMLexternal() {
        // With no HTML part an error is shown and nothing is written.
        if (localMsg == null || localMsg.getTextHTML() == null) {
            handler.showError("No HTML Content!");
            return;
        }
        try {
            // The HTML is written to a temp file named temp.html and offered as text/html with
            // read permission granted on its URI.
            String htmlFile = Util.writeToTempFile(context, localMsg.getTextHTML(), "temp.html");
            Intent viewHtml = new Intent(Intent.ACTION_VIEW);
            viewHtml.setDataAndType(Util.getUriFromPath(getActivity(), htmlFile), "text/html");
            viewHtml.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // Opens the file directly when some app handles the intent, otherwise shows a chooser.
            if (Util.isIntentAvailable(context, viewHtml))
                startActivity(viewHtml);
            else
                startActivity(Intent.createChooser(viewHtml, saveGetString(R.string.open)));
        } catch (IOException e) {
            log.e("Error opening html content in external app: " + e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Returns the Account id of the {@link LocalMessage}, if it is set, otherwise null
     */
    public String getAccountId() {
        if (localMsg != null)
            return localMsg.getAccountid();
        return null;
    }

    /**
     * Dialog to open / save attachment
     */
    private void openSaveAttachment(final Attachment att) {
        // Builds the item list according to the OEM settings. Positions shift when saving is not
        // allowed, so the click handler tells them apart by index and the same flag.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        ArrayList<CharSequence> saveItems = new ArrayList<CharSequence>();
        saveItems.add(saveGetString(R.string.menu_attachment_open));
        if (!OEMVariables.NEVER_EXPORT_ATTACHMENTS) {
            saveItems.add(saveGetString(R.string.menu_attachment_save));
        }
        if (OEMVariables.SUPPORT_CAMERA) {
            if (att.isMimeType("image/jpeg") || att.isMimeType("image/gif") || att.isMimeType("image/png"))
                saveItems.add(saveGetString(R.string.menu_attachment_save_to_gallery));
        }
        // The title mentions saving only when more than the open item is offered.
        if (saveItems.size() > 1)
            dlgBuilder.setTitle(saveGetString(R.string.menu_attachment_open) + " / " + saveGetString(R.string.save));
        else
            dlgBuilder.setTitle(saveGetString(R.string.menu_attachment_open));
        dlgBuilder.setItems(saveItems.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                switch (arg1) {
                    // To open, a part held in memory is first written to a temp file and its path
                    // stored on the attachment, so later opens use the file directly. Write
                    // failures are logged and shown.
                    case 0:
                        if (att.getFilepath() != null) {
                            openAttachment(att);
                        } else if (att.getMsgPart() != null) {
                            try {
                                File attFile = localMsg.saveAttachmentToTemp(att.getMsgPart());
                                att.setFilepath(attFile.getAbsolutePath());
                                openAttachment(att);
                            } catch (MessagingException e) {
                                log.e("Error saving attachment to temp " + att.getFilename() + ": " + e, e.getStackTrace());
                                handler.showError(saveGetString(R.string.messageview_error_saving_attachment_to_temp, att.getFilename(), e.getMessage()));
                            } catch (IOException e) {
                                log.e("Error saving attachment to temp " + att.getFilename() + ": " + e, e.getStackTrace());
                                handler.showError(saveGetString(R.string.messageview_error_saving_attachment_to_temp, att.getFilename(), e.getMessage()));
                            }
                        }
                        break;
                    case 1:
                        // When export is disallowed, the save item is absent, so index 1 can only
                        // be the gallery item and the attachment goes through SaveImageTask like
                        // case 2.
                        if (OEMVariables.NEVER_EXPORT_ATTACHMENTS) {
                            File attFile = null;
                            if (att.getFilepath() != null) {
                                attFile = new File(att.getFilepath());
                            } else if (att.getMsgPart() != null) {
                                try {
                                    attFile = localMsg.saveAttachmentToTemp(att.getMsgPart());
                                } catch (MessagingException e) {
                                    log.e("Error saving attachment to temp " + att.getFilename() + ": " + e, e.getStackTrace());
                                    handler.showError(saveGetString(R.string.messageview_error_saving_attachment_to_temp, att.getFilename(), e.getMessage()));
                                } catch (IOException e) {
                                    log.e("Error saving attachment to temp " + att.getFilename() + ": " + e, e.getStackTrace());
                                    handler.showError(saveGetString(R.string.messageview_error_saving_attachment_to_temp, att.getFilename(), e.getMessage()));
                                }
                            }
                            if (attFile != null) {
                                new SaveImageTask(context, attFile, handler, null).execute();
                            }
                        } else {
                            try {
                                String attPath = null;
                                if (att.getFilepath() != null) {
                                    File origFile = new File(att.getFilepath());
                                    // A file already on disk is copied into the Download folder
                                    // under a name from getDownloadFile. A part is saved by the
                                    // message itself and its path stored on the attachment.
                                    File saveFile = Util.getDownloadFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download", origFile.getName());
                                    attPath = saveFile.getAbsolutePath();
                                    Util.copyFile(origFile, saveFile);
                                } else {
                                    attPath = localMsg.saveAttachment(att.getMsgPart());
                                    att.setFilepath(attPath);
                                }
                                Toast.makeText(context, saveGetString(R.string.messageview_attachment_saved_to, attPath), Toast.LENGTH_LONG).show();
                            } catch (MessagingException e) {
                                log.e("Error saving attachment " + att.getFilename() + ": " + e, e.getStackTrace());
                                handler.showError(saveGetString(R.string.messageview_error_saving_attachment, att.getFilename(), e.getMessage()));
                            } catch (IOException e) {
                                log.e("Error saving attachment " + att.getFilename() + ": " + e, e.getStackTrace());
                                handler.showError(saveGetString(R.string.messageview_error_saving_attachment, att.getFilename(), e.getMessage()));
                            }
                        }
                        break;
                    // Gets a file for the image from its path or by writing the part to temp, then
                    // hands it to SaveImageTask; a failed write skips the save.
                    case 2: // save to gallery
                        File attFile = null;
                        if (att.getFilepath() != null) {
                            attFile = new File(att.getFilepath());
                        } else if (att.getMsgPart() != null) {
                            try {
                                attFile = localMsg.saveAttachmentToTemp(att.getMsgPart());
                            } catch (MessagingException e) {
                                log.e("Error saving attachment to temp " + att.getFilename() + ": " + e, e.getStackTrace());
                                handler.showError(saveGetString(R.string.messageview_error_saving_attachment_to_temp, att.getFilename(), e.getMessage()));
                            } catch (IOException e) {
                                log.e("Error saving attachment to temp " + att.getFilename() + ": " + e, e.getStackTrace());
                                handler.showError(saveGetString(R.string.messageview_error_saving_attachment_to_temp, att.getFilename(), e.getMessage()));
                            }
                        }
                        if (attFile != null) {
                            new SaveImageTask(context, attFile, handler, null).execute();
                        }
                        break;
                }
            }
        });
        dlgBuilder.create().show();
    }

    private void openAttachment(Attachment att) {
        // If the stored file is gone, the path is cleared in memory, in the database and in the
        // adapter, so the next click starts a fresh download.
        if (att.getFilepath() != null && new File(att.getFilepath()).exists()) {
            att.openAttachment(context, localMsg.pgpKeyDbId, decryptionPassword);
        } else {
            log.e("Error attachment removed " + att.getFilename() + "!");
            handler.showError(saveGetString(R.string.messageview_error_attachment_removed, att.getFilename()));
            att.setFilepath(null);
            msgDb.upateAttachment(att);
            attachmentAdapter.update(att);
        }
    }

    private void openAddContact(String contact) {
        // Values shorter than 4 characters are ignored. Only the first parsed address and its
        // personal name go to the contacts app. With no contacts app, or on a parse error, the raw
        // text is copied to the clipboard.
        if (contact == null || contact.length() < 4) return;
        try {
            InternetAddress[] addresses = InternetAddress.parse(contact);
            if (addresses.length > 0) {
                Intent addCon = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
                addCon.setData(Uri.fromParts("mailto", addresses[0].getAddress(), null));
                addCon.putExtra(ContactsContract.Intents.Insert.NAME, addresses[0].getPersonal());
                if (Util.isIntentAvailable(context, addCon))
                    startActivity(addCon);
                else {
                    ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(contact, contact));
                }
            }
        } catch (AddressException e) {
            log.e("Error parsing address " + contact + ": " + e.getMessage(), e.getStackTrace());
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(contact, contact));
        }
    }

    /**
     * Opens edit draft
     */
    private void openEditDraft() {
        // Draft editing passes the stored headers and plain text, not the protected values, plus
        // the draft id so the composer edits this draft.
        Intent editDraft = new Intent(context, MessageComposer.class);
        editDraft.putExtra("at.brirono.android.r2mail2.intent.accountid", localMsg.getAccountid());
        editDraft.putExtra("at.brirono.android.r2mail2.intent.text", localMsg.getTextPlain());
        editDraft.putExtra("at.brirono.android.r2mail2.intent.to", localMsg.getTo());
        editDraft.putExtra("at.brirono.android.r2mail2.intent.cc", localMsg.getCc());
        editDraft.putExtra("at.brirono.android.r2mail2.intent.subject", localMsg.getSubject());
        editDraft.putExtra("at.brirono.android.r2mail2.intent.smime", localMsg.getSecurityState());
        editDraft.putExtra("at.brirono.android.r2mail2.intent.draftid", localMsg.getDatabaseId());
        // Attachments are gathered like in forward: existing files, and parts written to temp
        // files, skipping any that fail.
        ArrayList<String> fwdAttachments = new ArrayList<String>();
        for (int i = 0; i < attachmentAdapter.getCount(); i++) {
            Attachment att = attachmentAdapter.get(i);
            if (att.getFilepath() != null) {
                fwdAttachments.add(att.getFilepath());
            } else if (att.getMsgPart() != null) {
                try {
                    File fwdAtt = localMsg.saveAttachmentToTemp(att.getMsgPart());
                    fwdAttachments.add(fwdAtt.getAbsolutePath());
                } catch (Exception e) {
                }
            }
        }
        if (fwdAttachments.size() > 0)
            editDraft.putExtra("at.brirono.android.r2mail2.intent.attachments", fwdAttachments);

        startActivity(editDraft);
        handler.exitActivityIfNotRoot();
    }

    /**
     * Returns the text from the original mail quoted for reply or forward
     *
     * @param quote if true quote else just return the text
     */
    private String getQuotedOriginalText(boolean quote) {
        // The quote header is built from the display values, so a decrypted message's protected
        // From, To and Subject are used. The short form puts From and sent date on one line; the
        // long form also lists To and Subject.
        StringBuilder str = new StringBuilder();
        if (shortQuoteInfo) {
            str.append("\n\n");
            str.append("---- ");
            str.append(saveGetString(R.string.from) + ": ");
            str.append(Util.decodeEmailString(displayFrom));
            str.append(" -- ");
            str.append(saveGetString(R.string.sent) + ": ");
            str.append(localMsg.getDateAsString());
            str.append(" ----");
            str.append("\n\n");
        } else {
            str.append("\n\n");
            str.append(saveGetString(R.string.messageview_original_message));
            str.append("\n");
            str.append(saveGetString(R.string.from) + ": ");
            str.append(Util.decodeEmailString(displayFrom));
            str.append("\n");
            str.append(saveGetString(R.string.sent) + ": ");
            str.append(localMsg.getDateAsString());
            str.append("\n");
            str.append(saveGetString(R.string.to) + ": ");
            str.append(Util.decodeEmailString(displayTo));
            str.append("\n");
            str.append(saveGetString(R.string.subject) + ": ");
            str.append(displaySubject);
            str.append("\n\n");
        }
        // Without plain text only the header block is returned, even for HTML-only messages.
        if (localMsg != null && localMsg.getTextPlain() != null) {
            if (quote) {
                // split contents, quote and append to str
                BufferedReader strReader = new BufferedReader(new StringReader(localMsg.getTextPlain()));
                String line;
                Account acc = new Account(context, localMsg.getAccountid());
                try {
                    // Each line starts with the account's quotation chars. Lines already quoted
                    // get no space, others get one. For example, with ">" the line "hi" becomes ">
                    // hi" and "> old" becomes ">> old".
                    while ((line = strReader.readLine()) != null) {
                        str.append(acc.getQuotationChars());
                        if (line.startsWith(">") || line.startsWith(acc.getQuotationChars())) {
                            str.append(line);
                        } else {
                            str.append(" ");
                            str.append(line);
                        }
                        str.append("\n");
                    }
                } catch (IOException e) {
                    log.e("error reading mail text to quote for reply");
                }
            } else
                str.append(localMsg.getTextPlain());
        }
        return str.toString();
    }

    @Override
    public void onRcptClick(TextView rcptView) {
        // The clicked text is kept for the popup's item handler, which runs later.
        contact = rcptView.getText().toString();
        ArrayList<String> contactItems = new ArrayList<>();
        contactItems.add(saveGetString(R.string.message_view_dropdown_open_contact));
        contactItems.add(saveGetString(R.string.message_view_dropdown_copy));
        contactItems.add(saveGetString(R.string.message_view_dropdown_writeto));
        if (!KeyServer.getAllKeyServers(context, true).isEmpty())
            contactItems.add(saveGetString(R.string.message_view_dropdown_search_keys));

        // A click while the popup is open only closes it, so clicking twice toggles the menu.
        if (pw != null) {
            pw.dismiss();
            pw = null;
        } else {
            PopupMenu.OnDismissListener dismissListener = new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu popupMenu) {
                    pw = null;
                }
            };
            // The dismiss listener clears pw, so after any dismissal the next click opens a new
            // popup.
            pw = new PopupMenu(context, rcptView);
            pw.setOnDismissListener(dismissListener);
            pw.setOnMenuItemClickListener(onContactItemClickListener);
            pw.inflate(R.menu.popup_menu_rcpt);
            // key search is only offered when key servers are configured
            if (KeyServer.getAllKeyServers(context, true).isEmpty())
                pw.getMenu().removeItem(R.id.rcpt_popup_searchkey);
            pw.show();
        }
    }

    /**
     * Handles the recipient popup items using the stored contact text: copy to clipboard, open or
     * create a contact, search key servers for the first parsed address, or write a new mail.
     */
    private PopupMenu.OnMenuItemClickListener onContactItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            if (item == null)
                return false;
            switch (item.getItemId()) {
                case R.id.rcpt_popup_copy:
                    ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(contact, contact));
                    break;
                case R.id.rcpt_popup_opencontact:
                    openAddContact(contact);
                    break;
                case R.id.rcpt_popup_searchkey:
                    String email = null;
                    try {
                        InternetAddress[] addresses = InternetAddress.parse(contact);
                        if (addresses != null && addresses.length > 0) {
                            email = addresses[0].getAddress();
                            KeyServerView.searchKeyServer(context, email);
                        }
                    } catch (AddressException e) {
                        log.e("Error parsing Email Address during prepare for search while on contact click: " + e.getMessage());
                    }
                    break;
                case R.id.rcpt_popup_writeto:
                    // open composer addressed to the contact
                    final Account account = new Account(context, localMsg.getAccountid());
                    // A new mail to the contact is sent from an alias if this message reached one,
                    // using the same rule as replies.
                    Intent compose = new Intent(context, MessageComposer.class);
                    final String aliasEmail = findAliasEmail(localMsg.getTo(), localMsg.getCc(), account.getAccountEmail(), account.getAliasesEmails());
                    if (aliasEmail != null) {
                        compose.putExtra("at.brirono.android.r2mail2.intent.alias_email", aliasEmail);
                    }
                    compose.putExtra("at.brirono.android.r2mail2.intent.to", Util.decodeEmailString(contact, false, false));
                    compose.putExtra("at.brirono.android.r2mail2.intent.accountid", account.getId());
                    startActivity(compose);
                    break;
                default:
                    return false;
            }
            return true;
        }
    };

    @Override
    public void onUpdateUI(int event) {
        // Events 0 and 4 redraw the content. Event 7 reloads the message data from the database
        // and runs the full load again. Event 5 only rebuilds the attachment list. Any other event
        // is ignored.
        switch (event) {
            case 0:
            case 4:
                setContent();
                break;
            case 7:
                if (localMsg != null)
                    localMsg.loadDataFromDB();
                loadMessage();
                break;
            case 5:
                if (attachmentAdapter != null && localMsg != null) {
                    attachmentAdapter.removeAll();
                    for (Attachment attachment : localMsg.getAttachments()) {
                        attachmentAdapter.add(attachment);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Message list changes do not affect the single message view.
     */
    @Override
    public void onUpdateMessageList(String accountId, String folder) {
    }

    /**
     * AsyncTask to save the Message to the Download folder
     */
    private class SaveMessageTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Context given by saveMessage; it shadows the fragment's field inside the task.
         */
        Context context;

        public SaveMessageTask(Context context) {
            this.context = context;
        }

        /**
         * The progress dialog can be cancelled, which runs dlgCancelListener.
         */
        @Override
        protected void onPreExecute() {
            handler.showProgressDialog(saveGetString(R.string.save) + "...", true, dlgCancelListener);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // Nothing is written without a loaded MIME message; the dialog still closes in
            // onPostExecute.
            if (localMsg != null && localMsg.getMimeMessage() != null) {
                // The subject is turned into a file name: '/' becomes '_', an empty subject
                // becomes "email", and long subjects are cut to 20 characters before ".eml". For
                // example, "Q3/Q4 plans for the team" becomes "Q3_Q4 plans for the .eml".
                // A missing subject is treated as empty.
                String safeSubject = displaySubject != null ? displaySubject.replaceAll("/", "_") : "";
                if (safeSubject.length() == 0)
                    safeSubject = "email";
                else if (safeSubject.length() > 20)
                    safeSubject = safeSubject.substring(0, 20);
                safeSubject += ".eml";
                // getDownloadFile builds the target in the external Download folder from the
                // cleaned subject.
                File exportFile = Util.getDownloadFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download", safeSubject);
                try {
                    // Writes the complete MIME message, headers and body, to the .eml file. Each
                    // failure type is logged and shown with the target path.
                    FileOutputStream fOs = new FileOutputStream(exportFile);
                    localMsg.getMimeMessage().writeTo(fOs);
                    fOs.close();
                    handler.toast(saveGetString(R.string.messageview_saved_message, exportFile.getAbsolutePath()));
                } catch (FileNotFoundException e) {
                    log.e("Error saving message: " + e.getMessage(), e.getStackTrace());
                    handler.showError(saveGetString(R.string.messageview_error_save_message, exportFile.getAbsoluteFile()));
                } catch (IOException e) {
                    log.e("Error saving message: " + e.getMessage(), e.getStackTrace());
                    handler.showError(saveGetString(R.string.messageview_error_save_message, exportFile.getAbsoluteFile()));
                } catch (MessagingException e) {
                    log.e("Error saving message: " + e.getMessage(), e.getStackTrace());
                    handler.showError(saveGetString(R.string.messageview_error_save_message, exportFile.getAbsoluteFile()));
                }
            }
            // The result is always -1; onPostExecute ignores it and only closes the dialog.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            handler.hideProgressDialog();
        }
    }

    /**
     * Deletes the given ids off the UI thread behind a progress dialog that cannot be cancelled.
     * It returns 1 on success and -1 otherwise.
     */
    private class DeleteMessageTask extends AsyncTask<Void, Void, Integer> {
        int[] idsToDel;

        public DeleteMessageTask(int[] ids) {
            idsToDel = ids;
        }

        @Override
        protected void onPreExecute() {
            handler.showProgressDialog(saveGetString(R.string.messagelist_deleting_message_progress), false, null);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // Only a NumberFormatException from the database call is caught and reported; success
            // returns 1.
            if (idsToDel != null) {
                try {
                    msgDb.deleteMessage(idsToDel);
                    return 1;
                } catch (NumberFormatException e) {
                    log.e("Error deleting message with id " + idsToDel, e.getStackTrace());
                    handler.showError(saveGetString(R.string.messagelist_error_deleting_message));
                }
            }
            return -1;
        }

        /**
         * The host is told about a delete only on success, while the message list is refreshed
         * either way as long as a message is loaded.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (result == 1 && onMessageDeleteListener != null)
                onMessageDeleteListener.onMessageDeleteClick();
            if (localMsg != null)
                handler.updateMessageList(localMsg.getAccountid(), localMsg.getFolder());
            handler.hideProgressDialog();
        }

    }


    /**
     * Moves the given ids into the folder passed as first execute parameter, behind a cancellable
     * progress dialog, then redraws the view and refreshes the list.
     */
    private class MoveMessageTaks extends AsyncTask<String, Void, Integer> {
        int[] idsToMove;

        public MoveMessageTaks(int[] ids) {
            idsToMove = ids;
        }

        @Override
        protected void onPreExecute() {
            handler.showProgressDialog(saveGetString(R.string.messagelist_moving_message_progress), true, dlgCancelListener);
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            if (idsToMove != null) {
                try {
                    // The account is taken from the message shown, so the moved ids must belong to
                    // that account.
                    msgDb.moveMessage(idsToMove, localMsg.getAccountid(), arg0[0]);
                } catch (NumberFormatException e) {
                    log.e("Error Moving message with id " + idsToMove, e.getStackTrace());
                    handler.showError(saveGetString(R.string.messagelist_error_moving_message));
                } catch (IOException e) {
                    log.e("Error Moving message with id " + idsToMove, e.getStackTrace());
                    handler.showError(saveGetString(R.string.messagelist_error_moving_message));
                }
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Posts event 4 so onUpdateUI runs setContent, then refreshes the list for the
            // message's account and folder and closes the dialog.
            handler.updateUI(4);
            handler.updateMessageList(localMsg.getAccountid(), localMsg.getFolder());
            handler.hideProgressDialog();
        }
    }
}
