/*
 * Hands out partial wake locks under small integer ids, so callers can later release them by id
 * without keeping the WakeLock object. Each request creates a new lock, acquires it with a timeout
 * and stores it in this instance's map until it is released by id or by releaseAllWakeLocks.
 */
package at.brirono.android.r2mail2.service;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import at.brirono.android.r2mail2.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class WakeLockHelper {
	private static FileLogger log = FileLogger.getInstance();
	private PowerManager pm = null;
	private HashMap<Integer, WakeLock> wakeLocks = null;
	private AtomicInteger wakeLockId = null;
	
	public WakeLockHelper(Context c) {
		super();
		pm = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
		wakeLocks = new HashMap<Integer, WakeLock>();
		wakeLockId = new AtomicInteger(0);
	}
	
	/**
	 * Ids count up from 1 and wrap after 50000: the call that would yield 50001 replaces the
	 * counter with a fresh one and returns 1.
	 */
	public int getWakeLock(long timeout, String tag) {
		int wlId = wakeLockId.incrementAndGet();
		if(wlId > 50000) {
			wakeLockId = new AtomicInteger(0);
			wlId = wakeLockId.incrementAndGet();
		}
		WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		// Without reference counting, a single release frees the lock however often it was
		// acquired.
		wl.setReferenceCounted(false);
		wakeLocks.put(wlId, wl);
		
		synchronized(wl) {
			// The timeout lets the system drop the lock by itself, so a caller that never releases
			// does not keep the device awake past it.
			wl.acquire(timeout);
		}
		log.d("Acquire WakeLock for " + tag + " with id " + wlId + " and timeout " + timeout);
		return wlId;
	}
	
	public void releaseWakeLock(int wakeLockId) {
		if(wakeLocks.containsKey(wakeLockId)) {
			WakeLock wl = wakeLocks.get(wakeLockId);
			// A lock whose timeout has already expired is no longer held; it is not released
			// again, but its map entry is still removed below.
			if(wl != null && wl.isHeld()) {
				synchronized(wl) {
					wl.release();
				}
				log.d("Release WakeLock with id " + wakeLockId);
			}
			else {
				log.d("WakeLock with id " + wakeLockId + " not held anymore - could not release");
			}
			wakeLocks.remove(wakeLockId);
		}
		else {
			// Also reached for ids that were already released, since a release removes the entry
			// from the map.
			log.d("WakeLock with id " + wakeLockId + " never acquired - could not release");
		}
	}
	
	public void releaseAllWakeLocks() {
		// iterate over a copy, releaseWakeLock removes entries from the map
		Iterator<Integer> iIt = new ArrayList<Integer>(wakeLocks.keySet()).iterator();
		while(iIt.hasNext()) {
			int id = iIt.next();
			releaseWakeLock(id);
		}
	}
	
}
