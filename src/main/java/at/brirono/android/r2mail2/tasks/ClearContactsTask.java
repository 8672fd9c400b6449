/*
 * Rebuilds the contact list from scratch in the background. All contacts are cleared, then
 * re-added from the e-mail addresses in the certificate database and from the addresses of PGP
 * keys usable for encryption. Both databases are opened through R2Mail2 and closed when done, and
 * the result is always null. The progress text comes from the resource id passed in the
 * constructor.
 */
package at.brirono.android.r2mail2.tasks;

import android.content.Context;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.X509Database;

import java.util.List;

/**
 * Clears contact DB in background
 */
public class ClearContactsTask extends BasicAsyncTask {

	public ClearContactsTask(Context context) {
		super(context, R.string.preferences_cleanup_progress);
	}

	@Override
	protected BasicAsyncTaskResult doInBackground(Void... arg0) {
		X509Database certDb = R2Mail2.getCertDb(getContext());
		MessageDatabase msgDb = R2Mail2.getMsgDb(getContext());
		
		// first, delete all contacts
		msgDb.clearContactDB(false);
		// add contacts from certificate database
		
		List<String> addresses = certDb.getEmailAddresses(false, false, true);
		for (String address : addresses) {
			msgDb.addContact(null, address, true);
		}
		// add contacts from pgp public key database
		addresses = certDb.getPGPEmailAdressesForEncryption(false);
		for (String address : addresses) {
			msgDb.addContact(null, address, true);
		}
		
		R2Mail2.closeCertDb(getContext());
		R2Mail2.closeMsgDb(getContext());
		
		return null;
	}

	
}
