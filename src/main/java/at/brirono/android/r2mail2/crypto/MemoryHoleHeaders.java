package at.brirono.android.r2mail2.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

/**
 * Protected ("Memory Hole") headers of a message: the headers found inside the signed and/or
 * encrypted part, which take the place of the unprotected outer headers when the message is shown.
 * <br>
 * Only the headers the app protects itself are taken, see
 * {@link MemoryHoleHelper#MEMORY_HOLE_HEADERS_TO_SECURE} (from, to, cc, subject, message-id,
 * references, x-mailer, in-reply-to, reply-to); content headers are never taken.<br>
 * Each header remembers the priority of the protection it was found under. Loading headers again
 * replaces a header only with one of higher priority, or of the same priority when the caller asks
 * for it. Signed headers rank above encrypted-only ones because a signature also proves who wrote
 * them.
 */
public class MemoryHoleHeaders {

    /** Headers from a part that was only encrypted. */
    public static final int PRIORITY_ENCRYPTED_ONLY = 1;
    /** Headers from a part that was only signed (with a valid signature). */
    public static final int PRIORITY_SIGNED_ONLY = 2;
    /** Headers from a part that was encrypted and signed. */
    public static final int PRIORITY_ENCRYPTED_AND_SIGNED = 3;

    /**
     * Header names (lower case) that are address lists: several header lines of such a name are
     * joined with ", ". Of other names only the first line counts.
     */
    private static final String[] ADDRESS_HEADERS = new String[]{"from", "to", "cc", "reply-to"};

    /**
     * key: lower case header name
     */
    private final LinkedHashMap<String, MemoryHoleHeader> mHeaders = new LinkedHashMap<String, MemoryHoleHeader>();

    /**
     * One protected header.
     */
    public static class MemoryHoleHeader {
        private final String mName;
        private final String mValue;
        private final int mPriority;

        MemoryHoleHeader(String name, String value, int priority) {
            mName = name;
            mValue = value;
            mPriority = priority;
        }

        /**
         * @return the raw, unfolded header value (still MIME encoded, e.g. "=?UTF-8?Q?...?=")
         */
        public String getValue() {
            return mValue;
        }
    }

    /**
     * Creates an empty container.
     */
    public MemoryHoleHeaders() {
    }

    /**
     * Takes the protected headers of a decrypted or signed part (a MimeMessage or BodyPart).
     *
     * @param part              the part inside the protection
     * @param priority          one of the PRIORITY_ constants
     * @param replaceOnSamePriority whether a header replaces one of the same priority (there is
     *                          none yet in a new object)
     */
    public MemoryHoleHeaders(Part part, int priority, boolean replaceOnSamePriority) throws MessagingException {
        // A null part leaves the container empty.
        if (part != null) {
            @SuppressWarnings("unchecked")
            Enumeration<Header> headers = part.getAllHeaders();
            load(headers, priority, replaceOnSamePriority);
        }
    }

    /**
     * Reads header lines (RFC 822 syntax, e.g. the content of a "text/rfc822-headers;
     * protected-headers" part) up to the first empty line or the end of the stream and takes the
     * protected ones.
     *
     * @param in                    the header lines; not closed
     * @param priority              one of the PRIORITY_ constants
     * @param replaceOnSamePriority whether a header replaces a present one of the same priority
     */
    public void load(InputStream in, int priority, boolean replaceOnSamePriority) throws MessagingException, IOException {
        if (in == null) {
            return;
        }
        // InternetHeaders stops at the first empty line, so a body following the header lines is
        // not read.
        InternetHeaders headers = new InternetHeaders(in);
        @SuppressWarnings("unchecked")
        Enumeration<Header> all = headers.getAllHeaders();
        load(all, priority, replaceOnSamePriority);
    }

