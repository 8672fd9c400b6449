/*
 * Base activity that ties app-wide setup to the Android lifecycle. It guards the window against
 * screenshots when not allowed, opens the message and certificate databases, registers with
 * MasterKeyCacheService while started, and closes the databases on destroy. UI work from elsewhere
 * flows through ActivityHandler: its public methods only post a Message with a what code, and
 * handleMessage later acts on views, dialogs and fragments. mIntentReceiver turns broadcast
 * intents into the same handler calls. isInFront, kept by onResume and onPause, decides which
 * posted messages still take effect.
 */
package at.brirono.android.r2mail2.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.r2mail2.ui.R2Mail2ActionBar;
import at.brirono.android.r2mail2.ui.R2Mail2ActionMode;

/**
 *
 * Base class for Activities.
 *
 *
 */
public class BasicFragmentActivity extends AppCompatActivity {

	/**
	 * Shared logger singleton, the same instance for every activity.
	 */
	protected FileLogger log = FileLogger.getInstance();

	/**
	 * Created in onCreate and null before it; public so other classes can post UI work through it.
	 */
	public ActivityHandler handler;

	/**
	 * Stays null when onCreate has not run, which saveGetString checks before use.
	 */
	R2Mail2 app;
	MessageDatabase msgDb;
	X509Database certDb;

	/**
	 * True from onResume until onPause; while false, handleMessage drops most UI messages.
	 */
	boolean isInFront;

	/** the app's own action bar, null until setActionBar() put it in place */
	protected R2Mail2ActionBar actionbar;

