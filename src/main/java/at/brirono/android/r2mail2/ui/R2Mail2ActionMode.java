/*
 * Scrollable action-mode bar that inflates icon buttons into its actionmode_buttons LinearLayout,
 * stores each button's int tag for getViewTag and can remove all buttons; unlike R2Mail2ActionBar
 * it has no text or more buttons.
 */
package at.brirono.android.r2mail2.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import at.brirono.android.r2mail2.R;

import java.util.HashMap;

public class R2Mail2ActionMode extends ScrollView {
	/**
	 * Keyed by view identity; a view not found gives -1 from getViewTag.
	 */
	private HashMap<View, Integer> viewMap = new HashMap<View, Integer>();
	
	/**
	 * Zero width with weight 1 splits the row evenly: with four buttons each gets a quarter of the
	 * width.
	 */
	private LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);

	public R2Mail2ActionMode(Context context){
		super(context);
	}
	
	public R2Mail2ActionMode(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public int getViewTag(View view){
		Integer id = viewMap.get(view);
		return id == null ? -1 : id;
	}
	
	public void clearActionButtons(){
		LinearLayout buttonLayout = ((LinearLayout) findViewById(R.id.actionmode_buttons));
		if(buttonLayout != null){
			buttonLayout.removeAllViews();
		}	
	}
	
	@SuppressLint("InflateParams")
	public void addActionButton(int drawable, final OnClickListener onClickListener, int tag,
			final OnLongClickListener onLongClickListener) {
		LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.actionmode_buttons);
		if(buttonLayout != null){
			// Inflated with no parent, so buttonParams set the size when the view is added.
			ImageView button = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.actionbar_icon, null);
			button.setImageResource(drawable);
			button.setPadding(5, 5, 5, 5);
			if(onClickListener != null){
				button.setOnClickListener(onClickListener);
			}
			if(onLongClickListener != null){
				button.setOnLongClickListener(onLongClickListener);
			}
			// The tag is stored before the view is added, so a click on the button always finds
			// its tag.
			viewMap.put(button, tag);
			buttonLayout.addView(button, buttonParams);
		}
	}
}
