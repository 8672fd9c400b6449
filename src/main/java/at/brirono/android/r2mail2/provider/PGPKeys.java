/*
 * Names the pgp_keys table, its columns and their SQL types, each column paired with a _type
 * string, plus the two values stored in TYPE. The _ID column comes from BaseColumns.
 */
package at.brirono.android.r2mail2.provider;

import android.provider.BaseColumns;

public class PGPKeys implements BaseColumns {
	
	public static final String TABLE_NAME			= "pgp_keys";
	public static final String _ID_type				= "INTEGER PRIMARY KEY";
	public static final String KEY_RING_ID			= "c_key_ring_id";
	public static final String KEY_RING_ID_type		= "INTEGER";
	public static final String TYPE					= "c_type";
	public static final String TYPE_type			= "TINYINT";
	public static final String KEY_ID				= "c_key_id";
	/**
	 * As with PGPKeyRings, INT64 contains "INT" and so gets SQLite integer affinity.
	 */
	public static final String KEY_ID_type			= "INT64";
	public static final String ALGORITHM			= "c_algorithm";
	public static final String ALGORITHM_type		= "INTEGER";
	public static final String KEY_SIZE				= "c_key_size";
	public static final String KEY_SIZE_type		= "INTEGER";
	public static final String FINGERPRINT			= "c_fingerprint";
	public static final String FINGERPRINT_type		= "TEXT";
	public static final String CREATION				= "c_creation";
	public static final String CREATION_type		= "INTEGER";
	public static final String EXPIRY				= "c_expiry";
	public static final String EXPIRY_type			= "INTEGER";
	public static final String RANK					= "c_rank";
	public static final String RANK_type			= "INTEGER";
	public static final String CAN_ENCRYPT			= "c_can_encrypt";
	/**
	 * SQLite has no boolean storage class; a BOOLEAN declaration gets numeric affinity, and values
	 * are usually stored as 0 or 1.
	 */
	public static final String CAN_ENCRYPT_type		= "BOOLEAN";
	public static final String CAN_SIGN				= "c_can_sign";
	public static final String CAN_SIGN_type		= "BOOLEAN";
	public static final String IS_REVOKED			= "c_is_revoked";
	public static final String IS_REVOKED_type		= "BOOLEAN";
	public static final String IS_MASTER_KEY		= "c_is_master_key";
	public static final String IS_MASTER_KEY_type	= "BOOLEAN";
	
	/**
	 * These match PGPKeyRings.TYPE_SECRET and TYPE_PUBLIC, so either set of constants can be
	 * compared with either TYPE column.
	 */
	public static final int TYPE_SECRET = 0;
	public static final int TYPE_PUBLIC = 1;

}
