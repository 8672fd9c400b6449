/*
 * Parses a JavaMail MimeMessage into text, HTML and calendar parts and a list of attachments, and
 * detects and unwraps S/MIME and PGP protection. The constructor sorts the message into one
 * security state. parse() then builds the parts list, but for encrypted mail it only collects
 * recipient data and stops. decryptSMIME or decryptPGP later replace the message and run
 * internalParse again on the decrypted content. verifySMIME and verifyPGP check signatures using
 * what parsing stored, and they merge protected headers into the shared MemoryHoleHeaders with a
 * priority chosen from the state. Parsing needs the local flag; the getters expose parts,
 * attachments, results, key IDs and pending-work flags.
 */
package at.brirono.javamailext;

import at.brirono.android.r2mail2.Attachment;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.crypto.MemoryHoleHeaders;
import at.brirono.android.r2mail2.crypto.PGPProcessor;
import at.brirono.android.r2mail2.crypto.SMIMEInspector;
import at.brirono.android.r2mail2.crypto.SMimeProcessor;
import at.brirono.android.r2mail2.crypto.ValidationResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.mail.smime.SMIMEEnvelopedParser;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedParser;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

public class MimeParser {

    static {
        // S/MIME parts need content handlers that work with android-activation
        SMIMECommandMap.install();
    }

    // results
    public static final int PLAIN = 0;
    /**
     * Values 1 through 7 form the contiguous S/MIME range that isSMime tests with a single >= / <=
     * comparison, so new S/MIME states must stay inside it.
     */
    public static final int SMIME_SIGNED = 1;
    public static final int SMIME_ENVELOPED = 2;
    public static final int SMIME_ENVELOPED_SIGNEDONLY = 3;
    public static final int SMIME_ENCRYPTED = 4;
    public static final int SMIME_ENCRYPTED_AND_SIGNED = 5;
    public static final int SMIME_COMPRESSED = 6;
    public static final int SMIME_UNKNOWN = 7;

    /**
     * PGP states start at 10, which leaves a gap after the S/MIME range. The PGP/MIME values 10–12
     * and the inline values 13–15 are each contiguous, because isPGPMime and isPGPInline test them
     * as ranges.
     */
    public static final int PGP_MIME_SIGNED = 10;
    public static final int PGP_MIME_ENCRYPTED = 11;
    public static final int PGP_MIME_ENCRYPTED_AND_SIGNED = 12;
    public static final int PGP_INLINE_SIGNED = 13;
    public static final int PGP_INLINE_ENCRYPTED = 14;
    public static final int PGP_INLINE_ENCRYPTED_AND_SIGNED = 15;

    /**
     * Lies outside both PGP ranges, so isPGPMime, isPGPInline and isNotEncrypted are all false for
     * it, and isEncrytped reports it as encrypted.
     */
    public static final int PGP_UNKOWN = 16;

    // types of mail content
    public static final String TYPE_TEXT = "text/plain";
    public static final String TYPE_HTML = "text/html";
    public static final String TYPE_CALENDER = "text/calendar";

    /**
     * Headers left out when the outer message's header lines are copied onto the rebuilt PGP
     * message in parseMultiPart. The rebuilt message takes its content headers from its own
     * multipart instead.
     */
    public static final String[] CONTENT_HEADERS = new String[]{"Content-Type", "Content-Description", "Content-Disposition",
            "Content-Transfer-Encoding"};

    /**
     * The %s receives a label such as "begin pgp encrypted part". The result is the marker
     * "\n\n***===*** begin pgp encrypted part ***===***\n\n" placed before an inline-PGP text
     * part, with a matching "end" marker after it.
     */
    public static final String DEFAULT_TEXT_PGPINLINE_PART = "\n\n***===*** %s ***===***\n\n";
    public static final String DEFAULT_TEXT_SEPARATOR = "\n\n***===***===***===***\n\n";

    /**
     * HTML counterpart of the inline-PGP marker: "begin pgp signed part" becomes "<hr/>begin pgp
     * signed part<hr/>".
     */
    public static final String DEFAULT_HTML_PGPINLINE_PART = "<hr/>%s<hr/>";
    public static final String DEFAULT_HTML_SEPARATOR = "<hr/>";

    /**
     * Current message being parsed. It is replaced by the decrypted message after decryptSMIME or
     * a successful PGP/MIME decryption, and by a rebuilt message in the PGP workaround inside
     * parseMultiPart.
     */
    private MimeMessage mimeMessage;
    /**
     * Passed to SMIMESignedParser when not null, so signed content can be backed by this file
     * instead of memory.
     */
    private File tempFile;

    /**
     * Makes parse() run only once. Decryption re-parses by calling internalParse directly, which
     * bypasses this guard.
     */
    private boolean isParsed = false;
    /**
     * One of the result constants above. It is first set by the constructor and may be recomputed,
     * combined with the previous value, or raised from PLAIN to an inline-PGP state during parsing
     * and decryption.
     */
    private int securityState = PLAIN;
    private boolean hasInlineImages = false;

    /**
     * Filled only by internalParse and parseMultiPart. The inline PGP decrypt and verify steps
     * swap in a rebuilt list, in which each processed part is a new object.
     */
    private ArrayList<MessagePart> messageParts = new ArrayList<MessagePart>();
    private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    private ArrayList<String> parsingErrors = new ArrayList<String>();

    /**
     * Collects protected headers from decrypted or verified content. clear() does not reset it, so
     * headers loaded before a re-parse remain.
     */
    private MemoryHoleHeaders memoryHoleHeaders = new MemoryHoleHeaders();

    // the following members store some data if parsing was performed if a local message was desired.
    private boolean isSMIMEEncryptedToDecrypt = false;
    private boolean isSMIMESignedToVerify = false;
    private String smimeEncryptionAlgOID = null;
    /**
     * Starts as an empty store, so canDecryptSmime finds no recipient until an S/MIME encrypted
     * message has been parsed.
     */
    private RecipientInformationStore smimeRecipientStore = new RecipientInformationStore(new ArrayList<RecipientInformation>());
    private SMIMESignedParser smimeSignedParser;

    private boolean hasPGPEncryptedPartsToDecrypt = false;
    private boolean hasPGPSignedPartsToVerify = false;

    /**
     * Replaced as a whole, not appended to. In checkInlinePGP each matching part overwrites it, so
     * with several armored parts the last one's key IDs remain.
     */
    private List<Long> pgpRecipientKeyIds = new ArrayList<Long>();
    private List<Long> pgpSignatureKeyIds = new ArrayList<Long>();

    /**
     * Handed unchanged to every PGPProcessor decrypt call, so it must be set before decryptPGP to
     * take effect.
     */
    private boolean pgpIgnoreIntegrityProtection = false;

    private ValidationResult.PGPSignatureValidationResult pgpMimeVerificationResult;
    private ValidationResult.PGPDecryptionResult pgpMimeDecryptionResult;

    /**
     * The inline result lists are filled by decryptPGP and verifyPGP. The decryption list gains
     * one entry per encrypted part attempted. The verification list gains one entry, possibly
     * null, per successfully decrypted part, and one per verified clear-signed part.
     */
    private List<ValidationResult.PGPDecryptionResult> pgpInlineDecryptionResult = new ArrayList<ValidationResult.PGPDecryptionResult>();
    private List<ValidationResult.PGPSignatureValidationResult> pgpInlineVerificationResult = new ArrayList<ValidationResult.PGPSignatureValidationResult>();

    private ValidationResult.SignatureValidationResult smimeSignatureValidationResult;
    private ValidationResult.SMIMEDecryptionResult smimeDecryptionResult;

    /**
     * Used only to log the elapsed parse time.
     */
    private long parsingStartMS = 0;

    /**
     * With DOTALL and matches(), the whole string must begin, after optional whitespace, with the
     * armor line. For example, "\n -----BEGIN PGP MESSAGE-----\n..." matches, but "Hi\n-----BEGIN
     * PGP MESSAGE-----" does not.
     */
    private final Pattern pgpEncPattern = Pattern.compile("^\\s*-----BEGIN PGP MESSAGE-----.*", Pattern.DOTALL);
    private final Pattern pgpSigPattern = Pattern.compile("^\\s*-----BEGIN PGP SIGNED MESSAGE-----.*", Pattern.DOTALL);

    /**
     * Parsing and CMS inspection of enveloped S/MIME content happen only when this is true. When
     * it is false, parseSecurityState reports SMIME_ENVELOPED without reading the body.
     */
    private boolean local = false;

