/*
 * Reacts to network connectivity broadcasts. When Util.isOnline reports offline, it aborts the
 * push and mail services at once. When online, it does not restart them directly but sets an alarm
 * that broadcasts an init action to TimerBroadcastReceiver ten seconds later.
 */
package at.brirono.android.r2mail2.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.Util;

public class ConnectionChangeListener extends BroadcastReceiver
{
	// Log instanz
	private static FileLogger log = FileLogger.getInstance();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Status prüfen
		if (!Util.isOnline(context))
		{
			// Log
			log.d("network state changed - offline");
			
			// Push Service abbrechen
			PushMailService.offlineAbortAll(context);
			
			// Hintergrund-Service abbrechen
			MailService.offlineAbortAll(context);
		}
		else
		{
			// Log
			log.d("network state changed - online");
			
			// Log
			log.d("schedule INIT of mailservices in 10 seconds");

			// Network change (ONLINE) reagieren
			Intent timerintent = new Intent(context, TimerBroadcastReceiver.class);
			timerintent.setAction("at.brirono.android.intent.action.ACTION_INIT_NETWORK_CHANGE");
			// Same request code and intent each time, so a burst of online broadcasts reuses one
			// PendingIntent and each set replaces the pending alarm, yielding a single init.
			PendingIntent pendingTimerIntent = PendingIntent.getBroadcast(context, 0, timerintent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager mailalarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// 10000 ms on the boot-relative clock, waking the device if asleep; wall-clock changes
			// do not shift it.
			mailalarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10000L, pendingTimerIntent);
		}
	}
}
