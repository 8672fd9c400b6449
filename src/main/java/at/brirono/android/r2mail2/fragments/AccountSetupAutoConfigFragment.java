/*
 * Runs the automatic-configuration step of account setup. It looks up the mail provider for the
 * account's email address off the UI thread, reports success or failure, and offers the provider's
 * authentication methods in a spinner. The spinner selection and the manual-setup checkbox decide
 * which username and password fields are visible. validateInput checks only the visible fields,
 * and updateAccount copies the choices into the account held by the shared AccountViewModel. With
 * no provider or no usable method the step forces manual setup; with exactly one method and no
 * additional info it advances to the next step by itself.
 */
package at.brirono.android.r2mail2.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.EmailProvider;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.ui.LabelValue;
import at.brirono.android.r2mail2.ui.LabelValueAdapter;

import java.util.ArrayList;
import java.util.Objects;

public class AccountSetupAutoConfigFragment extends AccountSetupFragment {

    private TextView mTextInfo;
    private ProgressBar mProgress;
    /**
     * Checked means manual setup; onPostExecute checks and disables it when no configuration could
     * be found, leaving manual setup as the only path.
     */
    private CheckBox mChkManual;
    private TextView mTextAddInfo;

    private TextView mTextUsernameLabel;
    private EditText mEditUsername;

    private TextView mTextPasswordLabel;
    private EditText mEditPassword;

    private TextView mTextAuthLabel;
    private Spinner mSpnAuth;
    /**
     * Holds the provider's authentication methods as label/value pairs; the values are the keys
     * "none", "plain", "encrypted" and "oauth2" that setVisibility and updateAccount switch on.
     */
    private LabelValueAdapter<String> mSpnAuthAdapter;

    /**
     * Called from the base class's onActivityCreated. Without an account there is no email address
     * to configure, so the step asks to go back, which the base class ignores when this fragment
     * was created for a back press.
     */
    void setFromViewModel() {
        if (!mAccountViewModel.hasAccount()) {
            doBackPress();
        }
    }

    /**
     * Only visible fields are required, so a field hidden by the chosen method or by manual setup
     * never blocks moving on; every empty visible field gets its own error, which is why ok is
     * cleared instead of returning early.
     */
    public boolean validateInput() {
        boolean ok = true;
        // Check that username is given
        if (mEditUsername.getVisibility() == View.VISIBLE) {
            if (mEditUsername.getText().length() == 0) {
                mEditUsername.setError(saveGetString(R.string.accountsetup_account_username_empty));
                ok = false;
            }
        }
        // Check that password is given
        if (mEditPassword.getVisibility() == View.VISIBLE) {
            if (mEditPassword.getText().length() == 0) {
                mEditPassword.setError(saveGetString(R.string.accountsetup_account_password_empty));
                ok = false;
            }
        }
        return ok;
    }

