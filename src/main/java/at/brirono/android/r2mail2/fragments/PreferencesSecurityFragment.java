/*
 * Binds the security preference screen to the app. applyPreferences copies each stored security
 * setting into a static field on R2Mail2, and initPreferences attaches this fragment as listener
 * to three checkboxes and one info entry. For those three checkboxes the change callbacks never
 * veto a value. They only show a CustomDialog warning when auto-adding keys is switched on, or
 * when the mix and PGP/MIME options would both end up checked. The two checkbox fields are kept so
 * each change handler can read the other box's current state.
 */
package at.brirono.android.r2mail2.fragments;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import at.brirono.android.r2mail2.DefaultSettings;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.activity.CustomDialog;

public class PreferencesSecurityFragment extends PreferencesFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener{



    /**
     * Held after initPreferences so the change handler for one option can check the other. Both
     * stay null if the preference XML lacks the key, and the checks below then skip the warning.
     */
    private CheckBoxPreference              mMixSMimePGP;
    private CheckBoxPreference              mPGPMime;


    @Override
    protected void applyPreferences(){
        // Each read falls back to the DefaultSettings value for the same key when nothing is
        // stored yet, so every static field is assigned even before the user has saved anything.
        R2Mail2.MIX_SMIME_PGP = mSettings.getBoolean("prefKeyMixSMIMEandPGP", DefaultSettings.getBoolean("prefKeyMixSMIMEandPGP"));
        R2Mail2.SMIMEvsPGP = mSettings.getString("prefKeySMIMEvsPGP", DefaultSettings.getString("prefKeySMIMEvsPGP"));

        R2Mail2.ENC_ALG = mSettings.getString("prefKeyEncAlg", DefaultSettings.getString("prefKeyEncAlg"));
        R2Mail2.DIGEST = mSettings.getString("prefKeyDigest", DefaultSettings.getString("prefKeyDigest"));

        R2Mail2.ALLOW_SELFSIGNED = mSettings.getBoolean("prefKeyAllowSelfSigned", DefaultSettings.getBoolean("prefKeyAllowSelfSigned"));
        R2Mail2.PGPMIME = mSettings.getBoolean("prefKeyPGPMime", DefaultSettings.getBoolean("prefKeyPGPMime"));
        R2Mail2.AUTOADD_KEYS = mSettings.getBoolean("prefKeyAutoAddKeys", DefaultSettings.getBoolean("prefKeyAutoAddKeys"));
        R2Mail2.AUTOADD_KEYS_DIALOG = mSettings.getBoolean("prefKeyAutoAddKeysDialog", DefaultSettings.getBoolean("prefKeyAutoAddKeysDialog"));

        R2Mail2.ENABLE_WEAK_CIPHERS = mSettings.getBoolean("prefKeyEnableWeakCipher", DefaultSettings.getBoolean("prefKeyEnableWeakCipher"));

        R2Mail2.PROTECTED_HEADERS_REPLACE_IN_DB = mSettings.getBoolean("prefKeyProtectedHeadersReplaceHeadersDB", DefaultSettings.getBoolean("prefKeyProtectedHeadersReplaceHeadersDB"));
        R2Mail2.PROTECTED_HEADERS_ENABLED =   mSettings.getBoolean("prefKeyProtectedHeadersEnable", DefaultSettings.getBoolean("prefKeyProtectedHeadersEnable"));
    }

    @Override
    protected void initPreferences(){
        // findPreference returns null for keys missing from the loaded XML, hence the guard before
        // each listener is attached.
        CheckBoxPreference val = (CheckBoxPreference) findPreference("prefKeyAutoAddKeys");
        if (val != null) {
            val.setOnPreferenceChangeListener(this);
        }

        mMixSMimePGP = (CheckBoxPreference) findPreference("prefKeyMixSMIMEandPGP");
        if (mMixSMimePGP != null) {
            mMixSMimePGP.setOnPreferenceChangeListener(this);
        }

        mPGPMime = (CheckBoxPreference) findPreference("prefKeyPGPMime");
        if (mPGPMime != null) {
            mPGPMime.setOnPreferenceChangeListener(this);
        }

        Preference infoText = findPreference("prefKeyProtectedHeadersDesc");
        if (infoText != null) {
            infoText.setOnPreferenceClickListener(this);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == null) {
            return false;
        }
        String key = preference.getKey();
        switch (key) {
            case "prefKeyProtectedHeadersDesc":
                // Only the protected-headers description entry is handled here; returning true
                // marks the click as consumed, while any other key falls through to false.
                CustomDialog dlg = new CustomDialog(getContext(), getResources().getString(R.string.preferences_security_protected_headers_info_long));
                return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == null) {
            return false;
        }
        String key = preference.getKey();
        switch (key) {
            case "prefKeyAutoAddKeys":
                // Returning true accepts the new value; the dialog is only a warning and appears
                // only when the box is being switched on.
                if ((Boolean) newValue) {
                    CustomDialog dlg = new CustomDialog(getContext(), getString(R.string.preferences_autoaddkey_warning));
                }
                return true;
            case "prefKeyMixSMIMEandPGP":
                if ((Boolean) newValue) {
                    // newValue is the pending state of this box, so the other box is read through
                    // its field. For example, ticking mix while PGP/MIME is already checked shows
                    // the warning, and unticking it shows nothing.
                    if (mPGPMime != null && mPGPMime.isChecked()) {
                        CustomDialog dlg = new CustomDialog(getContext(), getString(R.string.preferences_pgpmime_and_mix_warning));
                    }
                }
                return true;
            case "prefKeyPGPMime":
                if ((Boolean) newValue) {
                    if (mMixSMimePGP != null && mMixSMimePGP.isChecked()) {
                        CustomDialog dlg = new CustomDialog(getContext(), getString(R.string.preferences_pgpmime_and_mix_warning));
                    }
                }
                return true;
        }
        // Keys without a case reject the change, though listeners are attached only for the three
        // keys above.
        return false;
    }

    @Override
    protected int getResourceId(){
        return R.xml.preferences_security;
    }

    @Override
    public int getTitleId(){
        return R.string.preferences_security;
    }

}
