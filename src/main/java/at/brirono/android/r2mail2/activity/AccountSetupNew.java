package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.EmailProvider;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.fragments.AccountSetupFragment;
import at.brirono.android.r2mail2.fragments.AccountSetupOverviewFragment;
import at.brirono.android.r2mail2.fragments.AccountSetupServerDataFragment;
import at.brirono.android.r2mail2.fragments.AccountSetupServerFragment;
import at.brirono.android.r2mail2.fragments.AccountSetupSignatureFragment;
import at.brirono.android.r2mail2.fragments.AccountSetupUserDataFragment;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.service.PushMailService;
import at.brirono.android.r2mail2.transport.ExchangeTransport;
import at.brirono.android.r2mail2.transport.ImapTransport;
import at.brirono.android.r2mail2.transport.SmtpTransport;
import at.brirono.android.r2mail2.transport.Transport;
import at.brirono.android.r2mail2.viewmodel.AccountViewModel;

import com.google.android.material.tabs.TabLayout;
import com.sun.mail.imap.IMAPFolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.mail.Folder;
import javax.mail.MessagingException;

/**
 * The account wizard. Its pages are the AccountSetup*Fragment steps, shown one at a time in
 * android.R.id.content and sharing one AccountViewModel; the steps without a page run here: the
 * connection test, saving the account and loading its folder list.
 * <p>
 * New account: user data, automatic setup (provider list R.xml.provider), then either the OAuth
 * sign-in, or - for a manual setup - protocol and server pages; then the connection test. Only
 * an account that passed the test is saved, then its folders are loaded.
 * <p>
 * Started with EXTRA_ACCOUNT_ID (see AccountSetup) it edits that account: the overview leads to
 * the user data (then server page, test and save) and to the signature (saved as it is).
 */
public class AccountSetupNew extends BasicFragmentActivity implements AccountSetupFragment.AccountSetupListener {

	/** id of the account to edit; the account list and the settings put it under this name */
	public static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";

	/** result extra: id of the saved account */
	public static final String RESULT_ACCOUNT_ID = "at.brirono.android.r2mail2.intent.extra_acc_id";

	private static final String TAG = "AccountSetupNew";
	private static final FileLogger LOG = FileLogger.getInstance();

	private static final String KEY_STATE = "at.brirono.android.r2mail2.accountsetup.state";
	private static final String KEY_HISTORY = "at.brirono.android.r2mail2.accountsetup.history";

	/** next step: nothing to do */
	private static final int STEP_NONE = -1;
	/** next step: save without a connection test (signature) */
	private static final int STEP_SAVE = -2;

	private AccountViewModel viewModel;
	private boolean editMode;
	private int state = STEP_NONE;
	/** the states to go back to, the last one first */
	private ArrayList<Integer> history = new ArrayList<>();
	private boolean nextEnabled = true;
	private boolean backEnabled = true;
	/** a connection test or the folder list runs; the page must not change meanwhile */
	private boolean busy = false;
	/** the latest wizard screen; a running task reports to it when its own screen was recreated */
	private static WeakReference<AccountSetupNew> current = new WeakReference<>(null);

	/**
	 * Opens the wizard for a new account.
	 */
	public static void open(Activity activity) {
		activity.startActivity(new Intent(activity, AccountSetupNew.class));
	}

	/**
	 * AccountSetup, the edit screen, can't do without an account id.
	 */
	protected boolean requiresAccount() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tasks started by an earlier instance of this screen report here after recreation.
		current = new WeakReference<>(this);

		getSupportFragmentManager().registerFragmentLifecycleCallbacks(serverPageCallbacks, false);

		// Account setters stage their values on an editor shared by all Account objects, which
		// only the Context constructors create. The new account of the wizard is built without a
		// Context (AccountSetupUserDataFragment), so the editor is made sure of here.
		new Account(this, Account.SMART_INBOX_ACCOUNT_ID);

		viewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
				.get(AccountViewModel.class);

