/*
 * Supplies one client certificate and its private key to TLS, loading both from the certificate
 * database when the object is built. The constructor opens the database through R2Mail2, reads the
 * alias and the password-protected private key for certID, builds the certificate chain, and
 * closes the database in a finally block. After construction the fields never change.
 * getPrivateKey and getCertificateChain return the same stored objects whatever alias is passed,
 * chooseClientAlias returns a constant, and server and alias-listing calls return null.
 */
package at.brirono.android.r2mail2;

import android.content.Context;

import at.brirono.android.r2mail2.provider.X509Database;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.X509KeyManager;

/**
 * Load private key and certificate (and certificate chain) from
 * database and make them available to the rest of the world. 
 */
public class CustomKeyManager implements X509KeyManager {
    
    private String clientCertAlias;
    private PrivateKey clientPrivateKey;
    private X509Certificate[] certchain;
    private final FileLogger log = new FileLogger();

    public CustomKeyManager(Context context, CallbackHandler handler,
            int certID, String password) throws KeyStoreException,
            NoSuchProviderException,
            NoSuchAlgorithmException, CertificateException,
            FileNotFoundException, IOException, InvalidKeyException,
            UnrecoverableKeyException, InvalidKeySpecException,
            NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException,
            InterruptedException {
        // Left null until opened, so the finally block closes the database only if it was actually
        // obtained.
        X509Database db = null;

        try {
            db = R2Mail2.getCertDb(context);

            // Get private key and alias from certificate db
            clientCertAlias = db.getCertAlias(certID);
            clientPrivateKey = db.getPrivateKey(context, clientCertAlias,
                    password);
            log.d("CustomKeyManager created with alias " + clientCertAlias +
                    " for cerID " + certID);
            // A null key does not stop construction; it is only logged.
            log.d("PrivateKey is null: " + (clientPrivateKey == null));

            // Build certificate chain
            log.d("Building certificate chain");
            FullX509Certificate cert = db.getCert(certID);
            // The two flags' meaning is defined by X509Database; the list order becomes the chain
            // order handed to TLS.
            ArrayList<FullX509Certificate> certs = db.getChain(cert, false, true);
            certchain = new X509Certificate[certs.size()];
            for (int i = 0; i < certs.size(); i++) {
                certchain[i] = certs.get(i).getCertificate();
                log.d("Adding to chain: " + certs.get(i).getSubject());
            }

        } finally {
            if (db != null)
                R2Mail2.closeCertDb(context);
        }
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers,
            Socket socket) {
        log.d("chooseClientAlias called");
        // Constant alias regardless of key type, issuers or clientCertAlias; the getters below
        // ignore the alias they receive, so any value works.
        return "R2Mail2CertAlias";
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {
        log.d("chooseServerAlias called");
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        log.d("getCertificateChain called");
        // Returns the internal array itself, so callers share it.
        return certchain;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        log.d("getClientAliases called");
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        log.d("getPrivateKey called");
        return clientPrivateKey;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        log.d("getServerAliases called");
        return null;
    }

}
