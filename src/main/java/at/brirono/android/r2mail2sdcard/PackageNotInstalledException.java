/*
 * Checked exception thrown by addCategory when no supported card service package is detected.
 */
package at.brirono.android.r2mail2sdcard;

public class PackageNotInstalledException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PackageNotInstalledException()
	{

	}

	public PackageNotInstalledException(String msg)
	{
		super(msg);
	}
}
