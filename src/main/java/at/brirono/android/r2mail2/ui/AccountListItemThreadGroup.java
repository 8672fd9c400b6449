package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

/**
 * The group row of the account list: an account, with the toggle that shows or hides its folders.
 */
public class AccountListItemThreadGroup extends AccountListItem {

	public CompoundButton expandBtn;

	public AccountListItemThreadGroup(Context context) {
		super(context);
		isGroup = true;
		expandBtn = new ToggleButton(context);
		((ToggleButton) expandBtn).setTextOn("-");
		((ToggleButton) expandBtn).setTextOff("+");
		expandBtn.setFocusable(false);
		// Index 0 puts the button before the name; making it non-focusable lets the group row keep
		// its clicks.
		addView(expandBtn, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public FolderTreeRootFolder getFolderTreeFolder() {
		// The adapter binds group rows with a root folder only.
		return (FolderTreeRootFolder) folder;
	}

	@Override
	public boolean isClickable() {
		// A group row opens no folder; its button shows or hides the account's folders.
		return false;
	}
}
