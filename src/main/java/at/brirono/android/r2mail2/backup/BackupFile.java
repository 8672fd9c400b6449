/*
 * Packs app data into one ZIP archive and reads it back: program settings, per-account settings
 * and mail, notes, pictures, key server lists, CA, public and private certificates, PGP key rings
 * and key passwords. A backup runs initBackup, then any number of add calls, then closeBackupFile.
 * A restore opens the archive with initRestore (or with initInfo only, to inspect it), then runs
 * restore calls, then closeBackupFile. With a non-empty password, one shared AES metadata object
 * encrypts or decrypts each entry that passes through putNextEncryptedEntry or
 * getDecryptedInputStream; info.json and the note and picture files stay plain ZIP data. Each add
 * call records in a BackupInfo what it stored, and that info is written as the final entry so a
 * reader can see what the archive holds and how to decrypt it.
 */
package at.brirono.android.r2mail2.backup;

import android.content.Context;
import android.content.SharedPreferences;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.DefaultSettings;
import at.brirono.android.r2mail2.KeyServer;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.AESEncryptedStream;
import at.brirono.android.r2mail2.crypto.AESEncryptedStreamMetaData;
import at.brirono.android.r2mail2.crypto.EncryptedOutputStream;
import at.brirono.android.r2mail2.crypto.EncryptedStreamException;
import at.brirono.android.r2mail2.crypto.FullX509Certificate;
import at.brirono.android.r2mail2.crypto.MetaDataEncryptorException;
import at.brirono.android.r2mail2.crypto.MetaDataEncryptorPassword;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.Note;
import at.brirono.android.r2mail2.provider.NoteAttachment;
import at.brirono.android.r2mail2.provider.Picture;
import at.brirono.android.r2mail2.provider.PictureDatabase;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.tasks.ImportCertTask;
import at.brirono.android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance serves one direction at a time: the backup fields are used after initBackup and
 * mRestoreZip after initInfo or initRestore. closeBackupFile closes the backup stream if one
 * exists and otherwise the ZipFile. The BACKUP_PREFS_* key arrays and SD_NOTE_DIR are reached
 * unqualified through the Constants interface.
 */
public class BackupFile implements Constants {

    /**
     * Used both to encode JSON text into entries and to decode entries in getJson, so archives
     * written here read back with the same charset.
     */
    private static final String CHARSET = "UTF-8";
    /**
     * Entry names are joined with File.separator into paths such as accounts/<id>/account.json,
     * and the restore methods look up the very same paths; renaming a constant makes archives
     * already written unreadable for that part.
     */
    private static final String FILE_ACCOUNT = "account.json";
    private static final String FILE_ATTACHMENTS = "attachments.csv";
    private static final String FILE_CA_CERTS = "cas.bks";
    private static final String FILE_CONTENT = "content.csv";
    private static final String FILE_EMAILS = "emails.csv";
    private static final String FILE_FOLDERS = "folders.csv";
    private static final String FILE_INFO = "info.json";
    private static final String FILE_KEYSERVER = "keyserver.json";
    private static final String FILE_PGP_PASSWORDS = "pgp_pass.json";
    private static final String FILE_PGP_PRIVATE = "secret_keys.pgp";
    private static final String FILE_PGP_PUBLIC = "public_keys.pgp";
    private static final String FILE_SETTINGS = "settings.json";
    private static final String FILE_SMIME_PASSWORDS = "smime_pass.json";
    private static final String FILE_SMIME_PRIVATE = "private_keys.bks";
    private static final String FILE_SMIME_PUBLIC = "public_keys.bks";
    private static final String FOLDER_ACCOUNTS = "accounts";
    private static final String FOLDER_ACCOUNT_ATTACHMENTS = "attachments";
    private static final String FOLDER_ACCOUNT_DATA = "data";
    private static final String FOLDER_KEYS = "keys";
    private static final String FOLDER_NOTES = "notes";
    private static final String FOLDER_NOTES_ATTACHMENTS = "attachments";
    /**
     * Used twice for picture files, giving pictures/pictures/<name>; the per-picture JSON sits
     * directly in pictures/ and thumbnails go in pictures/thumbs/.
     */
    private static final String FOLDER_PICS = "pictures";
    private static final String FOLDER_PICS_THUMBS = "thumbs";
    private static final String FOLDER_SETTINGS = "settings";

    // metadata
    private final File mFile;
    /**
     * A null or empty value turns encryption off for both backup and restore.
     */
    private final String mEncryptionPass;
    /**
     * Set by initBackup to a fresh BackupInfo or by initInfo from the archive; stays null when the
     * archive has no info.json entry.
     */
    private BackupInfo mInfo;

    // used for backup
    private ZipOutputStream mBackupZip;
    /**
     * Target for the current entry's bytes: mBackupZip itself for plain entries, or an encrypting
     * wrapper around it set by putNextEncryptedEntry. Every writer here, including the database
     * exports in addAccount, writes through this field, so it must be reset by the entry helpers
     * before each entry.
     */
    private OutputStream mOutputStream;
    /**
     * Key material shared by all encrypted entries of one archive; while null, entries are written
     * and read without encryption.
     */
    private AESEncryptedStreamMetaData mMetaData = null;

    /**
     * Guards against writing the accounts/ or keys/ directory entry twice, since ZipOutputStream
     * rejects a duplicate entry name; keys/ is shared by six add methods, so each checks and sets
     * this flag.
     */
    private boolean mFolderAccountCreated = false;
    private boolean mFolderKeysCreated = false;

    // used for restore
    private ZipFile mRestoreZip;

    /**
     * Only stores the arguments; the file is not touched until initBackup or initInfo runs.
     */
    public BackupFile(File f, String encryptionPass) {
        this.mFile = f;
        this.mEncryptionPass = encryptionPass;
    }

    public BackupFile(String path, String encryptionPass)  {
        this(new File(path), encryptionPass);
    }

    // Backup related methods
    //------------------------

