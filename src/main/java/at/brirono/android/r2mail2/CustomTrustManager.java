package at.brirono.android.r2mail2;

import android.content.Context;
import android.preference.PreferenceManager;

import at.brirono.android.r2mail2.exceptions.CertificateChainException;
import at.brirono.android.r2mail2.exceptions.CertificateHostnameException;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.tasks.CertificateValidatorTask;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * TrustManager to 
 * 
 * - verify against own truststore
 * - verify signature of certificate
 * - do revokation check with CRL and OCSP
 *
 */
public class CustomTrustManager implements X509TrustManager
{
	private Context context;
	private final FileLogger log=  new FileLogger();
	private boolean trustall;
	private String hostname;
	private boolean allowWildCards;
	private String certHexSignature;
	
	
	/**
	 * Hostname is stored lowercased, but names from the certificate are compared exactly, case
	 * included.
	 */
	public CustomTrustManager(Context context, String hostname, boolean allowWildcardsInHostname, boolean trustall, String certHexSig)
	{
		this.context = context;
		this.trustall = trustall;
		this.hostname = hostname.toLowerCase();
		this.allowWildCards = allowWildcardsInHostname;
		this.certHexSignature = certHexSig;
	}
	
	public CustomTrustManager(Context context, String hostname, boolean trustall, String certHexSig)
	{
		this(context, hostname, true, trustall, certHexSig);
	}
	
