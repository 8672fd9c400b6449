package at.brirono.android.r2mail2.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.view.Surface;
import android.view.WindowManager;

import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.AESEncryptedFile;
import at.brirono.android.r2mail2.provider.Picture;
import at.brirono.android.r2mail2.provider.PictureDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stores a picture: a JPEG just taken by the camera, or an image file (e.g. an attachment).
 * By default it goes encrypted into the app's gallery (picture file encrypted with its own key,
 * row with thumbnail in the picture database); for the camera it can instead be written as a
 * plain file into the public pictures folder (system gallery).
 */
public class SaveImageTask extends AsyncTask<Void, Void, Long> {

	/**
	 * Callbacks on the UI thread.
	 */
	public interface SaveImageTaskListener {
		/** before the picture is written */
		public void beforeImageSave();

		/** stored in the app's gallery; -1 if that failed */
		public void onImageSaved(long pictureId);

		/** stored in the system gallery; null if that failed */
		public void onImageSavedToSystemGallery(String filename);
	}

	private static final String ENCRYPTION_ALGO = "AES/CBC/PKCS7Padding";

	/** edge length in pixels of the square gallery thumbnails */
	private static final int THUMBNAIL_SIZE = 256;

	private final FileLogger log = FileLogger.getInstance();

	private final Context context;
	private final byte[] data;
	private final File file;
	private final boolean rotate;
	private final boolean frontCamera;
	private final boolean systemGallery;
	private final CallbackHandler handler;
	private final SaveImageTaskListener listener;
	/** clockwise degrees the camera picture must be turned to stand upright */
	private int rotation = 0;

	private String publicFilename = null;
	private String error = null;

	/**
	 * A picture taken by the camera.
	 *
	 * @param data          the JPEG data
	 * @param rotate        turn the picture upright (the camera delivers it as the sensor sees it)
	 * @param frontCamera   taken by the front camera
	 * @param systemGallery store it unencrypted in the public pictures folder
	 */
	public SaveImageTask(Context context, byte[] data, boolean rotate, boolean frontCamera, boolean systemGallery,
			CallbackHandler handler, SaveImageTaskListener listener) {
		this.context = context;
		this.data = data;
		this.file = null;
		this.rotate = rotate;
		this.frontCamera = frontCamera;
		this.systemGallery = systemGallery;
		this.handler = handler;
		this.listener = listener;
		// Taken in the constructor, from the display rotation at that moment, not when the task
		// runs later.
		if (rotate)
			this.rotation = getCameraRotation(context, frontCamera);
	}

	/**
	 * An image file, stored encrypted in the app's gallery.
	 */
	public SaveImageTask(Context context, File file, CallbackHandler handler, SaveImageTaskListener listener) {
		this.context = context;
		this.data = null;
		this.file = file;
		this.rotate = false;
		this.frontCamera = false;
		this.systemGallery = false;
		this.handler = handler;
		this.listener = listener;
	}

	/**
	 * The file for a picture of this name: in the public pictures folder (isPublic), or in the
	 * app's picture folder. Only the path is given; the folder may still have to be created.
	 */
	public static File getPictureFile(Context context, boolean isPublic, String filename) {
		if (isPublic) {
			// getName() keeps only the last path part, so "sub/x.jpg" becomes "x.jpg" inside the
			// folder.
			return new File(Constants.SD_PIC_DIR_PUBLIC, new File(filename).getName());
		}
		return Util.getAppPictureFile(context, new File(filename).getName());
	}

	@Override
	protected void onPreExecute() {
		if (listener != null)
			listener.beforeImageSave();
	}

	@Override
	protected Long doInBackground(Void... params) {
		try {
			byte[] image = data;
			String name;
			if (file != null) {
				image = readFile(file);
				name = file.getName();
			} else {
				// Local time to the second, so two pictures in the same second get the same name.
				// The unique-name helpers below deal with that.
				name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
				// With rotation 0 the camera's JPEG bytes are kept as they are, without
				// re-encoding.
				if (rotate && rotation != 0)
					image = rotateJpeg(image, rotation);
			}
			if (image == null || image.length == 0)
				throw new IOException("no picture data");

			if (systemGallery) {
				File target = uniqueFile(getPictureFile(context, true, name));
				writeFile(target, image);
				publicFilename = target.getAbsolutePath();
				// -1 without an error means it was stored in the system gallery; the listener then
				// gets the file name instead.
				return -1L;
			}
			return storeEncrypted(name, image);
		} catch (Exception e) {
			log.e("Error saving picture: " + e.getMessage(), e.getStackTrace());
			error = e.getMessage();
		} catch (OutOfMemoryError e) {
			log.e("Error saving picture - out of memory");
			error = "out of memory";
		}
		return -1L;
	}

	@Override
	protected void onPostExecute(Long pictureId) {
		// The toast is shown only when no listener takes the result. On failure the listener still
		// gets -1 or null.
		if (error != null && handler != null)
			handler.showError(context.getString(R.string.gallery_error_saving_picture, error));
		else if (error == null && listener == null && handler != null)
			handler.toast(context.getString(R.string.gallery_picture_saved));

		if (listener != null) {
			if (systemGallery)
				listener.onImageSavedToSystemGallery(publicFilename);
			else
				listener.onImageSaved(pictureId);
		}
	}

