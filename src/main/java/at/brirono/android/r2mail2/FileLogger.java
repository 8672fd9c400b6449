/*
 * Sends app log messages to Android's logcat and, when external storage is mounted, also appends
 * them with a timestamp to a log file in the app's external files directory. A lazily created
 * singleton owns that file, and the upper-case static methods reach it through getInstance and
 * delegate to the short instance methods, which each call Log and then the private log writer. The
 * file is rotated once, when the instance is built. zip first writes a settings dump into the log
 * and then packs the log file into a zip archive next to it.
 */
package at.brirono.android.r2mail2;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Logger class that writes logs to custom file and uses default Android logger
 * 
 * Static methods provide global access to create one log file per run
 * 
 *
 */
public class FileLogger implements Constants {

	/**
	 * Filled by whichever getInstance overload runs first, so that call decides the Context used;
	 * every later call reuses the same instance.
	 */
	private static FileLogger INSTANCE;

	private final String TAG = "R2Mail2";
	
	/**
	 * Target of every file write; null when external storage was not mounted at construction, in
	 * which case log() writes nothing and messages reach only logcat.
	 */
	private File logFile;
	
	/**
	 * Timestamp prefix for each file line: four-digit year, month and day run together, then
	 * 24-hour time to the second.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd - HH:mm:ss");
	
	private FileLogger(Context context) {
		// open logFile
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	File logDir = context.getExternalFilesDir(null);
        	logFile = new File(logDir, getLogFileName());
			
    	    // if log exceeds 1 MB create new one
    	    if (logFile.length() > 1000000) {
    	    	File archiveLog = new File(logFile+".1");
    	    	if (archiveLog.exists()) {
    	    		// delete older archive log
    	    		archiveLog.delete();
    	    	}	    	    		
	    		// create archive log
    	    	logFile.renameTo(archiveLog);
    	    	
    	    	// Same path as before, which no longer exists after the rename, so the next write
    	    	// starts a fresh file.
    	    	logFile = new File(logDir, getLogFileName());
    	    }		
        } else {
        	logFile = null;
        }
	}
	
	/**
	 * Uses the application context held by R2Mail2 when no instance exists yet.
	 */
	public static FileLogger getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new FileLogger(R2Mail2.getAppContext());
		}
		
		return INSTANCE;
	}
	
	public static FileLogger getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new FileLogger(context);
		}
		
		return INSTANCE;
	}
	
	/**
	 * Static entry points: each resolves the singleton and delegates to the matching instance
	 * method.
	 */
	public static void INFO(String msg) {
		FileLogger.getInstance().i(msg);
	}

	public static void INFO(String tag, String msg) {
		FileLogger.getInstance().i(tag, msg);
	}
	
	public static void DEBUG(String msg) {
		FileLogger.getInstance().d(msg);
	}
	
	public static void DEBUG(String tag, String msg) {
		FileLogger.getInstance().d(tag, msg);
	}
	
	public static void ERROR(String msg) {
		FileLogger.getInstance().e(msg);
	}
	
	public static void ERROR(String msg, Throwable t) {
		FileLogger.getInstance().e(msg, t);
	}

	public static void ERROR(String tag, String msg) {
		FileLogger.getInstance().e(tag, msg);
	}
	
	public static void ERROR(String tag, String msg, Throwable t) {
		FileLogger.getInstance().e(tag, msg, t);
	}
	
	public static void ERROR(String msg, StackTraceElement[] st) {
		FileLogger.getInstance().e(msg, st);
	}

	public static void ERROR(String tag, String msg, StackTraceElement[] st) {
		FileLogger.getInstance().e(tag, msg, st, null);
	}

	public void i(String msg) {
		Log.i(TAG, msg);
		log("INFO: "+msg);
	}

	public void i(String tag, String msg) {
		Log.i(tag, msg);
		log("INFO: "+tag+" - "+msg);		
	}
	
	/**
	 * Debug output is dropped entirely, from both logcat and file, unless R2Mail2.DEBUG is set.
	 */
	public void d(String msg) {
		if (R2Mail2.DEBUG) {
			Log.d(TAG, msg);
			log("DEBUG: "+msg);
		}
	}
	
	public void d(String tag, String msg) {
		if (R2Mail2.DEBUG) {
			Log.d(tag, msg);
			log("DEBUG: "+tag+" - "+msg);
		}
	}
	
	public void e(String msg) {
		e(TAG, msg, null, null);
	}
	
	public void e(String msg, Throwable t) {
		e(TAG, msg, null, t);
	}

	public void e(String tag, String msg, Throwable t) {
		e(tag, msg, null, t);
	}
	
	public void e(String tag, String msg) {
		e(tag, msg, null, null);
	}

	public void e(String msg, StackTraceElement[] st) {
		e(TAG, msg, st, null);
	}
	
	public void e(String tag, String msg, StackTraceElement[] st) {
		e(tag, msg, st, null);
	}
	
	/**
	 * Every error overload funnels here with null for the parts it lacks; the tag and message
	 * always go to both logcat and file.
	 */
	public void e(String tag, String msg, StackTraceElement[] st, Throwable t) {
		Log.e(tag, msg, t);
		log("ERROR: "+tag+" - "+msg);
		
		if (st != null) {
			for (StackTraceElement ste: st) {
				// With a Throwable, Log.e above already prints its trace to logcat, and the frames
				// in st go to logcat only; without one they are also written to the file, indented
				// by three spaces.
				if (t == null) {
					log("   "+ste.toString());
				}
				Log.e(tag, "   "+ste.toString());
			}
		}				
	}
	
	public void w(String msg) {
		Log.w(TAG, msg);
		log("WARNING: "+msg);
	}
	
	public void w(String tag, String msg) {
		Log.w(tag, msg);
		log("WARNING: "+tag+" - "+msg);		
	}
	
	/**
	 * Opens the file in append mode and closes it for each message, so every line is on disk at
	 * once; write failures are reported to logcat only and the message is missing from the file.
	 */
	private void log(String msg) {
		if (logFile != null) {
			FileWriter writer;
			try {
				writer = new FileWriter(logFile, true);
				writer.write(dateFormat.format(Calendar.getInstance().getTime())+" - ");
				writer.write(msg+"\n");
				writer.close();
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Error could not open Logfile: "+logFile);
			} catch (IOException e) {
				Log.e(TAG, "Error could not write to Logfile: "+logFile);
			}
		}
		
	}

	/**
	 * Writes the settings dump into the log first so the archive contains it, then packs the log
	 * into a single-entry r2mail2.zip in the same directory; returns null, creating no zip, when
	 * no log file exists.
	 */
	public File zip(Context context) throws IOException {

	    logSettings(context);

		File logDir = context.getExternalFilesDir(null);
		
    	File inputFile = new File(logDir, getLogFileName());
    	File outputFile = new File(logDir, getLogFileName("zip"));
    	if (!inputFile.exists()) {
    		return null;
    	}
    	
    	FileOutputStream dest = new FileOutputStream(outputFile);
	    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
	    
	    byte[] data = new byte[2048];
	    FileInputStream fi = new FileInputStream(inputFile);
	    BufferedInputStream origin = new BufferedInputStream(fi, 2048);
	    ZipEntry entry = new ZipEntry(inputFile.getName()); 
	    out.putNextEntry(entry);
	    
	    int count;
	    // Copies in 2048-byte chunks; read returns -1 at end of file, and count may be smaller
	    // than the buffer on the last chunk.
	    while ((count = origin.read(data, 0, 2048)) != -1) {
	       out.write(data, 0, count);
	    }
	    
	    origin.close();
	
	    out.flush();
	    // Closing the zip stream finishes the entry and writes the archive's directory, without
	    // which the file could not be opened as a zip.
	    out.close();
	    
	    return outputFile;
	}
	
	/**
	 * Builds one text in the layout of an Android shared-preferences XML file, grouped by section
	 * comments, and logs it as a single INFO entry; only keys named in the BACKUP_PREFS arrays,
	 * key servers and accounts appear.
	 */
	public void logSettings(Context context) {
		i("Settings:");
		i("=================");
		i("Is DEMO: "+R2Mail2.DEMO);
		i("Keystores: "+R2Mail2.keyStores);
        StringBuilder builder = new StringBuilder("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
        Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(context).getAll();

		builder.append("<!-- General Settings -->\n");
		appendSettings(builder, prefs, BACKUP_PREFS_GENERAL);

		builder.append("<!-- Password Settings -->\n");
		// rsaPrivEnc is written as a boolean element whatever its stored type, ahead of the
		// master-password keys.
		if (prefs.get("rsaPrivEnc") != null) {
			builder.append("<boolean name=\"rsaPrivEnc\" value=\""+prefs.get("rsaPrivEnc")+"\"/>\n");
		}		
		appendSettings(builder, prefs, BACKUP_PREFS_MASTERPASS);

		builder.append("<!-- Security Settings -->\n");
		appendSettings(builder, prefs, BACKUP_PREFS_SEC);


		builder.append("<!-- Notification Settings -->\n");
		appendSettings(builder, prefs, BACKUP_PREFS_NOTIFY);	    

		builder.append("<!-- Display Settings -->\n");
		appendSettings(builder, prefs, BACKUP_PREFS_DISPLAY);	    
		
		builder.append("<!-- Misc Settings -->\n");
		appendSettings(builder, prefs, BACKUP_PREFS_MISC);

	    /** KEY SERVER SETTINGS **/
		builder.append("<!-- Keyserver Settings -->\n");
	    for (KeyServer server: KeyServer.getAllKeyServers(context, false)) {
			builder.append("<!-- "+server.getName()+" -->\n");
			appendSettings(builder,  prefs, server.getPreferencesArray());
	    }

	    /** ACCOUNT SETTINGS **/
		builder.append("<!-- Account Settings -->\n");
		builder.append("<string name=\"accounts\">");
		// Appended unconditionally; with no "accounts" preference this puts the text "null" inside
		// the element.
		builder.append(prefs.get("accounts"));
		builder.append("</string>\n");
		Account[] accounts = Account.getAccounts(context, false);
		for (Account account : accounts) {
			builder.append("<!-- "+account.getAccountName()+" -->\n");
			appendSettings(builder, prefs, account.getPreferencesArray());
		}

		builder.append("</map>\n");
		
		i(builder.toString());
	}

	/**
	 * Emits one element per key present in prefs, in array order; missing keys and values of types
	 * other than String, Boolean and Integer, such as Long or Float, are skipped.
	 */
	private void appendSettings(StringBuilder builder, Map<String, ?> prefs,
			String[] preferencesArray) {		
		for (String key: preferencesArray) {			
			Object o = prefs.get(key);
			if (o == null) continue;
			if (o instanceof String) {
			    builder.append("<string name=\"");
			    builder.append(key);
			    builder.append("\">");
			    builder.append(o);
			    builder.append("</string>\n");
			} else if (o instanceof Boolean) {
			    builder.append("<boolean name=\"");
			    builder.append(key);
			    builder.append("\" value=\"");
			    builder.append(o);
			    builder.append("\" />\n");
			} else if (o instanceof Integer) {
			    builder.append("<integer name=\"");
			    builder.append(key);
			    builder.append("\">");
			    builder.append(o);
			    builder.append("</integer>\n");
			}			
		}
	}	
	
	private String getLogFileName() {
		return getLogFileName(null);
	}
	
	/**
	 * Names derive from the lower-cased TAG: null gives "r2mail2.log", while "zip" and ".zip" both
	 * give "r2mail2.zip".
	 */
	private String getLogFileName(String extension) {
		if (extension == null) {
			return TAG.toLowerCase()+".log";
		} else {
			if (extension.startsWith(".")) {
				return TAG.toLowerCase()+extension;
			} else {
				return TAG.toLowerCase()+"."+extension;
			}
		}
	}
}
