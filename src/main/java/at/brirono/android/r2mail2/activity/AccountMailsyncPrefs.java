package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.service.PushMailService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The mail sync settings of one account: check intervals in and outside the peak time, the peak
 * time (start, end and days), push mail, how much is downloaded and how long mail is kept. Every
 * change is saved to the account at once and the account's mail check is scheduled again.
 */
public class AccountMailsyncPrefs extends BasicFragmentActivity {

	/** id of the account whose settings are shown */
	public static final String EXTRA_ACCOUNT_ID = "at.brirono.android.r2mail2.intent.extra_acc_id";

	private static final String TAG = "AccountMailsyncPrefs";

	public static void open(Activity activity, Account account) {
		if (activity == null || account == null) {
			return;
		}
		Intent intent = new Intent(activity, AccountMailsyncPrefs.class);
		intent.putExtra(EXTRA_ACCOUNT_ID, account.getId());
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String accountId = getIntent().getStringExtra(EXTRA_ACCOUNT_ID);
		if (accountId == null || !Account.getAllIds(this).contains(accountId)) {
			log.e(TAG, "no account with id " + accountId);
			finish();
			return;
		}
		setTitle(R.string.preferences_mailsync);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setSubtitle(Account.getAccountName(this, accountId));
		}
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, MailsyncFragment.newInstance(accountId)).commit();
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
	 * The settings page. Its preferences are not stored under their own keys: each one shows and
	 * sets a value of the account.
	 */
	public static class MailsyncFragment extends PreferenceFragmentCompat {

		private static final String ARG_ACCOUNT_ID = "accountId";

		/** check intervals in minutes; 0 = no periodic check */
		private static final int[] INTERVALS = { 0, 5, 10, 15, 30, 60, 120, 240, 480 };
		/** push connection renewal in minutes */
		private static final int[] PUSH_RESTART = { 10, 15, 20, 24, 28 };
		/** -1 = all messages */
		private static final int[] MAX_MESSAGES = { 10, 25, 50, 100, 250, 500, -1 };
		/** KB up to which the content is downloaded; -1 = always */
		private static final int[] MAX_SIZE = { 10, 25, 50, 100, 250, 500, 1024, -1 };
		/** hours */
		private static final int[] FOLDER_INTERVAL = { 1, 6, 12, 24, 48, 168 };
		/** 0 = keep all */
		private static final int[] DAYS_TO_STORE = { 7, 14, 30, 60, 90, 180, 365, 0 };
		/** Calendar.DAY_OF_WEEK values, Monday first */
		private static final int[] WEEK = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
				Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };
		private static final int[] WEEK_NAMES = { R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday,
				R.string.friday, R.string.saturday, R.string.sunday };

		private String accountId;

		private interface AccountChange {
			void apply(Account account);
		}

		private interface Label {
			String of(int value);
		}

		public static MailsyncFragment newInstance(String accountId) {
			MailsyncFragment fragment = new MailsyncFragment();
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
			boolean exchange = Account.AccountType.EXCHANGE.equals(type);

			Label minutes = value -> value == 0 ? getString(R.string.mailsync_never) : getString(R.string.mailsync_every_minutes, value);

			// checking for new mail
			PreferenceGroup checking = category(screen, R.string.mailsync_category_check);
			intList(checking, Account.PEEK_REFRESH_INTERVALL, R.string.mailsync_peak_interval, INTERVALS,
					account.getPeakRefreshIntervall(), minutes, (a, v) -> a.setPeakRefreshIntervall(v));
			intList(checking, Account.OFF_PEEK_REFRESH_INTERVALL, R.string.mailsync_offpeak_interval, INTERVALS,
					account.getOffPeakRefreshIntervall(), minutes, (a, v) -> a.setOffPeakRefreshIntervall(v));

			// peak time
			PreferenceGroup peak = category(screen, R.string.mailsync_category_peak);
			time(peak, Account.PEAK_START, R.string.mailsync_peak_start, account.getPeakStart(), true);
			time(peak, Account.PEAK_END, R.string.mailsync_peak_end, account.getPeakEnd(), false);
			peakDays(peak, account.getPeakDays());

			// push mail
			if (imap || exchange) {
				PreferenceGroup push = category(screen, R.string.mailsync_category_push);
				CheckBoxPreference pushMail = check(push, Account.PUSH_MAIL, R.string.mailsync_push, account.isPushmail(),
						(a, v) -> a.setPushmail(v));
				pushMail.setSummary(R.string.mailsync_push_summary);
				ListPreference restart = intList(push, Account.PUSH_MAIL_RESTART, R.string.mailsync_push_restart, PUSH_RESTART,
						account.getPushmailRestart(), value -> getString(R.string.mailsync_every_minutes, value),
						(a, v) -> a.setPushmailRestart(v));
				restart.setDependency(Account.PUSH_MAIL);
			}

			// download
			PreferenceGroup download = category(screen, R.string.mailsync_category_download);
			intList(download, Account.MAX_MSG_DOWNLOAD_NR, R.string.mailsync_max_messages, MAX_MESSAGES,
					account.getMaxMessageToDownload(),
					value -> value < 0 ? getString(R.string.mailsync_all_messages) : getString(R.string.mailsync_messages, value),
					(a, v) -> a.setMaxMessageToDownload(v));
			intList(download, Account.MAX_MSG_DOWNLOAD_SIZE, R.string.mailsync_max_size, MAX_SIZE,
					account.getMaxDownloadSize(),
					value -> value < 0 ? getString(R.string.mailsync_size_unlimited) : getString(R.string.mailsync_size_kb, value),
					(a, v) -> a.setMaxDownloadSize(v));
			if (pop) {
				check(download, Account.DOWNLOAD_POP3, R.string.mailsync_download_pop3, account.isDownloadpop3(),
						(a, v) -> a.setDownloadpop3(v));
			}

			// folders and storage
			PreferenceGroup folders = category(screen, R.string.mailsync_category_folders);
			if (!pop) {
				intList(folders, Account.SYNC_FOLDER_INTERVAL, R.string.mailsync_sync_folder_interval, FOLDER_INTERVAL,
						account.getSyncFolderInterval(), value -> getString(R.string.mailsync_every_hours, value),
						(a, v) -> a.setSyncFolderInterval(v));
			}
			intList(folders, Account.DAYS_TO_STORE_EMAILS, R.string.mailsync_days_to_store, DAYS_TO_STORE,
					account.getDaysToStoreEmails(),
					value -> value <= 0 ? getString(R.string.mailsync_keep_all) : getString(R.string.mailsync_days, value),
					(a, v) -> a.setDaysToStoreEmails(v));
			if (imap || pop) {
				check(folders, Account.EXPUNGE, R.string.mailsync_expunge, account.isExpunge(), (a, v) -> a.setExpunge(v));
			}

			// advanced
			PreferenceGroup advanced = category(screen, R.string.mailsync_category_advanced);
			if (imap) {
				check(advanced, Account.QRESYNC_DISABLED, R.string.mailsync_qresync_disabled, account.isQresyncDisabled(),
						(a, v) -> a.setQresyncDisabled(v));
			}
			check(advanced, Account.SEND_MAIL_FOREGROUND, R.string.mailsync_send_foreground, account.isSentForeground(),
					(a, v) -> a.setSentForeground(v));
			check(advanced, Account.EXACT_ALARMS, R.string.mailsync_exact_alarms, account.isUseExactAlarms(),
					(a, v) -> a.setUseExactAlarms(v));
			check(advanced, Account.ALLOW_WHILE_IDLE, R.string.mailsync_allow_while_idle, account.isAllowWhileIdle(),
					(a, v) -> a.setAllowWhileIdle(v));
		}

		private PreferenceGroup category(PreferenceScreen screen, int title) {
			PreferenceCategory category = new PreferenceCategory(screen.getContext());
			category.setTitle(title);
			category.setIconSpaceReserved(false);
			screen.addPreference(category);
			return category;
		}

		private interface IntSetter {
			void set(Account account, int value);
		}

		private interface BooleanSetter {
			void set(Account account, boolean value);
		}

		/**
		 * A choice of numbers; a stored value the list doesn't offer is added to it, so it is
		 * shown as it is.
		 */
		private ListPreference intList(PreferenceGroup group, String key, int title, int[] values, int current,
									   Label label, final IntSetter setter) {
			List<Integer> list = new ArrayList<>();
			for (int v : values) {
				list.add(v);
			}
			if (!list.contains(current)) {
				list.add(current);
			}
			String[] entries = new String[list.size()];
			String[] entryValues = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				entries[i] = label.of(list.get(i));
				entryValues[i] = String.valueOf(list.get(i));
			}
			ListPreference pref = new ListPreference(group.getContext());
			pref.setKey(key);
			pref.setPersistent(false);
			pref.setTitle(title);
			pref.setDialogTitle(title);
			pref.setIconSpaceReserved(false);
			pref.setEntries(entries);
			pref.setEntryValues(entryValues);
			pref.setValue(String.valueOf(current));
			pref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
			pref.setOnPreferenceChangeListener((preference, newValue) -> {
				final int value = Integer.parseInt((String) newValue);
				save(account -> setter.set(account, value));
				return true;
			});
			group.addPreference(pref);
			return pref;
		}

		private CheckBoxPreference check(PreferenceGroup group, String key, int title, boolean current,
										 final BooleanSetter setter) {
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
			return pref;
		}

		/** "H:mm" as Account and Util read it */
		private void time(PreferenceGroup group, String key, int title, String current, final boolean start) {
			final Preference pref = new Preference(group.getContext());
			pref.setKey(key);
			pref.setPersistent(false);
			pref.setTitle(title);
			pref.setIconSpaceReserved(false);
			pref.setSummary(current);
			pref.setOnPreferenceClickListener(preference -> {
				int[] hm = parseTime(String.valueOf(pref.getSummary()), start ? 8 : 20);
				new TimePickerDialog(requireContext(), (TimePicker view, int hourOfDay, int minute) -> {
					final String value = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
					pref.setSummary(value);
					save(account -> {
						if (start) {
							account.setPeakStart(value);
						} else {
							account.setPeakEnd(value);
						}
					});
				}, hm[0], hm[1], DateFormat.is24HourFormat(requireContext())).show();
				return true;
			});
			group.addPreference(pref);
		}

		private static int[] parseTime(String time, int defaultHour) {
			int[] hm = { defaultHour, 0 };
			if (time != null) {
				String[] parts = time.trim().split(":");
				try {
					hm[0] = Integer.parseInt(parts[0].trim());
					hm[1] = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
				} catch (NumberFormatException e) {
					hm[0] = defaultHour;
					hm[1] = 0;
				}
			}
			hm[0] = Math.max(0, Math.min(23, hm[0]));
			hm[1] = Math.max(0, Math.min(59, hm[1]));
			return hm;
		}

		/** days are Calendar.DAY_OF_WEEK numbers, 1 = Sunday ... 7 = Saturday */
		private void peakDays(PreferenceGroup group, List<Integer> current) {
			String[] entries = new String[WEEK.length];
			String[] values = new String[WEEK.length];
			for (int i = 0; i < WEEK.length; i++) {
				entries[i] = getString(WEEK_NAMES[i]);
				values[i] = String.valueOf(WEEK[i]);
			}
			Set<String> selected = new HashSet<>();
			for (Integer day : current) {
				selected.add(String.valueOf(day));
			}
			final MultiSelectListPreference pref = new MultiSelectListPreference(group.getContext());
			pref.setKey(Account.PEAK_DAYS);
			pref.setPersistent(false);
			pref.setTitle(R.string.mailsync_peak_days);
			pref.setDialogTitle(R.string.mailsync_peak_days);
			pref.setIconSpaceReserved(false);
			pref.setEntries(entries);
			pref.setEntryValues(values);
			pref.setValues(selected);
			pref.setSummary(daysSummary(selected));
			pref.setOnPreferenceChangeListener((preference, newValue) -> {
				@SuppressWarnings("unchecked")
				Set<String> days = (Set<String>) newValue;
				final ArrayList<Integer> peakDays = new ArrayList<>();
				for (String day : days) {
					peakDays.add(Integer.valueOf(day));
				}
				Collections.sort(peakDays);
				pref.setSummary(daysSummary(days));
				save(account -> account.setPeakDays(peakDays));
				return true;
			});
			group.addPreference(pref);
		}

		private String daysSummary(Set<String> days) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < WEEK.length; i++) {
				if (days.contains(String.valueOf(WEEK[i]))) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(getString(WEEK_NAMES[i]));
				}
			}
			return sb.length() == 0 ? getString(R.string.mailsync_no_days) : sb.toString();
		}

		/**
		 * Applies one change to a freshly loaded account and saves it; then the mail check and
		 * push mail of the account follow the new settings.
		 */
		private void save(AccountChange change) {
			Context ctx = getContext();
			if (ctx == null || accountId == null) {
				return;
			}
			Account account = new Account(ctx, accountId);
			change.apply(account);
			account.save();
			R2Mail2.accounts.put(accountId, account);
			try {
				MailService.actionRescheduleMailcheck(ctx, accountId);
				if (account.isPushmail()) {
					PushMailService.init(ctx, account);
				} else if (Account.AccountType.IMAP.equals(account.getAccountType())
						|| Account.AccountType.EXCHANGE.equals(account.getAccountType())) {
					PushMailService.stopPushMail(ctx, accountId, account.getInFolder());
					for (String folder : account.getPushFolder()) {
						PushMailService.stopPushMail(ctx, accountId, folder);
					}
				}
			} catch (RuntimeException e) {
				// the settings are saved; the next check of all accounts picks them up
				FileLogger.getInstance().e(TAG, "Error rescheduling the mail check: " + e.getMessage(), e);
			}
		}
	}
}
