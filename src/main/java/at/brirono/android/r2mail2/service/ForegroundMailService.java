package at.brirono.android.r2mail2.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.exceptions.ExceptionHandler;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.transport.Transport;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.MessagingException;

/**
 * Diese Klasse übernimmt die Verwaltung der ForegroundThreads
 * 
 */
public class ForegroundMailService
{
	// Logger holen
	FileLogger log = FileLogger.getInstance();
	
	// Threadpool für FG Zugriffe
	private volatile ArrayList<ForegroundThreadHandler> threadPool = new ArrayList<ForegroundMailService.ForegroundThreadHandler>();
	
	// Private Instanz
	private static ForegroundMailService instance = null;
	
	/**
	 * Singelton-Pattern
	 */
	public static ForegroundMailService getInstance()
	{
		// Neue Instanz erzeugen
		if (instance == null)
		{
			// The lazy init is not synchronized, so it assumes getInstance is only called from one
			// thread, such as the main thread.
			instance = new ForegroundMailService();
		}
		
		// Instanz zurückgeben
		return instance;
	}

	/**
	 * Inhalt einer Nachricht holen (Body)
	 */
	public void getMessageContent(Context context, String accountId, CallbackHandler handler, int localMsgId, boolean forceDownload)
	{		
		// Maildaten checken
		if (context == null || accountId == null || localMsgId <= -1)
			return;
		
		// Bestehenden Foregroundthread holen
		ForegroundThreadHandler fth = getForegroundThreadHandler(context, accountId, handler);
		
		// Message-Content holen
		fth.getMessageContent(localMsgId, forceDownload);
	}
	
	/**
	 * Entsprechenden ForegroundThreadHandler zurückliefern, wenn im Pool nicht vorhanden, einen neuen erzeugen
	 */
	private ForegroundThreadHandler getForegroundThreadHandler(Context context, String accountid, CallbackHandler handler)
	{
		// Account holen
		Account account = new Account(context, accountid);
		
		// Aus dem Threadpool auswählen
		ForegroundThreadHandler findhandler = null;
		// A handler is reused only if it belongs to the same account and is idle. A busy handler
		// for the account causes a second thread to be created.
		synchronized (threadPool)
		{
			for (Iterator<ForegroundThreadHandler> it = threadPool.iterator(); it.hasNext(); )
			{
				ForegroundThreadHandler knownthread = it.next();
				
				// Account prüfen und ob der Handler im Wartezustand ist
				if (knownthread.getAccountID().equals(accountid) && knownthread.isIdle())
				{
					// Account speichern
					findhandler = knownthread;
					break;
				}
			}
		}
		// Checken ob Handler gültig ist!
		if (findhandler != null)
		{
			// A pooled handler whose looper thread has ended or been interrupted cannot process
			// messages, so it is dropped and a new thread is created.
			if (!findhandler.getLooper().getThread().isAlive())
			{
				// Log
				log.d("handler for " + account.toString() + " not alive! starting new one!");

				// Nullen, da nicht gültig
				findhandler = null;
			}
			else if (findhandler.getLooper().getThread().isInterrupted())
			{
				// Log
				log.d("handler for " + account.toString() + " is interrupted! starting new one!");

				// Nullen, da nicht gültig
				findhandler = null;
			}
		}
		
		// Kein Handler gefunden 
		if (findhandler == null)
		{
			// Log
			log.d("Creating new ForegroundThread for " + account.toString());
			
			// Neue ForegroundThread erzeugen
			HandlerThread fgThread = new HandlerThread("FG - " + account.toString());
			// The thread must be started before getLooper(), which waits until the looper exists.
			fgThread.start();
			fgThread.setUncaughtExceptionHandler(new ExceptionHandler());
			
			// Und starten
			findhandler = new ForegroundThreadHandler(context, fgThread.getLooper(), account, handler);
			
			// dem Pool hinzufügen
			synchronized (threadPool)
			{
				threadPool.add(findhandler);
			}
			
			// Und den Kontakt zum Server starten
			findhandler.initTranport();
		}
		else
		{
			// Handler setzen
			findhandler.setHandler(handler);
		}
		
		// A reused handler keeps its existing transport. Only the callback handler is swapped to
		// the caller's.
		return findhandler;
	}
	
