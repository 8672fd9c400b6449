/*
 * Shows encrypted gallery pictures full screen, one per ViewPager page, backed by a cursor from
 * the picture database. onActivityCreated takes a starting database id or page position from the
 * arguments or saved state, and onResume builds the adapter over a fresh cursor, but only while
 * the master password is cached, turns that id into a page once, and selects the page. Each page
 * decrypts its picture key with RSA using the master password and hands the AES-encrypted file to
 * DecryptImageLoader. Tapping a picture toggles the action bar, an action starts AsyncImageTask
 * for the current picture, and result 0 reloads the cursor. onPause remembers the page and closes
 * the database.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.brirono.android.r2mail2.FileLogger;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.crypto.AESEncryptedFile;
import at.brirono.android.r2mail2.provider.PictureDatabase;
import at.brirono.android.r2mail2.service.MasterKeyCacheService;
import at.brirono.android.r2mail2.tasks.AsyncImageTask;
import at.brirono.android.r2mail2.ui.DecryptImageLoader;
import at.brirono.android.r2mail2.ui.PhotoView;
import at.brirono.android.util.Base64;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the task listener so that AsyncImageTask, which is given this fragment when an action
 * starts, reports back through onTaskFinished.
 */
public class GalleryFullscreenFragment extends BasicFragment implements AsyncImageTask.OnTaskFinishedListener {

	FileLogger log = FileLogger.getInstance();

	/**
	 * EXTRA keys are read from the arguments, while BUNDLE keys are used for the saved instance
	 * state.
	 */
	private static final String EXTRA_DATABASE_ID = "at.brirono.android.r2mail2.EXTRA_DATABASE_ID";
	private static final String EXTRA_POSITION = "at.brirono.android.r2mail2.EXTRA_POSITION";
	private static final String BUNDLE_DATABASE_ID = "at.brirono.android.r2mail2.BUNDLE_DATABASE_ID";
	private static final String BUNDLE_POSITION = "at.brirono.android.r2mail2.BUNDLE_POSITION";

	private ViewPager mViewPager;
    private FullScreenImageAdapter mFullScreenImageAdapter;
    private DecryptImageLoader mDecryptImageLoader;
    private LinearLayout mActionMenuLayout;

    private PictureDatabase mPicDb;
    private Activity mContext;

    /**
     * Zero here also means no position was given, which onResume relies on when it decides whether
     * to map mStartingDatabaseId.
     */
    private int mViewPagerCurrentPosition = 0;
    /**
     * -1 means there is no id to map, either because none was passed or because onResume has
     * already mapped it.
     */
    private long mStartingDatabaseId = -1;

    private PopupMenu mActionMenu = null;
    /**
     * Mirrors the action layout's visibility, and only toggleActionMenu changes the two together.
     */
    private boolean mActionMenuShown = false;

    /**
     * Sets only the id key, so onActivityCreated falls back to position 0 and onResume later maps
     * the id to a page.
     */
    public static GalleryFullscreenFragment newInstance(long databaseId) {

		GalleryFullscreenFragment gffrag = new GalleryFullscreenFragment();

		Bundle args = new Bundle();
		args.putLong(EXTRA_DATABASE_ID, databaseId);
		gffrag.setArguments(args);
		return gffrag;
	}

