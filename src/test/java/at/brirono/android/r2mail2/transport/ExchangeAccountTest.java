package at.brirono.android.r2mail2.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.AppFixture;
import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.LocalMessage;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.AccountList;
import at.brirono.android.r2mail2.activity.AccountSetupNew;
import at.brirono.android.r2mail2.activity.MessageList;
import at.brirono.android.r2mail2.activity.MessageView;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.Messages;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.service.PushMailService;
import at.brirono.android.r2mail2.service.SyncFixture;
import at.brirono.android.r2mail2.stubs.ExchangeServerStandIn;
import at.brirono.android.r2mail2.ui.FolderTreeFolder;
import at.brirono.android.r2mail2.ui.FolderTreeRootFolder;
import at.brirono.android.r2mail2.ui.MessageWebView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 21: an Exchange account set up in the wizard against the EWS stand-in (a wrong password is
 * reported and nothing is saved), its inbox synced by the mail service, a message marked read,
 * opened and deleted, content fetched with the sync once a download size is set, and a mail sent -
 * each change reaching the stand-in's mailbox; with push on, a new mail comes through the streaming
 * notification into the one inbox that its notification and the home screen open.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeAccountTest {

	private static final String USER = "ews-user";
	private static final String PASSWORD = "ews-secret";
	private static final String INBOX_MAIL = "From: Alice Example <alice@example.org>\r\n"
			+ "To: ews-user@example.org\r\n"
			+ "Subject: Quarterly figures\r\n"
			+ "Date: Mon, 1 Jan 2024 10:00:00 +0000\r\n"
			+ "Message-ID: <figures-1@example.org>\r\n"
			+ "MIME-Version: 1.0\r\n"
			+ "Content-Type: text/plain; charset=UTF-8\r\n"
			+ "\r\n"
			+ "The figures are in, all up on last year.\r\n";
	/** a line of the minutes, 40 of them: over the account's download size of 1 KB */
	private static final String MINUTES_LINE = "Agreed: the figures go to the board as they are.\r\n";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ExchangeServerStandIn server = new ExchangeServerStandIn(USER, PASSWORD);
	private ServiceController<MailService> mailService;
	private int startId = 0;
	private final TimeZone zone = TimeZone.getDefault();

	/** the account threads outlive a check by a minute: they are ended here, with the service */
	@After
	public void stop() {
		for (MailService.MailThreadHandler h : new ArrayList<>(R2Mail2.mailThreadHandlers.values())) {
			h.finishImmediatly();
			idle(h.getLooper());
		}
		if (mailService != null)
			mailService.destroy();
		server.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void accountSetUpSyncsOpensSendsAndDeletes() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
		AppHost host = toServerPage();
		// a wrong password first
		host.input("type account_setup_server_password wrong-secret");
		host.input("menu account_setup_next");
		waitFor(host, () -> dialog() != null);
		String error = shadowOf(dialog()).getMessage().toString();
		assertTrue(error, error.contains("401"));
		assertEquals(AccountSetupNew.class, host.top().getClass());
		assertTrue(exchangeAccounts().isEmpty());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Account account = save(host);
		// the server's sent and deleted items folders became the account's
		assertEquals("Sent Items", account.getFolderSent());
		assertEquals("Deleted Items", account.getFolderTrash());
		int id = messageId(account, "Inbox", "Quarterly figures");
		// sent at 10:00 UTC, whatever the device's time zone
		assertEquals(1704103200000L, new LocalMessage(id, app, null).getDate().getTime());
		ExchangeServerStandIn.Item onServer = onServer("inbox", "Quarterly figures");
		assertFalse(onServer.read);

		// marked read in the message list: the flag reaches the server
		MessageDatabase db = R2Mail2.getMsgDb(app);
		try {
			db.markMessageAsRead(id);
		} finally {
			R2Mail2.closeMsgDb(app);
		}
		MailService.actionUpdateFlags(app, account.getId());
		runMailService();
		assertTrue(onServer.read);

		// the message opens with the text the server holds, fetched now
		ActivityController<MessageView> view = open(host, id);
		Activity message = view.get();
		assertEquals("Quarterly figures", ((TextView) message.findViewById(R.id.msgViewTVsubjectText)).getText().toString());
		String shown = shown(message);
		assertTrue(shown, shown.contains("The figures are in, all up on last year."));

		// deleted in the message view: moved to the trash folder with the next periodic check
		message.findViewById(R.id.msgViewBtnDelete).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(host, () -> count(account, "Deleted Items", "Quarterly figures") == 1);
		view.pause().stop().destroy();
		MailService.actionCheckMailbox(app, account.getId(), false, false);
		runMailService();
		assertEquals(null, onServer("inbox", "Quarterly figures"));
		assertTrue(onServer("deleteditems", "Quarterly figures").read);

		// with a download size set (the sync settings), a check fetches the content: the body text
		// of a message over that size, the whole of one below it
		account.setMaxDownloadSize(1);
		account.save();
		server.deliver("inbox", INBOX_MAIL.replace("Quarterly figures", "Minutes").replace("figures-1@", "minutes-1@")
				.replace("The figures are in, all up on last year.\r\n", new String(new char[40]).replace("\0", MINUTES_LINE))
				.getBytes(StandardCharsets.UTF_8));
		server.deliver("inbox", INBOX_MAIL.replace("Quarterly figures", "Agenda").replace("figures-1@", "agenda-1@")
				.getBytes(StandardCharsets.UTF_8));
		MailService.actionCheckMailbox(app, account.getId(), true, true);
		runMailService();
		int requests = server.operations.size();
		view = open(host, messageId(account, "Inbox", "Minutes"));
		assertTrue(shown(view.get()).contains(MINUTES_LINE.trim()));
		view.pause().stop().destroy();
		view = open(host, messageId(account, "Inbox", "Agenda"));
		assertTrue(shown(view.get()).contains("The figures are in, all up on last year."));
		view.pause().stop().destroy();
		assertEquals(server.operations.subList(requests, server.operations.size()).toString(), requests, server.operations.size());

		// a mail put into the outbox as the composer does is sent over EWS, with a copy in the
		// server's sent items
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
		mail.setFrom(new InternetAddress(USER + "@example.org"));
		mail.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress("bob@example.org"));
		mail.setSubject("Re: Quarterly figures");
		mail.setText("Thanks, good to hear.");
		mail.saveChanges();
		db = R2Mail2.getMsgDb(app);
		try {
			db.downloadAndStore(db.storeMessage(account.getId(), "R2Mail2.OUTBOX", mail, "-1"), mail, null);
		} finally {
			R2Mail2.closeMsgDb(app);
		}
		MailService.actionUploadSendMsgs(app, false);
		runMailService();
		assertEquals(1, server.sent.size());
		List<ExchangeServerStandIn.Item> sentItems = server.items("sentitems");
		assertEquals(1, sentItems.size());
		MimeMessage copy = sentItems.get(0).message();
		assertEquals("Re: Quarterly figures", copy.getSubject());
		assertEquals("bob@example.org", copy.getRecipients(MimeMessage.RecipientType.TO)[0].toString());
		assertTrue(copy.getContent().toString().contains("Thanks, good to hear."));
		assertEquals(0, count(account, "R2Mail2.OUTBOX", "Re: Quarterly figures"));
	}

	@Test
	public void pushedMailReachesTheInboxThatTheNotificationAndTheHomeScreenOpen() throws Exception {
		AppHost host = toServerPage();
		Account account = save(host);
		// push all day, as the mail sync settings store it and start it
		account.setPushmail(true);
		account.setPeakStart("00:00");
		account.setPeakEnd("00:00");
		account.save();
		PushMailService.init(app, account);
		AppHost.runServices();
		waitFor(host, () -> server.operations.contains("GetStreamingEvents"));
		Thread.sleep(1000);

		// a new mail comes through the open streaming connection, with no check of the folder
		int checks = Collections.frequency(server.operations, "FindItem");
		server.deliver("inbox", INBOX_MAIL.replace("Quarterly figures", "Pushed news").replace("figures-1@", "pushed-1@")
				.getBytes(StandardCharsets.UTF_8));
		waitFor(host, () -> count(account, "Inbox", "Pushed news") == 1);
		assertEquals(checks, Collections.frequency(server.operations, "FindItem"));

		// its notification opens the inbox that holds it
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(host, () -> shadowOf(nm).getNotification(10) != null);
		shadowOf(nm).getNotification(10).contentIntent.send();
		host.settle();
		MessageList list = (MessageList) host.top();
		waitFor(host, () -> SyncFixture.row(list, "Pushed news") != null && SyncFixture.row(list, "Quarterly figures") != null);

		// the home screen shows the account with one inbox, which holds both
		int inboxes = 0;
		for (FolderTreeRootFolder root : R2Mail2.getMsgDb(app).getAccountsStats(null, true, R2Mail2.SMART_INBOX, -1, true))
			if (account.getId().equals(root.getAccountId()))
				for (FolderTreeFolder folder : root.toList(true))
					if (folder.getName().equalsIgnoreCase("inbox"))
						inboxes++;
		R2Mail2.closeMsgDb(app);
		assertEquals(1, inboxes);
	}

	// ------------------------------------------------------------------------------------------

	/** the stand-in with a mail in its inbox, the first run, the wizard up to its server page (manual setup, Exchange) */
	private AppHost toServerPage() throws Exception {
		server.start();
		server.deliver("inbox", INBOX_MAIL.getBytes(StandardCharsets.UTF_8));
		AppHost host = AppFixture.firstRun("master-secret");
		host.input("menu account_list_menu_add_account");
		assertEquals(AccountSetupNew.class, host.top().getClass());
		host.input("type account_setup_edit_email " + USER + "@example.org");
		host.input("type account_setup_edit_account_name Work");
		host.input("click account_setup_edit_manual");
		host.input("menu account_setup_next");
		click(host, app.getString(R.string.account_setup_account_type_exchange));
		host.input("type account_setup_server_hostname " + server.url());
		host.input("type account_setup_server_username " + USER);
		return host;
	}

	/** the right password saves the account; the first check the wizard started syncs the inbox */
	private Account save(AppHost host) throws Exception {
		host.input("type account_setup_server_password " + PASSWORD);
		host.input("menu account_setup_next");
		waitFor(host, () -> host.top() instanceof AccountList);
		assertEquals(1, exchangeAccounts().size());
		Account account = new Account(app, exchangeAccounts().get(0));
		runMailService();
		return account;
	}

	/** clicks the view on the foreground screen that shows the text */
	private static void click(AppHost host, String text) throws Exception {
		List<View> found = new ArrayList<>();
		collect(host.top().getWindow().getDecorView(), text, found);
		assertEquals("views showing " + text, 1, found.size());
		found.get(0).performClick();
		host.settle();
	}

	private static void collect(View v, String text, List<View> found) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown())
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), text, found);
	}

	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** opens the message in the message view, once it shows its text */
	private ActivityController<MessageView> open(AppHost host, int id) throws Exception {
		ActivityController<MessageView> view = Robolectric.buildActivity(MessageView.class,
				new Intent(app, MessageView.class).putExtra(MessageView.EXTRA_DATABASEID, id)).setup();
		waitFor(host, () -> shown(view.get()) != null);
		return view;
	}

	/** the HTML the message view's web view shows, or null */
	private static String shown(Activity messageView) {
		MessageWebView body = find(messageView.getWindow().getDecorView(), MessageWebView.class);
		return body == null || shadowOf(body).getLastLoadDataWithBaseURL() == null ? null
				: shadowOf(body).getLastLoadDataWithBaseURL().data;
	}

	/** the message dialog on top; progress dialogs don't count */
	private static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/** the app's background work (AsyncTasks) runs on its own threads: waits for what it leads to */
	private static void waitFor(AppHost host, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			host.settle();
		}
		assertTrue("timed out on " + host.top().getClass().getSimpleName(), condition.getAsBoolean());
	}

	private ExchangeServerStandIn.Item onServer(String folder, String subject) throws Exception {
		for (ExchangeServerStandIn.Item item : server.items(folder))
			if (subject.equals(item.message().getSubject()))
				return item;
		return null;
	}

	private List<String> exchangeAccounts() {
		List<String> ids = new ArrayList<>();
		for (String id : Account.getAllIds(app))
			if (Account.AccountType.EXCHANGE.equals(new Account(app, id).getAccountType()))
				ids.add(id);
		return ids;
	}

	private int messageId(Account account, String folder, String subject) {
		MessageDatabase db = R2Mail2.getMsgDb(app);
		try (Cursor c = db.getDb().rawQuery("SELECT " + Messages._ID + " FROM " + Messages.TABLE_NAME + " WHERE " + Messages.ACCOUNT
				+ " = ? AND " + Messages.FOLDER + " = ? AND " + Messages.SUBJECT + " = ?", new String[] { account.getId(), folder, subject })) {
			assertTrue(subject + " in " + folder, c.moveToFirst());
			return c.getInt(0);
		} finally {
			R2Mail2.closeMsgDb(app);
		}
	}

	private int count(Account account, String folder, String subject) {
		MessageDatabase db = R2Mail2.getMsgDb(app);
		try (Cursor c = db.getDb().rawQuery("SELECT COUNT(*) FROM " + Messages.TABLE_NAME + " WHERE " + Messages.ACCOUNT + " = ? AND "
				+ Messages.FOLDER + " = ? AND " + Messages.SUBJECT + " = ?", new String[] { account.getId(), folder, subject })) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			R2Mail2.closeMsgDb(app);
		}
	}

	/**
	 * Hands the MailService starts the app made to the service, as Android would, and waits until
	 * the service's threads (its own, the account threads, the sender) have nothing left to do now.
	 */
	private void runMailService() throws Exception {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (!MailService.class.getName().equals(intent.getComponent().getClassName()))
				continue;
			if (mailService == null)
				mailService = Robolectric.buildService(MailService.class, intent).create();
			mailService.get().onStartCommand(intent, 0, ++startId);
			for (int round = 0; round < 3; round++) {
				idle((Looper) field("mServiceLooper"));
				for (Handler h : new ArrayList<Handler>(R2Mail2.mailThreadHandlers.values()))
					idle(h.getLooper());
				Handler sender = (Handler) field("mailSendingThread");
				if (sender != null)
					idle(sender.getLooper());
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	private Object field(String name) throws Exception {
		Field f = MailService.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(mailService.get());
	}

	private static void idle(Looper looper) {
		try {
			if (looper != null && looper.getThread().isAlive())
				shadowOf(looper).idle();
		} catch (IllegalStateException e) {
			// the thread quit meanwhile: it has nothing left to do
		}
	}
}
