/*
 * Static helpers that turn OpenPGP keys and algorithm tags into display values for the rest of the
 * crypto code. Key IDs and fingerprints pass through the private getHex encoder, and fingerprints
 * can be split into fixed-size blocks. For elliptic-curve keys that the library reports with a
 * strength of zero or less, bit strength falls back to the curve field size. isEncryptionKey and
 * isSigningKey share one scan: key-flag subpackets on the relevant signatures decide the answer,
 * and only when none carry key flags does the algorithm tag decide. The remaining methods map
 * numeric tags to names and return a fixed fallback string for any tag not listed.
 */
package at.brirono.android.r2mail2.crypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.bcpg.BCPGKey;
import org.bouncycastle.bcpg.ECDHPublicBCPGKey;
import org.bouncycastle.bcpg.ECDSAPublicBCPGKey;
import org.bouncycastle.bcpg.EdDSAPublicBCPGKey;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

public class PGPUtil {
	/**
	 * Signature subpacket type tested with hasSubpacket before getKeyFlags is read, so a signature
	 * lacking it neither counts as having flags nor is asked for them.
	 */
	private static final int KEY_FLAGS = 27;

	public static String getHexKeyId(long keyId) {
		// The 64-bit ID is written big-endian into 8 bytes so the most significant byte comes
		// first; a key ID of 0x1A yields "000000000000001A", always 16 digits with leading zeros
		// kept.
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putLong(keyId);
		return getHex(bb.array());
	}

	public static String getHexFingerprint(PGPPublicKey key) {
		return getHex(key.getFingerprint());
	}

	public static String getHexFingerprint(PGPPublicKey key, int blockSize, String separator) {
		if (separator == null) {
			separator = "";
		}
		String hex = getHexFingerprint(key);
		// A blockSize below 1 makes the whole string one block, so the result is the full
		// fingerprint followed by the separator once.
		if (blockSize < 1) {
			blockSize = hex.length();
		}

		StringBuffer result = new StringBuffer();
		// Only whole blocks are emitted, each followed by the separator, the last one included: a
		// 40-digit fingerprint with blockSize 4 and " " gives ten groups plus a trailing space,
		// while blockSize 6 gives 40/6 = 6 groups, 36 digits.
		int blockCount = hex.length() / blockSize;
		for (int i = 0; i < blockCount; i++) {
			result.append(hex, i * blockSize, i * blockSize + blockSize);
			result.append(separator);
		}
		return result.toString();
	}

	/**
	 * Tags not listed below, the EdDSA tag among them, give "Unknown".
	 */
	public static String getAlgorithmName(PGPPublicKey key) {
		switch (key.getAlgorithm()) {
			case PGPPublicKey.RSA_GENERAL:
			case PGPPublicKey.RSA_ENCRYPT:
			case PGPPublicKey.RSA_SIGN: {
				return "RSA";
			}
			case PGPPublicKey.ELGAMAL_ENCRYPT:
			case PGPPublicKey.ELGAMAL_GENERAL: {
				return "ELGAMAL";
			}
			case PGPPublicKey.DSA: {
				return "DSA";
			}
			case PGPPublicKey.DIFFIE_HELLMAN: {
				return "DH";
			}
			case PGPPublicKey.ECDH: {
				return "ECDH";
			}
			case PGPPublicKey.ECDSA: {
				return "ECDSA";
			}
		}
		return "Unknown";
	}

