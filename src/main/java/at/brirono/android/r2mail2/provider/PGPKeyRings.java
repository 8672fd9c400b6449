/*
 * Names the pgp_key_rings table, its columns and their SQL types, each column paired with a _type
 * string, plus the two values TYPE can hold.
 */
package at.brirono.android.r2mail2.provider;

import android.provider.BaseColumns;

public class PGPKeyRings implements BaseColumns {
	
	public static final String TABLE_NAME			= "pgp_key_rings";
	public static final String _ID_type			= "INTEGER PRIMARY KEY";
	public static final String TYPE					= "c_type";
	public static final String TYPE_type			= "TINYINT";
	public static final String MASTER_KEY_ID		= "c_master_key_id";
	/**
	 * INT64 is not a native SQLite type, but a declared type containing "INT" gets integer
	 * affinity.
	 */
	public static final String MASTER_KEY_ID_type	= "INT64";
	public static final String MASTER_KEY_USERID		= "c_master_key_uid";
	public static final String MASTER_KEY_USERID_type	= "TEXT";
	public static final String MASTER_KEY_EMAIL		= "c_master_key_email";
	public static final String MASTER_KEY_EMAIL_type	= "TEXT";
	public static final String KEYPASS				= "c_keypass";
	public static final String KEYPASS_type			= "TEXT";
	public static final String KEY_RING_DATA		= "c_key_ring_data";
	public static final String KEY_RING_DATA_type	= "BLOB";

	/**
	 * PGPKeys uses the same numbering, so these values match its TYPE column.
	 */
	public static final int TYPE_SECRET = 0;
	public static final int TYPE_PUBLIC = 1;

}
