package at.brirono.android.r2mail2.crypto;

import at.brirono.javax.naming.NamingException;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.io.BufferedInputStream;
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
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Utility class to check certificate revocation status
 * via OCSP, HTTP CRL, LDAP CRL, HTTP Certificate and LDAP Certificate.
 */
public class CertCrlOcspDownloader {


    public static final int OCSP_UNKNOWN = 0; //OCSP Check status unknown
    public static final int OCSP_VALID = 1; //Certificate is still valid according to OCSP
    public static final int OCSP_REVOKED = 2; //Certificate is REVOKED according to OCSP
    public static final int OCSP_ERROR = -1; //OCSP Check returned an error when checking

    /*
     * Downloads a Certificate from an http or LDAP URL.
     * Returns it as a FullX509Certificate Object.
     */

    public static FullX509Certificate downloadCert(String pURL) throws IOException, CertificateException, NamingException {
        // Any URL starting with "http" takes this branch, which includes "https"; a URL matching
        // neither scheme returns null.
        if (pURL.startsWith("http")) { //We have an HTTP URL -> use HTTP get for fetching the certificate

            URL lURL = new URL(pURL);

            HttpURLConnection lConnection = (HttpURLConnection) lURL.openConnection();

            // Only the connect timeout is set; reading has no timeout and may block.
            lConnection.setConnectTimeout(10000); // 10 seconds for connection

            lConnection.connect();

            InputStream lIN = new BufferedInputStream(lConnection.getInputStream(), 8192);

            ByteArrayOutputStream lOutStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int state;

            while ((state = lIN.read(buffer)) != -1) {
                lOutStream.write(buffer, 0, state);
            }

            lIN.close();

            //the string will be there if the encoding of the certificate is PEM (text)
            if (lOutStream.toString().startsWith("-----BEGIN CERTIFICATE-----")) {
                FullX509Certificate lFX509 = new FullX509Certificate(lOutStream.toString());
                return lFX509;
            } else { //otherwise the certificate is expected to be DER encoded (binary)
                FullX509Certificate lFX509 = new FullX509Certificate(lOutStream.toByteArray());
                return lFX509;
            }


        } else if (pURL.startsWith("ldap")) { //We have an LDAP URL -> use LDAP get for fetching the certificate

            LDAPConnection lConnection = null;
            try {
                LDAPURL lURL = new LDAPURL(pURL);
                lConnection = new LDAPConnection();


                // A null host makes the method return null rather than throw; the finally block
                // still runs.
                if (lURL.getHost() == null) { //no host given -> fail (bad URL Syntax)
                    return null;
                }

                lConnection.connect(lURL.getHost(), lURL.getPort()); //connect to LDAP Server

                if (!lConnection.isConnected()) {
                    throw new IOException("Error getting certificate from LDAP " + pURL + " : cannot connect!");
                }

                //Do the search
                SearchResult lResult = lConnection.search(lURL.toSearchRequest());

                if (lResult != null) {

                    String lAttr = "cACertificate;binary";
                    // An attribute named in the LDAP URL takes precedence over the default
                    // "cACertificate;binary".
                    if (lURL.getAttributes().length > 0) {
                        lAttr = lURL.getAttributes()[0]; // any attribute after the ? is a preferred attribute
                    }

                    List<SearchResultEntry> lSearchEntries = lResult.getSearchEntries();

                    if (lSearchEntries.size() > 0) {
                        // Only the first search entry is used; if it lacks the attribute, the
                        // method falls through to return null.
                        byte[] lCertBinary = lSearchEntries.get(0).getAttributeValueBytes(lAttr);
                        if (lCertBinary != null) {
                            FullX509Certificate lFX509 = new FullX509Certificate(lCertBinary);
                            return lFX509;
                        }
                    }
                }

            } catch (LDAPException e) {
                throw new IOException("Error getting certificate from LDAP " + pURL);
            } finally {
                // Closes only when connected; a connection that never connected needs no close.
                if ((lConnection != null) && (lConnection.isConnected())) {
                    lConnection.close();
                }

            }
        }
        
        return null;
    }

