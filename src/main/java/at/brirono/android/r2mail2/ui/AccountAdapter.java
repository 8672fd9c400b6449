/*
 * Builds the rows of an expandable list from a list of root folders, one group per root. The child
 * rows of a group are rebuilt from its root on every call to getChildren, so child counts and
 * child lookups follow the current expand state, favourites and shown-all account without a cache.
 * The views are driven by the root list, the one account id whose whole tree is shown, and the set
 * of accounts drawn with a progress spinner; each setter calls notifyDataSetChanged so the list
 * redraws. Folder toggles in the full tree call toggleFolder, which flips the folder, informs the
 * registered listener and redraws.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;

import at.brirono.android.r2mail2.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The account tree of the home screen: each account is a group; its children are the inbox and
 * the favourite folders and a row that shows all folders, or, for the account whose folders are
 * all shown (and the local folders), the whole folder tree as far as it is expanded.
 */
public class AccountAdapter extends BaseExpandableListAdapter {

	/** told when a folder of the tree is expanded or collapsed */
	public interface OnFolderExpandChangeListner {
		void onExpand(FolderTreeFolder folder);

		void onCollapse(FolderTreeFolder folder);
	}

	private final Context context;
	private final CompoundButton.OnCheckedChangeListener groupToggleListener;
	private ArrayList<FolderTreeRootFolder> rootFolders;
	/**
	 * Id of the account whose full folder tree is shown; null means every account that is not
	 * local shows only its inbox, its favourites and the overflow row.
	 */
	private String viewAllFolderAccount = null;
	private OnFolderExpandChangeListner folderExpandChangeListener = null;
	/**
	 * A set, so adding the same account id twice and removing it once already hides its spinner.
	 */
	private final Set<String> accountsInProgress = new HashSet<>();

	public AccountAdapter(Context context, ArrayList<FolderTreeRootFolder> rootFolders,
			CompoundButton.OnCheckedChangeListener groupToggleListener) {
		this.context = context;
		this.rootFolders = rootFolders;
		this.groupToggleListener = groupToggleListener;
	}

	public void changeRootFolders(ArrayList<FolderTreeRootFolder> rootFolders) {
		// The caller's list is kept as given, not copied, so its later changes show after the next
		// notify.
		this.rootFolders = rootFolders;
		notifyDataSetChanged();
	}

	public void setOnFolderExpandChangeListner(OnFolderExpandChangeListner listener) {
		this.folderExpandChangeListener = listener;
	}

	public String getViewAllFolderAccount() {
		return viewAllFolderAccount;
	}

	public void setViewAllFolderAccount(String accountId) {
		this.viewAllFolderAccount = accountId;
		notifyDataSetChanged();
	}

	public void addAccountProgress(String accountId) {
		accountsInProgress.add(accountId);
		notifyDataSetChanged();
	}

	public void removeAccountProgress(String accountId) {
		accountsInProgress.remove(accountId);
		notifyDataSetChanged();
	}

	private boolean showsAllFolders(FolderTreeRootFolder root) {
		// With viewAllFolderAccount null, equals is false, so only accounts whose id starts with
		// "local" show their whole tree.
		return root.getAccountId().startsWith("local") || root.getAccountId().equals(viewAllFolderAccount);
	}

	/** the folder rows of an account; null stands for the row that shows all folders */
	private List<FolderTreeFolder> getChildren(int groupPosition) {
		FolderTreeRootFolder root = rootFolders.get(groupPosition);
		ArrayList<FolderTreeFolder> children = new ArrayList<>();
		if (showsAllFolders(root)) {
			// Full-tree rows come from toList(false) on each top-level folder, in the order of
			// root.getChildren(); their levels drive the indent in getChildView.
			for (FolderTreeFolder folder : root.getChildren())
				children.addAll(folder.toList(false));
		} else {
			children.addAll(root.getFavorites());
			// The inbox goes first unless it is already a favourite, so it is never listed twice;
			// e.g. favourites [Sent, Drafts] with an inbox and subfolders give [INBOX, Sent,
			// Drafts, null].
			if (root.getInbox() != null && !children.contains(root.getInbox()))
				children.add(0, root.getInbox());
			// The trailing null is the overflow row; getChildView recognises it by the null and
			// stores the account id in overflowAccountId.
			if (root.hasChildren())
				children.add(null);
		}
		return children;
	}

