/*
 * Delivers four mails to the fixture's IMAP server, syncs them, and opens each in MessageView: a
 * plain text mail, an HTML mail with a remote image, an S/MIME-signed mail, and a copy of the
 * signed mail with its text changed. It checks the shown text, the header expander, the remote
 * content button, and the results of signature and certificate checks. A second test checks that a
 * text part whose Content-Type ends in extra semicolons still shows from its downloaded copy. The
 * static helpers read the view's widgets as strings, so the signature icon can be compared by
 * resource name; other tests use them too.
 */
package at.brirono.android.r2mail2.activity;

import static at.brirono.android.r2mail2.activity.MailFixture.ALICE;
import static at.brirono.android.r2mail2.activity.MailFixture.BOB;
import static at.brirono.android.r2mail2.activity.MailFixture.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.ValidationResult;
import at.brirono.android.r2mail2.ui.RecipientTextView;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6: messages delivered to the IMAP server are synchronised, opened in MessageView and, when
 * signed, verified; the signer's certificate is checked with the issuer certificate and CRL that
 * its extensions point at (HTTP on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageViewTest {

	/** the drawable the signature icon shows, "" when hidden */
	static String signIcon(MessageView v) {
		// Robolectric's shadow records the resource id a drawable was loaded from, and that id is
		// turned back into its entry name. A hidden icon and a missing drawable both give the
		// empty string.
		ImageView img = v.findViewById(R.id.msgViewBtnSigned);
		if (img.getVisibility() != View.VISIBLE || img.getDrawable() == null)
			return "";
		return v.getResources().getResourceEntryName(shadowOf(img.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Resolves the theme attribute to a resource id with Util.getResourceID and returns that id's
	 * entry name, so the result can be compared with signIcon.
	 */
	static String drawable(MessageView v, int attr) {
		return v.getResources().getResourceEntryName(Util.getResourceID(v, attr));
	}

	static String securityText(MessageView v) {
		return ((TextView) v.findViewById(R.id.msgViewTVSecurityText)).getText().toString();
	}

	static String headerText(MessageView v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void plainOpensSignedVerifiesOverTheWebAndTamperedShowsInvalid() throws Exception {
		try (MailFixture f = new MailFixture()) {
			MimeMessage plain = MailCrypto.message(BOB, ALICE, "Plain hello");
			plain.setText("Just some plain words", "UTF-8");
			plain.saveChanges();
			// MailFixture.bytes serialises the saved message, so the server receives the same
			// headers and body that were set here.
			f.deliver(ALICE, MailFixture.bytes(plain));
			MimeMessage html = MailCrypto.message(BOB, ALICE, "HTML hello");
			// The image points at the fixture's HTTP server, so fetching it would show up as a
			// request there.
			html.setContent("<html><body><p>Some <b>bold</b> words</p><img src=\"" + f.httpBase + "/logo.png\"></body></html>",
					"text/html; charset=UTF-8");
			html.saveChanges();
			f.deliver(ALICE, MailFixture.bytes(html));
			byte[] signed = MailCrypto.smimeSigned(BOB, ALICE, "Signed hello", "Signed words from Bob", f.bobKey.getPrivate(), f.bobCert);
			f.deliver(ALICE, signed);
			// Decoding as ISO-8859-1 maps each byte to one char and back, so every byte outside
			// the replaced strings stays exact. The new subject lets the copy be found by name,
			// and the Message-ID prefix keeps its id apart from the signed mail's id. The changed
			// words break the signature, because an S/MIME signature covers the signed body part
			// and not the outer headers.
			String tampered = new String(signed, StandardCharsets.ISO_8859_1).replace("Subject: Signed hello", "Subject: Tampered hello")
					.replace("Message-ID: <", "Message-ID: <tampered.").replace("Signed words from Bob", "Signed words from Eve");
			f.deliver(ALICE, tampered.getBytes(StandardCharsets.ISO_8859_1));
			// The sync is told to expect all four delivered mails before the subject map is read.
			f.syncInbox(4);
			Map<String, Integer> ids = f.messageIds("INBOX");

			// plain: its content is fetched from the server when it is opened
			MessageView pv = f.open(ids.get("Plain hello"));
			f.waitFor("plain text", () -> shownText(pv).contains("Just some plain words"));
			assertEquals("Plain hello", ((TextView) pv.findViewById(R.id.msgViewTVsubjectText)).getText().toString());
			assertEquals("", signIcon(pv));
			// the header's expander shows To, Date and Folder with the mail's values; a second tap hides them
			f.host.input("click msgViewBtnExpandHeader");
			for (int id : new int[] { R.id.msgViewTVtoText, R.id.msgViewTVdateText, R.id.msgViewTVFolderText })
				assertEquals(View.VISIBLE, pv.findViewById(id).getVisibility());
			assertTrue(((RecipientTextView) pv.findViewById(R.id.msgViewTVtoText)).getText().contains(ALICE));
			// The shown date only has to start with the sent date in the app's DATE_FORMAT, so
			// anything shown after it is allowed.
			assertTrue(headerText(pv, R.id.msgViewTVdateText).startsWith(R2Mail2.DATE_FORMAT.format(plain.getSentDate())));
			assertEquals("INBOX", headerText(pv, R.id.msgViewTVFolderText));
			f.host.input("click msgViewBtnExpandHeader");
			for (int id : new int[] { R.id.msgViewTVtoText, R.id.msgViewTVdateText, R.id.msgViewTVFolderText })
				assertEquals(View.GONE, pv.findViewById(id).getVisibility());
			f.host.input("back");

			// HTML: shown as HTML; its remote image waits behind the "show remote content" button
			MessageView hv = f.open(ids.get("HTML hello"));
			f.waitFor("HTML text", () -> shownText(hv).contains("<b>bold</b> words"));
			assertEquals(View.VISIBLE, hv.findViewById(R.id.msgViewBtnShowRemoteContent).getVisibility());
			f.host.input("back");

			// signed: shown from its text first; the full download verifies it
			MessageView sv = f.open(ids.get("Signed hello"));
			f.waitFor("signed text", () -> shownText(sv).contains("Signed words from Bob"));
			assertTrue(securityText(sv), securityText(sv).contains("S/MIME signed"));
			f.host.input("click msgViewBtnDownloadFullMsg");
			// The wait ends on either icon, so a failed check also stops it; the asserts that
			// follow decide whether it passed.
			f.waitFor("certificate check", () -> signIcon(sv).matches("ic_sign_(ok|error)"));
			ValidationResult.SignatureValidationResult sig = sv.getSMIMESignatureValidationResult();
			assertTrue(sig.errors.toString(), sig.signatureValid);
			ValidationResult.CertificateValidationResult cert = sv.getSignerCertificateValidationResult();
			assertTrue(cert.errors.toString(), cert.certValid && cert.chainValid);
			// Valid certificate and chain results alone do not prove the online check; the
			// recorded HTTP paths show the issuer certificate and the CRL were both fetched.
			assertTrue(f.httpRequests.toString(), f.httpRequests.contains("/mailca.cer") && f.httpRequests.contains("/mailca.crl"));
			assertEquals(drawable(sv, R.attr.btn_msgview_sign_ok), signIcon(sv));
			f.host.input("back");

			// tampered: the same signature over other words
			MessageView tv = f.open(ids.get("Tampered hello"));
			f.waitFor("tampered text", () -> shownText(tv).contains("Signed words from Eve"));
			f.host.input("click msgViewBtnDownloadFullMsg");
			f.waitFor("signature check", () -> signIcon(tv).matches("ic_sign_(ok|error)"));
			// The signature over the changed words must be invalid, and the error icon must be
			// shown.
			assertFalse(tv.getSMIMESignatureValidationResult().signatureValid);
			assertEquals(drawable(tv, R.attr.btn_msgview_sign_error), signIcon(tv));
		}
	}

	@Test
	public void textWithSemicolonsAfterItsContentTypeIsShown() throws Exception {
		try (MailFixture f = new MailFixture()) {
			// the mail sync settings download mails up to 100 KB whole, so it opens from its downloaded copy
			f.account.setMaxDownloadSize(100);
			// The changed limit is saved before the sync, so the sync uses it when it downloads
			// the mail.
			f.account.save();
			// Headers and body are separated by an empty line, and CRLF line ends are used. The
			// Content-Type header ends with two semicolons after the charset parameter.
			String raw = "From: " + BOB + "\r\nTo: " + ALICE + "\r\nSubject: Semicolons hello\r\nMIME-Version: 1.0\r\n"
					+ "Content-Type: text/plain; charset=utf-8;;\r\n\r\nWords after two semicolons\r\n";
			f.deliver(ALICE, raw.getBytes(StandardCharsets.US_ASCII));
			f.syncInbox(1);
			MessageView v = f.open(f.messageIds("INBOX").get("Semicolons hello"));
			f.waitFor("text", () -> shownText(v).contains("Words after two semicolons"));
		}
	}
}
