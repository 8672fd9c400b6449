package at.brirono.android.r2mail2.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's message dialog: built and shown by its constructor. A message alone gets an OK
 * button; with a second listener (which may be null) a Cancel button too; or the given texts.
 */
public class CustomDialog {

	public CustomDialog(Context context, String message) {
		this(context, message, null);
	}

	public CustomDialog(Context context, String message, DialogInterface.OnClickListener okListener) {
		this(context, message, okListener, context.getString(android.R.string.ok), null, null);
	}

	public CustomDialog(Context context, String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		this(context, message, okListener, context.getString(android.R.string.ok), cancelListener,
				context.getString(android.R.string.cancel));
	}

	public CustomDialog(Context context, String message, DialogInterface.OnClickListener positiveListener,
			String positiveText, DialogInterface.OnClickListener negativeListener, String negativeText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton(positiveText, positiveListener);
		if (negativeText != null)
			builder.setNegativeButton(negativeText, negativeListener);
		builder.show();
	}
}
