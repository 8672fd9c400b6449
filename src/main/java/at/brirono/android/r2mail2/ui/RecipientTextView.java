/*
 * Shows a read-only list of recipients as chips in a vertical layout. setText parses an address
 * list into one chip per address, and getText joins the chip texts back into one string. A tap
 * hands the chip to an OnRcptClickListener, and a long press copies its text to the clipboard and
 * shows it in a toast.
 */
package at.brirono.android.r2mail2.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.brirono.android.r2mail2.R;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class RecipientTextView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
	
	public interface OnRcptClickListener {
		public void onRcptClick(TextView view);
	}
	
	private LayoutInflater inflater;
	private int buttonDrawable = -1;
	private OnRcptClickListener onRcptClickListener;
	/**
	 * Kept for the clipboard service and the toast shown on long press.
	 */
	private Context context;

	public RecipientTextView(Context context) {
		super(context);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setOrientation(VERTICAL);
	}
	
	public RecipientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setOrientation(VERTICAL);
	}
	
	public void addItem(String capt) {
		addView(createTextView(capt));
	}
	
	public void removeItem(View view) {
		removeView(view);
	}
	
	public void removeAllItem() {
		removeAllViews();
	}
	
	public void setButtonDrawable(int resId) {
		buttonDrawable = resId;
	}
	
	/**
	 * A null text leaves the current chips untouched. Each parsed address is shown without MIME
	 * encoding of its personal name, and if the list cannot be parsed, the whole text becomes a
	 * single chip.
	 */
	public void setText(String text) {
		if(text != null) {
			removeAllItem();
			try {
				InternetAddress[] addresses = InternetAddress.parse(text);
				for(InternetAddress address : addresses) {
					addItem(address.toUnicodeString());
				}
			} catch (AddressException e) {
				addItem(text);
			}
		}
	}
	
	public String getText() {
		StringBuilder sb = new StringBuilder();
		// Every chip text is followed by ", ", so chips "a" and "b" give "a, b, ".
		for(int i = 0; i < getChildCount(); i++) {
			sb.append(((TextView) getChildAt(i)).getText());
			sb.append(", ");
		}
		return sb.toString();
	}
	
	private TextView createTextView(String capt) {
		// Builds chips the same way as RecipientAutoCompleteView, without the vertical centering;
		// a button drawable of -1 means no trailing icon.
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
		return tv;
	}
	
	@Override
	public void onClick(View view) {
		// Taps do nothing unless a listener is set.
		if(view instanceof TextView) {
			if(onRcptClickListener != null) {
				onRcptClickListener.onRcptClick((TextView) view);
			}
		}
	}
	
	public void setOnRcptClickListener(OnRcptClickListener onRcptClickListener) {
		this.onRcptClickListener = onRcptClickListener;
	}

	@Override
	public boolean onLongClick(View view) {
		if(view instanceof TextView && context != null) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// The chip text serves as both the clip label and its content; returning true keeps
			// the tap handler from also running.
			ClipData clip = ClipData.newPlainText(((TextView) view).getText(), ((TextView) view).getText());
			clipboard.setPrimaryClip(clip);
			Toast.makeText(context, ((TextView) view).getText(), Toast.LENGTH_SHORT).show();
		}
		return true;
	}
}
