/*
 * Shows the notes stored in the message database as a ListView, with single-note opening,
 * multi-selection through an action mode or a context menu, swipe actions, and delete or
 * forward-as-mail actions. Preferences read in onResume decide sort order, swiping, context-menu
 * use and whether a finished action clears the selection. Each reload goes through loader id 1,
 * whose NotesCursorLoader queries on a background thread; onLoadFinished hands the cursor to
 * NotesListAdapter. The adapter binds rows and paints open and selected state, which lives in this
 * fragment and the adapter. Clicks, long clicks, swipes and menu items all end in
 * doContextItemAction, deleteNote or createEmailFromNote, and data changes are followed by
 * refreshNoteList.
 */
package at.brirono.android.r2mail2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.OEMVariables;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.Util;
import at.brirono.android.r2mail2.activity.AccountList;
import at.brirono.android.r2mail2.activity.GalleryActivity;
import at.brirono.android.r2mail2.provider.MessageDatabase;
import at.brirono.android.r2mail2.provider.Note;
import at.brirono.android.r2mail2.tasks.EmailNoteTask;
import at.brirono.android.r2mail2.ui.DecryptTextLoader;
import at.brirono.android.r2mail2.ui.NotesListItem;
import at.brirono.android.r2mail2.ui.SwipeContainerImageView;
import at.brirono.android.r2mail2.ui.SwipeContainerLayout;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Fragment that owns the notes list; msgDb, handler and saveGetString come from BasicFragment, and
 * the host activity learns about opened and deleted notes through the two listener interfaces at
 * the end.
 */
