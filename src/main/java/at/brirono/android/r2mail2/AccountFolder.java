/*
 * Mutable holder that pairs an account ID and a folder name with three message counts and an inbox
 * flag. The short constructor delegates to the full one with every count at zero. Afterwards each
 * field can be replaced through its setter. No method checks the counts for range or against each
 * other, so unread can be set above total.
 */
package at.brirono.android.r2mail2;

/**
 * Represents a mail folder, denoted by an
 * account and a Folder name.
 */
public class AccountFolder {
    private String accountID;   // Account to which this AccountFolder belongs
    private String folderName;  // Name of this folder
    private int totalMsgCount;  // Total number of messages
    private int unreadCount;    // Count for unread messages
    private int recentCount;	// Count for recent messages
    /**
     * Set only from a constructor argument or setInbox; nothing derives it from folderName.
     */
    private boolean isInbox;

    /**
     * Delegates with totalCount, unreadCount and recentCount all 0, so counts must be filled in
     * later through the setters.
     */
    public AccountFolder(String accountId, String folderName, boolean isInbox) {
        this(accountId, folderName, 0, 0, 0, isInbox);
    }

    public AccountFolder(String accountId, String folderName, int totalCount,
            int unreadCount, int recentCount, boolean isInbox) {
        this.accountID = accountId;
        this.folderName = folderName;
        this.totalMsgCount = totalCount;
        this.unreadCount = unreadCount;
        this.recentCount = recentCount;
        this.isInbox = isInbox;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getTotalMsgCount() {
        return totalMsgCount;
    }

    public void setTotalMsgCount(int totalMsgCount) {
        this.totalMsgCount = totalMsgCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getRecentCount() {
        return recentCount;
    }

    public void setRecentCount(int recentCount) {
        this.recentCount = recentCount;
    }

    public boolean isInbox() {
        return isInbox;
    }

    public void setInbox(boolean isInbox) {
        this.isInbox = isInbox;
    }
}
