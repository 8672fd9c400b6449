package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * Popup that drops down from a button like a menu (used for the overflow button of
 * {@link R2Mail2ActionBar}). It closes on a touch outside.
 */
public class R2Mail2PopupWindow extends PopupWindow {

	/**
	 * The menu entries: one line of text per item.
	 */
	public static class PopupAdapter extends ArrayAdapter<String> {

		public PopupAdapter(Context context, ArrayList<String> items) {
			// A null list gives an adapter with no entries.
			super(context, android.R.layout.simple_list_item_1,
					items != null ? items : new ArrayList<String>());
		}
	}

	private final View anchor;

	public R2Mail2PopupWindow(View anchor, PopupWindow.OnDismissListener onDismissListener) {
		super(anchor.getContext());
		this.anchor = anchor;
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable together with outside-touchable makes a touch outside dismiss the popup.
		setFocusable(true);
		setOutsideTouchable(true);
		setOnDismissListener(onDismissListener);
	}

	/**
	 * Shows the popup below its button, right edges aligned. Nothing happens while it is shown.
	 */
	public void showLikePopDownMenu() {
		if (!isShowing() && getContentView() != null) {
			// END aligns the popup's end edge with the anchor's end edge.
			showAsDropDown(anchor, 0, 0, Gravity.END);
		}
	}

	/**
	 * Makes the popup as wide as the widest entry of the list (a list in a popup would otherwise
	 * take the width of its first entries only, or the whole screen) and shows it.
	 */
	public void showLikePopDownMenu(ListView list) {
		if (list != null && list.getAdapter() != null) {
			int width = measureContentWidth(list);
			// A width of 0 (no entries) keeps WRAP_CONTENT.
			if (width > 0) {
				setWidth(width);
			}
		}
		showLikePopDownMenu();
	}

	private int measureContentWidth(ListView list) {
		ListAdapter adapter = list.getAdapter();
		int maxWidth = 0;
		View itemView = null;
		int itemType = 0;
		// UNSPECIFIED lets each entry report its natural width.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			// a view of the same type is reused for measuring
			int type = adapter.getItemViewType(i);
			// A recycled view is passed only to an entry of the same view type; for another type
			// the adapter builds a new one.
			if (type != itemType) {
				itemType = type;
				itemView = null;
			}
			itemView = adapter.getView(i, itemView, list);
			itemView.measure(widthSpec, heightSpec);
			maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
		}
		// not wider than the screen
		int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
		if (maxWidth > screenWidth) {
			maxWidth = screenWidth;
		}
		// The list padding is added after the screen limit.
		return maxWidth + list.getPaddingLeft() + list.getPaddingRight();
	}
}
