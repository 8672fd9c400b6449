/*
 * Runs attachment downloads as a started Android service. Callers use downloadAttachment to send
 * an intent carrying the attachment id, the message id and a wake-lock id. onStartCommand queues
 * each intent as a Message for one background HandlerThread, so downloads run one after another.
 * ServiceHandler reads the attachment and its message from the local SQLite database, fetches the
 * message through Transport, and finds the matching part among the Exchange file attachments or
 * the MIME parts. It writes that part into a download folder and stores the file path back in
 * message_attachments. Progress, completion, cancellation and errors go through
 * NotificationHelper; each job then ends with cleanup, a reset broadcast, wake-lock release and
 * stopSelf with its start id.
 */
package at.brirono.android.r2mail2.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.CallbackHandlerDummy;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.transport.Transport;
import at.brirono.ews.ExchangeMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.internet.MimeUtility;

import microsoft.exchange.webservices.data.Attachment;
import microsoft.exchange.webservices.data.AttachmentCollection;
import microsoft.exchange.webservices.data.FileAttachment;

/**
 * Started, unbound service. The handler's stopSelf(startId) controls how long it lives, so it
 * keeps running while later start requests are still queued.
 */
public class AttachmentDownloadService extends Service {

    /**
     * Key for the attachment id in the intent.
     */
    public static final String BROADCAST_INTENT_EXTRA_ATTACHMENTID = "at.brirono.android.r2mail2.intent.BROADCAST_INTENT_ATTACHMENTID";

    /**
     * Key for the progress in the intent.
     */
    public static final String BROADCAST_INTENT_EXTRA_PROGRESS = "at.brirono.android.r2mail2.intent.BROADCAST_INTENT_PROGRESS";

    /**
     * Local broadcast sent from the handler's finally block for every download request that
     * carries both ids, with progress -1 and the attachment id, so listeners can clear their
     * progress display.
     */
    public static final String BROADCAST_ACTION_UPDATE_DOWNLOAD_PROGRESS = "at.brirono.android.r2mail2.intent.BROADCAST_ACTION_UPDATE_DOWNLOAD_PROGRESS";
    private static final String TAG = "R2Mail2 AttachmentDownloadService";
    /**
     * Actions we are able to handle.
     */
    private static final String ACTION_DOWNLOAD_ATTACHMENT = "at.brirono.android.r2mail2.intent.action.ACTION_DOWNLOAD_ATTACHMENT";
    /**
     * Keys for the intents. Together these form an order for the mailservice.
     */
    private static final String INTENT_KEY_MSGDBID = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_MSGDBID";
    private static final String INTENT_KEY_ATTACHMENTID = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_ATTACHMENTID";
    /**
     * Carries the id returned by R2Mail2.wlh.getWakeLock; the handler passes it to releaseWakeLock
     * after the job, and -1 means none was sent.
     */
    private static final String INTENT_KEY_WAKELOCKID = "at.brirono.android.r2mail2.intent.key.INTENT_KEY_WAKELOCKID";
    private static FileLogger log = FileLogger.getInstance();
    /**
     * Reference to application singleton.
     */
    private R2Mail2 app;
    /**
     * Shared NotificationHelper instance; every progress, finish, cancel and error report for a
     * download goes through it.
     */
    private NotificationHelper notificationHelper;
    /**
     * The message database.
     */
    private MessageDatabase db;

    /**
     * Looper and handler for the service.
     */
    private volatile Looper mServiceLooper;
    /**
     * Both are set in onCreate, before any onStartCommand call uses the handler; quitting the
     * looper in onDestroy ends the worker thread.
     */
    private volatile ServiceHandler mServiceHandler;

