/*
 * Backup tree item for key entries, whose kind is one of the TYPE_KEYS constants below.
 */
package at.brirono.android.r2mail2.backup;

public class KeyTreeViewItemHolder extends BackupTreeViewItemHolder
{
	public final static int TYPE_KEYS_ROOT = 0;
	public final static int TYPE_KEYS_CA = 1;
	public final static int TYPE_KEYS_PUBLIC = 2;
	public final static int TYPE_KEYS_PRIVATE = 3;
	public final static int TYPE_KEYS_PRIVATE_PASS = 4;
	public final static int TYPE_KEYS_KEYSERVER = 5;
	
	public KeyTreeViewItemHolder(String title, int type, long id)
	{
		// The final argument is true only for TYPE_KEYS_PRIVATE_PASS; every other type passes
		// false.
		super(title, 4, type, id, (type == TYPE_KEYS_PRIVATE_PASS) ? true : false);
	}
}