    /**
     * With manual setup checked nothing is changed here and the account is left to the later
     * manual steps.
     */
    public void updateAccount() {
        if (!mAccountViewModel.hasAccount()) return;

        if (mChkManual.isChecked()) return;

        Account mail = mAccountViewModel.getAccount();

        // Reads the value key of the selected spinner entry, not its display label; a null value
        // leaves the account unchanged.
        String authMethod = mSpnAuthAdapter.getValue(mSpnAuth.getSelectedItemPosition());
        if (authMethod == null) return;

        // The same method is applied to both the incoming and the outgoing server.
        mail.setInAuthentication(authMethod);
        mail.setOutAuthentication(authMethod);
        // Only these two methods take a username and password; for "none" and "oauth2" the
        // credentials already in the account stay untouched.
        if (authMethod.equals("plain")
                || authMethod.equals("encrypted")) {
            // Empty fields are skipped, so an empty or hidden field does not overwrite a username
            // or password already in the account.
            if (mEditUsername.getText().length() > 0) {
                mail.setInUsername(mEditUsername.getText().toString());
                mail.setOutUsername(mEditUsername.getText().toString());
            }
            if (mEditPassword.getText().length() > 0) {
                mail.setInPassword(mEditPassword.getText().toString());
                mail.setOutPassword(mEditPassword.getText().toString());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTextInfo = view.findViewById(R.id.account_setup_config_info);
        mProgress = view.findViewById(R.id.account_setup_config_progress);

        mTextAddInfo = view.findViewById(R.id.account_setup_config_additional_info);

        mTextUsernameLabel = view.findViewById(R.id.account_setup_config_username_label);
        mEditUsername = view.findViewById(R.id.account_setup_config_username);

        mTextPasswordLabel = view.findViewById(R.id.account_setup_config_password_label);
        mEditPassword = view.findViewById(R.id.account_setup_config_password);

        mTextAuthLabel = view.findViewById(R.id.account_setup_config_auth_label);
        mSpnAuth = view.findViewById(R.id.account_setup_config_auth);

        mChkManual = view.findViewById(R.id.account_setup_config_manual);

        // Everything except the info text and progress bar starts hidden; onPostExecute reveals
        // what the lookup result calls for.
        hide(mTextAddInfo);
        hide(mTextUsernameLabel);
        hide(mEditUsername);
        hide(mTextPasswordLabel);
        hide(mEditPassword);
        hide(mTextAuthLabel);
        hide(mSpnAuth);
        hide(mChkManual);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Next stays disabled until the provider lookup has finished.
        setNextState(false);

        // Unchecking restores the automatic layout: the spinner appears only when there is a real
        // choice of more than one method, and the credential fields follow the selected method, or
        // the first method when the selected position yields no item.
        mChkManual.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mAccountViewModel.setManualSetup(isChecked);
            if (isChecked) {
                hide(mTextAddInfo);
                hide(mTextUsernameLabel);
                hide(mEditUsername);
                hide(mTextPasswordLabel);
                hide(mEditPassword);
                hide(mTextAuthLabel);
                hide(mSpnAuth);
            } else if(mSpnAuthAdapter.getCount() > 0) {
                if (mSpnAuthAdapter.getCount() > 1) {
                    show(mSpnAuth);
                }
                if (mSpnAuthAdapter.getItem(mSpnAuth.getSelectedItemPosition()) != null) {
                    LabelValue<String> item = Objects.requireNonNull(mSpnAuthAdapter.getItem(mSpnAuth.getSelectedItemPosition()));
                    setVisibility(item.getValue());
                } else {
                    LabelValue<String> item = Objects.requireNonNull(mSpnAuthAdapter.getItem(0));
                    setVisibility(item.getValue());
                }
            }
        });

        // The checkbox listener above only reads this adapter when the box is toggled, which
        // happens after this assignment.
        mSpnAuthAdapter = new LabelValueAdapter<>(requireActivity(), android.R.layout.simple_spinner_item);
        mSpnAuthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnAuth.setAdapter(mSpnAuthAdapter);

        // Each selection is stored in the view model at once and re-runs setVisibility, so the
        // credential fields track the chosen method.
        mSpnAuth.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                LabelValue<String> item = mSpnAuthAdapter.getItem(position);
                if (item != null) {
                    String value = item.getValue();
                    mAccountViewModel.setAuthentication(value);
                    setVisibility(value);
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {
                // Nothing to do
            }

        });

