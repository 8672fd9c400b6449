package at.brirono.android.r2mail2.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.ui.AccountAdapter;
import at.brirono.android.r2mail2.ui.FolderTreeFolder;

import com.google.android.material.tabs.TabLayout;
import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.imap.ImapHostManagerImpl;
import com.icegreen.greenmail.smtp.SmtpManager;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.InMemoryStore;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The home screen and the account wizard as the account tests use them: the app runs in AppHost,
 * its background tasks (AsyncTask) run one after another when the test lets them, and GreenMail
 * serves IMAP, POP3 and SMTP on 127.0.0.1.
 */
public class AccountScreens {

	/**
	 * One host for each AccountScreens; the first of a test resets the process.
	 */
	final AppHost host = new AppHost();
	/** the app's AsyncTasks, run by settle() */
	final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

	AccountScreens() {
		// AsyncTasks are only queued here; settle() runs them one at a time.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	/** a first start with a new master password, up to the home screen */
	void home() throws Exception {
		host.launch();
		input("type pwDialogPassNew1 master-secret");
		input("type pwDialogPassNew2 master-secret");
		input("click pwDialogBtnOK");
		// Confirms the dialog that the first start shows after the password; host.input waits up
		// to 60 s for it.
		input("ok");
		assertEquals(AccountList.class, top().getClass());
	}

	Activity top() {
		return host.top();
	}

	void input(String line) throws Exception {
		host.input(line);
		// host.input already settles the host; this also runs the queued tasks.
		settle();
	}

	/** a menu item of the foreground screen (the wizard's "next" / "save", the home screen's menu) */
	void menu(int id) throws Exception {
		shadowOf(top()).clickMenuItem(id);
		settle();
	}

	/** runs the main looper, screen layout, started activities and the queued tasks until idle */
	void settle() throws Exception {
		while (true) {
			host.settle();
			// The clock moves 20 ms so that delayed posts and layout run; then the host settles
			// again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			host.settle();
			Runnable task = tasks.poll();
			// Returns only once the queue is empty after settling; a task that queues another
			// keeps the loop going.
			if (task == null)
				return;
			task.run();
		}
	}

	/** clicks the row (e.g. of the wizard's protocol list) that shows this text */
	void clickText(String text) throws Exception {
		View v = findText(top().getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("no \"" + text + "\" on " + top().getClass().getSimpleName());
		v.performClick();
		settle();
	}

	private static View findText(View v, String text) {
		// The whole text must match; the first match in depth-first order wins.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** fills in the shown server form of the wizard's server page: no TLS, plain password */
	void serverForm(String host, int port, String user, String password) throws Exception {
		input("type account_setup_server_hostname " + host);
		input("type account_setup_server_port " + port);
		input("type account_setup_server_username " + user);
		input("type account_setup_server_password " + password);
		((Spinner) top().findViewById(R.id.account_setup_server_security)).setSelection(0);
		((Spinner) top().findViewById(R.id.account_setup_server_authentication)).setSelection(1);
	}

	/** the server page's tab (0 = incoming, 1 = SMTP) */
	void serverTab(int index) throws Exception {
		((TabLayout) top().findViewById(R.id.account_setup_server_tab_layout)).getTabAt(index).select();
		// The selected tab's page shows after the main looper runs.
		settle();
	}

	/** the home screen's account list */
	ExpandableListView accountList() {
		return top().findViewById(R.id.account_fragment_list);
	}

	/** a long press on the account's row of the home screen, then an item of its menu */
	void accountMenu(String accountName, int itemId) throws Exception {
		ExpandableListView list = accountList();
		AccountAdapter adapter = (AccountAdapter) list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			if (accountName.equals(adapter.getGroup(g).toString())) {
				int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
				// getChildAt counts from the first visible row, so the account's row must be on
				// screen.
				View row = list.getChildAt(pos - list.getFirstVisiblePosition());
				list.getOnItemLongClickListener().onItemLongClick(list, row, pos, adapter.getGroupId(g));
				// The popup that the long press has just opened.
				PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
				settle();
				return;
			}
		}
		throw new AssertionError("no account " + accountName + " on the home screen");
	}

	/** the folders (paths) the home screen holds for the account with this name, null if not shown */
	TreeSet<String> foldersOnHomeScreen(String accountName) {
		AccountAdapter adapter = (AccountAdapter) accountList().getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			if (accountName.equals(adapter.getGroup(g).toString())) {
				TreeSet<String> paths = new TreeSet<>();
				collect(adapter.getGroup(g), paths);
				return paths;
			}
		}
		return null;
	}

	private static void collect(FolderTreeFolder folder, TreeSet<String> paths) {
		for (FolderTreeFolder child : folder.getChildren()) {
			// Holds every folder below the account, at any depth; the account's group itself is
			// not added.
			paths.add(child.getPath());
			collect(child, paths);
		}
	}

	// ------------------------------------------------------------------------------------------

	/**
	 * GreenMail on 127.0.0.1 (SMTP, IMAP, POP3; free ports). Its store takes IMAP LIST patterns
	 * with a wildcard before the end, e.g. the "%.%" (second-level folders) of
	 * ImapTransport.getFolderList, which GreenMail's own store refuses (RFC 3501 6.3.8 allows
	 * them): such a pattern is matched against every folder below the pattern's fixed start.
	 */
	public static GreenMail startMailServer() {
		// Port 0 lets the system choose a free port; tests read it back through getPort().
		ServerSetup[] setups = {
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3) };
		GreenMail mail = new GreenMail(setups) {
			{
				// Runs after GreenMail's constructor and replaces the managers it made, before
				// start().
				managers = new ListingManagers();
			}
		};
		mail.start();
		return mail;
	}

	private static class ListingManagers extends Managers {
		private final ImapHostManager imap = new ImapHostManagerImpl(new ListingStore());
		/**
		 * Users and SMTP delivery share the one IMAP manager, so they use the same ListingStore.
		 */
		private final UserManager users = new UserManager(imap);
		private final SmtpManager smtp = new SmtpManager(imap, users);

		@Override
		public ImapHostManager getImapHostManager() {
			return imap;
		}

		@Override
		public UserManager getUserManager() {
			return users;
		}

		@Override
		public SmtpManager getSmtpManager() {
			return smtp;
		}
	}

	private static class ListingStore extends InMemoryStore {
		@Override
		public Collection<MailFolder> listMailboxes(String pattern) throws FolderException {
			// '*' is counted as '%' to find the first wildcard of either kind.
			int wildcard = pattern.replace('*', '%').indexOf('%');
			// No wildcard, or one only at the end, is left to GreenMail's store.
			if (wildcard < 0 || wildcard == pattern.length() - 1)
				return super.listMailboxes(pattern);
			StringBuilder regex = new StringBuilder();
			for (char c : pattern.toCharArray())
				regex.append(c == '%' ? "[^.]*" : c == '*' ? ".*" : Pattern.quote(String.valueOf(c)));
			Pattern match = Pattern.compile(regex.toString());
			List<MailFolder> found = new ArrayList<>();
			// All folders below the fixed start are listed and then filtered: "%.%" has its
			// wildcard at 0, which leaves no prefix, so "*" lists every folder and "a.b" matches
			// while "a.b.c" does not; "INBOX.%.x" lists "INBOX.*".
			for (MailFolder f : super.listMailboxes(pattern.substring(0, pattern.lastIndexOf('.', wildcard) + 1) + "*")) {
				if (match.matcher(f.getFullName()).matches())
					found.add(f);
			}
			return found;
		}
	}
}
