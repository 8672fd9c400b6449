package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.brirono.android.r2mail2.Attachment;
import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Attachment list of the composer, the message view and the attachment overview. Used as a
 * ListAdapter, or, when a parent layout is given, it keeps one row per attachment in that layout
 * itself (same order as the list, so list positions are child indices).
 * In editable mode (composer) each row has a remove button; otherwise rows show whether the
 * attachment is still to be downloaded or is downloading.
 */
public class AttachmentAdapter extends BaseAdapter {

	/**
	 * Sizes (in KB, as Attachment keeps them) above this are shown in MB.
	 */
	private static final int MB = 512;

	public interface OnAttachmentClickListener {
		public void onAttachmentClick(Attachment att, View v);
	}

	/**
	 * The row views in parentView sit at the same index as their attachment here; add, remove and
	 * update keep both in step.
	 */
	private final ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	private final LayoutInflater inflater;
	private final Context context;
	private final boolean editable;
	/**
	 * Shows at most two decimals and drops trailing zeros.
	 */
	private final DecimalFormat numberFormat = new DecimalFormat("#.##");
	private LinearLayout parentView;
	private OnAttachmentClickListener onAttachmentClickListener;

	private final View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reacts only to views whose tag bindView set to an attachment.
			if (onAttachmentClickListener != null && v.getTag() instanceof Attachment) {
				onAttachmentClickListener.onAttachmentClick((Attachment) v.getTag(), v);
			}
		}
	};

	private final View.OnClickListener removeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() instanceof Attachment) {
				remove((Attachment) v.getTag());
			}
		}
	};

	public AttachmentAdapter(Context context, boolean editable) {
		this(context, editable, null, null);
	}

	public AttachmentAdapter(Context context, boolean editable, LinearLayout parentView) {
		this(context, editable, parentView, null);
	}

	/**
	 * @param editable   rows get a remove button (composer)
	 * @param parentView layout the rows are added to, null when used by a ListView
	 * @param listener   gets clicks on the rows of the parent layout; a ListView reports its own
	 *                   item clicks, so rows it shows get no click listener
	 */
	public AttachmentAdapter(Context context, boolean editable, LinearLayout parentView, OnAttachmentClickListener listener) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.editable = editable;
		this.parentView = parentView;
		this.onAttachmentClickListener = listener;
	}

	public void add(Attachment att) {
		if (att == null)
			return;
		attachments.add(att);
		if (parentView != null) {
			// The new row is appended, matching its place at the end of the list.
			parentView.addView(newRow(att, parentView));
		}
		// The new row was just bound, so the parent-layout rows are not rebound.
		super.notifyDataSetChanged();
	}

	public Attachment get(int position) {
		return attachments.get(position);
	}

	/**
	 * The attachments in list order; the list itself, so callers must not change it.
	 */
	public ArrayList<Attachment> getAttachments() {
		return attachments;
	}

	/**
	 * Paths of the attachments that are local files.
	 */
	public ArrayList<String> getAttachmentsFilePaths() {
		ArrayList<String> paths = new ArrayList<String>();
		for (Attachment att : attachments) {
			if (att.getFilepath() != null)
				paths.add(att.getFilepath());
		}
		return paths;
	}

	/**
	 * URIs of the attachments that were added from a content URI (and have no local path).
	 */
	public ArrayList<String> getAttachmentsUris() {
		ArrayList<String> uris = new ArrayList<String>();
		for (Attachment att : attachments) {
			if (att.getFilepath() == null && att.getUri() != null)
				uris.add(att.getUri());
		}
		return uris;
	}

	/**
	 * True if two attachments have the same file name (ignoring case). Downloads find the part
	 * by its file name, so such attachments can't be told apart.
	 */
	public boolean hasDuplicateNames() {
		// Each pair is compared once. A null name never matches.
		for (int i = 0; i < attachments.size(); i++) {
			String name = attachments.get(i).getFilename();
			if (name == null)
				continue;
			for (int j = i + 1; j < attachments.size(); j++) {
				if (name.equalsIgnoreCase(attachments.get(j).getFilename()))
					return true;
			}
		}
		return false;
	}

	public void remove(Attachment att) {
		// indexOf uses equals, so the first equal attachment is the one removed.
		int position = attachments.indexOf(att);
		if (position < 0)
			return;
		attachments.remove(position);
		// The child-count check skips a layout that has fallen out of step with the list.
		if (parentView != null && parentView.getChildCount() > position) {
			parentView.removeViewAt(position);
		}
		super.notifyDataSetChanged();
	}

	public void removeAll() {
		attachments.clear();
		if (parentView != null) {
			parentView.removeAllViews();
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Redraws the row of this attachment (its state, path or size changed).
	 */
	public void update(Attachment att) {
		int position = attachments.indexOf(att);
		if (position < 0)
			return;
		update(att, position);
	}

	/**
	 * Puts the attachment at this position (replacing what was there) and redraws its row.
	 */
	public void update(Attachment att, int position) {
		// Null and out-of-range positions are ignored; nothing is ever appended here.
		if (att == null || position < 0 || position >= attachments.size())
			return;
		attachments.set(position, att);
		if (parentView != null && parentView.getChildCount() > position) {
			bindView(att, parentView.getChildAt(position));
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Redraws the given row view for the attachment, e.g. the row that was just clicked.
	 */
	public void updateView(Attachment att, View v) {
		if (att != null && v != null)
			bindView(att, v);
	}

	/**
	 * Also redraws the rows kept in the parent layout.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (parentView != null) {
			// Stops at the shorter of the list and the layout.
			for (int i = 0; i < attachments.size() && i < parentView.getChildCount(); i++) {
				bindView(attachments.get(i), parentView.getChildAt(i));
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return attachments.size();
	}

	@Override
	public Object getItem(int position) {
		return attachments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// A recycled row is rebound in full, so bindView must set every part it shows.
			v = inflater.inflate(R.layout.attachment_list_item, parent, false);
		}
		bindView(attachments.get(position), v);
		return v;
	}

	private View newRow(Attachment att, ViewGroup parent) {
		View v = inflater.inflate(R.layout.attachment_list_item, parent, false);
		// Only rows in a parent layout get a click listener; ListView rows report item clicks
		// themselves.
		if (onAttachmentClickListener != null) {
			v.setOnClickListener(rowClickListener);
		}
		bindView(att, v);
		return v;
	}

	private void bindView(Attachment att, View v) {
		// The tag lets both click listeners find the row's attachment.
		v.setTag(att);
		ImageView icon = (ImageView) v.findViewById(R.id.attachment_item_icon);
		TextView name = (TextView) v.findViewById(R.id.attachment_item_name);
		TextView size = (TextView) v.findViewById(R.id.attachment_item_size);
		ProgressBar progress = (ProgressBar) v.findViewById(R.id.attachment_item_progress);
		View remove = v.findViewById(R.id.attachment_item_remove);

		if (name != null)
			name.setText(att.getDecodedFilename());

		String sizeText;
		// Above 512 KB the size shows in MB, so 600 KB gives "0.59 MB", 1536 KB gives "1.5 MB" and
		// 300 KB gives "300 KB".
		if (att.getSize() > MB)
			sizeText = numberFormat.format(att.getSize() / 1024D) + " MB";
		else
			sizeText = numberFormat.format((double) att.getSize()) + " KB";

		boolean busy;
		if (editable) {
			// In the composer, only compression shows progress.
			busy = att.getState() == Attachment.STATE_COMPRESSING;
			if (busy)
				sizeText += " - " + context.getString(R.string.attachment_state_compressing);
		} else {
			// An attachment counts as downloading when its id is in the app's download set and it
			// has neither a local file nor a message part yet.
			busy = R2Mail2.downloadingAttachments.contains(att.getDatabaseID())
					&& att.getFilepath() == null && att.getMsgPart() == null;
			if (busy)
				sizeText += " - " + context.getString(R.string.attachment_state_downloading);
			else if (att.getFilepath() == null && att.getMsgPart() == null && !att.isMessageDownloaded())
				sizeText += " - " + context.getString(R.string.attachment_state_not_downloaded);
		}
		if (size != null)
			size.setText("(" + sizeText + ")");

		if (progress != null)
			progress.setVisibility(busy ? View.VISIBLE : View.GONE);
		if (icon != null) {
			// INVISIBLE keeps the icon's space, so the row does not shift while the spinner shows.
			icon.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
			if (!editable && att.getFilepath() == null && att.getMsgPart() == null && !att.isMessageDownloaded())
				icon.setImageResource(R.drawable.ic_stat_notify_download);
			else
				icon.setImageResource(R.drawable.ic_ind_attachment);
		}
		if (remove != null) {
			if (editable) {
				remove.setVisibility(View.VISIBLE);
				remove.setTag(att);
				remove.setOnClickListener(removeClickListener);
			} else {
				// Outside the composer, rows have no remove button and no remove action.
				remove.setVisibility(View.GONE);
				remove.setOnClickListener(null);
			}
		}
	}
}
