/*
 * Base activity that applies the theme and the secure-window flag before the window is created,
 * and opens the message and certificate databases for its lifetime. Between onStart and onStop it
 * also registers with the master-key cache service. Work from any thread reaches the screen
 * through ActivityHandler: its public methods only post numbered messages, and handleMessage
 * performs the UI change later, on the handler's thread. The broadcast receiver turns progress,
 * error and account intents into those same handler calls. onResume gives the handler the current
 * progress views, and isInFront decides which messages are still acted on.
 */
package at.brirono.android.r2mail2.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;

public abstract class BasicActivity extends AppCompatActivity {

	/**
	 * Created in onCreate, so it is null until then; broadcasts and handler calls must not arrive
	 * before that.
	 */
	public ActivityHandler handler;
	R2Mail2 app;
	X509Database certDb;
	MessageDatabase msgDb;
	protected FileLogger log;	
	private boolean backInsteadOfExit;
	/**
	 * True by default and read in both onStart and onStop, so a subclass that changes it should do
	 * so before onStart and then leave it, keeping each service start paired with a stop.
	 */
	protected boolean triggerMasterPass;
	/**
	 * True only between onResume and onPause; while it is false, handleMessage drops most
	 * messages.
	 */
	boolean isInFront;


	public BasicActivity() {
		triggerMasterPass = true;
		this.log = FileLogger.getInstance();
		backInsteadOfExit = false;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set and before super.onCreate,
		// which is why this call comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		/* disable screenshots on API 11+ */
		if (Build.VERSION.SDK_INT >= 11 && !R2Mail2.ALLOW_SCREENSHOTS) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		// The databases fetched here are released through closeMsgDb and closeCertDb in onDestroy.
		app = (R2Mail2)getApplication();
		msgDb = R2Mail2.getMsgDb(this);
		certDb = R2Mail2.getCertDb(this);
		handler = new ActivityHandler(this);
		
		// Gives the handler the spinner drawables and rotation animation it uses for the
		// action-bar progress indicator.
		handler.setProgressActionbarProgressDrawable(R.drawable.ic_progress_spinner_ab);
		handler.setProgressActionbarNonProgressDrawable(R.drawable.ic_menu_refresh_dark);
		handler.setProgressActionbarProgressAnimation(R.layout.progress_actionbar_view, R.animator.rotate);

		// setTheme only takes effect before views are inflated, so the theme is set before
		// super.onCreate; subclasses change it by overriding applyTheme.
		applyTheme();

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		// Paired with stopActivity in onStop.
		if (triggerMasterPass) {
			MasterKeyCacheService.startActivity(this);
		}
		super.onStart();
	}


	@Override
	public void onResume() {
		// Looked up on every resume because each subclass supplies its own layout. If the layout
		// lacks these ids, both are null and handleMessage skips the progress popup.
		LinearLayout progressLayout = (LinearLayout)findViewById(R.id.progress_layout);
		TextView progressText = (TextView)findViewById(R.id.progress_text);
		
		handler.setProgressLayout(progressLayout);
		handler.setProgressText(progressText);
		
		this.isInFront = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		this.isInFront = false;
		super.onPause();
	}

