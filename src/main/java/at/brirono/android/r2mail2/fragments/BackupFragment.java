/*
 * Drives one screen that either backs up or restores app data, chosen once from the fragment
 * arguments and kept in mRestore. Both modes share a checkable tree rooted at mItemRootFolder. In
 * backup mode a background task fills the tree from local accounts, keys, notes and pictures; in
 * restore mode another task fills it from the info stored in the chosen zip file. Either task then
 * hands the tree to a TreeViewAdapter, whose check events update the size summary and the start
 * button. The destination or source and the password come back through setBackupPath,
 * setBackupFile and setPassword, and the start button turns the checked items into BackupInfo JSON
 * for BackupService.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.CallbackHandler;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.CustomDialog;
import at.brirono.android.r2mail2.activity.FileSelector;
import at.brirono.android.r2mail2.activity.PasswordDialog;
import at.brirono.android.r2mail2.backup.AccountTreeViewItemHolder;
import at.brirono.android.r2mail2.backup.BackupFile;
import at.brirono.android.r2mail2.backup.BackupInfo;
import at.brirono.android.r2mail2.backup.BackupService;
import at.brirono.android.r2mail2.backup.BackupTreeViewItemHolder;
import at.brirono.android.r2mail2.backup.KeyTreeViewItemHolder;
import at.brirono.android.r2mail2.backup.NotesTreeViewItemHolder;
import at.brirono.android.r2mail2.backup.PicturesTreeViewItemHolder;
import at.brirono.android.r2mail2.backup.SettingsTreeViewItemHolder;
import at.brirono.android.r2mail2.provider.PictureDatabase;
import at.brirono.android.r2mail2.tasks.BasicAsyncTask;
import at.brirono.android.r2mail2.ui.TreeViewAdapter;
import at.brirono.android.r2mail2.ui.TreeViewItemHolder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;

/**
 * Listens to its own buttons and edit fields and to check changes in the item tree. The same
 * instance serves backup or restore depending on mRestore, which onCreateView sets from the
 * arguments before onActivityCreated runs.
 */
