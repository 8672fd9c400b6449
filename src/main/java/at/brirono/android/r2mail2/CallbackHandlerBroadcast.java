/*
 * Forwards UI callbacks from code that has no Activity to the rest of the app as local broadcasts.
 * Each public call packs its arguments into a Message and posts it to this Handler. handleMessage
 * then turns the message id into an Intent action with extras and sends it through
 * LocalBroadcastManager. Receivers registered for the BROADCAST_INTENT_* actions get the update,
 * while listeners added with addOnUpdateListener are not called by these overrides. Calls with no
 * broadcast form, such as dialogs, toasts and exit, do nothing.
 */
package at.brirono.android.r2mail2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.brirono.android.r2mail2.provider.WidgetProvider;

public class CallbackHandlerBroadcast extends CallbackHandler {

    public static final String BROADCAST_INTENT_SHOW_ERROR = "at.brirono.android.r2mail2.intent.BROADCAST_INTENT_SHOW_ERROR";

    public static final String BROADCAST_INTENT_SHOW_PROGRESS = "at.brirono.android.r2mail2.intent.BROADCAST_INTENT_SHOW_PROGRESS";

    public static final String BROADCAST_INTENT_HIDE_PROGRESS = "at.brirono.android.r2mail2.intent.BROADCAST_INTENT_HIDE_PROGRESS";

    public static final String BROADCAST_INTENT_UPDATE_PROGRESS = "at.brirono.android.r2mail2.intent.BROADCAST_INTENT_UPDATE_PROGRESS";

    public static final String BROADCAST_INTENT_SHOW_ACCOUNT_PROGRESS = "at.brirono.android.r2mail2.intent.BROADCAST_INTENT_SHOW_ACCOUNT_PROGRESS";

    public static final String BROADCAST_INTENT_HIDE_ACCOUNT_PROGRESS = "at.brirono.android.r2mail2.intent.BROADCAST_INTENT_HIDE_ACCOUNT_PROGRESS";

    public static final String BROADCAST_INTENT_UPDATE_UI = "at.brirono.android.r2mail2.intent.BROADCAST_INTENT_UPDATE_UI";

    public static final String BROADCAST_INTENT_UPDATE_MESSAGE_LIST = "at.brirono.android.r2mail2.intent.BROADCAST_INTENT_UPDATE_MESSAGE_LIST";

    public static final String BROADCAST_INTENT_ACCOUNT = "at.brirono.android.r2mail2.intent.BROADCAST_INTENT_ACCOUNT";

    public static final String BROADCAST_INTENT_TEXT = "at.brirono.android.r2mail2.inent.BROADCAST_INTENT_TEXT";


    /**
     * Private ids 111 and 112 sit above the base class message ids (1 to 21), so they cannot clash
     * with them in handleMessage.
     */
    private final static int MSG_UPDATE_UI = 111;

    private final static int MSG_UPDATE_MESSAGE_LIST = 112;

    private final Context mContext;

    /**
     * The base activity stays null, so the inherited runOnUiThread paths would do nothing;
     * updateUI and updateMessageList are overridden to post messages instead. The implicit
     * Handler() superconstructor binds to the Looper of the constructing thread, so that thread
     * must have one and the broadcasts are sent from it.
     */
    public CallbackHandlerBroadcast(Context context) {
        super(null);
        mContext = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only the case taken sets the action and extras; in the default case this Intent is
        // simply discarded.
        Intent i = new Intent();

        switch (msg.what) {

            case MSG_UPDATE_UI:
                i.setAction(BROADCAST_INTENT_UPDATE_UI);
                // The UUI_TYPE_* value travels as an int extra keyed by the action name itself.
                i.putExtra(BROADCAST_INTENT_UPDATE_UI, msg.arg1);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                break;

            case MSG_UPDATE_MESSAGE_LIST:
                i.setAction(BROADCAST_INTENT_UPDATE_MESSAGE_LIST);
                // The extra is a two-element String array, account ID then folder, as built by
                // updateMessageList.
                i.putExtra(BROADCAST_INTENT_UPDATE_MESSAGE_LIST, (String[]) msg.obj);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                break;

            case MSG_SHOW_ERROR:
                i.setAction(BROADCAST_INTENT_SHOW_ERROR);
                i.putExtra(BROADCAST_INTENT_TEXT, (String) msg.obj);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                break;

            case MSG_PROGRESS_BAR_SHOW:
                i.setAction(BROADCAST_INTENT_SHOW_PROGRESS);
                i.putExtra(BROADCAST_INTENT_TEXT, (String) msg.obj);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                break;

            case MSG_PROGRESS_BAR_HIDE:
                i.setAction(BROADCAST_INTENT_HIDE_PROGRESS);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                break;


            // Account show and hide carry the account ID, not display text, under the
            // BROADCAST_INTENT_TEXT key.
            case MSG_PROGRESS_ACCOUNT_SHOW:
                i.setAction(BROADCAST_INTENT_SHOW_ACCOUNT_PROGRESS);
                i.putExtra(BROADCAST_INTENT_TEXT, (String) msg.obj);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                break;

            case MSG_PROGRESS_ACCOUNT_HIDE:
                i.setAction(BROADCAST_INTENT_HIDE_ACCOUNT_PROGRESS);
                i.putExtra(BROADCAST_INTENT_TEXT, (String) msg.obj);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                break;

            // Ids without a case here go to Handler.handleMessage, which does nothing by default.
            default:
                super.handleMessage(msg);
                break;
        }
    }


