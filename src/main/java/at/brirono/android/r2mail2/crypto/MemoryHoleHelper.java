/*
 * Builds the protected inner body part for Memory Hole style header protection from a MIME
 * message, and strips or overwrites headers on an outer message. The constructor stores the
 * message, then each setter collects the header lines matching its name list into an enumeration,
 * and the outer and content header lines are split out last. getMemoryHoleBodyPart drains those
 * enumerations to assemble the part. It chooses a mixed multipart with a visible header block, a
 * part carrying only protected headers, or a plain copy of the content. removeAndReplaceHeaders
 * applies the remove list and the replacement map to whatever message it is given.
 */
package at.brirono.android.r2mail2.crypto;

import at.brirono.javamailext.MultipartDataHandler;

import java.util.Enumeration;
import java.util.HashMap;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MemoryHoleHelper {
    /**
     * Header names shown to the reader in the inline header block of the protected part.
     */
    public static final String[] MEMORY_HOLE_HEADERS_TO_FORCE_DISPLAY = new String[] { "from", "to", "cc", "subject" };

    /**
     * Header names copied onto the protected part itself.
     */
    public static final String[] MEMORY_HOLE_HEADERS_TO_SECURE = new String[] { "from", "to", "cc", "subject",
            "message-id", "references", "x-mailer", "in-reply-to", "reply-to" };

    /**
     * Used only when a null remove list is passed; both getInstance modes pass an empty list
     * instead.
     */
    public static final String[] MEMORY_HOLE_HEADERS_TO_REMOVE = new String[] {"references", "x-mailer",
            "in-reply-to", "reply-to" };

    /**
     * The same map instance is handed to every helper built with defaults, so a change to it
     * applies to all of them.
     */
    public static final HashMap<String, String> MEMORY_HOLE_HEADERS_TO_REPLACE = new HashMap<String, String>();
    static
    {
        MEMORY_HOLE_HEADERS_TO_REPLACE.put("subject", "Encrypted Message");
    }

    /**
     * Kept with the content inside the protected part and left out of the outer header lines.
     */
    public static final String[] CONTENT_HEADERS = new String[] { "Content-Type", "Content-Description",
            "Content-Disposition", "Content-Transfer-Encoding" };
    private MimeMessage originalMessage;

    private String[] headersToForceDisplay;

    private String[] headersToSecure;

    private String[] headersToRemove;

    private HashMap<String, String> headersToReplace;

    /**
     * Every header line of the original message except the remove list and the content headers,
     * filled once by the constructor.
     */
    private Enumeration<String> outerHeaders;

    private Enumeration<String> forceDisplayHeaders;

    private Enumeration<String> secureHeaders;

    private Enumeration<String> contentHeaders;

    private Enumeration<String> removeHeaders;

    private Enumeration<String> replaceHeaders;

    /**
     * With secureOnly, the force-display list and replace map are empty, so getMemoryHoleBodyPart
     * takes the secure-only branch. Otherwise From, To, Cc and Subject are also shown inline and
     * Subject gets the placeholder value. Neither mode removes any header.
     */
    public static MemoryHoleHelper getInstance(MimeMessage message, boolean secureOnly)
            throws MessagingException {
        if(secureOnly) {
            return new MemoryHoleHelper(message, new String[0], MEMORY_HOLE_HEADERS_TO_SECURE,
                    new String[0], new HashMap<String, String>());
        }
        else {
            return new MemoryHoleHelper(message, MEMORY_HOLE_HEADERS_TO_FORCE_DISPLAY, MEMORY_HOLE_HEADERS_TO_SECURE,
                    new String[0], MEMORY_HOLE_HEADERS_TO_REPLACE);
        }
    }

    public MemoryHoleHelper(MimeMessage message) throws MessagingException {
        this(message, MEMORY_HOLE_HEADERS_TO_FORCE_DISPLAY, MEMORY_HOLE_HEADERS_TO_SECURE,
                new String[0], MEMORY_HOLE_HEADERS_TO_REPLACE);

    }

    /**
     * originalMessage must be assigned first because each setter reads header lines from it; a
     * null list falls back to the matching static default through its getter.
     */
    public MemoryHoleHelper(MimeMessage message, String[] headersToForceDisplay,
                            String[] headersToSecure, String[] headersToRemove,
                            HashMap<String, String> headersToReplace) throws MessagingException {
        originalMessage = message;
        setHeadersToForceDisplay(headersToForceDisplay);
        setHeadersToSecure(headersToSecure);
        setHeadersToRemove(headersToRemove);
        setHeadersToReplace(headersToReplace);
        // Example: with an empty remove list, the outer lines are all headers except the four
        // content headers.
        outerHeaders = message.getNonMatchingHeaderLines(arrayConcat(getHeadersToRemove(), CONTENT_HEADERS));
        contentHeaders = message.getMatchingHeaderLines(CONTENT_HEADERS);
    }

    /**
     * Each header enumeration is single-pass and is consumed here, so a second call on the same
     * instance falls through to the last branch with no header lines copied.
     */
    public MimeBodyPart getMemoryHoleBodyPart() throws MessagingException {
        if (originalMessage == null) {
            throw new MessagingException("Cannot create protected header part from 'null' message");
        }

        MimeBodyPart bp = new MimeBodyPart();

        //memory holed message contains both headers to display as well as headers to secure
        if(forceDisplayHeaders != null && forceDisplayHeaders.hasMoreElements()) {

            // The visible headers go first as an inline part, followed by the original content,
            // inside a multipart/mixed.
            MimeMultipart mpMixed = new MimeMultipart("mixed");
            MimeBodyPart bpInline = new MimeBodyPart();
            StringBuilder sb = new StringBuilder();
            while (forceDisplayHeaders.hasMoreElements()) {
                // Example: Subject and To lines present give a text of two raw header lines, each
                // ended by CRLF.
                sb.append(forceDisplayHeaders.nextElement()).append("\r\n");
            }
            bpInline.setText(sb.toString(), "US-ASCII");
            // Set after setText so these values override the encoding and type it chose, labelling
            // the part as a protected RFC 822 header block.
            bpInline.setHeader("Content-Transfer-Encoding", "base64");
            bpInline.setHeader("Content-Type", "text/rfc822-headers;protected-headers=\"v1\"");
            bpInline.setHeader("Content-Disposition", "inline");
            mpMixed.addBodyPart(bpInline);

            MimeBodyPart bpRest = new MimeBodyPart();
            bpRest.setDataHandler(originalMessage.getDataHandler());
            // The content headers travel with the content they describe, so its type and encoding
            // stay correct inside the mixed part.
            while (contentHeaders.hasMoreElements()) {
                bpRest.addHeaderLine(contentHeaders.nextElement());
            }
            mpMixed.addBodyPart(bpRest);

            MultipartDataHandler mdhMixed = new MultipartDataHandler(mpMixed);
            bp.setDataHandler(mdhMixed);
            // Protected headers sit on the outer part; the inline block only repeats those meant
            // for display.
            if(secureHeaders != null) {
                while (secureHeaders.hasMoreElements()) {
                    bp.addHeaderLine(secureHeaders.nextElement());
                }
            }
            // setHeader replaces any Content-Type, keeping the multipart type with its boundary
            // and appending the protected-headers parameter.
            bp.setHeader("Content-Type", mpMixed.getContentType() + "; protected-headers=\"v1\"");

        }

        // memory holed message contains only headers to secure
        else if(secureHeaders !=null && secureHeaders.hasMoreElements()) {
            bp.setDataHandler(originalMessage.getDataHandler());
            while (contentHeaders.hasMoreElements()) {
                bp.addHeaderLine(contentHeaders.nextElement());
            }
            while (secureHeaders.hasMoreElements()) {
                bp.addHeaderLine(secureHeaders.nextElement());
            }

            //The Content-Type header is not always present...
            Enumeration<Header> contentTypeHeaders = bp.getMatchingHeaders(new String[]{"content-type"});
            // When the original had no Content-Type line, none is added and the protected-headers
            // marker is left off.
            if(contentTypeHeaders != null && contentTypeHeaders.hasMoreElements()) {
                Header contentTypeHeader = contentTypeHeaders.nextElement();
                String contentTypeString = contentTypeHeader.getValue();
                bp.setHeader("Content-Type", contentTypeString + "; protected-headers=\"v1\"");
            }
        }

        // memory holed message contains no secure headers (display only) but memory hole enabled
        else
        {
            // Only the content and its content headers are copied; no other header lines are
            // added.
            bp.setDataHandler(originalMessage.getDataHandler());
            while (contentHeaders.hasMoreElements()) {
                bp.addHeaderLine(contentHeaders.nextElement());
            }
        }

        return bp;
    }

    /**
     * Reads the fields directly rather than the getters, and acts on the message passed in, not on
     * originalMessage. Example: with the default map, Subject becomes "Encrypted Message".
     */
    public void removeAndReplaceHeaders(MimeMessage msg) throws MessagingException {
        for (String header : headersToRemove) {
            msg.removeHeader(header);
        }

        for (String headerName : headersToReplace.keySet()) {
            msg.setHeader(headerName, headersToReplace.get(headerName));
        }
        // saveChanges makes JavaMail update derived headers so the edits are reflected when the
        // message is written.
        msg.saveChanges();
    }

    /**
     * Example: one remove name plus the four content headers gives a five-element array, remove
     * names first.
     */
    private String[] arrayConcat(String[] first, String[] second) {
        int firstLength = first.length;
        int secondLength = second.length;
        String[] result = new String[firstLength + secondLength];
        System.arraycopy(first, 0, result, 0, firstLength);
        System.arraycopy(second, 0, result, firstLength, secondLength);
        return result;
    }

    public String[] getHeadersToForceDisplay() {
        // A null list falls back to the static default; the other three getters follow the same
        // rule.
        return headersToForceDisplay == null ? MEMORY_HOLE_HEADERS_TO_FORCE_DISPLAY
                : headersToForceDisplay;
    }

    public void setHeadersToForceDisplay(String[] HeadersToForceDisplay) throws MessagingException {
        this.headersToForceDisplay = HeadersToForceDisplay;
        // Setting a list re-reads the matching lines at once, replacing any partly consumed
        // enumeration; the other setters behave the same way.
        forceDisplayHeaders = originalMessage.getMatchingHeaderLines(getHeadersToForceDisplay());
    }

    public String[] getHeadersToSecure() {
        return this.headersToSecure == null ? MEMORY_HOLE_HEADERS_TO_SECURE
                : this.headersToSecure;
    }

    public void setHeadersToSecure(String[] headersToSecure) throws MessagingException {
        this.headersToSecure = headersToSecure;
        secureHeaders = this.originalMessage.getMatchingHeaderLines(getHeadersToSecure());
    }

    public String[] getHeadersToRemove() {
        return this.headersToRemove == null ? MEMORY_HOLE_HEADERS_TO_REMOVE
                : this.headersToRemove;
    }

    public void setHeadersToRemove(String[] headersToRemove) throws MessagingException {
        this.headersToRemove = headersToRemove;
        removeHeaders = this.originalMessage.getMatchingHeaderLines(getHeadersToRemove());
    }

    public HashMap<String, String> getHeadersToReplace() {
        return this.headersToReplace == null ? MEMORY_HOLE_HEADERS_TO_REPLACE
                : this.headersToReplace;
    }

    public void setHeadersToReplace(HashMap<String, String> headersToReplace) throws MessagingException {
        this.headersToReplace = headersToReplace;
        // Lines are matched by the map's keys; with the default map this is the Subject line.
        replaceHeaders = this.originalMessage.getMatchingHeaderLines( getHeadersToReplace().keySet().toArray(new String[0]));
    }


    /**
     * These getters return the live enumerations, so reading one here leaves fewer elements for
     * getMemoryHoleBodyPart.
     */
    public Enumeration<String> getOuterHeaders() {
        return outerHeaders;
    }

    public Enumeration<String> getForceDisplayHeaders() {
        return forceDisplayHeaders;
    }

    public Enumeration<String> getSecureHeaders() {
        return secureHeaders;
    }

    public Enumeration<String> getContentHeaders() {
        return contentHeaders;
    }

    public Enumeration<String> getRemoveHeaders() {
        return removeHeaders;
    }

    public Enumeration<String> getReplaceHeaders() {
        return replaceHeaders;
    }

    public MimeMessage getOriginalMessage() {
        return originalMessage;
    }
}
