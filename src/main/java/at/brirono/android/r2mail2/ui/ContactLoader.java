/*
 * Resolves an email address into a name for a TextView and a picture for a QuickContactBadge,
 * keeping results in two in-memory LRU caches keyed by address. Name lookups (display name,
 * nickname) and picture loads run as AsyncTasks on the shared thread pool, and the fallback bitmap
 * or text is shown at once if the pool rejects the task. Each view remembers its running task
 * through a weak reference, held in the badge's drawable or the text view's tag. That lets a new
 * request cancel a task for another contact, and lets a finished task tell whether its view still
 * wants the result. Picture tasks also put a generated fallback bitmap into the cache when no
 * photo can be read.
 */
package at.brirono.android.r2mail2.ui;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import androidx.collection.LruCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Gets and caches contact name, picture and lookup info (e.g. for fast list
 * populations)
 */
public class ContactLoader {

	/*
	 * These select which part of the contact is shown as its name (and used
	 * for the letter of the fallback picture)
	 */
	public final static int CONTACT_DISPLAYNAME = 0;
	public final static int CONTACT_NICKNAME = 1;
	public final static int CONTACT_EMAIL = 2;
	public final static int CONTACT_PERSONAL = 3;
	/**
	 * Any lookup type not listed above also reaches the EMAIL_FROM branch through the switch
	 * default.
	 */
	public final static int EMAIL_FROM = 99;

	/**
	 * Only ASCII letters and digits qualify, so an address starting with punctuation uses its
	 * first alphanumeric character instead.
	 */
	private static final Pattern EXTRACT_LETTER_PATTERN = Pattern
			.compile("[a-zA-Z0-9]");
	private static final String FALLBACK_CONTACT_LETTER = "?";

	/**
	 * Picked by text hash when no default background color is configured; the array length (10) is
	 * the modulus.
	 */
	private static final int[] CONTACT_DUMMY_COLORS_ARGB = { 0xFF33B5E5,
			0xFFAA66CC, 0xFF99CC00, 0xFFFFBB33, 0xFFFF4444, 0xFF0099CC,
			0xFF9933CC, 0xFF669900, 0xFFFF8800, 0xFFCC0000 };

	private static final int DEFAULT_CORNER_RADIUS_DIP = 5;

	/**
	 * Edge length in dip of both decoded photos and fallback pictures.
	 */
	private static final int PICTURE_SIZE = 40;
	private int mPictureSizeInPx;
	private int mCornerRadius;

	private ContactHelper mContactsHelper;
	private ContentResolver mContentResolver;
	private Resources mResources;
	/* Caches a contacts picture */
	private final LruCache<String, Bitmap> mBitmapCache;
	/* Caches a contact object (name lookup result) */
	private final LruCache<String, Contact> mContactCache;
	/* Default background color of the fallback picture (0 = derived from the text) */
	private int mDefaultBackgroundColor;