	@Override
	public void onStop() {
		if (triggerMasterPass) {
			MasterKeyCacheService.stopActivity(this);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releases the databases obtained in onCreate.
		R2Mail2.closeMsgDb(this);
		R2Mail2.closeCertDb(this);
		super.onDestroy();
	}

	/**
	 * The receiver for progress, error and account action broadcasts.
	 */
	protected final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Each branch only calls the handler, so the actual UI work is deferred to
			// handleMessage.
			if (intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_SHOW_PROGRESS")) {
                handler.showProgressBar("Working...");
			} else if (intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_HIDE_PROGRESS")) {
                handler.hideProgressBar();
            } else if (intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_UPDATE_UI")) {
                // The update code is read as an int extra and defaults to 0 when absent.
                handler.updateUI(intent.getIntExtra("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_UPDATE_UI", 0));
            } else if (intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_UPDATE_PROGRESS")) {
                String s = intent.getStringExtra("at.brirono.android.r2mail2.inent.BROADCAST_INTENT_TEXT");
                // A missing text extra makes the broadcast do nothing, rather than show an empty
                // progress line.
                if (s != null) {
                    handler.showProgressBar(s);
                }
            } else if (intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_SHOW_ERROR")) {
                String error = intent.getStringExtra("at.brirono.android.r2mail2.inent.BROADCAST_INTENT_TEXT");
                if (error != null) {
                    handler.showError(error);
                }
            } else if(intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_SHOW_ACCOUNT_PROGRESS")) {
                String s = intent.getStringExtra("at.brirono.android.r2mail2.inent.BROADCAST_INTENT_TEXT");
                if(s != null) {
                    handler.showAccountAction(s);
                }
            } else if(intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_HIDE_ACCOUNT_PROGRESS")) {
                String s = intent.getStringExtra("at.brirono.android.r2mail2.inent.BROADCAST_INTENT_TEXT");
                if(s != null) {
                    handler.hideAccountAction(s);
                }
            }
		}
	};


	/**
	 * Returns an empty string, not null, when called before onCreate has set app.
	 */
	public String saveGetString(int id) {
		String s = "";
		if(app != null)
			s = app.getString(id);
		return s;
	}

	public String saveGetString(int id, Object... obj) {
		String s = "";
		if(app != null)
			s = app.getString(id, obj);
		return s;
	}

	/**
	 * Does nothing for the task's root activity, so the last screen stays open. Otherwise it
	 * leaves by back navigation or by finish, depending on backInsteadOfExit.
	 */
	public void exitfNotTaskRoot() {
		if(!isTaskRoot()) {
			if(backInsteadOfExit) {
				onBackPressed();
			} else {
				finish();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
			event.getAction();
		}

		return super.dispatchKeyEvent(event);
	}

	protected void applyTheme() {
		setTheme(R2Mail2.THEME_ID);
	}

	public void refreshActionBar() {
		invalidateOptionsMenu();
	}

    /**
     * Read when exit or lock messages are handled; true sends them through onBackPressed instead
     * of finish.
     */
    public void setBackInsteadOfExit(boolean backInsteadOfExit) {
        this.backInsteadOfExit = backInsteadOfExit;
    }

	@SuppressWarnings("EmptyMethod")
    public class ActivityHandler extends CallbackHandler {

		private Context context;

		/**
		 * The activity is kept as the context for dialogs, toasts and the store intent.
		 */
		ActivityHandler(Activity activity){
			super(activity);
			this.context = activity;
		}

		@Override
		public void updateActionBar() {
			// Like the other request methods, this posts a bare message code that handleMessage
			// turns into the UI action; code 2 refreshes the options menu.
			this.sendEmptyMessage(2);
		}

		@Override
		public void exit() {
			this.sendEmptyMessage(1);
		}

		@Override
		public void exitActivityIfNotRoot() {
			this.sendEmptyMessage(14);
		}

		@Override
        public void showError(String errStr) {
            Message msg = Message.obtain();
            msg.what = 4;
            msg.obj = errStr;
            this.sendMessage(msg);
        }

		public void showProgressBar(String message) {
			Message msg = Message.obtain();
			msg.what = 5;
			msg.obj = message;
			this.sendMessage(msg);
		}

		public void hideProgressBar() {
			this.sendEmptyMessage(6);
		}
		
		@Override
		@SuppressWarnings("unused")
		public void removeFragment(int intent) {
			
		}
		
		public void setProgressDialogText(String message) {
			Message msg = Message.obtain();
			msg.what = 10;
			msg.obj = message;
			this.sendMessage(msg);
		}

		public void showProgressDialog(String message) {
			this.showProgressDialog(message, false, null);
		}

		/**
		 * A cancelable dialog also cancels on an outside touch and gets no key listener. A
		 * non-cancelable one ignores outside touches and gets preventBackListener.
		 */
		public void showProgressDialog(String message, boolean cancelable, OnCancelListener cancelListener) {
			if (cancelable) {
				this.showProgressDialog(message, cancelable, cancelListener, true, null);
			} else {
				this.showProgressDialog(message, cancelable, cancelListener, false, preventBackListener);
			}
		}

		/**
		 * Returning true consumes a key. The back key is passed on, while other keys are consumed
		 * on their first press and passed on when they repeat.
		 */
		private OnKeyListener preventBackListener = new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)) {
					return false;
				}
				return event.getRepeatCount() == 0;
			}
		};

		public void showProgressDialog(String message, boolean isCancelAble, OnCancelListener onCancelListener, boolean cancelOnOutsideTouch, OnKeyListener onClickListener) {
			Message msg = Message.obtain();
			msg.what = 8;
			// DialogPackage carries all five settings, so handleMessage can apply them together.
			msg.obj = new CallbackHandler.DialogPackage(message, isCancelAble, onCancelListener, cancelOnOutsideTouch, onClickListener);
			this.sendMessage(msg);
		}

		public void hideProgressDialog() {
			this.sendEmptyMessage(9);
		}

		public void showDialog(int i) {
			// Any progress dialog is hidden first, even for an index that posts nothing else.
			hideProgressDialog();
			Message msg = Message.obtain();

			switch(i) {
				case 0: // demo ended
					sendEmptyMessage(20);
					break;
				case 1: // license retrieval error
					msg = Message.obtain();
					msg.what = 21;
					// The count argument is 5 minus DEMO_COUNT, so with DEMO_COUNT at 3 the string
					// receives 2.
					msg.obj = getString(R.string.lic_error, 5 - R2Mail2.DEMO_COUNT);
					sendMessage(msg);
					break;
				case 2: // license timeout
					msg = Message.obtain();
					msg.what = 21;
					msg.obj = getString(R.string.lic_timeout, 5 - R2Mail2.DEMO_COUNT);
					sendMessage(msg);
			}

		}
		

		public void toast(String msg) {
			Message message = Message.obtain();
			message.what = 13;
			message.obj = msg;
			this.sendMessage(message);
		}

		public void showProgressBarPopup() {
			sendEmptyMessage(7);
		}

		public void showAccountAction(String message) {
			Message msg = Message.obtain();
            msg.what = 11;
            msg.obj = message;
            sendMessage(msg);
		}

		public void hideAccountAction(String message) {
			Message msg = Message.obtain();
			msg.what = 12;
			msg.obj = message;
			sendMessage(msg);
		}

		@Override
		public void handleMessage(Message msg) {
			
			// Exit, lock and the two hide messages are handled even when the activity is in the
			// background or finishing; everything else needs it visible and not finishing, and is
			// otherwise dropped.
			if(msg.what == 1) { // exit

				if(backInsteadOfExit) {
					onBackPressed();
				} else {
					finish();
				}

			} else if(msg.what == 14) { // lock
				// Runs even when the activity is in the background, so a lock request can close
				// non-root screens.
				exitfNotTaskRoot();
			} else if((isInFront && !isFinishing()) || msg.what == 6 || msg.what == 9) {
				
				switch(msg.what) {
				case 12: { // hide account action
					hideAccountProgress((String) msg.obj);
					break;
				}
				case 9: { // hide progress dialog
					// dismiss can throw IllegalArgumentException once the dialog's window is
					// detached; the exception is caught so that a late hide cannot crash the
					// activity.
					if (progressDialog != null) {
						try {
							progressDialog.dismiss();
							progressDialog = null;
						} catch (IllegalArgumentException e) {
						}
					}
					break;
				}
				case 10: { // set progress dialog text
					if (progressDialog != null) {
						String s = (String) msg.obj;
						progressDialog.setMessage(s);
					}
					break;
				}

				case 8: { // show progress dialog
					DialogPackage dialogPackage = (DialogPackage) msg.obj;
					// A dialog that is already showing is reused and only reconfigured, so
					// repeated show requests never stack dialogs.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.setMessage(dialogPackage.text);
						progressDialog.setCancelable(dialogPackage.isCancelAble);
						progressDialog.setOnCancelListener(dialogPackage.onCancelListener);
						progressDialog.setCanceledOnTouchOutside(dialogPackage.cancelOnOutsideTouch);
						// A null key listener leaves any earlier listener on the reused dialog in
						// place.
						if (dialogPackage.onClickListener != null) {
							progressDialog.setOnKeyListener(dialogPackage.onClickListener);
						}
					} else {
						// The boolean after the text makes the dialog indeterminate, and the title
						// is left empty.
						progressDialog = ProgressDialog.show(context, "", dialogPackage.text, true, dialogPackage.isCancelAble, dialogPackage.onCancelListener);
						progressDialog.setCanceledOnTouchOutside(dialogPackage.cancelOnOutsideTouch);
						if (dialogPackage.onClickListener != null) {
							progressDialog.setOnKeyListener(dialogPackage.onClickListener);
						}
					}
					break;
				}

				case 4: { // error
					String s = (String)msg.obj;
					new CustomDialog(context, s);
					break;
				}

				case 5: { // show progress
					String s = (String)msg.obj;
					// update the progress text, either by popup
					if (progressLayout != null) {
						if (s != null && progressText != null) {
							progressText.setText(s);
						}
						progressLayout.setVisibility(View.VISIBLE);
					}
					// or by actionbar spinner
					showAbProgress();
					break;
				}

				case 6: { // hide progress
					if (progressLayout != null) {
						progressLayout.setVisibility(View.GONE);
					}
					// update actionbar progress spinner icon
					hideAbProgress();
					break;
				}

				case 7: { // show progress popup
					if (progressLayout != null) {
						progressLayout.setVisibility(View.VISIBLE);
					}
					break;
				}

				case 21: { // demo prohibition
					String s = (String)msg.obj;

					// Always true here, since only visible activities reach this case.
					if(isInFront) {
						new CustomDialog(context, s, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK clears the demo flag and asks for a full UI update with code
								// 0.
								R2Mail2.DEMO = false;
								updateUI(0);
							}
						});
					}

					break;
				}
				case 2: { // refresh action bar
					BasicActivity.this.refreshActionBar();
					break;
				}

				case 3: { // nothing to do
					break;
				}

				case 11: { // show account action
					showAccountProgress((String) msg.obj);
					break;
				}

				case 13: { // toast
					String s = (String) msg.obj;
					Toast.makeText(context, s, Toast.LENGTH_LONG).show();
					break;
				}

				case 20: { // final demo
					// DEMO_INFO_SHOWN is set before the dialog is built, so the warning appears at
					// most once while the flag stays set.
					if(isInFront && !R2Mail2.DEMO_INFO_SHOWN) {
						R2Mail2.DEMO_INFO_SHOWN = true;
						new CustomDialog(context,
								getResources().getString(R.string.demo_warning),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The upgrade button opens the store page named by this
										// market URI.
										Intent intent = new Intent(Intent.ACTION_VIEW,
												Uri.parse("market://details?id=at.brirono.android.r2mail2license"));
										context.startActivity(intent);
									}
								}, getResources().getString(R.string.demo_upgrade_button), null, getResources().getString(R.string.cancel));
					}
					break;
				}

				default: {
					// Codes not listed in this switch go to the base handler.
					super.handleMessage(msg);
				}

				}

			}

		}

	}


}
