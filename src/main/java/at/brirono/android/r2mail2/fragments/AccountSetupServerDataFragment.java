/*
 * Edits one server's connection settings (host, port, user name, password, authentication and
 * security) for either the incoming or the outgoing side of the account. The server type given to
 * newInstance travels in the fragment arguments and is read into mType in onActivityCreated; mType
 * selects the In* or Out* getters and setters of Account. onViewCreated must run first to find the
 * views. onActivityCreated then gets the activity-scoped AccountViewModel, fills both spinner
 * adapters with label/value pairs and finally copies the account into the form. updateAccount does
 * the reverse copy, from the form into the account.
 */
package at.brirono.android.r2mail2.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.ui.LabelValue;
import at.brirono.android.r2mail2.ui.LabelValueAdapter;
import at.brirono.android.r2mail2.viewmodel.AccountViewModel;

public class AccountSetupServerDataFragment extends AccountSetupFragment {
    /**
     * Argument key under which newInstance stores the server type and onActivityCreated reads it
     * back.
     */
    private static final String EXTRA_SERVER_TYPE = "at.brirono.android.r2mail2.EXTRA_SERVER_TYPE";
    /**
     * Stays -1 until the arguments are read. Any value other than 40 is handled as the outgoing
     * server, so -1 also takes the Out* branch.
     */
    private int mType = -1;
    private EditText mEditHostname;
    private EditText mEditPort;
    private EditText mEditUsername;
    private EditText mEditPassword;
    private Spinner mSpnSecurity;
    private LabelValueAdapter<String> mSpnSecurityAdapter;
    private Spinner mSpnAuth;
    private LabelValueAdapter<String> mSpnAuthAdapter;
    private Spinner mSpnClientCertificate;
    /**
     * Set in onActivityCreated with the activity as the ViewModelProvider owner, so fragments of
     * the same activity share one AccountViewModel instance. It is null before then, which
     * setFromViewModel checks for.
     */
    private AccountViewModel mAccountViewModel;

