/*
 * Holds the app's custom permission names as string constants for use in code.
 */
package at.brirono.android.r2mail2;

public final class Manifest {
	public static final class permission {
		public final static String sdcard = "at.brirono.r2mail2sdcard.sdcard";
		public final static String checklicense =
	"at.brirono.r2mail2license.checklicense";
	}
}
