/*
 * Shows an account's folders as an expandable tree in a ListView and reports taps on folders to a
 * registered listener. onCreateView inflates the layout and keeps the list view, then
 * onActivityCreated reads the account id from the arguments and calls displayFolder. displayFolder
 * builds a FolderTreeAdapter from the message database's account statistics and two expansion
 * preferences. Taps on clickable folders go to the listener, while taps on other folders with
 * children toggle their expansion, and UI update events 0 and 2 tell the adapter its data changed.
 */
package at.brirono.android.r2mail2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.ui.FolderTreeAdapter;
import at.brirono.android.r2mail2.ui.FolderTreeFolder;

import java.util.ArrayList;

public class FolderListFragment extends BasicFragment implements Constants,
        AdapterView.OnItemClickListener {

    public static final String INTENT_KEY_FOLDER_SEP =
            "at.rundquarad.android.r2mail2.intent.INTENT_KEY_FOLDER_SEP";
    public static final String INTENT_KEY_ACCOUNTID =
            "at.rundquarad.android.r2mail2.intent.INTENT_KEY_ACCOUNTID";
    public static final String INTENT_KEY_MSGID =
            "at.rundquarad.android.r2mail2.intent.INTENT_KEY_MSGID";

    public static final String RETURN_KEY_FOLDER =
            "at.rundquarad.android.r2mail2.intent.RETURN_KEY_FOLDER";
    public static final String RETURN_KEY_MSGID =
            "at.rundquarad.android.r2mail2.intent.RETURN_KEY_MSGID";

    private OnFolderClickListener onFolderClickListener;
    private ListView mListView;
    private FolderTreeAdapter folderListAdapter;

    public FolderListFragment() {
    }

    /**
     * The account id travels in the arguments bundle so onActivityCreated can read it even after
     * the fragment is re-created.
     */
    public static FolderListFragment newInstance(String accountid) {
        FolderListFragment fragmentb = new FolderListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(INTENT_KEY_ACCOUNTID, accountid);
        fragmentb.setArguments(bundle);

        return fragmentb;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout parameters and the
        // fragment manager attaches the view.
        View v = inflater.inflate(R.layout.folder_dialog_fragment, container, false);
        // displayFolder uses mListView, so it may only be called after this view has been created.
        mListView = (ListView) v.findViewById(R.id.folder_dialog_listview);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle arguments) {
        super.onActivityCreated(arguments);

        // Without arguments no adapter is built and the list stays empty.
        if (getArguments() != null) {
            String account = getArguments().getString(INTENT_KEY_ACCOUNTID);
            // Always requests subfolders with a limit of 1 on the initial display.
            displayFolder(getActivity(), account, true, 1);
        }
    }

    public void displayFolder(Context c, String accountid, boolean includeSubfolders, int limit) {
        // Both expansion preferences default to false when the user has never set them.
        boolean expandLocal = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("prefKeyFolderExpandLocal", false);
        boolean expandAllStates = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("prefKeyFolderExpandAccount", false);
        ArrayList<String> aL = new ArrayList<>();
        // A null account id results in an empty list being passed to getAccountsStats rather than
        // null.
        if (accountid != null)
            aL.add(accountid);

        // Each call builds a fresh adapter and replaces the previous one on the list.
        folderListAdapter = new FolderTreeAdapter(c,
                msgDb.getAccountsStats(aL, includeSubfolders, false, limit, false), expandLocal, expandAllStates);
        mListView.setAdapter(folderListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
    }


    public void setOnFolderClickListner(OnFolderClickListener ofcl) {
        this.onFolderClickListener = ofcl;
    }

    @Override
    public void onUpdateMessageList(String accountid, String folder) {
    }

    @Override
    public void onUpdateUI(int id) {
        // Only update ids 0 and 2 refresh the folder list; before displayFolder has run the
        // adapter is null and the event is ignored.
        if (id == 0 || id == 2) {
            if (folderListAdapter != null) {
                folderListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        // Clickability is checked first, so a clickable folder with children is reported to the
        // listener and never toggled; with no listener registered, the tap is dropped.
        FolderTreeFolder c = folderListAdapter.getFolderItem(position);
        if (c != null) {
            if (c.isClickable()) {
                if (onFolderClickListener != null) onFolderClickListener.onFolderClick(c);
            } else if (c.hasChildren()) {
                if (c.isExpanded()) c.collapse();
                else c.expand();
                // The adapter is refreshed after the toggle so the list shows or hides the
                // children accordingly.
                folderListAdapter.refresh();
            }
        }
    }

    public interface OnFolderClickListener {
        void onFolderClick(FolderTreeFolder f);
    }

}
