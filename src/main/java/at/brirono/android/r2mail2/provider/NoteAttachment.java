/*
 * Models one note attachment whose content lives in an encrypted file on external storage and
 * whose metadata is a row of the note_attachments table. Instances are rebuilt from stored values,
 * a cursor row or JSON plus a map of extracted files, or created for a new source (mail
 * attachment, file, content URI, stream) through getInstance. A new attachment only remembers its
 * source in mDataHolder, and copyContentFromDataHolder must run before the encrypted content
 * exists. getContentValues then produces the row, including the encryption metadata passed through
 * an RSA metadata encryptor built from the cached master password.
 */
package at.brirono.android.r2mail2.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import at.brirono.android.r2mail2.Attachment;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.crypto.AESEncryptedFile;
import at.brirono.android.r2mail2.crypto.AESEncryptedFileMetaData;
import at.brirono.android.r2mail2.crypto.EncryptedFileException;
import at.brirono.android.r2mail2.crypto.EncryptedStreamException;
import at.brirono.android.r2mail2.crypto.MetaDataEncryptorException;
import at.brirono.android.r2mail2.crypto.MetaDataEncryptorRSA;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.mail.MessagingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing BaseColumns supplies the _ID column name used as the primary key.
 */
public class NoteAttachment implements BaseColumns {

	public static final String TABLE_NAME			= "note_attachments";
	
	/**
	 * Each *_type string is the SQL type paired with the column name before it; FILENAME has no
	 * pair and is not in ALL_COLUMNS, since it serves only as a JSON key in toJson and fromJson.
	 */
	public static final String _ID_type			= "INTEGER PRIMARY KEY";
	public static final String NOTE_ID				= "na_noteid";
	public static final String NOTE_ID_type		= "INTEGER";
	public static final String MIMETYPE				= "na_mimetype";
	public static final String MIMETYPE_type		= "TEXT";
	public static final String SIZE					= "na_size";
	public static final String SIZE_type			= "INT";
	public static final String FILEPATH				= "na_filepath";
	public static final String FILEPATH_type		= "TEXT";
	public static final String FILENAME				= "na_filename";
	public static final String ENCRYPTION_INFO		= "na_enc_info";
	public static final String ENCRYPTION_INFO_type= "TEXT";

	/**
	 * The cursor constructor requires exactly these six columns, so queries feeding it must
	 * project ALL_COLUMNS.
	 */
	public static final String[] ALL_COLUMNS = {_ID, NOTE_ID, MIMETYPE, SIZE, FILEPATH, ENCRYPTION_INFO};
	
	/**
	 * Holds -1 until the row is inserted and setDatabaseId is called; isPersisted tests for that
	 * value.
	 */
	private long mDatabaseId;
	private long mNoteId;
	private final String mMimeType;
	private final int mSize;
	/**
	 * Set in every constructor from the path or from the encrypted file, so it always names the
	 * encrypted file on disk.
	 */
	private final String mFilepath; // path of the encrypted file
	private final MetaDataEncryptorRSA mMetaDataEncryptor;
	private final AESEncryptedFile mEncryptedFile;
	
	/**
	 * Source of a new attachment's content (a File, Attachment, Uri or InputStream), kept until
	 * copyContentFromDataHolder copies it; stays null for instances rebuilt from the database or
	 * JSON.
	 */
	private Object mDataHolder = null;
	
	/**
	 * Rebuilds an attachment whose encrypted file already exists at filepath, parsing its stored
	 * metadata string through a fresh RSA metadata encryptor.
	 */
	public NoteAttachment (long id, long noteId, String mimeType, int size, String filepath, String encInfo) 
			throws EncryptedStreamException, NoSuchAlgorithmException, JSONException, MetaDataEncryptorException {
		this.mDatabaseId = id;
		this.mNoteId = noteId;
		this.mMimeType = mimeType;
		this.mSize = size;
		this.mFilepath = filepath;
		this.mMetaDataEncryptor = new MetaDataEncryptorRSA(R2Mail2.RSA_PUB_KEY, MasterKeyCacheService.getMasterPass());
		this.mEncryptedFile = new AESEncryptedFile(new File(filepath), new AESEncryptedFileMetaData(mMetaDataEncryptor, encInfo, true));
	}
	
