/*
 * Runs mailbox housekeeping as WorkManager jobs, in one of two modes chosen by the input data.
 * With no store file, a run deletes old messages and can empty every account's trash. It then
 * reorganizes either the store files the database reports as needing cleanup or, on request, all
 * of them. With a store file, only that file is reorganized, and it sits in R2Mail2.blockedStores
 * while that happens. init schedules the periodic run, reorganize and reorganizeMailboxStore queue
 * one-off runs, and cancel stops the periodic one.
 */
package at.brirono.android.r2mail2.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.OEMVariables;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.provider.MessageDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class CleanupWorker extends Worker {
    private static final FileLogger LOG = FileLogger.getInstance();

    private static final String TAG = "CleanupWorker";

    private static final String WORKER_KEY_STORE_FILE = "at.brirono.r2mail2.worker.cleanup.WORKER_KEY_STORE_FILE";
    private static final String WORKER_KEY_CLEANUP_ALL = "at.brirono.r2mail2.worker.cleanup.WORKER_KEY_CLEANUP_ALL";
    private static final String WORKER_TAG_PERIODIC = "at.brirono.r2mail2.worker.cleanup.periodic";
    private static final String WORKER_TAG_REORGANIZE = "at.brirono.r2mail2.worker.cleanup.reorganize";

    /**
     * Reads the interval in days from preferences, defaulting to "1". A value of "-1" returns
     * without enqueueing or cancelling anything. update=true replaces an existing periodic job
     * with the new interval; false keeps the existing job.
     */
    public static void init(Context context, boolean update) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String interval_raw = sharedPref.getString("prefKeyCleanupInterval", "1");
        if (interval_raw == null || interval_raw.equals("-1")) return;

        Calendar currentDate = Calendar.getInstance();
        Calendar dueDate = Calendar.getInstance();
        // Only the hour is set; minutes and seconds stay as now. At 14:30 the due time is 02:30
        // today, which has passed, so it moves to 02:30 tomorrow and the delay is 12 hours. At
        // 01:10 it is 02:10 today, one hour away.
        dueDate.set(Calendar.HOUR_OF_DAY, 2);
        if (dueDate.before(currentDate)) {
            dueDate.add(Calendar.DAY_OF_YEAR, 1);
        }
        long initialDelay = dueDate.getTimeInMillis() - currentDate.getTimeInMillis();
        // Clamped so setInitialDelay never receives a negative value.
        if (initialDelay < 0) initialDelay = 0;

        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .build();

        // A non-numeric interval string makes Long.parseLong throw NumberFormatException here.
        PeriodicWorkRequest periodicWorkRequest =
                new PeriodicWorkRequest.Builder(CleanupWorker.class, Long.parseLong(interval_raw), TimeUnit.DAYS)
                        .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                        .setConstraints(constraints)
                        .addTag(CleanupWorker.WORKER_TAG_PERIODIC)
                        .build();

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(CleanupWorker.WORKER_TAG_PERIODIC, update ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
    }

    /**
     * Queues a one-off run for a single store file; it is not unique work, so each call adds
     * another run.
     */
    public static void reorganizeMailboxStore(Context context, String storeFile) {
        Data data = new Data.Builder()
                .putString(WORKER_KEY_STORE_FILE, storeFile)
                .build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(CleanupWorker.class)
                .setInputData(data)
                .build();
        WorkManager.getInstance(context)
                .beginWith(workRequest)
                .enqueue();
    }

    /**
     * Queues a one-off full cleanup; cleanupAll true reorganizes every store file instead of only
     * those needing cleanup.
     */
    public static void reorganize(Context context, boolean cleanupAll) {
        Data data = new Data.Builder()
                .putBoolean(WORKER_KEY_CLEANUP_ALL, cleanupAll)
                .build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(CleanupWorker.class)
                .setInputData(data)
                .addTag(CleanupWorker.WORKER_TAG_REORGANIZE)
                .build();
        WorkManager.getInstance(context)
                .beginWith(workRequest)
                .enqueue();
    }

    /**
     * Cancels only the periodic job, by its unique name; one-off runs already queued are not
     * affected.
     */
    public static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORKER_TAG_PERIODIC);
    }

    public CleanupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        LOG.d(TAG, "CleanupWorker created ...");
    }

    @NonNull
    @Override
    public Result doWork() {
        LOG.d(TAG, "CleanupWorker started ...");
        String storeFile = getInputData().getString(WORKER_KEY_STORE_FILE);
        boolean cleanupAll = getInputData().getBoolean(WORKER_KEY_CLEANUP_ALL, false);

        // The result stays success on every path, even when a reorganization fails, because those
        // IOExceptions are caught and logged.
        Result result = Result.success();

        if (storeFile == null) {
            MessageDatabase msgDb = R2Mail2.getMsgDb(getApplicationContext());
            msgDb.removeOldMessages(OEMVariables.DELETE_OLD_MESSAGES_FROM_SERVER);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Emptying trash and removing deleted messages happen only when this preference is on;
            // it defaults to off.
            if (sharedPref.getBoolean("prefKeyCleanupEmptyTrash", false)) {
                Account[] accounts = Account.getAccounts(getApplicationContext(), false);
                for (Account account : accounts) {
                    msgDb.emptyTrash(account);
                }
                msgDb.removeDeleted();
            }

            ArrayList<String> storeFiles;
            if (cleanupAll)
                storeFiles = msgDb.getAllStoreFiles(null);
            else
                storeFiles = msgDb.getFolderCleanUpNeeded();
            // The list of store files has to be read before this call, because the database is
            // closed here, before any file is reorganized.
            R2Mail2.closeMsgDb(getApplicationContext());

            LOG.d("Reorganizing following store files: " + storeFiles.toString());
            for (String targetFile : storeFiles) {
                reorganiseStoreFile(targetFile);
            }
        } else {
            reorganiseStoreFile(storeFile);
        }

        LOG.d(TAG, "... CleanupWorker finished!");
        return result;
    }

    private void reorganiseStoreFile(String targetFile) {
        LOG.i(TAG, "Start reorganization of store file " + targetFile + " ...");
        try {
            // The file is blocked before reorganizing and unblocked in finally, so it is released
            // whether reorganize returns or throws.
            R2Mail2.blockedStores.add(targetFile);
            R2Mail2.getMBoxFileManager().reorganize(targetFile);
        } catch (IOException ex) {
            LOG.e(TAG, "Error reorganizing store file " + targetFile + ": " + ex.getMessage(), ex.getStackTrace());
        } finally {
            R2Mail2.blockedStores.remove(targetFile);
        }
        LOG.i(TAG, "... finished reorganization");
    }
}
