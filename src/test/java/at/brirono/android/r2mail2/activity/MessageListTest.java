package at.brirono.android.r2mail2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.fragments.MessageListFragment;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.service.SyncFixture;
import at.brirono.android.r2mail2.ui.FolderTreeAdapter;
import at.brirono.android.r2mail2.ui.MessageListItem;

import com.icegreen.greenmail.imap.ImapHostManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;

import javax.mail.Flags;

/**
 * Job 5: the message list of a synced IMAP inbox; marking a mail read and deleting one through the
 * list's selection actions reach the server; a nested folder is chosen as a move target and opened
 * through the folder dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

	/**
	 * A new fixture for each test; stop runs after it, passed or failed.
	 */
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
		Account account = f.account(Account.AccountType.IMAP);
		MessageList list = f.openInbox(account);
		f.waitFor("both mails in the list",
				() -> SyncFixture.row(list, "Read me") != null && SyncFixture.row(list, "Delete me") != null);
		// A fresh mail shows unread before anything is done.
		assertTrue(SyncFixture.shownUnread(SyncFixture.row(list, "Read me")));

		// the user ticks the mail and marks it read, then closes the selection
		SyncFixture.row(list, "Read me").chkBox.performClick();
		// finish closes the selection once the action has run.
		selectionAction(list, R.id.message_list_context_mark_as_read).finish();
		f.waitFor("the mail read on the server", () -> f.onServer("Read me").isSet(Flags.Flag.SEEN));
		f.waitFor("the mail shown read", () -> !SyncFixture.shownUnread(SyncFixture.row(list, "Read me")));
		// Only the ticked mail was marked.
		assertFalse(f.onServer("Delete me").isSet(Flags.Flag.SEEN));

		// the user deletes the other one and confirms, then pulls the list to check the folder
		SyncFixture.row(list, "Delete me").chkBox.performClick();
		selectionAction(list, R.id.message_list_context_delete);
		f.host.input("ok");
		f.waitFor("the mail marked deleted in the list", () -> SyncFixture.row(list, "Delete me").isDeleted);
		// a pull that comes while the flag update's thread is finishing is dropped with it: the user
		// pulls again once no check of the account runs, until the mail is deleted on the server
		f.waitFor("the mail deleted on the server", () -> {
			if (f.onServer("Delete me").isSet(Flags.Flag.DELETED))
				return true;
			MailService.MailThreadHandler thread = R2Mail2.mailThreadHandlers.get(account.getId());
			// No handler, or a dead looper thread, means no check of the account runs now.
			if (thread == null || !thread.getLooper().getThread().isAlive())
				SyncFixture.listFragment(list).onRefresh();
			return false;
		});
		assertFalse(f.onServer("Read me").isSet(Flags.Flag.DELETED));
		// Deletion only sets the flag: both messages are still in the folder.
		assertEquals(2, f.inbox().getMessageCount());
	}

	@Test
	public void starringAndUnstarringBeforeAReloadLeavesTheMailUnstarred() throws Exception {
		f.firstRun();
		f.deliver("Bob <bob@example.org>", "Star me", new Date());
		Account account = f.account(Account.AccountType.IMAP);
		MessageList list = f.openInbox(account);
		f.waitFor("the mail in the list", () -> SyncFixture.row(list, "Star me") != null);

		// the user stars the mail and takes the star back before the list reloads
		MessageListItem row = SyncFixture.row(list, "Star me");
		// Two clicks before any reload.
		row.star.performClick();
		row.star.performClick();
		assertFalse(row.star.isChecked());
		// The cursor closes with try-with-resources; the message database is closed in finally.
		try (Cursor starred = R2Mail2.getMsgDb(list).getLocalMessageCursor(account.getId(), "INBOX", null, null, false, false, true)) {
			assertEquals("starred mails in the database", 0, starred.getCount());
		} finally {
			R2Mail2.closeMsgDb();
		}
	}

	@Test
	public void nestedFolderIsChosenAsMoveTargetAndOpenedThroughTheFolderDialog() throws Exception {
		f.firstRun();
		ImapHostManager imap = f.mail.getManagers().getImapHostManager();
		// Parents first; the names use "." between levels, which the dialog shows as Clients, Acme
		// and Invoices on three levels.
		for (String folder : new String[] { "Clients", "Clients.Acme", "Clients.Acme.Invoices" })
			imap.createMailbox(f.user, folder);
		f.deliver("Acme <billing@acme.example>", "Invoice 42", new Date());
		Account account = f.account(Account.AccountType.IMAP);
		MessageList list = f.openInbox(account);
		f.waitFor("the mail in the list", () -> SyncFixture.row(list, "Invoice 42") != null);

		// ticked and moved: the dialog's tree opens from the account down to the third level, where the target is
		SyncFixture.row(list, "Invoice 42").chkBox.performClick();
		selectionAction(list, R.id.message_list_context_move);
		assertEquals(FolderDialog.class, f.host.top().getClass());
		// the folders are fetched from the server with the dialog's refresh, which redraws the tree
		ListView tree = f.host.top().findViewById(R.id.folder_dialog_listview);
		// The refresh puts in a new adapter, so the wait is for a different instance.
		Object fetching = tree.getAdapter();
		f.host.top().findViewById(R.id.folder_dialog_refresh_button).performClick();
		f.waitFor("the fetched folders", () -> tree.getAdapter() != fetching);
		// The path starts at the account's own entry in the tree.
		pickFolder("Anna IMAP", "Clients", "Acme", "Invoices");
		// the next check of the account (as its alarm starts it) moves it on the server
		f.waitFor("the mail moved in the list", () -> SyncFixture.row(list, "Invoice 42") == null);
		// Run by hand here, as the account's alarm would.
		MailService.actionCheckMailbox(list, account.getId(), false, false);
		f.waitFor("the mail moved on the server", () -> imap.getFolder(f.user, "Clients.Acme.Invoices").getMessageCount() == 1);
		assertEquals(0, f.inbox().getMessageCount());

		// the list's title opens the dialog again: the nested folder is opened with the mail in it
		list.findViewById(R.id.actionbar_text).performClick();
		f.host.settle();
		pickFolder("Anna IMAP", "Clients", "Acme", "Invoices");
		// Picking the folder closes the dialog and returns to the same list.
		assertEquals(list, f.host.top());
		f.waitFor("the folder's mail in the list", () -> SyncFixture.row(list, "Invoice 42") != null);
	}

	/** in the folder dialog on top, the user opens each folder of the path with its toggle and picks the last */
	private void pickFolder(String... path) throws Exception {
		assertEquals(FolderDialog.class, f.host.top().getClass());
		ListView tree = f.host.top().findViewById(R.id.folder_dialog_listview);
		for (int level = 0; level < path.length; level++) {
			String name = path[level];
			f.waitFor(name + " in the dialog", () -> position(tree, name) >= 0);
			// Looked up again, as the wait's lambda keeps nothing.
			int position = position(tree, name);
			if (level < path.length - 1) {
				// A fresh row view from the adapter for this position; its toggle opens the
				// folder.
				View toggle = tree.getAdapter().getView(position, null, tree).findViewById(R.id.folderDilaog_icon);
				// Every level but the last must be openable.
				assertTrue(name + " opens", toggle.isEnabled());
				toggle.performClick();
			} else {
				// A click on the row itself with no view; the id passed is the position.
				tree.performItemClick(null, position, position);
			}
			f.host.settle();
		}
	}

	private static int position(ListView tree, String name) {
		FolderTreeAdapter adapter = (FolderTreeAdapter) tree.getAdapter();
		// First match by name at any level, -1 if absent or no adapter yet; names along a path
		// must be unique in the tree.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getFolderItem(i).getName().equals(name))
				return i;
		return -1;
	}

	/** picks the item in the actions the list shows for its selection; returns that action mode */
	private ActionMode selectionAction(MessageList list, int item) throws Exception {
		f.host.settle();
		// Read by reflection from the private field mActionMode; renaming that field breaks this
		// helper.
		Field field = MessageListFragment.class.getDeclaredField("mActionMode");
		field.setAccessible(true);
		ActionMode mode = (ActionMode) field.get(SyncFixture.listFragment(list));
		assertNotNull("the selection shows no actions", mode);
		// true only if the menu handled the item.
		assertTrue(mode.getMenu().performIdentifierAction(item, 0));
		f.host.settle();
		return mode;
	}
}
