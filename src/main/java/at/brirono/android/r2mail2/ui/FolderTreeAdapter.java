/*
 * Flattens the folder trees of several accounts into one list that feeds rows of a folder list.
 * displayFolder holds each root followed by its folders in depth-first order, taken from
 * FolderTreeFolder.toList, which descends only into expanded folders. A row's toggle button flips
 * its folder's expansion and calls refresh, which rebuilds displayFolder from the roots while
 * keeping the current expansion states. Row positions are stored in the toggle tags, so they stay
 * valid only until the next rebuild.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.Util;

import java.util.ArrayList;

/**
 * Adapter for showing folders of a folder tree
 *
 */
public class FolderTreeAdapter extends BaseAdapter {
	private ArrayList<FolderTreeRootFolder> rootfolders;
	private Context mContext;

	/**
	 * Rebuilt as a new list on every refresh; getCount, getView and the expand listener all index
	 * into it by row position.
	 */
	ArrayList<FolderTreeFolder> displayFolder;

	private LayoutInflater inflater;
	/**
	 * Creates a new {@link FolderTreeAdapter}
	 * @param context context the adapter is used in
	 * @param rootfolders folder <code>ArrayList</code> with {@link FolderTreeRootFolder}s
	 * @param expandLocal true, if local folder should be expanded
	 * @param expandAll true, if all folders should be expanded
	 */
	public FolderTreeAdapter(Context context, ArrayList<FolderTreeRootFolder> rootfolders, boolean expandLocal, boolean expandAll){
		mContext = context;
		this.rootfolders = rootfolders;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		refreshDisplayFolder(expandLocal, expandAll);
	}

	private void refreshDisplayFolder(boolean expandLocal, boolean expandAll){
		displayFolder = new ArrayList<FolderTreeFolder>();
		for (FolderTreeRootFolder folder : rootfolders) {
			// A root whose account id is exactly "local" expands when expandLocal is set, and any
			// root expands when expandAll is set.
			if (folder.getAccountId().equals("local") && expandLocal)
					folder.expand();
			else if (expandAll)
				folder.expand();
			// With expandAll, toList marks every folder in the tree as expanded while it collects
			// them, so the whole tree is listed.
			displayFolder.addAll(folder.toList(expandAll));
		}
		notifyDataSetChanged();
	}

	private void refreshDisplayFolder(){
		displayFolder = new ArrayList<FolderTreeFolder>();
		for (FolderTreeRootFolder folder : rootfolders) {
			// Passing false keeps each folder's current expansion, so toggles made in the list
			// carry over into the rebuilt list.
			displayFolder.addAll(folder.toList(false));
		}
		notifyDataSetChanged();
	}

	/**
	 * Refresh the folder <code>ArrayList</code>
	 */
	public void refresh(){
		refreshDisplayFolder();
	}


	@Override
	public int getCount() {
		return displayFolder.size();
	}

	@Override
	public String getItem(int position) {
		FolderTreeFolder item  = displayFolder.get(position);
		if(item != null) {
			return item.getName();
		}
		return null;
	}
	/**
	 * Get {@link FolderTreeFolder} from position
	 * @param position item position
	 * @return {@link FolderTreeFolder}
	 */
	public FolderTreeFolder getFolderItem(int position) {
		// Positions at or past the end return null instead of throwing.
		if(position < displayFolder.size())
			return displayFolder.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FolderTreeFolder folder = displayFolder.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.folder_dialog_item, parent, false);
		}

		TextView tv = (TextView)convertView.findViewById(R.id.folderDilaog_text);
		ToggleButton tb = (ToggleButton)convertView.findViewById(R.id.folderDilaog_icon);

		// The expand listener reads this tag back to find the folder in displayFolder.
		tb.setTag(position);
		if(folder.hasChildren()) {
			tb.setEnabled(true);
			tb.setOnClickListener(null);
			tb.setChecked(folder.isExpanded());
			tb.setOnClickListener(onExpandListener);
		} else {
			// A leaf row's toggle is disabled, so a recycled view that still has the listener and
			// checked state cannot be clicked.
			tb.setEnabled(false);
		}

		// A folder's level is one more than the number of path segments, so "INBOX" gets 25 and
		// "A.B" gets 50. A root built with the empty constructor has level 1, which gives 0.
		int level = folder.getLevel() - 1;
		if(level > -1 ) {
			int margin = 25 * level;
			convertView.setPadding(margin, 0, 0, 0);
		} else {
			// Recycled views keep their old padding, so it is reset explicitly.
			convertView.setPadding(0, 0, 0, 0);
		}

		// Folders of accounts whose id starts with "local", and any INBOX regardless of case, get
		// their text from Util.getLocalFolderName. Every other folder shows its raw name.
		if(folder.getAccountId().startsWith("local")) {
			tv.setText(Util.getLocalFolderName(mContext, folder.getName()));
		} else {
			if(folder.getName().equalsIgnoreCase("INBOX")) {
				tv.setText(Util.getLocalFolderName(mContext, folder.getName()));
			} else {
				tv.setText(folder.getName());
			}
		}

		return convertView;
	}

	View.OnClickListener onExpandListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Collapsing also collapses every descendant unless the folder is marked always
			// expanded. The refresh that follows removes the hidden rows and notifies the list.
			int position = (Integer) view.getTag();
			FolderTreeFolder folder = displayFolder.get(position);
			if(folder.isExpanded()) {
				folder.collapse();
			} else {
				folder.expand();
			}
			refresh();
		}
	};
}
