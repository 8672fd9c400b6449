/*
 * Tests that a security rule entered on the rules screens changes what the composer does for a
 * matching recipient, and how the certificate database's rule lookup chooses by sender, recipient,
 * composer state and order. The first test drives the screens through AppHost and counts the
 * stored rows with ruleCount. The second writes rules straight into X509Database and queries them.
 * Each test starts from a new app process and ends by stopping services and any mail server.
 */
package at.brirono.android.r2mail2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.AppFixture;
import at.brirono.android.r2mail2.AppHost;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.fragments.MessageComposerFragment;
import at.brirono.android.r2mail2.fragments.SecurityRuleEditFragment;
import at.brirono.android.r2mail2.fragments.SecurityRuleViewerFragment;
import at.brirono.android.r2mail2.provider.SecurityRule;
import at.brirono.android.r2mail2.provider.SecurityRules;
import at.brirono.android.r2mail2.provider.X509Database;

import com.icegreen.greenmail.util.GreenMail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 16: a security rule made on its screens (home screen → Security rules) is applied by the
 * composer for that recipient; the rule lookup's matching of sender, recipient, composer state and
 * order.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityRulesTest {

	/**
	 * Set only by the test that needs a mail server, so tearDown checks it for null before
	 * stopping it.
	 */
	private GreenMail mail;

	@Before
	public void setUp() throws Exception {
		// A new process per test keeps the database and statics of one test out of the next.
		AppHost.newProcess();
	}

	@After
	public void tearDown() {
		AppHost.stopServices();
		if (mail != null)
			mail.stop();
	}

	/**
	 * Counts the rows of the rule cursor; the cursor is closed by try-with-resources before the
	 * finally block closes the database, even when counting throws.
	 */
	private static int ruleCount() {
		X509Database certDb = R2Mail2.getCertDb(AppFixture.context());
		try (Cursor c = certDb.getSecurityRuleCursor()) {
			return c.getCount();
		} finally {
			R2Mail2.closeCertDb();
		}
	}

	/** the account's own S/MIME key, as an imported key is listed; the composer signs only with one */
	private static void addSigningCertificate(String email) throws Exception {
		// A self-signed 2048-bit certificate, valid from an hour back for a year, whose
		// alternative name is the account's address.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name name = new X500Name("CN=Me");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(now - 3600_000L), new Date(now + 365 * 86400_000L), name, pair.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		// The database is opened only for this store and closed in finally.
		X509Database certDb = R2Mail2.getCertDb(AppFixture.context());
		try {
			certDb.storeCertificate(cert, "me-key", "private.bks", "BKS", "me-key");
		} finally {
			R2Mail2.closeCertDb();
		}
	}

	@Test
	public void ruleMadeOnItsScreenMakesTheComposerSignAndEncryptForThatRecipient() throws Exception {
		// The composer needs an account to send from, so a mail server and an account come first.
		mail = AppFixture.startMailServer();
		AppHost host = AppFixture.firstRun("master-1");
		Account account = AppFixture.addAccount(mail, "me@example.org", "pw");
		addSigningCertificate("me@example.org");

		// The home screen's menu opens SecurityRulesActivity, and the new button shows the edit
		// fragment in its content view.
		shadowOf(host.top()).clickMenuItem(R.id.account_list_menu_security_rules);
		host.settle();
		SecurityRulesActivity rules = (SecurityRulesActivity) host.top();
		host.input("click security_rule_btn_new");
		assertTrue(rules.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SecurityRuleEditFragment);

		// a recipient that is no address is refused
		host.input("type security_rule_detail_edit_to partner.example");
		host.input("click security_rule_detail_btn_save");
		// "partner.example" has no @, so the to field gets an error and no row is stored.
		assertNotNull(((EditText) rules.findViewById(R.id.security_rule_detail_edit_to)).getError());
		assertEquals(0, ruleCount());

		// S/MIME encryption with a PGP signature is refused
		host.input("type security_rule_detail_edit_to *@partner.example");
		((Spinner) rules.findViewById(R.id.security_rule_detail_spn_encrypt)).setSelection(SecurityRules.ENCRYPT_SMIME);
		((Spinner) rules.findViewById(R.id.security_rule_detail_spn_sign)).setSelection(SecurityRules.SIGN_PGP_TEXT);
		// S/MIME encryption with a PGP text signature mixes standards: saving shows the
		// enc_sign_diff alert and stores nothing.
		host.input("click security_rule_detail_btn_save");
		assertEquals(AppFixture.context().getString(R.string.securityrule_error_enc_sign_diff),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(0, ruleCount());

		((Spinner) rules.findViewById(R.id.security_rule_detail_spn_sign)).setSelection(SecurityRules.SIGN_SMIME);
		// With both set to S/MIME, saving succeeds: the viewer replaces the editor, its number
		// spinner has one entry and the database one row.
		host.input("click security_rule_detail_btn_save");
		assertTrue(rules.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SecurityRuleViewerFragment);
		assertEquals(1, ((Spinner) rules.findViewById(R.id.security_rule_spn_nr)).getCount());
		assertEquals(1, ruleCount());

		// a new message to a recipient of that domain, neither signed nor encrypted
		Intent compose = new Intent(rules, MessageComposer.class);
		compose.putExtra(MessageComposerFragment.EXTRA_ACCOUNT_ID, account.getId());
		compose.putExtra(MessageComposerFragment.EXTRA_TO, "Bob <bob@partner.example>");
		compose.putExtra(MessageComposerFragment.EXTRA_SUBJECT, "Offer");
		rules.startActivity(compose);
		host.settle();
		MessageComposer composer = (MessageComposer) host.top();
		CheckBox sign = composer.findViewById(R.id.sendMailchkSign);
		CheckBox encrypt = composer.findViewById(R.id.sendMailchkEnc);
		sign.setChecked(false);
		encrypt.setChecked(false);

		// Pressing send applies the rule: sign and encrypt become ticked and the standard S/MIME,
		// while the composer stays on top with an alert showing.
		shadowOf(composer).clickMenuItem(R.id.composer_menu_send);
		host.settle();
		assertTrue(sign.isChecked());
		assertTrue(encrypt.isChecked());
		Spinner standard = composer.findViewById(R.id.sendMailspnEncStandard);
		assertEquals("S/MIME", standard.getSelectedItem());
		assertEquals(MessageComposer.class, host.top().getClass());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void ruleLookupMatchesSenderRecipientAndComposerStateLowestOrderFirst() throws Exception {
		// The rules are written and looked up directly in the database, which is closed in
		// finally.
		X509Database certDb = R2Mail2.getCertDb(AppFixture.context());
		try {
			// order 5: anything to partner.example is signed with S/MIME
			certDb.upateAddSecurityRule(-1, 5, "*", "*@partner.example", SecurityRules.UISTATE_IGNORE,
					SecurityRules.ENCRYPT_NONE, -1, SecurityRules.SIGN_SMIME, -1);
			// order 2: bob, but only when the composer is set to sign
			certDb.upateAddSecurityRule(-1, 2, "*", "bob@partner.example", SecurityRules.UISTATE_SIGN,
					SecurityRules.ENCRYPT_PGP_MIME, -1, SecurityRules.SIGN_PGP_MIME, -1);
			// order 1: only mail from the other account
			certDb.upateAddSecurityRule(-1, 1, "other@example.org", "*@partner.example", SecurityRules.UISTATE_IGNORE,
					SecurityRules.ENCRYPT_NONE, -1, SecurityRules.SIGN_NONE, -1);
			// order 3: senders of example.org to carol
			certDb.upateAddSecurityRule(-1, 3, "*@example.org", "carol@partner.example", SecurityRules.UISTATE_IGNORE,
					SecurityRules.ENCRYPT_SMIME, -1, SecurityRules.SIGN_NONE, -1);

			SecurityRule rule = certDb.getSecurityRule("me@example.org", "bob@partner.example", SecurityRules.UISTATE_SIGN);
			assertEquals(2, rule.getOrder());
			assertEquals(SecurityRules.ENCRYPT_PGP_MIME, rule.getEncryptionType());
			// In state NONE the order-2 rule, which needs SIGN, drops out; order 3 covers only
			// carol, so order 5 is left.
			assertEquals(5, certDb.getSecurityRule("me@example.org", "bob@partner.example", SecurityRules.UISTATE_NONE).getOrder());
			// dave is not bob, so the order-2 rule does not apply even while signing; order 5
			// matches the domain.
			assertEquals(5, certDb.getSecurityRule("me@example.org", "dave@partner.example", SecurityRules.UISTATE_SIGN).getOrder());
			assertEquals(1, certDb.getSecurityRule("other@example.org", "dave@partner.example", SecurityRules.UISTATE_SIGN).getOrder());
			rule = certDb.getSecurityRule("me@example.org", "carol@partner.example", SecurityRules.UISTATE_NONE);
			assertEquals(3, rule.getOrder());
			assertTrue(rule.encrypt());
			assertFalse(rule.sign());
			assertEquals(5, certDb.getSecurityRule("me@elsewhere.org", "carol@partner.example", SecurityRules.UISTATE_NONE).getOrder());
			// No rule's recipient pattern covers another domain or a bare name without a domain,
			// so the lookup gives null.
			assertNull(certDb.getSecurityRule("me@example.org", "bob@elsewhere.org", SecurityRules.UISTATE_SIGN));
			assertNull(certDb.getSecurityRule("me@example.org", "bob", SecurityRules.UISTATE_SIGN));

			// an edited rule keeps its id; a removed one no longer matches
			certDb.upateAddSecurityRule(rule.getDBid(), 3, "*@example.org", "carol@partner.example", SecurityRules.UISTATE_IGNORE,
					SecurityRules.ENCRYPT_NONE, -1, SecurityRules.SIGN_SMIME, -1);
			// Passing an existing id updates the row in place: the same id now has no encryption
			// and S/MIME signing.
			SecurityRule edited = certDb.getSecurityRule(rule.getDBid());
			assertFalse(edited.encrypt());
			assertTrue(edited.sign());
			// Once the order-3 rule is gone, carol falls back to order 5.
			certDb.removeSecurityRule(rule.getDBid());
			assertEquals(5, certDb.getSecurityRule("me@example.org", "carol@partner.example", SecurityRules.UISTATE_NONE).getOrder());
		} finally {
			R2Mail2.closeCertDb();
		}
	}
}