	public static int getBitStrength(PGPPublicKey key) {
		int bitStrength = key.getBitStrength();
		// A non-positive strength from the library sends elliptic-curve keys to a lookup by curve
		// OID; other key types keep the library value.
		if (bitStrength <= 0) {
			BCPGKey pub = key.getPublicKeyPacket().getKey();
			if (pub instanceof ECDSAPublicBCPGKey) {
				ECDSAPublicBCPGKey tk = (ECDSAPublicBCPGKey) pub;
				final ASN1ObjectIdentifier oid = tk.getCurveOID();
				X9ECParameters x9 = ECNamedCurveTable.getByOID(oid);


				ASN1ObjectIdentifier curveOID = tk.getCurveOID();
				String name = curveOID.getId();
				// The named-curve table gives the field size in bits, used as the strength; an OID
				// the table doesn't know leaves the value unchanged.
				if (x9 != null) {
					bitStrength = x9.getCurve().getFieldSize();
				}
			} else if (pub instanceof ECDHPublicBCPGKey) {
				ECDHPublicBCPGKey tk = (ECDHPublicBCPGKey) pub;
				final ASN1ObjectIdentifier oid = tk.getCurveOID();
				X9ECParameters x9 = ECNamedCurveTable.getByOID(oid);
				ASN1ObjectIdentifier curveOID = tk.getCurveOID();
				String name = curveOID.getId();
				//Curve25519
				if (x9 != null) {
					bitStrength = x9.getCurve().getFieldSize();
				} else if (name.equals("1.3.6.1.4.1.3029.1.5.1")) {
					bitStrength = 256;
				}
			} else if (pub instanceof EdDSAPublicBCPGKey) {
				EdDSAPublicBCPGKey tk = (EdDSAPublicBCPGKey) pub;
				final ASN1ObjectIdentifier oid = tk.getCurveOID();
				X9ECParameters x9 = ECNamedCurveTable.getByOID(oid);

				ASN1ObjectIdentifier curveOID = tk.getCurveOID();
				String name = curveOID.getId();
				//Ed25519
				if (x9 != null) {
					bitStrength = x9.getCurve().getFieldSize();
				} else if (name.equals("1.3.6.1.4.1.11591.15.1")) {
					bitStrength = 256;
				}
			}
		}
		return bitStrength;
	}

