/*
 * Sets the widget type to message list before the shared configuration setup reads it.
 */
package at.brirono.android.r2mail2.activity;

import android.os.Bundle;

public class WidgetMessageListConfiguration extends WidgetConfiguration {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        widgetType = WIDGET_TYPE_MESSAGELIST;
        super.onCreate(savedInstanceState);
    }
}
