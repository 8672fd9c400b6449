package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * First run: creates the master key pair and the AES key, IV and salt, then has the master
 * password set (PasswordDialog request 10), which encrypts the private key. The upgrade screen
 * then runs the setup steps for a new installation.
 */
public class InitialWizard extends BasicActivity {

	private static final int REQUEST_CREATE_MASTER_PASSWORD = 10;

	public InitialWizard() {
		super();
		// there is no master password yet
		triggerMasterPass = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			return;
		try {
			createKeys();
		} catch (Exception e) {
			log.e("Error creating the master key: " + e.getMessage(), e.getStackTrace());
			new CustomDialog(this, e.getMessage());
			return;
		}
		PasswordDialog.createMasterPassword(this);
	}

	/** the private key stays unencrypted until request 10 encrypts it with the master password */
	private void createKeys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", new BouncyCastleProvider());
		gen.initialize(2048, new SecureRandom());
		KeyPair pair = gen.generateKeyPair();

		SecureRandom r = new SecureRandom();
		byte[] aes = new byte[32];
		r.nextBytes(aes);
		byte[] iv = new byte[16];
		r.nextBytes(iv);
		byte[] salt = new byte[8];
		r.nextBytes(salt);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("rsaPublic", Base64.encodeBase64String(pair.getPublic().getEncoded()));
		editor.putString("rsaPrivate", Base64.encodeBase64String(pair.getPrivate().getEncoded()));
		editor.putBoolean("rsaPrivEnc", false);
		editor.putString("preKeyAES", Util.getHex(aes));
		editor.putString("preKeyIV", Util.getHex(iv));
		editor.putString("preKeySALT", Util.getHex(salt));
		editor.commit();

		R2Mail2.RSA_PUB_KEY = Base64.encodeBase64String(pair.getPublic().getEncoded());
		R2Mail2.AES_KEY = Util.getHex(aes);
		R2Mail2.IV = Util.getHex(iv);
		R2Mail2.SALT = Util.getHex(salt);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CREATE_MASTER_PASSWORD && resultCode == Activity.RESULT_OK) {
			startActivity(new Intent(this, UpdateActivity.class));
		}
		finish();
	}
}
