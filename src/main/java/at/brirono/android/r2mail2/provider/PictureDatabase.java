/*
 * Opens the "pictures" SQLite database whose single table is built from Picture's column
 * constants, and keeps one shared helper plus one lazily opened writable connection that every
 * query goes through getDb. Reads turn rows into Picture objects through its row constructor,
 * which decrypts encrypted rows; writes store Picture.getContentValues. It also manages the files
 * behind the rows: deleting a row's picture and thumbnail files, wiping both picture directories,
 * removing files no row references, and summing their sizes.
 */
package at.brirono.android.r2mail2.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.Util;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PictureDatabase extends SQLiteOpenHelper {
	private final String TAG = "at.brirono.android.r2mail2.PictureDatabase";
	private FileLogger log;
	/**
	 * onUpgrade adds columns step by step up to this version.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "pictures";

	private static PictureDatabase sInstance;
	private SQLiteDatabase mDb = null;

	public PictureDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.log = FileLogger.getInstance(context);
	}
	
	/**
	 * Also replaces an instance whose connection was never opened: mDb is null until getDb is
	 * called, so isOpen is false and each call before that makes a new helper. The application
	 * context lives as long as the process.
	 */
	public synchronized static PictureDatabase getInstance(Context cxt) {
		if (null == sInstance || !sInstance.isOpen()) {
			sInstance = new PictureDatabase(cxt.getApplicationContext());
		}
		
		return sInstance;
	}
	
	@Override
	public void finalize() {
		this.log.d(TAG, "PictureDatabase finalize called!");
		// Closes the connection only if getDb opened one; failures from super.finalize are only
		// logged.
		if (isOpen()) {
			this.mDb.close();
		}
		
		try {
			super.finalize();
		} catch (Throwable e) {
			this.log.e(TAG, "Error closing Database: " + e.getStackTrace());
		}
	}
	
	public SQLiteDatabase getDb() {
		// Reopens whenever mDb is null or was closed elsewhere.
		if (!isOpen()) {
			this.mDb = getWritableDatabase();
		}
		
		return this.mDb;
	}
	
	public boolean isOpen() {
		boolean rv = false;
		if (null != this.mDb) {
			rv = this.mDb.isOpen();
		}
		
		return rv;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// FILENAME and FILEPATH are NOT NULL, so a Picture with either null fails to insert.
		db.execSQL("CREATE TABLE " + Picture.TABLE_NAME + " (" + Picture._ID
				+ " " + Picture._ID_type + "," + Picture.FILENAME + " "
				+ Picture.FILENAME_type + "," + Picture.FILEPATH + " "
				+ Picture.FILEPATH_type + "," + Picture.DATE + " "
				+ Picture.DATE_type + "," + Picture.THUMBNAILPATH + " "
				+ Picture.THUMBNAILPATH_type + "," + Picture.THUMBNAIL + " "
				+ Picture.THUMBNAIL_type + "," + Picture.ENCRYPTION_KEY + " "
				+ Picture.ENCRYPTION_KEY_type + "," + Picture.ENCRYPTION_INFO
				+ " " + Picture.ENCRYPTION_INFO_type + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step runs when the stored version predates it: a version 1 database gets both
		// columns, a version 2 or 3 one only ENCRYPTION_INFO.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE " + Picture.TABLE_NAME + " ADD "
					+ Picture.THUMBNAILPATH + " " + Picture.THUMBNAILPATH_type
					+ ";");
		}
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE " + Picture.TABLE_NAME + " ADD "
					+ Picture.ENCRYPTION_INFO + " "
					+ Picture.ENCRYPTION_INFO_type + ";");
		}
	}

	/**
	 * Cursor über alle Pictures
	 * 
	 * @return cursor
	 */
	public Cursor getPictureCursor() {
		// Newest first by DATE; the caller owns and must close the cursor.
		Cursor pictureCursor = this
				.getDb()
				.query(Picture.TABLE_NAME,
						new String[] { Picture._ID, Picture.FILENAME,
								Picture.FILEPATH, Picture.DATE,
								Picture.THUMBNAIL, Picture.THUMBNAILPATH,
								Picture.ENCRYPTION_KEY, Picture.ENCRYPTION_INFO },
						null, null, null, null, Picture.DATE + " DESC");

		return pictureCursor;
	}

	/**
	 * get picture from db by id
	 * 
	 * @param id
	 *            id of picture
	 * @return picture
	 */
	public Picture getPicture(long id) {
		Picture picture = null;
		Cursor cursor = null;
		try {
			cursor = getDb()
					.query(Picture.TABLE_NAME,
							new String[] { Picture._ID, Picture.FILENAME,
									Picture.FILEPATH, Picture.DATE,
									Picture.THUMBNAIL, Picture.THUMBNAILPATH,
									Picture.ENCRYPTION_KEY,
									Picture.ENCRYPTION_INFO }, Picture._ID
									+ " = ?", new String[] { id + "" }, null,
							null, Picture.DATE);
			// Column order matches the projection and the row constructor: the thumbnail blob (4)
			// comes before the thumbnail path (5). _ID is unique, so at most one row is read.
			if (cursor.moveToFirst()) {
				picture = new Picture(cursor.getLong(0), cursor.getString(1),
						cursor.getString(2), cursor.getLong(3),
						cursor.getBlob(4), cursor.getString(5),
						cursor.getString(6), cursor.getString(7));
			}
		} catch (IOException e) {
			// A picture that cannot be decrypted is logged and null is returned.
			this.log.e(TAG, "Error loading picture with id " + id + ": "
					+ e.getMessage(), e.getStackTrace());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return picture;
	}

	/**
	 * Gibt alle Bilder zurück
	 * 
	 * @return ArrayList<Picture> mit Pictures
	 */
	public ArrayList<Picture> getAllPictures() {
		ArrayList<Picture> pictureList = new ArrayList<Picture>();
		Picture picture = null;
		Cursor c = this.getPictureCursor();
		try {
			while (c.moveToNext()) {
				// Each row is re-read by id so it is decrypted by the row constructor; a row that
				// fails adds a null entry to the list.
				picture = this.getPicture(c.getLong(0));
				pictureList.add(picture);
			}
		} finally {
			c.close();
		}
		return pictureList;
	}

	/**
	 * add or updates a picture to db
	 * 
	 * @param picture
	 *            Picture
	 * @return id
	 * @throws IOException
	 * @throws InvalidAlgorithmParameterException 
	 * @throws InvalidKeySpecException 
	 * @throws InvalidKeyException 
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchPaddingException 
	 */
	public long updateAddPicture(Picture picture) throws NoSuchPaddingException, InvalidKeySpecException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, IOException {
		long id;
		// Returns the existing id on update; on insert, SQLiteDatabase.insert returns the new row
		// id or -1 on failure.
		if (picture.isPersisted()) {
			id = picture.getDatabaseId();
			this.getDb().update(
					Picture.TABLE_NAME,
					picture.getContentValues(),
					Picture._ID + " = ?",
					new String[] { picture.getDatabaseId()
							+ "" });
		}

		else {
			id = this.getDb().insert(Picture.TABLE_NAME, null,
					picture.getContentValues());
		}
		return id;
	}

	/**
	 * deletes a picture from db
	 * 
	 * @param id
	 *            id of picture
	 */
	public void deletePicture(long id) {
		Cursor c = null;
		try {
			c = this.getDb().query(Picture.TABLE_NAME,
					new String[] { Picture._ID, Picture.FILEPATH, Picture.THUMBNAILPATH },
					Picture._ID + " = ?", new String[] { id + "" }, null,
					null, Picture._ID);

			// delete old picture from filesystem
			if (c.moveToFirst()) {
				if (!c.isNull(1)) {
					File picture = new File(c.getString(1));
					if (picture.exists()) {
						picture.delete();
					}
				}
				if (!c.isNull(2)) {
					File thumbnail = new File(c.getString(2));
					if (thumbnail.exists()) {
						thumbnail.delete();
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Runs even when no row matched; a delete that matches nothing changes nothing.
		this.getDb().delete(Picture.TABLE_NAME, Picture._ID + " = ?",
				new String[] { id + "" });
	}
	
	public void dropPictureTable(boolean deleteFiles) {
		this.log.i(TAG, "Delete Picture DB ...");
		// A null where clause removes every row but keeps the table.
		this.getDb().delete(
				Picture.TABLE_NAME,
                null,
				null);
		this.log.i(TAG, "... DB deleted!");
		if (deleteFiles)
			this.deletePictureFiles();
	}
	
	private void deletePictureFiles() {
		this.log.i(TAG, "Deleting all pictures ...");
		File thumbnailFolder = new File(Constants.SD_THUMBNAIL_DIR);
		this.log.i(TAG, "... deleting thumbnail dir: " + Constants.SD_THUMBNAIL_DIR);
		Util.deleteDir(thumbnailFolder);
		File picFolder = new File(Constants.SD_PIC_DIR);
		this.log.i(TAG, "... deleting picture dir: " + Constants.SD_PIC_DIR);
		Util.deleteDir(picFolder);
		this.log.i(TAG, "... all picture files deleted done!");		
	}
	
	/**
	 * A file counts as used only when its absolute path equals a stored path string exactly; all
	 * other plain files in the two directories are deleted, and subdirectories are left alone.
	 */
	public void deleteUnusedPictureFiles() {
		ArrayList<String> picturefiles = new ArrayList<String>();
		ArrayList<String> thumbnailfiles = new ArrayList<String>();
		Cursor c = null;
		try {
			c = this.getDb().query(Picture.TABLE_NAME,
					new String[] { Picture._ID, Picture.FILEPATH, Picture.THUMBNAILPATH },
					null, null, null,
					null, null);
			// Rows without a path add nothing, so they protect no file.
			while (c.moveToNext()) {
				if (!c.isNull(1)) {
					picturefiles.add(c.getString(1));
				}
				if (!c.isNull(2)) {
					thumbnailfiles.add(c.getString(2));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		File thumbnailFolder = new File(Constants.SD_THUMBNAIL_DIR);
		if (thumbnailFolder.exists()) {
			for (File file : thumbnailFolder.listFiles()) {
				if (file.isFile()) {
					if (!thumbnailfiles.contains(file.getAbsolutePath())) {
						this.log.d("deleting unused thumbnail file " + file.getAbsolutePath());
						file.delete();
					}
				}
			}
		}
		File picFolder = new File(Constants.SD_PIC_DIR);
		if (picFolder.exists()) {
			for (File file : picFolder.listFiles()) {
				if (file.isFile()) {
					if (!picturefiles.contains(file.getAbsolutePath())) {
						this.log.d("deleting unused picture file " + file.getAbsolutePath());
						file.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Sums everything in both directories, whether or not a row references it; a subdirectory adds
	 * File.length of the directory entry itself, not its contents.
	 */
	public long getPicturesSize() {
		long total = 0;
		File thumbnailFolder = new File(Constants.SD_THUMBNAIL_DIR);
		if (thumbnailFolder.exists()) {
			for (File file : thumbnailFolder.listFiles()) {
				total = total + file.length();
			}
		}
		File picFolder = new File(Constants.SD_PIC_DIR);
		if (picFolder.exists()) {
			for (File file : picFolder.listFiles()) {
				total = total + file.length();
			}
		}
		return total;
	}
}
