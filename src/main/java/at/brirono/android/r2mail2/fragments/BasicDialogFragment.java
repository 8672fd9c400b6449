/*
 * Dialog fragment base that fetches the application and its message and certificate databases in
 * onCreate and closes both databases in onDestroy. It tracks whether the dialog is between
 * onResume and onPause, and its string lookups fall back to an empty string when no application is
 * held.
 */
package at.brirono.android.r2mail2.fragments;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.X509Database;

public class BasicDialogFragment extends AppCompatDialogFragment {

    boolean isInFront;
    R2Mail2 app;
    X509Database certDb;
    MessageDatabase msgDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        app = (R2Mail2) getActivity().getApplication();
        msgDb = R2Mail2.getMsgDb(app);
        certDb = R2Mail2.getCertDb(app);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {

        isInFront = true;
        super.onResume();
    }

    @Override
    public void onPause() {

        isInFront = false;

        super.onPause();
    }

    @Override
    public void onDestroy() {

        R2Mail2.closeMsgDb(app);
        R2Mail2.closeCertDb(app);

        super.onDestroy();
    }

    /**
     * Returns an empty string instead of failing while app is still null, that is, before onCreate
     * has run.
     */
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
}