	public NoteAttachment(final Cursor cursor) throws JSONException, MetaDataEncryptorException, NoSuchAlgorithmException, EncryptedStreamException {
        // A position of -1 or lower means the cursor is not on a row, so the caller must move it
        // (for example with moveToFirst) first.
        if (cursor == null || cursor.getPosition() <= -1) {
            throw new IllegalArgumentException("Cursor may not be null.");
        }
        // Columns are then found by name, so their order may vary, but the count must match
        // exactly.
        if (cursor.getColumnCount() != ALL_COLUMNS.length) {
            throw new IllegalArgumentException("Wrong number of columns, please user ALL_COLUMNS in query.");
        }
        mDatabaseId = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
        mNoteId = cursor.getLong(cursor.getColumnIndexOrThrow(NOTE_ID));
        mMimeType = cursor.getString(cursor.getColumnIndexOrThrow(MIMETYPE));
        mSize = cursor.getInt(cursor.getColumnIndexOrThrow(SIZE));
        mFilepath = cursor.getString(cursor.getColumnIndexOrThrow(FILEPATH));
        String encInfo = cursor.getString(cursor.getColumnIndexOrThrow(ENCRYPTION_INFO));
        
        this.mMetaDataEncryptor = new MetaDataEncryptorRSA(R2Mail2.RSA_PUB_KEY, MasterKeyCacheService.getMasterPass());
        this.mEncryptedFile = new AESEncryptedFile(new File(mFilepath), new AESEncryptedFileMetaData(mMetaDataEncryptor, encInfo, true));
	}
	
	/**
	 * Wraps an encrypted file that already exists, as fromJson does; filename is only checked for
	 * null, and getFilename later reads the name from the encrypted file instead.
	 */
	public NoteAttachment(Note note, String filename, String mimeType, int size, AESEncryptedFile encFile) throws EncryptedFileException, IOException {
		if(filename == null) {
			throw new IllegalArgumentException("Filename may not be null.");
		}
		
		this.mDatabaseId = -1;
		this.mNoteId = note.getDatabaseId();
		this.mMimeType = mimeType;
		this.mSize = size;
		this.mMetaDataEncryptor =  new MetaDataEncryptorRSA(R2Mail2.RSA_PUB_KEY, MasterKeyCacheService.getMasterPass());
		this.mEncryptedFile = encFile;
		this.mFilepath = encFile.getEncryptedFilePath();
	}
	
	/**
	 * Creates an empty encrypted file in the NOTES directory, named after the last component of
	 * filename, and keeps dataHolder so its content can be copied in later.
	 */
	public NoteAttachment(Note note, String filename, String mimeType, int size, Object dataHolder, Context context) throws EncryptedFileException, NoSuchAlgorithmException, IOException {
		
		if(filename == null) {
			throw new IllegalArgumentException("Filename may not be null.");
		}
		
		this.mDatabaseId = -1;
		this.mNoteId = note.getDatabaseId();
		this.mMimeType = mimeType;
		this.mSize = size;
		this.mMetaDataEncryptor =  new MetaDataEncryptorRSA(R2Mail2.RSA_PUB_KEY, MasterKeyCacheService.getMasterPass());
		this.mEncryptedFile = new AESEncryptedFile(getNoteFile(context, filename),
				null, "SHA-256", false, false, true);
		this.mFilepath = this.mEncryptedFile.getEncryptedFilePath();
		this.mDataHolder = dataHolder;
	}
	
