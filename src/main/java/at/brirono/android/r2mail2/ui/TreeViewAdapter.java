package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import at.brirono.android.r2mail2.R;

import java.util.ArrayList;

/**
 * Adapter for the TreeView.
 */
public class TreeViewAdapter extends BaseAdapter {
    /**
     * inflater used to create {@link TreeViewItem}s.
     */
    private final LayoutInflater mInflater;

    /**
     * Root item of the displayed tree.
     */
    private final TreeViewItemHolder mRootFolder;

    /**
     * Whether the root folder is shown on top of the list or only its child items are shown.
     */
    private final boolean mShowRootFolder;

    /**
     * List of all Items currently displayed, derived from the visible child items of {@link #mRootFolder}.
     */
    private ArrayList<TreeViewItemHolder> mDisplayedFolder = new ArrayList<>();
    /**
     * Lists to keep track of all attached listeners.
     */
    private ArrayList<OnItemCheckChangedListener> mOnItemCheckChangedListener = new ArrayList<>();
    private ArrayList<OnItemExpandListener> mOnItemExpandListener = new ArrayList<>();

    /** Instantiates a new TreeViewAdapter.
     *
     * @param context Context used to create LayoutInflater.
     * @param rootFolder Folder to be shown.
     * @param showRootFolder Whether the root should be included in the view or not.
     */
    public TreeViewAdapter(Context context, TreeViewItemHolder rootFolder, boolean showRootFolder) {
        mInflater = LayoutInflater.from(context);
        mRootFolder = rootFolder;
        mShowRootFolder = showRootFolder;

        if (! mShowRootFolder) {
            // With the root hidden its children show at the top level.
            mRootFolder.addLevel(-1); // move the whole tree up one level since the root is not shown
        }
        refresh();
    }

    /** Updates the list of folders to include the newest state. */
    public void refresh() {

        if (! mShowRootFolder) {
            // With the root hidden the root is expanded first, or no children would show.
            mRootFolder.expand();
        }
        mDisplayedFolder = mRootFolder.getVisibleChildItems(true);
        if (mShowRootFolder) {
            // The shown root is placed first, at position 0.
            mDisplayedFolder.add(0, mRootFolder);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds a {@link OnItemCheckChangedListener} to this TreeView. All attached listeners will be triggered
     * when the check state of a displayed item is changed.
     *
     * @param onItemCheckChangedListener Listeners to be added.
     */
    public void addOnItemCheckChangedListener(OnItemCheckChangedListener onItemCheckChangedListener) {
        mOnItemCheckChangedListener.add(onItemCheckChangedListener);
    }

    /**
     * Removes the given listener.
     *
     * @param onItemCheckChangedListener Listener to be removed.
     */
    public void removeOnItemCheckChangedListener(OnItemCheckChangedListener onItemCheckChangedListener) {
        mOnItemCheckChangedListener.remove(onItemCheckChangedListener);
    }

    public void addOnItemExpandListener(OnItemExpandListener onItemExpandListener) {
        mOnItemExpandListener.add(onItemExpandListener);
    }

    public void removeOnItemExpandListener(OnItemExpandListener onItemExpandListener)  {
        mOnItemExpandListener.remove(onItemExpandListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return mDisplayedFolder.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TreeViewItemHolder getItem(int position) {
        return mDisplayedFolder.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // Ids are list positions and so change when items expand or collapse.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowItem = convertView;
        TreeViewItem view = null;
        if (rowItem == null) {
            // A fresh row is inflated only when no recycled view is given.
            rowItem = mInflater.inflate(R.layout.ui_treeview_item, parent, false);
        }
        if (rowItem instanceof TreeViewItem) {
            view = (TreeViewItem) rowItem;
        }
        TreeViewItemHolder item = mDisplayedFolder.get(position);

        if ((view != null) && (item != null)) {
            view.setContent(item);
            view.setPosition(position);
            view.setExpandListener(onExpandListener);
            view.setSelectChangeListener(onCheckedChangeListener);
            return view;
        }
        // If the layout did not give a TreeViewItem, or the item is null, the row goes back
        // unfilled.
        return rowItem;
    }

    /**
     * Listener shared by the expand buttons of the displayed items.
     * Gives its events to the attached listeners.
     */
    View.OnClickListener onExpandListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Finds the row through the clicked view's parent; the position set in getView picks
            // the item.
            if (view.getParent() instanceof TreeViewItem) {
                TreeViewItem list = (TreeViewItem) view.getParent();
                int position = list.getPosition();
                if (position > -1) {
                    TreeViewItemHolder selectedFolder = mDisplayedFolder.get(position);
                    if (selectedFolder != null) {
                        selectedFolder.toggle();
                        // Refresh rebuilds the shown list before listeners are told, so they see
                        // the new state; expanded or collapsed is read after the toggle.
                        refresh();
                        for (OnItemExpandListener onItemExpandListener : mOnItemExpandListener) {
                            if (selectedFolder.isExpanded()) {
                                onItemExpandListener.onItemExpand(selectedFolder);
                            } else {
                                onItemExpandListener.onItemCollaps(selectedFolder);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Listener shared by the Checkboxes of the displayed items.
     * Gives its events to the attached listeners.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getParent() instanceof TreeViewItem) {
                TreeViewItem list = (TreeViewItem) buttonView.getParent();
                int position = list.getPosition();
                if (position > -1) {
                    TreeViewItemHolder selectedFolder = mDisplayedFolder.get(position);
                    if (selectedFolder != null) {
                        // The second argument is passed on to select; the list is redrawn only
                        // when the change can show in other rows.
                        selectedFolder.select(isChecked, true);
                        if (selectedFolder.isExpanded() || selectedFolder.isCheckParent() || !selectedFolder.isCheckParentWithOutChild()) {
                            notifyDataSetChanged();
                        }
                        for (OnItemCheckChangedListener onItemCheckChangedListener : mOnItemCheckChangedListener) {
                            onItemCheckChangedListener.onItemCheckChanged(selectedFolder, isChecked);
                        }
                    }
                }
            }
        }
    };


    /** Interface for every class that is to be informed about changes
     * of the item selection of an TreeViewAdapter.
     */
    public interface OnItemCheckChangedListener {
        /**
         * Called when the check state of a displayed item's button view got changed.
         *
         * @param item Every Item that was changed.
         * @param selected True if it was made selected, false if unselected.
         */
        public void onItemCheckChanged(TreeViewItemHolder item, boolean selected);
    }

    /** Interface for every class that is to be informed about
     * items of an TreeViewAdapter being expanded or collapsed.
     */
    public interface OnItemExpandListener {
        /**
         * Called when a displayed item got expanded by its expand button.
         *
         * @param item Every Item that was changed.
         */
        public void onItemExpand(TreeViewItemHolder item);

        /**
         * Called when a displayed item got collapsed by its expand button.
         *
         * @param item Every Item that was changed.
         */
        public void onItemCollaps(TreeViewItemHolder item);
    }
}
