package at.brirono.android.r2mail2.activity;

import static at.brirono.android.r2mail2.activity.MailFixture.ALICE;
import static at.brirono.android.r2mail2.activity.MailFixture.BOB;
import static at.brirono.android.r2mail2.activity.MailFixture.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.brirono.android.r2mail2.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6: S/MIME, PGP/MIME and inline PGP messages encrypted to the user's keys are decrypted in
 * MessageView after the key password is asked for (a wrong one is asked again); the PGP signature
 * of the sender is checked with his public key from the store.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDecryptTest {

	@Test
	public void decryptsSmimeAndPgpMimeWithTheUsersKeysAndRefusesAWrongPassword() throws Exception {
		try (MailFixture f = new MailFixture()) {
			// All three are from Bob to Alice, encrypted to Alice's certificate or public ring;
			// the PGP ones are signed with Bob's secret ring.
			f.deliver(ALICE, MailCrypto.smimeEncrypted(BOB, ALICE, "Enveloped hello", "Secret words for Alice", f.aliceCert));
			f.deliver(ALICE, MailCrypto.pgpMimeSignedEncrypted(BOB, ALICE, "PGP hello", "PGP words for Alice",
					MailFixture.publicRing(f.alicePgp), f.bobPgp, "bob-pgp-pass"));
			f.deliver(ALICE, MailCrypto.pgpInline(BOB, ALICE, "Inline hello", "Inline words for Alice",
					MailFixture.publicRing(f.alicePgp), f.bobPgp, "bob-pgp-pass"));
			// Three distinct subjects, so messageIds finds all three.
			f.syncInbox(3);
			Map<String, Integer> ids = f.messageIds("INBOX");

			// S/MIME: the full download asks for the key password; a wrong one is asked again
			MessageView ev = f.open(ids.get("Enveloped hello"));
			f.waitFor("security state", () -> MessageViewTest.securityText(ev).contains("S/MIME enveloped"));
			f.host.input("click msgViewBtnDownloadFullMsg");
			// The second call waits for the dialog to come back after the wrong password.
			f.enterKeyPassword("wrong-pass");
			f.enterKeyPassword(MailFixture.KEY_PASS);
			f.waitFor("decrypted text", () -> shownText(ev).contains("Secret words for Alice"));
			assertTrue(ev.getSMIMEDecryptionResult().isdecrypted);
			f.host.input("back");

			// PGP/MIME: decrypted with Alice's secret key, Bob's signature checked with his public key
			MessageView pv = f.open(ids.get("PGP hello"));
			f.waitFor("security state", () -> MessageViewTest.securityText(pv).contains("PGP encrypted"));
			// Before the full download, the encrypted text is not shown.
			assertFalse(shownText(pv).contains("PGP words"));
			f.host.input("click msgViewBtnDownloadFullMsg");
			f.enterKeyPassword(MailFixture.KEY_PASS);
			f.waitFor("PGP text", () -> shownText(pv).contains("PGP words for Alice"));
			assertTrue(MessageViewTest.securityText(pv).contains("PGP encrypted and signed"));
			assertTrue(pv.getPGPSignatureValidationResult().signatureValid);
			assertEquals(MessageViewTest.drawable(pv, R.attr.btn_msgview_sign_ok), MessageViewTest.signIcon(pv));
			f.host.input("back");

			// inline PGP in a text/plain body: found in the text and decrypted in place
			MessageView iv = f.open(ids.get("Inline hello"));
			// No download click: the inline message asks for the password on opening.
			f.enterKeyPassword(MailFixture.KEY_PASS);
			f.waitFor("inline text", () -> shownText(iv).contains("Inline words for Alice"));
			assertFalse(shownText(iv).contains("BEGIN PGP MESSAGE"));
			assertTrue(iv.getPGPSignatureValidationResult().signatureValid);
		}
	}
}
