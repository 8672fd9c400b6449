package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.fragments.AccountListFragment;

/**
 * The home screen: the accounts with their folders. A folder click opens its message list.
 */
public class AccountList extends BasicFragmentActivity implements AccountListFragment.OnAccountClickListener {

	/** set by openToExit: the home screen closes, and with it the app's task */
	public static final String EXTRA_EXIT = "at.brirono.android.r2mail2.intent.extra_exit";

	private AccountListFragment accountListFragment;

	public static void openAccount(Activity activity, String accountId, String folder) {
		activity.startActivity(getOpenAccountIntent(activity, accountId, folder));
	}

	public static void openToExit(Activity activity) {
		Intent intent = new Intent(activity, AccountList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(EXTRA_EXIT, true);
		activity.startActivity(intent);
		activity.finish();
	}

	/** the home screen, which opens the account's folder when an account is given */
	public static Intent getOpenAccountIntent(Context context, String accountId, String folder) {
		Intent intent = new Intent(context, AccountList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (accountId != null)
			intent.putExtra(MessageList.EXTRA_ACCOUNT_ID, accountId);
		if (folder != null)
			intent.putExtra(MessageList.EXTRA_FOLDER, folder);
		return intent;
	}

	/** the home screen, which opens the account of the message with this database id */
	public static Intent getOpenAccountIntent(Context context, int messageId) {
		String accountId = R2Mail2.getMsgDb(context).getAccountID(messageId);
		R2Mail2.closeMsgDb(context);
		return getOpenAccountIntent(context, accountId, null);
	}

	/**
	 * the home screen, which opens the message with this database id above itself; the data keeps
	 * the pending intents of different messages apart
	 */
	public static Intent getOpenMessageIntent(Context context, int messageId) {
		Intent intent = getOpenAccountIntent(context, null, null);
		intent.putExtra(MessageList.EXTRA_DATABASEID, messageId);
		intent.setData(Uri.parse("r2mail2://message/" + messageId));
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			accountListFragment = AccountListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, accountListFragment).commit();
		} else {
			accountListFragment = (AccountListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		accountListFragment.setOnAccountClickListner(this);
		if (savedInstanceState == null)
			handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (intent.getBooleanExtra(EXTRA_EXIT, false)) {
			finish();
		} else if (intent.getIntExtra(MessageList.EXTRA_DATABASEID, -1) != -1) {
			Intent view = new Intent(this, MessageView.class);
			view.putExtra(MessageList.EXTRA_DATABASEID, intent.getIntExtra(MessageList.EXTRA_DATABASEID, -1));
			intent.removeExtra(MessageList.EXTRA_DATABASEID);
			startActivity(view);
		} else if (intent.getStringExtra(MessageList.EXTRA_ACCOUNT_ID) != null) {
			onAccountClick(intent.getStringExtra(MessageList.EXTRA_ACCOUNT_ID),
					intent.getStringExtra(MessageList.EXTRA_FOLDER), null);
		}
	}

	/** the home screen's menu: adding an account (the account wizard, AccountSetupNew) */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.account_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/** the home screen opens the screens that no other screen starts */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.account_list_menu_add_account) {
			AccountSetupNew.open(this);
		} else if (id == R.id.account_list_menu_notes) {
			NoteList.openNoteList(this);
		} else if (id == R.id.account_list_menu_gallery) {
			GalleryActivity.openGalleryActivity(this);
		} else if (id == R.id.account_list_menu_certificates) {
			startActivity(new Intent(this, CertificateStore.class));
		} else if (id == R.id.account_list_menu_file_encryption) {
			FileEnDecryptionActivity.openFileEnDecryption(this, false, null, null, null, false, -1, null);
		} else if (id == R.id.account_list_menu_backup) {
			BackupActivity.openBackupActivity(this);
		} else if (id == R.id.account_list_menu_security_rules) {
			startActivity(new Intent(this, SecurityRulesActivity.class));
		} else if (id == R.id.account_list_menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onAccountClick(String account, String folderName, String listQuery) {
		Intent intent = new Intent(this, MessageList.class);
		intent.putExtra(MessageList.EXTRA_ACCOUNT_ID, account);
		intent.putExtra(MessageList.EXTRA_FOLDER, folderName);
		startActivity(intent);
	}
}
