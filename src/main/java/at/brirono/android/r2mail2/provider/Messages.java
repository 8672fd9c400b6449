/*
 * Defines the column names and SQL types of the SQLite "messages" table as NAME / NAME_type
 * constant pairs, with integer codes for S/MIME, PGP, action and processing states. headerMap
 * translates mail header names into these column names, and BACKUP_COLUMNS picks the subset of
 * columns grouped for backup. The two static helpers build SELECT expressions that report
 * per-thread message and read counts under the aliases THREADCOUNT and READCOUNT.
 */
package at.brirono.android.r2mail2.provider;

import android.provider.BaseColumns;

import java.util.HashMap;

public class Messages implements BaseColumns{
	public static final String TABLE_NAME = "messages";

	/**
	 * SQL type for the inherited BaseColumns._ID column, following the NAME / NAME_type pairing
	 * used for the table columns below.
	 */
	public static final String _ID_type = "INTEGER PRIMARY KEY";

	public static final String ACCOUNT = "m_account";
	public static final String ACCOUNT_type = "TEXT NOT NULL";

	public static final String FOLDER = "m_folder";
	public static final String FOLDER_type = "TEXT NOT NULL";

	public static final String REMOTE_UID = "m_remote_uuid";
	public static final String REMOTE_UID_type = "TEXT";
	
	public static final String LOCAL_UID = "m_local_uid";
	public static final String LOCAL_UID_type = "TEXT";

	public static final String STORE = "m_store";
	public static final String STORE_type = "TEXT";

	public static final String STORE_START = "m_store_start";
	public static final String STORE_START_type = "LONG";

	public static final String STORE_END = "m_store_end";
	public static final String STORE_END_type = "LONG";

	public static final String DELETED = "m_deleted"; 
	public static final String DELETED_type = "BOOLEAN";

	public static final String DOWNLOADED = "m_lodaed";
	public static final String DOWNLOADED_type = "BOOLEAN";

	public static final String FROM = "m_from";
	public static final String FROM_type = "TEXT";

	public static final String TO = "m_to";
	public static final String TO_type = "TEXT";

	public static final String CC = "m_cc";
	public static final String CC_type = "TEXT";

	public static final String BCC = "m_bcc";
	public static final String BCC_type = "TEXT";

	public static final String DATE = "m_date";
	public static final String DATE_type = "LONG";

	public static final String REPLYTO = "m_reply_to";
	public static final String REPLYTO_type = "TEXT";

	public static final String SUBJECT = "m_suject";
	public static final String SUBJECT_type = "TEXT";

	public static final String MESSAGE_ID = "m_msgid";
	public static final String MESSAGE_ID_type = "TEXT";

	public static final String REFERENCE = "m_reference";
	public static final String REFERENCE_type = "TEXT";

	// Threadcount - the amount of mails in this thread
	public static final String THREAD_COUNT = "m_thread_count";
	public static final String THREAD_COUNT_type = "INTEGER";

	// thread_id - mails with the same ID belong to the same thread
	public static final String THREADID = "m_thread_id";
	public static final String THREADID_type = "INT";

	public static final String SIZE = "m_size";
	public static final String SIZE_type = "INTEGER";

	// Read_Count - amount of read messages in this thread
	public static final String READ_COUNT = "m_read_count";
	public static final String READ_COUNT_type = "INTEGER";
	
	public static final String READ = "m_read";
	public static final String READ_type = "BOOLEAN";

	public static final String FLAGGED = "m_flagged";
	public static final String FLAGGED_type = "BOOLEAN";

	public static final String IMPORTANT = "m_important";
	public static final String IMPORTANT_type = "BOOLEAN";

	public static final String RECENT = "m_recent";
	public static final String RECENT_type = "BOOLEAN";
	
	public static final String FLAGUPDATE = "m_flagupdate";
	public static final String FLAGUPDATE_type = "BOOLEAN";

	public static final String SMIME = "m_smime";
	public static final String SMIME_type = "TINYINT";
	/**
	 * The S/MIME codes (1–7), the PGP codes (10–16) and PLAIN (0) use ranges that don't overlap,
	 * so one integer value identifies which family it belongs to.
	 */
	public static final int SMIME_SINGED = 1;
	public static final int SMIME_ENVELOPED = 2;
	public static final int SMIME_ENVELOPED_SIGNEDONLY = 3;
	public static final int SMIME_ENCRYPTED = 4;
	public static final int SMIME_ENCRYPTED_AND_SIGNED = 5;
	public static final int SMIME_COMPRESSED = 6;
	public static final int SMIME_UNKNOWN = 7;

