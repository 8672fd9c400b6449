/*
 * Builds and pushes home screen widget views for both widget kinds. updateWidgets finds the placed
 * widgets of each provider class and sends that class an update broadcast; the subclass onUpdate
 * then calls updateWidget with each widget's saved WidgetInfo. updateWidget fills either the
 * message-list layout or the unread layout. The message-list layout has a list served by
 * WidgetService and buttons for the account list, the composer and a forced mailbox check. The
 * unread layout shows unread and recent counts from the message database. Each widget's intents
 * carry its id in their data URI and request code.
 */
package at.brirono.android.r2mail2.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.WidgetInfo;
import at.brirono.android.r2mail2.activity.AccountList;
import at.brirono.android.r2mail2.activity.MessageComposer;
import at.brirono.android.r2mail2.activity.MessageView;
import at.brirono.android.r2mail2.activity.WidgetConfiguration;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.service.WidgetService;

public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Scheme of the per-widget data URIs, such as <scheme>://widget/id/7. PendingIntent lookup
	 * compares intent data but not extras, so a distinct URI keeps one widget's intent from
	 * replacing another's.
	 */
	private static final String URI_SCHEME = "FIX_REUSE_OF_PENDING_INTENT";

	public static final int WIDGET_TYPE_UNREAD = 0;
	public static final int WIDGET_TYPE_MESSAGELIST = 1;

	/**
	 * Static, so shared by all instances; the subclasses write it on each callback, while
	 * updateWidget decides by widgetInfo.getType().
	 */
	protected static int widgetType;

	public static void updateWidgets(Context context) {
		Context applicationContext = context.getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(applicationContext);
		
		int[] unreadWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(applicationContext,
				WidgetUnreadProvider.class));
		// A widget kind with no placed widgets gets no broadcast.
		if(unreadWidgetIds.length > 0) {
			Intent unreadIntent = new Intent(context, WidgetUnreadProvider.class);
			unreadIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			unreadIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, unreadWidgetIds);
			// The broadcast reaches that provider's onUpdate with all of its ids at once.
			context.sendBroadcast(unreadIntent);
		}
		
		int[] messagelistWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(applicationContext,
				WidgetMessageListProvider.class));
		if(messagelistWidgetIds.length > 0) {
			Intent messagelistIntent = new Intent(context, WidgetMessageListProvider.class);
			messagelistIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			messagelistIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, messagelistWidgetIds);
			context.sendBroadcast(messagelistIntent);
		}
		
		
	}

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, WidgetInfo widgetInfo) {
		MessageDatabase msgDb = R2Mail2.getMsgDb(context);

		RemoteViews views;
		String label = null;
		// Any type other than WIDGET_TYPE_MESSAGELIST falls through to the unread layout.
		if (widgetInfo.getType() == WIDGET_TYPE_MESSAGELIST) {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_messagelist_layout);
			// Without both an account id and a folder, nothing is wired and the title shows the
			// app name.
			if(widgetInfo.getAccountId() != null && widgetInfo.getFolder() != null) {
				label = widgetInfo.getLabel();

				Intent intent = new Intent(context, WidgetService.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetInfo.getWidgetId());
				intent.putExtra("at.brirono.android.r2mail2.intent.EXTRA_ACCOUNT_ID", widgetInfo.getAccountId());
				intent.putExtra("at.brirono.android.r2mail2.intent.EXTRA_FOLDER", widgetInfo.getFolder());
				intent.putExtra("at.brirono.android.r2mail2.intent.EXTRA_IS_DARK_THEME", widgetInfo.isDarkTheme());
				// toUri writes the extras into the data URI, so service intents for different
				// widgets or folders don't compare equal and don't share one list adapter.
				intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

				views.setRemoteAdapter(widgetInfo.getWidgetId(),R.id.widget_messagelist_list, intent);

				// The account list intent has request code 0 and no data, so every widget shares
				// one PendingIntent for it.
				views.setOnClickPendingIntent(R.id.widget_messagelist_top_icon,
					PendingIntent.getActivity(context, 0, new Intent(context, AccountList.class), 0));

				Intent composeIntent = new Intent(context, MessageComposer.class);
				composeIntent.putExtra("at.brirono.android.r2mail2.intent.accountid", widgetInfo.getAccountId());
				composeIntent.putExtra("WORKAROUND_FOR_REUSE_INTENT"+widgetInfo.getWidgetId(), widgetInfo.getWidgetId());
				composeIntent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME+"://widget/id/"),
						String.valueOf(widgetInfo.getWidgetId())));
				// Both the request code and the data carry the widget id, so each widget keeps its
				// own compose target with its own account id extra.
				views.setOnClickPendingIntent(R.id.widget_messagelist_top_button_compose,
						PendingIntent.getActivity(context, widgetInfo.getWidgetId(), composeIntent, 0));

				Intent refreshIntent = new Intent(context, MailService.class);
				refreshIntent.setAction("at.brirono.android.r2mail2.intent.action.ACTION_CHECK_MAILBOX");
				// For the "smartInbox_ID" account no mailbox id is sent; any other account id is
				// sent as the mailbox to check.
				if(widgetInfo.getAccountId().equals("smartInbox_ID")) {
					refreshIntent.removeExtra("at.brirono.android.r2mail2.intent.key.INTENT_KEY_MAILBOXID");
				} else {
					refreshIntent.putExtra("at.brirono.android.r2mail2.intent.key.INTENT_KEY_MAILBOXID",
							widgetInfo.getAccountId());
				}
				refreshIntent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME+"://widget/id/"),
						String.valueOf(widgetInfo.getWidgetId())));
				refreshIntent.putExtra("at.brirono.android.r2mail2.intent.key.INTENT_KEY_FORCE_CHECK", true);
				views.setOnClickPendingIntent(R.id.widget_messagelist_top_button_refresh,
						PendingIntent.getService(context, widgetInfo.getWidgetId(), refreshIntent, 0));

				Intent msgViewIntent = new Intent(context, MessageView.class);
				// A template for clicks on list rows; each row's fill-in intent is merged into
				// this MessageView intent.
				views.setPendingIntentTemplate(R.id.widget_messagelist_list,
						PendingIntent.getActivity(context, widgetInfo.getWidgetId(), msgViewIntent, 0));
				// The theme chooses the background color, the button icons from the dark or light
				// style, and the title color.
				if (widgetInfo.isDarkTheme()) {
					views.setInt(R.id.widget_messagelist_layout, "setBackgroundResource", R.color.black_bg);
					views.setImageViewResource(R.id.widget_messagelist_top_button_refresh,
							Util.getStyledID(context, R.style.R2Mail2Dark, R.attr.ab_btn_refresh));
					views.setImageViewResource(R.id.widget_messagelist_top_button_compose,
							Util.getStyledID(context, R.style.R2Mail2Dark, R.attr.ab_btn_newmail));
					views.setTextColor(R.id.widget_messagelist_top_title, context.getResources().getColor(R.color.white));
				} else {
					views.setInt(R.id.widget_messagelist_layout, "setBackgroundResource", R.color.white_bg);
					views.setImageViewResource(R.id.widget_messagelist_top_button_refresh,
							Util.getStyledID(context, R.style.R2Mail2, R.attr.ab_btn_refresh));
					views.setImageViewResource(R.id.widget_messagelist_top_button_compose,
							Util.getStyledID(context, R.style.R2Mail2, R.attr.ab_btn_newmail));
					views.setTextColor(R.id.widget_messagelist_top_title, context.getResources().getColor(R.color.black));
				}
			}

			views.setTextViewText(R.id.widget_messagelist_top_title,
				(label == null ? context.getString(R.string.app_name) : label));
		} else {
			// WIDGET_TYPE_UNREAD
			views = new RemoteViews(context.getPackageName(), R.layout.widget_unread_layout);

			int unreadCount = 0, recentCount = 0;
			Intent pendingIntent = null;
			if(widgetInfo.getAccountId() != null && widgetInfo.getFolder() != null) {
				// Counts are read only for a configured widget; otherwise both stay 0 and their
				// views are hidden.
				recentCount = msgDb.getRecentCount(widgetInfo.getAccountId(), widgetInfo.getFolder());
				unreadCount = msgDb.getUnreadCount(widgetInfo.getAccountId(), widgetInfo.getFolder());
				label = widgetInfo.getLabel();
				pendingIntent = new Intent(context, AccountList.class);
				pendingIntent.putExtra("extra_account_id", widgetInfo.getAccountId());
				pendingIntent.putExtra("extra_folder", widgetInfo.getFolder());
			}

			if (label == null) {
				label = context.getString(R.string.app_name);
			}

			if (unreadCount <= 0) {
				views.setViewVisibility(R.id.widget_unread_count, View.GONE);
			} else {
				views.setViewVisibility(R.id.widget_unread_count, View.VISIBLE);
				// Counts above 999 are capped in the text: 1500 shows "999+", while 999 shows
				// "999".
				views.setTextViewText(R.id.widget_unread_count, (unreadCount <= 999 ? String.valueOf(unreadCount) : String.valueOf(999) + "+"));
			}
			if (recentCount <= 0)
				views.setViewVisibility(R.id.widget_recent_count, View.GONE);
			else {
				views.setViewVisibility(R.id.widget_recent_count, View.VISIBLE);
				views.setTextViewText(R.id.widget_recent_count, (recentCount <= 999 ? String.valueOf(recentCount) : String.valueOf(999) + "+"));
			}
			views.setTextViewText(R.id.widget_label, label);

			// Register an onClickListener
			if(pendingIntent == null) {
				// An unconfigured unread widget opens WidgetConfiguration for its own id instead
				// of the account list.
				pendingIntent = new Intent(context, WidgetConfiguration.class);
				pendingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetInfo.getWidgetId());
			}

			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pendingIntent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME+"://widget/id/"),
					String.valueOf(widgetInfo.getWidgetId())));
			views.setOnClickPendingIntent(R.id.unread_widget_layout,
				PendingIntent.getActivity(context, widgetInfo.getWidgetId(), pendingIntent, 0));
		}

		// These views replace the widget's whole layout. For the message list, the list data is
		// then marked stale so the adapter reloads its rows.
		appWidgetManager.updateAppWidget(widgetInfo.getWidgetId(), views);
		if(widgetInfo.getType() == WIDGET_TYPE_MESSAGELIST)
			appWidgetManager.notifyAppWidgetViewDataChanged(widgetInfo.getWidgetId(), R.id.widget_messagelist_list);
	}

}
