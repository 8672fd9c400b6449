/*
 * Base class for the account setup steps. Each subclass supplies its layout, title, state id and
 * its setFromViewModel, validateInput and updateAccount logic. This class inflates the layout,
 * connects the step to the activity-wide AccountViewModel shared by all steps, and forwards
 * navigation requests to an AccountSetupListener. newInstance maps a state id to a step fragment
 * and records whether it was created for a back press.
 */
package at.brirono.android.r2mail2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import at.brirono.android.r2mail2.viewmodel.AccountViewModel;

abstract public class AccountSetupFragment extends BasicFragment {

    public static final String ACCOUNT_ID_NEW = "NEW";
    protected static final String EXTRA_ACCOUNT_ID = "at.brirono.android.r2mail2.EXTRA_ACCOUNT_ID";
    protected static final String EXTRA_BACK_PRESS = "at.brirono.android.r2mail2.EXTRA_BACK_PRESS";

    /**
     * Step ids returned by getState and accepted by newInstance; only some of them have a case in
     * newInstance.
     */
    public static final int STATE_OVERVIEW = 0;
    public static final int STATE_USERDATA = 1;
    public static final int STATE_AUTO_CONFIG = 2;
    public static final int STATE_PROTOCOL = 3;
    public static final int STATE_SERVER = 4;
    public static final int STATE_TEST = 5;

    public static final int STATE_GET_IMAPFOLDER = 7;
    public static final int STATE_IMAPFOLDER = 8;
    public static final int STATE_SIGNATURE = 9;

    public static final int STATE_SERVER_IMAP_POP = 40;
    public static final int STATE_SERVER_SMTP = 41;
    public static final int STATE_SERVER_EXCHANGE = 42;

    public static final int STATE_OAUTH = 21;

    public static final int STATE_EXCHANGE = 100;
    public static final int STATE_GET_EXCHANGEFOLDER = 101;
    public static final int STATE_EXCHANGEFOLDER = 102;
    public static final int STATE_EXCHANGESIGNATURE = 103;
    public static final int STATE_CHECK_EXCHANGE = 104;

    protected AccountViewModel mAccountViewModel;

    /**
     * Stays null until setAccountSetupListener is called; until then every navigation request from
     * the step is dropped.
     */
    private AccountSetupListener mAccountSetupListener = null;

    /**
     * True when the step was created for a back press; doBackPress then does nothing.
     */
    private boolean mBackPress;

    /**
     * Returns null for any state without a case here, such as STATE_OVERVIEW or STATE_TEST, so
     * callers must check the result. The back-press flag travels in the arguments bundle, which
     * the framework keeps when it re-creates the fragment.
     */
    public static AccountSetupFragment newInstance(int state, boolean backPress) {
        AccountSetupFragment fragment = null;
        switch (state) {
            case STATE_USERDATA:
                fragment = new AccountSetupUserDataFragment();
                break;
            case STATE_AUTO_CONFIG:
                fragment = new AccountSetupAutoConfigFragment();
                break;
            case STATE_PROTOCOL:
                fragment = new AccountSetupProtocolFragment();
                break;
            case STATE_SERVER:
                fragment = new AccountSetupServerFragment();
                break;
            case STATE_OAUTH:
                fragment = new AccountSetupOAuthFragment();
                break;
        }
        if (fragment != null) {
            Bundle args = new Bundle();
            args.putBoolean(EXTRA_BACK_PRESS, backPress);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onUpdateUI(int msgId) {
        // Nothing here
    }

    @Override
    public void onUpdateMessageList(String mail, String action) {
        // Nothing here
    }

    public void saveAccount() {
        mAccountViewModel.saveAccount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is attached by the fragment framework, hence false for attachToRoot.
        return inflater.inflate(getLayout(), container, false);
    }

    abstract int getLayout();

    abstract void setFromViewModel();

    public abstract void updateAccount();
    public abstract boolean validateInput();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model is scoped to the activity, so every setup step gets the same instance and
        // sees the same account and provider.
        mAccountViewModel = new ViewModelProvider(requireActivity(), ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication())).get(AccountViewModel.class);

        // Without arguments mBackPress keeps its default of false.
        if (getArguments() != null) {
            mBackPress = getArguments().getBoolean(EXTRA_BACK_PRESS, false);
        }

        // Called last, after mAccountViewModel is set, so subclasses can use the view model here;
        // subclasses that override onActivityCreated must call super first for the same reason.
        setFromViewModel();
    }

    protected void show(View v) {
        v.setVisibility(View.VISIBLE);
    }

    protected void hide(View v) {
        // GONE also removes the view from the layout, unlike INVISIBLE.
        v.setVisibility(View.GONE);
    }

    public abstract int getState();

    public abstract int getTitleId();

    protected void setBackState(boolean activated) {
        if (mAccountSetupListener != null) {
            mAccountSetupListener.setBackState(activated);
        }
    }

    protected void setNextState(boolean activated) {
        if (mAccountSetupListener != null) {
            mAccountSetupListener.setNextState(activated);
        }
    }

    /**
     * Suppressed for steps created by a back press, and dropped while no listener is set.
     */
    protected void doBackPress() {
        if (!mBackPress && mAccountSetupListener != null) {
            mAccountSetupListener.doBackPress();
        }
    }

    protected void doNextPress() {
        if (mAccountSetupListener != null) {
            mAccountSetupListener.doNextPress();
        }
    }

    public void setAccountSetupListener(AccountSetupListener listener) {
        mAccountSetupListener = listener;
    }

    public interface AccountSetupListener {
        void setBackState(boolean activated);
        void setNextState(boolean activated);
        void doBackPress();
        void doNextPress();
    }
}
