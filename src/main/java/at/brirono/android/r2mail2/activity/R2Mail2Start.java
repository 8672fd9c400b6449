package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.r2mail2.service.PushMailService;

/**
 * The launcher: runs the first-run wizard or the upgrade when one is due, asks for the master
 * password when none is cached, then opens the home screen (or the smart inbox where the
 * settings say so).
 */
public class R2Mail2Start extends BasicActivity {

	private boolean upgradeStarted = false;
	private boolean passwordAsked = false;

	public R2Mail2Start() {
		super();
		// this activity decides itself when the master password is asked for
		triggerMasterPass = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isFinishing())
			return;
		if (!upgradeStarted) {
			try {
				if (UpdateActivity.upgrade(this)) {
					upgradeStarted = true;
					return;
				}
			} catch (NameNotFoundException e) {
				log.e("Error reading the package version: " + e.getMessage(), e.getStackTrace());
			}
		} else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("oldVersion", -1) == -1) {
			// the first-run wizard was left before it ended
			finish();
			return;
		}
		if (!MasterKeyCacheService.isMasterPassCached()) {
			if (!passwordAsked) {
				passwordAsked = true;
				MasterPasswordActivity.askMasterPassword(this);
			}
			return;
		}
		openHome();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MasterPasswordActivity.REQUEST_MASTER_PASSWORD && resultCode != Activity.RESULT_OK)
			finish();
	}

	private void openHome() {
		// the app was opened: its mail checks and push connections run again
		MailService.init(this);
		PushMailService.init(this);
		Intent home;
		if (R2Mail2.SMART_INBOX && R2Mail2.SMART_INBOX_OPEN) {
			home = new Intent(this, MessageList.class);
			home.putExtra(MessageList.EXTRA_ACCOUNT_ID, Account.SMART_INBOX_ACCOUNT_ID);
		} else {
			home = new Intent(this, AccountList.class);
		}
		startActivity(home);
		finish();
	}
}
