/*
 * Builds a JavaMail SMTP session from an account's outgoing-server settings and uses it to send
 * messages or to check that a connection can be made. The constructor does all setup once: it
 * builds a custom SSL socket factory and sets host, port, timeouts, the EHLO name, the TLS mode
 * and the authentication properties. It then creates the Session from which sendEmail and
 * testConnection each open a new transport. The socket factory is kept in a field so that
 * testConnection can reuse it to probe the server after a handshake failure.
 */
package at.brirono.android.r2mail2.transport;

import android.content.Context;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.crypto.CustomKeyManager;
import at.brirono.android.r2mail2.crypto.CustomSSLSocketFactory;
import at.brirono.javamailext.auth.SaslProvider;

import com.sun.mail.smtp.SMTPTransport;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class SmtpTransport implements Constants {
    private final String TAG;
    private final Session session;
    private final Account account;
    private static final FileLogger log = FileLogger.getInstance();
    private final Context context;
    /**
     * Stays null if building the factory throws a GeneralSecurityException; then no socket factory
     * property is set and testConnection skips its handshake probe.
     */
    private CustomSSLSocketFactory sf = null;

    public SmtpTransport(Context context, Account account, CallbackHandler handler) {
        this.account = account;
        this.context = context;
        TAG = "SMTP Transport " + account.getAccountName();

        Properties props = new Properties();

        try {
            // Picks one of three factory constructors: an outSecurity value ending in "(trust
            // all)" passes true, a stored trusted certificate is handed over when present, and
            // otherwise only the host is given.
            if (account.getOutSecurity().endsWith("(trust all)")) {
                sf = new CustomSSLSocketFactory(context, account.getOutHost(), true);
            } else if (account.getSSLTrustedCertOut() != null) {
                sf = new CustomSSLSocketFactory(context, account.getOutHost(), account.getSSLTrustedCertOut());
            } else {
                sf = new CustomSSLSocketFactory(context, account.getOutHost());
            }

            if (R2Mail2.ENABLE_WEAK_CIPHERS) {
                sf.enableWeakCiphersAndProtocols(true);
            }

            // The ciphersuites property is written only when the account restricts suites; its
            // string is read back from the factory after setEnabledCipherSuites, so the factory
            // and JavaMail agree on the list.
            if (account.getSslEnabledCiphersOut() != null) {
                sf.setEnabledCipherSuites(account.getSslEnabledCiphersOut());
                props.put("mail.smtp.ssl.ciphersuites", sf.getJavamailCipherSuitesString());
            }

            // Set whenever the factory was built, even without an account cipher list, so the
            // protocol list always comes from the factory in that case.
            props.setProperty("mail.smtp.ssl.protocols", sf.getJavamailProtocolString());

            // A client certificate is attached only when an ID of 0 or more and a password are
            // both stored, so -1 means none. A failure here is logged and reported through the
            // handler if one was given, and the session is still built without a client key.
            if (account.getSslClientCertID() > -1 && account.getSslClientCertPass() != null) {
                try {
                    sf.setKeyManagers(new KeyManager[]{new CustomKeyManager(context, handler, account.getSslClientCertID(), account.getSslClientCertPass())});
                } catch (Exception e) {
                    log.e("Error setting up certificate for client authentictaion: " + e.getMessage(), e.getStackTrace());
                    if (handler != null) {
                        handler.showError(context.getString(R.string.transport_error_setting_ssl_client_cert));
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            // A security failure here leaves sf null and the constructor carries on, so the
            // session is built without the custom socket factory.
            log.e("Error creating new Trustmanager for custom cert verification: " + e.getMessage(), e.getStackTrace());
        }

        props.put("mail.smtp.host", account.getOutHost());
        props.put("mail.smtp.port", account.getOutPort());

        // Starts as "smtp" and becomes "smtps" only in the SSL/TLS branch below; it is used only
        // to build property names in the OAUTH2 branch.
        String protocol = "smtp";

        props.put("mail.transport.protocol", "smtp");
        // Both values are in milliseconds, so the connect and each read wait at most 30 seconds.
        props.put("mail.smtp.connectiontimeout", "30000");
        props.put("mail.smtp.timeout", "30000");

        if (sf != null) {
            props.put("mail.smtp.ssl.socketFactory", sf);
            // With fallback off, JavaMail does not retry with another socket factory if this one
            // fails.
            props.put("mail.smtp.socketFactory.fallback", false);
        }

        // An EHLO hostname stored on the account wins; otherwise a name is derived from the
        // device's own interface addresses.
        if (account.getEHLOHostname() != null) {
            log.i("Hostname: " + account.getEHLOHostname());
            props.put("mail.smtp.localhost", account.getEHLOHostname());
        } else {
            try {
                Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
                boolean doBreak = false;
                while (allNetInterfaces.hasMoreElements()) {
                    NetworkInterface netInterface = allNetInterfaces.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = netInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String hostName = inetAddress.getHostName();
                            if (hostName.equals(inetAddress.getHostAddress())) {
                                if (inetAddress instanceof Inet6Address) {
                                    if (hostName.contains("%")) {
                                        // The text after % is the interface scope, which an
                                        // address literal cannot carry, so only the part before it
                                        // is kept.
                                        hostName = "[IPv6:" + hostName.split("%")[0] + "]";
                                    } else {
                                        hostName = "[IPv6:" + hostName + "]";
                                    }
                                } else {
                                    hostName = "[" + hostName + "]";
                                    doBreak = true;
                                }
                            }
                            log.i("Hostname: " + hostName);
                            props.put("mail.smtp.localhost", hostName);
                            if (doBreak) {
                                break;
                            }
                        }
                    }
                    if (doBreak) {
                        break;
                    }
                }
            } catch (SocketException e) {
                // If the interfaces cannot be listed, mail.smtp.localhost may stay unset and
                // JavaMail then chooses the local name itself.
                log.e("Error getting hostname use localhost");
            }
        }
        // Values starting with "SSL/TLS" or equal to SECURITY_TLS use TLS from the first byte.
        // STARTTLS values make the upgrade mandatory, so the connect fails instead of going on in
        // clear text when the server does not offer it. Any other value is plain SMTP.
        if (account.getOutSecurity().startsWith("SSL/TLS") || account.getOutSecurity().equals(Account.SECURITY_TLS)) {
            log.i("R2Mail2", "smtp doing SSL");
            props.put("mail.smtp.ssl.enable", "true");
            protocol = "smtps";
        } else if (account.getOutSecurity().startsWith("STARTTLS") || account.getOutSecurity().equals(Account.SECURITY_STARTTLS)) {
            log.i("R2Mail2", "smtp doing STARTLS");
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
        } else {
            log.i("R2Mail2", "smtp doing SMTP Plain");
        }

        // Entry 0 of accountAuthMethods means no authentication; any other value turns on SMTP
        // AUTH with an authenticator that holds the username and a password or token.
        if (!context.getResources().getStringArray(R.array.accountAuthMethods)[0].equals(account.getOutAuthentication())) {
            props.put("mail.smtp.auth", "true");
            String password = account.getOutPassword();

            // Entry 1 of accountAuthMethodsNoNone selects challenge-response login: PLAIN is
            // disabled, the SASL provider is registered and SASL is limited to the two CRAM-MD5
            // mechanisms.
            if (account.getOutAuthentication().equalsIgnoreCase(context.getResources().getStringArray(R.array.accountAuthMethodsNoNone)[1])) {
                props.setProperty("mail.smtp.auth.plain.disable", "true");
                SaslProvider.addProvider();
                props.setProperty("mail.smtp.sasl.enable", "true");
                props.setProperty("mail.smtp.sasl.mechanisms", "CRAM-MD5 CRAM-MD5-HASHED");
            } else if (account.getOutAuthentication().equalsIgnoreCase("OAUTH2")) {
                props.setProperty("mail." + protocol+ ".auth.plain.disable", "true");
                SaslProvider.addProvider();
                props.setProperty("mail.smtp.auth.mechanisms", "XOAUTH2"); // android-mail does XOAUTH2 itself; the transport is always "smtp"
                props.setProperty("mail.smtp.sasl.enable", "false"); // android-mail has no SASL: with it enabled the login fails
                props.setProperty("mail." + protocol+ ".sasl.mechanisms", "XOAUTH2");

                // The stored password is replaced by an access token fetched once here, so the
                // session uses that same token for its whole life; the helper is disposed right
                // after.
                OAuthHelper oAuthHelper = new OAuthHelper(context, account);
                password = oAuthHelper.getValidAccessToken();
                oAuthHelper.dispose();
            }

            session = Session.getInstance(props, createAuthenticator(account.getOutUsername(), password));
        } else {
            props.put("mail.smtp.auth", "false");
            session = Session.getInstance(props);
        }
    }

    /**
     * Hands out the same fixed credentials on every request; the password is captured when the
     * session is built.
     */
    private Authenticator createAuthenticator(final String userName, final String password) {
        return new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(userName, password);
            }
        };
    }

    /**
     * Rejects a null message or one without recipients before any network work, then opens a new
     * connection on each call and sends to every recipient taken from the message headers.
     */
    public void sendEmail(MimeMessage message) throws MessagingException {
        if (message == null) {
            log.e("error sending message - message is NULL");
            throw new MessagingException("Error sending message - message is NULL");
        }

        if (message.getAllRecipients() == null || message.getAllRecipients().length == 0) {
            log.e("error sending message - cannot get recipients from message");
            throw new MessagingException("Error sending message - recipients are NULL or empty");
        }

        log.i("R2Mail2", "Trying to connect to SMTP Server " + account.getOutHost() + ": " + account.getOutPort() + " using security " + account.getOutSecurity() + " and authentication " + account.getOutAuthentication());
        javax.mail.Transport transport = session.getTransport();
        transport.connect();
        try {
            transport.sendMessage(message, message.getAllRecipients());
        } catch (SendFailedException e) {
            log.e("Error sending email: " + e.getMessage(), e.getStackTrace());
            Address[] validAdresses = e.getValidSentAddresses();
            if (validAdresses != null) {
                log.d("Valid Addresses:");
                for (Address addr : e.getValidSentAddresses()) {
                    if (addr instanceof InternetAddress) {
                        log.d("..." + addr.toString());
                    }
                }
            }
            if (e.getInvalidAddresses() != null) {
                log.d("Invalid Addresses:");
                for (Address addr : e.getInvalidAddresses()) {
                    if (addr instanceof InternetAddress) {
                        log.d("..." + addr.toString());
                    }
                }
            }
            throw e;
        }
        log.i("R2Mail2", "smtptransport - Email successfully sent");
        transport.close();
    }

    /**
     * Opens one connection to check settings and credentials. On failure it logs the details and
     * the host's resolved addresses, then throws a MessagingException built from
     * transport_error_connecting with host, port, user, security and a reason, keeping the nested
     * exception as the cause. The cast holds because mail.transport.protocol is set to smtp.
     */
    public void testConnection() throws MessagingException {
        SMTPTransport transport = (SMTPTransport) session.getTransport();

        try {
            transport.connect();
        } catch (MessagingException e) {
            log.e(TAG, "Error connecting to server " + account.getOutHost() + ":" + account.getOutPort() +
                    " with username '" + account.getOutUsername() + "' and '" +
                    account.getOutAuthentication() + "' password  using " + account.getOutSecurity());
            log.e(TAG, "Error: " + e.getMessage(), e.getStackTrace());
            try {
                InetAddress[] addresses = InetAddress.getAllByName(account.getOutHost());
                log.d("Found following ips for hostname " + account.getOutHost());
                for (InetAddress address : addresses) {
                    log.d("IP: " + address.getHostAddress());
                }
            } catch (UnknownHostException nohost) {
                log.e("Error unknown hostname: " + e.getMessage(), e.getStackTrace());
            }

            // JavaMail carries the low-level cause as the next exception; an SSLHandshakeException
            // there gets a specific explanation instead of the plain exception message.
            Exception next = e.getNextException();

            String message = null;
            if (next != null && next instanceof SSLHandshakeException) {
                // The probe runs only for non-STARTTLS security with an existing factory while
                // weak ciphers are off globally. It widens the factory held in sf, the same object
                // placed in the session properties, to every supported suite and opens a direct
                // socket to read the negotiated protocol and cipher. If both are on the weak lists
                // and at least one is missing from the normally enabled lists, the user is told
                // the server offers only weak options.
                if (!R2Mail2.ENABLE_WEAK_CIPHERS && !account.getOutSecurity().equals("STARTTLS") && !account.getOutSecurity().equals(Account.SECURITY_STARTTLS) && sf != null) {
                    sf.enableWeakCiphersAndProtocols(true);
                    sf.setEnabledCipherSuites(sf.getSupportedCipherSuites());
                    try {
                        SSLSocket sock = (SSLSocket) sf.createSocket(account.getOutHost(), Integer.valueOf(account.getOutPort()));
                        SSLSession session = sock.getSession();
                        String protocol = session.getProtocol();
                        String cipher = session.getCipherSuite();
                        if (Arrays.asList(CustomSSLSocketFactory.WEAK_CIPHERS).contains(cipher) && Arrays.asList(CustomSSLSocketFactory.WEAK_PROTOCOLS).contains(protocol)
                                && (!Arrays.asList(CustomSSLSocketFactory.ENABLED_CIPHERS).contains(cipher) || !Arrays.asList(CustomSSLSocketFactory.ENABLED_PROTOCOLS).contains(protocol))) {
                            message = "The server only support weak ciphers or protocols (i.e.: " + " " + protocol + " / " + cipher + "). You can enable weak ciphers in security settings if the server only supports old SSL protocols.";
                        }
                        log.d("successfully created connection to " + account.getOutHost() + " with " + protocol + " and " + cipher);
                    } catch (IOException ignore) {
                    }
                }
                // When the probe gives no result, a generic handshake message is used, and a
                // settings hint is appended only while weak ciphers are off.
                if (message == null) {
                    message = "Error during SSL handshake, please verify that you are connecting to an SSL enabled port and that the used ciphers are compatible.";
                    if (!R2Mail2.ENABLE_WEAK_CIPHERS) {
                        message += " You can try to enable weak ciphers in security settings if the server only supports old SSL protocols.";
                    }
                }
            } else {
                message = e.getMessage();
            }
            throw new MessagingException(context.getString(R.string.transport_error_connecting, account.getOutHost(), account.getOutPort(), account.getOutUsername(), account.getOutSecurity(), message), next);
        } finally {
            // Runs whether connect succeeded or threw, so each test releases its transport.
            transport.close();
        }
    }
}
