/*
 * Schedules one delayed mail-check job for each account that needs periodic checking. Each job
 * requires a connected network and carries the account id as input data. Jobs are unique per
 * account, named by the sync prefix plus the account id, so rescheduling one account affects only
 * its own job. A worker run logs its start and end and reports success.
 */
package at.brirono.android.r2mail2.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.FileLogger;

import java.util.concurrent.TimeUnit;

public class MailSyncWorker extends Worker {
    private static final FileLogger LOG = FileLogger.getInstance();

    private static final String TAG = "MailSyncWorker";

    private static final String WORKER_KEY_ACCOUNT_ID = "at.brirono.r2mail2.worker.mailsync.WORKER_KEY_ACCOUNT_ID";
    private static final String WORKER_TAG_SYNC_PREFIX = "at.brirono.r2mail2.worker.mailsync.SYNC";

    /**
     * Built fresh for each request; runs wait until a connected network is available.
     */
    private static Constraints getNetworkConstraint() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    public static void init(Context context, boolean update) {
        Account[] accounts = Account.getAccounts(context, false);
        for (Account account : accounts) {
            if (account.needsPeriodicMailCheck()) {
                long initialDelay = account.nextMailboxCheckDelay();
                // A negative delay from the account skips only that account; the loop goes on with
                // the next one.
                if (initialDelay < 0) continue;

                Data data = new Data.Builder()
                        .putString(WORKER_KEY_ACCOUNT_ID, account.getId())
                        .build();
                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(MailSyncWorker.class)
                        .setInputData(data)
                        .setConstraints(getNetworkConstraint())
                        .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                        .build();
                // update=true replaces the account's pending job and so resets its delay; false
                // keeps an existing job and drops the new request.
                WorkManager.getInstance(context)
                        .enqueueUniqueWork(WORKER_TAG_SYNC_PREFIX + account.getId(), update ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, workRequest);
            }
        }
    }

    public MailSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        LOG.d(TAG, "MailSyncWorker created ...");
    }

    @NonNull
    @Override
    public Result doWork() {
        LOG.d(TAG, "MailSyncWorker started ...");

        Result result = Result.success();

        LOG.d(TAG, "... MailSyncWorker finished!");
        return result;
    }
}
