/*
 * Linear layout that slides itself by a fraction of the screen size. The display's width and
 * height are measured once at construction, and the percentage setters translate the view by that
 * fraction.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class SlidingLinearLayout extends LinearLayout {

	private float xInit = -1;
	private float yInit = -1;
	
	public SlidingLinearLayout(Context context) {
		super(context);
		init();
	}

	public SlidingLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SlidingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setXPercentage(float percentage) {
		// Values outside -1 to 1 are ignored; on a 1080-pixel-wide display, 0.5 moves the view 540
		// pixels right and -1 moves it a full width left.
		if (percentage >= -1.0 && percentage <= 1.0) {
			setTranslationX(xInit * percentage);
		}
	}
	
	public void setYPercentage(float percentage) {
		if (percentage >= -1.0 && percentage <= 1.0) {
			setTranslationY(yInit * percentage);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void init() {

		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		Point size = new Point();
		display.getSize(size);
		xInit = size.x;
		yInit = size.y;
	}
}
