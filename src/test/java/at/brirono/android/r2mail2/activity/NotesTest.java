/*
 * Follows encrypted notes through the app under Robolectric, with HomeScreen helpers doing the
 * first run with a master secret, opening menu items and waiting on conditions. The first test
 * creates a note, checks that the raw database columns and the attachment file on disk do not hold
 * the plain words, reopens and edits the note, attaches a file, mails the note to the composer,
 * and deletes it. The second test recreates the note screen after opening a stored note and checks
 * that leaving it updates that note's row and adds no new one. The screen on top of the host's
 * stack decides where each input goes, so the order of steps matters.
 */
package at.brirono.android.r2mail2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.Note;
import at.brirono.android.r2mail2.provider.NoteAttachment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** Job 11: encrypted notes, from the home screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	/**
	 * The Robolectric application is the context used for the message database and the cache
	 * directory.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void noteIsStoredEncryptedReopenedEditedAttachedMailedAndDeleted() throws Exception {
		AppHost host = HomeScreen.firstRun("master-secret");
		HomeScreen.menu(host, R.id.account_list_menu_notes);
		assertEquals(NoteList.class, host.top().getClass());

		// a new note, saved as its screen is left
		HomeScreen.menu(host, 10);
		assertEquals(NoteView.class, host.top().getClass());
		host.input("type notes_view_title_edit Shopping");
		host.input("type notes_view_note_text_edit milk and bread");
		// Leaving the screen is the only save step here, and the note then shows up in the
		// database.
		host.input("back");
		MessageDatabase db = MessageDatabase.getInstance(app);
		HomeScreen.await(host, "the note stored", () -> db.getAllNotes().size() == 1);
		long id = db.getAllNotes().get(0).getDatabaseId();
		// Reads the stored columns directly, bypassing the note API; the title and text must not
		// appear there in plain form.
		try (Cursor raw = db.getReadableDatabase().rawQuery("SELECT n_title, n_content FROM notes", null)) {
			assertTrue(raw.moveToFirst());
			assertFalse(raw.getString(0), raw.getString(0).contains("Shopping"));
			assertFalse(raw.getString(1), raw.getString(1).contains("milk"));
		}

		// listed, and reopened from the list with the master key
		ListView list = host.top().findViewById(R.id.notes_list_fragment_listview);
		HomeScreen.await(host, "the note listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The click passes the note's database id as the item id, together with list position 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, id);
		host.settle();
		assertEquals(NoteView.class, host.top().getClass());
		EditText text = host.top().findViewById(R.id.notes_view_note_text_edit);
		// The text is filled in after the note is decrypted, so the test waits for it instead of
		// reading it at once.
		HomeScreen.await(host, "the note decrypted", () -> "milk and bread".equals(text.getText().toString()));
		assertEquals("Shopping", ((EditText) host.top().findViewById(R.id.notes_view_title_edit)).getText().toString());
		// This edit is not saved by any step in between; the content assert after the attachment
		// is stored shows it was saved along with the attachment.
		host.input("type notes_view_note_text_edit milk, bread and eggs");

		// a file attached through the app's file selector, offered in the attachment chooser
		byte[] content = "the list of the week".getBytes(StandardCharsets.UTF_8);
		// The file is written into Robolectric's external storage, where the file selector step
		// then chooses it.
		File file = new File(Environment.getExternalStorageDirectory(), "week.txt");
		Files.write(file.toPath(), content);
		HomeScreen.menu(host, NoteView.MENU_ATTACH);
		// Takes entry 0 of the chooser that the attach menu offers, and opens it as the file
		// selector.
		Intent fileSelector = HomeScreen.chooserEntry(host, 0);
		host.pick(fileSelector);
		HomeScreen.selectFile(host, file);
		assertEquals(NoteView.class, host.top().getClass());
		// Waits until exactly one attachment exists and reports itself stored before the note is
		// read for the asserts.
		HomeScreen.await(host, "the attachment stored", () -> {
			Note n = db.getNote(id);
			return n.getAttachments().size() == 1 && n.getAttachments().get(0).isStored();
		});
		Note stored = db.getNote(id);
		assertEquals("milk, bread and eggs", stored.getContent());
		NoteAttachment attachment = stored.getAttachments().get(0);
		assertEquals("week.txt", attachment.getFilename());
		// Decoding as ISO-8859-1 turns every byte into a char, so a search for the plain words
		// works on encrypted bytes. createDecryptedCopy must then restore the exact original
		// bytes.
		String onDisk = new String(Files.readAllBytes(new File(attachment.getFilepath()).toPath()), StandardCharsets.ISO_8859_1);
		assertFalse(onDisk.contains("the list"));
		File copy = new File(app.getCacheDir(), "copy.txt");
		attachment.createDecryptedCopy(copy);
		assertArrayEquals(content, Files.readAllBytes(copy.toPath()));

		// mailed: the composer opens with the note's title, text and attachment
		HomeScreen.menu(host, NoteView.MENU_EMAIL);
		HomeScreen.await(host, "the composer", () -> host.top() instanceof MessageComposer);
		assertEquals("Shopping", ((EditText) host.top().findViewById(R.id.sendMaileditSubject)).getText().toString());
		assertTrue(((EditText) host.top().findViewById(R.id.sendMailmailText)).getText().toString().startsWith("milk, bread and eggs"));
		// The composer receives the attachment as a list of file paths in an intent extra, and the
		// file at that path holds the plain content.
		ArrayList<String> mailed = host.top().getIntent().getStringArrayListExtra("at.brirono.android.r2mail2.intent.attachments");
		assertEquals(1, mailed.size());
		assertArrayEquals(content, Files.readAllBytes(new File(mailed.get(0)).toPath()));
		// no account is set up: the composer says so and closes
		host.input("ok");

		// deleted from its screen
		assertEquals(NoteView.class, host.top().getClass());
		HomeScreen.menu(host, NoteView.MENU_DELETE);
		assertEquals(NoteList.class, host.top().getClass());
		HomeScreen.await(host, "the note gone", () -> db.getAllNotes().isEmpty());
		// Deleting the note also removes its attachment file from disk.
		assertFalse(new File(attachment.getFilepath()).exists());
		ListView after = host.top().findViewById(R.id.notes_list_fragment_listview);
		HomeScreen.await(host, "the list emptied", () -> after.getAdapter().getCount() == 0);
	}

	@Test
	public void storedNoteEditedAfterRotationIsNotDuplicated() throws Exception {
		AppHost host = HomeScreen.firstRun("master-secret");
		HomeScreen.menu(host, R.id.account_list_menu_notes);
		HomeScreen.menu(host, 10);
		host.input("type notes_view_title_edit Shopping");
		host.input("type notes_view_note_text_edit milk and bread");
		host.input("back");
		MessageDatabase db = MessageDatabase.getInstance(app);
		HomeScreen.await(host, "the note stored", () -> db.getAllNotes().size() == 1);
		long id = db.getAllNotes().get(0).getDatabaseId();
		ListView list = host.top().findViewById(R.id.notes_list_fragment_listview);
		HomeScreen.await(host, "the note listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, id);
		host.settle();
		EditText opened = host.top().findViewById(R.id.notes_view_note_text_edit);
		HomeScreen.await(host, "the note decrypted", () -> "milk and bread".equals(opened.getText().toString()));

		// the device is rotated: the screen is made anew, then edited and left
		host.stack.get(host.stack.size() - 1).controller.recreate();
		// The progress overlay hides once the note is shown again, and typing before that could be
		// lost.
		HomeScreen.await(host, "the note shown again", () -> host.top().findViewById(R.id.overlay_progress_layout).getVisibility() == View.GONE);
		host.input("type notes_view_note_text_edit milk, bread and eggs");
		host.input("back");
		// The wait matches any note with the new text; the asserts after it require one note in
		// total with that text under the original id, so the edit updated the stored row.
		HomeScreen.await(host, "the edit stored", () -> db.getAllNotes().stream().anyMatch(n -> "milk, bread and eggs".equals(n.getContent())));
		assertEquals(1, db.getAllNotes().size());
		assertEquals("milk, bread and eggs", db.getNote(id).getContent());
	}
}