public class BackupFragment extends BasicFragment implements View.OnClickListener,
        TreeViewAdapter.OnItemCheckChangedListener {
    /**
     * Used both for the generated backup file name and as the filter when picking a file to
     * restore.
     */
    private static final String BACKUP_FILE_EXT = "zip";
    /**
     * Bundle key under which newInstance stores the mode; onCreateView reads it back, and a
     * missing key means backup mode.
     */
    private static final String EXTRA_IS_RESTORE = "at.brirono.android.r2mail2.EXTRA_IS_RESTORE";


    private Button mButtonBackup;
    private Button mButtonCancel;

    private EditText mEditBackupFile;
    private EditText mEditPassword;

    private TextView mTextPasswordLabel;
    private TextView mTextSummary;
    private TextView mTextInfo;
    private ListView mListItems;

    /**
     * Hosting activity, captured in onActivityCreated; used for dialogs, the file selector, the
     * service calls and finishing the screen on cancel.
     */
    private Activity mContext;
    private PictureDatabase picDb;

    /**
     * Chosen mode, false until onCreateView reads the arguments; it selects both the layout and
     * the click behavior.
     */
    private boolean mRestore = false;
    /**
     * Passed to the local tree task as its settings-only flag; while false the tree also lists
     * mails, the local account, notes and pictures.
     */
    private boolean mAndroidAutoBackup = false;
    /**
     * In backup mode, the target zip inside the chosen directory, named when the directory is set;
     * in restore mode, the chosen source file. Stays null until a valid choice is made.
     */
    private File mBackupFile = null;

    /**
     * Root of the checkable tree; replaced through setRootFolder and queried for selection, sizes
     * and whether a password is required.
     */
    private BackupTreeViewItemHolder mItemRootFolder;
    /**
     * Adapter that shows the tree; null until a task has finished building it.
     */
    private TreeViewAdapter mItemAdapter;

    /**
     * Counts warnings shown for starting a backup without a password; once it reaches three the
     * backup goes ahead anyway.
     */
    private int mPasswordWarningCount = 0;

    public BackupFragment() {
    }

    /**
     * Use this factory method to create a new backup instance
     * of this fragment
     *
     * @return A new instance of fragment BackupFragment.
     */
    public static BackupFragment newBackupInstance() {
        return newInstance(false);
    }

    /**
     * Use this factory method to create a new restore instance
     * of this fragment
     *
     * @return A new instance of fragment BackupFragment.
     */
    public static BackupFragment newRestoreInstance() {
        return newInstance(true);
    }

    /**
     * Factory method to create a new instance of this fragment
     * in restore or backup mode
     *
     * @param restore indicate if backup or restore instance is needed
     * @return A new instance of fragment BackupFragment.
     */
    public static BackupFragment newInstance(boolean restore) {
        BackupFragment fragment = new BackupFragment();
        // Supply parameters as an argument
        Bundle args = new Bundle();
        // Stored as an argument so that onCreateView can pick up the mode, including when the
        // fragment is re-created.
        args.putBoolean(EXTRA_IS_RESTORE, restore);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without an argument bundle the fragment stays in backup mode.
        if (getArguments() != null)
            mRestore = getArguments().getBoolean(EXTRA_IS_RESTORE, false);

        // Each mode has its own layout; both must contain the view ids that onViewCreated looks
        // up, since later code uses those views without null checks.
        int viewLayout = R.layout.fragment_backup_backup;
        if (mRestore)
            viewLayout = R.layout.fragment_backup_restore;

        return inflater.inflate(viewLayout, container, false);
    }

    /**
     * Setup the basic view elements
     *
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mButtonBackup = (Button) view.findViewById(R.id.backup_button_backup);
        mButtonCancel = (Button) view.findViewById(R.id.backup_button_cancel);
        mEditBackupFile = (EditText) view.findViewById(R.id.backup_edit_destination);
        mEditPassword = (EditText) view.findViewById(R.id.backup_edit_password);
        mTextPasswordLabel = (TextView) view.findViewById(R.id.backup_text_password_label);
        mTextSummary = (TextView) view.findViewById(R.id.backup_text_summary);
        mTextInfo = (TextView) view.findViewById(R.id.backup_text_info);
        mListItems = (ListView) view.findViewById(R.id.backup_list_items);
    }

    /**
     * Called if the activity is created, store the activity as object,
     * set the onClicklisteners and setup the elements according to the selected mode
     *
     * @param savedInstanceState
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mContext = getActivity();
        this.picDb = new PictureDatabase(mContext);
        // Creates an empty root first so that checkBackupButton and the tasks have a tree to work
        // on; a task later fills this same holder and hands it to setRootFolder.
        mItemRootFolder = new BackupTreeViewItemHolder(saveGetString(R.string.backup_item_everything), -100, -1);
        mItemRootFolder.setCanSelect(true);
        mItemRootFolder.setCheckParentWithOutChild(false);
        if (mRestore) {
            mTextInfo.setVisibility(View.GONE);
            mTextSummary.setVisibility(View.GONE);
            // In restore mode the password is typed directly, and each change re-runs
            // checkBackupButton. Whether the field is shown at all is decided later by
            // setPasswordRequired, once the file has been read.
            mEditPassword.setActivated(false);
            mEditPassword.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    checkBackupButton();
                }

                public void afterTextChanged(Editable editable) {
                }
            });
            mButtonBackup.setActivated(false);
        } else {
            // backup mode
            mEditPassword.setOnClickListener(this);
            // In backup mode the field cannot be typed into; a tap opens the password dialog
            // instead, and its result comes back through setPassword.
            mEditPassword.setFocusable(false);
            mEditPassword.setLongClickable(false);
            mEditPassword.setKeyListener(null);
            mEditPassword.setFocusableInTouchMode(false);
            // Preselects the public Downloads directory. setBackupPath ignores it if the directory
            // is missing or not writable, which leaves mBackupFile null.
            setBackupPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            // Builds the local item tree in the background; with mAndroidAutoBackup false it
            // includes mails, notes and pictures with their sizes.
            new CreateLocalBackupTreeTask(mContext, mItemRootFolder, mAndroidAutoBackup, handler, R.string.backup_progress_gather_info).execute();
        }
        // The path field is read-only in both modes and only opens the file selector on tap.
        mEditBackupFile.setOnClickListener(this);
        mEditBackupFile.setFocusable(false);
        mEditBackupFile.setLongClickable(false);
        mEditBackupFile.setKeyListener(null);
        mEditBackupFile.setFocusableInTouchMode(false);

        // Both buttons route to onClick; the closing checkBackupButton call sets the initial
        // button state from the still empty root.
        mButtonCancel.setOnClickListener(this);
        mButtonBackup.setOnClickListener(this);
        //adjust the state of the backup button
        checkBackupButton();
    }

    @Override
    public void onUpdateUI(int what) {
    }

    @Override
    public void onUpdateMessageList(String folderName, String what) {
    }

    /**
     * Used to start a file chooser or start or inform the backup service
     *
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backup_edit_destination:
                // Restore picks a .zip file and backup picks a directory, each under its own
                // request id: getId()+1 for the file, getId() for the directory.
                if (mRestore) {
                    //select backup file
                    FileSelector.openFile(mContext, BACKUP_FILE_EXT, false, getId() + 1);
                } else {
                    //select directory
                    FileSelector.openFile(mContext, null, true, getId());
                }
                break;
            case R.id.backup_edit_password:
                // Only backup mode opens the create-password dialog; in restore mode the field is
                // edited directly.
                if (!mRestore) {
                    PasswordDialog.createPasswordGeneric(mContext, saveGetString(R.string.backup_password_create), true, this.getId());
                }
                break;
            case R.id.backup_button_backup:
                try {
                    // In restore mode a password is demanded only while the field is enabled,
                    // which setPasswordRequired decides from the backup file's metadata.
                    if (mRestore) {
                        //Check if password is required
                        if (mEditPassword.isEnabled() && mEditPassword.getText().length() == 0) {
                            handler.showError(saveGetString(R.string.backup_error_password_required));
                        } else {
                            // Hands the file path, the typed password and the JSON of the checked
                            // items to the service, then leaves the screen; mBackupFile is the
                            // file accepted by setBackupFile.
                            BackupService.restore(mContext, mBackupFile.getAbsolutePath(), mEditPassword.getText().toString(), getBackupInfo().getJsonAsString());
                            handler.exit();
                        }
                    } else {
                        // Without a destination the button reopens the directory picker instead of
                        // starting.
                        if (mBackupFile == null) {
                            //no valid directory yet, let the user select one
                            FileSelector.openFile(mContext, null, true, getId());
                        } else if (Util.enoughSpaceLeft(mBackupFile.getParentFile(), mItemRootFolder.getSelectedSize())) {
                            // warn up to three times before allowing a backup without password
                            if (mPasswordWarningCount < 3 && mItemRootFolder.requirePassword() && mEditPassword.getText().length() == 0) {
                                // Warns while fewer than three warnings have been shown, a checked
                                // item needs a password and none is set. Example: clicks one to
                                // three each warn and raise the count to 1, 2 and 3; the fourth
                                // click fails the count test and starts the backup.
                                handler.showError(saveGetString(R.string.backup_password_required));
                                mPasswordWarningCount++;
                            } else {
                                // The target path already carries the timestamped file name chosen
                                // in setBackupPath.
                                BackupService.backup(mContext, mBackupFile.getAbsolutePath(), mEditPassword.getText().toString(), getBackupInfo().getJsonAsString());
                                handler.exit();
                            }
                        } else {
                            // Reached when Util.enoughSpaceLeft reports that the destination's
                            // parent directory cannot hold the selected size.
                            handler.showError(saveGetString(R.string.backup_error_not_enough_space));
                        }

                    }
                } catch (JSONException e) {
                    // Thrown by getBackupInfo when the selection cannot be turned into JSON;
                    // nothing is started in that case.
                    handler.showError("Error creating backup information.");
                }
                break;
            case R.id.backup_button_cancel:
                // Cancel closes the whole hosting activity, not just this fragment.
                mContext.finish();
                break;
        }
    }

    @Override
    public void onItemCheckChanged(TreeViewItemHolder item, boolean selected) {

        // Fired by the adapter on every check change. The summary shows the size of the checked
        // items, in backup mode only, and the button state is recomputed.
        setBackupSize(mItemRootFolder.getSelectedSizeText());
        checkBackupButton();
    }

    /**
     * Enables the backup button only if at least one item is selected
     */
    private void checkBackupButton() {
        // The button is enabled once the tree reports at least one checked child item and disabled
        // otherwise.
        if (mItemRootFolder.hasSelectedChildItem(true)) {
            if (mEditPassword.isEnabled() && mEditPassword.getText().length() > 0) {
                mButtonBackup.setEnabled(true);
            } else {
                mButtonBackup.setEnabled(true);
            }
        } else {
            mButtonBackup.setEnabled(false);
        }
    }

    /**
     * Show or hide the backup password field; it is only hidden
     * in restore mode if no password is required
     *
     * @param required
     */
    private void setPasswordRequired(boolean required) {
        // Called after a restore file is read. When the file's metadata holds encryption data, the
        // field is shown and enabled, and onClick then insists on a password.
        if (required) {
            mEditPassword.setEnabled(true);
            mEditPassword.setVisibility(View.VISIBLE);
            mTextPasswordLabel.setVisibility(View.VISIBLE);
        } else if (mRestore) {
            // Restore without required password: hide the password field
            mEditPassword.setEnabled(false);
            // A disabled field also makes onClick skip the password check in restore mode.
            mEditPassword.setVisibility(View.GONE);
            mTextPasswordLabel.setVisibility(View.GONE);
        } else {
            // Backup mode keeps the field visible and enabled whatever the argument.
            mEditPassword.setEnabled(true);
            mEditPassword.setVisibility(View.VISIBLE);
            mTextPasswordLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the new backup password and checks if the backup can start
     *
     * @param password
     */
    public void setPassword(String password) {
        // Callback for the password dialog; in backup mode the field has no key listener, so its
        // text is set only here.
        mEditPassword.setText(password);
        checkBackupButton();
    }

    /**
     * Callback that sets the local backup directory
     *
     * @param path
     */
    public void setBackupPath(String path) {

        // Prepare the backup
        if (!mRestore && path != null) {
            // Set the backup file directory
            File d = new File(path);
            // Only an existing directory is considered; a missing path or a regular file is
            // ignored without a message.
            if (d.exists() && d.isDirectory()) {
                if (d.canWrite()) {
                    // The file name is fixed now from the current time, so the timestamp reflects
                    // when the directory was chosen, not when the backup runs.
                    mBackupFile = new File(d, getBackupFileName());
                    mEditBackupFile.setText(d.getAbsolutePath());
                } else {
                    // An unwritable directory shows a dialog and keeps any earlier mBackupFile.
                    new CustomDialog(mContext, saveGetString(R.string.backup_error_dir_not_writeable, d.getAbsolutePath()));
                }
            }
        }
    }

    /**
     * Callback that sets the local restore file
     *
     * @param path
     */
    public void setBackupFile(String path) {

        // Prepare the restore
        if (mRestore && path != null) {
            // Rejects missing or unreadable files with a dialog and leaves the earlier choice in
            // place.
            File f = new File(path);
            if (!f.exists()) {
                new CustomDialog(mContext, saveGetString(R.string.backup_error_file_not_exists, f.getAbsolutePath()));
            } else if (!f.canRead()) {
                new CustomDialog(mContext, saveGetString(R.string.backup_error_file_not_readable, f.getAbsolutePath()));
            } else {
                mBackupFile = f;
                mEditBackupFile.setText(f.getAbsolutePath());
                // Reads the file's info in the background with whatever password is currently
                // typed; on success onPostExecute installs the rebuilt tree.
                new CreateBackupTreeTask(mContext, mItemRootFolder, mBackupFile, mEditPassword.getText().toString(), handler, R.string.backup_progress_reading_file).execute();
            }
        }
    }

    /**
     * Set backup size in backup mode
     *
     * @param size
     */
    public void setBackupSize(String size) {
        // Ignored in restore mode, where the summary shows the creation time instead.
        if (mTextSummary != null && !mRestore) {
            mTextSummary.setVisibility(View.VISIBLE);
            mTextSummary.setText(saveGetString(R.string.backup_size, size));
        }
    }

    /**
     * Set creation timestamp in restore mode
     *
     * @param time
     */
    public void setCreationTime(long time) {
        // A time of zero or less is treated as unknown, and the summary stays hidden as set in
        // onActivityCreated.
        if (mTextSummary != null && mRestore && time > 0) {
            mTextSummary.setVisibility(View.VISIBLE);
            // Shows the date and time joined by a dash, using the app's shared formats.
            mTextSummary.setText(saveGetString(R.string.backup_timestamp,
                    R2Mail2.DATE_FORMAT.format(time) + " - " + R2Mail2.TIME_FORMAT.format(time)));
        }
    }

    /**
     * Sets the Root Folder TreeView Item and recalculate the selected items
     *
     * @param rootFolder
     */
    private void setRootFolder(BackupTreeViewItemHolder rootFolder) {
        // The tasks pass in the very holder they filled, which is the one created in
        // onActivityCreated.
        mItemRootFolder = rootFolder;
        if (mItemRootFolder == null) {
            mItemAdapter = null;
        } else {
            // The tree is fully expanded before display, and this fragment registers for check
            // changes so that sizes and the button follow the selection.
            mItemRootFolder.expandAll();
            mItemAdapter = new TreeViewAdapter(mContext, mItemRootFolder, true);
            mItemAdapter.addOnItemCheckChangedListener(this);
        }
        // Passing a null root clears the list.
        mListItems.setAdapter(mItemAdapter);
    }

    /**
     * Backup file name generator
     *
     * @return new backup file name
     */
    private String getBackupFileName() {
        // Builds R2Mail2_Backup_, then the date as yyyyMMdd, an underscore, the time as HHmmss and
        // .zip, in the device's default time zone.
        SimpleDateFormat d = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat t = new SimpleDateFormat("HHmmss");
        return "R2Mail2_Backup_" + d.format(Calendar.getInstance().getTime()) + "_" + t.format(Calendar.getInstance().getTime()) + "." + BACKUP_FILE_EXT;
    }

    /**
     * Get the representation of all selected backup entries. This function should only be called
     * if all backup elements are initialized and ready to save
     *
     * @return BackupInfo object
     * @throws JSONException
     */
    private BackupInfo getBackupInfo() throws JSONException {
        BackupInfo backupInfo = new BackupInfo();
        // Walks the items the root reports as checked and maps each one's type and sub type to a
        // BackupInfo entry; items of other holder classes are skipped.
        for (TreeViewItemHolder item : mItemRootFolder.getSelectedChildItems(true)) {
            if (item instanceof BackupTreeViewItemHolder) {
                BackupTreeViewItemHolder treeItem = (BackupTreeViewItemHolder) item;
                // Type 0 means all settings, type 1 with sub type 0 an account, 2 notes, 3
                // pictures and 4 a key part chosen by sub type. Any other combination adds nothing
                // by itself.
                if (treeItem.getType() == 0) {
                    // full settings
                    backupInfo.addSettings();
                } else if (treeItem.getType() == 1
                        && treeItem.getSubType() == 0) {
                    //account settings
                    AccountTreeViewItemHolder accountItem = (AccountTreeViewItemHolder) treeItem;
                    // An account item carries its own choices for settings, stored passwords and
                    // mails, which are copied into the entry together with the account.
                    backupInfo.addAccount(accountItem.getAccount(), accountItem.getBackupSettings(),
                            accountItem.getBackupSettingsPasswords(), accountItem.getBackupEmail());
                } else if (treeItem.getType() == 2) {
                    // all notes
                    backupInfo.addNotes();
                } else if (treeItem.getType() == 3) {
                    // all pictures
                    backupInfo.addPictures();
                } else if (treeItem.getType() == 4) {
                    // keys, by sub type
                    if (treeItem.getSubType() == 5) {
                        // Sub type 5 is the key servers, and 1 to 4 are CAs, public keys, private
                        // keys and key passwords. These match the numbers both tree tasks give
                        // these items.
                        backupInfo.addKeyServers();
                    } else if (treeItem.getSubType() == 1) {
                        backupInfo.addKeysCAs();
                    } else if (treeItem.getSubType() == 2) {
                        backupInfo.addKeysPublic();
                    } else if (treeItem.getSubType() == 3) {
                        backupInfo.addKeysPrivate();
                    } else if (treeItem.getSubType() == 4) {
                        backupInfo.addKeysPasswords();
                    }
                }
            }
        }
        return backupInfo;
    }

    /**
     * Task that read the given Backup file and creates a list of restore information.
     */
    private class CreateBackupTreeTask extends BasicAsyncTask {
        /**
         * Results are written in doInBackground and read in onPostExecute; they reach the fragment
         * only when the task succeeds.
         */
        private boolean tPasswordRequired = false;
        private long tTimeStamp;
        private final File tFile;
        private final String tBackupPass;
        private final BackupTreeViewItemHolder tRootFolder;

        /**
         * Takes the current root holder and fills it in place, so the fragment's own tree object
         * is the one that gets rebuilt.
         */
        public CreateBackupTreeTask(Context context, BackupTreeViewItemHolder rootFolder, File file, String backupPass, CallbackHandler handler, int progressMessage) {
            super(context, handler, progressMessage);
            tFile = file;
            tBackupPass = backupPass;
            tRootFolder = rootFolder;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected BasicAsyncTaskResult doInBackground(Void... voids) {
            BasicAsyncTaskResult result = new BasicAsyncTaskResult();
            // Opens the archive with the password typed at selection time; initInfo runs before
            // getInfo reads the parsed info.
            BackupFile bFile = new BackupFile(tFile, tBackupPass);
            try {
                bFile.initInfo();
                BackupInfo info = bFile.getInfo();
                // Keeps the archive's creation time for setCreationTime; encryption metadata in
                // the info is what later makes the password field mandatory.
                tTimeStamp = info.getTimeStamp();
                // set the password flag
                if (info.includeEncryptionMetaData()) {
                    tPasswordRequired = true;
                }
                // Old items are removed before new ones are added, so a second file choice
                // replaces the tree rather than extending it.
                tRootFolder.removeAllChildItems();

                if (info.includeSettings()) {
                    tRootFolder.addChildItem(
                            new SettingsTreeViewItemHolder(
                                    saveGetString(R.string.backup_item_settings), -1));
                }
                if (info.includeAccounts()) {
                    BackupTreeViewItemHolder accountItem =
                            new BackupTreeViewItemHolder(
                                    saveGetString(R.string.backup_item_accounts), 1, -1);
                    // createChild is called on each holder that gets children of its own, and the
                    // holder it returns is the one later attached with addChildItem.
                    accountItem = tRootFolder.createChild(accountItem);
                    accountItem.setCheckParentWithOutChild(false);
                    for (BackupInfo.AccountInfo tAccount : info.getAccounts()) {
                        // Accounts are rebuilt only from the name, address and id stored in the
                        // backup.
                        Account mAccount = new Account(tAccount.getName(), tAccount.getAddress(), tAccount.getId());
                        AccountTreeViewItemHolder accountEmailItem;
                        accountEmailItem =
                                new AccountTreeViewItemHolder(
                                        mAccount, 0, -1);
                        accountEmailItem = accountItem.createChild(accountEmailItem);
                        accountEmailItem.setCheckParent(true);
                        accountEmailItem.setCheckParentWithOutChild(false);

                        // Each account offers only the parts the file says it contains: its
                        // settings and its mails, each nested under the account entry.
                        if (tAccount.isSettings()) {
                            AccountTreeViewItemHolder accountSettingsItem = new AccountTreeViewItemHolder(
                                    mAccount, saveGetString(R.string.backup_item_accounts_settings),
                                    1, -1);
                            accountSettingsItem = accountEmailItem.createChild(accountSettingsItem);
                            accountSettingsItem.setCheckParent(true);
                            accountSettingsItem.setCheckParentWithOutChild(false);
                            accountEmailItem.addChildItem(accountSettingsItem);
                        }
                        if (tAccount.isEmail()) {
                            AccountTreeViewItemHolder accountMailItem = new AccountTreeViewItemHolder(
                                    mAccount, saveGetString(R.string.backup_item_accounts_mails),
                                    3, -1);
                            accountMailItem = accountEmailItem.createChild(accountMailItem);
                            accountMailItem.setCheckParent(true);
                            accountEmailItem.addChildItem(accountMailItem);
                        }
                        accountItem.addChildItem(accountEmailItem);
                    }
                    tRootFolder.addChildItem(accountItem);
                }
                if (info.includeNotes()) {
                    tRootFolder.addChildItem(
                            new NotesTreeViewItemHolder(
                                    saveGetString(R.string.backup_item_notes), -1));
                }
                if (info.includePictures()) {
                    tRootFolder.addChildItem(
                            new PicturesTreeViewItemHolder(
                                    saveGetString(R.string.backup_item_pics), -1));
                }
                if (info.includeKeys()) {
                    KeyTreeViewItemHolder keyItem =
                            new KeyTreeViewItemHolder(
                                    saveGetString(R.string.backup_item_keys), 0, -1);
                    // The key group lists only the key parts present in the file, and key
                    // passwords appear only beneath private keys.
                    keyItem = tRootFolder.createChild(keyItem);
                    if (info.includeKeysServers()) {
                        KeyTreeViewItemHolder tChild = new KeyTreeViewItemHolder(
                                saveGetString(R.string.backup_item_keys_keyserver), 5, -1);
                        keyItem.addChildItem(tChild);
                    }
                    if (info.includeKeysCAs()) {
                        KeyTreeViewItemHolder tChild = new KeyTreeViewItemHolder(
                                saveGetString(R.string.backup_item_keys_ca), 1, -1);
                        keyItem.addChildItem(tChild);
                    }
                    if (info.includeKeysPublic()) {
                        KeyTreeViewItemHolder tChild = new KeyTreeViewItemHolder(
                                saveGetString(R.string.backup_item_keys_public), 2, -1);
                        keyItem.addChildItem(tChild);
                    }
                    if (info.includeKeysPrivate()) {
                        KeyTreeViewItemHolder tChild = new KeyTreeViewItemHolder(
                                saveGetString(R.string.backup_item_keys_private), 3, -1);
                        tChild = keyItem.createChild(tChild);
                        if (info.includeKeysPasswords()) {
                            KeyTreeViewItemHolder tChildPass = new KeyTreeViewItemHolder(
                                    saveGetString(R.string.backup_item_keys_private_pass), 4, -1);
                            tChild.addChildItem(tChildPass);
                        }
                        keyItem.addChildItem(tChild);
                    }
                    tRootFolder.addChildItem(keyItem);
                }
                // The archive is closed after the whole tree is built; the tree, password flag and
                // time are applied later in onPostExecute.
                bFile.closeBackupFile();
                result.setSuccess(true);
            } catch (IOException e) {
                // Read and parse errors are logged and returned as the task error, and
                // onPostExecute then applies nothing to the screen.
                LOG.e("Error parsing backup file: " + e.getMessage(), e.getStackTrace());
                result.setError("Error parsing backup file: " + e.getMessage());
            } catch (JSONException e) {
                LOG.e("Error parsing backup file: " + e.getMessage(), e.getStackTrace());
                result.setError("Error parsing backup file: " + e.getMessage());
            }
            return result;
        }

        protected void onPostExecute(BasicAsyncTaskResult result) {
            super.onPostExecute(result);
            // Only a successful read replaces the list, shows or hides the password field and
            // shows the creation time.
            if (result.finishedSuccessful()) {
                setRootFolder(tRootFolder);
                setPasswordRequired(tPasswordRequired);
                setCreationTime(tTimeStamp);
            }
        }
    }

    /**
     * Builds the backup tree from data on this device: settings, every configured account, the
     * local mail store, notes, pictures and the key store, with sizes where the databases supply
     * them.
     */
    private class CreateLocalBackupTreeTask extends BasicAsyncTask {

        private final BackupTreeViewItemHolder tRootFolder;
        /**
         * When true, only settings, the accounts' settings and the keys are listed; mails, the
         * local account, notes and pictures are left out.
         */
        private final boolean tOnlySettings;

        CreateLocalBackupTreeTask(Context context, BackupTreeViewItemHolder rootFolder, boolean settingsOnly, CallbackHandler handler, int progressMessage) {
            super(context, handler, progressMessage);
            this.tRootFolder = rootFolder;
            tOnlySettings = settingsOnly;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected BasicAsyncTaskResult doInBackground(Void... voids) {
            // The result is marked successful once the tree is built; no step here sets an error.
            BasicAsyncTaskResult result = new BasicAsyncTaskResult();

            // accounts
            BackupTreeViewItemHolder accountItem =
                    new BackupTreeViewItemHolder(
                            saveGetString(R.string.backup_item_accounts), 1, -1);
            accountItem = tRootFolder.createChild(accountItem);
            accountItem.setCheckParentWithOutChild(false);
            // Every configured account gets an entry with a settings child, and that child holds
            // the stored-passwords item; the mail child is added only outside settings-only mode.
            for (Account tAccount : R2Mail2.accounts.values()) {
                AccountTreeViewItemHolder accountEmailItem;
                accountEmailItem =
                        new AccountTreeViewItemHolder(
                                tAccount, 0, -1);
                accountEmailItem = accountItem.createChild(accountEmailItem);
                accountEmailItem.setCheckParent(true);
                accountEmailItem.setCheckParentWithOutChild(false);

                AccountTreeViewItemHolder accountSettingsItem = new AccountTreeViewItemHolder(
                        tAccount, saveGetString(R.string.backup_item_accounts_settings),
                        1, -1);
                accountSettingsItem = accountEmailItem.createChild(accountSettingsItem);
                accountSettingsItem.setCheckParent(true);
                accountSettingsItem.setCheckParentWithOutChild(false);

                AccountTreeViewItemHolder accountSettingsPasswordItem = new AccountTreeViewItemHolder(
                        tAccount, saveGetString(R.string.backup_item_accounts_settings_pass),
                        2, -1);
                accountSettingsPasswordItem = accountSettingsItem.createChild(accountSettingsPasswordItem);
                accountSettingsPasswordItem.setCheckParent(true);
                accountSettingsItem.addChildItem(accountSettingsPasswordItem);
                accountEmailItem.addChildItem(accountSettingsItem);

                if (!tOnlySettings) {
                    // The mail item's size comes from the message database for that account id, so
                    // the size summary reflects stored mail.
                    AccountTreeViewItemHolder accountMailItem = new AccountTreeViewItemHolder(
                            tAccount, saveGetString(R.string.backup_item_accounts_mails),
                            3,
                            msgDb.getAccountSize(tAccount.getId()));
                    accountMailItem = accountEmailItem.createChild(accountMailItem);
                    accountMailItem.setCheckParent(true);
                    accountEmailItem.addChildItem(accountMailItem);
                }
                accountItem.addChildItem(accountEmailItem);
            }
            if (!tOnlySettings) {
                // An account named local stands for mails kept on the device; it gets a mail child
                // but no settings.
                Account localAccount = new Account(mContext, "local");
                AccountTreeViewItemHolder accountEmailItem = new AccountTreeViewItemHolder(
                        localAccount, saveGetString(R.string.folder_dialog_local),
                        0, -1);
                accountEmailItem = accountItem.createChild(accountEmailItem);
                accountEmailItem.setCheckParent(true);
                accountEmailItem.setCheckParentWithOutChild(false);
                AccountTreeViewItemHolder accountMailItem = new AccountTreeViewItemHolder(
                        localAccount, saveGetString(R.string.backup_item_accounts_mails),
                        3,
                        msgDb.getAccountSize(localAccount.getId()));
                accountMailItem = accountEmailItem.createChild(accountMailItem);
                accountMailItem.setCheckParent(true);
                accountEmailItem.addChildItem(accountMailItem);
                accountItem.addChildItem(accountEmailItem);
            }

            // keys
            KeyTreeViewItemHolder keyItem =
                    new KeyTreeViewItemHolder(
                            saveGetString(R.string.backup_item_keys), 0, -1);
            keyItem = tRootFolder.createChild(keyItem);

            // All five key parts are offered locally, with key passwords nested under private
            // keys.
            KeyTreeViewItemHolder tChild = new KeyTreeViewItemHolder(
                    saveGetString(R.string.backup_item_keys_keyserver), 5, -1);
            keyItem.addChildItem(tChild);
            tChild = new KeyTreeViewItemHolder(
                    saveGetString(R.string.backup_item_keys_ca), 1, -1);
            keyItem.addChildItem(tChild);
            tChild = new KeyTreeViewItemHolder(
                    saveGetString(R.string.backup_item_keys_public), 2, -1);
            keyItem.addChildItem(tChild);
            tChild = new KeyTreeViewItemHolder(
                    saveGetString(R.string.backup_item_keys_private), 3, -1);
            tChild = keyItem.createChild(tChild);
            KeyTreeViewItemHolder tChildPass = new KeyTreeViewItemHolder(
                    saveGetString(R.string.backup_item_keys_private_pass), 4, -1);
            tChild.addChildItem(tChildPass);
            keyItem.addChildItem(tChild);

            // The subtrees built above are attached only now, after clearing the root. This fixes
            // the display order: settings, accounts, then notes and pictures when included, then
            // keys.
            tRootFolder.removeAllChildItems()
                    .addChildItem(
                            new SettingsTreeViewItemHolder(
                                    saveGetString(R.string.backup_item_settings), -1))
                    .addChildItem(accountItem);
            if (!tOnlySettings) {
                tRootFolder.addChildItem(
                        new NotesTreeViewItemHolder(
                                saveGetString(R.string.backup_item_notes), msgDb.getNotesAndAttachmentSize()));
                tRootFolder.addChildItem(
                        new PicturesTreeViewItemHolder(
                                saveGetString(R.string.backup_item_pics), picDb.getPicturesSize()));
            }
            tRootFolder.addChildItem(keyItem);
            // The root's sub text shows the total size of everything listed, whatever is checked.
            tRootFolder.setSubText(tRootFolder.getTotalSizeText());
            result.setSuccess(true);
            return result;
        }

        protected void onPostExecute(BasicAsyncTaskResult result) {
            super.onPostExecute(result);
            // On success the filled tree replaces the list; until then the empty root from
            // onActivityCreated stays in use.
            if (result.finishedSuccessful()) {
                setRootFolder(tRootFolder);
            }
        }
    }
}
