/*
 * Runs the account wizard end to end through the AccountScreens helper against a GreenMail server
 * that is started before each test and stopped after it. Each test adds a mail user and walks the
 * wizard by menu ids and typed inputs. One password is wrong at first, so the connection test
 * fails and nothing is stored. The test then corrects it and checks the Account read back from
 * storage and the folders listed on the home screen. The IMAP test also reopens the saved account
 * for editing and checks that the same id now holds the new data.
 */
package at.brirono.android.r2mail2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.R;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Jobs 2 and 3: accounts are added with the wizard from the home screen against GreenMail on
 * 127.0.0.1, tested, saved and shown with their folders; a failed connection test saves
 * nothing; an edit changes the stored account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {

	/**
	 * A new server is made for every test, and its ports are read from it rather than fixed,
	 * because the stored account must hold exactly those ports.
	 */
	private GreenMail mail;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startMailServer() {
		mail = AccountScreens.startMailServer();
	}

	@After
	public void stopMailServer() {
		// Stopping the server frees its ports, so the next test's server can bind to them.
		mail.stop();
	}

	@Test
	public void imapAccountIsTestedSavedShownWithItsFoldersAndEdited() throws Exception {
		// The extra mailboxes give the folder list more than INBOX, and "Work.Projects" is a
		// second-level name under "Work".
		GreenMailUser ann = mail.setUser("ann@mail.test", "ann", "ann-secret");
		ImapHostManager imap = mail.getManagers().getImapHostManager();
		for (String folder : new String[] { "Sent", "Work", "Work.Projects" })
			imap.createMailbox(ann, folder);

		AccountScreens s = new AccountScreens();
		s.home();
		s.menu(R.id.account_list_menu_add_account);
		assertEquals(AccountSetupNew.class, s.top().getClass());
		s.input("type account_setup_edit_account_name Ann IMAP");
		s.input("type account_setup_edit_email ann@mail.test");
		s.input("type account_setup_edit_username Ann");
		// Choosing manual setup here skips the automatic provider lookup that the POP3 test goes
		// through.
		s.input("click account_setup_edit_manual");
		s.menu(R.id.account_setup_next);
		s.clickText(app.getString(R.string.account_setup_account_type_imap));
		// Only the IMAP form gets the wrong password and the SMTP form on tab 1 gets the right
		// one, so only the incoming test can fail.
		s.serverForm("127.0.0.1", mail.getImap().getPort(), "ann", "wrong-secret");
		s.serverTab(1);
		s.serverForm("127.0.0.1", mail.getSmtp().getPort(), "ann", "ann-secret");
		// Next runs the connection test before anything is saved; the account list is checked to
		// still be empty afterwards.
		s.menu(R.id.account_setup_next);

		// the wrong IMAP password: the connection test's error is shown, the page stays, nothing is saved
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		String message = String.valueOf(shadowOf(error).getMessage());
		// The message prefix holds host, port and user, so it pins the failure to the IMAP port
		// and not the SMTP one.
		assertTrue(message, message.startsWith("Connection to 127.0.0.1:" + mail.getImap().getPort() + " as ann"));
		assertEquals(AccountSetupNew.class, s.top().getClass());
		assertTrue(Account.getAllIds(app).isEmpty());
		// Dismissing the dialog leaves the wizard on the server page with the forms filled, so
		// only the password has to be typed again.
		s.input("ok");

		// Tab 0 must be selected again because the SMTP tab was the last one shown.
		s.serverTab(0);
		s.input("type account_setup_server_password ann-secret");
		s.menu(R.id.account_setup_next);

		assertEquals(AccountList.class, s.top().getClass());
		ArrayList<String> ids = Account.getAllIds(app);
		assertEquals(1, ids.size());
		Account stored = new Account(app, ids.get(0));
		assertEquals("IMAP", stored.getAccountType());
		assertEquals("ann@mail.test", stored.getAccountEmail());
		// Ports are stored as strings, hence String.valueOf on both sides of the check.
		assertEquals(String.valueOf(mail.getImap().getPort()), stored.getInPort());
		assertEquals(String.valueOf(mail.getSmtp().getPort()), stored.getOutPort());
		assertEquals("Sent", stored.getFolderSent());
		// Work.Projects comes from the second-level LIST "%.%" (see AccountScreens.startMailServer)
		assertEquals(new TreeSet<>(Arrays.asList("INBOX", "Sent", "Work", "Work.Projects")), s.foldersOnHomeScreen("Ann IMAP"));

		// edited from the account's menu on the home screen: user data, server page, test, save
		s.accountMenu("Ann IMAP", R.id.account_list_context_edit);
		// Editing opens AccountSetup, not the AccountSetupNew used for a new account.
		assertEquals(AccountSetup.class, s.top().getClass());
		s.clickText(app.getString(R.string.account_user_intro_text));
		s.input("type account_setup_edit_account_name Ann Work");
		s.input("type account_setup_edit_username Ann B.");
		// The first Next leaves the user page and the second runs the connection test and saves.
		s.menu(R.id.account_setup_next);
		s.menu(R.id.account_setup_next);
		// An unchanged id list shows that the edit updated the stored account instead of adding a
		// second one.
		assertEquals(ids, Account.getAllIds(app));
		stored = new Account(app, ids.get(0));
		assertEquals("Ann Work", stored.getAccountName());
		assertEquals("Ann B.", stored.getDisplayName());
		// The password was not retyped during the edit and must survive it unchanged.
		assertEquals("ann-secret", stored.getInPassword());
		s.input("back");
		assertEquals(AccountList.class, s.top().getClass());
		assertEquals(new TreeSet<>(Arrays.asList("INBOX", "Sent", "Work", "Work.Projects")), s.foldersOnHomeScreen("Ann Work"));
	}

	@Test
	public void pop3AccountWithSmtpIsTestedOnBothServersAndSaved() throws Exception {
		mail.setUser("bob@mail.test", "bob", "bob-secret");

		AccountScreens s = new AccountScreens();
		s.home();
		s.menu(R.id.account_list_menu_add_account);
		s.input("type account_setup_edit_account_name Bob POP");
		s.input("type account_setup_edit_email bob@mail.test");
		// Without the manual choice, Next runs the automatic lookup first, and a second Next
		// continues once it has failed.
		s.menu(R.id.account_setup_next);
		// the automatic setup knows no provider for mail.test and leaves only the manual setup
		assertEquals(app.getString(R.string.account_config_failure),
				((TextView) s.top().findViewById(R.id.account_setup_config_info)).getText().toString());
		s.menu(R.id.account_setup_next);
		s.clickText(app.getString(R.string.account_setup_account_type_pop));
		s.serverForm("127.0.0.1", mail.getPop3().getPort(), "bob", "bob-secret");
		s.serverTab(1);
		// Here the POP3 password is right and the SMTP one wrong, so the failure proves both
		// servers are tested.
		s.serverForm("127.0.0.1", mail.getSmtp().getPort(), "bob", "wrong-secret");
		s.menu(R.id.account_setup_next);

		// the POP3 login passed, the SMTP login failed: shown, nothing saved
		String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(message, message.startsWith("Connection to 127.0.0.1:" + mail.getSmtp().getPort() + " as bob"));
		assertTrue(Account.getAllIds(app).isEmpty());
		s.input("ok");

		// No serverTab call is needed: the SMTP tab is still the one shown, so the password goes
		// into the outgoing form.
		s.input("type account_setup_server_password bob-secret");
		s.menu(R.id.account_setup_next);
		assertEquals(AccountList.class, s.top().getClass());
		ArrayList<String> ids = Account.getAllIds(app);
		assertEquals(1, ids.size());
		Account stored = new Account(app, ids.get(0));
		assertEquals("POP", stored.getAccountType());
		assertEquals(String.valueOf(mail.getPop3().getPort()), stored.getInPort());
		assertEquals("bob-secret", stored.getOutPassword());
		// A POP3 account has no server folders, so INBOX is the only one shown.
		assertEquals(new TreeSet<>(Arrays.asList("INBOX")), s.foldersOnHomeScreen("Bob POP"));
	}
}