	/**
	 * Overloaded only by parameter type, so newInstance(3) picks this version and newInstance(3L)
	 * picks the database-id one.
	 */
	public static GalleryFullscreenFragment newInstance(int position) {

		GalleryFullscreenFragment gffrag = new GalleryFullscreenFragment();

		Bundle args = new Bundle();
		args.putInt(EXTRA_POSITION, position);
		gffrag.setArguments(args);
		return gffrag;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_gallery_fullscreen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        mViewPager = (ViewPager)view.findViewById(R.id.gallery_fullscreen_pager);
        mActionMenuLayout = (LinearLayout)view.findViewById(R.id.gallery_fullscreen_action_container);

        // Each action view is optional; when the layout lacks one, it simply gets no click
        // listener.
        View actionDelete = view.findViewById(R.id.gallery_fullscreen_action_delete);
        if(actionDelete != null) {
            actionDelete.setOnClickListener(onActionClickListener);
        }
        View actionEmail = view.findViewById(R.id.gallery_fullscreen_action_email);
        if(actionEmail != null) {
            actionEmail.setOnClickListener(onActionClickListener);
        }
        View actionExport = view.findViewById(R.id.gallery_fullscreen_action_export);
        if(actionExport != null) {
            actionExport.setOnClickListener(onActionClickListener);
        }
        View actionShare = view.findViewById(R.id.gallery_fullscreen_action_share);
        if(actionShare != null) {
            actionShare.setOnClickListener(onActionClickListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();
        mDecryptImageLoader = new DecryptImageLoader(mContext);

        // On recreation only the page is restored and mStartingDatabaseId stays -1, so a restored
        // page is never overridden by the id.
        if(savedInstanceState == null) {
            // intent for new instance
            if(getArguments() != null) {
                mStartingDatabaseId = getArguments().getLong(EXTRA_DATABASE_ID, -1);
                mViewPagerCurrentPosition = getArguments().getInt(EXTRA_POSITION, 0);
            }
        } else {
            mViewPagerCurrentPosition = savedInstanceState.getInt(BUNDLE_POSITION, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the page the user is on now rather than mViewPagerCurrentPosition, which is only
        // refreshed in onPause.
        outState.putInt(BUNDLE_POSITION, mViewPager.getCurrentItem());
    }

    @Override
    public void onResume() {
        super.onResume();

        mPicDb = PictureDatabase.getInstance(getActivity());

        // Without a cached master password no adapter is set, so the pager shows no pages.
        if(MasterKeyCacheService.isMasterPassCached()) {

            // A new cursor is queried on every resume because onPause closes the database.
            mFullScreenImageAdapter = new FullScreenImageAdapter(mContext, mPicDb.getPictureCursor());

            // Only a fresh open with no saved or passed position is mapped from the database id,
            // so a restored or given page wins. The id is mapped once; after that the position
            // saved at pause is used.
            if((mViewPagerCurrentPosition == 0) && (mStartingDatabaseId > -1)) {
                // we open this fragment based on a database id
                mViewPagerCurrentPosition = mFullScreenImageAdapter.getPositionForDatabaseId(mStartingDatabaseId);
                mStartingDatabaseId = -1;
            }

            mViewPager.setAdapter(mFullScreenImageAdapter);
            // Runs after setAdapter so the pager has pages to select, and a position past the end
            // is clamped by ViewPager.
            mViewPager.setCurrentItem(mViewPagerCurrentPosition);
        }
    }

    @Override
    public void onPause() {

        // The adapter is checked because it is never set when the password was not cached at
        // resume.
        if((mViewPager != null) && (mViewPager.getAdapter() != null)) {
            mViewPagerCurrentPosition = mViewPager.getCurrentItem();
        }

        // onResume fetches the database instance again and builds a new cursor, so closing here
        // leaves no state behind.
        if((mPicDb != null) && (mPicDb.isOpen())) {
            mPicDb.close();
        }

		super.onPause();
	}

    @Override
    public void onDestroy() {

        if(mDecryptImageLoader != null) {
            // Drops the decrypted images held by the loader once the fragment is gone.
            mDecryptImageLoader.clearCache();
        }

        super.onDestroy();
    }

    @Override
    public void onTaskFinished(int result) {


        switch (result) {
            case 0:
                // TODO validate result with the task - for now we assume everything went well

                // store position
                int pos = mViewPager.getCurrentItem();

                // A count of 1 is read before the reload, so it means the only picture was the one
                // just acted on.
                if(mFullScreenImageAdapter.getCount() == 1) {
                    // we've removed the last picture
                    // bail out of here
                    handler.exit();
                }

                // refresh the list
                // reset view pager adapter
                mViewPager.setAdapter(null);
                // getPictureCursor returns a new cursor object, so swapCursor always takes it and
                // calls notifyDataSetChanged.
                mFullScreenImageAdapter.swapCursor(mPicDb.getPictureCursor());
                // Detaching and reattaching the adapter makes the pager rebuild every page from
                // the new cursor instead of keeping views made from the old rows.
                mViewPager.setAdapter(mFullScreenImageAdapter);

                // try to go back to the previous position
                if(pos < mFullScreenImageAdapter.getCount()) {
                    // With five pictures and page 2 deleted, the new count is 4, so page 2 stays
                    // and shows the picture that followed.
                    mViewPager.setCurrentItem(pos);
                } else {
                    // With five pictures and the last one deleted (pos 4), the new count is 4, so
                    // the pager moves back to page 3.
                    mViewPager.setCurrentItem(pos-1);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdateMessageList(String dirPath, String u2fpath) {

    }

    @Override
    public void onUpdateUI(int uistate) {

    }

    /**
     * Does nothing when the layout has no action container.
     */
    private void toggleActionMenu() {

        if(mActionMenuLayout != null) {
            if (mActionMenuShown) {
                mActionMenuLayout.setVisibility(View.GONE);
                mActionMenuShown = false;
            } else {
                mActionMenuLayout.setVisibility(View.VISIBLE);
                mActionMenuShown = true;
            }
        }
    }

    /**
     * Pages the picture cursor, and each page's root RelativeLayout is also the key object
     * returned to the pager, so isViewFromObject compares identity.
     */
    private class FullScreenImageAdapter extends PagerAdapter {

        private final Context mContext;
        private final LayoutInflater inflater;

        private Cursor mCursor;
        /**
         * True exactly when a non-null cursor has been set by swapCursor.
         */
        private boolean mDataValid;
        private int mRowIdColumn;
        private int mRowFilePathColumn;
        private int mRowEncryptionKeyColumn;

        public FullScreenImageAdapter(Context context, Cursor cursor) {

            this.mContext = context;
            inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            swapCursor(cursor);
        }

        public Cursor getCursor() {

            return mCursor;
        }

        @Override
        public int getCount() {

            if(mDataValid) {
                return mCursor.getCount();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Both checks hold whenever the pager asks for a position below getCount, since the
            // count comes from the same cursor.
            if(!mDataValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }
            if(!mCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            RelativeLayout viewLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_gallery_fullscreen_picture, container, false);
            PhotoView pictureView = (PhotoView)viewLayout.findViewById(R.id.gallery_fullscreen_picture);
            // Each page gets its own listener, so tapping any picture shows or hides the shared
            // action bar.
            pictureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleActionMenu();
                }
            });
            View progressView = viewLayout.findViewById(R.id.gallery_fullscreen_progress);

            try {

                // Checked again for each page, and if the password is not cached the page is still
                // added but no image load starts.
                if (MasterKeyCacheService.isMasterPassCached()) {

                    // decrypt picture encryption key using RSA
                    String encPictureKey = mCursor.getString(mRowEncryptionKeyColumn);
                    // The stored key is text that rsaDecrypt turns back into Base64, and the
                    // decoded bytes are then passed to setKeyAndIV.
                    byte[] bPictureKey = Base64.decodeBase64(Util.rsaDecrypt(encPictureKey, MasterKeyCacheService.getMasterPass()));

                    // load picture
                    File f = new File(mCursor.getString(mRowFilePathColumn));
                    AESEncryptedFile aesf = new AESEncryptedFile(f, "AES/CBC/PKCS7Padding", true);
                    aesf.setKeyAndIV(bPictureKey);

                    // The loader fills pictureView and is also given progressView for the page's
                    // load indicator.
                    mDecryptImageLoader.loadImage(aesf, pictureView, progressView);

                } else {
                    log.e("Error loading picture: MasterKey is not cached.");
                }

            } catch(Exception e) {
                // Any failure is only logged, and the page is still added so the page count keeps
                // matching the cursor.
                log.e("Error loading picture encryption key: " + e.getMessage(), e.getStackTrace());
            }

            // The layout must be added to the container here, because the pager only attaches what
            // instantiateItem adds.
            container.addView(viewLayout);

            return viewLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            RelativeLayout viewLayout = (RelativeLayout)object;
            PhotoView pictureView = (PhotoView)viewLayout.findViewById(R.id.gallery_fullscreen_picture);
            if(pictureView != null) {
                // Clears the drawable before removal so the discarded page no longer refers to its
                // decoded image.
                pictureView.setImageDrawable(null);
            }
            container.removeView(viewLayout);
        }

        /**
         * Scans the cursor linearly, so for ids [7, 3, 9] asking for 9 returns 2, while an id that
         * is not found, a negative id or no cursor all give 0. The cursor position is left where
         * the scan stopped, but instantiateItem always moves to its own position first.
         */
        public int getPositionForDatabaseId(long databaseId) {

            int pos = 0;

            if((mDataValid) && (databaseId > -1)) {

                mCursor.moveToFirst();
                if (mCursor.getLong(mRowIdColumn) == databaseId) {
                    // found it
                    pos = mCursor.getPosition();
                } else {
                    // iterate & match
                    while (mCursor.moveToNext()) {
                        if (mCursor.getLong(mRowIdColumn) == databaseId) {
                            pos = mCursor.getPosition();
                            break;
                        }
                    }
                }
            }

            return pos;
        }

        /**
         * Returns -1 for a negative position, for one past the end, or when there is no cursor;
         * otherwise it returns the row's _id.
         */
        public long getDatabaseIdForPosition(int position) {

            long databaseId = -1;

            if((mDataValid) && (position > -1)) {
                if(mCursor.moveToPosition(position)) {
                    databaseId = mCursor.getLong(mRowIdColumn);
                }
            }

            return databaseId;
        }

        /**
         * A cursor that is the same object as the current one is ignored. A new one has its column
         * indexes looked up by name, and getColumnIndex gives -1 for any column it lacks.
         */
        public void swapCursor(Cursor cursor) {

            if((mCursor == null) || (cursor != mCursor)) {

                mCursor = cursor;

                if (cursor != null) {
                    mDataValid = true;
                    mRowIdColumn = mCursor.getColumnIndex("_id");
                    mRowFilePathColumn = mCursor.getColumnIndex("p_filepath");
                    mRowEncryptionKeyColumn = mCursor.getColumnIndex("p_enckey");
                } else {
                    mDataValid = false;
                    mRowIdColumn = -1;
                    mRowFilePathColumn = -1;
                    mRowEncryptionKeyColumn = -1;
                }
                // Makes the pager ask getCount again, which is 0 after a null cursor.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Created with the fragment, so it already exists when onViewCreated attaches it to the action
     * views.
     */
    private View.OnClickListener onActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(v != null) {

                int action = -1;

                // action codes understood by AsyncImageTask
                switch (v.getId()) {
                    case R.id.gallery_fullscreen_action_delete:
                        action = 0;
                        break;
                    case R.id.gallery_fullscreen_action_email:
                        action = 3;
                        break;
                    case R.id.gallery_fullscreen_action_export:
                        action = 1;
                        break;
                    case R.id.gallery_fullscreen_action_share:
                        action = 2;
                        break;
                    default:
                        break;
                }

                // An unknown view id leaves action at -1, so no task starts.
                if (action > -1) {

                    ArrayList<Long> databaseIds = new ArrayList<>();
                    // Only the current picture's id is sent, as a one-element list, and it is -1
                    // if the pager has no valid row.
                    databaseIds.add(mFullScreenImageAdapter.getDatabaseIdForPosition(mViewPager.getCurrentItem()));
                    AsyncImageTask imagetask = new AsyncImageTask(mContext, action, databaseIds, handler, GalleryFullscreenFragment.this);
                    imagetask.execute();
                }
            }
        }
    };
}
