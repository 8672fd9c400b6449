package at.brirono.android.r2mail2.fragments;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Attachment;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.OEMVariables;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.PGPProcessor;
import at.brirono.android.r2mail2.exceptions.GeneratingMailException;
import at.brirono.android.r2mail2.service.KeyCacheService;
import at.brirono.android.r2mail2.ui.AttachmentAdapter;
import at.brirono.android.r2mail2.ui.EmailAddressAdapter;
import at.brirono.android.r2mail2.ui.RecipientAutoCompleteView;
import at.brirono.javamailext.IDSaveMimeMessage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

public class MessageComposerFragment extends BasicFragment implements
        View.OnClickListener, Constants {

    private final String TAG = at.brirono.android.r2mail2.fragments.MessageComposerFragment.class
            .getName();
    private Spinner accountSpinner;
    private EditText subject;
    private RecipientAutoCompleteView multiTvTo;
    private RecipientAutoCompleteView multiTvCc;
    private RecipientAutoCompleteView multiTvBcc;
    private EditText mailText;
    private EditText mailTextQuote;
    private EditText mailTextSignature;
    private CheckBox chkAppendQuote;
    private CheckBox chkAppendSignature;
    private Spinner spnEncStandard;
    private Spinner spnPGPStandard;
    private IDSaveMimeMessage mimeMessage;
    private IDSaveMimeMessage pgpMessage;
    private int signerID;
    private int pgpSignerID;
    private String pgpSignPassword;
    private EmailAddressAdapter rcptToAdapter;
    private Handler bgHandler;
    private HashMap<String, File> inlineMap;
    private String inreplaymsgid;
    private String references;
    private boolean signatureBelowQuote;
    private AttachmentAdapter attachmentAdapter;

    /**
     * Saves the form fields, selected spinner positions and attachment paths and URIs so the
     * composer can be rebuilt after recreation.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the cursor closes the recipient suggestion data held by the adapter.
        if (rcptToAdapter != null)
            rcptToAdapter.changeCursor(null);

        // The temp lock taken for the composer is released here whenever the fragment is
        // destroyed.
        app.releaseTempLock();

        if (bgHandler != null) {
            // Stops the background looper; otherwise its thread keeps running after the fragment
            // is gone.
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
     * Builds a message from the current form state and stores it in pgpMessage when pgp is true,
     * or in mimeMessage otherwise.
     */
    private void generateMimeMessage(boolean pgp)
            throws GeneratingMailException {
        // getting the session
        Properties props = new Properties();
        Account acc = (Account) accountSpinner.getSelectedItem();

        Session session = Session.getInstance(props);

        IDSaveMimeMessage msg = new IDSaveMimeMessage(session, acc);

        try {

            String htmlText = null;
            if (acc.getHtml_signature() != null) {
                htmlText = getHTMLText(acc);
            }


            // The signature goes either above or below the quote depending on signatureBelowQuote,
            // always after the standard "-- " separator line. With both boxes checked and the
            // signature above, the order is body, separator, signature, quote.
            String text = null;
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

                // Signing wraps the fully assembled text, so body, quote and signature must all be
                // appended before this point or they fall outside the signature.
                if (privkey != null)
                    text = PGPProcessor.signText(text, privkey, key.getPublicKey());
            }

            // A single-part message is built only when there are no attachments and no HTML
            // signature; any of those needs a multipart body.
            if (attachmentAdapter.isEmpty() && htmlText == null) {
                msg.setText(text);

                if (R2Mail2.FORCE_BASE64_ENCODING)
                    msg.setHeader("Content-Transfer-Encoding", "base64");
                else
                    msg.setHeader("Content-Transfer-Encoding", "quoted-printable");
            } else {
                Multipart mp = null;
                // Inline images referenced by Content-ID need a "related" multipart so the HTML
                // part can resolve them; with no inline files a plain multipart is enough.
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

                // With an HTML signature the text and HTML versions are wrapped together in an
                // "alternative" multipart, which then replaces msgPart as the first body part.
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

                // The text or alternative part is added first so it stays the main body ahead of
                // every attachment.
                mp.addBodyPart(msgPart);

                // Add attachments and so on
                for (final Attachment attachment : attachmentAdapter.getAttachments()) {
                    MimeBodyPart p2 = new MimeBodyPart();
                    // Content URIs cannot be read by FileDataSource, so their data is first copied
                    // into a file in the temp directory and the attachment is pointed at that
                    // copy.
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
                            // Copies in 1024-byte chunks until read returns -1 at end of stream.
                            while ((len = is.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                            out.flush();
                            out.close();
                            // Later steps read the attachment through this path, so it has to be
                            // set before the FileDataSource is created.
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
                    // Attachments with neither a readable URI nor a file path are silently left
                    // out of the message.
                    if (attachment.getFilepath() != null)
                        fds = new FileDataSource(attachment.getFilepath());

                    if (fds != null) {
                        p2.setDataHandler(new DataHandler(fds));
                        p2.setFileName(attachment.getFilename());
                        p2.setHeader("Content-Transfer-Encoding", "base64");
                        mp.addBodyPart(p2);
                    }
                }

                // Each inline file is added under its Content-ID. The file name is the ID with its
                // first character dropped, cut at the first "@"; for example "<img1@host>" becomes
                // "img1".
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
                // Depending on the OEM setting, the From header carries only the address or the
                // address plus the account display name; only the second form can throw
                // UnsupportedEncodingException.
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

                // An empty field parses to an empty array, so a missing Cc or Bcc adds no
                // recipients.
                InternetAddress[] toarr = InternetAddress
                        .parse(multiTvTo.getText());
                InternetAddress[] cc = InternetAddress.parse(multiTvCc
                        .getText());
                InternetAddress[] bcc = InternetAddress.parse(multiTvBcc
                        .getText());

                // The pgp flag is passed on so that recipients are set for the PGP or the S/MIME
                // variant of the message.
                setRecipient(msg, Message.RecipientType.TO, toarr, pgp);
                setRecipient(msg, Message.RecipientType.CC, cc, pgp);
                setRecipient(msg, Message.RecipientType.BCC, bcc, pgp);

                // The account's auto-Bcc address is added on top of any Bcc entered by the user.
                if (acc.getAutoBccEmail() != null) {
                    InternetAddress addr = new InternetAddress(acc.getAutoBccEmail());
                    msg.addRecipient(Message.RecipientType.BCC, addr);
                }

            } catch (AddressException e) {
                log.e(TAG, "Error set recipients in generate MimeMessage: " + e.getMessage(), e.getStackTrace());
                throw new GeneratingMailException(getString(R.string.messagecomposer_error_setting_rcpt));
            }

            msg.setSentDate(new Date());

            // A hidden subject field leaves the message without a Subject header.
            if (subject.getVisibility() != View.GONE)
                msg.setSubject(subject.getText().toString());

            // Set Mailer
            msg.addHeader("X-Mailer", "R2Mail2");

            if (inreplaymsgid != null)
                msg.setHeader("In-Reply-To", inreplaymsgid);

            if (references != null)
                msg.setHeader("References", references);

            // saveChanges updates the headers from the content; it must run after every header and
            // body change above and before the message is stored.
            msg.saveChanges();

            // Only one of the two fields is replaced per call, so the S/MIME and PGP variants can
            // be kept side by side.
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
}
