/*
 * Backs up the app's default shared preferences to a dated XML file. onPreExecute opens a progress
 * dialog the user cannot cancel. doInBackground builds a DOM under a single "map" root, with an
 * XML comment before each group: six fixed setting groups, then the key servers, the stored
 * account list and each account. It then serialises the DOM to disk. The result travels to
 * onPostExecute as a two-element array of error message and file path, which closes the dialog and
 * shows either an error dialog or a toast naming the file.
 */
package at.brirono.android.r2mail2.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.DefaultSettings;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.KeyServer;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.CustomDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Task that backups the Shared Preferences as an XML file.
 */
public class BackupSettingsTask extends AsyncTask<Void, Void, String[]> {
    private FileLogger log;

    private final Context mContext;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so the task must run through the
     * normal AsyncTask lifecycle.
     */
    private ProgressDialog mProgressDialog;

    public BackupSettingsTask(Context context) {

        log = FileLogger.getInstance();
        this.mContext = context;

    }

    @Override
    protected void onPreExecute() {

        // Empty title, indeterminate, not cancelable and without a cancel listener, so the user
        // waits until onPostExecute dismisses it.
        mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.preferences_backup_progress), true, false, null);

    }

    @SuppressWarnings("unchecked")
    @Override
    protected String[] doInBackground(Void... nothing) {

        // Both start null; filename is set before any preference is read, so it holds the intended
        // path even if building or writing fails later.
        String error = null;
        String filename = null;

        try {

            // The name carries only year, month and day, so a second backup on the same day gets
            // the same file name, and FileWriter replaces the earlier file.
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy_MM_dd");
            File backupFile = Util.getDownloadFile(Constants.BACKUP_PATH, mContext.getString(R.string.app_name) + "_Backup_" + sdFormat.format(new Date()) + ".xml");
            filename = backupFile.getAbsolutePath();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // One snapshot of all stored preferences is read here and used for every group, so the
            // groups agree with each other.
            Map<String, ?> sharedPreferencesEntryMap = prefs.getAll();

            final DocumentBuilderFactory documentBF = DocumentBuilderFactory.newInstance();
            final DocumentBuilder docBuilder = documentBF.newDocumentBuilder();
            final Document doc = docBuilder.newDocument();
            final Element rootElement = doc.createElement("map");
            doc.appendChild(rootElement);

            Node comment = doc.createComment("General Settings");
            rootElement.appendChild(comment);
            appendSettings(doc, rootElement, sharedPreferencesEntryMap, Constants.BACKUP_PREFS_GENERAL);

            comment = doc.createComment("Security Settings");
            rootElement.appendChild(comment);
            appendSettings(doc, rootElement, sharedPreferencesEntryMap, Constants.BACKUP_PREFS_SEC);

            comment = doc.createComment("Notification Settings");
            rootElement.appendChild(comment);
            appendSettings(doc, rootElement, sharedPreferencesEntryMap, Constants.BACKUP_PREFS_NOTIFY);

            comment = doc.createComment("Display Settings");
            rootElement.appendChild(comment);
            appendSettings(doc, rootElement, sharedPreferencesEntryMap, Constants.BACKUP_PREFS_DISPLAY);

            comment = doc.createComment("Features Settings");
            rootElement.appendChild(comment);
            appendSettings(doc, rootElement, sharedPreferencesEntryMap, Constants.BACKUP_PREFS_FEATURES);

            comment = doc.createComment("Misc Settings");
            rootElement.appendChild(comment);
            appendSettings(doc, rootElement, sharedPreferencesEntryMap, Constants.BACKUP_PREFS_MISC);

            comment = doc.createComment("Keyserver Settings");
            rootElement.appendChild(comment);

            // Each key server gets a comment with its name, followed by the values of its own
            // preference keys.
            List<KeyServer> keyServers = KeyServer.getAllKeyServers(mContext, false);
            for (KeyServer keyServer : keyServers) {
                comment = doc.createComment(keyServer.getName());
                rootElement.appendChild(comment);
                appendSettings(doc, rootElement, sharedPreferencesEntryMap, keyServer.getPreferencesArray());
            }

            comment = doc.createComment("Account Settings");
            rootElement.appendChild(comment);

            // The stored account list is backed up as well
            if (sharedPreferencesEntryMap.get("accounts") != null) {
                Element e = doc.createElement("string");
                e.setAttribute("name", "accounts");
                e.appendChild(doc.createTextNode((String) sharedPreferencesEntryMap.get("accounts")));
                rootElement.appendChild(e);
            }

            // Each account gets a comment with its name, followed by the values of its own
            // preference keys.
            List<Account> accounts = Account.getAccountsList(mContext, false);
            for (Account account : accounts) {
                comment = doc.createComment(account.getAccountName());
                rootElement.appendChild(comment);
                appendSettings(doc, rootElement, sharedPreferencesEntryMap, account.getPreferencesArray());
            }

            // We have all the data now, write the file
            TransformerFactory tF = TransformerFactory.newInstance();
            Transformer transformer = tF.newTransformer();
            // Indented XML output keeps the backup readable.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            // FileWriter uses the platform default encoding; the finally block closes it even when
            // transform throws.
            FileWriter xw = new FileWriter(backupFile);
            try {
                StreamResult output = new StreamResult(xw);
                DOMSource source = new DOMSource(doc);
                transformer.transform(source, output);
            } finally {
                xw.close();
            }

        } catch (FileNotFoundException e) {
            // Each of the four handlers logs the failure and keeps only its message, which
            // onPostExecute treats as the sign of failure.
            log.e("Error writing backupfile: " + e.getMessage(), e.getStackTrace());
            error = e.getMessage();
        } catch (IOException e) {
            log.e("Error writing backupfile: " + e.getMessage(), e.getStackTrace());
            error = e.getMessage();
        } catch (ParserConfigurationException e) {
            log.e("Error writing backupfile: " + e.getMessage(), e.getStackTrace());
            error = e.getMessage();
        } catch (TransformerException e) {
            log.e("Error writing backupfile: " + e.getMessage(), e.getStackTrace());
            error = e.getMessage();
        }

        // Index 0 is the error (null on success) and index 1 the absolute path, the layout that
        // onPostExecute reads.
        return new String[]{error, filename};
    }

    @Override
    protected void onPostExecute(String[] result) {

        // The dialog is dismissed first so it never stays above the error dialog or the toast.
        mProgressDialog.dismiss();

        if (result[0] != null) {
            // The error text is formatted into the backup error string and shown in a
            // CustomDialog; on success, the toast shows the path instead.
            new CustomDialog(mContext, mContext.getString(R.string.preferences_error_backup, result[0]));
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.preferences_backup_success, result[1]), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * For each key in prefsArray, uses the stored value, falls back to DefaultSettings, and writes
     * nothing if both are null. Only String, Boolean and Integer are written; any other type is
     * skipped without a message. Strings become element text, while booleans and integers go in a
     * value attribute, for example Boolean true under key "x" gives a boolean element with name
     * "x" and value "true".
     */
    private void appendSettings(Document doc, Element rootElement, Map<String, ?> sharedPreferencesEntryMap, String[] prefsArray) {

        for (String pref : prefsArray) {

            Object value = sharedPreferencesEntryMap.get(pref);
            if (value == null) {
                value = DefaultSettings.get(pref);
            }

            if (value != null) {

                if (value instanceof java.lang.String) {
                    // Our <String> tag
                    Element e = doc.createElement("string");
                    e.setAttribute("name", pref);
                    e.appendChild(doc.createTextNode((String) value));
                    rootElement.appendChild(e);
                } else if (value instanceof java.lang.Boolean) {
                    // Our <Boolean> tag
                    Element e = doc.createElement("boolean");
                    e.setAttribute("name", pref);
                    e.setAttribute("value", value.toString());
                    rootElement.appendChild(e);
                } else if (value instanceof java.lang.Integer) {
                    // Our <Integer> tag
                    Element e = doc.createElement("integer");
                    e.setAttribute("name", pref);
                    // Concatenation with an empty string gives the decimal form, so 15 is written
                    // as "15".
                    e.setAttribute("value", "" + value);
                    rootElement.appendChild(e);
                }
            }

        }

    }
}
