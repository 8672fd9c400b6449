/*
 * Message list row for a child message within a thread; childid starts at -1 until a caller
 * assigns it.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Child element in threaded message list
 *
 */
public class MessageListItemThreadChild extends MessageListItem {
	/**
	 * Child id
	 */
	public int childid = -1;
	
	public MessageListItemThreadChild(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MessageListItemThreadChild(Context context) {
		super(context);
	}
}
