package at.brirono.android.r2mail2.provider;

import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server actions that were already done in the local database and still have to be repeated on
 * the server: moving messages between two server folders and uploading local copies to a server
 * folder. MessageDatabase keeps each action as one row of the table below, with its fields as
 * JSON in DATA; the mail service replays them (MSG_DO_BACKGROUND_TASK) and removes them once they
 * succeeded.
 */
public class DelayedActions implements BaseColumns {

	public static final String TABLE_NAME = "delayedActions";

	/**
	 * _ID is the BaseColumns row id, which is also the SQLite rowid.
	 */
	public static final String _ID_type = "INTEGER PRIMARY KEY";

	public static final String ACCOUNT = "d_account";
	public static final String ACCOUNT_type = "TEXT NOT NULL";

	public static final String TYPE = "d_type";
	public static final String TYPE_type = "TINYINT";

	public static final String DATA = "d_data";
	public static final String DATA_type = "TEXT";

	/**
	 * Failed attempts so far; an upload with errors first checks the server for an earlier copy.
	 */
	public static final String ERRORS = "d_errors";
	public static final String ERRORS_type = "INTEGER DEFAULT 0";

	/**
	 * Values of the TYPE column.
	 */
	public static final int TYPE_MOVE = 1;
	public static final int TYPE_UPLOAD = 2;

	private static final String KEY_FROM = "from";
	private static final String KEY_TO = "to";
	private static final String KEY_MARK_AS_READ = "markAsRead";
	private static final String KEY_MESSAGES = "messages";
	private static final String KEY_REMOTE_UID = "uid";
	private static final String KEY_DBID = "dbid";

	public static abstract class Action {

		public abstract int getType();

		abstract JSONObject toJson() throws JSONException;

		/**
		 * Rebuilds a stored action; an unknown type or unreadable data gives null.
		 */
		static Action fromJson(int type, String data) {
			// A row without data is treated like unreadable data.
			if (data == null)
				return null;
			try {
				JSONObject json = new JSONObject(data);
				if (type == TYPE_MOVE) {
					MoveAction action = new MoveAction(json.getString(KEY_FROM), json.getString(KEY_TO),
							json.optBoolean(KEY_MARK_AS_READ, false));
					JSONArray messages = json.getJSONArray(KEY_MESSAGES);
					for (int i = 0; i < messages.length(); i++) {
						JSONObject msg = messages.getJSONObject(i);
						// remoteuid is rebuilt in JSON order. toJson writes in HashMap order, so
						// after a save and reload the order can differ from the original adds.
						action.addMessage(msg.getString(KEY_REMOTE_UID), msg.getInt(KEY_DBID));
					}
					return action;
				}
				else if (type == TYPE_UPLOAD) {
					return new UploadAction(json.getInt(KEY_DBID));
				}
			}
			catch (JSONException e) {
				// unreadable action, reported as null
			}
			return null;
		}
	}

	/**
	 * Moves messages from one server folder to another. The local rows were already moved; once
	 * the server did it too, each row gets the new remote UID that belongs to its old one.
	 */
	public static class MoveAction extends Action {
		public String fromfolder;
		public String tofolder;
		/**
		 * The remote UIDs in the source folder, in the order they were added.
		 */
		public String[] remoteuid = new String[0];
		/**
		 * Set when every moved message is read, so the copies in the target are marked as seen.
		 */
		public boolean markAsRead;

		// <remote UID in the source folder, database id of the local row>
		private final HashMap<String, Integer> remoteUIDMap = new HashMap<String, Integer>();

		public MoveAction(String fromfolder, String tofolder, boolean markAsRead) {
			this.fromfolder = fromfolder;
			this.tofolder = tofolder;
			this.markAsRead = markAsRead;
		}

		public void addMessage(String remoteUid, int dbId) {
			// A repeated UID is not added to the array again. Its database id is replaced, so the
			// last one wins.
			if (!remoteUIDMap.containsKey(remoteUid)) {
				String[] uids = new String[remoteuid.length + 1];
				System.arraycopy(remoteuid, 0, uids, 0, remoteuid.length);
				uids[remoteuid.length] = remoteUid;
				remoteuid = uids;
			}
			remoteUIDMap.put(remoteUid, dbId);
		}

		/**
		 * The map itself is returned, not a copy. Changes to it change what toJson writes, but not
		 * remoteuid.
		 */
		public HashMap<String, Integer> getRemoteUIDMap() {
			return remoteUIDMap;
		}

		@Override
		public int getType() {
			return TYPE_MOVE;
		}

		@Override
		JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put(KEY_FROM, fromfolder);
			json.put(KEY_TO, tofolder);
			json.put(KEY_MARK_AS_READ, markAsRead);
			JSONArray messages = new JSONArray();
			for (Iterator<String> iterator = remoteUIDMap.keySet().iterator(); iterator.hasNext();) {
				String uid = iterator.next();
				JSONObject msg = new JSONObject();
				msg.put(KEY_REMOTE_UID, uid);
				// Every key comes from the map itself, so get never returns null here.
				msg.put(KEY_DBID, remoteUIDMap.get(uid).intValue());
				messages.put(msg);
			}
			json.put(KEY_MESSAGES, messages);
			return json;
		}
	}

	/**
	 * Appends the locally stored message with this database id to its (server) folder.
	 */
	public static class UploadAction extends Action {
		public int dbid;

		public UploadAction(int dbid) {
			this.dbid = dbid;
		}

		@Override
		public int getType() {
			return TYPE_UPLOAD;
		}

		@Override
		JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			// Only the database id is stored. The target folder is not part of the upload data.
			json.put(KEY_DBID, dbid);
			return json;
		}
	}
}
