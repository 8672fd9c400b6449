/*
 * Row view for recipient suggestions; RcptAutoCompleteTextView commits its rcptString when the row
 * is picked.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RcptDropDownItem extends LinearLayout {

	public String rcptString;
	
	public RcptDropDownItem(Context context) {
		super(context);
	}
	
	public RcptDropDownItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
