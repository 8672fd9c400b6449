/*
 * Base list fragment that, when created, takes the application object, opens the message and
 * certificate databases and picks up the host activity's callback handler, and closes both
 * databases again when destroyed. It listens for UI updates only between onResume and onPause.
 * Action-mode and action-bar requests are passed on to a BasicFragmentActivity host; with any
 * other host they do nothing, and getActionMode returns null.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;

import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.CallbackHandlerDummy;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.BasicFragmentActivity;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.ui.R2Mail2ActionMode;

public abstract class BasicListFragment extends ListFragment implements CallbackHandler.OnUpdateUIListener {
    protected CallbackHandler handler;
    protected R2Mail2 app;
    protected MessageDatabase msgDb;
    protected X509Database certDb;
    protected boolean isInFront;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Databases and handler are set before super.onCreate, so a subclass that calls
        // super.onCreate first finds them ready when it returns.
        app = (R2Mail2) getActivity().getApplication();
        msgDb = R2Mail2.getMsgDb(app);
        certDb = R2Mail2.getCertDb(app);
        setHandler();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Registering here and removing in onPause means updates reach the fragment only while it
        // is in the foreground; isInFront mirrors that state.
        handler.addOnUpdateListener(this);
        isInFront = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        handler.removeOnUpdateListener(this);
        isInFront = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Each onCreate opens both databases and each onDestroy closes them, so opens and closes
        // stay paired per fragment.
        R2Mail2.closeMsgDb(app);
        R2Mail2.closeCertDb(app);
        super.onDestroy();
    }

    /**
     * After this runs handler is never null: a host of another type gets a CallbackHandlerDummy,
     * so onResume and onPause can call it without checks.
     */
    private void setHandler() {
        Activity act = getActivity();
        if (act instanceof BasicFragmentActivity) {
            handler = ((BasicFragmentActivity) act).handler;
        } else {
            handler = new CallbackHandlerDummy();
        }
    }

    public void setActionMode() {
        Activity act = getActivity();
        if (act instanceof BasicFragmentActivity) {
            ((BasicFragmentActivity) act).setActionMode();
        }
    }

    public R2Mail2ActionMode getActionMode() {
        Activity act = getActivity();
        // Callers must handle null, which comes back for any host that is not a
        // BasicFragmentActivity.
        return act instanceof BasicFragmentActivity ? ((BasicFragmentActivity) act).getActionMode() : null;
    }

    public void showActionMode() {
        Activity act = getActivity();
        if (act instanceof BasicFragmentActivity) {
            ((BasicFragmentActivity) act).showActionMode();
        }
    }

    public void hideActionMode() {
        Activity act = getActivity();
        if (act instanceof BasicFragmentActivity) {
            ((BasicFragmentActivity) act).hideActionMode();
        }
    }

    /**
     * Goes through the activity's own handler, so with a dummy handler nothing is refreshed.
     */
    public void refreshActionBar() {
        Activity act = getActivity();
        if (act instanceof BasicFragmentActivity) {
            ((BasicFragmentActivity) act).handler.updateActionBar();
        }
    }
}
