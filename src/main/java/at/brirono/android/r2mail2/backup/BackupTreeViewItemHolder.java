/*
 * Tree node for the backup selection UI, carrying an item type, an optional subtype, a byte size
 * and a flag for whether the item needs a password. Children take on the parent's selectability
 * when added, and the parent sums the sizes of its child holders, in total or only for those
 * selected, and formats them in binary units. requirePassword reports whether the node or any of
 * its child holders needs a password.
 */
package at.brirono.android.r2mail2.backup;

import at.brirono.android.r2mail2.ui.TreeViewItemHolder;

import java.text.DecimalFormat;

public class BackupTreeViewItemHolder extends TreeViewItemHolder {

	/**
	 * Top-level item kinds; TYPE_ROOT_FOLDER marks the root node.
	 */
	public static final int TYPE_ROOT_FOLDER = -100;
	public static final int TYPE_PROGRAM_SETTINGS = 0;
	public static final int TYPE_ACCOUNT = 1;
	public static final int TYPE_NOTES = 2;
	public static final int TYPE_PICS = 3;
	public static final int TYPE_KEYS = 4;

	/**
	 * Subtype given by the text-taking constructors when no subtype is supplied.
	 */
	public static final int TYPE_NO_SUBTYPE = -1000;

	// instance objects ...

	private final int mType;
	private final int mSubType;
	private long mSize;
	/**
	 * Protected, so subclasses can set the flag after construction.
	 */
	protected boolean mRequirePassword;

	public BackupTreeViewItemHolder(int type, long size) {
		// Sets subtype -1, no text and no password requirement.
		this(null, type, -1, size, false);
	}

	public BackupTreeViewItemHolder(String text, int type, long size) {
		this(text, type, TYPE_NO_SUBTYPE, size, false);
	}

	public BackupTreeViewItemHolder(int type, int subType, long size) {
		this(null, type, subType, size, false);
	}

	public BackupTreeViewItemHolder(String text, int type, long size, boolean requirePassword) {
		this(text, type, TYPE_NO_SUBTYPE, size, requirePassword);
	}
	public BackupTreeViewItemHolder(int type, int subType, long size, boolean requirePassword) {
		this(null, type, subType, size, requirePassword);
	}

	public BackupTreeViewItemHolder(String text, int type, int subType, long size, boolean requirePassword) {
		super();
		mType = type;
		mSubType = subType;
		mSize = size;
		mRequirePassword = requirePassword;
		super.setText(text);
	}

	/**
	 * Copies this node's selectability onto the child without adding it to the tree.
	 */
	public <T extends BackupTreeViewItemHolder> T createChild(T child) {
		child.setCanSelect(isCanSelect()); // we select children based on parent selection ...
		return child;
	}

	@Override
	public TreeViewItemHolder addChildItem(TreeViewItemHolder child) {
		child.setCanSelect(isCanSelect()); // we select children based on parent selection ...
		super.addChildItem(child);
		return this;
	}

	public int getType() {
		return mType;
	}
	public int getSubType() {
		return mSubType;
	}
	public long getSize() {
		return mSize;
	}

	public boolean getRequirePassword() {return mRequirePassword;}

	@Override
	public String getSubText() {
		// An explicitly set sub text wins; otherwise a positive size is shown formatted, and a
		// zero or negative size falls back to the parent class.
		if (super.getSubText() != null) {
			return super.getSubText();
		}
		if (mSize > 0) {
			return readableFileSize(mSize);
		} else {
			return super.getSubText();
		}
	}

	public long getSelectedSize() {
		long result = 0;
		// Only BackupTreeViewItemHolder children are counted; other node types add nothing.
		for (TreeViewItemHolder child : getSelectedChildItems(true)) {
			if (child instanceof BackupTreeViewItemHolder) {
				BackupTreeViewItemHolder bChild = (BackupTreeViewItemHolder)child;
				result += bChild.getSize();
			}
		}

		return result;
	}
	public long getTotalSize() {
		long result = 0;
		for (TreeViewItemHolder child : getChildItems(true)) {
			if (child instanceof BackupTreeViewItemHolder) {
				BackupTreeViewItemHolder bChild = (BackupTreeViewItemHolder) child;
				result += bChild.getSize();
			}
		}

		return result;
	}

	public String getSelectedSizeText() {
		return readableFileSize(getSelectedSize());
	}
	public String getTotalSizeText() {
		return readableFileSize(getTotalSize());
	}

	private String readableFileSize(long size) {
		// Non-positive sizes short-circuit here, since log10 of zero or a negative number is not
		// finite.
		if (size <= 0) return "0 B";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB", "PB", "EB" };
		// The unit index is floor(log1024(size)). For 1536, log10(1536)/log10(1024) is about 1.06,
		// giving index 1 and 1536/1024 = "1.5 KB"; for 1023 it gives "1,023 B".
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}


	public boolean requirePassword() {
		// True as soon as any child holder requires a password; otherwise the node's own flag
		// decides.
		for (TreeViewItemHolder child : getChildItems(true)) {
			if (child instanceof BackupTreeViewItemHolder) {
				BackupTreeViewItemHolder bChild = (BackupTreeViewItemHolder) child;
				if (bChild.getRequirePassword()) {
					return true;
				}
			}
		}
		return getRequirePassword();
	}
}