        // Without an account no lookup starts, and setFromViewModel has already requested a back
        // press.
        if (mAccountViewModel.hasAccount()) {
            new AutoConfigTask().execute(mAccountViewModel.getAccount().getAccountEmail());
        }
    }

    /**
     * Null and unknown methods change nothing. The username field is shown only when onPostExecute
     * tagged it as needed, while the password field is shown for every plain or encrypted choice.
     */
    private void setVisibility(String method) {
        if (method == null) return;
        switch (method) {
            case "oauth2":
            case "none":
                hide(mTextUsernameLabel);
                hide(mEditUsername);
                hide(mTextPasswordLabel);
                hide(mEditPassword);
                break;
            case "encrypted":
            case "plain":
                if (mEditUsername.getTag() != null) {
                    show(mTextUsernameLabel);
                    show(mEditUsername);
                }
                show(mTextPasswordLabel);
                show(mEditPassword);
                break;
        }
    }

    int getLayout() {
        return R.layout.fragment_account_setup_autoconfig;
    }

    public int getState() {
        return AccountSetupFragment.STATE_AUTO_CONFIG;
    }

    public int getTitleId() {
        return R.string.account_auto_setup_title;
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, so all view
     * changes for the lookup result are made in onPostExecute.
     */
    private class AutoConfigTask extends AsyncTask<String, String, EmailProvider> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected EmailProvider doInBackground(String... email) {
            // A provider already in the view model, for example when this step is shown again, is
            // reused instead of being looked up again.
            if(mAccountViewModel.hasProvider()) {
                return mAccountViewModel.getProvider();
            } else {
                return EmailProvider.getForEmail(requireActivity(), email[0]);
            }
        }

        @Override
        protected void onPostExecute(EmailProvider provider) {
            // Only a freshly found provider is stored and merged into the account, so a reused
            // provider is not merged a second time.
            if (!mAccountViewModel.hasProvider()) {
                mAccountViewModel.setProvider(provider);
                mAccountViewModel.updateAccountWithProviderData();
            }
            hide(mProgress);
            show(mChkManual);
            // No provider found: manual setup becomes the only option, so the checkbox is checked
            // and locked.
            if (provider == null) {
                mTextInfo.setText(R.string.account_config_failure);
                mChkManual.setChecked(true);
                mChkManual.setEnabled(false);
            } else {
                mTextInfo.setText(saveGetString(R.string.account_config_success, provider.getName()));
                mChkManual.setChecked(false);
                mChkManual.setEnabled(true);

                // The list is rebuilt from the provider's methods; methods this class does not
                // know are dropped, which can leave it empty.
                mSpnAuthAdapter.clear();
                mSpnAuthAdapter.addAll(getAuthSelection(provider.getAllAuthMethods()));
                mSpnAuth.setAdapter(mSpnAuthAdapter);

                // No known method left leads to the same fallback as no provider at all.
                if (mSpnAuthAdapter.isEmpty()) {
                    mTextInfo.setText(R.string.account_config_failure);
                    mChkManual.setChecked(true);
                    mChkManual.setEnabled(false);
                    // Fallback to manual setup
                } else if(mSpnAuthAdapter.getCount() == 1) {
                    // Exactly one method: the spinner is locked at position 0 and stays hidden,
                    // and only the fields the provider needs are shown, prefilled from the
                    // account; the "needed" tag lets later setVisibility calls show the username
                    // field again.
                    if (provider.needUsername()) {
                        mEditUsername.setText(mAccountViewModel.getAccount().getInUsername());
                        show(mTextUsernameLabel);
                        show(mEditUsername);
                        mEditUsername.setTag("needed");
                    } else {
                        mEditUsername.setTag(null);
                    }

                    if (provider.needPassword()) {
                        mEditPassword.setText(mAccountViewModel.getAccount().getInPassword());
                        show(mTextPasswordLabel);
                        show(mEditPassword);
                    }

                    mSpnAuth.setSelection(0, false);
                    mSpnAuth.setEnabled(false);

                    // Without extra information to show, nothing is left for the user to decide,
                    // so the step advances on its own.
                    if (provider.needAdditionalInfo()) {
                        show(mTextAddInfo);
                    } else {
                        doNextPress();
                    }
                } else {
                    // Several methods: fields are only prefilled and tagged here; which of them
                    // appear is left to setVisibility once a method is selected.
                    if (provider.needUsername()) {
                        mEditUsername.setText(mAccountViewModel.getAccount().getInUsername());
                        mEditUsername.setTag("needed");
                    }
                    if (provider.needPassword()) {
                        mEditPassword.setText(mAccountViewModel.getAccount().getInPassword());
                    }
                    show(mTextAddInfo);
                    mSpnAuth.setSelection(0, false);
                    mSpnAuth.setEnabled(true);
                    show(mSpnAuth);
                }
            }
            // Reached on every outcome, including the forced manual fallback, so Next is enabled
            // whenever the lookup has finished.
            setNextState(true);
        }

        /**
         * Turns provider method keys into spinner entries in the provider's order, labelling each
         * by a fixed index into the accountAuthMethods string array: none 0, plain 1, encrypted 2,
         * oauth2 3. For example ["oauth2", "plain", "xyz"] gives two entries, oauth2 then plain; a
         * repeated key would appear twice.
         */
        private ArrayList<LabelValue<String>> getAuthSelection(ArrayList<String> modes) {
            String[] authTitle = getResources().getStringArray(R.array.accountAuthMethods);
            ArrayList<LabelValue<String>> choice = new ArrayList<>();
            for (String mode : modes) {
                switch (mode) {
                    case "none":
                        choice.add(new LabelValue<>(authTitle[0], "none"));
                        break;
                    case "plain":
                        choice.add(new LabelValue<>(authTitle[1], "plain"));
                        break;
                    case "encrypted":
                        choice.add(new LabelValue<>(authTitle[2], "encrypted"));
                        break;
                    case "oauth2":
                        choice.add(new LabelValue<>(authTitle[3], "oauth2"));
                        break;
                }
            }
            return choice;
        }
    }
}