	public static NoteAttachment getInstance(Note note, Context context, Attachment att) throws NoSuchAlgorithmException, EncryptedFileException, IOException {
		
		// Uses the attachment's decoded name, type and size; copyAttachmentContent later takes the
		// content from its file path or MIME part.
		return new NoteAttachment(note, att.getDecodedFilename(), att.getMimeType(), att.getSize(), att, context);
	}
	
	public static NoteAttachment getInstance(Note note, Context context, File file) throws NoSuchAlgorithmException, IOException, EncryptedFileException {
		
		// The long length is cast to int before dividing, so a 5000-byte file gives a size of 4
		// KB.
		return new NoteAttachment(note, file.getName(), getMimeType(file.getAbsolutePath()), 
			(int)file.length()/1024, file, context);
	}
	
	/**
	 * File URIs are routed through the File overload; other schemes read name and size from the
	 * provider. Returns null for a file URI without a path or when no content resolver is
	 * available.
	 */
	public static NoteAttachment getInstance(Note note, Context context, Uri uri) throws NoSuchAlgorithmException, EncryptedFileException, IOException {
		ContentResolver contentResolver = context.getContentResolver();
		if(ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			String path = uri.getPath();
			if (path != null) {
				return getInstance(note, context, new File(path));
			}
		}
		else {
			if(contentResolver == null) {
				return null;
			}
			
			Cursor cursor = null;
			String name = null;
			// If the provider returns no row, size stays -1, and -1/1024 in integer division
			// stores 0.
			int size = -1;
			try {
				cursor = contentResolver.query(uri, new String[] {
						OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE },
						null, null, null);
				if(cursor != null && cursor.moveToFirst()) {
					name = cursor.getString(0);
					size = cursor.getInt(1);
				}
			}
			catch (SQLiteException e) {
				// Wrapped so callers only handle the IOException already declared by this method.
				throw new IOException("Error getting MetaData from ContentResolver: " + e.getMessage(), e);
			}
			finally {
				if(cursor != null) { cursor.close(); }
			}
			// The provider's type is preferred; the fallback uses the display name's extension and
			// yields null when the name is also null.
			String mimeType = contentResolver.getType(uri);
			if(mimeType == null) {
				mimeType = getMimeType(name);
			}
			if(name == null) {
				// A provider without a display name leaves name null, which the constructor would
				// reject, so the URI's last path segment is used.
				name = uri.getLastPathSegment();
			}
			// Size becomes kilobytes, for example 2048 bytes gives 2.
			return new NoteAttachment(note, name, mimeType, size/1024, uri, context);
		}
		return null;
	}
	
	/**
	 * True once a database row exists, while isStored reports on the encrypted file itself, so the
	 * two can differ.
	 */
	public boolean isPersisted() {
		return this.mDatabaseId != -1;
	}
	
	public boolean isStored() {
		return this.mEncryptedFile.isPersisted();
	}
	
	public long getDatabaseId() {
		return this.mDatabaseId;
	}
	
	public void setDatabaseId(long databaseId) {
		this.mDatabaseId = databaseId;
	}
	
	public long getNoteId() {
		return this.mNoteId;
		
	}
	
	public void setNoteId(long noteId) {
		this.mNoteId = noteId;
	}
	
	/**
	 * The name comes from the encrypted file's metadata, not from the constructor argument.
	 */
	public String getFilename() {
		if(mEncryptedFile != null) {
			return mEncryptedFile.getOriginalFilename();
		}
		else {
            return "";
        }
	}
	
	/**
	 * Returns only the bare name of the encrypted file, and an empty string if reading it fails.
	 */
	public String getEncryptedFilename() {
		if(mEncryptedFile != null) {
			try {
				return mEncryptedFile.getEncryptedFile().getName();
			}
			catch(IOException | EncryptedFileException e) {
				return "";
			}
		}
		else {
            return "";
        }
	}
	
	public String getMimeType() {
		return mMimeType;
	}
	
	public int getSize() {
		return mSize;
	}
	
