package at.brirono.android.r2mail2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import at.brirono.android.r2mail2.provider.WidgetProvider;
import at.brirono.android.r2mail2.ui.AccountAdapter;

import java.util.ArrayList;

/**
 * Abstract handler that performs given actions on the UI
 */
public abstract class CallbackHandler extends Handler {

    /** update whole frontend */
    public static final int UUI_TYPE_ALL = 0;

    /** update frontend, because folder list changed */
    public static final int UUI_TYPE_FOLDER = 2;

    /** update frontend, because account (name) changed */
    public static final int UUI_TYPE_ACCOUNT = 3;

    /** update frontend, because message (download status) changed */
    public static final int UUI_TYPE_MESSAGE = 4;

    /** update frontend, because attachment download status changed */
    public static final int UUI_TYPE_ATTACHMENT = 5;

    /** update frontend, because certificate status may has changed */
    public static final int UUI_TYPE_CERTS = 6;

    /** reload current message, e.g. because signature/encryption status has changed */
    public static final int UUI_TYPE_MESSAGE_RELOAD = 7;

    /** Note added/Changed */
    public static final int UUI_TYPE_NOTE = 9;

    /** Note list changed */
    public static final int UUI_TYPE_NOTE_LIST = 8;


    /**
     * own dialog id: demo dialog
     */
    public static final int DIALOG_LIC_DEMO = 0;

    /**
     * Own dialog id: demo error. The value matches type 1 in the showDialog contract.
     */
    public static final int DIALOG_LIC_ERROR = 1;

    /**
     * Own dialog id: timeout expired. The value matches type 2 in the showDialog contract.
     */
    public static final int DIALOG_LIC_TIMEOUT = 2;


    /** message id: auto-exit */
    protected static final int MSG_EXIT = 1;

    /** message id: update action bar */
    protected static final int MSG_REFRESH_ACTIONBAR = 2;

    /** message id: remove fragment */
    protected static final int MSG_REMOVE_FRAG = 3;

    /** message id: show error message */
    protected static final int MSG_SHOW_ERROR = 4;

    /** message id: show progress text with progress animation */
    protected static final int MSG_PROGRESS_BAR_SHOW = 5;

    /** message id: hide progress text and progress animation */
    protected static final int MSG_PROGRESS_BAR_HIDE = 6;

    /** message id: show progress popup */
    protected static final int MSG_PROGRESS_BAR_POPUP = 7;

    /** message id: show progress dialog */
    protected static final int MSG_PROGRESS_DLG_SHOW = 8;

    /** message id: hide progress dialog */
    protected static final int MSG_PROGRESS_DLG_HIDE = 9;

    /** message id: change progress dialog text */
    protected static final int MSG_PROGRESS_DLG_TEXT = 10;

    /** message id: show account progress */
    protected static final int MSG_PROGRESS_ACCOUNT_SHOW = 11;

    /** message id: hide account progress */
    protected static final int MSG_PROGRESS_ACCOUNT_HIDE = 12;

    /** message id: finish activity if not root */
    protected static final int MSG_EXIT_IF_NOT_ROOT = 14;

    /** message id: toast message */
    protected static final int MSG_TOAST = 13;

    /** message id: show demo dialog */
    protected static final int MSG_DEMO_DIALOG = 20;

    /** message id: show demo error message */
    protected static final int MSG_DEMO_ERROR = 21;

    /**
     * Null for handlers built without an activity, as in the broadcast and dummy subclasses. The
     * base updateUI and updateMessageList then do nothing.
     */
    protected Activity activity;

    /**
     * Receives UI refresh callbacks. Both methods are called on the activity's UI thread.
     */
    public interface OnUpdateUIListener {

        void onUpdateMessageList(String accountID, String folder);

        /**
         * The type is one of the UUI_TYPE_* values.
         */
        void onUpdateUI(int type);
    }

    /**
     * Carries the arguments of the five-argument showProgressDialog overload in one object.
     */
    public class DialogPackage {
        public String text;

        public boolean isCancelAble;

        public DialogInterface.OnCancelListener onCancelListener;

        public boolean cancelOnOutsideTouch;

        public DialogInterface.OnKeyListener onClickListener;

