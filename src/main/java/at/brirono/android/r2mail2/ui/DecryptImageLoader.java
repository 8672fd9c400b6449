package at.brirono.android.r2mail2.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;

import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.EncryptedFile;
import at.brirono.android.util.Base64;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

/**
 * Loads decrypted images into ImageViews on a background pool and keeps results in a
 * memory-bounded LRU cache keyed by id string or encrypted file path.
 */
public class DecryptImageLoader {
	// Tag used for logging
	private static final String TAG = "DecryptImageLoader";

	// maximum byte count for image previews
	private final int MAX_BYTE_COUNT = 75 * 1024 * 1024;

	// cache
	private final LruCache<String, BitmapDrawable> mBitmapCache;

	// store context resources
	private final Resources mResources;
	// width and height of images
	private final int mWidthPx, mHeightPx;
	// bitmaps for loading display and default display
	private final Bitmap mLoadingBitmap, mFallbackBitmap;

	/**
	 * constructor
	 * 
	 * @param context {@link android.content.Context}
	 */
	public DecryptImageLoader(final Context context) {
		this(context, -1, null, null);
	}

	/**
	 * constructor
	 * 
	 * @param context {@link android.content.Context}
	 * @param sizeDp maximum size for displayed image
	 */
	public DecryptImageLoader(final Context context, final int sizeDp) {
		this(context, sizeDp, null, null);
	}

