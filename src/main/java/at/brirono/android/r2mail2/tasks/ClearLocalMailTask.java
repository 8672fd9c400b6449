/*
 * Wipes the locally stored message database in a background task, logging before and after, then
 * closes the database; the result is always null.
 */
package at.brirono.android.r2mail2.tasks;

import android.content.Context;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.provider.MessageDatabase;

/**
 * Clears locally kept Messages
 *
 */
public class ClearLocalMailTask extends BasicAsyncTask {

	public ClearLocalMailTask(Context context) {
		super(context, R.string.preferences_cleanup_progress);
	}
	
	@Override
	protected BasicAsyncTaskResult doInBackground(Void... arg0) {
		LOG.i("Clearing local mail database ...");
		MessageDatabase msgDb = R2Mail2.getMsgDb(getContext());
		msgDb.wipe(false);
		R2Mail2.closeMsgDb(getContext());
		LOG.i("... database cleared!");
		return null;
	}

}
