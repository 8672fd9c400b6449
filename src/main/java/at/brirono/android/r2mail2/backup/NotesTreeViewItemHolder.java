/*
 * Backup tree item for notes, built with the fixed arguments 2 and true.
 */
package at.brirono.android.r2mail2.backup;

public class NotesTreeViewItemHolder extends BackupTreeViewItemHolder
{
	public NotesTreeViewItemHolder(String title, long id)
	{
		super(title, 2, id, true);
	}
}
