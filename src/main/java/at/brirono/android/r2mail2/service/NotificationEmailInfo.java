/*
 * Holds the data one email notification needs: the database id and account id given at
 * construction, plus sender, date, subject and content set later. The date can be set as a
 * Calendar or as milliseconds, and it is read back as text through R2Mail2's shared date and time
 * formats.
 */
package at.brirono.android.r2mail2.service;

import at.brirono.android.r2mail2.R2Mail2;

import java.util.Calendar;

public class NotificationEmailInfo {
    private long mDbId;
    private String mAccountId;

    private String mSender;
    private Calendar mDate;
    private String mSubject;
    private String mContent;

    public NotificationEmailInfo(long dbId, String accountId) {
        this.mDbId = dbId;
        this.mAccountId = accountId;
    }

    public long getDbId() {
        return mDbId;
    }

    public void setDbId(long dbId) {
        this.mDbId = dbId;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        this.mAccountId = accountId;
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        this.mSender = sender;
    }

    public Calendar getDate() {
        return mDate;
    }

    public void setDate(Calendar date) {
        this.mDate = date;
    }
    /**
     * Values of zero or less are ignored and leave the previous date in place, which is null if
     * none was set.
     */
    public void setDate(long timeInMillis) {
        if (timeInMillis > 0) {
            this.mDate = Calendar.getInstance();
            this.mDate.setTimeInMillis(timeInMillis);
        }
    }

    /**
     * Returns an empty string while no date is set; otherwise formats with R2Mail2.DATE_FORMAT.
     */
    public String getDateString() {
        if (mDate == null) {
            return "";
        }
        return R2Mail2.DATE_FORMAT.format(mDate.getTime());
    }

    public String getTimeString() {
        if (mDate == null) {
            return "";
        }
        return R2Mail2.TIME_FORMAT.format(mDate.getTime());
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }
}
