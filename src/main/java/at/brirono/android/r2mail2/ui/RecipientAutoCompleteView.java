/*
 * Edits a recipient list as chips stacked above an auto-complete field. A recipient committed by
 * the field, by addCurrentItem or by setText becomes a chip in rcptLayout. Tapping a chip deletes
 * it, and a long press moves its text back into the field for editing. getText and setText convert
 * between the chips and one comma-separated string.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.brirono.android.r2mail2.R;

public class RecipientAutoCompleteView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, RcptAutoCompleteTextView.OnCommitCompletionListener {

	/**
	 * Matches a comma only when an even number of double quotes follows it, so commas inside
	 * quoted names do not split; "\"Doe, J\" <a>, b" yields two items.
	 */
	public static final String SPLIT_REGEX_QUOTE = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
	
	private RcptAutoCompleteTextView autoCompleteTV;
	private LinearLayout rcptLayout;
	private LayoutInflater inflater;
	private int buttonDrawable = -1;
	/**
	 * Full-width, wrap-height params shared by the chip column and the field.
	 */
	LayoutParams llp = new LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	private String splitChar = ",";
	private String hint = null;
	
	public RecipientAutoCompleteView(Context context) {
		super(context);
		init(context);
	}
	
	public RecipientAutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The hint is read before init because init applies it to the field; a resource reference
		// wins, otherwise the literal attribute text is used.
		int hintResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "hint", -1);
		if(hintResId != -1) {
			hint = context.getString(hintResId);
		} else {
			hint = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "hint");
		}
		init(context);
	}
	
	private void init(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setOrientation(VERTICAL);
		rcptLayout = new LinearLayout(context);
		rcptLayout.setOrientation(VERTICAL);
		rcptLayout.setLayoutParams(llp);
		addView(rcptLayout);
		autoCompleteTV = new RcptAutoCompleteTextView(context);
		autoCompleteTV.setLayoutParams(llp);
		autoCompleteTV.setOnCommitCompletionListener(this);
		autoCompleteTV.setSingleLine(true);
		autoCompleteTV.setThreshold(2);
		autoCompleteTV.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		if(hint != null) {
			autoCompleteTV.setHint(hint);
		}
		addView(autoCompleteTV);
		// Chips get the delete icon at their right edge unless setButtonDrawable later sets -1.
		buttonDrawable = R.drawable.ic_menu_delete_color;
	}
	
	public AutoCompleteTextView getAutoCompleteTextView() {
		return autoCompleteTV;
	}
	
	public void setHint(String hint) {
		autoCompleteTV.setHint(hint);
	}
	
	public void setButtonDrawable(int resId) {
		buttonDrawable  = resId;
	}
	
	/**
	 * Turns pending field text into a chip and clears the field; when the field is empty it
	 * returns false and changes nothing.
	 */
	public boolean addCurrentItem()  {
		String txt = autoCompleteTV.getText().toString();
		if(txt.length() > 0) {
			addItem(txt);
			autoCompleteTV.setText("");
			return true;
		}
		return false;
	}
	
	/**
	 * Counts chips only; text still in the field is not included.
	 */
	public boolean isEmpty() {
		return rcptLayout.getChildCount() == 0;
	}
	public void addItem(String txt) {
		if (txt != null && txt.length() > 0) {
			rcptLayout.addView(createTextView(txt));
		}
	}
	
	private void removeItem(View view) {
		rcptLayout.removeView(view);
	}
	
	private void removeAllItem() {
		rcptLayout.removeAllViews();
	}
	
	public void setSplitChar(String splitChar) {
		this.splitChar = splitChar;
	}
	
	public String getSplitChar() {
		return splitChar;
	}
	
	/**
	 * Each chip and any pending field text is followed by splitChar and a space, so chips "a" and
	 * "b" with "c" typed give "a, b, c, " with the default separator.
	 */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < rcptLayout.getChildCount(); i++) {
			sb.append(((TextView) rcptLayout.getChildAt(i)).getText());
			sb.append(splitChar);
			sb.append(" ");
		}
		String txt = autoCompleteTV.getText().toString();
		if(txt.length() > 0) {
			sb.append(txt);
			sb.append(splitChar);
			sb.append(" ");
		}
		
		return sb.toString();
	}
	
	public void setText(String s) {
		removeAllItem();
		// Existing chips are dropped first; pieces are trimmed and empty ones skipped, so "a, , b"
		// gives chips "a" and "b".
		String[] splitterArr = s.split(SPLIT_REGEX_QUOTE);
		for(String splitter : splitterArr) {
			splitter = splitter.trim();
			if (splitter.length() > 0) {
				addItem(splitter);
			}
		}
	}
	
	private TextView createTextView(String capt) {
		// The chip_item layout must have a TextView as its root for this cast.
		TextView tv = (TextView) inflater.inflate(R.layout.chip_item, null);
		tv.setSingleLine(true);
		tv.setText(capt);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setSingleLine(true);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 3, 0, 3);
		tv.setLayoutParams(lp);
		if(buttonDrawable != -1) {
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, buttonDrawable, 0);
		}
		tv.setOnClickListener(this);
		tv.setOnLongClickListener(this);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		return tv;
	}
	
	@Override
	public void onClick(View view) {
		// The whole chip is the delete target, not just its icon.
		if(view instanceof TextView) {
			removeItem(view);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if(view instanceof TextView) {
			autoCompleteTV.setText(((TextView) view).getText());
			removeItem(view);
		}
		// Returning true consumes the long press, so the chip's click handler does not also run.
		return true;
	}

	@Override
	public void onCommit(String rcpt) {
		addItem(rcpt);
		autoCompleteTV.setText("");
	}

	public void setImeOptions(int actionGo) {
		autoCompleteTV.setImeOptions(actionGo);
	}
}
