/*
 * Hosts the server settings step as tabs whose content depends on the protocol stored in the
 * shared account. For IMAP and POP, setFromViewModel adds two tabs and two
 * AccountSetupServerDataFragment pages: index 0 for the incoming server (type 40) and index 1 for
 * outgoing SMTP (type 41). For Exchange it adds one tab and no page. The tab listener registered
 * in onActivityCreated shows the matching page in the container through the child fragment
 * manager. validateInput and updateAccount forward to every page in mFragments.
 */
package at.brirono.android.r2mail2.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import at.brirono.android.r2mail2.R;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class AccountSetupServerFragment extends AccountSetupFragment {
    private TabLayout mTabLayout;
    private FrameLayout mContainer;
    /**
     * Final fields with constant strings are compile-time constants, which lets the tab listener
     * use them as case labels. They serve as both tab text and tab tag.
     */
    private final String TAB_IMAP = "IMAP";
    private final String TAB_POP = "POP";
    private final String TAB_SMTP = "SMTP";
    private final String TAB_EXCHANGE = "EXCHANGE";
    /**
     * Order matters here: the listener maps the incoming tab to index 0 and SMTP to index 1, so
     * the incoming page must be added first. For EXCHANGE the list stays empty.
     */
    private ArrayList<AccountSetupFragment> mFragments = new ArrayList<>();

    /**
     * State 4 is the one the protocol page moves to after a choice.
     */
    @Override
    public int getState() {
        return 4;
    }

    @Override
    void setFromViewModel() {
        if (mAccountViewModel.hasAccount() && mAccountViewModel.getAccount() != null) {
            // 40 = incoming server page, 41 = outgoing server page
            switch (mAccountViewModel.getAccount().getAccountType()) {
                case "IMAP":
                    // addTab with true selects the new tab, which fires onTabSelected if the
                    // listener is already registered and so shows the incoming page.
                    mTabLayout.addTab(mTabLayout.newTab().setText(TAB_IMAP).setTag(TAB_IMAP), true);
                    mTabLayout.addTab(mTabLayout.newTab().setText(TAB_SMTP).setTag(TAB_SMTP));
                    mFragments.add(AccountSetupServerDataFragment.newInstance(40));
                    mFragments.add(AccountSetupServerDataFragment.newInstance(41));
                    break;
                case "POP":
                    mTabLayout.addTab(mTabLayout.newTab().setText(TAB_POP).setTag(TAB_POP), true);
                    mTabLayout.addTab(mTabLayout.newTab().setText(TAB_SMTP).setTag(TAB_SMTP));
                    mFragments.add(AccountSetupServerDataFragment.newInstance(40));
                    mFragments.add(AccountSetupServerDataFragment.newInstance(41));
                    break;
                case "EXCHANGE":
                    mTabLayout.addTab(mTabLayout.newTab().setText(TAB_EXCHANGE).setTag(TAB_EXCHANGE), true);
                    break;
            }
        }
    }

    @Override
    public boolean validateInput() {
        // Stops at the first page that fails. With no pages, as for EXCHANGE, the result is true.
        for(AccountSetupFragment fragment : mFragments) {
            if(!fragment.validateInput()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void updateAccount() {
        // Each page writes only its own In* or Out* fields, so the order of the pages here does
        // not change the result.
        for(AccountSetupFragment fragment : mFragments) {
            fragment.updateAccount();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTabLayout = view.findViewById(R.id.account_setup_server_tab_layout);
        mContainer = view.findViewById(R.id.account_setup_server_container);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                // The tag, not the position, decides the page. IMAP and POP both map to index 0
                // and SMTP to index 1, while EXCHANGE shows nothing because it has no page.
                if(tab.getTag() != null) {
                    switch ((String) tab.getTag()) {
                        case TAB_IMAP:
                        case TAB_POP:
                            switchFragment(mFragments.get(0));
                            break;
                        case TAB_SMTP:
                            switchFragment(mFragments.get(1));
                            break;
                        case TAB_EXCHANGE:
                            break;
                    }
                }
            }

            @Override
            public void onTabUnselected(@NonNull TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(@NonNull TabLayout.Tab tab) {
            }
        });
    }

    /**
     * replace removes the page the container held and adds the given one. commit schedules the
     * transaction rather than running it at once. Because the child fragment manager is used, the
     * pages belong to this fragment.
     */
    private void switchFragment(Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.account_setup_server_container, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }

    @Override
    public int getTitleId() {
        return R.string.account_server_intro_text;
    }

    @Override
    int getLayout() {
        return R.layout.fragment_account_setup_server;
    }
}
