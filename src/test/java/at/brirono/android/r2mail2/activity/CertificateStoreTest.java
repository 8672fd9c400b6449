/*
 * Runs four scenarios on the certificate store, its import paths and the certificate, PGP and
 * S/MIME viewers. Each starts from freshApp and firstRun from the statically imported Pki helpers,
 * and leave calls AppHost.newProcess after every test. Key material is made per test with Pki's
 * rsa, ca, leaf, p12 and pgp. Files reach the app either through the store's file picker
 * (pickFile, reading from sdCard) or as ACTION_VIEW intents, as if opened from another app.
 * Results are read from dialog texts and from tab lists turned into text by children. The private
 * helpers wrap the PKCS#12 password dialog, tab selection and validation.
 */
package at.brirono.android.r2mail2.activity;

import static at.brirono.android.r2mail2.activity.Pki.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.fragments.CertificateStoreFragment;
import at.brirono.android.r2mail2.provider.X509Database;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the certificate and key store, its imports, the viewers, validation, .p7m files from other apps. */
@RunWith(RobolectricTestRunner.class)
public class CertificateStoreTest {

	@After
	public void leave() {
		// Called after every test so each one starts as a new process of the app.
		AppHost.newProcess();
	}

	/**
	 * From the home screen: a .p12 imports with its password only (picked in FileSelector, then
	 * opened from another app), shows in the key tab, gets a new key and store password, and is
	 * deleted.
	 */
	@Test
	public void p12ImportNeedsItsPasswordShowsInKeyTabAndIsDeleted() throws Exception {
		Application app = freshApp();
		KeyPair caKp = rsa();
		X509Certificate ca = ca(caKp, "Store CA");
		KeyPair kp = rsa();
		// Serial 1001 is used again in the alias key1001, under which the test later looks up the
		// stored private key.
		X509Certificate alice = leaf(kp, "Alice", "alice@example.test", 1001, ca, caKp.getPrivate(), null);
		// The file holds the key with its leaf and CA certificates, protected by "p12-pass".
		File p12 = p12(new File(sdCard(), "alice.p12"), "alice", kp, "p12-pass", alice, ca);

		AppHost host = firstRun();
		host.input("menu account_list_menu_certificates");
		assertEquals(CertificateStore.class, host.top().getClass());
		TabLayout tabs = host.top().findViewById(R.id.tab_layout);
		assertEquals(3, tabs.getTabCount());
		assertEquals("My keys", tabs.getTabAt(0).getText().toString());
		assertEquals("Certificate authorities", tabs.getTabAt(2).getText().toString());
		// The key store is set up before the first import that needs it.
		createKeyStore(host);

		pickFile(host, "alice.p12");
		// The wrong file password still goes through the dialog; the failure shows as an "Import
		// failed" dialog.
		enterP12Passwords(host, "wrong-pass");
		assertTrue(waitForDialog(host, "Import failed").contains("Wrong password"));
		host.input("ok");

		// The same file is imported again, this time handed over as a view intent.
		host.open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(p12), "application/x-pkcs12"));
		enterP12Passwords(host, "p12-pass");
		assertTrue(waitForDialog(host, "was imported").contains("CN=Alice"));
		host.input("ok");
		// the copy of the key file is gone
		assertEquals(0, app.getCacheDir().list((dir, name) -> name.endsWith(".p12")).length);
		X509Database db = R2Mail2.getCertDb(app);
		// key-pass-1 is the new key password that enterP12Passwords always sets.
		assertNotNull(db.getPrivateKey(app, "key1001", "key-pass-1"));

		ExpandableListView keys = tab(host, CertificateStoreFragment.TAB_ID_KEY);
		assertTrue(children(keys).contains("CN=Alice"));
		// The CA certificate from the file does not show in the key tab but goes to the CA tab.
		assertFalse(children(keys).contains("Store CA"));
		assertTrue(children(tab(host, CertificateStoreFragment.TAB_ID_CA)).contains("CN=Store CA"));

		// Fetched again because the pager switched to the CA tab in between.
		keys = tab(host, CertificateStoreFragment.TAB_ID_KEY);
		keys.expandGroup(0);
		host.settle();
		// After expanding group 0, the row at index 0 is the group header, so index 1 is its first
		// entry.
		contextMenu(host, keys.getChildAt(1), "Change password");
		host.input("type pwDialogPass key-pass-1");
		host.input("type pwDialogPassNew1 key-pass-2");
		host.input("type pwDialogPassNew2 key-pass-2");
		host.input("click pwDialogBtnOK");
		assertEquals("The password was changed.", dialogText());
		host.input("ok");
		// Changing the store password asks only for the new one, twice, and the new value is kept
		// in preferences under keyStoreIntegrityPass.
		host.input("menu certs_menu_change_store_pass");
		host.input("type pwDialogPassNew1 store-pass-2");
		host.input("type pwDialogPassNew2 store-pass-2");
		host.input("click pwDialogBtnOK");
		assertEquals("The password was changed.", dialogText());
		host.input("ok");
		assertEquals("store-pass-2", PreferenceManager.getDefaultSharedPreferences(app).getString("keyStoreIntegrityPass", null));
		// The key password set just before must still open the key after the store password
		// changed.
		assertNotNull(db.getPrivateKey(app, "key1001", "key-pass-2"));

		contextMenu(host, keys.getChildAt(1), "Delete");
		assertFalse(children(keys).contains("CN=Alice"));
		// Opens private.bks directly with the new store password, which proves the file was saved
		// again under that password and no longer holds the deleted alias.
		KeyStore ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
		try (FileInputStream in = app.openFileInput("private.bks")) {
			ks.load(in, "store-pass-2".toCharArray());
		}
		assertFalse(ks.containsAlias("key1001"));
	}

	/**
	 * A CA and leaves with CRL, OCSP and issuer addresses on loopback: a .cer imported in the
	 * store makes the CA trusted; the viewer validates, fetching a missing intermediate CA.
	 */
	@Test
	public void certificatesValidateAgainstOcspAndCrlOnLoopback() throws Exception {
		Application app = freshApp();
		KeyPair caKp = rsa();
		X509Certificate ca = ca(caKp, "Loop CA");
		// Serial 2002 is passed as the set the loopback server reports revoked, and the revoked
		// leaf below uses that serial.
		HttpServer http = http(ca, caKp.getPrivate(), Collections.singleton(BigInteger.valueOf(2002)), null, null);
		try {
			// base(http) is written into the leaves as the server address, which the app uses to
			// reach the revocation data.
			X509Certificate good = leaf(rsa(), "Carol", "carol@example.test", 2001, ca, caKp.getPrivate(), base(http));
			X509Certificate revoked = leaf(rsa(), "Dave", "dave@example.test", 2002, ca, caKp.getPrivate(), base(http));
			File goodFile = write(new File(app.getCacheDir(), "carol.cer"), good.getEncoded());
			File revokedFile = write(new File(app.getCacheDir(), "dave.cer"), revoked.getEncoded());
			KeyPair subKp = rsa();
			X509Certificate sub = ca(subKp, "Loop Sub CA", ca, caKp.getPrivate());
			// Serves the intermediate CA, whose address goes into the leaf signed by it; since the
			// intermediate is not in the store, validation has to fetch it.
			serve(http, "/sub.cer", sub.getEncoded());
			X509Certificate erin = leaf(rsa(), "Erin", "erin@example.test", 2003, sub, subKp.getPrivate(), null, base(http) + "/sub.cer");
			File erinFile = write(new File(app.getCacheDir(), "erin.cer"), erin.getEncoded());
			// Only the CA file goes to sdCard for the file picker, while the leaves stay in the
			// cache and are opened as intents.
			write(new File(sdCard(), "ca.cer"), ca.getEncoded());
			AppHost host = firstRun();

			// before its CA is trusted, a certificate does not validate
			assertTrue(validate(host, goodFile).contains("trusted root"));

			host.input("menu account_list_menu_certificates");
			createKeyStore(host);
			pickFile(host, "ca.cer");
			waitForDialog(host, "1 certificate(s) imported");
			host.input("ok");
			ExpandableListView cas = tab(host, CertificateStoreFragment.TAB_ID_CA);
			assertTrue(children(cas).contains("CN=Loop CA"));
			cas.expandGroup(0);
			host.settle();
			// Index 1 is the first certificate under the expanded group, which opens it in
			// CertificateViewer.
			cas.performItemClick(cas.getChildAt(1), 1, 0);
			host.settle();
			assertEquals(CertificateViewer.class, host.top().getClass());
			host.input("menu certs_menu_validate");
			assertTrue(waitForDialog(host, "self-signed").contains("currently valid"));
			host.input("ok");
			host.input("back");

			// OCSP first (the default), then the CRL alone
			assertEquals("The certificate is valid.", validate(host, goodFile));
			assertTrue(validate(host, revokedFile).contains("The OCSP responder reports the certificate as revoked."));
			assertEquals("The certificate is valid.", validate(host, erinFile));
			// Switching prefRevokationCheckOrder to "CRL" makes the next checks use the CRL
			// instead of OCSP, as the different revoke message shows.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefRevokationCheckOrder", "CRL").commit();
			assertEquals("The certificate is valid.", validate(host, goodFile));
			assertTrue(validate(host, revokedFile).contains("serial number 2002 has been revoked"));
		} finally {
			// stop(0) ends the server without a delay, even when an assertion failed.
			http.stop(0);
		}
	}

	/** a .cer file opened from another app, validated from the viewer's menu; returns what the viewer reports */
	private static String validate(AppHost host, File cer) throws Exception {
		host.open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(cer), "application/pkix-cert"));
		assertEquals(CertificateViewer.class, host.top().getClass());
		host.input("menu certs_menu_validate");
		// Waits until a dialog text starting with "The certificate is" appears, which covers both
		// the valid and the invalid results.
		waitFor(host, "the validation", () -> dialogText() != null && dialogText().startsWith("The certificate is"));
		String result = dialogText();
		host.input("ok");
		// Closes the dialog and the viewer so the next call starts from the same screen.
		host.input("back");
		return result;
	}

	/** an .asc file with a public and a secret key ring: both import, show in their tabs, open in the PGP viewer; the public one is deleted */
	@Test
	public void pgpKeyRingsImportShowAndAreDeleted() throws Exception {
		Application app = freshApp();
		PGPKeyRingGenerator bob = pgp("Bob <bob@example.test>", "bob-pass");
		// Both rings are ASCII-armored and joined into one file, so a single import must find two
		// key rings.
		write(new File(sdCard(), "bob.asc"), (armored(bob.generatePublicKeyRing().getEncoded())
				+ armored(bob.generateSecretKeyRing().getEncoded())).getBytes(StandardCharsets.US_ASCII));
		AppHost host = firstRun();
		host.input("menu account_list_menu_certificates");
		pickFile(host, "bob.asc");
		waitForDialog(host, "2 PGP key ring(s) imported");
		host.input("ok");

		ExpandableListView keys = tab(host, CertificateStoreFragment.TAB_ID_KEY);
		// The first group of the key tab is the PGP group.
		assertTrue(children(keys), children(keys).startsWith("PGP:\n"));
		assertTrue(children(keys).contains("Bob <bob@example.test>"));
		keys.expandGroup(0);
		host.settle();
		keys.performItemClick(keys.getChildAt(1), 1, 0);
		host.settle();
		assertEquals(PGPViewer.class, host.top().getClass());
		assertEquals("Bob <bob@example.test>", ((TextView) host.top().findViewById(R.id.pgp_viewer_userid)).getText().toString());
		host.input("back");

		// The public ring shows in the other tab, and deleting it there must leave the secret ring
		// in the key tab.
		ExpandableListView others = tab(host, CertificateStoreFragment.TAB_ID_OTHER);
		assertTrue(children(others).contains("Bob <bob@example.test>"));
		others.expandGroup(0);
		host.settle();
		contextMenu(host, others.getChildAt(1), "Delete");
		assertFalse(children(tab(host, CertificateStoreFragment.TAB_ID_OTHER)).contains("Bob"));
		assertTrue(children(tab(host, CertificateStoreFragment.TAB_ID_KEY)).contains("Bob"));
		// Reads pubring.pgp directly: an empty collection proves the public ring was removed from
		// the file.
		try (FileInputStream in = app.openFileInput("pubring.pgp")) {
			assertFalse(new PGPPublicKeyRingCollection(in, new BcKeyFingerprintCalculator()).getKeyRings().hasNext());
		}
	}

	/**
	 * .p7m files that another app opens in SMimeViewer: a signed one shows its text and signer,
	 * whose certificate imports and opens; an encrypted one opens with the key of the store.
	 */
	@Test
	public void p7mFromAnotherAppShowsContentAndSignerAndDecryptsWithStoredKey() throws Exception {
		Application app = freshApp();
		KeyPair caKp = rsa();
		X509Certificate ca = ca(caKp, "Mail CA");
		KeyPair kp = rsa();
		X509Certificate carol = leaf(kp, "Carol", "carol@example.test", 3001, ca, caKp.getPrivate(), null);
		// Signed with Carol's key, with her certificate and the CA certificate included so the
		// viewer can offer the signer for import.
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()), carol));
		gen.addCertificates(new JcaCertStore(Arrays.asList(carol, ca)));
		byte[] text = "Content-Type: text/plain; charset=us-ascii\r\n\r\nHello from a p7m\r\n".getBytes(StandardCharsets.US_ASCII);
		// With true the content is encapsulated in the signature, so the viewer can show the text
		// from the file alone.
		byte[] signed = gen.generate(new CMSProcessableByteArray(text), true).getEncoded();
		File signedFile = write(new File(app.getCacheDir(), "signed.p7m"), signed);
		CMSEnvelopedDataGenerator env = new CMSEnvelopedDataGenerator();
		// Encrypted for Carol's certificate with AES-128-CBC, so only a stored private key for it
		// can open the file.
		env.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(carol));
		byte[] secret = "Content-Type: text/plain; charset=us-ascii\r\n\r\nFor Carol only\r\n".getBytes(StandardCharsets.US_ASCII);
		File encryptedFile = write(new File(app.getCacheDir(), "encrypted.p7m"), env.generate(new CMSProcessableByteArray(secret),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
		File p12 = p12(new File(app.getCacheDir(), "carol.p12"), "carol", kp, "p12-pass", carol, ca);
		AppHost host = firstRun();

		host.open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(signedFile), "application/pkcs7-mime"));
		assertEquals(SMimeViewer.class, host.top().getClass());
		assertEquals("Hello from a p7m", ((TextView) host.top().findViewById(R.id.bodySMIMEViewer)).getText().toString().trim());
		assertEquals("Do you want to import the signer certificate?", dialogText());
		host.input("ok");
		// The import is asynchronous, so the test waits until SMimeViewer is on top again.
		waitFor(host, "the signer's import", () -> host.top() instanceof SMimeViewer);
		X509Database db = R2Mail2.getCertDb(app);
		assertTrue(db.isCertInStore(carol));
		// Clicking the signed-by text opens the signer's certificate in CertificateViewer.
		host.input("click smimeViewerTVsignedText");
		assertEquals(CertificateViewer.class, host.top().getClass());
		assertTrue(rows((ListView) host.top().findViewById(R.id.certViewListView)).contains("CN=Carol"));
		host.input("back");
		host.input("back");

		// Importing Carol's PKCS#12 file gives the store the private key needed for the encrypted
		// file.
		host.open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(p12), "application/x-pkcs12"));
		enterP12Passwords(host, "p12-pass");
		waitForDialog(host, "was imported");
		host.input("back");
		host.open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(encryptedFile), "application/pkcs7-mime"));
		// Opening the encrypted file asks for the key password first, before the viewer shows the
		// plain text.
		assertEquals(PasswordDialog.class, host.top().getClass());
		host.input("type pwDialogPass key-pass-1");
		host.input("click pwDialogBtnOK");
		assertEquals(SMimeViewer.class, host.top().getClass());
		assertEquals("For Carol only", ((TextView) host.top().findViewById(R.id.bodySMIMEViewer)).getText().toString().trim());
	}

	private static void enterP12Passwords(AppHost host, String password) throws Exception {
		// Takes the file's password, then sets key-pass-1 twice as the new key password, and
		// expects the store screen afterwards whether or not the password was right.
		assertEquals(PasswordDialog.class, host.top().getClass());
		host.input("type pwDialogPass " + password);
		host.input("type pwDialogPassNew1 key-pass-1");
		host.input("type pwDialogPassNew2 key-pass-1");
		host.input("click pwDialogBtnOK");
		assertEquals(CertificateStore.class, host.top().getClass());
	}

	/** the list of a tab of the store on top, shown as the user selects the tab */
	private static ExpandableListView tab(AppHost host, int tabId) throws Exception {
		((ViewPager) host.top().findViewById(R.id.view_pager)).setCurrentItem(tabId, false);
		// The page switch is not animated, so settle is enough; the fragment that is resumed is
		// taken as the one shown.
		host.settle();
		for (Fragment f : ((CertificateStore) host.top()).getSupportFragmentManager().getFragments())
			if (f instanceof CertificateStoreFragment && f.getView() != null && f.isResumed())
				return f.getView().findViewById(R.id.certificate_store_list);
		throw new AssertionError("tab " + tabId + " not shown");
	}

	/** the texts of the groups and entries of a tab */
	private static String children(ExpandableListView list) {
		// Builds each child view from the adapter with no recycled view, so entries are read even
		// in collapsed groups; each group's text is followed by ":\n" and then its entries' texts.
		ExpandableListAdapter a = list.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++) {
			sb.append(a.getGroup(g)).append(":\n");
			for (int c = 0; c < a.getChildrenCount(g); c++)
				sb.append(texts(a.getChildView(g, c, false, null, list)));
		}
		return sb.toString();
	}
}
