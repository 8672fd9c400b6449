/*
 * Shows one folder of one account as an expandable list of messages or threads and runs the list
 * actions on them. Lifecycle calls set accountId and folder, onResume reads preferences and wires
 * the filter switches and order spinner, and every change restarts loader 1. The loader builds a
 * MessageCursorLoader from the current fields, and onLoadFinished hands the cursor to the tree
 * adapter and restores expanded threads, scroll position and the footer. Group rows are messages
 * or thread heads, and each thread's children come from a separate per-thread query. Check boxes,
 * the action mode and the context menu share the adapter's set of selected database ids, and the
 * AsyncTasks do deletes, moves, resyncs and forwards off the UI thread.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.LocalMessage;
import at.brirono.android.r2mail2.OEMVariables;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.AccountList;
import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.activity.FolderDialog;
import at.brirono.android.r2mail2.activity.GalleryActivity;
import at.brirono.android.r2mail2.activity.MessageComposer;
import at.brirono.android.r2mail2.activity.NoteList;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.service.NotificationHelper;
import at.brirono.android.r2mail2.tasks.ValidateLicenseTask;
import at.brirono.android.r2mail2.transport.Transport;
import at.brirono.android.r2mail2.ui.Contact;
import at.brirono.android.r2mail2.ui.ContactLoader;
import at.brirono.android.r2mail2.ui.MessageListItem;
import at.brirono.android.r2mail2.ui.MessageListItemThreadChild;
import at.brirono.android.r2mail2.ui.MessageListItemThreadGroup;
import at.brirono.android.r2mail2.ui.SwipeInLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.ArrayUtils;

/**
 * Serves as the callback for loader id 1 and for the swipe-to-refresh gesture; onUpdateUI and
 * onUpdateMessageList are the base fragment's update hooks, and both restart that same loader.
 */