    /*
     * Downloads a CRL from an URL. CRL can be fetched using HTTP or LDAP.
     */
    public static X509CRL downloadCRL(String pCRLURL)
            throws CRLException, CertificateException, IOException, NamingException {

        if (pCRLURL.startsWith("http")) { //We have an HTTP CRL URL -> use HTTP get for fetching the CRL


            URL lURL = new URL(pCRLURL);

            HttpURLConnection lConn = (HttpURLConnection) lURL.openConnection();

            lConn.setConnectTimeout(10000); // 10 seconds for connection

            lConn.connect();

            int lResponse = lConn.getResponseCode();
            // Any status other than 200, redirects included, is treated as a failure.
            if (lResponse != 200) {
                throw new IOException("Error downloading CRL from HTTP Server - Response Code " + lResponse);
            }

            // This stream is only closed; the CRL is parsed from a second stream opened on the
            // same connection.
            InputStream lIn = new BufferedInputStream(lConn.getInputStream(), 8192);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509CRL lCRL = (X509CRL) cf.generateCRL(new BufferedInputStream(lConn.getInputStream(), 8192));

            lIn.close();

            return lCRL;

        } else if (pCRLURL.startsWith("ldap")) { //We have an LDAP CRL URL -> use LDAP get for fetching the CRL
            LDAPConnection lConnection = null;
            try {
                LDAPURL lURL = new LDAPURL(pCRLURL);
                // This connection is closed in the finally block on every path.
                lConnection = new LDAPConnection();


                if (lURL.getHost() == null) { //no host given -> fail (bad URL Syntax)
                    return null;
                }

                lConnection.connect(lURL.getHost(), lURL.getPort()); //connect to LDAP Server

                if (!lConnection.isConnected()) {
                    throw new IOException("Error getting crl from LDAP " + pCRLURL + " : cannot connect!");
                }

                //Do the search
                SearchResult lResult = lConnection.search(lURL.toSearchRequest());

                if (lResult != null) {
                    List<SearchResultEntry> lEntries = lResult.getSearchEntries();
                    if (lEntries.size() > 0) {
                        String lAttr = "certificateRevocationList;binary";

                        // An attribute named in the URL takes precedence over
                        // "certificateRevocationList;binary".
                        if (lURL.getAttributes().length > 0) { // any attribute after the ? is a preferred attribute
                            lAttr = lURL.getAttributes()[0];
                        }

                        byte[] lCRLBin = lEntries.get(0).getAttributeValueBytes(lAttr);
                        if (lCRLBin != null) {
                            ByteArrayInputStream lIS = new ByteArrayInputStream(lCRLBin);

                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            X509CRL lCRL = (X509CRL) cf.generateCRL(lIS);

                            return lCRL;
                        }
                    }
                }


            } catch (LDAPException e) {
                throw new IOException("Error getting crl from LDAP " + pCRLURL + "(" + e.getMessage() + ")", e);
            } finally {
                if (lConnection != null) {
                    lConnection.close();
                }
            }
        }
        return null;
    }


