package at.brirono.android.r2mail2.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Root of folder tree for adding and comparing folders
 */
public class FolderTreeRootFolder extends FolderTreeFolder {
	private String accountId;
	private String accountName;
	private String seperator;
	private Pattern folderSeperator;
	private FolderTreeFolder inbox;
	//limits which folder types are clickable in the folder select dialog
	//-1 or 3 = no limit
	private int folderTypeLimit;

	public FolderTreeRootFolder(String account, String accountName, String seperator) {
		this(account, accountName, seperator, -1);
	}
	public FolderTreeRootFolder(String account, String accountName, String seperator, int folderTypeLimit) {
		this.accountId = account;
		this.accountName = accountName;
		this.seperator = seperator;
		this.folderTypeLimit = folderTypeLimit;
		// The separator is used as a regex to split paths, so regex metacharacters are escaped. A
		// null separator falls back to ".". Any other separator is compiled unescaped.
		if (seperator == null) {
			this.folderSeperator = Pattern.compile("\\.");
		} else if (seperator.equals(".") ||
		    seperator.equals("/") ||
		    seperator.equals("|"))
			folderSeperator = Pattern.compile("\\"+seperator);
		else if (seperator.equals("\\"))
			folderSeperator = Pattern.compile("\\\\");
		else
			folderSeperator = Pattern.compile(seperator);
	}

	/*
	 * Important:
	 * Always add subfolder after parent folder
	 */
	public void addChild(FolderTreeFolder folder) {
		if (folder.isInbox()) {
			inbox = folder;
		}
		// A parent must be added before its child. If it is not, a virtual parent of type 0 is
		// created, and a later real add replaces it through equals. The virtual parent's existing
		// children are then lost, because the replacement carries its own list.
		String[] splittedPath = folderSeperator.split(folder.getPath());

		FolderTreeFolder parent = null;

		if(splittedPath.length == 1) { // foldername has no seperator
			int position = getChildren().indexOf(folder);

			// Replacing a folder leaves the counters unchanged, because the number of nodes stays
			// the same.
			if(position > -1) { // folder already exists, replace it
				getChildren().set(position, folder);
			} else {
				addChildDirect(folder);
			}
		} else {
			parent = getParentByPath(folder.getParentPath());
			if(parent != null) { // parent folder exists
				int position = parent.getChildren().indexOf(folder);

				if(position > -1) { // folder already exists, replace it
					parent.getChildren().set(position, folder);
				} else {
					parent.addChildDirect(folder);
				}
			} else { // create virtual parent, add child, add virtual parent
					parent = new FolderTreeFolder(this, folder.getParentPath(), 0, 0, 0, false, false, 0, folder.isExpanded());
					// This recursion also creates any missing ancestors further up the path.
					addChild(parent);
					parent.addChildDirect(folder);
			}
		}

	}
	public ArrayList<FolderTreeFolder> getFavorites(){
		ArrayList<FolderTreeFolder> favorites = new ArrayList<>();
		addFavoriteChildren(favorites);
		Collections.sort(favorites, nameInboxFirstComparator);
		return favorites;
	}
	public String[] getSplittedPath(String path){
		return folderSeperator.split(path);
	}
	/**
	 * Get seperator character for folder structure
	 * @return seperator character
	 */
	public String getSeperator() {
		if(seperator == null) {
			return ".";
		}
		return seperator;
	}

	public int getFolderTypeLimit(){
		return this.folderTypeLimit;
	}
	public FolderTreeFolder getInbox(){
		return this.inbox;
	}

	/**
	 * Get account name
	 * @return account name
	 */
	public String getAccountName() {
		return accountName;
	}

	/**
	 * Get account id
	 * @return account id
	 */
	@Override
	public String getAccountId() {
		if(accountId == null) {
			return "";
		}
		return accountId;
	}

	@Override
	public String getName() {
		return accountName;
	}

	@Override
	public String toString() {
		return accountName;
	}

	@Override
	public boolean isClickable() {
		return false;
	}
}
