/*
 * Fetches X.509 certificates and CRLs over HTTP or LDAP, and asks an OCSP responder whether a
 * certificate serial is revoked. downloadCert and downloadCRL choose the transport from the URL
 * prefix, read the whole result into memory and parse it; any other prefix returns null. checkOCSP
 * builds a SHA-1 based request for the serial under the given issuer and posts it. It then checks
 * that the responder's signature leads back to the issuer and maps the matching single response to
 * one of the OCSP_* codes. All methods are static and share no state.
 */
package at.brirono.android.r2mail2;

import at.brirono.javax.naming.NamingException;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CertCrlOcspDownloader {

    /**
     * Return codes of checkOCSP; OCSP_ERROR covers every transport, format, signature or no-match
     * failure and is not a revocation verdict.
     */
    public static final int OCSP_UNKNOWN = 0;
    public static final int OCSP_VALID = 1;
    public static final int OCSP_REVOKED = 2;
    public static final int OCSP_ERROR = -1;

    /**
     * Download an X509 Certificate
     *
     * @param url   - URL from which to dowload cert
     * @return - Downloaded certificate
     * @throws IOException
     * @throws CertificateException
     * @throws NamingException
     */
    public static FullX509Certificate downloadCert(String url) throws IOException, CertificateException, NamingException {
        // Stays null for a URL starting with neither http nor ldap; the LDAP branch also returns
        // it unchanged when the search finds no entry or attribute.
        FullX509Certificate certificate = null;
        // The prefix test also matches https URLs, whose connection class is a subtype of
        // HttpURLConnection, so the cast below holds for both.
        if (url.startsWith("http")) {
            URL uri = new URL(url);
            HttpURLConnection c = (HttpURLConnection) uri.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(10000);
            c.connect();

            InputStream is = c.getInputStream();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 at end of stream; only bytesRead bytes of each chunk are copied, so
            // a short final read of, say, 300 bytes adds exactly 300.
            while ((bytesRead = is.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            is.close();
            // A body beginning with the PEM header goes to the String constructor as text, decoded
            // with the platform charset; any other body goes as raw bytes.
            if (bos.toString().startsWith("-----BEGIN CERTIFICATE-----"))
                certificate = new FullX509Certificate(bos.toString());
            else
                certificate = new FullX509Certificate(bos.toByteArray());
        } else if (url.startsWith("ldap")) {
            LDAPURL ldapurl;
            try {
                ldapurl = new LDAPURL(url);
                LDAPConnection c = new LDAPConnection();
                // A URL without a host returns null before any connection is attempted.
                if (ldapurl.getHost() == null) return certificate;
                c.connect(ldapurl.getHost(), ldapurl.getPort());
                if (c.isConnected()) {
                    // toSearchRequest builds the search from the base DN, scope, filter and
                    // attributes carried in the URL.
                    SearchResult result = c.search(ldapurl.toSearchRequest());
                    byte[] certbytes;
                    String b = ";binary";
                    // The default attribute is cACertificate;binary; if the URL names attributes,
                    // the first one replaces it, e.g. a URL ending in ?userCertificate reads
                    // userCertificate.
                    String inc = "cACertificate" + b;
                    if (ldapurl.getAttributes().length > 0) inc = ldapurl.getAttributes()[0];
                    if (result != null) {
                        List<SearchResultEntry> certs = result.getSearchEntries();
                        // Only the first entry is used, and getAttributeValueBytes yields that
                        // attribute's first value; further entries and values are ignored.
                        if (certs.size() > 0 && (certbytes = certs.get(0).getAttributeValueBytes(inc)) != null)
                            return new FullX509Certificate(certbytes);
                    }
                } else {
                    throw new IOException("Error getting certificate from LDAP " + url + " : cannot connect!");
                }
            } catch (LDAPException e) {
                // LDAP failures reach the caller as IOException carrying the URL, without the
                // original exception attached as cause.
                throw new IOException("Error getting certificate from LDAP " + url);
            }
        }
        return certificate;
    }

    /**
     * Download a CRL
     *
     * @param url - URL from which to download CRL
     * @return - Downloaded CRL
     * @throws CRLException
     * @throws CertificateException
     * @throws IOException
     * @throws NamingException
     */
    public static X509CRL downloadCRL(String url) throws CRLException, CertificateException, IOException, NamingException {
        // Null is returned for an unknown prefix, a host-less LDAP URL, or an LDAP search that
        // finds no entry or attribute.
        X509CRL crl = null;
        if (url.startsWith("http")) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(true);
            c.setConnectTimeout(10000);
            c.connect();
            InputStream is  = c.getInputStream();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }

            is.close();
            // The whole body is parsed as one CRL; the X.509 CertificateFactory accepts DER or
            // PEM-encoded input.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            crl = (X509CRL) cf.generateCRL(bis);
        } else if (url.startsWith("ldap")) {
            LDAPURL ldapurl;
            try {
                ldapurl = new LDAPURL(url);
                LDAPConnection c = new LDAPConnection();
                if (ldapurl.getHost() == null) return crl;
                c.connect(ldapurl.getHost(), ldapurl.getPort());
                if (c.isConnected()) {
                    SearchResult result = c.search(ldapurl.toSearchRequest());
                    byte[] crlbytes;
                    String b = ";binary";
                    // Defaults to certificateRevocationList;binary; as in downloadCert, the first
                    // attribute named in the URL overrides it.
                    String inc = "certificateRevocationList" + b;
                    if (ldapurl.getAttributes().length > 0) inc = ldapurl.getAttributes()[0];
                    if (result != null) {
                        List<SearchResultEntry> certs = result.getSearchEntries();
                        if (certs.size() > 0 && (crlbytes = certs.get(0).getAttributeValueBytes(inc)) != null) {
                            InputStream inStream = new ByteArrayInputStream(crlbytes);
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            crl = (X509CRL) cf.generateCRL(inStream);
                        }
                    }
                } else {
                    throw new IOException("Error getting crl from LDAP " + url + " : cannot connect!");
                }
            } catch (LDAPException e) {
                throw new IOException("Error getting crl from LDAP " + url);
            }
        }

        return crl;
    }

    /**
     * Creates a OCSP request and sends it to the OCSP server to determine cert status
     *
     * @param certSerial - Sertial of cert of which to check the status
     * @param ocspUrl - URL of OCSP server
     * @param issuerCert - Cert of issuer
     * @return - One of OCSP_UNKNOWN, OCSP_VALID, OCSP_REVOKED, or OCSP_ERROR
     * @throws IOException
     * @throws OperatorCreationException
     * @throws OCSPException
     * @throws CertificateException
     */
    public static int checkOCSP(BigInteger certSerial, String ocspUrl, X509Certificate issuerCert) throws IOException,
                OperatorCreationException, OCSPException, CertificateException {
        // Digest provider backed by a new BouncyCastleProvider instance; it only hashes the issuer
        // name and key for the CertificateID.
        DigestCalculatorProvider digCalcProv = new JcaDigestCalculatorProviderBuilder().setProvider(new BouncyCastleProvider()).build();
        OCSPReqBuilder gen = new OCSPReqBuilder();
        // Binds the serial to SHA-1 hashes of the issuer's name and public key; the same object is
        // compared against each response entry at the end.
        CertificateID reqCertID = new CertificateID(digCalcProv.get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuerCert), certSerial);
        gen.addRequest(reqCertID);
        // build() without a signer yields an unsigned request holding this single CertificateID.
        byte[] reqBytes = gen.build().getEncoded();

        HttpURLConnection con = (HttpURLConnection) new URL(ocspUrl).openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        con.setAllowUserInteraction(false);
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);
        // setFollowRedirects is static, so this turns off redirect following for every
        // HttpURLConnection created afterwards in the process, not just this one.
        HttpURLConnection.setFollowRedirects(false);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/ocsp-request");
        con.setRequestProperty("Content-Length", String.valueOf(reqBytes.length));
        // getOutputStream opens the connection itself, so the request is sent before connect runs;
        // connect then has no further effect.
        OutputStream out = con.getOutputStream();
        out.write(reqBytes);
        out.flush();
        con.connect();
        out.close();

        try {
            // A failure to read the status line is reported as OCSP_ERROR instead of being thrown.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return OCSP_ERROR;
            }
        } catch (IOException ioe) {
            return OCSP_ERROR;
        }

        // Requires an exact match; a content type with parameters appended fails this check.
        if (con.getContentType() == null || !con.getContentType().equals("application/ocsp-response")) {
            return OCSP_ERROR;
        }

        // getContentLength is -1 when the header is absent, so responses without a declared length
        // are rejected along with empty ones.
        int len = con.getContentLength();
        if (len < 1) {
            return OCSP_ERROR;
        }

        InputStream is = con.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            bos.write(buffer, 0, bytesRead);
        }

        is.close();
        con.disconnect();

        // The number of bytes read must equal the declared length; a truncated or longer body is
        // an error.
        if (bos.size() != len) {
            return OCSP_ERROR;
        }

        OCSPResp response = new OCSPResp(bos.toByteArray());
        // Any responder status other than SUCCESSFUL, e.g. tryLater or unauthorized, ends here.
        if (response.getStatus() != OCSPResp.SUCCESSFUL) {
            return OCSP_ERROR;
        }

        BasicOCSPResp brep = (BasicOCSPResp) response.getResponseObject();
        X509CertificateHolder[] servercerts = brep.getCerts();
        // By default the issuer itself must have signed the response.
        X509CertificateHolder signerCert = new JcaX509CertificateHolder(issuerCert);
        // If the responder includes a certificate other than the issuer, that delegate must carry
        // the OCSPSigning extended key usage and be signed by the issuer. Only the first included
        // certificate is considered.
        if (servercerts.length > 0 && !servercerts[0].equals(signerCert)){
            List<String> eku = new JcaX509CertificateConverter().getCertificate(servercerts[0]).getExtendedKeyUsage();
            if (eku == null || !eku.contains(KeyPurposeId.id_kp_OCSPSigning.getId()))
                return OCSP_ERROR;
            try {
                if (!servercerts[0].isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(issuerCert)))
                    return OCSP_ERROR;
            } catch (CertException e) {
                return OCSP_ERROR;
            }
            signerCert = servercerts[0];
        }
        // Verifies the response signature with the key chosen above: the issuer's, or the checked
        // delegate's.
        if (!brep.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(signerCert)))
            return OCSP_ERROR;

        SingleResp[] responses = brep.getResponses();
        // Only entries whose CertificateID equals the request's are considered; the first matching
        // one with a recognised status decides.
        for (SingleResp r : responses) {
            if (reqCertID.equals(r.getCertID())) {
                // BouncyCastle represents the good status as null.
                if (r.getCertStatus() == null) {
                    return OCSP_VALID;
                } else if (r.getCertStatus() instanceof UnknownStatus) {
                    return OCSP_UNKNOWN;
                } else if (r.getCertStatus() instanceof RevokedStatus) {
                    return OCSP_REVOKED;
                }
            }
        }
        // Reached when no entry matches, or no matching entry has a null, unknown or revoked
        // status.
        return OCSP_ERROR;
    }

}
