package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.ui.EmailAddressAdapter;
import at.brirono.android.r2mail2.ui.RcptListItem;

import java.util.ArrayList;

/**
 * Recipient picker: the system contacts and the app's own contacts as a checkable list with a
 * search field. It is started for a result by rcptTo (request 12), rcptCc (13) or rcptBcc (14);
 * OK returns every checked recipient, including the ones handed in, as a string list under
 * EXTRA_RCPTS.
 */
public class RecipientDialog extends BasicDialogListActivity implements View.OnClickListener {

	public static final int REQUEST_TO = 12;
	public static final int REQUEST_CC = 13;
	public static final int REQUEST_BCC = 14;

	/** the recipients handed in (checked at start) and, in the result, the chosen ones */
	public static final String EXTRA_RCPTS = "at.brirono.android.r2mail2.intent.rcpts";
	private static final String EXTRA_ONLY_EMAIL = "at.brirono.android.r2mail2.intent.rcpt_only_email";
	private static final String EXTRA_ENCRYPTION = "at.brirono.android.r2mail2.intent.rcpt_encryption";

	private static final String BUNDLE_RCPTS = "r2mail.recipientdialog.rcpts";
	private static final String BUNDLE_FILTER = "r2mail.recipientdialog.filter";

	protected FileLogger log = FileLogger.getInstance();

	private EmailAddressAdapter adapter;
	private EditText filterText;

	/**
	 * @param rcpts recipients already entered; they are shown checked
	 * @param onlyEmail return the bare address instead of "name &lt;address&gt;"
	 * @param encryption offer only the app's contacts that a message can be encrypted to
	 */
	public static void rcptTo(FragmentActivity activity, ArrayList<String> rcpts, boolean onlyEmail, boolean encryption) {
		open(activity, rcpts, onlyEmail, encryption, REQUEST_TO);
	}

	public static void rcptCc(FragmentActivity activity, ArrayList<String> rcpts, boolean onlyEmail, boolean encryption) {
		open(activity, rcpts, onlyEmail, encryption, REQUEST_CC);
	}

	public static void rcptBcc(FragmentActivity activity, ArrayList<String> rcpts, boolean onlyEmail, boolean encryption) {
		open(activity, rcpts, onlyEmail, encryption, REQUEST_BCC);
	}

	private static void open(Activity activity, ArrayList<String> rcpts, boolean onlyEmail, boolean encryption, int requestCode) {
		Intent intent = new Intent(activity, RecipientDialog.class);
		if (rcpts != null)
			intent.putStringArrayListExtra(EXTRA_RCPTS, rcpts);
		intent.putExtra(EXTRA_ONLY_EMAIL, onlyEmail);
		intent.putExtra(EXTRA_ENCRYPTION, encryption);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recipient_dialog);
		setTitle(R.string.recipient_dialog_title);

		Intent intent = getIntent();
		ArrayList<String> rcpts = null;
		if (savedInstanceState != null)
			rcpts = savedInstanceState.getStringArrayList(BUNDLE_RCPTS);
		else
			rcpts = intent.getStringArrayListExtra(EXTRA_RCPTS);
		if (rcpts == null)
			rcpts = new ArrayList<String>();

		adapter = new EmailAddressAdapter(this, null, msgDb);
		adapter.setViewType(EmailAddressAdapter.VIEW_TYPE_LISTVIEW);
		adapter.setReturnOnlyAddress(intent.getBooleanExtra(EXTRA_ONLY_EMAIL, false));
		if (intent.getBooleanExtra(EXTRA_ENCRYPTION, false))
			adapter.setEncryption(true);
		adapter.setRcpts(rcpts);
		setListAdapter(adapter);

		filterText = (EditText) findViewById(R.id.recipient_dialog_filter);
		filterText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				adapter.getFilter().filter(s.toString().trim());
			}
		});
		if (savedInstanceState != null && savedInstanceState.getString(BUNDLE_FILTER) != null)
			filterText.setText(savedInstanceState.getString(BUNDLE_FILTER));

		((Button) findViewById(R.id.recipient_dialog_ok)).setOnClickListener(this);
		((Button) findViewById(R.id.recipient_dialog_cancel)).setOnClickListener(this);
	}

	/**
	 * The row's check box takes no clicks itself; a tap on the row toggles it, and the adapter's
	 * listener adds or removes the recipient.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.rcptDropDownCheckBox);
		if (checkBox != null) {
			checkBox.toggle();
			if (v instanceof RcptListItem)
				((RcptListItem) v).isChecked = checkBox.isChecked();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recipient_dialog_ok:
			Intent result = new Intent();
			result.putStringArrayListExtra(EXTRA_RCPTS, adapter.getRcpts());
			setResult(RESULT_OK, result);
			finish();
			break;
		case R.id.recipient_dialog_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList(BUNDLE_RCPTS, adapter.getRcpts());
		outState.putString(BUNDLE_FILTER, filterText.getText().toString());
	}

	@Override
	protected void onDestroy() {
		// closes the cursor before the database goes
		if (adapter != null)
			adapter.changeCursor(null);
		super.onDestroy();
	}
}
