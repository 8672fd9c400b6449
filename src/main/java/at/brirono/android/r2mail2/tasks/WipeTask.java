/*
 * Runs on a background thread to wipe the app after repeated failed master-password attempts or
 * entry of the wipe password. First, when any account exists, it mails a notice to every account.
 * Then it erases the message, certificate and picture databases, every account, the temp data and
 * the app files directory, and writes 10 to the wipe counter preference. When a new master
 * password was passed in, it also removes the wipe-password preferences and creates new RSA and
 * AES key material in preferences and in R2Mail2's static fields. The callback chosen in the
 * constructor then calls exitAfterWipeTask only in that case.
 */
package at.brirono.android.r2mail2.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.provider.PictureDatabase;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.r2mail2.transport.ExchangeTransport;
import at.brirono.android.r2mail2.transport.SmtpTransport;
import at.brirono.android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Wipes all data from phone
 */

public abstract class WipeTask extends BasicAsyncTask implements Constants {

    /**
     * Null means wipe only; a non-null value is used to encrypt the new RSA private key and also
     * makes the task call exitAfterWipeTask when it finishes.
     */
    private final String newMasterpass;

    public WipeTask(final Context c, final String newMasterpass) {
        super(c, R.string.loading);
        // The callback captures only whether a new master password was given, so it does not
        // matter that the field is assigned on the next line.
        setBasicAsyncTaskCallback(new WipeTaskCallback(newMasterpass != null));
        this.newMasterpass = newMasterpass;
    }

    /**
     * Post-execute hook that decides whether the app exits after the wipe. It ignores the result,
     * which is always null here.
     */
    public class WipeTaskCallback implements BasicAsyncTaskCallback {

        private final boolean doExit;

        public WipeTaskCallback(final boolean doExit) {
            this.doExit = doExit;
        }

        @Override
        public void onPostExecute(BasicAsyncTaskResult result) {

            if (doExit) {
                exitAfterWipeTask();
            }
        }
    }

    /**
     * will be called to exit Application
     */
    public abstract void exitAfterWipeTask();

