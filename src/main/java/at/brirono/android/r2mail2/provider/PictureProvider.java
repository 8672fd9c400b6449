/*
 * Exposes stored pictures to other apps through content URIs. For a picture/<id> URI the record is
 * looked up in picDb. query reports the record's display name and size. openFile decrypts the
 * stored file with the record's key and IV and streams the plaintext through a pipe that a
 * TransferThread fills in the background. The picture/new/<name> and picture/newpublic/<name> URIs
 * instead return write-only descriptors for a new private or public picture file placed by
 * SaveImageTask. picDb is set in onCreate, so query and openFile rely on it having run.
 */
package at.brirono.android.r2mail2.provider;

import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.crypto.AESEncryptedFile;
import at.brirono.android.r2mail2.crypto.EncryptedStreamException;
import at.brirono.android.r2mail2.tasks.SaveImageTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class PictureProvider extends ContentProvider {

	private final static String AUTHORITY = "at.brirono.android.r2mail2.pictureprovider";

	public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	public final static String TABLE_PICTURE = "picture";
	/**
	 * Maps picture/<digits> to 1, picture/new/<segment> to 2 and picture/newpublic/<segment> to 3.
	 * Any other URI gives NO_MATCH, which query answers with null and openFile with
	 * FileNotFoundException.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	PictureDatabase picDb;

	static {
		sUriMatcher.addURI(AUTHORITY, TABLE_PICTURE + "/#", 1);
		sUriMatcher.addURI(AUTHORITY, TABLE_PICTURE + "/new/*", 2);
		sUriMatcher.addURI(AUTHORITY, TABLE_PICTURE + "/newpublic/*", 3);
	}

	public static Uri getPictureUri(long attachmentId) {
		Uri pictureUri = CONTENT_URI.buildUpon().appendPath(TABLE_PICTURE)
			.appendPath(attachmentId+"").build();
		return pictureUri;
	}
	
	/**
	 * The filename becomes a single path segment, which appendPath encodes. The result matches
	 * code 3 when isPublic is true and code 2 otherwise.
	 */
	public static Uri getPictureUriForNewImage(String localFilename, boolean isPublic) {
		Uri pictureUri;
		if(isPublic)
			pictureUri = CONTENT_URI.buildUpon().appendPath(TABLE_PICTURE)
				.appendPath("newpublic").appendPath(localFilename).build();
		else
			pictureUri = CONTENT_URI.buildUpon().appendPath(TABLE_PICTURE)
				.appendPath("new").appendPath(localFilename).build();
		return pictureUri;
	}

	@Override
	public boolean onCreate() {
		picDb = PictureDatabase.getInstance(getContext());
		return true;
	}

	private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (sUriMatcher.match(uri)) {
		case 1: // picture
			if(!TextUtils.isDigitsOnly(uri.getLastPathSegment())) return null;
			Picture picture = picDb.getPicture(Long.valueOf(uri.getLastPathSegment()));
			if(projection == null) projection = COLUMNS;
			// The arrays are sized for the whole projection but filled only for the two known
			// columns; other names are skipped and the arrays are trimmed to count below. For
			// {DISPLAY_NAME, "_data", SIZE}, count ends at 2 and the one-row cursor has two
			// columns.
			String[] theCols = new String[projection.length];
			Object[] theVals = new Object[projection.length];
			int count = 0;
			for(String col : projection) {
				if(OpenableColumns.DISPLAY_NAME.equals(col)) {
					theCols[count]=OpenableColumns.DISPLAY_NAME;
					theVals[count++]=picture.getFilename();
				} else if(OpenableColumns.SIZE.equals(col)) {
					theCols[count]=OpenableColumns.SIZE;
					theVals[count++]=picture.getFileSize();
				}
			}
			theCols = Arrays.copyOf(theCols, count);
			theVals = Arrays.copyOf(theVals, count);
			MatrixCursor cursor = new MatrixCursor(theCols, 1);
			cursor.addRow(theVals);
			return cursor;
		}
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		switch (sUriMatcher.match(uri)) {
		case 1:
			// Picture reads accept only mode "r", in any case; "rw" gets a RuntimeException rather
			// than FileNotFoundException.
			if(!mode.equalsIgnoreCase("r"))
				throw new RuntimeException("Access is read only.");
			if(!TextUtils.isDigitsOnly(uri.getLastPathSegment()))
				throw new FileNotFoundException(uri.getLastPathSegment()+" is no valid identifier");
			Picture picture = picDb.getPicture(Long.valueOf(uri.getLastPathSegment()));
			AESEncryptedFile encryptedFile;
			try {
				// The file on disk is read with AES/CBC/PKCS7Padding, and the key and IV from the
				// picture record are set before its input stream is opened.
				encryptedFile = new AESEncryptedFile(new File(picture.getFilepath()), "AES/CBC/PKCS7Padding", true);
			} catch (NoSuchAlgorithmException e) {
				throw new FileNotFoundException("Error creating encrypted file file "+e.getMessage());
			}
			encryptedFile.setKeyAndIV(picture.getKeyAndIV());
			ParcelFileDescriptor[] pipe;
			try {
				// The read end goes back to the caller while a separate thread writes the
				// decrypted bytes into the write end. Writing here on the calling thread would
				// stall once the pipe buffer filled, since nothing reads until this method
				// returns. AutoCloseOutputStream closes the write descriptor along with the
				// stream, which the reader sees as end of file.
				pipe = ParcelFileDescriptor.createPipe();
				TransferThread t = new TransferThread(encryptedFile.getInputStream(),
						new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]));
				t.start();
			} catch (EncryptedStreamException e) {
				throw new FileNotFoundException("Error decrypting file "+e.getMessage());
			} catch (IOException e) {
				throw new FileNotFoundException("Error decrypting file "+e.getMessage());
			}
			return pipe[0];
		case 2: // new file
			// New files are write-only; the mode must be "w", in any case.
			if(!mode.equalsIgnoreCase("w"))
				throw new RuntimeException("Access is write only.");

			if (uri.getLastPathSegment() == null)
				throw new FileNotFoundException("'" + uri.getLastPathSegment() + "' is no valid filename");
			File tmpFile = SaveImageTask.getPictureFile(getContext(), false, uri.getLastPathSegment());
			// Parent folders and an empty file are created first because open with MODE_WRITE_ONLY
			// alone, without MODE_CREATE, fails for a missing file.
			if (!tmpFile.getParentFile().exists())
				//noinspection ResultOfMethodCallIgnored
				tmpFile.getParentFile().mkdirs();
			if (!tmpFile.exists())
				try {
					//noinspection ResultOfMethodCallIgnored
					tmpFile.createNewFile();
				} catch (IOException e) {
					throw new FileNotFoundException("Error creating file: "+tmpFile.getAbsolutePath());
				}
			return ParcelFileDescriptor.open(tmpFile, ParcelFileDescriptor.MODE_WRITE_ONLY);
		case 3: // new public file
			if(!mode.equalsIgnoreCase("w"))
				throw new RuntimeException("Access is write only.");

			if (uri.getLastPathSegment() == null)
				throw new FileNotFoundException("'" + uri.getLastPathSegment() + "' is no valid filename");
			// Same as code 2, but SaveImageTask is asked for the public location.
			tmpFile = SaveImageTask.getPictureFile(getContext(), true, uri.getLastPathSegment());
			if (!tmpFile.getParentFile().exists())
				//noinspection ResultOfMethodCallIgnored
				tmpFile.getParentFile().mkdirs();
			if (!tmpFile.exists())
				try {
					//noinspection ResultOfMethodCallIgnored
					tmpFile.createNewFile();
				} catch (IOException e) {
					throw new FileNotFoundException("Error creating file: "+tmpFile.getAbsolutePath());
				}
			return ParcelFileDescriptor.open(tmpFile, ParcelFileDescriptor.MODE_WRITE_ONLY);
		default:
			throw new FileNotFoundException("Invalid URI " + uri);
		}
	}

	/**
	 * Copies one stream to another in 1024-byte chunks until read returns -1, then closes both; an
	 * IOException is logged and ends the copy.
	 */
	static class TransferThread extends Thread {
		private final InputStream in;
		private final OutputStream out;
		private final FileLogger log = FileLogger.getInstance();

		TransferThread(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];

			try {
				int len;
	
				while ((len=in.read(buffer))>=0) {
					out.write(buffer, 0, len);
				}
				
				in.close();
				out.flush();
				out.close();
			} catch (IOException e) {
				log.e("Exception transferring file within PictureProvider: "+e.getMessage(), e.getStackTrace());
			}
		}
	}

	@Override
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
		if (ClipDescription.compareMimeTypes("image/jpeg", mimeTypeFilter)) {
			return new String[] {"image/jpeg"};
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new RuntimeException("Insert - Operation not supported + " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new RuntimeException("Delete - Operation not supported + " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new RuntimeException("Update - Operation not supported + " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports image/jpeg, including the write-only ones.
		return "image/jpeg";
	}


}
