package at.brirono.android.r2mail2.crypto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;

/**
 * Wrapper around a {@link PGPPublicKey} with helpers for showing the key (key id, fingerprint,
 * user ids, algorithm).
 */
public class FullPGPKey {

	private final PGPPublicKey mKey;

	public FullPGPKey(PGPPublicKey key) {
		if (key == null) {
			throw new IllegalArgumentException("Key may not be null");
		}
		this.mKey = key;
	}

	/**
	 * Only the public part of the secret key is kept.
	 */
	public FullPGPKey(PGPSecretKey key) {
		this(key == null ? null : key.getPublicKey());
	}

	/**
	 * @return the algorithm name, e.g. "RSA", "DSA", "ECDSA" or "EdDSA"; "Unknown" for other algorithms
	 */
	public String getAlgorithmName() {
		int alg = mKey.getAlgorithm();
		switch (alg) {
			case PublicKeyAlgorithmTags.EDDSA_LEGACY:
				return "EdDSA";
			case PublicKeyAlgorithmTags.Ed25519:
				return "Ed25519";
			case PublicKeyAlgorithmTags.Ed448:
				return "Ed448";
			case PublicKeyAlgorithmTags.X25519:
				return "X25519";
			case PublicKeyAlgorithmTags.X448:
				return "X448";
		}
		return PGPUtil.getAlgorithmName(mKey);
	}

	/**
	 * @return the OpenPGP encoding of the key with its user ids and signatures
	 */
	public byte[] getEncoded() throws IOException {
		return mKey.getEncoded();
	}

	/**
	 * @return the fingerprint as upper case hex in blocks of blockSize characters, each block
	 * followed by the separator (see {@link PGPUtil#getHexFingerprint(PGPPublicKey, int, String)})
	 */
	public String getHexFingerprint(int blockSize, String separator) {
		return PGPUtil.getHexFingerprint(mKey, blockSize, separator);
	}

	/**
	 * @return the 64 bit key id as 16 upper case hex digits
	 */
	public String getHexKeyId() {
		return PGPUtil.getHexKeyId(mKey.getKeyID());
	}

	/**
	 * @return all user ids of the key (sub keys have none)
	 */
	public List<String> getUserIDsAsString() {
		List<String> ret = new ArrayList<String>();
		Iterator<String> it = mKey.getUserIDs();
		while (it.hasNext()) {
			ret.add(it.next());
		}
		return ret;
	}

	/**
	 * @param email e-mail address
	 * @return the user ids whose address (the part in angle brackets, or the whole user id
	 * without them) is the given address, compared ignoring case
	 */
	public List<String> getUserIDsForEMail(String email) {
		List<String> ret = new ArrayList<String>();
		if (email == null) {
			return ret;
		}
		String wanted = email.trim().toLowerCase(Locale.ENGLISH);
		for (String uid : getUserIDsAsString()) {
			String address = uid;
			int start = uid.lastIndexOf('<');
			int end = uid.lastIndexOf('>');
			if (start >= 0 && end > start) {
				address = uid.substring(start + 1, end);
			}
			if (address.trim().toLowerCase(Locale.ENGLISH).equals(wanted)) {
				ret.add(uid);
			}
		}
		return ret;
	}
}