		String accountId = getIntent().getStringExtra(EXTRA_ACCOUNT_ID);
		editMode = accountId != null;
		if (editMode && !Account.getAllIds(this).contains(accountId)) {
			log.e(TAG, "no account with id " + accountId);
			finish();
			return;
		} else if (!editMode && requiresAccount()) {
			log.e(TAG, "started without an account id");
			finish();
			return;
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTitle(editMode ? R.string.account_setup_title_edit : R.string.account_setup_title_new);

		if (savedInstanceState != null) {
			state = savedInstanceState.getInt(KEY_STATE, STEP_NONE);
			ArrayList<Integer> saved = savedInstanceState.getIntegerArrayList(KEY_HISTORY);
			if (saved != null) {
				history = saved;
			}
		}

		// The account is loaded only once, so edits made before a recreation survive in the view
		// model.
		if (editMode && !viewModel.hasAccount()) {
			viewModel.setAccount(accountId);
		}
		// Without a saved page (or after the view model was lost with the process) the wizard
		// starts from its first page.
		if (savedInstanceState == null || state == STEP_NONE || (!viewModel.hasAccount() && state != AccountSetupFragment.STATE_USERDATA)) {
			history.clear();
			showState(editMode ? AccountSetupFragment.STATE_OVERVIEW : AccountSetupFragment.STATE_USERDATA, false);
		} else {
			AccountSetupFragment page = currentPage();
			if (page != null && page.getTitleId() > 0) {
				setTitle(page.getTitleId());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_STATE, state);
		outState.putIntegerArrayList(KEY_HISTORY, history);
	}

	@Override
	public void onAttachFragment(@NonNull Fragment fragment) {
		super.onAttachFragment(fragment);
		// also reached for the pages the fragment manager recreates
		if (fragment instanceof AccountSetupFragment) {
			((AccountSetupFragment) fragment).setAccountSetupListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		// This runs only when the wizard is really left, not on recreation, which would lose the
		// staged values. An edited account works under its own id, so only a new one can leave
		// "NEW_" entries.
		if (isFinishing() && !editMode) {
			discardTemporaryEntries();
		}
		super.onDestroy();
	}

	// ------------------------------------------------------------------------------------------
	// pages
	// ------------------------------------------------------------------------------------------

	/**
	 * Shows a page of the wizard; called by the overview and the protocol page.
	 *
	 * @param newState one of the AccountSetupFragment.STATE_* values
	 */
	public void setFragment(int newState) {
		if (busy) {
			return;
		}
		// STEP_NONE is never pushed, so the first page leaves an empty history and back then
		// closes the wizard.
		if (state != STEP_NONE) {
			history.add(state);
		}
		showState(newState, false);
	}

	private void showState(int newState, boolean backPress) {
		Account account = viewModel.getAccount();
		AccountSetupFragment page;
		switch (newState) {
			case AccountSetupFragment.STATE_OVERVIEW:
				page = new AccountSetupOverviewFragment();
				break;
			case AccountSetupFragment.STATE_SIGNATURE:
			case AccountSetupFragment.STATE_EXCHANGESIGNATURE:
				// Both signature states open the same page under STATE_SIGNATURE, so the menu and
				// nextState check only that value.
				newState = AccountSetupFragment.STATE_SIGNATURE;
				page = AccountSetupSignatureFragment.newInstance();
				break;
			case AccountSetupFragment.STATE_SERVER:
			case AccountSetupFragment.STATE_SERVER_EXCHANGE:
			case AccountSetupFragment.STATE_EXCHANGE:
				if (account != null && Account.AccountType.EXCHANGE.equals(account.getAccountType())) {
					// The server page has no form for Exchange: the incoming server form takes the
					// EWS server (or URL), user name, password and security; its port field is the
					// Windows domain ExchangeTransport logs in with.
					newState = AccountSetupFragment.STATE_SERVER_EXCHANGE;
					prepareServerPage(account);
					page = AccountSetupServerDataFragment.newInstance(AccountSetupFragment.STATE_SERVER_IMAP_POP);
				} else {
					newState = AccountSetupFragment.STATE_SERVER;
					prepareServerPage(account);
					page = AccountSetupFragment.newInstance(newState, backPress);
				}
				break;
			case AccountSetupFragment.STATE_OAUTH:
				prepareOAuth(account);
				page = AccountSetupFragment.newInstance(newState, backPress);
				break;
			default:
				page = AccountSetupFragment.newInstance(newState, backPress);
				break;
		}
		// When no page is created, the state, the flags and the title all stay as they were.
		if (page == null) {
			log.e(TAG, "no page for state " + newState);
			return;
		}
		page.setAccountSetupListener(this);

		state = newState;
		nextEnabled = true;
		backEnabled = true;
		// commit() only schedules the transaction, so currentPage() returns the new page after it
		// has run. onNext also needs the page's view before it reads any input.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commit();

		int titleId = page.getTitleId();
		if (titleId > 0) {
			setTitle(titleId);
		} else {
			setTitle(editMode ? R.string.account_setup_title_edit : R.string.account_setup_title_new);
		}
		invalidateOptionsMenu();
	}

	@Nullable
	private AccountSetupFragment currentPage() {
		Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);
		return f instanceof AccountSetupFragment ? (AccountSetupFragment) f : null;
	}

	/**
	 * The server page selects its spinners by the stored values and can't show a value it doesn't
	 * list, so unknown values are replaced by defaults first; empty ports and user names are
	 * filled in as well.
	 */
	private void prepareServerPage(Account account) {
		if (account == null) {
			return;
		}
		String type = account.getAccountType();
		String inSecurity = knownSecurity(account.getInSecurity());
		if (!inSecurity.equals(account.getInSecurity())) {
			account.setInSecurity(inSecurity);
		}
		if (!isServerPageAuth(account.getInAuthentication())) {
			// Anything the spinner lacks, including null and OAuth2, becomes plain.
			account.setInAuthentication(Account.AUTH_PLAIN);
		}
		// Exchange is skipped because its port field holds the Windows domain. Example: POP with
		// TLS gets 995 and without it 110; IMAP gets 993 or 143.
		if (TextUtils.isEmpty(account.getInPort()) && !Account.AccountType.EXCHANGE.equals(type)) {
			boolean tls = Account.SECURITY_TLS.equals(inSecurity);
			if (Account.AccountType.POP.equals(type)) {
				account.setInPort(tls ? "995" : "110");
			} else {
				account.setInPort(tls ? "993" : "143");
			}
		}
		if (TextUtils.isEmpty(account.getInUsername())) {
			account.setInUsername(account.getAccountEmail());
		}
		// Exchange has no outgoing server form, so the outgoing values stay untouched.
		if (Account.AccountType.EXCHANGE.equals(type)) {
			return;
		}
		String outSecurity = knownSecurity(account.getOutSecurity());
		if (!outSecurity.equals(account.getOutSecurity())) {
			account.setOutSecurity(outSecurity);
		}
		if (!isServerPageAuth(account.getOutAuthentication())) {
			account.setOutAuthentication(Account.AUTH_PLAIN);
		}
		if (TextUtils.isEmpty(account.getOutPort())) {
			// 465 is used for implicit TLS; STARTTLS and none both get 587.
			account.setOutPort(Account.SECURITY_TLS.equals(outSecurity) ? "465" : "587");
		}
		if (TextUtils.isEmpty(account.getOutUsername())) {
			account.setOutUsername(account.getInUsername());
		}
	}

	/** the stored security value, with the older label values read as what they stand for */
	private static String knownSecurity(String security) {
		if (security == null) {
			return Account.SECURITY_TLS;
		}
		if (security.equals(Account.SECURITY_NONE) || security.equals(Account.SECURITY_STARTTLS)
				|| security.equals(Account.SECURITY_TLS)) {
			return security;
		}
		// Example: "STARTTLS ..." maps to STARTTLS, "SSL/TLS" to TLS, and null or an unknown label
		// falls back to TLS.
		String upper = security.toUpperCase(Locale.ENGLISH);
		if (upper.startsWith("STARTTLS")) {
			return Account.SECURITY_STARTTLS;
		} else if (upper.startsWith("SSL") || upper.startsWith("TLS")) {
			return Account.SECURITY_TLS;
		} else if (upper.startsWith("NONE")) {
			return Account.SECURITY_NONE;
		}
		return Account.SECURITY_TLS;
	}

	/** the authentication values the server page offers */
	private static boolean isServerPageAuth(String auth) {
		return Account.AUTH_NONE.equals(auth) || Account.AUTH_PLAIN.equals(auth) || Account.AUTH_ENCRYPTED.equals(auth);
	}

	/**
	 * The token exchange of OAuthHelper reads the client secret from the account.
	 */
	private void prepareOAuth(Account account) {
		EmailProvider provider = viewModel.getProvider();
		// The client secret is set only when the provider has one; otherwise the account keeps its
		// own.
		if (account != null && provider != null && provider.getOauthClientSecret() != null) {
			account.setOAuthClientSecret(provider.getOauthClientSecret());
		}
	}

	/**
	 * The tabs of the server page only switch forms when the selection changes, and the first tab
	 * is selected before the page listens: its form would stay hidden and never be filled in. So
	 * each form is shown once here, which also gives every form its fields before the page
	 * writes them back. A form's input is written to the account when its tab is left, so a
	 * form shown again keeps what was typed.
	 */
	private final FragmentManager.FragmentLifecycleCallbacks serverPageCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
		@Override
		public void onFragmentActivityCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
			// The view is checked because the tabs live in the page's layout.
			if (!(f instanceof AccountSetupServerFragment) || f.getView() == null) {
				return;
			}
			final Fragment serverPage = f;
			TabLayout tabs = f.getView().findViewById(R.id.account_setup_server_tab_layout);
			if (tabs == null || tabs.getTabCount() < 2) {
				return;
			}
			tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
					Fragment form = serverPage.getChildFragmentManager().findFragmentById(R.id.account_setup_server_container);
					if (form instanceof AccountSetupFragment && form.getView() != null) {
						((AccountSetupFragment) form).updateAccount();
					}
				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {
				}
			});
			TabLayout.Tab first = tabs.getTabAt(0);
			TabLayout.Tab last = tabs.getTabAt(tabs.getTabCount() - 1);
			if (first != null && last != null) {
				// Selecting the last tab and then the first gives two selection changes, so the
				// first form ends up shown. The listener is already in place, so leaving the last
				// form writes its fields to the account. With two tabs, both forms get their views
				// this way.
				last.select();
				first.select();
			}
		}
	};

	// ------------------------------------------------------------------------------------------
	// navigation
	// ------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// From these pages the next step is the test, which saves the account, so the button reads
		// "Save".
		boolean last = state == AccountSetupFragment.STATE_SIGNATURE || state == AccountSetupFragment.STATE_SERVER
				|| state == AccountSetupFragment.STATE_SERVER_EXCHANGE || state == AccountSetupFragment.STATE_OAUTH;
		MenuItem next = menu.add(Menu.NONE, R.id.account_setup_next, Menu.NONE, last ? R.string.save : R.string.next);
		next.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// the overview and the protocol page go on by a tap on one of their rows
		next.setVisible(state != AccountSetupFragment.STATE_OVERVIEW && state != AccountSetupFragment.STATE_PROTOCOL);
		// The button is disabled while a task runs, so a second test can't start.
		next.setEnabled(nextEnabled && !busy);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.account_setup_next) {
			if (nextEnabled) {
				onNext(false);
			}
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (busy || !backEnabled) {
			return;
		}
		if (!history.isEmpty()) {
			// The popped state is not pushed again, and backPress tells the page it is entered
			// backwards.
			showState(history.remove(history.size() - 1), true);
		} else {
			// With an empty history, leaving the wizard cancels it.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void setBackState(boolean activated) {
		backEnabled = activated;
	}

	@Override
	public void setNextState(boolean activated) {
		nextEnabled = activated;
		invalidateOptionsMenu();
	}

	@Override
	public void doBackPress() {
		onBackPressed();
	}

	/**
	 * A page goes on by itself, e.g. the automatic setup when the provider needs no input: going
	 * back later skips that page, which would go on again at once.
	 */
	@Override
	public void doNextPress() {
		onNext(true);
	}

	/**
	 * @param skipInHistory the page is left out of the way back
	 */
	private void onNext(boolean skipInHistory) {
		if (busy) {
			return;
		}
		AccountSetupFragment page = currentPage();
		// A page without a view has no fields yet, since its transaction may still be pending. A
		// failed validation leaves the wizard on the page.
		if (page == null || page.getView() == null || !page.validateInput()) {
			return;
		}
		Account account = viewModel.getAccount();
		if (state == AccountSetupFragment.STATE_AUTO_CONFIG && account != null && !viewModel.getManualSetup()
				&& viewModel.hasProvider() && TextUtils.isEmpty(account.getInHost())) {
			// The page only applies the provider's servers when its own look-up finished first;
			// they are applied before the page writes the chosen method and credentials.
			viewModel.updateAccountWithProviderData();
		}
		page.updateAccount();
		// The account is read again after the page wrote its input, so the test and the save use
		// what the view model now holds.
		account = viewModel.getAccount();

		int next = nextState(page, account);
		if (next == AccountSetupFragment.STATE_TEST || next == AccountSetupFragment.STATE_CHECK_EXCHANGE) {
			startConnectionTest(account);
		} else if (next == STEP_SAVE) {
			Account stored = storeAccount(account);
			onAccountStored(stored, false);
		} else if (next != STEP_NONE) {
			if (!skipInHistory) {
				history.add(state);
			}
			showState(next, false);
		}
	}

	private int nextState(AccountSetupFragment page, Account account) {
		if (account == null) {
			return STEP_NONE;
		}
		switch (state) {
			case AccountSetupFragment.STATE_USERDATA:
				if (editMode) {
					// When editing, an OAuth account has no server page to show and goes straight
					// to the test.
					return isOAuth(account) ? AccountSetupFragment.STATE_TEST : AccountSetupFragment.STATE_SERVER;
				}
				if (page instanceof AccountSetupUserDataFragment && ((AccountSetupUserDataFragment) page).skipAutoConfig()) {
					return AccountSetupFragment.STATE_PROTOCOL;
				}
				return AccountSetupFragment.STATE_AUTO_CONFIG;
			case AccountSetupFragment.STATE_AUTO_CONFIG:
				if (viewModel.getManualSetup() || !isKnownType(account)) {
					return AccountSetupFragment.STATE_PROTOCOL;
				}
				return isOAuth(account) ? AccountSetupFragment.STATE_OAUTH : AccountSetupFragment.STATE_TEST;
			case AccountSetupFragment.STATE_PROTOCOL:
				// An unknown type yields STEP_NONE, so the protocol page stays.
				return isKnownType(account) ? AccountSetupFragment.STATE_SERVER : STEP_NONE;
			case AccountSetupFragment.STATE_SERVER:
			case AccountSetupFragment.STATE_SERVER_EXCHANGE:
			case AccountSetupFragment.STATE_OAUTH:
				return AccountSetupFragment.STATE_TEST;
			case AccountSetupFragment.STATE_SIGNATURE:
				return editMode ? STEP_SAVE : STEP_NONE;
			default:
				return STEP_NONE;
		}
	}

	private static boolean isKnownType(Account account) {
		String type = account.getAccountType();
		return Account.AccountType.IMAP.equals(type) || Account.AccountType.POP.equals(type)
				|| Account.AccountType.EXCHANGE.equals(type);
	}

	private static boolean isOAuth(Account account) {
		return Account.AUTH_OAUTH2.equalsIgnoreCase(account.getInAuthentication());
	}

	private void setBusy(boolean busy) {
		this.busy = busy;
		invalidateOptionsMenu();
	}

	/** the screen a task reports to: its own, or the one that replaced it */
	private static AccountSetupNew target(WeakReference<AccountSetupNew> ref) {
		AccountSetupNew a = ref.get();
		// && binds tighter than ||, so the current screen is used only when this one is gone or
		// was destroyed for recreation. A screen destroyed because it finished is kept, and
		// onPostExecute then skips it because it is finishing.
		if (a == null || a.isDestroyed() && !a.isFinishing()) {
			a = current.get();
		}
		return a;
	}

	// ------------------------------------------------------------------------------------------
	// connection test
	// ------------------------------------------------------------------------------------------

	private void startConnectionTest(Account account) {
		// An unknown type is reported without going busy, so the page stays usable.
		if (!isKnownType(account)) {
			new CustomDialog(this, getString(R.string.account_setup_error_type));
			return;
		}
		setBusy(true);
		handler.showProgressDialog(getString(R.string.account_setup_progress_test));
		// The task keeps only the application context and a weak reference, so it doesn't hold a
		// recreated screen.
		new ConnectionTestTask(this, account).execute();
	}

	/**
	 * A failed test is shown and the page stays, so nothing is saved; a passed test saves the
	 * account and loads its folders.
	 */
	private void onConnectionTested(Account account, String error) {
		handler.hideProgressDialog();
		setBusy(false);
		if (error != null) {
			new CustomDialog(this, error);
			return;
		}
		Account stored = storeAccount(account);
		onAccountStored(stored, true);
	}

	/**
	 * Tests the incoming server and, for IMAP and POP3, the outgoing one; the result is null or
	 * the error to show.
	 */
	private static class ConnectionTestTask extends AsyncTask<Void, Void, String> {
		private final WeakReference<AccountSetupNew> activity;
		private final Context context;
		private final Account account;

		ConnectionTestTask(AccountSetupNew activity, Account account) {
			this.activity = new WeakReference<>(activity);
			this.context = activity.getApplicationContext();
			this.account = account;
		}

		@Override
		protected String doInBackground(Void... voids) {
			try {
				Transport incoming = Transport.getInstance(context, account, null);
				try {
					incoming.testConnection();
				} catch (MessagingException e) {
					// a passed IMAP test disconnects by itself
					incoming.disconnect();
					throw e;
				}
				// A passed IMAP test has already disconnected; the other transports are closed
				// here.
				if (!(incoming instanceof ImapTransport)) {
					incoming.disconnect();
				}
				if (!Account.AccountType.EXCHANGE.equals(account.getAccountType())) {
					// Exchange has no outgoing server, so only IMAP and POP3 accounts test SMTP.
					new SmtpTransport(context, account, null).testConnection();
				}
				return null;
			} catch (MessagingException e) {
				LOG.e(TAG, "connection test failed: " + e.getMessage(), e);
				// Some exceptions carry no message, so toString() is shown instead.
				return e.getMessage() != null ? e.getMessage() : e.toString();
			} catch (RuntimeException e) {
				LOG.e(TAG, "connection test failed: " + e, e);
				return e.toString();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			AccountSetupNew a = target(activity);
			if (a != null && !a.isFinishing()) {
				a.onConnectionTested(account, error);
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// saving
	// ------------------------------------------------------------------------------------------

	/**
	 * Writes the account of the wizard to the stored settings: an edited account into a freshly
	 * loaded copy of itself, a new one into a new account entry. Returns the stored account.
	 */
	private Account storeAccount(Account edited) {
		Account stored;
		if (editMode) {
			// A fresh copy keeps every stored value the wizard doesn't edit, such as folders and
			// sync settings. Only copyAccount's fields change.
			stored = new Account(this, edited.getId());
		} else {
			// This clears the "NEW_..." entries and the staged editor before the new entry is
			// created, so leftovers of the temporary account can't be saved with it.
			discardTemporaryEntries();
			stored = new Account(this, edited.getAccountType(), edited.getAccountEmail());
		}
		copyAccount(edited, stored);
		stored.save();
		log.i(TAG, "account " + stored.getAccountName() + " (" + stored.getId() + ") saved");
		return stored;
	}

	/** the values the wizard edits */
	private void copyAccount(Account from, Account to) {
		to.setAccountType(from.getAccountType());
		to.setAccountEmail(from.getAccountEmail());
		to.setAccountName(from.getAccountName());
		// A null display name is stored as "".
		to.setDisplayName(from.getDisplayName() == null ? "" : from.getDisplayName());

		to.setInHost(from.getInHost());
		to.setInPort(from.getInPort());
		to.setInUsername(from.getInUsername());
		to.setInSecurity(from.getInSecurity());
		to.setInAuthentication(from.getInAuthentication());
		// A null password leaves the stored one unchanged.
		if (from.getInPassword() != null) {
			to.setInPassword(from.getInPassword());
		}

		to.setOutHost(from.getOutHost());
		to.setOutPort(from.getOutPort());
		to.setOutUsername(from.getOutUsername());
		to.setOutSecurity(from.getOutSecurity());
		to.setOutAuthentication(from.getOutAuthentication());
		if (from.getOutPassword() != null) {
			to.setOutPassword(from.getOutPassword());
		}

		// When editing, an empty signature clears the stored one. For a new account, an empty
		// signature leaves the default.
		if (editMode || !TextUtils.isEmpty(from.getSignature())) {
			to.setSignature(from.getSignature());
		}
		if (from.getOAuthState() != null) {
			to.setOAuthState(from.getOAuthState());
		}
		if (from.getOAuthClientSecret() != null) {
			to.setOAuthClientSecret(from.getOAuthClientSecret());
		}
		if (from.getOAuthAccessToken() != null) {
			to.setOAuthAccessToken(from.getOAuthAccessToken());
		}
	}

	/**
	 * The wizard's account carries the id "NEW" until it is saved. Its values are only staged,
	 * but the OAuth step saves the account it works on, which can write "NEW_..." entries: they
	 * are removed here, and the shared editor with the staged ones is replaced.
	 */
	private void discardTemporaryEntries() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String prefix = AccountSetupFragment.ACCOUNT_ID_NEW + "_";
		SharedPreferences.Editor editor = prefs.edit();
		boolean changed = false;
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(prefix)) {
				editor.remove(key);
				changed = true;
			}
		}
		if (changed) {
			// commit() writes synchronously, so the entries are gone before the new account is
			// written.
			editor.commit();
		}
		// A fresh editor replaces the one holding the staged values (see onCreate).
		new Account(this, Account.SMART_INBOX_ACCOUNT_ID);
	}

	/**
	 * After saving: the account map is brought up to date, then the folder list is loaded (after
	 * a connection test) or the wizard goes on directly.
	 */
	private void onAccountStored(Account stored, boolean loadFolders) {
		updateAccountMap(stored);
		if (loadFolders) {
			setBusy(true);
			handler.showProgressDialog(getString(R.string.account_setup_progress_folders));
			// Special folders are detected only for a new account, so an edited account keeps the
			// folders chosen for it.
			new FolderListTask(this, stored, !editMode).execute();
		} else {
			onAccountDone(stored);
		}
	}

	private void updateAccountMap(Account stored) {
		R2Mail2.updateAccounts(this);
	}

	private void onFolderListLoaded(final Account stored, String error) {
		handler.hideProgressDialog();
		setBusy(false);
		if (error != null) {
			// The account is already saved when this runs, so a folder error is only reported.
			// Confirming the dialog finishes the wizard as usual.
			new CustomDialog(this, getString(R.string.account_setup_error_folders, error), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onAccountDone(stored);
				}
			});
		} else {
			onAccountDone(stored);
		}
	}

	/**
	 * A new account is handed to the mail sync and the wizard closes; an edited one goes back to
	 * the overview.
	 */
	private void onAccountDone(Account stored) {
		// This runs again because the folder task saved folder settings after the first update.
		updateAccountMap(stored);
		if (editMode) {
			// The view model is reloaded with the stored account, so the overview shows what was
			// saved.
			viewModel.setAccount(stored.getId());
			handler.toast(getString(R.string.account_setup_saved));
			history.clear();
			// The history is cleared and backPress is passed as true, so the overview is entered
			// as the new root page.
			showState(AccountSetupFragment.STATE_OVERVIEW, true);
		} else {
			// The account is read back from the settings, so the mail sync sees the folders the
			// task saved.
			Account account = new Account(this, stored.getId());
			try {
				// periodic checks and push as set for the account, and a first check now
				MailService.init(this, account);
				PushMailService.init(this, account);
				MailService.actionCheckMailbox(this, account.getId(), true, false);
			} catch (RuntimeException e) {
				// the account is saved; the sync starts with the next check of all accounts
				log.e(TAG, "Error starting the mail sync of " + account.getAccountName() + ": " + e.getMessage(), e);
			}
			Intent result = new Intent();
			result.putExtra(RESULT_ACCOUNT_ID, stored.getId());
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/**
	 * Loads the folders of the saved account into the message database; for a new account the
	 * server's drafts, sent and trash folders become the account's. The result is null or the
	 * error to show.
	 */
	private static class FolderListTask extends AsyncTask<Void, Void, String> {
		private final WeakReference<AccountSetupNew> activity;
		private final Context context;
		private final Account account;
		private final boolean detectSpecialFolders;
		private final MessageDatabase msgDb;

		FolderListTask(AccountSetupNew activity, Account account, boolean detectSpecialFolders) {
			this.activity = new WeakReference<>(activity);
			this.context = activity.getApplicationContext();
			this.account = account;
			this.detectSpecialFolders = detectSpecialFolders;
			// The database is taken on the UI thread, and the task doesn't touch the activity
			// again until onPostExecute.
			this.msgDb = activity.msgDb;
		}

		@Override
		protected String doInBackground(Void... voids) {
			Transport transport = null;
			try {
				transport = Transport.getInstance(context, account, null);
				HashMap<String, Folder> folders = transport.getFolderList();
				msgDb.upateFolderList(account.getId(), folders, true);
				if (detectSpecialFolders) {
					if (transport instanceof ExchangeTransport) {
						// 0 = inbox, 1 = drafts, 2 = sent, 3 = trash
						String[] names = ((ExchangeTransport) transport).getDefaultFolderNames();
						// The indices follow the order named above. Empty names leave the
						// account's folders as they are.
						setIfFound(names[1], names[2], names[3]);
						if (!TextUtils.isEmpty(names[0])) {
							account.setInFolder(names[0]);
						}
					} else {
						detectImapFolders(folders);
					}
				}
				// This saves the folder settings on the background thread, after the folder list
				// is in the database.
				account.save();
				return null;
			} catch (MessagingException e) {
				LOG.e(TAG, "folder list failed: " + e.getMessage(), e);
				return e.getMessage() != null ? e.getMessage() : e.toString();
			} catch (RuntimeException e) {
				LOG.e(TAG, "folder list failed: " + e, e);
				return e.toString();
			} finally {
				// The connection is closed on success and on failure alike.
				if (transport != null) {
					transport.disconnect();
				}
			}
		}

		/** by the special-use attributes of the server, else by the usual names */
		private void detectImapFolders(HashMap<String, Folder> folders) {
			String drafts = null;
			String sent = null;
			String trash = null;
			for (Map.Entry<String, Folder> entry : folders.entrySet()) {
				// Folders other than IMAP folders have no attributes, so only the name match below
				// applies to them.
				if (!(entry.getValue() instanceof IMAPFolder)) {
					continue;
				}
				String[] attributes;
				try {
					attributes = ((IMAPFolder) entry.getValue()).getAttributes();
				} catch (MessagingException e) {
					// e.g. a listed folder that is gone again: the names below still apply
					continue;
				}
				if (attributes == null) {
					continue;
				}
				for (String attribute : attributes) {
					// Attributes are compared case-insensitively. If several folders carry the
					// same attribute, the last one in HashMap order wins, and that order is not
					// fixed.
					if ("\\Drafts".equalsIgnoreCase(attribute)) {
						drafts = entry.getKey();
					} else if ("\\Sent".equalsIgnoreCase(attribute)) {
						sent = entry.getKey();
					} else if ("\\Trash".equalsIgnoreCase(attribute)) {
						trash = entry.getKey();
					}
				}
			}
			// Names only fill the roles no attribute set. Because of the else-if, one folder takes
			// at most one role.
			for (String name : folders.keySet()) {
				// Example: "INBOX.Sent Items" with the separator "." gives "sent items", which
				// matches sent. Locale.ENGLISH keeps locales such as Turkish from changing the
				// case mapping of I.
				String last = lastSegment(name, account.getFodlerSeperatorString()).toLowerCase(Locale.ENGLISH);
				if (drafts == null && (last.equals("drafts") || last.equals("draft"))) {
					drafts = name;
				} else if (sent == null && (last.equals("sent") || last.equals("sent items") || last.equals("sent messages")
						|| last.equals("sent mail"))) {
					sent = name;
				} else if (trash == null && (last.equals("trash") || last.equals("deleted items")
						|| last.equals("deleted messages") || last.equals("bin"))) {
					trash = name;
				}
			}
			setIfFound(drafts, sent, trash);
		}

		private static String lastSegment(String name, String separator) {
			if (TextUtils.isEmpty(separator)) {
				return name;
			}
			int pos = name.lastIndexOf(separator);
			// Example: "a/b/Trash" with "/" gives "Trash"; a name without the separator is kept
			// whole.
			return pos < 0 ? name : name.substring(pos + separator.length());
		}

		private void setIfFound(String drafts, String sent, String trash) {
			if (!TextUtils.isEmpty(drafts)) {
				account.setFolderDrafts(drafts);
			}
			if (!TextUtils.isEmpty(sent)) {
				account.setFolderSent(sent);
			}
			if (!TextUtils.isEmpty(trash)) {
				account.setFolderTrash(trash);
			}
		}

		@Override
		protected void onPostExecute(String error) {
			AccountSetupNew a = target(activity);
			if (a != null && !a.isFinishing()) {
				a.onFolderListLoaded(account, error);
			}
		}
	}
}
