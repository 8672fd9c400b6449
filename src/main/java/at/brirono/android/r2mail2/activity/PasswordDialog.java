/*
 * Shows one password dialog whose layout and OK handling depend on a request code carried in the
 * launching intent. Each static launcher builds an intent with a "reqCode" extra plus its own
 * extras, and starts this activity for a result under the same code. onCreate copies the extras
 * into fields and hides the widgets that code does not use. onClick then validates the visible
 * fields for that same code. Results go back through one shared returnIntent via an exit method,
 * which sets RESULT_OK with extras such as "wortpass" and "wortpassneu", or RESULT_CANCELED. Codes
 * 9, 10 and 23 write preferences themselves, while key-password codes can store the password
 * through certDb and KeyCacheService.
 */
package at.brirono.android.r2mail2.activity;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.OEMVariables;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.CryptoUtil;
import at.brirono.android.r2mail2.service.KeyCacheService;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;

public class PasswordDialog extends BasicDialogActivity implements Constants, View.OnClickListener{

	/**
	 * Extra keys shared by the launchers and onCreate. changeKeyPassword, decryptP7M,
	 * importP12password and askPasswordForSDAction spell the same keys as literals, so any change
	 * here must be repeated there.
	 */
	private static final String INTENT_KEY_ALLOW_GENERATE = "at.brirono.android.r2mail2.intent.INTENT_KEY_ALLOW_GENERATE";
	private static final String INTENT_KEY_FRAGID = "at.brirono.android.r2mail2.intent.INTENT_KEY_FRAGID";
	private static final String INTENT_KEY_ISPGP = "at.brirono.android.r2mail2.intent.INTENT_KEY_ISPGP";
	private static final String INTENT_KEY_KEYID = "at.brirono.android.r2mail2.intent.INTENT_KEY_KEYID";
	private static final String INTENT_KEY_P12FILE = "at.brirono.android.r2mail2.intent.INTENT_KEY_P12FILE";
	private static final String INTENT_KEY_SDACTION = "at.brirono.android.r2mail2.intent.INTENT_KEY_SDACTION";
	private static final String INTENT_KEY_SHOWSAFE = "at.brirono.android.r2mail2.intent.INTENT_KEY_SHOWSAFE";

	/**
	 * Old or current password typed by the user. exit, exit_new_key and exit_sdaction report
	 * RESULT_OK only when it is non-null.
	 */
	private String password=null;
	/**
	 * New password, taken from the first new-password field once it is accepted. exit_generic,
	 * exit_new_store and exit_import_p12 base their success on it.
	 */
	private String new_password=null;
	private String keyalias = null;
	/**
	 * Selects both the widget layout in onCreate and the branch in onClick. 0 and -1 match no case
	 * and cancel the dialog.
	 */
	private int reqCode = 0;
	/**
	 * -1 means no key is known, and savepassword then stores nothing.
	 */
	private int keyID = -1;
	private SharedPreferences settings;
	private String storePath = null;
	private EditText editPassword;
	private EditText editNewPassword1;
	private EditText editNewPassword2;
	private String p12filePath;
	private CheckBox chkSavePassword;
	private String sdaction;
	
	private Button btnOK;
	private Button btnCancel;
	private Button btnGenerate;
	
	/**
	 * Result intent filled by whichever exit method runs, and also passed by onCancel.
	 */
	private Intent returnIntent = new Intent();
	private boolean isPGP = false;
	private int fragmentID = -1;
	/**
	 * Cache time read from prefKeyKeyPassCacheTime and handed to KeyCacheService after a key
	 * password is entered. 0 leaves caching off.
	 */
	private int cacheKeyPassword = 0;
	/**
	 * When false, the save checkbox is hidden whatever the request code.
	 */
	private boolean showSave = true;

	
	
	/**
	 * The context must be an Activity, because it is cast to start the dialog for a result. The
	 * request code equals the reqCode extra (9), so the caller's onActivityResult sees the same
	 * value.
	 */
	public static void changeMasterPassword(Context context){
		Intent passwordDialogIntent = new Intent();
		passwordDialogIntent.setClass(context, PasswordDialog.class);
		passwordDialogIntent.putExtra("reqCode", 9);
		((Activity)context).startActivityForResult(passwordDialogIntent, 9);
	}
	
