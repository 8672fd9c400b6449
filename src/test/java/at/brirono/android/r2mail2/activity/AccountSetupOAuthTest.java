package at.brirono.android.r2mail2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.EmailProvider;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.stubs.OAuthProviderStandIn;
import at.brirono.android.r2mail2.transport.OAuthHelper;
import at.brirono.android.r2mail2.viewmodel.AccountViewModel;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Job 2, OAuth2: the wizard signs in with the provider's sign-in service (OAuthProviderStandIn,
 * through AppAuth and a browser that the test plays), gets a token, and the IMAP and SMTP logins
 * of the connection test and of the saved account use it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupOAuthTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private GreenMail mail;
	private OAuthProviderStandIn provider;
	private SSLSocketFactory defaultTls;

	@Before
	public void start() throws Exception {
		mail = AccountScreens.startMailServer();
		provider = new OAuthProviderStandIn();
		// the certificate of the sign-in service on 127.0.0.1 is trusted, as a provider's would be
		defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(provider.tls.getSocketFactory());
		installBrowser();
	}

	@After
	public void stop() throws Exception {
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
		provider.close();
		mail.stop();
	}

	@Test
	public void signInRunsToATokenThatTheMailLoginsUse() throws Exception {
		// the mailbox takes the token the sign-in service issues as its password
		GreenMailUser carol = mail.setUser("carol@oauth.test", "carol@oauth.test", provider.accessToken);
		mail.getManagers().getImapHostManager().createMailbox(carol, "Archive");

		AccountScreens s = new AccountScreens();
		s.home();
		s.menu(R.id.account_list_menu_add_account);
		s.input("type account_setup_edit_account_name Carol");
		s.input("type account_setup_edit_email carol@oauth.test");
		// "next" looks the address up in the provider list; the entry for oauth.test, which points
		// at 127.0.0.1, is put in place after the app's own look-up and before the automatic setup
		// page reads it
		shadowOf(s.top()).clickMenuItem(R.id.account_setup_next);
		s.host.settle();
		s.tasks.poll().run();
		s.host.settle();
		new ViewModelProvider((AccountSetupNew) s.top(), ViewModelProvider.AndroidViewModelFactory.getInstance(RuntimeEnvironment.getApplication()))
				.get(AccountViewModel.class).setProvider(providerEntry());
		s.settle();

		// the automatic setup went on to the sign-in page, which opened the sign-in in a browser
		Intent browser = s.host.outside.get(s.host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(provider.authorizationEndpoint()));
		String redirect = provider.browse(browser.getDataString());
		s.host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE));
		s.settle();
		assertEquals(AccountSetupNew.class, s.top().getClass());
		assertEquals(app.getString(R.string.account_oauth_success),
				((TextView) s.top().findViewById(R.id.account_setup_oauth_info)).getText().toString());

		// the connection test logs in to IMAP (GreenMail offers no XOAUTH2: LOGIN with the token)
		// and SMTP (AUTH XOAUTH2) with the token; the saved account lists its folders with it
		s.menu(R.id.account_setup_next);
		assertEquals(AccountList.class, s.top().getClass());
		ArrayList<String> ids = Account.getAllIds(app);
		assertEquals(1, ids.size());
		Account stored = new Account(app, ids.get(0));
		assertEquals("oauth2", stored.getInAuthentication());
		assertEquals(String.valueOf(provider.smtpPort()), stored.getOutPort());
		assertEquals(new TreeSet<>(Arrays.asList("Archive", "INBOX")), s.foldersOnHomeScreen("Carol"));
	}

	/** an account whose sign-in has not run yet has no token to log in with, and asking for one fails nothing */
	@Test
	public void noTokenBeforeTheSignIn() {
		OAuthHelper helper = new OAuthHelper(app, new Account(app, Account.AccountType.IMAP, "carol@oauth.test"));
		helper.setConfiguration(provider.authorizationEndpoint(), provider.tokenEndpoint());
		assertNull(helper.getValidAccessToken());
	}

	/** the provider list's entry for oauth.test: servers and sign-in service on 127.0.0.1 */
	private EmailProvider providerEntry() {
		EmailProvider p = new EmailProvider();
		p.setName("OAuth test provider");
		p.addServer(server(EmailProvider.SERVER_INCOMING, EmailProvider.PROTOCOL_IMAP, mail.getImap().getPort()));
		p.addServer(server(EmailProvider.SERVER_OUTGOING, EmailProvider.PROTOCOL_SMTP, provider.smtpPort()));
		p.setOauthEnabled(true);
		p.setOauthAuthEndpoint(provider.authorizationEndpoint());
		p.setOauthTokenEndpoint(provider.tokenEndpoint());
		p.setOauthClientId(provider.clientId);
		p.setOauthScopes(new String[] { "mail" });
		return p;
	}

	private static EmailProvider.Server server(int type, String protocol, int port) {
		EmailProvider.Server server = new EmailProvider.Server(type);
		server.setProtocol(protocol);
		server.setHost("127.0.0.1");
		server.setPort(String.valueOf(port));
		server.setSecurity(EmailProvider.SECURITY_NONE);
		server.setAuth(new String[] { EmailProvider.AUTH_OAUTH2 });
		return server;
	}

	/** a browser on the device, which AppAuth opens the sign-in page in */
	private static void installBrowser() {
		String pkg = "org.example.browser";
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ComponentName activity = new ComponentName(pkg, pkg + ".Browser");
		pm.addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		pm.addIntentFilterForActivity(activity, filter);
	}
}
