/*
 * Shows the backup and restore screens as tabs in a ViewPager, each tab being a BackupFragment.
 * The three static helpers start the activity with both tabs, restore only, or backup only, using
 * boolean extras that onCreate reads. Results from the password request (code 2) and from the file
 * or directory picker (code 15) arrive here. Each result is passed to whichever fragment matches
 * the fragment id it carries. The pager adapter keeps fragments and their backup/restore flags in
 * two parallel lists, added in tab order.
 */
package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.fragments.BackupFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class BackupActivity extends BasicFragmentActivity{
    /**
     * If both flags are set, restore-only wins, because onCreate checks it first.
     */
    private static final String EXTRA_RESTORE_ONLY = "at.brirono.android.r2mail2.EXTRA_RESTORE_ONLY";
    private static final String EXTRA_BACKUP_ONLY = "at.brirono.android.r2mail2.EXTRA_BACKUP_ONLY";


    /**
     * Without extras, both tabs are shown, with backup first.
     */
    public static void openBackupActivity(Context context){
        final Intent backupIntent = new Intent(context, BackupActivity.class);
        context.startActivity(backupIntent);
    }

    public static void openRestoreOnlyBackupActivity(Context context){
        final Intent backupIntent = new Intent(context, BackupActivity.class);
        backupIntent.putExtra(EXTRA_RESTORE_ONLY, true);
        context.startActivity(backupIntent);
    }

    public static void openBackupOnlyBackupActivity(Context context){
        final Intent backupIntent = new Intent(context, BackupActivity.class);
        backupIntent.putExtra(EXTRA_BACKUP_ONLY, true);
        context.startActivity(backupIntent);
    }


    private BackupFragment mBackupFragment;
    private BackupFragment mRestoreFragment;
    private BackupPageAdapter mViewPagerAdapter;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activtiy_tab_layout);
        getSupportActionBar().setTitle(R.string.backup_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        mViewPagerAdapter = new BackupPageAdapter(getSupportFragmentManager());


        boolean restoreOnly = false;
        boolean backupOnly = false;
        // A missing intent leaves both flags false, which gives the two-tab layout.
        if(getIntent() != null){
            restoreOnly = getIntent().getBooleanExtra(EXTRA_RESTORE_ONLY, false);
            backupOnly = getIntent().getBooleanExtra(EXTRA_BACKUP_ONLY, false);
        }
        if(restoreOnly){
            mRestoreFragment =  BackupFragment.newRestoreInstance();
            mViewPagerAdapter.addFragment(mRestoreFragment, false);
        }else if(backupOnly){
            mBackupFragment = BackupFragment.newBackupInstance();
            mViewPagerAdapter.addFragment(mBackupFragment, true);
        }else{
            mBackupFragment = BackupFragment.newBackupInstance();
            mRestoreFragment = BackupFragment.newRestoreInstance();
            mViewPagerAdapter.addFragment(mBackupFragment, true);
            mViewPagerAdapter.addFragment(mRestoreFragment, false);
        }

        // The adapter is attached only when the layout has both views; otherwise the fragments are
        // created but never shown.
        if ((mTabLayout != null) && (mViewPager != null)) {
            mViewPager.setAdapter(mViewPagerAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null)
            return false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without a data intent is ignored, whatever its result code.
        if(data != null) {
            switch (requestCode) {
                case 2:
                    // password request result
                    if (resultCode == Activity.RESULT_OK) {
                        // The fragment id selects which fragment receives the password, and the
                        // backup fragment is checked first. Extra names are kept as they stand.
                        final int fragmentId = data.getIntExtra("fragementid", -1);
                        final String password = data.getStringExtra("wortpass");
                        if (password != null) {
                            if ((mBackupFragment != null) && (mBackupFragment.getId() == fragmentId)) {
                                mBackupFragment.setPassword(password);
                            } else {
                                if ((mRestoreFragment != null) && (mRestoreFragment.getId() == fragmentId)) {
                                    mRestoreFragment.setPassword(password);
                                }
                            }

                        }
                    }
                    break;
                case 15:
                    // file or directory picker result
                    if (resultCode == Activity.RESULT_OK) {
                        // The backup fragment matches on its own id and receives a directory path.
                        // The restore fragment matches on its id plus one and receives a file; for
                        // example, restore fragment id 5 accepts a result with fragmentId 6.
                        final int fragmentId = data.getIntExtra("fragmentId", -1);
                        final String filepath = data.getStringExtra("filepath");
                        if (filepath != null) {
                            if ((mBackupFragment != null) && (mBackupFragment.getId() == fragmentId)) {
                                mBackupFragment.setBackupPath(filepath);
                            } else {
                                if ((mRestoreFragment != null) && ((mRestoreFragment.getId() + 1) == fragmentId)) {
                                    mRestoreFragment.setBackupFile(filepath);
                                }
                            }

                        }
                    }
            }
        }
    }

    /**
     * Index i in both lists describes tab i: the fragment in mFragments and its backup (true) or
     * restore (false) flag in mTypes.
     */
    private class BackupPageAdapter extends FragmentPagerAdapter{

        private final ArrayList<BackupFragment> mFragments;
        private final ArrayList<Boolean> mTypes;

        public BackupPageAdapter(FragmentManager fm){
            // Starts with empty lists; tabs are added afterwards through addFragment.
            this(fm, null, null);
        }

        public BackupPageAdapter(FragmentManager fm, ArrayList<BackupFragment> fragments, ArrayList<Boolean> types){
            // With this behavior only the visible tab's fragment is resumed, while the other stays
            // merely started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            if(fragments == null) {
                mFragments = new ArrayList<>();
            }else{
                mFragments = fragments;
            }
            if(types == null) {
                mTypes = new ArrayList<>();
            }else{
                mTypes = types;
            }
        }

        /**
         * Call order sets tab order. This method does not notify the pager, so onCreate adds every
         * tab before setAdapter.
         */
        public void addFragment(BackupFragment fragment, boolean backup){
            mFragments.add(fragment);
            mTypes.add(backup);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // True gives the backup title and false the restore title. A null flag, which
            // addFragment never stores, gives "N/A".
            Boolean backup = mTypes.get(position);
            if(backup != null){
                if(backup){
                    return saveGetString(R.string.backup);
                }else{
                    return saveGetString(R.string.restore);
                }
            }else{
                return "N/A";
            }

        }

        @Override
        public int getCount() {
            // The tab count comes from the fragment list, which matches the flag list because
            // addFragment always appends to both.
            return mFragments.size();
        }
    }
}
