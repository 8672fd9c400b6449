package at.brirono.android.r2mail2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.activity.FileEnDecryptionActivity;
import at.brirono.android.r2mail2.activity.PGPViewer;
import at.brirono.android.r2mail2.provider.TempFileProvider;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

/**
 * Describes one attachment, whether it is a local file, a URI, a database row or a mail part. The
 * size is always kept in KB, and disposition is 0 for attachment, 1 for inline and -1 if unknown.
 */
public class Attachment {
    public static final int STATE_NONE = 0;
    public static final int STATE_COMPRESSING = 1;
    private String filename;
    private String filepath = null;
    private int size;
    private MimeBodyPart msgPart = null;
    private int disposition = -1;
    private String mimetype;
    private String contentID = null;
    private int databaseID = 0;
    private String uri = null;
    private int messageID = 0;
    private boolean messageDownloaded = false;
    private int state = -1;


    /**
     * Attachment object for a local file
     *
     * @param f file
     */
    public Attachment(File f) {
        setFilename(f.getName());
        setFilepath(f.getAbsolutePath());
        // The file length is in bytes and is divided down to KB, so 5000 bytes becomes 4 KB. Files
        // under 1024 bytes get 0.
        setSize(((int) f.length()) / 1024);
    }

    /**
     * Attachment object containing file information available in the attached filemanager
     *
     * @param filename filename
     * @param filepath filepath
     * @param size     size in KB
     */
    public Attachment(String filename, String filepath, int size) {
        setFilename(filename);
        setFilepath(filepath);
        setSize(size);
    }

    /**
     * Attachment object containing all information available in the attachment db table
     *
     * @param filename         filename
     * @param filepath         filepath
     * @param size             size in Bytes
     * @param disp             disposition attachment/inline
     * @param mimeType         attachment mimetype
     * @param att_message_id   messageId (internal)
     * @param att_attachmentId attachmentID (internal)
     */
    public Attachment(String filename, String filepath, int size, int disp,
                      String mimeType, int att_message_id, int att_attachmentId) {
        setFilename(filename);
        setFilepath(filepath);
        // This constructor takes bytes and keeps KB, unlike the (filename, filepath, size) one,
        // which expects KB already.
        setSize((size) / 1024);
        setDisposition(disp);
        setMimeType(mimeType);
        setMessageID(att_message_id);
        setDatabaseID(att_attachmentId);
    }

    /**
     * Attachment object containing all information available in the attachment db table
     *
     * @param filename  filename
     * @param filepath  filepath
     * @param size      size in Bytes
     * @param disp      disposition attachment/inline
     * @param mimeType  attachment mimetype
     * @param contentId contenID (uid in the message)
     * @param id        attachment-ID (internal)
     */
    public Attachment(String filename, String filepath, int size, int disp,
                      String mimeType, String contentId, int id) {
        setFilename(filename);
        setFilepath(filepath);
        setSize((size) / 1024);
        setDisposition(disp);
        setMimeType(mimeType);
        setContentID(contentId);
        setDatabaseID(id);
    }

    /**
     * Attachment object for a local file, Uri provided
     *
     * @param filename  filename
     * @param mimeType  attachment mimetype
     * @param stringUri uri
     * @param size      size in bytes
     */
    public Attachment(String filename, String mimeType, String stringUri, int size) {
        setFilename(filename);
        setMimeType(mimeType);
        setUri(stringUri);
        // Byte sizes are rounded down to whole KB, so 1023 bytes becomes 0.
        setSize(size / 1024);
    }

    /**
     * Attachment object for a message-part
     *
     * @param fileName    filename
     * @param msgPart     mail message part
     * @param size        size in bytes
     * @param disposition disposition attachment/inline
     * @param mimeType    attachment mimetype
     * @param contentId   contentID (uid in the message)
     */
    public Attachment(String fileName, MimeBodyPart msgPart, int size, String disposition, String mimeType, String contentId) {
        setFilename(fileName);
        setMsgPart(msgPart);
        setSize(size / 1024);
        // Any disposition other than Part.ATTACHMENT counts as inline. A null disposition throws
        // here.
        if (disposition.equals(Part.ATTACHMENT))
            setDisposition(0);
        else
            setDisposition(1);

        setMimeType(mimeType);
        setContentID(contentId);
    }

