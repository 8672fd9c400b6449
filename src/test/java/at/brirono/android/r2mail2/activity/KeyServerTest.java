package at.brirono.android.r2mail2.activity;

import static at.brirono.android.r2mail2.activity.Pki.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.KeyServer;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.provider.X509Database;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 10: key servers set up in the app (an LDAP directory and an HKP server, both on 127.0.0.1)
 * are searched by e-mail address, and what they find imports into the store.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyServerTest {

	private Application app;
	private InMemoryDirectoryServer ldap;
	private HttpServer hkp;
	/**
	 * Carol's certificate and key ring are kept so the import checks can look them up in the store
	 * afterwards.
	 */
	private X509Certificate carolCert;
	private PGPPublicKeyRing carolKey;

	@Before
	public void servers() throws Exception {
		app = freshApp();
		KeyPair caKp = rsa();
		X509Certificate ca = ca(caKp, "Directory CA");
		carolCert = leaf(rsa(), "Carol", "carol@example.test", 4001, ca, caKp.getPrivate(), null);
		PGPKeyRingGenerator pgp = pgp("Carol <carol@example.test>", "carol-pass");
		carolKey = pgp.generatePublicKeyRing();

		// The suffix under which the root domain entry and Carol's entry are added.
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=test");
		// Port 0 lets the system pick a free port, which port() reads back when the server is
		// added in the app.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("loop", InetAddress.getByName("127.0.0.1"), 0, null));
		// With no schema the directory accepts any attribute and object class, so entries such as
		// the one carrying only pgpUserID can be added without declaring them.
		cfg.setSchema(null);
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.startListening();
		ldap.add("dn: dc=example,dc=test", "objectClass: top", "objectClass: domain", "dc: example");
		Entry e = new Entry("cn=Carol,dc=example,dc=test");
		e.addAttribute("objectClass", "inetOrgPerson");
		e.addAttribute("cn", "Carol");
		e.addAttribute("sn", "C");
		e.addAttribute("mail", "carol@example.test");
		// The certificate's DER encoding goes under the same attribute name that the edit test
		// finds as an X.509 LDAP server's key attribute.
		e.addAttribute("userCertificate;binary", carolCert.getEncoded());
		ldap.add(e);
		hkp = http(ca, caKp.getPrivate(), Collections.emptySet(), "carol@example.test", armored(carolKey.getEncoded()));
	}

	@After
	public void stopServers() {
		// shutDown(true) also closes any client connections still open.
		ldap.shutDown(true);
		hkp.stop(0);
		AppHost.newProcess();
	}

	/** from the store's menu: both servers are set up and enabled, one search finds both keys, each imports */
	@Test
	public void searchByEmailFindsCertificateOnLdapAndKeyOnHkpAndImportsThem() throws Exception {
		AppHost host = firstRun();
		host.input("menu account_list_menu_certificates");
		createKeyStore(host);
		host.input("menu certs_menu_keyservers");
		assertEquals(KeyServerView.class, host.top().getClass());
		addLdapAndHkp(host);

		search(host, "carol@example.test");
		TextView title = host.top().findViewById(R.id.keyserver_text_server);
		waitFor(host, "the search results", () -> title.getText().toString().equals("Search results"));
		ListView results = host.top().findViewById(R.id.keyserver_listview);
		// One row from each server: the directory's certificate and the HTTP server's key ring.
		assertEquals(2, results.getAdapter().getCount());
		assertTrue(rows(results).contains("CN=Carol,E=carol@example.test"));
		assertTrue(rows(results).contains("Carol <carol@example.test>"));

		X509Database db = R2Mail2.getCertDb(app);
		clickRow(host, results, "X.509");
		assertEquals(CertificateViewer.class, host.top().getClass());
		host.input("click certViewerBtnImport");
		// The certificate import is polled for, while the PGP import below is checked right after
		// the click through its dialog.
		waitFor(host, "the certificate's import", () -> db.isCertInStore(carolCert));
		host.input("back");

		clickRow(host, results, "PGP");
		assertEquals(PGPViewer.class, host.top().getClass());
		host.input("click pgp_viewer_btn_import");
		assertEquals("Import successful.", dialogText());
		assertTrue(db.isPGPPublicKeyInStore(carolKey.getPublicKey().getKeyID()));
	}

	/** an HKP reply with two key blocks lists both keys; a directory entry without a PGP key is passed over */
	@Test
	public void searchListsEveryKeyOfTheReplyAndSkipsEntriesWithoutKey() throws Exception {
		PGPPublicKeyRing carolNew = pgp("Carol New <carol@example.test>", "carol-pass").generatePublicKeyRing();
		hkp.stop(0);
		// Replaced by a server whose reply holds two armored key blocks back to back, started
		// without the CA arguments.
		hkp = http(null, null, Collections.emptySet(), "carol@example.test", armored(carolKey.getEncoded()) + armored(carolNew.getEncoded()));
		// A directory entry that carries a PGP user ID but no key.
		ldap.add("dn: cn=Carol PGP,dc=example,dc=test", "objectClass: top", "cn: Carol PGP", "pgpUserID: Carol <carol@example.test>");
		AppHost host = firstRun();
		host.input("menu account_list_menu_certificates");
		createKeyStore(host);
		host.input("menu certs_menu_keyservers");
		// The directory is set up as an LDAP server for PGP keys (type 0, key type 0); both
		// expected rows come from the HTTP server's reply.
		addServer(host, "A PGP directory", 0, 0, port(ldap), "dc=example,dc=test");
		addServer(host, "B keys", 1, 0, hkp.getAddress().getPort(), null);
		ListView list = host.top().findViewById(R.id.keyserver_listview);
		// New servers start disabled, so both rows are ticked before searching.
		for (int i = 0; i < 2; i++)
			list.getChildAt(i).findViewById(R.id.keyserver_item_chk_enabled).performClick();
		assertEquals(2, KeyServer.getAllKeyServers(app, true).size());

		search(host, "carol@example.test");
		TextView title = host.top().findViewById(R.id.keyserver_text_server);
		waitFor(host, "the search results", () -> title.getText().toString().equals("Search results"));
		ListView results = host.top().findViewById(R.id.keyserver_listview);
		// The row texts serve as the failure message, showing what was listed instead.
		assertEquals(rows(results), 2, results.getAdapter().getCount());
		assertTrue(rows(results).contains("Carol <carol@example.test>"));
		assertTrue(rows(results).contains("Carol New <carol@example.test>"));
	}

	/**
	 * a key server is added, opened and changed (a DN fetch may outlive the screen, a port that is
	 * no number is refused, its own attribute names are kept), and deleted from the list's context
	 * menu
	 */
	@Test
	public void keyServerIsAddedEditedAndDeleted() throws Exception {
		AppHost host = firstRun();
		host.input("menu account_list_menu_certificates");
		createKeyStore(host);
		host.input("menu certs_menu_keyservers");
		addServer(host, "Loop LDAP", 0, 1, port(ldap), "dc=example,dc=test");
		// The e-mail attribute is changed in the stored record directly; the edit through the form
		// must keep it, as checked after saving.
		KeyServer added = KeyServer.getAllKeyServers(app, false).get(0);
		added.setEmailAttribute("email");
		added.save();

		clickRow(host, host.top().findViewById(R.id.keyserver_listview), "Loop LDAP");
		assertEquals(KeyServerSetup.class, host.top().getClass());
		assertEquals("dc=example,dc=test", ((TextView) host.top().findViewById(R.id.keyserver_add_edit_basedn)).getText().toString());
		// the device is turned while the base DNs are fetched
		host.top().findViewById(R.id.keyserver_add_btn_fetchdn).performClick();
		// Recreates the topmost activity, as a rotation would, while the fetch started above may
		// still be running.
		host.stack.get(host.stack.size() - 1).controller.recreate();
		host.settle();
		host.input("type keyserver_add_edit_name Directory");
		// 99,999,999,999 is past the largest port number, 65,535, and past the int range,
		// 2,147,483,647.
		host.input("type keyserver_add_edit_port 99999999999");
		host.input("click keyserver_add_btn_add");
		// The save is refused: the setup form stays open and shows the error dialog.
		assertEquals(KeyServerSetup.class, host.top().getClass());
		waitForDialog(host, app.getString(R.string.keyserver_add_server_error));
		host.input("ok");
		host.input("click keyserver_add_btn_fetchdn");
		// A base DN fetch with the same port fails too, and its message names that port.
		assertTrue(waitForDialog(host, "The base DN could not be fetched").contains("99999999999"));
		host.input("ok");
		// 1389 is a valid port, and saving now returns to the list.
		host.input("type keyserver_add_edit_port 1389");
		host.input("click keyserver_add_btn_add");
		assertEquals(KeyServerView.class, host.top().getClass());
		ListView list = host.top().findViewById(R.id.keyserver_listview);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(rows(list).contains("Directory"));
		KeyServer stored = KeyServer.getAllKeyServers(app, false).get(0);
		assertEquals("Directory", stored.getName());
		assertEquals(1389, stored.getPort());
		// The key attribute set when the server was created as an X.509 LDAP server survives the
		// edit, alongside the changed e-mail attribute.
		assertEquals("userCertificate;binary", stored.getKeyAttribute());
		assertEquals("email", stored.getEmailAttribute());

		// Delete from the row's context menu empties both the list and the stored records.
		contextMenu(host, list.getChildAt(0), "Delete");
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(KeyServer.getAllKeyServers(app, false).isEmpty());
	}

	/** a search that no server answers says so; a server that can't be reached is reported */
	@Test
	public void searchWithoutHitSaysSoAndUnreachableServerIsReported() throws Exception {
		AppHost host = firstRun();
		host.input("menu account_list_menu_certificates");
		createKeyStore(host);
		host.input("menu certs_menu_keyservers");
		addLdapAndHkp(host);

		// An address that no server holds gives the no-key dialog rather than an empty result
		// list.
		search(host, "nobody@example.test");
		assertEquals("No key was found.", waitForDialog(host, "No key"));
		host.input("ok");

		// The port is read while the directory still listens, so the failure message can be
		// matched against it.
		int ldapPort = port(ldap);
		ldap.shutDown(true);
		search(host, "carol@example.test");
		// With the directory down the whole search fails, and the message names the unreachable
		// host and port.
		assertTrue(waitForDialog(host, "The search failed").contains("127.0.0.1:" + ldapPort));
		host.input("ok");

		// the directory is switched off in the list; the HKP server is down too
		ListView list = host.top().findViewById(R.id.keyserver_listview);
		list.getChildAt(0).findViewById(R.id.keyserver_item_chk_enabled).performClick();
		// Only the HTTP server is left enabled, so the next failure can only come from it.
		assertEquals(1, KeyServer.getAllKeyServers(app, true).size());
		hkp.stop(0);
		search(host, "carol@example.test");
		// The stopped HTTP server refuses the connection, and the message carries that reason.
		assertTrue(waitForDialog(host, "The search failed").contains("Connection refused"));
	}

	private static int port(InMemoryDirectoryServer ldap) {
		return ldap.getListenPort();
	}

	/**
	 * Adds an X.509 directory (type 0, key type 1) and a PGP HTTP server (type 1, key type 0),
	 * then enables both from the list.
	 */
	private void addLdapAndHkp(AppHost host) throws Exception {
		addServer(host, "A directory", 0, 1, port(ldap), "dc=example,dc=test");
		addServer(host, "B keys", 1, 0, hkp.getAddress().getPort(), null);
		ListView list = host.top().findViewById(R.id.keyserver_listview);
		assertEquals(2, list.getAdapter().getCount());
		// a new server is off until the user ticks it in the list
		for (int i = 0; i < 2; i++) {
			CheckBox enabled = list.getChildAt(i).findViewById(R.id.keyserver_item_chk_enabled);
			assertFalse(enabled.isChecked());
			enabled.performClick();
		}
		assertEquals(2, KeyServer.getAllKeyServers(app, true).size());
	}

	/** the user adds a server with the list's Add button and the setup form (type 0 LDAP / 1 HTTP, key type 0 PGP / 1 X.509) */
	private static void addServer(AppHost host, String name, int type, int keyType, int port, String baseDn) throws Exception {
		host.input("click keyserver_btn_add");
		assertEquals(KeyServerSetup.class, host.top().getClass());
		((Spinner) host.top().findViewById(R.id.keysever_add_spn_type)).setSelection(type);
		// Settles after each spinner selection, so whatever the form does on the new choice runs
		// before the text fields are typed.
		host.settle();
		((Spinner) host.top().findViewById(R.id.keysever_add_spn_keytype)).setSelection(keyType);
		host.settle();
		host.input("type keyserver_add_edit_name " + name);
		host.input("type keyserver_add_edit_hostname 127.0.0.1");
		host.input("type keyserver_add_edit_port " + port);
		// The HTTP server is added without a base DN.
		if (baseDn != null)
			host.input("type keyserver_add_edit_basedn " + baseDn);
		host.input("click keyserver_add_btn_add");
		assertEquals(KeyServerView.class, host.top().getClass());
	}

	/**
	 * Types the address and starts the search; callers wait for the result list or dialog
	 * themselves.
	 */
	private static void search(AppHost host, String email) throws Exception {
		host.input("type keyserver_text_searchstring " + email);
		host.input("click keyserver_btn_search");
	}
}
