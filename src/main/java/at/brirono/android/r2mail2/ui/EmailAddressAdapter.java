/*
 * Supplies recipient suggestions by querying the system contacts and the app's own MessageDatabase
 * contact cursor, merging them into one cursor unless encryption or recent mode is on. Each row is
 * drawn either as a drop-down item or as a list item with a checkbox, chosen by viewType. Checkbox
 * changes update the shared rcpts list, and each binding restores the checkbox state from that
 * list. setEncryption and setRecent rebuild the whole cursor at once, while typed filtering goes
 * through runQueryOnBackgroundThread.
 */
package at.brirono.android.r2mail2.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.provider.MessageDatabase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.mail.internet.InternetAddress;

public class EmailAddressAdapter extends CursorAdapter {
	public final static int VIEW_TYPE_DROP_DOWN = 0;
	public final static int VIEW_TYPE_LISTVIEW = 1;

	private int viewType;

	/**
	 * Positions follow PROJECTION order; bindView and convertToString read every row, including
	 * rows from the message database, at these same positions.
	 */
	public static final int ID_INDEX = 0;
	public static final int NAME_INDEX = 1;
	public static final int DATA_INDEX = 2;

	/**
	 * Orders rows by display name, then by address; this and SELECTION apply only to the system
	 * contacts query.
	 */
	private final String SORT_ORDER = Contacts.DISPLAY_NAME + " ASC, " + Email.DATA + " ASC";
	private final String SELECTION = Email.DATA + " IS NOT NULL";

	protected final String PROJECTION[] = { ContactsContract.CommonDataKinds.Email._ID,
			ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Email.DATA };

	protected final ContentResolver mContentResolver;

	// holds {@link MessageDatabase} instance to get database connection
	private MessageDatabase msgDb;
	// layout inflater
	private LayoutInflater inflater;

	/**
	 * Both flags go to msgDb.getContactCursor, and when either is true the system contacts are
	 * left out of the result.
	 */
	private boolean encryption = false;
	private boolean recent = false;

	/**
	 * If both are set, the name wins when it is non-null; otherwise the plain address is returned.
	 */
	private boolean returnOnlyAddress = false;
	private boolean returnOnlyName = false;

	// for list view
	// recepients (selected from the list)
	private ArrayList<String> rcpts = new ArrayList<String>();

	/**
	 * Passing false turns off auto-requery; with a null cursor the full, unfiltered cursor is
	 * built straight away.
	 */
	public EmailAddressAdapter(Context context, Cursor c, MessageDatabase msgDb) {
		super(context, c, false);
		// keep database instance for queries
		this.msgDb = msgDb;
		// get layout inflater and content resolver
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContentResolver = context.getContentResolver();

		// initialize cursor
		if (c == null)
			changeCursor(getFullCursor());
	}

	/**
	 * the extracted email address. example: address: test@example.com
	 */
	@Override
	public final String convertToString(Cursor cursor) {
		// check if address should return name, combined or just the plain address
		String name = cursor.getString(NAME_INDEX);
		String address = cursor.getString(DATA_INDEX);

		InternetAddress a1 = null;
		try {
			// If the display name cannot be encoded, a1 stays null and the plain address is
			// returned below.
			a1 = new InternetAddress(address, name);
		} catch (UnsupportedEncodingException e) {
		}

		if (a1 == null || returnOnlyAddress || returnOnlyName) {
			if (name != null && returnOnlyName)
				return name;
			else
				return address;
		} else {
			// return in format 'display name <emailaddress>'
			return a1.toUnicodeString();
		}
	}

