/*
 * A dialog that shows a message's raw source text and offers buttons to close it or copy the text.
 * The caller sets the text through setSourceText before showing the dialog. onSaveInstanceState
 * stores the text, and onCreateView restores it when the fragment is recreated with an empty
 * field.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.brirono.android.r2mail2.R;

public class MessageSourceDialogFragment extends BasicDialogFragment {

	private String sourceText;
	
	/**
	 * @param sourceText the sourceText to set
	 */
	public void setSourceText(String sourceText) {
		this.sourceText = sourceText;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("sourceText", sourceText);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.message_source_fragment, container);
		
		// Restores only when the field is null, so text set directly by the caller takes
		// precedence over saved state.
		if( sourceText == null && savedInstanceState != null ) {
			sourceText = savedInstanceState.getString("sourceText");
		}
		
		TextView textMsgSource = (TextView) view.findViewById(R.id.message_source_text);
		if( sourceText != null ) {
			textMsgSource.setText(sourceText);
		} else textMsgSource.setText("Error getting header");
		
		Button btnDone = (Button) view.findViewById(R.id.message_source_btn_ok);
		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MessageSourceDialogFragment.this.dismiss();
			}
		});
		
		Button btnCopy = (Button) view.findViewById(R.id.message_source_btn_copy);
		btnCopy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The older text-only ClipboardManager is used, which copies sourceText as plain
				// text.
				ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(sourceText);
			}
		});
		
		getDialog().setTitle(inflater.getContext().getString(R.string.message_header));
		
		return view;
	}
	
}
