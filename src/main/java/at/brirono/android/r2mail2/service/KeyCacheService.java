package at.brirono.android.r2mail2.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.PasswordDialog;
import at.brirono.android.r2mail2.exceptions.MasterPasswordNotEnteredException;
import at.brirono.android.r2mail2.exceptions.PasswordException;
import at.brirono.android.r2mail2.provider.X509Database;

import java.util.HashMap;

/**
 * Caches the key passwords
 * 
 */
public class KeyCacheService extends Service 
{

	/** Intent action for removing the cached key passwords */
	public static final String ACTION_REMOVE_CACHED_KEYPASS = 
		"at.brirono.android.intent.action.ACTION_REMOVE_CACHED_KEYPASS";
	
    /** Intent action for setting the cache time for the key passwords */
	public static final String ACTION_CACHE_KEYPASS = 
		"at.brirono.android.intent.action.ACTION_CACHE_KEYPASS";
    
	private static final String INTENT_KEY_KEYPASS_CACHE_TIME = 
		"at.brirono.android.r2mail2.intent.key.INTENT_KEY_KEYPASS_CACHE_TIME";
	
	private static final String INTENT_KEY_WAKELOCKID = 
		"at.brirono.android.r2mail2.intent.key.INTENT_KEY_WAKELOCKID";
	
	
	private static FileLogger log = FileLogger.getInstance();
	
	/** true if this android version supports hiding the notification */
	public static final boolean HIDDEN_NOTIFICATION_SUPPORTED = 
		(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN);

	
	/** {@link PendingIntent} to remove the key pass caches */
	private PendingIntent keyCachePending;
	
	/** key id / keyPass */
	private static HashMap<Integer, String> keyPasswordCache = 
		new HashMap<Integer, String>();
	
	/**
	 * returns the cached or stored key password. If none is available,
	 * asks the user for the password and returns null.
	 * @param keyId 
	 * @return the key password, null if no key pass cached or stored.
	 */
    public static String getKeyPassword(
    		Context context, 
    		String name, 
    		int keyId, 
    		boolean pgp) 
    			throws PasswordException, MasterPasswordNotEnteredException
    {
    	X509Database certDb = R2Mail2.getCertDb(context);
		synchronized (keyPasswordCache) 
		{
			// return key password if cached
			String keyPass = keyPasswordCache.get(keyId);
			if (keyPass != null)
			{
				log.d("returning cached key pass for key " + keyId);
				return keyPass;
			}

			// Stored passwords are checked only after the in-memory cache misses; the PGP store is
			// tried before the generic one.
			if (pgp && certDb.isPGPKeyPassStored(keyId, true))
			{
				// A stored password can only be read while the master password is cached;
				// otherwise the caller gets MasterPasswordNotEnteredException instead of a dialog.
				if (MasterKeyCacheService.isMasterPassCached())
				{
					try 
					{
						log.d("returning stored key pass for key " + keyId);
						return certDb.getPGPKeyPass(keyId);
					} catch (Exception e) 
					{
						throw new PasswordException("Error getting stored password: " + 
								e.getMessage());
					}
				} else {
					log.d("cannot return stored key pass for key " + keyId 
							+ " - masterpass not entered");
					throw new MasterPasswordNotEnteredException("Masterpassword not entered," +
							" cannot decrypt stored pass!");
				}
			}
			// check if key pass stored
			// if masterpass is not entered throw masterpassnotenteredexeption
			// else return stored key pass
			if (certDb.isKeyPassStored(keyId))
			{
				if (MasterKeyCacheService.isMasterPassCached())
				{
					try 
					{
						log.d("returning stored key pass for key " + keyId);
						return certDb.getKeyPass(keyId);
					} catch (Exception e) 
					{
						throw new PasswordException("Error getting stored password: " + 
								e.getMessage());
					}
				} else {
					log.d("cannot return stored key pass for key " + keyId 
							+ " - masterpass not entered");
					throw new MasterPasswordNotEnteredException("Masterpassword not entered," +
							" cannot decrypt stored pass!");
				}
			}
			// Ask for new password
			log.d("ask for password for key " + keyId);
			// The dialog is only started here; the result arrives later, so callers must treat
			// null as "not yet available" and retry.
			PasswordDialog.askKeyPassword(
					context, 
					name, 
					keyId,
					pgp,
					true);	
			return null;
		}    	
    }
    
