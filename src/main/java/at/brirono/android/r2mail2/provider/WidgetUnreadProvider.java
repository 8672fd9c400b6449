/*
 * Handles update and delete broadcasts for unread-count widgets. Updates redraw each configured id
 * through WidgetProvider.updateWidget, and deletes drop the saved configuration.
 */
package at.brirono.android.r2mail2.provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import at.brirono.android.r2mail2.WidgetInfo;
import at.brirono.android.r2mail2.activity.WidgetConfiguration;

public class WidgetUnreadProvider extends WidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		widgetType = WIDGET_TYPE_UNREAD;
		for(int appWidgetId : appWidgetIds) {
			WidgetInfo widgetInfo = WidgetConfiguration.getWidgetInfo(context, appWidgetId);
			// updateWidget picks the layout from widgetInfo.getType(), not from the widgetType set
			// above.
			if(widgetInfo != null) {
				updateWidget(context, appWidgetManager, widgetInfo);
			}
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		widgetType = WIDGET_TYPE_UNREAD;
		for(int appWidgetId : appWidgetIds)
			WidgetConfiguration.deleteWidget(context, appWidgetId);
	}

}
