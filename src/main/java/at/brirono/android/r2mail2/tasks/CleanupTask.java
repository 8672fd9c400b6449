/*
 * Runs a cleanup in the background: it deletes temporary files first and then asks CleanupService
 * to start the cleanup, passing the reorganize flag through unchanged.
 */
package at.brirono.android.r2mail2.tasks;

import android.content.Context;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.service.CleanupService;

public class CleanupTask extends BasicAsyncTask {
	private final boolean mReorganizeAll;

	public CleanupTask(final Context context, final boolean reorganizeAll) {
		super(context, R.string.preferences_cleanup_progress);
		mReorganizeAll = reorganizeAll;
	}

	@Override
	protected BasicAsyncTaskResult doInBackground(final Void... params) {
		Util.deleteTemp(getContext());
		CleanupService.startCleanUp(getContext(), mReorganizeAll);
		return null;
	}

}
