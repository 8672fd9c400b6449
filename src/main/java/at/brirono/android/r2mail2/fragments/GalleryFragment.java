/*
 * Shows the encrypted pictures from PictureDatabase as a grid and decrypts each thumbnail through
 * DecryptImageLoader. The grid is only bound while the master pass is cached. onResume builds a
 * fresh adapter and cursor and onPause closes the database again. A tap opens a picture full
 * screen, or hands it back as a URI when the fragment was opened for selection. A long press
 * starts multi-select, whose action mode either returns the selected URIs or runs an
 * AsyncImageTask on the selected ids; that task calls onTaskFinished, which reloads the cursor
 * after a delete. The selected ids live in the adapter and are cleared whenever the cursor is
 * swapped or the action mode ends.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.OEMVariables;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.AccountList;
import at.brirono.android.r2mail2.activity.GalleryActivity;
import at.brirono.android.r2mail2.activity.GalleryFullscreenActivity;
import at.brirono.android.r2mail2.activity.NoteList;
import at.brirono.android.r2mail2.crypto.AESEncryptedFile;
import at.brirono.android.r2mail2.provider.PictureDatabase;
import at.brirono.android.r2mail2.provider.PictureProvider;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.r2mail2.tasks.AsyncImageTask;
import at.brirono.android.r2mail2.ui.DecryptImageLoader;
import at.brirono.android.r2mail2.ui.PictureSquareLayout;
import at.brirono.android.util.Base64;

import java.io.File;
import java.util.ArrayList;

public class GalleryFragment extends BasicFragment implements AsyncImageTask.OnTaskFinishedListener {

    /**
     * Argument key for the selection flag; newInstance only writes it when true, so a missing key
     * means false.
     */
    private static final String EXTRA_OPEN_FOR_SELECTION = "at.brirono.android.r2mail2.openfile.EXTRA_OPEN_FOR_SELECTION";
    
    /**
     * Target cell width in density-independent pixels; onResume divides the screen width by it to
     * get the column count.
     */
    private final int IMAGE_WIDTH_DP = 150;
    
    FileLogger log = FileLogger.getInstance();
    
    /**
     * Assigned only in onResume when the master pass is cached, so it stays null until then; both
     * the fullscreen launch and AsyncImageTask use it.
     */
    private Activity mContext;
    
    private PictureDatabase mPicDb;
    
    private RecyclerView mRecyclerView;
    private GalleryAdapter mGalleryAdapter;
    
    private boolean mOpenedForSelection = false;
    
    private ActionMode mActionMode;
    private DecryptImageLoader mDecryptImageLoader;

    /**
     * Without the flag no arguments bundle is set at all, and onActivityCreated then leaves
     * mOpenedForSelection at false.
     */
    public static GalleryFragment newInstance(boolean isForSelection) {
        GalleryFragment f = new GalleryFragment();

        // Pass the selection flag as an argument.
        if (isForSelection) {
            Bundle args = new Bundle();
            args.putBoolean(EXTRA_OPEN_FOR_SELECTION, isForSelection);
            f.setArguments(args);
        }

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.fragment_gallery, container, false);
        
        LinearLayout ll = (LinearLayout) v.findViewById(R.id.fragment_quick_launch_bar);
        // The layout may have no quick launch bar, so the null check skips all button wiring in
        // that case.
        if (ll != null) {
            if (OEMVariables.SHOW_QUICK_LAUNCH) {
                final View btn_mail = v.findViewById(R.id.quick_launch_btn_mail);
                btn_mail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AccountList.openAccount(getActivity(), null, null);
                    }
                });
                final View btn_notes = v.findViewById(R.id.quick_launch_btn_note);
                btn_notes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // finish() only schedules the close, so getActivity() still returns the
                        // activity for the call that follows.
                        getActivity().finish();
                        NoteList.openNoteList(getActivity());
                    }
                });
                final View btn_gallery = v.findViewById(R.id.quick_launch_btn_gallery);
                // The gallery button gets no action because this screen is already the gallery.
                btn_gallery.setOnClickListener(null);
                final View btn_exit = v.findViewById(R.id.quick_launch_btn_exit);
                btn_exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                        AccountList.openToExit(getActivity());
                    }
                });
            } else {
                ll.setVisibility(View.GONE);
            }
        }
        
        return v;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only the view is captured here; its adapter and layout manager are attached in onResume
        // once the master pass is known to be cached.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.gallery_recycle_view);
    }
    
    @Override
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        
        // The loader is created once per activity creation, and onDestroy clears its cache.
        mDecryptImageLoader = new DecryptImageLoader(getActivity(), 64);
        
        // The flag is read from the arguments on every start, since they are kept across
        // recreation while the field itself is not saved.
        if (getArguments() != null) {
            mOpenedForSelection = getArguments().getBoolean(EXTRA_OPEN_FOR_SELECTION, false);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Without a cached master pass nothing is bound, so the grid shows whatever adapter it
        // already had, or none.
        if (MasterKeyCacheService.isMasterPassCached()) {
            mContext = getActivity();
            
            mPicDb = PictureDatabase.getInstance(getActivity());
            // A new adapter and cursor are needed on every resume because onPause closes the
            // database; the new adapter also starts with an empty selection.
            mGalleryAdapter = new GalleryAdapter(getActivity(), mPicDb.getPictureCursor());
            
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            // The result is the grid's span count, truncated to whole columns: a 1080 px wide
            // screen at density 2.625 is about 411 dp, and 411 / 150 gives 2 columns.
            int rows = (int) ((displayMetrics.widthPixels / displayMetrics.density) / IMAGE_WIDTH_DP);
            GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), rows);
            
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setAdapter(mGalleryAdapter);
        }
    }
    
    @Override    
    public void onPause() {
        // The open check avoids closing twice, and stays false when onResume never opened the
        // database.
        if ((mPicDb != null) && (mPicDb.isOpen())) {
            mPicDb.close();
        }
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        // Releases the decoded thumbnails held by the loader.
        if (mDecryptImageLoader != null) {
            mDecryptImageLoader.clearCache();
        }
        super.onDestroy();
    }
    
    @Override
    public void onTaskFinished(int task) {
    	// The adapter is null when no resume has happened with a cached master pass.
    	if (mGalleryAdapter != null) {
    		// Task 0 is the delete task; reload the cursor afterwards
	        if (task == 0) {
	            if (MasterKeyCacheService.isMasterPassCached()) {
	                // swapCursor also clears the selection, because the deleted ids no longer
	                // exist.
	                mGalleryAdapter.swapCursor(mPicDb.getPictureCursor());
	            }
	        }
    	}
    }

    /**
     * Called from galleryAdapter if an item was clicked 
     */
    private View.OnClickListener onGalleryItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof PictureSquareLayout) {
				PictureSquareLayout layout = (PictureSquareLayout) v;
				// While anything is selected, a tap extends or shrinks the selection instead of
				// opening the picture.
				if (mGalleryAdapter != null && mGalleryAdapter.isItemSelected()) {
					layout.toggle();
					mGalleryAdapter.toggle(layout.getImageDatabaseId());
					refreshActionMode();
				} else {				
					// In selection mode a single tap returns just this picture as a one-item URI
					// list, and only when the host is a GalleryActivity.
					if (mOpenedForSelection) {
					    FragmentActivity activity = getActivity();
		                if (activity != null) {
		                    if (activity instanceof GalleryActivity) {
		                        ArrayList<Uri> uris = new ArrayList<Uri>();
		                        
		                        uris.add(PictureProvider.getPictureUri(layout.getImageDatabaseId()));
		                        
		                        ((GalleryActivity) activity).exitAndReturnSelection(uris);
		                    }
		                }
					} else {
					    // Uses mContext, which onResume sets when it binds the adapter.
					    GalleryFullscreenActivity.openGalleryFullscreenActivity(mContext, layout.getImageDatabaseId());
					}
				}
			}
		}
	};
	
	/**
     * Called from galleryAdapter if an item was longclicked
     */
    private View.OnLongClickListener onGalleryItemLongClickListener = new View.OnLongClickListener() {        
        @Override
        public boolean onLongClick(View v) {
            // The long press always toggles the cell and returns true to consume the event, so no
            // click follows it.
            if (v instanceof PictureSquareLayout) {
                PictureSquareLayout layout = (PictureSquareLayout) v;
                
                if (mGalleryAdapter != null) {
                    layout.toggle();
                    mGalleryAdapter.toggle(layout.getImageDatabaseId());
                    refreshActionMode();
                }
                return true;
            }
            return false;
        }
    };
    
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_gallery, menu);
            // In selection mode only the attach action stays in the menu; otherwise attach is the
            // one item removed.
            if (mOpenedForSelection) {
                menu.removeItem(R.id.gallery_context_email);
                menu.removeItem(R.id.gallery_context_delete);
                menu.removeItem(R.id.gallery_context_export);
                menu.removeItem(R.id.gallery_context_share);
            } else {
                menu.removeItem(R.id.gallery_context_attach);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	if (item != null) {	
	            // Task codes: 0 delete, 1 export, 2 share, 3 email
	            int operation = -1;
	        	switch (item.getItemId()) {
	                case R.id.gallery_context_export:
	                    operation = 1;
	                    break;
	                case R.id.gallery_context_delete:
	                    operation = 0;
	                    break;
	                case R.id.gallery_context_email:
	                    operation = 3;
	                    break;
	                case R.id.gallery_context_share:
	                    operation = 2;
	                    break;
	                // Returns every selected id as a picture URI; operation stays -1, so no task
	                // runs.
	                case R.id.gallery_context_attach:
	                    if (mOpenedForSelection) {
	                        FragmentActivity activity = getActivity();
	                        if (activity != null) {
	                            if (activity instanceof GalleryActivity) {
	                                ArrayList<Uri> uris = new ArrayList<Uri>();
	                                
									for (Long id : mGalleryAdapter.getSelectedDBIds()) {
	                                    uris.add(PictureProvider.getPictureUri(id));
	                                }
	                                
	                                ((GalleryActivity) activity).exitAndReturnSelection(uris);
	                            }
	                        }
	                    }
	                    break;
	            }
	            if (operation > -1) {
			        // The task gets the selected ids and this fragment as its listener, so
			        // onTaskFinished later receives the same operation code back.
			        AsyncImageTask imageTask = new AsyncImageTask(mContext, operation, mGalleryAdapter.getSelectedDBIds(), handler, GalleryFragment.this);    
			        imageTask.execute();
	            }
        	}
        	if (mode != null) {
        		// Finishing the mode runs onDestroyActionMode, which clears the selection.
        		mode.finish();
        	}
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the reference lets refreshActionMode start a new mode on the next
            // selection.
            mActionMode = null;
        	if (mGalleryAdapter != null) {
        		mGalleryAdapter.clearSelection();
        	}
        }
    };
    
    /**
     * Starts the action mode on the first selection and ends it when the selection is empty. For
     * example, a long press on picture A starts the mode; tapping A again removes it, leaving the
     * list empty, so the mode is finished. Rebinding afterwards redraws the checkboxes.
     */
    private void refreshActionMode() {
        if (mActionMode == null) {
            mActionMode = getActivity().startActionMode(mActionModeCallback);
        } else if (mGalleryAdapter == null || !mGalleryAdapter.isItemSelected()) {
            // finish() also calls onDestroyActionMode, which clears the reference and the
            // adapter's selection.
            mActionMode.finish();
            mActionMode = null;
        }
        mGalleryAdapter.notifyDataSetChanged();
    }
	
	/**
	 * Binds the picture cursor to grid cells. Column indexes are looked up once in swapCursor, and
	 * the selection is kept as database ids, so it stays with the pictures when cell views are
	 * recycled.
	 */
	private class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {
	    private final Context mContext;
	    private Cursor mCursor;
	    private boolean mDataValid;
	    private int mRowIdColumn;
	    private int mRowThumbnailColumn;
	    private int mRowThumbnailPathColumn;
	    private int mRowEncryptionKeyColumn;
	    
	    /**
	     * Stored as database ids rather than positions; getSelectedDBIds returns this same list to
	     * callers.
	     */
	    private final ArrayList<Long> mSelectedDBIds = new ArrayList<Long>();
	    
	    public GalleryAdapter(Context context, Cursor cursor) {
	        mContext = context;
	        swapCursor(cursor);
	    }
	    
	    public Cursor getCursor() {
	        return mCursor;
	    }
	    
	    @Override
	    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        PictureSquareLayout v = (PictureSquareLayout) LayoutInflater.from(mContext)
	                                        .inflate(R.layout.fragment_gallery_thumbnail, parent, false);
	        // Every cell reports to the fragment's listeners, which read the picture id from the
	        // cell itself.
	        v.setOnClickListener(onGalleryItemClickListener);
	        v.setOnLongClickListener(onGalleryItemLongClickListener);
	        GalleryViewHolder holder = new GalleryViewHolder(v);
	        return holder;
	    }

	    @Override
	    public void onBindViewHolder(GalleryViewHolder holder, int position) {
	        if (!mDataValid) {
	            throw new IllegalStateException("this should only be called when the cursor is valid");
	        }
	        // A position the cursor cannot reach is treated as an error rather than shown as an
	        // empty cell.
	        if (!mCursor.moveToPosition(position)) {
	            throw new IllegalStateException("couldn't move cursor to position " + position);
	        }
	        
	        try {
			    long dbId = mCursor.getLong(mRowIdColumn);
	            holder.container.setImageDatabaseId(dbId);
	            // Recycled cells are set to selected or unselected explicitly, so a previous
	            // item's check state does not carry over.
	            if (mSelectedDBIds.contains(dbId)) {
	                holder.container.select();
	            } else {
	                holder.container.unselect();
	            }
                // An inline thumbnail blob takes priority; the loader gets the raw blob together
                // with the encrypted key text and the master pass.
                if (!mCursor.isNull(mRowThumbnailColumn)) {
                    if (MasterKeyCacheService.isMasterPassCached()) {
	                    mDecryptImageLoader.loadImage(dbId,
	                                                        mCursor.getBlob(mRowThumbnailColumn),
	                                                        mCursor.getString(mRowEncryptionKeyColumn),
	                                                        MasterKeyCacheService.getMasterPass(),
	                                                        holder.container.getImageView(),
	                                                        holder.container.getProgressView());
                    } else {
                    	log.e("Error loading thumbnail: MasterKey is not cached.");
                    }
                    // Returning here stops the file-based path from also running for a row that
                    // has an inline thumbnail.
                    return;
                }
	        } catch (Exception e) {
                // just hide the thumbnail if we got an error
	            hideThumbnail(holder, position, e);
	            return;
	        }

	        // No inline thumbnail: load it from the encrypted thumbnail file
	        try {
                if (!mCursor.isNull(mRowThumbnailPathColumn) && MasterKeyCacheService.isMasterPassCached()) {
                    // The key column is RSA-decrypted with the master pass and the result is
                    // Base64-decoded into the raw bytes that setKeyAndIV expects.
                    byte[] encryptionKey = Base64.decodeBase64(Util.rsaDecrypt(mCursor.getString(mRowEncryptionKeyColumn),
                                                                               MasterKeyCacheService.getMasterPass()));
                    AESEncryptedFile file = new AESEncryptedFile(new File(mCursor.getString(mRowThumbnailPathColumn)),
                                                                 "AES/CBC/PKCS7Padding",
                                                                 true);
                    file.setKeyAndIV(encryptionKey);
                    mDecryptImageLoader.loadImage(file, 
                                                  holder.container.getImageView(),
                                                  holder.container.getProgressView());
                } else {
                	// This branch runs when the path column is null as well as when the master
                	// pass is not cached.
                	log.e("Error loading thumbnail: MasterKey is not cached.");
                }
	        } catch (Exception e) {
	            // Failures on this path are only logged; the cell is hidden only if the logging
	            // call itself throws.
	            try {
	                log.e("Error loading thumbnail encryption key: " + e.getMessage(), e.getStackTrace());
	            } catch (Exception logError) {
	                hideThumbnail(holder, position, logError);
	            }
	        }
	    }

	    private void hideThumbnail(GalleryViewHolder holder, int position, Exception e) {
	        holder.container.setVisibility(View.GONE);
	        log.e("Error loading thumbnail at position " + position + ": " + e.getMessage(), e.getStackTrace());
	    }

	    @Override
	    public int getItemCount() {
	        // Reports no items while there is no cursor, so the grid stays empty instead of
	        // binding.
	        if (mDataValid && mCursor != null) {
	            return mCursor.getCount();
	        } else {
	            return 0;
	        }
	    }

	    @Override
	    public long getItemId(int position) {
	        // Falls back to 0 when the cursor is missing or the position is out of range.
	        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
	            return mCursor.getLong(mRowIdColumn);
	        } else {
	            return 0;
	        }
	    }
	    
	    public boolean isItemSelected() {
	        return !mSelectedDBIds.isEmpty();
	    }
	    
	    /**
	     * Returns the live list, so a later clearSelection also empties what a caller holds.
	     */
	    public ArrayList<Long> getSelectedDBIds() {
	    	return mSelectedDBIds;
	    }

	    public void clearSelection() {
	        mSelectedDBIds.clear();
	        notifyDataSetChanged();
	    }
	    
	    public void toggle(long dbId) {
	        if (mSelectedDBIds.contains(dbId)) {
	            // Boxing explicitly makes this a remove by value, not a remove at an index.
	            mSelectedDBIds.remove(Long.valueOf(dbId));
	        } else {
	            mSelectedDBIds.add(dbId);
	        }
	    }

	    public void swapCursor(Cursor newCursor) {
	        // The cursor is replaced unless the same non-null cursor is passed again; passing null
	        // always resets the adapter.
	        if (newCursor == null || mCursor == null || newCursor != mCursor) {
		        mCursor = newCursor;
		        mDataValid = (mCursor != null) ? true : false;
		        if (mDataValid) {
		            // getColumnIndex returns -1 for a column the cursor lacks.
		            mRowIdColumn = mCursor.getColumnIndex("_id");
	                mRowThumbnailColumn = mCursor.getColumnIndex("p_thumbnail");
	                mRowThumbnailPathColumn = mCursor.getColumnIndex("p_thumbnailpath");
	                mRowEncryptionKeyColumn = mCursor.getColumnIndex("p_enckey");
	            } else {
	                mRowIdColumn = -1;
	                mRowThumbnailColumn = -1;
	                mRowEncryptionKeyColumn = -1;
	                mRowThumbnailPathColumn = -1;
	            }
	            // The old selection is dropped because its ids may not exist in the new data;
	            // clearSelection also triggers a rebind.
	            clearSelection();
	        }
	    }
	}
	
	/**
	 * Hands the thumbnail image, checkbox and progress views to the cell layout, so binding code
	 * can reach them through container.
	 */
	private class GalleryViewHolder extends RecyclerView.ViewHolder {
	    public PictureSquareLayout container;
	    
	    public GalleryViewHolder(PictureSquareLayout v) {
            super(v);
            container = v;
            container.setImageView((ImageView) v.findViewById(R.id.gallery_thumbnail));
            container.setCheckBox((CheckBox) v.findViewById(R.id.gallery_thumbnail_checkbox));
            container.setProgressView(v.findViewById(R.id.gallery_thumbnail_progress));
        }
	}
	
	/**
	 * This fragment reacts to no UI update flags.
	 */
	@Override
	public void onUpdateUI(int flag) {}
	
	@Override
	public void onUpdateMessageList(String account, String folder) {}
}
