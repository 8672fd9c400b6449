/*
 * Lists the attachments stored in the local message database and lets the user open, copy, delete
 * or download each one. refreshAdapter rebuilds the list from a database cursor, checks each
 * stored path against the file system, and clears any path whose file is gone. It runs on every
 * resume, and again whenever a download-progress broadcast arrives without a progress value. Taps
 * and context-menu actions work on the adapter entry at the chosen position. The shared
 * R2Mail2.downloadingAttachments collection marks which attachment IDs have a download under way.
 * The broadcast receiver is registered only between onResume and onPause.
 */
package at.brirono.android.r2mail2.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.brirono.android.r2mail2.Attachment;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.service.AttachmentDownloadService;
import at.brirono.android.r2mail2.ui.AttachmentAdapter;

import java.io.File;
import java.io.IOException;

public class AttachmentsView extends BasicActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private ProgressDialog progressDlg;
    private AttachmentAdapter attachmentAdapter;

    /**
     * Listens for local download-progress broadcasts. Only a progress of -1 reloads the list, and
     * -1 is also the default when the extra is missing, so ordinary progress values leave the list
     * as it is.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("at.brirono.android.r2mail2.intent.BROADCAST_ACTION_UPDATE_DOWNLOAD_PROGRESS")) {
                int progress = intent.getIntExtra("at.brirono.android.r2mail2.intent.BROADCAST_INTENT_PROGRESS", -1);
                if (progress == -1) {
                    refreshAdapter();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.attachmentview);

        listView = (ListView) findViewById(R.id.attachment_list_view);
        listView.setOnItemClickListener(this);
        // Rows don't take focus, so item clicks and long presses reach the list itself.
        listView.setItemsCanFocus(false);
        attachmentAdapter = new AttachmentAdapter(this, false);
        listView.setAdapter(attachmentAdapter);
        // Registering the list lets both a long press and the openContextMenu call in onItemClick
        // build the per-row menu.
        registerForContextMenu(listView);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.attachment_view_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter flt = new IntentFilter();
        flt.addAction("at.brirono.android.r2mail2.intent.BROADCAST_ACTION_UPDATE_DOWNLOAD_PROGRESS");
        // Updates arrive only while the screen is visible. The refresh right after registering
        // catches any change missed while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mIntentReceiver, flt);
        refreshAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIntentReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Attachment att = (Attachment) parent.getItemAtPosition(position);
        // There are three cases: an attachment whose ID is in the downloading set, an unsaved
        // attachment whose message is already downloaded (this opens the message itself), and
        // everything else (this shows the context menu).
        if (R2Mail2.downloadingAttachments.contains(att.getDatabaseID())) {
            // A finished download leaves the tap with no effect. An ID still in the set but not
            // marked downloaded in the database is dropped, so the row leaves its downloading
            // state.
            if (!msgDb.isAttachmentDownloaded(att.getDatabaseID())) {
                // was canceled
                R2Mail2.downloadingAttachments.remove(Integer.valueOf(att.getDatabaseID()));
                attachmentAdapter.notifyDataSetChanged();
            }
        } else if (att.getFilepath() == null && att.isMessageDownloaded()) {
            Intent intent = new Intent(this, MessageView.class);
            intent.putExtra("extra_msg_dbid", att.getMessageID());
            startActivity(intent);
        } else {
            openContextMenu(view);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_attachment_list, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // The menu depends on whether a path is stored. A saved file offers open, save and delete;
        // an unsaved attachment offers only download.
        if (attachmentAdapter.get(info.position).getFilepath() != null) {
            menu.removeItem(R.id.attachment_context_download);
        } else {
            menu.removeItem(R.id.attachment_context_open);
            menu.removeItem(R.id.attachment_context_save);
            menu.removeItem(R.id.attachment_context_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item == null)
            return true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Attachment at = attachmentAdapter.get(info.position);
        switch (item.getItemId()) {
            case R.id.attachment_context_open:
                openAttachment(at, info.position);
                break;
            case R.id.attachment_context_save:
                // Copies the stored file into the Download folder of external storage, with
                // Util.getDownloadFile picking the target file. On an IOException the error is
                // logged and shown in a dialog, and the source file is left as it was.
                File sf = new File(at.getFilepath());
                String newPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
                File df = Util.getDownloadFile(newPath, sf.getName());
                try {
                    Util.copyFile(sf, df);
                    Toast.makeText(this, "Copied to " + df.getAbsolutePath(), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    log.e("Error copying file to Public Folder: " + e.getMessage(), e.getStackTrace());
                    new CustomDialog(this, "Error copying file to Public Folder: " + e.getMessage());
                }
                break;
            case R.id.attachment_context_delete:
                File f = new File(at.getFilepath());
                // The file is deleted and its path cleared only when it exists and is writable;
                // otherwise the database keeps the path. The list is redrawn either way.
                if (f.exists() && f.canWrite()) {
                    f.delete();
                    at.setFilepath(null);
                    msgDb.upateAttachment(at);
                }
                attachmentAdapter.notifyDataSetChanged();
                break;
            case R.id.attachment_context_download:
                if (msgDb.getAccountID(at.getMessageID()) != null) {
                    // The ID goes into the downloading set before the service starts, so the
                    // redrawn row already shows the download as under way.
                    R2Mail2.downloadingAttachments.add(Integer.valueOf(at.getDatabaseID()));
                    AttachmentDownloadService.downloadAttachment(this,
                        at.getDatabaseID(), at.getMessageID(), at.getDecodedFilename());
                    attachmentAdapter.notifyDataSetChanged();
                } else {
                    // no email account...
                    msgDb.removeMessage(at.getMessageID(), false);
                    new CustomDialog(this, "Error downloading Attachment - corresponding message not found!");
                    attachmentAdapter.remove(at);
                    attachmentAdapter.notifyDataSetChanged();
                }
                break;
        }

        return true;
    }

    private void openAttachment(Attachment at, int position) {
        // Opens the attachment only if its file still exists. Otherwise it clears the path in the
        // database and updates just that row, so it shows as not downloaded.
        if (at.getFilepath() != null && new File(at.getFilepath()).exists()) {
            at.openAttachment(this);
        } else {
            log.e("Error attachment removed " + at.getFilename() + "!");
            new CustomDialog(this, getResources().getString(R.string.messageview_error_attachment_removed, at.getFilename()));
            at.setFilepath(null);
            msgDb.upateAttachment(at);
            attachmentAdapter.update(at, position);
        }
    }

    private void refreshAdapter() {
        // A dialog that is already showing is reused, so back-to-back broadcasts don't stack
        // dialogs. Cancelling the dialog closes the whole activity.
        if (progressDlg == null || !progressDlg.isShowing()) {
            progressDlg = ProgressDialog.show(this,
                    "", "Working ...", true, true,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            AttachmentsView.this.finish();
                        }
                    }
            );
        }
        // The list is emptied and rebuilt entirely from the cursor on each call.
        attachmentAdapter.removeAll();
        Cursor c = msgDb.getLocalAttachmentCursor(false);
        if (c != null) {
            int idIndex = c.getColumnIndex("_id");
            int nameIndex = c.getColumnIndex("a_filename");
            int pathIndex = c.getColumnIndex("a_filepath");
            int sizeIndex = c.getColumnIndex("a_size");
            int mimeIndex = c.getColumnIndex("a_mimetype");
            int msgIdIndex = c.getColumnIndex("a_msgid");
            while (c.moveToNext()) {
                // Each attachment is built with a null path and 0 as its fourth argument. The path
                // is set below only once the file is confirmed to exist.
                Attachment att = new Attachment(
                        c.getString(nameIndex),
                        null,
                        c.getInt(sizeIndex),
                        0,
                        c.getString(mimeIndex),
                        c.getInt(msgIdIndex),
                        c.getInt(idIndex)
                );
                String filePath = c.getString(pathIndex);
                if (filePath == null) {
                    // For unsaved rows, records whether the message body is downloaded, which
                    // onItemClick uses to open the message instead.
                    if (msgDb.isMessageDownloaded(att.getMessageID())) {
                        att.setMessageDownloaded(true);
                    }
                    attachmentAdapter.add(att);
                } else {
                    File f = new File(c.getString(pathIndex));
                    if (f.exists()) {
                        att.setFilepath(c.getString(pathIndex));
                        attachmentAdapter.add(att);
                    } else {
                        // file was removed -> update db
                        att.setFilepath(null);
                        attachmentAdapter.add(att);
                        // Writes the cleared path back, so the database also treats the attachment
                        // as not downloaded.
                        msgDb.upateAttachment(att);
                    }
                }
            }
            c.close();
        }

        // The adapter is notified once, after the whole rebuild rather than per row.
        attachmentAdapter.notifyDataSetChanged();

        if (progressDlg != null)
            progressDlg.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null)
            return false;
        switch (item.getItemId()) {
            // The up arrow in the action bar behaves exactly like back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
