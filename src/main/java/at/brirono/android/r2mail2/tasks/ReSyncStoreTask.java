package at.brirono.android.r2mail2.tasks;

import android.content.Context;

import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.provider.X509Database;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;

import java.io.File;
import java.util.HashMap;

/**
 * Brings the certificate and key database in line with the app's key store files: the S/MIME
 * keystore "private.bks" and the PGP key rings "pubring.pgp" and "secret.pgp" in the files dir,
 * e.g. after a restore has written these files.
 */
public class ReSyncStoreTask {

	private static final FileLogger LOG = FileLogger.getInstance();
	private static final String TAG = "ReSyncStoreTask";

	private static final String KEYSTORE = "private.bks";
	private static final String KEYSTORE_TYPE = "BKS";
	private static final String PGP_PUBLIC_RING = "pubring.pgp";
	private static final String PGP_SECRET_RING = "secret.pgp";

	/**
	 * Reads every entry of the key store files into the database. The database adds what is new
	 * and leaves rows it already holds in place, so their ids, which accounts and security rules
	 * refer to, and their stored key passwords stay.
	 *
	 * @param context context for the app's files dir
	 * @param clean true to drop the rows of these stores first, so that entries no longer in the
	 *            files go too; the stored key passwords are carried over when the master password
	 *            is known to read them
	 * @param db the certificate database
	 */
	public static void doReSync(Context context, boolean clean, X509Database db) throws Exception {
		// The class lock keeps two resyncs from interleaving their deletes and loads on the same
		// tables.
		synchronized (ReSyncStoreTask.class) {
			LOG.i(TAG, "resync of the key stores" + (clean ? " (clean)" : "") + " ...");

			HashMap<String, String> smimePasswords = null;
			HashMap<String, String> pgpPasswords = null;
			// The passwords must be read before the rows are dropped. Without a cached master
			// password the maps stay null, and a clean resync loses the stored key passwords.
			if (clean) {
				if (MasterKeyCacheService.isMasterPassCached()) {
					smimePasswords = db.getKeyPassMap();
					pgpPasswords = db.getPGPKeyPassMap();
				}
				// Only rows of this keystore and type are deleted; certificates of other stores
				// stay.
				db.getDb().delete("certificates", "c_certstore = ? AND c_certstoretype = ?",
						new String[] { KEYSTORE, KEYSTORE_TYPE });
				// The whole PGP table goes; both key rings below fill it again.
				db.dropPGPTable();
			}

			File keyStore = context.getFileStreamPath(KEYSTORE);
			if (keyStore.exists()) {
				// the keystore's integrity password is not needed to read its certificates
				db.loadFromKeyStore(KEYSTORE, KEYSTORE_TYPE, "");
				// The name is added only once, however often a resync runs.
				if (!R2Mail2.keyStores.contains(KEYSTORE)) {
					R2Mail2.keyStores.add(KEYSTORE);
				}
			}

			File publicRing = context.getFileStreamPath(PGP_PUBLIC_RING);
			if (publicRing.exists()) {
				db.loadFromPGPPubKeystore(publicRing);
			}
			File secretRing = context.getFileStreamPath(PGP_SECRET_RING);
			if (secretRing.exists()) {
				db.loadFromPGPSecKeystore(secretRing);
			}

			// Passwords are put back only after loading, when the rows they belong to exist again.
			// Empty maps are skipped.
			if (smimePasswords != null && !smimePasswords.isEmpty()) {
				db.setKeyPassMap(smimePasswords);
			}
			if (pgpPasswords != null && !pgpPasswords.isEmpty()) {
				db.setPGPKeyPassMap(pgpPasswords);
			}

			// Runs once, after every store is loaded, so the contacts' state reflects all keys.
			db.refreshContactEncState();
			LOG.i(TAG, "... resync done");
		}
	}
}