    /**
     * mimeMessage and local must be assigned before parseSecurityState runs, because in local mode
     * that method may call parseEnvelopedDetails, which reads the mimeMessage field.
     */
    public MimeParser(MimeMessage msg, boolean local, File tempFile) {
        this.mimeMessage = msg;
        this.local = local;
        this.tempFile = tempFile;
        try {
            // Failures during classification are recorded rather than thrown, so construction
            // always succeeds and securityState stays PLAIN when classification throws.
            securityState = parseSecurityState(msg);
        } catch (MessagingException e) {
            parsingErrors.add(e.getMessage());
        } catch (IOException e) {
            parsingErrors.add(e.getMessage());
        }
    }

    /**
     * Empties only the three lists; flags, key IDs, results and memoryHoleHeaders are kept.
     * internalParse calls this first, so a re-parse after decryption replaces the parts instead of
     * appending to them.
     */
    public void clear() {
        messageParts.clear();
        attachments.clear();
        parsingErrors.clear();
    }

    /**
     * Exceptions from internalParse propagate and leave isParsed false, so a failed parse can be
     * attempted again.
     */
    public void parse() throws IOException, MessagingException {
        if (!isParsed) {
            parsingStartMS = new Date().getTime();
            FileLogger.DEBUG("MimeParser", "Start parsing ....");
            internalParse(securityState);
            FileLogger.DEBUG("MimeParser", "... finished parsing after " + (getParsingTime() / 1000) + " s");
        }
    }

    /**
     * Milliseconds since parse() started. The log divides it by 1000 with integer division, so
     * 2500 ms is shown as 2 s.
     */
    private long getParsingTime() {
        return (new Date().getTime()) - parsingStartMS;
    }

    /**
     * previousSecurityState lets combined states survive a re-parse. For example, decryptSMIME
     * passes SMIME_ENCRYPTED, and when the decrypted message is classified as SMIME_SIGNED, the
     * state becomes SMIME_ENCRYPTED_AND_SIGNED.
     */
    private void internalParse(int previousSecurityState) throws IOException, MessagingException {

        // Every parse, including the re-parse after decryption, requires local content.
        if (this.local == false) {
            throw new IOException("Parsing is only allowed with local content");
        }

        clear();

        // Recomputed from the current mimeMessage, which after decryption is the decrypted
        // message, so the old state no longer applies here.
        this.securityState = parseSecurityState(mimeMessage);
        Object content = null;
        String contentTypeStr = null;

        // The inner signed body part becomes content/contentTypeStr and goes through the same
        // dispatch below as plain mail. The parser is kept for verifySMIME.
        if (this.securityState == SMIME_SIGNED || this.securityState == SMIME_ENVELOPED_SIGNEDONLY) {

            try {
                isSMIMESignedToVerify = true;
                // A multipart/signed message carries detached signatures and is parsed from its
                // multipart. Otherwise the message is an opaque pkcs7-mime signed-data body and is
                // parsed from the message itself.
                if (mimeMessage.isMimeType("multipart/signed")) {
                    MimeMultipart mmp = (MimeMultipart) mimeMessage.getContent();
                    if (tempFile != null) {
                        smimeSignedParser = new SMIMESignedParser(new BcDigestCalculatorProvider(), mmp, tempFile);
                    } else {
                        smimeSignedParser = new SMIMESignedParser(new BcDigestCalculatorProvider(), mmp);
                    }
                } else {
                    if (tempFile != null) {
                        smimeSignedParser = new SMIMESignedParser(new BcDigestCalculatorProvider(), mimeMessage, tempFile);
                    } else {
                        smimeSignedParser = new SMIMESignedParser(new BcDigestCalculatorProvider(), mimeMessage);
                    }
                }
                MimeBodyPart mimeBodyPart = smimeSignedParser.getContent();
                contentTypeStr = mimeBodyPart.getContentType();
                content = mimeBodyPart.getContent();

                // An encrypted message whose decrypted content turns out to be signed is reported
                // as encrypted and signed.
                if (previousSecurityState == SMIME_ENCRYPTED)
                    this.securityState = SMIME_ENCRYPTED_AND_SIGNED;

            } catch (IllegalArgumentException e) {
                // In each catch, content stays null, so the null check after this chain also
                // records an error.
                parsingErrors.add("Error loading SMIME message bad algo identifier: " + e.getMessage());
            } catch (SMIMEException e) {
                parsingErrors.add("Error loading SMIME signed message: " + e.getMessage());
            } catch (CMSException e) {
                parsingErrors.add("Error loading SMIME signed message: " + e.getMessage());
            }
        } else if (this.securityState == SMIME_ENCRYPTED || this.securityState == SMIME_ENCRYPTED_AND_SIGNED) {

            // Only the recipient infos and algorithm OID are gathered. No parts are built, and the
            // method returns before checkInlinePGP; decryptSMIME later swaps in the decrypted
            // message and re-parses.
            isSMIMEEncryptedToDecrypt = true;
            try {
                // 8192 is the buffer size given to the Bouncy Castle enveloped parser.
                SMIMEEnvelopedParser se = new SMIMEEnvelopedParser(mimeMessage, 8192);

                smimeRecipientStore = se.getRecipientInfos();
                smimeEncryptionAlgOID = se.getEncryptionAlgOID();

            } catch (CMSException e) {
                parsingErrors.add("Error loading SMIME encrypted message: " + e.getMessage());
            }
            // Marked as parsed even when reading the envelope failed, so parse() will not retry.
            isParsed = true;
            return;

        } else if (this.securityState == SMIME_COMPRESSED || this.securityState == SMIME_UNKNOWN) {
            // Content stays null here, so the null check below records a second error for the same
            // message.
            parsingErrors.add("Unknown S/MIME enveloped type - smime type: " + this.securityState);
        } else if (securityState == PGP_MIME_SIGNED) {
            // The multipart content stays set, so it still reaches parseMultiPart, where the
            // detached application/pgp-signature part is skipped because of this state.
            content = mimeMessage.getContent();
            if (content instanceof Multipart) {
                Multipart smp = (Multipart) content;
                // Two parts are expected: the signed body and the detached signature.
                if (smp.getCount() == 2) {
                    hasPGPSignedPartsToVerify = true;
                    pgpSignatureKeyIds = PGPProcessor.getSigKeyIds(smp);
                    if (previousSecurityState == PGP_MIME_ENCRYPTED)
                        this.securityState = PGP_MIME_ENCRYPTED_AND_SIGNED;
                } else {
                    parsingErrors.add("Error parsing PGP MIME signed mail - got wrong number of parts: " + smp.getCount());
                }
            } else {
                parsingErrors.add("Error parsing PGP MIME signed mail - no multipart content");
            }
        } else if (securityState == PGP_MIME_ENCRYPTED) {
            // No parts are built for PGP/MIME encrypted mail. The return below leaves the work to
            // decryptPGP, which replaces the message and calls internalParse again.
            content = mimeMessage.getContent();
            if (content instanceof MimeMultipart) {
                Multipart mp = (Multipart) content;
                // Two parts are expected: the control part and the encrypted payload.
                if (mp.getCount() == 2) {
                    hasPGPEncryptedPartsToDecrypt = true;
                    pgpRecipientKeyIds = PGPProcessor.getEncKeyIds(mp);
                } else {
                    parsingErrors.add("Error parsing PGP MIME encrypted mail - got wrong number of parts: " + mp.getCount());
                }
            } else {
                parsingErrors.add("Error parsing PGP MIME encrypted mail - no multipart content");
            }
            isParsed = true;
            return;
        } else {
            contentTypeStr = mimeMessage.getContentType();
            if (contentTypeStr != null) {
                // Trailing semicolons are stripped from the stored header before getContent reads
                // it. For example, "text/plain;;" is stored as "text/plain". The local
                // contentTypeStr is stripped the same way and then lower-cased.
                if (contentTypeStr.endsWith(";")) {
                    // The regex removes the whole run of trailing semicolons in one step.
                    contentTypeStr = contentTypeStr.replaceAll(";{1,}$", "");
                    mimeMessage.setHeader("Content-Type", contentTypeStr);
                }
                contentTypeStr = contentTypeStr.toLowerCase();
            }
            content = mimeMessage.getContent();
            // Keeps the encrypted or combined state after decryption when the inner message is plain. Without
            // this, the fresh parseSecurityState result would reset it to PLAIN.
            if (previousSecurityState == PGP_MIME_ENCRYPTED_AND_SIGNED || previousSecurityState == PGP_MIME_ENCRYPTED
                    || previousSecurityState == SMIME_ENCRYPTED)
                this.securityState = previousSecurityState;
        }

        // A Multipart is walked recursively. A String is classified by substring tests on the
        // lower-cased content type, with a null type treated as plain text. Any other object type
        // throws.
        if (content == null) {
            parsingErrors.add("Error parsing mail content is null.");
        } else if (content instanceof Multipart) {
            parseMultiPart((Multipart) content, 0);
        } else if (content instanceof String) {

            if (contentTypeStr == null) {
                messageParts.add(new MessagePart((String) content, MessagePart.TYPE_TEXT, 0));
            } else if (contentTypeStr.contains(TYPE_TEXT)) {
                MessagePart messagePart = new MessagePart((String) content, MessagePart.TYPE_TEXT, 0);
                // Parsed from the lower-cased string; the charset parameter is null when absent.
                ContentType ct = new ContentType(contentTypeStr);
                messagePart.setCharSet(ct.getParameter("charset"));
                messageParts.add(messagePart);
            } else if (contentTypeStr.contains(TYPE_HTML)) {
                messageParts.add(new MessagePart((String) content, MessagePart.TYPE_HTML, 0));
            } else if (contentTypeStr.contains(TYPE_CALENDER)) {
                messageParts.add(new MessagePart((String) content, MessagePart.TYPE_CAL, 0));
            } else {
                // Throwing here skips checkInlinePGP and leaves isParsed false.
                throw new MessagingException("Content-Type " + contentTypeStr + " not supported!");
            }
        } else if (content != null) {
            throw new MessagingException("Content-Type " + contentTypeStr + " not supported!");
        }

        // Runs over the finished parts list and may raise a PLAIN state to an inline-PGP state
        // when a part begins with a PGP armor block.
        checkInlinePGP();
        isParsed = true;
    }

