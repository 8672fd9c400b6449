package at.brirono.ews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import microsoft.exchange.webservices.data.EmailMessage;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.ExchangeServiceBase;
import microsoft.exchange.webservices.data.ItemId;
import microsoft.exchange.webservices.data.MimeContent;
import microsoft.exchange.webservices.data.PropertySet;

import org.apache.commons.httpclient.ConnectionPoolTimeoutException;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.bouncycastle.util.io.Streams;

/**
 * What the project needs from an ExchangeService and the library (whose ExchangeService is final)
 * lacks, with the service as first argument: TLS settings of its own (trust all, a trust manager,
 * a key manager for a client certificate), a directory for streamed content, MIME content read from
 * a stream, and an item's MIME content bound into a stream.
 */
public final class ExchangeServices
{
	/**
	 * Accepts every chain; it is used only while trustAll is set.
	 */
	private static final TrustManager TRUST_ALL = new X509TrustManager()
	{
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	};

	private ExchangeServices()
	{
	}

	/**
	 * Accepts every server certificate when true; takes precedence over the trust manager. Applies
	 * to connections opened afterwards, as do the other TLS settings.
	 */
	public static void setTrustAll(ExchangeService service, boolean trustAll)
	{
		Connections connections = connections(service);
		synchronized (connections)
		{
			connections.trustAll = trustAll;
			// The next TLS socket builds a new factory with the new settings; pooled connections
			// that are already open keep the old ones.
			connections.sslSocketFactory = null;
		}
	}

	/**
	 * Checks server certificates with this trust manager; null uses the platform's.
	 */
	public static void setTrustManager(ExchangeService service, TrustManager trustManager)
	{
		Connections connections = connections(service);
		synchronized (connections)
		{
			connections.trustManager = trustManager;
			connections.sslSocketFactory = null;
		}
	}

	/**
	 * Offers the client certificate of this key manager; null offers none.
	 */
	public static void setKeyManager(ExchangeService service, KeyManager keyManager)
	{
		Connections connections = connections(service);
		synchronized (connections)
		{
			connections.keyManager = keyManager;
			connections.sslSocketFactory = null;
		}
	}

	/**
	 * Sets the directory where content streamed into the service is spooled (created if missing);
	 * null uses the system temp directory.
	 */
	public static void setHTTPFileCacheDir(ExchangeService service, File dir)
	{
		if (dir != null)
		{
			dir.mkdirs();
		}
		// No lock is needed here: the field is volatile and is read on its own.
		connections(service).httpFileCacheDir = dir;
	}

	public static void clearHTTPFileCacheDir(ExchangeService service)
	{
		connections(service).httpFileCacheDir = null;
	}

	/**
	 * MIME content read from the stream. The library's MimeContent keeps content only from its
	 * constructor (its setContent drops the value), and holds it as one byte array: the stream is
	 * spooled into a file of the service's cache directory first, so the array is allocated once in
	 * its exact size. The file is deleted afterwards; the stream is left open.
	 */
	public static MimeContent readMimeContent(ExchangeService service, InputStream in) throws IOException
	{
		// With a null directory, createTempFile uses the system temp directory.
		File spool = File.createTempFile("ews", ".mime", connections(service).httpFileCacheDir);
		try
		{
			try (OutputStream out = new FileOutputStream(spool))
			{
				Streams.pipeAll(in, out);
			}
			// The length is read after the output stream is closed, so it counts every byte
			// written.
			byte[] content = new byte[(int) spool.length()];
			try (InputStream spooled = new FileInputStream(spool))
			{
				Streams.readFully(spooled, content);
			}
			return new MimeContent(null, content);
		}
		finally
		{
			// Runs even when copying fails, so no spool file is left behind.
			spool.delete();
		}
	}

	/**
	 * Binds the item with the property set, which has to hold the MIME content, writes that content
	 * to the stream and closes the stream.
	 */
	public static void bind(ExchangeService service, ItemId id, PropertySet propertySet, OutputStream out)
			throws Exception
	{
		try
		{
			out.write(EmailMessage.bind(service, id, propertySet).getMimeContent().getContent());
		}
		finally
		{
			// Closed even when binding or writing fails.
			out.close();
		}
	}

