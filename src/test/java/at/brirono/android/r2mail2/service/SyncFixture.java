package at.brirono.android.r2mail2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.AccountList;
import at.brirono.android.r2mail2.activity.AccountScreens;
import at.brirono.android.r2mail2.activity.MessageList;
import at.brirono.android.r2mail2.fragments.MessageListFragment;
import at.brirono.android.r2mail2.provider.Messages;
import at.brirono.android.r2mail2.ui.MessageListItem;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Shared setup of the sync tests: GreenMail on free ports of 127.0.0.1 (AccountScreens' server,
 * which answers the folder list ImapTransport asks for) with one mailbox, the app started through
 * AppHost up to its home screen, accounts stored as the app stores them (Account setters and
 * save()), and the message list as the user sees it.
 */
public class SyncFixture {

	public static final String EMAIL = "anna@example.org";
	public static final String LOGIN = "anna";
	public static final String PASSWORD = "mailbox-secret";

	public final GreenMail mail;
	public final GreenMailUser user;
	public final AppHost host = new AppHost();

	/**
	 * The server starts when the fixture is built, so stop() must run after every test.
	 */
	public SyncFixture() {
		mail = AccountScreens.startMailServer();
		user = mail.setUser(EMAIL, LOGIN, PASSWORD);
	}

	/**
	 * The device goes offline first, as ConnectionChangeListener reports it: the app closes its
	 * push and sync connections, so no server thread ends on a dropped connection (an uncaught
	 * exception there would reach the app's crash reporter), then the server stops.
	 */
	public void stop() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		PushMailService.offlineAbortAll(c);
		MailService.offlineAbortAll(c);
		// Waits up to 10 s for both thread maps to empty, running what the aborts posted; the
		// server is stopped after that either way.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end
				&& !(R2Mail2.mailThreadHandlers.isEmpty() && R2Mail2.pushmailThreadHandlers.isEmpty())) {
			host.runServices();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		mail.stop();
	}

	/** the first run: master password set, setup note confirmed, home screen shown */
	public void firstRun() throws Exception {
		host.launch();
		host.input("type pwDialogPassNew1 master-secret");
		host.input("type pwDialogPassNew2 master-secret");
		host.input("click pwDialogBtnOK");
		host.input("ok");
		assertEquals(AccountList.class, host.top().getClass());
	}

	/** an account of the type ("IMAP" or "POP") for the mailbox */
	public Account account(String type) {
		// Any type but IMAP gets the POP3 port.
		return account(type, Account.AccountType.IMAP.equals(type) ? mail.getImap().getPort() : mail.getPop3().getPort());
	}

	/** an account of the type for the mailbox on that port, stored as the account screens store it */
	public Account account(String type, int port) {
		Context c = RuntimeEnvironment.getApplication();
		Account a = new Account(c, type, EMAIL);
		a.setAccountName("Anna " + type);
		a.setDisplayName("Anna");
		a.setInHost("127.0.0.1");
		a.setInPort(String.valueOf(port));
		a.setInUsername(LOGIN);
		a.setInPassword(PASSWORD);
		a.setInSecurity(Account.SECURITY_NONE);
		a.setInAuthentication(Account.AUTH_PLAIN);
		a.setInFolder("INBOX");
		a.save();
		// The app's account list is refreshed, and the account is read back by id, so callers see
		// what save() stored.
		R2Mail2.updateAccounts(c);
		return new Account(c, a.getId());
	}

	/** puts a mail from ("Name <address>") into the inbox, sent and received at the given time */
	public void deliver(String from, String subject, Date at, Flags.Flag... flags) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress(from));
		m.setRecipients(javax.mail.Message.RecipientType.TO, EMAIL);
		m.setSubject(subject);
		m.setText("Text of " + subject);
		m.setSentDate(at);
		// saveChanges writes the message's headers before the message is stored.
		m.saveChanges();
		Flags set = new Flags();
		for (Flags.Flag flag : flags)
			set.add(flag);
		// The given time is also the server's received date.
		inbox().appendMessage(m, set, at);
	}

	public MailFolder inbox() throws Exception {
		return mail.getManagers().getImapHostManager().getInbox(user);
	}

	/** the mail with this subject in the server's inbox, null if none */
	public StoredMessage onServer(String subject) throws Exception {
		for (StoredMessage m : inbox().getMessages())
			if (subject.equals(m.getMimeMessage().getSubject()))
				return m;
		return null;
	}

	/** the subjects of the account's inbox as the message list reads them from the app's database */
	public static TreeSet<String> subjects(Account account) {
		TreeSet<String> subjects = new TreeSet<>();
		// The database is closed in finally, so each call leaves it closed.
		try (Cursor cursor = R2Mail2.getMsgDb(RuntimeEnvironment.getApplication()).getLocalMessageCursor(account.getId(), "INBOX",
				null, null, false, false, false)) {
			while (cursor.moveToNext())
				subjects.add(cursor.getString(cursor.getColumnIndexOrThrow(Messages.SUBJECT)));
		} finally {
			R2Mail2.closeMsgDb();
		}
		return subjects;
	}

	/** the home screen opens the account's inbox, as a tap on the account does */
	public MessageList openInbox(Account account) throws Exception {
		((AccountList) host.top()).onAccountClick(account.getId(), "INBOX", null);
		host.settle();
		assertEquals(MessageList.class, host.top().getClass());
		return (MessageList) host.top();
	}

	/** the list the screen hosts */
	public static MessageListFragment listFragment(MessageList list) {
		return (MessageListFragment) list.getSupportFragmentManager().findFragmentById(R.id.messagelist_fragment);
	}

	/** the rows the message list shows */
	public static List<MessageListItem> rows(MessageList list) {
		List<MessageListItem> rows = new ArrayList<>();
		collect(listFragment(list).getView().findViewById(R.id.message_list_thread_list), rows);
		return rows;
	}

	private static void collect(View v, List<MessageListItem> rows) {
		// Rows with databaseID -1 and hidden rows are left out; a row is not searched further.
		if (v instanceof MessageListItem && ((MessageListItem) v).databaseID != -1 && v.isShown()) {
			rows.add((MessageListItem) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), rows);
		}
	}

	/** the row whose subject is shown as given, null if none */
	public static MessageListItem row(MessageList list, String subject) {
		for (MessageListItem r : rows(list))
			if (subject.contentEquals(r.subject.getText()))
				return r;
		return null;
	}

	/** whether the row is drawn as unread (the theme's unread background) */
	public static boolean shownUnread(MessageListItem row) {
		TypedValue unread = new TypedValue();
		row.getContext().getTheme().resolveAttribute(R.attr.message_list_item_background_unread, unread, true);
		// Only a plain ColorDrawable counts, compared with the color the theme attribute resolves
		// to.
		return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == unread.data;
	}

	/**
	 * Lets the app work (its started services run, the main looper runs what the service threads
	 * posted) until the condition holds; fails after 20 s.
	 */
	public void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Each round runs the started services, then the work posted to the main looper, then the
		// UI, before it tests the condition.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			host.runServices();
			shadowOf(Looper.getMainLooper()).idle();
			host.settle();
			// A null result counts as false.
			if (Boolean.TRUE.equals(condition.call()))
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}
}
