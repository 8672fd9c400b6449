package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Row of the message list. The row is its own view holder: the adapter looks the child views up
 * once after inflating (layouts message_list_item_grp / message_list_item_chld) and fills in the
 * state of the message the row shows each time it is bound.
 */
public class MessageListItem extends LinearLayout {

	// child views, null when the layout does not hold them
	public View accountIndicator;
	/**
	 * These stay null when the group and child layouts lack the view. That is why show and hide
	 * accept null.
	 */
	public View openIndicator;
	public CheckBox chkBox;
	public QuickContactBadge contactBadge;
	public TextView subject;
	public TextView from;
	public TextView to;
	public TextView date;
	public TextView size;
	public ToggleButton star;
	public LinearLayout indicatorLayout;
	public ImageView indReply;
	public ImageView indFwd;
	public ImageView indSigned;
	public ImageView indEncrypt;
	public ImageView indStar;
	public ImageView indImportant;
	public ImageView indAttachment;

	// the message shown in this row
	/** -1 while no message is bound */
	public int databaseID = -1;
	public String accountId;
	public String folder;
	public String localUID;
	public String fromText;
	public String toText;
	public int threadid = -1;
	public int attachmentCount = 0;
	/** position of the row in the cursor */
	public int position = -1;
	/** group position in the expandable list */
	public int groupid = -1;
	/**
	 * These describe the bound message and are overwritten on each bind. The defaults describe a
	 * row with no message.
	 */
	public boolean isRead = false;
	public boolean isDeleted = false;
	public boolean isFlagged = false;
	public boolean isPriorityHigh = false;
	public boolean hasConversation = false;
	/** set by the thread group rows */
	public boolean isGroup = false;
	public boolean isExpanded = false;

	public MessageListItem(Context context) {
		super(context);
	}

	/**
	 * LayoutInflater uses this constructor when it builds the row from XML.
	 */
	public MessageListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows a child view; null is ignored.
	 */
	public void show(View view) {
		// Only an actual change is applied, so binding the same state again changes nothing.
		if (view != null && view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides a child view so it takes no space; null is ignored.
	 */
	public void hide(View view) {
		// GONE, unlike INVISIBLE, also frees the space the view took.
		if (view != null && view.getVisibility() != View.GONE) {
			view.setVisibility(View.GONE);
		}
	}
}