    /**
     * Downloads the attachment with the given id. It must be in the database.
     */
    public static void downloadAttachment(Context ctx, int attachmentId, int msgDbId, String filename) {
        // create an intent to download the attachment
        Intent i = new Intent();
        i.setClass(ctx, AttachmentDownloadService.class);
        i.setAction(ACTION_DOWNLOAD_ATTACHMENT);
        i.putExtra(INTENT_KEY_ATTACHMENTID, attachmentId);
        i.putExtra(INTENT_KEY_MSGDBID, msgDbId);
        // The wake lock is taken here in the caller, before the service starts, so the device can
        // stay awake from request time until the handler releases it with this id.
        i.putExtra(INTENT_KEY_WAKELOCKID, R2Mail2.wlh.getWakeLock(20000, "R2Mail2 MailService"));

        //mark it as downloading in the notificationhelper
        NotificationHelper.getInstance().notifyDownloadAttachment(attachmentId, msgDbId, filename);
        // start the service
        ctx.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.d(TAG, "Creating AttachmentDownloadService ...");
        app = (R2Mail2) getApplication();
        this.notificationHelper = NotificationHelper.getInstance();

        // The database is obtained through the application here and handed back with closeMsgDb in
        // onDestroy whenever it is non-null.
        this.db = R2Mail2.getMsgDb(this.app);
        // start a thread for the service and as a consequence a queue for the jobs
        HandlerThread thread = new HandlerThread(TAG);
        // The thread must be started before getLooper, which waits until the looper is prepared;
        // every job then runs on this one thread in arrival order.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.db != null) {
            R2Mail2.closeMsgDb(this.app);
        }
        if (mServiceLooper != null) {
            // Quitting discards any messages still queued, but stopSelf(startId) normally lets the
            // service be destroyed only after the newest request has been handled.
            mServiceLooper.quit();
        }
        log.d(TAG, "... AttachmentDownloadService finished");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.i(TAG, "AttachmentDownloadService received start id " + startId + " and flag " + flags + ": " +
                intent);
        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        // The start id travels with the message so the handler can call stopSelf with it; the
        // service then stops only if no newer start request has arrived.
        msg.arg1 = startId;
        msg.obj = intent;
        // onStartCommand returns at once; the download itself runs on the worker thread.
        mServiceHandler.sendMessage(msg);