	/**
	 * ForegroundThread für alle Foreground (Anwender) Zugriffe
	 * Blockiert nicht, da die Zugriffe asynchron sind
	 */
	public class ForegroundThreadHandler extends Handler
	{
		/**
		 * Message codes handled by handleMessage. MSG_FINISH is delayed and cancelable, while
		 * MSG_FINISH_NOW runs at once and is never removed by abortFinish.
		 */
		private static final int MSG_INIT_TRANSPORT = 0;
		private static final int MSG_FINISH = 1;
		private static final int MSG_UPDATE_FLAGS = 2;
		private static final int MSG_GET_MORE_MESSEGES = 3;
		private static final int MSG_GET_MESSEGE_CONTENT = 4;
		private static final int MSG_EXPUNGE_FOLDER = 5;
		private static final int MSG_FINISH_NOW = 6;
		
		private String TAG;
		
		/**
		 * Set true only by finish() after a task, and false when any message is handled. The pool
		 * uses it to pick a reusable handler.
		 */
		private boolean idle = false;
		
		// Context
		private Context context = null;
		
		// Datenbank
		private MessageDatabase db;
		
		// Transport
		private Transport transport;
		
		// Handler für Callbacks
		private CallbackHandler handler;
		
		// Account
		private Account account;
		
		// Konstruktor
		public ForegroundThreadHandler(Context context, Looper looper, Account account, CallbackHandler handler)
		{
			// Parent
			super(looper);
			
			// Daten speichern
			this.context = context;
			this.account = account;
			this.handler = handler;
			
			TAG = "R2Mail2 Foreground Thread " + account.getAccountName();
			
			// Datenbankkontakt holen
			this.db = R2Mail2.getMsgDb((R2Mail2)context.getApplicationContext());
		}
		
		/**
		 * Handler ersetzen
		 */
		public void setHandler(CallbackHandler handler)
		{
			// Handler neu setzen
			this.handler = handler;
			
			// Und auch für den Transport setzen
			if (transport != null)
				transport.setHandler(handler);
		}
		
		/**
		 * Prüfen, ob der Handler auf mehr Aufgaben wartet
		 */
		public boolean isIdle()
		{
			// Status zurückliefern
			return this.idle;
		}
		
		/**
		 * AccountID holen
		 */
		public String getAccountID()
		{
			return account.getId();
		}
		
