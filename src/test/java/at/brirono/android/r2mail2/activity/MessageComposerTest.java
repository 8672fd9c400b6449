/*
 * Drives the composer end to end under Robolectric, in two rounds. First a plain question is
 * delivered and synced, and a reply to it is written from the message view and sent signed and
 * encrypted with S/MIME. Then an ACTION_SENDTO intent opens the composer for a PGP/MIME mail. Each
 * sent mail is looked up by subject among the mails the fixture's server received, decrypted with
 * the recipient's keys, and checked against the sender's signature. The steps run in a fixed
 * order: send, enter the key password, then poll for the received mail. The static helpers read
 * the composer's fields and set its crypto options, and they are also used from other tests.
 */
package at.brirono.android.r2mail2.activity;

import static at.brirono.android.r2mail2.activity.MailFixture.ALICE;
import static at.brirono.android.r2mail2.activity.MailFixture.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.provider.Messages;
import at.brirono.android.r2mail2.ui.RecipientAutoCompleteView;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7: mail written in MessageComposer (as a reply from MessageView, from another app's mailto:
 * link) is signed and encrypted with S/MIME or PGP/MIME and sent through the outbox, MailService
 * and SMTP to the server, where it verifies and decrypts with the recipient's keys.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposerTest {

	/**
	 * Casts the view with the given id to EditText, so it only works for ids of edit fields.
	 */
	static String text(MessageComposer c, int id) {
		return ((EditText) c.findViewById(id)).getText().toString();
	}

	/**
	 * The To field is a RecipientAutoCompleteView, so its getText is read directly rather than
	 * through EditText.
	 */
	static String recipients(MessageComposer c) {
		return ((RecipientAutoCompleteView) c.findViewById(R.id.sendMailmultiACTVTo)).getText();
	}

	/** ticks sign and encrypt and picks the standard, as the user does in the crypto options */
	static void signAndEncrypt(MailFixture f, MessageComposer c, String standard) throws Exception {
		// The encryption standard spinner is set by position: the index of the matching entry in
		// encStandardValues is selected, and if no entry equals the given standard the spinner
		// keeps its current selection.
		f.host.input("click sendMailchkSign");
		f.host.input("click sendMailchkEnc");
		String[] values = c.getResources().getStringArray(R.array.encStandardValues);
		for (int i = 0; i < values.length; i++)
			if (values[i].equals(standard))
				((Spinner) c.findViewById(R.id.sendMailspnEncStandard)).setSelection(i);
		((Spinner) c.findViewById(R.id.sendMailspnPGPStandard)).setSelection(1); // PGP/MIME
		// Lets the host settle after the spinner changes, so the chosen options are in place
		// before the caller sends.
		f.host.settle();
	}

	/**
	 * The wait condition only yields a boolean, so find runs once more afterwards to return the
	 * message it matched.
	 */
	static MimeMessage received(MailFixture f, String subject) throws Exception {
		f.waitFor("mail \"" + subject + "\" at the server", () -> find(f, subject) != null);
		return find(f, subject);
	}

	/**
	 * Scans the received mails in order and returns the first whose subject equals the given one,
	 * or null. A mail with no subject never matches, because subject.equals(null) is false.
	 */
	private static MimeMessage find(MailFixture f, String subject) {
		try {
			for (MimeMessage m : f.mail.getReceivedMessages())
				if (subject.equals(m.getSubject()))
					return m;
			return null;
		} catch (Exception e) {
			// Wraps the checked exceptions from getReceivedMessages and getSubject, so find can be
			// called inside the wait lambda without a throws clause.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void smimeReplyAndPgpMimeMailtoAreSentSignedAndEncrypted() throws Exception {
		try (MailFixture f = new MailFixture()) {
			MimeMessage question = MailCrypto.message(BOB, ALICE, "Question");
			question.setText("Can you send the report?", "UTF-8");
			// saveChanges rewrites the Message-ID header in JavaMail, so the fixed id is set after
			// it; otherwise the In-Reply-To check below would face a generated id.
			question.saveChanges();
			question.setHeader("Message-ID", "<question-1@example.org>");
			f.deliver(ALICE, MailFixture.bytes(question));
			f.syncInbox(1);
			// messageIds maps each subject to its row id in the local database, which is the id
			// that f.open takes.
			int questionId = f.messageIds("INBOX").get("Question");

			// a reply from the message view: recipient, subject, quote and message id come along
			MessageView v = f.open(questionId);
			f.waitFor("question text", () -> MailFixture.shownText(v).contains("Can you send the report?"));
			f.host.input("click msgViewBtnReply");
			MessageComposer c = (MessageComposer) f.top();
			assertEquals("Re: Question", text(c, R.id.sendMaileditSubject));
			assertTrue(recipients(c), recipients(c).contains(BOB));
			assertTrue(text(c, R.id.sendMailQuotedText).contains("Can you send the report?"));
			f.host.input("type sendMailmailText Here is the report.");
			signAndEncrypt(f, c, "SMIME");
			f.host.input("menu composer_menu_send");
			// The signing key is locked, so the password prompt follows the send.
			f.enterKeyPassword(MailFixture.KEY_PASS);

			MimeMessage got = received(f, "Re: Question");
			assertEquals(BOB, ((InternetAddress) got.getRecipients(Message.RecipientType.TO)[0]).getAddress());
			assertEquals("<question-1@example.org>", got.getHeader("In-Reply-To", null));
			// The outer S/MIME layer is enveloped data; decrypting it yields a multipart/signed
			// part, whose first body part holds the text and whose signature is checked against
			// Alice's certificate.
			assertTrue(got.getContentType(), got.isMimeType("application/pkcs7-mime"));
			MimeBodyPart inner = MailCrypto.smimeDecrypt(got, f.bobCert, f.bobKey.getPrivate());
			assertTrue(inner.getContentType(), inner.isMimeType("multipart/signed"));
			MimeMultipart signed = (MimeMultipart) inner.getContent();
			MailCrypto.smimeVerify(signed, f.aliceCert);
			String body = MailCrypto.textOf(signed.getBodyPart(0));
			// The body must hold the new text and the quoted question, which shows the quote was
			// sent along.
			assertTrue(body, body.contains("Here is the report.") && body.contains("Can you send the report?"));
			// sent: out of the outbox into the sent folder, the question marked as answered
			f.waitFor("outbox emptied", () -> f.messageIds("R2Mail2.OUTBOX").isEmpty() && f.messageIds("R2Mail2.SENT").containsKey("Re: Question"));
			// Masks out every other bit of m_processed, so the check passes only when the
			// PROCESS_REPLY bit is set, whatever else is set. For example, PROCESS_REPLY combined
			// with any other flag still equals PROCESS_REPLY after the AND.
			assertEquals(Messages.PROCESS_REPLY, processed(f, questionId) & Messages.PROCESS_REPLY);

			// another app's mailto: link, sent as PGP/MIME
			Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + BOB));
			mailto.putExtra(Intent.EXTRA_SUBJECT, "PGP mail");
			mailto.putExtra(Intent.EXTRA_TEXT, "Sent with PGP/MIME.");
			// The intent carries the recipient in its mailto URI and the subject and text as
			// standard extras, as another app would send them.
			f.host.open(mailto);
			c = (MessageComposer) f.top();
			assertTrue(recipients(c), recipients(c).contains(BOB));
			assertEquals("Sent with PGP/MIME.", text(c, R.id.sendMailmailText));
			signAndEncrypt(f, c, "PGP");
			f.host.input("menu composer_menu_send");
			f.enterKeyPassword(MailFixture.KEY_PASS);

			got = received(f, "PGP mail");
			assertTrue(got.getContentType(), got.isMimeType("multipart/encrypted"));
			MimeMultipart enc = (MimeMultipart) got.getContent();
			// In PGP/MIME, part 0 is the application/pgp-encrypted control part and part 1 holds
			// the armored data, which is read whole and decrypted with Bob's secret key.
			assertTrue(enc.getBodyPart(0).getContentType(), enc.getBodyPart(0).isMimeType("application/pgp-encrypted"));
			byte[] armored = enc.getBodyPart(1).getInputStream().readAllBytes();
			byte[] clear = MailCrypto.pgpDecrypt(armored, f.bobPgp, "bob-pgp-pass");
			String pgpInner = new String(clear, StandardCharsets.UTF_8);
			assertTrue(pgpInner, pgpInner.contains("Sent with PGP/MIME."));
			// Verifies the signed MIME inside the decrypted data against a public ring built from
			// Alice's PGP key.
			assertTrue("signed with Alice's key", MailCrypto.pgpVerifyMime(clear, MailFixture.publicRing(f.alicePgp)));
		}
	}

	private static int processed(MailFixture f, int id) {
		// The id is bound as a string query argument.
		android.database.Cursor cur = R2Mail2.getMsgDb(f.app).getDb().rawQuery("SELECT m_processed FROM messages WHERE _id = ?",
				new String[] { "" + id });
		try {
			cur.moveToFirst();
			return cur.getInt(0);
		} finally {
			// The finally block closes the cursor and then calls closeMsgDb to pair with getMsgDb,
			// even when getInt throws.
			cur.close();
			R2Mail2.closeMsgDb();
		}
	}
}
