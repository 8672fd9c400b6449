package at.brirono.android.r2mail2.ui;

import android.os.AsyncTask;
import android.widget.TextView;

import androidx.collection.LruCache;

import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.util.Base64;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

/**
 * Decrypts cipher text off the UI thread and caches plain text keyed by its cipher text.
 */
public class DecryptTextLoader {
	// decrypted text cache
	private final LruCache<String, String> plainTextCache = new LruCache<String, String>((1024 * 1024));

	private String getPlainTextFromCache(String cipherText) {
		return plainTextCache.get(cipherText);
	}

	public void asyncDecryptText(final String cipherText, final String rsaEncryptedKey, final TextView textView) {
		if (cipherText == null || rsaEncryptedKey == null || textView == null)
			return;

		final String cachedText = getPlainTextFromCache(cipherText);

		if (cachedText != null) {
			textView.setText(cachedText);
		} else if (cancelPotentialWork(cipherText, textView)) {
			final DecryptTextTask task = new DecryptTextTask(cipherText, rsaEncryptedKey, textView);
			final AsyncTag asyncTag = new AsyncTag(task);
			textView.setTag(asyncTag);
			// The cipher text is shown until decryption finishes; if decryption fails it stays in
			// the view.
			textView.setText(cipherText);

			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				textView.setText(cipherText);
			}
		}
	}

	/**
	 * If there was no task running, return true
	 * If the current task had the same cipherText, return false
	 * If the current task had another cipherText, cancel it and return true
	 */
	private boolean cancelPotentialWork(final String cipherText, final TextView textView) {
		final DecryptTextTask decryptTextTask = getDecryptTextTask(textView);

		// Identity is the cipher text string itself, so the same text on the same view never
		// starts a second task.
		if (decryptTextTask != null && cipherText != null) {
			final String taskCipherText = decryptTextTask.getCipherText();
			if (!cipherText.equals(taskCipherText)) {
				// another task is connected to this textView; cancel it
				decryptTextTask.cancel(true);
			} else {
				// this task is already attached to this textView
				return false;
			}
		}

		// either there was no task or the existing task was successfully cancelled
		return true;
	}

	/**
	 * Get decrypt text task
	 */
	private DecryptTextTask getDecryptTextTask(final TextView textView) {
		if (textView != null) {
			final Object tag = textView.getTag();
			if (tag != null && tag instanceof AsyncTag) {
				final AsyncTag asyncTag = (AsyncTag) tag;
				return asyncTag.getDecryptTextTask();
			}
		}
		return null;
	}

	/**
	 * Attach this tag to a textView while the background thread decrypts the plainText.
	 * Provides a reference to the actual decrypt task, so that it can be cancelled if a new
	 * decrypt is initiated.
	 */
	static class AsyncTag {
		private final WeakReference<DecryptTextTask> mAsyncTaskReference;

		public AsyncTag(final DecryptTextTask decryptTextTask) {
			mAsyncTaskReference = new WeakReference<DecryptTextTask>(decryptTextTask);
		}

		public DecryptTextTask getDecryptTextTask() {
			return mAsyncTaskReference.get();
		}
	}

	/**
	 * An asynchronous task to decrypt text
	 */
	class DecryptTextTask extends AsyncTask<Void, Void, String> {
		private final String mCipherText;
		private final String mRsaEncryptedKey;
		// weak ref, so in case the textView is recycled, this reference to it is freed
		private final WeakReference<TextView> mTextViewReference;

		/**
		 * Used to Decrypt a cipherText
		 * 
		 * @param cipherText AES encrypted text in Base64-format
		 * @param rsaEncryptedKey RSA encrypted AES key in Base64-format
		 * @param textView the textView that will display the decrypted text
		 */
		DecryptTextTask(final String cipherText, final String rsaEncryptedKey,
				final TextView textView) {
			mTextViewReference = new WeakReference<TextView>(textView);
			mCipherText = cipherText;
			mRsaEncryptedKey = rsaEncryptedKey;
		}

		/**
		 * Get the cipher text that was used to create this task
		 */
		public String getCipherText() {
			return mCipherText;
		}

		/**
		 * The actual AsyncTask that will asynchronously decrypt and assign the text.
		 */
		@Override
		protected String doInBackground(final Void... params) {
			try {
				// Without a cached master passphrase nothing is decrypted and null is returned, so
				// the cipher text stays shown.
				if(MasterKeyCacheService.isMasterPassCached()) {
					final byte[] aesKey = Base64.decodeBase64(Util.rsaDecrypt(mRsaEncryptedKey, MasterKeyCacheService.getMasterPass()));
					final String plainText = Util.decryptBase64String(mCipherText, aesKey);
					
					// add text to cache
					plainTextCache.put(mCipherText, plainText);
					return plainText;
				}
			} catch (Exception e) {
				// decrypting failed
			}

			return null;
		}

		@Override
		protected void onPostExecute(final String plainText) {
			if (plainText != null) {
				// only show the text if this task is still attached to the view
				final TextView textView = mTextViewReference.get();

				final DecryptTextTask decryptTextTask = getDecryptTextTask(textView);
				// Only the task still tagged on the view may write to it; a reused view may belong
				// to a newer task.
				if (this == decryptTextTask && textView != null) {
					textView.setText(plainText);
				}
			}
		}
	}
}