    /*
     * Online Certificate Status Protocol
     *
     * pSerialNumber contains the Serial number of the Certificate
     * to be checked
     * pURL contains the OCSP URL
     * pIssuer contains the Issuer Certificate
     */
    public static int checkOCSP(BigInteger pSerialNumber, String pURL, X509Certificate pIssuer) throws IOException, OperatorCreationException, OCSPException, CertificateException {

        /*
         * Build up the OCSP Request
         */
        BigInteger issuerSerialNumber = pSerialNumber;

        DigestCalculatorProvider digCalcProv = new JcaDigestCalculatorProviderBuilder().setProvider(new BouncyCastleProvider()).build();

        OCSPReqBuilder ocspReqBuilder = new OCSPReqBuilder();
        // The certificate ID combines SHA-1 hashes of the issuer's name and key with the serial of
        // the certificate being checked; the same object is matched against the response entries
        // below.
        CertificateID lCertificateID = new CertificateID(
                digCalcProv.get(CertificateID.HASH_SHA1),
                new JcaX509CertificateHolder(pIssuer),
                issuerSerialNumber);

        ocspReqBuilder.addRequest(lCertificateID);
        OCSPReq ocspReq = ocspReqBuilder.build();
        byte[] lOCSPReqBytes = ocspReq.getEncoded();

        /*
         * Perform the HTTP Request
         */
        URL lURL = new URL(pURL);

        HttpURLConnection lConnection = (HttpURLConnection) lURL.openConnection();
        lConnection.setConnectTimeout(10000); // OCSP Connection Timeout (10 seconds)
        lConnection.setReadTimeout(10000); // OCSP Read Timeout (10 seconds)
        lConnection.setAllowUserInteraction(false);
        lConnection.setDoInput(true);
        lConnection.setDoOutput(true);
        lConnection.setUseCaches(false);
        // Redirect following is turned off for this connection only.
        lConnection.setInstanceFollowRedirects(false);

        lConnection.setRequestMethod("POST");
        lConnection.setRequestProperty("Content-Type", "application/ocsp-request");
        // The DER-encoded request is sent as the raw POST body, which is what the
        // application/ocsp-request content type expects.
        lConnection.setRequestProperty("Content-Length", String.valueOf(lOCSPReqBytes.length));

        OutputStream lOC = lConnection.getOutputStream();
        lOC.write(lOCSPReqBytes);
        lOC.flush();
        lConnection.connect();
        lOC.close();

        /*
         * Analyze the HTTP Response
         */

        // Not a good OCSP response if the Response Code is not HTTP_OK (200)
        try {
            if (lConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return OCSP_ERROR;
            }
        } catch (IOException e) {
            return OCSP_ERROR;
        }

        // Not a good OCSP Response if the content-type is not as expected (application/ocsp-response)
        if ((lConnection.getContentType() == null) || !lConnection.getContentType().equals("application/ocsp-response")) {
            return OCSP_ERROR;
        }

        // Not a good OCSP response if we did not get what we expected.
        int lContentLength = lConnection.getContentLength();
        // A missing length (-1) or an empty body is rejected, so chunked responses without a
        // Content-Length always give OCSP_ERROR.
        if (lContentLength < 1) {
            return OCSP_ERROR;
        }

        // Read the OCSP Response into a temporary buffer
        InputStream lIS = lConnection.getInputStream();
        ByteArrayOutputStream lOut = new ByteArrayOutputStream();
        byte[] lBuf = new byte[1024];
        int lBytesRead;
        while ((lBytesRead = lIS.read(lBuf)) != -1) {
            lOut.write(lBuf, 0, lBytesRead);
        }
        lIS.close();
        lConnection.disconnect(); // directly disconnect

        // Not a good OCSP response if we got not what we expected.
        if (lOut.size() != lContentLength) {
            return OCSP_ERROR;
        }

        /*
         * Parse ASN.1 Object from Response
         */
        OCSPResp lOCSPResponse = new OCSPResp(lOut.toByteArray());

        // Not a good OCSP Response if the Response Status is not successful
        if (lOCSPResponse.getStatus() != 0) {
            return OCSP_ERROR;
        }

        BasicOCSPResp lBasicOCSPResponse = (BasicOCSPResp) lOCSPResponse.getResponseObject();

        // Check the Signature in the OCSP response
        X509CertificateHolder[] certs = lBasicOCSPResponse.getCerts();


        // The response must be signed by the issuer itself or by a responder the issuer authorized
        boolean lSignatureValid = isSignedBy(lBasicOCSPResponse,
                new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(pIssuer));
        // Embedded certificates are tried only while no valid signature has been found, and each
        // one counts only if the issuer authorized it.
        for (int i = 0; !lSignatureValid && certs != null && i < certs.length; i++) {
            if (isAuthorizedOCSPResponder(certs[i], pIssuer)) {
                lSignatureValid = isSignedBy(lBasicOCSPResponse,
                        new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(certs[i]));
            }
        }

        if (!lSignatureValid) {
            return OCSP_ERROR; // not a good OCSP response if the signature is bad.
        }

        /*
         * Check the OCSP Response if Certificate is still valid or revoked
         */
        for (SingleResp resp : lBasicOCSPResponse.getResponses()) {
            if (lCertificateID.equals(resp.getCertID())) { // check OCSP status for OCSP Request's Certificate ID.
                // A null certificate status is BouncyCastle's representation of "good".
                if (resp.getCertStatus() == null) {
                    return OCSP_VALID;
                } else if (resp.getCertStatus() instanceof UnknownStatus) {
                    return OCSP_UNKNOWN;
                } else if (resp.getCertStatus() instanceof RevokedStatus) {
                    return OCSP_REVOKED;
                }
            }
        }


        //if we reach this point, the check failed -> no good OCSP Response
        return OCSP_ERROR;
    }

    /**
     * Turns verification exceptions into false so a broken signature is handled like an invalid
     * one.
     */
    private static boolean isSignedBy(BasicOCSPResp pResponse, ContentVerifierProvider pVerifierProvider) {
        try {
            return pResponse.isSignatureValid(pVerifierProvider);
        } catch (OCSPException e) {
            return false;
        }
    }

    private static boolean isAuthorizedOCSPResponder(X509CertificateHolder pResponder, X509Certificate pIssuer) {
        try {
            // The responder certificate must be valid now and carry extensions, since the
            // OCSP-signing EKU is read from them.
            if (!pResponder.isValidOn(new Date()) || pResponder.getExtensions() == null) {
                return false;
            }
            ExtendedKeyUsage lEKU = ExtendedKeyUsage.fromExtensions(pResponder.getExtensions());
            if (lEKU == null || !lEKU.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)) {
                return false;
            }
            // The responder certificate must itself be signed by the issuer; any exception counts
            // as not authorized.
            return pResponder.isSignatureValid(
                    new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(pIssuer));
        } catch (Exception e) {
            return false;
        }
    }
}