	public ContactLoader(Context context, int defaultBackgroundColor) {
		final Context appCtx = context.getApplicationContext();

		mContentResolver = appCtx.getContentResolver();
		mResources = appCtx.getResources();
		mContactsHelper = new ContactHelper(appCtx);
		final float scale = mResources.getDisplayMetrics().density;
		// Converts dip to pixels, e.g. density 2.0 gives an 80 px square.
		mPictureSizeInPx = (int) (PICTURE_SIZE * scale);
		mCornerRadius = (int) (DEFAULT_CORNER_RADIUS_DIP * scale);
		mDefaultBackgroundColor = defaultBackgroundColor;

		ActivityManager am = ((ActivityManager) appCtx
				.getSystemService(Context.ACTIVITY_SERVICE));
		final int memClass = am.getMemoryClass();
		// One sixteenth of the app's memory class in bytes, e.g. a 64 MB class gives 4194304.
		final int cacheSize = (1024 * 1024 * memClass) / 16;

		mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Weighs bitmaps by bytes, so the bitmap cache holds about cacheSize bytes of
				// pixels.
				return bitmap.getByteCount();
			}
		};

		// No sizeOf override here, so each contact counts as 1 and the same number limits the
		// count of entries.
		mContactCache = new LruCache<String, Contact>(cacheSize);
	}

	/*
	 * Try to load the contacts picture (loads from cache or queues the task if
	 * working on non caches image)
	 */
	public void loadContactPicture(String address, QuickContactBadge badge,
			int lookupType) {
		if (address == null || badge == null)
			return;

		// A cached Contact may already carry lookup results; otherwise a fresh one holds only the
		// address.
		Contact contact = getContactFromCache(address);

		if (contact == null) {
			contact = new Contact(address);
		}

		final Bitmap bitmap = getBitmapFromCache(address);

		if (bitmap != null) {
			// Bitmap found in memory cache
			badge.setImageBitmap(bitmap);
		} else {
			// False only when the badge already shows a running task for an equal contact (by
			// Contact.equals), so that task is left to finish.
			if (cancelPotentialWork(contact, badge)) {
				// Retrieve task cancelled, or not running for this contact
				// -> execute task
				final ContactPictureRetrievalTask task = new ContactPictureRetrievalTask(
						badge, contact, lookupType);
				// The fallback bitmap is shown while loading, and the drawable links the badge to
				// its task for later cancel and identity checks.
				final AsyncDrawable asyncDrawable = new AsyncDrawable(
						mResources, calculateFallbackBitmap(contact,
								lookupType), task);
				badge.setImageDrawable(asyncDrawable);

				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (RejectedExecutionException e) {
					// Pool saturated: show the fallback picture only, with no task attached to the
					// badge.
					badge.setImageBitmap(calculateFallbackBitmap(contact,
							lookupType));
				}
			}
		}
	}

	/*
	 * Try to load the contacts name from the email and show it in the view
	 */
	public void loadContactDisplayName(String address, String prefix,
			TextView view, int lookupType) {
		if (address == null || address.isEmpty() || view == null)
			return;

		if (prefix == null)
			prefix = "";

		Contact contact = getContactFromCache(address);

		if (contact == null) {
			contact = new Contact(address);
		}

		// Display name and nickname need a contacts lookup, run it in the
		// background
		if (lookupType < CONTACT_EMAIL && cancelPotentialWork(contact, view)) {
			final ContactLookupTask task = new ContactLookupTask(view, prefix,
					contact, lookupType);
			// The tag lets a later call or onPostExecute find which task currently owns this view.
			view.setTag(new AsyncTag(task));

			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				// Pool rejected the task, so show the text that is known without a lookup.
				setContactDisplayName(contact, prefix, view, lookupType);
			}
		} else {
			setContactDisplayName(contact, prefix, view, lookupType);
		}
	}

	/*
	 * Set the contacts display name to the view
	 */
	private void setContactDisplayName(Contact contact, String prefix,
			TextView view, int lookupType) {
		if (contact == null || view == null)
			return;

		switch (lookupType) {
		// Missing fields fall through: display name, then nickname, then the email fallback text.
		case CONTACT_DISPLAYNAME:
			if (contact.getDisplayName() != null) {
				view.setText(prefix + contact.getDisplayName());
				break;
			}
		case CONTACT_NICKNAME:
			if (contact.getNickName() != null) {
				view.setText(prefix + contact.getNickName());
				break;
			}
			// If the display name and the nickname is null use the emails
			// fallback address
		case CONTACT_EMAIL:
			view.setText(prefix + contact.getEmailAddressWithFallback());
			break;
		case CONTACT_PERSONAL:
			view.setText(prefix + contact.getEmailPersonalWithFallback());
			break;
		case EMAIL_FROM:
		default:
			view.setText(prefix + contact.getEmailUnicode());
			break;
		}
	}

	private void addBitmapToCache(String email, Bitmap bitmap) {
		// The first value stored for an address is kept; later puts for the same key are skipped.
		if (getBitmapFromCache(email) == null) {
			mBitmapCache.put(email, bitmap);
		}
	}

	private Bitmap getBitmapFromCache(String email) {
		return mBitmapCache.get(email);
	}

	private void addContactToCache(String email, Contact contact) {
		// Keeps an existing entry, so the first Contact cached for an address stays.
		if (getContactFromCache(email) == null) {
			mContactCache.put(email, contact);
		}
	}

	private Contact getContactFromCache(String email) {
		return mContactCache.get(email);
	}

	/* Calculate fallback background color (for contacts picture) */
	private int calcUnknownContactColor(String text) {
		if (mDefaultBackgroundColor != 0) {
			return mDefaultBackgroundColor;
		} else {
			// The index comes from the text's hash, e.g. a hash of 123 gives index 3; equal text
			// always gives the same color.
			final int color = Math.abs(text.hashCode())
					% CONTACT_DUMMY_COLORS_ARGB.length;

			return CONTACT_DUMMY_COLORS_ARGB[color];
		}
	}

	/*
	 * Calculate the letter shown on the contacts fallback picture
	 */
	private String calcUnknownContactLetter(String text) {
		String letter = null;

		Matcher m = EXTRACT_LETTER_PATTERN.matcher(text);

		if (m.find()) {
			// Uses the first match anywhere in the text, e.g. "3.jo@x" gives "3" and "ann@x" gives
			// "A"; no match gives "?".
			letter = m.group(0).toUpperCase(Locale.US);
		}

		return letter == null || letter.isEmpty() ? FALLBACK_CONTACT_LETTER
				: letter.substring(0, 1);
	}

	/*
	 * Create the fallback picture (colored background with the first letter),
	 * used if no contact picture is found or it's still loading
	 */
	private Bitmap calculateFallbackBitmap(Contact contact, int lookupType) {

		String text = "";

		if (contact != null) {
			switch (lookupType) {
			// Same fallback chain as setContactDisplayName, so the picture letter matches the
			// shown name.
			case CONTACT_DISPLAYNAME:
				if (contact.getDisplayName() != null) {
					text = contact.getDisplayName();
					break;
				}
			case CONTACT_NICKNAME:
				if (contact.getNickName() != null) {
					text = contact.getNickName();
					break;
				}
				// If the display name and the nickname is null use the emails
				// fallback address
			case CONTACT_EMAIL:
				text = contact.getEmailAddressWithFallback();
				break;
			case CONTACT_PERSONAL:
				text = contact.getEmailPersonalWithFallback();
				break;
			case EMAIL_FROM:
			default:
				text = contact.getEmailUnicode();
				break;
			}
		}

		final Bitmap bitmap = Bitmap.createBitmap(mPictureSizeInPx,
				mPictureSizeInPx, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		bitmap.eraseColor(calcUnknownContactColor(text));

		final String letter = calcUnknownContactLetter(text);

		// Draw letter
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setARGB(255, 255, 255, 255);
		// Text height is three quarters of the picture, e.g. 60 px for an 80 px picture.
		textPaint.setTextSize((mPictureSizeInPx * 3) / 4);
		Rect textBounds = new Rect();
		textPaint.getTextBounds(letter, 0, 1, textBounds);
		float tx = textPaint.measureText(letter);
		// Centers horizontally by measured width; the baseline is set half the glyph bounds height
		// below the middle so the glyph sits vertically centered.
		canvas.drawText(letter, (mPictureSizeInPx / 2.0f - tx / 2.0f),
				(mPictureSizeInPx / 2.0f + textBounds.height() / 2.0f),
				textPaint);

		return bitmap;
	}

	/**
	 * Returns true when a new task should start: no task found, a task for a different contact
	 * (cancelled here), or a null contact.
	 */
	private boolean cancelPotentialWork(Contact contact, QuickContactBadge badge) {
		final ContactPictureRetrievalTask task = getContactPictureRetrievalTask(badge);

		if (task != null && contact != null) {
			if (!contact.equals(task.getContact())) {
				task.cancel(true);
			} else {
				// The same work is already in progress.
				return false;
			}
		}

		return true;
	}

	private boolean cancelPotentialWork(Contact contact, TextView view) {
		final ContactLookupTask task = getContactLookupTask(view);

		if (task != null && contact != null) {
			if (!contact.equals(task.getContact())) {
				task.cancel(true);
			} else {
				// The same work is already in progress.
				return false;
			}
		}

		return true;
	}

	private ContactPictureRetrievalTask getContactPictureRetrievalTask(
			QuickContactBadge badge) {
		if (badge != null) {
			final Drawable drawable = badge.getDrawable();

			// Any other drawable, such as a finished bitmap, means no task is attached to this
			// badge.
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getContactPictureRetrievalTask();
			}
		}

		return null;
	}

	private ContactLookupTask getContactLookupTask(TextView view) {
		if (view != null) {
			final Object tag = view.getTag();

			if (tag != null && tag instanceof AsyncTag) {
				final AsyncTag asyncTag = (AsyncTag) tag;
				return asyncTag.getContactLookupTask();
			}
		}

		return null;
	}

	/* Displays the fallback picture in the foreground (async) */
	static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak so the drawable does not keep a finished or cancelled task alive.
		 */
		private final WeakReference<ContactPictureRetrievalTask> mAsyncTaskReference;
		public AsyncDrawable(Resources res, Bitmap bitmap,
				ContactPictureRetrievalTask asyncTask) {

			super(res, bitmap);
			mAsyncTaskReference = new WeakReference<ContactPictureRetrievalTask>(
					asyncTask);
		}

		public ContactPictureRetrievalTask getContactPictureRetrievalTask() {
			return mAsyncTaskReference.get();
		}
	}

	/**
	 * Stored as the TextView tag to link the view to its running lookup task without holding the
	 * task strongly.
	 */
	static class AsyncTag {
		private final WeakReference<ContactLookupTask> mAsyncTaskReference;

		public AsyncTag(ContactLookupTask asyncTask) {
			mAsyncTaskReference = new WeakReference<ContactLookupTask>(
					asyncTask);
		}

		public ContactLookupTask getContactLookupTask() {
			return mAsyncTaskReference.get();
		}
	}

	class ContactLookupTask extends AsyncTask<Void, Void, Contact> {
		private final WeakReference<TextView> mTextViewReference;
		private final Contact contact;
		private final int displayPart;
		private final String prefix;

		ContactLookupTask(TextView view, String prefix, Contact contact,
				int displayPart) {
			mTextViewReference = new WeakReference<TextView>(view);
			this.prefix = prefix;
			this.contact = contact;
			this.displayPart = displayPart;
		}

		@Override
		protected Contact doInBackground(Void... arg0) {
			// Runs on a pool thread; the result is cached only when a contact was found, so misses
			// are looked up again next time.
			contact.lookup(mContactsHelper);

			if (contact.isContactFound() && contact.getEmailAddress() != null) {
				addContactToCache(contact.getEmailAddress(), contact);
			}

			return contact;
		}

		@Override
		protected void onPostExecute(Contact content) {
			if (mTextViewReference != null) {
				final TextView view = mTextViewReference.get();
				// If the view was rebound to another request, its tag points to a newer task and
				// this result is dropped; a collected view yields null, which never equals this.
				final ContactLookupTask asyncTask = getContactLookupTask(view);

				if (this == asyncTask) {
					setContactDisplayName(content, prefix, view, displayPart);
				}
			}
		}

		public Contact getContact() {
			return contact;
		}

	}

	class ContactPictureRetrievalTask extends AsyncTask<Void, Void, Bitmap> {
		private final WeakReference<QuickContactBadge> mQuickContactBadgeReference;
		private final Contact contact;
		private final int displayPart;

		ContactPictureRetrievalTask(QuickContactBadge badge, Contact contact,
				int displayPart) {
			mQuickContactBadgeReference = new WeakReference<QuickContactBadge>(
					badge);
			this.contact = contact;
			this.displayPart = displayPart;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			contact.lookup(mContactsHelper);
			// Unlike the name task, caches the contact even when no contact was found.
			if (contact.getEmailAddress() != null)
				addContactToCache(contact.getEmailAddress(), contact);

			Bitmap bitmap = null;

			if (contact.isContactFound()) {
				Uri photoUri = contact.getPhotoUri();
				if (photoUri != null) {
					try {
						InputStream input;
						input = mContentResolver.openInputStream(photoUri);

						if (input != null) {
							try {
								Bitmap img = BitmapFactory.decodeStream(input);

								if (img != null) {
									// Decoded photos are scaled to the square picture size; the
									// full-size original is recycled unless scaling returned the
									// same object.
									bitmap = Bitmap.createScaledBitmap(img,
											mPictureSizeInPx, mPictureSizeInPx,
											true);
									if (img != bitmap)
										img.recycle();
								}
							} finally {
								try {
									input.close();
								} catch (IOException exception) {
								}
							}
						}
					} catch (FileNotFoundException e) {
					}
				}
			}

			if (bitmap == null) {
				bitmap = calculateFallbackBitmap(contact, displayPart);
			}
			// Caching the fallback as well means later calls for this address skip the lookup and
			// task.
			if (contact.getEmailAddress() != null)
				addBitmapToCache(contact.getEmailAddress(), bitmap);

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (mQuickContactBadgeReference != null) {
				final QuickContactBadge badge = mQuickContactBadgeReference
						.get();
				final ContactPictureRetrievalTask asyncTask = getContactPictureRetrievalTask(badge);

				// Same ownership check as the name task: only the badge's current task may set its
				// picture.
				if (this == asyncTask) {
					badge.setImageBitmap(bitmap);
				}
			}

		}

		public Contact getContact() {
			return contact;
		}
	}
}
