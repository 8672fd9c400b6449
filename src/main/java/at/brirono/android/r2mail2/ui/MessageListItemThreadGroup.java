/*
 * Message list row that heads a thread. It holds the expand toggle, its label, an unread indicator
 * and thread and read counters, and both constructors set the inherited isGroup flag.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Group view for item in threaded mesage list
 *
 */
public class MessageListItemThreadGroup extends MessageListItem {
	public TextView expandText;
	public ToggleButton expandButton;
	public View threadUnreadIndicator;
	public int threadcount = 0;
	public int readcount = 0;
	
	public MessageListItemThreadGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		isGroup = true;
	}
	
	public MessageListItemThreadGroup(Context context) {
		super(context);
		isGroup = true;
	}

}