    /**
     * Caches the key pass.
     */
	public static void cacheKeyPassword(
			Context context, 
			int keyId, 
			String keyPass, 
			int cacheTime) 
	{
		synchronized (keyPasswordCache) 
		{	
			log.d("caching key pass for key " + keyId);
			// The password is cached before the service starts, so it is readable at once; the
			// removal alarm is set asynchronously.
			keyPasswordCache.put(keyId, keyPass);
			Intent removeKeyPassIntent = new Intent();
			removeKeyPassIntent.setClass(context, KeyCacheService.class);
			removeKeyPassIntent.setAction(ACTION_CACHE_KEYPASS);
			removeKeyPassIntent.putExtra(
					INTENT_KEY_KEYPASS_CACHE_TIME, 
					cacheTime);
			context.startService(removeKeyPassIntent);
		}
	}
	
	/**
	 * removes the cached key pass for the given key id!
	 */
	public static void removeCachedKeyPass(int keyId)
	{
		synchronized (keyPasswordCache) 
		{
			if (keyPasswordCache != null)
			{
				// The entry is kept with a null value, which getKeyPassword treats the same as an
				// absent key.
				keyPasswordCache.put(keyId, "AAAAAAAAAAAAAAAAAAAAAA");
				keyPasswordCache.put(keyId, null);
			}
		}
	}
	
	
	/** 
	 * Called for every Service start. Expects extra of type 'int' with
	 * name {@link #INTENT_KEY_KEYPASS_CACHE_TIME} and sets the alarm to delete
	 * the key pass cache in x minutes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent == null) 
		{
			return START_REDELIVER_INTENT;
		}
		
		// -1 means no wake lock came with the intent; only removeKeyPassCache attaches one.
		int wakeLockId = intent.getIntExtra(INTENT_KEY_WAKELOCKID, -1);

		if (intent.getAction() != null) 
		{

			if (intent.getAction().equals(ACTION_CACHE_KEYPASS))
			{
				// A missing extra yields 0, which sets no alarm, so cached passwords stay until an
				// explicit removal.
				startKeyPassTimeout(intent.getIntExtra(INTENT_KEY_KEYPASS_CACHE_TIME, 0));
								
			} else if (intent.getAction().equals(ACTION_REMOVE_CACHED_KEYPASS))
			{
				log.d("deleting cached key passwords");
				
				synchronized (keyPasswordCache)
				{
					// Replacing values of existing keys does not change the map's structure, so
					// iterating keySet here does not throw ConcurrentModificationException.
					for (Integer key : keyPasswordCache.keySet()) 
					{
						keyPasswordCache.put(key, "AAAAAAAAAAAAAAAAAAAAAA");
					}
					keyPasswordCache.clear();
				}
				stopForeground(true);
	        	stopSelf();
			} 
		} 
		
		if (wakeLockId != -1)
		{
			// Released after handling, so the device stays awake until the cache has been cleared.
			R2Mail2.wlh.releaseWakeLock(wakeLockId);
		}
		
		return START_REDELIVER_INTENT;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
				
		// Create intent to delete the caches
		keyCachePending = PendingIntent.getBroadcast(
				this, 
				0, 
				new Intent(
						ACTION_REMOVE_CACHED_KEYPASS, 
						null, 
						this, 
						TimerBroadcastReceiver.class),
				0);
		
		log.i("KeyCacheService", "KeyCacheService created!");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	
		log.i("KeyCacheService", "KeyCacheService destroyed!");
	}
	
		
			
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
  
	
	/**
	 * Starts the key password timeout if > 0.
	 */
	private void startKeyPassTimeout(int keypassTimeout)
	{
		// set alarm only if key caching enabled
		if (keypassTimeout > 0)
		{
			log.i("MasterKeyCacheService", "Deleting KeyPassCache in " + keypassTimeout + " minutes");
			AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Cancel old alarm
			alarmMgr.cancel(keyCachePending);
			// Minutes to milliseconds in int arithmetic: 5 minutes gives 300000 ms after now.
			// ELAPSED_REALTIME_WAKEUP counts time asleep and wakes the device; the exact variants
			// keep the deadline from being deferred.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{
				alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					SystemClock.elapsedRealtime() + keypassTimeout * 60 * 1000, keyCachePending);
			} else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			{
				alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					SystemClock.elapsedRealtime() + keypassTimeout * 60 * 1000, keyCachePending);
			} else
			{
				alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					SystemClock.elapsedRealtime() + keypassTimeout * 60 * 1000, keyCachePending);
			}
		}
	}
	
	
	/** Sends the {@link #ACTION_REMOVE_CACHED_KEYPASS} intent */
	public static void removeKeyPassCache(Context context)
	{
		Intent removeKeyIntent = new Intent(context, KeyCacheService.class);
		removeKeyIntent.setAction(ACTION_REMOVE_CACHED_KEYPASS);
		removeKeyIntent.putExtra(INTENT_KEY_WAKELOCKID, 
			R2Mail2.wlh.getWakeLock(2000L, "R2Mail2"));
		context.startService(removeKeyIntent);
	}    
}
