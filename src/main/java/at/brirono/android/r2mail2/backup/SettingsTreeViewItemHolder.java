/*
 * Backup tree item for settings, built with 0 through the three-argument parent constructor.
 */
package at.brirono.android.r2mail2.backup;

public class SettingsTreeViewItemHolder extends BackupTreeViewItemHolder
{
	public SettingsTreeViewItemHolder(String title, long id)
	{
		super(title, 0, id);
	}
}
