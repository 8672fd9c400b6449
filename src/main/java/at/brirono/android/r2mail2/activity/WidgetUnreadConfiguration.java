/*
 * Sets the widget type to unread count before the shared configuration setup reads it.
 */
package at.brirono.android.r2mail2.activity;

import android.os.Bundle;

public class WidgetUnreadConfiguration extends WidgetConfiguration {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        widgetType = WIDGET_TYPE_UNREAD;
        super.onCreate(savedInstanceState);
    }
}
