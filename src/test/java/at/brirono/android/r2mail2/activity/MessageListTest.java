package at.brirono.android.r2mail2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ActionMode;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.fragments.MessageListFragment;
import at.brirono.android.r2mail2.service.SyncFixture;
import at.brirono.android.r2mail2.ui.MessageListItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;

import javax.mail.Flags;

/**
 * Job 5: the message list of a synced IMAP inbox; marking a mail read and deleting one through the
 * list's selection actions reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

	private final SyncFixture f = new SyncFixture();

	@After
	public void stop() throws Exception {
		f.stop();
	}

	@Test
	public void markingReadAndDeletingReachTheServer() throws Exception {
		f.firstRun();
		f.deliver("Bob <bob@example.org>", "Read me", new Date());
		f.deliver("Eve <eve@example.org>", "Delete me", new Date());
		MessageList list = f.openInbox(f.account(Account.AccountType.IMAP));
		f.waitFor("both mails in the list",
				() -> SyncFixture.row(list, "Read me") != null && SyncFixture.row(list, "Delete me") != null);
		assertTrue(SyncFixture.shownUnread(SyncFixture.row(list, "Read me")));

		// the user ticks the mail and marks it read, then closes the selection
		SyncFixture.row(list, "Read me").chkBox.performClick();
		selectionAction(list, R.id.message_list_context_mark_as_read).finish();
		f.waitFor("the mail read on the server", () -> f.onServer("Read me").isSet(Flags.Flag.SEEN));
		f.waitFor("the mail shown read", () -> !SyncFixture.shownUnread(SyncFixture.row(list, "Read me")));
		assertFalse(f.onServer("Delete me").isSet(Flags.Flag.SEEN));

		// the user deletes the other one and confirms, then pulls the list to check the folder
		SyncFixture.row(list, "Delete me").chkBox.performClick();
		selectionAction(list, R.id.message_list_context_delete);
		f.host.input("ok");
		f.waitFor("the mail marked deleted in the list", () -> SyncFixture.row(list, "Delete me").isDeleted);
		SyncFixture.listFragment(list).onRefresh();
		f.waitFor("the mail deleted on the server", () -> f.onServer("Delete me").isSet(Flags.Flag.DELETED));
		assertFalse(f.onServer("Read me").isSet(Flags.Flag.DELETED));
		assertEquals(2, f.inbox().getMessageCount());
	}

	/** picks the item in the actions the list shows for its selection; returns that action mode */
	private ActionMode selectionAction(MessageList list, int item) throws Exception {
		f.host.settle();
		Field field = MessageListFragment.class.getDeclaredField("mActionMode");
		field.setAccessible(true);
		ActionMode mode = (ActionMode) field.get(SyncFixture.listFragment(list));
		assertNotNull("the selection shows no actions", mode);
		assertTrue(mode.getMenu().performIdentifierAction(item, 0));
		f.host.settle();
		return mode;
	}
}
