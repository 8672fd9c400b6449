package at.brirono.android.r2mail2.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.activity.CustomDialog;

import java.lang.ref.WeakReference;

/**
 * Subclasses do the work in doInBackground. This base class handles the progress UI and the error
 * reporting around that work.
 */
public abstract class BasicAsyncTask extends AsyncTask<Void, Void, BasicAsyncTask.BasicAsyncTaskResult> {

    protected FileLogger LOG = FileLogger.getInstance();

    private ProgressDialog mProgressDialog = null;

    /**
     * A weak reference keeps the task from holding the activity alive once it is gone. Every use
     * has to allow for getContext() returning null.
     */
    private final WeakReference<Context> mContext;
    protected final CallbackHandler mCallbackHandler;
    private final String mProgressText;
    private final TextView mOverlayProgressText;
    private final View mProgressOverlayView;

    private BasicAsyncTaskCallback mBasicAsyncTaskCallback;

    /**
     * This task performs one unit of work without user interaction and shows a feedback to the user.
     * @param context to start the task with
     * @param callback {@link BasicAsyncTaskCallback} to receive the result
     * @param callbackHandler {@link CallbackHandler} to handle the result generically
     * @param progressString string resource that will be shown while the task is executed
     * @param progressOverlayView to be shown during the task and hidden when the task is finished
     * @param overlayProgressText to be set with the progressString
     */
    public BasicAsyncTask(Context context, BasicAsyncTaskCallback callback, CallbackHandler callbackHandler, int progressString, View progressOverlayView, TextView overlayProgressText) {

        mContext = new WeakReference<Context>(context);
        mBasicAsyncTaskCallback = callback;
        mCallbackHandler = callbackHandler;
        
        // Resource ids are positive, so 0 or a negative value means no progress text. The string
        // is resolved in the constructor, and an empty string is used if the context has already
        // been collected.
        if(progressString > 0)
        	mProgressText = getString(progressString);
        else
        	mProgressText = null;
        
        mProgressOverlayView = progressOverlayView;
        mOverlayProgressText = overlayProgressText;
    }

    /**
     * This task performs one unit of work without user interaction and shows a feedback to the user.
     * @param context to start the task with
     */
    public BasicAsyncTask(Context context, int progressString) {
        this(context, null, null, progressString, null, null);
    }

    /**
     * This task performs one unit of work without user interaction and shows a feedback to the user.
     * @param context to start the task with
     * @param callback {@link BasicAsyncTaskCallback} to receive the result
     */
    public BasicAsyncTask(Context context, BasicAsyncTaskCallback callback, int progressString) {
        this(context, callback, null, progressString, null, null);
    }

    /**
     * This task performs one unit of work without user interaction and shows a feedback to the user.
     * @param context to start the task with
     * @param callbackHandler {@link CallbackHandler} to handle the result generically
     * @param progressString string resource that will be shown while the task is executed
     */
    public BasicAsyncTask(Context context, CallbackHandler callbackHandler, int progressString) {
        this(context, null, callbackHandler, progressString, null, null);
    }

    /**
     * This task performs one unit of work without user interaction and shows a feedback to the user.
     * @param context to start the task with
     * @param progressString string resource that will be shown while the task is executed
     * @param progressOverlayView to be shown during the task and hidden when the task is finished
     * @param overlayProgressText to be set with the progressString
     */
    public BasicAsyncTask(Context context, int progressString, View progressOverlayView, TextView overlayProgressText) {
        this(context, null, null, progressString, progressOverlayView, overlayProgressText);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Only one form of progress is shown, in this priority: the overlay view, then the
        // callback handler, then a ProgressDialog of our own. The ProgressDialog needs both some
        // text and a live context.
        if (mProgressOverlayView != null) {
            mProgressOverlayView.setVisibility(View.VISIBLE);
            if (mOverlayProgressText != null) {
            	mOverlayProgressText.setText(mProgressText);
            }
        } else  if (mCallbackHandler != null) {
            mCallbackHandler.showProgressDialog(mProgressText, false, null);
        } else if (mProgressText != null && getContext() != null) {
            mProgressDialog = ProgressDialog.show(getContext(), "",
            		mProgressText, true, false, null);
        }

    	
    }

    /**
     * This overload with a String argument does not override AsyncTask's varargs onProgressUpdate,
     * so publishProgress never reaches it. It has to be called directly on the UI thread.
     */
    protected void onProgressUpdate(String progressText) {

    	if (mOverlayProgressText != null) {
    		mOverlayProgressText.setText(progressText);
    	} else if (mCallbackHandler != null) {
            mCallbackHandler.showProgressDialog(progressText);
        } else if (mProgressDialog != null) {
            mProgressDialog.setMessage(progressText);
        }

    }

    @Override
    protected void onPostExecute(BasicAsyncTaskResult result) {

        // Every kind of progress UI that might have been shown is torn down, regardless of which
        // one was actually used.
        if (mCallbackHandler != null) {
            mCallbackHandler.hideProgressDialog();
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (mProgressOverlayView != null) {
            mProgressOverlayView.setVisibility(View.GONE);
        }

        // Setting a callback takes over error reporting entirely. Without one, a null result or a
        // successful result shows nothing.
        if (mBasicAsyncTaskCallback == null) {
            if (result != null && !result.finishedSuccessful()) {
                if (mCallbackHandler != null) {
                    mCallbackHandler.showError(result.getError());
                } else if (getContext() != null) {
                    new CustomDialog(getContext(), result.getError());
                }
            }
        } else {
            mBasicAsyncTaskCallback.onPostExecute(result);
        }

    }

    protected Context getContext() {
        return mContext.get();
    }

    protected String getString(int resId) {
        if (getContext() == null) {
            return "";
        } else {
            return getContext().getString(resId);
        }
    }

    public String getString(int resId, Object... formatArgs) {
        if (getContext() == null) {
            return "";
        } else {
            return getContext().getString(resId, formatArgs);
        }
    }

    public void setBasicAsyncTaskCallback(BasicAsyncTaskCallback mBasicAsyncTaskCallback) {
        this.mBasicAsyncTaskCallback = mBasicAsyncTaskCallback;
    }

    /**
     * This is an inner class rather than a static one, so every instance holds a reference to its
     * task and can only be created through one.
     */
    public class BasicAsyncTaskResult {
        private boolean mSuccess;
        private String mError;

        public BasicAsyncTaskResult() {
            this(false, null);
        }

        public BasicAsyncTaskResult(boolean success) {
            this(success, null);
        }

        public BasicAsyncTaskResult(String error) {
            this(false, error);
        }

        public BasicAsyncTaskResult(boolean success, String error) {
            mSuccess = success;
            mError = error;
        }

        public void setSuccess(boolean mSuccess) {
            this.mSuccess = mSuccess;
        }

        public boolean finishedSuccessful() {
            return mSuccess;
        }

        public String getError() {
            return mError;
        }

        /**
         * Setting an error also marks the result as failed, so a call to setSuccess(true) made
         * earlier is undone.
         */
        public void setError(String mError) {
            this.mError = mError;
            this.mSuccess = false;
        }
    }

    public interface BasicAsyncTaskCallback {

        public void onPostExecute(BasicAsyncTaskResult result);

    }
}