    /**
     * Takes the headers of another container, ranked with the given priority (the priorities they
     * had there do not count).
     *
     * @param other                 may be null, then nothing changes
     * @param priority              one of the PRIORITY_ constants
     * @param replaceOnSamePriority whether a header replaces a present one of the same priority
     */
    public void load(MemoryHoleHeaders other, int priority, boolean replaceOnSamePriority) {
        // Loading the container into itself is skipped, because it would loop over the map it
        // writes to.
        if (other == null || other == this) {
            return;
        }
        for (MemoryHoleHeader header : other.mHeaders.values()) {
            put(header.mName, header.mValue, priority, replaceOnSamePriority);
        }
    }

    /**
     * @param name header name, any case
     * @return the header, null if there is no protected header of that name
     */
    public MemoryHoleHeader getHeader(String name) {
        if (name == null) {
            return null;
        }
        // Locale.ENGLISH keeps lower-casing independent of the device language, so keys match the
        // lower-case names stored by load.
        return mHeaders.get(name.toLowerCase(Locale.ENGLISH));
    }

    /**
     * @param name header name, any case
     * @return the raw value of the header, null if there is no protected header of that name
     */
    public String getHeaderValue(String name) {
        MemoryHoleHeader header = getHeader(name);
        return header == null ? null : header.getValue();
    }

    /**
     * @return true if at least one protected header is present (the name keeps the spelling the
     * callers use)
     */
    public boolean isNotEmtpy() {
        return !mHeaders.isEmpty();
    }

    private void load(Enumeration<Header> headers, int priority, boolean replaceOnSamePriority) {
        // collect first, so several lines of one name are merged before ranking
        LinkedHashMap<String, String[]> found = new LinkedHashMap<String, String[]>();
        while (headers != null && headers.hasMoreElements()) {
            Header header = headers.nextElement();
            // Header lines without a name cannot be ranked and are dropped.
            if (header == null || header.getName() == null) {
                continue;
            }
            String key = header.getName().trim().toLowerCase(Locale.ENGLISH);
            if (!isProtected(key)) {
                continue;
            }
            // A missing value is kept as "", so the header still counts as present. Folded lines
            // are joined and the value is trimmed.
            String value = header.getValue() == null ? "" : MimeUtility.unfold(header.getValue()).trim();
            String[] present = found.get(key);
            if (present == null) {
                // Array of [name as first spelled, value]. Later lines of the same name keep this
                // spelling.
                found.put(key, new String[]{header.getName().trim(), value});
            } else if (isAddressHeader(key) && value.length() > 0) {
                // Joins address lines, e.g. "To: a@x" and "To: b@y" give "a@x, b@y". Empty lines
                // are skipped, and an empty first value is replaced rather than prefixed. For
                // other names, extra lines are ignored.
                present[1] = present[1].length() > 0 ? present[1] + ", " + value : value;
            }
        }
        // Each name is put only once per load, so the priority rule only decides between this load
        // and earlier ones.
        for (Map.Entry<String, String[]> entry : found.entrySet()) {
            put(entry.getValue()[0], entry.getValue()[1], priority, replaceOnSamePriority);
        }
    }

    private void put(String name, String value, int priority, boolean replaceOnSamePriority) {
        String key = name.toLowerCase(Locale.ENGLISH);
        MemoryHoleHeader present = mHeaders.get(key);
        // Example: a present header of PRIORITY_SIGNED_ONLY (2) is kept against a new one of
        // priority 1, and replaced by one of priority 3.
        if (present == null || priority > present.mPriority
                || (priority == present.mPriority && replaceOnSamePriority)) {
            // Putting an existing key into a LinkedHashMap keeps its original position, so the
            // header order is that of first arrival.
            mHeaders.put(key, new MemoryHoleHeader(name, value, priority));
        }
    }

    /**
     * The match is exact. An entry of MEMORY_HOLE_HEADERS_TO_SECURE only matches if it is itself
     * lower case.
     */
    private static boolean isProtected(String lowerName) {
        for (String name : MemoryHoleHelper.MEMORY_HOLE_HEADERS_TO_SECURE) {
            if (name.equals(lowerName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAddressHeader(String lowerName) {
        for (String name : ADDRESS_HEADERS) {
            if (name.equals(lowerName)) {
                return true;
            }
        }
        return false;
    }
}
