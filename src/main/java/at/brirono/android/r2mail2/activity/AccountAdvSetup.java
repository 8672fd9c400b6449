package at.brirono.android.r2mail2.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.fragments.ColorPickerDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The advanced settings of one account (extra "at.brirono.android.r2mail2.intent.extra_acc_id"):
 * colour, reply-to and blind copy address, the drafts, sent and trash folders, replies and
 * forwards, signing and encryption defaults and connection details. Every change is saved to the
 * account at once.
 */
public class AccountAdvSetup extends BasicFragmentActivity {

	public static final String EXTRA_ACCOUNT_ID = "at.brirono.android.r2mail2.intent.extra_acc_id";

	private static final String TAG = "AccountAdvSetup";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String accountId = getIntent().getStringExtra(EXTRA_ACCOUNT_ID);
		if (accountId == null || !Account.getAllIds(this).contains(accountId)) {
			log.e(TAG, "no account with id " + accountId);
			finish();
			return;
		}
		setTitle(R.string.accadv_title);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setSubtitle(Account.getAccountName(this, accountId));
		}
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, AdvancedFragment.newInstance(accountId)).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The settings page; its preferences show and set values of the account instead of being
	 * stored under their own keys.
	 */
	public static class AdvancedFragment extends PreferenceFragmentCompat {

		private static final String ARG_ACCOUNT_ID = "accountId";

		private static final String KEY_COLOR = "accadv_color";
		private static final String KEY_DRAFTS = "accadv_drafts";
		private static final String KEY_SENT = "accadv_sent";
		private static final String KEY_TRASH = "accadv_trash";

		/** the folders kept on the device, the defaults of drafts and sent */
		private static final String LOCAL_DRAFTS = "R2Mail2.DRAFT";
		private static final String LOCAL_SENT = "R2Mail2.SENT";

		/** list value that opens the folder choice */
		private static final String CHOOSE_FOLDER = "\u0000choose";

		private static final int REQUEST_DRAFTS = 1;
		private static final int REQUEST_SENT = 2;
		private static final int REQUEST_TRASH = 3;

		private String accountId;

		private interface AccountChange {
			void apply(Account account);
		}

		private interface TextSetter {
			void set(Account account, String value);
		}

		private interface BooleanSetter {
			void set(Account account, boolean value);
		}

		public static AdvancedFragment newInstance(String accountId) {
			AdvancedFragment fragment = new AdvancedFragment();
			Bundle args = new Bundle();
			args.putString(ARG_ACCOUNT_ID, accountId);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			accountId = getArguments() != null ? getArguments().getString(ARG_ACCOUNT_ID) : null;
			Context ctx = getPreferenceManager().getContext();
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(ctx);
			setPreferenceScreen(screen);
			if (accountId == null) {
				return;
			}
			Account account = new Account(ctx, accountId);
			String type = account.getAccountType();
			boolean imap = Account.AccountType.IMAP.equals(type);
			boolean pop = Account.AccountType.POP.equals(type);

			// general
			PreferenceGroup general = category(screen, R.string.accadv_category_general);
			color(general, account.getColor());
			text(general, "accadv_reply_to", R.string.accadv_reply_to, account.getAccountReplyToEmail(),
					(a, v) -> a.setAccountReplyToEmail(v));
			text(general, "accadv_auto_bcc", R.string.accadv_auto_bcc, account.getAutoBccEmail(),
					(a, v) -> a.setAutoBccEmail(v));

			// folders
			PreferenceGroup folders = category(screen, R.string.accadv_category_folders);
			if (!pop) {
				folder(folders, KEY_DRAFTS, R.string.accadv_folder_drafts, account.getFolderDrafts(), LOCAL_DRAFTS);
				folder(folders, KEY_SENT, R.string.accadv_folder_sent, account.getFolderSent(), LOCAL_SENT);
				folder(folders, KEY_TRASH, R.string.accadv_folder_trash, account.getFolderTrash(), null);
			}
			check(folders, "accadv_store_sent", R.string.accadv_store_sent, account.storeSentMails(),
					(a, v) -> a.setStoreSentMails(v));

			// replies and forwards
			PreferenceGroup compose = category(screen, R.string.accadv_category_compose);
			text(compose, "accadv_quotation", R.string.accadv_quotation, account.getQuotationChars(),
					(a, v) -> a.setQuotationChars(v));
			text(compose, "accadv_prefix_reply", R.string.accadv_prefix_reply, account.getPrefixReply(),
					(a, v) -> a.setPrefixReply(v));
			text(compose, "accadv_prefix_forward", R.string.accadv_prefix_forward, account.getPrefixForward(),
					(a, v) -> a.setPrefixForward(v));

			// security
			PreferenceGroup security = category(screen, R.string.accadv_category_security);
			check(security, "accadv_always_sign", R.string.accadv_always_sign, account.isAlwaysSign(),
					(a, v) -> a.setAlwaysSign(v));
			check(security, "accadv_always_encrypt", R.string.accadv_always_encrypt, account.isAlwaysEnc(),
					(a, v) -> a.setAlwaysEnc(v));

			// connection
			if (imap || pop) {
				PreferenceGroup connection = category(screen, R.string.accadv_category_connection);
				text(connection, "accadv_ehlo", R.string.accadv_ehlo, account.getEHLOHostname(),
						(a, v) -> a.setEHLOHostname(v));
				if (imap) {
					text(connection, "accadv_imap_root", R.string.accadv_imap_root, account.getIMAPRoot(),
							(a, v) -> a.setIMAPRoot(v));
				}
				ipVersion(connection, account.getForceIPvX());
			}
		}

		private PreferenceGroup category(PreferenceScreen screen, int title) {
			PreferenceCategory category = new PreferenceCategory(screen.getContext());
			category.setTitle(title);
			category.setIconSpaceReserved(false);
			screen.addPreference(category);
			return category;
		}

		/** an empty text clears the value */
		private void text(PreferenceGroup group, String key, int title, String current, final TextSetter setter) {
			EditTextPreference pref = new EditTextPreference(group.getContext());
			pref.setKey(key);
			pref.setPersistent(false);
			pref.setTitle(title);
			pref.setDialogTitle(title);
			pref.setIconSpaceReserved(false);
			pref.setText(current);
			pref.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
			pref.setOnPreferenceChangeListener((preference, newValue) -> {
				String text = newValue == null ? "" : newValue.toString().trim();
				final String value = text.isEmpty() ? null : text;
				save(account -> setter.set(account, value));
				return true;
			});
			group.addPreference(pref);
		}

		private void check(PreferenceGroup group, String key, int title, boolean current, final BooleanSetter setter) {
			CheckBoxPreference pref = new CheckBoxPreference(group.getContext());
			pref.setKey(key);
			pref.setPersistent(false);
			pref.setTitle(title);
			pref.setIconSpaceReserved(false);
			pref.setChecked(current);
			pref.setOnPreferenceChangeListener((preference, newValue) -> {
				final boolean value = (Boolean) newValue;
				save(account -> setter.set(account, value));
				return true;
			});
			group.addPreference(pref);
		}

		private void color(PreferenceGroup group, int current) {
			final Preference pref = new Preference(group.getContext());
			pref.setKey(KEY_COLOR);
			pref.setPersistent(false);
			pref.setTitle(R.string.accadv_color);
			pref.setIcon(swatch(current));
			pref.setOnPreferenceClickListener(preference -> {
				Account account = new Account(requireContext(), accountId);
				ColorPickerDialog dialog = new ColorPickerDialog();
				dialog.setColor(account.getColor());
				dialog.setOnColorPickedListener(color -> {
					pref.setIcon(swatch(color));
					save(a -> a.setColor(color));
					R2Mail2.COLOR_MAP.put(accountId, color);
				});
				dialog.show(getParentFragmentManager(), KEY_COLOR);
				return true;
			});
			group.addPreference(pref);
		}

		private GradientDrawable swatch(int color) {
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.OVAL);
			drawable.setColor(color);
			drawable.setStroke(Math.max(1, size / 12), 0xFF808080);
			drawable.setSize(size, size);
			return drawable;
		}

		/**
		 * Drafts, sent or trash: the folder on the device (none for trash) or a folder of the
		 * account chosen in the folder dialog.
		 */
		private void folder(PreferenceGroup group, String key, int title, String current, String local) {
			ListPreference pref = new ListPreference(group.getContext());
			pref.setKey(key);
			pref.setPersistent(false);
			pref.setTitle(title);
			pref.setDialogTitle(title);
			pref.setIconSpaceReserved(false);
			pref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
			group.addPreference(pref);
			setFolderEntries(pref, current, local);
			pref.setOnPreferenceChangeListener((preference, newValue) -> {
				String value = (String) newValue;
				if (CHOOSE_FOLDER.equals(value)) {
					chooseFolder(key);
					return false;
				}
				storeFolder(key, value.isEmpty() ? null : value);
				setFolderEntries((ListPreference) preference, value.isEmpty() ? null : value, local);
				// the entries were rebuilt for the new value
				return false;
			});
		}

		/** entries: the local choice, the current server folder if there is one, "choose" */
		private void setFolderEntries(ListPreference pref, String current, String local) {
			List<String> entries = new ArrayList<>();
			List<String> values = new ArrayList<>();
			entries.add(getString(local == null ? R.string.accadv_folder_none : R.string.accadv_folder_local));
			values.add(local == null ? "" : local);
			boolean serverFolder = current != null && !current.equals(local) && !current.startsWith("R2Mail2.");
			if (serverFolder) {
				entries.add(current);
				values.add(current);
			}
			entries.add(getString(R.string.accadv_folder_choose));
			values.add(CHOOSE_FOLDER);
			pref.setEntries(entries.toArray(new String[0]));
			pref.setEntryValues(values.toArray(new String[0]));
			pref.setValue(serverFolder ? current : values.get(0));
		}

		private void chooseFolder(String key) {
			Intent intent = new Intent(requireContext(), FolderDialog.class);
			intent.putExtra("reqCode", FolderDialog.FOLDER_TO_OPEN);
			intent.putExtra(FolderDialog.INTENT_KEY_ACCOUNTID, accountId);
			int request = KEY_DRAFTS.equals(key) ? REQUEST_DRAFTS : KEY_SENT.equals(key) ? REQUEST_SENT : REQUEST_TRASH;
			startActivityForResult(intent, request);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if (resultCode != android.app.Activity.RESULT_OK || data == null) {
				return;
			}
			String folder = data.getStringExtra(FolderDialog.RETURN_KEY_FOLDER);
			String returnedAccount = data.getStringExtra(FolderDialog.RETURN_KEY_ACCOUNTID);
			// the folder dialog may also list the folders kept on the device
			if (TextUtils.isEmpty(folder) || (returnedAccount != null && !returnedAccount.equals(accountId)
					&& !returnedAccount.equals(Account.LOCAL_ACCOUNT_ID))) {
				return;
			}
			String key = requestCode == REQUEST_DRAFTS ? KEY_DRAFTS : requestCode == REQUEST_SENT ? KEY_SENT
					: requestCode == REQUEST_TRASH ? KEY_TRASH : null;
			if (key == null) {
				return;
			}
			storeFolder(key, folder);
			ListPreference pref = findPreference(key);
			if (pref != null) {
				setFolderEntries(pref, folder, KEY_DRAFTS.equals(key) ? LOCAL_DRAFTS : KEY_SENT.equals(key) ? LOCAL_SENT : null);
			}
		}

		private void storeFolder(String key, final String folder) {
			if (KEY_DRAFTS.equals(key)) {
				save(a -> a.setFolderDrafts(folder == null ? LOCAL_DRAFTS : folder));
			} else if (KEY_SENT.equals(key)) {
				save(a -> a.setFolderSent(folder == null ? LOCAL_SENT : folder));
			} else if (KEY_TRASH.equals(key)) {
				save(a -> a.setFolderTrash(folder));
			}
		}

		/** -1 = as the system chooses, 4 or 6 = only that IP version */
		private void ipVersion(PreferenceGroup group, int current) {
			ListPreference pref = new ListPreference(group.getContext());
			pref.setKey("accadv_ip_version");
			pref.setPersistent(false);
			pref.setTitle(R.string.accadv_ip_version);
			pref.setDialogTitle(R.string.accadv_ip_version);
			pref.setIconSpaceReserved(false);
			pref.setEntries(new String[] { getString(R.string.accadv_ip_auto), getString(R.string.accadv_ip_4),
					getString(R.string.accadv_ip_6) });
			pref.setEntryValues(new String[] { "-1", "4", "6" });
			pref.setValue(current == 4 || current == 6 ? String.valueOf(current) : "-1");
			pref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
			pref.setOnPreferenceChangeListener((preference, newValue) -> {
				final int value = Integer.parseInt((String) newValue);
				save(a -> a.setForceIPvX(value));
				return true;
			});
			group.addPreference(pref);
		}

		/** applies one change to a freshly loaded account and saves it */
		private void save(AccountChange change) {
			Context ctx = getContext();
			if (ctx == null || accountId == null) {
				return;
			}
			Account account = new Account(ctx, accountId);
			change.apply(account);
			account.save();
			R2Mail2.accounts.put(accountId, account);
		}
	}
}