    /**
     * Walks one multipart and recurses into nested ones with level + 1. Nested multiparts add
     * their parts to messageParts directly during the loop. The part collected for this multipart
     * is added afterwards, so in a multipart/alternative the nested parts appear before it.
     */
    private void parseMultiPart(Multipart multiPart, int level) throws MessagingException, IOException {
        int count = multiPart.getCount();
        MessagePart messagePart = null;

        // If the content type cannot be parsed, the subtype stays empty and the multipart is
        // handled as non-alternative.
        String subtype = "";
        try {
            ContentType ct = new ContentType(multiPart.getContentType());
            subtype = ct.getSubType().toLowerCase();
        } catch (Exception e) {
        }

        // Each leaf body part ends up in exactly one place: the protected-header store, the
        // current MessagePart, the attachments list, or nowhere (signatures, skipped or
        // unsupported parts).
        for (int i = 0; i < count; i++) {
            BodyPart b = multiPart.getBodyPart(i);
            if (b.getContent() instanceof Multipart) {
                parseMultiPart((Multipart) b.getContent(), level + 1);

            } else {

                // For multipart/alternative, a single AlternativeMessagePart gathers every leaf
                // child as a format variant. For other subtypes, each leaf gets a fresh
                // MessagePart, and the previous one is stored only if it received content.
                if (subtype.equals("alternative") && messagePart == null) {
                    messagePart = new AlternativeMessagePart(level);
                } else if (!subtype.equals("alternative")) {
                    if (messagePart != null && !messagePart.isEmpty()) {
                        messageParts.add(messagePart);
                    }
                    messagePart = new MessagePart(level);
                }


                // The cast assumes every body part is a MimeBodyPart.
                MimeBodyPart mbp = (MimeBodyPart) b;
                // Null when the part has no Content-ID. A non-null value later marks the part as
                // an inline resource.
                String[] attachementCIDs = b.getHeader("Content-ID");

                String disposition = null;
                ContentType contentType = null;

                try {
                    // A part skipped below still leaves its freshly created MessagePart behind,
                    // but that part is empty and is never stored.
                    disposition = b.getDisposition();
                    String typeStr = b.getContentType();
                    // skip parts with scripts in disposition or content type
                    if ((disposition != null && disposition.contains("<script")) || (typeStr != null && typeStr.contains("<script"))) {
                        continue;
                    }
                    // If getting or parsing the type fails, contentType stays null. The part is
                    // still classified through isMimeType below, but it gets no charset and an
                    // empty base type.
                    contentType = new ContentType(b.getContentType());
                } catch (Exception e) {
                    parsingErrors.add("Error parsing content-type or disposition: " + e.getMessage());
                }


                // A protected-headers part is honoured only as the first child, and only in the
                // six signed or encrypted states listed. In any other state, including
                // SMIME_ENVELOPED_SIGNEDONLY, it is dropped without being shown.
                if (contentType != null && contentType.getBaseType().equalsIgnoreCase("text/rfc822-headers") &&
                        contentType.getParameter("protected-headers") != null && i == 0) {
                    //ProtectedHeader part
                    if (securityState == PGP_MIME_ENCRYPTED) {
                        memoryHoleHeaders.load(mbp.getInputStream(), MemoryHoleHeaders.PRIORITY_ENCRYPTED_ONLY, true);
                    } else if (securityState == PGP_MIME_SIGNED) {
                        memoryHoleHeaders.load(mbp.getInputStream(), MemoryHoleHeaders.PRIORITY_SIGNED_ONLY, true);
                    } else if (securityState == PGP_MIME_ENCRYPTED_AND_SIGNED) {
                        memoryHoleHeaders.load(mbp.getInputStream(), MemoryHoleHeaders.PRIORITY_ENCRYPTED_AND_SIGNED, true);
                    } else if (securityState == SMIME_ENCRYPTED) {
                        memoryHoleHeaders.load(mbp.getInputStream(), MemoryHoleHeaders.PRIORITY_ENCRYPTED_ONLY, true);
                    } else if (securityState == SMIME_SIGNED) {
                        memoryHoleHeaders.load(mbp.getInputStream(), MemoryHoleHeaders.PRIORITY_SIGNED_ONLY, true);
                    } else if (securityState == SMIME_ENCRYPTED_AND_SIGNED) {
                        memoryHoleHeaders.load(mbp.getInputStream(), MemoryHoleHeaders.PRIORITY_ENCRYPTED_AND_SIGNED, true);
                    }

                } else if ((disposition != null && disposition.equalsIgnoreCase(Part.ATTACHMENT)) ||
                        !mbp.isMimeType("text/plain")) {
                    // The three nested tests route a part to body text only when it is not
                    // disposed as an attachment and is text/plain, text/html or text/calendar.
                    // Everything else reaches the attachment handling in the innermost block.
                    if ((disposition != null && disposition.equalsIgnoreCase(Part.ATTACHMENT)) ||
                            !mbp.isMimeType("text/html")) {
                        if ((disposition != null && disposition.equalsIgnoreCase(Part.ATTACHMENT)) ||
                                !mbp.isMimeType("text/calendar")) {
                            // In signed states, the detached signature is skipped because
                            // verifyPGP or verifySMIME checks it separately.
                            if (mbp.isMimeType("application/pgp-signature") && (securityState == PGP_MIME_SIGNED || securityState == PGP_MIME_ENCRYPTED_AND_SIGNED)) {
                                // do nothing
                            } else if ((mbp.isMimeType("application/pkcs7-signature") || mbp.isMimeType("application/x-pkcs7-signature")) && mbp.getFileName() != null && mbp.getFileName().matches(".*p7s|.*p7m|.*p7c|.*p7z")
                                    && (securityState == SMIME_SIGNED || securityState == SMIME_ENCRYPTED_AND_SIGNED)) {
                                // do nothing
                            } else if (mbp.isMimeType("application/pgp-encrypted") && i == 1 && count == 3) {
                                // PGP Encrypted Part in lost encrypted part due to missing mime type for first body part.
                                // workardound is to add a new body part with the content but with correct
                                // type and sub type and try again.
                                // we can access the main mime body part as we just came from there
                                Properties props = new Properties();
                                // A fresh session with empty properties is enough to build the
                                // in-memory message.
                                Session ses = Session.getInstance(props);
                                MimeMessage mm = new IDSaveMimeMessage(ses);

                                // Body parts 1 and 2 are the pgp-encrypted control part and the
                                // part after it; body part 0 is left out of the rebuilt multipart.
                                MimeMultipart multiPart2 = new MimeMultipart("encrypted; protocol=\"application/pgp-encrypted\"");
                                multiPart2.addBodyPart(multiPart.getBodyPart(1));
                                multiPart2.addBodyPart(multiPart.getBodyPart(2));

                                mm.setDataHandler(new MultipartDataHandler(multiPart2));

                                // set headers of main body part to the new mime message
                                Enumeration<String> lines = mimeMessage.getNonMatchingHeaderLines(CONTENT_HEADERS);
                                // Copies every outer header line except the four content headers,
                                // so the rebuilt message keeps the original envelope headers.
                                while (lines.hasMoreElements()) {
                                    mm.addHeaderLine(lines.nextElement());
                                }
                                // saveChanges updates the message headers, including Content-Type,
                                // from the multipart data handler, which makes the next
                                // classification see multipart/encrypted.
                                mm.saveChanges();
                                // The restarted internalParse clears the lists, classifies the
                                // rebuilt message and returns early for PGP/MIME encrypted
                                // content. This loop is abandoned by the return that follows.
                                mimeMessage = mm;
                                internalParse(securityState);
                                return;
                            } else if (disposition == null && mbp.isMimeType("message/rfc822")) {
                                // A forwarded message with no disposition becomes an attachment
                                // with a fixed name and a size of 0.
                                Attachment fowarded = new Attachment("ForwardedMessage.eml",
                                        mbp, 0, "attachment", "message/rfc822", "");
                                attachments.add(fowarded);
                            } else if (disposition == null && (disposition != null || mbp.getFileName() == null)) {
                                // part without disposition and file name
                                if (attachementCIDs != null) {
                                    // Strips the angle brackets, so "<part1>" becomes "part1",
                                    // matching how the HTML body refers to the resource.
                                    if (attachementCIDs[0].startsWith("<")) {
                                        attachementCIDs[0] = attachementCIDs[0].substring(1, attachementCIDs[0].lastIndexOf(">"));
                                    }
                                    // A part with a Content-ID but no disposition or file name is
                                    // treated as an embedded resource, such as an image referenced
                                    // from HTML.
                                    Attachment att = new Attachment(mbp.getFileName(), mbp,
                                            mbp.getSize(), "inline",
                                            mbp.getContentType(), attachementCIDs[0]);
                                    attachments.add(att);
                                    hasInlineImages = true;
                                } else {
                                    // Content stored as TYPE_UNKNOWN is not returned by
                                    // getTextContent or getHTMLContent, because hasText and
                                    // hasHTML are false for it. Non-String content is dropped.
                                    if (mbp.getContent() instanceof String) { // kept as content of unknown type
                                        messagePart.setContent(mbp.getContent().toString(), MessagePart.TYPE_UNKNOWN);
                                    }
                                }
                            } else {
                                // When there is no Content-ID, an empty string is used so every
                                // attachment gets a cid value.
                                if (attachementCIDs == null) {
                                    attachementCIDs = new String[]{""};
                                }

                                if (attachementCIDs[0].startsWith("<")) {
                                    attachementCIDs[0] = attachementCIDs[0].substring(1, attachementCIDs[0].lastIndexOf(">"));
                                }

                                String mimeContentType;
                                // The base type drops parameters, so "image/png; name=a.png"
                                // becomes "image/png".
                                if (contentType != null) {
                                    mimeContentType = contentType.getBaseType();
                                } else {
                                    mimeContentType = "";
                                }

                                // A disposition other than attachment is kept only when it is
                                // "inline"; parts with any other disposition value are dropped. A
                                // null disposition with a file name falls to the else branch and
                                // becomes a regular attachment.
                                if (disposition != null && !disposition.equalsIgnoreCase(Part.ATTACHMENT)) {
                                    // inline attachment
                                    if (disposition.equalsIgnoreCase(Part.INLINE)) {
                                        Attachment attForAtt = new Attachment(mbp.getFileName(),
                                                mbp, mbp.getSize(), mbp.getDisposition(),
                                                mimeContentType, attachementCIDs[0]);
                                        attachments.add(attForAtt);
                                        hasInlineImages = true;
                                    }
                                } else {
                                    // Reached for an explicit attachment disposition or for a
                                    // named part with no disposition; the disposition is stored as
                                    // "attachment" in both cases.
                                    Attachment att = new Attachment(mbp.getFileName(),
                                            mbp, mbp.getSize(), "attachment", mimeContentType,
                                            attachementCIDs[0]);
                                    attachments.add(att);
                                }

                            }
                        } else {
                            // In an AlternativeMessagePart this adds a variant; in a plain
                            // MessagePart it sets the single content and type.
                            messagePart.setContent(mbp.getContent().toString(), MessagePart.TYPE_CAL);
                        }
                    } else {
                        // HTML and plain text keep the Content-Type charset, which the inline PGP
                        // steps later use to turn the text into bytes.
                        messagePart.setContent(mbp.getContent().toString(), MessagePart.TYPE_HTML);
                        if (contentType != null) {
                            messagePart.setCharSet(contentType.getParameter("charset"));
                        }
                    }
                } else {
                    messagePart.setContent(mbp.getContent().toString(), MessagePart.TYPE_TEXT);
                    if (contentType != null) {
                        messagePart.setCharSet(contentType.getParameter("charset"));
                    }
                }

            }
        }

        // Stores the part still being collected at the end of the loop: the last leaf's part, or
        // the whole alternative group.
        if (messagePart != null && !messagePart.isEmpty())
            messageParts.add(messagePart);
    }

