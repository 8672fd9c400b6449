/*
 * Sets up an app past its first run plus the servers and keys its mail code talks to, and stops
 * the servers in close. The constructor launches the app and answers the master-password screens;
 * start then brings up the HTTP server, GreenMail's SMTP and IMAP servers and an account pointing
 * at them, and only then builds the S/MIME PKI and PGP keys, since the certificates carry URLs on
 * the HTTP server's port. Keys go into the app's own key store file, preferences and certificate
 * database. In a test, deliver puts mail in, syncInbox and waitFor let the app's looper,
 * activities and services run until a condition holds, and open, shownText, enterKeyPassword and
 * dialogMessage drive and read the screens.
 */
package at.brirono.android.r2mail2.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.service.MailService;
import at.brirono.android.r2mail2.tasks.ImportCertTask;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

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
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The world the mail tests run in: the app after its first run (master password set), Alice's
 * IMAP/SMTP account on GreenMail at 127.0.0.1, an HTTP server at 127.0.0.1 that serves the issuer
 * certificate and CRL the test certificates point at, an S/MIME PKI (root CA in the store,
 * intermediate CA only on the HTTP server, certificates of Alice and Bob) and PGP keys. Alice's
 * S/MIME key and PGP secret key, Bob's certificate and PGP public key are in the app's stores, put
 * there as the certificate store's import does; the test keeps Bob's private keys.
 */
public class MailFixture implements AutoCloseable {

	public static final String ALICE = "alice@example.org";
	public static final String BOB = "bob@example.org";
	public static final String KEY_PASS = "alice-key-pass";
	static final String MASTER = "master-secret";

	static {
		// Registers Bouncy Castle under the name "BC" once per JVM; every setProvider("BC") here
		// and in MailCrypto looks it up by that name.
		if (java.security.Security.getProvider("BC") == null)
			java.security.Security.addProvider(new BouncyCastleProvider());
	}

	public final Application app = RuntimeEnvironment.getApplication();
	public final AppHost host = new AppHost();
	/**
	 * mail and http stay null until start creates them; close checks for that.
	 */
	public GreenMail mail;
	public HttpServer http;
	/**
	 * Synchronized because the server's handler threads append to it while the test reads it; it
	 * gets one path per request served.
	 */
	public final List<String> httpRequests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds the port the OS chose for the HTTP server, and it is what cert writes into the
	 * certificates.
	 */
	public String httpBase;
	public Account account;

	public KeyPair rootKey, interKey, aliceKey, bobKey;
	public X509Certificate root, inter, aliceCert, bobCert;
	public PGPSecretKeyRing alicePgp, bobPgp;

	/**
	 * Shared source of certificate serial numbers and key store passwords; seeded with the clock's
	 * millisecond count and only ever increased, so values differ between fixtures in one JVM.
	 */
	private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	public MailFixture() throws Exception {
		// a new process: the certificate database that an earlier test in this JVM opened with its
		// own context is closed, so the app opens its own (AppHost.launch does so for the messages)
		X509Database.getInstance(app).close();
		// the first run: master password
		host.launch();
		host.input("type pwDialogPassNew1 " + MASTER);
		host.input("type pwDialogPassNew2 " + MASTER);
		host.input("click pwDialogBtnOK");
		host.input("ok");

		// If start fails, close stops whatever did come up before the failure is rethrown; Error
		// is caught too, so failed assertions also clean up.
		try {
			start();
		} catch (Exception | Error e) {
			close();
			throw e;
		}
	}

	private void start() throws Exception {
		// Port 0 lets the OS pick a free port; the second 0 asks for the default backlog.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.start();
		httpBase = "http://127.0.0.1:" + http.getAddress().getPort();

		// Each GreenMail server gets its own port from freePort on the loopback address.
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
		mail.start();
		// Each user's login name is the address, so the account below logs in with the address
		// too.
		mail.setUser(ALICE, ALICE, "alice-pw");
		mail.setUser(BOB, BOB, "bob-pw");

		// Alice's account, as the account screens store it
		account = new Account(app, Account.AccountType.IMAP, ALICE);
		account.setAccountName("Alice");
		account.setDisplayName("Alice");
		account.setInHost("127.0.0.1");
		account.setInPort("" + mail.getImap().getPort());
		account.setInUsername(ALICE);
		account.setInPassword("alice-pw");
		// No TLS and plain authentication on both sides, to match the plain GreenMail servers.
		account.setInSecurity(Account.SECURITY_NONE);
		account.setInAuthentication(Account.AUTH_PLAIN);
		account.setOutHost("127.0.0.1");
		account.setOutPort("" + mail.getSmtp().getPort());
		account.setOutUsername(ALICE);
		account.setOutPassword("alice-pw");
		account.setOutSecurity(Account.SECURITY_NONE);
		account.setOutAuthentication(Account.AUTH_PLAIN);
		account.save();
		R2Mail2.updateAccounts(app);

		// makePki has to come after the HTTP server is up, because cert puts httpBase into each
		// end-entity certificate.
		makePki();
		makePgp();
	}

