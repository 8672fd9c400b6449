/*
 * Shows each account as a group in an expandable list. Each group's children are the account
 * actions edit, mail sync, advanced settings, delete and set as default, and a separate button
 * opens the app preferences. onCreateView looks up the views, onActivityCreated loads the accounts
 * and wires the click listeners, and onResume builds a fresh adapter over the loaded accounts. The
 * fragment and its inner adapter share one accounts array by reference. Child clicks index it by
 * group position, and the move arrows swap its entries in place after storing the new order
 * through Account.moveAccount. A confirmed delete replaces it with a fresh load from
 * Account.getAccounts.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.activity.AccountAdvSetup;
import at.brirono.android.r2mail2.activity.AccountMailsyncPrefs;
import at.brirono.android.r2mail2.activity.AccountSetup;
import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.activity.PreferencesActivity;

public class SettingsFragment extends BasicFragment {

	private ExpandableListView listView;
	private SettingsListAdapter listAdapter;
	private Button btnAppSettings;
	/**
	 * Accounts in display order, where the index equals the group position. The adapter receives
	 * this same array reference, so the fragment and the adapter always see the same order.
	 */
	private Account[] accounts;
	
	// Activity Life Cycle
	//----------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflation and view lookup happen here. Accounts and listeners are set up in
		// onActivityCreated.
		View v = inflater.inflate(R.layout.settings_fragment, container, false);

		listView = (ExpandableListView) v.findViewById(R.id.settings_list);
		btnAppSettings = (Button) v.findViewById(R.id.settings_button_appsettings);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loaded once per activity creation. onResume reuses this array without reloading it, so
		// of the paths shown, only the delete action refreshes it from storage.
		accounts = Account.getAccounts(getActivity(), false);
		
		btnAppSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent appSettings = new Intent(getActivity(), PreferencesActivity.class);
				startActivity(appSettings);
			}
		});
		
		// Child positions follow the order of the childs array in SettingsListAdapter: 0 edit, 1
		// mail sync, 2 advanced settings, 3 delete, 4 set as default. Reordering one without the
		// other sends clicks to the wrong action.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            	// The group position is used directly as an array index. This holds because the
            	// adapter was built over this same array.
            	Account currentAccount = accounts[groupPosition];
            	
            	switch (childPosition) {
				case 0: // Edit
					Intent intent = new Intent(getActivity(), AccountSetup.class);
					// The two setup activities receive the account id under different extra keys.
					// Each key has to match the one its receiving activity looks up.
					intent.putExtra("EXTRA_ACCOUNT_ID", currentAccount.getId());
					startActivity(intent);
					break;
				case 1: // Mailsync
					AccountMailsyncPrefs.open(getActivity(), currentAccount);
					break;
				case 2: // Adv. Settings
					Intent callAdvancedSetup = new Intent(getActivity(),
							AccountAdvSetup.class);
					callAdvancedSetup.putExtra("at.brirono.android.r2mail2.intent.extra_acc_id", currentAccount.getId());
					startActivity(callAdvancedSetup);
					break;
				case 3: // Delete
					// Confirmation handler passed to CustomDialog. When invoked, it removes the
					// account and its stored messages by id, then reloads the array and swaps in a
					// new adapter so the deleted group disappears.
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							currentAccount.delete();
							msgDb.deleteAccount(currentAccount.getId());
							
							// The array is replaced here, not edited. A new adapter is needed
							// because the old one still references the previous array.
							accounts = Account.getAccounts(getActivity(), false);
					    	listAdapter = new SettingsListAdapter(getActivity(), accounts);
					    	listView.setAdapter(listAdapter);
						}
					};
					
					// The account name fills the format argument of the confirmation text.
					new CustomDialog(getActivity(),
							getResources().getString(
									R.string.accountlist_delete_account,
									currentAccount.getAccountName()),
							dialogClickListener, null);
					break;
				case 4: // Set as default
					// A new adapter is built over the same array so getChildrenCount and
					// getGroupView re-check the default flag. The default account loses its last
					// child and gains a trailing asterisk in its title.
					currentAccount.setAsDefaultAccount();
					listAdapter = new SettingsListAdapter(getActivity(), accounts);
			    	listView.setAdapter(listAdapter);
					break;
				}
            	

                // Returning true marks the click as handled for every child position, including
                // positions no case matches.
                return true;
            }
        });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume, which redraws all groups from the current in-memory array.
		listAdapter = new SettingsListAdapter(getActivity(), accounts);
    	listView.setAdapter(listAdapter);
	}
	
	// private Functions
	//----------------------------------------------------------------------------------------------------
	private void moveAccount(Account account, boolean up) {
		// Stores the move by account id. The callers swap the in-memory array entries themselves
		// to match.
		Account.moveAccount(getActivity(), account.getId(), up);
	}
	
	// Listadapter
	//----------------------------------------------------------------------------------------------------
	private class SettingsListAdapter extends BaseExpandableListAdapter {
	 
	    private LayoutInflater inflater;
	    /**
	     * Action labels in the order the child-click switch expects. The last entry, set as
	     * default, is cut off by getChildrenCount for the default account.
	     */
	    private String[] childs; 
	    private Account[] accounts;
	 
	    public SettingsListAdapter(Context context, Account[] accounts) {
	        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        // Keeps the caller's array reference, so swaps made by the move buttons also reorder
	        // the fragment's accounts.
	        this.accounts = accounts;
	        
	        childs = new String[] { 
	        		context.getString(R.string.edit_action),
	        		context.getString(R.string.preferences_mailsync),
	        		context.getString(R.string.menu_adv_settings),
	        		context.getString(R.string.delete_action),
	        		context.getString(R.string.menu_set_as_default)};
	    }
	 
	    @Override
	    public Object getChild(int groupPosition, int childPosition) {
	    	if (childPosition > 2)
	    		return null;
	    	
	        return childs[childPosition];
	    }
	 
	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
	    }
	 
	    @Override
	    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
	    	// A new view is inflated for every row, and the recycled view argument is ignored.
	    	view = inflater.inflate(R.layout.listview_item, parent, false);
	    	
	    	((TextView) view.findViewById(R.id.list_item_title)).setText(childs[childPosition]);
	        
	        return view;
	    }
	 
	    @Override
	    public int getChildrenCount(int groupPosition) {
	    	// Example: with five labels, the default account shows four children (everything
	    	// except set as default), and any other account shows five.
	    	if (accounts[groupPosition].isDefaultAccount())
	    		return this.childs.length - 1;
	    	else
	    		return this.childs.length;
	    }
	 
	    @Override
	    public Object getGroup(int groupPosition) {
	        if (groupPosition > accounts.length)
	    		return null;
	        
	        return accounts[groupPosition];
	    }
	 
	    @Override
	    public int getGroupCount() {
	        return accounts.length;
	    }
	 
	    @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }
	 
	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
	    	view = inflater.inflate(R.layout.expandable_list_section_move, parent, false);
	 
	        TextView item = (TextView) view.findViewById(R.id.expandableListText);
	        
	        if (accounts[groupPosition].isDefaultAccount()) {
	        	// The default account is marked by an asterisk appended to its toString text.
	        	item.setText(accounts[groupPosition].toString() + "*"); 
	        } else { 
	        	item.setText(accounts[groupPosition].toString()); 
	        }
	        
	        ImageView view_move_up = (ImageView) view.findViewById(R.id.move_up);
	        ImageView view_move_down = (ImageView) view.findViewById(R.id.move_down);
	        
	        view_move_up.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row's group position is read back from the tag set further down in this
					// method.
					int pos = (Integer) v.getTag();
					
					// Example: pressing up on position 2 stores the move, swaps entries 1 and 2,
					// then notifies the list so the groups redraw in the new order.
					if (pos > 0) {
						moveAccount(accounts[pos], true);
						
						Account acc = accounts[pos];
						Account tmp = accounts[pos-1];
						accounts[pos-1] = acc;
						accounts[pos] = tmp;
						
						// reload listadapter
						listAdapter.notifyDataSetChanged();
					}
				}
			});
	        
	        view_move_down.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					
					if (pos < accounts.length) {
						// The move down is stored first, then entries pos and pos+1 are swapped to
						// mirror it.
						moveAccount(accounts[pos], false);
					
						Account acc = accounts[pos];
						Account tmp = accounts[pos+1];
						accounts[pos+1] = acc;
						accounts[pos] = tmp;
					
						// reload listadapter
						listAdapter.notifyDataSetChanged();
					}
				}
			});
	        
	        // set group position to imageview
	        view_move_up.setTag(groupPosition);
	        // Both arrow listeners depend on these tags, so every inflated group view gets them.
	        view_move_down.setTag(groupPosition);
	        
	        // Hide move up button when first account
	        if (groupPosition == 0)
	        	view_move_up.setVisibility(View.GONE);
	        
	        // Hide move down button when last account
	        if (groupPosition == accounts.length - 1)
	        	view_move_down.setVisibility(View.INVISIBLE);
	        
	        return view;
	    }
	 
	    @Override
	    public boolean hasStableIds() {
	        return true;
	    }
	 
	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        // Every child is selectable, so the child click listener receives each action row.
	        return true;
	    }
	}

	//----------------------------------------------------------------------------------------------------
	///////////
	/////////// Implementation of abstract function
	///////////
	@Override
	public void onUpdateMessageList(String folder, String reason) {
	}

	/**
	 * Left empty: the settings list does not react to message list or UI update callbacks.
	 */
	@Override
	public void onUpdateUI(int type) {
	}
}
