/*
 * Drives the app from its first run to import a freshly made RSA PGP key pair, encrypt a random
 * 40000-byte file to that key's address, and decrypt it twice on the same screen: once with a
 * wrong key password, which must write nothing, and once with the right one, which must restore
 * the exact bytes. The key file, the input and both outputs all live in external storage. Each
 * pass through decrypt starts from the home screen, so every stage ends with "back" inputs that
 * return there before the next one.
 */
package at.brirono.android.r2mail2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;

import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.ui.RecipientAutoCompleteView;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

/**
 * Job 13: a file is encrypted to a recipient's PGP key and decrypted with that key's password; a
 * wrong password is refused. The screen offers PGP only.
 */
@RunWith(RobolectricTestRunner.class)
public class FileEnDecryptionTest {

	/**
	 * The Robolectric application, used to reach the certificate database singleton and to resolve
	 * string resources outside any activity.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void fileEncryptedToKeyDecryptsWithKeyPasswordOnly() throws Exception {
		AppHost host = HomeScreen.firstRun("master-secret");
		File dir = Environment.getExternalStorageDirectory();

		// Alice's key pair, imported in the certificate store
		File keys = new File(dir, "alice.asc");
		// Public and secret ring go into the same armored file, so a single import gives both the
		// key that encrypts and the one that decrypts.
		writeKeyPair(keys, "Alice <alice@example.org>", "alice-pass");
		HomeScreen.menu(host, R.id.account_list_menu_certificates);
		HomeScreen.menu(host, R.id.certs_menu_import);
		HomeScreen.selectFile(host, keys);
		X509Database certDb = X509Database.getInstance(app);
		// Import runs in the background; polling until at least one PGP key id is stored makes
		// sure the next steps see the key, then "ok" closes the result dialog and "back" returns
		// home.
		HomeScreen.await(host, "the key imported", () -> !certDb.getPGPKeyIDs().isEmpty());
		host.input("ok");
		host.input("back");

		// Random content means any 64-byte run of the plain text found verbatim in the output
		// (checked below) would show the data was not encrypted.
		byte[] plain = new byte[40000];
		new SecureRandom().nextBytes(plain);
		File in = new File(dir, "report.bin");
		Files.write(in.toPath(), plain);

		// encrypted to Alice
		HomeScreen.menu(host, R.id.account_list_menu_file_encryption);
		assertEquals(FileEnDecryptionActivity.class, host.top().getClass());
		chooseAction(host, 1);
		host.input("click file_encryptor_btn_input_file");
		HomeScreen.selectFile(host, in);
		RecipientAutoCompleteView to = host.top().findViewById(R.id.file_encryptor_to);
		to.getAutoCompleteTextView().setText("alice@example.org");
		// The typed address matches the e-mail in the user id given to writeKeyPair above, which
		// is how the recipient resolves to the imported key.
		host.input("click file_encryptor_btn_add_to");
		// sharing is offered once there is a result
		View share = host.top().findViewById(R.id.file_encryptor_btn_send);
		assertFalse(share.isShown());
		host.input("click file_encryptor_btn_en_decrypt");
		// The send button turns visible only once a result exists, so its visibility is the signal
		// that encryption has finished; the output is then read from the input's name plus ".pgp".
		HomeScreen.await(host, "the file encrypted", () -> share.getVisibility() == View.VISIBLE);
		File encrypted = new File(dir, "report.bin.pgp");
		byte[] cipher = Files.readAllBytes(encrypted.toPath());
		// ISO-8859-1 maps each byte to exactly one char, so String.contains here is a
		// byte-sequence search for the first 64 plain bytes inside the cipher.
		assertFalse(new String(cipher, "ISO-8859-1").contains(new String(Arrays.copyOf(plain, 64), "ISO-8859-1")));
		host.input("back");

		// a wrong key password is refused: nothing is written
		File out = new File(dir, "report-back.bin");
		decrypt(host, encrypted, out, "not-alice-pass");
		// Formatting with an empty argument yields the message's fixed text, and the shown dialog
		// message is matched with startsWith because the real argument follows it.
		String refusal = app.getString(R.string.filenc_error_decrypting, "");
		HomeScreen.await(host, "the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(refusal));
		// A refused password must leave no output file behind at all, not even an empty or partial
		// one.
		assertFalse(out.exists());
		host.input("ok");
		host.input("back");

		// the right one gives back the same bytes
		decrypt(host, encrypted, out, "alice-pass");
		View open = host.top().findViewById(R.id.file_encryptor_btn_send);
		HomeScreen.await(host, "the file decrypted", () -> open.getVisibility() == View.VISIBLE);
		assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
	}

	/** from the home screen: decrypt the file into out, giving this key password when asked */
	private static void decrypt(AppHost host, File encrypted, File out, String keyPassword) throws Exception {
		HomeScreen.menu(host, R.id.account_list_menu_file_encryption);
		chooseAction(host, 0);
		host.input("click file_encryptor_btn_input_file");
		HomeScreen.selectFile(host, encrypted);
		// Only the name is typed; the test later reads the result from out's own directory, which
		// is the same one the encrypted input lies in.
		host.input("type file_encryptor_edit_output_file " + out.getName());
		assertFalse(host.top().findViewById(R.id.file_encryptor_btn_send).isShown());
		host.input("click file_encryptor_btn_en_decrypt");
		// The password dialog appears only after the button is clicked, and asynchronously, so the
		// test waits for it to be on top before typing.
		HomeScreen.await(host, "the key password asked", () -> host.top() instanceof PasswordDialog);
		host.input("type pwDialogPass " + keyPassword);
		host.input("click pwDialogBtnOK");
		// After OK the dialog closes at once; decryption itself finishes later, which is why each
		// caller awaits its own sign of completion.
		assertTrue(host.top() instanceof FileEnDecryptionActivity);
	}