    /**
     * The type goes through a Bundle because fragment arguments are restored when the fragment is
     * recreated. For example, newInstance(41) yields a page whose getState returns 41 once
     * onActivityCreated has run.
     */
    public static AccountSetupServerDataFragment newInstance(int serverType) {
        AccountSetupServerDataFragment fragment = new AccountSetupServerDataFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_SERVER_TYPE, serverType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void setFromViewModel() {
        if (mAccountViewModel != null && mAccountViewModel.hasAccount()) {

            // 40 is the incoming server, anything else the outgoing one
            if (mType == 40) {
                mEditHostname.setText(mAccountViewModel.getAccount().getInHost());
                mEditPort.setText(mAccountViewModel.getAccount().getInPort());
                mEditUsername.setText(mAccountViewModel.getAccount().getInUsername());
                mEditPassword.setText(mAccountViewModel.getAccount().getInPassword());
                // getPositionByValue maps the stored value, such as "plain", to its spinner row,
                // so the adapters must be filled before this runs.
                mSpnAuth.setSelection(mSpnAuthAdapter.getPositionByValue(mAccountViewModel.getAccount().getInAuthentication()));
                mSpnSecurity.setSelection(mSpnSecurityAdapter.getPositionByValue(mAccountViewModel.getAccount().getInSecurity()));
            } else {
                mEditHostname.setText(mAccountViewModel.getAccount().getOutHost());
                mEditPort.setText(mAccountViewModel.getAccount().getOutPort());
                mEditUsername.setText(mAccountViewModel.getAccount().getOutUsername());
                mEditPassword.setText(mAccountViewModel.getAccount().getOutPassword());
                mSpnAuth.setSelection(mSpnAuthAdapter.getPositionByValue(mAccountViewModel.getAccount().getOutAuthentication()));
                mSpnSecurity.setSelection(mSpnSecurityAdapter.getPositionByValue(mAccountViewModel.getAccount().getOutSecurity()));
            }

        }
    }

    /**
     * Reports the server type as its state, so the two server pages return 40 and 41, or -1 before
     * onActivityCreated.
     */
    @Override
    public int getState() {
        return mType;
    }

    @Override
    public void updateAccount() {
        // Without an account in the view model, the form is not saved anywhere.
        if(mAccountViewModel.hasAccount()) {

            Account acc = mAccountViewModel.getAccount();
            if (mType == 40) {
                acc.setInHost(mEditHostname.getText().toString());
                acc.setInPort(mEditPort.getText().toString());
                acc.setInUsername(mEditUsername.getText().toString());
                acc.setInPassword(mEditPassword.getText().toString());
                // The selected spinner position is turned back into its value. For example, row 2
                // of the authentication spinner stores "encrypted".
                acc.setInAuthentication(mSpnAuthAdapter.getValue(mSpnAuth.getSelectedItemPosition()));
                acc.setInSecurity(mSpnSecurityAdapter.getValue(mSpnSecurity.getSelectedItemPosition()));
            } else {
                acc.setOutHost(mEditHostname.getText().toString());
                acc.setOutPort(mEditPort.getText().toString());
                acc.setOutUsername(mEditUsername.getText().toString());
                acc.setOutPassword(mEditPassword.getText().toString());
                acc.setOutAuthentication(mSpnAuthAdapter.getValue(mSpnAuth.getSelectedItemPosition()));
                acc.setOutSecurity(mSpnSecurityAdapter.getValue(mSpnSecurity.getSelectedItemPosition()));
            }
        }
    }

    /**
     * No check is made on host, port or credentials, so this page never makes the parent server
     * page's validateInput fail.
     */
    @Override
    public boolean validateInput() {
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEditHostname   = view.findViewById(R.id.account_setup_server_hostname);
        mEditPort       = view.findViewById(R.id.account_setup_server_port);
        mEditUsername   = view.findViewById(R.id.account_setup_server_username);
        mEditPassword   = view.findViewById(R.id.account_setup_server_password);
        mSpnSecurity    = view.findViewById(R.id.account_setup_server_security);
        mSpnAuth        = view.findViewById(R.id.account_setup_server_authentication);
        mSpnClientCertificate = view.findViewById(R.id.account_setup_server_clientcert);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAccountViewModel = new ViewModelProvider(requireActivity(), ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication())).get(AccountViewModel.class);
        if(getArguments() != null) {
            mType = getArguments().getInt(EXTRA_SERVER_TYPE, -1);
        }

        // The resource array must hold at least three labels, and their order must match the
        // values "none", "plain" and "encrypted" added below, because the label is shown and the
        // value is stored.
        String[] authMethods = getResources().getStringArray(R.array.accountAuthMethods);
        mSpnAuthAdapter = new LabelValueAdapter<>(requireActivity(), android.R.layout.simple_spinner_item);
        mSpnAuthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnAuthAdapter.add(new LabelValue<>(authMethods[0], "none"));
        mSpnAuthAdapter.add(new LabelValue<>(authMethods[1], "plain"));
        mSpnAuthAdapter.add(new LabelValue<>(authMethods[2], "encrypted"));
        mSpnAuth.setAdapter(mSpnAuthAdapter);

        String[] securityMethods = getResources().getStringArray(R.array.accountSecurity);
        mSpnSecurityAdapter = new LabelValueAdapter<>(requireActivity(), android.R.layout.simple_spinner_item);
        mSpnSecurityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnSecurityAdapter.add(new LabelValue<>(securityMethods[0], "none"));
        mSpnSecurityAdapter.add(new LabelValue<>(securityMethods[1], "starttls"));
        mSpnSecurityAdapter.add(new LabelValue<>(securityMethods[2], "tls"));
        // With five or more labels, two more rows are added. They store the same values,
        // "starttls" and "tls", as rows 1 and 2.
        if(securityMethods.length > 4) {
            mSpnSecurityAdapter.add(new LabelValue<>(securityMethods[3], "starttls"));
            mSpnSecurityAdapter.add(new LabelValue<>(securityMethods[4], "tls"));
        }
        mSpnSecurity.setAdapter(mSpnSecurityAdapter);

        // Runs last, because it needs the views, the view model, mType and both adapters to be in
        // place.
        setFromViewModel();
    }

    @Override
    public int getTitleId() {
        return -1;
    }

    @Override
    int getLayout() {
        return R.layout.fragment_account_setup_server_data;
    }
}
