/*
 * Shows an account's folder tree in a dialog-style activity and returns the folder the user taps
 * to the caller. Each static launcher stores its operation code as the "reqCode" extra and also
 * uses it as the request code. `onCreate` reads the account id, message ids and operation.
 * `onUpdateUI(2)` then sets the title and asks the embedded `FolderListFragment` to display
 * folders for that operation. Clicks come back through `onFolderClick`, and `exit` fills
 * `returnIntent`. `RefreshFolderListTask` reloads the folder list in the background and redraws it
 * through the same `onUpdateUI(2)` path.
 */
package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.fragments.FolderListFragment;
import at.brirono.android.r2mail2.ui.FolderTreeFolder;

import javax.mail.MessagingException;

public class FolderDialog extends BasicFragmentDialogActivity implements Constants, FolderListFragment.OnFolderClickListener, CallbackHandler.OnUpdateUIListener {
	
	/**
	 * Operation codes, used both as the request code and as the "reqCode" extra that picks the
	 * title and display mode.
	 */
	public static final int FOLDER_TO_OPEN = 1000;
	public static final int FOLDER_TO_MOVE = 2000;	
	public static final int FOLDER_TO_CREATE = 3000;
	public static final int FOLDER_TO_DELETE = 4000;
	public static final int FOLDER_TO_SUBSCRIBE = 5000;
	
	public static final String INTENT_KEY_MSGID = "at.rundquarad.android.r2mail2.intent.INTENT_KEY_MSGID";
	public static final String INTENT_KEY_ACCOUNTID = "at.rundquarad.android.r2mail2.intent.INTENT_KEY_ACCOUNTID";
	public static final String INTENT_KEY_FOLDER_SEP = "at.rundquarad.android.r2mail2.intent.INTENT_KEY_FOLDER_SEP";
	
	public static final String RETURN_KEY_MSGID = "at.rundquarad.android.r2mail2.intent.RETURN_KEY_MSGID";
	public static final String RETURN_KEY_ACCOUNTID = "at.rundquarad.android.r2mail2.intent.RETURN_KEY_ACCOUNTID";
	public static final String RETURN_KEY_FOLDER = "at.rundquarad.android.r2mail2.intent.RETURN_KEY_FOLDER";

	private FolderListFragment folderFragment;
	/**
	 * Created once in the constructor and shared by `onCancel` and `exit`, so the result always
	 * goes out in this one intent.
	 */
	private Intent returnIntent;
	private int reqCode;
	private int[] msgIds;
	private String accountid;
	private TextView tvTitle;

	public static void folderToOpen(Activity parentActivity, String accountid) {
		Intent i = new Intent();
		i.setClass(parentActivity, FolderDialog.class);
		i.putExtra("reqCode", FOLDER_TO_OPEN);
		i.putExtra(INTENT_KEY_ACCOUNTID, accountid); 
		parentActivity.startActivityForResult(i, FOLDER_TO_OPEN );
	}

	/**
	 * The ids are copied to an `int[]` to put them in the intent; a null element would throw when
	 * it is unboxed.
	 */
	public static void folderToMove(Activity parentActivity, String accountId, Integer[] msgIds) {
		if (parentActivity == null)	{
			return;
		}
		
		Intent i = new Intent();
		i.setClass(parentActivity, FolderDialog.class);
		i.putExtra("reqCode", FOLDER_TO_MOVE);
		i.putExtra(INTENT_KEY_ACCOUNTID, accountId);
		
		int[] intIds = new int[msgIds.length];
		for (int j = 0; j < msgIds.length; j++) {
			intIds[j] = msgIds[j];
		}
		i.putExtra(INTENT_KEY_MSGID, intIds);
		parentActivity.startActivityForResult(i, FOLDER_TO_MOVE);
	}

	public static void folderToCreate(Activity parentActivity, String accountId) {
		if (parentActivity == null) {
			return;
		}	
		Intent i = new Intent();
		i.setClass(parentActivity, FolderDialog.class);
		i.putExtra("reqCode", FOLDER_TO_CREATE);
		i.putExtra(INTENT_KEY_ACCOUNTID, accountId);
		parentActivity.startActivityForResult(i, FOLDER_TO_CREATE );
	}
	
	public static void folderToDelete(Activity parentActivity, String accountId) {
		if (parentActivity == null) {
			return;
		}	
		Intent i = new Intent();
		i.setClass(parentActivity, FolderDialog.class);
		i.putExtra("reqCode", FOLDER_TO_DELETE);
		i.putExtra(INTENT_KEY_ACCOUNTID, accountId);
		parentActivity.startActivityForResult(i, FOLDER_TO_DELETE );
	}
	
	public static void folderToSubscribe(Activity parentActivity, String accountId) {
		if (parentActivity == null) {
			return;
		}	
		Intent i = new Intent();
		i.setClass(parentActivity, FolderDialog.class);
		i.putExtra("reqCode", FOLDER_TO_SUBSCRIBE);
		i.putExtra(INTENT_KEY_ACCOUNTID, accountId);
		parentActivity.startActivityForResult(i, FOLDER_TO_SUBSCRIBE );
	}

