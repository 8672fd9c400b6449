package at.brirono.android.r2mail2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import at.brirono.android.r2mail2.activity.AccountList;
import at.brirono.android.r2mail2.activity.MasterPasswordActivity;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.r2mail2.service.TimerBroadcastReceiver;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.function.BooleanSupplier;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.robolectric.RuntimeEnvironment;

/**
 * Steps that several tests share: a new process, the first run, a locked start, a mail server on
 * 127.0.0.1 with an account that points at it, and waiting for the app's background work.
 */
public final class AppFixture {

	private AppFixture() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** the first run: sets the master password and ends on the home screen */
	public static AppHost firstRun(String masterPassword) throws Exception {
		AppHost host = new AppHost();
		host.launch();
		// The password goes into both fields, as entry and confirmation.
		host.input("type pwDialogPassNew1 " + masterPassword);
		host.input("type pwDialogPassNew2 " + masterPassword);
		host.input("click pwDialogBtnOK");
		host.input("ok");
		assertEquals(AccountList.class, host.top().getClass());
		return host;
	}

	/** a later start with the master key no longer cached: the app asks for the master password */
	public static AppHost lockedStart() throws Exception {
		// Clearing the cached master password makes the launch stop at the master password screen.
		MasterKeyCacheService.setMasterPass(context(), null);
		AppHost host = new AppHost();
		host.launch();
		assertEquals(MasterPasswordActivity.class, host.top().getClass());
		return host;
	}

	/** IMAP and SMTP on 127.0.0.1, ports chosen free */
	public static GreenMail startMailServer() {
		// Port 0 with dynamicPort lets start() pick free ports; addAccount reads them back after
		// start.
		GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "imap").dynamicPort(),
				new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort() });
		mail.start();
		return mail;
	}

	/** an IMAP + SMTP account of the given user on the server, as the account screens store it */
	public static Account addAccount(GreenMail mail, String email, String password) throws Exception {
		// The user logs in with the email address as login name.
		mail.setUser(email, email, password);
		Account acc = new Account(context(), "IMAP", email);
		acc.setAccountName(email);
		acc.setDisplayName("Me");
		acc.setInHost("127.0.0.1");
		acc.setInPort(String.valueOf(mail.getImap().getPort()));
		acc.setInUsername(email);
		acc.setInPassword(password);
		acc.setInSecurity(Account.SECURITY_NONE);
		acc.setInAuthentication(Account.AUTH_PLAIN);
		acc.setInFolder("INBOX");
		acc.setOutHost("127.0.0.1");
		acc.setOutPort(String.valueOf(mail.getSmtp().getPort()));
		acc.setOutUsername(email);
		acc.setOutPassword(password);
		acc.setOutSecurity(Account.SECURITY_NONE);
		acc.setOutAuthentication(Account.AUTH_PLAIN);
		acc.save();
		// Lets the running app pick up the account that was just saved.
		R2Mail2.updateAccounts(context());
		// the inbox's folder list counts as fetched: GreenMail refuses the LIST pattern "%.%" that
		// the folder list sync sends (wildcards only at the end), which real servers answer
		MessageDatabase.getInstance(context()).setFolderLastSync(acc.getId(), "INBOX", System.currentTimeMillis());
		// Read back from storage, so the test works with the account as the app loads it.
		return new Account(context(), acc.getId());
	}

	/** puts a new message into the user's INBOX on the server */
	public static void deliver(GreenMail mail, String to, String from, String subject) throws Exception {
		GreenMailUser user = mail.getUserManager().getUserByEmail(to);
		MimeMessage m = new MimeMessage((Session) null);
		m.setFrom(new InternetAddress(from));
		m.setRecipients(MimeMessage.RecipientType.TO, to);
		m.setSubject(subject);
		m.setText("Text of " + subject);
		user.deliver(m);
	}

	/** delivers the service starts that the app made, as AppHost.runServices does, then runs the main looper */
	public static void runServices() throws Exception {
		AppHost.runServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * runs the app's services, its main looper and the activity starts until the condition holds
	 * (background threads and tasks finish on their own)
	 */
	public static void await(String what, AppHost host, BooleanSupplier condition) throws Exception {
		// Fails after 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// Runs services and the main looper every round, because background work posts results
			// back to them.
			runServices();
			host.settle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Gives background threads time to run between checks.
			Thread.sleep(20);
		}
	}

	/**
	 * the account's timed mail check, as its alarm sends it (TimerBroadcastReceiver → MailService),
	 * until the account's sync thread has ended
	 */
	public static void sync(AppHost host, Account account) throws Exception {
		// Taken before the broadcast, so only a refresh that comes later counts.
		long lastRefresh = lastInboxRefresh(account);
		// The action carries the account id, as each account's alarm does.
		Intent alarm = new Intent(TimerBroadcastReceiver.ACTION_CHECK_MAILBOX + account.getId());
		alarm.setClass(context(), TimerBroadcastReceiver.class);
		context().sendBroadcast(alarm);
		await("the inbox refresh", host, () -> lastInboxRefresh(account) > lastRefresh);
		// The refresh time can be stored before the sync thread ends; waiting for the end keeps
		// the next step from overlapping it.
		awaitSyncEnd(host);
	}

	private static long lastInboxRefresh(Account account) {
		return MessageDatabase.getInstance(context()).getFolderLastRefresh(account.getId(), account.getInFolder());
	}

	/** waits until no account has a sync thread left */
	public static void awaitSyncEnd(AppHost host) throws Exception {
		await("the end of the sync", host, () -> R2Mail2.mailThreadHandlers.isEmpty());
	}
}