    public void initBackup() throws IOException, JSONException, InvalidKeySpecException, NoSuchAlgorithmException, MetaDataEncryptorException {
        // FileOutputStream creates or truncates the file at once, so an existing file at this path
        // is replaced even if the backup later fails.
        mBackupZip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(mFile)));

        final MetaDataEncryptorPassword encryptor;

        if (mEncryptionPass != null && !mEncryptionPass.isEmpty()) {
            encryptor = new MetaDataEncryptorPassword(mEncryptionPass);
            mBackupZip.setLevel(ZipOutputStream.STORED); // set no compression if file is encrypted
        } else {
            encryptor = null;
            mBackupZip.setLevel(ZipOutputStream.DEFLATED); // use compression
        }

        // The metadata is obtained from a stream object built only for that purpose; it is reused
        // for every later encrypted entry and put into info.json by closeBackupFile, which lets
        // initRestore rebuild the same keys from the password.
        if (encryptor != null) {
            mMetaData = (new AESEncryptedStream(null, null, null, false)).getMetaData(encryptor);
        }

        mInfo = new BackupInfo();
    }

    /**
     * Must run before any restore call that reads encrypted entries: it opens the archive through
     * initInfo and, when the info reports encryption metadata, rebuilds mMetaData from it with the
     * password.
     */
    public void initRestore() throws IOException, JSONException, InvalidKeySpecException, NoSuchAlgorithmException {

        final MetaDataEncryptorPassword encryptor;

        if (mEncryptionPass != null && !mEncryptionPass.isEmpty()) {
            encryptor = new MetaDataEncryptorPassword(mEncryptionPass);
        } else {
            encryptor = null;
        }

        // info.json is read raw here, before any metadata exists, which is why closeBackupFile
        // writes it without encryption.
        initInfo();
        if (mInfo == null) {
            throw new IOException("Error loading backup file, info entry not found!");
        }

        // If the info carries no metadata, mMetaData stays null and each entry is then read as
        // plain data, whatever password was given.
        if (mInfo.includeEncryptionMetaData()) {
            mMetaData = new AESEncryptedStreamMetaData(encryptor, mInfo.getEncryptionMetaData());
        }
    }

    /**
     * Opens the archive and parses info.json if present, leaving mInfo null otherwise. It can be
     * used alone to inspect a backup without a password, but mMetaData then stays null, so
     * encrypted entries would come back undecrypted.
     */
    public void initInfo() throws IOException, JSONException {
        mRestoreZip = new ZipFile(mFile);
        ZipEntry infoEntry = mRestoreZip.getEntry(FILE_INFO);

        if (infoEntry != null) {
            InputStream in = mRestoreZip.getInputStream(infoEntry);
            mInfo = new BackupInfo(getJson(in));
        }
    }

    public BackupInfo getInfo() {
        return mInfo;
    }

    /**
     * On the backup side it appends info.json and closes the ZIP stream; on the restore side it
     * only closes the ZipFile.
     */
    public void closeBackupFile() throws IOException, JSONException {
        if (mBackupZip != null) {
            if (mInfo != null) {
                // write meta data as the very last since we include some more information as we go
                // on with backup
                if (mMetaData != null) {
                    mInfo.setEncryptionMetaData(mMetaData.getJson());
                }

                // Written through mBackupZip directly instead of putNextEncryptedEntry, so
                // initInfo can read it before any key is known.
                mBackupZip.putNextEntry(new ZipEntry(FILE_INFO));
                mBackupZip.write(mInfo.getJsonAsString().getBytes(CHARSET));
                mBackupZip.closeEntry();
            }

            mBackupZip.flush();
            mBackupZip.close();
        } else if (mRestoreZip != null) {
            mRestoreZip.close();
        }
    }

    // deletes the backup file
    public boolean delete() {
        return mFile.delete();
    }

    // backup/restore program settings
    public void addProgramSettings(SharedPreferences prefs) throws IOException, JSONException {
        // Collects the program preference keys listed in the BACKUP_PREFS_* arrays and writes them
        // as settings/settings.json, creating the settings/ folder on the way. Requires initBackup
        // first, since mInfo and mBackupZip are used; a second call would try to add the same
        // folder entry again.
        Map<String, ?> prefsMap = prefs.getAll();
        HashMap<String, Object> prefBackupMap = new HashMap<String, Object>();

        // useDefault is true for program settings, so a key absent from prefs is still saved with
        // its DefaultSettings value; account and key server preferences pass false.
        addPreferences(BACKUP_PREFS_GENERAL, prefsMap, prefBackupMap, true);
        addPreferences(BACKUP_PREFS_MASTERPASS, prefsMap, prefBackupMap, true);
        addPreferences(BACKUP_PREFS_SEC, prefsMap, prefBackupMap, true);
        addPreferences(BACKUP_PREFS_NOTIFY, prefsMap, prefBackupMap, true);
        addPreferences(BACKUP_PREFS_DISPLAY, prefsMap, prefBackupMap, true);
        addPreferences(BACKUP_PREFS_FEATURES, prefsMap, prefBackupMap, true);
        addPreferences(BACKUP_PREFS_SUPPORT, prefsMap, prefBackupMap, true);
        addPreferences(BACKUP_PREFS_MISC, prefsMap, prefBackupMap, true);

        appendSettings(prefBackupMap, FOLDER_SETTINGS, FILE_SETTINGS, true);

        mInfo.addSettings();
    }

    public void restoreProgramSettings(SharedPreferences prefs) throws IOException, JSONException {
        // Writes each key of settings/settings.json into prefs with no ignore list; keys not in
        // the backup keep their current values, because restoreSettings only puts and never
        // removes.
        if (mRestoreZip == null) {
            throw new IOException("Please init backup file first");
        }

        ZipEntry prefsEntry = mRestoreZip.getEntry(FOLDER_SETTINGS + File.separator + FILE_SETTINGS);
        if (prefsEntry == null) {
            throw new IOException("Error no settings entry found to restore!");
        }

        SharedPreferences.Editor editor = prefs.edit();
        JSONObject json = getJson(getDecryptedInputStream(prefsEntry));
        restoreSettings(json, editor, null);
    }

    // backup/restore account
    public void addAccount(SharedPreferences prefs, Account account, boolean settings, boolean passwords, boolean messages, MessageDatabase emailDB, HashMap<Integer, String> certBackupMap, HashMap<Integer, String> keyFingerprintBackupMap) throws IOException, JSONException {
        // With neither settings nor messages nothing is written and the info is not updated; the
        // passwords flag only has an effect together with settings.
        if (!settings && !messages) {
            return;
        }

        if (!mFolderAccountCreated) {
            createZIPFolder(FOLDER_ACCOUNTS);
            mFolderAccountCreated = true;
        }

        if (settings) {
            Map<String, ?> prefsMap = prefs.getAll();
            HashMap<String, Object> prefsBackupMap = new HashMap<String, Object>();

            // backup the basic account settings
            addPreferences(account.getPreferencesArray(), prefsMap, prefsBackupMap, false);

            // backup client certificate reference if set
            if (account.getSslClientCertID() > -1) {
                // Stores the string that certBackupMap holds for the local certificate id rather
                // than the id itself; restoreAccount looks that string up in certRestoreMap to
                // find the id on the restoring side.
                prefsBackupMap.put(account.getId() + "_sslclientcertid", certBackupMap.get(account.getSslClientCertID()));
            }

            // backup smime signature certificate reference if set
            if (account.getSmimeSignerId() > -1) {
                prefsBackupMap.put(account.getId() + "_smimesignerid", certBackupMap.get(account.getSmimeSignerId()));
            }

            // backup PGP signature key fingerprint
            if (account.getPgpSignerId() > -1) {
                // Same scheme for the PGP signer: the fingerprint from keyFingerprintBackupMap
                // replaces the local key id.
                prefsBackupMap.put(account.getId() + "_pgpsignerid", keyFingerprintBackupMap.get(account.getPgpSignerId()));
            }

            if (passwords) {
                // Passwords are stored as the account returns them; restoreAccount passes each
                // through Util.encryptPassword before writing it to prefs.
                prefsBackupMap.put(account.getId() + "_inpassword", account.getInPassword());
                prefsBackupMap.put(account.getId() + "_outpassword", account.getOutPassword());

                if (account.getSslClientCertPass() != null) {
                    prefsBackupMap.put(account.getId() + "_sslclientcertpass", account.getSslClientCertPass());
                }
            }

            // The per-account folder is created here when settings are saved, otherwise in the
            // messages branch below, so one call adds it only once.
            createZIPFolder(FOLDER_ACCOUNTS + File.separator + account.getId());
            appendSettings(prefsBackupMap, FOLDER_ACCOUNTS + File.separator + account.getId(), FILE_ACCOUNT, false);
        }

        // Each CSV export writes straight into mOutputStream between putNextEncryptedEntry and
        // closeEntry, so each export is encrypted when a password is set.
        if (messages && emailDB != null) {
            if (!settings) {
                createZIPFolder(FOLDER_ACCOUNTS + File.separator + account.getId());
            }

            createZIPFolder(FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FOLDER_ACCOUNT_ATTACHMENTS);
            createZIPFolder(FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FOLDER_ACCOUNT_DATA);

            // emails
            putNextEncryptedEntry(FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FILE_EMAILS);
            emailDB.exportMessagesAsCSV(mOutputStream, account.getId(), account.getAccountType() != "POP");
            closeEntry();

            // email folders
            if (!"local".equals(account.getId())) {
                putNextEncryptedEntry(FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FILE_FOLDERS);
                emailDB.exportFoldersAsCSV(mOutputStream, account.getId());
                closeEntry();
            }

            // attachments
            putNextEncryptedEntry(FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FILE_ATTACHMENTS);
            emailDB.exportMessagesAttachmentsAsCSV(mOutputStream, account.getId());
            closeEntry();

            // Attachment files are stored encrypted under attachments/ by bare file name; files
            // that are missing or unreadable are skipped without error.
            for (File f : emailDB.getLocalAttachmentFiles(account.getId())) {
                if (f.exists() && f.canRead()) {
                    add(f, FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FOLDER_ACCOUNT_ATTACHMENTS + File.separator + f.getName(), true);
                }
            }

            // content
            putNextEncryptedEntry(FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FILE_CONTENT);
            emailDB.exportMessagesContentAsCSV(mOutputStream, account.getId());
            closeEntry();

            // Each mailbox store file becomes its own encrypted entry under data/, with its
            // content streamed by the MBox file manager.
            ArrayList<String> storeFiles = emailDB.getAllStoreFiles(account.getId());
            for (String file : storeFiles) {
                putNextEncryptedEntry(FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FOLDER_ACCOUNT_DATA + File.separator + file);
                R2Mail2.getMBoxFileManager().export(mOutputStream, file);
                closeEntry();
            }
        }

        mInfo.addAccount(account, settings, passwords, messages);
    }

    /**
     * Restores one account from accounts/<id>/. Settings are written first with the reference and
     * password keys held back, then those keys are remapped or re-encrypted and committed.
     * Messages replace whatever the database held for the account. Needs initInfo or initRestore
     * first.
     */
    public void restoreAccount(SharedPreferences prefs, Account account, boolean settings, boolean messages, MessageDatabase emailDB, String attachmentPath, HashMap<Integer, String> certRestoreMap, HashMap<Integer, String> keyRestoreMap) throws IOException, JSONException {
        if (mRestoreZip == null) {
            throw new IOException("Please init backup file first");
        }

        if (settings) {
            ZipEntry prefsEntry = mRestoreZip.getEntry(FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FILE_ACCOUNT);
            if (prefsEntry == null) {
                throw new IOException("Error no settings entry found to restore!");
            }

            SharedPreferences.Editor editor = prefs.edit();
            JSONObject json = getJson(getDecryptedInputStream(prefsEntry));

            // These keys hold backup-side values (certificate strings, fingerprints, plain
            // passwords) that must not be copied as they are; each is handled separately below.
            ArrayList<String> ignoreKeys = new ArrayList<String>();
            ignoreKeys.add(account.getId() + "_inpassword");
            ignoreKeys.add(account.getId() + "_outpassword");
            ignoreKeys.add(account.getId() + "_sslclientcertpass");
            ignoreKeys.add(account.getId() + "_sslclientcertid");
            ignoreKeys.add(account.getId() + "_smimesignerid");
            ignoreKeys.add(account.getId() + "_pgpsignerid");

            restoreSettings(json, editor, ignoreKeys);

            // assign the correct client certificate if set
            String sslClientCert = json.optString(account.getId() + "_sslclientcertid", null);
            if (sslClientCert != null && sslClientCert.length() > 0) {

                // make sure we got the fingerprint and not the cert body in string form
                if (sslClientCert.startsWith("-----BEGIN CERTIFICATE-----")) {
                    try {
                        FullX509Certificate cert = new FullX509Certificate(sslClientCert);
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        md.update(cert.getSerialNumberDec().getBytes());
                        if (cert.getSubjectKeyIdentifier() != null) {
                            md.update(cert.getSubjectKeyIdentifierHexString().getBytes());
                        }
                        md.update(cert.getIssuer().getBytes());
                        sslClientCert = Base64.encodeBase64String(md.digest());

                    } catch (CertificateException e) {
                        // do nothing, bad cert
                    } catch (NoSuchAlgorithmException e) {
                        // ignore, won't happen
                    }
                }

                // Linear scan of certRestoreMap by value. If several ids hold the same string, the
                // one met last in HashMap order wins; with no match, the preference keeps whatever
                // value prefs already had.
                for (Integer key : certRestoreMap.keySet()) {
                    if (certRestoreMap.get(key).equals(sslClientCert)) {
                        editor.putInt(account.getId() + "_sslclientcertid", key);
                    }
                }
            }

            // assign the correct smime signature certificate if set
            String smimeSignerCert = json.optString(account.getId() + "_smimesignerid", null);
            if (smimeSignerCert != null && smimeSignerCert.length() > 0) {

                // make sure we got the fingerprint and not the cert body in string form
                if (smimeSignerCert.startsWith("-----BEGIN CERTIFICATE-----")) {
                    try {
                        FullX509Certificate cert = new FullX509Certificate(smimeSignerCert);
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        md.update(cert.getSerialNumberDec().getBytes());
                        if (cert.getSubjectKeyIdentifier() != null) {
                            md.update(cert.getSubjectKeyIdentifierHexString().getBytes());
                        }
                        md.update(cert.getIssuer().getBytes());
                        smimeSignerCert = Base64.encodeBase64String(md.digest());

                    } catch (CertificateException e) {
                        // do nothing, bad cert
                    } catch (NoSuchAlgorithmException e) {
                        // ignore, won't happen
                    }
                }

                for (Integer key : certRestoreMap.keySet()) {
                    if (certRestoreMap.get(key).equals(smimeSignerCert)) {
                        editor.putInt(account.getId() + "_smimesignerid", key);
                    }
                }
            }

            // assign the correct PGP key if set
            String pgpKeyFingerprint = json.optString(account.getId() + "_pgpsignerid", null);
            // Fingerprints are compared directly, with no conversion step, against the values in
            // keyRestoreMap.
            if (pgpKeyFingerprint != null && pgpKeyFingerprint.length() > 0) {

                for (Integer key : keyRestoreMap.keySet()) {
                    if (keyRestoreMap.get(key).equals(pgpKeyFingerprint)) {
                        editor.putInt(account.getId() + "_pgpsignerid", key);
                    }
                }
            }

            // Passwords are re-encrypted before storing, and any failure, including one from
            // commit, becomes an IOException. The editor still holds the remapped ids put after
            // restoreSettings committed, and this commit writes them together with the passwords.
            try {
                String inPass = json.optString(account.getId() + "_inpassword", null);
                if (inPass != null) {
                    editor.putString(account.getId() + "_inpassword", Util.encryptPassword(inPass));
                }

                String outPass = json.optString(account.getId() + "_outpassword", null);
                if (outPass != null) {
                    editor.putString(account.getId() + "_outpassword", Util.encryptPassword(outPass));
                }

                String certPass = json.optString(account.getId() + "_sslclientcertpass", null);
                if (certPass != null) {
                    editor.putString(account.getId() + "_sslclientcertpass", Util.encryptPassword(certPass));
                }

                editor.commit();
            } catch (Exception e) {
                throw new IOException("Error restoring passwords: " + e.getMessage(), e);
            }
        }

        if (messages) {
            HashMap<Long, Long> emailAssignment = null;

            // A null database returns before anything is deleted.
            if (emailDB == null)
                return;

            // delete all old messages
            emailDB.deleteAccount(account.getId());
            // attachment rows without a message, and their files, go before restored files and rows come in
            emailDB.deleteUnsedAttachmentFiles();

            // Only the emails entry is required; folders, attachments and content are each skipped
            // when missing. The emailAssignment map returned by the message import is passed to
            // the attachment and content imports, so messages must be imported first.
            ZipEntry entry = mRestoreZip.getEntry(FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FILE_EMAILS);
            if (entry == null) {
                throw new IOException("Error not e-mail entry found!");
            }

            // restore emails
            emailAssignment = emailDB.importMessagesFromCSV(getDecryptedInputStream(entry), account.getId());

            entry = mRestoreZip.getEntry(FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FILE_FOLDERS);
            if (entry != null) {
                emailDB.importFoldersFromCSV(getDecryptedInputStream(entry));
            }

            // restore attachment files
            HashMap<String, String> attachmentAssignment = new HashMap<String, String>();
            // The first pass writes each attachment file of this account to attachmentPath and
            // maps its file name to the new absolute path; the attachments CSV import needs this
            // complete map, which is why the pass runs before it. Example:
            // accounts/acc1/attachments/report.pdf splits on the separator and report.pdf goes to
            // Util.getDownloadFile.
            Enumeration<? extends ZipEntry> restoreFiles = mRestoreZip.entries();
            while (restoreFiles.hasMoreElements()) {
                entry = restoreFiles.nextElement();

                if (entry.getName().startsWith(FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FOLDER_ACCOUNT_ATTACHMENTS + File.separator) && !entry.isDirectory()) {
                    String[] name = entry.getName().split(File.separator);
                    File aFile = Util.getDownloadFile(attachmentPath, name[name.length-1]);

                    attachmentAssignment.put(name[name.length-1], aFile.getAbsolutePath());

                    restoreFile(getDecryptedInputStream(entry), aFile);
                }
            }
            // restore attachments
            entry = mRestoreZip.getEntry(FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FILE_ATTACHMENTS);
            // emailAssignment is only null here if the message import returned null, in which case
            // attachment rows and content are not imported.
            if (entry != null && emailAssignment != null) {
                emailDB.importMessagesAttachmentsFromCSV(getDecryptedInputStream(entry), emailAssignment, attachmentAssignment);
            }

            // and content
            entry = mRestoreZip.getEntry(FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FILE_CONTENT);
            if (entry != null && emailAssignment != null) {
                emailDB.importMessagesContentFromCSV(getDecryptedInputStream(entry), emailAssignment);
            }

            // and mailbox store files
            restoreFiles = mRestoreZip.entries();
            // The second pass restores mailbox store files from data/, handing each to the MBox
            // file manager under its bare file name.
            while (restoreFiles.hasMoreElements()) {
                entry = restoreFiles.nextElement();

                if (entry.getName().startsWith(FOLDER_ACCOUNTS + File.separator + account.getId() + File.separator + FOLDER_ACCOUNT_DATA + File.separator) && !entry.isDirectory()) {
                    String[] name = entry.getName().split(File.separator);
                    R2Mail2.getMBoxFileManager().restore(getDecryptedInputStream(entry), name[name.length-1]);
                }
            }
        }
    }

    // backup/restore notes
    public void addNotes(ArrayList<Note> notes) throws IOException, JSONException {
        // Each note becomes an encrypted notes/<databaseId>.json, and its attachment files are
        // copied unencrypted into notes/attachments/; restoreNotes reads those files without
        // decryption to match. mInfo is marked even when the list is empty.
        if (!notes.isEmpty()) {
            createZIPFolder(FOLDER_NOTES);

            for (Note note : notes) {
                add(note.toJson(), FOLDER_NOTES + File.separator + note.getDatabaseId() + ".json", true);

                for (NoteAttachment a : note.getAttachments()) {
                    File f = new File(a.getFilepath());

                    if (f.exists() && f.canRead()) {
                        add(f, FOLDER_NOTES + File.separator + FOLDER_NOTES_ATTACHMENTS + File.separator + f.getName(), false);
                    }
                }
            }
        }

        mInfo.addNotes();
    }

    /**
     * Replaces all notes: both tables are dropped first, then files and JSON are read back from
     * the archive. Needs initInfo or initRestore first.
     */
    public void restoreNotes(MessageDatabase eDB) throws IOException, JSONException {
        if (mRestoreZip == null) {
            throw new IOException("Please init backup file first");
        }

        // remove all existing notes
        eDB.dropNoteTable();
        eDB.dropNoteAttachmentTable(true);

        // create note attachment dir
        File noteImgDir = new File(SD_NOTE_DIR);
        if (!noteImgDir.exists()) {
            noteImgDir.mkdirs();
        }

        // restore all attachment file and collect json files
        Enumeration<? extends ZipEntry> restoreFiles = mRestoreZip.entries();
        ArrayList<ZipEntry> noteFiles = new ArrayList<ZipEntry>();
        HashMap<String, String> notePathMap = new HashMap<String, String>();
        // One pass sorts the entries: files under notes/attachments/ are written to SD_NOTE_DIR at
        // once, while note JSON entries are only collected, because Note.fromJson needs the full
        // name-to-path map. The attachments test comes first, so a file there ending in .json
        // counts as an attachment, not as a note.
        while (restoreFiles.hasMoreElements()) {
            ZipEntry entry = restoreFiles.nextElement();

            if (entry.getName().startsWith(FOLDER_NOTES + File.separator + FOLDER_NOTES_ATTACHMENTS + File.separator) && !entry.isDirectory()) {
                // restore file
                String[] name = entry.getName().split(File.separator);
                File noteFile = new File(noteImgDir, name[name.length-1]);
                notePathMap.put(name[name.length-1], noteFile.getAbsolutePath());
                // Read with the plain stream, not the decrypting one, since addNotes stored these
                // files unencrypted.
                restoreFile(getInputStream(entry), noteFile);
            } else if (entry.getName().startsWith(FOLDER_NOTES + File.separator) && entry.getName().endsWith(".json") && !entry.isDirectory()) {
                noteFiles.add(entry);
            }
        }

        // restore notes
        for (ZipEntry e : noteFiles) {
            // A null result from Note.fromJson skips that note; a database failure aborts the
            // restore with an IOException, leaving the notes added so far in place.
            Note note = Note.fromJson(getJson(getDecryptedInputStream(e)), notePathMap);

            if (note != null) {
                try {
                    eDB.updateAddNote(note);
                } catch (Exception ex) {
                    throw new IOException("Error adding note to database: " + ex.getMessage(), ex);
                }
            }
        }

        // maintenance
        eDB.deleteUnusedNoteAttachmentFiles();
    }

    // backup/restore pictures
    public void addPictures(ArrayList<Picture> pictures) throws IOException, JSONException {
        // Mirrors addNotes: picture JSON is encrypted, while picture and thumbnail files are
        // stored plain, and mInfo is marked even for an empty list.
        if (!pictures.isEmpty()) {
            createZIPFolder(FOLDER_PICS);

            for (Picture picture : pictures) {
                add(picture.toJson(), FOLDER_PICS + File.separator + picture.getDatabaseId() + ".json", true);

                File f = new File(picture.getFilepath());
                if (f.exists() && f.canRead()) {
                    // The doubled folder name gives pictures/pictures/<name>, which
                    // restorePictures tells apart from thumbnails and from the JSON files one
                    // level up.
                    add(f, FOLDER_PICS + File.separator + FOLDER_PICS + File.separator + f.getName(), false);
                }

                // Pictures without a thumbnail path simply have no thumbs/ entry.
                if (picture.getThumbnailpath() != null) {
                    f = new File(picture.getThumbnailpath());

                    if (f.exists() && f.canRead()) {
                        add(f, FOLDER_PICS + File.separator + FOLDER_PICS_THUMBS + File.separator + f.getName(), false);
                    }
                }
            }
        }

        mInfo.addPictures();
    }

    /**
     * Replaces all pictures: the table is dropped, files go to the app picture and thumbnail
     * locations, then each JSON entry is turned back into a Picture with the new paths.
     */
    public void restorePictures(Context context, PictureDatabase eDB) throws IOException, JSONException {
        if (mRestoreZip == null) {
            throw new IOException("Please init backup file first");
        }

        // remove all existing pictures
        eDB.dropPictureTable(true);

        // restore all picture and thumbnail files and collect json files
        Enumeration<? extends ZipEntry> restoreFiles = mRestoreZip.entries();
        ArrayList<ZipEntry> picFiles = new ArrayList<ZipEntry>();
        HashMap<String, String> picMap = new HashMap<String, String>();
        HashMap<String, String> thumbMap = new HashMap<String, String>();
        while (restoreFiles.hasMoreElements()) {
            ZipEntry entry = restoreFiles.nextElement();

            // The order of tests matters: the thumbs/ and pictures/ subfolders are checked before
            // the .json rule, since that rule matches anything under pictures/.
            if (entry.getName().startsWith(FOLDER_PICS + File.separator + FOLDER_PICS_THUMBS + File.separator) && !entry.isDirectory()) {
                // restore thumbnail
                String[] name = entry.getName().split(File.separator);
                File thumbFile = Util.getAppThumbnailFile(context, name[name.length-1]);
                thumbMap.put(name[name.length-1], thumbFile.getAbsolutePath());
                restoreFile(getInputStream(entry), thumbFile);
            } else if (entry.getName().startsWith(FOLDER_PICS + File.separator + FOLDER_PICS + File.separator) && !entry.isDirectory()) {
                // restore picture
                String[] name = entry.getName().split(File.separator);
                File picFile = Util.getAppPictureFile(context, name[name.length-1]);
                picMap.put(name[name.length-1], picFile.getAbsolutePath());
                // Both file kinds are read without decryption, matching addPictures.
                restoreFile(getInputStream(entry), picFile);
            } else if (entry.getName().startsWith(FOLDER_PICS + File.separator) && entry.getName().endsWith(".json") && !entry.isDirectory()) {
                picFiles.add(entry);
            }
        }

        // restore pictures
        for (ZipEntry e : picFiles) {
            // Picture.fromJson gets both name-to-path maps, so all files must be restored before
            // any JSON is read.
            Picture picture = Picture.fromJson(getJson(getDecryptedInputStream(e)), picMap, thumbMap);

            if (picture != null) {
                try {
                    eDB.updateAddPicture(picture);
                } catch (Exception ex) {
                    throw new IOException("Error adding picture to database: " + ex.getMessage(), ex);
                }
            }
        }

        // maintenance
        eDB.deleteUnusedPictureFiles();
    }

    // backup/restore key server lists
    public void addKeyServers(SharedPreferences prefs, ArrayList<KeyServer> keyServers) throws IOException, JSONException {
        // For an empty list nothing is written and the info is not marked. Otherwise the
        // preference keys of each server go into keys/keyserver.json, without DefaultSettings
        // fallbacks.
        if (!keyServers.isEmpty()) {
            if (!mFolderKeysCreated) {
                createZIPFolder(FOLDER_KEYS);
                mFolderKeysCreated = true;
            }

            Map<String, ?> prefsMap = prefs.getAll();
            HashMap<String, Object> prefBackupMap = new HashMap<String, Object>();

            for (KeyServer ks : keyServers) {
                addPreferences(ks.getPreferencesArray(), prefsMap, prefBackupMap, false);
            }

            appendSettings(prefBackupMap, FOLDER_KEYS, FILE_KEYSERVER, false);
            mInfo.addKeyServers();
        }
    }

    /**
     * The keyserver entry is required. Existing key servers are removed through the same editor
     * before the backed-up keys are put, and restoreSettings commits both changes together.
     */
    public void restoreKeyserver(SharedPreferences prefs) throws IOException, JSONException {
        if (mRestoreZip == null) {
            throw new IOException("Please init backup file first");
        }

        ZipEntry entry = mRestoreZip.getEntry(FOLDER_KEYS + File.separator + FILE_KEYSERVER);
        if (entry == null) {
            throw new IOException("Error no keyserver entry found to restore!");
        }

        SharedPreferences.Editor editor = prefs.edit();

        // delete all old key servers
        KeyServer.deleteAllKeyServers(prefs, editor, false);

        restoreSettings(getJson(getDecryptedInputStream(entry)), editor, null);
    }

    // CA certificate backup/restore
    public void addCACertificates(ArrayList<FullX509Certificate> certificates) throws IOException, JSONException {
        // Builds an in-memory BKS keystore holding the certificates under aliases 0, 1, 2 and so
        // on, and stores it encrypted as keys/cas.bks.
        if (!certificates.isEmpty()) {
            if (!mFolderKeysCreated) {
                createZIPFolder(FOLDER_KEYS);
                mFolderKeysCreated = true;
            }

            if (!certificates.isEmpty()) {
                try {
                    // generate keystore
                    KeyStore newKeyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
                    newKeyStore.load(null);

                    for (int i = 0; i < certificates.size(); i++) {
                        newKeyStore.setCertificateEntry(i + "", certificates.get(i));
                    }

                    // dump keystore to memory
                    ByteArrayOutputStream ba = new ByteArrayOutputStream();
                    // The store is written with an empty password; restoreCACertificates loads it
                    // with a null one.
                    newKeyStore.store(ba, "".toCharArray());
                    add(ba.toByteArray(), FOLDER_KEYS + File.separator + FILE_CA_CERTS, true);

                } catch (KeyStoreException kse) {
                    throw new IOException("Error creating keystore: " + kse.getMessage(), kse);

                } catch (CertificateException ce) {
                    throw new IOException("Error creating keystore: " + ce.getMessage(), ce);

                } catch (NoSuchAlgorithmException nsae) {
                    throw new IOException("Error creating keystore: " + nsae.getMessage(), nsae);
                }

                mInfo.addKeysCAs();
            }
        }
    }

    /**
     * Reads each certificate of keys/cas.bks, skipping aliases without one, and hands the list to
     * ImportCertTask.importCerts with the local keystore file and password. A missing entry raises
     * an IOException.
     */
    public void restoreCACertificates(X509Database eDB, File ksFile, String ksPass) throws IOException {
        if (mRestoreZip == null) {
            throw new IOException("Please init backup file first");
        }

        ZipEntry entry = mRestoreZip.getEntry(FOLDER_KEYS + File.separator + FILE_CA_CERTS);
        if (entry == null) {
            throw new IOException("Error no ca certificate entry found to restore!");
        }

        try {
            KeyStore restoreKeyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
            restoreKeyStore.load(getDecryptedInputStream(entry), null);

            Enumeration<String> it = restoreKeyStore.aliases();

            ArrayList<FullX509Certificate> certList = new ArrayList<FullX509Certificate>();

            while (it.hasMoreElements()) {
                String alias = it.nextElement();
                Certificate cert = restoreKeyStore.getCertificate(alias);

                if (cert != null) {
                    certList.add(new FullX509Certificate(cert));
                }
            }

            ImportCertTask.importCerts(certList, eDB, ksFile, ksPass);

        } catch (KeyStoreException kse) {
            throw new IOException("Error loading keystore: " + kse.getMessage(), kse);

        } catch (CertificateException ce) {
            throw new IOException("Error loading keystore: " + ce.getMessage(), ce);

        } catch (NoSuchAlgorithmException nsae) {
            throw new IOException("Error loading keystore: " + nsae.getMessage(), nsae);
        }
    }

    // public S/MIME and PGP key backup/restore
    public void addPublicKeys(ArrayList<FullX509Certificate> certificates, File pgpKeyRing) throws IOException, JSONException {
        // The keys/ folder is added even if both sources turn out empty. S/MIME certificates go
        // into keys/public_keys.bks the same way as the CA store, and an existing PGP public ring
        // file is copied as keys/public_keys.pgp; the info is marked for each part written.
        if (!mFolderKeysCreated) {
            createZIPFolder(FOLDER_KEYS);
            mFolderKeysCreated = true;
        }

        if (!certificates.isEmpty()) {
            try {
                // generate keystore
                KeyStore newKeyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
                newKeyStore.load(null);

                for (int i = 0; i < certificates.size(); i++) {
                    newKeyStore.setCertificateEntry(i + "", certificates.get(i));
                }

                // dump keystore to memory
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                newKeyStore.store(ba, "".toCharArray());
                add(ba.toByteArray(), FOLDER_KEYS + File.separator + FILE_SMIME_PUBLIC, true);
                mInfo.addKeysPublic();

            } catch (KeyStoreException kse) {
                throw new IOException("Error creating keystore: " + kse.getMessage(), kse);

            } catch (CertificateException ce) {
                throw new IOException("Error creating keystore: " + ce.getMessage(), ce);

            } catch (NoSuchAlgorithmException nsae) {
                throw new IOException("Error creating keystore: " + nsae.getMessage(), nsae);
            }
        }

        if (pgpKeyRing != null && pgpKeyRing.exists()) {
            add(pgpKeyRing, FOLDER_KEYS + File.separator + FILE_PGP_PUBLIC, true);
            mInfo.addKeysPublic();
        }
    }

    /**
     * Both entries are optional. The S/MIME store is imported through ImportCertTask, while the
     * PGP ring entry overwrites the pgpKeyRing file byte for byte.
     */
    public void restorePublicKeys(X509Database eDB, File ksFile, String ksPass, File pgpKeyRing) throws IOException {
        if (mRestoreZip == null) {
            throw new IOException("Please init backup file first");
        }

        ZipEntry entrySMIME = mRestoreZip.getEntry(FOLDER_KEYS + File.separator + FILE_SMIME_PUBLIC);
        ZipEntry entryPGP = mRestoreZip.getEntry(FOLDER_KEYS + File.separator + FILE_PGP_PUBLIC);

        if (entrySMIME != null) {
            try {
                KeyStore restoreKeyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
                restoreKeyStore.load(getDecryptedInputStream(entrySMIME), null);

                Enumeration<String> it = restoreKeyStore.aliases();

                ArrayList<FullX509Certificate> certList = new ArrayList<FullX509Certificate>();

                while (it.hasMoreElements()) {
                    String alias = it.nextElement();
                    Certificate cert = restoreKeyStore.getCertificate(alias);

                    if (cert != null) {
                        certList.add(new FullX509Certificate(cert));
                    }
                }

                ImportCertTask.importCerts(certList, eDB, ksFile, ksPass);

            } catch (KeyStoreException kse) {
                throw new IOException("Error loading keystore: " + kse.getMessage(), kse);

            } catch (CertificateException ce) {
                throw new IOException("Error loading keystore: " + ce.getMessage(), ce);

            } catch (NoSuchAlgorithmException nsae) {
                throw new IOException("Error loading keystore: " + nsae.getMessage(), nsae);
            }
        }

        if (entryPGP != null) {
            restoreFile(getDecryptedInputStream(entryPGP), pgpKeyRing);
        }
    }

    /**
     * Removes certificate-only entries from the caller's KeyStore object itself before dumping it,
     * so the caller sees the store changed afterwards and keys/private_keys.bks holds only the
     * remaining entries. The dump uses an empty password.
     */
    public void addPrivateKeys(KeyStore keyStore, File pgpSecRing) throws IOException, JSONException {
        if (!mFolderKeysCreated) {
            createZIPFolder(FOLDER_KEYS);
            mFolderKeysCreated = true;
        }

        if (keyStore != null) {
            try {
                // delete all certificate only entries
                Enumeration<String> ma = keyStore.aliases();
                while (ma.hasMoreElements()) {
                    String alias = ma.nextElement();

                    if (keyStore.isCertificateEntry(alias)) {
                        keyStore.deleteEntry(alias);
                    }
                }

                // dump keystore to memory
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                keyStore.store(ba, "".toCharArray());
                add(ba.toByteArray(), FOLDER_KEYS + File.separator + FILE_SMIME_PRIVATE, true);

            } catch (KeyStoreException kse) {
                throw new IOException("Error creating keystore: " + kse.getMessage(), kse);

            } catch (CertificateException ce) {
                throw new IOException("Error creating keystore: " + ce.getMessage(), ce);

            } catch (NoSuchAlgorithmException nsae) {
                throw new IOException("Error creating keystore: " + nsae.getMessage(), nsae);
            }
        }

        // An existing PGP secret ring is copied encrypted as keys/secret_keys.pgp.
        if (pgpSecRing != null && pgpSecRing.exists()) {
            add(pgpSecRing, FOLDER_KEYS + File.separator + FILE_PGP_PRIVATE, true);
            mInfo.addKeysPrivate();
        }
    }

    /**
     * Replaces the local keystore file with the backed-up private key store while keeping the
     * certificate entries the local store had before; the PGP secret ring entry, if present,
     * overwrites pgpSecRing.
     */
    public void restorePrivateKeys(X509Database eDB, File ksFile, String ksPass, File pgpSecRing) throws IOException {
        if (mRestoreZip == null) {
            throw new IOException("Please init backup file first");
        }

        ZipEntry entrySMIME = mRestoreZip.getEntry(FOLDER_KEYS + File.separator + FILE_SMIME_PRIVATE);
        ZipEntry entryPGP = mRestoreZip.getEntry(FOLDER_KEYS + File.separator + FILE_PGP_PRIVATE);

        if (entrySMIME != null) {
            try {
                // Certificate entries of the current keystore are collected before the file is
                // overwritten, because the backup holds only non-certificate entries; without this
                // step they would be lost.
                KeyStore curKS = KeyStore.getInstance("BKS", new BouncyCastleProvider());
                curKS.load(new FileInputStream(ksFile), null);

                Enumeration<String> it = curKS.aliases();

                ArrayList<FullX509Certificate> certList = new ArrayList<FullX509Certificate>();

                while (it.hasMoreElements()) {
                    String alias = it.nextElement();

                    if (curKS.isCertificateEntry(alias)) {
                        certList.add(new FullX509Certificate(curKS.getCertificate(alias)));
                    }
                }

                // write new keystore with restored data
                restoreFile(getDecryptedInputStream(entrySMIME), ksFile);

                // The restored bytes carry the empty backup password; loading and storing again
                // writes the file under ksPass, which the following import then uses.
                KeyStore newKS = KeyStore.getInstance("BKS", new BouncyCastleProvider());
                newKS.load(new FileInputStream(ksFile), null);
                newKS.store(new FileOutputStream(ksFile), ksPass.toCharArray());

                // re-import the certificate entries of the previous keystore
                ImportCertTask.importCerts(certList, eDB, ksFile, ksPass);

            } catch (KeyStoreException kse) {
                throw new IOException("Error loading keystore: " + kse.getMessage(), kse);

            } catch (CertificateException ce) {
                throw new IOException("Error loading keystore: " + ce.getMessage(), ce);

            } catch (NoSuchAlgorithmException nsae) {
                throw new IOException("Error loading keystore: " + nsae.getMessage(), nsae);
            }
        }

        if (entryPGP != null) {
            restoreFile(getDecryptedInputStream(entryPGP), pgpSecRing);
        }
    }

    // passwords for private keys (SMIME & PGP)
    public void addPrivateKeysPassword(HashMap<String, String> smimePasswords, HashMap<String, String> pgpPasswords) throws IOException, JSONException {
        // Each non-empty map is written as a flat JSON object to its own encrypted file; null or
        // empty maps are skipped, and the info is marked once for each file written.
        if (!mFolderKeysCreated) {
            createZIPFolder(FOLDER_KEYS);
            mFolderKeysCreated = true;
        }

        // SMIME
        if (smimePasswords != null && !smimePasswords.isEmpty()) {
            JSONObject json = new JSONObject();

            for (String key : smimePasswords.keySet()) {
                json.put(key, smimePasswords.get(key));
            }

            add(json.toString().getBytes(CHARSET), FOLDER_KEYS + File.separator + FILE_SMIME_PASSWORDS, true);
            mInfo.addKeysPasswords();
        }

        // PGP
        if (pgpPasswords != null && !pgpPasswords.isEmpty()) {
            JSONObject json = new JSONObject();

            for (String key : pgpPasswords.keySet()) {
                json.put(key, pgpPasswords.get(key));
            }

            add(json.toString().getBytes(CHARSET), FOLDER_KEYS + File.separator + FILE_PGP_PASSWORDS, true);
            mInfo.addKeysPasswords();
        }
    }

    /**
     * Rebuilds each password map from its JSON file and hands it to the database; a missing file
     * leaves that map untouched. optString returns non-string values in their string form.
     */
    public void restorePrivateKeysPassword(X509Database eDB) throws IOException, JSONException {
        if (mRestoreZip == null) {
            throw new IOException("Please init backup file first");
        }

        ZipEntry entrySMIME = mRestoreZip.getEntry(FOLDER_KEYS + File.separator + FILE_SMIME_PASSWORDS);
        ZipEntry entryPGP = mRestoreZip.getEntry(FOLDER_KEYS + File.separator + FILE_PGP_PASSWORDS);

        if (entrySMIME != null) {
            HashMap<String, String> pwMap = new HashMap<String, String>();

            JSONObject json = getJson(getDecryptedInputStream(entrySMIME));
            Iterator<String> keys = json.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                pwMap.put(key, json.optString(key, null));
            }

            try {
                eDB.setKeyPassMap(pwMap);
            } catch (Exception e) {
                throw new IOException("Error restoring certificate passwords: " + e.getMessage(), e);
            }
        }

        if (entryPGP != null) {
            HashMap<String, String> pwMap = new HashMap<String, String>();

            JSONObject json = getJson(getDecryptedInputStream(entryPGP));
            Iterator<String> keys = json.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                pwMap.put(key, json.optString(key, null));
            }

            try {
                eDB.setPGPKeyPassMap(pwMap);
            } catch (Exception e) {
                throw new IOException("Error restoring pgp key passwords: " + e.getMessage(), e);
            }
        }
    }

    // internal
    private void addPreferences(String[] preferences, Map<String, ?> prefsMap, HashMap<String, Object> backupMap, boolean useDefault) {
        // Copies only the listed keys. A key absent from prefsMap takes its DefaultSettings value
        // when useDefault is set and is left out if that is null too; with useDefault false, a
        // missing key is simply not stored.
        for (String key : preferences) {
            Object o = prefsMap.get(key);

            // if no preference was found use fallback value as defined in DefaultSettings if true
            if (o == null && useDefault) {
                o = DefaultSettings.get(key);
            }

            if (o != null) {
                backupMap.put(key, o);
            }
        }
    }

    /**
     * Turns the map into one JSON object and writes it encrypted as folder/fileName; callers pass
     * createFolder false when that folder entry already exists or was just added.
     */
    private void appendSettings(Map<String, Object> prefsBackupMap, String folder, String fileName, boolean createFolder) throws IOException, JSONException {
        if (createFolder) {
            createZIPFolder(folder);
        }

        JSONObject json = new JSONObject();

        for (Map.Entry<String, Object> e : prefsBackupMap.entrySet()) {
            json.put(e.getKey(), e.getValue());
        }

        add(json, folder + File.separator + fileName, true);
    }

    /**
     * Writes each JSON value under its key according to its type. Values that are not String,
     * Boolean, Integer or Long, such as non-integral numbers, are not written. Keys absent from
     * the JSON stay as they are, and commit runs once at the end.
     */
    private void restoreSettings(JSONObject json, SharedPreferences.Editor editor, ArrayList<String> ignoreList) {
        // if ignore list is not set create empty list
        if (ignoreList == null) {
            ignoreList = new ArrayList<String>();
        }

        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String k = keys.next();

            if (ignoreList.contains(k)) {
                continue;
            }

            if (json.has(k)) {
                Object o = json.opt(k);

                if (o != null) {
                    if (o instanceof String) {
                        editor.putString(k, (String) o);

                    } else if (o instanceof Boolean) {
                        editor.putBoolean(k, (Boolean) o);

                    } else if (o instanceof Integer) {
                        editor.putInt(k, (Integer) o);

                    } else if (o instanceof Long) {
                        editor.putLong(k, (Long) o);
                    }
                }
            }
        }

        editor.commit();
    }

    // zip helper (backup/restore)
    private void putNextEntry(String entry) throws IOException {
        // For plain entries mOutputStream points at the ZIP stream itself;
        // ZipOutputStream.putNextEntry also closes any open entry, such as a folder left open by
        // createZIPFolder.
        if (mBackupZip != null) {
            mBackupZip.putNextEntry(new ZipEntry(entry));
            mOutputStream = mBackupZip;
        } else {
            throw new IOException("Please init backup file first");
        }
    }

    /**
     * Starts an entry and, when mMetaData is set, wraps the ZIP stream in a fresh encrypting
     * stream built from the shared metadata. Each of the three crypto exceptions becomes an
     * IOException.
     */
    private void putNextEncryptedEntry(String entry) throws IOException {
        if (mBackupZip != null) {
            mBackupZip.putNextEntry(new ZipEntry(entry));

            if (mMetaData == null) {
                mOutputStream = mBackupZip;
            } else {
                try {
                    AESEncryptedStream aesStream = new AESEncryptedStream();
                    aesStream.setMetaData(mMetaData);
                    mOutputStream = aesStream.getOutputStream(mBackupZip);
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException("Error generating encrypted ZIP entry - " + e.getMessage(), e);
                } catch (MetaDataEncryptorException e) {
                    throw new IOException("Error generating encrypted ZIP entry - " + e.getMessage(), e);
                } catch (EncryptedStreamException e) {
                    throw new IOException("Error generating encrypted ZIP entry - " + e.getMessage(), e);
                }
            }
        } else {
            throw new IOException("Please init backup file first");
        }
    }

    /**
     * An encrypting wrapper gets finish(), not close(), which lets it complete its output into the
     * current entry while mBackupZip stays open for the next one.
     */
    private void closeEntry() throws IOException {
        if (mOutputStream instanceof EncryptedOutputStream) {
            ((EncryptedOutputStream)mOutputStream).finish();
        }
        mBackupZip.closeEntry();
    }

    /**
     * Returns raw entry bytes; used for the note and picture files, which are stored unencrypted.
     */
    private InputStream getInputStream(ZipEntry entry) throws IOException {
        if (mRestoreZip != null) {
            return mRestoreZip.getInputStream(entry);
        } else {
            throw new IOException("Please init backup file first");
        }
    }

    /**
     * Decrypts through a fresh AES stream when mMetaData is set, and otherwise returns the raw
     * bytes.
     */
    private InputStream getDecryptedInputStream(ZipEntry entry) throws IOException {
        if (mRestoreZip != null) {
            if (mMetaData == null) {
                return mRestoreZip.getInputStream(entry);
            } else {
                try {
                    AESEncryptedStream aesStream = new AESEncryptedStream();
                    aesStream.setMetaData(mMetaData);
                    return aesStream.getInputStream(mRestoreZip.getInputStream(entry));
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException("Error getting decrypted ZIP entry - " + e.getMessage(), e);
                } catch (MetaDataEncryptorException e) {
                    // A metadata failure is reported only as a wrong password, without the cause
                    // attached.
                    throw new IOException("Wrong Password");
                } catch (EncryptedStreamException e) {
                    throw new IOException("Error getting decrypted ZIP entry - " + e.getMessage(), e);
                }
            }
        } else {
            throw new IOException("Please init backup file first");
        }
    }

    // zip helper (backup)
    private void createZIPFolder(String path) throws IOException {
        // A directory entry is a name ending in the separator with no data; it stays open until
        // the next putNextEntry closes it.
        mBackupZip.putNextEntry(new ZipEntry(path + File.separator));
    }

    private void add(JSONObject json, String path, boolean encrypt) throws IOException {
        add(json.toString().getBytes(CHARSET), path, encrypt);
    }

    private void add(byte[] b, String path, boolean encrypt) throws IOException {
        add(new ByteArrayInputStream(b), path, encrypt);
    }

    /**
     * The FileInputStream is closed by the stream overload once copying ends.
     */
    private void add(File f, String path, boolean encrypt) throws IOException {
        FileInputStream fin = new FileInputStream(f);
        add(fin, path, encrypt);
    }

    /**
     * Copies in 2048-byte chunks, so a 5000-byte file is written as 2048, 2048 and 904 bytes. The
     * source is closed through the buffered wrapper, and then closeEntry ends the entry.
     */
    private void add(InputStream in, String path, boolean encrypt) throws IOException {
        if (encrypt) {
            putNextEncryptedEntry(path);
        } else {
            putNextEntry(path);
        }

        BufferedInputStream origin;

        int count;
        byte data[] = new byte[2048];

        origin = new BufferedInputStream(in, 2048);

        while ((count = origin.read(data)) > 0){
            mOutputStream.write(data, 0, count);
        }

        origin.close();

        closeEntry();
    }

    // zip helper (restore)
    private void restoreFile(InputStream in, File f) throws IOException {
        // Creates or truncates f and copies the whole stream into it.
        FileOutputStream fout = new FileOutputStream(f);
        restoreStream(in, fout);
    }

    /**
     * Same 2048-byte copy as add; it closes the input but leaves out open for the caller.
     */
    private void restoreStream(InputStream in, OutputStream out) throws IOException {
        BufferedInputStream origin;

        int count;
        byte data[] = new byte[2048];

        origin = new BufferedInputStream(in, 2048);

        while ((count = origin.read(data)) > 0){
            out.write(data, 0, count);
        }

        origin.close();
    }

    /**
     * Reads the whole entry into memory before parsing it as UTF-8 JSON; restoreStream closes the
     * source.
     */
    private JSONObject getJson(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        restoreStream(in, b);

        return new JSONObject(b.toString(CHARSET));
    }
}
