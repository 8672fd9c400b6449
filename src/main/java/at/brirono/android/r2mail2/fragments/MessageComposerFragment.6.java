package at.brirono.android.r2mail2.fragments;

import android.content.ContentResolver;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Attachment;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.PGPProcessor;
import at.brirono.android.r2mail2.exceptions.GeneratingMailException;
import at.brirono.android.r2mail2.service.KeyCacheService;
import at.brirono.android.r2mail2.ui.AttachmentAdapter;
import at.brirono.android.r2mail2.ui.RecipientAutoCompleteView;
import at.brirono.javamailext.IDSaveMimeMessage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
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
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

/**
 * Composer screen that builds the outgoing mail from the form fields, with optional PGP signing
 * and encryption of the body and attachments.
 */
public class MessageComposerFragment extends BasicFragment implements View.OnClickListener, Constants {

    private final String TAG = MessageComposerFragment.class.getName();

    private RecipientAutoCompleteView multiTvTo;
    private RecipientAutoCompleteView multiTvCc;
    private RecipientAutoCompleteView multiTvBcc;
    private EditText subject;
    private EditText mailText;
    private CheckBox chkEnc;
    private CheckBox chkAppendSignature;
    private EditText mailTextSignature;
    private CheckBox chkAppendQuote;
    private EditText mailTextQuote;
    private Spinner accountSpinner;

    private AttachmentAdapter attachmentAdapter;

    private IDSaveMimeMessage pgpMessage;

    private ArrayList<InternetAddress> encSMIMEAddresses;
    private ArrayList<InternetAddress> encPGPAddresses;
    private ArrayList<PGPPublicKey> encPGPKeys;
    private int pgpSignerID;
    private String pgpSignPassword;
    private boolean strictCertChecking;
    private boolean signatureBelowQuote;
    private String inreplaymsgid;
    private String references;

    /**
     * Builds pgpMessage from the current form state. Every MessagingException, IOException and
     * PGPException is logged and rethrown as a GeneratingMailException carrying a localized
     * message. On failure pgpMessage may already hold a partly built message.
     */
    private void generatePGPMessage() throws GeneratingMailException {

        Account acc = (Account) accountSpinner.getSelectedItem();

        Session s = Session.getInstance(new Properties());

        pgpMessage = new IDSaveMimeMessage(s, acc);
        try {

            String mailTextStr = "";
            // "-- " with a trailing space is the signature separator. The signature sits above the
            // quote unless signatureBelowQuote is set.
            if (chkAppendSignature.isChecked() && !signatureBelowQuote) {
                mailTextStr = mailText.getText().toString() + "\n-- \n" +
                        mailTextSignature.getText().toString();
            } else {
                mailTextStr = mailText.getText().toString();
            }

            if (chkAppendQuote.isChecked()) {
                // The quote is joined straight onto the text with no separator before it, only a
                // newline after it.
                mailTextStr += mailTextQuote.getText().toString() + "\n";
            }

            if (chkAppendSignature.isChecked() && signatureBelowQuote) {
                mailTextStr += "\n-- \n" + mailTextSignature.getText().toString();
            }

            // The order of these branches matters. Signing and encrypting together needs a signer,
            // a password, the encrypt box ticked and at least one recipient key. Without recipient
            // keys the text is only signed. Without a signer or password it is only encrypted. If
            // none of these hold, the text goes out as plain text.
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
                        // A wrong password clears the stored pass and the cached key pass. Errors
                        // while clearing are swallowed so that the wrong-password error is the one
                        // that surfaces.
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

            // With no attachments the message is a single text/plain UTF-8 part. Otherwise a
            // multipart is built with the text first and each attachment after it.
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

                    // Content URIs are first copied into a temp file named after the attachment.
                    // The attachment's filepath then points at that copy, so the code below only
                    // ever handles local files.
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
                            // Copies in 1024-byte chunks until read returns 0 or -1.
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
                        // "a.pdf" becomes "a.pdf.pgp", and the attachment's filename is changed to
                        // match.
                        if (chkEnc.isChecked() && !encPGPKeys.isEmpty()) {
                            File outFile = Util.getDownloadFile(R2Mail2.TEMP_DIR,
                                    att.getFilename()+".pgp");
                            PGPProcessor.encryptFile(outFile.getAbsolutePath(), att.getFilepath(),
                                    encPGPKeys.toArray(new PGPPublicKey[0]));
                            att.setFilename(outFile.getName());
                            source = new FileDataSource(outFile.getAbsoluteFile());
                        } else {
                            source = new FileDataSource(att.getFilepath());
                        }
                    }

                    // An attachment with neither a URI nor a filepath is left out without an
                    // error.
                    if (source != null) {
                        mbpAtt.setDataHandler(new DataHandler(source));
                        mbpAtt.setFileName(att.getFilename());
                        mp.addBodyPart(mbpAtt);
                    }
                }
                pgpMessage.setContent(mp);
            }
            try {
                // The display name is encoded here, which is why UnsupportedEncodingException can
                // occur.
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

            try {
                //first get the CharSequences from RecipientEditTextViews
                InternetAddress[] ia_to =InternetAddress.parse(multiTvTo.getText());
                InternetAddress[] ia_cc =InternetAddress.parse(multiTvCc.getText());
                InternetAddress[] ia_bcc =InternetAddress.parse(multiTvBcc.getText());

                // With encryption ticked, recipients without a known PGP address are dropped in
                // setRecipient.
                setRecipient(pgpMessage, Message.RecipientType.TO, ia_to, true);
                setRecipient(pgpMessage, Message.RecipientType.CC, ia_cc, true);
                setRecipient(pgpMessage, Message.RecipientType.BCC, ia_bcc, true);

                // The auto-BCC address is added unconditionally, even when encryption filtering
                // dropped other recipients.
                if(acc.getAutoBccEmail()!=null){
                    pgpMessage.addRecipient(Message.RecipientType.BCC,new InternetAddress(acc.getAutoBccEmail()));
                }
            } catch (AddressException e) {
                log.e(TAG, "Error set recipients in generate PGPMessage: " + e.getMessage(), e.getStackTrace());
                throw new GeneratingMailException(getString(R.string.messagecomposer_error_setting_rcpt));
            }

            pgpMessage.setSentDate(new Date());
            pgpMessage.setSubject(subject.getText().toString());
            pgpMessage.addHeader("X-Mailer", "R2Mail2");
            if (inreplaymsgid != null) {
                pgpMessage.setHeader("In-Reply-To", inreplaymsgid);
            }
            if (references != null) {
                pgpMessage.setHeader("References", references);
            }

            // Writes the final headers, such as MIME-Version and Message-ID, into the message
            // before it is used.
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
     * Adds rcpt to msg under rType. With the encrypt box ticked, only addresses found in the PGP
     * list (when isPGP is set) or in the S/MIME list (otherwise) are added, and the rest are
     * dropped silently. With the box unticked, all addresses are added.
     */
    private void setRecipient(MimeMessage msg, Message.RecipientType rType, InternetAddress[] rcpt, boolean isPGP)
            throws MessagingException, UnsupportedEncodingException {
        for (InternetAddress internetAddress : rcpt) {
            // Setting the personal name again encodes it for the header, and this can throw
            // UnsupportedEncodingException.
            internetAddress.setPersonal(internetAddress.getPersonal());
        }
        if (chkEnc.isChecked()) {
            for (InternetAddress Int : rcpt) {
                if (isPGP) {
                    if (encPGPAddresses.contains(Int)) {
                        // A fresh address is built from the address and the personal name, rather
                        // than adding the parsed object itself.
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

}
