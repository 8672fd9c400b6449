/*
 * Edits a single note: its title, text, optional alarm date and time, and file attachments. The
 * fragment starts from a database id (loaded in the background), from title, text and
 * attachment-path arguments, or from saved instance state. The in-memory Note in mCurrentNote is
 * created by save(false) the first time it is needed. save() copies the on-screen fields into that
 * note, and SaveNoteTask then writes it to the database. onPause saves unless delete or
 * createEmailFromNote has set closeWithoutSave. Attachments are kept both in the adapter, for
 * display, and in the note, and each add or remove updates both.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import at.brirono.android.r2mail2.Attachment;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.CameraActivity;
import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.activity.FileSelector;
import at.brirono.android.r2mail2.activity.GalleryActivity;
import at.brirono.android.r2mail2.crypto.EncryptedFileException;
import at.brirono.android.r2mail2.crypto.EncryptedStreamException;
import at.brirono.android.r2mail2.provider.Note;
import at.brirono.android.r2mail2.provider.NoteAttachment;
import at.brirono.android.r2mail2.provider.TempFileProvider;
import at.brirono.android.r2mail2.tasks.EmailNoteTask;
import at.brirono.android.r2mail2.ui.NoteAttachmentAdapter;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NotesViewFragment
		extends BasicFragment
		implements 
		View.OnClickListener,
		TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, 
		NoteAttachmentAdapter.OnAttachmentClickListener, NoteAttachmentAdapter.OnAttachmentRemoveClickListener
{

	/**
	 * Keys shared by the fragment arguments and the saved instance state; EXTRA_DATABASE_ID is
	 * read from both.
	 */
	public static final String  EXTRA_DATABASE_ID			= "at.brirono.r2mail2.extras.notes.databaseid";
	public static final String  EXTRA_TITLE 				= "at.brirono.r2mail2.extras.notes.title";
	public static final String  EXTRA_CONTENT 				= "at.brirono.r2mail2.extras.notes.content";
	public static final String  EXTRA_ATTACHMENTS 			= "at.brirono.r2mail2.extras.notes.attachments";
	public static final String  EXTRA_ALARM 				= "at.brirono.r2mail2.extras.notes.alarm";
	public static final String  EXTRA_ALARM_TIMESTAMP 		= "at.brirono.r2mail2.extras.notes.alarmtimestamp";

	private Activity mContext;
	
	private EditText          mTitle;
	private EditText          mContent;
	private CheckBox  		  mAlarmCheckbox;
	private TextView 		  mAlarmDate;
	private TextView 		  mAlarmTime;
	private LinearLayout	  mAttachmentsLayout;
	private View	  	  mButtonShowText;
	private View		  mButtonShowAttachments;
	
	private LinearLayout      mOverlayProgressLayout;
	private TextView          mOverlayProgressText;
	
	/**
	 * A value of -1 means no alarm time is set; setAlarmTimestamp replaces it with the current
	 * time before displaying it.
	 */
	private long alarmTimestamp = -1;
	/**
	 * Stays null until a note is loaded or save() builds one; showText and showAttachments
	 * dereference it, so they must only run after it is set.
	 */
	private Note mCurrentNote = null;
	/**
	 * Set by delete and createEmailFromNote so the next onPause keeps the database untouched;
	 * onResume clears it again.
	 */
	private boolean closeWithoutSave = false;
	
	private NoteAttachmentAdapter mNoteAttachmentAdapter;
	
	private OnNoteDeleteListener onNoteDeleteListener;


	public NotesViewFragment()
	{
		super();
	}


	public static NotesViewFragment newInstance()
	{
		return new NotesViewFragment();
	}


	/**
	 * Only the id is passed; onActivityCreated loads the note asynchronously through LoadNoteTask.
	 */
	public static NotesViewFragment newInstance(long databaseId)
	{
		NotesViewFragment frag = new NotesViewFragment();
		Bundle args = new Bundle();
		args.putLong(EXTRA_DATABASE_ID, databaseId);
		frag.setArguments(args);
		return frag;
	}


	public static NotesViewFragment newInstance(String title, String content)
	{
		return newInstance(title, content, null);
	}


	/**
	 * The attachment paths are optional; when present, onActivityCreated wraps each file as a
	 * NoteAttachment of a freshly created note.
	 */
	public static NotesViewFragment newInstance(String title, String content, ArrayList<String> attachmentPaths)
	{
		NotesViewFragment frag = new NotesViewFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_CONTENT, content);
		if (attachmentPaths != null) args.putStringArrayList(EXTRA_ATTACHMENTS, attachmentPaths);
		frag.setArguments(args);
		return frag;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only binds the views here; listeners and the attachment adapter are set up in
		// onActivityCreated, once the activity is available.
		View v = inflater.inflate(R.layout.notes_view_fragment, container, false);
		mTitle                  = (EditText) v.findViewById(R.id.notes_view_title_edit);
		mContent                = (EditText) v.findViewById(R.id.notes_view_note_text_edit);
		mAlarmCheckbox          = (CheckBox) v.findViewById(R.id.notes_view_alarm_checkbox);
		mAlarmDate              = (TextView) v.findViewById(R.id.notes_view_alarm_date_edit);
		mAlarmTime              = (TextView) v.findViewById(R.id.notes_view_alarm_time_edit);
		mOverlayProgressLayout	= (LinearLayout) v.findViewById(R.id.overlay_progress_layout);
		mOverlayProgressText    = (TextView) v.findViewById(R.id.overlay_progress_text);
		mButtonShowText 		= v.findViewById(R.id.notes_view_tab_text);
		mButtonShowAttachments 	= v.findViewById(R.id.notes_view_tab_attachments);
		mAttachmentsLayout 		= (LinearLayout) v.findViewById(R.id.notes_view_attachment_list);
		
		return v;  
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		mAlarmDate.setOnClickListener(this);
		mAlarmTime.setOnClickListener(this);
		mButtonShowText.setOnClickListener(this);
		mButtonShowAttachments.setOnClickListener(this);
		
		// Defaults the alarm to the current time so the pickers open at now; saved state or a
		// loaded note overwrites it.
		alarmTimestamp = Calendar.getInstance().getTimeInMillis();
		mNoteAttachmentAdapter = new NoteAttachmentAdapter(getActivity(), mAttachmentsLayout, this, this);
		
		// Arguments are read only on first creation, so recreating the fragment neither reloads
		// the note from its arguments nor adds the attachment files a second time.
		if (savedInstanceState == null && getArguments() != null)
		{
			if (getArguments().containsKey(EXTRA_DATABASE_ID))
			{
				long databaseId = getArguments().getLong(EXTRA_DATABASE_ID);
				new LoadNoteTask().execute(databaseId);
			}
			else
			{
				mTitle.setText(getArguments().getString(EXTRA_TITLE));
				mContent.setText(getArguments().getString(EXTRA_CONTENT));
				
				ArrayList<String> attachmentPaths = getArguments().getStringArrayList(EXTRA_ATTACHMENTS);
				if (attachmentPaths != null)
				{
					// Creates mCurrentNote in memory without writing it, so
					// NoteAttachment.getInstance below has a note to attach to.
					save(false);
					for (String attachmentPath : attachmentPaths)
					{
						// A path that fails is logged and skipped; the remaining paths are still
						// added.
						try
						{
							NoteAttachment a = NoteAttachment.getInstance(mCurrentNote, mContext, new File(attachmentPath));
							mNoteAttachmentAdapter.add(a);
							mCurrentNote.addAttachment(a);
						}
						catch (Exception e)
						{
							log.e("Error adding note attachment from extra: " + e.getMessage(), e.getStackTrace());
						}
					}
					showText();
				}
			}
		}
		else if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(EXTRA_TITLE))
				mTitle.setText(savedInstanceState.getString(EXTRA_TITLE));
			if (savedInstanceState.containsKey(EXTRA_CONTENT))
				mContent.setText(savedInstanceState.getString(EXTRA_CONTENT));
			if (savedInstanceState.containsKey(EXTRA_ALARM))
				mAlarmCheckbox.setChecked(savedInstanceState.getBoolean(EXTRA_ALARM));
			if (savedInstanceState.containsKey(EXTRA_ALARM_TIMESTAMP))
				alarmTimestamp = savedInstanceState.getLong(EXTRA_ALARM_TIMESTAMP);
			// When the task finishes, the loaded note overwrites the title, text and alarm
			// restored just above.
			if (savedInstanceState.containsKey(EXTRA_DATABASE_ID))
				new LoadNoteTask().execute(savedInstanceState.getLong(EXTRA_DATABASE_ID));
		}
		// Renders the alarm date and time for every start path, including when nothing was
		// restored.
		setAlarmTimestamp();
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_TITLE, mTitle.getText().toString());
		outState.putString(EXTRA_CONTENT, mContent.getText().toString());
		outState.putBoolean(EXTRA_ALARM, mAlarmCheckbox.isChecked());
		outState.putLong(EXTRA_ALARM_TIMESTAMP, alarmTimestamp);
		// Only a persisted note can be reloaded by id; for an unsaved note only the plain fields
		// above survive recreation.
		if (mCurrentNote != null && mCurrentNote.isPersisted())
			outState.putLong(EXTRA_DATABASE_ID, mCurrentNote.getDatabaseId());
	}


	/**
	 * Clears the old note's attachments from the adapter before switching notes. The loop runs
	 * over a copy so it does not depend on whether removal also changes the note's own list.
	 */
	private void setContentFromNote(Note note)
	{
		if (mCurrentNote != null)
		{
			for (NoteAttachment a : new ArrayList<NoteAttachment>(mCurrentNote.getAttachments()))
				mNoteAttachmentAdapter.remove(a);
		}
		mCurrentNote = note;
		setContent();
	}


	/**
	 * Sets alarmTimestamp before setAlarmTimestamp is called, so the shown date and time come from
	 * the note; does nothing while no note is set.
	 */
	private void setContent()
	{
		if (mCurrentNote != null)
		{
			alarmTimestamp = mCurrentNote.getAlarmTimestamp();
			mTitle.setText(mCurrentNote.getTitle());
			mContent.setText(mCurrentNote.getContent());
			mAlarmCheckbox.setChecked(mCurrentNote.isSetAlarm());
			mNoteAttachmentAdapter.addAll(mCurrentNote.getAttachments());
			showText();
			setAlarmTimestamp();
		}
	}
	
	
	/**
	 * With no attachments left, for example after the last one is removed, this falls back to the
	 * text view with both tab buttons hidden.
	 */
	private void showAttachments()
	{
		if (mCurrentNote.hasAttachments())
		{
			mButtonShowText.setVisibility(View.VISIBLE);
			mButtonShowAttachments.setVisibility(View.GONE);
			mContent.setVisibility(View.GONE);
			mAttachmentsLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			mButtonShowText.setVisibility(View.GONE);
			mButtonShowAttachments.setVisibility(View.GONE);
			mContent.setVisibility(View.VISIBLE);
			mAttachmentsLayout.setVisibility(View.GONE);
		}
	}


	/**
	 * Always shows the text; the attachments tab button appears only when the note has attachments
	 * to switch to.
	 */
	private void showText()
	{
		mButtonShowText.setVisibility(View.GONE);
		if (mCurrentNote.hasAttachments())
		{
			mButtonShowAttachments.setVisibility(View.VISIBLE);
		}
		else
		{
			mButtonShowAttachments.setVisibility(View.GONE);
		}
		mContent.setVisibility(View.VISIBLE);
		mAttachmentsLayout.setVisibility(View.GONE);
	}


	/**
	 * Example: with alarmTimestamp at -1, it is first set to the current time, and then both
	 * labels show that moment in the app's date and time formats.
	 */
	private void setAlarmTimestamp()
	{
		if (alarmTimestamp == -1) alarmTimestamp = Calendar.getInstance().getTimeInMillis();
		Date dt = new Date(alarmTimestamp);
		mAlarmDate.setText(R2Mail2.DATE_FORMAT.format(dt));
		mAlarmTime.setText(R2Mail2.TIME_FORMAT.format(dt));
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		closeWithoutSave = false;
		// A note that is held but not decrypted is read again from the database by its id.
		if (mCurrentNote != null && !mCurrentNote.isDecrypted())
		{
			new LoadNoteTask().execute(mCurrentNote.getDatabaseId());
		}
	}
	
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Always copies the fields into the note; it is written to the database only when
		// closeWithoutSave is false.
		save(!closeWithoutSave);
	}


	/**
	 * With toDatabase false this only creates or updates the in-memory note; with true it also
	 * starts a background SaveNoteTask for it.
	 */
	public void save(boolean toDatabase)
	{
		if (mCurrentNote == null)
		{
			mCurrentNote = new Note(
					mTitle.getText().toString(),
					mContent.getText().toString(),
					mAlarmCheckbox.isChecked(),
					alarmTimestamp,
					true
					);
		}
		else
		{
			mCurrentNote.setTitle(mTitle.getText().toString());
			mCurrentNote.setContent(mContent.getText().toString());
			mCurrentNote.setSetAlarm(mAlarmCheckbox.isChecked());
			mCurrentNote.setAlarmTimestamp(alarmTimestamp);
		}
		
		if (toDatabase)
		{
			new SaveNoteTask().execute(mCurrentNote);
		}
	}


	/**
	 * The flag is set first so the onPause that follows does not write the deleted note back. Only
	 * a persisted note is removed from the database; the listener is notified in either case.
	 */
	public void delete()
	{
		closeWithoutSave = true;
		if (mCurrentNote != null && mCurrentNote.isPersisted())
		{
			msgDb.deleteNote(mCurrentNote.getDatabaseId());
		}
		if (onNoteDeleteListener != null)
		{
			onNoteDeleteListener.onNoteDeleteClick();
		}
	}


	/**
	 * Syncs the fields into the note without storing it, then hands the note to EmailNoteTask; the
	 * flag stops the following onPause from saving.
	 */
	public void createEmailFromNote()
	{
		closeWithoutSave = true;
		save(false);
		new EmailNoteTask(mContext, mCurrentNote, handler, mOverlayProgressLayout, mOverlayProgressText).execute();
	}

	
	/**
	 * Builds a system chooser for any openable content and adds the app's own file selector,
	 * gallery and camera entries as extra choices. The result goes to the given activity under
	 * request code 15, which must pass the selection back to an addAttachment overload.
	 */
	public void startAttachmentIntent(Activity activity)
	{
		Intent fileIntent = new Intent(activity, FileSelector.class);
		LabeledIntent galleryIntent = new LabeledIntent(GalleryActivity.getIntentForSelection(activity), activity.getApplicationContext().getPackageName(), R.string.menu_gallery, R.drawable.ic_camera_gallery_light);
		LabeledIntent cameraIntent = new LabeledIntent(CameraActivity.getIntentForDirectCapture(activity), activity.getApplicationContext().getPackageName(), R.string.menu_camera, R.drawable.ic_camera_light);
		
		Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
		getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
		getContentIntent.setType("*/*");
		Intent chooserIntent = Intent.createChooser(getContentIntent, getString(R.string.attachment));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] {fileIntent, galleryIntent, cameraIntent});
		activity.startActivityForResult(chooserIntent, 15);
	}


	public void addAttachment(File file) throws NoSuchAlgorithmException, IOException, EncryptedFileException
	{
		// A null, missing or unreadable file is ignored without any message.
		if (file != null && file.exists() && file.canRead())
		{
			if (mCurrentNote == null) save(false);
			addAttachment(NoteAttachment.getInstance(mCurrentNote, mContext, file));
		}
	}


	public void addAttachment(Attachment att) throws NoSuchAlgorithmException, IOException, EncryptedFileException
	{
		if (att != null)
		{
			if (mCurrentNote == null) save(false);
			addAttachment(NoteAttachment.getInstance(mCurrentNote, mContext, att));
		}
	}


	public void addAttachment(Uri attachmentUri) throws NoSuchAlgorithmException, EncryptedFileException, IOException
	{
		if (attachmentUri != null)
		{
			if (mCurrentNote == null) save(false);
			addAttachment(NoteAttachment.getInstance(mCurrentNote, getActivity(), attachmentUri));
		}
	}


	/**
	 * Every public overload ends here. The attachment goes into the adapter and the note, the view
	 * switches to the attachment list, and the note is written at once so SaveNoteTask copies in
	 * the attachment content. Before onActivityCreated the adapter is null and the attachment is
	 * dropped.
	 */
	private void addAttachment(NoteAttachment att)
	{
		if (mNoteAttachmentAdapter != null)
		{
			mNoteAttachmentAdapter.add(att);
			mCurrentNote.addAttachment(att);
			showAttachments();
			save(true);
		}
	}


	@Override
	public void onAttachmentClick(NoteAttachment noteAttachment, View childView)
	{
		// open attachment
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Without a known MIME type the attachment is opened as plain text.
		String mime = noteAttachment.getMimeType();
		if (mime == null) mime = "text/plain";
		// The stored content is decrypted into a temp file first, and the viewer is then pointed
		// at that copy.
		File tempFile = Util.getSDTempFile(getActivity(), noteAttachment.getFilename());
		try
		{
			if (tempFile != null)
			{
				noteAttachment.createDecryptedCopy(tempFile);
				// Chooses between a URI for the file itself and a URI served by TempFileProvider
				// that carries the lower-cased MIME type.
				if (R2Mail2.OPEN_ATT_AS_FILE)
				{
					intent.setDataAndType(Util.getUriFromFile(mContext, tempFile), mime.toLowerCase());
				}
				else
				{
					Uri temPFileUri = TempFileProvider.getTempFileUri(tempFile.getAbsolutePath(), mime.toLowerCase());
					intent.setData(temPFileUri);
				}
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags((Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
				// When no app matches the intent directly, a chooser titled with the file name is
				// shown.
				if (Util.isIntentAvailable(getActivity(), intent))
				{
					startActivity(intent);
				}
				else
				{
					startActivity(Intent.createChooser(intent, saveGetString(R.string.open) + noteAttachment.getFilename() + ":"));
				}
			}
			else
			{
				log.e("Error creating temp file for notes attachment.");
				new CustomDialog(getActivity(), saveGetString(R.string.notes_view_error_open_attachment, "Error creating temp file."));				
			}
		}
		catch (EncryptedStreamException e)
		{
			log.e("Error creating decrypted copy of notes attachment to open: " + e.getMessage(), e.getStackTrace());
			new CustomDialog(getActivity(), saveGetString(R.string.notes_view_error_open_attachment, e.getMessage()));
		}
		catch (IOException e)
		{
			log.e("Error creating decrypted copy of notes attachment to open: " + e.getMessage(), e.getStackTrace());
			new CustomDialog(getActivity(), saveGetString(R.string.notes_view_error_open_attachment, e.getMessage()));
		}
	}


	/**
	 * Removal is not written to the database here; it reaches storage with the next save, for
	 * example in onPause.
	 */
	@Override
	public void onAttachmentRemoveClick(NoteAttachment noteAttachment, View childView)
	{
		if (mNoteAttachmentAdapter != null)
		{
			mNoteAttachmentAdapter.remove(noteAttachment);
			mCurrentNote.removeAttachment(noteAttachment);
			showAttachments();
		}
	}


	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.notes_view_alarm_date_edit:
				DatePickerFragment alarmDate = new DatePickerFragment();
				alarmDate.setOnDateSetListener(this);
				alarmDate.setStartTime(alarmTimestamp);
				alarmDate.show(getFragmentManager(), "noteDatePicker");
				break;
			case R.id.notes_view_alarm_time_edit:
				TimePickerFragment alarmTime = new TimePickerFragment();
				alarmTime.setOnTimeSetListener(this);
				alarmTime.setStartTime(alarmTimestamp);
				alarmTime.show(getFragmentManager(), "noteTimePicker");
				break;
			case R.id.notes_view_tab_text:
				showText();
				break;
			case R.id.notes_view_tab_attachments:
				showAttachments();
				break;
		}
	}
	

	/**
	 * Keeps the day and changes only the hour and minute. Example: an alarm at 08:00 set to 14:30
	 * keeps its day and its seconds and milliseconds.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(alarmTimestamp);
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		alarmTimestamp = c.getTimeInMillis();
		setAlarmTimestamp();
	}


	/**
	 * monthOfYear is zero-based like Calendar.MONTH, so it is passed through unchanged; the time
	 * of day is kept.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(alarmTimestamp);
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, monthOfYear);
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		alarmTimestamp = c.getTimeInMillis();
		setAlarmTimestamp();
	}


	/**
	 * Called back by delete() after the note has been removed.
	 */
	public void setOnNoteDeleteListener(OnNoteDeleteListener onNoteDeleteListener)
	{
		this.onNoteDeleteListener = onNoteDeleteListener;
	}


	public interface OnNoteDeleteListener
	{
		public void onNoteDeleteClick();
	}


	@Override
	public void onUpdateUI(int eventType)
	{
		// nothing
	}


	@Override
	public void onUpdateMessageList(String progress, String folderDisplayName)
	{
		// nothing
	}


	/**
	 * Shows the progress overlay, reads the note off the UI thread and applies it on the UI
	 * thread. A null result, from an unknown id or from a wrong argument count, leaves the fields
	 * as they are.
	 */
	private class LoadNoteTask extends AsyncTask<Long, Void, Note>
	{
		@Override
		protected void onPreExecute()
		{
			if (mOverlayProgressLayout != null) mOverlayProgressLayout.setVisibility(View.VISIBLE);
			if (mOverlayProgressText != null && mContext != null) mOverlayProgressText.setText(saveGetString(R.string.notes_view_progress_loading));
		}

		@Override
		protected Note doInBackground(Long... ids)
		{
			if (ids.length == 1)
			{
				return msgDb.getNote(ids[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Note note)
		{
			if (note != null) setContentFromNote(note);
			if (mOverlayProgressLayout != null) mOverlayProgressLayout.setVisibility(View.GONE);
		}
	}


	/**
	 * Returns null on success, or a localized error message that onPostExecute passes to the
	 * handler.
	 */
	private class SaveNoteTask extends AsyncTask<Note, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			if (mOverlayProgressLayout != null) mOverlayProgressLayout.setVisibility(View.VISIBLE);
			if (mOverlayProgressText != null && mContext != null) mOverlayProgressText.setText(saveGetString(R.string.notes_view_progress_saving));
		}

		@Override
		protected String doInBackground(Note... notes)
		{
			// Any exception stops the loop, so later notes are not stored, and the message is
			// returned for display.
			if (notes.length > 0)
			{
				try
				{
					for (Note note : notes)
					{
						// copy the content of attachments not yet stored
						for (NoteAttachment noteAttachment : note.getAttachments())
						{
							// Attachment content must be copied into storage before the note row
							// is written, so the stored note only refers to attachments that are
							// already stored.
							if (!noteAttachment.isStored()) noteAttachment.copyContentFromDataHolder(mContext);
						}
						// store note
						msgDb.updateAddNote(note);
					}
				}
				catch (Exception e)
				{
					log.e("Error saving note: " + e.getMessage(), e.getStackTrace());
					return saveGetString(R.string.notes_view_error_saving, e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String error)
		{
			if (mOverlayProgressLayout != null) mOverlayProgressLayout.setVisibility(View.GONE);
			if (error != null) handler.showError(error);
		}
	}
}
