/*
 * Defines the column names and SQL types of the "message_attachments" table, with disposition
 * codes and two count expressions. COUNT_SELECT counts unqualified _ID values, while
 * getCountSelect qualifies the column with a table prefix and counts distinct ids.
 */
package at.brirono.android.r2mail2.provider;

import android.provider.BaseColumns;

public class MessagesAttachments implements BaseColumns{
	public static final  String TABLE_NAME = "message_attachments";

	public static final  String _ID_type =  "INTEGER PRIMARY KEY";

	public static final  String MESSAGE_ID = "a_msgid";
	public static final  String MESSAGE_ID_type =  "INTEGER";

	public static final  String FILENAME = "a_filename";
	public static final  String FILENAME_type =  "TEXT";

	public static final  String MIMETYPE = "a_mimetype";
	public static final  String MIMETYPE_type =  "TEXT";

	public static final  String SIZE = "a_size";
	public static final  String SIZE_type =  "INT";

	/**
	 * Disposition codes stored in the TINYINT DISPOSITION column: 0 for an attachment, 1 for
	 * inline content.
	 */
	public static final int DISPOSITION_ATTACHMENT = 0;
	public static final int DISPOSITION_INLINE = 1;
	public static final  String DISPOSITION = "a_disposition";
	public static final  String DISPOSITION_type =  "TINYINT";

	public static final  String CONTENTID = "a_contentid";
	public static final  String CONTENTID_type =  "TEXT";

	public static final  String FILEPATH = "a_filepath";
	public static final  String FILEPATH_type =  "TEXT";
	
	public static final  String ENCRYPTION_KEY = "a_enckey";
	public static final  String ENCRYPTION_KEY_type =  "TEXT";
	
	public static final  String COUNT = "a_count";
	public static final  String COUNT_SELECT = "count(" + _ID + ")" + " AS " + COUNT;
	
	/**
	 * _ID is not included, so only the attachment's own data and its MESSAGE_ID link are listed.
	 */
	public static final String[] BACKUP_COLUMNS = new String[] {
		MESSAGE_ID, FILENAME, MIMETYPE, SIZE, DISPOSITION, CONTENTID, FILEPATH, ENCRYPTION_KEY
	};
	
	/**
	 * A null prefix becomes "" and a dot is appended when missing. For example, "a" gives
	 * "count(DISTINCT a._id) AS a_count". DISTINCT makes an attachment that appears in several
	 * joined rows count only once.
	 */
	public static String getCountSelect(String attachment)
	{
		if (attachment == null)
			attachment = "";
		if (!attachment.endsWith("."))
			attachment += ".";
		return "count(DISTINCT " + attachment + _ID + ")" + " AS " + COUNT;
	}
}
