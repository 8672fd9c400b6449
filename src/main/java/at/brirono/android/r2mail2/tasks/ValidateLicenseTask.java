package at.brirono.android.r2mail2.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.service.LicenseCheckReceiver;

/**
 * Asks the licence app (a separate package) whether a licence is there. The licence app answers
 * with a broadcast to {@link LicenseCheckReceiver}, which ends demo mode for a valid licence. Without
 * the licence app, or without a valid answer in time, the app stays in demo mode and the demo
 * dialog is shown.
 */
public class ValidateLicenseTask extends AsyncTask<Context, Void, Integer> {

	/** package of the licence app */
	public static final String LICENSE_PACKAGE = "at.brirono.android.r2mail2license";

	private static final int RESULT_VALID = 0;
	private static final int RESULT_INVALID = 1;
	private static final int RESULT_ERROR = 2;

	/** how long to wait for the answer of the licence app */
	private static final long TIMEOUT_MS = 10000;
	private static final long POLL_MS = 250;

	private FileLogger log = FileLogger.getInstance();

	private final CallbackHandler handler;

	public ValidateLicenseTask(CallbackHandler handler) {
		this.handler = handler;
	}

	@Override
	protected Integer doInBackground(Context... params) {
		// A build that is no longer in demo mode sends no question and counts as licensed.
		if (!R2Mail2.DEMO) {
			return RESULT_VALID;
		}
		if (params == null || params.length == 0 || params[0] == null) {
			return RESULT_ERROR;
		}
		Context context = params[0].getApplicationContext();

		try {
			// This only checks that the licence package is installed; flags 0 ask for no further
			// package details.
			context.getPackageManager().getPackageInfo(LICENSE_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			log.i("licence app not installed - demo mode");
			R2Mail2.LIC_CHECK_RESULT = RESULT_INVALID;
			return RESULT_INVALID;
		}

		// the answer sets LIC_CHECK_RESULT (invalid or error) or ends DEMO (valid)
		R2Mail2.LIC_CHECK_RESULT = 0;
		Intent check = new Intent(LicenseCheckReceiver.ACTION);
		// The broadcast goes to the licence package only, so no other app receives the check.
		check.setPackage(LICENSE_PACKAGE);
		context.sendBroadcast(check);

		long end = System.currentTimeMillis() + TIMEOUT_MS;
		// This polls every POLL_MS until TIMEOUT_MS, so there are at most 10000 / 250 = 40 rounds.
		// Cancelling the task or interrupting the thread ends the wait early.
		while (System.currentTimeMillis() < end && !isCancelled()) {
			if (!R2Mail2.DEMO) {
				return RESULT_VALID;
			}
			if (R2Mail2.LIC_CHECK_RESULT != 0) {
				// Any nonzero value other than RESULT_INVALID counts as an error.
				return R2Mail2.LIC_CHECK_RESULT == RESULT_INVALID ? RESULT_INVALID : RESULT_ERROR;
			}
			try {
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				break;
			}
		}
		// The answer can arrive after the last poll, so demo mode is checked once more before
		// giving up.
		if (!R2Mail2.DEMO) {
			return RESULT_VALID;
		}
		log.i("no answer from the licence app - demo mode");
		// A missing answer is stored the same way as an error answer.
		R2Mail2.LIC_CHECK_RESULT = RESULT_ERROR;
		return RESULT_ERROR;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Every result but a valid licence leaves the app in demo mode. The licence error and
		// timeout dialogs are not used: confirming them ends demo mode.
		if (result != RESULT_VALID && R2Mail2.DEMO && handler != null) {
			handler.showDialog(CallbackHandler.DIALOG_LIC_DEMO);
		}
	}
}