	/**
	 * Same pattern with code 23, which onCreate and onClick treat as the wipe-password dialog.
	 */
	public static void changeWipePassword(Context context){
		Intent intent = new Intent();
		intent.setClass(context, PasswordDialog.class);		
		intent.putExtra("reqCode", 23);
		((Activity)context).startActivityForResult(intent, 23);
	}
	
	/**
	 * Code 10 creates the first master password, so no old-password field is shown.
	 */
	public static void createMasterPassword(Context context){
		Intent intent = new Intent();
		intent.setClass(context, PasswordDialog.class);
		intent.putExtra("reqCode", 10);
		((Activity)context).startActivityForResult(intent, 10);
	}
	
	/**
	 * public start-method.
	 * Will start the activity with req_code = 1
	 * 
	 * used for KeyStore-request
	 */
	public static void askKeyPassword(Context context, String pwdText, int keyid, boolean isPgpKey, boolean showSave){
		// Code 1 request without a fragment id, so the reply carries fragementid -1.
		Intent intent = new Intent();
		intent.setClass(context, PasswordDialog.class);
		intent.putExtra("pwdText", pwdText);
		intent.putExtra("reqCode", 1);
		intent.putExtra(INTENT_KEY_ISPGP, isPgpKey);
		intent.putExtra(INTENT_KEY_KEYID, keyid);
		intent.putExtra(INTENT_KEY_SHOWSAFE, showSave);
		((Activity)context).startActivityForResult(intent, 1);
	}
	
	public static void askKeyPassword(Context context, String pwdText, int keyid, boolean isPgpKey, int fragmentID, boolean showSave){
		Intent intent = new Intent();
		intent.setClass(context, PasswordDialog.class);
		intent.putExtra("pwdText", pwdText);
		intent.putExtra("reqCode", 1);
		intent.putExtra(INTENT_KEY_ISPGP, isPgpKey);
		intent.putExtra(INTENT_KEY_KEYID, keyid);
		intent.putExtra(INTENT_KEY_FRAGID, fragmentID);
		intent.putExtra(INTENT_KEY_SHOWSAFE, showSave);
		((Activity)context).startActivityForResult(intent, 1);
	}
	
	/**
	 * Code 6 asks for the current and the new key password. exit_new_key returns keyid and ispgp
	 * with them.
	 */
	public static void changeKeyPassword(Context context, int keyid, boolean isPgpKey){
		Intent passwordDialogIntent = new Intent();
		passwordDialogIntent.setClass(context, PasswordDialog.class);
		passwordDialogIntent.putExtra("reqCode", 6);
		passwordDialogIntent.putExtra("at.brirono.android.r2mail2.intent.INTENT_KEY_KEYID", keyid);
		passwordDialogIntent.putExtra("at.brirono.android.r2mail2.intent.INTENT_KEY_ISPGP", isPgpKey);
		((Activity)context).startActivityForResult(passwordDialogIntent, 6);
	}
	/**
	 * public start-method.
	 * Will start the activity with req_code = 5
	 * 
	 * used for changing KeyStore password
	 */
	public static void changeStorePassword(Context context, String pwdText, String storePath){
		Intent passwordDialogIntent = new Intent();
		passwordDialogIntent.setClass(context, PasswordDialog.class);
		passwordDialogIntent.putExtra("reqCode", 5);
		passwordDialogIntent.putExtra("pwdText", pwdText);
		passwordDialogIntent.putExtra("storePath", storePath);
		((Activity)context).startActivityForResult(passwordDialogIntent, 5);
	}
	
	/**
	 * public start-method.
	 * Will start the activity with req_code = 4
	 * 
	 * used for decrypting P7M content
	 */
	public static void decryptP7M(Context context, String pwdText, int keyid){
		Intent passwordDialogIntent = new Intent();
		passwordDialogIntent.setClass(context, PasswordDialog.class);
		passwordDialogIntent.putExtra("pwdText", pwdText);
		passwordDialogIntent.putExtra("reqCode", 4);
		// Leaving the key id out when it is -1 has the same effect, since onCreate reads a missing
		// id as -1.
		if (keyid != -1)
			passwordDialogIntent.putExtra("at.brirono.android.r2mail2.intent.INTENT_KEY_KEYID", keyid);
		((Activity)context).startActivityForResult(passwordDialogIntent, 4);
	}
	
