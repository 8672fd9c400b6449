/*
 * Tests the message view against a fixture mail server. Each message is built with JavaMail,
 * delivered to ALICE's inbox and synced, then opened so its attachment list can be checked. One
 * test follows a 100,000-byte attachment through three steps: download, checked against the path
 * stored in the message database; open, where the viewer intent's content URI is read back; and
 * save to the Download folder. The bytes are compared at each step. The other test checks that two
 * parts with the same file name give two rows. Each test runs inside a try-with-resources
 * MailFixture, so the fixture is closed even when an assertion fails.
 */
package at.brirono.android.r2mail2.activity;

import static at.brirono.android.r2mail2.activity.MailFixture.ALICE;
import static at.brirono.android.r2mail2.activity.MailFixture.BOB;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.provider.TempFileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.activation.DataHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 8: an attachment of a message on the IMAP server is listed when the message opens, downloaded
 * by AttachmentDownloadService when tapped, then opened through the TempFileProvider and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentDownloadTest {

	@Test
	public void attachmentDownloadsOpensAndSaves() throws Exception {
		try (MailFixture f = new MailFixture()) {
			// Registers the temp file provider under its authority so the content URI handed to
			// the viewer at the open step can be read through the content resolver.
			Robolectric.setupContentProvider(TempFileProvider.class, TempFileProvider.AUTHORITY);
			byte[] pdf = new byte[100_000];
			// A fixed seed gives the same 100,000 random bytes on every run, and random content
			// means a cut-short or re-encoded download cannot compare equal by chance.
			new Random(7).nextBytes(pdf);
			MimeMessage m = MailCrypto.message(BOB, ALICE, "Report");
			MimeMultipart mixed = new MimeMultipart("mixed");
			mixed.addBodyPart(MailCrypto.text("The report is attached."));
			MimeBodyPart att = new MimeBodyPart();
			att.setDataHandler(new DataHandler(new ByteArrayDataSource(pdf, "application/pdf")));
			att.setFileName("report.pdf");
			// The part is marked as an attachment by disposition and file name, next to the text
			// part that the view shows as the body.
			att.setDisposition(MimeBodyPart.ATTACHMENT);
			mixed.addBodyPart(att);
			m.setContent(mixed);
			m.saveChanges();
			f.deliver(ALICE, MailFixture.bytes(m));
			f.syncInbox(1);

			MessageView v = f.open(f.messageIds("INBOX").get("Report"));
			f.waitFor("text", () -> MailFixture.shownText(v).contains("The report is attached."));
			f.host.input("click msgViewBtnShowAttachments");
			ViewGroup list = v.findViewById(R.id.msgViewAttachmentList);
			assertEquals(1, list.getChildCount());

			// the first tap downloads the attachment from the server
			list.getChildAt(0).performClick();
			// Done only when no attachment is still marked as downloading and the attachment row
			// has a file path; either condition alone could hold while the other is still pending.
			f.waitFor("download", () -> R2Mail2.downloadingAttachments.isEmpty() && downloadedPath(f) != null);
			File file = new File(downloadedPath(f));
			assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));

			// the next tap offers open and save; open hands a viewer the file's content
			f.waitFor("list refresh", () -> list.getChildCount() == 1);
			// The row is fetched again from the list after the refresh instead of reusing the view
			// tapped before the download.
			list.getChildAt(0).performClick();
			AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
			shadowOf(choice).clickOnItem(0);
			f.host.settle();
			// Exactly one intent has left the app by now, so the download tap launched nothing
			// outside the app.
			assertEquals(1, f.host.outside.size());
			Intent view = f.host.outside.get(0);
			// Opening may wrap the viewer intent in a chooser; the test accepts both forms and
			// checks the inner intent.
			if (Intent.ACTION_CHOOSER.equals(view.getAction()))
				view = view.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			Uri uri = view.getData();
			assertEquals(TempFileProvider.AUTHORITY, uri.getAuthority());
			// Reading the URI through the resolver checks that the provider serves the downloaded
			// bytes unchanged.
			assertArrayEquals(pdf, read(f.app.getContentResolver().openInputStream(uri)));

			// save copies it to the Download folder
			list.getChildAt(0).performClick();
			// Item 1 of the same open-or-save dialog is save.
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
			f.host.settle();
			File saved = new File(Environment.getExternalStorageDirectory(), "Download/report.pdf");
			assertTrue(saved.getPath(), saved.exists());
			assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
		}
	}

	@Test
	public void attachmentsSharingANameAreAllListed() throws Exception {
		try (MailFixture f = new MailFixture()) {
			MimeMessage m = MailCrypto.message(BOB, ALICE, "Scans");
			MimeMultipart mixed = new MimeMultipart("mixed");
			mixed.addBodyPart(MailCrypto.text("Two pages."));
			// Both parts are named scan.jpg but carry different one-byte contents (1 and 2), so a
			// list keyed by file name would show a single row instead of the two expected.
			for (int page = 1; page <= 2; page++) {
				MimeBodyPart att = new MimeBodyPart();
				att.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] { (byte) page }, "image/jpeg")));
				att.setFileName("scan.jpg");
				mixed.addBodyPart(att);
			}
			m.setContent(mixed);
			m.saveChanges();
			f.deliver(ALICE, MailFixture.bytes(m));
			f.syncInbox(1);

			MessageView v = f.open(f.messageIds("INBOX").get("Scans"));
			f.waitFor("text", () -> MailFixture.shownText(v).contains("Two pages."));
			f.host.input("click msgViewBtnShowAttachments");
			assertEquals(2, ((ViewGroup) v.findViewById(R.id.msgViewAttachmentList)).getChildCount());
		}
	}

	/**
	 * Returns the stored path of report.pdf, or null while the download has not recorded one; the
	 * attachment row itself must already exist. The cursor and the message database are closed in
	 * finally on every call, including a failed assertion, because waitFor polls this method
	 * repeatedly.
	 */
	private static String downloadedPath(MailFixture f) {
		android.database.Cursor c = R2Mail2.getMsgDb(f.app).getDb().rawQuery(
				"SELECT a_filepath FROM message_attachments WHERE a_filename = ?", new String[] { "report.pdf" });
		try {
			assertTrue(c.moveToFirst());
			return c.isNull(0) ? null : c.getString(0);
		} finally {
			c.close();
			R2Mail2.closeMsgDb();
		}
	}

	private static byte[] read(InputStream in) throws Exception {
		assertNotNull(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Copies until read signals the end of the stream, then closes the stream and returns
		// everything read.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