    /**
     * The notice mail is sent before anything is deleted because it needs the account list and
     * account settings that are erased further down.
     */
    @Override
    protected BasicAsyncTaskResult doInBackground(Void... params) {

        // send wipe info mail
        try {
            Account[] accounts = Account.getAccounts(getContext(), false);

            // With no accounts the mail step is skipped entirely and the wipe goes on.
            if (accounts.length > 0) {
                // The message is only built here with no session; sending goes through the
                // account's transport below.
                final MimeMessage message = new MimeMessage((Session) null);
                message.setSubject("R2Mail2 WIPE Information");
                // The first account is both the visible sender and the account whose server sends
                // the mail.
                message.setFrom(new InternetAddress(accounts[0].getAccountEmail(), accounts[0].getDisplayName()));

                // Every account, including the sender, gets the notice, so one mail reaches all
                // configured addresses.
                for (final Account a : accounts) {
                    message.addRecipient(Message.RecipientType.TO, new InternetAddress(a.getAccountEmail(), a.getDisplayName()));
                }

                final java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(getContext());
                final java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getContext());

                // The body identifies the device by its ANDROID_ID, stamps the date and time in
                // the device's locale formats, and adds model, OS release, manufacturer and
                // product.
                message.setText("Phone with ID " + Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID) + " was wiped because of multiple failed attempts to enter the masterpassword or the wipe-password was entered!\n\n" + "Date: " + df.format(new Date()) + " - " + tf.format(new Date()) + "\n\n" + "Model: " + android.os.Build.MODEL + "; " + "Firmeware: " + android.os.Build.VERSION.RELEASE + " ; " + "Manufacturer: " + android.os.Build.MANUFACTURER + "; " + "Product: " + android.os.Build.PRODUCT + "\n\n");
                // Updates the derived headers before the message is handed to a transport.
                message.saveChanges();

                // An account type of exactly "EXCHANGE" uses the Exchange transport; every other
                // type is sent over SMTP.
                if (accounts[0].getAccountType().equals("EXCHANGE")) {
                    final ExchangeTransport transport = new ExchangeTransport(getContext(), accounts[0], null);
                    transport.sendEmail(message);
                } else {
                    final SmtpTransport transport = new SmtpTransport(getContext(), accounts[0], null);
                    transport.sendEmail(message);
                }
            }
        } catch (final Exception e) {
            // Any failure while building or sending the mail is only logged, so the wipe itself
            // always continues.
            LOG.e("error sending wipe info: " + e.getMessage(), e.getStackTrace());
        }

        // wipe messages database
        R2Mail2.getMsgDb(getContext()).wipe(true);
        // Closed right after the wipe so no open connection keeps the erased database in use.
        R2Mail2.closeMsgDb(getContext()); // close connection

        // wipe certificate database
        X509Database xmDb = R2Mail2.getCertDb(getContext());
        // Both the X.509 certificate table and the PGP table are dropped before the database is
        // closed.
        xmDb.dropCertificateTable();
        xmDb.dropPGPTable();
        R2Mail2.closeCertDb(getContext());

        // wipe pictures database
        PictureDatabase picDb = PictureDatabase.getInstance(getContext());
        picDb.dropPictureTable(true);
        picDb.close();

        // delete accounts
        Account[] a = Account.getAccounts(getContext(), false);
        // The accounts are read again here rather than reusing the earlier array, because that
        // array exists only inside the mail step's try block.
        for (Account acc : a) {
            acc.delete();
        }

        Util.deleteTemp(getContext());
        Util.deleteDir(getContext().getFilesDir(), false);

        // reset failed login counter
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putInt("prefKeyMasterPassWipeCount", 10);
        // Committed at once, so the counter value is stored even if key generation below throws.
        editor.commit();

        // The wipe-password entries are removed, and new key material is created only when a new
        // master password was supplied.
        if (newMasterpass != null) {
            editor.remove("prefKeyWipePassword");
            editor.remove("prefKeyWipePasswordHexSalt");

            try {
                // generate new RSA key pair
                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", new BouncyCastleProvider());
                // A 2048-bit RSA pair is created through the BouncyCastle provider.
                gen.initialize(2048, new SecureRandom());
                KeyPair pair = gen.generateKeyPair();

                // The public key is stored as plain Base64. The private key is Base64-encoded,
                // then encrypted with the new master password, and rsaPrivEnc records that it is
                // stored encrypted.
                editor.putString("rsaPublic", Base64.encodeBase64String(pair.getPublic().getEncoded()));
                String rsaprivate = Base64.encodeBase64String(pair.getPrivate().getEncoded());
                editor.putString("rsaPrivate", Util.encryptString(rsaprivate, newMasterpass));
                editor.putBoolean("rsaPrivEnc", true);

                // create new AES key, IV and salt
                SecureRandom r = new SecureRandom();
                // Random material is drawn from one SecureRandom: a 32-byte (256-bit) AES key, a
                // 16-byte IV and an 8-byte salt. Each is stored hex-encoded.
                byte[] k_aes = new byte[32];
                r.nextBytes(k_aes);

                byte[] iv = new byte[16];
                r.nextBytes(iv);

                byte[] s = new byte[8];
                r.nextBytes(s);

                editor.putString("preKeyAES", Util.getHex(k_aes));
                editor.putString("preKeyIV", Util.getHex(iv));
                editor.putString("preKeySALT", Util.getHex(s));

                // The static fields are set to the same values just written to preferences, so the
                // running app uses the new keys without reloading them.
                R2Mail2.RSA_PUB_KEY = Base64.encodeBase64String(pair.getPublic().getEncoded());
                R2Mail2.AES_KEY = Util.getHex(k_aes);
                R2Mail2.IV = Util.getHex(iv);
                R2Mail2.SALT = Util.getHex(s);

                // store newly created private key in RAM cache
                MasterKeyCacheService.setMasterPass(getContext(), rsaprivate);
            } catch (final Exception e) {
                // nothing to do here
            }
            // This commit writes the two removals and any entries put before a possible exception
            // in the try block.
            editor.commit();
        }

        // A null result reaches WipeTaskCallback, which does not read it.
        return null;
    }
}
