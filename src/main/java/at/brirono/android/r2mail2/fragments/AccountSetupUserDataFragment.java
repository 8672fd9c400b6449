/*
 * Collects the e-mail address, display name and account name, plus a checkbox for manual setup.
 * validateInput checks the address and the account name and marks each bad field with an error.
 * updateAccount then writes the fields into the shared view model's account or, if there is none
 * yet, creates one. A focus listener added in onActivityCreated re-checks the address when the
 * field loses focus and clears the error when it gains it.
 */
package at.brirono.android.r2mail2.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.R;

public class AccountSetupUserDataFragment extends AccountSetupFragment {
    private EditText mEditEmail;
    private EditText mEditDisplayName;
    private EditText mEditAccountName;
    private CheckBox mChkManual;

    @Override
    public int getState() {
        // State 1 is the target of the overview page's first entry.
        return 1;
    }

    void setFromViewModel() {
        if (mAccountViewModel.hasAccount()) {
            mEditEmail.setText(mAccountViewModel.getAccount().getAccountEmail());
            mEditDisplayName.setText(mAccountViewModel.getAccount().getDisplayName());
            mEditAccountName.setText(mAccountViewModel.getAccount().getAccountName());
        }
    }

    @Override
    public boolean validateInput() {
        // Both checks always run, so every bad field shows its error at once. For example, an
        // empty address and an empty account name both get an error and the result is false. The
        // display name is not checked.
        boolean check = true;
        if(isInvalidEmail(mEditEmail.getText())) {
            check = false;
            mEditEmail.setError(saveGetString(R.string.accountsetup_validation_error_email));
        }
        if(TextUtils.isEmpty(mEditAccountName.getText())) {
            check = false;
            mEditAccountName.setError(saveGetString(R.string.accountsetup_account_name_empty));
        }

        return check;
    }

    public void updateAccount() {
        if(mAccountViewModel.hasAccount()) {
            Account acc = mAccountViewModel.getAccount();
            acc.setAccountEmail(mEditEmail.getText().toString());
            acc.setAccountName(mEditAccountName.getText().toString());
            acc.setDisplayName(mEditDisplayName.getText().toString());
        } else {
            // Creates the account from the three fields plus the fixed value "NEW". Once an
            // account exists, the branch above edits it in place instead.
            mAccountViewModel.setAccount(new Account(mEditAccountName.getText().toString(),
                    mEditEmail.getText().toString(), mEditDisplayName.getText().toString(), "NEW"));
        }
    }

    /**
     * Reads the checkbox, which onActivityCreated hides when the view model already holds an
     * account.
     */
    public boolean skipAutoConfig() {
        return mChkManual.isChecked();
    }

    private boolean isInvalidEmail(CharSequence str) {
        return TextUtils.isEmpty(str) || !Patterns.EMAIL_ADDRESS.matcher(str).matches();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEditEmail = view.findViewById(R.id.account_setup_edit_email);
        mEditDisplayName = view.findViewById(R.id.account_setup_edit_username);
        mEditAccountName = view.findViewById(R.id.account_setup_edit_account_name);
        mChkManual = view.findViewById(R.id.account_setup_edit_manual);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(mAccountViewModel.hasAccount()) {
            mChkManual.setVisibility(View.GONE);
        }
        // Clearing the error on focus hides it while the user types. Leaving the field re-runs the
        // same check that validateInput uses.
        mEditEmail.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                mEditEmail.setError(null);
            } else if (isInvalidEmail(mEditEmail.getText())) {
                mEditEmail.setError(saveGetString(R.string.accountsetup_validation_error_email));
            }
        });
    }

    public int getTitleId() {
        return R.string.account_user_intro_text;
    }

    @Override
    int getLayout() {
        return R.layout.fragment_account_setup_userdata;
    }
}
