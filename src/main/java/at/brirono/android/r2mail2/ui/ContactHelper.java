package at.brirono.android.r2mail2.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import at.brirono.android.r2mail2.FileLogger;

/**
 * Looks e-mail addresses up in the address book. Without the contacts permission, or without a
 * contacts provider, nothing is found.
 */
public class ContactHelper {

	private FileLogger log = FileLogger.getInstance();

	private final ContentResolver mContentResolver;

	public ContactHelper(Context context) {
		// The application context keeps the helper from holding on to an activity.
		mContentResolver = context.getApplicationContext().getContentResolver();
	}

	/**
	 * Fills in display name, nickname and photo of the address book contact that has the
	 * contact's e-mail address. Runs a provider query, so it is called off the UI thread.
	 *
	 * @return whether a contact with that address was found
	 */
	boolean lookup(Contact contact) {
		String email = contact.getEmailAddress();
		if (email == null || email.length() == 0) {
			return false;
		}
		Cursor c = null;
		try {
			// This matches e-mail rows of any contact, ignoring case. If several rows match, only
			// the first is used.
			c = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.Data.CONTACT_ID,
							ContactsContract.Data.DISPLAY_NAME,
							ContactsContract.Data.PHOTO_URI },
					ContactsContract.Data.MIMETYPE + " = ? AND "
							+ ContactsContract.CommonDataKinds.Email.ADDRESS + " = ? COLLATE NOCASE",
					new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email },
					null);
			if (c == null || !c.moveToFirst()) {
				return false;
			}
			long contactId = c.getLong(0);
			String photo = c.getString(2);
			// The nickname query runs while this cursor is still open; the finally block closes
			// it.
			contact.setContactData(c.getString(1), getNickName(contactId),
					photo != null ? Uri.parse(photo) : null);
			return true;
		} catch (SecurityException e) {
			// no permission to read the contacts
			log.d("contact lookup not allowed: " + e.getMessage());
			return false;
		} catch (RuntimeException e) {
			log.e("error looking up contact: " + e.getMessage(), e.getStackTrace());
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private String getNickName(long contactId) {
		String nickName = null;
		Cursor c = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Nickname.NAME },
				ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[] { String.valueOf(contactId),
						ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE },
				null);
		if (c != null) {
			try {
				// the first nickname that is set
				while (nickName == null && c.moveToNext()) {
					String name = c.getString(0);
					if (name != null && name.trim().length() > 0) {
						nickName = name;
					}
				}
			} finally {
				c.close();
			}
		}
		return nickName;
	}
}
