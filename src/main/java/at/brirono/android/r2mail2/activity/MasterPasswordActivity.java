package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;

/**
 * Asks for the master password (request 8) and unlocks the master key with it. Each wrong
 * password lowers the count of tries left; with wipe enabled, the app's data is wiped when it
 * reaches 0. The wipe password wipes the data and becomes the new master password.
 */
public class MasterPasswordActivity extends PasswordDialog {

	public static final int REQUEST_MASTER_PASSWORD = 8;

	/**
	 * Starts the prompt for a result with request 8; the answer comes with that result, so this
	 * returns false.
	 */
	public static boolean askMasterPassword(Activity activity) {
		Intent intent = new Intent(activity, MasterPasswordActivity.class);
		intent.putExtra("reqCode", REQUEST_MASTER_PASSWORD);
		intent.putExtra("pwdText", activity.getString(R.string.password_dialog_text));
		activity.startActivityForResult(intent, REQUEST_MASTER_PASSWORD);
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.pwDialogBtnOK) {
			super.onClick(v);
			return;
		}
		String pass = ((EditText) findViewById(R.id.pwDialogPass)).getText().toString();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String wipeHash = settings.getString("prefKeyWipePassword", null);
		String wipeSalt = settings.getString("prefKeyWipePasswordHexSalt", null);
		try {
			if (wipeHash != null && wipeSalt != null && wipeHash.equals(Util.getPasswordHash(pass, wipeSalt))) {
				log.i("wipe password entered");
				new WipePasswordTask(this, this, pass).execute();
				return;
			}
		} catch (Exception e) {
			log.e("Error checking wipe password: " + e.getMessage(), e.getStackTrace());
		}

		String privateKey = settings.getString("rsaPrivate", null);
		if (privateKey == null) {
			new CustomDialog(this, getString(R.string.passworddialog_error_read_masterkey));
			return;
		}
		try {
			if (settings.getBoolean("rsaPrivEnc", false))
				privateKey = Util.decryptString(privateKey, pass);
		} catch (Exception e) {
			privateKey = null;
		}
		if (privateKey == null) {
			int triesLeft = settings.getInt("prefKeyMasterPassWipeCount", 10) - 1;
			settings.edit().putInt("prefKeyMasterPassWipeCount", triesLeft).commit();
			log.i("wrong master password, tries left: " + triesLeft);
			if (settings.getBoolean("prefKeyMasterPassWipe", false)) {
				if (triesLeft <= 0) {
					new WipePasswordTask(this, this, null).execute();
				} else {
					new CustomDialog(this, getString(R.string.passworddialog_wipe_warning, triesLeft));
				}
			} else {
				new CustomDialog(this, getString(R.string.wrong_password));
			}
			return;
		}

		settings.edit().putInt("prefKeyMasterPassWipeCount", 10).commit();
		MasterKeyCacheService.setMasterPass(this, privateKey);
		setResult(RESULT_OK, new Intent());
		finish();
	}
}