	public FolderDialog() {
		returnIntent = new Intent();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_dialog_activity);
		
		tvTitle = (TextView) findViewById(R.id.folder_dialog_title);
		final ImageView refreshButton = (ImageView) findViewById(R.id.folder_dialog_refresh_button);
		
		Bundle b = getIntent().getExtras(); 
		if (b != null) {
			reqCode = b.getInt("reqCode", -1);	
			msgIds = b.getIntArray(INTENT_KEY_MSGID);
			accountid = b.getString(INTENT_KEY_ACCOUNTID);
		}
		// Registration comes before the account check, so it happens even when the activity
		// cancels right away.
		handler.addOnUpdateListener(this);

		if (accountid == null) {
			onCancel();
			return;
		} else if ("smartInbox_ID".equals(accountid)) {
			refreshButton.setVisibility(View.GONE);
		} 
		
		folderFragment = (FolderListFragment)getSupportFragmentManager().findFragmentById(R.id.folder_dialog_folderlist_fragment);
		if (folderFragment != null) {
			folderFragment.setOnFolderClickListner(this);
		}
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new RefreshFolderListTask(accountid).execute(FolderDialog.this);
			}
		});
		// Initial display uses the same path as a finished refresh.
		onUpdateUI(2);
	}

	@Override
	public void onFolderClick(FolderTreeFolder folder) {
		exit(folder);
	}


	@Override
	public void onUpdateMessageList(String accountid, String folder) {}

	@Override
	public void onUpdateUI(int operation) {
		// Only operation 2 is handled; any other value is ignored.
		if (operation == 2) {
			switch (reqCode) {
			case FOLDER_TO_OPEN:
				tvTitle.setText(getResources().getString(R.string.folder_dialog_open));
				if (folderFragment != null) {
					// Open, move and subscribe pass mode 1 to `displayFolder`, while create and
					// delete pass 3.
					folderFragment.displayFolder(this, accountid, false, 1);
				}
				break;
			case FOLDER_TO_MOVE:
				tvTitle.setText(getResources().getString(R.string.folder_dialog_move));
				if (folderFragment != null) {
					folderFragment.displayFolder(this, accountid, false, 1);
				}
				break;
			case FOLDER_TO_CREATE:
				tvTitle.setText(getResources().getString(R.string.folder_dialog_add));
				if (folderFragment != null) {
					folderFragment.displayFolder(this, accountid, false, 3);
				}
				break;
			case FOLDER_TO_DELETE:
				tvTitle.setText(getResources().getString(R.string.folder_dialog_delete));
				if (folderFragment != null) {
					folderFragment.displayFolder(this, accountid, false, 3);
				}
				break;
			case FOLDER_TO_SUBSCRIBE:
				tvTitle.setText(getResources().getString(R.string.folder_dialog_subscribe));
				if (folderFragment != null) {
					folderFragment.displayFolder(this, accountid, false, 1);
				}
				break;
			default:
				// An unknown or missing reqCode (default -1) closes the dialog as cancelled.
				onCancel();
			}			
		} 
	}
	
	private void onCancel() {
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}
	
	private void exit(final FolderTreeFolder folder) {
		// The result carries the tapped folder's own account id and path, plus the message ids
		// when they were supplied for a move.
		if (folder == null || reqCode <= 0) {
			setResult(RESULT_CANCELED, returnIntent);
		} else {
			returnIntent.putExtra(RETURN_KEY_ACCOUNTID, folder.getAccountId());
			returnIntent.putExtra(RETURN_KEY_FOLDER, folder.getPath());
			if (msgIds != null) {
				returnIntent.putExtra(RETURN_KEY_MSGID, msgIds);
			}
			setResult(RESULT_OK, returnIntent);
		}
		finish();
	}
	
	
	
	@Override
	public void onBackPressed() {
		onCancel();
	}
	
	/**
	 * Runs `upateFolderList` for the captured account off the UI thread, with a progress dialog
	 * shown for the whole run.
	 */
	private class RefreshFolderListTask extends AsyncTask<Context, String, Integer> {

		private String accountid;
		
		public RefreshFolderListTask(String accountid) {
			this.accountid = accountid;
		}

		@Override
		protected void onPreExecute() {
			handler.showProgressDialog(getString(R.string.folderdialog_refreshing_folder_progress));
		}

		@Override
		protected Integer doInBackground(Context... params) {
			try {
				// A `MessagingException` becomes -1 and any normal return becomes 1;
				// `onPostExecute` branches on this value.
				msgDb.upateFolderList(accountid, null, true);
			} catch (MessagingException e) {
				log.e("Error refreshing folder list: " + e.getMessage(), e.getStackTrace());
				return -1;
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On failure an error dialog is shown and the old list stays; on success the list is
			// redrawn. The progress dialog is hidden in both cases.
			if (result == -1) {
				new CustomDialog(FolderDialog.this, FolderDialog.this.getResources().getString(R.string.folderdialog_error_refreshing_folder));
			} else {
				FolderDialog.this.onUpdateUI(2);
			}
			handler.hideProgressDialog();
		}
	}
}