    /**
     * sets the filename
     *
     * @param filename filename
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * returns the filename
     *
     * @return filename
     */
    public String getFilename() {
        return filename;
    }


    /**
     * returns the MIME-decoded filename
     *
     * @return decoded filename
     */
    public String getDecodedFilename() {
        try {
            // Decodes MIME-encoded words in the name. If the charset is not supported, the raw
            // name is returned.
            return MimeUtility.decodeText(filename);
        } catch (UnsupportedEncodingException e) {
            return filename;
        }
    }

    /**
     * sets the file path
     *
     * @param filepath filepath
     */
    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    /**
     * returns the file path
     *
     * @return file path
     */
    public String getFilepath() {
        return filepath;
    }

    /**
     * sets the size
     *
     * @param size size in KB
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * returns the size
     *
     * @return size in KB
     */
    public int getSize() {
        return size;
    }

    /**
     * set decimal disposition
     *
     * @param disposition 0 for attachment, 1 for inline
     */
    public void setDisposition(int disposition) {
        this.disposition = disposition;
    }

    /**
     * sets disposition String
     *
     * @param disp disposition
     */
    public void setDisposition(String disp) {
        // Values other than "attachment" or "inline" leave the disposition unchanged.
        if (disp.equalsIgnoreCase("attachment"))
            this.disposition = 0;
        else if (disp.equalsIgnoreCase("inline"))
            this.disposition = 1;
    }

    /**
     * returns the disposition
     *
     * @return disposition
     */
    public int getDisposition() {
        return disposition;
    }

    /**
     * sets the mimetype
     *
     * @param mimetype mimetype
     */
    public void setMimeType(String mimetype) {
        this.mimetype = mimetype;
    }

    /**
     * returns the mimetype
     *
     * @return mimetype
     */
    public String getMimeType() {
        // With no stored type, the type is guessed from the filename.
        if (mimetype == null && filename != null)
            return guessMimeType();

        // Generic download types carry no real type information, so a guess from the filename
        // replaces them.
        if (mimetype != null && (mimetype
                .equalsIgnoreCase("application/octet-stream") || mimetype
                .equalsIgnoreCase("application/octetstream") || mimetype
                .equalsIgnoreCase("application/download")))
            return guessMimeType();

        // Returned in lower case so callers can compare it directly.
        if (mimetype != null)
            return mimetype.toLowerCase();

        // Only reached when both the mimetype and the filename are null.
        return null;
    }

    /**
     * Case-insensitive. If no type can be found, the result is false.
     */
    public boolean isMimeType(String mimetype) {
        if (getMimeType() != null)
            return getMimeType().equalsIgnoreCase(mimetype);
        else
            return false;
    }


    /**
     * sets the message-part
     *
     * @param msgPart mail message part
     */
    public void setMsgPart(MimeBodyPart msgPart) {
        this.msgPart = msgPart;
    }

    /**
     * returns the message-part
     *
     * @return mail message part
     */
    public MimeBodyPart getMsgPart() {
        return msgPart;
    }

    /**
     * sets the contentID
     *
     * @param contentID contentID (uid in the message)
     */
    public void setContentID(String contentID) {
        this.contentID = contentID;
    }

    /**
     * returns the contentID
     *
     * @return contentID
     */
    public String getContentID() {
        return contentID;
    }


    /**
     * returns the messageID for this attachment
     */
    public int getMessageID() {
        return messageID;
    }

    /**
     * sets the attachment messageID
     */
    public void setMessageID(int id) {
        this.messageID = id;
    }

    /**
     * returns the databaseID for this attachment
     */
    public int getDatabaseID() {
        return databaseID;
    }

    /**
     * sets the attachment databaseID
     */
    public void setDatabaseID(int id) {
        this.databaseID = id;
    }

    /**
     * returns the parameter 'uri' provided to a new instance
     */
    public String getUri() {
        return uri;
    }

    /**
     * sets the uri parameter
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Wether the message body has been downloaded or not
     */
    public boolean isMessageDownloaded() {
        return messageDownloaded;
    }

