package at.brirono.android.r2mail2.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets other apps read single files of this app (opened attachments, decrypted files, note
 * attachments) for as long as the app runs. Only files handed to {@link #getTempFileUri} are
 * served, each under a random token, read-only and with the MIME type given there. The provider
 * is not exported; readers get access through FLAG_GRANT_READ_URI_PERMISSION on the intent.
 */
public class TempFileProvider extends ContentProvider {

	/**
	 * Authority of the content URIs that getTempFileUri builds; it has to match the authority this
	 * provider is registered under.
	 */
	public static final String AUTHORITY = "at.brirono.android.r2mail2.tempfileprovider";

	private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

	/**
	 * Tokens come from SecureRandom, so a granted URI for one file gives no hint of the token of
	 * another shared file.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** token -> shared file */
	private static final HashMap<String, SharedFile> sharedFiles = new HashMap<String, SharedFile>();

	private static class SharedFile {
		final String path;
		final String mimeType;

		SharedFile(String path, String mimeType) {
			this.path = path;
			this.mimeType = mimeType;
		}
	}

	/**
	 * Returns a content URI under which other apps may read the file (once they are granted the
	 * URI); sharing the same file with the same type again gives the same URI.
	 *
	 * @param filepath the file to share
	 * @param mimeType its MIME type, reported to the reader; null for application/octet-stream
	 */
	public static Uri getTempFileUri(String filepath, String mimeType) {
		File file = new File(filepath);
		String path = file.getAbsolutePath();
		// An entry with the same absolute path and MIME type reuses its token. Entries are never
		// removed here, so the map only grows while the process lives.
		String token = null;
		synchronized (sharedFiles) {
			for (Map.Entry<String, SharedFile> e : sharedFiles.entrySet()) {
				SharedFile sf = e.getValue();
				if (sf.path.equals(path) && (sf.mimeType == null ? mimeType == null : sf.mimeType.equals(mimeType))) {
					token = e.getKey();
					break;
				}
			}
			if (token == null) {
				// 16 random bytes, each written as two lowercase hex digits, give a 32-character
				// token.
				byte[] rnd = new byte[16];
				RANDOM.nextBytes(rnd);
				StringBuilder sb = new StringBuilder();
				for (byte b : rnd)
					sb.append(String.format("%02x", b & 0xff));
				token = sb.toString();
				sharedFiles.put(token, new SharedFile(path, mimeType));
			}
		}
		// the file name as last segment lets the reader show a sensible name
		return CONTENT_URI.buildUpon().appendPath(token).appendPath(file.getName()).build();
	}

	/**
	 * The token is the first path segment. The file-name segment is ignored for the lookup, so a
	 * changed name still finds the file. Returns null for an unknown token or a URI without a
	 * path.
	 */
	private static SharedFile getSharedFile(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments == null || segments.isEmpty())
			return null;
		synchronized (sharedFiles) {
			return sharedFiles.get(segments.get(0));
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SharedFile sf = getSharedFile(uri);
		if (sf == null)
			return null;
		File file = new File(sf.path);
		// A null projection means both columns. Requested columns other than these two are left
		// out, and the arrays are then cut to the count of known columns.
		if (projection == null)
			projection = COLUMNS;
		String[] cols = new String[projection.length];
		Object[] values = new Object[projection.length];
		int count = 0;
		for (String col : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(col)) {
				cols[count] = OpenableColumns.DISPLAY_NAME;
				values[count++] = file.getName();
			} else if (OpenableColumns.SIZE.equals(col)) {
				cols[count] = OpenableColumns.SIZE;
				values[count++] = file.length();
			}
		}
		cols = Arrays.copyOf(cols, count);
		values = Arrays.copyOf(values, count);
		// Always exactly one row, even when no requested column is known.
		MatrixCursor cursor = new MatrixCursor(cols, 1);
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		SharedFile sf = getSharedFile(uri);
		if (sf == null)
			return null;
		return sf.mimeType != null ? sf.mimeType : "application/octet-stream";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the exact mode "r" is served; "w", "rw", "rwt" and the like are refused.
		if (mode == null || !mode.equals("r"))
			throw new SecurityException("Access is read only.");
		SharedFile sf = getSharedFile(uri);
		if (sf == null)
			throw new FileNotFoundException("No file shared under " + uri);
		File file = new File(sf.path);
		// The entry outlives the file, so a file deleted after sharing is reported as missing
		// here.
		if (!file.isFile())
			throw new FileNotFoundException("File " + file.getName() + " no longer exists");
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Insert is not supported: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Delete is not supported: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Update is not supported: " + uri);
	}
}