	public String getFilepath() {
		return mFilepath;
	}
	
	/**
	 * Reads the content of the encrypted file; returns null only when there is no encrypted file.
	 */
	public InputStream getInputStream() throws IOException, EncryptedStreamException {
		
		if(this.mEncryptedFile != null)
			return this.mEncryptedFile.getInputStream();
		return null;
	}
	
	public OutputStream getOutputStream() throws IOException, EncryptedStreamException {
		
		if(this.mEncryptedFile != null)
			return this.mEncryptedFile.getOutputStream();

		return null;
	}
	
	private void copyFileContent(File file) throws EncryptedStreamException, IOException {
		
		this.mEncryptedFile.createFromFile(file);
	}
	
	private void copyAttachmentContent(Attachment att) throws EncryptedStreamException, IOException, MessagingException {
		
		// A file path takes priority over the MIME part; if both are null nothing is written.
		if(att.getFilepath() != null)
			this.mEncryptedFile.createFromFile(new File(att.getFilepath()));
		else if(att.getMsgPart() != null) {
			// Try-with-resources closes the output stream even when writeTo throws.
			try (OutputStream out = this.mEncryptedFile.getOutputStream()) {
				att.getMsgPart().writeTo(out);
			}
		}
	}
	
	/**
	 * Uses the same scheme split as getInstance(Uri): file URIs are copied by path, others by
	 * opening a stream through the content resolver.
	 */
	private void copyUriContent(Context context, Uri uri) throws EncryptedStreamException, IOException {

		ContentResolver contentResolver = context.getContentResolver();
		if(ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			String path = uri.getPath();
			if(path != null) {
				copyFileContent(new File(path));
			}
		}
		else {
			if(contentResolver != null) {
				InputStream inputStream = contentResolver.openInputStream(uri);
				this.mEncryptedFile.createFromStream(inputStream);
			}
		}
	}
	
	public void copyInputStreamContent(InputStream inputStream) throws IOException, EncryptedStreamException {
		
        this.mEncryptedFile.createFromStream(inputStream);
	}
	
	/**
	 * Chooses the copy method by the holder's runtime type; a null holder or any other type writes
	 * nothing and raises no error.
	 */
	public void copyContentFromDataHolder(Context context) throws EncryptedStreamException, IOException, MessagingException {

		if(this.mDataHolder != null) {
			if(this.mDataHolder instanceof File) {
				copyFileContent((File)this.mDataHolder);
			}
			else if (this.mDataHolder instanceof Attachment) {
				copyAttachmentContent((Attachment)this.mDataHolder);
			}
			else if (this.mDataHolder instanceof Uri) {
				copyUriContent(context, (Uri)this.mDataHolder);
			}
			else if (this.mDataHolder instanceof InputStream) {
				copyInputStreamContent((InputStream)this.mDataHolder);
			}
		}
	}
	
	/**
	 * Writes a plain copy to dstFile; does nothing when there is no encrypted file.
	 */
	public void createDecryptedCopy(File dstFile) throws EncryptedStreamException, IOException {
		if (mEncryptedFile != null) {
			mEncryptedFile.createDecryptedCopy(dstFile);
		}
	}
	
	/**
	 * Removes only the encrypted file; the database row must be deleted separately.
	 */
	public boolean delete() {

		return this.mEncryptedFile.delete();
	}
	
	/**
	 * Returns empty values while mNoteId is -1 or lower; _ID is never put, so the database assigns
	 * it, and null path or type are left out.
	 */
	public ContentValues getContentValues() throws JSONException, MetaDataEncryptorException {
		
		ContentValues values = new ContentValues();
		if(this.mNoteId > -1) {
			values.put(NOTE_ID, this.mNoteId);
			values.put(SIZE, this.mSize);
			if(this.mFilepath != null)
				values.put(FILEPATH, this.mFilepath);
			if(this.mMimeType != null)
				values.put(MIMETYPE, this.mMimeType);
			if(this.mEncryptedFile != null) {
				String encInfo = this.mEncryptedFile.getMetaDataString(this.mMetaDataEncryptor, true);
				if(encInfo != null) {
					values.put(ENCRYPTION_INFO, encInfo);
				}
			}
		}
		return values;
	}
	
