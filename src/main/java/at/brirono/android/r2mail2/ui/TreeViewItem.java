/*
 * Shows one tree node as a row holding an indent space, a checkbox, an expand toggle, a main text
 * and an optional sub text. setContent first looks up the child views by id and then copies a
 * TreeViewItemHolder's text, indent, expanded, selectable and checked state onto them. The bind
 * removes both listeners, so any listener must be set again after each setContent call. Every
 * setter quietly does nothing when its view was not found. The row's list position is a plain int
 * that callers store and read back.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.brirono.android.r2mail2.R;

public class TreeViewItem extends LinearLayout {

	/**
	 * Stays -1 until setPosition is called; only getPosition reads it.
	 */
	private int mPosition = -1;

	private Space mSpace;
	private CheckBox mCheckBox;
	private ToggleButton mExpandButton;
	private TextView mTextView;
	private TextView mSubTextView;

	public TreeViewItem(Context context) {
		super(context);
	}

	public TreeViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TreeViewItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Looks the views up among this layout's descendants, so it works only once the children
	 * exist. A missing id leaves its field null, which turns the matching setters into no-ops.
	 */
	private void init() {
		mSpace = (Space) findViewById(R.id.ui_treeview_item_pre_space);
		mCheckBox = (CheckBox) findViewById(R.id.ui_treeview_item_checkbox);
		mExpandButton = (ToggleButton) findViewById(R.id.ui_treeview_item_expand_btn);
		mTextView = (TextView) findViewById(R.id.ui_treeview_item_text);
        mSubTextView = (TextView) findViewById(R.id.ui_treeview_item_subtext);
	}

	public void setContent(TreeViewItemHolder holder) {
		init();

		if (holder != null) {
			setText(holder.getText());
			setSubText(holder.getSubText());
			// The old checkbox listener must be gone before setCanSelect, because
			// setCanSelect(false) calls setChecked(false), which would otherwise report to that
			// listener.
			setSelectChangeListener(null);
			setCanSelect(holder.isCanSelect());
			setIndent(holder.getLevel(), holder.getLevelIndent());
			// Removes the previous item's click handler, so a reused row keeps no handler from the
			// node it showed before.
			setExpandListener(null);
			setExpanded(holder.isExpanded());
			setSelectChangeListener(null);
			setSelected(holder.isSelected());
			// Leaf nodes hide the toggle with INVISIBLE rather than GONE, so it still takes up its
			// layout space.
			setExpandVisible(holder.hasChildItems());
		}
	}

	public void setExpandListener(View.OnClickListener listener) {
		if (mExpandButton != null) {
			mExpandButton.setOnClickListener(listener);
		}
	}

	public void setSelectChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		if (mCheckBox != null) {
			mCheckBox.setOnCheckedChangeListener(listener);
		}
	}

	public void setExpanded(boolean expand) {
		if (mExpandButton != null) {
			mExpandButton.setChecked(expand);
		}
	}

	public void setExpandVisible(boolean visible) {
		if (mExpandButton != null) {
			if (visible) {
				mExpandButton.setVisibility(View.VISIBLE);
			} else {
				mExpandButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	public String getText() {
		if (mTextView != null) {
			// Returns null only when the text view was not found.
			return mTextView.getText().toString();
		}
		return null;
	}

	public void setText(String str) {
		if (mTextView != null) {
			mTextView.setText(str);
		}
	}

    public String getSubText() {
        if (mSubTextView != null) {
            return mSubTextView.getText().toString();
        }
        return null;
    }

    public void setSubText(String str) {
        if (mSubTextView != null) {
            mSubTextView.setText(str);
            // A null sub text removes the line with GONE so it takes no space, while an empty
            // string still shows an empty line.
            if (str == null) {
                mSubTextView.setVisibility(GONE);
            } else {
                mSubTextView.setVisibility(VISIBLE);
            }
        }
    }

	public void setCanSelect(boolean canSelect) {
		if (mCheckBox != null) {
			if (canSelect) {
				mCheckBox.setVisibility(View.VISIBLE);
			} else {
				// An unselectable row also loses any checked state it showed before.
				mCheckBox.setVisibility(View.GONE);
				mCheckBox.setChecked(false);
			}
		}
	}

	/**
	 * Drives the checkbox and does not call View's own setSelected, so the row's selected state as
	 * a View never changes.
	 */
	@Override
	public void setSelected(boolean selected) {
		if (mCheckBox != null) {
			mCheckBox.setChecked(selected);
		}
	}

	public void setIndent(int level, int levelIndent) {
		if (mSpace != null) {
			// The width is in pixels: level 2 with the default indent of 50 gives a 100 pixel gap.
			mSpace.setMinimumWidth(level * levelIndent);
		}
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int pos) {
		this.mPosition = pos;
	}
}
