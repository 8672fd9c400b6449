/*
 * Shows the first page of account setup: the account's name and a list of two entries, each of
 * which jumps to another setup state. onViewCreated finds the views, and onResume builds a fresh
 * adapter and attaches it. setFromViewModel fills in the name when the shared view model holds an
 * account. Each bound holder keeps the state value of its entry, and the shared click listener
 * reads it back and passes it to AccountSetupNew.setFragment, so a click only navigates when the
 * host activity is an AccountSetupNew.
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

public class AccountSetupOverviewFragment extends AccountSetupFragment {
    private RecyclerView mRecyclerView;
    private OverviewAdapter mRecyclerViewAdapter;
    private TextView mTextAccountName;

    /**
     * Holder whose whole item view is the TextView. state is copied from the bound entry in
     * onBindViewHolder and read back on click, so a recycled holder carries the value of the entry
     * it was last bound to.
     */
    private class OverviewItem extends RecyclerView.ViewHolder {
        public final TextView textView;
        public int state;

        public OverviewItem(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }

    private class OverviewAdapter extends RecyclerView.Adapter<OverviewItem> {
        private ArrayList<LabelValue<Integer>> items;

        /**
         * The list always has these two entries. Value 1 matches
         * AccountSetupUserDataFragment.getState, so the first entry reopens the user data page.
         */
        public OverviewAdapter() {
            items = new ArrayList<>();
            // values are the setup states the activity switches to
            items.add(new LabelValue<>(saveGetString(R.string.account_user_intro_text), 1));
            items.add(new LabelValue<>(saveGetString(R.string.account_signature_intro_text), 9));
        }

        @NonNull
        @Override
        public OverviewItem onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Inflated with attachToRoot false so the RecyclerView adds the view itself, and the
            // cast relies on the layout's root being a TextView. Each new view gets the shared
            // listener once; rebinding only changes its text and state.
            TextView v = (TextView) LayoutInflater.from(requireContext()).inflate(R.layout.styled_textview_large, viewGroup, false);
            v.setOnClickListener(onOverviewItemClickListener);
            return new OverviewItem(v);
        }

        @Override
        public void onBindViewHolder(@NonNull OverviewItem holder, int position) {
            LabelValue<Integer> item = items.get(position);
            if(item != null) {
                holder.textView.setText(item.getLabel());
                holder.state = item.getValue();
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
            // The clicked view is the item root, so getChildViewHolder returns its holder. The
            // cast holds because this RecyclerView only gets OverviewItem holders from this
            // adapter.
            OverviewItem clickedItem = (OverviewItem) mRecyclerView.getChildViewHolder(v);
            if(clickedItem != null) {
                FragmentActivity activity = getActivity();
                if (activity instanceof AccountSetupNew) {
                    ((AccountSetupNew) activity).setFragment(clickedItem.state);
                }
            }
        }
    };

    /**
     * State 0 identifies this page. The other setup pages return 1, 3, 4 or their server type.
     */
    @Override
    public int getState() {
        return 0;
    }

    @Override
    void setFromViewModel() {
        if(mAccountViewModel.hasAccount()) {
            mTextAccountName.setText(mAccountViewModel.getAccount().getAccountName());
        }
    }

    @Override
    public void updateAccount() {
    }

    /**
     * The page has no inputs, so updateAccount writes nothing and validation always passes.
     */
    @Override
    public boolean validateInput() {
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextAccountName = view.findViewById(R.id.account_setup_overview_account_name);
        mRecyclerView = view.findViewById(R.id.account_setup_overview_list);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is only found in onViewCreated, so the check covers a resume without a view. A
        // new adapter is built on every resume, which re-reads the labels. setHasFixedSize tells
        // the list that adapter changes do not alter its own size.
        if(mRecyclerView != null) {
            mRecyclerViewAdapter = new OverviewAdapter();

            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setAdapter(mRecyclerViewAdapter);
        }
    }

    /**
     * Returns -1 instead of a string resource id, as the server data page also does.
     */
    @Override
    public int getTitleId() {
        return -1;
    }

    @Override
    int getLayout() {
        return R.layout.fragment_account_setup_overview;
    }
}