	/**
	 * The FILEPATH key holds only the encrypted file's name, which fromJson maps back to a local
	 * path; the metadata is written without the RSA encryptor, and a metadata error omits that
	 * key.
	 */
	public JSONObject toJson() throws JSONException {
		
		JSONObject retval = new JSONObject();
		
		retval.put(NoteAttachment.SIZE, this.mSize);
		retval.put(NoteAttachment.FILENAME, getFilename());
		retval.put(NoteAttachment.MIMETYPE, this.mMimeType);
		retval.put(NoteAttachment.FILEPATH, getEncryptedFilename());
		if(this.mEncryptedFile != null) {
			try {
				retval.put(ENCRYPTION_INFO, this.mEncryptedFile.getMetaDataString(null, true));
			}
			catch(MetaDataEncryptorException e) {
			}
		}
		return retval;
	}
	
	/**
	 * Returns null if the object is null, FILEPATH is missing or absent from files, or any
	 * exception occurs while building; files maps encrypted file names to local paths.
	 */
	public static NoteAttachment fromJson(Note note, JSONObject attachmentObj, HashMap<String, String>files) {

		if(attachmentObj == null)
			return null;
		
		NoteAttachment retval = null;
		String notePath = attachmentObj.optString(NoteAttachment.FILEPATH, null);
		if(notePath != null && files.containsKey(notePath)) {
			try {
				
				retval = new NoteAttachment(note,
						attachmentObj.optString(FILENAME),
						attachmentObj.optString(MIMETYPE, null),
						attachmentObj.optInt(SIZE, -1),
						new AESEncryptedFile(new File(files.get(notePath)),
						new AESEncryptedFileMetaData(null, attachmentObj.getString(ENCRYPTION_INFO), true)));
			}
			catch (NoSuchAlgorithmException | IOException | EncryptedStreamException | MetaDataEncryptorException | JSONException e) {}
		}
		return retval;
	}
	
	/**
	 * Returns null for a null filename; only the last path component is kept, so "a/b/report.pdf"
	 * becomes NOTES/report.pdf, while an empty name, "." or ".." is rejected.
	 */
	private static File getNoteFile(Context context, String filename) {

		File retval = null;
		if(filename != null) {
			File notesDir = new File(context.getExternalFilesDir(null), "NOTES");
			if(!notesDir.exists()) {
				notesDir.mkdirs();
			}
			String name = new File(filename).getName();
			if(name.isEmpty() || name.equals(".") || name.equals("..")) {
				throw new IllegalArgumentException("Invalid filename.");
			}
			retval = new File(notesDir, name);
		}
		return retval;
	}
	
	/**
	 * The extension is taken only when a dot is neither first nor last, so "Report.PDF" gives
	 * "pdf" and ".bashrc" gives none; lookup tries the platform map, then mapMimeType, then
	 * "application/" plus the extension, and the result is lower-cased.
	 */
	private static String getMimeType(String filename) {
		
		String mmt = null;
		if (filename != null) {
			int lastDot = filename.lastIndexOf('.');
			String extension = null;
			if ((lastDot > 0) && (lastDot < (filename.length() - 1))) {
				extension = filename.substring(lastDot + 1).toLowerCase();
			}
			mmt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (mmt == null) {
				mmt = mapMimeType(extension);
			}
			if(mmt == null && (extension != null) && (extension.length() > 0)) {
				return "application/" + extension.toLowerCase();
			}
			if(mmt != null) {
				return mmt.toLowerCase();
			}
		}
		return null;
	}


