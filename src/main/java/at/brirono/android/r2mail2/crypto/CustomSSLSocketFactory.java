package at.brirono.android.r2mail2.crypto;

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
 * This socketfactory allows me to verify whatever cert java may reject.
 *
 */
public class CustomSSLSocketFactory extends SSLSocketFactory
{

    /** The adaptee factory created from the SSL context. */
    private SSLSocketFactory	socketFactory = null;
    private SSLContext sslcontext;
    private KeyManager[] keyManagers;
    private TrustManager[] trustManagers;
    private SecureRandom secureRandom;
    private String[] enabledCipherSuites;
    private String[] enabledProtocols;

    /**
     * List of the cipher suites enabled by default, if possible with PFS, in that order.
     */
    public static final String[] ENABLED_CIPHERS = {
		"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
		"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
		"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
		"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
		"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
		"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
		"TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
		"TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
		"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
		"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
		"TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
		"TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
		"TLS_RSA_WITH_AES_128_CBC_SHA",
		"TLS_RSA_WITH_AES_128_CBC_SHA256",
		"TLS_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_RSA_WITH_AES_256_CBC_SHA",
		"TLS_RSA_WITH_AES_256_CBC_SHA256",
		"TLS_RSA_WITH_AES_256_GCM_SHA384"
    };
    
    /**
     * List of the cipher suites enabled if user tries to use a server which does not have strong ciphers, 
     * if possible with PFS, in that order.
     */
    public static final String[] WEAK_CIPHERS = {
		"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
		"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
		"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
		"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
		"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
		"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
		"TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
		"TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
		"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
		"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
		"TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
		"TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
		"TLS_RSA_WITH_AES_128_CBC_SHA",
		"TLS_RSA_WITH_AES_128_CBC_SHA256",
		"TLS_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_RSA_WITH_AES_256_CBC_SHA",
		"TLS_RSA_WITH_AES_256_CBC_SHA256",
		"TLS_RSA_WITH_AES_256_GCM_SHA384",
		"SSL_RSA_WITH_3DES_EDE_CBC_SHA",
		"SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 
		"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
		"SSL_RSA_WITH_RC4_128_SHA",
		"SSL_RSA_WITH_RC4_128_MD5",
		"DHE-RSA-AES256-SHA",
		"DHE-DSS-AES256-SHA",
		"AES256-SHA",
		"EDH-RSA-DES-CBC3-SHA",
		"EDH-DSS-DES-CBC3-SHA",
		"DES-CBC3-SHA",
		"DES-CBC3-MD5",
		"DHE-RSA-AES128-SHA",
		"DHE-DSS-AES128-SHA",
		"AES128-SHA",
		"AES256-SHA"
    };
    
    /**
     * List of the secure TLS versions
     */
    public static final String[] ENABLED_PROTOCOLS = {
	    "TLSv1.3",
	    "TLSv1.2", 
	    "TLSv1.1",
    };
    
    /**
     * List of the TLS versions enabled if user tries to use a server which does not have good protocol versions
     */
    public static final String[] WEAK_PROTOCOLS = {
	    "TLSv1.2", 
	    "TLSv1.1",
	    "TLSv1",
	    "SSLv3",
    };
    
    
    /**
     * Constructor for the CustomSSLSocketFactory object using the given protocol.
     * 
     * @param applicationContext
     *            the application context, needed to access permanent storage
     * @param hostname
     *            the hostname to verify
     * @param protocolversion
     *            the TLS protocolversion
     * @param trustall
     *            set true, to trust all certificates and omit the name verification. This overrides all other settings 
     * 
     * @param acceptableCiphers
     *            a list of acceptable ciphers if not null, otherwise the default ciphers will be used.
     * @param certSignature the signatire of the server cert can be anything acceptable to the keystore
     * 
     * @throws GeneralSecurityException
     *             if the SSL context could not be created or initialized
     */
    public CustomSSLSocketFactory(Context applicationContext, String hostname, String protocolversion, boolean trustall, String[] acceptableCiphers, String certSignature)
			throws GeneralSecurityException
    {
	// The protocol name only selects the SSLContext implementation; the versions actually offered
	// are set per socket from enabledProtocols in setSocketParameter.
	sslcontext = SSLContext.getInstance(protocolversion);
	keyManagers = null;
	// Wildcard certificate names are always allowed for this factory; trustall and certSignature
	// are passed through, so trustall overrides the signature and hostname checks.
	trustManagers = new TrustManager[]{new CustomTrustManager(applicationContext, hostname, true, trustall, certSignature)};
	secureRandom = new SecureRandom();
	// Protocols start with ENABLED_PROTOCOLS whatever protocolversion was requested; only
	// enableWeakCiphersAndProtocols changes them.
	enabledProtocols = ENABLED_PROTOCOLS;
	
	// A null cipher list falls back to ENABLED_CIPHERS; a non-null list is used as given and later
	// intersected with what each socket supports.
	if (acceptableCiphers == null) {
	    enabledCipherSuites = ENABLED_CIPHERS;
	} else {
	    enabledCipherSuites = acceptableCiphers;
	}
	
	// The adaptee factory must exist before any createSocket call, since every createSocket
	// delegates to socketFactory.
	newAdapteeFactory();
    }