        // If we get killed, after returning from here, restart
        return START_REDELIVER_INTENT;
    }

    /**
     * Ensures that the given file lies within the given download folder.
     */
    private static void checkDownloadLocation(String downloadDir, File downloadFile) throws IOException {
        // Canonical paths resolve '..' segments and symbolic links, so a stored name that climbs
        // out of downloadDir is caught here, before any file is opened.
        String basePath = new File(downloadDir).getCanonicalPath();
        String filePath = downloadFile.getCanonicalPath();
        // The separator suffix matters: with base /data/files, the path /data/files2/a passes a
        // plain prefix test but fails against /data/files/. A path equal to the folder itself is
        // rejected too.
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid attachment file name: " + downloadFile.getName());
        }
    }

    /**
     * Handler that does the actual processing of the service intents.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // wake lock acquired when the download was requested
            Intent intent = (Intent) msg.obj;
            // The wake-lock id is read before the action check, so the lock is released even for
            // an unknown action or missing ids.
            int wakeLockId = intent.getIntExtra(INTENT_KEY_WAKELOCKID, -1);
            // handle intent
            if (ACTION_DOWNLOAD_ATTACHMENT.equals(intent.getAction())) {
                int attachmentId = intent.getIntExtra(INTENT_KEY_ATTACHMENTID, -1);
                int msgDbId = intent.getIntExtra(INTENT_KEY_MSGDBID, -1);
                // -1 is the getIntExtra default, so a request missing either id skips the
                // download. It still releases its wake lock and passes its start id to stopSelf.
                if (attachmentId != -1 && msgDbId != -1) {
                    log.d("downloading attachment with id " + attachmentId + " from message with id " + msgDbId);
                    //add an intent to reset the progress so the user knows the process finished
                    Intent resetProgress = new Intent();
                    resetProgress.setAction(BROADCAST_ACTION_UPDATE_DOWNLOAD_PROGRESS);
                    // The reset intent is built before the try so the finally block can always
                    // send it, whatever happens during the download.
                    resetProgress.putExtra(BROADCAST_INTENT_EXTRA_PROGRESS, -1);
                    resetProgress.putExtra(BROADCAST_INTENT_EXTRA_ATTACHMENTID, attachmentId);

                    Cursor c = null;
                    // filename is declared outside the try so the catch blocks can pass it to the
                    // error notification; it stays null if a failure comes before the attachment
                    // row is read.
                    String filename = null;
                    try {
                        SQLiteDatabase db = AttachmentDownloadService.this.db.getDb();
                        // retrieve data about this attachment
                        String[] cols = {"a_msgid", "a_filename"};
                        String where = "_id = ?";
                        String[] whereArgs = {attachmentId + ""};

                        // Looks the attachment up by primary key and reads only the first row. If
                        // there is none, nothing more happens apart from the finally cleanup, and
                        // no error is shown.
                        c = db.query("message_attachments", cols, where, whereArgs, null, null, null);
                        int msgId;

                        if (c.moveToFirst()) {
                            msgId = c.getInt(0);
                            // filename as stored in the database, possibly MIME encoded
                            String rawFilename = c.getString(1);
                            try {
                                // Decodes RFC 2047 encoded words for display. Only notifications
                                // use the decoded name; matching against the server part and
                                // naming the file both use rawFilename.
                                filename = MimeUtility.decodeText(rawFilename);
                            } catch (UnsupportedEncodingException ex) {
                                filename = rawFilename;
                            }
                            // Closes the first cursor before c is reused for the message query,
                            // because finally closes only the cursor c holds last.
                            c.close();

                            // retrieve data bout the corresponding message
                            String[] msgCols = {"m_account", "m_folder", "m_remote_uuid", "m_lodaed"};
                            String msgWhere = "_id = ?";
                            String[] msgWhereArgs = {msgId + ""};
                            c = db.query("messages", msgCols, msgWhere, msgWhereArgs, null, null, null);

                            // Continues only when the message row exists and column 3 is null or
                            // 0; otherwise the case is logged below.
                            if (c.moveToFirst() && (c.isNull(3) || c.getInt(3) == 0)) {
                                if (rawFilename != null) {
                                    javax.mail.Message mail = null;
                                    Account acc;
                                    // get message object
                                    acc = new Account(AttachmentDownloadService.this.app, c.getString(0));
                                    Transport t = Transport.getInstance(AttachmentDownloadService.this.app, acc, new CallbackHandlerDummy());
                                    // Looks the message up on the server by folder and remote
                                    // uuid; null means it was not found and leads to the error
                                    // branch below.
                                    mail = t.getMessage(c.getString(1), c.getString(2));
                                    if (mail != null) {
                                        // Two paths: Exchange messages expose an attachment
                                        // collection, while any other message is searched through
                                        // its MIME parts.
                                        if (mail instanceof ExchangeMessage) {
                                            ExchangeMessage em = (ExchangeMessage) mail;
                                            AttachmentCollection attCollection = em.getAttachments();
                                            boolean found = false;
                                            if (attCollection != null) {
                                                for (Attachment att : attCollection) {
                                                    if (att instanceof FileAttachment) {
                                                        FileAttachment fatt = (FileAttachment) att;
                                                        // The Exchange path compares names case-sensitively,
                                                        // unlike the MIME path below, which uses
                                                        // equalsIgnoreCase.
                                                        if (fatt.getName().equals(rawFilename)) {
                                                            found = true;
                                                            // download attachment
                                                            File downloadFile;
                                                            String downloadDir;
                                                            // The app's external Downloads folder is used only
                                                            // when external storage is mounted and
                                                            // FILE_STORE_PREFIX is non-empty; otherwise the
                                                            // internal files folder is used.
                                                            if (Environment.getExternalStorageState().equals(
                                                                    Environment.MEDIA_MOUNTED) && R2Mail2.FILE_STORE_PREFIX.length() != 0) {
                                                                downloadDir = AttachmentDownloadService.this.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                                                            } else {
                                                                downloadDir = AttachmentDownloadService.this.app.getFilesDir().getAbsolutePath();
                                                            }
                                                            downloadFile = Util.getDownloadFile(downloadDir, rawFilename);
                                                            // Checks the path built from the raw server name
                                                            // before FileOutputStream creates or truncates the
                                                            // file.
                                                            checkDownloadLocation(downloadDir, downloadFile);
                                                            FileOutputStream fos = new FileOutputStream(downloadFile);

                                                            // load writes the whole attachment to the stream in
                                                            // one call, so this path sends no progress and does
                                                            // not check for cancellation.
                                                            fatt.load(fos);

                                                            // and update the database
                                                            ContentValues values = new ContentValues();
                                                            values.put("a_filepath", downloadFile.getAbsolutePath());
                                                            // Records the local path in the attachment row so
                                                            // the saved file can be found later; the update is
                                                            // keyed by attachment id.
                                                            db.update("message_attachments", values, "_id = ?", new String[]{"" + attachmentId});
                                                            AttachmentDownloadService.this.notificationHelper.notifyDownloadAttachmentFinished(attachmentId, filename);
                                                        }
                                                    }
                                                }
                                            }
                                            // Reached with found still false when the collection
                                            // is null or no file attachment has a matching name.
                                            if (!found) {
                                                log.e("Could not find attachment " + rawFilename + " in corresponding mail!");
                                                AttachmentDownloadService.this.notificationHelper.notifyDownloadAttachmentError(attachmentId, getString(R.string.mailservice_error_download_attachment), filename);
                                            }
                                        } else {
                                            // Only Multipart content is searched; any other
                                            // content type ends without a download or an error
                                            // notification.
                                            Object content = mail.getContent();
                                            boolean found = false;
                                            List<Part> parts = new ArrayList<>();
                                            if (content instanceof Multipart) {
                                                Multipart multipart = (Multipart) content;
                                                parts.addAll(Util.getParts(multipart));
                                                for (Part part : parts) {
                                                    if (part.getFileName() != null
                                                            && part.getFileName().equalsIgnoreCase(rawFilename)) {
                                                        found = true;
                                                        // download attachment
                                                        int attSize = part.getSize();
                                                        File downloadFile;
                                                        String downloadDir;
                                                        if (Environment.getExternalStorageState().equals(
                                                                Environment.MEDIA_MOUNTED) && R2Mail2.FILE_STORE_PREFIX.length() != 0) {
                                                            downloadDir = AttachmentDownloadService.this.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                                                        } else {
                                                            downloadDir = AttachmentDownloadService.this.app.getFilesDir().getAbsolutePath();
                                                        }
                                                        downloadFile = Util.getDownloadFile(downloadDir, rawFilename);
                                                        checkDownloadLocation(downloadDir, downloadFile);
                                                        InputStream bis = part.getInputStream();
                                                        FileOutputStream fos = new FileOutputStream(downloadFile);
                                                        byte[] buf = new byte[4096];
                                                        int read = 0;
                                                        int total = 0;
                                                        // stop early if the download was cancelled
                                                        while ((read = bis.read(buf)) > 0 && R2Mail2.downloadingAttachments.contains(attachmentId)) {
                                                            fos.write(buf, 0, read);
                                                            total += read;
                                                            // Progress is sent only when the running total is an
                                                            // exact multiple of 40960, for example after ten
                                                            // full 4096-byte reads. Short reads move total off
                                                            // those multiples and skip updates.
                                                            if (total % 40960 == 0) {
                                                                // Integer percentage: with total 40960 and attSize
                                                                // 100000, 4096000 / 100000 gives 40. The result is
                                                                // capped at 100 because getSize can differ from the
                                                                // bytes actually read.
                                                                int progress = total * 100 / attSize;
                                                                if (progress > 100) {
                                                                    progress = 100;
                                                                }
                                                                AttachmentDownloadService.this.notificationHelper.notifyDownloadAttachmentProgress(attachmentId, progress, filename);
                                                            }
                                                        }
                                                        // Both streams are closed before the cancellation
                                                        // check so a partial file can be deleted.
                                                        fos.close();
                                                        bis.close();
                                                        // The same set is checked again: if the id is gone,
                                                        // the partial file is deleted and a cancel
                                                        // notification sent, and the database is left
                                                        // untouched.
                                                        if (!R2Mail2.downloadingAttachments.contains(attachmentId)) {
                                                            log.d("download aborted deleting file");
                                                            downloadFile.delete();
                                                            AttachmentDownloadService.this.notificationHelper.notifyDownloadAttachmentCancel(attachmentId);
                                                        } else {
                                                            // and update the database
                                                            ContentValues values = new ContentValues();
                                                            values.put("a_filepath", downloadFile.getAbsolutePath());
                                                            db.update("message_attachments", values, "_id = ?", new String[]{"" + attachmentId});
                                                            AttachmentDownloadService.this.notificationHelper.notifyDownloadAttachmentFinished(attachmentId, filename);
                                                        }
                                                        // Only the first matching part is downloaded.
                                                        break;
                                                    }
                                                }
                                                // Reached when no part has a file name equal,
                                                // ignoring case, to the stored name.
                                                if (!found) {
                                                    log.e("Could not find attachment " + rawFilename + " in corresponding mail!");
                                                    AttachmentDownloadService.this.notificationHelper.notifyDownloadAttachmentError(attachmentId, getString(R.string.mailservice_error_download_attachment), filename);

                                                }
                                            }
                                        }
                                    } else {
                                        // The message was not found on the server. The user gets
                                        // an error, and for any account type other than POP the
                                        // local copy of the message is removed.
                                        log.d("Message with uid " + c.getString(2) + " is not in folder " + c.getString(1) + " remove msg from db.");
                                        AttachmentDownloadService.this.notificationHelper.notifyDownloadAttachmentError(attachmentId, getString(R.string.mailservice_error_download_attachment), getString(R.string.mailservice_error_message_not_found));
                                        if (!acc.getAccountType().equals("POP")) {
                                            AttachmentDownloadService.this.db.removeMessage(c.getString(0), c.getString(1), c.getString(2), false);
                                        }
                                    }
                                } else {
                                    log.d("Error downloading attachment:\n\tfilename: " + rawFilename + "\n\tdownloaded: " + (c.isNull(3) || c.getInt(3) == 0));
                                }
                            } else {
                                log.d("Error downloading attachment:\n\tfilename: " + rawFilename + "\n\tdownloaded: " + (c.isNull(3) || c.getInt(3) == 0));
                            }
                        }
                    } catch (NoSuchProviderException ex) {
                        // Every failure, checked or runtime, ends in the same log entry and the
                        // same generic error notification.
                        log.e("Error downloading attachment: " + attachmentId, ex.getStackTrace());
                        AttachmentDownloadService.this.notificationHelper.notifyDownloadAttachmentError(attachmentId, getString(R.string.mailservice_error_download_attachment), filename);
                    } catch (IOException ex) {
                        log.e("Error downloading attachment: " + attachmentId, ex.getStackTrace());
                        AttachmentDownloadService.this.notificationHelper.notifyDownloadAttachmentError(attachmentId, getString(R.string.mailservice_error_download_attachment), filename);
                    } catch (MessagingException ex) {
                        log.e("Error downloading attachment: " + attachmentId, ex.getStackTrace());
                        AttachmentDownloadService.this.notificationHelper.notifyDownloadAttachmentError(attachmentId, getString(R.string.mailservice_error_download_attachment), filename);
                    } catch (NoSuchAlgorithmException ex) {
                        log.e("Error downloading attachment: " + attachmentId, ex.getStackTrace());
                        AttachmentDownloadService.this.notificationHelper.notifyDownloadAttachmentError(attachmentId, getString(R.string.mailservice_error_download_attachment), filename);
                    } catch (Exception ex) {
                        log.e("Error downloading attachment: " + attachmentId, ex.getStackTrace());
                        AttachmentDownloadService.this.notificationHelper.notifyDownloadAttachmentError(attachmentId, getString(R.string.mailservice_error_download_attachment), filename);
                    } finally {
                        // Closes whichever cursor was opened last; an earlier one was already
                        // closed before c was reassigned.
                        if (c != null) {
                            c.close();
                        }
                        //reset the download status
                        R2Mail2.downloadingAttachments.remove(Integer.valueOf(attachmentId));
                        // Runs on success, error and cancel alike. The id was just removed from
                        // downloadingAttachments (the boxed value selects remove(Object)), and the
                        // reset broadcast tells listeners the download has ended.
                        LocalBroadcastManager.getInstance(AttachmentDownloadService.this.app).sendBroadcast(resetProgress);
                    }
                }
            }

            // The wake lock is released after every message, whatever the outcome; stopSelf with
            // this message's start id then stops the service only if no newer request is pending.
            if (wakeLockId != -1) {
                R2Mail2.wlh.releaseWakeLock(wakeLockId);
            }
            // stopSelf(msg.arg1) so we only stop once all messages are processed!
            AttachmentDownloadService.this.stopSelf(msg.arg1);
        }
    }
}
