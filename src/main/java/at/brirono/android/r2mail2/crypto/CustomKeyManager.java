/*
 * Supplies a single client certificate chain and private key to a TLS handshake through the
 * X509KeyManager interface. The constructor loads everything up front from the certificate
 * database using the certificate id and PIN, then closes the database. After that, the callbacks
 * only log and return the stored fields. Each client request maps to one fixed alias, and the
 * server-side methods return null because the class acts only as a client.
 */
package at.brirono.android.r2mail2.crypto;

import android.content.Context;

import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.provider.X509Database;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509KeyManager;

/**
 * Provides the client certificate chain and private key
 * used during SSL/TLS handshaking.
 */
public class CustomKeyManager implements X509KeyManager {

    private String clientCertAlias;
    private PrivateKey clientPrivateKey;
    private X509Certificate[] certchain;
    private final FileLogger log = FileLogger.getInstance();

    /**
     * Reads the alias, private key and chain for pCertId. The finally block closes the database
     * even when a lookup throws, but only if the database was opened.
     */
    public CustomKeyManager(Context pContext, CallbackHandler pCB, int pCertId, String pPINCode)
    throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
        X509Database lCertDb = null;
        try {
            lCertDb = R2Mail2.getCertDb(pContext);
        	
	        clientCertAlias = lCertDb.getCertAlias(pCertId);
	        // A null key is not rejected here; it is only logged, and getPrivateKey then returns
	        // null.
	        clientPrivateKey = lCertDb.getPrivateKey(pContext, clientCertAlias, pPINCode);
	
	        log.d("CustomKeyManager created with alias "+clientCertAlias+" for cerID "+pCertId);
	        log.d("PrivateKey is null: "+(clientPrivateKey==null));
	
	        log.d("Building certificate chain");
	        FullX509Certificate lFXCert = lCertDb.getCert(pCertId);
	
	        ArrayList<FullX509Certificate> lFXChain = lCertDb.getChain(lFXCert, false, true);
	
	        // The array keeps the order returned by getChain, and getCertificateChain hands it on
	        // in that same order.
	        certchain = new X509Certificate[lFXChain.size()];
	
	        for (int i = 0; i < lFXChain.size(); i++) {
	            certchain[i] = lFXChain.get(i).getCertificate();
	            log.d("Adding to chain: "+lFXChain.get(i).getSubject());
	        }
        } finally {
        	if (lCertDb!=null) {
        		R2Mail2.closeCertDb(pContext);
        	}
        }
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers,
                                    Socket socket) {
        log.d("chooseClientAlias called");
        // Returns a fixed alias without checking key types or issuers. The other getters ignore
        // the alias, so its value selects nothing.
        return "R2Mail2CertAlias";
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
                                    Socket socket) {
        log.d("chooseServerAlias called");
        // not used in a client environment
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        log.d("getCertificateChain called");
        // Only one client certificate is supported, so 'alias' is not checked.
        return certchain;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        log.d("getClientAliases called");
        // Only one fixed alias is supported, so no list is returned.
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
        // not used in a client environment
        return null;
    }

}
