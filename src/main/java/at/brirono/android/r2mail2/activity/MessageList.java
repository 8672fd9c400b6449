/*
 * Main mail list screen: onCreate reads account, folder and message selection from the launching
 * intent and builds a MessageListFragment, plus a MessageViewFragment beside it when the layout
 * has a messageview_fragment container (dualView). Clicking a list item either swaps the view pane
 * or starts MessageView. Search intents, notification intents and folder choices change
 * searchString, folder or account, then call refreshFragments and refreshActionBar to rebuild the
 * list, the action buttons and the overflow menu. Local broadcasts are received only between
 * onResume and onPause, and results from started activities are handled by request code in
 * onActivityResult.
 */
package at.brirono.android.r2mail2.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.fragments.MessageListFragment;
import at.brirono.android.r2mail2.fragments.MessageSourceDialogFragment;
import at.brirono.android.r2mail2.fragments.MessageViewFragment;
import at.brirono.android.r2mail2.service.NotificationHelper;
import at.brirono.android.r2mail2.ui.MessageListItem;
import at.brirono.android.r2mail2.ui.R2Mail2ActionBar;

import java.util.ArrayList;

import javax.mail.MessagingException;

public class MessageList extends BasicFragmentActivity implements Constants,
		MessageListFragment.OnMessageClickListener, View.OnClickListener,
		View.OnLongClickListener, R2Mail2ActionBar.OnMoreClickListener,
		MessageViewFragment.OnMessageDeleteListener,
		MessageViewFragment.OnNextPreviousClickListener {

	/**
	 * Intent extra keys read in onCreate; EXTRA_ACCOUNT_ID and EXTRA_FOLDER are also read in
	 * onNewIntent, and EXTRA_DATABASEID is put on the MessageView intent.
	 */
	public static final String EXTRA_DATABASEID = "extra_msg_dbid";

	public static final String EXTRA_FOLDER = "extra_folder";

	public static final String EXTRA_LOCAL_UID = "extra_local_uid";

	public static final String EXTRA_ACCOUNT_ID = "extra_account_id";

	public static final String EXTRA_SELECTED_DBID = "extra_selected_position";

	public static final String EXTRA_CONVERSATION_ID = "extra_conversation_id";
	
	public static final String EXTRA_LIST_POS = "extra_list_position";

	private FileLogger log = FileLogger.getInstance();

	/**
	 * Tags given to action bar buttons in refreshActionBar and matched against
	 * actionbar.getViewTag in onClick and onLongClick.
	 */
	private final int BUTTON_TAG_SEARCH = 1;

	private final int BUTTON_TAG_NEWMAIL = 2;

	private final int BUTTON_TAG_SEARCH_REMOVE = 3;

	/**
	 * Current search query; null means no search, and refreshActionBar then shows the search
	 * button instead of the clear button.
	 */
	private String searchString = null;

	private String accountId;

	private String folder;

	private Account account;

	private MessageListFragment messageListFragment;

	private MessageViewFragment messageViewFragment;

	/**
	 * Overflow labels rebuilt by refreshActionBar; onMoreClick picks the action by the label at
	 * the clicked position, not by the position itself.
	 */
	private ArrayList<String> moreItems = new ArrayList<String>();

	/**
	 * True when the layout holds the messageview_fragment container, so the list and a message are
	 * shown side by side.
	 */
	private boolean dualView = false;
	
	/**
	 * Set for request 1000 in onActivityResult; onPostResume then reloads the fragments once the
	 * activity is resumed and clears the flag.
	 */
	private boolean openfolder = false;

	public static final String ACTION_OPEN_NOTIFICATION = "at.brirono.r2mail2.intent.ACTION_OPEN_NOTIFICATION";

	@Override
	public void onCreate(Bundle savedInstanceState) {		

		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list_fragment);

		Intent intent = getIntent();

		accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
		folder = intent.getStringExtra(EXTRA_FOLDER);
		// -1 and null mean no message was requested; selectedDBID and conversationID also default
		// to -1, and the list position defaults to 0.
		int dbid = intent.getIntExtra(EXTRA_DATABASEID, -1);
		String localuid = intent.getStringExtra(EXTRA_LOCAL_UID);
		int selectedDBID = intent.getIntExtra(EXTRA_SELECTED_DBID, -1);
		int conversationID = intent.getIntExtra(EXTRA_CONVERSATION_ID, -1);
		int listposition = intent.getIntExtra(EXTRA_LIST_POS, 0);

		// A missing or empty folder falls back to INBOX.
		if (folder == null || folder.equals(""))
			folder = "INBOX";

		// Without an account extra the first stored account is used, e.g. ids [a, b] open a.
		if (accountId == null) {
			ArrayList<String> accounts = Account.getAllIds(this);
			if (accounts.size() > 0)
				accountId = accounts.get(0);
		}
		if (accountId == null) {
			// no set up accounts
			finish();
			// The return keeps the code below from building an Account from a null id.
			return;
		}

		account = new Account(this, accountId);

		// Fragments are built only on a fresh start; after a recreate the FragmentManager restores
		// them, and they are looked up by container id instead.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			messageListFragment = MessageListFragment.newInstance(accountId,
					folder, searchString, selectedDBID, listposition, conversationID, false, null);
			messageListFragment.setOnMessageClickListner(this);
			FragmentTransaction tr = fragmentManager.beginTransaction();
			tr.add(R.id.messagelist_fragment, messageListFragment);
			// The view pane exists only in the two-pane layout; a dbid wins over a local uid, and
			// with neither only the list is added while dualView is still set.
			if (findViewById(R.id.messageview_fragment) != null) {
				if (dbid != -1) {
					messageViewFragment = MessageViewFragment.newInstance(dbid);
				} else if (localuid != null) {
					messageViewFragment = MessageViewFragment.newInstance(
							localuid, folder, accountId);
				}
				if (messageViewFragment != null) {
					messageViewFragment.setOnMessageDeleteListener(this);
					messageViewFragment.setOnNextPreviousClickListener(this);
					tr.add(R.id.messageview_fragment, messageViewFragment);
				}
				dualView = true;
			}

			tr.commit();
		} else {
			FragmentManager fragmentManager = getSupportFragmentManager();
			messageListFragment = (MessageListFragment)fragmentManager.findFragmentById(R.id.messagelist_fragment);
			messageListFragment.setOnMessageClickListner(this);
			if (findViewById(R.id.messageview_fragment) != null) {
				// Null when no message was open in the view pane before the recreate.
				messageViewFragment = (MessageViewFragment)fragmentManager.findFragmentById(R.id.messageview_fragment);
				dualView = true;
			}
		}

		setActionBar();
		refreshActionBar();
		
		// run the upgrade check when the smart inbox is opened
	    if (accountId.equals("smartInbox_ID")) {	
	    	try {
		    	UpdateActivity.upgrade(this);
	    	}
	    	catch(PackageManager.NameNotFoundException e) {
				log.e("Error getting current version - package name not found: " + e.getMessage(), e.getStackTrace());
				new CustomDialog(this, "Error loading preferences - please retry. If this error persists please reinstall R2Mail2.");
			}
	    }
	}
	
	

	@Override
	protected void onNewIntent(Intent intent) {
		// Delivered to the running activity: a search keeps the current folder and filters its
		// list, while ACTION_OPEN_NOTIFICATION switches account and folder with the same fallbacks
		// as onCreate.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			log.d("got search quere with string: " + query);
			searchString = query;
			// A null query leaves the list and action bar unchanged.
			if (searchString != null) {
				refreshFragments(true);
				refreshActionBar();
			}
		} else if (ACTION_OPEN_NOTIFICATION.equals(intent.getAction())) {
			accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
			folder = intent.getStringExtra(EXTRA_FOLDER);
			if (folder == null || folder.equals(""))
				folder = "INBOX";
			if (accountId == null) {
				ArrayList<String> accounts = Account.getAllIds(this);
				if (accounts.size() > 0)
					accountId = accounts.get(0);
			}
			if (accountId == null) {
				// no set up accounts
				finish();
			}
			account = new Account(this, accountId);
			// false makes refreshFragments redisplay the folder rather than run a search.
			refreshFragments(false);
			refreshActionBar();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		NotificationHelper.cancelNewMailNotification(this, null, true);
		IntentFilter filter = new IntentFilter();
		filter.addAction("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_HIDE_PROGRESS");
		filter.addAction("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_SHOW_PROGRESS");
		filter.addAction("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_SHOW_ERROR");
		filter.addAction("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_UPDATE_UI");
		filter.addAction("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_UPDATE_PROGRESS");
		filter.addAction("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_UPDATE_MESSAGE_LIST");
		// Registered in onResume and unregistered in onPause so the receiver only runs while
		// visible; the services send these as local broadcasts (CallbackHandlerBroadcast).
		LocalBroadcastManager.getInstance(this).registerReceiver(mIntentReceiver, filter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mIntentReceiver);
		
	}
	
	@Override
	public void onPostResume() {		
	    super.onPostResume();
	    if (openfolder) {		    	
	    	refreshFragments(false);
			refreshActionBar();
			openfolder = false;
	    }		    
	
	}

	@Override
	public void onClick(View v) {
		if (actionbar != null) {
			// getViewTag returns the tag passed to addActionButton; a tag matching no case does
			// nothing.
			switch (actionbar.getViewTag(v)) {
			case BUTTON_TAG_SEARCH:
				onSearchRequested();
				break;
			case BUTTON_TAG_NEWMAIL:
				Intent intent = new Intent(this, MessageComposer.class);
				intent.putExtra("at.brirono.android.r2mail2.intent.accountid", accountId);
				startActivity(intent);
				break;
			case BUTTON_TAG_SEARCH_REMOVE:
				// Clearing the search swaps the clear button back to search and reloads the
				// unfiltered list.
				searchString = null;
				refreshActionBar();
				refreshFragments(true);
				break;
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (actionbar != null) {
			switch (actionbar.getViewTag(v)) {
			case BUTTON_TAG_SEARCH:
				Toast.makeText(this, getString(R.string.search),
						Toast.LENGTH_LONG).show();
				break;
			case BUTTON_TAG_NEWMAIL:
				Toast.makeText(this, getString(R.string.menu_new_mail),
						Toast.LENGTH_LONG).show();
				break;
			case BUTTON_TAG_SEARCH_REMOVE:
				Toast.makeText(this, getString(R.string.search),
						Toast.LENGTH_LONG).show();
				break;
			}
		}
		// Always consumed, so a long press only shows the hint toast.
		return true;
	}

	@Override
	public void onMoreClick(int position) {
		// Works only while moreItems still holds the labels refreshActionBar put there; each label
		// is compared with a string resource in turn.
		if (moreItems.get(position)
				.equals(getString(R.string.menu_check_new_mail_folder))) {
			if (messageListFragment != null)
				messageListFragment.checkCurrentFolder();
		} else if (moreItems.get(position).equals(
				getString(R.string.menu_send_mail))) {
			// Sending from the outbox goes through the same checkCurrentFolder call as checking
			// for new mail.
			if (messageListFragment != null)
				messageListFragment.checkCurrentFolder();
		} else if (moreItems
				.get(position).equals(getString(R.string.menu_select_all))) {
			if (messageListFragment != null)
				messageListFragment.selectAll();
		} else if (moreItems.get(position).equals(
				getString(R.string.menu_resync_folder))) {
			if (messageListFragment != null)
				messageListFragment.resyncFolder(folder);
		} else if (moreItems.get(position).equals(
				getString(R.string.menu_download_complete_msg))) {
			if (messageViewFragment != null)
				messageViewFragment.downloadFullMessage();
		} else if (moreItems.get(position).equals(
				getString(R.string.message_header))) {
			if (messageViewFragment != null) {
				MessageSourceDialogFragment msf = new MessageSourceDialogFragment();
				msf.setSourceText(messageViewFragment.getMessageHeader());
				msf.show(getSupportFragmentManager(), "message_source_fragment");
			}
		} else if (moreItems.get(position).equals(
				getString(R.string.menu_empty_trash))) {
			// In the account's trash folder the database empties that trash; in any other folder,
			// such as the local R2Mail2.TRASH, removeDeleted is called instead. Either way
			// onMessageDeleteClick then advances or clears the view pane and refreshes the UI.
			if (folder.equals(account.getFolderTrash())) {
				try {
					msgDb.emptyTrash(account);
				} catch (RuntimeException e) {
					log.e("error empty trash in " + account.getAccountName()
							+ " folder " + account.getFolderTrash() + ": "
							+ e.getMessage(), e.getStackTrace());
					handler.showError(getString(R.string.messagelist_error_empty_trash));
				}
			} else {
				msgDb.removeDeleted();
			}
			onMessageDeleteClick();
		} else if (moreItems.get(position).equals(
				getString(R.string.menu_fwd_as_attachment))) {
			if(messageListFragment != null)
				messageListFragment.forwardAsAttachment();
		} else if (moreItems.get(position).equals(
				getString(R.string.menu_mark_all_as_read))) {			
			// Marks every message in the current account and folder; the list then catches up
			// through handler.updateUI.
			msgDb.markAllAsRead(accountId, folder, false);
			handler.updateUI(0);
		}
	}

	/**
	 * Rebuilds the list for the current account, folder and searchString. A missing list fragment
	 * is created and added; otherwise isSearch chooses between filtering with searchString and
	 * redisplaying the folder. Any open message pane is removed, and the transaction is committed
	 * only when it holds an operation, allowing state loss because this also runs from onNewIntent
	 * and onPostResume.
	 */
	public void refreshFragments(boolean isSearch) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction tr = fragmentManager.beginTransaction();
		if (messageListFragment == null) {
			messageListFragment = MessageListFragment.newInstance(accountId,
					folder, searchString, false);
			messageListFragment.setOnMessageClickListner(this);
			tr.replace(R.id.messagelist_fragment, messageListFragment);
		} else if (isSearch) {
			messageListFragment.searchList(searchString, false);
		} else {
			messageListFragment.displayFolder(accountId, folder, null, -1, false, false);
		}

		if (messageViewFragment != null) {
			tr.remove(messageViewFragment);
			messageViewFragment = null;
		}
		if (!tr.isEmpty())
			tr.commitAllowingStateLoss();
	}

	@Override
	public void refreshActionBar() {

		if (actionbar != null) {

			// Strips the IMAP root and separator for the title: root INBOX, separator ".", folder
			// INBOX.Work gives 5 + 1 = 6 <= 10, so substring(6) is Work. The length check sends
			// the folder INBOX itself (length 5) to the localized name instead of going out of
			// range.
			if (account.getIMAPRoot() != null
					&& folder.startsWith(account.getIMAPRoot())
					&& account.getIMAPRoot().length()
							+ account.getFodlerSeperatorString().length() <= folder
								.length()) {
				actionbar.setTitle(folder.substring(account.getIMAPRoot()
						.length()
						+ account.getFodlerSeperatorString().length()));
			} else {
				actionbar.setTitle(Util.getLocalFolderName(this, folder));
			}
			actionbar.setSubTitle(account.getAccountName());
			actionbar.setTextClickAction(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					FolderDialog.folderToOpen(MessageList.this, accountId);
				}
			});
			
			actionbar.setIconClickAction(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The icon behaves like the back key, so it first leaves an open conversation.
					onBackPressed();
				}
			});
			// Buttons and menu items are cleared first because this runs again after every search,
			// folder or pane change.
			actionbar.clearActionButtons();
			actionbar.addActionButton(getString(R.string.menu_new_mail), this,
					BUTTON_TAG_NEWMAIL, this);
			if (searchString == null) {
				actionbar.addActionButton(getString(R.string.search), this,
						BUTTON_TAG_SEARCH, this);
			} else {
				actionbar.addActionButton(
						getString(R.string.keyserver_search_clear), this,
						BUTTON_TAG_SEARCH_REMOVE, this);
			}
			moreItems.clear();
			// The outbox gets send mail and any folder not starting with R2Mail2. gets a folder
			// check, so other local R2Mail2. folders get neither.
			if (folder != null && folder.equals("R2Mail2.OUTBOX")) {
				moreItems.add(getString(R.string.menu_send_mail));
			} else if (folder != null && !folder.startsWith("R2Mail2.")) {
				 moreItems.add(getString(R.string.menu_check_new_mail_folder));
			}
			// Empty trash is offered for both the local R2Mail2.TRASH and the account's own trash
			// folder.
			if (folder != null
					&& (folder.equals("R2Mail2.TRASH") || folder
							.equals(account.getFolderTrash()))) {
				moreItems.add(getString(R.string.menu_empty_trash));
			}
			moreItems.add(getString(R.string.menu_select_all));
			moreItems.add(getString(R.string.menu_mark_all_as_read));
			moreItems.add(getString(R.string.menu_fwd_as_attachment));
			// In two-pane mode the header entry appears when the open message has a header;
			// otherwise, including when no message is open, the full download entry appears.
			if (dualView) {
				if (messageViewFragment != null && messageViewFragment.getMessageHeader() != null) {
					moreItems.add(getString(R.string.message_header));
				} else {
					moreItems
							.add(getString(R.string.menu_download_complete_msg));
				}
			}
			actionbar.addMoreButton(moreItems, this);
		}
	}

	@Override
	public void showActionMode() {
		// In two-pane mode a list selection refreshes the list's action mode, else an open message
		// rebuilds the bar; the base action mode is shown in every case.
		if (dualView && messageListFragment != null
				&& messageListFragment.isSelected()) {
			messageListFragment.refreshActionMode();
		} else if (dualView && messageViewFragment != null) {
				refreshActionBar();
		}
		super.showActionMode();
	}

	@Override
	public void hideActionMode() {
		// With a message open in two-pane mode the bar is rebuilt instead of hiding the base
		// action mode.
		if (dualView && messageViewFragment != null) {			
				refreshActionBar();
		} else {
			super.hideActionMode();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Bundle extras = null;
		if (intent != null)
			extras = intent.getExtras();
		// Request codes: 1 passes the returned password and PGP flag to the view pane's decrypt, 8
		// finishes this screen unless the result is OK, 2000 moves the returned message ids to the
		// returned folder, and 1000 picks a folder to open.
		switch (requestCode) {
		case 1:
			// see if login was successful
			if (extras != null && resultCode == RESULT_OK) {
				// get fragment and call decrypt method
				FragmentManager fragmentManager = getSupportFragmentManager();
				Fragment fragment = fragmentManager
						.findFragmentById(R.id.messageview_fragment);
				// Only a MessageViewFragment in the view pane can decrypt, so single-pane mode
				// ignores this result.
				if (fragment != null && fragment instanceof MessageViewFragment) {
					String password = extras.getString("wortpass");
					boolean isPGP = extras.getBoolean("ispgp");
					((MessageViewFragment) fragment)
							.decrypt(password, isPGP);
				}
			}
			break;
		case 8:
			if (resultCode != RESULT_OK) {
				finish();
			}
			break;
		case 2000:
			if (extras != null && resultCode == RESULT_OK) {
				String foldername = extras.getString("at.rundquarad.android.r2mail2.intent.RETURN_KEY_FOLDER");
				int[] msgids = extras.getIntArray("at.rundquarad.android.r2mail2.intent.RETURN_KEY_MSGID");
				// No move happens without a list fragment or without returned ids.
				if (messageListFragment != null && msgids != null)
					messageListFragment.moveMessage(foldername, msgids);
			}
			break;
		case 1000:
			if (extras != null && resultCode == RESULT_OK) {
				String foldername = extras.getString("at.rundquarad.android.r2mail2.intent.RETURN_KEY_FOLDER");
				folder = foldername;
				// Only the folder changes here; the account stays the same, and the reload waits
				// for onPostResume.
				openfolder = true;
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves a conversation for its folder; as the task root it opens AccountList
		// and finishes instead of closing the task.
		if (messageListFragment != null
				&& messageListFragment.showsConversation()) {
			messageListFragment.displayFolder();
		} else {
			if (isTaskRoot()) {
				Intent i = new Intent(this, AccountList.class);
				startActivity(i);
				finish();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onMessageClick(int dbid, Account account,
			String folder, int listPos, int conversationID) {
		// A dbid of -1 means no message and the click is ignored.
		if (dbid != -1) {
			if (dualView) {
				// In two-pane mode the row is marked and the view pane is replaced with a fresh
				// fragment, faded in.
				if (messageListFragment != null)
					messageListFragment.setItemCheck(dbid);
				FragmentManager fragmentManager = getSupportFragmentManager();
				messageViewFragment = MessageViewFragment.newInstance(dbid);
				// Listeners are set on each new view fragment so delete and next/previous come
				// back to this activity.
				messageViewFragment.setOnMessageDeleteListener(this);
				messageViewFragment.setOnNextPreviousClickListener(this);
				FragmentTransaction tr = fragmentManager.beginTransaction();
				tr.replace(R.id.messageview_fragment, messageViewFragment);
				tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				tr.commit();
			} else {
				// Single-pane mode starts MessageView with the dbid and the list fragment's id
				// list for listPos, when a list fragment exists.
				Intent intent = new Intent(this, MessageView.class);
				intent.putExtra(EXTRA_DATABASEID, dbid);
				if (messageListFragment != null) {
					intent.putExtra("extra_message_id_list", messageListFragment.getMessageIdList(listPos));
				}
				startActivity(intent);
			}
		}
	}

	@Override
	public void onMessageDeleteClick() {
		// In two-pane mode the next message opens after a delete; if there is none, the view pane
		// is cleared.
		if (!dualView || messageListFragment == null
				|| !messageListFragment.openNext(true)) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment frag = fragmentManager
					.findFragmentById(R.id.messageview_fragment);
			if (frag != null) {
				FragmentTransaction tr = fragmentManager.beginTransaction();
				tr.remove(frag);
				tr.commit();
			}
		}
		// Runs in both modes so the list reflects the deletion.
		handler.updateUI(0);
	}

	@Override
	public void onNextPreviousClick(boolean isNext, String accountid, int databaseid) {
		if (messageListFragment != null) {
			// Only isNext is used; the list fragment chooses and opens the neighbouring message,
			// and accountid and databaseid are not read.
			messageListFragment.openNext(isNext);
		}
	}
}