	/**
	 * Encrypts the picture into the app's picture folder and adds it with its thumbnail to the
	 * picture database; returns the new row id.
	 */
	private long storeEncrypted(String name, byte[] image) throws Exception {
		File plainFile = getPictureFile(context, false, name);
		if (!plainFile.getParentFile().exists())
			plainFile.getParentFile().mkdirs();
		AESEncryptedFile encFile = new AESEncryptedFile(plainFile, ENCRYPTION_ALGO, true);
		File encrypted = encFile.getEncryptedFile();
		// The name clash is checked on the encrypted file, since that is the one that is written.
		if (encrypted.exists()) {
			// a picture of that name is there already: take a free name
			encFile = new AESEncryptedFile(uniqueEncryptedName(plainFile), ENCRYPTION_ALGO, true);
		}
		encFile.createFromStream(new ByteArrayInputStream(image));

		Bitmap thumbnail = createThumbnail(image);
		Picture picture = new Picture(name, encFile.getEncryptedFilePath(), System.currentTimeMillis(),
				thumbnail, encFile.getKeyAndIV(), null);
		if (thumbnail != null)
			thumbnail.recycle();
		long id = PictureDatabase.getInstance(context).updateAddPicture(picture);
		// Without a database row the encrypted file could not be reached, so the files just
		// written are removed.
		if (id < 0) {
			encFile.delete();
			new File(encFile.getEncryptedFilePath()).delete();
			throw new IOException("picture could not be added to the database");
		}
		return id;
	}

	/**
	 * A plain name "name(n).ext" whose encrypted file does not exist yet.
	 */
	private File uniqueEncryptedName(File plainFile) throws Exception {
		String fileName = plainFile.getName();
		String base = fileName;
		String ext = "";
		// dot > 0 treats a leading dot as part of the name. "IMG_1.jpg" gives "IMG_1(1).jpg", then
		// "IMG_1(2).jpg", up to the first free one.
		int dot = fileName.lastIndexOf('.');
		if (dot > 0) {
			base = fileName.substring(0, dot);
			ext = fileName.substring(dot);
		}
		// No upper bound; the loop stops only at a free name.
		for (int i = 1; ; i++) {
			File candidate = new File(plainFile.getParentFile(), base + "(" + i + ")" + ext);
			if (!new AESEncryptedFile(candidate, ENCRYPTION_ALGO, true).getEncryptedFile().exists())
				return candidate;
		}
	}

	private static File uniqueFile(File f) {
		File dir = f.getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		return Util.getDownloadFile(dir != null ? dir.getAbsolutePath() : null, f.getName());
	}

	private Bitmap createThumbnail(byte[] image) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the size; no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(image, 0, image.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int sample = 1;
		// Largest power-of-two sample that keeps both sides at least 256 px. Example: 4000x3000
		// gives sample 8 (500x375), since at 16 the width would be 250.
		while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length, options);
		if (bm == null)
			return null;
		// Crops the center to a 256x256 square. The source is recycled only if a new bitmap came
		// back.
		Bitmap thumb = ThumbnailUtils.extractThumbnail(bm, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
		if (thumb != bm)
			bm.recycle();
		return thumb;
	}

	private byte[] rotateJpeg(byte[] jpeg, int degrees) {
		Bitmap bm = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (bm == null)
			return jpeg;
		Matrix m = new Matrix();
		m.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
		// createBitmap can return the source itself, which must then stay alive for compress.
		if (rotated != bm)
			bm.recycle();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality 100 keeps the loss of re-encoding small. The new JPEG carries none of the
		// original's metadata.
		rotated.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		rotated.recycle();
		return bos.toByteArray();
	}

	/**
	 * Clockwise rotation of the camera picture for the current screen rotation, from the sensor
	 * orientation of the first camera facing that way.
	 */
	@SuppressWarnings("deprecation")
	private static int getCameraRotation(Context context, boolean front) {
		// -1 stays when no camera faces that way or the camera info fails; the picture is then not
		// turned.
		int sensorOrientation = -1;
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == facing) {
					sensorOrientation = info.orientation;
					break;
				}
			}
		} catch (RuntimeException e) {
			// no camera information
		}
		if (sensorOrientation < 0)
			return 0;

		int displayDegrees = 0;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			switch (wm.getDefaultDisplay().getRotation()) {
				case Surface.ROTATION_90:
					displayDegrees = 90;
					break;
				case Surface.ROTATION_180:
					displayDegrees = 180;
					break;
				case Surface.ROTATION_270:
					displayDegrees = 270;
					break;
				default:
					displayDegrees = 0;
			}
		}
		// The front image is mirrored, so the display rotation adds; the back camera subtracts it.
		// Example: back sensor 90° in portrait (0) gives 90; with ROTATION_90 it gives 0.
		if (front)
			return (sensorOrientation + displayDegrees) % 360;
		return (sensorOrientation - displayDegrees + 360) % 360;
	}

	private static byte[] readFile(File f) throws IOException {
		InputStream is = new FileInputStream(f);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int read;
			// read() returns -1 at the end; 0 cannot occur with a non-empty buffer.
			while ((read = is.read(buf)) > 0)
				bos.write(buf, 0, read);
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}

	private static void writeFile(File f, byte[] content) throws IOException {
		OutputStream os = new FileOutputStream(f);
		try {
			os.write(content);
		} finally {
			os.close();
		}
	}
}
