/*
 * Supplies a home-screen widget list with one row per message stored locally for a single account
 * and folder, newest first. onGetViewFactory builds a factory from the binding intent. The
 * factory's constructor reads the account, folder and theme extras and resolves colors and themed
 * icons. onCreate opens the message cursor and caches its column indexes, getViewAt moves that
 * cursor to a position and fills one row, onDataSetChanged swaps in a fresh cursor, and onDestroy
 * closes it. When the account or folder extra is missing, no cursor is opened and the list stays
 * empty.
 */
package at.brirono.android.r2mail2.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.provider.MessageDatabase;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import javax.mail.internet.MimeUtility;

public class WidgetService extends RemoteViewsService {

    /**
     * These keys must be set on the intent that binds the service; rows appear only when both the
     * account and folder extras are present.
     */
    public static final String EXTRA_ACCOUNT_ID = "at.brirono.android.r2mail2.intent.EXTRA_ACCOUNT_ID";
    public static final String EXTRA_FOLDER = "at.brirono.android.r2mail2.intent.EXTRA_FOLDER";
    public static final String EXTRA_IS_DARK_THEME = "at.brirono.android.r2mail2.intent.EXTRA_IS_DARK_THEME";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory keeps the application context to build RemoteViews by package name, and the
        // intent only for its extras.
        return new WidgetServiceViewsFactory(this.getApplicationContext(), intent);
    }

    /**
     * Declared as an inner, non-static class so it can call the enclosing service's getResources()
     * and getTheme().
     */
    class WidgetServiceViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        private Context context = null;
        private int textColorPrimary;
        private int textColorSecondary;
        private MessageDatabase  msgDb = null;

        private Cursor cursor;

        private String accountId;
        private String folder;

        private boolean isDarkTheme;

        /**
         * Column indexes are resolved once in onCreate; they stay 0 when there is no cursor, but
         * getViewAt returns before reading them in that case.
         */
        private int subjectCol;
        private int fromCol;
        private int toCol;
        private int dateCol;
        private int isreadCol;
        private int idCol;
        private int delCol;
        private int flagCol;
        private int prioCol;
        private int refCol;
        private int threadidCol;
        private int threadcountCol;
        private int readcountCol;
        private int attCol;
        private int accountCol;
        private int sizeCol;
        private int smimeCol;
        private int processCol;

        /**
         * Drawable resource ids taken from theme attributes by getStyledID; each is 0 when the
         * chosen style does not define the attribute.
         */
        private int attachmentIndicatorResource;
        private int importantIndicatorResource;
        private int signedIndicatorResource;
        private int encryptedIndicatorResource;
        private int fwdIndicatorResource;
        private int replyIndicatorResource;
        private int readColorID;
        private int unreadColorID;

        /**
         * Initialize the adapter
         *
         * @param context
         */
        WidgetServiceViewsFactory(Context context, Intent intent) {
            super();
            this.context = context;

            // A missing string extra gives null, and a missing theme extra falls back to the light
            // palette.
            accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
            folder = intent.getStringExtra(EXTRA_FOLDER);
            isDarkTheme = intent.getBooleanExtra(EXTRA_IS_DARK_THEME, false);
            msgDb = R2Mail2.getMsgDb(context);

            // Colors follow the intent's theme flag, not the device theme, and are fixed for the
            // factory's lifetime.
            if (isDarkTheme) {
                textColorPrimary = getResources().getColor(R.color.textprimary_dark);
                textColorSecondary = getResources().getColor(R.color.textsecondary_dark);
            } else {
                textColorPrimary = getResources().getColor(R.color.textprimary_light);
                textColorSecondary = getResources().getColor(R.color.textsecondary_light);
            }

            // Resolved once here, so a row picks up a theme change only when a new factory is
            // created.
            attachmentIndicatorResource = getStyledID(R.attr.message_list_item_att_ind_icon);
            importantIndicatorResource  = getStyledID(R.attr.message_list_item_important_ind_icon);
            signedIndicatorResource     = getStyledID(R.attr.message_list_item_sign_ind_icon);
            encryptedIndicatorResource  = getStyledID(R.attr.message_list_item_enc_ind_icon);
            fwdIndicatorResource        = getStyledID(R.attr.message_list_item_fwd_ind_icon);
            replyIndicatorResource      = getStyledID(R.attr.message_list_item_reply_ind_icon);
            readColorID                 = getStyledID(R.attr.message_list_item_background_read);
            unreadColorID               = getStyledID(R.attr.message_list_item_background_unread);
        }

        @Override
        public void onCreate() {
            // Sorted by m_date descending, so position 0 is the newest message.
            if (accountId != null && folder != null) {
                cursor = msgDb.getLocalMessageCursor(accountId,
                        folder,
                        "m_date DESC",
                        null,
                        false,
                        false,
                        false);
            }

            // These indexes are computed only here and are reused for every cursor that
            // onDataSetChanged opens later.
            if (cursor != null) {
                subjectCol          = cursor.getColumnIndex("m_suject");
                fromCol             = cursor.getColumnIndex("m_from");
                toCol               = cursor.getColumnIndex("m_to");
                dateCol             = cursor.getColumnIndex("m_date");
                isreadCol           = cursor.getColumnIndex("m_read");
                idCol               = cursor.getColumnIndex("_id");
                delCol              = cursor.getColumnIndex("m_deleted");
                flagCol             = cursor.getColumnIndex("m_flagged");
                prioCol             = cursor.getColumnIndex("m_important");
                refCol              = cursor.getColumnIndex("m_reference");
                threadidCol         = cursor.getColumnIndex("m_thread_id");
                threadcountCol      = cursor.getColumnIndex("threadcount");
                readcountCol        = cursor.getColumnIndex("readcount");
                attCol              = cursor.getColumnIndex("a_count");
                accountCol          = cursor.getColumnIndex("m_account");
                sizeCol             = cursor.getColumnIndex("m_size");
                processCol          = cursor.getColumnIndex("m_processed");
                smimeCol            = cursor.getColumnIndex("m_smime");
            }
        }

        @Override
        public void onDestroy() {
            // The isClosed check avoids closing a cursor a second time.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        @Override
        public int getCount() {
            // With no cursor, the count is 0, so the list is empty.
            if (cursor != null) {
                return cursor.getCount();
            } else {
                return 0;
            }
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // A new RemoteViews is built on every call, so each row sets every indicator's
            // visibility itself instead of relying on earlier state.
            final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_messagelist_item);

            String subject;
            String fromAddress;
            String toAddresses;
            Calendar calendar;

            // Returns the blank item layout when there is no cursor or the position is past the
            // end, for example after the data has shrunk.
            if (cursor == null) {
                return rv;
            }

            if (!cursor.moveToPosition(position)) {
                return rv;
            }

            // Every indicator gets its themed image first; the visibility checks below decide
            // which ones show.
            rv.setImageViewResource(R.id.message_list_item_ind_attachment, attachmentIndicatorResource);
            rv.setImageViewResource(R.id.message_list_item_ind_important, importantIndicatorResource);
            rv.setImageViewResource(R.id.message_list_item_ind_signed, signedIndicatorResource);
            rv.setImageViewResource(R.id.message_list_item_ind_enc, encryptedIndicatorResource);
            rv.setImageViewResource(R.id.message_list_item_ind_fwd, fwdIndicatorResource);
            rv.setImageViewResource(R.id.message_list_item_ind_reply, replyIndicatorResource);

            rv.setTextColor(R.id.message_list_item_subject, textColorPrimary);
            rv.setTextColor(R.id.message_list_item_from, textColorSecondary);
            rv.setTextColor(R.id.message_list_item_to, textColorSecondary);
            rv.setTextColor(R.id.message_list_item_date, textColorSecondary);


            // m_folder and m_local_uid are looked up by name on each call instead of being cached
            // in onCreate.
            String account = cursor.getString(accountCol);
            String folder = cursor.getString(cursor.getColumnIndex("m_folder"));
            String localUid = cursor.getString(cursor.getColumnIndex("m_local_uid"));
            // Flags are stored as integers, and only exactly 1 counts as true, so a stored 2 reads
            // as false.
            boolean read = (cursor.getInt(isreadCol) == 1);
            int msgDbId = cursor.getInt(idCol);
            boolean deleted = (cursor.getInt(delCol) == 1);
            boolean flagged = (cursor.getInt(flagCol) == 1);
            boolean priority = (cursor.getInt(prioCol) == 1);
            // A row counts as having a reference whenever m_reference holds any non-null value.
            boolean hasReference = !cursor.isNull(refCol);
            long threadId = cursor.getInt(threadidCol);
            int attCount = cursor.getInt(attCol);
            int smimeInfo = cursor.getInt(smimeCol);
            int size = cursor.getInt(sizeCol);
            int processed = cursor.getInt(processCol);

            // In the combined "smartInbox_ID" list, each row shows a color strip looked up in
            // COLOR_MAP by that row's own account.
            if (accountId != null && accountId.equals("smartInbox_ID")) {
                rv.setViewVisibility(R.id.message_list_smart_inbox_indicator, View.VISIBLE);
                rv.setInt(R.id.message_list_smart_inbox_indicator,
                        "setBackgroundColor",
                        R2Mail2.COLOR_MAP.get(account));
            } else {
                rv.setViewVisibility(R.id.message_list_smart_inbox_indicator, View.GONE);
            }

            // MimeUtility.decodeText turns RFC 2047 encoded words such as "=?UTF-8?Q?...?=" into
            // text; if the charset is unsupported, the stored text is shown as it is.
            if (cursor.getString(subjectCol) != null) {
                try {
                    subject = MimeUtility.decodeText(cursor.getString(subjectCol));
                } catch (UnsupportedEncodingException e) {
                    subject = cursor.getString(subjectCol);
                }
            } else {
                subject = "";
            }
            fromAddress = Util.decodeEmailString(cursor.getString(fromCol), true, false);
            toAddresses = Util.decodeEmailString(cursor.getString(toCol), true, false);
            calendar = Calendar.getInstance();
            // m_date holds epoch milliseconds.
            calendar.setTimeInMillis(cursor.getLong(dateCol));

            Calendar today = Calendar.getInstance();

            // Both the day of year and the year must match. A message from 09:15 today shows as a
            // time, while one from the same calendar day last year has a different year and shows
            // as a date.
            if (calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) &&
                    calendar.get(Calendar.YEAR       ) == today.get(Calendar.YEAR       )) {
                rv.setTextViewText(R.id.message_list_item_date, R2Mail2.TIME_FORMAT.format(calendar.getTime()));
            } else {
                rv.setTextViewText(R.id.message_list_item_date, R2Mail2.DATE_FORMAT.format(calendar.getTime()));
            }

            // Each indicator is set to either VISIBLE or GONE, so a hidden icon takes up no space
            // in the row.
            if (priority) {
                rv.setViewVisibility(R.id.message_list_item_ind_important, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.message_list_item_ind_important, View.GONE);
            }

            if (flagged) {
                rv.setViewVisibility(R.id.message_list_item_ind_star, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.message_list_item_ind_star, View.GONE);
            }

            if (attCount > 0) {
                rv.setViewVisibility(R.id.message_list_item_ind_attachment, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.message_list_item_ind_attachment, View.GONE);
            }

            // bit 1: forwarded
            if ((processed & 1) == 1) {
                // m_processed is a bit set: a value of 3 has both bits, so both the forward and
                // reply icons show.
                rv.setViewVisibility(R.id.message_list_item_ind_fwd, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.message_list_item_ind_fwd, View.GONE);
            }

            // bit 2: replied
            if ((processed & 2) == 2) {
                // A value of 2 shows only the reply icon, and 0 hides both icons.
                rv.setViewVisibility(R.id.message_list_item_ind_reply, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.message_list_item_ind_reply, View.GONE);
            }

            // Only the listed codes show the signed icon. Codes 5, 12 and 15 are also in the
            // encrypted list below, so those rows show both icons, while codes outside both lists,
            // such as 0, show neither.
            if (smimeInfo == 1  ||
                smimeInfo == 5  ||
                smimeInfo == 3  ||
                smimeInfo == 10 ||
                smimeInfo == 12 ||
                smimeInfo == 13 ||
                smimeInfo == 15) {
                rv.setViewVisibility(R.id.message_list_item_ind_signed, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.message_list_item_ind_signed, View.GONE);
            }

            // Code 2 shows only the encrypted icon, and code 1 shows only the signed icon.
            if (smimeInfo == 4  ||
                smimeInfo == 5  ||
                smimeInfo == 2  ||
                smimeInfo == 11 ||
                smimeInfo == 12 ||
                smimeInfo == 14 ||
                smimeInfo == 15) {
                rv.setViewVisibility(R.id.message_list_item_ind_enc, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.message_list_item_ind_enc, View.GONE);
            }

            rv.setTextViewText(R.id.message_list_item_from, fromAddress);
            // The recipient line is hidden in every row; only the sender is shown.
            rv.setViewVisibility(R.id.message_list_item_to, View.GONE);

            rv.setTextViewText(R.id.message_list_item_subject, subject);
            if (read) {
                // The row background is a themed drawable chosen by the read state, applied
                // through a reflective setter call on the layout.
                rv.setInt(R.id.message_list_item_layout, "setBackgroundResource", readColorID);
            } else {
                rv.setInt(R.id.message_list_item_layout, "setBackgroundResource", unreadColorID);
            }

            // The separate star image is always visible and switches between the checked and
            // unchecked dark-variant drawables in both themes.
            rv.setViewVisibility(R.id.message_list_item_flagged, View.VISIBLE);
            if (flagged) {
                rv.setImageViewResource(R.id.message_list_item_flagged, R.drawable.ic_star_checked_dark);
            } else {
                rv.setImageViewResource(R.id.message_list_item_flagged, R.drawable.ic_star_not_checked_dark);
            }

            // Only the message's database id is passed. The widget host merges this fill-in intent
            // into the collection's pending-intent template, which lets a tap identify the
            // message.
            Bundle extras = new Bundle();
            extras.putInt("extra_msg_dbid", msgDbId);

            // Make it possible to distinguish the individual on-click
            // action of a given item
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);

            rv.setOnClickFillInIntent(R.id.message_list_item_layout, fillInIntent);
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // The bare item layout is shown while a row is still being filled.
            return new RemoteViews(context.getPackageName(), R.layout.widget_messagelist_item);
        }

        @Override
        public int getViewTypeCount() {
            // Returns 1 because every row uses the same widget_messagelist_item layout.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the row position, so it identifies a place in the list rather than a
            // message.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onDataSetChanged() {
            if (accountId != null && folder != null) {
                // The column indexes from onCreate are reused for this cursor, so it must keep the
                // same column set as the cursor opened there. If the account or folder is null,
                // the previous cursor is kept; a replaced cursor is closed.
                if (cursor != null && !cursor.isClosed()) cursor.close();
                cursor = msgDb.getLocalMessageCursor(accountId,
                        folder,
                        "m_date DESC",
                        null,
                        false,
                        false,
                        false);
            }
        }

        /**
         * Reads a single attribute from the fixed R2Mail2Dark or R2Mail2 style, chosen by the
         * theme flag, and returns the resource id it points to.
         */
        private int getStyledID(int attributeID) {
            TypedArray ta;
            if (isDarkTheme) {
                ta = getTheme().obtainStyledAttributes(R.style.R2Mail2Dark, new int[]{attributeID});
            } else {
                ta = getTheme().obtainStyledAttributes(R.style.R2Mail2, new int[]{attributeID});
            }
            // If the attribute is absent or is not a resource reference, getResourceId returns the
            // default 0.
            int id = ta.getResourceId(0, 0);
            // The TypedArray goes back to the framework pool here, so it must not be used after
            // this call.
            ta.recycle();
            return id;
        }
    }
}