    /**
     * The tests run in order, so S/MIME multipart/signed is recognised before PGP
     * multipart/signed. Substring checks run on the full Content-Type header, parameters included.
     * An octet-stream without S/MIME markers, like any unmatched type, is reported as PLAIN.
     */
    private int parseSecurityState(MimePart message) throws MessagingException, IOException {
        if (message == null) {
            throw new IOException("Message may not be null.");
        }

        // A null content type throws; the constructor turns that into a recorded error.
        String contentStr = message.getContentType();
        if (contentStr == null) {
            throw new MessagingException("Error getting content-type from message.");
        } else if (message.isMimeType("multipart/signed") &&
                (contentStr.contains("application/x-pkcs7-signature") ||
                        contentStr.contains("application/pkcs7-signature"))) {
            return SMIME_SIGNED;
        } else if ((message.isMimeType("application/pkcs7-mime")) || message.isMimeType("application/x-pkcs7-mime")) {
            // For example, "application/pkcs7-mime; smime-type=signed-data; name=smime.p7m" gives
            // SMIME_ENVELOPED_SIGNEDONLY, and the same header without "p7m" gives SMIME_SIGNED.
            if (contentStr.contains("signed-data")) {
                if (contentStr.contains("p7m"))
                    return SMIME_ENVELOPED_SIGNEDONLY;
                else
                    return SMIME_SIGNED;
            } else if (contentStr.contains("compressed-data") || contentStr.contains("p7z")) {
                return SMIME_COMPRESSED;
            } else if (local) {
                // Only local mode reads the body to tell signed, encrypted and compressed CMS
                // content apart; otherwise the message is reported as SMIME_ENVELOPED without
                // inspection.
                return parseEnvelopedDetails();
            } else {
                return SMIME_ENVELOPED;
            }
        } else if (message.isMimeType("application/octet-stream")) {
            // "p7s" anywhere in the content type or disposition marks a detached signature
            // delivered as a generic octet-stream.
            if (contentStr.contains("p7s") || (message.getDisposition() != null && message.getDisposition().contains("p7s"))) {
                return SMIME_SIGNED;
            } else if (contentStr.matches(".*p7m|.*p7c|.*p7z") || (message.getDescription() != null && message.getDescription().matches(".*p7m|.*p7c|.*p7z"))) {
                // The name must end in p7m, p7c or p7z, in either the content type or the
                // description.
                if (local) {
                    return parseEnvelopedDetails();
                } else {
                    return SMIME_ENVELOPED;
                }
            }

        } else if (message.isMimeType("multipart/encrypted") && contentStr.contains("application/pgp-encrypted")) {
            return PGP_MIME_ENCRYPTED;
        } else if (message.isMimeType("multipart/signed") && contentStr.contains("application/pgp-signature")) {
            return PGP_MIME_SIGNED;
        }
        // Also reached by an octet-stream without S/MIME markers, which is then handled as plain
        // mail.
        return PLAIN;
    }


