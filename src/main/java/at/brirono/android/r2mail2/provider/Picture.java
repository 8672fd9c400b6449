/*
 * Holds one picture record (file name, file path, creation time, an optional thumbnail as JPEG
 * bytes or as a file path, per-picture key/IV bytes and encryption info) and converts it to and
 * from database rows and JSON. When keyAndIV is present, getContentValues Base64-encodes it,
 * passes it to Util.rsaEncrypt with R2Mail2.RSA_PUB_KEY, and encrypts filename and thumbnail with
 * keyAndIV. The row-reading constructor reverses this and needs the master password cached in
 * MasterKeyCacheService, otherwise it throws IOException. toJson stores only the last path
 * components of the paths, which fromJson maps back to local paths through caller-supplied maps.
 */
package at.brirono.android.r2mail2.provider;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;

import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Picture implements BaseColumns {

	// Table name
	public static final String TABLE_NAME = "pictures";

	// Spalten und Datentypen
	public static final String _ID_type = "INTEGER PRIMARY KEY";
	public final static String FILENAME = "p_filename";
	public static final String FILENAME_type = "TEXT NOT NULL";
	public final static String FILEPATH = "p_filepath";
	public static final String FILEPATH_type = "TEXT NOT NULL";
	public static final String THUMBNAILPATH = "p_thumbnailpath";
	public static final String THUMBNAILPATH_type = "TEXT";
	public static final String DATE = "p_date";
	/**
	 * "LONG" is not an SQLite keyword; by SQLite's affinity rules this column gets NUMERIC
	 * affinity.
	 */
	public static final String DATE_type = "LONG";
	public static final String THUMBNAIL = "p_thumbnail";
	/**
	 * The declared type contains "BLOB", so SQLite stores values here without conversion.
	 */
	public static final String THUMBNAIL_type = "BYTES BLOB";
	public static final String ENCRYPTION_KEY = "p_enckey";
	public static final String ENCRYPTION_KEY_type = "TEXT";
	public static final String ENCRYPTION_INFO = "p_enc_info";
	public static final String ENCRYPTION_INFO_type = "TEXT";

	/**
	 * -1 marks a picture not yet stored; only the row-reading constructor sets a real id, and
	 * isPersisted relies on this value.
	 */
	private long databaseId = -1;
	private final long creationTimestamp;
	private final String filepath;
	private final String thumbnailpath;
	private final String encInfo;
	private final String filename;
	/**
	 * Always the plain JPEG bytes; encryption is applied only when building ContentValues.
	 */
	private final byte[] thumbnail;
	/**
	 * Null means the row is stored unencrypted, with filename and thumbnail written as they are.
	 */
	private final byte[] keyAndIV;

	/**
	 * Compresses the bitmap to JPEG at quality 100; a null bitmap leaves thumbnail null.
	 */
	public Picture(String filename, String filepath, long creationTimestamp,
			Bitmap thumbnail, byte[] keyAndIV, String encInfo) {
		super();
		this.filename = filename;
		this.filepath = filepath;
		this.thumbnailpath = null;
		this.creationTimestamp = creationTimestamp;
		byte[] thumbnailImage = null;
		if (thumbnail != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			thumbnailImage = baos.toByteArray();
		}
		this.thumbnail = thumbnailImage;
		this.keyAndIV = keyAndIV;
		this.encInfo = encInfo;
	}

	/**
	 * Takes already-compressed thumbnail bytes unchanged.
	 */
	public Picture(String filename, String filepath, long creationTimestamp,
			byte[] thumbnailCompressed, byte[] keyAndIV, String encInfo) {
		super();
		this.filename = filename;
		this.filepath = filepath;
		this.thumbnailpath = null;
		this.creationTimestamp = creationTimestamp;
		this.thumbnail = thumbnailCompressed;
		this.keyAndIV = keyAndIV;
		this.encInfo = encInfo;
	}

	/**
	 * For thumbnails kept as a file on disk: no thumbnail bytes are held in memory.
	 */
	public Picture(String filename, String filepath, long creationTimestamp,
			String thumbnailpath, byte[] keyAndIV, String encInfo) {
		super();
		this.filename = filename;
		this.filepath = filepath;
		this.thumbnailpath = thumbnailpath;
		this.creationTimestamp = creationTimestamp;
		this.thumbnail = null;
		this.keyAndIV = keyAndIV;
		this.encInfo = encInfo;
	}

	/**
	 * Builds a picture from a stored row; a non-null encKey means the filename and thumbnail
	 * columns are encrypted. Every failure while decrypting is rethrown as IOException; the
	 * IOException thrown for a missing master password is itself caught and wrapped, so its text
	 * follows a second prefix.
	 */
	public Picture(long databaseId, String filename, String filepath,
			long creationTimestamp, byte[] thumbnailCompressed,
			String thumbnailpath, String encKey, String encInfo)
			throws IOException {
		super();
		this.databaseId = databaseId;
		this.filepath = filepath;
		this.thumbnailpath = thumbnailpath;
		this.creationTimestamp = creationTimestamp;
		this.encInfo = encInfo;
		if (encKey != null) {
			try {
				if (MasterKeyCacheService.isMasterPassCached()) {
					String encryptionStringKey = Util.rsaDecrypt(encKey,
							MasterKeyCacheService.getMasterPass());
					// The RSA-decrypted string is the Base64 text of keyAndIV, the same form
					// getContentValues encrypts.
					this.keyAndIV = Base64.decodeBase64(encryptionStringKey);
					this.filename = Util.decryptBase64String(filename,
							this.keyAndIV);
					if (thumbnailCompressed != null) {
						this.thumbnail = Util.decryptBytes(
								thumbnailCompressed, this.keyAndIV);
					} else {
						this.thumbnail = null;
					}
				} else {
					throw new IOException(
							"Error decrypting encryption key for picture: Masterpassword is null");
				}
			} catch (Exception e) {
				throw new IOException(
						"Error decrypting encryption key for picture: "
								+ e.getMessage(), e);
			}

		} else {
			// Unencrypted row: filename and thumbnail are used exactly as read.
			this.keyAndIV = null;
			this.filename = filename;
			this.thumbnail = thumbnailCompressed;
		}
	}

	public boolean isPersisted() {
		return this.databaseId != -1;
	}

	public long getDatabaseId() {
		return databaseId;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Returns the last component of filepath, e.g. "/x/pics/a1.enc" gives "a1.enc"; falls back to
	 * filename when there is no path.
	 */
	public String getEncryptedFilename() {
		if (this.filepath != null) {
			File filenameFile = new File(this.filepath);
			return filenameFile.getName();
		}
		return this.filename;
	}

	public String getFilepath() {
		return filepath;
	}

	public String getThumbnailpath() {
		return thumbnailpath;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public byte[] getThumbnailByte() {
		return thumbnail;
	}

	public Bitmap getThumbnailBitmap() {
		// BitmapFactory returns null for bytes it cannot decode, so callers must handle null in
		// both cases.
		Bitmap result = null;
		if(this.thumbnail != null)
			result = BitmapFactory.decodeByteArray(this.thumbnail, 0, this.thumbnail.length);
		return result;
	}

	public long getFileSize() {
		// 0 when there is no path; File.length also returns 0 for a file that does not exist.
		long result = 0;
		if (this.filepath != null) {
			File file = new File(this.filepath);
			result = file.length();
		}
		return result;
	}

	public byte[] getKeyAndIV() {
		return keyAndIV;
	}

	public String getEncryptionInfo() {
		return encInfo;
	}

	/**
	 * Null fields are left out, so an update keeps their current column values; DATE is always
	 * written. With a key, the key column holds the RSA-encrypted Base64 key and filename and
	 * thumbnail are encrypted with keyAndIV, matching what the row constructor decrypts.
	 */
	public ContentValues getContentValues()
			throws NoSuchPaddingException, NoSuchAlgorithmException,
			IllegalBlockSizeException, IOException, BadPaddingException,
			InvalidKeyException, InvalidKeySpecException,
			InvalidAlgorithmParameterException {
		ContentValues cv = new ContentValues();
		if (this.filepath != null) {
			cv.put(Picture.FILEPATH, this.filepath);
		}
		if (this.thumbnailpath != null) {
			cv.put(Picture.THUMBNAILPATH, this.thumbnailpath);
		}
		if (this.encInfo != null) {
			cv.put(Picture.ENCRYPTION_INFO, this.encInfo);
		}
		if (this.keyAndIV != null) {
			String encryptionStringKey = Base64.encodeBase64(this.keyAndIV);
			String encryptedEncryptionStringKey = Util.rsaEncrypt(
					encryptionStringKey, R2Mail2.RSA_PUB_KEY);
			cv.put(Picture.ENCRYPTION_KEY, encryptedEncryptionStringKey);
			if (this.filename != null) {
				cv.put(Picture.FILENAME,
						Util.encryptStringBase64(this.filename, this.keyAndIV));
			}
			if (this.thumbnail != null) {
				cv.put(Picture.THUMBNAIL,
						Util.encryptBytes(this.thumbnail, this.keyAndIV));
			}
		} else {
			if (this.filename != null) {
				cv.put(Picture.FILENAME, this.filename);
			}
			if (this.thumbnail != null) {
				cv.put(Picture.THUMBNAIL, this.thumbnail);
			}
		}
		cv.put(Picture.DATE, creationTimestamp);
		return cv;
	}

	/**
	 * Writes filename and thumbnail in plain form and keyAndIV as Base64 without encryption;
	 * FILEPATH and THUMBNAILPATH carry only file names, which fromJson resolves again.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(FILENAME, this.filename);
		json.put(FILEPATH, this.getEncryptedFilename());
		if (this.thumbnailpath != null) {
			File thumbnailpathFile = new File(this.thumbnailpath);
			json.put(THUMBNAILPATH, thumbnailpathFile.getName());
		}
		json.put(DATE, this.creationTimestamp);
		if (this.encInfo != null)
			json.put(ENCRYPTION_INFO, this.encInfo);
		if (this.thumbnail != null)
			json.put(THUMBNAIL, Base64.encodeBase64String(this.thumbnail));
		if (this.keyAndIV != null)
			json.put(ENCRYPTION_KEY, Base64.encodeBase64String(this.keyAndIV));
		return json;
	}

	/**
	 * Returns null when FILEPATH is missing or not a key of picturepaths, or when neither
	 * THUMBNAIL nor THUMBNAILPATH is present. An embedded THUMBNAIL is preferred over
	 * THUMBNAILPATH, and a missing DATE becomes 1.
	 */
	public static Picture fromJson(JSONObject json,
			HashMap<String, String> picturepaths,
			HashMap<String, String> thumbnailpaths) throws JSONException {
		Picture result = null;
		String picturepathKey = json.optString(Picture.FILEPATH, null);
		if (picturepathKey == null)
			return result;
		if (!picturepaths.containsKey(picturepathKey))
			return result;
		if (json.has(Picture.THUMBNAIL)) {
			result = new Picture(
					json.optString(FILENAME),
					picturepaths.get(picturepathKey),
					json.optLong(DATE, 1),
					Base64.decodeBase64(json.getString(THUMBNAIL)),
					Base64.decodeBase64(json.optString(ENCRYPTION_KEY, null)),
					json.optString(ENCRYPTION_INFO, null));
		} else if (json.has(Picture.THUMBNAILPATH)) {
			// If the thumbnail name is not in thumbnailpaths, get returns null and the picture has
			// no thumbnail path.
			result = new Picture(
					json.optString(FILENAME),
					picturepaths.get(picturepathKey),
					json.optLong(DATE, 1),
					thumbnailpaths.get(json.getString(THUMBNAILPATH)),
					Base64.decodeBase64(json.optString(ENCRYPTION_KEY, null)),
					json.optString(ENCRYPTION_INFO, null));
		}
		return result;
	}
}
