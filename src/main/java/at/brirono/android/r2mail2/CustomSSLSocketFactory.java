/*
 * Wraps a JSSE SSLSocketFactory from an SSLContext whose trust manager is a CustomTrustManager for
 * the given host. Each SSLSocket it creates is limited to a preferred list of cipher suites and
 * protocol versions. Every constructor chains to the six-argument one, with defaults of protocol
 * "TLS", no key managers and ENABLED_CIPHERS. Changing key managers, trust managers or the random
 * source re-initialises the context and replaces the wrapped factory, while the cipher list is
 * read anew for each socket. All public methods except getJavamailProtocolString and the static
 * getSupported are synchronized on the instance.
 */
package at.brirono.android.r2mail2;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Make sure that no-one thinks about using NULL ciphers and to
 * set reasonable key exchange algorithms. Also allow the onject
 * to be given a client certificate.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {
    
    private SSLSocketFactory adapteeFactory = null;
    private SSLContext sslcontext;
    private KeyManager[] keyManagers;
    private TrustManager[] trustManagers;
    private SecureRandom secureRandom;
    private String[] enabledCipherSuites;

    /**
     * Preference order for cipher suites; getSupported drops names a socket does not support and
     * keeps this order. The OpenSSL-style entries only match on a platform that reports names in
     * that form.
     */
    public static final String[] ENABLED_CIPHERS = {
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA",
        
        // OpenSSL-style names
        "DHE-RSA-AES256-SHA",
        "DHE-DSS-AES256-SHA",
        "AES256-SHA",
        "DHE-RSA-AES128-SHA",
        "DHE-DSS-AES128-SHA",
        "AES128-SHA",
        "AES256-SHA",
    };

    /**
     * Ordered newest first and filtered against each socket's supported protocols the same way as
     * the ciphers.
     */
    public static final String[] ENABLED_PROTOCOLS = {
            "TLSv1.2", "TLSv1.1", "TLSv1"
    };

    public CustomSSLSocketFactory(Context context, String hostname)
            throws GeneralSecurityException {
        this(context, hostname, "TLS");
    }

    public CustomSSLSocketFactory(Context context, String hostname, boolean trustall)
        throws GeneralSecurityException {
        this(context, hostname, "TLS", trustall, null);
    }

    public CustomSSLSocketFactory(Context context, String hostname,
            String protocol) throws GeneralSecurityException {
        this(context, hostname, protocol, false, null);
    }

    public CustomSSLSocketFactory(Context context, String hostname, String protocol,
            boolean trustall, String certHexSig) throws GeneralSecurityException {
        this(context, hostname, protocol, trustall, null, certHexSig);
    }

    public CustomSSLSocketFactory(Context context, String hostname, boolean trustall,
                  String certHexSig) throws GeneralSecurityException {
        this(context, hostname, "TLS", trustall, null, certHexSig);
    }

    public CustomSSLSocketFactory(Context context, String hostname, String protocol,
            boolean trustall, String[] enabledCipherSuites, String certHexSig)
            throws GeneralSecurityException {
        // The protocol name only selects the SSLContext; the versions actually enabled come from
        // ENABLED_PROTOCOLS on each socket.
        sslcontext = SSLContext.getInstance(protocol);
        // Null makes SSLContext.init use its default key manager until setKeyManagers supplies
        // one.
        keyManagers = null;
        trustManagers = new TrustManager[] { new CustomTrustManager(context, hostname, true, trustall, certHexSig) };
        secureRandom = new SecureRandom();

        // Null selects ENABLED_CIPHERS; an array passed in is kept by reference, not copied.
        if (enabledCipherSuites == null)
            this.enabledCipherSuites = ENABLED_CIPHERS;
        else
            this.enabledCipherSuites = enabledCipherSuites;

        // Must run last, because init reads the key managers, trust managers and random source set
        // above.
        newAdapteeFactory();
    }

    /**
     * Each setter that affects the context calls this, so sockets created afterwards use the new
     * settings.
     */
    private synchronized void newAdapteeFactory() throws KeyManagementException {
        sslcontext.init(keyManagers, trustManagers, secureRandom);
        adapteeFactory = sslcontext.getSocketFactory();
    }

    public synchronized KeyManager[] getKeyManagers() {
        // Throws NullPointerException until setKeyManagers has been called, since the constructor
        // leaves keyManagers null.
        return keyManagers.clone();
    }

    public synchronized void setKeyManagers(KeyManager[] keyManagers)
            throws GeneralSecurityException {
        // The copy stops later changes to the caller's array from reaching the stored one; a null
        // argument throws before the context is touched.
        this.keyManagers = keyManagers.clone();
        newAdapteeFactory();
    }

    public synchronized SecureRandom getSecureRandom() {
        return secureRandom;
    }

    public synchronized void setSecureRandom(SecureRandom secureRandom)
            throws GeneralSecurityException {
        this.secureRandom = secureRandom;
        newAdapteeFactory();
    }

    public synchronized TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    public synchronized void setTrustManagers(TrustManager[] trustManagers)
            throws GeneralSecurityException {
        this.trustManagers = trustManagers;
        newAdapteeFactory();
    }

    /**
     * Affects only sockets created afterwards; the context is not re-initialised.
     */
    public synchronized void setEnabledCipherSuites(String[] enabledCipherSuites) {
        this.enabledCipherSuites = enabledCipherSuites;
    }

    public synchronized String[] getEnabledCipherSuites() {
        return enabledCipherSuites;
    }

    public String getJavamailProtocolString() {
        String defaultProtocol = "TLSv1";
        try {
            // An unconnected socket is created only to ask which protocols it supports.
            SSLSocket socket = (SSLSocket) createSocket();
            String[] protocols = getSupported(ENABLED_PROTOCOLS, socket.getSupportedProtocols());
            StringBuilder sb = new StringBuilder();
            for (String protocol : protocols) {
                sb.append(" " + protocol);
            }
            // Joins with single spaces and drops the leading one, e.g. all three protocols give
            // "TLSv1.2 TLSv1.1 TLSv1". With none supported, substring on the empty string throws
            // StringIndexOutOfBoundsException, which this catch does not handle.
            return sb.toString().substring(" ".length());
        } catch (IOException ioe) {
            // An IOException while creating the socket falls back to plain TLSv1.
            return defaultProtocol;
        }
    }

    /**
     * Reports the wrapped factory's lists, not the restricted enabledCipherSuites.
     */
    public synchronized String[] getDefaultCipherSuites() {
        return adapteeFactory.getDefaultCipherSuites();
    }

    public synchronized String[] getSupportedCipherSuites() {
        return adapteeFactory.getSupportedCipherSuites();
    }

    /**
     * Intersection that keeps the order of preferred, e.g. preferred {A, B, C} with support {C, A}
     * gives {A, C}; names found only in support are dropped.
     */
    public static String[] getSupported(String[] preferred, String[] support) {
        ArrayList<String> supported = new ArrayList<>();
        ArrayList<String> enabled = new ArrayList<>();
        for (String name : support) {
            supported.add(name);
        }
        for (String name : preferred) {
            if (supported.contains(name)) {
                enabled.add(name);
            }
        }
        return enabled.toArray(new String[enabled.size()]);
    }

    private void setSocketParameter(SSLSocket sslSocket) {
        // The filtered lists may come out empty if no preferred name is supported.
        if (sslSocket != null && sslSocket instanceof SSLSocket) {
            // Restrict cipher suites and protocols to the supported preferred ones
            sslSocket.setEnabledCipherSuites(getSupported(enabledCipherSuites,
                    sslSocket.getSupportedCipherSuites()));
            sslSocket.setEnabledProtocols(getSupported(ENABLED_PROTOCOLS,
                    sslSocket.getSupportedProtocols()));
        }
    }

    public synchronized Socket createSocket(Socket socket, String host, int port,
                   boolean autoClose) throws IOException {
        // Layers TLS over an existing socket; the instanceof check avoids a failed cast if the
        // delegate returns some other Socket type.
        Socket sslSocket = adapteeFactory.createSocket(socket, host, port, autoClose);
        if (sslSocket instanceof SSLSocket) {
            setSocketParameter((SSLSocket) sslSocket);
        }
        return sslSocket;
    }

    public synchronized Socket createSocket() throws IOException {
        // This and the remaining overloads cast straight to SSLSocket, relying on the wrapped JSSE
        // factory to return one.
        SSLSocket sslSocket = (SSLSocket) adapteeFactory.createSocket();
        setSocketParameter(sslSocket);
        return sslSocket;
    }

    public synchronized Socket createSocket(InetAddress address, int port,
                   InetAddress localAddress, int localPort) throws IOException {
        SSLSocket sslSocket = (SSLSocket) adapteeFactory.createSocket(address,
                port, localAddress, localPort);
        setSocketParameter(sslSocket);
        return sslSocket;
    }

    public synchronized Socket createSocket(InetAddress address, int port)
            throws IOException {
        SSLSocket sslSocket = (SSLSocket) adapteeFactory.createSocket(address, port);
        setSocketParameter(sslSocket);
        return sslSocket;
    }

    public synchronized Socket createSocket(String host, int port,
                   InetAddress localAddress, int localPort)
                   throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) adapteeFactory.createSocket(host, port,
                localAddress,localPort);
        setSocketParameter(sslSocket);
        return sslSocket;
    }

    public synchronized Socket createSocket(String host, int port)
            throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) adapteeFactory.createSocket(host, port);
        setSocketParameter(sslSocket);
        return sslSocket;
    }
}