	/**
	 * The service's connection manager, which holds its settings. The library opens https
	 * connections with a socket factory of its own that knows only the platform trust store,
	 * registered anew for every request; but all its connections come from the service's connection
	 * manager (a private field without a setter). So on first use that manager is replaced by one
	 * that puts the service's own socket factory under every https connection.
	 */
	private static synchronized Connections connections(ExchangeService service)
	{
		try
		{
			// The library's private field name; if it is missing, the IllegalStateException below
			// follows instead of a silent fallback.
			Field field = ExchangeServiceBase.class.getDeclaredField("simpleHttpConnectionManager");
			field.setAccessible(true);
			// Replaced only once, so every later call returns the same manager and the settings
			// stay with the service. The method is static synchronized so that two threads cannot
			// each install a manager and lose the settings of one.
			if (!(field.get(service) instanceof Connections))
			{
				field.set(service, new Connections());
			}
			return (Connections) field.get(service);
		}
		catch (ReflectiveOperationException e)
		{
			// Going on would silently ignore the TLS settings.
			throw new IllegalStateException("Unexpected EWS library: no connection manager field", e);
		}
	}

	private static class Connections extends MultiThreadedHttpConnectionManager
	{
		/**
		 * 443 is only the protocol default: getConnectionWithTimeout keeps the port of the
		 * request.
		 */
		private final Protocol https = new Protocol("https", (ProtocolSocketFactory) new TlsSocketFactory(), 443);
		private boolean trustAll = false;
		private TrustManager trustManager = null;
		private KeyManager keyManager = null;
		private SSLSocketFactory sslSocketFactory = null;
		/**
		 * Volatile because it is written and read without the lock.
		 */
		private volatile File httpFileCacheDir = null;

		@Override
		public HttpConnection getConnectionWithTimeout(HostConfiguration hostConfiguration, long timeout)
				throws ConnectionPoolTimeoutException
		{
			HostConfiguration config = hostConfiguration;
			// Only secure protocols get the own socket factory; plain http connections pass
			// through unchanged.
			if (config.getProtocol() != null && config.getProtocol().isSecure())
			{
				// The copy leaves the caller's configuration unchanged.
				config = new HostConfiguration(hostConfiguration);
				config.setHost(hostConfiguration.getHost(), hostConfiguration.getPort(), https);
			}
			return super.getConnectionWithTimeout(config, timeout);
		}

		private synchronized SSLSocketFactory getSSLSocketFactory() throws IOException
		{
			if (sslSocketFactory == null)
			{
				try
				{
					SSLContext context = SSLContext.getInstance("TLS");
					// A null array makes SSLContext use the platform's default key or trust
					// managers. trustAll is checked first, so it wins over a set trust manager.
					context.init((keyManager != null ? new KeyManager[]{keyManager} : null),
							(trustAll ? new TrustManager[]{TRUST_ALL}
									: trustManager != null ? new TrustManager[]{trustManager} : null), null);
					sslSocketFactory = context.getSocketFactory();
				}
				catch (GeneralSecurityException e)
				{
					throw new IOException("Error setting up TLS: " + e.getMessage(), e);
				}
			}
			return sslSocketFactory;
		}

		/**
		 * A plain connection (with the library's connect timeout), then TLS on top with the
		 * service's settings. The layered form also serves tunnels through a proxy.
		 */
		private class TlsSocketFactory implements SecureProtocolSocketFactory
		{
			@Override
			public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
					HttpConnectionParams params) throws IOException
			{
				Socket socket = new Socket();
				// A null address with port 0 binds any local address to an ephemeral port.
				socket.bind(new InetSocketAddress(localAddress, localPort));
				// A timeout of 0 waits without limit.
				socket.connect(new InetSocketAddress(host, port), (params != null ? params.getConnectionTimeout() : 0));
				// With autoClose true, closing the TLS socket also closes the plain one.
				return createSocket(socket, host, port, true);
			}

			@Override
			public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
					throws IOException
			{
				return createSocket(host, port, localAddress, localPort, null);
			}

			@Override
			public Socket createSocket(String host, int port) throws IOException
			{
				return createSocket(host, port, null, 0, null);
			}

			@Override
			public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
			{
				SSLSocketFactory factory;
				boolean verifyHost;
				// The settings are read under the lock that the setters hold, so the factory and
				// verifyHost come from the same settings.
				synchronized (Connections.this)
				{
					factory = getSSLSocketFactory();
					// The host name is checked only with the platform's trust; a trust manager of
					// its own or trust all leaves that check out.
					verifyHost = !trustAll && trustManager == null;
				}
				SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
				if (verifyHost)
				{
					SSLParameters parameters = sslSocket.getSSLParameters();
					// "HTTPS" makes the handshake check the server certificate against the host
					// name.
					parameters.setEndpointIdentificationAlgorithm("HTTPS");
					sslSocket.setSSLParameters(parameters);
				}
				return sslSocket;
			}
		}
	}
}