	/**
	 * constructor
	 * 
	 * @param context {@link android.content.Context}
	 * @param sizeDp maximum size for displayed image
	 * @param loadingBitmap bitmap which is displayed before the decryption task has finished
	 * @param fallbackBitmap bitmap which is displayed if the decryption has failed
	 */
	public DecryptImageLoader(final Context context, final int sizeDp, final Bitmap loadingBitmap,
			final Bitmap fallbackBitmap) {
		mResources = context.getResources();
		// Converts dp to pixels with the display density, e.g. 100 dp at density 2.0 gives 200 px;
		// the value is used only when sizeDp is positive.
		int sizePx = (int) (sizeDp * mResources.getDisplayMetrics().density);
		if (sizeDp > 0) {
			mWidthPx = sizePx;
			mHeightPx = sizePx;
		} else {
			// if size was not set, set it to display dimensions
			mWidthPx = mResources.getDisplayMetrics().widthPixels;
			mHeightPx = mResources.getDisplayMetrics().heightPixels;
		}
		mLoadingBitmap = loadingBitmap;
		if (fallbackBitmap == null)
			mFallbackBitmap = Bitmap.createBitmap(mWidthPx, mHeightPx, Bitmap.Config.ARGB_8888);
		else
			mFallbackBitmap = fallbackBitmap;

		// bitmap cache
		final int memClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Use 1/16th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 16;
		// The cache limit is in bytes, e.g. a memory class of 64 MB gives 64 * 1024 * 1024 / 16 =
		// 4 MiB.
		mBitmapCache = new LruCache<String, BitmapDrawable>(cacheSize) {
			/**
			 * Measure item size in bytes rather than units which is more practical for a bitmap
			 * cache
			 */
			@Override
			protected int sizeOf(String key, BitmapDrawable bitmapDrawable) {
				final int bitmapSize = bitmapDrawable.getBitmap().getByteCount();
				// A zero size is reported as 1 so that every entry still counts toward the limit.
				return bitmapSize == 0 ? 1 : bitmapSize;
			}

			/**
			 * When an item is removed from the cache, call
			 * {@link RecyclingBitmapDrawable#setIsCached(boolean)} to notify the item that its no
			 * longer being cached.
			 */
			@Override
			protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue,
					BitmapDrawable newValue) {
				// Eviction, removal or replacement all clear the cached flag, so the drawable
				// knows the cache no longer holds it.
				if ((oldValue instanceof RecyclingBitmapDrawable)) {
					// The removed entry is a recycling drawable, so notify it that it has been
					// removed from the memory cache.
					((RecyclingBitmapDrawable) oldValue).setIsCached(false);
				}
			}
		};
	}

	/**
	 * Load an image and set it to the given ImageView.
	 * 
	 * @param id of image to load
	 * @param encryptedImageData the bytes of the image
	 * @param rsaEncryptedKey rsa encrypted aes key that encrypted the image
	 * @param decryptionKey aes key to decrypt the image
	 * @param imageView destination view for the decrypted image
	 * @param progressView show loading progress while the image is decrypted
	 */
	public void loadImage(final long id, final byte[] encryptedImageData,
			final String rsaEncryptedKey, final String decryptionKey,
			final ImageView imageView, final View progressView) {
		// check if id is valid
		if (id < 0 || imageView == null)
			return;

		// try to load image from cache
		final BitmapDrawable value = getDrawableFromCache(id);

		// A cache hit is shown at once and no task is started, so the progress view is not
		// touched.
		if (value != null) {
			// Bitmap found in memory cache
			imageView.setImageDrawable(value);
		} else
			// no image in cache; initialize background task
			if (cancelPotentialWork(id, imageView)) {
				// This loading image is replaced two lines later by the AsyncDrawable, which shows
				// the loading bitmap (or the fallback if none was set) while the task runs.
				if (mLoadingBitmap != null) {
					// Load loading image, if it was set
					imageView.setImageBitmap(mLoadingBitmap);
				}

				// The task is created before the AsyncDrawable because the drawable holds only a
				// weak reference to it, and cancelPotentialWork finds the running task through
				// that reference.
				final DecryptImageTask task = new DecryptImageTask(encryptedImageData, id,
						rsaEncryptedKey, decryptionKey, imageView, progressView);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources,
						mLoadingBitmap != null ? mLoadingBitmap : mFallbackBitmap, task);
				imageView.setImageDrawable(asyncDrawable);

				try {
					// If the pool rejects the task, the fallback replaces the AsyncDrawable, so no
					// task stays attached to the view.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (RejectedExecutionException e) {
					imageView.setImageBitmap(mFallbackBitmap);
				}
			}
	}

	/**
	 * Load an image and set it to the given ImageView.
	 * 
	 * @param encryptedFile the encrypted file containing the image
	 * @param imageView destination view for the decrypted image
	 * @param progressView show loading progress while the image is decrypted
	 */
	public void loadImage(final EncryptedFile encryptedFile, final ImageView imageView, final View progressView) {
		// try to load image from cache
		BitmapDrawable value = null;
		// Any exception while reading the path is ignored and handled as a cache miss.
		try {
			value = getDrawableFromCache(encryptedFile.getEncryptedFilePath());
		} catch(final Exception e) {
		}

		if (value != null) {
			// Bitmap found in memory cache
			imageView.setImageDrawable(value);
		} else
			// no image in cache; initialize background task
			if (cancelPotentialWork(16842960L, imageView)) {
				if (mLoadingBitmap != null) {
					// Load loading image, if it was set
					imageView.setImageBitmap(mLoadingBitmap);
				}

				final DecryptImageTask task = new DecryptImageTask(encryptedFile, imageView, progressView);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources,
						mLoadingBitmap != null ? mLoadingBitmap : mFallbackBitmap, task);
				imageView.setImageDrawable(asyncDrawable);

				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (RejectedExecutionException e) {
					imageView.setImageBitmap(mFallbackBitmap);
				}
			}
	}

	/**
	 * Clears the image cache used internally to improve performance.
	 */
	public void clearCache() {
		mBitmapCache.evictAll();
	}

	/**
	 * Get the drawable representing the given id
	 * 
	 * @param id unique id of the image
	 * @return the BitmapDrawable representing the given id if it exists in the cache, null
	 *         otherwise
	 */
	private BitmapDrawable getDrawableFromCache(final long id) {
		// Numeric ids and file paths share one cache and one key space, so an id string must not
		// equal a file path.
		return getDrawableFromCache(id + "");
	}

	/**
	 * Adds the specified bitmap to the memory cache.
	 * 
	 * @param id unique id of the image
	 * @param bitmapDrawable bitmap to add to the cache
	 */
	private void addBitmapToCache(final long id, final BitmapDrawable bitmapDrawable) {
		addBitmapToCache(id + "", bitmapDrawable);
	}

	/**
	 * Get the drawable representing the given id
	 * 
	 * @param id unique id of the image
	 * @return the BitmapDrawable representing the given id if it exists in the cache, null
	 *         otherwise
	 */
	private BitmapDrawable getDrawableFromCache(final String id) {
		return mBitmapCache.get(id);
	}

	/**
	 * Adds the specified bitmap to the memory cache.
	 * 
	 * @param id unique id of the image
	 * @param bitmapDrawable bitmap to add to the cache
	 */
	private void addBitmapToCache(final String id, final BitmapDrawable bitmapDrawable) {
		// The cached flag is set before the duplicate check, so it is set even when the put is
		// skipped because the key is already present.
		if (bitmapDrawable instanceof RecyclingBitmapDrawable) {
			// The added entry is a recycling drawable, so notify it
			// that it has been added into the memory cache
			((RecyclingBitmapDrawable) bitmapDrawable).setIsCached(true);
		}

		// only add if not already cached
		if (getDrawableFromCache(id) == null)
			mBitmapCache.put(id, bitmapDrawable);
	}

	/**
	 * Returns true if the current DecryptImageTask was cancelled or if there was no task
	 * running. Returns false if task was already running.
	 */
	private boolean cancelPotentialWork(final long id, final ImageView imageView) {
		final DecryptImageTask decryptImageTask = getImageViewTask(imageView);

		// Ids of zero or below never cancel and never count as a duplicate, so such a load always
		// starts a new task.
		if (decryptImageTask != null && id > 0) {
			if (id != decryptImageTask.getId()) {
				// Cancel previous task
				decryptImageTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * @return Retrieve the currently active DecryptImageTask associated with this
	 *         imageView. null if there is no such task.
	 */
	private DecryptImageTask getImageViewTask(final ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			// Only an AsyncDrawable carries a task; a cached or final drawable means no task is
			// pending.
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getDecryptImageTask();
			}
		}
		return null;
	}

	/**
	 * A custom Drawable that will be attached to the imageView while the decrypt work is in
	 * progress. Contains a reference to the actual decrypt task, so that it can be
	 * stopped if a new decrypt is initiated.
	 */
	private class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<DecryptImageTask> mAsyncTaskReference;

		public AsyncDrawable(final Resources res, final Bitmap bitmap,
				final DecryptImageTask decryptImageTask) {
			super(res, bitmap);
			mAsyncTaskReference = new WeakReference<DecryptImageTask>(decryptImageTask);
		}

		public DecryptImageTask getDecryptImageTask() {
			return mAsyncTaskReference.get();
		}
	}

	/**
	 * An asynchronous task to decrypt images
	 * or files and assign them to imageViews.
	 */
	private class DecryptImageTask extends AsyncTask<Void, Void, BitmapDrawable> {
		private final long mId;
		private final byte[] mEncryptedImageData;
		private final EncryptedFile mEncryptedImageFile;
		private final String mRsaEncryptedKey;
		private final String mDecryptionKey;
		/**
		 * Weak references keep a recycled or destroyed view from being held alive by a running
		 * task.
		 */
		private final WeakReference<ImageView> mImageViewReference;
		private final WeakReference<View> mProgressViewReference;

		DecryptImageTask(final byte[] encryptedImageData, final long id,
				final String rsaEncryptedKey, final String decryptionKey,
				final ImageView imageView, final View progressView) {
			mImageViewReference = new WeakReference<ImageView>(imageView);
			if (progressView != null)
				mProgressViewReference = new WeakReference<View>(progressView);
			else
				mProgressViewReference = null;

			mId = id;
			mEncryptedImageData = encryptedImageData;
			mEncryptedImageFile = null;
			mRsaEncryptedKey = rsaEncryptedKey;
			mDecryptionKey = decryptionKey;
		}

		DecryptImageTask(EncryptedFile encryptedImageFile, final ImageView imageView, final View progressView) {
			mImageViewReference = new WeakReference<ImageView>(imageView);
			if (progressView != null)
				mProgressViewReference = new WeakReference<View>(progressView);
			else
				mProgressViewReference = null;

			// File tasks always use id -1, so cancelPotentialWork never treats two file loads as
			// the same work.
			mId = -1;
			mEncryptedImageData = null;
			mEncryptedImageFile = encryptedImageFile;
			mRsaEncryptedKey = null;
			mDecryptionKey = null;
		}

		@Override
		protected void onPreExecute() {
			if (mProgressViewReference != null) {
				final View progressView = mProgressViewReference.get();
				if (progressView != null)
					progressView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * The actual AsyncTask that will asynchronously decrypt and assign the image.
		 */
		@Override
		protected BitmapDrawable doInBackground(final Void... params) {
			final BitmapDrawable drawable;
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode pass reads only the image dimensions so that inSampleSize can
				// be chosen before any full bitmap is allocated.
				options.inJustDecodeBounds = true;

				if (mEncryptedImageData != null && mDecryptionKey != null && mRsaEncryptedKey != null) {
					// The RSA-decrypted key is Base64 text; decoding it gives the raw AES key
					// bytes.
					final byte[] aesKey = Base64.decodeBase64(Util.rsaDecrypt(mRsaEncryptedKey, mDecryptionKey));
					final byte[] data = Util.decryptBytes(mEncryptedImageData, aesKey);
	
					// decode bitmap bounds only
					BitmapFactory.decodeByteArray(data, 0, data.length, options);
	
					// inJustDecodeBounds must be cleared before the second pass or no bitmap is
					// returned.
					options.inSampleSize = calculateInSampleSize(options, mWidthPx, mHeightPx);
					options.inJustDecodeBounds = false;
	
					drawable = new RecyclingBitmapDrawable(mResources, getScaledPicture(BitmapFactory
							.decodeByteArray(data, 0, data.length, options)));
					// The result is cached even when the task was cancelled or the view was
					// reused, so a later load can hit the cache.
					addBitmapToCache(mId, drawable);
					return drawable;
				} else if (mEncryptedImageFile != null) {
					// The input stream is opened twice because the bounds pass consumes the first
					// stream.
					try (InputStream boundsStream = mEncryptedImageFile.getInputStream()) {
						BitmapFactory.decodeStream(boundsStream, null, options);
					}
					options.inSampleSize = calculateInSampleSize(options, mWidthPx, mHeightPx);
					options.inJustDecodeBounds = false;

					try (InputStream imageStream = mEncryptedImageFile.getInputStream()) {
						drawable = new RecyclingBitmapDrawable(mResources, getScaledPicture(BitmapFactory
								.decodeStream(imageStream, null, options)));
					}
					addBitmapToCache(mEncryptedImageFile.getEncryptedFilePath(), drawable);
					return drawable;
				}
			} catch (final Exception e) {
				// Any failure ends with a null result, and onPostExecute then leaves the view
				// showing the fallback.
				Log.e(TAG, e.getMessage(), e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(BitmapDrawable drawable) {
			if (drawable == null && mLoadingBitmap != null) {
				final ImageView imageView = mImageViewReference.get();
				if (imageView != null && this == getImageViewTask(imageView))
					imageView.setImageBitmap(mFallbackBitmap);
			}
			if (drawable != null) {
				// only show the drawable if this task is still attached to the view
				final ImageView imageView = mImageViewReference.get();
				final DecryptImageTask bitmapWorkerTask = getImageViewTask(imageView);
				// A reused view may now hold a newer task; only the task still attached may set
				// the drawable.
				if (this == bitmapWorkerTask && imageView != null) {
					imageView.setImageDrawable(drawable);
					
					if (mProgressViewReference != null) {
						final View progressView = mProgressViewReference.get();
						if (progressView != null)
							progressView.setVisibility(View.GONE);
					}
				}
			}
		}

		/**
		 * @return the id assigned to thread, used to keep track of which thread asyncImageView is
		 *         related to
		 */
		public long getId() {
			return mId;
		}

	}

	/**
	 * Returns the picture unchanged if it fits into the maximum byte count, otherwise a
	 * downscaled copy (the original is recycled).
	 */
	private Bitmap getScaledPicture(Bitmap originalPicture) {
		Bitmap resized;
	    
	    // The scale factor is the smallest power of 2 not below the byte-count ratio, e.g. a 300
	    // MiB bitmap against the 75 MiB limit gives a ratio of 4 and a factor of 4. The method
	    // calls itself until the result fits.
	    if (originalPicture.getByteCount() > MAX_BYTE_COUNT) {
	    	// calculate scale factor, always power of 2
	    	double factor = 2;
	    	while ((originalPicture.getByteCount() / MAX_BYTE_COUNT) > factor)
	    		factor *= 2;
	    	
            resized = Bitmap.createScaledBitmap(originalPicture, (int) (originalPicture.getWidth() / factor),
                    (int) (originalPicture.getHeight() / factor), false);
            // explicitly release old image data
            originalPicture.recycle();
            return getScaledPicture(resized);
        } 
	    return originalPicture;
	}
	
	/**
	 * Calculate an inSampleSize for use in a
	 * {@link android.graphics.BitmapFactory.Options} object when decoding bitmaps using the
	 * decode* methods from {@link android.graphics.BitmapFactory}. The returned value is the
	 * largest power of 2 that keeps both dimensions larger than or equal to the requested width
	 * and height.
	 * 
	 * @param options An options object with out* params already populated (run through a decode*
	 *            method with inJustDecodeBounds==true
	 * @param reqWidth The requested width of the resulting bitmap
	 * @param reqHeight The requested height of the resulting bitmap
	 * @return The value to be used for inSampleSize
	 */
	private int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth,
			final int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: a 4000x3000 image with a 1000x1000 request gives half sizes 2000 and 1500; the
		// loop stops at 2 because 1500/2 < 1000, so the decode is 2000x1500.
		if (height > reqHeight || width > reqWidth) {

			// half of the height and width
			final int heightRatio = height / 2;
			final int widthRatio = width / 2;

			// inSampleSize value of a power of 2
			while ((heightRatio / inSampleSize) >= reqHeight &&
					(widthRatio / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
}
