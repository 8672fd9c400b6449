package at.brirono.android.r2mail2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.provider.MessageDatabase;

/**
 * Receiver for the boot broadcast. It does nothing unless R2Mail2.START_ON_BOOT is set.
 */
public class BootCompleteReceiver extends BroadcastReceiver
{
	// Log-Instanz holen
	FileLogger log = FileLogger.getInstance();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (R2Mail2.START_ON_BOOT)
		{
			// Log
			log.i("Starting R2Mail2 after boot!");
			
			// Push-Service starten
			PushMailService.init(context);
			
			// Mail-Service starten
			MailService.init(context);
			
			// Alarms für Notizen starten
			MessageDatabase msgDb = null;
			// The database is closed in finally only if it was opened, so an exception from
			// createAllNoteAlarms still releases it.
			try
			{
				// Datenbank holen
				msgDb = R2Mail2.getMsgDb(context);
				
				// Und Erinnerung setzen
				msgDb.createAllNoteAlarms();
			}
			finally
			{
				// Verbindung immer wieder schließen
				if (msgDb != null)
					R2Mail2.closeMsgDb(context);
			}
		}
	}
}
