/*
 * Builds the keys, certificates, key rings and files that the certificate and key-server tests
 * need, serves revocation data and key look-ups over HTTP, and drives the app as a user would. rsa
 * feeds ca and leaf, and their certificates can go into p12 files written under sdCard. The server
 * must be running before a leaf is made with base(server), because the leaf's CRL and OCSP
 * addresses carry the bound port, and http signs those answers with the same CA key. The user
 * steps give their input to the host and settle it, and the waiting steps poll through waitFor,
 * which re-reads dialogText until the condition holds or 60 seconds pass.
 */
package at.brirono.android.r2mail2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.R;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the certificate and key-server tests share: keys, certificates, key rings and files made
 * for the test, an HTTP server on 127.0.0.1 (CRL, OCSP, HKP), and steps of the user that wait for
 * the app's background tasks.
 */
final class Pki {

	/**
	 * Every member is static, so there is nothing to instantiate.
	 */
	private Pki() {
	}

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000); validity windows start a day back, and CRL
	 * and OCSP times use DAY / 24, one hour.
	 */
	static final long DAY = 86400000L;

	/** the app as after a fresh start (AppHost.newProcess) */
	static Application freshApp() {
		AppHost.newProcess();
		return RuntimeEnvironment.getApplication();
	}

	/** the first start from the launcher: the master password is set, the home screen shows */
	static AppHost firstRun() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		// The fields typed below belong to PasswordDialog, so the steps wait until it is on top
		// before using them.
		waitFor(host, "the master password's setup", () -> host.top() instanceof PasswordDialog);
		host.input("type pwDialogPassNew1 master-secret");
		host.input("type pwDialogPassNew2 master-secret");
		host.input("click pwDialogBtnOK");
		host.input("ok");
		// After the password setup is confirmed, the home screen may only come up once the app's
		// work has run, hence the second wait.
		waitFor(host, "the home screen", () -> host.top() instanceof AccountList);
		return host;
	}

	/**
	 * A fresh 1024-bit RSA pair; pgp wraps one of these too, so every key these helpers make is
	 * RSA of this size.
	 */
	static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	static X509Certificate ca(KeyPair kp, String cn) throws Exception {
		// Self-signed root: subject and issuer are the same name, and the pair's own private key
		// signs it.
		return ca(kp, cn, null, kp.getPrivate());
	}

	/** a CA certificate, self-signed without issuer */
	static X509Certificate ca(KeyPair kp, String cn, X509Certificate issuer, PrivateKey issuerKey) throws Exception {
		// Every CA is named under O=Test Org; a certificate built from an issuer certificate takes
		// its issuer name from that certificate's subject.
		X500Name n = new X500Name("CN=" + cn + ",O=Test Org");
		JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
		// A root gets serial 1 and an issued CA serial 10, both valid from a day ago to 365 days
		// ahead, so they are already valid when checked.
		X509v3CertificateBuilder b = issuer == null
				? new JcaX509v3CertificateBuilder(n, BigInteger.ONE, new Date(System.currentTimeMillis() - DAY),
						new Date(System.currentTimeMillis() + 365 * DAY), n, kp.getPublic())
				: new JcaX509v3CertificateBuilder(issuer, BigInteger.TEN, new Date(System.currentTimeMillis() - DAY),
						new Date(System.currentTimeMillis() + 365 * DAY), n, kp.getPublic());
		// Critical basic constraints with cA true, and key usage for signing certificates and
		// CRLs; the same key later signs the CRL and OCSP answers of http.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(kp.getPublic()));
		// The authority key identifier is taken from the issuer certificate, so only an issued CA
		// has one and a root has none.
		if (issuer != null)
			b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(issuer));
		return sign(b, issuerKey);
	}

	static X509Certificate leaf(KeyPair kp, String cn, String email, long serial, X509Certificate ca, PrivateKey caKey, String base)
			throws Exception {
		// The same leaf with no caIssuers address in its access extension.
		return leaf(kp, cn, email, serial, ca, caKey, base, null);
	}

	/**
	 * An e-mail certificate issued by ca; with base, its CRL and OCSP addresses are there; with
	 * issuerUrl, its issuer's certificate is there.
	 */
	static X509Certificate leaf(KeyPair kp, String cn, String email, long serial, X509Certificate ca, PrivateKey caKey, String base,
			String issuerUrl) throws Exception {
		JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
		// The serial is the caller's, so a test can revoke this leaf by putting that value into
		// the revoked set given to http; the subject holds CN and E attributes.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(serial), new Date(System.currentTimeMillis() - DAY),
				new Date(System.currentTimeMillis() + 365 * DAY), new X500Name("CN=" + cn + ",E=" + email), kp.getPublic());
		// Not a CA, usable for signatures and key encipherment, marked for e-mail protection, and
		// it carries the address again as an rfc822 alternative name.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_emailProtection));
		b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
		b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(kp.getPublic()));
		b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(ca));
		if (base != null)
			b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
					new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ca.crl"))),
					null, null) }));
		// The access entries are gathered first: OCSP at base + "/ocsp" and caIssuers at
		// issuerUrl.
		List<AccessDescription> aia = new ArrayList<>();
		if (base != null)
			aia.add(new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ocsp")));
		if (issuerUrl != null)
			aia.add(new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, issuerUrl)));
		// The extension is only added when at least one entry exists; with neither base nor
		// issuerUrl, the leaf has no access extension.
		if (!aia.isEmpty())
			b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(aia.toArray(new AccessDescription[0])));
		return sign(b, caKey);
	}

	/**
	 * Signs with SHA256withRSA and turns the built holder into a JCA certificate through the
	 * Bouncy Castle provider.
	 */
	private static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws Exception {
		return new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider())
				.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
	}

	/**
	 * Writes a PKCS#12 file holding one key entry under alias; the same password protects the key
	 * and the file, and chain starts with the certificate of kp, as KeyStore expects for a key
	 * entry.
	 */
	static File p12(File f, String alias, KeyPair kp, String password, X509Certificate... chain) throws Exception {
		KeyStore p12 = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		// load(null, null) makes an empty store; a KeyStore must be loaded before entries can be
		// set.
		p12.load(null, null);
		p12.setKeyEntry(alias, kp.getPrivate(), password.toCharArray(), chain);
		try (FileOutputStream out = new FileOutputStream(f)) {
			p12.store(out, password.toCharArray());
		}
		return f;
	}

	/**
	 * The master key is a fresh RSA pair with user id uid and a positive self-certification hashed
	 * with SHA-256; the secret key is encrypted with AES-256 under passphrase, and the SHA-1
	 * calculator serves both the ring's checksum and the passphrase's key derivation.
	 */
	static PGPKeyRingGenerator pgp(String uid, String passphrase) throws Exception {
		PGPKeyPair kp = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa(), new Date());
		PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
		return new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, kp, uid, sha1, null, null,
				new JcaPGPContentSignerBuilder(kp.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
				new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).setProvider(new BouncyCastleProvider())
						.build(passphrase.toCharArray()));
	}

	/**
	 * Closing the armored stream writes the checksum and end line, so the text is read only after
	 * the try block.
	 */
	static String armored(byte[] encoded) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ArmoredOutputStream ao = new ArmoredOutputStream(bo)) {
			ao.write(encoded);
		}
		return bo.toString("US-ASCII");
	}

	static File write(File f, byte[] content) throws Exception {
		// Missing parent folders are made first; f must have a parent path, or getParentFile gives
		// null.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content);
		}
		return f;
	}

	/**
	 * An HTTP server on 127.0.0.1 at a free port: /ca.crl and /ocsp answer for ca with the serials
	 * in revoked as revoked, /pks/lookup answers HKP look-ups whose search is hkpEmail with hkpKey.
	 */
	static HttpServer http(X509Certificate ca, PrivateKey caKey, Set<BigInteger> revoked, String hkpEmail, String hkpKey) throws Exception {
		// Port 0 lets the system pick a free port, and base(s) reads it back for the URLs put into
		// leaves.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/ca.crl", ex -> {
			try {
				// Each request builds a fresh CRL, issued an hour ago and next due in a day;
				// revoked is read per request, so changes to the set show in later answers.
				X509v2CRLBuilder b = new JcaX509v2CRLBuilder(ca, new Date(System.currentTimeMillis() - DAY / 24));
				b.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
				for (BigInteger r : revoked)
					b.addCRLEntry(r, new Date(System.currentTimeMillis() - DAY / 24), CRLReason.keyCompromise);
				// The CA key signs the CRL, the same key that signed the leaves.
				byte[] crl = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded();
				ex.getResponseHeaders().add("Content-Type", "application/pkix-crl");
				ex.sendResponseHeaders(200, crl.length);
				ex.getResponseBody().write(crl);
			} catch (Exception e) {
				// Any failure while building or signing answers 500 with no body (length -1).
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		s.createContext("/ocsp", ex -> {
			try {
				// Parses the DER request from the body; every CertID asked about gets an entry,
				// revoked an hour ago for key compromise if its serial is in revoked, and good
				// otherwise.
				OCSPReq req = new OCSPReq(ex.getRequestBody().readAllBytes());
				X509CertificateHolder caH = new JcaX509CertificateHolder(ca);
				// The responder ID is the CA's name and the CA key signs, with the CA certificate
				// included in the answer.
				BasicOCSPRespBuilder rb = new BasicOCSPRespBuilder(new RespID(caH.getSubject()));
				for (Req r : req.getRequestList())
					rb.addResponse(r.getCertID(), revoked.contains(r.getCertID().getSerialNumber())
							? new RevokedStatus(new Date(System.currentTimeMillis() - DAY / 24), CRLReason.keyCompromise)
							: CertificateStatus.GOOD);
				// The basic response is wrapped as SUCCESSFUL, with the produced time set to now.
				byte[] resp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
						rb.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey), new X509CertificateHolder[] { caH }, new Date()))
						.getEncoded();
				ex.getResponseHeaders().add("Content-Type", "application/ocsp-response");
				ex.sendResponseHeaders(200, resp.length);
				ex.getResponseBody().write(resp);
			} catch (Exception e) {
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		s.createContext("/pks/lookup", ex -> {
			String q = ex.getRequestURI().getQuery();
			boolean hit = hkpKey != null && q.contains("op=get") && q.contains("search=" + hkpEmail);
			// A hit returns the armored key inside an HTML pre block with 200; anything else gets
			// 404 and "No results found".
			byte[] b = (hit ? "<html><body><pre>\n" + hkpKey + "</pre></body></html>" : "No results found").getBytes(StandardCharsets.US_ASCII);
			ex.sendResponseHeaders(hit ? 200 : 404, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		// The caller owns the running server and has to stop it.
		s.start();
		return s;
	}

	/** the server answers GET path with body */
	static void serve(HttpServer s, String path, byte[] body) {
		// Adds a context to a running server, such as the caIssuers address given to leaf; it
		// answers any method with 200 and no content type, and a path that is already registered,
		// such as /ocsp, is refused by createContext.
		s.createContext(path, ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
	}

	static String base(HttpServer s) {
		// This is the base that leaf expects: scheme, loopback host and bound port with no
		// trailing slash, since leaf appends "/ca.crl" and "/ocsp".
		return "http://127.0.0.1:" + s.getAddress().getPort();
	}

	/** the shared storage that FileSelector lists, mounted as on a device */
	static File sdCard() {
		// The storage is set to mounted before it is used, and mkdirs makes the folder exist so
		// that write can put files in it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		return dir;
	}

	/** lets the app run (its background tasks too) until the condition holds */
	static void waitFor(AppHost host, String what, BooleanSupplier condition) throws Exception {
		// 60-second limit; each round lets the app settle, checks the condition and then sleeps 20
		// ms so that background threads get time.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			host.settle();
			if (condition.getAsBoolean())
				return;
			// The deadline is checked after the condition, so a condition met on the last round
			// still passes; a timeout fails with the text of any showing dialog.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + "; dialog: " + dialogText());
			Thread.sleep(20);
		}
	}

	/** lets the app run until a dialog shows a message containing text, and returns it */
	static String waitForDialog(AppHost host, String text) throws Exception {
		// The null check comes first because no dialog may be showing yet; the text is read again
		// after the wait to return it.
		waitFor(host, "a dialog with \"" + text + "\"", () -> dialogText() != null && dialogText().contains(text));
		return dialogText();
	}

	/** the message of the dialog on top, null if none is showing */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog counts; the latest dialog may be of another kind or already
		// dismissed.
		if (!(d instanceof AlertDialog) || !d.isShowing())
			return null;
		CharSequence m = shadowOf((AlertDialog) d).getMessage();
		return m == null ? null : m.toString();
	}

	/** the user taps the row of the list that shows this text */
	static void clickRow(AppHost host, ListView list, String text) throws Exception {
		// Each row is built afresh from the adapter and matched by substring, so "ca.p12" also
		// matches a row showing "ca.p12.bak"; the first match is clicked with its position and id,
		// as a tap delivers them.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				host.settle();
				return;
			}
		}
		// Fails the test when no row shows the text.
		fail("no row with " + text);
	}

	/** the visible texts of a view and its children, one per line */
	static String texts(View v) {
		// Depth-first: a row holding a name TextView and a size TextView gives "name\nsize\n".
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** the texts of all rows a list adapter holds */
	static String rows(AdapterView<?> list) {
		// Concatenates the texts of every row; it is used for failure messages.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(texts(list.getAdapter().getView(i, null, list)));
		return sb.toString();
	}

	/** the first question of the store: the user lets it make the private key store */
	static void createKeyStore(AppHost host) throws Exception {
		// This exact prompt must already be showing, so the store has to be opened when no private
		// key store exists yet.
		assertEquals("There is no private key store yet. Create a new one?", dialogText());
		host.input("ok");
		// Waits for the success message, which comes after the background creation, and then
		// dismisses it.
		waitForDialog(host, "The private key store was created");
		host.input("ok");
	}

	/** the user imports a file of the shared storage through the store's menu and FileSelector */
	static void pickFile(AppHost host, String name) throws Exception {
		// The import menu item must open FileSelector on top; name is then matched as a substring
		// by clickRow.
		host.input("menu certs_menu_import");
		assertEquals(FileSelector.class, host.top().getClass());
		clickRow(host, (ListView) host.top().findViewById(R.id.file_selector_list_files), name);
	}

	/** the user long-presses the row and picks the item of its context menu */
	static void contextMenu(AppHost host, View row, String item) throws Exception {
		assertNotNull("no row", row);
		// showContextMenu must report that a menu was shown, and the cast below expects it as the
		// latest AlertDialog, whose list holds the items.
		assertTrue(row.showContextMenu());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// Items are matched by exact equality of their string form, unlike clickRow's substring
		// match.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				shadowOf(menu).clickOnItem(i);
				host.settle();
				return;
			}
		// The error lists every item of the menu, to show what was offered.
		throw new AssertionError("no " + item + " in the context menu: " + rows(items));
	}
}