	public CustomTrustManager(Context context, String hostname)
	{
		this(context, hostname, true, false, null);
	}

	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		
		if(!trustall)
		{
			validateCert(chain,false); // TODO: rethink this
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
				
		// With trustall every server chain is accepted without any check.
		if(trustall)
		{
			return;
		}
		// A match on the configured leaf signature, checked against its issuer in the chain,
		// accepts the chain at once. Hostname and revocation checks are then skipped.
		if(validateCertSignature(chain)) // no need to check further
		{
			return;
		}
			
		// Hostname is checked before the costlier path and revocation validation.
		validateHostname(chain, hostname); /* throws an exception when it fails */
			
		validateCert(chain, true); /* throws an exception when it fails*/		
	}
	

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The certificate database is opened and closed on every call.
		X509Database db = R2Mail2.getCertDb(context);
		X509Certificate[] trustedcerts = db.getTrustedRoots();
		R2Mail2.closeCertDb();
		return trustedcerts;	
	}

	private boolean validateCertSignature(X509Certificate[] chain) throws CertificateException {
		if(chain == null || chain.length == 0) {
			throw new CertificateException("No certificate chain to verify server certificate");
		}
		if(this.certHexSignature != null) {
			// The leaf's signature bytes in uppercase hex. The comparison ignores case, so a
			// lowercase setting also matches.
			String certSig = toHex(chain[0].getSignature());
			if(certSig.equalsIgnoreCase(certHexSignature) && isSignatureValidInChain(chain)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks that the signature of the first certificate verifies with the key
	 * of its issuer found in the chain (or its own key when self-signed)
	 */
	private boolean isSignatureValidInChain(X509Certificate[] chain) {
		X509Certificate leaf = chain[0];
		// The leaf is itself a candidate, so a self-signed leaf verifies with its own key. Null
		// entries are skipped.
		for(X509Certificate candidate : chain) {
			if(candidate == null || !candidate.getSubjectX500Principal().equals(leaf.getIssuerX500Principal())) {
				continue;
			}
			try {
				leaf.verify(candidate.getPublicKey());
				return true;
			} catch (GeneralSecurityException e) {
				// try the next candidate
			}
		}
		return false;
	}
	
	/**
	 * Check if we can find a trusted root in the chain and if all signatures
	 * are valid and if none of the certs was revoked
	 * 
	 * Does an OCSP and or CRL check if enabled in Options
	 */
	private void validateCert(X509Certificate[] chain, boolean isServer) throws CertificateException {
		// The default "" matches no entry, so both OCSP and CRL stay enabled. The resource array
		// needs at least four entries.
		String revokCheck = PreferenceManager.getDefaultSharedPreferences(context).getString("prefRevokationCheckOrder", "");
		boolean downloadIssuer = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefDownloadIssuerCert", true);
		boolean includeSystemRoots = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefUseSystemRootStore", true);
		boolean checkKeyusage = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefKeyStrictCertCheck", true);

		boolean crl = true;
		boolean ocsp = true;
		String[] revocationOrders = context.getResources().getStringArray(R.array.revocationOrder);
		
		if(revokCheck.equalsIgnoreCase(revocationOrders[1]))  // TODO: fix this ugly stuff 
		{
			ocsp = false;
		}
		else if(revokCheck.equalsIgnoreCase(revocationOrders[2]))
		{
			crl = false;
		}
		else if(revokCheck.equalsIgnoreCase(revocationOrders[3]))
		{
			ocsp = false;
			crl = false;
		}
		
		ArrayList<FullX509Certificate> certChain = new ArrayList<FullX509Certificate>();
		  		
		for(X509Certificate cert : chain)
		{
			FullX509Certificate fullcert = new FullX509Certificate(cert);
			certChain.add(fullcert);
		}
				
		ValidationResult.CertificateValidationResult result =
				CertificateValidatorTask.validateCert(context, ocsp, crl, downloadIssuer, includeSystemRoots, certChain);
		
		// Chain errors take precedence and carry the chain with them. Other failures raise a plain
		// CertificateException.
		if(!result.certValid || !result.chainValid)
		{
			if(!result.chainValid)
			{
				log.e("Error validating certificate: " +  result.getErrors());
				throw new CertificateChainException(result.getErrors(), chain);
			}
			else
			{
				log.e("Error validating certificate: " +  result.getErrors());
				throw new CertificateException(result.getErrors());
			}
		}
		else // valid cert -
		{
			//TODO: extract signature to display on first connections/new server.
			
			if(isServer && checkKeyusage) // check if this is a valid TLS Server Certificate 
			{
				if(result.sortedChain.isEmpty())
				{
					throw new CertificateException("Error could not find a certificate chain to a trusted root");
				}
				// Index 0 of the sorted chain is taken as the server certificate.
				boolean[] keyusage = result.sortedChain.get(0).getKeyUsage(); //TODO: revise?
				List<String> extkeyusage = result.sortedChain.get(0).getExtendedKeyUsage();
				
				if(keyusage != null) 
				{
					//DigitalSignature, KeyAgreement or KeyEncipherment required
					if(!keyusage[0] && !keyusage[2] && !keyusage[4])
					{
						log.e("Error server certificate does not have the required key usage");
						throw new CertificateException("Server certificate does not have the required key usage - keyEnc or keyAgr");
					}
				}
				else
				{
					//TODO: check, if we are only looking for the extended key usage then?
					if(extkeyusage != null)
					{
						//TLS Web Server Authentication OID
						if(!extkeyusage.contains("1.3.6.1.5.5.7.3.1"))
						{
							log.e("Error server certificate does not have the required extended key usage");
							throw new CertificateException("Server certificate does not have the required extended key usage - TLS Web server authentication");
						}
					}
				}
			}
		}
	}
	
	private void validateHostname(X509Certificate[] chain, String hostname) throws CertificateException
	{
		if(hostname == null)
		{
			throw new CertificateException("No hostname to verify server certificate");
		}
		
		if(chain == null || chain.length == 0)
		{
			throw new CertificateException("No certificate chain to verify server certificate");
		}
		FullX509Certificate fullcert = new FullX509Certificate(chain[0]);
		List<String> hostnames = new ArrayList<String>();
		
		for(String s : fullcert.getCNs()) // CN
		{
			if(s.equals(hostname))
			{
				return;
			}
			else if(allowWildCards)
			{
				if(s.startsWith("*."))
				{
					if(allowWildCards)
					{
						// A wildcard covers exactly one leftmost label. For "*.example.com" (13
						// chars) and "mail.example.com" (16), the first '.' must sit at 16-13+1=4,
						// and it does. For "a.b.example.com" it sits at 1, not 3, so it is
						// rejected.
						if(hostname.endsWith(s.substring(1)) && hostname.indexOf('.') == hostname.length() - s.length() + 1)
						{
							return;
						}
					}
				}
			}
			
			// Collects distinct names for the exception, so they can be shown to the user.
			if(!hostnames.contains(s)) {
				hostnames.add(s);
			}
		}
		
		for(String s: fullcert.getDNSNames()) // subject alternative DNS names
		{
			if(s.equals(hostname))
			{
				return;
			}
			else if(allowWildCards)
			{
				if(s.startsWith("*."))
				{
					if(hostname.endsWith(s.substring(1)) && hostname.indexOf('.') == hostname.length() - s.length() + 1)
					{
						return;
					}
				}
			}
			
			if(!hostnames.contains(s)) {
				hostnames.add(s);
			}
		}
		
		/** TODO: URI/IP Address Support ?? **/
		
		throw new CertificateHostnameException("Hostname " + hostname + " not found in server certificate", hostname, 
				hostnames.toArray(new String[hostnames.size()]), chain);
	}

	/**
	 * Converts bytes to an uppercase hex string, or null for null input
	 */
	public String toHex(byte[] raw)
	{
		final String HEXES = "0123456789ABCDEF";
		if(raw != null)
		{
			final StringBuilder hex = new StringBuilder(2 * raw.length);
			for(final byte b : raw)
			{
				// Masking with 0xF0 keeps sign extension out of the shift. Byte 0xA5 gives "A5".
				hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
			}
			return hex.toString();
		}
		return null;
	}

}
