/*
 * Runs the OAuth step of account setup. When the account's provider offers OAuth, it configures an
 * OAuthHelper with the provider's endpoints and client data and starts the authorization request.
 * The result arrives through onActivityResult and is handed to the helper to fetch tokens. The
 * helper reports back through the TokenResponseCallback methods, and only onTokenSuccess enables
 * Next.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.transport.OAuthHelper;

public class AccountSetupOAuthFragment extends AccountSetupFragment implements OAuthHelper.TokenResponseCallback {

    private TextView mTextInfo;
    private ProgressBar mProgress;

    private OAuthHelper mOAuthHelper;
    void setFromViewModel() {
        if (!mAccountViewModel.hasAccount()) {
            doBackPress();
        }
    }

    /**
     * Nothing to validate, since all data comes from the OAuth exchange.
     */
    public boolean validateInput() {
        return true;
    }

    public void updateAccount() {
        // No specific account related info
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTextInfo = view.findViewById(R.id.account_setup_oauth_info);
        mProgress = view.findViewById(R.id.account_setup_oauth_progress);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Next stays disabled until a token has been obtained.
        setNextState(false);

        // All three checks are needed because the helper is built from the account and every OAuth
        // parameter comes from the provider; otherwise the step only shows a message and Next
        // stays disabled.
        if (mAccountViewModel.hasAccount() && mAccountViewModel.hasProvider() && mAccountViewModel.getProvider().isOauthAvailable()) {
            mTextInfo.setText(saveGetString(R.string.account_oauth_start));
            show(mProgress);
            mOAuthHelper = new OAuthHelper(requireActivity(), mAccountViewModel.getAccount(), this);
            mOAuthHelper.setConfiguration(mAccountViewModel.getProvider().getOauthAuthEndpoint(), mAccountViewModel.getProvider().getOauthTokenEndpoint());
            mOAuthHelper.requestAuthorization(mAccountViewModel.getAccount().getAccountEmail(),
                    mAccountViewModel.getProvider().getOauthClientId(), mAccountViewModel.getProvider().getOauthScopes(),
                    mAccountViewModel.getProvider().isOauthRedirectHttps(), mAccountViewModel.getProvider().getOauthPrompt(),
                    mAccountViewModel.getProvider().getOauthAdditionalParameter(),
                    this);
        } else {
            hide(mProgress);
            mTextInfo.setText(saveGetString(R.string.account_oauth_missing));
        }
    }

    private void processOAuthResult(int resultCode, Intent data) {
        // A result other than RESULT_OK, or a missing result intent, is treated as a cancelled
        // authorization.
        if(resultCode == Activity.RESULT_OK && data != null) {
            if (mAccountViewModel.hasAccount()) {
                mTextInfo.setText(R.string.account_oauth_getaccess);
                // The progress bar stays visible here; it is hidden once the helper reports
                // success or an error.
                mOAuthHelper.processAuthorizationResponse(data);
            } else {
                hide(mProgress);
                handler.showError("No valid account found!");
            }
        } else {
            hide(mProgress);
            mTextInfo.setText(R.string.account_oauth_cancel);
        }
    }

    @Override
    public void onTokenSuccess() {
        hide(mProgress);
        mTextInfo.setText(R.string.account_oauth_success);

        setNextState(true);
    }

    @Override
    public void onTokenError(Exception error) {
        // Next remains disabled, so the step cannot be completed without a token.
        hide(mProgress);
        mTextInfo.setText(saveGetString(R.string.account_oauth_error, error.getMessage()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the OAuth authorization request
        if (requestCode == 24) {
            processOAuthResult(resultCode, data);
        }
    }

    int getLayout() {
        return R.layout.fragment_account_setup_oauth;
    }

    public int getState() {
        return AccountSetupFragment.STATE_OAUTH;
    }

    public int getTitleId() {
        return R.string.account_oauth_intro_text;
    }
}
