/*
 * Fragment base that, like the dialog variant, obtains the application and its two databases on
 * create and closes them on destroy, and also links to a callback handler. The handler comes from
 * the hosting activity when that is a BasicFragmentActivity; otherwise a CallbackHandlerDummy is
 * used, so subclasses can call it without null checks. While resumed, the fragment is registered
 * as an update listener on that handler, and subclasses implement the listener methods.
 */
package at.brirono.android.r2mail2.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.CallbackHandlerDummy;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.BasicFragmentActivity;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.X509Database;

public abstract class BasicFragment extends Fragment implements CallbackHandler.OnUpdateUIListener {

    protected FileLogger log = FileLogger.getInstance();
    protected CallbackHandler handler;
    protected boolean isInFront;
    protected R2Mail2 app;
    protected X509Database certDb;
    protected MessageDatabase msgDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        app = (R2Mail2) getActivity().getApplication();
        msgDb = R2Mail2.getMsgDb(app);
        certDb = R2Mail2.getCertDb(app);
        // The handler has to be set here because onResume and onPause use it without checking for
        // null.
        setHandler();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();

        handler.addOnUpdateListener(this);
        isInFront = true;

        // Makes the activity rebuild its options menu now that this fragment is in front.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPause() {

        handler.removeOnUpdateListener(this);
        isInFront = false;

        super.onPause();
    }

    @Override
    public void onDestroy() {

        R2Mail2.closeMsgDb(app);
        R2Mail2.closeCertDb(app);

        super.onDestroy();
    }

    public String saveGetString(int strId) {
        if (app != null)
            return app.getString(strId);
        return "";
    }

    public String saveGetString(int strId, Object... formatArgs) {
        if (app != null)
            return app.getString(strId, formatArgs);
        return "";
    }

    /**
     * True only while attached to an activity and neither being detached nor removed, which
     * callers can check before touching views from delayed results.
     */
    public boolean isFragmentUIActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }

    private void setHandler() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BasicFragmentActivity) {
            this.handler = ((BasicFragmentActivity) activity).handler;
        } else {
            this.handler = new CallbackHandlerDummy();
        }
    }
}
