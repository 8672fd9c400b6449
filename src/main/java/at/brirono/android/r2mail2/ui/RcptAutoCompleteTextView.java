/*
 * Auto-complete field that reports a finished recipient to a single listener: either the typed
 * text on Enter or D-pad center, or the string carried by a picked RcptDropDownItem row.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

public class RcptAutoCompleteTextView extends AutoCompleteTextView implements AdapterView.OnItemClickListener {

	private OnCommitCompletionListener onCommitCompletionListener;
	
	public interface OnCommitCompletionListener {
		public void onCommit(String rcpt);
	}
	
	public RcptAutoCompleteTextView(Context context) {
		super(context);
		init();
	}

	public RcptAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		setOnItemClickListener(this);
		setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only a key press with non-empty text commits. The key is consumed only when a
				// listener takes it, so without a listener normal key handling goes on.
				if((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) &&
						getText().toString().length() > 0) {
					if(onCommitCompletionListener != null) {
						onCommitCompletionListener.onCommit(getText().toString());
						return true;
					}
				}
				return false;
			}
		});
	}
	
	public void setOnCommitCompletionListener(OnCommitCompletionListener onCommitCompletionListener) {
		this.onCommitCompletionListener = onCommitCompletionListener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows of other view types are ignored; the committed value is the row's rcptString, not
		// the adapter item.
		if(view instanceof RcptDropDownItem) {
			if(onCommitCompletionListener != null) {
				onCommitCompletionListener.onCommit(((RcptDropDownItem) view).rcptString);
			}
		}
	}

}
