package at.brirono.android.r2mail2.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * BitmapDrawable that counts how often it is held by the memory cache and how often it is shown.
 * Its bitmap is recycled once it has been shown at least once and neither the cache nor any view
 * holds it any more. As long as no view reports displaying it, the bitmap is left to the garbage
 * collector.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	private int cacheRefCount = 0;
	private int displayRefCount = 0;
	private boolean hasBeenDisplayed = false;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	/**
	 * A view starts (true) or stops (false) showing this drawable.
	 */
	public void setIsDisplayed(boolean isDisplayed) {
		synchronized (this) {
			if (isDisplayed) {
				displayRefCount++;
				// hasBeenDisplayed is never reset, so a bitmap is recycled only after its first
				// display.
				hasBeenDisplayed = true;
			} else {
				displayRefCount--;
			}
		}
		// checkState runs outside this block; it takes the lock itself.
		checkState();
	}

	/**
	 * The cache takes (true) or drops (false) this drawable.
	 */
	public void setIsCached(boolean isCached) {
		synchronized (this) {
			if (isCached) {
				cacheRefCount++;
			} else {
				cacheRefCount--;
			}
		}
		checkState();
	}

	private synchronized void checkState() {
		// Counts below zero count as released. hasValidBitmap keeps recycle from running twice.
		if (cacheRefCount <= 0 && displayRefCount <= 0 && hasBeenDisplayed && hasValidBitmap()) {
			getBitmap().recycle();
		}
	}

	private synchronized boolean hasValidBitmap() {
		Bitmap bitmap = getBitmap();
		return bitmap != null && !bitmap.isRecycled();
	}
}
