package at.brirono.android.r2mail2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.MessageList;
import at.brirono.android.r2mail2.ui.MessageListItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Job 4: mail delivered to GreenMail is synchronised by MailService (started by the message list
 * as the app starts it) over IMAP and POP3 and shows in the list; with push on, a new mail arrives
 * through IMAP IDLE (PushMailService); a periodic check is scheduled as the account's interval says
 * and its alarm (TimerBroadcastReceiver) brings new mail; a server that can't be reached is
 * reported.
 */
@RunWith(RobolectricTestRunner.class)
public class MailSyncTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own GreenMail and AppHost.
	 */
	private final SyncFixture f = new SyncFixture();

	@After
	public void stop() throws Exception {
		f.stop();
	}

	@Test
	public void imapMailIsSyncedAndListedThenNewMailArrivesThroughIdle() throws Exception {
		f.firstRun();
		f.deliver("Bob Sender <bob@example.org>", "Quarterly figures", new Date());
		Account account = f.account(Account.AccountType.IMAP);
		// push all day, as the mail sync settings store it
		account.setPushmail(true);
		account.setPeakStart("00:00");
		account.setPeakEnd("00:00");
		account.save();

		MessageList list = f.openInbox(account);
		f.waitFor("the synced mail in the list", () -> SyncFixture.row(list, "Quarterly figures") != null);
		MessageListItem row = SyncFixture.row(list, "Quarterly figures");
		assertEquals("Bob Sender", row.from.getText().toString());
		assertTrue(SyncFixture.shownUnread(row));

		// the push connection starts as the mail sync settings start it: a refresh, the alarm that
		// renews the connection after the account's restart interval (24 min), then IDLE
		PushMailService.init(RuntimeEnvironment.getApplication(), account);
		// The action holds the account id and the folder, so alarm() finds the push restart for
		// this account's inbox only.
		String restart = TimerBroadcastReceiver.ACTION_RESTART_PUSHMAIL + "_" + account.getId() + "_INBOX";
		f.waitFor("the push connection", () -> alarm(restart) != null);
		long in = alarm(restart).getTriggerAtMs() - Calendar.getInstance().getTimeInMillis();
		// The range (23, 24] minutes allows for the time between scheduling the alarm and reading
		// it here.
		assertTrue("restart in " + in + " ms", in > TimeUnit.MINUTES.toMillis(23) && in <= TimeUnit.MINUTES.toMillis(24));
		// Gives the connection time to enter IDLE, so the next mail can only come through it.
		Thread.sleep(1000);
		f.deliver("Carol <carol@example.org>", "Pushed news", new Date());
		f.waitFor("the pushed mail in the list", () -> SyncFixture.row(list, "Pushed news") != null);
		assertEquals("Carol", SyncFixture.row(list, "Pushed news").from.getText().toString());
	}

	@Test
	public void periodicCheckIsScheduledAndItsAlarmBringsNewMail() throws Exception {
		f.firstRun();
		Account account = f.account(Account.AccountType.IMAP);
		account.setPeakRefreshIntervall(15);
		account.setPeakStart("00:00");
		account.setPeakEnd("00:00");
		account.save();
		Context c = RuntimeEnvironment.getApplication();
		// the mail sync settings reschedule the account's check when they are saved
		MailService.actionRescheduleMailcheck(c, account.getId());
		String check = TimerBroadcastReceiver.ACTION_CHECK_MAILBOX + account.getId();
		f.waitFor("the alarm of the account's check", () -> alarm(check) != null);
		long in = alarm(check).getTriggerAtMs() - Calendar.getInstance().getTimeInMillis();
		// With an interval of 15 minutes the alarm lies in (14, 15] minutes from now.
		assertTrue("alarm in " + in + " ms", in > TimeUnit.MINUTES.toMillis(14) && in <= TimeUnit.MINUTES.toMillis(15));

		// the alarm goes off: its broadcast reaches the app's receiver, which starts the check
		f.deliver("Frank <frank@example.org>", "Checked on time", new Date());
		// Robolectric never fires alarms: the receiver named in the saved intent is built and
		// called as the system would deliver it.
		Intent broadcast = shadowOf(alarm(check).operation).getSavedIntent();
		((BroadcastReceiver) Class.forName(broadcast.getComponent().getClassName()).getDeclaredConstructor().newInstance())
				.onReceive(c, broadcast);
		f.waitFor("the mail synced", () -> SyncFixture.subjects(account).contains("Checked on time"));
	}

	/** the alarm set for a broadcast with this action, null if none */
	private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			// Alarms without a PendingIntent carry no action and are skipped.
			Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
			if (i != null && action.equals(i.getAction()))
				return a;
		}
		return null;
	}

	@Test
	public void popMailIsSyncedAndListed() throws Exception {
		f.firstRun();
		f.deliver("Dave <dave@example.org>", "Via POP3", new Date());
		MessageList list = f.openInbox(f.account(Account.AccountType.POP));
		f.waitFor("the POP3 mail in the list", () -> SyncFixture.row(list, "Via POP3") != null);
		assertEquals("Dave", SyncFixture.row(list, "Via POP3").from.getText().toString());
	}

	@Test
	public void popGetMoreBringsTheMailThatArrivedAfterTheCheck() throws Exception {
		f.firstRun();
		Account account = f.account(Account.AccountType.POP);
		MessageList list = f.openInbox(account);
		// -1 before the first check; waiting for 0 makes sure the check ended before the delivery,
		// so only "get more" can bring the mail.
		f.waitFor("the check of the empty mailbox", () -> totalOnServer(account) == 0);
		// a mail arrives after the check: "get more", as the list's footer asks MailService for it, brings it
		f.deliver("Erin <erin@example.org>", "Fetched on request", new Date());
		MailService.actionGetMoreMessages(RuntimeEnvironment.getApplication(), account.getId(), "INBOX", account.getMaxMessageToDownload());
		f.waitFor("the fetched mail in the list", () -> SyncFixture.row(list, "Fetched on request") != null);
		assertEquals("Erin", SyncFixture.row(list, "Fetched on request").from.getText().toString());
	}

	/** the inbox's mail count at the server as the last check stored it, -1 before the first check */
	private static int totalOnServer(Account account) {
		try {
			return R2Mail2.getMsgDb(RuntimeEnvironment.getApplication()).getFolderTotalMsgCount(account.getId(), "INBOX");
		} finally {
			R2Mail2.closeMsgDb();
		}
	}

	@Test
	public void unreachableServerIsReportedAndTheNextCheckRunsAgain() throws Exception {
		f.firstRun();
		int closed;
		// Binds a free port and closes it at once, so the account points at a port where nothing
		// listens.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		Account account = f.account(Account.AccountType.IMAP, closed);
		MessageList list = f.openInbox(account);
		f.waitFor("the error report", () -> errorShown(account) != null);
		Dialog first = errorShown(account);
		// The report names the server host.
		assertTrue(errorText(first).contains("127.0.0.1"));
		// Confirming the report leaves the list open.
		f.host.input("ok");
		assertSame(list, f.host.top());

		// the user pulls the list down to check again: the sync still works and reports again
		SyncFixture.listFragment(list).onRefresh();
		// Compared by identity with the first dialog, so only a new report counts.
		f.waitFor("the second error report", () -> errorShown(account) != null && errorShown(account) != first);
		assertFalse(list.isFinishing());
	}

	/** the shown dialog that reports a failed check of the account, null if none */
	private static Dialog errorShown(Account account) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog whose text names the account counts; other dialogs give null.
		return d instanceof AlertDialog && d.isShowing() && errorText(d).contains(account.getAccountName()) ? d : null;
	}

	private static String errorText(Dialog d) {
		TextView message = d.findViewById(android.R.id.message);
		// "" when the dialog has no standard message view.
		return message == null ? "" : message.getText().toString();
	}
}
