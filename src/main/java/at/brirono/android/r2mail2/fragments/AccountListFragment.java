/*
 * Shows accounts as expandable groups of folders, built from the message database's account
 * statistics, and turns taps into calls on a registered OnAccountClickListener. An overflow child
 * row switches the adapter to list every folder of one account. A long press opens a popup menu
 * shaped to the row, and AccountPopupListener carries out the chosen action. The adapter is made
 * in onActivityCreated and refilled in onResume and on some UI updates, and folder expand state is
 * written back to the database.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.AccountAdvSetup;
import at.brirono.android.r2mail2.activity.AccountMailsyncPrefs;
import at.brirono.android.r2mail2.activity.AccountSetup;
import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.ui.AccountAdapter;
import at.brirono.android.r2mail2.ui.AccountListItem;
import at.brirono.android.r2mail2.ui.AccountListItemThreadGroup;
import at.brirono.android.r2mail2.ui.FolderTreeFolder;

public class AccountListFragment extends BasicFragment implements Constants {
	
	public interface OnAccountClickListener {
        /**
         * In this class listQueury is always null, and the folder path is null when an account
         * group has no inbox.
         */
        public void onAccountClick (String account, String folderName, String listQueury);
    }
	
	private ExpandableListView mListView;
	/**
	 * Created once in init; refreshAdapter does nothing while it is still null.
	 */
	private AccountAdapter mListAdapter;
	/**
	 * May be null; the click handlers check it before calling and log or fall back otherwise.
	 */
	private OnAccountClickListener onAccountClickListener;
	
	public static AccountListFragment newInstance() {
		return new AccountListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.account_list_fragment, container, false);
		// Kept for init, which runs later in onActivityCreated once the activity exists.
		mListView = (ExpandableListView)v.findViewById(R.id.account_fragment_list);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}
	
	private void init() {
		// Uses the same statistics query as refreshAdapter, so a refresh yields the same kind of
		// rows; groupToggleListener lets each row's toggle open or close its group.
		mListAdapter = new AccountAdapter(getActivity(), msgDb.getAccountsStats(null, true, R2Mail2.SMART_INBOX, -1, true), groupToggleListener);
		mListAdapter.setOnFolderExpandChangeListner(folderExpandChangeListener);
		mListView.setAdapter(mListAdapter);
	    mListView.setItemsCanFocus(false);
	    mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    // The built-in indicator is hidden because group rows carry their own expand toggle.
	    mListView.setGroupIndicator(null);
		mListView.setOnItemLongClickListener(new AccountListItemLongClickListener());
		mListView.setOnGroupClickListener(new AccountListGroupClickListener());
		mListView.setOnChildClickListener(new AccountListChildClickListener());
		mListView.setOnGroupCollapseListener(new AccountListOnGroupCollapseListener());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	    refreshAdapter();
	}
	
	public void setOnAccountClickListner(OnAccountClickListener listener) {
		this.onAccountClickListener = listener;
	}
	
	public void refreshAdapter() {
		if (mListAdapter != null) {
			// Swaps new root folders into the existing adapter rather than building a new one, so
			// the listeners set in init stay attached.
			mListAdapter.changeRootFolders(msgDb.getAccountsStats(null, true, R2Mail2.SMART_INBOX, -1, true));
			if (handler != null) {
				handler.setAccountAdapter(mListAdapter);
			}
		}
	}
	
	@Override
	public void onUpdateUI(int what) {
		// Only update codes 0 and 3 reload the list; every other code is ignored.
		if(what == 0 || what == 3) {
			refreshAdapter();
		}
	}
	
	@Override
	public void onUpdateMessageList(String account, String query) {
	}

	/**
	 * When an account group closes, view-all mode is cleared if it belonged to that account, so
	 * the group reopens without it.
	 */
	private class AccountListOnGroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {
		
	    @Override
		public void onGroupCollapse(int groupPosition) {
	        if (mListView != null) {
	            AccountAdapter adapter = (AccountAdapter) mListView.getExpandableListAdapter();
				FolderTreeFolder folder = adapter.getGroup(groupPosition);
				String account = folder.getAccountId();
				if (account.equals(adapter.getViewAllFolderAccount())) {
					adapter.setViewAllFolderAccount(null);
				}
	        }
	    }
	}
	
	private class AccountListChildClickListener implements ExpandableListView.OnChildClickListener {
		@Override
		public boolean onChildClick(ExpandableListView lv, View v, int groupPosition, int childPosition, long resid) {
			
			// we know that all children are instances of AccountListItem
			AccountListItem item = (AccountListItem)v;
			
			if (mListView != null) {
				// An overflow row widens the list to all folders of its account instead of opening
				// a folder.
				if (item.isOverflow == true) {
					AccountAdapter adapter = (AccountAdapter) mListView.getExpandableListAdapter();
					adapter.setViewAllFolderAccount(item.overflowAccountId);
				} else {
					// Opens the folder only if the row is clickable and a listener is set;
					// otherwise the state is logged.
					if (item.isClickable() && onAccountClickListener != null) {
						onAccountClickListener.onAccountClick(item.getFolderTreeFolder().getAccountId(), 
								item.getFolderTreeFolder().getPath(), null);
					} else {
						log.e("Error clicking account list item! item is clickable? " + item.isClickable() + " / onAccountClicklistener is null? " + (onAccountClickListener == null ? true : false));
					}
					mListAdapter.notifyDataSetChanged();
				}
				// True marks the click as handled; false is returned only when the list view is
				// gone.
				return true;
			}
			return false;
		}
	}
	
	private class AccountListGroupClickListener implements ExpandableListView.OnGroupClickListener {
		@Override
		public boolean onGroupClick(ExpandableListView lv, View v, int groupPosition, long resid) {
			AccountListItemThreadGroup group = (AccountListItemThreadGroup)v;
			
			// An expanded group only has its toggle unchecked; groupToggleListener then collapses
			// it, and returning true keeps the list from acting as well.
			if(lv.isGroupExpanded(groupPosition)) {
				if (group.expandBtn != null) {
					group.expandBtn.setChecked(false);
				}
		    } else {
		    	// The local group never opens a folder: checking its toggle expands it through
		    	// groupToggleListener, and the click is consumed.
		    	if (group.getFolderTreeFolder().getAccountId() != null && group.getFolderTreeFolder().getAccountId().equals("local")) {
		    		if (group.expandBtn != null) {
		    			group.expandBtn.setChecked(true);
		    		}
		    		return true;
		    	}
		    	if (onAccountClickListener != null) {
		    		if (group.getFolderTreeFolder().getInbox() != null) {
		    			onAccountClickListener.onAccountClick(group.getFolderTreeFolder().getAccountId(), 
		    					group.getFolderTreeFolder().getInbox().getPath(), null);
		    		} else
						onAccountClickListener.onAccountClick(group.getFolderTreeFolder().getAccountId(), null, null);
		    	} else {
					// With no listener, false lets the list apply its default expand on click.
					return false;
				}
		    }
			return true;
		}
	}
	
	private final CompoundButton.OnCheckedChangeListener groupToggleListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The row is the toggle's parent view; groupid -1 marks a row with no group position,
			// and such rows are skipped. For example, checking the toggle on the row with groupid
			// 2 calls expandGroup(2).
			AccountListItem albi = (AccountListItem)buttonView.getParent();
			if (albi != null && mListAdapter != null) {
				if (albi.groupid != -1) {
					if (isChecked)
						mListView.expandGroup(albi.groupid);
					else
						mListView.collapseGroup(albi.groupid);
				}
			}
		}
	};
	
	private AccountAdapter.OnFolderExpandChangeListner folderExpandChangeListener = new AccountAdapter.OnFolderExpandChangeListner() {
		public void onExpand(FolderTreeFolder folder) {
			// Stores the expand state per account id and folder path, so the next load from the
			// database can use it.
			msgDb.setFolderExpand(folder.getAccountId(), folder.getPath(), true);
		}

		public void onCollapse(FolderTreeFolder folder) {
			msgDb.setFolderExpand(folder.getAccountId(), folder.getPath(), false);			
		}
	};

	private class AccountListItemLongClickListener implements AdapterView.OnItemLongClickListener {
	    
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			AccountListItem item = (AccountListItem)view;
			PopupMenu menu = new PopupMenu(getActivity(), view);
			
			// Rows without a folder return false so default handling runs; the smart inbox and
			// local rows return true, which consumes the press without showing a menu.
			if (item.getFolderTreeFolder() == null) {
				return false;
			} else if (item.isGroup) {
				// Prohibit context menu for unified mail account
				if (item.getFolderTreeFolder().getAccountId().equals("smartInbox_ID")) {
					return true;
				} // Prohibit context menu for local stuff (spam, archive per acc...?)
				else if (item.getFolderTreeFolder().getAccountId().equals("local")) {
					return true;
				} else {
					menu.inflate(R.menu.context_account_list_group);
					
					// The set-as-default entry is dropped when this account is already the
					// default.
					if (Account.isDefaultAccount(getActivity(), item.getFolderTreeFolder().getAccountId()) == true) {
						menu.getMenu().removeItem(R.id.account_list_context_set_as_default);
					}
					menu.setOnMenuItemClickListener(new AccountPopupListener(item.getFolderTreeFolder()));
					menu.show();
				}
			} else {
				if (item.getFolderTreeFolder().getAccountId().equals("local")) {
					return true;
				}
				
				menu.inflate(R.menu.context_account_list_child);
				// Inbox rows show neither favourite entry; other folders show only the entry that
				// flips their current favourite state.
				if (item.getFolderTreeFolder().isInbox()) {
					menu.getMenu().removeItem(R.id.account_list_context_folder_add_to_favorites);
					menu.getMenu().removeItem(R.id.account_list_context_folder_remove_from_favorites);
				} else if (item.getFolderTreeFolder().isFavorite() == true) {
					menu.getMenu().removeItem(R.id.account_list_context_folder_add_to_favorites);
				} else {
					menu.getMenu().removeItem(R.id.account_list_context_folder_remove_from_favorites);
				}
				menu.setOnMenuItemClickListener(new AccountPopupListener(item.getFolderTreeFolder()));
				menu.show();
			}
			
			return true;
		}
	    
	}
	
	private class AccountPopupListener implements PopupMenu.OnMenuItemClickListener {

		private FolderTreeFolder folderTreeFolder = null;

		public AccountPopupListener(FolderTreeFolder folderTreeFolder) {
			this.folderTreeFolder = folderTreeFolder;
		}
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			
			if (item != null && folderTreeFolder != null) {
				// The actions below use the account without a null check, so its id must be
				// present in the accounts map.
				final Account account = R2Mail2.accounts.get(folderTreeFolder.getAccountId());
				
				switch (item.getItemId()) {
					
					case R.id.account_list_context_edit:
						Intent intent = new Intent(getActivity(), AccountSetup.class);
						intent.putExtra("EXTRA_ACCOUNT_ID", account.getId());
						startActivity(intent);
						break;
					case R.id.account_list_context_delete:
						DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletes the account and its database rows, then rebuilds the
								// adapter through init so the row disappears.
								account.delete();
								msgDb.deleteAccount(account.getId());
								
								init();
							}
						};
						// Deletion only runs from positiveClickListener, after the user confirms
						// in the dialog.
						new CustomDialog(getActivity(), getResources().getString(R.string.accountlist_delete_account, account.getAccountName()), positiveClickListener, null);
						break;
					case R.id.account_list_context_checknew:
						// Checks the account's incoming folder, while the folder entry below
						// checks the pressed folder's path.
						MailService.actionCheckMailbox(getActivity(), account.getId(), 
								account.getInFolder(), true, true);
						break;
					case R.id.account_list_context_folder_checknew:
						MailService.actionCheckMailbox(getActivity(), account.getId(), 
								folderTreeFolder.getPath(), true, true);
						break;
					case R.id.account_list_context_set_as_default:
						account.setAsDefaultAccount();
						break;
					case R.id.account_list_context_folder_add_to_favorites:
						account.addFavFolder(folderTreeFolder.getPath());
						// Favourite state changes which rows appear, so the list is reloaded at
						// once.
						refreshAdapter();
						break;
					case R.id.account_list_context_folder_remove_from_favorites:
						account.removeFavFolder(folderTreeFolder.getPath());
						refreshAdapter();
						break;
					case R.id.account_list_context_sync_settings:
						AccountMailsyncPrefs.open(getActivity(), account);
						break;
					case R.id.account_list_context_adv_settings:
						intent = new Intent(getActivity(), AccountAdvSetup.class);
						intent.putExtra("at.brirono.android.r2mail2.intent.extra_acc_id", account.getId());
						startActivity(intent);
						break;
				}
			}
			
			// Returns true even for null input or unmatched ids, so every menu click counts as
			// handled.
			return true;
		}
		
	}
}