    /**
     * Sets the message-downloaded flag
     */
    public void setMessageDownloaded(boolean messageDownloaded) {
        this.messageDownloaded = messageDownloaded;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * guess mimetype from filename
     *
     * @return mimetype
     */
    public String guessMimeType() {
        // Lookup order: the platform MimeTypeMap, then the local table, then "application/<ext>".
        // If nothing matches, the stored mimetype is returned unchanged.
        if (filename != null) {
            String ext = null;
            int i = filename.lastIndexOf('.');
            // A dot at the start or end gives no extension. ".profile" and "file." both give null,
            // while "a.PDF" gives "pdf".
            if (i > 0 && i < filename.length() - 1)
                ext = filename.substring(i + 1).toLowerCase();

            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    ext);

            if (mime == null)
                mime = mapMimeType(ext);

            // An unknown extension still produces a type. For example, "x.foo" gives
            // "application/foo".
            if (ext != null && ext.length() > 0 && mime == null)
                mime = "application/" + ext;

            if (mime != null)
                return mime;
        }
        return mimetype;
    }

    /**
     * Covers extensions that the platform map may not know, mainly certificate, PGP and office
     * document formats. Returns null for a null or unknown extension.
     */
    private String mapMimeType(String ext) {
        if (ext == null)
            return null;

        if (ext.equalsIgnoreCase("p12"))
            return "application/pkcs12";
        else if (ext.equalsIgnoreCase("cer"))
            return "application/pkix-cert";
        else if (ext.equalsIgnoreCase("crt"))
            return "application/pkix-cert";
        else if (ext.equalsIgnoreCase("p7s"))
            return "application/pkcs7-signature";
        else if (ext.equalsIgnoreCase("p7m"))
            return "application/pkcs7-mime";
        else if (ext.equalsIgnoreCase("pdf"))
            return "application/pdf";
        else if (ext.equalsIgnoreCase("asc"))
            return "application/pgp-keys";
        else if (ext.equalsIgnoreCase("pgp"))
            return "application/pgp";
        else if (ext.equalsIgnoreCase("key"))
            return "application/pgp-keys";
        else if (ext.equalsIgnoreCase("sig"))
            return "application/pgp-signature";
        else if (ext.equalsIgnoreCase("eml"))
            return "message/rfc822";
        else if (ext.equalsIgnoreCase("mp3"))
            return "audio/mpeg";
        else if (ext.equalsIgnoreCase("doc"))
            return "application/msword";
            // OpenDocument formats
        else if (ext.equalsIgnoreCase("odc"))
            return "application/vnd.oasis.opendocument.chart";
        else if (ext.equalsIgnoreCase("odb"))
            return "application/vnd.oasis.opendocument.database";
        else if (ext.equalsIgnoreCase("odf"))
            return "application/vnd.oasis.opendocument.formula";
        else if (ext.equalsIgnoreCase("odg"))
            return "application/vnd.oasis.opendocument.graphics";
        else if (ext.equalsIgnoreCase("otg"))
            return "application/vnd.oasis.opendocument.graphics-template";
        else if (ext.equalsIgnoreCase("odi"))
            return "application/vnd.oasis.opendocument.image";
        else if (ext.equalsIgnoreCase("odp"))
            return "application/vnd.oasis.opendocument.presentation";
        else if (ext.equalsIgnoreCase("otp"))
            return "application/vnd.oasis.opendocument.presentation-template";
        else if (ext.equalsIgnoreCase("ods"))
            return "application/vnd.oasis.opendocument.spreadsheet";
        else if (ext.equalsIgnoreCase("ots"))
            return "application/vnd.oasis.opendocument.spreadsheet-template";
        else if (ext.equalsIgnoreCase("odt"))
            return "application/vnd.oasis.opendocument.text";
        else if (ext.equalsIgnoreCase("odm"))
            return "application/vnd.oasis.opendocument.text-master";
        else if (ext.equalsIgnoreCase("ott"))
            return "application/vnd.oasis.opendocument.text-template";
        else if (ext.equalsIgnoreCase("oth"))
            return "application/vnd.oasis.opendocument.text-web";
            // Office Open XML formats
        else if (ext.equalsIgnoreCase("pptx"))
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        else if (ext.equalsIgnoreCase("sldx"))
            return "application/vnd.openxmlformats-officedocument.presentationml.slide";
        else if (ext.equalsIgnoreCase("ppsx"))
            return "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
        else if (ext.equalsIgnoreCase("potx"))
            return "application/vnd.openxmlformats-officedocument.presentationml.template";
        else if (ext.equalsIgnoreCase("xlsx"))
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        else if (ext.equalsIgnoreCase("xltx"))
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
        else if (ext.equalsIgnoreCase("docx"))
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        else if (ext.equalsIgnoreCase("dotx"))
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.template";

        return null;
    }

