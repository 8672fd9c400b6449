package at.brirono.android.r2mail2.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Attachment;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.AccountList;
import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.activity.RecipientDialog;
import at.brirono.android.r2mail2.provider.SecurityRule;
import at.brirono.android.r2mail2.ui.AttachmentAdapter;
import at.brirono.android.r2mail2.ui.RecipientAutoCompleteView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * A Fragment for composing emails.
 */
public class MessageComposerFragment extends BasicFragment implements View.OnClickListener, Constants {

    private boolean sendMail = false;
    private boolean secRuleApplied = false;

    private boolean signatureBelowQuote;
    private boolean signatureInDraft;

    private boolean showCrypto;
    private boolean rcptOnlyEmail;

    private MessageComposerHandler customHandler;
    private AttachmentAdapter attachmentAdapter;
    private String imageCompressStrategie;

    private Spinner spnEncStandard;
    private Spinner spnPGPStandard;
    private Spinner accountSpinner;

    private CheckBox chkSign;
    private CheckBox chkEnc;
    private CheckBox chkAppendSignature;
    private CheckBox chkAppendQuote;

    private LinearLayout ccLayout;
    private LinearLayout bccLayout;

    private RecipientAutoCompleteView multiTvTo;
    private RecipientAutoCompleteView multiTvCc;
    private RecipientAutoCompleteView multiTvBcc;
    private EditText subject;
    private EditText mailText;
    private EditText mailTextQuote;
    private EditText mailTextSignature;

    private HashMap<String, File> inlineMap;

    private Handler bgHandler;
    private HandlerThread bgThread;
    private Context context;

    private Runnable prepareMessageTask;

    private boolean exitAfterSave = false;
    private boolean userAbort = false;

