package at.brirono.android.r2mail2.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.fragments.SecurityRuleEditFragment;
import at.brirono.android.r2mail2.fragments.SecurityRuleViewerFragment;

/**
 * The security rules: SecurityRuleViewerFragment lists them; new and edit open
 * SecurityRuleEditFragment above it, and saving returns to the list. The composer applies the
 * rules (X509Database.getSecurityRule).
 */
public class SecurityRulesActivity extends BasicFragmentActivity implements SecurityRuleViewerFragment.OnButtonClickListener,
		SecurityRuleEditFragment.OnSaveListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.security_rules_title);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		// after a recreation the fragment manager restores the fragments, and onAttachFragment
		// sets their listeners again
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, SecurityRuleViewerFragment.newInstance()).commit();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof SecurityRuleViewerFragment)
			((SecurityRuleViewerFragment) fragment).setOnButtonClickListener(this);
		else if (fragment instanceof SecurityRuleEditFragment)
			((SecurityRuleEditFragment) fragment).setOnSaveListener(this);
	}

	@Override
	public void onButtonClick(int id, final int nr) {
		switch (id) {
		case SecurityRuleViewerFragment.BUTTON_ACTION_NEW:
			showEditor(SecurityRuleEditFragment.newInstance());
			break;
		case SecurityRuleViewerFragment.BUTTON_ACTION_EDIT:
			showEditor(SecurityRuleEditFragment.newInstance(nr));
			break;
		case SecurityRuleViewerFragment.BUTTON_ACTION_DELETE:
			new CustomDialog(this, getString(R.string.security_rule_delete_question, nr), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					certDb.removeSecurityRule(nr);
					Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
					if (fragment instanceof SecurityRuleViewerFragment)
						((SecurityRuleViewerFragment) fragment).refreshWebView();
				}
			}, getString(R.string.delete_action), null, getString(R.string.cancel));
			break;
		}
	}

	/** the rule is stored by the editor; back to the list, which reloads the rules when it resumes */
	@Override
	public void onSaveClick() {
		getSupportFragmentManager().popBackStack();
	}

	private void showEditor(SecurityRuleEditFragment editor) {
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, editor)
				.addToBackStack(null)
				.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
