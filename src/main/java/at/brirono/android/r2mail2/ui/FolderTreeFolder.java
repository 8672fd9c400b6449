package at.brirono.android.r2mail2.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A folder for a folder tree
 *
 */
public class FolderTreeFolder {

	/**
	 * The tree keeps two counters: treecount counts visible rows and totaltreecount counts all
	 * nodes. Every change is also forwarded to the root, so the root holds the totals for the
	 * whole account.
	 */
	private ArrayList<FolderTreeFolder> children = new ArrayList<>();
	private boolean isexpanded = false;
	private boolean alwaysExpanded = false;
	private int totaltreecount = 1;
	private int treecount = 1;
	private String path;
	private String parentPath;
	private String name;
	private int level;
	private FolderTreeRootFolder root;
	private int totalMsgCount;
	private int unreadCount;
	private int recentCount;
	private boolean isInbox;
	private boolean isFavorite;
	private int folderType = 0;

	protected Comparator<FolderTreeFolder> pathComparator = new Comparator<FolderTreeFolder>() {
		public int compare(FolderTreeFolder s1, FolderTreeFolder s2) {
			return s1.getPath().compareTo(s2.getPath());
		}
	};

	protected Comparator<FolderTreeFolder> nameComparator = new Comparator<FolderTreeFolder>() {
		public int compare(FolderTreeFolder s1, FolderTreeFolder s2) {
			return s1.getName().compareTo(s2.getName());
		}
	};

	/**
	 * The inbox always sorts first. If both sides are inbox, the result is -1 either way, which
	 * the sort contract does not allow.
	 */
	protected Comparator<FolderTreeFolder> nameInboxFirstComparator = new Comparator<FolderTreeFolder>() {
		public int compare(FolderTreeFolder s1, FolderTreeFolder s2) {
			if (s1.isInbox())
				return -1;
			if (s2.isInbox())
				return 1;
			return s1.getName().compareTo(s2.getName());
		}
	};



	/**
	 * Creates an empty {@link FolderTreeFolder}. This is useful for subclassing.
	 */
	protected FolderTreeFolder() {
		this.path = "";
		this.level = 1;
		this.root = null;
	}

	/**
	 * Creates a {@link FolderTreeFolder} with specific information
	 * @param rootFolder reference to root of the folder tree
	 * @param path path of the folder
	 * @param virtualPrefix prefix for virtual (not really existing) folders
	 * @param totalMsgCount total count of messages
	 * @param unreadCount unread message count
	 * @param recentCount recent messages count
	 * @param isInbox true if this is the inbox folder
	 * @param isFavorite true if this is a favorite folder
	 * @param folderType descriptive type of folder (i.e. draft, trash, sent, ...)
	 * @param expanded true if sub-folders are shown
	 */
	public FolderTreeFolder(FolderTreeRootFolder rootFolder, String path, String virtualPrefix, int totalMsgCount, int unreadCount, int recentCount, boolean isInbox, boolean isFavorite, int folderType, boolean expanded) {
		this.path = path;
		this.root = rootFolder;
		this.totalMsgCount = totalMsgCount;
		this.unreadCount = unreadCount;
		this.recentCount = recentCount;
		this.isInbox = isInbox;
		this.isFavorite = isFavorite;
		this.folderType = folderType;
		isexpanded = expanded;

		// The level is the number of path segments plus one, because the root sits at level 1. For
		// example, "a/b" gives level 3, name "b" and parent path "a". For a top-level path the
		// parent path is empty.
		String[] splittedPath = rootFolder.getSplittedPath(path);

		if(splittedPath.length > 0) {
			level = splittedPath.length + 1;
			name = splittedPath[splittedPath.length - 1];

			if(splittedPath.length > 1) {
				int end = path.lastIndexOf(rootFolder.getSeperator());
				parentPath = path.substring(0, end);
			} else {
				parentPath = "";
			}
		}
		// The prefix is applied after the name and level are derived, so it only changes the
		// stored path used for lookups and equality.
		if(virtualPrefix != null) {
			this.path = virtualPrefix + rootFolder.getSeperator() + path;
		}
	}

	/**
	 * Creates a {@link FolderTreeFolder} with specific information
	 * @param rootFolder reference to root of the folder tree
	 * @param path path of the folder
	 * @param totalMsgCount total count of messages
	 * @param unreadCount unread message count
	 * @param recentCount recent messages count
	 * @param isInbox true if this is the inbox folder
	 * @param isFavorite true if this is a favorite folder
	 * @param folderType descriptive type of folder (i.e. draft, trash, sent, ...)
	 * @param expanded true if sub-folders are shown
	 */
	public FolderTreeFolder(FolderTreeRootFolder rootFolder, String path, int totalMsgCount, int unreadCount, int recentCount, boolean isInbox, boolean isFavorite, int folderType, boolean expanded) {
		this(rootFolder, path, null, totalMsgCount, unreadCount, recentCount, isInbox, isFavorite, folderType, expanded);
	}

	/**
	 * Get children of folder
	 * @return <code>ArrayList<FolderTreeFolder></code> with all children
	 */
	public ArrayList<FolderTreeFolder> getChildren() {
		return children;
	}

	/**
	 * Get folder by path, searching this folder and its sub-folders
	 * @param path path of the folder to look for
	 * @return <code>FolderTreeFolder</code> with the given path, or null if not found
	 */
	public FolderTreeFolder getParentByPath(String path) {
		// Returns the first node in depth-first order whose path matches exactly, or null. Despite
		// the name, it can match any folder, not only a parent.
		if(this.path.equals(path)) {
			return this;
		} else {
			if(!children.isEmpty()) {
				FolderTreeFolder item = null;
				for (FolderTreeFolder child : children) {
					item = child.getParentByPath(path);

					if(item != null) {
						break;
					}
				}

				return item;
			}
		}
		return null;
	}

