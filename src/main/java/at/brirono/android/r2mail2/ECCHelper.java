package at.brirono.android.r2mail2;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.math.ec.ECCurve;

/**
 * Converts between Bouncy Castle EC key parameters and DER encoded PKCS#8 and SubjectPublicKeyInfo
 * bytes.
 */
public class ECCHelper {

	/**
	 * Encodes an EC private key parameter in the standard Java way
	 * by converting cryptoapi ECPrivateKEyParameter to a PrivateKeyInfo
	 */
	public static byte[] encodeECPrivateKeyParameters(
			 AsymmetricKeyParameter akp) {
		//check if this is a ECPrivateKeyParameter
		if(!(akp instanceof ECPrivateKeyParameters)) {
			// Keys of any other type give null rather than an exception.
			return null;
		}
		//get the private key from cryptoapi
		ECPrivateKeyParameters ecPriKey = (ECPrivateKeyParameters)akp;
		
		//Get ECDomainParameters from private key parameters.
		ECDomainParameters ecp = ecPriKey.getParameters();
		ECCurve curve = ecp.getCurve();
		
		// The full curve parameters are embedded, not a named-curve OID, so the encoding stands
		// alone.
		X9ECParameters ecP = 
			new X9ECParameters(
					curve, ecp.getG(), ecp.getN(), ecp.getH(), ecp.getSeed());
		X962Parameters params = new X962Parameters(ecP);

		PrivateKeyInfo info = new PrivateKeyInfo(
		           new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
		          params.getDERObject()),
		           new ECPrivateKeyStructure(ecPriKey.getD()).getDERObject());
		
		byte[] encinfo = info.getDEREncoded();
		return encinfo;
	}
	
	/**
	 * Encodes an EC public key parameter in the standard Java way
	 * by converting cryptoapi ECPublicKeyParameter to a SubjectPublicKeyInfo
	 */
	public static byte[] encodeECPublicKeyParameters(
			AsymmetricKeyParameter akp) {
		//check if this is a ECPublicKeyParameters
		if(!(akp instanceof ECPublicKeyParameters)) {
			return null;
		}
		
		//get the public key from cryptoapi
		boolean withCompression = false;
        ECPublicKeyParameters ecPubKey = (ECPublicKeyParameters)akp;
        
        //ECDomainParameters
        ECDomainParameters ecp = ecPubKey.getParameters();
        ECCurve curve = ecp.getCurve();
        
		X9ECParameters ecP = 
			new X9ECParameters(
					curve, ecp.getG(), ecp.getN(), ecp.getH(), ecp.getSeed());
		X962Parameters params = new X962Parameters(ecP);
        
        // The point is rebuilt from its affine coordinates so that withCompression=false sets its
        // encoding.
        org.bouncycastle.math.ec.ECPoint point = curve.createPoint(ecPubKey.getQ().getX().toBigInteger(), 
        		ecPubKey.getQ().getY().toBigInteger(), withCompression);
        
        // the point is encoded uncompressed
        ASN1OctetString point1 = (ASN1OctetString)new X9ECPoint(point).getDERObject();
		
        SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
        			new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, params.getDERObject()), 
        			point1.getOctets());
        
        
		byte[] encinfo = info.getDEREncoded();
		return encinfo;

	}

	/**
	 * Decodes a standard Java Public Key to ECPublicKeyParameters
	 */
	public static ECPublicKeyParameters decodeECPublicKeyParameters(
			byte[] pkByte) throws IOException {
		
		// A non-EC key in the input throws ClassCastException.
		ECPublicKeyParameters ecPubKey =
			(ECPublicKeyParameters) PublicKeyFactory.createKey(pkByte);		
		return ecPubKey;
	}
	
	/**
	 * Decodes a standard Java Private Key to ECPrivateKeyParameters
	 */
	public static ECPrivateKeyParameters decodeECPrivateKeyParameters(
			byte[] pkByte) throws IOException {
		ECPrivateKeyParameters ecPrivKey =
			(ECPrivateKeyParameters)PrivateKeyFactory.createKey(pkByte);
		return ecPrivKey;
	}
}
