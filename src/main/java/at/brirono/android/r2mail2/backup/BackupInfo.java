/*
 * Holds the manifest of a backup as one JSON object. It records a format version, a creation
 * timestamp, flags for settings, notes and pictures, a nested object of key flags, an array of
 * per-account entries and optional encryption metadata. When a backup is written, the no-argument
 * constructor starts the manifest and the add* methods record each included part. When one is
 * read, the JSON constructors wrap the stored manifest and the include*, getAccounts and
 * getItemsCount methods query it. Reads go through opt-based helpers, so missing fields give
 * false, -1 or null instead of throwing.
 */
package at.brirono.android.r2mail2.backup;

import at.brirono.android.r2mail2.Account;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupInfo {
    /**
     * Written into each manifest created by the no-argument constructor; getVersion reads it back
     * and gives -1 when the field is absent.
     */
    private static final int VERSION = 1;

    // JSON field names
    private static final String INFO_VERSION = "version";
    private static final String INFO_TIMESTAMP = "timestamp";
    private static final String INFO_SETTINGS = "settings";
    private static final String INFO_NOTES = "notes";
    private static final String INFO_PICS = "pictures";
    private static final String INFO_KEYS = "keys";
    private static final String INFO_KEYS_CA = "cas";
    private static final String INFO_KEYS_PUBLIC = "public";
    private static final String INFO_KEYS_PRIVATE = "private";
    private static final String INFO_KEYS_PASSWORDS = "passwords";
    private static final String INFO_KEYS_SERVERS = "keyserver";
    private static final String INFO_ACCOUNTS = "accounts";
    private static final String INFO_ACCOUNT_NAME = "name";
    private static final String INFO_ACCOUNT_EMAIL = "email";
    private static final String INFO_ACCOUNT_ID = "id";
    /**
     * Same key text as INFO_SETTINGS, but it lives inside each account object rather than at the
     * top level, so the two never collide.
     */
    private static final String INFO_ACCOUNT_SETTINGS = "settings";
    private static final String INFO_ACCOUNT_PASSWORD = "password";
    private static final String INFO_ACCOUNT_EMAIL_FILES = "emailfiles";
    private static final String INFO_ENCRYPTION_META_DATA = "encryption_info";

    // members
    private final JSONObject mInfo;
    /**
     * Created lazily by the first addKeys* call and put into mInfo under INFO_KEYS on every such
     * call. An instance built from parsed JSON starts with this null, so a later addKeys* call
     * replaces the stored keys object with a fresh one.
     */
    private JSONObject mKeyInfo;
    /**
     * Same lazy pattern for the accounts array: addAccount appends to it and reinserts it under
     * INFO_ACCOUNTS, replacing any array that came from parsed JSON.
     */
    private JSONArray mAccountInfo;

    public BackupInfo() throws JSONException {
        mInfo = new JSONObject();
        mInfo.put(INFO_VERSION, VERSION);
        Calendar calendar = Calendar.getInstance();
        // Epoch milliseconds at construction time, read back by getTimeStamp.
        mInfo.put(INFO_TIMESTAMP, calendar.getTimeInMillis());
    }

    public BackupInfo(String infoJsonString) throws JSONException {
        this(new JSONObject(infoJsonString));
    }

    public BackupInfo(JSONObject info) {
        mInfo = info;
    }

    public int getVersion() {
        return infoInt(INFO_VERSION);
    }

    public long getTimeStamp() {
        return infoLong(INFO_TIMESTAMP);
    }

    public ArrayList<AccountInfo> getAccounts() {
        ArrayList<AccountInfo> accounts = new ArrayList<>();
        JSONArray accountJsons = infoJsonArray(INFO_ACCOUNTS);
        if (accountJsons != null) {
            for (int i = 0; i < accountJsons.length(); i++) {
                // Entries that are not JSON objects are skipped, and missing fields default to an
                // empty string or false, so the list can be shorter than the array.
                JSONObject json = accountJsons.optJSONObject(i);
                if (json != null) {
                    accounts.add(new AccountInfo(
                            json.optString(INFO_ACCOUNT_ID, ""),
                            json.optString(INFO_ACCOUNT_NAME, ""),
                            json.optString(INFO_ACCOUNT_EMAIL, ""),
                            json.optBoolean(INFO_ACCOUNT_SETTINGS, false),
                            json.optBoolean(INFO_ACCOUNT_PASSWORD, false),
                            json.optBoolean(INFO_ACCOUNT_EMAIL_FILES, false)
                    ));
                }
            }
        }
        return accounts;
    }

    public JSONObject getEncryptionMetaData() {
        return infoJson(INFO_ENCRYPTION_META_DATA);
    }

    public JSONObject getJson() {
        return mInfo;
    }

    public String getJsonAsString() {
        return mInfo.toString();
    }

    /**
     * Counts the flagged top-level parts and key kinds, plus one per account entry; key passwords
     * are not counted. For example, settings, public keys and two accounts give 1 + 1 + 2 = 4.
     */
    public int getItemsCount() {
        int count = 0;
        if (includeSettings()) count++;
        if (includeNotes()) count++;
        if (includePictures()) count++;
        if (includeKeysCAs()) count++;
        if (includeKeysPublic()) count++;
        if (includeKeysPrivate()) count++;
        if (includeKeysServers()) count++;
        count += getAccounts().size();
        return count;
    }

    public void addSettings() throws JSONException {
        mInfo.put(INFO_SETTINGS, true);
    }

    public void addNotes() throws JSONException {
        mInfo.put(INFO_NOTES, true);
    }

    public void addPictures() throws JSONException {
        mInfo.put(INFO_PICS, true);
    }

    public void addKeysCAs() throws JSONException {
        // Sharing one mKeyInfo object means each addKeys* call adds its flag alongside earlier
        // ones instead of replacing them.
        if (mKeyInfo == null) mKeyInfo = new JSONObject();
        mKeyInfo.put(INFO_KEYS_CA, true);
        mInfo.put(INFO_KEYS, mKeyInfo);
    }

    public void addKeysPublic() throws JSONException {
        if (mKeyInfo == null) mKeyInfo = new JSONObject();
        mKeyInfo.put(INFO_KEYS_PUBLIC, true);
        mInfo.put(INFO_KEYS, mKeyInfo);
    }

    public void addKeysPrivate() throws JSONException {
        if (mKeyInfo == null) mKeyInfo = new JSONObject();
        mKeyInfo.put(INFO_KEYS_PRIVATE, true);
        mInfo.put(INFO_KEYS, mKeyInfo);
    }

    public void addKeysPasswords() throws JSONException {
        if (mKeyInfo == null) mKeyInfo = new JSONObject();
        mKeyInfo.put(INFO_KEYS_PASSWORDS, true);
        mInfo.put(INFO_KEYS, mKeyInfo);
    }

    public void addKeyServers() throws JSONException {
        if (mKeyInfo == null) mKeyInfo = new JSONObject();
        mKeyInfo.put(INFO_KEYS_SERVERS, true);
        mInfo.put(INFO_KEYS, mKeyInfo);
    }

    public void addAccount(Account account, boolean settings, boolean password, boolean emailFiles) throws JSONException {
        if (mAccountInfo == null) mAccountInfo = new JSONArray();
        JSONObject accountInfo = new JSONObject();
        accountInfo.put(INFO_ACCOUNT_NAME, account.getAccountName());
        accountInfo.put(INFO_ACCOUNT_EMAIL, account.getAccountEmail());
        accountInfo.put(INFO_ACCOUNT_ID, account.getId());
        accountInfo.put(INFO_ACCOUNT_SETTINGS, settings);
        accountInfo.put(INFO_ACCOUNT_PASSWORD, password);
        accountInfo.put(INFO_ACCOUNT_EMAIL_FILES, emailFiles);
        // The account's own address is stored under INFO_ACCOUNT_EMAIL, while the emailFiles flag
        // goes under INFO_ACCOUNT_EMAIL_FILES; getAccounts maps them back in that order.
        mAccountInfo.put(accountInfo);
        mInfo.put(INFO_ACCOUNTS, mAccountInfo);
    }

    public void setEncryptionMetaData(JSONObject encMetaDataJson) throws JSONException {
        mInfo.put(INFO_ENCRYPTION_META_DATA, encMetaDataJson);
    }

    public boolean includeSettings() {
        return infoBoolean(INFO_SETTINGS);
    }

    public boolean includeNotes() {
        return infoBoolean(INFO_NOTES);
    }

    public boolean includePictures() {
        return infoBoolean(INFO_PICS);
    }

    public boolean includeKeys() {
        return infoJson(INFO_KEYS) != null;
    }

    public boolean includeKeysCAs() {
        // A missing keys object and a missing flag inside it both yield false.
        if (includeKeys()) return jsonGetBoolean(infoJson(INFO_KEYS), INFO_KEYS_CA);
        else return false;
    }

    public boolean includeKeysPublic() {
        if (includeKeys()) return jsonGetBoolean(infoJson(INFO_KEYS), INFO_KEYS_PUBLIC);
        else return false;
    }

    public boolean includeKeysPrivate() {
        if (includeKeys()) return jsonGetBoolean(infoJson(INFO_KEYS), INFO_KEYS_PRIVATE);
        else return false;
    }

    public boolean includeKeysPasswords() {
        if (includeKeys()) return jsonGetBoolean(infoJson(INFO_KEYS), INFO_KEYS_PASSWORDS);
        else return false;
    }

    public boolean includeKeysServers() {
        if (includeKeys()) return jsonGetBoolean(infoJson(INFO_KEYS), INFO_KEYS_SERVERS);
        else return false;
    }

    public boolean includeAccounts() {
        return infoJsonArray(INFO_ACCOUNTS) != null;
    }

    public boolean includeEncryptionMetaData() {
        return infoJson(INFO_ENCRYPTION_META_DATA) != null;
    }

    /**
     * private methods
     */
    private boolean infoBoolean(String field) {
        // mInfo is null only if the JSONObject constructor was given null; this guard then makes
        // every query return its default.
        if (mInfo != null) {
            return mInfo.optBoolean(field, false);
        }
        return false;
    }

    private int infoInt(String field) {
        if (mInfo != null) {
            // -1 marks a missing or non-numeric field for getVersion and getTimeStamp.
            return mInfo.optInt(field, -1);
        }
        return -1;
    }

    private long infoLong(String field) {
        if (mInfo != null) {
            return mInfo.optLong(field, -1);
        }
        return -1;
    }

    private String infoString(String field) {
        if (mInfo != null) {
            return mInfo.optString(field, null);
        }
        return null;
    }

    private JSONObject infoJson(String field) {
        if (mInfo != null) {
            return mInfo.optJSONObject(field);
        }
        return null;
    }

    private JSONArray infoJsonArray(String field) {
        if (mInfo != null) {
            return mInfo.optJSONArray(field);
        }
        return null;
    }

    private boolean jsonGetBoolean(JSONObject json, String field) {
        boolean result = false;
        if (json != null) {
            result = json.optBoolean(field, false);
        }
        return result;
    }

    /**
     * Read-only view of one account entry built by getAccounts; as a non-static inner class it
     * needs an enclosing BackupInfo instance.
     */
    public class AccountInfo {
        private final String id;
        private final String name;
        /**
         * address holds the account's email address, while email holds the
         * INFO_ACCOUNT_EMAIL_FILES flag.
         */
        private final String address;
        private final boolean settings;
        private final boolean password;
        private final boolean email;

        public AccountInfo(String id, String name, String address, boolean settings, boolean password, boolean email) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.settings = settings;
            this.password = password;
            this.email = email;
        }

        public String getId() { return id; }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public boolean isSettings() {
            return settings;
        }

        public boolean isPassword() {
            return password;
        }

        public boolean isEmail() {
            return email;
        }
    }
}