	/**
	 * public start-method.
	 * Will start the activity with req_code = 3
	 * 
	 * used for import of P12-file
	 */
	public static void importP12password(Context context, String pwdText, String storePath, String p12filePath){
		Intent intent = new Intent();
		intent.setClass(context, PasswordDialog.class);
		intent.putExtra("pwdText", pwdText);
		// The P12 path is only carried through, and exit_import_p12 returns it as p12filepath.
		intent.putExtra("at.brirono.android.r2mail2.intent.INTENT_KEY_P12FILE", p12filePath);
		intent.putExtra("storePath", storePath);
		intent.putExtra("reqCode", 3);
		((Activity)context).startActivityForResult(intent, 3);	
	}
	
	/**
	 * public start-method.
	 * Will start the activity with req_code = 7
	 * 
	 * used for S/MIME operations on SD-Card
	 */
	public static void askPasswordForSDAction(Context context, int keyID, String sdaction, int fragmentID){
		Intent intent = new Intent();
		intent.setClass(context, PasswordDialog.class);
		// The prompt text is fixed here. The sdaction string comes back unchanged through
		// exit_sdaction.
		intent.putExtra("pwdText", context.getString(R.string.passworddialog_sdcard_pass));
		intent.putExtra("reqCode", 7);
		intent.putExtra("at.brirono.android.r2mail2.intent.INTENT_KEY_KEYID", keyID);
		intent.putExtra("at.brirono.android.r2mail2.intent.INTENT_KEY_FRAGID", fragmentID);
		intent.putExtra("at.brirono.android.r2mail2.intent.INTENT_KEY_SDACTION", sdaction);
		((Activity)context).startActivityForResult(intent, 7);	
	}
	
	/**
	 * public start-method.
	 * Will start the activity with req_code = 2
	 * 
	 * generic request
	 */
	public static void createPasswordGeneric(Activity context, String pwdText, boolean allowGenerate, int fragmentID){
		Intent intent = new Intent();
		intent.setClass(context, PasswordDialog.class);
		intent.putExtra("pwdText", pwdText);
		intent.putExtra(INTENT_KEY_ALLOW_GENERATE, allowGenerate);
		intent.putExtra(INTENT_KEY_FRAGID, fragmentID);
		intent.putExtra("reqCode", 2);
		context.startActivityForResult(intent, 2);
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		triggerMasterPass = false; // not trigger in Pass-Dialog!
		String pwdText = null;		
		Bundle extras = getIntent().getExtras();
		
		// Without extras every field keeps its default and reqCode stays 0, which matches no case
		// below and cancels.
		if (extras != null){
			if(extras.getString("pwdText") != null) 
				pwdText = extras.getString("pwdText");
			if (extras.getString("keyalias") != null) 
				keyalias = extras.getString("keyalias");
			if (extras.getString("storePath") != null)
				storePath = extras.getString("storePath");
			if (extras.getString(INTENT_KEY_P12FILE) != null)
				p12filePath = extras.getString(INTENT_KEY_P12FILE);
			if (extras.getString(INTENT_KEY_SDACTION) != null)
				sdaction = extras.getString(INTENT_KEY_SDACTION);

			isPGP = extras.getBoolean(INTENT_KEY_ISPGP);
			keyID = extras.getInt(INTENT_KEY_KEYID, -1);
			
			reqCode = extras.getInt("reqCode", -1); // Default: do onCancel!			
			fragmentID = extras.getInt(INTENT_KEY_FRAGID, -1);
			// A missing key counts as true. Among the launchers here, only askKeyPassword sets it.
			showSave  = extras.getBoolean(INTENT_KEY_SHOWSAFE, true);
		}
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as text, so it is parsed into the cache time used by case 1 of
		// onClick.
		cacheKeyPassword = Integer.valueOf(settings.getString("prefKeyKeyPassCacheTime", "0"));

		// setup content
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password_dialog);
		// get texts
		TextView text = (TextView)findViewById(R.id.pwDialogText);
		if (pwdText != null)
			text.setText(pwdText);