    /**
     * Reads the mimeMessage field rather than the part passed to parseSecurityState; both callers
     * pass that same field.
     */
    private int parseEnvelopedDetails() throws MessagingException, IOException {
        if (mimeMessage == null) {
            throw new IOException("Message may not be null.");
        }
        // Maps the CMS content type found in the raw body stream to a security state.
        SMIMEInspector.CMSContentType cmsType = SMIMEInspector.getContentType(mimeMessage.getInputStream());
        if (cmsType == SMIMEInspector.CMSContentType.SIGNEDDATA) {
            return SMIME_ENVELOPED_SIGNEDONLY;
        } else if (cmsType == SMIMEInspector.CMSContentType.ENVELOPEDDATA) {
            return SMIME_ENCRYPTED;
        } else if (cmsType == SMIMEInspector.CMSContentType.SIGNEDANDENVELOPEDDATA) {
            return SMIME_ENCRYPTED_AND_SIGNED;
        } else if (cmsType == SMIMEInspector.CMSContentType.ENCRYPTEDDATA) {
            // Both EnvelopedData and EncryptedData map to SMIME_ENCRYPTED.
            return SMIME_ENCRYPTED;
        } else if (cmsType == SMIMEInspector.CMSContentType.COMPRESSEDDATA) {
            return SMIME_COMPRESSED;
        } else {
            return SMIME_UNKNOWN;
        }
    }

    /**
     * Does nothing unless parsing found pending S/MIME encrypted content, so it is a no-op before
     * parse() and after a successful decryption. toFile selects the processor variant that
     * decrypts to a file.
     */
    public void decryptSMIME(PrivateKey key, RecipientId recipId, boolean toFile)
            throws MessagingException, SMIMEException, CMSException, IOException {
        if (isSMIMEEncryptedToDecrypt) {
            // The recipient ID must match one collected from the envelope in internalParse;
            // canDecryptSmime performs the same lookup.
            RecipientInformation ri = smimeRecipientStore.get(recipId);
            if (ri == null) {
                throw new SMIMEException("Message is not decryptable with given recipientId.");
            } else {
                if (toFile) {
                    smimeDecryptionResult = SMimeProcessor.decryptToFile(mimeMessage, key, ri);
                } else {
                    smimeDecryptionResult = SMimeProcessor.decrypt(mimeMessage, key, ri);
                }
                // Replacing the message comes first, so internalParse below parses the decrypted
                // content.
                mimeMessage = smimeDecryptionResult.decryptedMessage;
                // Protected headers from the decrypted layer get the encrypted-only priority.
                // verifySMIME can later load the signed ones at the combined priority.
                memoryHoleHeaders.load(smimeDecryptionResult.memoryHoleHeaders, MemoryHoleHeaders.PRIORITY_ENCRYPTED_ONLY, false);
                // Cleared before the re-parse, so if the decrypted content is itself encrypted,
                // internalParse can set the flag again.
                isSMIMEEncryptedToDecrypt = false;
                // Passing the current state lets internalParse report SMIME_ENCRYPTED_AND_SIGNED
                // when the decrypted content is signed, or keep SMIME_ENCRYPTED when it is plain.
                internalParse(securityState);

            }
        }
    }

    /**
     * Needs the signed parser that internalParse creates for signed content, so parse() (or
     * decryptSMIME for encrypted mail) must run first; otherwise it throws.
     */
    public void verifySMIME(SMimeProcessor.SMIMEProcessorHelper helper) throws MessagingException,
            IOException, CMSException, CertificateException, OperatorCreationException {

        // smimeSignedParser stays null when the signed parser could not be built or the message is
        // not S/MIME signed.
        if (smimeSignedParser == null) {
            throw new IOException("Message is not SMIME signed");
        }

        // The pending flag is cleared after the call whether or not the signature is valid.
        smimeSignatureValidationResult = SMimeProcessor.verifySignature(mimeMessage, smimeSignedParser, helper);
        isSMIMESignedToVerify = false;

        // Protected headers are loaded only for a valid signature. In SMIME_ENVELOPED_SIGNEDONLY
        // neither branch matches, so no headers are loaded.
        if (smimeSignatureValidationResult.signatureValid) {
            if (securityState == SMIME_SIGNED) {
                memoryHoleHeaders.load(smimeSignatureValidationResult.memoryHoleHeaders,
                        MemoryHoleHeaders.PRIORITY_SIGNED_ONLY, false);
            } else if (securityState == SMIME_ENCRYPTED_AND_SIGNED) {
                memoryHoleHeaders.load(smimeSignatureValidationResult.memoryHoleHeaders,
                        MemoryHoleHeaders.PRIORITY_ENCRYPTED_AND_SIGNED, false);
            }
        }
    }

    /**
     * Decrypts with a private key; the password argument is passed as null.
     */
    public void decryptPGP(PGPPrivateKey privateKey, PGPProcessor.PGPKeyRetriever keyRetriever, boolean toFile) throws MessagingException, PGPException, IOException {
        decryptPGP(privateKey, null, keyRetriever, toFile);
    }

    /**
     * Decrypts with a password; the private key argument is passed as null.
     */
    public void decryptPGP(String password, PGPProcessor.PGPKeyRetriever keyRetriever, boolean toFile) throws MessagingException, PGPException, IOException {
        decryptPGP(null, password, keyRetriever, toFile);
    }

    /**
     * Chooses PGP/MIME or inline handling from the current state and throws when the message is
     * neither. For PGP/MIME the whole message is replaced and re-parsed. For inline PGP each
     * armored part is decrypted in place in the parts list.
     */
    private void decryptPGP(PGPPrivateKey privateKey, String password, PGPProcessor.PGPKeyRetriever keyRetriever, boolean toFile) throws MessagingException, PGPException, IOException {
        // The MIME branch needs the message classified as PGP_MIME_ENCRYPTED by a previous parse.
        if (isPGPMimeEncrypted()) {
            if (toFile) {
                pgpMimeDecryptionResult = PGPProcessor.decryptMimeToFile(mimeMessage, privateKey, keyRetriever, password, pgpIgnoreIntegrityProtection);
            } else {
                pgpMimeDecryptionResult = PGPProcessor.decryptMime(mimeMessage, privateKey, keyRetriever, password, pgpIgnoreIntegrityProtection);
            }

            // On failure nothing is changed except the stored result, which the caller can inspect
            // through getPgpMimeDecryptionResult.
            if (pgpMimeDecryptionResult.isdecrypted && pgpMimeDecryptionResult.decryptedMessage != null) {
                mimeMessage = pgpMimeDecryptionResult.decryptedMessage;
                hasPGPEncryptedPartsToDecrypt = false;

                // A signature found inside the encrypted payload raises the state to
                // encrypted-and-signed before the re-parse, so protected-header parts found later
                // get the combined priority.
                if (pgpMimeDecryptionResult.signaturValidationResult != null) {
                    pgpMimeVerificationResult = pgpMimeDecryptionResult.signaturValidationResult;
                    this.securityState = PGP_MIME_ENCRYPTED_AND_SIGNED;
                    memoryHoleHeaders.load(pgpMimeDecryptionResult.memoryHoleHeaders, MemoryHoleHeaders.PRIORITY_ENCRYPTED_AND_SIGNED, false);
                } else {
                    memoryHoleHeaders.load(pgpMimeDecryptionResult.memoryHoleHeaders, MemoryHoleHeaders.PRIORITY_ENCRYPTED_ONLY, false);
                }

                // Re-parses the decrypted message. A plain result keeps the encrypted state
                // through internalParse's fallback, and a PGP/MIME signed result becomes
                // PGP_MIME_ENCRYPTED_AND_SIGNED.
                internalParse(securityState);
            }
        } else if (isPGPInlineEncrypted()) {
            // Builds a new list in the original part order and swaps it in only after every part
            // has been tried.
            ArrayList<MessagePart> decryptedParts = new ArrayList<MessagePart>();
            // Only the decryption results are reset here. Verification results from an earlier run
            // are not cleared on this path.
            pgpInlineDecryptionResult.clear();
            // Each part is checked for an armored encrypted block in its text form first, then in
            // its HTML form.
            for (MessagePart messagePart : messageParts) {
                if (isPGPEncrypted(messagePart.getText())) {
                    // text part is encrypted
                    ValidationResult.PGPDecryptionResult decryptionResult = PGPProcessor.decryptText(messagePart.getText(),
                            privateKey, keyRetriever, password, messagePart.getCharSet(), pgpIgnoreIntegrityProtection);

                    // A decrypted part becomes a new MessagePart that keeps the level and records
                    // in its PGP type whether the plaintext carried a signature.
                    if (decryptionResult.isdecrypted) {
                        if (decryptionResult.signaturValidationResult != null) {
                            decryptedParts.add(new MessagePart(decryptionResult.plainText, MessagePart.TYPE_TEXT, messagePart.getLevel(), MessagePart.PGP_TYPE_ENC_SIG));
                            pgpInlineVerificationResult.add(decryptionResult.signaturValidationResult);
                            securityState = PGP_INLINE_ENCRYPTED_AND_SIGNED;
                        } else {
                            decryptedParts.add(new MessagePart(decryptionResult.plainText, MessagePart.TYPE_TEXT, messagePart.getLevel(), MessagePart.PGP_TYPE_ENC));
                            pgpInlineVerificationResult.add(null);
                        }
                    } else {
                        // A part that cannot be decrypted stays unchanged and is detected again by
                        // checkInlinePGP below.
                        decryptedParts.add(messagePart);
                    }
                    // A result is recorded for every attempted part, including failed ones.
                    pgpInlineDecryptionResult.add(decryptionResult);

                } else if (isPGPEncrypted(messagePart.getHTML())) {
                    // Same handling as for text parts, but the plaintext keeps the HTML type.
                    ValidationResult.PGPDecryptionResult decryptionResult = PGPProcessor.decryptText(messagePart.getHTML(),
                            privateKey, keyRetriever, password, messagePart.getCharSet(), pgpIgnoreIntegrityProtection);

                    if (decryptionResult.isdecrypted) {
                        if (decryptionResult.signaturValidationResult != null) {
                            decryptedParts.add(new MessagePart(decryptionResult.plainText, MessagePart.TYPE_HTML, messagePart.getLevel(), MessagePart.PGP_TYPE_ENC_SIG));
                            pgpInlineVerificationResult.add(decryptionResult.signaturValidationResult);
                            securityState = PGP_INLINE_ENCRYPTED_AND_SIGNED;
                        } else {
                            decryptedParts.add(new MessagePart(decryptionResult.plainText, MessagePart.TYPE_HTML, messagePart.getLevel(), MessagePart.PGP_TYPE_ENC));
                            pgpInlineVerificationResult.add(null);
                        }
                    } else {
                        decryptedParts.add(messagePart);
                    }
                    pgpInlineDecryptionResult.add(decryptionResult);

                } else {
                    decryptedParts.add(messagePart);
                }
            }
            messageParts = decryptedParts;
            // Cleared before checkInlinePGP on purpose, so only parts that are still armored, such
            // as ones that failed, set the flag again.
            hasPGPEncryptedPartsToDecrypt = false;
            // Scans the decrypted parts again, so clear-signed text revealed by decryption moves
            // the state to PGP_INLINE_ENCRYPTED_AND_SIGNED and is verified just below.
            checkInlinePGP();
            if (isPGPInlineSigned()) {
                // verifyPGP clears pgpInlineVerificationResult, so the results gathered during
                // decryption are copied first and put back in front. For example, [r1, null] from
                // decryption plus [v1] from verification gives [r1, null, v1].
                List<ValidationResult.PGPSignatureValidationResult> decryptVerificationResult =
                        new ArrayList<ValidationResult.PGPSignatureValidationResult>(pgpInlineVerificationResult);
                verifyPGP(keyRetriever);
                pgpInlineVerificationResult.addAll(0, decryptVerificationResult);
            }
        } else {
            // Thrown when the state is neither PGP/MIME nor inline encrypted, including before any
            // parse.
            throw new IOException("Message is not PGP encrypted");
        }
    }

