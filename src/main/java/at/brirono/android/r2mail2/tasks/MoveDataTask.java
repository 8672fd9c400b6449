package at.brirono.android.r2mail2.tasks;

import android.content.Context;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.provider.MessageDatabase;

import java.io.IOException;

/**
 * Moves the app's data files (the mail stores) from one data directory to the other, e.g. from
 * the internal storage ("") to Constants.SD_DATA_DIR when the file location setting is switched
 * on. A failure is shown in a dialog by BasicAsyncTask.
 */
public class MoveDataTask extends BasicAsyncTask {

	private final String from;
	private final String to;

	public MoveDataTask(Context context, String from, String to) {
		super(context, R.string.preferences_moving_files_progress);
		this.from = from;
		this.to = to;
	}

	@Override
	protected BasicAsyncTaskResult doInBackground(Void... params) {
		Context context = getContext();
		// getContext() may give null. The task then fails without an error message.
		if (context == null) {
			return new BasicAsyncTaskResult(false);
		}
		// external storage is needed on either side of the move
		if (!Util.isSDCardPresent()) {
			return new BasicAsyncTaskResult(getString(R.string.preferences_error_moving_files, from, to,
					getString(R.string.sd_card_no_accessible)));
		}

		// The database is closed in finally, after a successful move and after a failed one alike.
		MessageDatabase msgDb = R2Mail2.getMsgDb(context);
		try {
			msgDb.moveDataFiles(from, to);
		} catch (IOException e) {
			// The message names both directories and the cause, so the dialog shows where the move
			// failed.
			LOG.e("Error moving datafiles from " + from + " to " + to + ": " + e.getMessage(), e.getStackTrace());
			return new BasicAsyncTaskResult(getString(R.string.preferences_error_moving_files, from, to, e.getMessage()));
		} finally {
			R2Mail2.closeMsgDb(context);
		}
		return new BasicAsyncTaskResult(true);
	}
}