        public DialogPackage(String text, boolean isCancelAble, DialogInterface.OnCancelListener onCancelListener, boolean cancelOnOutsideTouch, DialogInterface.OnKeyListener onClickListener) {
            this.text = text;
            this.isCancelAble = isCancelAble;
            this.onCancelListener = onCancelListener;
            this.cancelOnOutsideTouch = cancelOnOutsideTouch;
            this.onClickListener = onClickListener;
        }
    }

    /**
     * Iterated on the UI thread. Adding or removing a listener from inside a callback during that
     * loop throws ConcurrentModificationException.
     */
    private ArrayList<OnUpdateUIListener> onUpdateUIListListener = new ArrayList<OnUpdateUIListener>();

    protected TextView progressText = null;

    protected View progressLayout = null;

    protected ProgressDialog progressDialog = null;

    protected MenuItem progressAbItem = null;

    /**
     * -1 means no resource has been set.
     */
    protected int progressAbProgressView = -1;

    /**
     * -1 means no resource has been set. hideAbProgress only swaps the icon when this is positive.
     */
    protected int progressAbNonProgressView = -1;

    protected ImageView progressAbActionView = null;

    protected boolean progressViewShown = false;

    private Animation progressAbAnimation = null;

    private AccountAdapter accountAdapter = null;

    /**
     * The activity may be null. Methods that inflate views or load animations then need a non-null
     * activity.
     */
    public CallbackHandler(Activity activity) {
        this.activity = activity;
    }

    public void addOnUpdateListener(OnUpdateUIListener l) {
        onUpdateUIListListener.add(l);
    }

    public void removeOnUpdateListener(OnUpdateUIListener l) {
        onUpdateUIListListener.remove(l);
    }