    /**
     * Throws unless the state is PGP/MIME signed or inline signed, so it depends on a prior parse
     * or decryption having set that state.
     */
    public void verifyPGP(PGPProcessor.PGPKeyRetriever keyRetriever) throws MessagingException, PGPException, IOException {
        if (isPGPMimeSigned()) {
            // If the content is not a Multipart, nothing happens and the pending flag stays set.
            Object content = mimeMessage.getContent();
            if (content instanceof Multipart) {
                Multipart smp = (Multipart) content;
                // Verifies the whole signed multipart: signed content plus detached signature.
                pgpMimeVerificationResult = PGPProcessor.verifyMimeSignature(smp, keyRetriever);
                hasPGPSignedPartsToVerify = false;

                // Protected headers are loaded only for a valid signature, at a priority matching
                // whether the message was also encrypted.
                if (pgpMimeVerificationResult.signatureValid) {
                    if (securityState == PGP_MIME_SIGNED) {
                        memoryHoleHeaders.load(pgpMimeVerificationResult.memoryHoleHeaders, MemoryHoleHeaders.PRIORITY_SIGNED_ONLY, false);
                    } else if (securityState == PGP_MIME_ENCRYPTED_AND_SIGNED) {
                        memoryHoleHeaders.load(pgpMimeVerificationResult.memoryHoleHeaders, MemoryHoleHeaders.PRIORITY_ENCRYPTED_AND_SIGNED, false);
                    }
                }
            }
        } else if (isPGPInlineSigned()) {
            ValidationResult.PGPSignatureValidationResult verificationResult;

            // Starts the result list afresh, so it holds one entry per clear-signed part in part
            // order.
            pgpInlineVerificationResult.clear();
            ArrayList<MessagePart> parsedParts = new ArrayList<MessagePart>();
            // Each clear-signed part is verified and then replaced by its text with the armor and
            // signature removed, marked PGP_TYPE_SIG. Other parts pass through unchanged.
            for (MessagePart messagePart : messageParts) {
                if (isPGPSigned(messagePart.getText())) {
                    verificationResult = PGPProcessor.verifyTextSignature(
                            messagePart.getText(), messagePart.getCharSet(), keyRetriever);
                    pgpInlineVerificationResult.add(verificationResult);
                    // The charset used for verifying is also used to turn the text back into a
                    // String.
                    parsedParts.add(new MessagePart(getTextWithoutPGPSignature(messagePart.getText(), messagePart.getCharSet()),
                            MessagePart.TYPE_TEXT, messagePart.getLevel(), MessagePart.PGP_TYPE_SIG));
                } else if (isPGPSigned(messagePart.getHTML())) {
                    verificationResult = PGPProcessor.verifyTextSignature(
                            messagePart.getHTML(), messagePart.getCharSet(), keyRetriever);
                    pgpInlineVerificationResult.add(verificationResult);
                    parsedParts.add(new MessagePart(getTextWithoutPGPSignature(messagePart.getHTML(), messagePart.getCharSet()),
                            MessagePart.TYPE_HTML, messagePart.getLevel(), MessagePart.PGP_TYPE_SIG));
                } else {
                    parsedParts.add(messagePart);
                }
            }
            messageParts = parsedParts;
            hasPGPSignedPartsToVerify = false;

        } else {
            throw new IOException("Message is not PGP signed");
        }
    }

