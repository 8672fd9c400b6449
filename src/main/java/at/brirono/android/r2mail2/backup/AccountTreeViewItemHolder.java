/*
 * Represents one node of the backup selection tree for a single mail account. The tree has a root
 * node plus settings, settings-password and email child nodes, and all of them share the same
 * Account. Callers build the subtree with chained addChild calls. After selection, the getBackup*
 * methods scan the selected children to decide what to back up for that account.
 */
package at.brirono.android.r2mail2.backup;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.ui.TreeViewItemHolder;

public class AccountTreeViewItemHolder extends BackupTreeViewItemHolder {
    /**
     * Subtype codes whose order matters: the constructors pass subType > TYPE_ACCOUNT_SETTINGS to
     * the superclass, which is true only for TYPE_ACCOUNT_SETTINGS_PASS and TYPE_ACCOUNT_EMAIL.
     */
    public static final int TYPE_ACCOUNT_ROOT = 0;
    public static final int TYPE_ACCOUNT_SETTINGS = 1;
    public static final int TYPE_ACCOUNT_SETTINGS_PASS = 2;
    public static final int TYPE_ACCOUNT_EMAIL = 3;

    private final Account mAccount;

    public AccountTreeViewItemHolder(Account account, int subType, long itemId) {
        super(1, subType, itemId, subType > TYPE_ACCOUNT_SETTINGS);
        mAccount = account;
    }

    public AccountTreeViewItemHolder(Account account, String text, int subType, long itemId) {
        super(text, 1, subType, itemId, subType > TYPE_ACCOUNT_SETTINGS);
        mAccount = account;
    }

    /**
     * The child inherits this node's account, and returning this allows several addChild calls to
     * be chained on one root.
     */
    public AccountTreeViewItemHolder addChild(String text, int childType, long id) {
        super.addChildItem(new AccountTreeViewItemHolder(getAccount(), text, childType, id));
        return this;
    }

    public Account getAccount() {
        return mAccount;
    }

    public boolean getBackupSettings() {
        for (TreeViewItemHolder holder : getSelectedChildItems(false)) {
            if (holder instanceof AccountTreeViewItemHolder) {
                if (((AccountTreeViewItemHolder)holder).getSubType() == TYPE_ACCOUNT_SETTINGS) return true;
            }
        }
        return false;
    }

    public boolean getBackupSettingsPasswords() {
        // Unlike the other two checks, this one asks for the selected children with the flag set
        // to true.
        for (TreeViewItemHolder holder : getSelectedChildItems(true)) {
            if (holder instanceof AccountTreeViewItemHolder) {
                if (((AccountTreeViewItemHolder)holder).getSubType() == TYPE_ACCOUNT_SETTINGS_PASS) return true;
            }
        }
        return false;
    }

    public boolean getBackupEmail() {
        boolean backup = false;
        for (TreeViewItemHolder holder : getSelectedChildItems(false)) {
            if (holder instanceof AccountTreeViewItemHolder) {
                if (((AccountTreeViewItemHolder)holder).getSubType() == TYPE_ACCOUNT_EMAIL) {
                    backup = true;
                    break;
                }
            }
        }
        return backup;
    }

    @Override
    public String getText() {
        // Only the root node takes its label from the account, so renaming the account changes the
        // tree without rebuilding it.
        if (getSubType() == TYPE_ACCOUNT_ROOT) {
            return mAccount.getAccountName();
        } else {
            return super.getText();
        }
    }

    @Override
    public String getSubText() {
        if (getSubType() == TYPE_ACCOUNT_ROOT) {
            // The account whose id is "local" keeps the superclass subtitle; every other account
            // shows its email address under its name.
            if (mAccount.getId().equals("local")) {
                return super.getSubText();
            } else {
                return mAccount.getAccountEmail();
            }
        } else {
            return super.getSubText();
        }
    }
}
