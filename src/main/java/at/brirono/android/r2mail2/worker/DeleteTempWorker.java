/*
 * Deletes the app's temporary files in a WorkManager job that starts five seconds after deleteTemp
 * is called. The deletion is skipped while R2Mail2 reports the temp directories as locked.
 */
package at.brirono.android.r2mail2.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;

import java.util.concurrent.TimeUnit;

public class DeleteTempWorker extends Worker {
    private final FileLogger LOG = FileLogger.getInstance();

    private static final String TAG = "DeleteTempWorker";

    public DeleteTempWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Not unique work: each call queues its own delayed run.
     */
    public static void deleteTemp(Context context) {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DeleteTempWorker.class)
                .setInitialDelay(5, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context)
                .beginWith(workRequest)
                .enqueue();
    }

    @NonNull
    @Override
    public Result doWork() {
        LOG.d(TAG, "DeleteTempWorker started ...");
        // Success is returned whether the deletion ran or was skipped, so WorkManager does not
        // retry a run that found the temp directories locked.
        Result result = Result.success();
        if (!R2Mail2.isTempLocked())
            Util.deleteTemp(getApplicationContext());
        else
            LOG.i("Temp dirs are locked - deletion skipped.");

        LOG.d(TAG, "... DeleteTempWorker finished!");
        return result;
    }
}