	public boolean isClickable(){
		// Type 0 is never clickable except for the inbox. A root limit of -1 or 3 allows every
		// typed folder. Otherwise only type 3 or the limiting type itself is allowed.
		if(isInbox)//inbox is always clickable
			return true;
		if(folderType == 0)
			return false;
		if(root.getFolderTypeLimit() == -1 || root.getFolderTypeLimit() == 3){
			return true;
		}
		if(folderType == 3)//all is clickable
			return true;
		return folderType == root.getFolderTypeLimit();

	}

	public int getLevel() {
		return level;
	}

	public String getPath() {
		return path;
	}

	public String getParentPath() {
		return parentPath;
	}

	public String getName() {
		return name;
	}

	public int getFolderType(){
		return folderType;
	}

	public String getAccountId() {
		if(root != null) {
			return root.getAccountId();
		}

		return "";
	}

	public int getTotalMsgCount() {
		return totalMsgCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public int getRecentCount() {
		return recentCount;
	}

	public boolean isInbox() {
		return isInbox;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	protected void changeTreeCount(int change) {
		treecount += change;

		if(root != null) {
			root.changeTreeCount(change);
		}
	}

	protected void changeTotalTreeCount(int change) {
		totaltreecount += change;

		if(root != null) {
			root.changeTotalTreeCount(change);
		}
	}

	/**
	 * The visible count only grows if this folder is expanded, because otherwise the new child is
	 * hidden.
	 */
	protected void addChildDirect(FolderTreeFolder child) {
		if(isexpanded ) {
			changeTreeCount(1);
		}

		changeTotalTreeCount(1);

		children.add(child);
	}

	public void removeChild(int index) {
		if(children.size() > index) {
			if(isexpanded ) {
				changeTreeCount(-1);
			}

			changeTotalTreeCount(-1);

			children.remove(index);
		}
	}

	public void removeChild(FolderTreeFolder folder) {
		// The counters are decremented even if the folder is not a child. Unlike the index
		// overload, this method does not check.
		if(isexpanded ) {
			changeTreeCount(-1);
		}

		changeTotalTreeCount(-1);

		children.remove(folder);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public boolean isExpanded() {
		return isexpanded;
	}

	public void expand() {
		if(!isexpanded ) {
			isexpanded = true;
			// Only the direct children become visible rows. Grandchildren count only once their
			// own parents are expanded.
			changeTreeCount(children.size());
		}
	}

	public void collapse() {
		// Children are collapsed first, so that their hidden rows are subtracted before this
		// folder's own direct children.
		if(isexpanded && !alwaysExpanded) {
			isexpanded = false;

			// recursively collapse all children
			for (FolderTreeFolder child : children) {
				child.collapse();
			}

			changeTreeCount(-children.size());
		}
	}

	/**
	 * Builds a pre-order list of this folder and its visible descendants. With expand true, it
	 * also sets every visited folder to expanded, but it does not update treecount.
	 */
	public ArrayList<FolderTreeFolder> toList(boolean expand) {
		ArrayList<FolderTreeFolder> list = new ArrayList<>();
		list.add(this);
		if(expand)
			isexpanded = true;
		if(isexpanded) {
			for (FolderTreeFolder folder : children) {
				list.addAll(folder.toList(expand));
			}
		}

		return list;
	}

	public int getTreeCount() {
		return treecount;
	}

	public int getTotalTreeCount() {
		return totaltreecount;
	}

	public FolderTreeRootFolder getRootFolder() {
		if (root != null) {
			return root;
		}
		// Only a root has no root reference. Calling this on any other folder with a null root
		// throws ClassCastException.
		return (FolderTreeRootFolder)this;
	}

	/**
	 * Set the reference to the root of this folder tree
	 * @param root root folder reference
	 */
	public void setRootFolder(FolderTreeRootFolder root) {
		this.root = root;
	}

	public void setAlwaysExpanded(boolean value) {
		alwaysExpanded = value;
	}

	@Override
	public boolean equals(Object object) {
		boolean equal = false;

		if(object instanceof FolderTreeFolder) {
			FolderTreeFolder o = (FolderTreeFolder) object;
			// Folders are equal when both the path and the account match. addChild relies on this
			// to replace a folder with the same path.
			if(o.path.equals(path) && o.getAccountId().equals(getAccountId())) {
				equal = true;
			}
		}

		return equal;
	}

	@Override
	public String toString() {
		return path;
	}

	public void sortChildrenByName() {
		// The sort uses the path comparator, not the name comparator. Siblings share a parent
		// path, so the order is the same except where prefixes differ.
		sortChildrenByName(this);
		for ( FolderTreeFolder folder : children) {
			folder.sortChildrenByName();
		}
	}

	private void sortChildrenByName(FolderTreeFolder folderToSort) {
		Collections.sort(folderToSort.getChildren(), pathComparator);
	}

	/**
	 * Collects the favorites of the whole subtree in depth-first order. The folder itself is not
	 * included.
	 */
	protected void addFavoriteChildren(ArrayList<FolderTreeFolder> childList) {
		for (FolderTreeFolder child : children) {
			if(child.isFavorite) {
				childList.add(child);
			}
			child.addFavoriteChildren(childList);
		}
	}
}
