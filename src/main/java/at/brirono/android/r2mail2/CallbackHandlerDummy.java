/*
 * Swallows UI callbacks for code that needs a CallbackHandler but has nothing to show. Every
 * abstract method and updateUI are overridden with empty bodies. The inherited updateMessageList
 * also does nothing, widget refresh included, because the activity is null.
 */
package at.brirono.android.r2mail2;

import android.content.DialogInterface;

public class CallbackHandlerDummy extends CallbackHandler {

    /**
     * The base class holds a null activity; as with any Handler made by the no-arg constructor,
     * the creating thread still needs a Looper.
     */
    public CallbackHandlerDummy() {
        super(null);
    }

    @Override
    public void toast(String message) {

    }

    @Override
    public void updateActionBar() {

    }

    @Override
    public void removeFragment(int fragId) {

    }

    /**
     * Overridden because the inherited version would check the null activity anyway; the empty
     * body makes the no-op explicit.
     */
    @Override
    public void updateUI(int type) {

    }

    @Override
    public void showError(String errorMsg) {

    }

    @Override
    public void showProgressBar(String messages) {

    }

    @Override
    public void hideProgressBar() {

    }

    @Override
    public void showProgressBarPopup() {

    }

    @Override
    public void showAccountAction(String accountID) {

    }

    @Override
    public void hideAccountAction(String accountID) {

    }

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
    public void showDialog(int id) {

    }


}
