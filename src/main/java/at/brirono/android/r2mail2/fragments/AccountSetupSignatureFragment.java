/*
 * Account setup page for the signature, built in code as one multi-line EditText inside a padded
 * ScrollView. setFromViewModel copies the account's signature into the field, and updateAccount
 * writes the field's text back to the same account.
 */
package at.brirono.android.r2mail2.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import at.brirono.android.r2mail2.R;

/**
 * Setup page for the account's text signature (state 9, reached from the overview). The page is a
 * single multi-line field, built here rather than from a layout.
 */
public class AccountSetupSignatureFragment extends AccountSetupFragment {

	private EditText mEditSignature;

	public static AccountSetupSignatureFragment newInstance() {
		return new AccountSetupSignatureFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Converts 16 dp to pixels for the screen density, e.g. 32 px at density 2.0.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		ScrollView scroll = new ScrollView(inflater.getContext());
		// Stretches the field to the viewport height, so short signatures still get a full-height
		// editing area.
		scroll.setFillViewport(true);
		mEditSignature = new EditText(inflater.getContext());
		// A view id lets Android save and restore the typed text with the view state.
		mEditSignature.setId(R.id.account_setup_signature);
		mEditSignature.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		mEditSignature.setGravity(Gravity.TOP | Gravity.START);
		mEditSignature.setMinLines(5);
		mEditSignature.setHint(R.string.account_signature_intro_text);
		scroll.setPadding(padding, padding, padding, padding);
		scroll.addView(mEditSignature, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return scroll;
	}

	@Override
	void setFromViewModel() {
		if (mAccountViewModel.hasAccount()) {
			mEditSignature.setText(mAccountViewModel.getAccount().getSignature());
		} else {
			// Without an account there is nothing to edit, so the page is left.
			doBackPress();
		}
	}

	@Override
	public void updateAccount() {
		if (mAccountViewModel.hasAccount()) {
			// An empty field is stored as an empty string, not null.
			mAccountViewModel.getAccount().setSignature(mEditSignature.getText().toString());
		}
	}

	@Override
	public boolean validateInput() {
		// Any text is accepted, including none.
		return true;
	}

	@Override
	public int getState() {
		return STATE_SIGNATURE;
	}

	@Override
	public int getTitleId() {
		return R.string.account_signature_intro_text;
	}

	/**
	 * Not used: the view is built in onCreateView.
	 */
	@Override
	int getLayout() {
		return 0;
	}
}
