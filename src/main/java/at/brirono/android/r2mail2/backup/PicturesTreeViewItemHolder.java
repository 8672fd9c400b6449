/*
 * Backup tree item for pictures, built with the fixed arguments 3 and true.
 */
package at.brirono.android.r2mail2.backup;

public class PicturesTreeViewItemHolder extends BackupTreeViewItemHolder
{
	public PicturesTreeViewItemHolder(String title, long id)
	{
		super(title, 3, id, true);
	}
}