    /**
     * Toast, action bar and fragment calls have no broadcast form and are ignored.
     */
    @Override
    public void toast(String message) {
    }

    @Override
    public void updateActionBar() {
    }

    @Override
    public void removeFragment(int tag) {
    }

    @Override
    public void updateUI(int type) {
        // sendMessage only queues the pooled message, so the broadcast goes out later on this
        // handler's thread even when updateUI is called from a worker thread.
        Message msg = Message.obtain();
        msg.what = MSG_UPDATE_UI;
        msg.arg1 = type;

        sendMessage(msg);
    }

    @Override
    public void updateMessageList(String accountID, String folder) {
        // Widgets are refreshed at once on the calling thread, before the list update is queued.
        WidgetProvider.updateWidgets(mContext);
        Message msg = Message.obtain();
        msg.what = MSG_UPDATE_MESSAGE_LIST;
        msg.obj = new String[]{accountID, folder};
        sendMessage(msg);
    }

    @Override
    public void showError(String errorMsg) {
        Message msg = Message.obtain();
        msg.what = MSG_SHOW_ERROR;
        msg.obj = errorMsg;
        sendMessage(msg);
    }

    @Override
    public void showProgressBar(String messages) {
        Message msg = Message.obtain();
        msg.what = MSG_PROGRESS_BAR_SHOW;
        msg.obj = messages;
        sendMessage(msg);
    }

    @Override
    public void showProgressBarPopup() {
        // Not supported
    }

    /**
     * No payload is needed, so an empty message carrying just the id is enough.
     */
    @Override
    public void hideProgressBar() {
        sendEmptyMessage(MSG_PROGRESS_BAR_HIDE);
    }

    /**
     * Account actions are mapped onto the account progress broadcast; the base adapter-based
     * showAccountProgress is not used here.
     */
    @Override
    public void showAccountAction(String accountID) {
        Message msg = Message.obtain();
        msg.what = MSG_PROGRESS_ACCOUNT_SHOW;
        msg.obj = accountID;
        sendMessage(msg);
    }

    @Override
    public void hideAccountAction(String accountID) {
        Message msg = Message.obtain();
        msg.what = MSG_PROGRESS_ACCOUNT_HIDE;
        msg.obj = accountID;
        sendMessage(msg);
    }

    /**
     * Exit, dialog and progress dialog calls are no-ops here, so nothing is shown or closed for
     * them.
     */
    @Override
    public void exit() {
    }

    @Override
    public void exitActivityIfNotRoot() {
    }

    @Override
    public void showProgressDialog(String text) {
    }

    @Override
    public void showProgressDialog(String text, boolean cancelAble, DialogInterface.OnCancelListener onCancelListener) {
    }

    @Override
    public void showProgressDialog(String text, boolean isCancelAble, DialogInterface.OnCancelListener onCancelListener, boolean cancelOnOutsideTouch, DialogInterface.OnKeyListener onClickListener) {
    }

    @Override
    public void setProgressDialogText(String text) {
    }

    @Override
    public void hideProgressDialog() {
    }

    @Override
    public void showDialog(int type) {
    }
}
