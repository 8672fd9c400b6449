/*
 * Returns local folder names unchanged and returns null from register.
 */
package at.brirono.android.r2mail2;

import android.content.Context;

public class OEMUtil {
	public static String getLocalFolderName(String folder) {
		return folder;
	}

	public static String register(Context context) {
		return null;
	}
}