    /**
     * 
     * Constructor for the CustomSSLSocketFactory object using the "TLS" protocol and taking defaults
     * 
     * @param applicationContext
     *            the application context, needed to access permanent storage
     * @param hostname
     *            the hostname to verify
     * 
     * @throws GeneralSecurityException
     *             if the SSL context could not be created or initialized
     */
    public CustomSSLSocketFactory(Context applicationContext, String hostname) throws GeneralSecurityException
    {
	this(applicationContext, hostname, "TLS", false, null, null);
    }
    
    public CustomSSLSocketFactory(Context applicationContext, String hostname, boolean trustAll) throws GeneralSecurityException
    {
	this(applicationContext, hostname, "TLS", trustAll, null, null);
    }
    
    public CustomSSLSocketFactory(Context applicationContext, String hostname, String certSignature) throws GeneralSecurityException
    {
	this(applicationContext, hostname, "TLS", false, null, certSignature);
    }
    
    /**
     * This replaces any cipher list given to the constructor. It only affects sockets created
     * afterwards, because the lists are applied per socket and the adaptee factory is not rebuilt.
     */
    public void enableWeakCiphersAndProtocols(boolean weak) {
	if (weak) {
	    enabledCipherSuites = WEAK_CIPHERS;
	    enabledProtocols = WEAK_PROTOCOLS;
    	} else {
    	    enabledCipherSuites = ENABLED_CIPHERS;
    	    enabledProtocols = ENABLED_PROTOCOLS;
    	}
    }


    /**
     * Initializes the SSL context with the current key managers, trust managers and random source
     * and creates a new adaptee factory from it.
     * 
     * @throws KeyManagementException
     *             Key managment failed
     */
    private synchronized void newAdapteeFactory() throws KeyManagementException
    {
	// Every setter that changes keys, trust or randomness calls this again, so a fresh context and
	// adaptee factory replace the old ones; sockets already created keep the previous settings.
	sslcontext.init(keyManagers, trustManagers, secureRandom);
	socketFactory = sslcontext.getSocketFactory();
    }

    /**
     * @return the keyManagers
     */
    public synchronized KeyManager[] getKeyManagers()
    {
	return keyManagers.clone();
    }

    /**
     * @param keyManagers
     *            the keyManagers to set
     * @throws GeneralSecurityException 
     *             Key managment failed
     */
    public synchronized void setKeyManagers(KeyManager[] keyManagers) throws GeneralSecurityException
    {
	// A copy of the array is stored, so later changes to the caller's array do not reach the
	// context.
	this.keyManagers = keyManagers.clone();
	newAdapteeFactory();
    }

    /**
     * @return the secureRandom
     */
    public synchronized SecureRandom getSecureRandom()
    {
	return secureRandom;
    }

    /**
     * @param secureRandom
     *            the secureRandom to set
     * @throws GeneralSecurityException 
     *             Key managment failed
     */
    public synchronized void setSecureRandom(SecureRandom secureRandom) throws GeneralSecurityException
    {
	this.secureRandom = secureRandom;
	// The context has to be initialized again for the new random source to be used.
	newAdapteeFactory();
    }

    /**
     * @return the trustManagers
     */
    public synchronized TrustManager[] getTrustManagers()
    {
	return trustManagers;
    }

    /**
     * @param trustManagers
     *            the trustManagers to set
     * @throws GeneralSecurityException 
     *             Key managment failed
     */
    public synchronized void setTrustManagers(TrustManager[] trustManagers) throws GeneralSecurityException
    {
	this.trustManagers = trustManagers;
	// The trust managers are stored as given, without a copy, and the context is rebuilt with
	// them.
	newAdapteeFactory();
    }
    
    /**
     * @param enabledCipherSuites
     *            the enabledCipherSuites to set
     */
    public synchronized void setEnabledCipherSuites(String[] enabledCipherSuites)
    {
	// No rebuild is needed because cipher suites are applied per socket. A null list makes
	// getSupported enable every suite the socket supports.
	this.enabledCipherSuites = enabledCipherSuites;
    }

    /**
     * @return the enabledCipherSuites
     */
    public synchronized String[] getEnabledCipherSuites() {
	return enabledCipherSuites;
    }

    /**
     * returns all enabled ciphers in the java format
     * 
     * @return a java string of enabled ciphers
     */
    public String getJavamailCipherSuitesString() {

	try {
	    // An unconnected socket is created only to ask which suites this provider supports.
	    SSLSocket socket = (SSLSocket) createSocket();

	    // The result keeps the order of enabledCipherSuites, not the order of the supported list.
	    String[] supCiphers = getSupported(enabledCipherSuites, socket.getSupportedCipherSuites());
	    StringBuilder ciphersBuilder = new StringBuilder();
	    for (String element : supCiphers) {
		ciphersBuilder.append(" ");
		ciphersBuilder.append(element);

	    }

	    // substring(1) drops the leading space; for example {"A","B"} builds " A B" and returns "A
	    // B".
	    return ciphersBuilder.toString().substring(1);
	} catch (IOException ignored) {
	}

	// If a probe socket cannot be created, an empty string is returned.
	return "";
    }

