package at.brirono.android.r2mail2.crypto;

import android.content.Context;
import android.preference.PreferenceManager;

import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.exceptions.CertificateChainException;
import at.brirono.android.r2mail2.exceptions.CertificateHostnameException;
import at.brirono.android.r2mail2.tasks.CertificateValidatorTask;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Custom trustmanager to allow comparing cert hostnames with wildcards and loosen cert check
 */
public class CustomTrustManager implements X509TrustManager {

    /**
     * Hostname to compare the cert hostname to
     */
    private String hostname;
    private boolean allowWildCards;
    private Context context;
    private String certHexSignature;
    private boolean trustall;
    private final FileLogger log = FileLogger.getInstance();


    /**
     * @param context
     *            the application context
     * @param hostname
     *            the hostname to check the cert against
     * @param trustall
     *            no validation at all, override all other options if true.
     * @param allowWildCards
     *            allow wildcard certs. Applies to this cert only.
     * @param certHexSignature
     *            certificate signatire to trust as hex string. can be anything acceptable to the keystore. 
     */
    public CustomTrustManager(Context context, String hostname, boolean allowWildCards, boolean trustall, String certHexSignature) {
	this.context = context;
	this.trustall = trustall;
	// hostname must not be null. It is lowercased so it compares equal to the lowercase CNs used
	// in validateHostname.
	this.hostname = hostname.toLowerCase();
	this.allowWildCards = allowWildCards;
	this.certHexSignature = certHexSignature;
    }

    /**
     * @param context
     *            the application context
     * @param hostname
     *            the hostname to check the cert against
     * @param trustall
     *            no validation at all, override all other options if true.
     * @param certHexSignature
     *            certificate signatire to trust as hex string. can be anything acceptable to the keystore. 
     */
    public CustomTrustManager(Context context, String hostname, boolean trustall, String certHexSignature) {
	// Wildcard names are allowed unless the five-argument constructor is used.
	this(context, hostname, true, trustall, certHexSignature);
    }

