/*
 * Relative-layout list row holding a recipient string and a checked flag as plain public fields,
 * with no logic of its own.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RcptListItem extends RelativeLayout {

	public String rcptString;
	public boolean isChecked;
	
	public RcptListItem(Context context) {
		super(context);
	}
	
	public RcptListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