	/** the action spinner: 0 decrypt, 1 encrypt */
	private static void chooseAction(AppHost host, int position) throws Exception {
		((Spinner) host.top().findViewById(R.id.file_encryptor_action)).setSelection(position);
		// Lets the spinner's selection handler run so the screen switches mode before the next
		// input.
		host.settle();
	}

	/** an RSA PGP key pair for encryption and signing, armored public and secret ring in one file */
	static void writeKeyPair(File file, String uid, String password) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", new BouncyCastleProvider());
		gen.initialize(2048);
		// RSA_GENERAL lets the one master key both sign and encrypt; the test builds no subkey.
		PGPKeyPair pair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, gen.generateKeyPair(), new Date());
		PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
		PGPSignatureSubpacketGenerator flags = new PGPSignatureSubpacketGenerator();
		// The flags subpacket is marked non-critical and grants the master key every use the test
		// needs: signing, certifying and both kinds of encryption.
		flags.setKeyFlags(false, KeyFlags.SIGN_DATA | KeyFlags.CERTIFY_OTHER | KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
		// The user id is self-certified with SHA-256 signatures, while SHA-1 serves as the
		// secret-key checksum digest and the secret key is locked with AES-256 under the given
		// password; null means no unhashed subpackets.
		PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair, uid, sha1,
				flags.generate(), null,
				new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256).setProvider(new BouncyCastleProvider()),
				new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).setProvider(new BouncyCastleProvider())
						.build(password.toCharArray()));
		// The two armored blocks are written back to back into the same FileOutputStream; closing
		// each ArmoredOutputStream ends its block, and try-with-resources closes the file last.
		try (OutputStream out = new FileOutputStream(file)) {
			ArmoredOutputStream armored = new ArmoredOutputStream(out);
			rings.generatePublicKeyRing().encode(armored);
			armored.close();
			armored = new ArmoredOutputStream(out);
			rings.generateSecretKeyRing().encode(armored);
			armored.close();
		}
	}
}
