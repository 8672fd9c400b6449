/*
 * Keeps an ordered list of note attachments and, when given a LinearLayout, mirrors it there as
 * inflated rows showing name and size, so it serves both as a ListView adapter and as a direct
 * view manager. Row i in the layout is assumed to belong to attachment i, because removals drop
 * the layout child at the list index. Tapping a row reports its attachment to the click listener.
 * Tapping a row's delete icon reports it to the remove listener, which by default removes the
 * attachment from the adapter.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.provider.NoteAttachment;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class NoteAttachmentAdapter extends BaseAdapter {
    /**
     * Threshold in the units returned by getSize. Larger sizes are divided by 1024 and labelled
     * MB, others are shown as they are and labelled KB: 2048 shows as 2 MB and 300 as 300 KB.
     */
    private final int MB = 512;
    private final ArrayList<NoteAttachment> mNoteAttachments = new ArrayList<NoteAttachment>();
    private final LayoutInflater mInflater;
    private final DecimalFormat mNumberFormater;
    private OnAttachmentClickListener onAttachmentClickListener;
    private OnAttachmentRemoveClickListener onAttachmentRemoveClickListener;
    /**
     * Default remove listener, used when the constructor receives null. Field initialisers run
     * before any constructor body, so the constructor can assign it. It removes the attachment,
     * and with it the row at its index, then removes the passed view from the parent.
     */
    public OnAttachmentRemoveClickListener removeAttachmentListener = new OnAttachmentRemoveClickListener() {
        @Override
        public void onAttachmentRemoveClick(NoteAttachment attachment, View v) {
            remove(attachment);
            if(mParentView != null){
                mParentView.removeView(v);
            }
        }
    };
    private LinearLayout mParentView;
    /**
     * Reads the attachment that getView stored as the delete icon's tag; icons in rows built
     * without an attachment have no tag and are ignored.
     */
    private View.OnClickListener mRemoveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getTag() != null && onAttachmentRemoveClickListener != null) {
                onAttachmentRemoveClickListener.onAttachmentRemoveClick(((NoteAttachment) view.getTag()), view);
            }
        }
    };

    /**
     * Forwards the tapped row and its tag, which add and setmParentView set to the row's
     * attachment.
     */
    private View.OnClickListener mAttachmentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(onAttachmentClickListener != null) {
                onAttachmentClickListener.onAttachmentClick((NoteAttachment) view.getTag(), view);
            }
        }
    };

    public NoteAttachmentAdapter(Context context) {
        this(context, null);
    }

    public NoteAttachmentAdapter(Context context, LinearLayout parentView) {
        this(context, parentView, null, null);
    }

    /**
     * A null remove listener selects removeAttachmentListener, so delete icons remove rows with no
     * extra wiring.
     */
    public NoteAttachmentAdapter(Context context, LinearLayout parentView, OnAttachmentClickListener onAttachmentClickListener, OnAttachmentRemoveClickListener onAttachmentRemoveClickListener) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mParentView = parentView;
        this.onAttachmentClickListener = onAttachmentClickListener;
        if (onAttachmentRemoveClickListener == null) {
            this.onAttachmentRemoveClickListener = removeAttachmentListener;
        } else {
            this.onAttachmentRemoveClickListener = onAttachmentRemoveClickListener;
        }

        mNumberFormater = new DecimalFormat();
    }

    public void setOnAttachmentClickListener(OnAttachmentClickListener onAttachmentClickListener) {
        this.onAttachmentClickListener = onAttachmentClickListener;
    }

    public void setOnAttachmentRemoveClickListener(OnAttachmentRemoveClickListener onAttachmentRemoveClickListener) {
        this.onAttachmentRemoveClickListener = onAttachmentRemoveClickListener;
    }

    /**
     * The row is appended to the parent, which keeps layout order equal to list order.
     */
    public void add(NoteAttachment att){
        mNoteAttachments.add(att);
        if(mParentView != null){
            View v = getView(att);
            v.setTag(att);
            v.setOnClickListener(mAttachmentClickListener);
            mParentView.addView(v);
        }
    }

    public void addAll(ArrayList<NoteAttachment> attachments) {
        for(NoteAttachment att : attachments) {
            add(att);
        }
    }

    public NoteAttachment get(int position) {
        return mNoteAttachments.get(position);
    }

    /**
     * Removes the list entry and, when the parent has that many children, the layout row at the
     * same index; an out-of-range position throws from the list before the layout is touched.
     */
    public void remove(int position) {
        mNoteAttachments.remove(position);
        if(mParentView != null && mParentView.getChildCount() > position){
            mParentView.removeViewAt(position);
        }
    }

    public void removeAll() {
        mNoteAttachments.clear();
        if(mParentView != null){
            mParentView.removeAllViews();
        }
    }

    /**
     * The index is looked up before removal so the matching layout row can be found. An attachment
     * not in the list gives -1 and leaves the layout alone, and only the first equal entry is
     * removed.
     */
    public void remove(NoteAttachment att){
        int position = mNoteAttachments.indexOf(att);
        mNoteAttachments.remove(att);
        if(mParentView != null && position > -1 && mParentView.getChildCount() > position){
            mParentView.removeViewAt(position);
        }
        notifyDataSetChanged();
    }

    public ArrayList<NoteAttachment> getNoteAttachments() {
        return mNoteAttachments;
    }

    /**
     * Appends a row for every attachment already held, so a layout passed here should start empty
     * to keep rows aligned with list indices.
     */
    public void setmParentView(LinearLayout mParentView) {
        this.mParentView = mParentView;
        if(mParentView != null){
            for(NoteAttachment att : mNoteAttachments){
            View v = getView(att);
            v.setTag(att);
            v.setOnClickListener(mAttachmentClickListener);
            mParentView.addView(v);
        }
        }
    }

    @Override
    public int getCount() {
        return mNoteAttachments.size();
    }

    @Override
    public Object getItem(int i) {
        return mNoteAttachments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * convertView is not reused: each call inflates a fresh row, and a position past the end
     * yields a row with no name, size or tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(mNoteAttachments.size() > position) {
            return getView(mNoteAttachments.get(position));
        }
        return getView(null);
    }

    /**
     * Inflates with the parent only to get layout parameters, without attaching; callers add the
     * view themselves.
     */
    private View getView(NoteAttachment att) {
        View v;
        v = mInflater.inflate(R.layout.notes_attachment, mParentView, false);
        TextView nameView = (TextView) v.findViewById(R.id.note_attachment_name);
        TextView sizeView = (TextView) v.findViewById(R.id.note_attachment_size);
        View removeView = v.findViewById(R.id.note_attachment_delete_icon);

        removeView.setOnClickListener(mRemoveClickListener);
        if(att != null) {
            nameView.setText(att.getFilename());
            if (att.getSize() > MB) {
                sizeView.setText("(" + mNumberFormater.format(att.getSize() / 1024D) + " MB)");
            } else {
                sizeView.setText("(" + mNumberFormater.format((double) att.getSize()) + " KB)");
            }

            removeView.setTag(att);
        }
        return v;
    }

    public interface OnAttachmentRemoveClickListener {
        public void onAttachmentRemoveClick(NoteAttachment att, View v);
    }
    public interface OnAttachmentClickListener {
        public void onAttachmentClick(NoteAttachment att, View v);
    }
}