	/** bar of action buttons at the bottom of the window, null until setActionMode() */
	protected R2Mail2ActionMode actionmode;


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// FLAG_SECURE keeps the window's content out of screenshots; it is set before any view
		// exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (!R2Mail2.ALLOW_SCREENSHOTS) {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			}
		}

		app = (R2Mail2) getApplication();
		msgDb = R2Mail2.getMsgDb(this);
		certDb = R2Mail2.getCertDb(this);
		handler = new ActivityHandler(this);
		// The handler shows the spinner drawable while working and the refresh drawable otherwise,
		// with the rotation animation on the progress view.
		handler.setProgressActionbarProgressDrawable(R.drawable.ic_progress_spinner_ab);
		handler.setProgressActionbarNonProgressDrawable(R.drawable.ic_menu_refresh_dark);
		handler.setProgressActionbarProgressAnimation(R.layout.progress_actionbar_view, R.animator.rotate);

		// Runs before super.onCreate so the theme is in place before any view is inflated;
		// subclasses override applyTheme, as the dialog variant does.
		applyTheme();

		super.onCreate(savedInstanceState);
	}


	@Override
	public void onStart() {
		// Paired with stopActivity in onStop.
		MasterKeyCacheService.startActivity(this);
		super.onStart();
	}


	@Override
	public void onResume() {

		// Looked up here rather than in onCreate because subclasses set their layout after
		// super.onCreate; either view may be null, and handleMessage checks for that.
		LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
		TextView progressText = (TextView) findViewById(R.id.progress_text);
		handler.setProgressLayout(progressLayout);
		handler.setProgressText(progressText);

		isInFront = true;
		super.onResume();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A null result intent returns early for other requests; request 8 closes the activity
		// on any non-OK result, with or without data.
		if(data == null && requestCode != 8)
			return;

		// close when request 8 did not return successfully
		if(requestCode == 8) {

			// Example: request 8 coming back with RESULT_CANCELED finishes this activity.
			if(resultCode != Activity.RESULT_OK) {
				finish();
			}
		}
	}


	@Override
	public void onPause() {
		isInFront = false;
		super.onPause();
	}


	@SuppressLint("NewApi")
	@Override
	public void onStop() {
		MasterKeyCacheService.stopActivity(this);
		super.onStop();
	}


	@Override
	protected void onDestroy() {

		// Closes the databases fetched in onCreate.
		R2Mail2.closeMsgDb(this);
		R2Mail2.closeCertDb(this);
		super.onDestroy();
	}


	/**
	 * Returns the described String Resource. If the onCreate() method wasn't called,
	 * i.e. the app is killed and restored, an empty string is returned instead of
	 * a NullPointerException.
	 *
	 * @param id
	 * @return
	 */
	public String saveGetString(int id) {
		// Example: called before onCreate has run, app is null and "" comes back.
		String result = "";

		if(app != null) {

			result = app.getString(id);
		}

		return result;
	}


	/**
	 * Returns the described String Resource. If the onCreate() method wasn't called,
	 * i.e. the app is killed and restored, an empty string is returned instead of
	 * a NullPointerException.
	 *
	 * @param id
	 * @param formatArgs
	 * @return
	 */
	public String saveGetString(int id, Object... formatArgs) {
		String result = "";

		if(app != null) {

			// formatArgs fill the resource's format placeholders; "" is still returned while app
			// is null.
			result = app.getString(id, formatArgs);
		}

		return result;
	}


	/**
	 * As task root the activity stays open; with other activities below it, it leaves via
	 * onBackPressed or finish depending on backInsteadOfExit.
	 */
	public void exitIfNotTaskRoot() {

		if(! isTaskRoot()) {

			if(backInsteadOfExit)
				onBackPressed();

			else
				finish();
		}

	}


	@SuppressLint("NewApi")
	@Override
	public boolean dispatchKeyEvent (KeyEvent event) {

		int keyCode = event.getKeyCode();

		if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0)) {
			event.getAction();
		}

		// Every key event, menu key included, goes on to the default dispatch unchanged.
		return super.dispatchKeyEvent(event);
	}



	/**
	 * When true, exits go through onBackPressed instead of finish; false until
	 * setBackInsteadOfExit changes it.
	 */
	private boolean backInsteadOfExit = false;

	/**
	 * Implements the receiver for broadcast intents
	 */
	protected final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		// Matches the action against each known string and forwards the extras to the handler
		// method of the same meaning; an action matching none is ignored.
		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_SHOW_PROGRESS")) {

				String text = intent.getStringExtra("at.brirono.android.r2mail2.inent.BROADCAST_INTENT_TEXT");

				if(text != null) {
					handler.showProgressBar(text);
				}

				else {
					// Fallback text when the intent carries none.
					handler.showProgressBar("Working...");
				}

			}

			else if(intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_HIDE_PROGRESS")) {
				handler.hideProgressBar();
			}

			else if(intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_UPDATE_UI")) {
				// Missing extra gives 0.
				handler.updateUI(intent.getIntExtra("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_UPDATE_UI", 0));
			}

			else if(intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_UPDATE_PROGRESS")) {

				// Reuses showProgressBar only to change the text; without text nothing happens.
				String text = intent.getStringExtra("at.brirono.android.r2mail2.inent.BROADCAST_INTENT_TEXT");

				if(text != null) {
					handler.showProgressBar(text);
				}
			}

			else if(intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_SHOW_ERROR")) {

				String text = intent.getStringExtra("at.brirono.android.r2mail2.inent.BROADCAST_INTENT_TEXT");

				if(text != null) {
					handler.showError(text);
				}
			}

			else if(intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_UPDATE_MESSAGE_LIST")) {

				String[] accounts = intent.getStringArrayExtra("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_UPDATE_MESSAGE_LIST");

				// Exactly two entries are passed on in order; any other length, or no extra, is
				// ignored.
				if(accounts != null && accounts.length == 2) {
					handler.updateMessageList(accounts[0], accounts[1]);
				}
			}

			else if(intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_SHOW_ACCOUNT_PROGRESS")) {

				// The text extra carries the account name here.
				String account = intent.getStringExtra("at.brirono.android.r2mail2.inent.BROADCAST_INTENT_TEXT");

				if(account != null) {
					handler.showAccountAction(account);
				}
			}

			else if(intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_HIDE_ACCOUNT_PROGRESS")) {

				String account = intent.getStringExtra("at.brirono.android.r2mail2.inent.BROADCAST_INTENT_TEXT");

				if(account != null) {
					handler.hideAccountAction(account);
				}
			}

		}
	};


	/**
	 * Refreshes the ActionBar.
	 *
	 */
	public void refreshActionBar() {
		// Makes the framework rebuild the options menu; handler message 2 arrives here.
		invalidateOptionsMenu();
	}



	@SuppressLint("NewApi")
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		// Stores one fixed key and value so the saved bundle is never empty.
		savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

		super.onSaveInstanceState(savedInstanceState);
	}



	/**
	 * Puts the app's own action bar (R2Mail2ActionBar) into the window's action bar as its
	 * custom view; subclasses fill it in refreshActionBar().
	 */
	public void setActionBar() {
		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			// Inflated without a parent; its layout params come with setCustomView.
			actionbar = (R2Mail2ActionBar) getLayoutInflater().inflate(R.layout.msglist_actionbar, null);
			ab.setCustomView(actionbar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// DISPLAY_SHOW_CUSTOM as the only option hides the title and home views.
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}
	}


	/**
	 * Adds the (hidden) action mode bar to the bottom of the window, or empties it when it is
	 * there already; the caller adds its buttons through getActionMode() and shows it.
	 */
	public void setActionMode() {
		if(actionmode == null) {
			// If the content frame is not found, nothing is added and actionmode stays null.
			ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
			if(content == null)
				return;
			// Inflated with the parent for layout params but not attached, then added once; later
			// calls reuse it.
			actionmode = (R2Mail2ActionMode) getLayoutInflater().inflate(R.layout.msglist_actionmode, content, false);
			content.addView(actionmode);
		}
		// Each call leaves the bar with no buttons.
		actionmode.clearActionButtons();
	}


	/**
	 * Null until setActionMode has added the bar.
	 */
	public R2Mail2ActionMode getActionMode() {
		return actionmode;
	}


	public void showActionMode() {
		// Does nothing while no bar exists.
		if(actionmode != null)
			actionmode.setVisibility(View.VISIBLE);
	}


	public void hideActionMode() {
		if(actionmode != null)
			actionmode.setVisibility(View.GONE);
	}



	protected void applyTheme() {

		// App-wide theme; BasicFragmentDialogActivity swaps in its dialog theme.
		setTheme(R2Mail2.THEME_ID);
	}


	public void setBackInsteadOfExit(boolean val) {
		backInsteadOfExit = val;
	}



	/**
	 * Handles messages
	 *
	 */
	public class ActivityHandler extends CallbackHandler {

		private Context context;


		/**
		 * The activity is kept as context for dialogs and toasts.
		 */
		ActivityHandler(Activity activity) {
			super(activity);
			context = activity;
		}


		/**
		 * && binds tighter than ||, so codes 6 and 9 pass even in the background. Example: code 4
		 * arriving after onPause is dropped, while code 9 still dismisses the dialog. Codes 1 and
		 * 14 run in any state.
		 */
		@Override
		public void handleMessage(Message msg) {

			// exit
			if(msg.what == 1) {

				if(backInsteadOfExit) {
					onBackPressed();
				}
				else
					finish();
			}

			// exit if not task root
			else if(msg.what == 14) {
				exitIfNotTaskRoot();
			}

			// hiding the progress dialog or bar is handled even in the background
			else if(isInFront && !isFinishing() || msg.what == 6 || msg.what == 9) {

				switch(msg.what) {

				case 2: // update action bar
					refreshActionBar();
					break;
				case 3: // remove fragment
					// arg1 carries the id from removeFragment; no fragment with that id means
					// nothing happens.
					int id = msg.arg1;
					FragmentManager fman = getSupportFragmentManager();
					Fragment frag = fman.findFragmentById(id);
					if(frag != null) {
						FragmentTransaction ft = fman.beginTransaction();
						ft.remove(frag);
						// commit schedules the removal rather than running it at once.
						ft.commit();
					}
					break;
				case 4: // show error dialog
					String message = (String) msg.obj;
					new CustomDialog(context, message);
					break;

				case 5: // show progress bar
					String newText = (String) msg.obj;
					// Only the text changes here; the layout becomes visible with code 7, while
					// the action bar spinner starts either way.
					if(progressLayout != null && newText != null && progressText != null) {
						progressText.setText(newText);
					}
					showAbProgress();
					break;

				case 6: // hide progress bar
					if(progressLayout != null)
						progressLayout.setVisibility(LinearLayout.GONE);

					hideAbProgress();
					break;

				case 7: // show progress bar popup
					if(progressLayout != null)
						progressLayout.setVisibility(LinearLayout.VISIBLE);
					break;

				case 8: // show progress dialog

					// obj is the DialogPackage built by the five-argument showProgressDialog.
					DialogPackage progressDialogText = (DialogPackage) msg.obj;

					// A showing dialog gets its settings replaced in place; a key listener is set
					// only when one is given, so an earlier one stays otherwise.
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.setMessage(progressDialogText.text);
						progressDialog.setCancelable(progressDialogText.isCancelAble);
						progressDialog.setOnCancelListener(progressDialogText.onCancelListener);
						progressDialog.setCanceledOnTouchOutside(progressDialogText.cancelOnOutsideTouch);
						if(progressDialogText.onClickListener != null)
							progressDialog.setOnKeyListener(progressDialogText.onClickListener);
					}
					else {
						progressDialog = new ProgressDialog(context);
						progressDialog.setTitle("");
						progressDialog.setMessage(progressDialogText.text);
						progressDialog.setCancelable(progressDialogText.isCancelAble);
						progressDialog.setOnCancelListener(progressDialogText.onCancelListener);
						progressDialog.setCanceledOnTouchOutside(progressDialogText.cancelOnOutsideTouch);
						if(progressDialogText.onClickListener != null)
							progressDialog.setOnKeyListener(progressDialogText.onClickListener);

						progressDialog.show();
					}
					break;

				case 9: // hide progress dialog
					if(progressDialog != null) {
						// dismiss can throw IllegalArgumentException when the window is gone; it
						// is ignored and the reference then stays set.
						try {
							progressDialog.dismiss();
							progressDialog = null;
						}
						catch(IllegalArgumentException ex) {}
					}
					break;

				case 10: // new progress dialog text
					// Changes text only; no dialog is created when none exists.
					if(progressDialog != null) {
						String newDialogText = (String) msg.obj;
						progressDialog.setMessage(newDialogText);
					}
					break;

				case 11: // show account progress
					String accountSyncing = (String) msg.obj;
					showAccountProgress(accountSyncing);
					break;

				case 12: // hide account progress
					String accountDone = (String) msg.obj;
					hideAccountProgress(accountDone);
					break;

				case 13: // show toast
					String toastMessage = (String) msg.obj;
					Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
					break;

				case 21: // show license error
					// Pressing the button sets R2Mail2.DEMO to false and calls updateUI(0).
					final String text = (String) msg.obj;

					new CustomDialog(context,
							text,
							new DialogInterface.OnClickListener() {


								public void onClick(DialogInterface dialog, int which) {

									R2Mail2.DEMO = false;
									updateUI(0);
								}
							});

					break;

				case 20: // show demo dialog

					if(!R2Mail2.DEMO_INFO_SHOWN) {
						// Set before showing, so the dialog appears at most once while the flag
						// stays true.
						R2Mail2.DEMO_INFO_SHOWN = true;

						new CustomDialog(context,
								getResources().getString(R.string.demo_warning),
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// The upgrade button opens an ACTION_VIEW intent; the cancel
								// button has no listener.
								Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=at.brirono.android.r2mail2license"));
								context.startActivity(marketIntent);

							}
						}, getResources().getString(R.string.demo_upgrade_button),
						null, getResources().getString(R.string.cancel));
					}
					break;

				default:
					// Codes not handled here go to CallbackHandler.
					super.handleMessage(msg);
				}
			}
		}


		@Override
		public void updateActionBar() {
			// Each posting method does no UI work itself; handleMessage acts on the code later.
			sendEmptyMessage(2);
		}


		@Override
		public void removeFragment(int id) {
			Message message = Message.obtain();
			message.what = 3;
			// arg1 carries the fragment id to case 3.
			message.arg1 = id;
			sendMessage(message);
		}


		@Override
		public void exit() {
			sendEmptyMessage(1);
		}


		@Override
		public void exitActivityIfNotRoot() {
			sendEmptyMessage(14);
		}


		@Override
		public void showError(String message) {
			Message showDialogEvent = Message.obtain();
			showDialogEvent.what = 4;
			showDialogEvent.obj = message;
			sendMessage(showDialogEvent);
		}


		@Override
		public void showProgressBar(String text) {

			Message progressEvent = Message.obtain();
			progressEvent.what = 5;
			progressEvent.obj = text;
			sendMessage(progressEvent);
		}


		@Override
		public void hideProgressBar() {

			Message hideProgressEvent = Message.obtain();
			hideProgressEvent.what = 6;
			sendMessage(hideProgressEvent);
		}


		@Override
		public void setProgressDialogText(String text) {
			Message message = Message.obtain();
			message.what = 10;
			message.obj = text;
			sendMessage(message);
		}


		/**
		 * onKey returning true consumes the key. Example: BACK gives false and is not consumed;
		 * any other key's first press gives true; repeats give false.
		 */
		private DialogInterface.OnKeyListener preventBackListener = new DialogInterface.OnKeyListener() { public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
		{return (keyCode != KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0);}};


		@Override
		public void showProgressDialog(String text) {
			// Defaults to a dialog that cannot be cancelled and has no cancel listener.
			this.showProgressDialog(text, false, null);
		}


		@Override
		public void showProgressDialog(String text, boolean isCancelable, DialogInterface.OnCancelListener onCancelListener ) {

			// Cancelable dialogs also cancel on outside touch with no key listener; others never
			// cancel on outside touch and get preventBackListener.
			if(isCancelable)
				showProgressDialog(text, isCancelable, onCancelListener, true, null);

			else
				showProgressDialog(text, isCancelable, onCancelListener, false, preventBackListener);
		}


		@Override
		public void showProgressDialog(String text, boolean isCancelable, DialogInterface.OnCancelListener onCancelListener, boolean cancelOnOutsideTouch, DialogInterface.OnKeyListener onKeyListener) {

			Message progressEvent = Message.obtain();
			progressEvent.what = 8;
			// DialogPackage bundles the five settings so case 8 can apply them together.
			progressEvent.obj = new DialogPackage(text, isCancelable, onCancelListener, cancelOnOutsideTouch, onKeyListener);
			sendMessage(progressEvent);
		}


		@Override
		public void hideProgressDialog() {

			Message hideProgressEvent = Message.obtain();
			hideProgressEvent.what = 9;
			sendMessage(hideProgressEvent);
		}


		@Override
		public void showDialog(int what) {
			// Posting code 9 first puts it ahead of the dialog message in the queue, so any
			// progress dialog is gone before the new dialog shows.
			hideProgressDialog();
			Message showDialogEvent = Message.obtain();
			// 0 shows the demo dialog, 1 and 2 the license dialog with different texts; any other
			// value only hides the progress dialog.
			switch (what) {

			case 0:
				showDialogEvent = Message.obtain();
				showDialogEvent.what = 20;
				sendEmptyMessage(20);

				break;
			case 2:

				showDialogEvent = Message.obtain();
				showDialogEvent.what = 21;
				// Example: with DEMO_COUNT 3 the format argument is 5 - 3 = 2.
				showDialogEvent.obj = getString(R.string.lic_timeout, 5 - R2Mail2.DEMO_COUNT);
				sendMessage(showDialogEvent);
				break;
			case 1: 			
				showDialogEvent = Message.obtain();
				showDialogEvent.what = 21;
				showDialogEvent.obj = getString(R.string.lic_error, 5 - R2Mail2.DEMO_COUNT);
				sendMessage(showDialogEvent);
				break;
			}
		}


		@Override
		public void toast(String message) {
			Message toastEvent = Message.obtain();
			toastEvent.what = 13;
			toastEvent.obj = message;
			sendMessage(toastEvent);
		}


		@Override
		public void showProgressBarPopup() {
			sendEmptyMessage(7);
		}


		@Override
		public void showAccountAction(String account) {

			Message progressEvent = Message.obtain();
			progressEvent.what = 11;
			progressEvent.obj = account;
			sendMessage(progressEvent);

		}


		@Override
		public void hideAccountAction(String account) {

			Message hideProgressEvent = Message.obtain();
			hideProgressEvent.what = 12;
			hideProgressEvent.obj = account;
			sendMessage(hideProgressEvent);

		}
	}

}
