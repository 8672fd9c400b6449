package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * A row of the account list: a folder with its unread count, or, with isOverflow, the row that
 * shows all folders of an account.
 */
public class AccountListItem extends LinearLayout {

	/** the group (account) position this row toggles, -1 for none */
	public int groupid = -1;
	/**
	 * Set to true only by the group-row subclass.
	 */
	public boolean isGroup = false;
	public boolean isOverflow = false;
	public String overflowAccountId = null;

	protected FolderTreeFolder folder;
	protected final TextView nameView;
	protected final TextView countView;
	protected final ProgressBar progress;
	/**
	 * The toggle is created on first use, so rows that never need one carry none.
	 */
	private ToggleButton folderToggle = null;

	public AccountListItem(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// 8 dp in pixels, e.g. 16 px at density 2.
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		nameView = new TextView(context);
		nameView.setSingleLine(true);
		// Width 0 with weight 1 lets the name take whatever the spinner and the count leave.
		addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setVisibility(GONE);
		addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		countView = new TextView(context);
		countView.setPadding(pad, 0, 0, 0);
		addView(countView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/** shows a folder (null for the overflow row) under the given name, indented by its level */
	public void bind(FolderTreeFolder folder, String name, int indent, boolean inProgress) {
		this.folder = folder;
		nameView.setText(name);
		nameView.setPadding(indent, 0, 0, 0);
		int unread = folder == null ? 0 : folder.getUnreadCount();
		// A zero count shows no number, and only folders with unread mail get a bold name.
		countView.setText(unread > 0 ? String.valueOf(unread) : "");
		nameView.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);
		// Every part is set on each bind, because a reused row may have shown another folder.
		progress.setVisibility(inProgress ? VISIBLE : GONE);
	}

	/** a toggle that expands or collapses this row's folder, or none for a null listener */
	public void setFolderToggle(boolean expanded, OnClickListener listener) {
		if (listener == null) {
			// The toggle is hidden, not removed, so a reused row can show it again.
			if (folderToggle != null)
				folderToggle.setVisibility(GONE);
			return;
		}
		if (folderToggle == null) {
			folderToggle = new ToggleButton(getContext());
			folderToggle.setTextOn("-");
			folderToggle.setTextOff("+");
			// The toggle is not focusable, so the list row itself still gets clicks and focus.
			folderToggle.setFocusable(false);
			// Index 0 puts the toggle before the name.
			addView(folderToggle, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		folderToggle.setVisibility(VISIBLE);
		folderToggle.setChecked(expanded);
		// The listener is replaced on each bind, so a reused row toggles its current folder.
		folderToggle.setOnClickListener(listener);
	}

	public FolderTreeFolder getFolderTreeFolder() {
		return folder;
	}

	/** whether a click opens this row's folder */
	@Override
	public boolean isClickable() {
		// The overflow row has no folder and is never clickable here.
		return folder != null && folder.isClickable();
	}
}