public class MessageListFragment extends BasicFragment implements Constants,
		LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

	public final static String EXTRA_ACCOUNT_ID = "extra_account_id";
	public final static String EXTRA_FOLDER = "extra_folder";
	public static final String EXTRA_SEARCH = "extra_searchstring";
	public final static String EXTRA_CONVERSATION_ID = "extra_conversation_id";
	/**
	 * Although its key string reads as a position, this argument carries the database id of the
	 * message to mark as open; onActivityCreated reads it with -1 as the default.
	 */
	public final static String EXTRA_SELECTED_DBID = "extra_selected_position";
	public final static String EXTRA_LIST_POS = "extra_list_position";
	public final static String EXTRA_EXPANDED_THREAD_DBIDS = "extra_expanded_thread_dbids";

	public final static String STATE_EXPAND_ID = "expanded_id";

	public final static String EXTRA_OPEN_FIRST = "extra_open_first_item";

	/**
	 * Null until arguments, saved state or the first stored account set it. The value
	 * "smartInbox_ID" switches several methods to cross-account behaviour: refresh checks, footer,
	 * and update matching.
	 */
	private String accountId = null;

	private String folder = null;
	
	private boolean showFilter = true;

	private int listposition = 0;
	private String searchString = null;

	/**
	 * -1 means a normal folder listing. Any other value makes the loader fetch a conversation
	 * cursor, suppresses the load-more footer and clears hasConversation on every bound row.
	 */
	private int conversationMsgDBid = -1;

	/**
	 * Consumed once in onLoadFinished, where it is reset to false before the first row is clicked,
	 * so a later reload does not open a message again.
	 */
	private boolean openFirst = false;

	/** [0] -> group position, [1] -> child position */
	private int[] selectedGroupChildPosition = new int[] { -1, -1 };
	/**
	 * Database id of the message currently opened; setView draws its open indicator with
	 * openColorID, and DeleteMessageTask compares against it to learn whether the open message is
	 * being deleted.
	 */
	private int selectedDatabaseId = -1;

	// keeps track of all expanded group view database ids
	private HashSet<Integer> expandedGroupDatabaseIds = new HashSet<Integer>();

	/**
	 * Stays null when no account id could be found; many methods below dereference it, so they
	 * depend on an account existing.
	 */
	private Account account;

	private ExpandableListView mListView;
	private MessageThreadListAdapter mListAdapter;
	private SwipeRefreshLayout mSwipeLayout;

	// filter fields
	private SwipeInLayout filterLayout;
	private Switch switchThread;
	private Switch switchStared;
	private Switch switchUnread;
	private Spinner spnOrderBy;

	/**
	 * Loaded from the thread-view preference on each resume, then forced to false for the local
	 * special folders and the account's drafts, sent and trash folders.
	 */
	private boolean isThreadView = false;
	/**
	 * Set by onUpdateUI just before it restarts the loader, so onCreateLoader skips swapping the
	 * footer for the loading view; onCreateLoader resets it after one use.
	 */
	private boolean loadUpdateUI = false;
	/**
	 * When true, the next onUpdateUI keeps the list position taken from the arguments instead of
	 * reading the current first visible row; it is cleared after that one use.
	 */
	private boolean ignoreFirstUpdateUI = false;

	private boolean uncheckOnClick = true;
	private boolean showCheckBox = true;
	private boolean showStar = true;
	private boolean showContactBadge = true;
	private boolean showContactNickName = false;
	private boolean showContactName = false;
	private boolean showEmail = false;
	private boolean showPersonal = false;
	private boolean showIndicator = true;
	private boolean showDateTime = false;
	private boolean useContextMenu = false;
	private boolean showfromTo = false;
	
	private boolean showOnlyUnread = false;
	private boolean showOnlyStared = false;
	
	/**
	 * Stays null until the order spinner listener maps a selection to an SQL ordering such as
	 * "m_date DESC"; the loader passes it to the database as is.
	 */
	private String orderBy = null;

	/**
	 * Non-null only while the load-more footer is attached to the list; setFooterView and
	 * removeFooterView keep this invariant.
	 */
	private View footerView;
	/**
	 * Added as a temporary footer while a load runs and removed in the runnable posted from
	 * onLoadFinished.
	 */
	private View loadingView;
	
	/**
	 * The four colour fields hold colour values resolved from theme attributes in
	 * onActivityCreated and stay 0 until then.
	 */
	private int readColorID = 0;
	private int unreadColorID = 0;
	private int openColorID = 0;
	private int selectedColorID = 0;

	/** callback for clicking on list items */
	private OnMessageClickListener onMessageClickListener;
	private OnMessageListDeleteListener onMessageDeleteListener;
	private ActionMode mActionMode;
	
	/**
	 * Parallel to the displayed order names: the spinner position indexes both arrays, so they
	 * must have the same order and length.
	 */
	private String[] spnOrderByValues;

	/**
	 * Receives the opened message's database id together with the account, folder, first visible
	 * list position and conversation id, so the receiver can rebuild this list in the same state.
	 */
	public interface OnMessageClickListener {
		public void onMessageClick(int messageDatabaseId, Account account,
				String folder, int listPosition, int conversationDBid);
	}

	/**
	 * Called after the open message was deleted, or when opening the first message finds the list
	 * empty.
	 */
	public interface OnMessageListDeleteListener {
		public void onMessageListDeleteClick();
	}

	/**
	 * Builds a fragment with no preselected message and conversation id -1; the null folder and
	 * search string are left out of the bundle and later read back as null.
	 */
	public static MessageListFragment newInstance(String accountId,
			String folder, String searchString, boolean openFirstItem) {
		MessageListFragment f = new MessageListFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_ACCOUNT_ID, accountId);
		if (folder != null) {
			args.putString(EXTRA_FOLDER, folder);
		}
		if (searchString != null) {
			args.putString(EXTRA_SEARCH, searchString);
		}
		args.putInt(EXTRA_CONVERSATION_ID, -1);
		args.putBoolean(EXTRA_OPEN_FIRST, openFirstItem);
		f.setArguments(args);
		return f;
	}

	/**
	 * Full restore variant: besides the folder it carries the open message id, scroll position,
	 * conversation id and the database ids of expanded thread heads. A null id array is skipped,
	 * which matches getExpandedThreadDbIds returning null when nothing is expanded.
	 */
	public static MessageListFragment newInstance(String accountId,
			String folder, String searchString, int selectedMessageDbId,
			int listposition, int conversationDBid, boolean openFirstItem, int[] expandedGroupDbIds) {
		MessageListFragment f = new MessageListFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_ACCOUNT_ID, accountId);
		if (folder != null) {
			args.putString(EXTRA_FOLDER, folder);
		}
		if (searchString != null) {
			args.putString(EXTRA_SEARCH, searchString);
		}
		args.putInt(EXTRA_SELECTED_DBID, selectedMessageDbId);
		args.putInt(EXTRA_LIST_POS, listposition);
		if (expandedGroupDbIds != null) {
			args.putIntArray(EXTRA_EXPANDED_THREAD_DBIDS, expandedGroupDbIds);
		}

		args.putInt(EXTRA_CONVERSATION_ID, conversationDBid);
		args.putBoolean(EXTRA_OPEN_FIRST, openFirstItem);
		f.setArguments(args);
		return f;
	}

	/**
	 * Inflates the layout and caches the list, the filter controls and the swipe layout in fields;
	 * the listeners themselves are attached in onActivityCreated and onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.message_list_fragment, container,
				false);

		mListView = (ExpandableListView) view
				.findViewById(R.id.message_list_thread_list);
		
		switchThread = (Switch) view.findViewById(R.id.message_list_filter_thread_switch);
		switchStared = (Switch) view.findViewById(R.id.message_list_filter_stared_switch);
		switchUnread = (Switch) view.findViewById(R.id.message_list_filter_unread_switch);
		spnOrderBy = (Spinner) view.findViewById(R.id.message_list_filter_order_by_spinner);
		
		filterLayout = (SwipeInLayout)view.findViewById(R.id.message_list_filter_layout);
		filterLayout.setDirection(0);
		
		// Inflated without a parent and given AbsListView layout parameters because it is only
		// ever added to the list as a footer.
		loadingView = inflater.inflate(
				R.layout.message_list_item_header_load, null);
		loadingView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.message_list_swipe_layout);
		
		LinearLayout launchBar = (LinearLayout) view
				.findViewById(R.id.fragment_quick_launch_bar);
		// The quick launch bar is optional in the layout; when present it is wired only if the OEM
		// flag enables it and hidden otherwise. The mail button gets no click handler.
		if (launchBar != null) {
			if (OEMVariables.SHOW_QUICK_LAUNCH) {
				View imgMail = view
						.findViewById(R.id.quick_launch_btn_mail);
				imgMail.setOnClickListener(null);

				View imgNote = view
						.findViewById(R.id.quick_launch_btn_note);
				imgNote.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NoteList.openNoteList(getActivity());
					}
				});

				View imgGallery = view
						.findViewById(R.id.quick_launch_btn_gallery);
				imgGallery.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GalleryActivity.openGalleryActivity(getActivity());
					}
				});

				View imgExit = view
						.findViewById(R.id.quick_launch_btn_exit);
				imgExit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AccountList.openToExit(getActivity());
					}
				});
			} else {
				launchBar.setVisibility(View.GONE);
			}
		}

		return view;
	}

	/**
	 * Reads the fragment arguments only on first creation; after recreation only the account id
	 * and folder come from saved state, so selection, list position and expanded threads start
	 * from field defaults.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restore previous instance state if any
		if (savedInstanceState == null) {
			if (getArguments() != null) {
				accountId = getArguments().getString(EXTRA_ACCOUNT_ID);
				folder = getArguments().getString(EXTRA_FOLDER);
				searchString = getArguments().getString(EXTRA_SEARCH);

				selectedDatabaseId = getArguments().getInt(EXTRA_SELECTED_DBID, -1);
				// The current field value (0 on a new fragment) is the default, so a missing
				// position leaves the list at the top.
				listposition = getArguments().getInt(EXTRA_LIST_POS, listposition);
				int[] expandedThreadids = getArguments().getIntArray(EXTRA_EXPANDED_THREAD_DBIDS);
				if (expandedThreadids != null) {
					for (int i : expandedThreadids) {
						expandedGroupDatabaseIds.add(i);
					}
				}

				// don't need it here because the list is reloaded anyway
				ignoreFirstUpdateUI = true;

				// Both factory methods store this key, with -1 for a plain listing; a bundle
				// without it would yield 0 here.
				conversationMsgDBid = getArguments().getInt(
						EXTRA_CONVERSATION_ID);
				openFirst = getArguments().getBoolean(EXTRA_OPEN_FIRST);
			}
		} else {
			if (savedInstanceState.containsKey(EXTRA_ACCOUNT_ID)) {
				accountId = savedInstanceState.getString(EXTRA_ACCOUNT_ID);
			}
			if (savedInstanceState.containsKey(EXTRA_FOLDER)) {
				folder = savedInstanceState.getString(EXTRA_FOLDER);
			}
		}

		// One TypedValue is reused for all four attributes, so each colour is copied out right
		// after its own resolve call overwrites it.
		TypedValue typed_value = new TypedValue();
		getActivity().getTheme().resolveAttribute(
				R.attr.message_list_item_background_read, typed_value, true);
		readColorID = typed_value.data;
		getActivity().getTheme().resolveAttribute(
				R.attr.message_list_item_background_unread, typed_value, true);
		unreadColorID = typed_value.data;
		getActivity().getTheme().resolveAttribute(
				R.attr.message_list_item_background_selected, typed_value,
				true);
		selectedColorID = typed_value.data;
		getActivity().getTheme().resolveAttribute(
				R.attr.message_list_item_background_open, typed_value, true);
		openColorID = typed_value.data;

		mSwipeLayout.setOnRefreshListener(this);
		
		// Only the footer is handled here; message rows go through the group and child click
		// listeners below.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (view == footerView) {
					onFooterClick();
				}

			}
		});

		// Without the context menu preference a long press toggles the row's check box, whose
		// listener updates the selection and the action mode; returning true consumes the press.
		// With the preference on, or on the footer, false lets the list show the registered
		// context menu.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!useContextMenu && view != footerView) {
					// toggle selected state of MessageListItem
					toggleSelectMessage((MessageListItem) view);
					return true;
				} else {
					return false;
				}
			}
		});

		// While any message is selected a tap toggles selection instead of opening. An open
		// records the group and child positions so openNext can step from there, and the redraw
		// moves the open indicator.
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						if (v instanceof MessageListItem) {// shouldn't be any footer for childs
							MessageListItem childView = (MessageListItem) v;
							
							if (!mListAdapter.selectedPositions.isEmpty()) {
								toggleSelectMessage(childView);
							} else if (onMessageClickListener != null) {
								// The first visible position is passed along so the receiver can
								// restore the scroll position later.
								onMessageClickListener.onMessageClick(
										childView.databaseID, account, folder,
										mListView.getFirstVisiblePosition(),
										conversationMsgDBid);
								selectedDatabaseId = childView.databaseID;
								selectedGroupChildPosition[0] = groupPosition;
								selectedGroupChildPosition[1] = childPosition;
								mListAdapter.notifyDataSetChanged();
							} else {
								log.e(
										"messageclicklistener == NULL cannot open message!");
							}
							return true;
						}
						return false;
					}

				});

		// Always returns true, which stops the list's default expand-on-click; threads open only
		// through the expand toggle or code. A tap on an expanded head collapses it, and a tap on
		// a collapsed row opens it as a message with child position -1.
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

				public boolean onGroupClick(ExpandableListView parent,
						View v, int groupPosition, long id) {
					MessageListItem groupView = (MessageListItem) v;// shouldn't
																	// be any
																	// footer
																	// for
																	// groups
					if (!mListAdapter.selectedPositions.isEmpty()) {
						toggleSelectMessage(groupView);
					} else if (onMessageClickListener != null) {
						if (mListView.isGroupExpanded(groupPosition)) {
							log.d("onGroupClick - collapseGroup");
							mListView.collapseGroup(groupPosition);
						} else {
							if (v instanceof MessageListItem) {
								log.d("onGroupClick - opening message");
								onMessageClickListener.onMessageClick(
										groupView.databaseID, account, folder,
										mListView.getFirstVisiblePosition(),
										conversationMsgDBid);
								selectedDatabaseId = groupView.databaseID;
								selectedGroupChildPosition[0] = groupPosition;
								selectedGroupChildPosition[1] = -1;
								mListAdapter.notifyDataSetChanged();
							} else {
								log.e(
										"onGroupClick - view not instance of MessageListItem");
							}
						}

					} else {
						log.e("messageclicklistener == NULL cannot open message!");
					}
					return true;
				}

			});

		// Expansion is tracked by the head's database id rather than its position, because
		// positions shift on each reload; onLoadFinished maps the ids back to positions.
		mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

					public void onGroupExpand(int groupPosition) {
						if (mListAdapter != null) {
							expandedGroupDatabaseIds.add(mListAdapter.getDbId(groupPosition, -1));
						}
					}

				});

		mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

					public void onGroupCollapse(int groupPosition) {
						if (mListAdapter != null) {
							expandedGroupDatabaseIds.remove(mListAdapter.getDbId(groupPosition, -1));
						}
					}
				});

		// Rows draw their own expand toggle, so the list's built-in indicator is removed.
		mListView.setGroupIndicator(null);
		mListView.setScrollingCacheEnabled(false);
		mListView.setLongClickable(true);

		// set default account if non is set
		if (accountId == null) {
			ArrayList<String> accountIds = Account.getAllIds(getActivity());
			if (accountIds.size() > 0) {
				accountId = accountIds.get(0);
			}
		}

		if (accountId != null) {
			account = new Account(getActivity(), accountId);

			// The account's inbox folder is the first fallback and the literal "INBOX" the second;
			// the same two steps appear in displayFolder.
			if (folder == null || folder.equals("")) {
				folder = account.getInFolder();
			}

			if (folder == null || folder.equals("")) {
				folder = "INBOX";
			}

			// A stored refresh time below 2 checks the folder at once. Otherwise the check needs a
			// non-smart-inbox account and a refresh older than 2 minutes (1000 * 60 * 2 = 120000
			// ms). Because && binds tighter than ||, a push account also qualifies off-peak, or
			// when the folder is neither a push folder nor the inbox. Example: last refresh at
			// 10:00:00 and now 10:01:30 gives 90000 ms, too soon; at 10:02:01 the check runs.
			long lastRefresh = msgDb.getFolderLastRefresh(accountId, folder);

			if (lastRefresh < 2) {
				MailService.actionCheckMailbox(getActivity(), accountId, folder,
						false, true);
			} else if (!accountId.equals("smartInbox_ID")
					&& (!account.isPushmail() || 
							// push folders are only refreshed here off-peak
							Util.isOffPeak(account) || !account.getPushFolder()
							.contains(folder) && !folder.equals(account.getInFolder()))
					&& lastRefresh + 1000 * 60 * 2 < Calendar.getInstance()
							.getTimeInMillis()) {
				MailService.actionCheckMailbox(getActivity(), accountId, folder,
						false, true);
			}

			// cancel notifications
			NotificationHelper.cancelNewMailNotification(getActivity(),
					accountId, false);

			// update main UI
			handler.updateUI(3);
		} else {
			if (folder == null || folder.equals("")) {
				folder = "INBOX";
			}
		}

		// start loading license validation
		if (R2Mail2.DEMO) {
			new ValidateLicenseTask(handler).execute(getActivity());
		}
	}
	
	/**
	 * Re-reads all display preferences on each resume, applies folder rules to thread view and the
	 * filter bar, rebinds the filters, reloads and installs a fresh adapter. displayFolder also
	 * calls it directly to apply a new folder.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		uncheckOnClick = prefs.getBoolean("prefKeyUnCheckOnClick", false);
		isThreadView = prefs.getBoolean("prefKeyThreadView", false);
		showCheckBox = prefs.getBoolean("prefKeyMListShowCheckbox", true);
		showStar = prefs.getBoolean("prefKeyMListShowStar", true);
		showContactBadge = prefs.getBoolean("prefKeyMListShowContactBagde", true);
		// Maps the sender preference to one of four display flags; an unknown value sets none, and
		// the adapter built below turns the flags into configDisplayName.
		String senderOption = prefs.getString("prefKeyMListShowSender", "prefKeyMListShowSenderPersonal");
		if (senderOption.equals("prefKeyMListShowSenderPersonal")) {
			showPersonal = true;
		} else if (senderOption.equals("prefKeyMListShowSenderEmail")) {
			showEmail = true;
		} else if (senderOption.equals("prefKeyMListShowSenderContactNickname")) {
			showContactNickName = true;
		} else if (senderOption.equals("prefKeyMListShowSenderContactDisplayName")) {
			showContactName = true;
		}
		showIndicator = prefs.getBoolean("prefKeyMListShowIndicator", true);
		showDateTime = prefs.getBoolean("prefKeyMListDateTime", false);
		useContextMenu = prefs.getBoolean("prefKeyContextMenu", false);
		showfromTo = prefs.getBoolean("prefKeyFromTo", false);
		showFilter = prefs.getBoolean("prefKeyShowFilter", true);
		
		handler.hideProgressBar();

		// hide threads in special folders
		if (folder.startsWith("R2Mail2.")) {
			isThreadView = false;
			filterLayout.setVisibility(View.GONE);
		} else if (account != null
				&& account.getFolderDrafts() != null
				&& folder.equals(account.getFolderDrafts())) {
			isThreadView = false;
			filterLayout.setVisibility(View.GONE);
		} else if (account != null
				&& account.getFolderSent() != null
				&& folder.equals(account.getFolderSent())) {
			isThreadView = false;
			filterLayout.setVisibility(View.GONE);
		} else if (account != null
				&& account.getFolderTrash() != null
				&& folder.equals(account.getFolderTrash())) {
			isThreadView = false;
			filterLayout.setVisibility(View.GONE);
		} else { 
			if (!showFilter) {
				filterLayout.setVisibility(View.GONE);
			} else {
				filterLayout.setVisibility(View.VISIBLE);
			}
		}
		
		// The listener is detached while the stored state is applied, so restoring the switch does
		// not trigger a reload; the same pattern is used for the other two switches.
		switchThread.setOnCheckedChangeListener(null);
		switchThread.setChecked(isThreadView);
		switchThread.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				isThreadView = isChecked;
				reloadMessageList();
			}
			
		});
		
		switchStared.setOnCheckedChangeListener(null);
		switchStared.setChecked(showOnlyStared);
		switchStared.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				showOnlyStared = isChecked;
				reloadMessageList();
			}
			
		});
		
		switchUnread.setOnCheckedChangeListener(null);
		switchUnread.setChecked(showOnlyUnread);
		switchUnread.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				showOnlyUnread = isChecked;
				reloadMessageList();
			}
			
		});
		
		// Keeps the user's previous order choice across resumes; index 1 is used when the spinner
		// has no adapter yet, which is the first resume.
		int orderByPosition = spnOrderBy.getAdapter() != null ? spnOrderBy.getSelectedItemPosition() : 1;
		spnOrderBy.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.messagelist_filter_order_types)));
		spnOrderByValues = getResources().getStringArray(R.array.messagelist_filter_order_types_values);
		spnOrderBy.setOnItemSelectedListener(null);
		// The previous entry is selected again on resume (index 1 the first time); it is applied
		// without animation so the spinner reports it before the listener is added.
		spnOrderBy.setSelection(orderByPosition, false);
		spnOrderBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions beyond the values array are ignored. A value not in the six known
				// codes leaves orderBy unchanged but still reloads. Example: "SUBJECT_ASC" yields
				// "m_suject ASC".
				if (spnOrderByValues != null && position < spnOrderByValues.length) {
					String value = spnOrderByValues[position];
					if (value.equals("DATE_ASC")) {
						orderBy = "m_date ASC";
					} else if (value.equals("DATE_DESC")) {
						orderBy = "m_date DESC";
					} else if (value.equals("FROM_ASC")) {
						orderBy = "m_from ASC";
					} else if (value.equals("FROM_DESC")) {
						orderBy = "m_from DESC";
					} else if (value.equals("SUBJECT_ASC")) {
						orderBy = "m_suject ASC";
					} else if (value.equals("SUBJECT_DESC")) {
						orderBy = "m_suject DESC";
					}
					reloadMessageList();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});

		// Restarting loader 1 makes onCreateLoader build a new loader from the fields just set,
		// replacing any load in progress.
		reloadMessageList();
		
		// A new adapter on every resume drops the previous selection and pending star changes. Its
		// configDisplayName is computed from the sender flags read above.
		mListAdapter = new MessageThreadListAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		if (useContextMenu) {
			registerForContextMenu(mListView);
		}

		// cancel notifications
		NotificationHelper.cancelNewMailNotification(getActivity(), accountId, false);
		// update main UI
		handler.updateUI(3);
	}
	
	/**
	 * Loader id 1 is the only id this fragment uses; restarting it makes onCreateLoader capture
	 * the current folder, filters and order.
	 */
	private void reloadMessageList() {
		LoaderManager.getInstance(this).restartLoader(1, null, this);
	}
	
	/**
	 * The account id is saved only when an account object was built, so an id without a matching
	 * account is not restored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (account != null) {
			outState.putString(EXTRA_ACCOUNT_ID, accountId);
		}
		if (folder != null) {
			outState.putString(EXTRA_FOLDER, folder);
		}
	}

	/**
	 * Switches the list to another account or folder and reapplies everything through onResume.
	 * The parameters are normalised first (inbox, then "INBOX") and then copied into the fields.
	 * When account is set, this.folder must be non-null for the comparison.
	 */
	public void displayFolder(String accountId, String folder,
			String searchString, int conversationDBid,
			boolean newInstance, boolean openFirstItem) {

		if (accountId != null) {
			// For the same account and folder the periodic two-minute check is skipped, although a
			// stored refresh time below 2 still triggers an immediate check.
			boolean checkFolder = true;
			if (account != null && account.getId().equals(accountId)
					&& this.folder.equals(folder)) {
				checkFolder = false;
			}
			account = new Account(getActivity(), accountId);
			if (folder == null || folder.equals("")) {
				folder = account.getInFolder();
			}

			if (folder == null || folder.equals("")) {
				folder = "INBOX";
			}

			long lastRefresh = msgDb.getFolderLastRefresh(accountId, folder);

			if (lastRefresh < 2) {
				MailService.actionCheckMailbox(getActivity(), accountId, folder,
						false, true);
			} else if (!accountId.equals("smartInbox_ID") && checkFolder
					&& (!account.isPushmail() || 
							// push folders are only refreshed here off-peak
							Util.isOffPeak(account) || !account.getPushFolder()
							.contains(folder) && !folder.equals(account.getInFolder()))
					&& lastRefresh + 1000 * 60 * 2 < Calendar.getInstance()
							.getTimeInMillis()) {
				MailService.actionCheckMailbox(getActivity(), accountId, folder,
						false, true);
			}

			// cancel notifications
			NotificationHelper.cancelNewMailNotification(getActivity(),
					accountId, false);

			// update main UI
			handler.updateUI(3);
		} else {
			// Here only the id is chosen from the stored accounts; the account object keeps its
			// previous value.
			ArrayList<String> accountIds = Account.getAllIds(getActivity());
			if (accountIds.size() > 0) {
				accountId = accountIds.get(0);
			}

			if (folder == null || folder.equals("")) {
				folder = "INBOX";
			}
		}

		this.accountId = accountId;
		this.folder = folder;
		this.searchString = searchString;
		this.conversationMsgDBid = conversationDBid;
		this.openFirst = openFirstItem;

		// A new instance starts at the top; otherwise the saved scroll position is reused by the
		// next load.
		if (newInstance) {
			listposition = 0;
		}
		// Calling onResume directly reruns the preference, filter and loader setup with the new
		// fields.
		onResume();
	}
	
	/**
	 * Reapplies the current folder in plain listing mode by clearing the conversation id before
	 * reloading.
	 */
	public void displayFolder() {
		// Reset conversation view when coming from main menu
		this.conversationMsgDBid = -1;
		onResume();
	}

	/**
	 * Saves the first visible position so the next load can scroll back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		listposition = mListView.getFirstVisiblePosition();
		log.d("listposition: " + listposition);
	}

	public void setOnMessageClickListner(
			OnMessageClickListener onMessageClickListener) {
		this.onMessageClickListener = onMessageClickListener;
	}

	public void setOnMessageDeleteListener(
			OnMessageListDeleteListener onMessageListDeleteListener) {
		this.onMessageDeleteListener = onMessageListDeleteListener;
	}

	/**
	 * Trims folder-specific items from the given menu: sending is kept only for the local outbox
	 * and emptying trash only for the local or the account's trash. Outside the local trash it
	 * reads the account's trash folder, so account must be set.
	 */
	public void setFolderOptionsActionBar(Menu menu) {
		// hide not used folder options
		if (folder != null) {
			if (!folder.equals("R2Mail2.OUTBOX")) {
				menu.removeItem(R.id.ab_account_list_fo_send_mail);
			}

			if (!folder.equals("R2Mail2.TRASH")
					&& !folder.equals(account.getFolderTrash())) {
				menu.removeItem(R.id.ab_account_list_fo_empty_trash);
			}
		}
	}

	/**
	 * The account's trash is emptied for the account; any other folder, including the local trash,
	 * only has messages marked as deleted removed. Both paths then ask the handler to update the
	 * list.
	 */
	public void emptyTrash() {
		// check that it is the actual trash folder to ensure we
		// dont delete unsaved drafts for example in Sent
		if (folder.equals(account.getFolderTrash())) {
			msgDb.emptyTrash(account);
		} else {
			msgDb.removeDeleted();
		}
		handler.updateMessageList(accountId, folder);
		// update main UI
		handler.updateUI(3);
	}

	/**
	 * Does nothing without an account or folder; otherwise marks every message in the folder read
	 * in the database and requests a list update.
	 */
	public void markAllAsRead() {
		if (account != null && folder != null) {
			msgDb.markAllAsRead(account.getId(), folder,
					false);
			handler.updateMessageList(accountId, folder);
			// update main UI
			handler.updateUI(3);
		}
	}

	/**
	 * A search always leaves conversation mode; the new string reaches the loader through the list
	 * update requested from the handler.
	 */
	public void searchList(String searchstring, boolean openFirstItem) {
		searchString = searchstring;
		conversationMsgDBid = -1;
		openFirst = openFirstItem;
		handler.updateMessageList(accountId, folder);
	}
	
	public boolean isSelected() {
		if (mListAdapter != null) {
			return mListAdapter.isMsgChecked();
		} else {
			return false;
		}
	}

	public boolean showsConversation() {
		return conversationMsgDBid != -1;
	}

	/**
	 * The smart inbox checks every mailbox; other accounts check only the current folder.
	 * accountId must be non-null here.
	 */
	public void checkCurrentFolder() {
		if (accountId.equals("smartInbox_ID")) {
			MailService.actionCheckAllMailboxes(getActivity(), true, true);
		} else if (folder != null) {
			MailService.actionCheckMailbox(getActivity(), accountId, folder,
					true, true);
		}
	}

	/**
	 * Moves only when both the ids and the target are given; the task shows progress and refreshes
	 * the list when done.
	 */
	public void moveMessage(String targetFolder, int[] messageIds) {
		if (messageIds != null && targetFolder != null) {
			new MoveMessageTaks(messageIds).execute(targetFolder);
		}
	}

	/**
	 * Marks the message with this database id as the open one.
	 */
	public void setItemCheck(int databaseId) {
		selectedDatabaseId = databaseId;
		// Only redraws the rows so the open indicator moves; no reload happens.
		refreshMessageList();
	}

	/**
	 * Forwards the selected messages as attachments.
	 */
	public void forwardAsAttachment() {
		if (mListAdapter != null && mListAdapter.isMsgChecked()) {
			// The adapter's live selection set is copied into an array here, so later selection
			// changes do not affect the task.
			new ForwardAsAttachmentTask().execute(mListAdapter.getSelected()
					.toArray(new Integer[0]));
		} else {
			handler.showError(saveGetString(R.string.no_message_selected));
		}
	}

	/**
	 * Matches the local messages of the folder with the server's again (their server UIDs).
	 */
	public void resyncFolder(String folder) {
		// Local folders and the smart inbox are skipped because they have no single server folder
		// to match.
		if (account != null && folder != null && !folder.startsWith("R2Mail2.")
				&& !"smartInbox_ID".equals(accountId)) {
			new ResyncFolderTask().execute(folder);
		}
	}

	/**
	 * Acts as a toggle: with any message selected it clears the selection, otherwise it selects
	 * every row and thread child. The action mode then follows the new state.
	 */
	public void selectAll() {
		if (mListAdapter != null) {
			if (mListAdapter.isMsgChecked()) {
				mListAdapter.clearSelection();
			} else {
				mListAdapter.selectAll();
			}
		}
		refreshActionMode();
	}

	public ArrayList<Integer> getMessageIdList(int firstVisibleItem) {
		/**
		 * Retrieves the ids of up to 100 messages starting 50 before the
		 * given position, including the children of expanded threads.
		 */
		ArrayList<Integer> result = new ArrayList<Integer>();
		if (mListAdapter != null && mListAdapter.getCursor() != null) {
			Cursor temp = mListAdapter.getCursor();
			// Example: for position 120 the cursor lands on row 70 and the first moveToNext reads
			// row 71, so rows 71 to 170 are visited. For position 10 the move goes below row 0,
			// the cursor ends before the first row, and reading starts at row 0.
			temp.moveToPosition(firstVisibleItem);
			temp.move(-50);

			int counter = 0;
			while (temp.moveToNext() && counter < 100) {
				// get MessageList items in message threads
				if (mListView != null
						&& mListView.isGroupExpanded(temp.getPosition())) {
					Cursor childs = mListAdapter.getChildrenCursor(temp);
					while (childs.moveToNext()) {
						result.add(childs.getInt(childs.getColumnIndex("_id")));
					}
				}
				result.add(temp.getInt(temp
						.getColumnIndex("_id")));
				// Only group rows are counted, so expanded threads can make the result longer than
				// 100 ids.
				counter++;
			}
		}
		return result;
	}

	public String getAccountId() {
		return accountId;
	}

	public int getListposition() {
		return listposition;
	}

	/**
	 * Returns null rather than an empty array when nothing is expanded; the restoring factory
	 * method skips a null array.
	 */
	public int[] getExpandedThreadDbIds() {
		int[] expandedIds = null;
		if (!expandedGroupDatabaseIds.isEmpty()) {
			expandedIds = ArrayUtils.toPrimitive(expandedGroupDatabaseIds.toArray(new Integer[]{}));
		}
		return expandedIds;
	}
	
	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return mSwipeLayout;
	}

	/**
	 * Asks the mail service for more messages, up to the account's download limit, and removes the
	 * footer at once so it cannot be clicked twice.
	 */
	private void onFooterClick() {
		if (!folder.startsWith("R2Mail2.")) {
			MailService.actionGetMoreMessages(getActivity(), account.getId(), folder,
					account.getMaxMessageToDownload());
			removeFooterView();
		}
	}

	/**
	 * Shows the load-more footer only for server folders in plain listing mode, without a search,
	 * outside the smart inbox, and when the folder total is -1 or above the local count. Example:
	 * 500 on the server and 200 stored shows it; 200 of 200 removes it. Demo builds never show it.
	 */
	private void setFooterView() {
		// check if all messages have been loaded
		if (R2Mail2.DEMO) {
			return;
		}
		int totalMsgCount = msgDb.getFolderTotalMsgCount(
				accountId, folder);
		int listAdapterCount = msgDb.getTotalMsgCount(
				accountId, folder);
		log.d("listadapter count: " + listAdapterCount + " total msg count: "
				+ totalMsgCount);
		if (!folder.startsWith("R2Mail2.")
				&& conversationMsgDBid == -1
				&& (totalMsgCount == -1 || listAdapterCount < totalMsgCount)
				&& searchString == null
				&& !"smartInbox_ID".equals(accountId)) {
			// The footer is inflated only once; its text names the download limit, or offers all
			// messages when the limit is 0 or less.
			if (footerView == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				footerView = vi
						.inflate(R.layout.message_list_item_footer,
								mListView, false);
				TextView tView = (TextView) footerView
						.findViewById(R.id.message_list_item_footer);
				if (account.getMaxMessageToDownload() > 0) {
					tView.setText(saveGetString(
							R.string.messagelist_get_more_messages,
							account.getMaxMessageToDownload()));
				} else {
					tView.setText(saveGetString(R.string.messagelist_get_more_messages_all));
				}
				// The adapter is set again after the footer is added so the list rebuilds its
				// wrapper with the footer.
				mListView.addFooterView(footerView);
				mListView.setAdapter(mListAdapter);
			}

		} else {
			removeFooterView();
		}
	}

	/**
	 * Removes the footer, resets the adapter so the list rebuilds without it, and scrolls to the
	 * last group.
	 */
	private void removeFooterView() {
		if (footerView != null) {
			mListView.removeFooterView(footerView);
			footerView = null;
			mListView.setAdapter(mListAdapter);
			if (mListAdapter.getGroupCount() > 0) {
				mListView.setSelection(mListAdapter.getGroupCount() - 1);
			}
		}
	}

	/**
	 * Climbs the view hierarchy from a check box, star or expand toggle up to its row; null if
	 * there is no MessageListItem above it.
	 */
	private MessageListItem getMessageListItemParent(View view) {
		ViewParent parentView = view.getParent();
		while (parentView != null) {
			if (parentView instanceof MessageListItem) {
				return (MessageListItem) parentView;
			}
			parentView = parentView.getParent();
		}
		return null;
	}

	/**
	 * Opens the neighbouring message, stepping into expanded threads. From row 3, next goes to row
	 * 4, or to its first child if expanded; previous goes to row 2's last child if expanded. From
	 * child 3/2 in a three-child thread, next passes the end and lands on row 4 itself. Returns
	 * false at either end or when no id is found; otherwise the listener must be set.
	 */
	public boolean openNext(boolean next) {
		int newDbId = -1;
		int gPosition = -1;
		int cPosition = -1;
		if (selectedGroupChildPosition != null && mListAdapter != null) {
			if (selectedGroupChildPosition[1] < 0) {
				// selected position is row
				gPosition = selectedGroupChildPosition[0];
				if (next) {
					gPosition++;
				} else {
					gPosition--;
				}

				if (gPosition < mListAdapter.getGroupCount() && gPosition > -1) {
					// within bounds of group count
					if (mListView.isGroupExpanded(gPosition)) {
						int childLength = mListAdapter.getChildrenCount(gPosition);
						if (childLength > 0) {
							if (next) {
								cPosition = 0;
							} else {
								cPosition = childLength - 1;
							}
						}
					}
					newDbId = mListAdapter.getDbId(gPosition, cPosition);
				}
				else {
					gPosition = -1;
				}

			} else {
				// selected position is child
				gPosition = selectedGroupChildPosition[0];
				int cPosition2 = selectedGroupChildPosition[1];
				if (next) {
					cPosition2++;
				} else {
					cPosition2--;
				}
				if (cPosition2 < mListAdapter.getChildrenCount(gPosition) && cPosition2 > -1) {
					// within bounds of child count
					newDbId = mListAdapter.getDbId(gPosition, cPosition2);
					cPosition = cPosition2;
				} else {
					if (next) {
						gPosition++;
					} else {
						gPosition--;
					}
					if (gPosition < mListAdapter.getGroupCount() && gPosition > -1) {
						newDbId = mListAdapter.getDbId(gPosition, -1);
					}
					else {
						gPosition = -1;
						cPosition = -1;
					}
				}
			}
		}
		// Ids of 0 or below count as not found. The stored listposition is passed, not the current
		// scroll position.
		if (newDbId > 0) {
			onMessageClickListener.onMessageClick(newDbId,
					account, folder, listposition, conversationMsgDBid);
			selectedGroupChildPosition[0] = gPosition;
			selectedGroupChildPosition[1] = cPosition;
			selectedDatabaseId = newDbId;
			return true;
		}
		return false;
	}

	/**
	 * The task records at construction whether the open message is among the ids. Collapsing all
	 * threads also removes their ids from the expanded set through the collapse listener.
	 */
	private void deleteMessages(Integer[] msgIds) {
		new DeleteMessageTask(msgIds).execute();
		mListAdapter.clearSelection();

		collapseAllGroups();
	}

	/**
	 * Only thread view has expandable groups, so flat lists are left untouched.
	 */
	private void collapseAllGroups() {
		if (isThreadView && mListAdapter != null && mListView != null) {
			int totalMsgCount = mListAdapter.getGroupCount();
			for (int i = 0; i < totalMsgCount; i++) {
				if (mListView.isGroupExpanded(i)) {
					mListView.collapseGroup(i);
				}
			}
		}
	}

	/**
	 * Unless the restart came from onUpdateUI, the load-more footer is replaced by the loading
	 * view; checking the footer count keeps it from being added twice. The loader captures the
	 * folder, search, conversation and filter fields as they are right now.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		if (!loadUpdateUI) {
			removeFooterView();
			if (mListView.getFooterViewsCount() == 0) {
				mListView.addFooterView(loadingView);
			}

		} else {
			loadUpdateUI = false;
		}

		return new MessageCursorLoader(getActivity(), msgDb, folder,
				accountId, searchString, conversationMsgDBid, isThreadView, showOnlyUnread, showOnlyStared, orderBy);
	}

	/**
	 * Hands the new cursor to the adapter, which closes the old one. The posted runnable runs
	 * after the list has updated: it drops the loading view, re-expands tracked threads, scrolls
	 * back and, once, opens the row at the saved position or reports an empty list. setFooterView
	 * runs before the runnable.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		log.d("messageList onLoaderFinished called");
		mListAdapter.changeCursor(data);
		mListView.post(new Runnable() {

			@Override
			public void run() {
				mListView.removeFooterView(loadingView);

				// expand group views with ids in expandedGroupDatabaseIds
				for (Integer gPosition : mListAdapter.getGroupPositions(expandedGroupDatabaseIds)) {
					mListView.expandGroup(gPosition);
				}

				mListView.setSelection(listposition);

				if (openFirst) {
					openFirst = false;
					if (mListAdapter.getGroupCount() > 0) {
						try {
							// The row is bound through getGroupView and clicked, so it goes
							// through the group click listener like a user tap.
							mListView.performItemClick(
									mListAdapter.getGroupView(listposition,
											false, null, null), listposition,
									listposition);
						} catch (IllegalStateException e) {
							log.e(
									"Error open first message: "
											+ e.getMessage(), e.getStackTrace());
						}
					} else {
						// no messages in folder left
						// go back to folder view
						if (onMessageDeleteListener != null) {
							onMessageDeleteListener
									.onMessageListDeleteClick();
						}
					}
				}
			}
		});
		setFooterView();
	}

	/**
	 * Drops the adapter's cursor once the loader releases it, so the list stops reading it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mListAdapter.changeCursor(null);
	}

	/**
	 * Only request type 0 reloads the list. The current scroll position is kept unless the
	 * one-time flag from the arguments is still set, and the restart is skipped when the fragment
	 * is not attached.
	 */
	@Override
	public void onUpdateUI(int requestType) {
		if (requestType == 0) {
			log.d("updateui called in messagelist");
			loadUpdateUI = true;
			// save current list position
			if (ignoreFirstUpdateUI) {
				ignoreFirstUpdateUI = false;
			} else {
				listposition = mListView.getFirstVisiblePosition();
			}
			if (isAdded()) {
				LoaderManager.getInstance(this).restartLoader(1, null, this);
			}
		}
	}

	/**
	 * The smart inbox reloads on any update. Other lists reload when the account matches and the
	 * folder is null, meaning any folder, or equal ignoring case. this.accountId must be non-null.
	 */
	@Override
	public void onUpdateMessageList(String accountId, String folder) {
		if (this.accountId.equals("smartInbox_ID")) {
			onUpdateUI(0);
		} else if (accountId != null && accountId.equals(this.accountId)) {
			if (folder == null
					|| (folder != null && folder.equalsIgnoreCase(this.folder))) {
				onUpdateUI(0);
			}
		}
	}

	public void refreshMessageList() {
		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Group rows come from the loader's cursor and each group's children from a separate
	 * per-thread query. Selection, thread selection and pending star states are all keyed by
	 * message database id, not by position.
	 */
	private class MessageThreadListAdapter extends CursorTreeAdapter {

		private LayoutInflater inflater;

		/** bind cursor columns to member variables */
		private int subjectCol, fromCol, toCol, dateCol, isreadCol, idCol,
				delCol, flagCol, prioCol, refCol, threadidCol, threadcountCol,
				readcountCol, attCol, accountCol,
				sizeCol, smimeCol, processCol;
		/** keeps track selected message items */
		private HashSet<Integer> selectedPositions = new HashSet<Integer>();
		/** keeps track of selected thread group items */
		private HashSet<Integer> selectedGroupIds = new HashSet<Integer>();
		/**
		 * keeps track used to remember star changes while screen is reloading
		 * the cursor -> message database id, star state
		 */
		private SparseArray<Boolean> starChanges = new SparseArray<Boolean>();

		ContactLoader contactPL;
		/**
		 * Set once per adapter from the sender flags in priority order: nickname, display name,
		 * email, personal, otherwise 99. It is passed through to the contact loader.
		 */
		final int configDisplayName;
		{
			if (showContactNickName) {
				configDisplayName = 1;
			} else if (showContactName) {
				configDisplayName = 0;
			} else if (showEmail) {
				configDisplayName = 2;
			} else if (showPersonal) {
				configDisplayName = 3;
			} else {
				configDisplayName = 99;
			}

		}

		/**
		 * A null cursor leaves the previous column indexes in place.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			if (cursor != null) {
				subjectCol = cursor.getColumnIndex("m_suject");
				fromCol = cursor.getColumnIndex("m_from");
				toCol = cursor.getColumnIndex("m_to");
				dateCol = cursor.getColumnIndex("m_date");
				isreadCol = cursor.getColumnIndex("m_read");
				idCol = cursor.getColumnIndex("_id");
				delCol = cursor.getColumnIndex("m_deleted");
				flagCol = cursor.getColumnIndex("m_flagged");
				prioCol = cursor.getColumnIndex("m_important");
				refCol = cursor.getColumnIndex("m_reference");
				threadidCol = cursor.getColumnIndex("m_thread_id");
				threadcountCol = cursor.getColumnIndex("threadcount");
				readcountCol = cursor.getColumnIndex("readcount");
				attCol = cursor.getColumnIndex("a_count");
				accountCol = cursor.getColumnIndex("m_account");
				sizeCol = cursor.getColumnIndex("m_size");
				processCol = cursor.getColumnIndex("m_processed");
				smimeCol = cursor.getColumnIndex("m_smime");
			}
		}

		public HashSet<Integer> getSelected() {
			return selectedPositions;
		}

		public void clearSelection() {
			selectedPositions.clear();
			notifyDataSetChanged();
		}

		/**
		 * Each group adds its own id and every id of its thread child query, whether or not the
		 * group is expanded.
		 */
		public void selectAll() {
			for (int i = 0; i < getGroupCount(); i++) {
				Cursor groupCur = getGroup(i);
				selectedPositions.add(groupCur.getInt(idCol));
				Cursor childCursor = getChildrenCursor(groupCur);
				while (childCursor.moveToNext()) {
					selectedPositions.add(childCursor.getInt(idCol));
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * select or deselect all messages in thread
		 * 
		 * @param position
		 * @param state
		 */
		public void toggleThread(int position, boolean state) {
			Cursor gCursor = getGroup(position);
			int groupId = gCursor.getInt(idCol);
			Cursor childCursor = getChildrenCursor(gCursor);
			if (childCursor.moveToFirst()) {
				if (state) {
					selectedPositions.add(childCursor.getInt(idCol));
					selectedGroupIds.add(groupId);
				} else {
					selectedPositions.remove(childCursor.getInt(idCol));
					selectedGroupIds.remove(groupId);
				}
				while (childCursor.moveToNext()) {
					if (state) {
						selectedPositions.add(childCursor.getInt(idCol));
					} else {
						selectedPositions.remove(childCursor.getInt(idCol));
					}
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Expects the head's database id, as stored by toggleThread; the parameter name reads as a
		 * position.
		 */
		public boolean isThreadChecked(int position) {
			return selectedGroupIds.contains(position);
		}

		/**
		 * Only records the state for redraws; starListener writes the database.
		 */
		public void toggleStar(int msgDbId, boolean state) {
			starChanges.put(msgDbId, state);
		}

		public boolean isMsgChecked() {
			boolean ret = false;
			ret = !selectedPositions.isEmpty();
			return ret;
		}

		/**
		 * Child position -1 selects the group row itself. getGroup and getChild move the shared
		 * cursors, so callers should not rely on a cursor position across this call. A null cursor
		 * yields -1.
		 */
		public int getDbId(int groupPosition, int childPosition) {
			Cursor cursor = null;
			if (childPosition == -1) {
				cursor = (Cursor) getGroup(groupPosition);
			} else {
				cursor = (Cursor) getChild(groupPosition, childPosition);
			}
			return (cursor != null) ? cursor.getInt(idCol) : -1;
		}

		/**
		 * @param databaseIds
		 * @return group positions of matching message list item database ids
		 */
		public ArrayList<Integer> getGroupPositions(HashSet<Integer> databaseIds) {
			ArrayList<Integer> groupPositions = new ArrayList<Integer>();
			if (!databaseIds.isEmpty()) {
				Cursor cursor = getCursor();
				if (cursor != null) {
					// The scan starts from the first row, whatever the shared cursor currently
					// points at. It stops early once every id has been found.
					cursor.moveToPosition(-1);
					while (cursor.moveToNext()) {
						if (databaseIds.contains(cursor.getInt(idCol))) {
							groupPositions.add(cursor.getPosition());
							// Every id is in a set and each row is looked at once, so the size
							// check is a valid early exit once all ids are found.
							if (groupPositions.size() == databaseIds.size()) {
								break;
							}
						}
					}
				}
			}
			return groupPositions;
		}

		/**
		 * Starts without a cursor and with auto-requery on; the data arrives through changeCursor
		 * from onLoadFinished.
		 */
		public MessageThreadListAdapter(Context context) {
			super(null, context, true);
			contactPL = new ContactLoader(context, 0);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor,
				boolean isLastChild) {
			MessageListItemThreadChild childView = (MessageListItemThreadChild) view;
			bindView(cursor, childView);
		}

		/**
		 * Threads of two or more messages in thread view get the expand toggle instead of the
		 * check box. Its listener is detached while its state is set so binding does not expand or
		 * collapse. An expanded head shows the subject in expandText and its check box, which then
		 * selects the whole thread.
		 */
		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {
			MessageListItemThreadGroup groupView = (MessageListItemThreadGroup) view;
			groupView.threadcount = cursor.getInt(threadcountCol);
			groupView.readcount = cursor.getInt(readcountCol);
			bindView(cursor, groupView);
			if (groupView.threadcount < 2 || isThreadView == false) {
				groupView.hide(groupView.expandButton);
				if (showCheckBox) {
					groupView.show(groupView.chkBox);
				}
			} else {// threadcount >= 2 && threadView
				groupView.show(groupView.expandButton);
				groupView.hide(groupView.chkBox);
				
				groupView.expandButton.setOnCheckedChangeListener(null);
				groupView.expandButton.setFocusable(false);
				groupView.expandButton.setChecked(isExpanded);
				
				// bind here as tags won't work with
				// convertviews on children
				groupView.expandButton
						.setOnCheckedChangeListener(groupToggleListener);
			}
			if (isExpanded) {
				groupView.hide(groupView.indicatorLayout);
				groupView.hide(groupView.contactBadge);
				groupView.show(groupView.expandText);
				groupView.expandText.setText(groupView.subject.getText());
				groupView.show(groupView.chkBox);
			} else {
				if (showIndicator) {
					groupView.show(groupView.indicatorLayout);
				}
				if (showContactBadge) {
					groupView.show(groupView.contactBadge);
				}
				groupView.hide(groupView.expandText);
			}
		}

		/**
		 * Copies the row's data into the item fields and fills the shared views; group and child
		 * rows both use it.
		 */
		private void bindView(Cursor cursor, MessageListItem ret) {
			ret.accountId = cursor.getString(accountCol);
			ret.folder = cursor.getString(cursor
					.getColumnIndex("m_folder"));
			ret.localUID = cursor.getString(cursor
					.getColumnIndex("m_local_uid"));
			ret.isRead = cursor.getInt(isreadCol) == 1;
			ret.databaseID = cursor.getInt(idCol);
			ret.isDeleted = cursor.getInt(delCol) == 1;
			ret.isFlagged = cursor.getInt(flagCol) == 1;
			ret.isPriorityHigh = cursor.getInt(prioCol) == 1;
			// Conversation links are shown only in a plain listing and only for messages with a
			// stored reference.
			ret.hasConversation = !(cursor.isNull(refCol))
					&& (conversationMsgDBid == -1);
			ret.threadid = cursor.getInt(threadidCol);
			ret.attachmentCount = cursor.getInt(attCol);
			ret.position = cursor.getPosition();
			ret.toText = cursor.getString(toCol);
			ret.fromText = cursor.getString(fromCol);

			// MIME-encoded subjects are decoded; an unsupported charset shows the raw value and a
			// null subject becomes empty text.
			String subject = "";
			try {
				subject = (cursor.getString(subjectCol) != null) ? MimeUtility
						.decodeText(cursor.getString(subjectCol)) : "";
			} catch (UnsupportedEncodingException e) {
				subject = cursor.getString(subjectCol);
			}
			
			int smimeFlags = cursor.getInt(smimeCol);
			int msgSize = cursor.getInt(sizeCol);
			int processed = cursor.getInt(processCol);

			ret.subject.setText(subject);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(cursor.getLong(dateCol));
			// Today's messages show only the time. Any other day shows the date, plus the time
			// when the preference is on. Day and year are compared, so the same calendar day a
			// year earlier still shows the date.
			if (calendar.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance()
					.get(Calendar.DAY_OF_YEAR)
					|| calendar.get(Calendar.YEAR) != Calendar.getInstance()
							.get(Calendar.YEAR)) {
				if (showDateTime) {
					ret.date.setText(R2Mail2.DATE_FORMAT.format(calendar
							.getTime())
							+ " - "
							+ R2Mail2.TIME_FORMAT.format(calendar.getTime()));
				} else {
					ret.date.setText(R2Mail2.DATE_FORMAT.format(calendar
							.getTime()));
				}
			} else {
				ret.date.setText(R2Mail2.TIME_FORMAT.format(calendar.getTime()));
			}

			if (ret.size != null) {
				if (msgSize > 0) {
					ret.size.setVisibility(View.VISIBLE);
					// Integer division rounds down: 1500 bytes shows "1KB" and 800 bytes shows
					// "0KB".
					ret.size.setText(msgSize / 1024 + "KB");
				} else {
					ret.hide(ret.size);
				}
			}

			if (showIndicator) {
				ret.show(ret.indicatorLayout);

				// indicators

				if (ret.isPriorityHigh) {
					ret.indImportant.setVisibility(View.VISIBLE);
				} else {
					ret.indImportant.setVisibility(View.GONE);
				}

				// The small star indicator appears only when the star toggle is hidden, so a flag
				// is not shown twice.
				if (ret.isFlagged && (!showStar)) {
					ret.indStar.setVisibility(View.VISIBLE);
				} else {
					ret.indStar.setVisibility(View.GONE);
				}

				if (ret.attachmentCount > 0) {
					ret.indAttachment.setVisibility(View.VISIBLE);
				} else {
					ret.indAttachment.setVisibility(View.GONE);
				}

				// bit 1: forwarded
				if ((processed & 1) == 1) {
					// A processed value of 3 has both bits set, so both the forward and the reply
					// icon are shown.
					ret.indFwd.setVisibility(View.VISIBLE);
				} else {
					ret.indFwd.setVisibility(View.GONE);
				}

				// bit 2: replied
				if ((processed & 2) == 2) {
					ret.indReply.setVisibility(View.VISIBLE);
				} else {
					ret.indReply.setVisibility(View.GONE);
				}

				// S/MIME states that include a signature
				if (smimeFlags == 1
						|| smimeFlags == 5
						|| smimeFlags == 3
						|| smimeFlags == 10
						|| smimeFlags == 12
						|| smimeFlags == 13
						|| smimeFlags == 15) {
					ret.indSigned.setVisibility(View.VISIBLE);
				} else {
					ret.indSigned.setVisibility(View.GONE);
				}

				// S/MIME states that include encryption
				if (smimeFlags == 4
						|| smimeFlags == 5
						|| smimeFlags == 2
						|| smimeFlags == 11
						|| smimeFlags == 12
						|| smimeFlags == 14
						|| smimeFlags == 15) {
					ret.indEncrypt.setVisibility(View.VISIBLE);
				} else {
					ret.indEncrypt.setVisibility(View.GONE);
				}

			} else {
				ret.hide(ret.indicatorLayout);
			}
			// The account indicator is always made visible but coloured only in the smart inbox,
			// where each account has its colour and -1 means none. account must be set here.
			ret.show(ret.accountIndicator);

			if (R2Mail2.SMART_INBOX
					&& account.getId().equals("smartInbox_ID")) {
				// show account indicator view
				int ind = R2Mail2.COLOR_MAP.get(ret.accountId);
				if (ind != -1) {
					ret.accountIndicator.setBackgroundColor(ind);
				}
			}

		}

		/**
		 * Queries the thread's messages ordered by "m_date", limited to the fragment's folder and
		 * account id.
		 */
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// Given the group, we return a cursor for all the children within
			// that
			// group
			return msgDb.getThreadChildCursor(
					groupCursor.getInt(threadidCol),
					"m_date", folder, account
							.getId());
		}

		/**
		 * Child rows cache their subviews on the row object so binding does not search the layout
		 * again; they have no expand toggle, expand text or thread unread indicator.
		 */
		@Override
		protected View newChildView(Context context, Cursor cursor,
				boolean isLastChild, ViewGroup parent) {
			MessageListItemThreadChild listChild = (MessageListItemThreadChild) inflater
					.inflate(R.layout.message_list_item_chld, parent, false);
			listChild.accountIndicator = listChild
					.findViewById(R.id.message_list_smart_inbox_indicator);
			listChild.openIndicator = listChild
					.findViewById(R.id.message_list_open_indicator);
			listChild.subject = (TextView) listChild
					.findViewById(R.id.message_list_item_subject);
			listChild.from = (TextView) listChild
					.findViewById(R.id.message_list_item_from);
			listChild.to = (TextView) listChild
					.findViewById(R.id.message_list_item_to);
			listChild.date = (TextView) listChild
					.findViewById(R.id.message_list_item_date);
			listChild.contactBadge = (QuickContactBadge) listChild
					.findViewById(R.id.message_list_item_contact_badge);
			listChild.chkBox = (CheckBox) listChild
					.findViewById(R.id.message_list_item_chkbox);
			listChild.star = (ToggleButton) listChild
					.findViewById(R.id.message_list_item_flagged);

			listChild.indicatorLayout = (LinearLayout) listChild
					.findViewById(R.id.message_list_item_ind_layout);
			listChild.indReply = (ImageView) listChild
					.findViewById(R.id.message_list_item_ind_reply);
			listChild.indFwd = (ImageView) listChild
					.findViewById(R.id.message_list_item_ind_fwd);
			listChild.indSigned = (ImageView) listChild
					.findViewById(R.id.message_list_item_ind_signed);
			listChild.indEncrypt = (ImageView) listChild
					.findViewById(R.id.message_list_item_ind_enc);
			listChild.indStar = (ImageView) listChild
					.findViewById(R.id.message_list_item_ind_star);
			listChild.indImportant = (ImageView) listChild
					.findViewById(R.id.message_list_item_ind_important);
			listChild.indAttachment = (ImageView) listChild
					.findViewById(R.id.message_list_item_ind_attachment);
			
			return listChild;
		}

		/**
		 * Same as newChildView, plus the expand text, the expand toggle and the thread unread
		 * stripe that only group rows have.
		 */
		@Override
		protected View newGroupView(Context context, Cursor cursor,
				boolean isExpanded, ViewGroup parent) {
			MessageListItemThreadGroup listGroup = (MessageListItemThreadGroup) inflater
					.inflate(R.layout.message_list_item_grp, parent, false);
			listGroup.accountIndicator = listGroup
					.findViewById(R.id.message_list_smart_inbox_indicator);
			listGroup.openIndicator = listGroup
					.findViewById(R.id.message_list_open_indicator);
			listGroup.subject = (TextView) listGroup
					.findViewById(R.id.message_list_item_subject);
			listGroup.from = (TextView) listGroup
					.findViewById(R.id.message_list_item_from);
			listGroup.to = (TextView) listGroup
					.findViewById(R.id.message_list_item_to);
			listGroup.date = (TextView) listGroup
					.findViewById(R.id.message_list_item_date);
			listGroup.contactBadge = (QuickContactBadge) listGroup
					.findViewById(R.id.message_list_item_contact_badge);
			listGroup.chkBox = (CheckBox) listGroup
					.findViewById(R.id.message_list_item_chkbox);
			listGroup.star = (ToggleButton) listGroup
					.findViewById(R.id.message_list_item_flagged);

			listGroup.indicatorLayout = (LinearLayout) listGroup
					.findViewById(R.id.message_list_item_ind_layout);
			listGroup.indReply = (ImageView) listGroup
					.findViewById(R.id.message_list_item_ind_reply);
			listGroup.indFwd = (ImageView) listGroup
					.findViewById(R.id.message_list_item_ind_fwd);
			listGroup.indSigned = (ImageView) listGroup
					.findViewById(R.id.message_list_item_ind_signed);
			listGroup.indEncrypt = (ImageView) listGroup
					.findViewById(R.id.message_list_item_ind_enc);
			listGroup.indStar = (ImageView) listGroup
					.findViewById(R.id.message_list_item_ind_star);
			listGroup.indImportant = (ImageView) listGroup
					.findViewById(R.id.message_list_item_ind_important);
			listGroup.indAttachment = (ImageView) listGroup
					.findViewById(R.id.message_list_item_ind_attachment);

			listGroup.expandText = (TextView) listGroup
					.findViewById(R.id.message_list_item_expand_text);
			listGroup.expandButton = (ToggleButton) listGroup
					.findViewById(R.id.message_list_item_expand_toggle);
			listGroup.threadUnreadIndicator = listGroup
					.findViewById(R.id.message_list_thread_unread_indicator);

			return listGroup;
		}

		/**
		 * The base class binds through bindChildView; setView then applies star, selection and
		 * contact state, and the stored positions let the listeners find this row's thread again.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			MessageListItemThreadChild ret = (MessageListItemThreadChild) super
					.getChildView(groupPosition, childPosition, isLastChild,
							convertView, parent);
			setView(ret);
			ret.groupid = groupPosition;
			ret.childid = childPosition;

			return ret;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			MessageListItemThreadGroup ret = (MessageListItemThreadGroup) super
					.getGroupView(groupPosition, isExpanded, convertView, parent);
			setView(ret);
			
			// The unread stripe shows only on a collapsed thread with fewer read than total
			// messages. Example: 5 messages with 3 read shows it; 5 of 5 read hides it.
			if (isExpanded || ret.threadcount <= ret.readcount) {
				ret.threadUnreadIndicator.setBackgroundColor(Color.TRANSPARENT);
				ret.hide(ret.threadUnreadIndicator);
			} else {
				ret.threadUnreadIndicator.setBackgroundColor(unreadColorID);
				ret.show(ret.threadUnreadIndicator);
			}
			
			ret.groupid = groupPosition;
			ret.isExpanded = isExpanded;
			// An expanded head always gets the read background, overriding the selected or unread
			// colour set in setView.
			if (isExpanded) {
				ret.setBackgroundColor(readColorID);
				if (ret.openIndicator != null) {
					ret.openIndicator.setBackgroundColor(readColorID);
				}
			}

			return ret;
		}
		
		/**
		 * Applies the state that is not in the cursor: pending star changes, check marks from the
		 * selection set, background colours, contact badge and sender or recipient names.
		 */
		private void setView(MessageListItem ret) {
			if (ret.star != null) {
				if (showStar) {
					ret.star.setFocusable(false);
					// Listeners are detached while states are set, so rebinding a recycled view
					// does not write the database or change the selection.
					ret.star.setOnCheckedChangeListener(null);

					boolean flagged;
					if (starChanges.get(ret.databaseID) != null) {
						flagged = starChanges.get(ret.databaseID);
					} else {
						flagged = ret.isFlagged;
					}

					ret.star.setChecked(flagged);

					// rebind to avoid listener beeing removed
					// in child views
					ret.star.setOnCheckedChangeListener(starListener);
				} else {
					ret.hide(ret.star);
				}
			}

			if (ret.chkBox != null) {
				ret.chkBox.setOnCheckedChangeListener(null);
				ret.chkBox.setChecked(selectedPositions
						.contains(ret.databaseID));
				// rebind to avoid listener beeing removed
				// in child views
				ret.chkBox.setOnCheckedChangeListener(checkListener);

				if (showCheckBox) {
					ret.chkBox.setFocusable(false);
				} else {
					ret.hide(ret.chkBox);
				}
			}

			// Background priority is selected, then unread, then read. Only read rows update the
			// open indicator.
			if (this.selectedPositions.contains(ret.databaseID)) {
				ret.setBackgroundColor(selectedColorID);
			} else if (ret.isRead == false) {
				ret.setBackgroundColor(unreadColorID);
			} else {
				if (ret.openIndicator != null) {
					if (selectedDatabaseId == ret.databaseID) {
						ret.openIndicator.setBackgroundColor(openColorID);
					} else {
						ret.openIndicator.setBackgroundColor(Color.TRANSPARENT);
					}
				}
				ret.setBackgroundColor(readColorID);
			}

			if (ret.contactBadge != null) {
				if (showContactBadge) {
					String email;
					// Sent folders show the recipient, all others the sender; folder must be
					// non-null and account set here.
					if (folder.equals("R2Mail2.SENT")
							|| folder.equals(account.getFolderSent())) {
						email = ret.toText;
					} else {
						email = ret.fromText;
					}

					Contact contact = new Contact(email);
					ret.show(ret.contactBadge);

					if (contact.getInternetAddress() != null) {
						ret.contactBadge
								.assignContactFromEmail(contact
										.getEmailAddressWithFallback(), true);
						contactPL.loadContactPicture(email, ret.contactBadge, configDisplayName);
					} else {
						ret.contactBadge
								.assignContactFromEmail(contact
										.getEmailAddressWithFallback(), true);
						ret.contactBadge
								.setImageResource(R.drawable.ic_contact_picture);

					}

				} else {
					ret.hide(ret.contactBadge);
				}
			}


			// With the from-to preference both lines are filled with prefixes; otherwise only the
			// relevant one is filled and the other hidden.
			if (showfromTo) {
				contactPL.loadContactDisplayName(ret.fromText, getString(R.string.from) + ": ", ret.from, configDisplayName);
				contactPL.loadContactDisplayName(ret.toText, getString(R.string.to) + ": ", ret.to, configDisplayName);
			} else {
				if (folder.equals("R2Mail2.SENT")
						|| folder.equals(account.getFolderSent())) {
					
					contactPL.loadContactDisplayName(ret.toText, null, ret.to, configDisplayName);
					
					ret.from.setVisibility(View.GONE);
				} else {
					contactPL.loadContactDisplayName(ret.fromText, null, ret.from, configDisplayName);
					
					ret.to.setVisibility(View.GONE);
				}
			}
			
			
		}

	}

	/**
	 * Static, so it keeps no reference to the fragment; all query inputs are copied in at
	 * construction and fixed for that load.
	 */
	private final static class MessageCursorLoader extends CursorLoader {

		MessageDatabase mHelper;

		private String folder;
		private String accountId;
		private String searchString;
		private int convDBid;
		private boolean thread;
		private boolean onlyUnread;
		private boolean onlyFlagged;
		private String orderBy;

		

		/* Runs on a worker thread */
		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			// A conversation id takes precedence over search; without a search string the plain
			// folder query with the filters is used.
			if (convDBid != -1) {
				cursor = mHelper.getConversationCursor(
						convDBid, orderBy, folder, accountId);
			} else if (searchString == null) {
				cursor = mHelper.getLocalMessageCursor(
						accountId, folder, orderBy, null, thread, onlyUnread, onlyFlagged);
			} else {
				// search
				HashMap<String, String> searchMap = new HashMap<String, String>();
				// A prefix limits the search to one column pair and is cut off by its length (5, 3
				// or 8 characters). Example: "subject:invoice" searches m_suject for "invoice"; a
				// space after the colon stays in the term. Text without a prefix goes to subject,
				// from, to and cc.
				if (searchString.startsWith("from:")
						|| searchString.startsWith("From:")) {
					searchMap.put("m_from", searchString
							.substring(5));
				} else if (searchString.startsWith("to:")
						|| searchString.startsWith("To:")) {
					searchMap.put("m_to", searchString
							.substring(3));
					searchMap.put("m_cc", searchString
							.substring(3));
				} else if (searchString.startsWith("subject:")
						|| searchString.startsWith("Subject:")) {
					searchMap.put("m_suject", searchString
							.substring(8));
				} else {
					searchMap.put("m_suject", searchString);
					searchMap.put("m_from", searchString);
					searchMap.put("m_to", searchString);
					searchMap.put("m_cc", searchString);
				}

				cursor = mHelper.getLocalMessageCursor(
						accountId, folder, orderBy, searchMap, thread, onlyUnread, onlyFlagged);
			}
			// Ensure the cursor window is filled
			if (cursor != null) {
				cursor.getCount();
			}
			return cursor;
		}

		/**
		 * Runs on the UI thread
		 */
		public MessageCursorLoader(Context c, MessageDatabase msgDB,
				String folder, String accountId, String searchString,
				int convDBid, boolean thread, boolean onlyUnread, boolean onlyFlagged, String orderBy) {
			super(c);
			mHelper = msgDB;
			this.folder = folder;
			this.accountId = accountId;
			this.searchString = searchString;
			this.convDBid = convDBid;
			this.thread = thread;
			this.onlyUnread = onlyUnread;
			this.onlyFlagged = onlyFlagged;
			this.orderBy = orderBy;
		}

	}

	// delete options
	private class DeleteMessageTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Filled in the constructor on the UI thread, where each id is also compared with the open
		 * message id.
		 */
		int[] idsToDel;
		boolean currentMsgIsDeleted = false;

		public DeleteMessageTask(Integer[] msgIds) {
			idsToDel = new int[msgIds.length];
			for (int i = 0; i < msgIds.length; i++) {
				if (msgIds[i] == selectedDatabaseId) {
					currentMsgIsDeleted = true;
				}
				idsToDel[i] = msgIds[i];
			}
		}

		@Override
		protected void onPreExecute() {
			handler.showProgressDialog(
					saveGetString(R.string.messagelist_deleting_message_progress),
					false, null);
		}

		/**
		 * Returns 1 on success and -1 when there are no ids or the number conversion fails.
		 */
		@Override
		protected Integer doInBackground(Void... v) {
			if (idsToDel != null) {
				try {
					msgDb.deleteMessage(idsToDel);
					return 1;
				} catch (NumberFormatException e) {
					log.e(
							"Error deleting message with ids " + idsToDel,
							e.getStackTrace());
					handler.showError(saveGetString(R.string.messagelist_error_deleting_message));
				}
			}
			return -1;
		}

		/**
		 * If the open message was deleted and a listener exists, the listener takes over;
		 * otherwise the list and main UI update.
		 */
		@Override
		protected void onPostExecute(Integer state) {
			handler.hideProgressDialog();
			if (state == 1) {

				if (onMessageDeleteListener != null && currentMsgIsDeleted) {
					onMessageDeleteListener.onMessageListDeleteClick();
				} else {
					handler.updateMessageList(accountId, folder);
					// update main UI
					handler.updateUI(3);
				}
			}
		}
	};

	private class DeleteLocalCopyTask extends AsyncTask<Void, Void, Integer> {

		int[] idsToDel;

		public DeleteLocalCopyTask(Integer[] msgIds) {
			idsToDel = new int[msgIds.length];
			for (int i = 0; i < msgIds.length; i++) {
				idsToDel[i] = msgIds[i];
			}
		}

		@Override
		protected void onPreExecute() {
			handler.showProgressDialog(
					saveGetString(R.string.messagelist_deleting_message_progress),
					false, null);
		}

		@Override
		protected Integer doInBackground(Void... v) {
			if (idsToDel != null) {
				try {
					// A failure stops the loop, so later ids keep their local copy and the list is
					// not updated.
					for (int id : idsToDel) {
						msgDb.removeMessage(id, true);
					}
					return 1;
				} catch (NumberFormatException e) {
					log.e(
							"Error deleting local copy of message with ids "
									+ idsToDel, e.getStackTrace());
					handler.showError(saveGetString(R.string.messagelist_error_deleting_message));
				}
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer state) {
			handler.hideProgressDialog();
			if (state == 1) {
				handler.updateMessageList(accountId, folder);
				// update main UI
				handler.updateUI(3);
			}
		}
	};

	// move task
	private class MoveMessageTaks extends AsyncTask<String, Void, String> {
		/**
		 * Keeps the caller's array as given; the caller must not change it while the move runs.
		 */
		int[] idsToMove;

		public MoveMessageTaks(int[] ids) {
			idsToMove = ids;
		}

		@Override
		protected void onPreExecute() {
			handler.showProgressDialog(
					saveGetString(R.string.messagelist_moving_message_progress),
					false, null);
		}

		@Override
		protected String doInBackground(String... folder) {
			if (idsToMove != null) {
				try {
					msgDb.moveMessage(idsToMove, account.getId(),
							folder[0]);
				} catch (NumberFormatException e) {
					log.e("Error Moving message with id "
							+ idsToMove, e.getStackTrace());
					return e.getMessage();
				} catch (IOException e) {
					log.e("Error Moving message with id "
							+ idsToMove, e.getStackTrace());
					return e.getMessage();
				}
			}
			return null;
		}

		/**
		 * A null folder is passed on success, so the update is not limited to one folder.
		 */
		@Override
		protected void onPostExecute(String error) {
			handler.hideProgressDialog();
			if (error != null) {
				handler.showError(saveGetString(R.string.messagelist_error_moving_message));
			} else {
				handler.updateMessageList(accountId, null);
				// update main UI
				handler.updateUI(3);
			}
		}
	}

	private class ResyncFolderTask extends AsyncTask<String, Void, String> {
		private String resyncFolder;

		@Override
		protected void onPreExecute() {
			handler.showProgressBar(saveGetString(R.string.menu_resync_folder));
		}

		@Override
		protected String doInBackground(String... folder) {
			resyncFolder = folder[0];
			Transport transport = Transport.getInstance(app, account, handler);
			try {
				transport.resyncRemoteUIDs(resyncFolder);
			} catch (MessagingException e) {
				log.e("Error resyncing folder " + resyncFolder + ": "
						+ e.getMessage(), e.getStackTrace());
				return e.getMessage() != null ? e.getMessage() : e.toString();
			} finally {
				// The transport is disconnected whether the resync succeeds or fails.
				transport.disconnect();
			}
			return null;
		}

		/**
		 * The list of the resynced folder is updated even after an error, once the error is shown.
		 */
		@Override
		protected void onPostExecute(String error) {
			handler.hideProgressBar();
			if (error != null) {
				handler.showError(error);
			}
			handler.updateMessageList(accountId, resyncFolder);
		}
	}

	private class ForwardAsAttachmentTask extends
			AsyncTask<Integer, Void, Void> {

		/**
		 * Everything runs in the background, including starting the composer. Messages that are
		 * still not downloaded are left out; any listed exception aborts the whole forward and
		 * shows one error.
		 */
		@Override
		protected Void doInBackground(Integer... msgIDs) {
			handler.showProgressDialog(
					saveGetString(R.string.localmsg_progress_downloading_message));
			log.d("forward message as attachment: downloading message");
			try {
				Intent i = new Intent(getActivity(), MessageComposer.class);
				ArrayList<String> attachments = new ArrayList<String>();
				for (Integer msgId : msgIDs) {
					if (!msgDb.isMessageDownloaded(msgId)) {
						msgDb.downloadAndStore(msgId, null, null);
					}
					LocalMessage msg = new LocalMessage(msgId, getActivity(), handler);
					if (msg.downloaded) {
						// The file name is the subject, cut to 20 characters, or "email" when it
						// is empty. Example: "Quarterly report for the team" becomes "Quarterly
						// report for.eml".
						String name = msg.getSubject();
						if (name.length() == 0) {
							name = "email";
						} else if (name.length() > 20) {
							name = name.substring(0, 20);
						}
						File out = Util.getDownloadFile(R2Mail2.TEMP_DIR, name
								+ ".eml");
						FileOutputStream o = new FileOutputStream(out);
						MimeMessage mm = msg.getMimeMessage();
						if (mm == null) {
							o.close();
							throw new IOException("MimeMessage is NULL");
						}
						mm.writeTo(o);
						o.close();
						attachments.add(out.getAbsolutePath());
					}
				}
				// The composer always gets the account id; the attachment list is added only if at
				// least one file was written.
				i.putExtra("at.brirono.android.r2mail2.intent.accountid", account.getId());
				if (attachments.size() > 0) {
					i.putExtra("at.brirono.android.r2mail2.intent.attachments", attachments);
				}

				startActivity(i);
			} catch (FileNotFoundException e) {
				log.e("Error downloading message: " + e.getMessage(), e
						.getStackTrace());
				handler.showError(saveGetString(R.string.localmsg_error_downloading_message));
			} catch (IOException e) {
				log.e("Error downloading message: " + e.getMessage(), e
						.getStackTrace());
				handler.showError(saveGetString(R.string.localmsg_error_downloading_message));
			} catch (MessagingException e) {
				log.e("Error downloading message: " + e.getMessage(), e
						.getStackTrace());
				handler.showError(saveGetString(R.string.localmsg_error_downloading_message));
			} catch (NoSuchAlgorithmException e) {
				log.e("Error downloading message: " + e.getMessage(), e
						.getStackTrace());
				handler.showError(saveGetString(R.string.localmsg_error_downloading_message));
			} catch (InvalidKeyException e) {
				log.e("Error downloading message: " + e.getMessage(), e
						.getStackTrace());
				handler.showError(saveGetString(R.string.localmsg_error_downloading_message));
			} catch (InvalidKeySpecException e) {
				log.e("Error downloading message: " + e.getMessage(), e
						.getStackTrace());
				handler.showError(saveGetString(R.string.localmsg_error_downloading_message));
			} catch (NoSuchPaddingException e) {
				log.e("Error downloading message: " + e.getMessage(), e
						.getStackTrace());
				handler.showError(saveGetString(R.string.localmsg_error_downloading_message));
			} catch (IllegalBlockSizeException e) {
				log.e("Error downloading message: " + e.getMessage(), e
						.getStackTrace());
				handler.showError(saveGetString(R.string.localmsg_error_downloading_message));
			} catch (BadPaddingException e) {
				log.e("Error downloading message: " + e.getMessage(), e
						.getStackTrace());
				handler.showError(saveGetString(R.string.localmsg_error_downloading_message));
			} catch (InvalidAlgorithmParameterException e) {
				log.e("Error downloading message: " + e.getMessage(), e
						.getStackTrace());
				handler.showError(saveGetString(R.string.localmsg_error_downloading_message));
			}
			// Reached after success and after each caught exception, so the progress dialog is
			// hidden in both cases.
			handler.hideProgressDialog();
			return null;
		}

	}

	/**
	 * Only flips the box; checkListener then updates the selection and the action mode. Rows
	 * without a check box are left alone.
	 */
	private void toggleSelectMessage(MessageListItem item) {
		if (item.chkBox != null) {
			item.chkBox.setChecked(!item.chkBox.isChecked());
		}
	}

	/**
	 * Starts the action bar mode when none is open; an open mode is finished once the selection is
	 * empty. The rows are redrawn in every case.
	 */
	public void refreshActionMode() {
		if (mActionMode == null) {
			mActionMode = getActivity().startActionMode(mActionModeCallback);
		} else {
			if (mListAdapter.selectedPositions.isEmpty()) {
				mActionMode.finish();
				mActionMode = null;
			} 
		}
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * The action bar actions work on the whole selection through doContextItemAction; destroying
	 * the mode clears the selection.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// A handled action closes the mode only with the uncheck-on-click preference;
			// otherwise the selection stays for further actions.
			boolean result = doContextItemAction(item,
					mListAdapter.getSelected());
			if (result) {
				if (uncheckOnClick) {
					mode.finish(); // Action picked, so close the CAB
				}
			}
			return result;
		}

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			// The trash offers undelete instead of forward-as-attachment; every other folder
			// offers the reverse.
			inflater.inflate(R.menu.context_message_list, menu);
			if (folder != null && folder.equals("R2Mail2.TRASH")) {
				menu.removeItem(R.id.message_list_context_fwd_as_att);
			} else {
				menu.removeItem(R.id.message_list_context_undelete);
			}

			// from account selection list
			if ("POP".equals(account.getAccountType())
					|| accountId.equals("smartInbox_ID")
					|| accountId.equals("local")) {
				// Moving is unavailable for POP accounts, the smart inbox and the local account.
				menu.removeItem(R.id.message_list_context_move);
			}
			return true;
		}

		// Returning false reports the menu as unchanged, so the items set in onCreateActionMode
		// remain.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			mListAdapter.selectedPositions.clear();
			mListAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Example: a row shown unstarred is tapped; the shown state is false and the new one true, so
	 * the database is written and flags sync. A pending change overrides the cursor value, so a
	 * reload still shows the new state. A non-POP account syncs to the server only with background
	 * sync on.
	 */
	private CompoundButton.OnCheckedChangeListener starListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			MessageListItem parentItem = getMessageListItemParent(buttonView);
			Boolean pendingStar = mListAdapter.starChanges.get(parentItem.databaseID);
			boolean shownStar = (pendingStar != null) ? pendingStar : parentItem.isFlagged;
			mListAdapter.toggleStar(parentItem.databaseID, isChecked);
			// The database is written only when the state really differs from the one last shown,
			// which prevents repeated writes when a recycled view is bound again.
			if (shownStar != isChecked) {
				msgDb.changeMessageFlagged(
						parentItem.databaseID, isChecked);
				// update flags on server
				if (R2Mail2.BG_SYNC) {
					if (!"POP".equals(account.getAccountType())) {
						MailService.actionUpdateFlags(getActivity(), account
								.getId());
					}
				}
			}
		}
	};

	/**
	 * On an expanded thread head the box selects or clears the whole thread; any other row changes
	 * only its own id. The action mode is then started or ended to match.
	 */
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			MessageListItem groupView = getMessageListItemParent(buttonView);

			if (mListAdapter == null) {
				return;
			}
			// isGroup and isExpanded come from the row as last bound, so this reads the state
			// shown on screen.
			if (groupView.isGroup && groupView.isExpanded) {
				mListAdapter.toggleThread(groupView.groupid, isChecked);
			} else {
				if (isChecked) {
					mListAdapter.selectedPositions.add(groupView.databaseID);
				} else {
					mListAdapter.selectedPositions.remove(groupView.databaseID);
				}
			}
			refreshActionMode();
		}
	};

	/**
	 * Expands or collapses the thread from its toggle in thread view. A thread selected as a whole
	 * cannot collapse: the toggle is set back on, which calls this listener again, finds the
	 * thread still selected and ends without further change.
	 */
	private CompoundButton.OnCheckedChangeListener groupToggleListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			MessageListItemThreadGroup groupView = (MessageListItemThreadGroup) getMessageListItemParent(buttonView);
			if (groupView != null && isThreadView) {
				if (mListAdapter == null) {
					return;
				}
				if (mListAdapter.isThreadChecked(groupView.databaseID)) {
					// collapse not possible for selected groups
					buttonView.setChecked(true);
				} else {
					if (isChecked) {
						mListView.expandGroup(groupView.groupid);
					} else {
						mListView.collapseGroup(groupView.groupid);
					}
				}
			}
		}
	};


	/**
	 * An expanded thread head gets an empty menu. Other rows get read or unread, move and delete
	 * or undelete items that match the message and account.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Longpress in groupview
		if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo) {
			MessageListItem msgView = (MessageListItem) ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).targetView;
			if (msgView instanceof MessageListItemThreadGroup) {
				int groupid = ((MessageListItemThreadGroup) msgView).groupid;
				if (mListView.isGroupExpanded(groupid)) {
					menu.clear();
					return;
				}
			}

			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.context_message_list, menu);
			if (msgView.isRead) {
				menu.removeItem(R.id.message_list_context_mark_as_read);
			} else {
				menu.removeItem(R.id.message_list_context_mark_as_unread);
			}

			// from account selection
			if ("POP".equals(account.getAccountType())
					|| accountId.equals("smartInbox_ID")
					|| accountId.equals("local")) {
				menu.removeItem(R.id.message_list_context_move);
			}

			// Deleted messages offer only undelete and cannot be moved.
			if (msgView.isDeleted) {
				menu.removeItem(R.id.message_list_context_delete);
				menu.removeItem(R.id.message_list_context_move);
			} else {
				menu.removeItem(R.id.message_list_context_undelete);
			}

		}
	}

	/**
	 * A null item counts as handled. Other items act on the single pressed row; unknown items go
	 * to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item == null) {
			return true;
		}
		 
		if (item.getMenuInfo() instanceof ExpandableListView.ExpandableListContextMenuInfo
				&& ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).targetView instanceof MessageListItem) {
			MessageListItem msgListItem = (MessageListItem) ((ExpandableListView.ExpandableListContextMenuInfo) item
					.getMenuInfo()).targetView;
			// ExpandableLV
			HashSet<Integer> dbIds = new HashSet<Integer>();
			dbIds.add(msgListItem.databaseID);
			if (doContextItemAction(item, dbIds)) {
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}


	/**
	 * Runs one list action on the given ids. Returning true means handled, and with an action mode
	 * open it may close. update requests a list reload. A null item returns false without acting.
	 */
	private boolean doContextItemAction(MenuItem item, HashSet<Integer> dbIds) {
		if (item == null) {
			return false;
		}

		boolean ret = true;
		boolean update = true;

		// Works on a copy, because finishing the action mode clears the live selection before a
		// delete confirmation is answered.
		HashSet<Integer> ids = (dbIds != null) ? new HashSet<Integer>(dbIds)
				: new HashSet<Integer>();

		switch (item.getItemId()) {

		case R.id.message_list_context_delete: {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			boolean confirmDelete = prefs.getBoolean("prefKeyConfirmDeletionOfMessages", true);

			if (confirmDelete) {
				if (getActivity() != null) {
				    // The dialog captures the copied ids, so the delete uses the ids chosen when
				    // the menu item was tapped.
				    final HashSet<Integer> selectedDbIds = ids;
					new CustomDialog(getActivity(),
						saveGetString(R.string.messageview_ask_delete),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteMessages(selectedDbIds.toArray(new Integer[0]));
							}
						}, saveGetString(R.string.delete_action), null,
						saveGetString(R.string.cancel));
				}
			} else {
				deleteMessages(ids.toArray(new Integer[0]));// delete msg
			}
			// The delete task updates the list itself when it finishes, so no update is requested
			// here.
			update = false;
			break;
		}
		case R.id.message_list_context_undelete: {
			for (int id : ids) {
				msgDb.undeleteMessage(id);
			}
			mListAdapter.clearSelection();
			break;
		}
		case R.id.message_list_context_delete_local_copy: {
			if (!ids.isEmpty()) {
				new DeleteLocalCopyTask(ids.toArray(new Integer[0])).execute();
			} else {
				handler.showError(saveGetString(R.string.no_message_selected));
			}
			// Returns false, which keeps the action mode and its selection open while the task
			// runs, and skips flag syncing.
			ret = false;
			update = false;
			break;
		}
		case R.id.message_list_context_move: {
			// The folder dialog receives the ids; the move itself runs later through moveMessage.
			FolderDialog.folderToMove(getActivity(), accountId, ids.toArray(new Integer[0]));
			mListAdapter.clearSelection();
			update = false;
			break;
		}
		case R.id.message_list_context_mark_as_read: {
			for (int id : ids) {
				msgDb.markMessageAsRead(id);
			}
			// Passes the number of ids acted on, positive for read and negative for unread,
			// whether or not each message was in that state before.
			msgDb.changeFolderUnreadMsgCount(accountId, folder,
					ids.size());
			if (uncheckOnClick) {
				mListAdapter.clearSelection();
			}
			break;
		}
		case R.id.message_list_context_mark_as_unread: {
			for (int id : ids) {
				msgDb.markMessageAsUnread(id);
			}
			msgDb.changeFolderUnreadMsgCount(accountId, folder,
					-ids.size());
			if (uncheckOnClick) {
				mListAdapter.clearSelection();
			}
			break;
		}
		case R.id.message_list_context_fwd_as_att: {
			if (!ids.isEmpty()) {
				new ForwardAsAttachmentTask().execute(ids
						.toArray(new Integer[0]));
			} else {
				handler.showError(saveGetString(R.string.no_message_selected));
			}
			ret = false;
			update = false;
			break;
		}
		// Unknown items are reported as not handled.
		default: {
			ret = false;
			update = false;
		}
		}
		if (ret) {
			// update messagelist
			if (update) {
				// Clearing the flag makes the next onUpdateUI keep the current scroll position.
				ignoreFirstUpdateUI = false;
				handler.updateMessageList(accountId, folder);
				// update main UI
				handler.updateUI(3);
			}
			// sync flag changes to the server
			if (R2Mail2.BG_SYNC) {
				// Flag sync to the server runs after every handled action, including delete and
				// move, when background sync is on and the account is not POP.
				if (!"POP".equals(account.getAccountType())) {
					MailService.actionUpdateFlags(getActivity(), accountId);
				}
			}
		}
		return ret;
	}
	
	/**
	 * The refresh spinner is stopped at once; the folder check itself runs in the mail service.
	 */
	@Override
	public void onRefresh() {
		checkCurrentFolder();
		mSwipeLayout.setRefreshing(false);
	}

}