    /**
     * returns all enabled protocols in the java string format
     * 
     * @return a java string of enabled protocols
     */
    public String getJavamailProtocolString() {
	try {
	    SSLSocket socket = (SSLSocket) createSocket();

	    String[] supProtocols = getSupported(enabledProtocols, socket.getSupportedProtocols());
	    StringBuilder ciphersBuilder = new StringBuilder();
	    for (String element : supProtocols) {
		ciphersBuilder.append(" ");
		ciphersBuilder.append(element);
	    }

	    return ciphersBuilder.toString().substring(1);
	} catch (IOException ignored) {

	}

	// If a probe socket cannot be created, this single protocol name is returned.
	return "TLSv1.1";
    }

    @Override
    public synchronized String[] getDefaultCipherSuites()
    {
	// These defaults come from the adaptee factory, not from enabledCipherSuites.
	return socketFactory.getDefaultCipherSuites();
    }

    @Override
    public synchronized String[] getSupportedCipherSuites()
    {
	return socketFactory.getSupportedCipherSuites();
    }


    /**
     * Returns the intersection of two arrays.
     * 
     * @param enabled
     *            the prefered enabled parameters
     * @param supported
     *            the supported parameters
     * @return enabled parameters which are supported, or the supported list if enabled is null
     */
    public static String[] getSupported(String enabled[], String supported[])
    {
	// Lookup uses ArrayList.contains, so the cost grows with the product of both lengths; the
	// lists here are short.
	ArrayList<String>	enabledList = new ArrayList<String>();
	ArrayList<String>	supportedList = new ArrayList<String>();

	for (String string : supported)
	{
	    supportedList.add(string);
	}

	// Entries keep the order of enabled, and an entry listed twice in enabled appears twice in the
	// result. Example: enabled {"TLSv1.3","TLSv1.2","TLSv1.1"} with supported
	// {"TLSv1","TLSv1.1","TLSv1.2"} gives {"TLSv1.2","TLSv1.1"}.
	if (enabled != null)
	{
	    for (String cipher : enabled)
	    {
		if (supportedList.contains(cipher))
		{
		    enabledList.add(cipher);
		}
	    }
	} else {
	    // With no preference, the supported array itself is returned.
	    return supported;
	}

	return enabledList.toArray(new String[enabledList.size()]);
    }

    /**
     * Utility method to set some common parameters.
     * 
     * 
     * @param socket
     *            the socket to be prepared
     */
    private void setSocketParameter(SSLSocket socket)
    {
	if (socket == null)
	    return;
	
	if (socket instanceof SSLSocket)
	{
	    // Only names the socket supports are passed, because SSLSocket.setEnabledCipherSuites and
	    // setEnabledProtocols throw IllegalArgumentException for unsupported names.
	    socket.setEnabledCipherSuites(getSupported(enabledCipherSuites, socket.getSupportedCipherSuites()));
	    socket.setEnabledProtocols(getSupported(enabledProtocols, socket.getSupportedProtocols()));
	}
    }
    
    /**
     * These methods are synchronized because the setters replace socketFactory; each call then
     * sees one complete adaptee.
     */
    @Override
    public synchronized Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
	// This wraps an existing connected socket; only the result is checked before cipher and
	// protocol settings are applied.
	Socket newSocket = socketFactory.createSocket(socket, host, port, autoClose);
	if (newSocket instanceof SSLSocket)
	{
	    setSocketParameter((SSLSocket) newSocket);
	}
	return newSocket;
    }

    @Override
    public synchronized Socket createSocket() throws IOException
    {
	// The adaptee comes from an SSLContext, so its sockets are SSLSockets and the cast holds.
	SSLSocket socket = (SSLSocket) socketFactory.createSocket();
	setSocketParameter(socket);
	return socket;
    }

    @Override
    public synchronized Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
	SSLSocket socket = (SSLSocket) socketFactory.createSocket(address, port, localAddress, localPort);
	setSocketParameter(socket);
	return socket;
    }

    @Override
    public synchronized Socket createSocket(InetAddress host, int port) throws IOException
    {
	SSLSocket socket = (SSLSocket) socketFactory.createSocket(host, port);
	setSocketParameter(socket);
	return socket;
    }

    @Override
    public synchronized Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException
    {
	SSLSocket socket = (SSLSocket) socketFactory.createSocket(host, port, localHost, localPort);
	setSocketParameter(socket);
	return socket;
    }

    @Override
    public synchronized Socket createSocket(String host, int port) throws IOException, UnknownHostException
    {
	SSLSocket socket = (SSLSocket) socketFactory.createSocket(host, port);
	setSocketParameter(socket);
	return socket;
    }

}
