/*
 * Runs one picture operation, chosen by an integer task code, over a fixed list of picture ids off
 * the main thread. onPreExecute shows a progress message that matches the code through the
 * callback handler. doInBackground then works through the ids: it deletes database records,
 * decrypts each picture into the system media store, or builds a multiple-send intent of provider
 * URIs for another app or the message composer. onPostExecute hides the progress, shows any error
 * string the background step returned, and then tells the listener which task ran.
 */
package at.brirono.android.r2mail2.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.CallbackHandlerDummy;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.activity.MessageComposer;
import at.brirono.android.r2mail2.crypto.AESEncryptedFile;
import at.brirono.android.r2mail2.crypto.EncryptedStreamException;
import at.brirono.android.r2mail2.provider.Picture;
import at.brirono.android.r2mail2.provider.PictureDatabase;
import at.brirono.android.r2mail2.provider.PictureProvider;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Background task to:
 * <UL>
 * <LI>Delete pictures</LI>
 * <LI>Export pictures to the MediaStore</LI>
 * <LI>Share pictures with other apps</LI>
 * <LI>Send pictures by e-mail</LI>
 * </UL>
 */
public class AsyncImageTask extends AsyncTask<Void, Void, String> {

    /**
     * Task codes passed to the constructor; any other value matches no switch case, so the task
     * shows no progress, does no work and still hides the progress and notifies the listener.
     */
    public static final int TASK_DELETE = 0;
    public static final int TASK_EXPORT = 1;
    public static final int TASK_SHARE  = 2;
    public static final int TASK_EMAIL  = 3;

    private FileLogger log;
    private final Context mContext;
    private final int mTask;
    private final CallbackHandler mHandler;
    private final PictureDatabase mPicDb;

    /**
     * Unboxed copy of the caller's ids made once in the constructor, so later changes to the
     * caller's list do not reach the task.
     */
    long[] mIdsToProcess;

    private final OnTaskFinishedListener mOnTaskFinishedListener;

    public interface OnTaskFinishedListener {
        public void onTaskFinished(int task);
    }

    /**
     * itemIds must be non-null because its size is read straight away, and a null element would
     * throw when unboxed. The listener may be null.
     */
    public AsyncImageTask(Context context, int task, ArrayList<Long> itemIds, CallbackHandler handler, OnTaskFinishedListener listener) {

        log = FileLogger.getInstance();
        mContext = context;
        this.mTask = task;
        mIdsToProcess = new long[itemIds.size()];

        for (int i=0;i<itemIds.size();i++) {
            mIdsToProcess[i] = itemIds.get(i).longValue();
        }

        // A null handler is replaced by a dummy so onPreExecute and onPostExecute can call
        // mHandler without null checks.
        if (handler == null) {
            mHandler = new CallbackHandlerDummy();
        } else {
            mHandler = handler;
        }

        mOnTaskFinishedListener = listener;

        this.mPicDb = PictureDatabase.getInstance(mContext);

    }

    @Override
    protected void onPreExecute() {

        switch (mTask) {
            case TASK_DELETE: mHandler.showProgressDialog(mContext.getString(R.string.gallery_deleting_images), false, null); break;
            case TASK_EXPORT: mHandler.showProgressDialog(mContext.getString(R.string.gallery_exporting_images), false, null); break;
            // Share and e-mail fall through to the same "preparing" message because both only
            // collect URIs.
            case TASK_SHARE:
            case TASK_EMAIL: mHandler.showProgressDialog(mContext.getString(R.string.gallery_preparing_images), false, null); break;
        }

    }

    @Override
    protected String doInBackground(Void... nothing) {

        if (mIdsToProcess != null) {

            switch (mTask) {

                case TASK_DELETE: {

                    for (long id : mIdsToProcess) {
                        // Deletion has no error path, so this case always returns null and counts
                        // as success.
                        mPicDb.deletePicture(id);
                    }

                    break;
                }

                case TASK_EXPORT: {

                    ContentResolver cr = mContext.getContentResolver();

                    // The first picture that fails ends the loop and returns its message; pictures
                    // exported before it stay in the media store and later ones are not tried.
                    for (long id : mIdsToProcess) {
                        try {
                            Picture pic = mPicDb.getPicture(id);
                            // Picture files are stored encrypted with AES in CBC mode, and the
                            // record's key and IV are set before the input stream is requested so
                            // the stream can decrypt.
                            AESEncryptedFile encFile = new AESEncryptedFile(new File(pic.getFilepath()), "AES/CBC/PKCS7Padding", true);
                            encFile.setKeyAndIV(pic.getKeyAndIV());
                            // The decrypted stream is decoded to a bitmap and inserted under the
                            // picture's file name with no description.
                            MediaStore.Images.Media.insertImage(cr, BitmapFactory.decodeStream(encFile.getInputStream()), pic.getFilename(), null);
                        } catch (EncryptedStreamException e) {
                            log.e("Error exporting picture to MediaStore: " + e.getMessage(), e.getStackTrace());
                            return "Error exporting picture to media store: " + e.getMessage();
                        } catch (IOException e) {
                            log.e("Error exporting picture to MediaStore: " + e.getMessage(), e.getStackTrace());
                            return "Error exporting picture to media store: " + e.getMessage();
                        } catch (NoSuchAlgorithmException e) {
                            log.e("Error exporting picture to MediaStore: " + e.getMessage(), e.getStackTrace());
                            return "Error exporting picture to media store: " + e.getMessage();
                        }
                    }

                    break;
                }

                case TASK_SHARE: {

                    // Sharing hands out content URIs from the picture provider rather than file
                    // paths; the read-permission grant lets the receiving app open them, and every
                    // picture is declared as JPEG.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    ArrayList<Uri> uris = new ArrayList<Uri>();

                    for (long id : mIdsToProcess) {
                        uris.add(PictureProvider.getPictureUri(id));
                    }

                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    sendIntent.setType("image/jpeg");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mContext.startActivity(sendIntent);

                    break;
                }

                case TASK_EMAIL: {

                    // E-mail targets the app's own MessageComposer explicitly, with the same
                    // action and URI list but no MIME type or grant flag.
                    Intent sendIntent = new Intent(mContext, MessageComposer.class);
                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

                    ArrayList<Uri> uris = new ArrayList<Uri>();

                    for (long id : mIdsToProcess) {
                        uris.add(PictureProvider.getPictureUri(id));
                    }

                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    mContext.startActivity(sendIntent);

                    break;
                }
            }

        }

        // A null result means success; onPostExecute shows an error only for a non-null string.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {

        mHandler.hideProgressDialog();

        if (result != null) {
            mHandler.showError(result);
        }

        // The listener is told on success and on error alike, after the progress is hidden.
        if (mOnTaskFinishedListener != null) {
            mOnTaskFinishedListener.onTaskFinished(mTask);
        }

    }
}
