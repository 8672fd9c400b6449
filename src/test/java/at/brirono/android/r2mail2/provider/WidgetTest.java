/*
 * Each test starts a fresh process with a local GreenMail server, a first run under a master
 * password, one account, and the widget preference on. It delivers mail, syncs, creates a widget
 * through Robolectric's shadow AppWidgetManager, and configures it through its configuration
 * activity as a launcher would. The unread widget's label and count are read back from its
 * rendered views, and a tap on it must open that account's message list. For the message-list
 * widget, the rows come straight from the app's WidgetService factory and are placed into the
 * widget's ListView, and a click on a row must open that very message. tearDown waits for the sync
 * before stopping services and then the server.
 */
package at.brirono.android.r2mail2.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.AppFixture;
import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.activity.MessageList;
import at.brirono.android.r2mail2.activity.MessageView;
import at.brirono.android.r2mail2.activity.WidgetMessageListConfiguration;
import at.brirono.android.r2mail2.activity.WidgetUnreadConfiguration;
import at.brirono.android.r2mail2.service.WidgetService;

import com.icegreen.greenmail.util.GreenMail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Job 17: the home-screen widgets, configured as the launcher configures them, over mail that a
 * sync brought from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private GreenMail mail;
	private AppHost host;
	private Account account;
	/**
	 * Shadow manager used both to create widgets and to read back the views they currently show.
	 */
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		mail = AppFixture.startMailServer();
		host = AppFixture.firstRun("master-1");
		account = AppFixture.addAccount(mail, "me@example.org", "pw");
		// the widget feature is switched on in the settings
		PreferenceManager.getDefaultSharedPreferences(AppFixture.context()).edit().putBoolean("prefKeyWidget", true).commit();
		widgets = shadowOf(AppWidgetManager.getInstance(AppFixture.context()));
	}

	@After
	public void tearDown() throws Exception {
		// The order matters: the sync is awaited first, then the services stop, and only then the
		// server they talk to.
		AppFixture.awaitSyncEnd(host);
		AppHost.stopServices();
		mail.stop();
	}

	/** the launcher's configuration step for a new widget: the account, default folder, a label */
	private void configure(Class<? extends Activity> configuration, int widgetId, String label) throws Exception {
		// The intent mirrors the launcher's configure request and carries the new widget's id.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		intent.setClass(AppFixture.context(), configuration);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		host.top().startActivity(intent);
		host.settle();
		Activity config = host.top();
		assertEquals(configuration, config.getClass());
		((Spinner) config.findViewById(R.id.widgetConfigAccountSpinner)).setSelection(1);
		host.settle();
		host.input("type widgetConfigLabelEdit " + label);
		host.input("click widgetConfigButtonOK");
		// The launcher keeps a widget only if configuration ends with RESULT_OK and the activity
		// finishes, so both are checked.
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertTrue(config.isDestroyed());
	}

	private String widgetText(int widgetId, int viewId) {
		TextView view = widgets.getViewFor(widgetId).findViewById(viewId);
		// A hidden view counts as empty text, so an unconfigured widget and a blank value both
		// read as "".
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private static String subjectOf(int messageDbId) {
		try (Cursor c = MessageDatabase.getInstance(AppFixture.context()).getDb().query(Messages.TABLE_NAME,
				new String[] { Messages.SUBJECT }, Messages._ID + " = ?", new String[] { String.valueOf(messageDbId) }, null, null, null)) {
			// Looks up the messages table by row id and returns null when no row matches;
			// try-with-resources closes the cursor.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void unreadWidgetShowsTheAccountsUnreadCountAndFollowsTheSync() throws Exception {
		AppFixture.deliver(mail, "me@example.org", "friend@example.org", "First");
		AppFixture.sync(host, account);

		int widgetId = widgets.createWidget(WidgetUnreadProvider.class, R.layout.widget_unread_layout);
		assertEquals("", widgetText(widgetId, R.id.widget_unread_count));
		configure(WidgetUnreadConfiguration.class, widgetId, "Work");
		assertEquals("Work", widgetText(widgetId, R.id.widget_label));
		// One delivered and synced mail gives "1".
		assertEquals("1", widgetText(widgetId, R.id.widget_unread_count));

		AppFixture.deliver(mail, "me@example.org", "friend@example.org", "Second");
		AppFixture.deliver(mail, "me@example.org", "friend@example.org", "Third");
		AppFixture.sync(host, account);
		// One earlier mail plus two new ones gives "3", without configuring the widget again.
		assertEquals("3", widgetText(widgetId, R.id.widget_unread_count));

		// a tap opens the account's inbox
		widgets.getViewFor(widgetId).findViewById(R.id.unread_widget_layout).performClick();
		host.settle();
		assertEquals(MessageList.class, host.top().getClass());
		assertEquals(account.getId(), host.top().getIntent().getStringExtra(MessageList.EXTRA_ACCOUNT_ID));
	}

	@Test
	public void messageListWidgetListsTheInboxAndOpensAMessage() throws Exception {
		AppFixture.deliver(mail, "me@example.org", "friend@example.org", "First");
		AppFixture.deliver(mail, "me@example.org", "friend@example.org", "Second");
		AppFixture.sync(host, account);

		int widgetId = widgets.createWidget(WidgetMessageListProvider.class, R.layout.widget_messagelist_layout);
		configure(WidgetMessageListConfiguration.class, widgetId, "Work");
		assertEquals("Work", widgetText(widgetId, R.id.widget_messagelist_top_title));

		// the widget host binds the list to the app's WidgetService and shows the rows it makes,
		// marked as collection rows as the platform's RemoteViewsAdapter marks them (Robolectric's
		// adapter leaves the mark out, and a row without it drops its click)
		ListView list = widgets.getViewFor(widgetId).findViewById(R.id.widget_messagelist_list);
		// The intent that binds the list to the app's service is taken from the adapter the widget
		// host set up.
		Intent serviceIntent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class, serviceIntent).create().get()
				.onGetViewFactory(serviceIntent);
		// onCreate and then onDataSetChanged run before getCount, as a host calls them, so the
		// factory has loaded its rows.
		rows.onCreate();
		rows.onDataSetChanged();
		assertEquals(2, rows.getCount());
		List<View> items = new ArrayList<>();
		List<String> subjects = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			RemoteViews row = rows.getViewAt(i);
			row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
			View item = row.apply(AppFixture.context(), list);
			items.add(item);
			subjects.add(((TextView) item.findViewById(R.id.message_list_item_subject)).getText().toString());
		}
		// Compared as sets, since the row order is not part of the test.
		assertEquals(Set.of("First", "Second"), new HashSet<>(subjects));
		// the rows become the list's children, as on the home screen
		list.setAdapter(new ArrayAdapter<View>(AppFixture.context(), 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getItem(position);
			}
		});
		// A ListView creates its child views only during layout, so without measure and layout
		// getChildAt would return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		// a tap on a row opens that message
		int second = subjects.indexOf("Second");
		// With no scrolling, a child's index equals its position; that position is passed as both
		// position and id.
		list.performItemClick(list.getChildAt(second), second, second);
		host.settle();
		assertEquals(MessageView.class, host.top().getClass());
		// A missing extra gives -1, for which subjectOf finds no row and returns null, failing the
		// check.
		int dbId = host.top().getIntent().getIntExtra(MessageList.EXTRA_DATABASEID, -1);
		assertEquals("Second", subjectOf(dbId));
	}
}