		// get InfoButton
		View btnMore=null;
		// Nested unbraced ifs. The More button is hidden only when the OEM flag is set and the
		// layout defines pwDialogBtnTextMore, since getIdentifier returns 0 for an unknown name.
		// Case 1 shows it again.
		if (OEMVariables.HIDE_PASSWORD_INFO_KEYPASS)
		if (getResources().getIdentifier("pwDialogBtnTextMore", "id", getPackageName()) != 0){
			btnMore = findViewById(R.id.pwDialogBtnTextMore);
			if (btnMore != null)
				btnMore.setVisibility(View.GONE);
		}

		TextView textNew = (TextView)findViewById(R.id.pwDialogTextNew);
		chkSavePassword = (CheckBox)findViewById(R.id.pwDialogChkSave);

		btnOK = (Button)findViewById(R.id.pwDialogBtnOK);
		btnCancel = (Button)findViewById(R.id.pwDialogBtnCancel);
		btnGenerate = (Button)findViewById(R.id.pwDialogBtnGenerate);
		
		editPassword = (EditText)findViewById(R.id.pwDialogPass);
		editNewPassword1 = (EditText)findViewById(R.id.pwDialogPassNew1);
		editNewPassword2 = (EditText)findViewById(R.id.pwDialogPassNew2);

		btnOK.setOnClickListener(this);				
		btnCancel.setOnClickListener(this);
		btnGenerate.setOnClickListener(this);
		
