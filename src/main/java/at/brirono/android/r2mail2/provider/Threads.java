/*
 * Schema constants for the threads table: column names paired with their SQL type strings. _ID is
 * the integer primary key, and t_threadid is the only column declared NOT NULL.
 */
package at.brirono.android.r2mail2.provider;

import android.provider.BaseColumns;

public class Threads implements BaseColumns {

	public static final String TABLE_NAME = "threads";

	public static final String _ID_type = "INTEGER PRIMARY KEY";

	public static final String THREADID = "t_threadid";
	public static final String THREADID_type = "INTEGER NOT NULL";

	public static final String THREADCOUNT = "t_threadcount";
	public static final String THREADCOUNT_type = "INTEGER";

	public static final String NEWESTMSG_ID = "t_newestmsgid";
	public static final String NEWESTMSG_ID_type = "INTEGER";

	public static final String READCOUNT = "t_readcount";
	public static final String READCOUNT_type = "INTEGER";

}
