package at.brirono.android.r2mail2.activity;

/**
 * Edits a stored account: the account wizard started on the overview of the account given with
 * the extra EXTRA_ACCOUNT_ID ("EXTRA_ACCOUNT_ID", as the account list and the settings put it).
 * Changed server settings are saved only after a passed connection test.
 */
public class AccountSetup extends AccountSetupNew {

	@Override
	protected boolean requiresAccount() {
		return true;
	}
}