	/**
	 * Case-insensitive fallback for extensions the platform map does not know; returns null for
	 * null or unlisted extensions.
	 */
	private static String mapMimeType(String extension) {
		if (extension == null)
			return null;

		if (extension.equalsIgnoreCase("p12")) {
			return "application/pkcs12";
		} else if(extension.equalsIgnoreCase("cer")) {
			return "application/pkix-cert";
        }
		else if(extension.equalsIgnoreCase("crt")) {
			return "application/pkix-cert";
        }
		else if(extension.equalsIgnoreCase("p7s")) {
			return "application/pkcs7-signature";
        }
		else if(extension.equalsIgnoreCase("p7m")) {
			return "application/pkcs7-mime";
        }
		else if(extension.equalsIgnoreCase("pdf")) {
			return "application/pdf";
        }
		else if(extension.equalsIgnoreCase("asc")) {
			return "application/pgp-keys";
		}
		else if (extension.equalsIgnoreCase("pgp")) {
			return "application/pgp";
		}
		else if (extension.equalsIgnoreCase("key")) {
			return "application/pgp-keys";
		}
		else if (extension.equalsIgnoreCase("sig")) {
			return "application/pgp-signature";
		}
		else if (extension.equalsIgnoreCase("eml")) {
			return "message/rfc822";
		}
		else if(extension.equalsIgnoreCase("mp3")) {
			return "audio/mpeg";
        }
		else if(extension.equalsIgnoreCase("doc")) {
			return "application/msword";
        }
        else if(extension.equalsIgnoreCase("odc")) {
			return "application/vnd.oasis.opendocument.chart";
        }
        else if(extension.equalsIgnoreCase("odb")) {
			return "application/vnd.oasis.opendocument.database";
        }
        else if(extension.equalsIgnoreCase("odf")) {
			return "application/vnd.oasis.opendocument.formula";
        }
        else if(extension.equalsIgnoreCase("odg")) {
			return "application/vnd.oasis.opendocument.graphics";
        }
        else if(extension.equalsIgnoreCase("otg")) {
			return "application/vnd.oasis.opendocument.graphics-template";
        }
        else if(extension.equalsIgnoreCase("odi")) {
			return "application/vnd.oasis.opendocument.image";
        }
        else if(extension.equalsIgnoreCase("odp")) {
			return "application/vnd.oasis.opendocument.presentation";
        }
        else if(extension.equalsIgnoreCase("otp")) {
			return "application/vnd.oasis.opendocument.presentation-template";
        }
        else if(extension.equalsIgnoreCase("ods")) {
			return "application/vnd.oasis.opendocument.spreadsheet";
        }
        else if(extension.equalsIgnoreCase("ots")) {
			return "application/vnd.oasis.opendocument.spreadsheet-template";
        }
        else if(extension.equalsIgnoreCase("odt")) {
			return "application/vnd.oasis.opendocument.text";
        }
        else if(extension.equalsIgnoreCase("odm")) {
			return "application/vnd.oasis.opendocument.text-master";
        }
        else if(extension.equalsIgnoreCase("ott")) {
			return "application/vnd.oasis.opendocument.text-template";
        }
        else if(extension.equalsIgnoreCase("oth")) {
			return "application/vnd.oasis.opendocument.text-web";
        }
        else if(extension.equalsIgnoreCase("pptx")) {
			return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
        else if(extension.equalsIgnoreCase("sldx")) {
			return "application/vnd.openxmlformats-officedocument.presentationml.slide";
        }
        else if(extension.equalsIgnoreCase("ppsx")) {
			return "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
        }
        else if(extension.equalsIgnoreCase("potx")) {
			return "application/vnd.openxmlformats-officedocument.presentationml.template";
        }
        else if(extension.equalsIgnoreCase("xlsx")) {
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        else if(extension.equalsIgnoreCase("xltx")) {
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
        }
        else if(extension.equalsIgnoreCase("docx")) {
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        else if(extension.equalsIgnoreCase("dotx")) {
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
        }
		return null;
	}

}