    /**
     * Encodes the text with the given charset, or with the platform default when it is null, and
     * decodes the kept bytes the same way.
     */
    private String getTextWithoutPGPSignature(String text, String charSet) throws IOException {
        ByteArrayInputStream bais;
        if (charSet != null) {
            bais = new ByteArrayInputStream(text.getBytes(charSet));
        } else {
            bais = new ByteArrayInputStream(text.getBytes());
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ArmoredInputStream consumes the armor header lines and reports isClearText() while it
        // returns the signed body.
        ArmoredInputStream ais = new ArmoredInputStream(bais);

        int ch;
        // The loop stops at the first read after clear text ends, at the signature block, so the
        // armor and signature are left out of the result.
        while ((ch = ais.read()) >= 0 && ais.isClearText()) {
            baos.write((byte) ch);

        }
        ais.close();
        if (charSet != null) {
            return baos.toString(charSet);
        } else {
            return baos.toString();
        }
    }

    /**
     * Looks at every part. For each part, an encrypted block in the text form is checked first,
     * then in the HTML form, then a signed block in text and in HTML, and only the first match
     * counts. The state is raised only from PLAIN, or from inline-encrypted to
     * encrypted-and-signed, so S/MIME and PGP/MIME states are never changed here.
     */
    private void checkInlinePGP() {
        for (MessagePart messagePart : messageParts) {
            if (isPGPEncrypted(messagePart.getText())) {
                if (securityState == PLAIN) {
                    securityState = PGP_INLINE_ENCRYPTED;
                }
                try {
                    // The pending-decrypt flag is set only when the recipient key IDs could be
                    // read.
                    pgpRecipientKeyIds = PGPProcessor.getEncKeyIds(messagePart.getText());
                    hasPGPEncryptedPartsToDecrypt = true;
                } catch (IOException e) {
                    parsingErrors.add("Error getting recipients from PGP Inline part.");
                }
            } else if (isPGPEncrypted(messagePart.getHTML())) {
                if (securityState == PLAIN) {
                    securityState = PGP_INLINE_ENCRYPTED;
                }
                try {
                    pgpRecipientKeyIds = PGPProcessor.getEncKeyIds(messagePart.getHTML());
                    hasPGPEncryptedPartsToDecrypt = true;
                } catch (IOException e) {
                    parsingErrors.add("Error getting recipients from PGP Inline part.");
                }

            } else if (isPGPSigned(messagePart.getText())) {
                // A signed part after an encrypted one combines the two inline states.
                if (securityState == PLAIN) {
                    securityState = PGP_INLINE_SIGNED;
                } else if (securityState == PGP_INLINE_ENCRYPTED) {
                    securityState = PGP_INLINE_ENCRYPTED_AND_SIGNED;
                }
                try {
                    hasPGPSignedPartsToVerify = true;
                    pgpSignatureKeyIds = PGPProcessor.getSigKeyIds(messagePart.getText());
                } catch (IOException e) {
                    parsingErrors.add("Error getting signature IDs from PGP Inline part.");
                }
            } else if (isPGPSigned(messagePart.getHTML())) {
                if (securityState == PLAIN) {
                    securityState = PGP_INLINE_SIGNED;
                } else if (securityState == PGP_INLINE_ENCRYPTED) {
                    securityState = PGP_INLINE_ENCRYPTED_AND_SIGNED;
                }
                try {
                    hasPGPSignedPartsToVerify = true;
                    pgpSignatureKeyIds = PGPProcessor.getSigKeyIds(messagePart.getHTML());
                } catch (IOException e) {
                    parsingErrors.add("Error getting signature IDs from PGP Inline part.");
                }
            }
        }
    }

    /**
     * A null argument gives false, so callers can pass getText() or getHTML() of a part that lacks
     * that form.
     */
    private boolean isPGPEncrypted(String text) {
        if (text != null) {
            Matcher matcher = pgpEncPattern.matcher(text);
            return matcher.matches();
        } else {
            return false;
        }

    }

    /**
     * Same whole-string start test as isPGPEncrypted, but for the clear-signed armor header.
     */
    private boolean isPGPSigned(String text) {
        if (text != null) {
            Matcher matcher = pgpSigPattern.matcher(text);
            return matcher.matches();
        } else {
            return false;
        }
    }

    /**
     * Takes effect only for later decryptPGP calls.
     */
    public void setPGPIgnoreIntegrityProtection(boolean pgpIgnoreIntegrityProtection) {
        this.pgpIgnoreIntegrityProtection = pgpIgnoreIntegrityProtection;
    }

    /**
     * After decryption or the PGP workaround this is the replaced message, not the one given to
     * the constructor.
     */
    public MimeMessage getProcessedMimeMessage() {
        return mimeMessage;
    }

    /**
     * Uses the default separator and marker format and includes plain parts.
     */
    public String getTextContent() {
        return getTextContent(null, null, false);
    }

    /**
     * With exactly one part, that part's text is returned directly, which is null when that part
     * holds no text. Otherwise, text-bearing parts are joined in order, and a null result means no
     * part had text.
     */
    public String getTextContent(String separator, String pgpFormat, boolean inlinePGPOnly) {
        if (separator == null) {
            separator = DEFAULT_TEXT_SEPARATOR;
        }
        // A format without %s falls back to the default, because String.format would otherwise
        // leave out the label.
        if (pgpFormat == null || !pgpFormat.contains("%s")) {
            // check validity
            pgpFormat = DEFAULT_TEXT_PGPINLINE_PART;
        }
        if (messageParts.size() == 1) {
            return messageParts.get(0).getText();
        } else {
            // For example, plain parts A and B with separator "|" give "A|B". A PGP part between
            // them is wrapped in begin/end markers, and the prefix reset means the plain part
            // after it gets no leading separator.
            StringBuilder sb = new StringBuilder();
            String prefix = "";
            for (MessagePart messagePart : messageParts) {
                if (!messagePart.hasText()) {
                    continue;
                } else if (messagePart.getPgpType() != MessagePart.PGP_TYPE_NONE) {
                    // create nice formatting
                    String type;
                    switch (messagePart.getPgpType()) {
                        case MessagePart.PGP_TYPE_ENC:
                            type = "pgp encrypted";
                            break;
                        case MessagePart.PGP_TYPE_SIG:
                            type = "pgp signed";
                            break;
                        case MessagePart.PGP_TYPE_ENC_SIG:
                            type = "pgp encrypted and signed";
                            break;
                        default:
                            type = "pgp";
                    }
                    // With format "[%s]" and a signed part, the prefix is "[begin pgp signed
                    // part]" and the suffix is "[end pgp signed part]".
                    String messagePrefix = String.format(pgpFormat, "begin " + type + " part");
                    String messageSuffix = String.format(pgpFormat, "end " + type + " part");
                    sb.append(messagePrefix);
                    sb.append(messagePart.getText());
                    sb.append(messageSuffix);
                    prefix = "";
                } else if (isPGPInline() && inlinePGPOnly) {
                    continue;
                } else {
                    // inlinePGPOnly drops plain parts only while the message is in an inline-PGP
                    // state; PGP-typed parts are always kept.
                    sb.append(prefix);
                    sb.append(messagePart.getText());
                    prefix = separator;
                }
            }
            if (sb.length() == 0)
                return null;
            return sb.toString();
        }
    }

    public String getHTMLContent() {
        return getHTMLContent(null, null, false);
    }

    /**
     * Same assembly as getTextContent, applied to HTML forms, with HTML defaults for the separator
     * and markers.
     */
    public String getHTMLContent(String separator, String pgpFormat, boolean inlinePGPOnly) {
        if (separator == null) {
            separator = DEFAULT_HTML_SEPARATOR;
        }
        if (pgpFormat == null || !pgpFormat.contains("%s")) {
            // check validity
            pgpFormat = DEFAULT_HTML_PGPINLINE_PART;
        }
        // Returns the single part's HTML directly, which is null when that part has only text.
        if (messageParts.size() == 1) {
            return messageParts.get(0).getHTML();
        } else {
            StringBuilder sb = new StringBuilder();
            String prefix = "";
            for (MessagePart messagePart : messageParts) {
                if (!messagePart.hasHTML()) {
                    continue;
                } else if (messagePart.getPgpType() != MessagePart.PGP_TYPE_NONE) {
                    // create nice formatting
                    String type;
                    switch (messagePart.getPgpType()) {
                        case MessagePart.PGP_TYPE_ENC:
                            type = "pgp encrypted";
                            break;
                        case MessagePart.PGP_TYPE_SIG:
                            type = "pgp signed";
                            break;
                        case MessagePart.PGP_TYPE_ENC_SIG:
                            type = "pgp encrypted and signed";
                            break;
                        default:
                            type = "pgp";
                    }
                    String messagePrefix = String.format(pgpFormat, "begin " + type + " part");
                    String messageSuffix = String.format(pgpFormat, "end " + type + " part");
                    sb.append(messagePrefix);
                    sb.append(messagePart.getHTML());
                    sb.append(messageSuffix);
                    prefix = "";
                } else if (isPGPInline() && inlinePGPOnly) {
                    continue;
                } else {
                    sb.append(prefix);
                    sb.append(messagePart.getHTML());
                    prefix = separator;
                }
            }
            if (sb.length() == 0)
                return null;
            return sb.toString();

        }


    }

    /**
     * Returns the first calendar content found in part order, or null when there is none.
     */
    public String getICalContent() {
        for (MessagePart messagePart : messageParts) {
            if (messagePart.hasCalendar()) {
                return messagePart.getCalendar();
            }
        }
        return null;
    }

    public boolean hasParsingErrors() {
        return !this.parsingErrors.isEmpty();
    }

    /**
     * Joins the errors with "; ". Each error gets the separator in front, and the first two
     * characters are then cut off, so ["a", "b"] gives "a; b".
     */
    public String getParsingErrors() {
        if (parsingErrors.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (String error : parsingErrors) {
                sb.append("; ");
                sb.append(error);
            }
            return sb.substring(2);
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this parser.
     */
    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public MemoryHoleHeaders getMemoryHoleHeaders() {
        return memoryHoleHeaders;
    }

    public boolean hasInlineImages() {
        return hasInlineImages;
    }

    public int getSecurityState() {
        return securityState;
    }

    public ValidationResult.PGPSignatureValidationResult getPgpMimeVerificationResult() {
        return pgpMimeVerificationResult;
    }

    public ValidationResult.PGPDecryptionResult getPgpMimeDecryptionResult() {
        return pgpMimeDecryptionResult;
    }

    public List<ValidationResult.PGPSignatureValidationResult> getPgpInlineVerificationResult() {
        return pgpInlineVerificationResult;
    }

    public List<ValidationResult.PGPDecryptionResult> getPgpInlineDecryptionResult() {
        return pgpInlineDecryptionResult;
    }

    public List<Long> getPgpSignatureKeyIds() {
        return pgpSignatureKeyIds;
    }

    public List<Long> getPgpRecipientKeyIds() {
        return pgpRecipientKeyIds;
    }

    public boolean hasPGPSignedPartsToVerify() {
        return hasPGPSignedPartsToVerify;
    }

    public boolean hasPGPEncryptedPartsToDecrypt() {
        return hasPGPEncryptedPartsToDecrypt;
    }

    public String getSmimeEncryptionAlgOID() {
        return smimeEncryptionAlgOID;
    }

    public RecipientInformationStore getSmimeRecipientStore() {
        return smimeRecipientStore;
    }

    public ValidationResult.SignatureValidationResult getSmimeSignatureValidationResult() {
        return smimeSignatureValidationResult;
    }

    public boolean isSMIMESignedToVerify() {
        return isSMIMESignedToVerify;
    }

    public boolean isSMIMEEncryptedToDecrypt() {
        return isSMIMEEncryptedToDecrypt;
    }

    /**
     * Before an S/MIME encrypted message has been parsed, the store is empty and this returns
     * false.
     */
    public boolean canDecryptSmime(RecipientId recipId) {
        RecipientInformation ri = smimeRecipientStore.get(recipId);
        return ri != null;
    }

    /**
     * Delegates to isNotEncrypted, which returns true exactly for plain and signed-only states.
     */
    public boolean isEncrytped() {
        return !isNotEncrypted();
    }

    /**
     * SMIME_ENVELOPED, SMIME_COMPRESSED, SMIME_UNKNOWN and PGP_UNKOWN are not listed here, so they
     * count as encrypted.
     */
    public boolean isNotEncrypted() {
        return (securityState == PLAIN || securityState == SMIME_SIGNED || securityState == SMIME_ENVELOPED_SIGNEDONLY
                || securityState == PGP_MIME_SIGNED || securityState == PGP_INLINE_SIGNED);
    }

    /* SMIME - PGP specifics */
    public boolean isSMime() {
        // Includes the compressed and unknown S/MIME states, not just signed and encrypted ones.
        return (securityState >= SMIME_SIGNED && securityState <= SMIME_UNKNOWN);
    }

    public boolean isSMimeEncrypted() {
        return (securityState == SMIME_ENCRYPTED || securityState == SMIME_ENCRYPTED_AND_SIGNED);
    }

    public boolean isSMimeSigned() {
        return (securityState == SMIME_SIGNED || securityState == SMIME_ENCRYPTED_AND_SIGNED
                || securityState == SMIME_ENVELOPED_SIGNEDONLY);
    }

    public boolean isPGPMime() {
        return (securityState >= PGP_MIME_SIGNED && securityState <= PGP_MIME_ENCRYPTED_AND_SIGNED);
    }

    public boolean isPGPInline() {
        return (securityState >= PGP_INLINE_SIGNED && securityState <= PGP_INLINE_ENCRYPTED_AND_SIGNED);
    }

    public boolean isPGPMimeEncrypted() {
        return securityState == PGP_MIME_ENCRYPTED || securityState == PGP_MIME_ENCRYPTED_AND_SIGNED;
    }

    public boolean isPGPMimeSigned() {
        return securityState == PGP_MIME_SIGNED || securityState == PGP_MIME_ENCRYPTED_AND_SIGNED;
    }

    public boolean isPGPInlineEncrypted() {
        return securityState == PGP_INLINE_ENCRYPTED || securityState == PGP_INLINE_ENCRYPTED_AND_SIGNED;
    }

    public boolean isPGPInlineSigned() {
        return securityState == PGP_INLINE_SIGNED || securityState == PGP_INLINE_ENCRYPTED_AND_SIGNED;
    }

    /**
     * Holds one body piece with a single content string whose type decides which getter returns
     * it. The level records nesting depth, and the PGP type records how inline PGP produced it.
     */
    private class MessagePart {

        /**
         * Type codes are checked only against the upper bound TYPE_UNKNOWN, and
         * AlternativeMessagePart uses them as map keys.
         */
        public static final int TYPE_TEXT = 0;
        public static final int TYPE_HTML = 1;
        public static final int TYPE_CAL = 2;
        public static final int TYPE_UNKNOWN = 3;

        /**
         * Set only through the four-argument constructor; parts built during parsing keep
         * PGP_TYPE_NONE.
         */
        public static final int PGP_TYPE_NONE = 0;
        public static final int PGP_TYPE_ENC = 1;
        public static final int PGP_TYPE_SIG = 2;
        public static final int PGP_TYPE_ENC_SIG = 3;

        private int level = 0;
        private String content = null;
        private String charSet = null;
        private int type = TYPE_UNKNOWN;
        private int pgpType = PGP_TYPE_NONE;

        /**
         * Creates an empty part whose content is filled later by setContent; it stays empty if no
         * body content arrives.
         */
        MessagePart(int level) {
            this.level = level;
        }

        /**
         * The fourth argument 0 is PGP_TYPE_NONE.
         */
        MessagePart(String content, int type, int level) {
            this(content, type, level, 0);
        }

        MessagePart(String content, int type, int level, int pgpType) {
            if (type > TYPE_UNKNOWN)
                throw new IllegalArgumentException("Unknown Type " + type);
            this.content = content;
            this.level = level;
            this.type = type;
            this.pgpType = pgpType;
        }

        /**
         * A part counts as empty only while its content is null, so an empty string still counts
         * as content.
         */
        public boolean isEmpty() {
            return (content == null);
        }

        /**
         * Overwrites both content and type; a second call replaces the first value.
         */
        public void setContent(String content, int type) {
            if (type > TYPE_UNKNOWN)
                throw new IllegalArgumentException("Unknown Type " + type);
            this.content = content;
            this.type = type;
        }

        public String getContent() {
            return this.content;
        }

        public boolean hasText() {
            return type == TYPE_TEXT;
        }

        /**
         * Content is returned only when the type matches, which lets the text, HTML and calendar
         * getters share one field.
         */
        public String getText() {
            if (hasText()) {
                return content;
            } else {
                return null;
            }
        }

        public boolean hasHTML() {
            return type == TYPE_HTML;
        }

        public String getHTML() {
            if (hasHTML()) {
                return content;
            } else {
                return null;
            }
        }

        public boolean hasCalendar() {
            return type == TYPE_CAL;
        }

        public String getCalendar() {
            if (hasCalendar()) {
                return content;
            } else {
                return null;
            }
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getCharSet() {
            return charSet;
        }

        public void setCharSet(String charSet) {
            this.charSet = charSet;
        }

        public int getPgpType() {
            return pgpType;
        }


    }

    // This message part will contain the contents in multiple formats (assuming that both formats represent the same content)
    private class AlternativeMessagePart extends MessagePart {

        /**
         * Keyed by type code. A second variant of the same type replaces the first, because put
         * overwrites.
         */
        private HashMap<Integer, String> contentAlternatives = new HashMap<Integer, String>();

        /**
         * The inherited content field stays null, since all content lives in the map.
         */
        AlternativeMessagePart(int level) {
            super(level);
        }

        /**
         * Empty until at least one variant has been added.
         */
        public boolean isEmpty() {
            return contentAlternatives.isEmpty();
        }

        /**
         * Adds a variant instead of replacing the content, so text and HTML of one alternative
         * group sit side by side.
         */
        public void setContent(String content, int type) {
            if (type > TYPE_UNKNOWN)
                throw new IllegalArgumentException("Unknown Type " + type);
            contentAlternatives.put(type, content);
        }

        public String getContent(int contentType) {
            return contentAlternatives.get(contentType);
        }

        public boolean containsType(int type) {
            return contentAlternatives.containsKey(type);
        }

        /**
         * These overrides let getTextContent pick the text variant and getHTMLContent the HTML
         * variant of the same group.
         */
        public boolean hasText() {
            return containsType(TYPE_TEXT);
        }

        public String getText() {
            return contentAlternatives.get(TYPE_TEXT);
        }

        public boolean hasHTML() {
            return containsType(TYPE_HTML);
        }

        public String getHTML() {
            return contentAlternatives.get(TYPE_HTML);
        }

        public boolean hasCalendar() {
            return containsType(TYPE_CAL);
        }

        public String getCalendar() {
            return contentAlternatives.get(TYPE_CAL);
        }

    }
}
