/*
 * Defines the "message_content" table, which holds a message's plain-text, HTML and alternative
 * bodies together with the alternative body's type and a per-row encryption key column.
 */
package at.brirono.android.r2mail2.provider;

import android.provider.BaseColumns;

public class MessagesContent implements BaseColumns {
	
	public static final String TABLE_NAME = "message_content";
	
	public static final String MESSAGE_ID = "m_msgid";
	public static final String MESSAGE_ID_type  = "INTEGER";
	
	public static final String CONTENT_TEXT = "m_content_text";
	public static final String CONTENT_TEXT_type = "TEXT";
	
	public static final String CONTENT_HTML = "m_content_html";
	public static final String CONTENT_HTML_type = "TEXT";
	
	public static final String CONTENT_ALT = "m_content_alt";
	public static final String CONTENT_ALT_type = "TEXT";
	
	public static final String CONTENT_ALT_TYPE = "m_content_alt_type";
	public static final String CONTENT_ALT_TYPE_type = "TEXT";
	
	public static final String ENCRYPTION_KEY = "m_content_enckey";
	public static final String ENCRYPTION_KEY_type = "TEXT";
	
	/**
	 * Has no _type pairing and is not in BACKUP_COLUMNS, so it is not one of this table's declared
	 * columns.
	 */
	public static final String ASYM_ENC_MASTERKEY = "masterkey";
	
	/**
	 * MESSAGE_ID is not listed, so only the body and key columns are included.
	 */
	public static final String[] BACKUP_COLUMNS = new String[] {
		CONTENT_TEXT, CONTENT_HTML, CONTENT_ALT, CONTENT_ALT_TYPE, ENCRYPTION_KEY
	};
}
