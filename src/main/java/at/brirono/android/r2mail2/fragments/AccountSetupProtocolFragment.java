/*
 * Lets the user pick the protocol of the account being set up from three rows: IMAP, POP and
 * Exchange. onViewCreated finds the list, onResume attaches a freshly built adapter, and each
 * bound holder keeps the protocol string of its row. The click listener writes that string into
 * the shared view model's account with setAccountType, then asks AccountSetupNew to switch to
 * state 4, the server page. If the view model holds no account, a click does nothing.
 */
package at.brirono.android.r2mail2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.activity.AccountSetupNew;
import at.brirono.android.r2mail2.ui.LabelValue;

import java.util.ArrayList;

public class AccountSetupProtocolFragment extends AccountSetupFragment {
    private RecyclerView mRecyclerView;
    private AccountTypeAdapter mRecyclerViewAdapter;

    /**
     * Row holder. accountType is set at bind time and is the value the click listener stores, so
     * it stays in step with the label shown on the same holder.
     */
    private class AccountTypeItem extends RecyclerView.ViewHolder {
        public final TextView textView;
        public String accountType;

        public AccountTypeItem(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }

    private class AccountTypeAdapter extends RecyclerView.Adapter<AccountTypeItem> {
        private ArrayList<LabelValue<String>> items;

        public AccountTypeAdapter() {
            items = new ArrayList<>();
            // The stored values are the strings AccountSetupServerFragment.setFromViewModel
            // switches on, so they must keep exactly this spelling. Only the labels come from
            // resources.
            items.add(new LabelValue<>(saveGetString(R.string.account_setup_account_type_imap), "IMAP"));
            items.add(new LabelValue<>(saveGetString(R.string.account_setup_account_type_pop), "POP"));
            items.add(new LabelValue<>(saveGetString(R.string.account_setup_account_type_exchange), "EXCHANGE"));
        }

        @NonNull
        @Override
        public AccountTypeItem onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            TextView v = (TextView) LayoutInflater.from(requireContext()).inflate(R.layout.styled_textview_large, viewGroup, false);
            v.setOnClickListener(onOverviewItemClickListener);
            return new AccountTypeItem(v);
        }

        @Override
        public void onBindViewHolder(@NonNull AccountTypeItem holder, int position) {
            LabelValue<String> item = items.get(position);
            if(item != null) {
                holder.textView.setText(item.getLabel());
                holder.accountType = item.getValue();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private View.OnClickListener onOverviewItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast works because this RecyclerView only holds AccountTypeItem holders, and the
            // clicked view is the row root.
            AccountTypeItem clickedItem = (AccountTypeItem) mRecyclerView.getChildViewHolder(v);
            if(clickedItem != null) {
                // The type is written before the page switch, so the server page sees the new
                // protocol when it builds its tabs from the account. For example, a tap on the POP
                // row stores "POP", and that page then shows POP and SMTP tabs.
                if (mAccountViewModel.hasAccount()) {
                    mAccountViewModel.getAccount().setAccountType(clickedItem.accountType);
                    FragmentActivity activity = getActivity();
                    if (activity instanceof AccountSetupNew) {
                        // continue with the server setup
                        ((AccountSetupNew) activity).setFragment(4);
                    }
                }
            }
        }
    };

    /**
     * State 3 identifies this page, which comes between the user data page (1) and the server page
     * (4) that a click moves to.
     */
    @Override
    public int getState() {
        return 3;
    }

    /**
     * There are no fields to load, save or check. The choice is written to the account at click
     * time, so validation always passes.
     */
    @Override
    void setFromViewModel() {
    }

    @Override
    public void updateAccount() {
    }

    @Override
    public boolean validateInput() {
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.account_setup_protocol_list);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter on each resume rebuilds the three rows. Without a view found in
        // onViewCreated, nothing is attached.
        if(mRecyclerView != null) {
            mRecyclerViewAdapter = new AccountTypeAdapter();

            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setAdapter(mRecyclerViewAdapter);
        }
    }

    /**
     * Unlike the overview page, this page supplies a title resource.
     */
    @Override
    public int getTitleId() {
        return R.string.account_setup_account_type_text;
    }

    @Override
    int getLayout() {
        return R.layout.fragment_account_setup_protocol;
    }
}