	@Override
	public void bindView(final View view, Context context, Cursor cursor) {
		if (viewType == VIEW_TYPE_DROP_DOWN) {
			// view to underlying RcptDropDownItem
			final RcptDropDownItem itemView = (RcptDropDownItem) view;
			// The same string is stored on the view, so selection and checkbox state use exactly
			// what convertToString produces.
			itemView.rcptString = convertToString(cursor);
			TextView rcptName = (TextView) view.findViewById(R.id.rcptDropDownName);
			TextView rcptEmail = (TextView) view.findViewById(R.id.rcptDropDownEmail);

			rcptName.setText(cursor.getString(NAME_INDEX));
			rcptEmail.setText(cursor.getString(DATA_INDEX));
		} else {
			// view to underlying RcptListItem
			final RcptListItem itemView = (RcptListItem) view;
			itemView.rcptString = convertToString(cursor);
			// The list layout reuses the drop-down view ids for name and email.
			TextView rcptName = (TextView) view.findViewById(R.id.rcptDropDownName);
			TextView rcptEmail = (TextView) view.findViewById(R.id.rcptDropDownEmail);
			CheckBox rcptCheckBox = (CheckBox) view.findViewById(R.id.rcptDropDownCheckBox);

			rcptName.setText(cursor.getString(NAME_INDEX));
			rcptEmail.setText(cursor.getString(DATA_INDEX));

			// check if checkbox is checked
			if (rcpts.contains(itemView.rcptString))
				rcptCheckBox.setChecked(true);
			else
				rcptCheckBox.setChecked(false);

			// add listener to react when a checkbox is (de)selected
			rcptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The contains check keeps rcpts free of duplicates.
					if (isChecked) {
						if (!rcpts.contains(itemView.rcptString))
							rcpts.add(itemView.rcptString);
					} else
						rcpts.remove(itemView.rcptString);
				}
			});
		}
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A null constraint becomes "", which selects the unfiltered contacts query.
		String queryTerm = (constraint == null) ? "" : constraint.toString();

		Cursor contactsCursor = null;
		// Query all contacts if the query term is an empty string, otherwise filter them
		if (queryTerm != null && queryTerm.equals("")) {
			contactsCursor = queryContacts(Email.CONTENT_URI);
		} else {
			// The term is encoded so it forms a single path segment of the filter URI.
			Uri contentUri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(queryTerm));
			contactsCursor = queryContacts(contentUri);
		}

		Cursor userCursor = msgDb.getContactCursor(queryTerm, encryption, recent);

		// The counts are discarded; the calls only make each query run here on the background
		// thread.
		if (contactsCursor != null)
			contactsCursor.getCount();
		if (userCursor != null)
			userCursor.getCount();

		// In encryption or recent mode, or without contacts, only the app's own contacts are returned.
		if (encryption || recent || contactsCursor == null) {
			// The contacts cursor is not returned in this branch, so it is closed here.
			if (contactsCursor != null)
				contactsCursor.close();
			return userCursor;
		} else
			return new MergeCursor(new Cursor[] { contactsCursor, userCursor });

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// inflate new view layout; depending on viewType
		switch (viewType) {
			// viewType defaults to 0, so an adapter without setViewType uses drop-down items.
			case VIEW_TYPE_DROP_DOWN:
				return inflater.inflate(R.layout.recipient_dropdown_item, parent, false);
			case VIEW_TYPE_LISTVIEW:
				return inflater.inflate(R.layout.recipient_list_item, parent, false);
		}
		// set default
		return inflater.inflate(R.layout.recipient_dropdown_item, parent, false);
	}

	/**
	 * @return {#link Cursor} with all entries from contacts and local message database
	 */
	private Cursor getFullCursor() {
		Cursor contactsCursor = queryContacts(Email.CONTENT_URI);
		Cursor userCursor = msgDb.getContactCursor(null, encryption, recent);

		if (encryption || recent) {
			if (contactsCursor != null)
				contactsCursor.close();
			return userCursor;
		} else if (contactsCursor == null
				|| contactsCursor.getColumnIndex(PROJECTION[ID_INDEX]) == -1)
			return userCursor;
		return new MergeCursor(new Cursor[] { contactsCursor, userCursor });
	}

	/**
	 * The system contacts, or null when the app may not read them (the provider would throw).
	 */
	private Cursor queryContacts(Uri uri) {
		// mContext is the context held by CursorAdapter.
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			return null;
		return mContentResolver.query(uri, PROJECTION, SELECTION, null, SORT_ORDER);
	}

	public void setEncryption(boolean enableEncryption) {
		encryption = enableEncryption;
		// changeCursor also closes the previous cursor.
		changeCursor(getFullCursor());
	}

	public void setViewType(int type) {
		viewType = type;
	}

	/**
	 * The caller's list is kept as it is, so later checkbox changes show up in it.
	 */
	public void setRcpts(ArrayList<String> rcpts) {
		this.rcpts = rcpts;
	}

	public void setRcpts(String addresses) {
		rcpts = new ArrayList<String>();

		for (String address : addresses.split(",")) {
			if (address.trim().length() > 3)
				rcpts.add(address.trim());
		}
	}

	/**
	 * Returns the live list, which checkbox changes keep modifying.
	 */
	public ArrayList<String> getRcpts() {
		return rcpts;
	}

	public void setRecent(boolean recentOnly) {
		recent = recentOnly;
		changeCursor(getFullCursor());
	}

	public void setReturnOnlyAddress(boolean returnOnlyAddress) {
		this.returnOnlyAddress = returnOnlyAddress;
	}
	
	public void setReturnOnlyName(boolean returnOnlyName) {
		this.returnOnlyName = returnOnlyName;
	}

}
