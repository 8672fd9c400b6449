package at.brirono.android.r2mail2.crypto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

/**
 * {@link PGPPublicKeyRing} with a validity check over its keys.
 */
public class FullPGPPublicKeyRing extends PGPPublicKeyRing {

	private FullPGPPublicKeyRing(List<PGPPublicKey> keys) {
		super(keys);
	}

	/**
	 * @param obj a {@link PGPPublicKeyRing} (as returned by a PGPObjectFactory) or its encoding
	 *            as byte[]
	 * @return the key ring, null if obj is no public key ring
	 * @throws IOException if a byte[] cannot be read as public key ring
	 */
	public static FullPGPPublicKeyRing getInstance(Object obj) throws IOException {
		if (obj instanceof FullPGPPublicKeyRing) {
			return (FullPGPPublicKeyRing) obj;
		}
		PGPPublicKeyRing ring = null;
		if (obj instanceof PGPPublicKeyRing) {
			ring = (PGPPublicKeyRing) obj;
		} else if (obj instanceof byte[]) {
			ring = new PGPPublicKeyRing((byte[]) obj, new BcKeyFingerprintCalculator());
		}
		if (ring == null) {
			return null;
		}
		List<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
		Iterator<PGPPublicKey> it = ring.getPublicKeys();
		while (it.hasNext()) {
			keys.add(it.next());
		}
		if (keys.isEmpty()) {
			return null;
		}
		return new FullPGPPublicKeyRing(keys);
	}

	/**
	 * A ring has a valid key if its master key is neither revoked nor expired, and the master
	 * key or one of the sub keys is neither revoked nor expired right now.
	 */
	public boolean hasValidKey() {
		Date now = new Date();
		PGPPublicKey master = getPublicKey();
		if (master == null || !isValid(master, now)) {
			return false;
		}
		Iterator<PGPPublicKey> it = getPublicKeys();
		while (it.hasNext()) {
			if (isValid(it.next(), now)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Not revoked, and not expired: a valid-seconds value of 0 means the key never expires.
	 */
	private static boolean isValid(PGPPublicKey key, Date now) {
		if (key.hasRevocation()) {
			return false;
		}
		long validSeconds = key.getValidSeconds();
		if (validSeconds > 0) {
			long expires = key.getCreationTime().getTime() + validSeconds * 1000L;
			if (expires < now.getTime()) {
				return false;
			}
		}
		return true;
	}
}