    /**
     * @param context
     *            the application context
     * @param hostname
     *            the hostname to check the cert against
     */
    public CustomTrustManager(Context context, String hostname) {
	this(context, hostname, true, false, null);
    }


    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException
    {
	// With trustall set, any client chain is accepted without checks.
	if (trustall)
	{
	    return;
	}
	validateCert(certificates, false, authType);
    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException
    {
	// trustall is tested first, so it overrides the signature pin, the hostname and the chain
	// checks.
	if (trustall)
	{
	    // chicken out
	    return;
	}

	
	// first check the signature. If it matches the allow
	if (validateCertSignature(certificates)) {
	    // cert is trusted so chicken out
	    return;
	}
	
	// Reached only when no pinned signature matched. A signature match skips both the hostname and
	// the chain checks. The hostname is checked before the chain, so a name mismatch is reported
	// as CertificateHostnameException.
	validateHostname(certificates, hostname);

	validateCert(certificates, true, authType);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
	// The cert database is opened, read and closed on every call.
	X509Certificate[] trustedRoots = R2Mail2.getCertDb(context).getTrustedRoots();
	R2Mail2.closeCertDb();
	return trustedRoots;
    }

    /**
     * check the signature of the first cert against the given signatire.
     * 
     * @param certificates
     *            the cert chain
     * @return true if the cert is trusted, false if the cert must be checked further
     * @throws CertificateException
     */
    private boolean validateCertSignature(X509Certificate[] certificates) throws CertificateException
    {

	// A null or empty chain throws even when no signature is configured.
	if (certificates != null && certificates.length > 0) {
	    if (certHexSignature == null) {
		return false;
	    }
	    
	    log.d("Validating certificate signature ...");
	    log.d("cert: " + toHex(certificates[0].getSignature()));
	    log.d("expected: " + certHexSignature);
	    
	    // The hex of the leaf certificate's signature value is compared ignoring case, so the
	    // expected value may be given in lower case.
	    return toHex(certificates[0].getSignature()).equalsIgnoreCase(certHexSignature);

	} else {
	    throw new CertificateException("No certificate chain to verify server certificate");
	}
    }


    /**
     * Validate the certificate for issuer and some properties. Uses the stored Preferences to identify the checks
     * 
     * @param certificates
     *            the certificateschain
     * @param serverCert
     *            indicates if the given cert chain is a servercert
     * @param authType
     *            the authtype for twitching the keyUsage of the server cert, if serverCert is true. (DHE|ECDHE = digSig, RSA = keyEnc || keyAgr, others = digSig || keyEnc ||
     *            keyAgr)
     * @throws CertificateException
     *             if the cert is invalid in any form
     */
    private void validateCert(X509Certificate[] certificates, boolean serverCert, String authType) throws CertificateException
    {

	// check for any validation option to be enabled
	String revokationCheckOrder = PreferenceManager.getDefaultSharedPreferences(context).getString("prefRevokationCheckOrder", "");
	// Preferences are read on every validation, so changes apply to the next handshake.
	boolean dlIssuerCert = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefDownloadIssuerCert", true);
	boolean useSystemRootStore = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefUseSystemRootStore", true);
	boolean keyStrictCertCheck = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefKeyStrictCertCheck", true);


	boolean doOCSP = false;
	boolean doCRL = false;
	String[] revokationOrder = context.getResources().getStringArray(R.array.revocationOrder);

	// An entry equal to revocationOrder[1] means CRL only, [2] OCSP only, [3] neither; any other
	// value enables both.
	if (revokationCheckOrder.equalsIgnoreCase(revokationOrder[1])) {
	    doCRL = true;
	} else if (revokationCheckOrder.equalsIgnoreCase(revokationOrder[2])) {
	    doOCSP = true;
	} else if (!revokationCheckOrder.equalsIgnoreCase(revokationOrder[3])) {
	    doOCSP = true;
	    doCRL = true;
	}


	// copy the certs into the list
	ArrayList<FullX509Certificate> cList = new ArrayList<FullX509Certificate>();
	for (X509Certificate c : certificates)
	{
	    cList.add(new FullX509Certificate(c));
	}

	ValidationResult.CertificateValidationResult certVal = CertificateValidatorTask.validateCert(context, doOCSP, doCRL, dlIssuerCert, useSystemRootStore, cList);

	// When the chain fails, CertificateChainException carrying the certificates is thrown, even if
	// the certificate itself was also invalid.
	if (certVal.certValid && certVal.chainValid)
	{
	    // cert is trusted
	    if (serverCert && keyStrictCertCheck)
	    {
		// Usage checks run only for server chains with strict checking on; otherwise a valid chain
		// returns here.
		if (certVal.sortedChain.isEmpty()) {
		    throw new CertificateException("Error could not find a certificate chain to a trusted root");
		}
		
		// The first entry of the sorted chain is taken as the server certificate. In getKeyUsage,
		// index 0 is digitalSignature, 2 keyEncipherment and 4 keyAgreement.
		boolean[] keyUsage = certVal.sortedChain.get(0).getKeyUsage();
		List<String> extendedKeyUsage = certVal.sortedChain.get(0).getExtendedKeyUsage();
		// check the key usage and certificate properties
		if (keyUsage != null) // check the key usage. cert must be a webserver cert
		{
		    // authType is matched by prefix, so "DHE_RSA" and "ECDHE_ECDSA" both need
		    // digitalSignature.
		    if (authType.startsWith("DHE") || authType.startsWith("ECDHE")) {
			if (!keyUsage[0]) {
			    log.e("Error server certificate does not have the required key usage digitalSignature for authtype " + authType);
			    throw new CertificateException("Server certificate does not have the required key usage - digSig for authtype " + authType);
			}
		    } else if (authType.startsWith("RSA"))  {

			if (!keyUsage[2] && !keyUsage[4]) {
			    log.e("Error server certificate does not have the required key usage");
			    throw new CertificateException("Server certificate does not have the required key usage - keyEnc or keyAgr for authtype " + authType);
			}

		    } else {
			if (!keyUsage[0] && !keyUsage[2] && !keyUsage[4]) {
			    log.e("Error server certificate does not have the required key usage");
			    throw new CertificateException("Server certificate does not have the required key usage - digSig, keyEnc or keyAgr for authtype " + authType);
			}
		    }

		    // there is a keyUSage, so we won't need to check for extended keyUSage
		    return;

		}

		// Extended key usage is checked only when there is no key usage; a certificate with
		// neither extension passes.
		if (extendedKeyUsage != null) {
		    if (!extendedKeyUsage.contains("1.3.6.1.5.5.7.3.1"))
		    {
			log.e("Error server certificate does not have the required extended key usage");
			throw new CertificateException("Server certificate does not have the required extended key usage - TLS Web server authentication");
		    }
		}
	    }
	} else if (!certVal.chainValid) {
	    log.e("Error validating certificate: " + certVal.getErrors());
	    throw new CertificateChainException(certVal.getErrors(), certificates);
	} else {
	    log.e("Error validating certificate: " + certVal.getErrors());
	    throw new CertificateException(certVal.getErrors());
	}
    }

    /**
     * several checks on the hostname and certificate. Checks are controlled by members of this class. see them for reference
     * 
     * @param certificates
     *            the cert(s) to check
     * @param host
     *            hostname of the server. An exception is thrown if this is null.
     * @throws CertificateException
     *             if the cert does not match the host
     */
    @SuppressWarnings("unchecked")
    private void validateHostname(X509Certificate[] certificates, String host) throws CertificateException
    {
	// without a hostname there is nothing to verify against
	if (host == null)
	{
	    // A null host fails rather than skipping the name check.
	    throw new CertificateException("No hostname to verify server certificate");
	}

	if (certificates != null && certificates.length > 0)
	{

	    // Only the first certificate of the chain is matched against the host.
	    FullX509Certificate certificate = new FullX509Certificate(certificates[0]);

	    // we need toc check only the first cert, which is the servercert. Java must check all the rest
	    // first, let's try the CNs
	    List<String>	certCNs = certificate.getLowerCNs();


	    // All CNs and SANs are collected without duplicates so the failure can list every name the
	    // certificate offers.
	    List<String> certSANs = new ArrayList<String>();

	    for (String cn : certCNs)
	    {
		if (cn.equals(host))
		{
		    return;
		} else if (allowWildCards && cn.startsWith("*.")) {
		    // A wildcard matches exactly one label. For "*.example.com" (13 chars) and
		    // "mail.example.com" (16 chars), the first dot must be at 16-13+1 = 4, which holds;
		    // "a.mail.example.com" needs the dot at 6 but has it at 1, so it fails.
		    if (allowWildCards && host.endsWith(cn.substring(1)) && host.indexOf('.') == host.length() - cn.length() + 1) {
			return;
		    }
		}
		if (!certSANs.contains(cn)) {
		    certSANs.add(cn);
		}
	    }

	    // now try, if there are SANs
	    List<String>SANs = certificate.getDNSNames();

	    for (String san : SANs)
	    {
		if (san.equals(host))
		{
		    return;
		} else if (allowWildCards && san.startsWith("*.")) {
		    if (host.endsWith(san.substring(1)) && host.indexOf('.') == host.length() - san.length() + 1) {
			return;
		    }
		}
		if (!certSANs.contains(san)) {
		    certSANs.add(san);
		}
	    }


	    // The exception carries the host, the collected names and the chain.
	    throw new CertificateHostnameException("Hostname " + host + " not found in server certificate", host, certSANs.toArray(new String[certSANs.size()]), certificates);
	} else {
	    throw new CertificateException("No certificate chain to verify server certificate");
	}
    }
    
    /**
     * A null input returns null. Output is uppercase with two digits per byte, for example 0x3C
     * gives "3C" and (byte)-1 gives "FF", because the masks strip sign extension.
     */
    public String toHex(byte[] bytes) {
	if (bytes == null) {
	    return null;
	}
	
	StringBuilder builder = new StringBuilder(bytes.length * 2);
	final String hex = "0123456789ABCDEF";
	for (byte b : bytes)
	{
	    builder.append(hex.charAt((b & 0xF0) >> 4));
	    builder.append(hex.charAt((b & 0x0F)));
	}        
	return builder.toString();
	}
}
