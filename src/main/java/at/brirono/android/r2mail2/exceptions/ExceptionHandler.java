/*
 * Uncaught-exception handler that writes the throwable's message and its stack trace to the file
 * logger, then interrupts the thread that failed.
 */
package at.brirono.android.r2mail2.exceptions;

import at.brirono.android.r2mail2.FileLogger;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final String TAG = "UNCAUGHT EXCEPTION";
	/**
	 * Fetched once when the class loads and shared by every handler instance.
	 */
	private static FileLogger log = FileLogger.getInstance();
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		log.e(TAG, "UNCAUGHT EXCEPTION: " + throwable.getMessage());
		log.e(TAG, throwable.getMessage(), throwable.getStackTrace());
	  
		thread.interrupt();
	}

}
