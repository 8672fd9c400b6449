/*
 * Tests the new-mail notification a sync raises, by delivering mail to a GreenMail server, syncing
 * the account through AppHost and reading the posted notifications by id from Robolectric's shadow
 * NotificationManager. setUp gives each test a new process, a running mail server, a finished
 * first run, one account, and preferences that put sender and subject into notifications. The
 * tests then fire the notifications' PendingIntents and check the screen, the database and which
 * notifications remain. tearDown waits for the sync to end before it stops the services and the
 * server.
 */
package at.brirono.android.r2mail2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.AppFixture;
import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.activity.MessageList;
import at.brirono.android.r2mail2.activity.MessageView;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.Messages;

import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Job 18: the new-mail notification that a sync raises, with sender and subject shown, and its
 * actions (open, mark as read, dismiss).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	/** NotificationHelper's ids: the summary, then one per message */
	private static final int SUMMARY = 10;
	/**
	 * With a single new mail after a sync, both tests expect that mail's notification under this
	 * id.
	 */
	private static final int FIRST_MESSAGE = 11;

	private GreenMail mail;
	private AppHost host;
	private Account account;
	/**
	 * The shadow drops a notification once it is cancelled, so getNotification returning null is
	 * how the tests check that one was removed.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		mail = AppFixture.startMailServer();
		host = AppFixture.firstRun("master-1");
		account = AppFixture.addAccount(mail, "me@example.org", "pw");
		// notification settings: sender and subject of new mail
		PreferenceManager.getDefaultSharedPreferences(AppFixture.context()).edit().putBoolean("prefKeyNotificationShowSender", true)
				.putBoolean("prefKeyNotificationShowSubject", true).commit();
		notifications = shadowOf((NotificationManager) AppFixture.context().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void tearDown() throws Exception {
		// Waiting first keeps a sync that is still running from losing its server partway through.
		AppFixture.awaitSyncEnd(host);
		AppHost.stopServices();
		mail.stop();
	}

	/**
	 * Returns the READ flag and _ID of the first row whose subject matches, in the order of the
	 * projection: index 0 is the flag and index 1 the id. The subject must match a stored message;
	 * with duplicates, only the first row of the query counts.
	 */
	private static int[] readFlagAndId(String subject) {
		try (Cursor c = MessageDatabase.getInstance(AppFixture.context()).getDb().query(Messages.TABLE_NAME,
				new String[] { Messages.READ, Messages._ID }, Messages.SUBJECT + " = ?", new String[] { subject }, null, null, null)) {
			c.moveToFirst();
			return new int[] { c.getInt(0), c.getInt(1) };
		}
	}

	@Test
	public void newMailNotificationAfterASyncOpensTheMessageAndMarksItRead() throws Exception {
		AppFixture.deliver(mail, "me@example.org", "friend@example.org", "Hello");
		AppFixture.sync(host, account);

		Notification summary = notifications.getNotification(SUMMARY);
		assertNotNull(summary);
		assertEquals(AppFixture.context().getString(R.string.notify_you_got_new_mail, 1),
				String.valueOf(summary.extras.getCharSequence(Notification.EXTRA_TEXT)));
		Notification message = notifications.getNotification(FIRST_MESSAGE);
		assertEquals("Hello", String.valueOf(message.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// Index 1 is the mark-as-read action, as its title check below confirms.
		assertEquals(2, message.actions.length);

		// tapping it opens the message
		message.contentIntent.send();
		// Settling lets the activity started by the PendingIntent come to the top before top() is
		// read.
		host.settle();
		assertEquals(MessageView.class, host.top().getClass());
		int[] hello = readFlagAndId("Hello");
		// The -1 default would show up as a mismatch if the view's intent lacked the database id.
		assertEquals(hello[1], host.top().getIntent().getIntExtra(MessageList.EXTRA_DATABASEID, -1));

		// its "mark as read" action
		assertEquals(AppFixture.context().getString(R.string.markasread_action), String.valueOf(message.actions[1].title));
		message.actions[1].actionIntent.send();
		host.settle();
		// A READ value of 1 means the action stored the message as read.
		assertEquals(1, readFlagAndId("Hello")[0]);
		assertNull(notifications.getNotification(FIRST_MESSAGE));
		assertNull("no unread new mail is left", notifications.getNotification(SUMMARY));
	}

	@Test
	public void dismissedNotificationComesBackOnlyForNewerMail() throws Exception {
		AppFixture.deliver(mail, "me@example.org", "friend@example.org", "One");
		AppFixture.deliver(mail, "me@example.org", "friend@example.org", "Two");
		AppFixture.sync(host, account);
		Notification summary = notifications.getNotification(SUMMARY);
		assertEquals(AppFixture.context().getString(R.string.notify_you_got_new_mail, 2),
				String.valueOf(summary.extras.getCharSequence(Notification.EXTRA_TEXT)));

		// swiped away
		summary.deleteIntent.send();
		host.settle();
		// Once deleteIntent has been sent, the summary is gone, and a sync that finds no new mail
		// keeps it away even though One and Two are still unread.
		assertNull(notifications.getNotification(SUMMARY));
		AppFixture.sync(host, account);
		assertNull(notifications.getNotification(SUMMARY));

		AppFixture.deliver(mail, "me@example.org", "friend@example.org", "Three");
		AppFixture.sync(host, account);
		// The count is 1, not 3: only mail that arrived after the dismissal is announced, and
		// Three takes the first message id.
		assertEquals(AppFixture.context().getString(R.string.notify_you_got_new_mail, 1),
				String.valueOf(notifications.getNotification(SUMMARY).extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals("Three", String.valueOf(notifications.getNotification(FIRST_MESSAGE).extras.getCharSequence(Notification.EXTRA_TEXT)));
	}
}
