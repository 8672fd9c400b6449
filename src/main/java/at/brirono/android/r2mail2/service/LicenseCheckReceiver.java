/*
 * Receives license-check result broadcasts and records the outcome in static fields of R2Mail2,
 * which the rest of the app reads. A valid result clears DEMO, while an invalid or failed check
 * sets DEMO and stores a result code: 1 for invalid, 2 for error. Any other action leaves both
 * fields unchanged.
 */
package at.brirono.android.r2mail2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R2Mail2;

/**
 * Broadcastreceiver that sets the DEMO flag after checking.
 * 
 *
 */
public class LicenseCheckReceiver extends BroadcastReceiver
{
	private static FileLogger log = FileLogger.getInstance();
	
	/** Intent action for checking the license */
	public static final String ACTION = 
		"at.brirono.android.r2mail2license.LIC_CHECK";
	/** Indicates an valid license  */
	public static final String ACTION_LIC_VALID = 
		"at.brirono.android.r2mail2license.ACTION_LIC_VALID";
	/** Indicates an invalid license  */
	public static final String ACTION_LIC_INVALID = 
		"at.brirono.android.r2mail2license.ACTION_LIC_INVALID";
	/** Indicates an error checking the license */
	public static final String ACTION_LIC_ERROR = 
		"at.brirono.android.r2mail2license.ACTION_LIC_ERROR";

	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (intent.getAction().equals(ACTION_LIC_VALID))
		{
			log.i("License valid!");
			// LIC_CHECK_RESULT is not touched here, so it keeps whatever value an earlier
			// broadcast stored.
			R2Mail2.DEMO = false;
		}
		else if (intent.getAction().equals(ACTION_LIC_INVALID))
		{
			log.i("License invalid!");
			R2Mail2.DEMO = true;
			R2Mail2.LIC_CHECK_RESULT = 1;
		}
		else if (intent.getAction().equals(ACTION_LIC_ERROR))
		{
			// The "error" extra is only logged; if it is absent, concatenation logs the text
			// "null".
			String error = intent.getStringExtra("error");
			log.e("License check error: " + error);
			R2Mail2.DEMO = true;
			R2Mail2.LIC_CHECK_RESULT = 2;
		}
	}
}