public class NotesListFragment extends BasicFragment implements
        Constants, LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Argument key under which newInstance(int) stores the list position.
     */
    private static final String EXTRA_LIST_POSITION = "at.brirono.r2mail2.extras.notes.listposition";

    private NotesListAdapter mListAdapter;
    /**
     * Both flags are re-read from preferences in each onResume; useContextMenu picks a registered
     * context menu over long-click multi-selection.
     */
    private boolean useContextMenu = false;
    private boolean uncheckOnClick = true;
    /**
     * True orders by descending _id, so "newest" means highest database id.
     */
    private boolean mSortNewestFirst = false;
    private boolean mSwipeEnabled = false;

    private String mSearchString = null;

    /**
     * Database id of the note last opened; getView compares each row against it to draw the open
     * indicator, and -1 matches no row.
     */
    private long mSelectedNoteDatabaseId = -1;
    private boolean markSelectedNotePosition = true;
    /**
     * List position of the opened note; openNext steps it by one in either direction.
     */
    private int mSelectedNotePosition = -1;

    /**
     * First visible row saved before a reload and restored in onLoadFinished, so reloading keeps
     * the scroll position.
     */
    private int mFirstViewedItem = 0;

    private OnNoteClickListener onNoteClickListener;
    private OnNoteListDeleteListener onNoteDeleteListener;
    private DecryptTextLoader decryptLoader;

    /**
     * Resolved theme color values, not resource ids; they stay 0 until onActivityCreated fills
     * them.
     */
    private int openColorID = 0;
    private int selectedColorID = 0;
    private int backgroundColorID = 0;

    private Activity mContext;
    private ListView mListView;
    private ActionMode mActionMode;       // Current action mode
    /**
     * Shared callback for the multi-selection action bar; its menu items act on the whole
     * selection held by the adapter.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.context_note_list, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false when nothing is selected tells the framework the menu was not
            // changed; with a selection the forward item is removed.
            if (mListAdapter.isSelected())
            {
                menu.removeItem(R.id.note_list_context_fwd_as_mail);

                return true;
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // When the action succeeds and the preference asks for it, finishing the mode runs
            // onDestroyActionMode, which also clears the selection.
            boolean outcome = doContextItemAction(item, mListAdapter.getSelected());
            if (outcome && uncheckOnClick)
                mode.finish();
            return outcome;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Reset here as well as in refreshActionMode, so the next selection starts a fresh
            // action mode however this one was closed.
            mActionMode = null;
            mListAdapter.clearSelection();
        }
    };

    public static NotesListFragment newInstance()
    {
        return new NotesListFragment();
    }

    /**
     * The position is stored in the arguments bundle under EXTRA_LIST_POSITION.
     */
    public static NotesListFragment newInstance(int listPosition)
    {
        NotesListFragment notesListFragment = newInstance();
        Bundle args = new Bundle();
        args.putInt(EXTRA_LIST_POSITION, listPosition);
        notesListFragment.setArguments(args);

        return notesListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.notes_list_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.notes_list_fragment_listview);

        // The layout may lack the quick-launch bar; when it is present,
        // OEMVariables.SHOW_QUICK_LAUNCH decides whether it is wired or hidden.
        LinearLayout quickDock = (LinearLayout) view.findViewById(R.id.fragment_quick_launch_bar);
        if (quickDock != null)
        {
            if (OEMVariables.SHOW_QUICK_LAUNCH)
            {
                View btn_AccountList = view.findViewById(R.id.quick_launch_btn_mail);
                btn_AccountList.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // show the accounts list view
                        getActivity().finish();
                        AccountList.openAccount(getActivity(), null, null);
                    }
                });
                View btn_NoteList = view.findViewById(R.id.quick_launch_btn_note);
                // The notes button gets no listener because this list is already the screen it
                // would open.
                btn_NoteList.setOnClickListener(null);
                View btn_Gallery = view.findViewById(R.id.quick_launch_btn_gallery);
                btn_Gallery.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // show the gallery view
                        getActivity().finish();
                        GalleryActivity.openGalleryActivity(getActivity());
                    }
                });
                View btn_exit = view.findViewById(R.id.quick_launch_btn_exit);
                btn_exit.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AccountList.openToExit(getActivity());
                    }
                });
            }
            else
            {
                quickDock.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();

        // Each attribute is resolved with references followed, so data holds the final color
        // value; a new TypedValue is used for each one.
        TypedValue valsel = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.message_list_item_background_selected, valsel, true);
        selectedColorID = valsel.data;
        valsel = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.message_list_item_background_open, valsel, true);
        openColorID = valsel.data;
        valsel = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.backgroundcolor, valsel, true);
        backgroundColorID = valsel.data;

        decryptLoader = new DecryptTextLoader();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // With swiping on, rows are SwipeContainerLayout wrappers, so the note view inside
                // is unwrapped before the type check.
                if (view instanceof SwipeContainerLayout)
                {
                    //to perform actions in case of click anywhere in the swipe container
                    view = ((SwipeContainerLayout) view).getContentView();
                }

                if (view instanceof NotesListItem)
                {
                    // While a selection exists, a tap toggles that note instead of opening it, and
                    // refreshActionMode may end the mode when the last note is deselected.
                    if (mListAdapter.isSelected())
                    {
                        mListAdapter.select(((NotesListItem) view).getDbId());
                        refreshActionMode();
                    }
                    else if (onNoteClickListener != null)
                    {
                        NotesListItem li = (NotesListItem) view;
                        // The id and position are recorded before notifying the listener so
                        // openNext and the open indicator work from the note just opened;
                        // notifyDataSetChanged repaints the indicator.
                        mSelectedNoteDatabaseId = li.getDbId();
                        mSelectedNotePosition = position;
                        onNoteClickListener.onNoteClick(li.getDbId(), position);
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // longclick -> open multiselect
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Long click only starts multi-selection when the context menu is off; returning
                // false otherwise lets the registered context menu open.
                if (!useContextMenu)
                {
                    if (view instanceof SwipeContainerLayout)
                    {
                        //to perform actions in case of click anywhere in the swipe container
                        view = ((SwipeContainerLayout) view).getContentView();
                    }

                    if (view instanceof NotesListItem)
                    {
                        mListAdapter.select(((NotesListItem) view).getDbId());
                        refreshActionMode();

                        // Consuming the long click keeps the framework from also running the
                        // default long-click handling.
                        return true;
                    }
                }

                return false;
            }
        });

        mListView.setLongClickable(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Settings are read on every resume so changes made on a settings screen apply on return;
        // the defaults are used when a key was never written.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        uncheckOnClick = prefs.getBoolean("prefKeyUnCheckOnClick", false);
        useContextMenu = prefs.getBoolean("prefKeyContextMenu", false);
        mSortNewestFirst = prefs.getBoolean("prefKeyNoteSortNewestFirst", true);
        mSwipeEnabled = prefs.getBoolean("prefKeyNoteEnableSwipe", false);

        // The loader is restarted rather than reused so the query picks up the sort order just
        // read.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
        // A new adapter is made on each resume; since the selection set lives in the adapter, any
        // earlier selection is dropped with it.
        mListAdapter = new NotesListAdapter(getActivity());
        mListView.setAdapter(mListAdapter);

        if (useContextMenu)
        {
            registerForContextMenu(mListView);
        }
    }

    /**
     * The position is moved before the lookup and stays moved even when false is returned;
     * getDatabaseId gives -1 outside 0..count-1, and only ids above 0 are opened. Example: at
     * position 0, openNext(false) makes the position -1, the id -1, and returns false.
     */
    public boolean openNext(boolean next)
    {
        if (next)
        {
            mSelectedNotePosition++;
        }
        else
        {
            mSelectedNotePosition--;
        }
        long noteid = -1;
        if (mListAdapter != null)
        {
            noteid = mListAdapter.getDatabaseId(mSelectedNotePosition);
        }
        if ((noteid > 0) && (onNoteClickListener != null))
        {
            onNoteClickListener.onNoteClick(noteid, mSelectedNotePosition);
            mSelectedNoteDatabaseId = noteid;

            return true;
        }

        return false;
    }

    /**
     * The new order is written with commit, which saves synchronously, so onResume reads the same
     * value later; then the list reloads in that order.
     */
    public void changeOrder()
    {
        mSortNewestFirst = !mSortNewestFirst;
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        prefs.putBoolean("prefKeyNoteSortNewestFirst", mSortNewestFirst);
        prefs.commit();

        refreshNoteList();
    }

    /**
     * Loader id 1 is the only loader here, so restarting it discards the running query and calls
     * onCreateLoader with the current search and sort fields.
     */
    public void refreshNoteList()
    {
        // save scroll position
        if (mListView != null)
        {
            mFirstViewedItem = mListView.getFirstVisiblePosition();
        }

        // restart loader
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1)
    {
        // The loader gets copies of the search string and sort flag at creation, so later field
        // changes need another restart to take effect.
        return new NotesCursorLoader(getActivity(), msgDb, mSearchString, mSortNewestFirst);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        mListAdapter.changeCursor(cursor);
        // Restores the scroll position saved by refreshNoteList; on the first load it is 0, the
        // top.
        mListView.setSelection(mFirstViewedItem);
    }

    /**
     * custom made Cursorloader for notes
     *
     */
    private static final class NotesCursorLoader extends CursorLoader
    {
        private MessageDatabase mHelper;
        private String searchString;
        private boolean newestfirst;

        public NotesCursorLoader(Context context, MessageDatabase helper, String search, boolean sortNewestFirst)
        {
            super(context);
            mHelper = helper;
            searchString = search;
            newestfirst = sortNewestFirst;
        }

        @Override
        public Cursor loadInBackground()
        {
            Cursor files = null;
            // Example: newestfirst true gives "_id DESC", so the most recently inserted note comes
            // first.
            String sort = "_id" + (newestfirst ? " DESC" : " ASC");

            if (searchString == null)
            {
                files = mHelper.getNotesCursor(sort);
            }
            else
            {
                HashMap<String, String> filters = new HashMap<String, String>();
                filters.put("n_title", searchString);
                filters.put("n_content", searchString);
                files = mHelper.getNotesCursor(sort);
            }
            // getCount runs the query and fills the cursor window here on the loader thread, so
            // the UI thread does not do that work when the adapter first reads the cursor.
            if (files != null)
            {
                files.getCount();
            }

            return files;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Passing null makes CursorAdapter close the old cursor and show no rows until the next
        // load.
        mListAdapter.changeCursor(null);
    }

    @Override
    public void onUpdateUI(int messageType)
    {
        // Only message type 8 reloads the list; every other type is ignored by this fragment.
        switch (messageType)
        {
            case 8:
                refreshNoteList();
                break;
        }
    }

    @Override
    public void onUpdateMessageList(String status, String error)
    {
        // nothing to do here
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Only adapter-view menus carry the row view needed below; other menu infos get no items.
        if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo))
        {
            return;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        View target = info.targetView;
        // The menu is inflated only when the pressed row view is itself a NotesListItem; a
        // SwipeContainerLayout row does not pass this check.
        if (target instanceof NotesListItem)
        {
            getActivity().getMenuInflater().inflate(R.menu.context_note_list, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // A null item is reported as handled, so nothing else processes it.
        if (item == null)
        {
            return true;
        }

        if (!(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo))
        {
            return super.onContextItemSelected(item);
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        View target = info.targetView;
        if (target instanceof NotesListItem)
        {
            NotesListItem li = (NotesListItem) target;

            // The single pressed note is put in a set so the same doContextItemAction serves both
            // this menu and the multi-selection action mode.
            HashSet<Long> items = new HashSet<Long>();
            items.add(li.getDbId());
            if (doContextItemAction(item, items))
            {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * utility method for deleting notes
     *
     * @param dbId database id for the note
     */
    private void deleteNote(long dbId)
    {
        // Deletes only the database row; callers reload the list. The delete listener is called
        // once for each deleted note.
        msgDb.deleteNote(dbId);

        if (onNoteDeleteListener != null)
        {
            onNoteDeleteListener.onNoteListDeleteClick();
        }
    }

    /**
     * Nothing happens when no note exists for the id; otherwise EmailNoteTask gets the note, the
     * activity and the inherited handler and runs asynchronously.
     */
    public void createEmailFromNote(long dbId)
    {
        Note n = msgDb.getNote(dbId);

        if (n != null)
        {
            // set up activity for sending note as message
            EmailNoteTask task = new EmailNoteTask(mContext, n, handler);
            task.execute();
        }
    }

    /**
     * utility method for executing an action on notes
     *
     * @param item Menu item for the action to execute
     * @param dbIds database ids of the notes to act on
     * @return <code>true</code>, if the action is supported, <code>false</code>
     * otherwise
     */
    private boolean doContextItemAction(MenuItem item, HashSet<Long> dbIds)
    {
        if (item == null)
        {
            return false;
        }

        switch (item.getItemId())
        {
            case R.id.note_list_context_fwd_as_mail:
            {
                // Forwarding needs exactly one note; with zero or several ids the switch breaks
                // and false is returned, so the action mode stays open.
                if (dbIds.size() == 1)
                {
                    createEmailFromNote(dbIds.iterator().next());

                    return true;
                }
                break;
            }
            case R.id.note_list_context_delete:
            {
                // Each id is deleted in turn and the list reloads once at the end; example: three
                // selected ids mean three deletes, three listener calls and one reload. An empty
                // set still returns true.
                if (!dbIds.isEmpty())
                {
                    for (Long id : dbIds)
                    {
                        deleteNote(id);
                    }
                    refreshNoteList();
                }
                return true;
            }
            default:
            {
                break;
            }
        }

        return false;
    }

    private void refreshActionMode()
    {
        // The first selected note starts the action mode; once the set becomes empty, finish runs
        // onDestroyActionMode, which clears the selection.
        if (mActionMode == null)
        {
            mActionMode = getActivity().startActionMode(mActionModeCallback);
        }
        else if (mListAdapter.selectedPositions.isEmpty())
        {
            mActionMode.finish();
            mActionMode = null;
        }

        // Also have the adapter redraw the views (to show selected items)
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter for displaying notes in {@link android.widget.ListView}
     *
     */
    private class NotesListAdapter extends CursorAdapter
    {
        private int idCol;
        private int titleCol;
        private int alarmCol;
        private int alarmTimestampCol;
        private int encKeyCol;

        /**
         * Holds database ids, not list positions, so the selection follows each note when a reload
         * reorders rows.
         */
        private HashSet<Long> selectedPositions = new HashSet<Long>();

        private LayoutInflater inflater;

        public NotesListAdapter(Context context)
        {
            // Starts without a cursor; rows appear once onLoadFinished calls changeCursor. The
            // third argument is CursorAdapter's auto-requery flag.
            super(context, null, true);

            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * @return {@code true}, if items in this Adapter are selected, {@code
         * false} otherwise
         */
        public boolean isSelected()
        {
            return !selectedPositions.isEmpty();
        }

        /**
         * This method returns a Set of all object IDs that are currently
         * selected.
         *
         * @return A {@link java.util.HashSet} of all object IDs that are
         * currently selected.
         */
        public HashSet<Long> getSelected()
        {
            // Returns the live set, not a copy, so clearing the selection also empties any set a
            // caller is still holding.
            return selectedPositions;
        }

        /**
         * This method <i>toggles</i> the selected state of a {@link
         * NotesListItem} with a given database id.
         * <p>If the object is selected it will be deselected and vice versa</p>
         *
         * @param dbId dbId of the {@link NotesListItem} of which the selected
         * state should be toggled
         * @see #clearSelection()
         * @see #isSelected()
         */
        public void select(long dbId)
        {
            // HashSet compares boxed Long values with equals, so toggling by a primitive id finds
            // an entry added earlier with the same value.
            if (selectedPositions.contains(dbId))
            {
                selectedPositions.remove(dbId);
            }
            else
            {
                selectedPositions.add(dbId);
            }

            notifyDataSetChanged();
        }

        /**
         * Clears the current selection.
         *
         * @see #select(long)
         * @see #isSelected()
         */
        public void clearSelection()
        {
            selectedPositions.clear();

            notifyDataSetChanged();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
        {
            NotesListItem view;
            // Rows made while swiping was off stay plain until a new adapter is made in onResume,
            // because mSwipeEnabled is only checked when a view is created.
            if (mSwipeEnabled)
            {
                SwipeContainerLayout container = (SwipeContainerLayout) inflater.inflate(R.layout.list_item_swipe_container,
                        viewGroup, false);
                container.setActiveBackgroundColor(selectedColorID);

                // swipe action 0 = delete note
                int icon = Util.getResourceID(mContext, R.attr.ic_delete);
                container.setSwipeActionImage(0, icon);
                // The listener reads the id from the swiped view when the swipe happens, so a
                // recycled row acts on the note it currently shows.
                container.setSwipeActionListener(0,
                        new SwipeContainerImageView.SwipeActionListener()
                        {
                            @Override
                            public void onSwipe(View targetView)
                            {
                                if (targetView instanceof NotesListItem)
                                {
                                    NotesListItem li = (NotesListItem) targetView;
                                    deleteNote(li.getDbId());
                                }
                            }
                        });
                // Delete is the only swipe action given undo, with the delete string as its label.
                container.setSwipeActionUndo(0, true, saveGetString(R.string.delete));

                // swipe action 3 = create mail
                icon = Util.getResourceID(mContext, R.attr.ic_mail_outline);
                container.setSwipeActionImage(3, icon);
                container.setSwipeActionListener(3,
                        new SwipeContainerImageView.SwipeActionListener()
                        {
                            @Override
                            public void onSwipe(View targetView)
                            {
                                if (targetView instanceof NotesListItem)
                                {
                                    NotesListItem li = (NotesListItem) targetView;
                                    createEmailFromNote(li.getDbId());
                                }
                            }
                        });

                // The note view is inflated with the container's content layout as parent for
                // layout params, then attached through setContentView.
                view = (NotesListItem) inflater.inflate(R.layout.notes_list_item, container.getContentViewLayout(), false);
                view.title = (TextView) view.findViewById(R.id.notes_list_item_title_text);
                view.alarm = (TextView) view.findViewById(R.id.notes_list_item_alarm_text);
                view.openIndicator = view.findViewById(R.id.notes_list_item_open_indicator);
                container.setContentView(view);

                return container;
            }
            else
            {
                view = (NotesListItem) inflater.inflate(R.layout.notes_list_item, viewGroup, false);
                view.title = (TextView) view.findViewById(R.id.notes_list_item_title_text);
                view.alarm = (TextView) view.findViewById(R.id.notes_list_item_alarm_text);
                view.openIndicator = view.findViewById(R.id.notes_list_item_open_indicator);

                return view;
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            NotesListItem noteView = null;
            // Both row shapes made by newView are handled; any other view is left unbound.
            if (view instanceof SwipeContainerLayout)
            {
                noteView = (NotesListItem) ((SwipeContainerLayout) view).getContentView();
            }
            else if (view instanceof NotesListItem)
            {
                noteView = (NotesListItem) view;
            }

            if (noteView != null)
            {
                noteView.setDbId(cursor.getLong(idCol));
                noteView.setTitle(cursor.getString(titleCol));
                // The alarm flag must be exactly 1 for the timestamp to be shown; any other value
                // passes -1 to setAlarm.
                if (cursor.getInt(alarmCol) == 1)
                {
                    noteView.setAlarm(cursor.getLong(alarmTimestampCol));
                }
                else
                {
                    noteView.setAlarm(-1);
                }

                // decrypt text if necessary
                if (!cursor.isNull(encKeyCol))
                {
                    decryptLoader.asyncDecryptText(cursor.getString(titleCol),
                            cursor.getString(encKeyCol), noteView.title);
                }
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // super.getView creates or rebinds the row through newView and bindView, so the open
            // and selected state set below always goes on top of freshly bound data.
            View result = super.getView(position, view, parent);
            NotesListItem noteView = null;
            if (result instanceof SwipeContainerLayout)
            {
                noteView = (NotesListItem) ((SwipeContainerLayout) result).getContentView();
            }
            else if (result instanceof NotesListItem)
            {
                noteView = (NotesListItem) result;
            }

            if (noteView != null)
            {
                // When marking is off the indicator is never updated here, so rows keep whatever
                // indicator state they already had.
                if (markSelectedNotePosition)
                {
                    noteView.setOpenIndicator(mSelectedNoteDatabaseId, openColorID);
                }

                if (selectedPositions.contains(noteView.getDbId()))
                {
                    // The color goes on the inner note view, not on a surrounding swipe container.
                    noteView.setBackgroundColor(selectedColorID);
                }
                else
                {
                    noteView.setBackgroundColor(backgroundColorID);
                }
            }

            return result;
        }

        @Override
        public void changeCursor(Cursor cursor)
        {
            super.changeCursor(cursor);

            if (cursor != null)
            {
                // Column indices are looked up by name for each new cursor; getColumnIndex returns
                // -1 for a missing column, and bindView reads these cached values.
                idCol = cursor.getColumnIndex("_id");
                titleCol = cursor.getColumnIndex("n_title");
                alarmCol = cursor.getColumnIndex("n_alarm");
                alarmTimestampCol = cursor.getColumnIndex("n_alarm_time");
                encKeyCol = cursor.getColumnIndex("n_enckey");
            }
        }

        public long getDatabaseId(int position)
        {
            long id = -1;

            // Out-of-range positions, including -1 from openNext, return -1 without reading the
            // cursor.
            if ((position >= 0) && (position < getCount()))
            {
                // getItem moves the adapter cursor to the position and returns that cursor, so the
                // id is read from the right row.
                Cursor item = (Cursor) getItem(position);
                if (item != null)
                {
                    id = item.getLong(idCol);
                }
            }

            return id;
        }
    }


    /**
     * Implemented by the host to open a note; it receives both the database id and the list
     * position.
     */
    public interface OnNoteClickListener
    {
        /**
         * called when the user clicks on a note in the list view
         *
         * @param dbId database id of the clicked note
         * @param pos position in the list view
         */
        public void onNoteClick(long dbId, int pos);
    }

    /**
     * Called after each note deletion so the host can react, for example by closing a detail view
     * of it.
     */
    public interface OnNoteListDeleteListener
    {
        /**
         * called when the user deletes a note
         */
        public void onNoteListDeleteClick();
    }

    public void setOnNoteClickListener(OnNoteClickListener clickListener)
    {
        this.onNoteClickListener = clickListener;
    }

    public void setOnNoteDeleteListener(OnNoteListDeleteListener deleteListener)
    {
        this.onNoteDeleteListener = deleteListener;
    }

    /**
     * Turns the open-note indicator in getView on or off; the fragment starts with it on.
     */
    public void setMarkSelectedNotePosition(boolean mark)
    {
        markSelectedNotePosition = mark;
    }
}