	public static final String PROCESSED = "m_processed";
	public static final String PROCESSED_type = "TINYINT";

	public static final String ACTION = "m_action";
	public static final String ACTION_type = "TINYINT";
	public static final int ACTION_MOVE = 1;

	/**
	 * Output aliases for the computed columns built by getThreadCountSelect and
	 * getReadCountSelect; they have no _type because they are not stored columns.
	 */
	public static final String THREADCOUNT = "threadcount";
	public static final String READCOUNT = "readcount";

	public static final int PGP_MIME_SIGNED = 10;
	public static final int PGP_MIME_ENCRYPTED = 11;
	public static final int PGP_MIME_ENCRYPTED_AND_SIGNED = 12;
	public static final int PGP_INLINE_SIGNED = 13;
	public static final int PGP_INLINE_ENCRYPTED = 14;
	public static final int PGP_INLINE_ENCRYPTED_AND_SIGNED = 15;
	public static final int PGP_UNKOWN = 16;
	public static final int PLAIN = 0;

	/**
	 * Lookup is by exact, case-sensitive header name; a header without an entry (for example
	 * "Bcc") gives null from get.
	 */
	public static final HashMap<String, String> headerMap = new HashMap<String, String>();

	/**
	 * Each value is a distinct power of two, so the flags can be combined as bits, e.g.
	 * PROCESS_REPLY | PROCESS_ISDRAFT = 2 | 8 = 10.
	 */
	public static final int PROCESS_FORWARD = 1;
	public static final int PROCESS_REPLY = 2;
	public static final int PROCESS_REPLY_ALL = 4;
	public static final int PROCESS_ISDRAFT = 8;

	static {
		headerMap.put("From", FROM);
		headerMap.put("To", TO);
		headerMap.put("Cc", CC);
		headerMap.put("Date", DATE);
		headerMap.put("Reply-To", REPLYTO);
		headerMap.put("Subject", SUBJECT);
		headerMap.put("Message-ID", MESSAGE_ID);
		headerMap.put("References", REFERENCE);

	}

	/**
	 * Leaves out DELETED, DOWNLOADED, the thread and read-count columns, RECENT, FLAGUPDATE,
	 * ACTION, STORE_START and STORE_END.
	 */
	public static final String[] BACKUP_COLUMNS = new String[] {
		_ID, ACCOUNT, FOLDER, REMOTE_UID, FROM, TO, CC, BCC, DATE, REPLYTO,
		SUBJECT, MESSAGE_ID, REFERENCE, SMIME, SIZE, READ, FLAGGED, IMPORTANT,
		PROCESSED, LOCAL_UID, STORE
	};

	/**
	 * messages is the table prefix for the outer query. With ("m", true) the result is "(SELECT
	 * count(*) FROM messages e1 WHERE e1.m_thread_id = m.m_thread_id) AS threadcount", which
	 * counts every row sharing the outer row's thread id.
	 */
	public static String getThreadCountSelect(String messages, boolean useAliases) {
		if (messages == null)
			messages = "";
		// A trailing dot is appended only when missing, so both "m" and "m." produce the prefix
		// "m.".
		if (!messages.endsWith("."))
			messages += ".";
		if (useAliases)
			return "(SELECT count(*) FROM " + TABLE_NAME + " e1" +
					" WHERE e1." + THREADID + " = " + messages + THREADID + ") AS " + THREADCOUNT;
		// Without aliases each row reports itself as a thread of exactly one message.
		return "1 AS " + THREADCOUNT;
	}
	
	/**
	 * Sums READ over the outer row's thread. When READ holds 0 or 1 the sum is the number of read
	 * messages in the thread, e.g. three messages flagged 1, 0, 1 give readcount 2.
	 */
	public static String getReadCountSelect (String messages, boolean useAliases) {
		if (messages == null)
			messages = "";
		if (!messages.endsWith("."))
			messages += ".";
		if (useAliases)
			return "(SELECT SUM(" + READ + ") FROM " + TABLE_NAME + " e2" +
					" WHERE e2." + THREADID + " = " + messages + THREADID + ") AS " + READCOUNT;
		// Without aliases the row's own read flag stands in for the thread's read count.
		return messages + READ + " AS " + READCOUNT;
	}
}
