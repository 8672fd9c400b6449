/*
 * Turns a note into a new e-mail. In the background it opens MessageComposer with the note's title
 * as subject and its content as text, attaching decrypted copies of the note's attachments written
 * to temporary files. The note is saved through the message database before the composer starts. A
 * null note gives a success result without doing anything; any failure is logged and returned as
 * an error message.
 */
package at.brirono.android.r2mail2.tasks;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.MessageComposer;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.Note;
import at.brirono.android.r2mail2.provider.NoteAttachment;

import java.io.File;
import java.util.ArrayList;

public class EmailNoteTask extends BasicAsyncTask {

	private final Note mNote;
	private final MessageDatabase msgDb;
	
	/**
	 * Email Note Task using no connected GUI
	 * @param context
	 * @param note
	 * @param handler
	 */
	public EmailNoteTask(Context context, Note note, CallbackHandler handler) {
		this(context, note, handler, null, null);
	}
	
	/**
	 * Email Note Task using 2 connected GUI widget
	 * @param context
	 * @param note
	 * @param handler
	 * @param layout
	 * @param progress
	 */
	public EmailNoteTask(Context context, Note note, CallbackHandler handler, 
			View layout, TextView progress) {
		// Passes the progress text and the optional layout and progress widgets to the base task.
		super(context, null, handler, R.string.message_composer_progress_prepare, layout, progress);
		mNote = note;
		msgDb = R2Mail2.getMsgDb(context);
	}
	
	@Override
	protected BasicAsyncTaskResult doInBackground(Void... arg0) {
		// Starts as success; only the catch below turns it into an error.
		BasicAsyncTaskResult result = new BasicAsyncTaskResult(true);
		
		if (mNote != null) {
			Intent open = new Intent(getContext(), MessageComposer.class);
			open.putExtra("at.brirono.android.r2mail2.intent.subject", mNote.getTitle());
			open.putExtra("at.brirono.android.r2mail2.intent.text", mNote.getContent());
			ArrayList<String> attachments = new ArrayList<String>();
			
			// create/copy attachments to temp dir
			try {
				for (NoteAttachment na : mNote.getAttachments()) {
					// Attachments not yet stored are first copied from their data holder, so the
					// decrypted copy can be made from stored content.
					if (!na.isStored())
						na.copyContentFromDataHolder(getContext());
					
					File tf = Util.getSDTempFile(getContext(), na.getFilename());
					// An attachment whose temporary file cannot be created is skipped without an
					// error.
					if (tf != null) {
						na.createDecryptedCopy(tf);
						attachments.add(tf.getAbsolutePath());
					}
				}
				// The note is saved only after all attachment copies succeed. An exception above
				// skips both the save and the composer.
				msgDb.updateAddNote(mNote);
				// The attachments extra is only set when at least one file was produced.
				if (attachments.size() > 0)
					open.putExtra("at.brirono.android.r2mail2.intent.attachments", attachments);
				getContext().startActivity(open);
				
			} catch (Exception e) {
				LOG.e("Error saving note to send email: " + e.getMessage(), e.getStackTrace());
				result.setError(getString(R.string.notes_view_error_saving, e.getMessage()));
			}
		}
		
		return result;
	}

	
}