		// Handler
		@Override
		public void handleMessage(Message msg)
		{
			// Mit der Arbeit beginnen
			idle = false;
			
			// Transport initiieren, oder Mails holen begrenzen
			switch (msg.what) 
			{
			// Creates the transport on the handler thread. Tasks queued afterwards rely on this
			// running first, because the queue is processed in order.
			case MSG_INIT_TRANSPORT:
			{
				// Transport holen
				transport = Transport.getInstance(context, account, handler);
				break;
			}
			// Both finish codes disconnect, leave the pool and quit the looper, which ends the
			// thread. Any message queued later on this handler is never handled.
			case MSG_FINISH_NOW:
			case MSG_FINISH:
			{
				// Log
				log.d(TAG, "... finishing ForegroundThreadHandler for " + account.toString());
				
				// Threadverbindung abbauen
				try
				{
					// Nur disconnecten, wenn überhaupt ein Transport verfügbar ist
					if (transport != null)
						transport.disconnect();
				}	
				catch (Exception e)
				{
					// log
					log.e(TAG, "Error disconnection foreground transport: " + e.getMessage(), e.getStackTrace());
				}
				
				// Aus dem Pool holen
				synchronized (threadPool)
				{
					// Aus dem Threadpool entfernen
					threadPool.remove(this);
				}
				
				// Loop stoppen, der Thread beendet sich damit!
				getLooper().quit();
				break;
			}
			// Each folder is updated separately, so a failure on one folder is logged and the
			// remaining folders are still processed.
			case MSG_UPDATE_FLAGS:
			{
				// Ordner holen, die ein Flag-Update benötigen, und alle aktualisieren!
				for (String folder : db.getFlagUpdateFolder(account.getId()))
				{
					try
					{
						// Flags updaten
						transport.changeFlagsOnServer(folder);
					}
					catch (MessagingException e)
					{
						log.e(TAG, "Error changing flags for mailbox " + account.getAccountName() + ": " + e.getMessage(), e.getStackTrace());
					}
				}
				
				// finish() re-arms the 60 second delayed shutdown and marks the handler idle for
				// reuse.
				finish();
				return;
			}
			case MSG_GET_MORE_MESSEGES:
			{
				// Parameter lesen
				int numMsg = msg.arg2;
				// folderName comes from msg.obj and must not be null, or startsWith throws outside
				// the catch blocks.
				String folderName = (String)msg.obj;
				
				try
				{
					// Systemordner müssen nicht extra aktualisiert werden
					if (!folderName.startsWith("R2Mail2."))
						transport.getMoreMessages(folderName, numMsg);
				}
				catch (InvalidKeyException e)
				{
					log.e(TAG, "Error getting more messages in folder " + folderName + ":" + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, new Object[]{folderName, e.getMessage()}));
				}
				catch (NumberFormatException e)
				{
					log.e(TAG, "Error getting more messages in folder " + folderName + ":" + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, new Object[]{folderName, e.getMessage()}));
				} 
				catch (NoSuchAlgorithmException e)
				{
					log.e(TAG, "Error getting more messages in folder " + folderName + ":" + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, new Object[]{folderName, e.getMessage()}));
				}
				catch (FileNotFoundException e)
				{
					log.e(TAG, "Error getting more messages in folder " + folderName + ":" + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, new Object[]{folderName, e.getMessage()}));
				}
				catch (InvalidKeySpecException e)
				{
					log.e(TAG, "Error getting more messages in folder " + folderName + ":" + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, new Object[]{folderName, e.getMessage()}));
				}
				catch (NoSuchPaddingException e)
				{
					log.e(TAG, "Error getting more messages in folder " + folderName + ":" + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, new Object[]{folderName, e.getMessage()}));
				} 
				catch (IllegalBlockSizeException e)
				{
					log.e(TAG, "Error getting more messages in folder " + folderName + ":" + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, new Object[]{folderName, e.getMessage()}));
				}
				catch (BadPaddingException e)
				{
					log.e(TAG, "Error getting more messages in folder " + folderName + ":" + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, new Object[]{folderName, e.getMessage()}));
				} 
				catch (InvalidAlgorithmParameterException e)
				{
					log.e(TAG, "Error getting more messages in folder " + folderName + ":" + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, new Object[]{folderName, e.getMessage()}));
				}
				catch (MessagingException e)
				{
					log.e(TAG, "Error getting more messages in folder " + folderName + ":" + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, new Object[]{folderName, e.getMessage()}));
				}
				catch (IOException e)
				{
					log.e(TAG, "Error getting more messages in folder " + folderName + ":" + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.mailservice_error_get_more_msgs, new Object[]{folderName, e.getMessage()}));
				}
				finally
				{
					// Nachrichtenliste aktualisieren
					handler.updateMessageList(account.getId(), folderName);
					
					// Progress-Bar ausblenden
					handler.hideProgressBar();
				}
				
				finish();
				return;
			}
			case MSG_GET_MESSEGE_CONTENT:
			{
				int localMsgId = msg.arg1;
				// arg2 carries the boolean as 1 or 0, as packed by getMessageContent.
				boolean forceDownload = (msg.arg2 == 1);
				
				// Log
				log.d(TAG, "getting message content for msg " + localMsgId + " full " + msg.arg2 + "...");
				
				try
				{
					// forceDownload always fetches from the server. Otherwise the database decides
					// whether stored content is enough.
					if (forceDownload)
						db.downloadAndStore(localMsgId, null, transport);
					else
						db.getMessageContent(localMsgId, null, transport);
				}
				catch (InvalidKeyException e)
				{
					log.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
				}
				catch (NoSuchAlgorithmException e)
				{
					log.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
				}
				catch (InvalidKeySpecException e)
				{
					log.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
				}
				catch (NoSuchPaddingException e)
				{
					log.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
				}
				catch (IllegalBlockSizeException e)
				{
					log.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
				}
				catch (BadPaddingException e)
				{
					log.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
				}
				catch (InvalidAlgorithmParameterException e)
				{
					log.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
				}
				catch (MessagingException e)
				{
					log.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
				}
				catch (IOException e)
				{
					log.e("Error getting message content: " + e.getMessage(), e.getStackTrace());
					showMailCheckError(getString(R.string.localmsg_error_get_content, e.getMessage()));
				}
				finally
				{
					// Nachricht abschicken (Nachrichteninhalt anzeigen)
					handler.updateUI(7);
				}
				
				// Log
				log.d(TAG, "...finished getting message content for msg " + localMsgId + " full " + msg.arg2);
				
				finish();
				return;
			}
			}
		}
		
		/**
		 * Transport initiieren - gesendet durch die ForegroundMailService-Instanz, bevor Mails geholt werden!
		 */
		public void initTranport()
		{
			// Abbrechen
			abortFinish();
			
			// Nachricht erzeugen
			Message msg = Message.obtain();
			msg.what = MSG_INIT_TRANSPORT;
			
			// Und senden!
			sendMessage(msg);
		}
		
		/**
		 * Foreground-Zugriff beenden (Gesendet nach Ende des Foregroundzugriffs)
		 */
		public void finish()
		{
			// Status setzen - Thread ist jetzt im Wartezustand
			idle = true;
			
			// Vorhandene FinishMessages entfernen
			abortFinish();
			
			// Nachricht erzeugen
			Message msg = Message.obtain();
			msg.what = MSG_FINISH;
			
			// Und senden!
			// Der Transport bleibt für 60 Sekunden verfügbar, um kurz nach dem Laden eine Mail aktualisieren zu können!
			long time = 1 * 60 * 1000;	// 60 Sekunden Standard-Wartezeit
			log.d("send finish for " + account.toString() + " in " + time);
			sendMessageDelayed(msg, time);
		}
		
		/**
		 * Sofort Beenden und Kopplung freigeben
		 */
		public void finishImmediatly()
		{
			// Vorhandene FinishMessages entfernen
			abortFinish();
			
			// Nachricht erzeugen
			Message msg = Message.obtain();
			msg.what = MSG_FINISH_NOW;
			
			// Und senden!
			log.d("send immediate finish for " + account.toString());
			sendMessage(msg);
		}
		
		/**
		 * Flags updaten
		 */
		public void updateFlags()
		{
			// Vorhandene FinishMessages entfernen
			abortFinish();
			
			// Transport checken
			checkTransport();
			
			// Allfällige UpdateMessages entfernen (Es wird eh ALLES aktualisiert!)
			removeMessages(MSG_UPDATE_FLAGS);
			
			// Nachricht erzeugen
			Message msg = Message.obtain();
			msg.what = MSG_UPDATE_FLAGS;
			
			// Und senden!
			log.d("send update flags for " + account.toString());
			sendMessage(msg);
		}
		
		/**
		 * Mehr Nachrichten holen
		 */
		public void getMoreMessages(String folderId, int numMessages)
		{
			// Vorhandene FinishMessages entfernen
			abortFinish();
			
			// Transport checken
			checkTransport();
			
			// Nachricht erzeugen
			Message msg = Message.obtain();
			msg.what = MSG_GET_MORE_MESSEGES;
			msg.arg2 = numMessages;
			msg.obj = folderId;
			
			// Und senden!
			log.d("send getmoremesseges for " + account.toString());
			sendMessage(msg);
		}
		
		/**
		 * Ordner expungen
		 */
		public void expungeFolder(String folderId)
		{
			// Vorhandene FinishMessages entfernen
			abortFinish();
			
			// Transport checken
			checkTransport();
			
			// Nachricht erzeugen
			Message msg = Message.obtain();
			// No case in handleMessage handles MSG_EXPUNGE_FOLDER, so this message runs no task.
			// It does set idle to false, and no finish is queued afterwards.
			msg.what = MSG_EXPUNGE_FOLDER;
			msg.obj = folderId;
			
			// Und senden!
			log.d("send expungeFolder '" + folderId + "' for " + account.toString());
			sendMessage(msg);
		}
		
		/**
		 * Details einer Nachricht holen
		 */
		public void getMessageContent(int localMsgId, boolean forceDownload)
		{
			// Vorhandene FinishMessages entfernen
			abortFinish();
			
			// Transport checken
			checkTransport();
			
			// Nachricht erzeugen
			Message msg = Message.obtain();
			msg.what = MSG_GET_MESSEGE_CONTENT;
			msg.arg1 = localMsgId;
			msg.arg2 = (forceDownload) ? 1 : 0;
			
			// Und senden!
			log.d("send getmessagecontent for msg " + localMsgId + " for " + account.toString());
			sendMessage(msg);
		}
		
		/**
		 * Prüfen, ob Transportinstanz vorhanden ist
		 */
		private void checkTransport()
		{
			// Prüfen und wenn nötig, neuen Transport holen
			if (transport == null)
				initTranport();
		}
		
		/**
		 * Vorhandenes Finish abbrechen
		 */
		private void abortFinish()
		{
			removeMessages(MSG_FINISH);
		}
		
		/**
		 * String holen
		 */
		private String getString(int resId, String args)
		{
			// Context vorhanden?
			if (context != null)
				return context.getString(resId, args);
			else
				return "Error: " + args;
		}
		
		/**
		 * String holen
		 */
		private String getString(int resId, Object[] args)
		{
			// Context vorhanden?
			if (context != null)
				return context.getString(resId, (Object[])args);
			else
				return "Error!";
		}
		
		/**
		 * Fehler-Nachricht ausgeben
		 */
		private void showMailCheckError(String text)
		{
			// Errors are dropped if no callback handler is set.
			if (handler != null)
			{
				// Caller-Methodenaufruf
				handler.showError(text);
			}
		}
	}
}
