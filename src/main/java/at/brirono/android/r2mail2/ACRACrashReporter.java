/*
 * Sends ACRA crash reports by writing each report field to the shared file logger. It then opens a
 * plain-text send intent to the configured support address, with the app version in the subject
 * and the zipped log attached when one can be made.
 */
package at.brirono.android.r2mail2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

public class ACRACrashReporter implements ReportSender {

    private final Context context;
    private final FileLogger log = FileLogger.getInstance();

    public ACRACrashReporter(Context context) {
        this.context = context;
    }


    @Override
    public void send(CrashReportData crashReportData) {
        log.e("ACRA Crash REPORT:\n================");
        for (ReportField key : crashReportData.keySet()) {
            log.e(key.name() + " = " + crashReportData.get(key));
        }
        log.e("================");

        // Falls back to UNKNOWN when the package manager cannot find this package, so the subject
        // still reads, for example, "R2Mail2 UNKNOWN".
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            version = "UNKNOWN";
        }
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // Starting an activity from a context that is not an activity requires this flag.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("text/plain");
        // The recipient comes from the prefKeySupportEmail preference, with a built-in default
        // when that preference is unset.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{PreferenceManager.getDefaultSharedPreferences(context).getString("prefKeySupportEmail", "support@mailclient.example")});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("R2Mail2 %s", version));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "CRASHREPORT!");

        // A null zip or an IOException leaves the mail without an attachment; the intent is still
        // started below.
        try {
            File zipfile = log.zip(context);
            if (zipfile != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Util.getUriFromFile(context, zipfile));
            }
        } catch (IOException e) {
            //ignore
        }

        context.startActivity(emailIntent);
    }
}
