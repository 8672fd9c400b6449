package at.brirono.android.r2mail2.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import at.brirono.android.r2mail2.FileLogger;

/**
 * WebViewClient of {@link MessageWebView}: the message content is loaded once with
 * loadDataWithBaseURL; every link the user follows leaves the message view and goes to the app
 * that handles it (browser, mail composer, dialer ...). Nothing is navigated inside the view.
 */
public class MessageWebViewClient extends WebViewClient {

	private final FileLogger log = FileLogger.getInstance();

	public static WebViewClient newInstance() {
		return new MessageWebViewClient();
	}

	protected MessageWebViewClient() {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return openExternal(view, url);
	}

	/**
	 * This is the variant for API 24 and later. Older devices call the String variant, and both
	 * take the same path.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return openExternal(view, request.getUrl() != null ? request.getUrl().toString() : null);
	}

	/**
	 * Hands the link to another app; always returns true, so the view keeps the message.
	 */
	private boolean openExternal(WebView view, String url) {
		// Returning true cancels the load, so an empty link does nothing.
		if (url == null || url.length() == 0)
			return true;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		// links to parts of the message itself (cid:) and to local files have no outside target
		if (scheme == null || "cid".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)
				|| "javascript".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme))
			return true;

		Context context = view.getContext();
		Intent intent;
		if ("mailto".equalsIgnoreCase(scheme)) {
			// ACTION_SENDTO with a mailto URI reaches apps that compose mail, not every app that
			// can view the link.
			intent = new Intent(Intent.ACTION_SENDTO, uri);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			// the browser opens a new tab instead of reusing one of this app
			intent.putExtra("com.android.browser.application_id", context.getPackageName());
			intent.putExtra("create_new_tab", true);
		}
		// When the task is reset from the launcher, the opened app's screen is cleared and this
		// app shows again.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// Starting an activity from a context that is not an activity needs NEW_TASK, otherwise
		// startActivity throws.
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If no app handles the link, it is only logged. The view still returns true and keeps the
		// message.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			log.e("No app to open link " + url + ": " + e.getMessage());
		}
		return true;
	}
}
