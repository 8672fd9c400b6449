/*
 * Wraps one activity and compares ContextCompat's permission check for it with
 * PackageManager.PERMISSION_GRANTED, so any other result counts as not held.
 */
package at.brirono.android.r2mail2;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Tells whether the app holds a runtime permission.
 */
public class PermissionHelper {
	private final Activity activity;

	public PermissionHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Checks the current grant state on each call; nothing is cached.
	 */
	public boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