	@Override
	public void close() {
		// Stops the app's services first, then the servers; the null checks cover a start that
		// failed partway.
		AppHost.stopServices();
		if (mail != null)
			mail.stop();
		if (http != null)
			http.stop(0);
	}

	/**
	 * Binds a socket to port 0 on the loopback address, reads the port the OS chose and closes it
	 * again, so the port is only free at that moment and is not held for the caller.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	/** serves these bytes at this path, counting the requests */
	public void serve(String path, byte[] body) {
		// Each path can be registered only once; HttpServer.createContext throws for a path it
		// already has.
		http.createContext(path, exchange -> {
			httpRequests.add(path);
			// A status of 200 with the exact length; an empty body gives length 0, which
			// HttpServer treats as chunked encoding.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/*
	 * S/MIME
	 */

	private void makePki() throws Exception {
		// Four 2048-bit RSA key pairs, one per certificate.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		rootKey = kpg.generateKeyPair();
		interKey = kpg.generateKeyPair();
		aliceKey = kpg.generateKeyPair();
		bobKey = kpg.generateKeyPair();
		X500Name rootName = new X500Name("CN=Test Root CA,O=Test");
		X500Name interName = new X500Name("CN=Test Mail CA,O=Test");
		// root is self-signed; passing null as the issuer certificate leaves out its authority key
		// identifier.
		root = cert(rootName, rootKey, rootName, rootKey, null, true, null);
		// The intermediate is signed by the root, and both end-entity certificates by the
		// intermediate, each with its address in CN, E and the subject alternative name.
		inter = cert(interName, interKey, rootName, rootKey, root, true, null);
		aliceCert = cert(new X500Name("CN=Alice,E=" + ALICE), aliceKey, interName, interKey, inter, false, ALICE);
		bobCert = cert(new X500Name("CN=Bob,E=" + BOB), bobKey, interName, interKey, inter, false, BOB);

		// the intermediate CA and its CRL are only on the web, where the certificates point
		serve("/mailca.cer", inter.getEncoded());
		// The CRL is issued under the intermediate's name, valid from an hour back (3 600 000 ms)
		// to a day ahead (86 400 000 ms), and signed with the intermediate's key.
		X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name(inter.getSubjectX500Principal().getName()),
				new Date(System.currentTimeMillis() - 3600_000L));
		crl.setNextUpdate(new Date(System.currentTimeMillis() + 86400_000L));
		// The one revoked serial is far below the ones cert hands out, which start at the clock's
		// millisecond count, so none of these certificates is on the list.
		crl.addCRLEntry(BigInteger.valueOf(12345), new Date(), CRLReason.keyCompromise);
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(interKey.getPrivate());
		serve("/mailca.crl", new JcaX509CRLConverter().getCRL(crl.build(signer)).getEncoded());

		// into the private key store as the import of a .p12 file and of .cer files does
		PrivateStore.storeKey(app, aliceKey, new X509Certificate[] { aliceCert, inter, root }, KEY_PASS);
		// Only the root and the second end-entity certificate are imported here; Alice's
		// certificate was stored by storeKey.
		X509Database db = R2Mail2.getCertDb(app);
		try {
			ArrayList<FullX509Certificate> certs = new ArrayList<>();
			certs.add(new FullX509Certificate(root));
			certs.add(new FullX509Certificate(bobCert));
			// importCerts gets the private store file and its password from the preference that
			// storeKey has just set, so storeKey has to run first.
			ImportCertTask.importCerts(certs, db, app.getFileStreamPath("private.bks"), PrivateStore.storePass(app));
		} finally {
			// Closed in finally so that a failed import does not leave the database open.
			R2Mail2.closeCertDb();
		}
	}

	private X509Certificate cert(X500Name subject, KeyPair key, X500Name issuer, KeyPair issuerKey, X509Certificate issuerCert,
			boolean ca, String email) throws Exception {
		// Validity runs from one day before now to 365 days after it.
		long now = System.currentTimeMillis();
		// Each certificate takes the next serial from the shared counter.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial.incrementAndGet()),
				new Date(now - 86400_000L), new Date(now + 365 * 86400_000L), subject, key.getPublic());
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(key.getPublic()));
		// Only certificates with an issuer certificate get an authority key identifier, taken from
		// that issuer certificate.
		if (issuerCert != null)
			b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(issuerCert));
		// CA certificates may sign certificates and CRLs; end-entity certificates get signing and
		// key encipherment for mail protection, the email as an rfc822 name, and where to fetch
		// the issuer and CRL, so email has to be set for them.
		if (ca) {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
			b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_emailProtection));
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
			b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_caIssuers,
					new GeneralName(GeneralName.uniformResourceIdentifier, httpBase + "/mailca.cer")));
			b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(new GeneralNames(
							new GeneralName(GeneralName.uniformResourceIdentifier, httpBase + "/mailca.crl"))), null, null) }));
		}
		// Signed with the issuer's private key, which for the root is its own.
		X509CertificateHolder holder = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate()));
		return new JcaX509CertificateConverter().getCertificate(holder);
	}

	/** the private key store as CertificateStore makes and fills it */
	static class PrivateStore {
		/**
		 * The store password the app keeps in the default preferences, or null before any store
		 * exists.
		 */
		static String storePass(Application app) {
			return PreferenceManager.getDefaultSharedPreferences(app).getString("keyStoreIntegrityPass", null);
		}

		static void storeKey(Application app, KeyPair key, X509Certificate[] chain, String keyPass) throws Exception {
			File ksFile = app.getFileStreamPath("private.bks");
			String pass = storePass(app);
			KeyStore ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
			// With no password or no file the store is made new under a fresh password, committed
			// at once so later readers find it.
			if (pass == null || !ksFile.exists()) {
				pass = "store-" + serial.incrementAndGet();
				ks.load(null, pass.toCharArray());
				PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keyStoreIntegrityPass", pass).commit();
			} else {
				// Otherwise the existing file is loaded with the stored password; a wrong password
				// makes load throw.
				try (FileInputStream in = new FileInputStream(ksFile)) {
					ks.load(in, pass.toCharArray());
				}
			}
			// Adds the store's file name to the app's list at most once.
			if (!R2Mail2.keyStores.contains("private.bks"))
				R2Mail2.keyStores.add("private.bks");
			// The alias is "key" followed by the leaf certificate's serial number.
			String alias = "key" + chain[0].getSerialNumber();
			// The private key is protected by keyPass, apart from the store password; the chain is
			// kept with it, leaf first.
			ks.setKeyEntry(alias, key.getPrivate(), keyPass.toCharArray(), chain);
			try (FileOutputStream out = new FileOutputStream(ksFile)) {
				ks.store(out, pass.toCharArray());
			}
			X509Database db = R2Mail2.getCertDb(app);
			try {
				// Links the leaf certificate in the certificate database to its alias, store file
				// and store type.
				db.storeCertificate(new FullX509Certificate(chain[0]), alias, "private.bks", "BKS", alias);
			} finally {
				R2Mail2.closeCertDb();
			}
		}
	}

	/*
	 * PGP
	 */

	private void makePgp() throws Exception {
		// Alice's PGP passphrase is the same as her S/MIME key password.
		alicePgp = pgpKey("Alice <" + ALICE + ">", KEY_PASS);
		bobPgp = pgpKey("Bob <" + BOB + ">", "bob-pgp-pass");
		X509Database db = R2Mail2.getCertDb(app);
		try {
			// Alice's full secret ring goes in, but only Bob's public ring; the test keeps his
			// secret ring in bobPgp.
			db.storePGPKeyRing(alicePgp);
			db.storePGPKeyRing(publicRing(bobPgp));
		} finally {
			R2Mail2.closeCertDb();
		}
	}

	/**
	 * Copies every public key of the secret ring, master and subkey, into a new public ring.
	 */
	public static PGPPublicKeyRing publicRing(PGPSecretKeyRing sec) {
		List<PGPPublicKey> keys = new ArrayList<>();
		sec.getPublicKeys().forEachRemaining(keys::add);
		return new PGPPublicKeyRing(keys);
	}

	private static PGPSecretKeyRing pgpKey(String uid, String pass) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		// Both keys are dated one minute back.
		Date now = new Date(System.currentTimeMillis() - 60_000L);
		// RSA_GENERAL allows both signing and encryption; the key flags set the roles: the master
		// certifies and signs, the subkey encrypts, which is what MailCrypto.encryptionKey looks
		// for.
		PGPKeyPair master = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, kpg.generateKeyPair(), now);
		PGPKeyPair sub = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, kpg.generateKeyPair(), now);
		PGPSignatureSubpacketGenerator masterFlags = new PGPSignatureSubpacketGenerator();
		masterFlags.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
		PGPSignatureSubpacketGenerator subFlags = new PGPSignatureSubpacketGenerator();
		subFlags.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
		// SHA-1 digest used by the ring generator for the secret-key checksum.
		PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
		// A positive certification of the user id by the master key, signed with SHA-256; both
		// secret keys are encrypted with AES-256 under pass.
		PGPKeyRingGenerator gen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, master, uid, sha1,
				masterFlags.generate(), null,
				new JcaPGPContentSignerBuilder(master.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
				new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1).setProvider("BC").build(pass.toCharArray()));
		// Binds the subkey to the master with its encryption flags.
		gen.addSubKey(sub, subFlags.generate(), null);
		return gen.generateSecretKeyRing();
	}

	/*
	 * mail
	 */

	public static Session session() {
		// A new session on empty properties on every call; here it only parses and writes messages
		// and never connects.
		return Session.getInstance(new Properties());
	}

	/** puts this raw message into the INBOX of the user with this address */
	public void deliver(String to, byte[] raw) throws Exception {
		// The user has to exist in GreenMail; start creates both users.
		mail.getUserManager().getUserByEmail(to).deliver(new MimeMessage(session(), new ByteArrayInputStream(raw)));
	}

	/**
	 * Headers and body as writeTo produces them; saveChanges should have run first so the derived
	 * headers are set.
	 */
	public static byte[] bytes(MimeMessage m) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);
		return out.toByteArray();
	}

	/** checks Alice's INBOX as the message list's refresh does and waits for this many messages */
	public void syncInbox(int count) throws Exception {
		// Starts the check of INBOX; waitFor then runs the services it asked for.
		MailService.actionCheckMailbox(app, account.getId(), "INBOX", true, true);
		// At least count rows, so messages from an earlier sync also count.
		waitFor("sync of " + count + " messages", () -> messageIds("INBOX").size() >= count);
	}

	/** the database ids of the messages in this folder of Alice's account, by subject */
	public Map<String, Integer> messageIds(String folder) {
		Map<String, Integer> ids = new HashMap<>();
		// Keyed by subject: of two messages with the same subject only the one read last stays in
		// the map.
		Cursor c = R2Mail2.getMsgDb(app).getDb().rawQuery("SELECT _id, m_suject FROM messages WHERE m_account = ? AND m_folder = ?",
				new String[] { account.getId(), folder });
		try {
			while (c.moveToNext())
				ids.put(c.getString(1), c.getInt(0));
		} finally {
			c.close();
			// The message database is closed after every query, together with the cursor.
			R2Mail2.closeMsgDb();
		}
		return ids;
	}

	/*
	 * running the app
	 */

	/** starts the services the app asked for, as the system would */
	public void runServices() throws Exception {
		AppHost.runServices();
	}

	/** lets the app work (main looper, activity starts, services) until the condition holds */
	public void waitFor(String what, BooleanSupplier condition) throws Exception {
		// A deadline of 60 s, with 20 ms between rounds.
		long end = System.currentTimeMillis() + 60_000L;
		while (true) {
			// Each round settles the activity host, starts requested services and idles the main
			// looper before testing the condition, so work posted by any of them is done first.
			host.settle();
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " on " + (host.top() == null ? null : host.top().getClass()));
			Thread.sleep(20);
		}
	}

	public Activity top() {
		return host.top();
	}

	/** opens the message with this database id as the message list does */
	public MessageView open(int dbId) throws Exception {
		// The message view gets the database id through the extra; the return is whatever screen
		// is on top after open, cast to MessageView.
		host.open(new Intent(app, MessageView.class).putExtra(MessageView.EXTRA_DATABASEID, dbId));
		return (MessageView) top();
	}

	/** the text the message view shows (its web view's data, or its text view), or "" */
	public static String shownText(MessageView v) {
		// When the layout is missing, the loop does not run and "" comes back.
		ViewGroup content = v.findViewById(R.id.msgViewWebContentLayout);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; content != null && i < content.getChildCount(); i++) {
			View c = content.getChildAt(i);
			if (c instanceof WebView) {
				// A web view's text is the data of its last loadDataWithBaseURL, markup included;
				// a web view that got nothing adds nothing.
				ShadowWebView.LoadDataWithBaseURL d = shadowOf((WebView) c).getLastLoadDataWithBaseURL();
				if (d != null)
					sb.append(d.data);
			} else if (c instanceof TextView) {
				sb.append(((TextView) c).getText());
			}
		}
		return sb.toString();
	}

	/** waits for the key password dialog and answers it */
	public void enterKeyPassword(String password) throws Exception {
		// Waits, up to waitFor's minute, until the password dialog is the top activity.
		waitFor("key password dialog", () -> top() instanceof PasswordDialog);
		host.input("type pwDialogPass " + password);
		host.input("click pwDialogBtnOK");
	}

	/** the message of the dialog shown last, or null */
	public static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null unless the latest dialog is an AlertDialog that is still showing; a null message
		// gives the string "null".
		return d instanceof AlertDialog && d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
	}
}