	@Override
	public int getGroupCount() {
		return rootFolders == null ? 0 : rootFolders.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getChildren(groupPosition).size();
	}

	@Override
	public FolderTreeFolder getGroup(int groupPosition) {
		return rootFolders.get(groupPosition);
	}

	@Override
	public FolderTreeFolder getChild(int groupPosition, int childPosition) {
		return getChildren(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which matches hasStableIds returning false: a row's id changes
		// when rows above it appear or vanish.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		AccountListItemThreadGroup item = convertView instanceof AccountListItemThreadGroup
				? (AccountListItemThreadGroup) convertView : new AccountListItemThreadGroup(context);
		FolderTreeRootFolder root = rootFolders.get(groupPosition);
		item.groupid = groupPosition;
		item.bind(root, root.getAccountName(), 0, accountsInProgress.contains(root.getAccountId()));
		// The listener is detached while the toggle is set to the list's expand state, so that
		// syncing a new or recycled view does not fire groupToggleListener as if the user had
		// tapped it.
		item.expandBtn.setOnCheckedChangeListener(null);
		item.expandBtn.setChecked(isExpanded);
		item.expandBtn.setOnCheckedChangeListener(groupToggleListener);
		return item;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Group rows are AccountListItems too, so a recycled group view is not reused as a folder
		// row and a new row is made instead.
		AccountListItem item = convertView instanceof AccountListItem && !(convertView instanceof AccountListItemThreadGroup)
				? (AccountListItem) convertView : new AccountListItem(context);
		final FolderTreeFolder folder = getChild(groupPosition, childPosition);
		FolderTreeRootFolder root = rootFolders.get(groupPosition);
		// A recycled view may carry a group id or overflow data from another row, so all three are
		// reset here.
		item.groupid = -1;
		item.isOverflow = folder == null;
		item.overflowAccountId = folder == null ? root.getAccountId() : null;
		if (folder == null) {
			item.setFolderToggle(false, null);
			item.bind(null, "…", 0, false);
			return item;
		}
		String name = folder.getName();
		// Folders of local accounts, and any folder named INBOX in any case, take their display
		// name from Util.getLocalFolderName.
		if (root.getAccountId().startsWith("local") || "INBOX".equalsIgnoreCase(name))
			name = Util.getLocalFolderName(context, name);
		// The indent is 16 dp per level below 1, and only in the full tree; e.g. a level-3 folder
		// at density 2 gets 16 × 2 × 2 = 64 px, while inbox and favourite rows get 0.
		int indent = showsAllFolders(root) ? (int) (16 * context.getResources().getDisplayMetrics().density * (folder.getLevel() - 1)) : 0;
		// Only folders with children in the full tree get a toggle; the null listener otherwise
		// hides a toggle left on a recycled view.
		item.setFolderToggle(folder.isExpanded(), showsAllFolders(root) && folder.hasChildren()
				? new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleFolder(folder);
					}
				} : null);
		item.bind(folder, name, indent, false);
		return item;
	}

	/** expands or collapses a folder of the tree and tells the listener */
	private void toggleFolder(FolderTreeFolder folder) {
		// The folder changes state before the listener hears of it, and the redraw comes last so
		// the rebuilt child list already holds the new state.
		if (folder.isExpanded()) {
			folder.collapse();
			if (folderExpandChangeListener != null)
				folderExpandChangeListener.onCollapse(folder);
		} else {
			folder.expand();
			if (folderExpandChangeListener != null)
				folderExpandChangeListener.onExpand(folder);
		}
		notifyDataSetChanged();
	}
}
