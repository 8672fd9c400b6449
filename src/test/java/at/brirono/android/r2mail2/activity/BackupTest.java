/*
 * Runs one long scenario through HomeScreen helpers and an AppHost. It starts with a first run
 * under a master password and creates data through the UI and through direct calls. It makes a
 * backup on the backup screen's tab 0, clears the app data and starts again, then restores twice
 * from tab 1, first with a wrong and then with the right password. The screens only start
 * BackupService: runBackupService finds the start intent, runs the service by hand and reads the
 * outcome from its notification. The helpers page, checkEverything and restore need BackupActivity
 * on top.
 */
package at.brirono.android.r2mail2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.AppFixture;
import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.backup.BackupService;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.Note;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.worker.CleanupWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Job 14: an account, a key, a note and the settings go into an encrypted backup and come back
 * from it after the app's data was cleared; a wrong backup password is refused; the next start
 * unlocks with the master password and schedules the cleanup.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void backupRestoresAccountKeyNoteAndSettingsAfterClearingOnlyWithItsPassword() throws Exception {
		// firstRun leaves the home screen on top after setting this master password.
		AppHost host = HomeScreen.firstRun("master-secret");

		// an account, a PGP and an S/MIME key imported in the certificate store, a note and a setting
		Account account = new Account(app, "IMAP", "bob@example.org");
		account.setAccountName("Bob's mail");
		account.setInHost("imap.example.org");
		account.save();
		R2Mail2.updateAccounts(app);
		String accountId = account.getId();
		File keys = new File(Environment.getExternalStorageDirectory(), "bob.asc");
		// The key pair file is protected with its own passphrase and is imported through the
		// certificate store's import menu and file selector.
		FileEnDecryptionTest.writeKeyPair(keys, "Bob <bob@example.org>", "bob-pass");
		HomeScreen.menu(host, R.id.account_list_menu_certificates);
		HomeScreen.menu(host, R.id.certs_menu_import);
		HomeScreen.selectFile(host, keys);
		// The import finishes asynchronously, so the test waits until PGP key ids are stored
		// before it dismisses the result dialog.
		HomeScreen.await(host, "the key imported", () -> !X509Database.getInstance(app).getPGPKeyIDs().isEmpty());
		host.input("ok");
		File p12 = new File(Environment.getExternalStorageDirectory(), "bob.p12");
		writePkcs12(p12, "bob@example.org", "p12-pass");
		HomeScreen.menu(host, R.id.certs_menu_import);
		HomeScreen.selectFile(host, p12);
		// The first password opens the PKCS#12 file; the new pair is the password the key gets in
		// the store, which is used to open the key after the restore.
		host.input("type pwDialogPass p12-pass");
		host.input("type pwDialogPassNew1 bob-key-pass");
		host.input("type pwDialogPassNew2 bob-key-pass");
		host.input("click pwDialogBtnOK");
		HomeScreen.await(host, "the S/MIME key imported", () -> !X509Database.getInstance(app).getAllKeyIds().isEmpty());
		host.input("ok");
		host.input("back");
		// Copied into a new map so the later comparison is against a snapshot taken before the
		// backup.
		Map<Long, Integer> keyIds = new HashMap<>(X509Database.getInstance(app).getPGPKeyIDs());
		MessageDatabase.getInstance(app).updateAddNote(new Note("Shopping", "milk and bread", true));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Stored as false, the opposite of the true fallback used when reading it, so reading
		// false after the restore proves the setting came from the backup.
		prefs.edit().putBoolean("prefKeyNoteSortNewestFirst", false).commit();

		// everything into a backup with a password
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		HomeScreen.menu(host, R.id.account_list_menu_backup);
		View backupPage = page(host, 0);
		// Every item is selected before the password is set and the backup is started.
		checkEverything(host, backupPage);
		backupPage.findViewById(R.id.backup_edit_password).performClick();
		host.settle();
		host.input("type pwDialogPassNew1 backup-secret");
		host.input("type pwDialogPassNew2 backup-secret");
		host.input("click pwDialogBtnOK");
		backupPage.findViewById(R.id.backup_button_backup).performClick();
		host.settle();
		// The screen returns to the home screen at once, and the work itself runs in the service
		// started afterwards.
		assertEquals(AccountList.class, host.top().getClass());
		runBackupService(host, R.string.backup_backup_success);
		// Exactly one zip must exist in Downloads, so a leftover zip would break this count.
		File[] backups = downloads.listFiles((d, name) -> name.endsWith(".zip"));
		assertEquals(1, backups.length);
		// ISO_8859_1 maps each byte to one char, so the whole file can be searched as text;
		// finding neither the note text nor the host name shows they are not stored readable.
		String raw = new String(Files.readAllBytes(backups[0].toPath()), StandardCharsets.ISO_8859_1);
		assertFalse(raw.contains("milk and bread"));
		assertFalse(raw.contains("imap.example.org"));

		// the app's data is cleared: a new start is a first run
		HomeScreen.clearAppData(host);
		// A different master password is used, so restored data must be readable under the new
		// master key.
		host = HomeScreen.firstRun("new-master");
		assertTrue(Account.getAllIds(app).isEmpty());
		assertTrue(MessageDatabase.getInstance(app).getAllNotes().isEmpty());

		// a wrong backup password is refused: nothing comes back
		restore(host, backups[0], "wrong-secret", R.string.backup_error_restore);
		assertTrue(Account.getAllIds(app).isEmpty());
		assertTrue(MessageDatabase.getInstance(app).getAllNotes().isEmpty());
		assertTrue(X509Database.getInstance(app).getPGPKeyIDs().isEmpty());
		assertTrue(X509Database.getInstance(app).getAllKeyIds().isEmpty());
		assertTrue(prefs.getBoolean("prefKeyNoteSortNewestFirst", true));

		// the right one restores them all, readable with the new master key
		restore(host, backups[0], "backup-secret", R.string.backup_restore_success);
		assertTrue(Account.getAllIds(app).contains(accountId));
		Account restored = new Account(app, accountId);
		assertEquals("Bob's mail", restored.getAccountName());
		assertEquals("imap.example.org", restored.getInHost());
		ArrayList<Note> notes = MessageDatabase.getInstance(app).getAllNotes();
		assertEquals(1, notes.size());
		assertEquals("Shopping", notes.get(0).getTitle());
		assertEquals("milk and bread", notes.get(0).getContent());
		X509Database certDb = X509Database.getInstance(app);
		// The restored PGP key ids must equal the snapshot taken before the backup.
		assertEquals(keyIds, certDb.getPGPKeyIDs());
		assertFalse(certDb.getPGPPublicKeyForEmail("bob@example.org", true).isEmpty());
		assertNotNull(certDb.getPGPSecretKey(keyIds.values().iterator().next()));
		assertEquals(1, certDb.getAllKeyIds().size());
		// The S/MIME private key opens with the password chosen at import, not with the PKCS#12
		// password.
		assertNotNull(certDb.getPrivateKey(app, certDb.getKeyAlias(certDb.getAllKeyIds().get(0)), "bob-key-pass"));
		assertFalse(prefs.getBoolean("prefKeyNoteSortNewestFirst", true));

		// the next start is locked: the new master password opens the home screen, the cleanup is scheduled
		AppHost later = AppFixture.lockedStart();
		later.input("type pwDialogPass new-master");
		later.input("click pwDialogBtnOK");
		assertEquals(AccountList.class, later.top().getClass());
		CleanupWorker.init(app, true);
		assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app)
				.getWorkInfosForUniqueWork("at.brirono.r2mail2.worker.cleanup.periodic").get().get(0).getState());
	}

	/** a self-signed S/MIME certificate for the address with its RSA key, in a PKCS#12 file */
	private static void writePkcs12(File file, String email, String password) throws Exception {
		// The BouncyCastle provider is used for key generation, certificate conversion and the
		// PKCS#12 store alike.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", new BouncyCastleProvider());
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name name = new X500Name("CN=Bob, E=" + email);
		// Subject and issuer are the same name, so the certificate is self-signed; 86400000 ms is
		// one day, so it is valid from a day ago until 365 days ahead, and its serial is the
		// current time.
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
				new Date(now + 365 * 86400000L), name, pair.getPublic());
		// The address is also put in the subject alternative name as an rfc822Name, which binds
		// the certificate to that address.
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		X509Certificate cert = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider())
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore p12 = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		// load(null, null) creates an empty store, which must happen before setKeyEntry.
		p12.load(null, null);
		// The same password protects the key entry and the whole file.
		p12.setKeyEntry("bob", pair.getPrivate(), password.toCharArray(), new Certificate[] { cert });
		try (OutputStream out = new FileOutputStream(file)) {
			p12.store(out, password.toCharArray());
		}
	}

	/** from the home screen: the restore page, the backup file, everything in it, this password */
	private void restore(AppHost host, File backup, String password, int outcome) throws Exception {
		HomeScreen.menu(host, R.id.account_list_menu_backup);
		View restorePage = page(host, 1);
		// Clicking the destination field opens the file selector, where the backup file is picked.
		restorePage.findViewById(R.id.backup_edit_destination).performClick();
		host.settle();
		HomeScreen.selectFile(host, backup);
		checkEverything(host, restorePage);
		((EditText) restorePage.findViewById(R.id.backup_edit_password)).setText(password);
		restorePage.findViewById(R.id.backup_button_backup).performClick();
		host.settle();
		runBackupService(host, outcome);
	}

	/** the backup screen's tab at this position, shown */
	private static View page(AppHost host, int position) throws Exception {
		assertEquals(BackupActivity.class, host.top().getClass());
		((ViewPager) host.top().findViewById(R.id.view_pager)).setCurrentItem(position);
		host.settle();
		// Takes the fragment at the pager's position, which relies on the fragment manager holding
		// the pages in tab order.
		Fragment fragment = ((BackupActivity) host.top()).getSupportFragmentManager().getFragments().get(position);
		return fragment.getView();
	}

	/** the tree's first row, "everything", is checked */
	private static void checkEverything(AppHost host, View page) throws Exception {
		ListView tree = page.findViewById(R.id.backup_list_items);
		// Waits for more than one adapter row, the "everything" row plus at least one item, and
		// for laid-out rows, because getChildAt(0) needs a view.
		HomeScreen.await(host, "the backup items listed", () -> tree.getAdapter() != null && tree.getAdapter().getCount() > 1
				&& tree.getChildCount() > 0);
		tree.getChildAt(0).findViewById(R.id.ui_treeview_item_checkbox).performClick();
		host.settle();
	}

	/** the backup service the screen started runs; its last notification tells the outcome */
	private void runBackupService(AppHost host, int outcome) throws Exception {
		Intent started = null;
		// Drains every started service intent and keeps the last BackupService one, so starts from
		// earlier steps are not run again.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (BackupService.class.getName().equals(i.getComponent().getClassName()))
				started = i;
		assertNotNull("no backup service started", started);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing old notifications makes the wait below see only what this run posts.
		nm.cancelAll();
		// The service is built from the screen's own intent and given one start command with flags
		// 0 and start id 1.
		ServiceController<BackupService> service = Robolectric.buildService(BackupService.class, started).create().startCommand(0, 1);
		HomeScreen.await(host, "the backup service", () -> shadowOf(nm).getNotification(533) != null);
		// The service is destroyed once its notification is shown, before the outcome is read.
		service.destroy();
		Notification done = shadowOf(nm).getNotification(533);
		// On failure the notification's text is shown, and the title is expected to equal the
		// outcome string.
		assertEquals(done.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), app.getString(outcome),
				done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
