/*
 * Drives the settings screens as a user and checks their effects on the app: a display setting
 * reaching R2Mail2 when its screen is left, the master password change, the wipe password, the
 * wipe after wrong passwords, and the alarm that drops the cached master key. openSettingsScreen
 * walks from the home screen through SettingsActivity and the PreferencesActivity overview to one
 * PreferencesFragment, which currentScreen reads from the content view. choose, removalAlarm and
 * latestDialogMessage read back list dialogs, alarms and messages. Each test starts in a new
 * process, and later starts come from AppFixture.lockedStart.
 */
package at.brirono.android.r2mail2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.AppFixture;
import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.fragments.PreferencesDisplayFragment;
import at.brirono.android.r2mail2.fragments.PreferencesFragment;
import at.brirono.android.r2mail2.fragments.PreferencesOverviewFragment;
import at.brirono.android.r2mail2.fragments.PreferencesPasswordFragment;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.r2mail2.service.TimerBroadcastReceiver;

import com.icegreen.greenmail.util.GreenMail;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 15: the settings screens (home screen → Settings → app settings), the master password
 * change, the wipe rules and the master key cache timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Set only by the tests that send mail, so tearDown checks it for null.
	 */
	private GreenMail mail;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
	}

	@After
	public void tearDown() {
		AppHost.stopServices();
		if (mail != null)
			mail.stop();
	}

	/**
	 * The default shared preferences, where the settings screens store the keys the tests read
	 * back.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(AppFixture.context());
	}

	/** from the home screen: Settings, its app settings button, then the overview's entry for the screen */
	private static PreferencesFragment openSettingsScreen(AppHost host, Class<? extends PreferencesFragment> screen) throws Exception {
		shadowOf(host.top()).clickMenuItem(R.id.account_list_menu_settings);
		host.settle();
		assertEquals(SettingsActivity.class, host.top().getClass());
		host.input("click settings_button_appsettings");
		assertEquals(PreferencesActivity.class, host.top().getClass());
		// Every overview entry whose fragment is the class name of screen gets clicked; the loop
		// does not stop at the first match.
		PreferenceScreen overview = currentScreen(host).getPreferenceScreen();
		for (int i = 0; i < overview.getPreferenceCount(); i++) {
			Preference entry = overview.getPreference(i);
			if (screen.getName().equals(entry.getFragment()))
				entry.performClick();
		}
		host.settle();
		assertEquals(screen, currentScreen(host).getClass());
		return currentScreen(host);
	}

	private static PreferencesFragment currentScreen(AppHost host) {
		// The screen is the fragment in android.R.id.content; the cast expects PreferencesActivity
		// on top.
		return (PreferencesFragment) ((PreferencesActivity) host.top()).getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
	}

	/** picks an entry of a list setting in the dialog that it opens */
	private static void choose(AppHost host, ListPreference list, String value) throws Exception {
		// The list setting opens an androidx AlertDialog, and its row at the value's index is
		// clicked; findIndexOfValue gives -1 for a value that is not among the entries.
		list.performClick();
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		int index = list.findIndexOfValue(value);
		((androidx.appcompat.app.AlertDialog) dialog).getListView().performItemClick(null, index, index);
		host.settle();
		assertEquals(value, list.getValue());
	}

	private static String latestDialogMessage() {
		// String.valueOf turns a missing message into "null" instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** the alarm that removes the cached master key, null when none is set */
	private static ShadowAlarmManager.ScheduledAlarm removalAlarm(AlarmManager alarms) {
		// Matches each scheduled alarm by the action of its saved intent; alarms without a
		// PendingIntent are skipped.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			if (alarm.operation != null && TimerBroadcastReceiver.ACTION_REMOVE_MASTERPASS
					.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		return null;
	}

	private static void typeMasterPassword(AppHost host, String password) throws Exception {
		// Fills the single password field of the lock prompt and confirms it.
		host.input("type pwDialogPass " + password);
		host.input("click pwDialogBtnOK");
	}

	@Test
	public void settingChangedOnItsScreenTakesEffectWhenTheScreenIsLeft() throws Exception {
		AppHost host = AppFixture.firstRun("master-1");
		// HTML view is on by default.
		assertTrue(R2Mail2.HTML_VIEW);

		PreferencesFragment display = openSettingsScreen(host, PreferencesDisplayFragment.class);
		CheckBoxPreference html = display.findPreference("prefKeyViewHTML");
		assertTrue(html.isChecked());
		html.performClick();
		host.settle();
		// The click writes the preference at once, while R2Mail2.HTML_VIEW keeps its old value
		// until back is pressed.
		assertFalse(prefs().getBoolean("prefKeyViewHTML", true));
		// leaving the screen hands the value to the app (the message view reads HTML_VIEW)
		host.input("back");
		assertEquals(PreferencesOverviewFragment.class, currentScreen(host).getClass());
		assertFalse(R2Mail2.HTML_VIEW);
	}

	@Test
	public void changedMasterPasswordUnlocksTheAppAndTheOldOneNoLonger() throws Exception {
		AppHost host = AppFixture.firstRun("master-1");
		PreferencesFragment password = openSettingsScreen(host, PreferencesPasswordFragment.class);
		password.findPreference("prefKeyChangeMasterPassword").performClick();
		host.settle();
		assertEquals(PasswordDialog.class, host.top().getClass());

		// a wrong current password changes nothing
		host.input("type pwDialogPass wrong-1");
		host.input("type pwDialogPassNew1 master-2");
		host.input("type pwDialogPassNew2 master-2");
		host.input("click pwDialogBtnOK");
		assertEquals(PasswordDialog.class, host.top().getClass());
		// new passwords that differ are refused
		host.input("type pwDialogPass master-1");
		host.input("type pwDialogPassNew2 master-3");
		host.input("click pwDialogBtnOK");
		assertEquals(PasswordDialog.class, host.top().getClass());
		assertEquals(AppFixture.context().getString(R.string.passworddialog_error_new_pass_not_ident), latestDialogMessage());

		// Now both new fields read master-2 and the current password is right, so the change goes
		// through.
		host.input("type pwDialogPassNew2 master-2");
		host.input("click pwDialogBtnOK");
		assertEquals(PreferencesActivity.class, host.top().getClass());
		assertEquals(AppFixture.context().getString(R.string.preferences_password_changed), latestDialogMessage());

		// At a later start the old password keeps the prompt up and caches nothing, while the new
		// one opens the account list.
		AppHost later = AppFixture.lockedStart();
		typeMasterPassword(later, "master-1");
		assertEquals(MasterPasswordActivity.class, later.top().getClass());
		assertFalse(MasterKeyCacheService.isMasterPassCached());
		typeMasterPassword(later, "master-2");
		assertEquals(AccountList.class, later.top().getClass());
		assertTrue(MasterKeyCacheService.isMasterPassCached());
	}

	@Test
	public void wipePasswordWipesTheDataAndBecomesTheMasterPassword() throws Exception {
		mail = AppFixture.startMailServer();
		AppHost host = AppFixture.firstRun("master-1");
		Account account = AppFixture.addAccount(mail, "me@example.org", "pw");

		PreferencesFragment password = openSettingsScreen(host, PreferencesPasswordFragment.class);
		CheckBoxPreference wipe = password.findPreference("prefKeyMasterPassWipe");
		// The wipe option is checked to be enabled, since a master password exists after the first
		// run.
		assertTrue("wipe can be set once a master password exists", wipe.isEnabled());
		password.findPreference("prefKeyChangeWipePassword").performClick();
		host.settle();
		assertEquals(PasswordDialog.class, host.top().getClass());
		// the master password cannot be the wipe password
		host.input("type pwDialogPassNew1 master-1");
		host.input("type pwDialogPassNew2 master-1");
		host.input("click pwDialogBtnOK");
		assertEquals(PasswordDialog.class, host.top().getClass());
		assertEquals(AppFixture.context().getString(R.string.passworddialog_wipe_master_equal), latestDialogMessage());
		host.input("type pwDialogPassNew1 wipe-1");
		host.input("type pwDialogPassNew2 wipe-1");
		host.input("click pwDialogBtnOK");
		assertEquals(PreferencesActivity.class, host.top().getClass());
		// Only the presence of the stored wipe password is checked, not its form.
		assertNotNull(prefs().getString("prefKeyWipePassword", null));

		AppHost later = AppFixture.lockedStart();
		// Typing the wipe password at a locked start removes the accounts, clears the wipe
		// password and leaves a master key cached, and a notice mail goes to the account's
		// address.
		typeMasterPassword(later, "wipe-1");
		AppFixture.await("the wipe", later, () -> Account.getAllIds(AppFixture.context()).isEmpty()
				&& prefs().getString("prefKeyWipePassword", null) == null && MasterKeyCacheService.isMasterPassCached());
		AppFixture.await("the wipe notice", later, () -> mail.getReceivedMessages().length == 1);
		MimeMessage notice = mail.getReceivedMessages()[0];
		assertEquals("R2Mail2 WIPE Information", notice.getSubject());
		assertEquals(account.getAccountEmail(), ((InternetAddress) notice.getAllRecipients()[0]).getAddress());

		// the wipe password is the master password now, and no longer wipes
		AppHost next = AppFixture.lockedStart();
		typeMasterPassword(next, "master-1");
		assertEquals(MasterPasswordActivity.class, next.top().getClass());
		typeMasterPassword(next, "wipe-1");
		assertEquals(AccountList.class, next.top().getClass());
	}

	@Test
	public void wrongMasterPasswordsWipeTheDataOnlyWithWipeEnabled() throws Exception {
		mail = AppFixture.startMailServer();
		AppFixture.firstRun("master-1");
		AppFixture.addAccount(mail, "me@example.org", "pw");

		// wipe off: ten wrong passwords leave the data; the right one resets the count
		AppHost later = AppFixture.lockedStart();
		// Ten wrong tries show the wrong-password message and leave the one account.
		for (int i = 0; i < 10; i++)
			typeMasterPassword(later, "wrong-" + i);
		assertEquals(AppFixture.context().getString(R.string.wrong_password), latestDialogMessage());
		assertEquals(1, Account.getAllIds(AppFixture.context()).size());
		typeMasterPassword(later, "master-1");
		assertEquals(AccountList.class, later.top().getClass());
		// The count holds the tries left: it reads 10 after the right password; with wipe on, nine
		// wrong tries give the warning with 10 − 9 = 1, and the tenth wipes and puts the count
		// back to 10.
		assertEquals(10, prefs().getInt("prefKeyMasterPassWipeCount", -1));

		PreferencesFragment password = openSettingsScreen(later, PreferencesPasswordFragment.class);
		CheckBoxPreference wipe = password.findPreference("prefKeyMasterPassWipe");
		// One click turns the wipe checkbox on, which the preference then stores.
		wipe.performClick();
		later.settle();
		assertTrue(prefs().getBoolean("prefKeyMasterPassWipe", false));

		AppHost locked = AppFixture.lockedStart();
		for (int i = 0; i < 9; i++)
			typeMasterPassword(locked, "wrong-" + i);
		assertEquals(AppFixture.context().getString(R.string.passworddialog_wipe_warning, 1), latestDialogMessage());
		assertEquals(1, Account.getAllIds(AppFixture.context()).size());
		typeMasterPassword(locked, "wrong-9");
		AppFixture.await("the wipe", locked, () -> Account.getAllIds(AppFixture.context()).isEmpty()
				&& prefs().getInt("prefKeyMasterPassWipeCount", -1) == 10);
		AppFixture.await("the wipe notice", locked, () -> mail.getReceivedMessages().length == 1);
		// After the wipe no master key is cached.
		assertFalse(MasterKeyCacheService.isMasterPassCached());
	}

	@Test
	public void masterKeyCacheTimesOutAfterTheValidityOnceTheAppIsLeft() throws Exception {
		AppHost host = AppFixture.firstRun("master-1");
		AlarmManager alarms = (AlarmManager) AppFixture.context().getSystemService(Context.ALARM_SERVICE);
		PreferencesFragment password = openSettingsScreen(host, PreferencesPasswordFragment.class);
		// A validity of "30" is taken in minutes: 30 × 60 × 1000 = 1,800,000 ms.
		choose(host, (ListPreference) password.findPreference("prefKeyMasterPassValidity"), "30");
		AppFixture.runServices();

		// leaving the app: a wall-clock alarm after 30 minutes
		long now = System.currentTimeMillis();
		// Pausing and stopping the top activity counts as leaving the app; the alarm is expected
		// at now + 1,800,000 ms in wall-clock time, give or take 5 s.
		host.stack.get(host.stack.size() - 1).controller.pause().stop();
		AppFixture.runServices();
		ShadowAlarmManager.ScheduledAlarm alarm = removalAlarm(alarms);
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(now + 30 * 60 * 1000L, alarm.getTriggerAtMs(), 5000);

		// back in the app: no removal
		host.stack.get(host.stack.size() - 1).controller.restart().resume();
		AppFixture.runServices();
		assertNull(removalAlarm(alarms));

		// up to 10 minutes count in elapsed time
		choose(host, (ListPreference) password.findPreference("prefKeyMasterPassValidity"), "1");
		host.stack.get(host.stack.size() - 1).controller.pause().stop();
		AppFixture.runServices();
		assertEquals(1, R2Mail2.MASTER_PASS_VALITIDY);
		alarm = removalAlarm(alarms);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(SystemClock.elapsedRealtime() + 60 * 1000L, alarm.getTriggerAtMs(), 5000);
		assertTrue(MasterKeyCacheService.isMasterPassCached());
		// the alarm goes off: the key is removed, and the next start asks for the master password
		shadowOf(alarms).fireAlarm(alarm);
		host.settle();
		AppFixture.runServices();
		assertFalse(MasterKeyCacheService.isMasterPassCached());

		// A fresh launch now shows the master password prompt instead of the home screen.
		AppHost later = new AppHost();
		later.launch();
		assertEquals(MasterPasswordActivity.class, later.top().getClass());
	}
}
