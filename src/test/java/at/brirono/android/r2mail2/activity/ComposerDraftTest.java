package at.brirono.android.r2mail2.activity;

import static at.brirono.android.r2mail2.activity.MailFixture.BOB;
import static at.brirono.android.r2mail2.activity.MessageComposerTest.recipients;
import static at.brirono.android.r2mail2.activity.MessageComposerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.ui.RecipientAutoCompleteView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7: a mail without recipients is refused as the composer says; back saves it as a draft,
 * which opens in MessageView with the offer to edit it in the composer again.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposerDraftTest {

	@Test
	public void noteWithoutRecipientIsRefusedThenSavedAsDraftAndReopened() throws Exception {
		try (MailFixture f = new MailFixture()) {
			// started as a note is mailed (EmailNoteTask): subject and text
			Intent note = new Intent(f.app, MessageComposer.class);
			note.putExtra("at.brirono.android.r2mail2.intent.subject", "Shopping list");
			note.putExtra("at.brirono.android.r2mail2.intent.text", "Milk and bread");
			f.host.open(note);
			MessageComposer c = (MessageComposer) f.top();
			assertEquals("Milk and bread", text(c, R.id.sendMailmailText));

			f.host.input("menu composer_menu_send");
			String noRecipient = c.getString(R.string.messagecomposer_error_no_rcpt);
			f.waitFor("error", () -> noRecipient.equals(MailFixture.dialogMessage()));
			f.host.input("ok");
			assertTrue(f.messageIds("R2Mail2.OUTBOX").isEmpty());
			assertSame(c, f.top());

			// back offers to save it as a draft
			((RecipientAutoCompleteView) c.findViewById(R.id.sendMailmultiACTVTo)).getAutoCompleteTextView().setText(BOB);
			f.host.input("back");
			f.host.input("cancel"); // the dialog's second button: save
			f.waitFor("draft", () -> f.messageIds("R2Mail2.DRAFT").containsKey("Shopping list") && !(f.top() instanceof MessageComposer));

			// opening the draft offers to edit it in the composer again
			f.open(f.messageIds("R2Mail2.DRAFT").get("Shopping list"));
			String editOffer = c.getString(R.string.messageview_edit_draft);
			f.waitFor("edit offer", () -> editOffer.equals(MailFixture.dialogMessage()));
			f.host.input("ok");
			MessageComposer d = (MessageComposer) f.top();
			assertNotSame(c, d);
			assertEquals("Shopping list", text(d, R.id.sendMaileditSubject));
			assertTrue(text(d, R.id.sendMailmailText), text(d, R.id.sendMailmailText).contains("Milk and bread"));
			assertTrue(recipients(d), recipients(d).contains(BOB));
		}
	}
}
