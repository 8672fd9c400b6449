/*
 * Defines the "notes" table columns and serves as the in-memory note model that reads and writes
 * those rows. Rows with a non-null key hold AES-encrypted title and content. The AES key is itself
 * RSA-encrypted and can be opened only when MasterKeyCacheService has a cached master pass;
 * otherwise the note keeps its ciphertext and reports itself as not decrypted. getContentValues
 * re-encrypts with a fresh key on every save, and toJson and fromJson carry a note and its
 * attachments to and from JSON.
 */
package at.brirono.android.r2mail2.provider;

import android.content.ContentValues;
import android.provider.BaseColumns;

import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Note implements BaseColumns {
	
	public static final String TABLE_NAME = "notes";
	
	public static final String _ID_type = "INTEGER PRIMARY KEY";
	
	public static final String TITLE = "n_title";
	public static final String TITLE_type = "TEXT";
	
	public static final String CONTENT = "n_content";
	public static final String CONTENT_type = "TEXT";
	
	public static final String ENCRYPTION_KEY = "n_enckey";
	public static final String ENCRYPTION_KEY_type = "TEXT";
	
	public static final String ENCRYPTION_INFO = "n_enc_info";
	public static final String ENCRYPTION_INFO_type = "TEXT";
	
	public static final String ALARM = "n_alarm";
	public static final String ALARM_type = "BOOLEAN";
	
	public static final String ALARM_TIMESTAMP = "n_alarm_time";
	public static final String ALARM_TIMESTAMP_type = "LONG";
	
	public static final String ATTACHMENTS = "n_attachments";
	
	private long databaseId;
	private String title;
	private String content;
	private boolean encrypt;
	private boolean decrypted;
	private boolean setAlarm;
	private long alarmTimestamp;
	private ArrayList<NoteAttachment> attachments = new ArrayList<NoteAttachment>();
	
	/**
	 * Delegates with the alarm off and the current time as the alarm timestamp.
	 */
	public Note(String title, String content, boolean encrypt) {
		this(title, content, false, Calendar.getInstance().getTimeInMillis(), encrypt);
	}
	
	/**
	 * Notes built here start unsaved (databaseId -1) and in plaintext, so decrypted is true.
	 */
	public Note(String title, String content, boolean setAlarm, long alarmTimestamp, boolean encrypt) {
		databaseId = -1;
		this.title = title;
		this.content = content;
		this.setAlarm = setAlarm;
		this.alarmTimestamp = alarmTimestamp;
		this.encrypt = encrypt;
		decrypted = true;
	}
	
	/**
	 * Builds a note from a stored row. A null encryptionKey means the title and content are stored
	 * as plaintext. Otherwise encryptionKey is RSA-decrypted with the master pass and then
	 * Base64-decoded into the AES key, which mirrors how getContentValues wraps it. Any failure
	 * along the way is rethrown as an IOException that carries the cause.
	 */
	public Note(long databaseId, String title, String content, boolean setAlarm, long alarmTimestamp, String encryptionKey) throws IOException {
		this.databaseId = databaseId;
		this.setAlarm = setAlarm;
		this.alarmTimestamp = alarmTimestamp;
		if (null != encryptionKey) {
			this.encrypt = true;
			try {
				if (MasterKeyCacheService.isMasterPassCached()) {
					byte[] enckey = Base64.decodeBase64(Util.rsaDecrypt(encryptionKey, MasterKeyCacheService.getMasterPass()));
					this.title = Util.decryptBase64String(title, enckey);
					this.content = Util.decryptBase64String(content, enckey);
					decrypted = true;
				}
				else {
					this.title = title;
					this.content = content;
					decrypted = false;
				}
			}
			catch (Exception e) {
				decrypted = false;
				throw new IOException("Error decrypting title or content: " + e.getMessage(), e);
			}
		}
		else {
			this.encrypt = false;
			decrypted = true;
			this.title = title;
			this.content = content;
		}
	}
	
	public boolean isDecrypted() {
		return decrypted;
	}
	
	public boolean isPersisted()
	{
		// -1 is the "not yet saved" marker set by the two plaintext constructors.
		return -1 != databaseId;
	}
	
	public boolean hasAttachments()
	{
		return !attachments.isEmpty();
	}
	
	public long getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}

	public String getTitle() {
		// Returns placeholder text while the note is not decrypted, so callers never see raw
		// ciphertext through this getter.
		return (decrypted)? title : "Encrypted Title";
	}

	/**
	 * Does not change decrypted. On a note that is not decrypted, a new title is not written by
	 * getContentValues.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return (decrypted)? content : "Encrypted Content";
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isSetAlarm() {
		return setAlarm;
	}
	
	public void setSetAlarm(boolean setAlarm) {
		this.setAlarm = setAlarm;
	}

	public long getAlarmTimestamp() {
		return alarmTimestamp;
	}

	public void setAlarmTimestamp(long alarmTimestamp) {
		this.alarmTimestamp = alarmTimestamp;
	}

	/**
	 * Returns the note's own list, not a copy, so changes made by the caller change the note.
	 */
	public ArrayList<NoteAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(ArrayList<NoteAttachment> attachments) {
		this.attachments = attachments;
	}
	
	public void addAttachment(NoteAttachment attachment) {
		attachments.add(attachment);
	}
	
	public void removeAttachment(NoteAttachment attachment) {
		attachments.remove(attachment);
	}
	
	/**
	 * Builds a row for insert or update. A new AES key is generated on every call and wrapped with
	 * R2Mail2.RSA_PUB_KEY, so saving an encrypted note needs only the public key, while reading it
	 * back needs the cached master pass. When the note is not decrypted, title, content and key
	 * are left out entirely, so the stored ciphertext is not overwritten with placeholders.
	 */
	public ContentValues getContentValues() throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, IOException, BadPaddingException, InvalidKeyException, InvalidKeySpecException, InvalidAlgorithmParameterException {
		ContentValues content = new ContentValues();
		
		if (decrypted) {
			if (encrypt) {
				byte[] enckey = Util.generateNewAES();
				content.put(ENCRYPTION_KEY, Util.rsaEncrypt(Base64.encodeBase64(enckey), R2Mail2.RSA_PUB_KEY));
				// A null title or content is left out of the ContentValues, so an update leaves
				// that column's existing value in place.
				if (null != title)
					content.put(TITLE, Util.encryptStringBase64(title, enckey));
				if (null != this.content)
					content.put(CONTENT, Util.encryptStringBase64(this.content, enckey));
			}
			else {
				// Writes an explicit null so a previously stored key is cleared, and the
				// constructor then treats the row as plaintext.
				content.putNull(ENCRYPTION_KEY);
				if (null != title)
					content.put(TITLE, this.title);
				if (null != this.content)
					content.put(CONTENT, this.content);
			}
		}
		// The alarm fields are written whether or not the note is decrypted.
		content.put(ALARM, this.setAlarm);
		content.put(ALARM_TIMESTAMP, this.alarmTimestamp);
		return content;
	}
	
	/**
	 * Reads the fields directly rather than through the getters, so a note that is not decrypted
	 * exports its stored ciphertext rather than placeholder text. Neither the database id nor the
	 * encryption key is written.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put(TITLE, title);
		json.put(CONTENT, content);
		json.put(ALARM, setAlarm);
		json.put(ALARM_TIMESTAMP, alarmTimestamp);
		
		JSONArray array = new JSONArray();
		for (NoteAttachment attachment : attachments) {
			array.put(attachment.toJson());
		}
		json.put(ATTACHMENTS, array);
		
		return json;
	}
	
	/**
	 * Always creates an unsaved note with encryption turned on. A missing title or content becomes
	 * "" through optString, and a missing ALARM_TIMESTAMP becomes -1. Attachments for which
	 * NoteAttachment.fromJson returns null are skipped.
	 */
	public static Note fromJson(JSONObject object, HashMap<String,String> mapping) {
		if (null == object)
			return null;
		
		Note note = new  Note(
				object.optString(Note.TITLE),
				object.optString(Note.CONTENT),
				object.optBoolean(Note.ALARM, false),
				object.optLong(Note.ALARM_TIMESTAMP, -1),
				true
		);
		
		JSONArray array = object.optJSONArray(ATTACHMENTS);
		NoteAttachment attachment;
		for (int i=0; i<array.length(); i++)
		{
			attachment = NoteAttachment.fromJson(note, array.optJSONObject(i), mapping);
			if (null == attachment)
				continue;
			note.addAttachment(attachment);
		}
		
		return note;
	}
}