		// check which Password-Dialog to show
		switch (reqCode){
		// The wipe dialog keeps only the two new-password fields, because a wipe password has no
		// old value to confirm.
		case 23:			
			// Wipe Dialog
			textNew.setText(getString(R.string.passworddialog_new_pass));
			chkSavePassword.setVisibility(View.GONE);
			btnGenerate.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
			editPassword.setVisibility(View.GONE);
			break;
		// The generic request keeps the new-password pair and the Generate button. onClick reads
		// the result from editNewPassword1.
		case 2:
			// generic Pass
			editPassword.setVisibility(View.GONE);	
			chkSavePassword.setVisibility(View.GONE);
			textNew.setVisibility(View.GONE);
			break;
		case 10:
			// new Master Pass
			editPassword.setVisibility(View.GONE);	
			btnGenerate.setVisibility(View.GONE);
			chkSavePassword.setVisibility(View.GONE);
			textNew.setVisibility(View.GONE);
			text.setText(getString(R.string.initialwizard_masterpass_dialog_text));
			break;
		case 1:
			// Cert-Pass
			if (OEMVariables.HIDE_PASSWORD_INFO_KEYPASS){
				if (btnMore != null){
					btnMore.setVisibility(View.VISIBLE);				
					// enable text-details
					final String moreInfoText = text.getText().toString();
					btnMore.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							new CustomDialog(PasswordDialog.this, moreInfoText);
						}
					});
				}
				// overwrite text without key-url
				text.setText(getString(R.string.password_dialog_text));
			}
			textNew.setVisibility(View.GONE);
			editNewPassword1.setVisibility(View.GONE);
			editNewPassword2.setVisibility(View.GONE);
			btnGenerate.setVisibility(View.GONE);
			// Keys kept in the Android Keystore need no typed password.
			String keyStorePath = certDb.getKeyStorePath(keyID);
			if (keyStorePath != null && keyStorePath.equals("Android Keystore")){
				// password is stored in Android Keystore -- no user Dialog necessary
				password = "dummy";
				exit();
			}
			break;
		case 7:
			// SD-Card-Pass
			textNew.setVisibility(View.GONE);
			editNewPassword1.setVisibility(View.GONE);
			editNewPassword2.setVisibility(View.GONE);
			btnGenerate.setVisibility(View.GONE);
			break;
		case 3:
			// Import-Key PIN/Pass
			if (storePath != null && storePath.equalsIgnoreCase("SD Card")){
				textNew.setText("USER PIN of your SmartCard:");
				editNewPassword2.setVisibility(View.GONE);
			}else 
				textNew.setText(getString(R.string.passworddialog_key_pass));

			btnGenerate.setVisibility(View.GONE);
			chkSavePassword.setVisibility(View.GONE);
			break;
		// P7M decryption asks only for the existing password.
		case 4:
			textNew.setVisibility(View.GONE);
			editNewPassword1.setVisibility(View.GONE);
			editNewPassword2.setVisibility(View.GONE);
			btnGenerate.setVisibility(View.GONE);
			break;
		case 5:
			// Store-Pass
			text.setText(getString(R.string.passworddialog_current_pass));
			
			// With no store path, the current store password comes from the keyStoreIntegrityPass
			// preference. It is shown as plain text (InputType.TYPE_CLASS_TEXT) and locked, and
			// Generate is offered for the new password.
			if (storePath == null){
				editPassword.setText(settings.getString("keyStoreIntegrityPass", null));
				editPassword.setEnabled(false);
				editPassword.setInputType(0x00000001);
				
				btnGenerate.setVisibility(View.VISIBLE);
			}
			textNew.setText(getString(R.string.passworddialog_new_pass));
			
			chkSavePassword.setVisibility(View.GONE);
			break;
		case 6:
			// Key-Pass
			text.setText(getString(R.string.passworddialog_current_pass));
			textNew.setText(getString(R.string.passworddialog_new_pass));
			btnGenerate.setVisibility(View.GONE);
			chkSavePassword.setVisibility(View.GONE);
			break;			
		case 9:
			// Change Master Pass
			text.setText(getString(R.string.passworddialog_current_pass));
			textNew.setText(getString(R.string.passworddialog_new_pass));
			chkSavePassword.setVisibility(View.GONE);
			btnGenerate.setVisibility(View.GONE);
			// An unencrypted master key needs no current password, so that field is hidden and
			// onClick skips decryption.
			if (!settings.getBoolean("rsaPrivEnc", false)){
				// not encrypted - hide Dialog!
				text.setVisibility(View.GONE);
				editPassword.setVisibility(View.GONE);
			}else{
				// A default of 10 means no warning unless a lower remaining count was stored and
				// wipe is enabled. For example, a count of 3 shows the warning with the number 3.
				int wipePassCount = settings.getInt("prefKeyMasterPassWipeCount", 10);
				if (wipePassCount < 10 && settings.getBoolean("prefKeyMasterPassWipe", false))
					new CustomDialog(this, getString(R.string.passworddialog_wipe_warning, wipePassCount));
			}
			break;
		case 8: // omit showing master-password
			textNew.setVisibility(View.GONE);
			editNewPassword1.setVisibility(View.GONE);
			editNewPassword2.setVisibility(View.GONE);
			btnGenerate.setVisibility(View.GONE);
			chkSavePassword.setVisibility(View.GONE);	
			
			int wipePassCount = settings.getInt("prefKeyMasterPassWipeCount", 10);
			if (wipePassCount < 10 && settings.getBoolean("prefKeyMasterPassWipe", false))
				new CustomDialog(this, getString(R.string.passworddialog_wipe_warning, wipePassCount));
			break;		
		// Any unknown code, including 0 when there were no extras, finishes with RESULT_CANCELED
		// before the user sees anything.
		default:
			onCancel();
			break;
		}

		// Applied after the switch, so it overrides cases that left the checkbox visible.
		if (!showSave)
			chkSavePassword.setVisibility(View.GONE);
	}


	/**
	 * Used for Cancel, Back and unknown codes. returnIntent carries no extras on these paths.
	 */
	private void onCancel(){
		setResult(RESULT_CANCELED, returnIntent);
		Util.hideKeyboard(this);
		finish();
	}
	
	/**
	 * Only fragementid is returned. Codes 23, 9 and 10 use this exit after their result is already
	 * stored in preferences.
	 */
	private void exit_ok(){
		returnIntent.putExtra("fragementid", fragmentID);
		setResult(RESULT_OK, returnIntent);		
		finish();
	}

	/**
	 * Reply for codes 1 and 4. A null password turns the reply into a cancel.
	 */
	private void exit(){
		if(password != null){
			returnIntent.putExtra("wortpass", password);
			returnIntent.putExtra("keyid", keyID);
			returnIntent.putExtra("ispgp", isPGP);
			returnIntent.putExtra("fragementid", fragmentID);
			setResult(RESULT_OK, returnIntent);
		}else
			setResult(RESULT_CANCELED, returnIntent);

		finish();
	}

	/**
	 * Reply for code 2. The new password is sent under wortpass, not wortpassneu.
	 */
	private void exit_generic(){
		if(new_password != null){
			returnIntent.putExtra("wortpass", new_password);
			returnIntent.putExtra("fragementid", fragmentID);
			setResult(RESULT_OK, returnIntent);
		}else
			setResult(RESULT_CANCELED, returnIntent);

		Util.hideKeyboard(this);
		finish();
	}

	/**
	 * Reply for code 5, with the old and new store passwords and the store path.
	 */
	private void exit_new_store(){
		if(new_password != null){
			returnIntent.putExtra("wortpass", this.password);
			returnIntent.putExtra("wortpassneu", this.new_password);
			returnIntent.putExtra("storePath", storePath);
			setResult(RESULT_OK, returnIntent);
		}else
			setResult(RESULT_CANCELED, returnIntent);

		finish();
	}	

	/**
	 * Reply for code 3. The old password and the P12 path are added only when present. For a smart
	 * card, the PIN travels as wortpassneu.
	 */
	private void exit_import_p12(){
		if(new_password != null){
			if (password != null)
				returnIntent.putExtra("wortpass", this.password);
			returnIntent.putExtra("wortpassneu", this.new_password);
			returnIntent.putExtra("storePath", storePath);
			if (p12filePath != null)
				returnIntent.putExtra("p12filepath", p12filePath);
			setResult(RESULT_OK, returnIntent);
		}else
			setResult(RESULT_CANCELED, returnIntent);

		finish();
	}	

	/**
	 * Code 6 needs both passwords, and either being null cancels.
	 */
	private void exit_new_key(){
		if(password != null && new_password != null){
			returnIntent.putExtra("wortpass", this.password);
			returnIntent.putExtra("wortpassneu", this.new_password);
			returnIntent.putExtra("keyid", this.keyID);
			returnIntent.putExtra("ispgp", this.isPGP);
			setResult(RESULT_OK, returnIntent);
		}else
			setResult(RESULT_CANCELED, returnIntent);

		finish();
	}	

	/**
	 * Reply for code 7, which adds the echoed sdaction to the usual key fields.
	 */
	private void exit_sdaction(){
		if(password != null){
			returnIntent.putExtra("wortpass", this.password);
			returnIntent.putExtra("keyid", this.keyID);
			returnIntent.putExtra("ispgp", this.isPGP);
			returnIntent.putExtra("fragementid", fragmentID);
			returnIntent.putExtra("sdaction", sdaction);
			setResult(RESULT_OK, returnIntent);
		}else
			setResult(RESULT_CANCELED, returnIntent);

		finish();
	}	

	@Override
	public void onBackPressed(){ 
		onCancel();
	}

	@Override
	public void onClick(View v) {	
		
		// Cancel and Generate behave the same for every code. Any other click is OK and runs the
		// branch for reqCode.
		if (v.equals(btnCancel)){
			onCancel();
		}else if (v.equals(btnGenerate)){		
			// fill Fields with generated Password
			String newPass = CryptoUtil.getPasswordAlphaNumeric(20);
			editNewPassword1.setText(newPass);
			editNewPassword2.setText(newPass);		
			editNewPassword1.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			editNewPassword2.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}else{
			// The editor is opened for every OK click, but only the 23, 9 and 10 branches commit
			// it.
			SharedPreferences.Editor editor = settings.edit();

			switch (reqCode){
			case 23:
				// Empty input is allowed: two empty fields remove the wipe password instead of
				// setting one.
				if (isNewPassValid(true)){
					// Wipe-Code
					String hexSalt = settings.getString("prefKeyWipePasswordHexSalt", Util.getHexSalt(16));
					if (editNewPassword1.getText().length() > 0){
						// The wipe password is tried against the encrypted master key. If
						// decryption yields the cached master value, the wipe password would
						// unlock the key, so it is refused.
						String encPrivateKeyString = settings.getString("rsaPrivate",null);
						if (encPrivateKeyString != null){
							try{
								// wipe password must not unlock the master key
								String privKeyiString = Util.decryptString(encPrivateKeyString, editNewPassword1.getText().toString());
								String cachedMasterPass = MasterKeyCacheService.getMasterPass();
								if (!cachedMasterPass.equals(privKeyiString))
									throw new Exception();
								new CustomDialog(this, getString(R.string.passworddialog_wipe_master_equal));
							}catch (Exception e){
								try {
									// store Wipe-Password
									editor.putString("prefKeyWipePassword", Util.getPasswordHash(editNewPassword1.getText().toString(), hexSalt));
									editor.putString("prefKeyWipePasswordHexSalt", hexSalt);
									editor.commit();
									exit_ok();
								} catch (Exception e1) {								
									new CustomDialog(this, getString(R.string.passworddialog_error_change_password));
									log.e("Error changing wipe password: "+e1.getMessage(), e1.getStackTrace());
								}
								
							}
						}
					}else{
						// delete Wipe-Password
						editor.remove("prefKeyWipePassword");
						editor.remove("prefKeyWipePasswordHexSalt");
						editor.commit();
						exit_ok();
					}
				}
				break;
			case 9: 
			case 10:
				// change master pass
				settings.getInt("prefKeyMasterPassWipeCount", 10);

				// A wrong old password makes decryptString throw. The outer catch only logs, so
				// the dialog stays open without a message.
				try{
					String encPrivateKeyString = settings.getString("rsaPrivate",null);					
					// Request 10 has no old password; request 9 requires one while the key is encrypted.
					if (editPassword.getText().length() == 0 && reqCode == 9 && settings.getBoolean("rsaPrivEnc", false)){
						new CustomDialog(this, getString(R.string.passworddialog_error_old_password_null));
						return;
					}
					// When the key is not encrypted, the stored string is already the master value
					// and the old password is ignored.
					if (encPrivateKeyString != null){
						if (settings.getBoolean("rsaPrivEnc", false))
							encPrivateKeyString= Util.decryptString(encPrivateKeyString, editPassword.getText().toString());

						// Decryption of MasterPass succesful
						MasterKeyCacheService.setMasterPass(this, encPrivateKeyString);
						// Empty input is allowed here: code 9 then stores the key unencrypted,
						// while code 10 rejects it below.
						if (isNewPassValid(true)){
							if (editNewPassword1.getText().length() > 0){
								// reEncrypt master-key with new Password
								try{
									editor.putString("rsaPrivate", Util.encryptString(encPrivateKeyString, editNewPassword1.getText().toString()));
									editor.putBoolean("rsaPrivEnc", true);
									editor.commit();
									exit_ok();
								}catch (Exception e){
									new CustomDialog(this, getString(R.string.passworddialog_error_change_password));
									log.e("Error encryption private key: "+e.getMessage(), e.getStackTrace());
								}
								// reset validity-counter
								R2Mail2.MASTER_PASS_VALITIDY = Integer.valueOf(settings.getString("prefKeyMasterPassValidity", "5"));
							}else{
								if (reqCode == 9){
									editor.putString("rsaPrivate", encPrivateKeyString);
									editor.putBoolean("rsaPrivEnc", false);
									// -1 marks the validity when the master key is stored
									// unencrypted.
									R2Mail2.MASTER_PASS_VALITIDY = -1;
									editor.commit();
									exit_ok();
								}else{
									new CustomDialog(this, getString(R.string.passworddialog_error_password_null));
								}	
							}
						}
					}else{
						new CustomDialog(this, getString(R.string.passworddialog_error_read_masterkey));
					}
				} catch (Exception e) {
					// could not decrypt
					log.e("Error decryption private key: "+e.getMessage(), e.getStackTrace());
				}
				break;
			case 1:
				// Key-Pass
				if (editPassword.getText().length() > 0){
					password = editPassword.getText().toString();
					if(chkSavePassword.isChecked())
						savepassword(password);
					
					// Caching happens only for a cache time above 0.
					if (cacheKeyPassword > 0){
						KeyCacheService.cacheKeyPassword(this, keyID, password, cacheKeyPassword);
					}
					
					exit();
				}else{
					new CustomDialog(this, getString(R.string.passworddialog_error_password_null));
				}		
				break;

			case 3:	
				// Import P12
				password = editPassword.getText().toString();	
				if (storePath != null && storePath.equalsIgnoreCase("SD Card")){
					new_password = editNewPassword1.getText().toString();
					if (new_password.length() > 0)
						exit_import_p12();
					else
						new CustomDialog(this, "Please enter your USER PIN.");
					
				}else
					if(isNewPassValid(false)){
						new_password = editNewPassword1.getText().toString();
						if (chkSavePassword.isChecked())
							savepassword(new_password);
						exit_import_p12();
					}
				break;
			case 4:
				// An empty password leaves the dialog open without a message.
				if (editPassword.getText().length() > 0){
					password = editPassword.getText().toString();
					if(chkSavePassword.isChecked())
						savepassword(password);
					exit();
				}
				break;
			case 2:
				// Generic Pass
				if(isNewPassValid(false)){
					new_password = editNewPassword1.getText().toString();
					exit_generic();
				}else{
					new CustomDialog(this, getString(R.string.passworddialog_error_password_null));
				}
				break;

			case 5:
				// Change Store-Password
				password = editPassword.getText().toString();
				// Checked before isNewPassValid, so a missing old password is reported first.
				if (password.length() == 0){
					new CustomDialog(this, getString(R.string.passworddialog_error_old_password_null));
				} else if(isNewPassValid(false)){
					new_password = editNewPassword1.getText().toString();
					exit_new_store();

				}else{
					new CustomDialog(this, getString(R.string.passworddialog_error_new_pass_not_ident));
				}
				break;
			case 6:
				// Change Key-Password
				password = editPassword.getText().toString();
				if (password.length() == 0){
					new CustomDialog(this, getString(R.string.passworddialog_error_old_password_null));
				} else if(isNewPassValid(false)){
					new_password = editNewPassword1.getText().toString();
					exit_new_key();
				}
				break;
			case 7:
				// SD-Card-Pass			
				if (editPassword.getText().length() > 0){
					password = editPassword.getText().toString();
					if (chkSavePassword.isChecked())
						savepassword(password);
					exit_sdaction();
				
				}else{					
					new CustomDialog(this, getString(R.string.passworddialog_error_password_null));
				}

				break;
			}
		}
	}

	/**
	 * Both new fields must be equal. Unless allowEmpty is set, they must also have 4 or more
	 * characters: "abc" twice fails as too short, while two empty fields pass when allowEmpty is
	 * true. On failure it shows its own error dialog.
	 */
	private boolean isNewPassValid(boolean allowEmpty){
		String pwd1 = editNewPassword1.getText().toString();
		String pwd2 = editNewPassword2.getText().toString();

		if (!pwd1.equals(pwd2)){
			new CustomDialog(this, getString(R.string.passworddialog_error_new_pass_not_ident));
			return false;
		}else{
			if (!allowEmpty && pwd1.length() < 4){
				new CustomDialog(this, getString(R.string.passworddialog_error_pass_to_short));
				return false;
			}
		}
		return true;
	}


	/**
	 * saves this password in embedded keyStore
	 */
	private void savepassword(String pass){
		// Stores only when a key id is known. PGP keys and other keys use separate certDb setters.
		// Errors are logged, not shown.
		if (keyID > -1){
			try {
				if (this.isPGP)
					certDb.setPGPKeyPass(keyID, pass);	
				else
					certDb.setKeyPass(keyID, pass);		
			} catch (Exception ex) {
				log.e("Error storing keypass for id: " + keyID, ex.getStackTrace());
			}
		}else
			log.e("Cannot store keypass because keyid not present");
	}

	/**
	 * deletes saved password from embedded keyStore
	 */
	private void deletepassword(){
		// Same checks as savepassword, but writes null for the key.
		if (keyID > -1){
			try {
				if (this.isPGP)
					certDb.setPGPKeyPass(keyID, null);	
				else
					certDb.setKeyPass(keyID, null);	
			} catch (Exception ex) {
				log.e("Error storing keypass for id: " + keyID, ex.getStackTrace());
			}
		}else
			log.e("Cannot store keypass because keyid not present");
	}

	/**
	 * Changes the password only if one was already stored for the key. It also updates every
	 * account whose SSL client certificate id equals keyID.
	 */
	private void updateSavedPassword(String pass){
		if (keyID > -1){
			if (certDb.isKeyPassStored(keyID)){
				try {
					if (this.isPGP)
						certDb.setPGPKeyPass(keyID, pass);	
					else
						certDb.setKeyPass(keyID, pass);	
					ArrayList<Account> allAccounts = Account.getAccountsList(this, false);
					for(Account account:allAccounts){
						if (account.getSslClientCertID() == keyID){
							account.setSslClientCertPass(pass);
							account.save();
						}
					}
				} catch (Exception ex) {
					log.e("Error storing keypass for id: " + keyID, ex.getStackTrace());
				}
			}
		}
	}
}