	/**
	 * Adds the attachment to the list and, for PNG or JPEG files, applies the image compression
	 * preference. Any other preference value, and any other MIME type, leaves the file at its
	 * original size. Nothing happens at all while the adapter is still null.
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
                        // In the "ask" mode only the positive button starts compression; the
                        // second button has a null listener, so choosing original size just closes
                        // the dialog and keeps the file as it was.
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

    public void setTo(ArrayList<String> rcps) {
        if (rcps != null) {
            // Clearing the field first means the list replaces any recipients already there rather
            // than adding to them; a null list leaves the field untouched.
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

    public void pressBack() {
        new CustomDialog(getActivity(), getString(R.string.messagecomposer_save_as_draft),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Starting the account list only when this is the task root keeps the user
                        // from landing outside the app after discarding.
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
                        // Saving from the back dialog marks the save as an exit, so the composer
                        // closes once the draft is written.
                        exitAfterSave = true;
                        sendMail = false;
                        onSave();
                    }
                }, getString(R.string.save));
    }

    public void showCC() {
        if (ccLayout.getVisibility() == View.GONE) {
            ccLayout.setVisibility(View.VISIBLE);
            bccLayout.setVisibility(View.VISIBLE);
        } else {
            ccLayout.setVisibility(View.GONE);
            bccLayout.setVisibility(View.GONE);
        }
    }


    public void showCryptoOpt() {
        if (spnEncStandard.getVisibility() == View.VISIBLE) {
            showCryptoOpt(false, true);
        } else {
            showCryptoOpt(true, true);
        }
    }

    private void showCryptoOpt(boolean visible, boolean forceShow) {
        if (forceShow || showCrypto) {
            if (visible) {
                spnEncStandard.setVisibility(View.VISIBLE);
                // The PGP variant spinner is only shown when the encryption standard is not
                // position 3.
                if (spnEncStandard.getSelectedItemPosition() != 3) {
                    spnPGPStandard.setVisibility(View.VISIBLE);
                }
            } else {
                spnEncStandard.setVisibility(View.GONE);
                spnPGPStandard.setVisibility(View.GONE);
            }
        }
    }

    public void onSend() {
        log.i("send clicked");
        multiTvTo.addCurrentItem();
        multiTvCc.addCurrentItem();
        multiTvBcc.addCurrentItem();

        // check if we have this recipient in a security rule
        if (!secRuleApplied) {
            InternetAddress[] inetAddresses;
            try {
                // All three recipient fields are joined and parsed together, so any invalid
                // address in any field aborts the send and shows an error.
                inetAddresses = InternetAddress.parse(multiTvTo.getText() + ", " + multiTvCc.getText() + ", " + multiTvBcc.getText());
            } catch (AddressException e) {
                log.e("Error parsing email address: " + e.getMessage(), e.getStackTrace());
                handler.showError(getString(R.string.messagecomposer_error_invalid_email_add, e.getMessage()));
                return;
            }

            secRuleApplied = true;
            // The current sign and encrypt choice is coded as 1 for neither, 2 for sign, 3 for
            // encrypt, and 4 for both; this value is passed to the rule lookup.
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
                    switch (secRule.getEncryptionType()) {
                        case 0:
                            chkEnc.setChecked(false);
                            break;
                        case 1:
                            chkEnc.setChecked(true);
                            // Position 3 of the encryption spinner is treated as the standard that
                            // hides the PGP spinner (see showCryptoOpt). Position 2 together with
                            // the PGP spinner index picks between two PGP variants.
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
                    // Only the first recipient with a matching rule is applied.
                    return;
                }
            }
        }
        checkHandler();
        userAbort = false;
        sendMail = true;
        bgHandler.post(prepareMessageTask);
    }

    public void onSave() {
        log.i("save clicked");

        multiTvTo.addCurrentItem();
        multiTvCc.addCurrentItem();
        multiTvBcc.addCurrentItem();

        checkHandler();
        userAbort = false;
        sendMail = false;
        // Drafts drop the signature unless the preference keeps it. This unchecks the box the user
        // sees as well.
        if (!signatureInDraft) {
            chkAppendSignature.setChecked(false);
        }

        bgHandler.post(prepareMessageTask);
    }

    private void checkHandler() {
        // The worker thread is recreated when it has died, so send or save still work after the
        // thread has been quit.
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
                    // If the typed text could not be added as one item, its comma-separated pieces
                    // longer than 3 characters are offered in the recipient dialog.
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

    private Intent callIntent;

    public void setIntent(Intent i) {
        this.callIntent = i;
    }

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
                    // The substring skips the 7 characters of "mailto:". Any query part after "?"
                    // is dropped, and the address part is URL-decoded and split on commas.
                    toArray = URLDecoder.decode(sTo.substring(7)).split(",");
                } else {
                    toArray = URLDecoder.decode(sTo.substring(7, toIndex)).split(",");
                }
                for (String to : toArray) {
                    multiTvTo.addItem(to);
                }
            } else {
                // For other schemes the scheme-specific part is split on commas and each piece is
                // taken as a recipient.
                String tmp = mailTo.getSchemeSpecificPart();
                if (tmp != null) {
                    String[] toArray = tmp.split(",");
                    for (String to : toArray) {
                        multiTvTo.addItem(to);
                    }
                }
            }
        }

        CharSequence text = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            mailText.append(text);
        }
        // The Cc and Bcc rows are shown only when the intent filled them, so prefilled addresses
        // stay visible.
        if (multiTvCc.getText().length() > 0) {
            ccLayout.setVisibility(View.VISIBLE);
        }
        if (multiTvBcc.getText().length() > 0) {
            bccLayout.setVisibility(View.VISIBLE);
        }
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
                    // DISPLAY_NAME and SIZE are read by column index 0 and 1, so their order in
                    // this projection must match the getString and getInt calls below.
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

            // A size from the content resolver is used as is; only when none was found is the size
            // taken from the local file. Non-file schemes fall back to 0.
            if (fileSize < 0) {
                if ("file".equalsIgnoreCase(scheme)) {
                    localFile = uri.getPath();
                    if (localFile != null) {
                        // File URIs that resolve inside this application's own data directory are
                        // refused, so that private app files cannot be attached and sent out.
                        if (isInAppDataDir(new File(localFile))) {
                            log.e("Attachment refused, file is located in the application data directory: " + localFile);
                            return null;
                        }
                        // The cast binds before the division, so the long length is truncated to
                        // int first and then divided, giving kilobytes. For example, 5,000,000
                        // bytes gives 4882. Files of 2 GiB or more overflow the cast before the
                        // division.
                        fileSize = (int) new File(localFile).length() / 1024;
                    }
                } else {
                    fileSize = 0;
                }
            }

            // When the file came from a file URI, the local path is stored; otherwise the URI
            // string is stored together with the resolved MIME type. If no filename could be
            // found, the result is null.
            if (filename != null && localFile != null) {
                att = new Attachment(filename, localFile, fileSize);
            } else if (filename != null && uri != null) {
                att = new Attachment(filename, mimeType, uri.toString(), fileSize);
            }
            return att;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private boolean isInAppDataDir(File file) throws IOException {
        // Both paths are made canonical, so ".." segments and symlinks cannot make a file inside
        // the data directory look like it is outside. The separator check below also keeps a
        // sibling such as "dataDir2" from matching by prefix.
        File dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalFile();
        String filePath = file.getCanonicalFile().getPath();
        String dataPath = dataDir.getPath();
        return filePath.equals(dataPath) || filePath.startsWith(dataPath + File.separator);
    }

    /**
     * lets create an html text part
     */
    private String getHTMLText(Account acc) {
        StringBuffer sb = new StringBuffer();
        sb.append("<html><body>");

        // start with the text Message
        String messageText = mailText.getText().toString();
        if (messageText != null) {
            Util.appendTextToHTML(messageText, sb);
        }

        // With signatureBelowQuote the quote comes before the signature; otherwise the quote is
        // appended at the very end. Exactly one of these two quote blocks runs when quoting is
        // enabled.
        if (chkAppendQuote.isChecked() && signatureBelowQuote) {
            Util.appendTextToHTML(mailTextQuote.getText().toString(), sb);
        }

        // add text signature if there is no html signature
        if (acc.getHtml_signature() == null && chkAppendSignature.isChecked()) {
            // "-- " with a trailing space is the usual signature delimiter line. It is added only
            // for plain-text signatures, so an HTML signature is never written twice.
            Util.appendTextToHTML("\n-- \n" + mailTextSignature.getText().toString(), sb);
        }

        // add html signature if there is one
        if (acc.getHtml_signature() != null && chkAppendSignature.isChecked()) {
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

                    // pos marks the end of the text already copied from sigString. Each match
                    // copies the text up to the src value and then writes a replacement value in
                    // its place; the rest of the tag is copied on the next pass or by the final
                    // substring.
                    int pos = 0;
                    int cnt = 0;

                    if (matcher.find()) {
                        do {
                            sb.append(sigString, pos, matcher.start(1));
                            pos = matcher.end(1);
                            cnt++;

                            String imgfile = matcher.group(1);
                            // Data URIs and remote URLs are kept as written. Only relative paths
                            // are resolved against the signature file's directory, and they are
                            // inlined only if that file exists.
                            if (!imgfile.startsWith("data:") && !imgfile.startsWith("http://") && !imgfile.startsWith("https://")) {
                                File imgFile = new File(f.getParent(), imgfile);
                                if (imgFile.exists()) {
                                    // The Content-ID key adds a running counter, so the same image
                                    // used twice gets distinct ids, for example "<logo.png@1>" and
                                    // "<logo.png@2>". The key in angle brackets must match the
                                    // "cid:" reference written into the HTML.
                                    inlineMap.put("<" + imgfile + "@" + cnt + ">", imgFile);
                                    sb.append("cid:").append(imgfile).append("@").append(cnt);
                                } else {
                                    sb.append(imgfile);
                                }
                            } else {
                                sb.append(imgfile);
                            }

                        } while (matcher.find());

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
}