	public static boolean isEncryptionKey(PGPPublicKey key) {
		// Keys of version 3 or lower skip the flag scan and use the library's own check.
		if (key.getVersion() <= 3)
			return key.isEncryptionKey();
		boolean hasKeyFlags = false;
		Iterator<PGPSignature> sigs = key.getSignatures();
		while (sigs.hasNext()) {
			// For a primary key only signatures issued by the key itself are examined, so
			// certifications by other keys can't change its flags; for a subkey every attached
			// signature is examined.
			PGPSignature sig = (PGPSignature) sigs.next();
			// key signature packet
			if (key.isMasterKey() && sig.getKeyID() != key.getKeyID())
				continue;

			PGPSignatureSubpacketVector pkts = sig.getHashedSubPackets();
			if (pkts != null) {
				if (pkts.hasSubpacket(KEY_FLAGS)) {
					hasKeyFlags = true;
					// Either encryption flag is enough; a hashed subpacket with neither still
					// records that flags were present, which shuts off the algorithm fallback
					// below.
					if ((pkts.getKeyFlags() & (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0)
						return true;
				}
			}
			// Unhashed subpackets are checked as well, with the same rule.
			pkts = sig.getUnhashedSubPackets();
			if (pkts != null) {
				if (pkts.hasSubpacket(KEY_FLAGS)) {
					hasKeyFlags = true;
					if ((pkts.getKeyFlags() & (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0)
						return true;
				}
			}
		}
		// Flags were seen but none allowed encryption, so the answer is false even for an
		// algorithm that could encrypt.
		if (hasKeyFlags)
			return false;
		// Only with no key flags anywhere does the algorithm decide: RSA general or encrypt-only,
		// both ElGamal tags, and ECDH count as encryption-capable.
		return (key.getAlgorithm() == PGPPublicKey.RSA_GENERAL) || (key.getAlgorithm() == PGPPublicKey.ELGAMAL_ENCRYPT) || (key.getAlgorithm() == PGPPublicKey.RSA_ENCRYPT) || (key.getAlgorithm() == PGPPublicKey.ELGAMAL_GENERAL) || (key.getAlgorithm() == PGPPublicKey.ECDH);
	}

	public static boolean isSigningKey(PGPPublicKey key) {
		// Every key of version 3 or lower is treated as able to sign, regardless of algorithm.
		if (key.getVersion() <= 3)
			return true;
		boolean hasKeyFlags = false;
		Iterator<PGPSignature> sigs = key.getSignatures();
		while (sigs.hasNext()) {
			PGPSignature sig = (PGPSignature) sigs.next();
			// key signature packet
			if (key.isMasterKey() && sig.getKeyID() != key.getKeyID())
				continue;

			PGPSignatureSubpacketVector pkts = sig.getHashedSubPackets();
			if (pkts != null) {
				if (pkts.hasSubpacket(KEY_FLAGS)) {
					hasKeyFlags = true;
					// Only the sign-data flag counts here; a flags subpacket without it still sets
					// hasKeyFlags and blocks the fallback.
					if ((pkts.getKeyFlags() & KeyFlags.SIGN_DATA) != 0)
						return true;
				}
			}
			pkts = sig.getUnhashedSubPackets();
			if (pkts != null) {
				if (pkts.hasSubpacket(KEY_FLAGS)) {
					hasKeyFlags = true;
					if ((pkts.getKeyFlags() & KeyFlags.SIGN_DATA) != 0)
						return true;
				}
			}
		}
		if (hasKeyFlags)
			return false;
		// Fallback when no flags were found: RSA general or sign-only, DSA, ECDSA and ElGamal
		// general count as signing-capable.
		return (key.getAlgorithm() == PGPPublicKey.ELGAMAL_GENERAL) || (key.getAlgorithm() == PGPPublicKey.RSA_GENERAL) || (key.getAlgorithm() == PGPPublicKey.RSA_SIGN) || (key.getAlgorithm() == PGPPublicKey.DSA) || (key.getAlgorithm() == PGPPublicKey.ECDSA);
	}

	private static String getHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final String HEXES = "0123456789ABCDEF";
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			// Masking before the shift keeps the sign bit out: byte 0xFF (-1) gives (0xF0 >> 4) =
			// 15 and 0x0F = 15, so "FF"; output is always uppercase, two characters per byte.
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	/**
	 * Get the string representation of a digest algorithm
	 */
	public static String getDigestAlgorithmName(int algorithm)
	{
		switch (algorithm)
		{
			case HashAlgorithmTags.MD5: return "MD5";
			case HashAlgorithmTags.MD2: return "MD2";
			case HashAlgorithmTags.RIPEMD160: return "RIPEMD160";
			case HashAlgorithmTags.SHA1: return "SHA1";
			case HashAlgorithmTags.SHA224: return "SHA224";
			case HashAlgorithmTags.SHA256: return "SHA256";
			case HashAlgorithmTags.SHA384: return "SHA384";
			case HashAlgorithmTags.SHA512: return "SHA512";
			case HashAlgorithmTags.TIGER_192: return "TIGER192";
		}

		return "Unknown";
	}

	/**
	 * Convert a OpenPGP KeyAlgorithm tag into it's string representation
	 */
	public static String getKeyAlgorithmName(int algorithm)
	{
		// Several tags share one name: both ElGamal tags map to "ELGAMAL" and all three RSA tags
		// to "RSA"; unlisted tags give "Unknown".
		switch (algorithm)
		{
			case PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT:
			case PublicKeyAlgorithmTags.ELGAMAL_GENERAL: return "ELGAMAL";
			case PublicKeyAlgorithmTags.RSA_ENCRYPT:
			case PublicKeyAlgorithmTags.RSA_GENERAL:
			case PublicKeyAlgorithmTags.RSA_SIGN: return "RSA";
			case PublicKeyAlgorithmTags.DIFFIE_HELLMAN: return "DH";
			case PublicKeyAlgorithmTags.ECDH: return "ECDH";
			case PublicKeyAlgorithmTags.DSA: return "DSA";
			case PublicKeyAlgorithmTags.ECDSA: return "ECDSA";
		}

		return "Unknown";
	}


	/**
	 * Get the string representation of a symmetric algorithm
	 */
	public static String getSymmetricAlgorithmName(int algorithm)
	{
		// AES and Camellia names carry the key size, while the other ciphers are named without
		// one.
		switch (algorithm)
		{
			case SymmetricKeyAlgorithmTags.NULL: return "None";
			case SymmetricKeyAlgorithmTags.IDEA: return "IDEA";
			case SymmetricKeyAlgorithmTags.TRIPLE_DES: return "3DES";
			case SymmetricKeyAlgorithmTags.CAST5: return "Cast5";
			case SymmetricKeyAlgorithmTags.BLOWFISH: return "BLOWFISH";
			case SymmetricKeyAlgorithmTags.SAFER: return "SAFER";
			case SymmetricKeyAlgorithmTags.DES: return "DES";
			case SymmetricKeyAlgorithmTags.AES_128: return "AES 128bit";
			case SymmetricKeyAlgorithmTags.AES_192: return "AES 192bit";
			case SymmetricKeyAlgorithmTags.AES_256: return "AES 256bit";
			case SymmetricKeyAlgorithmTags.TWOFISH: return "TWOFISH";
			case SymmetricKeyAlgorithmTags.CAMELLIA_128: return "CAMELLIA 128 bit";
			case SymmetricKeyAlgorithmTags.CAMELLIA_192: return "CAMELLIA 192 bit";
			case SymmetricKeyAlgorithmTags.CAMELLIA_256: return "CAMELLIA 256 bit";
		}

		return "getSymmetricAlgorithmName";

	}
}
