package at.brirono.android.r2mail2.activity;

import static at.brirono.android.r2mail2.activity.MailFixture.BOB;
import static at.brirono.android.r2mail2.activity.MessageComposerTest.received;
import static at.brirono.android.r2mail2.activity.MessageComposerTest.recipients;
import static at.brirono.android.r2mail2.activity.MessageComposerTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.ui.RecipientAutoCompleteView;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7: a mail without recipients is refused as the composer says; back saves it as a draft,
 * which opens in MessageView with the offer to edit it in the composer again. A file another app
 * shares fills the form and is sent as a plain mail with the attachment.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposerDraftTest {

	@Test
	public void noteWithoutRecipientIsRefusedThenSavedAsDraftAndReopened() throws Exception {
		try (MailFixture f = new MailFixture()) {
			// started as a note is mailed (EmailNoteTask): subject and text
			Intent note = new Intent(f.app, MessageComposer.class);
			// the app's own extra keys are used, not the platform's EXTRA_SUBJECT and EXTRA_TEXT,
			// so this is the note path rather than a share
			note.putExtra("at.brirono.android.r2mail2.intent.subject", "Shopping list");
			note.putExtra("at.brirono.android.r2mail2.intent.text", "Milk and bread");
			f.host.open(note);
			MessageComposer c = (MessageComposer) f.top();
			assertEquals("Milk and bread", text(c, R.id.sendMailmailText));

			f.host.input("menu composer_menu_send");
			String noRecipient = c.getString(R.string.messagecomposer_error_no_rcpt);
			// the dialog must show the composer's own no-recipient text; any other dialog keeps
			// the wait going
			f.waitFor("error", () -> noRecipient.equals(MailFixture.dialogMessage()));
			f.host.input("ok");
			// the refused mail must not reach the outbox, and the composer must stay on top, still
			// holding what was typed
			assertTrue(f.messageIds("R2Mail2.OUTBOX").isEmpty());
			assertSame(c, f.top());

			// back offers to save it as a draft
			((RecipientAutoCompleteView) c.findViewById(R.id.sendMailmultiACTVTo)).getAutoCompleteTextView().setText(BOB);
			// BOB is typed just before back, so the reopened draft has to bring him back as a
			// recipient
			f.host.input("back");
			f.host.input("cancel"); // the dialog's second button: save
			// drafts are looked up by subject; the wait also needs the composer to have closed
			// after saving
			f.waitFor("draft", () -> f.messageIds("R2Mail2.DRAFT").containsKey("Shopping list") && !(f.top() instanceof MessageComposer));

			// opening the draft offers to edit it in the composer again
			f.open(f.messageIds("R2Mail2.DRAFT").get("Shopping list"));
			String editOffer = c.getString(R.string.messageview_edit_draft);
			f.waitFor("edit offer", () -> editOffer.equals(MailFixture.dialogMessage()));
			f.host.input("ok");
			MessageComposer d = (MessageComposer) f.top();
			// editing the draft opens a new composer rather than resuming the one that saved it
			assertNotSame(c, d);
			assertEquals("Shopping list", text(d, R.id.sendMaileditSubject));
			// only containment is checked, so the reopened text may carry more than the typed
			// words
			assertTrue(text(d, R.id.sendMailmailText), text(d, R.id.sendMailmailText).contains("Milk and bread"));
			assertTrue(recipients(d), recipients(d).contains(BOB));
		}
	}

	@Test
	public void sharedFileFillsTheFormAndIsSentPlain() throws Exception {
		try (MailFixture f = new MailFixture()) {
			// another app shares a file through a FileProvider with recipient, subject and text
			File file = new File(f.app.getExternalFilesDir(null), "report.csv");
			byte[] data = "month;sum\n1;42\n".getBytes("UTF-8");
			Files.write(file.toPath(), data);
			Intent share = new Intent(Intent.ACTION_SEND).setType("text/csv");
			share.putExtra(Intent.EXTRA_EMAIL, new String[] { BOB });
			share.putExtra(Intent.EXTRA_SUBJECT, "Figures");
			share.putExtra(Intent.EXTRA_TEXT, "The figures are attached.");
			// a content URI from the app's FileProvider authority, the form another app would
			// share it in
			share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(f.app, Constants.FILE_PROVIDER_AUTHORITY, file));
			f.host.open(share);
			MessageComposer c = (MessageComposer) f.top();
			assertTrue(recipients(c), recipients(c).contains(BOB));
			assertEquals("Figures", text(c, R.id.sendMaileditSubject));
			assertEquals("The figures are attached.", text(c, R.id.sendMailmailText));
			ViewGroup atts = c.findViewById(R.id.sendMailAttachmentList);
			assertEquals(1, atts.getChildCount());
			assertEquals("report.csv", ((TextView) atts.getChildAt(0).findViewById(R.id.attachment_item_name)).getText().toString());
			// neither signed nor encrypted unless the user ticks it
			assertFalse(((CheckBox) c.findViewById(R.id.sendMailchkSign)).isChecked());
			assertFalse(((CheckBox) c.findViewById(R.id.sendMailchkEnc)).isChecked());
			// no recipient error this time, since BOB came in through EXTRA_EMAIL
			f.host.input("menu composer_menu_send");

			MimeMessage got = received(f, "Figures");
			assertTrue(got.getContentType(), got.isMimeType("multipart/mixed"));
			MimeMultipart parts = (MimeMultipart) got.getContent();
			// two parts, the text first and then the file; with neither box ticked no signature or
			// encryption part is added
			assertEquals(2, parts.getCount());
			String body = MailCrypto.textOf(parts.getBodyPart(0));
			assertTrue(body, body.contains("The figures are attached."));
			assertEquals("report.csv", parts.getBodyPart(1).getFileName());
			// byte-for-byte, so the CSV's line endings must go out unchanged
			assertArrayEquals(data, parts.getBodyPart(1).getInputStream().readAllBytes());
			// once sent, the mail leaves the outbox and is found in the sent folder under its
			// subject
			f.waitFor("outbox emptied", () -> f.messageIds("R2Mail2.OUTBOX").isEmpty() && f.messageIds("R2Mail2.SENT").containsKey("Figures"));
		}
	}
}