    /**
     * updates the GUI
     *
     * @param type the type of the GUI update
     */
    public void updateUI(final int type) {
        // Without an activity there is no UI thread to post to, so the update is dropped.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Listeners are notified in the order they were added.
                    for (OnUpdateUIListener l : onUpdateUIListListener)
                        l.onUpdateUI(type);
                }
            });
        }
    }

    /**
     * @param accountID account id
     * @param folder    folder name
     */
    public void updateMessageList(final String accountID, final String folder) {
        if (activity != null) {
            // Widgets are refreshed right away on the calling thread. The listeners run later on
            // the UI thread.
            WidgetProvider.updateWidgets(activity);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (OnUpdateUIListener l : onUpdateUIListListener)
                        l.onUpdateMessageList(accountID, folder);
                }
            });
        }
    }

    public abstract void toast(String message);

    /**
     * updates/redraws the action bar
     */
    public abstract void updateActionBar();

    public abstract void removeFragment(int tag);

    /**
     * sets progress dialog layout with progress bar
     *
     * @param layout view that can be set into progress popup
     */
    public void setProgressLayout(View layout) {
        progressLayout = layout;
    }

    /**
     * sets progress dialog and bottom of the screen text view
     *
     * @param text text view
     */
    public void setProgressText(TextView text) {
        progressText = text;
    }

    /**
     * Sets the menu item that shows the progress status in the ActionBar.
     *
     * @param item MenuItem of ActionBar
     */
    public void setProgressActionbarItem(MenuItem item) {
        // Hides any progress shown on the old item first, so it does not keep an animating action
        // view.
        hideAbProgress();
        progressAbItem = item;
    }

    /**
     * Sets a drawable that is used to show a non progress status in the ActionBar
     *
     * @param resourceId resource id
     */
    public void setProgressActionbarNonProgressDrawable(int resourceId) {
        progressAbNonProgressView = resourceId;
    }

    /**
     * Sets a drawable that is used to show a progress status in the ActionBar
     *
     * @param resourceId resource id
     */
    public void setProgressActionbarProgressDrawable(int resourceId) {
        progressAbProgressView = resourceId;
    }

    /**
     * Sets a view and an animation that is used to show a progress in the ActionBar
     *
     * @param viewId        view resource id
     * @param animationId   animation resource id
     */
    public void setProgressActionbarProgressAnimation(int viewId, int animationId) {
        // Both ids must be positive. Otherwise nothing changes and any previously set view and
        // animation are kept.
        if (viewId > 0 && animationId > 0) {
            // Inflated without a parent. The view becomes the menu item's action view in
            // showAbProgress.
            progressAbActionView = (ImageView) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(viewId, null);
            progressAbAnimation = AnimationUtils.loadAnimation(activity, animationId);
            // Repeats until hideAbProgress clears the animation.
            progressAbAnimation.setRepeatCount(Animation.INFINITE);

            // show the progress popup when the animated view is clicked
            progressAbActionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    showProgressBarPopup();
                }
            });
        }
    }

    /**
     * Reflects the last showAbProgress or hideAbProgress call. It stays false while no menu item
     * is set.
     */
    public boolean isAbProgressShown() {
        return progressViewShown;
    }

    /**
     * Shows the added progress view in the actionbar
     */
    protected void showAbProgress() {
        // Nothing happens without a menu item, and the shown flag stays unchanged.
        if (progressAbItem != null) {
            if (progressAbActionView != null) {
                if (progressAbAnimation != null) {
                    progressAbActionView.startAnimation(progressAbAnimation);
                }

                // Undoes the off-screen shift applied in hideAbProgress.
                progressAbActionView.setTranslationX(0);
                progressAbItem.setActionView(progressAbActionView);
            } else {
                // Used when no animated view is set. If the resource is still -1 it is passed
                // through unchecked.
                progressAbItem.setIcon(progressAbProgressView);
            }
            progressViewShown = true;
        }
    }

    /**
     * Hide the progress view in the actionbar
     */
    protected void hideAbProgress() {
        if (progressAbItem != null) {
            if (progressAbActionView != null) {
                progressAbActionView.clearAnimation();
                // also move the progress view outside of the screen
                progressAbActionView.setTranslationX(1000);
                progressAbItem.setActionView(null);
            } else if (progressAbNonProgressView > 0) {
                progressAbItem.setIcon(progressAbNonProgressView);
            }
            // Set to false even when neither a view nor a non-progress icon was available to
            // change.
            progressViewShown = false;
        }
    }

    /**
     * Sets a account adapter that is used to show the account action at the
     * correct account
     * @param accountAdapter adapter showing the accounts
     */
    public void setAccountAdapter(AccountAdapter accountAdapter) {
        this.accountAdapter = accountAdapter;
    }

    /**
     * shows account as in progress
     *
     * @param accountID ID of account
     */
    protected void showAccountProgress(String accountID) {
        // Has no effect until setAccountAdapter has been called.
        if (accountAdapter != null) accountAdapter.addAccountProgress(accountID);
    }

    /**
     * removes account from showing in progress
     *
     * @param accountID ID of account
     */
    protected void hideAccountProgress(String accountID) {
        // Has no effect until setAccountAdapter has been called.
        if (accountAdapter != null) accountAdapter.removeAccountProgress(accountID);
    }

    /**
     * shows an error dialog
     *
     * @param errorMsg to display
     */
    public abstract void showError(String errorMsg);

    /**
     * Shows the progress view at the bottom
     *
     * @param messages to display
     */
    public abstract void showProgressBar(String messages);

    /**
     * Shows the progress view at the bottom as a popup
     */
    public abstract void showProgressBarPopup();

    /**
     * Hides the progress bottom view
     */
    public abstract void hideProgressBar();

    public abstract void showAccountAction(String accountID);

    public abstract void hideAccountAction(String accountID);

    /**
     * exit call
     */
    public abstract void exit();

    public abstract void exitActivityIfNotRoot();

    public abstract void showProgressDialog(String text);

    public abstract void showProgressDialog(String text, boolean cancelAble, DialogInterface.OnCancelListener onCancelListener);

    public abstract void showProgressDialog(String text, boolean isCancelAble, DialogInterface.OnCancelListener onCancelListener, boolean cancelOnOutsideTouch, DialogInterface.OnKeyListener onClickListener);

    public abstract void setProgressDialogText(String text);

    public abstract void hideProgressDialog();

    /**
     * Shows a demo dialog
     * @param type 0 = Demo dialog; 1 = Demo error; 2 = Timeout expired
     */
    public abstract void showDialog(int type);

}