    /**
     * Opens the stored file in an external viewer. It does nothing if there is no path or the file
     * is missing.
     */
    public void doOpenAttachment(Context ctx) {
        final Context context = ctx;
        if (getFilepath() == null)
            return;
        if (!new File(getFilepath()).exists())
            return;

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The URI depends on the settings. With an empty store prefix, the file is first copied to
        // a temp file. With a prefix, the path is used directly. Otherwise the TempFileProvider
        // URI is used. A null type is passed on as null.
        if (R2Mail2.OPEN_ATT_AS_FILE) {
            if (R2Mail2.FILE_STORE_PREFIX.length() == 0) {

                // If the copy fails, the intent has no data and the viewer is still started.
                try {
                    File tmpDst = Util.getSDTempFile(context, getFilename());
                    Util.copyFile(new File(getFilepath()), tmpDst);
                    intent.setDataAndType(Util.getUriFromFile(context, tmpDst), lowerMimeType());
                } catch (IOException e) {
                }
            } else
                intent.setDataAndType(Util.getUriFromPath(context, filepath),
                        lowerMimeType());
        } else {
            intent.setData(TempFileProvider.getTempFileUri(filepath, lowerMimeType()));
        }
        // grant read access to the URI and open as a new document
        intent.addFlags(524289);

        // Without a default handler, a chooser titled "open" plus the filename is shown instead.
        if (Util.isIntentAvailable(context, intent))
            context.startActivity(intent);
        else {
            String strChoose = context.getString(R.string.open)
                    + filename + ":";
            context.startActivity(Intent.createChooser(intent, strChoose));
        }
    }

    private String lowerMimeType() {
        String m = getMimeType();
        return m != null ? m.toLowerCase() : null;
    }

    /**
     * open attachment
     *
     * @param ctx
     */
    public void openAttachment(Context ctx) {
        // -1 means no secret key is given, so decryption does not use a preset key.
        openAttachment(ctx, -1, null);
    }

    /**
     * open decrypted/verified p7&pgp data
     *
     * @param ctx
     */
    public void openAttachment(Context ctx, int secretKeyId, String passphrase) {
        // PGP data that is not a key goes to the decryption screen. A plain-text ".asc" file lets
        // the user choose between the PGP viewer and a text viewer. Everything else opens
        // directly.
        final Context context = ctx;
        if (getFilepath() == null)
            return;
        if (!new File(getFilepath()).exists())
            return;

        // "application/pgp-keys" is left out so that key files open like normal files rather than
        // being decrypted.
        if (getMimeType() != null && getMimeType().toLowerCase().startsWith("application/pgp") && !getMimeType().equalsIgnoreCase("application/pgp-keys")) {
            // The secret key and passphrase are used only when secretKeyId is not -1. Output goes
            // to the SD temp directory.
            FileEnDecryptionActivity.openFileEnDecryption(ctx, true, getFilepath(), Util.getSDTempDir(context).getAbsolutePath(), null, secretKeyId != -1, secretKeyId, passphrase);
        } else if ("text/plain".equals(getMimeType()) && getFilepath().endsWith(".asc")) {
            new CustomDialog(context,
                    context.getString(R.string.message_view_open_asc_pgp),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PGPViewer.openPGPViewer(context, filepath);
                        }
                    }, context.getString(R.string.message_view_open_asc_pgp_pgp),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doOpenAttachment(context);
                        }
                    }, context.getString(R.string.message_view_open_asc_pgp_text));
        } else
            doOpenAttachment(context);
    }
}
