/*
 * Image view that marks one of four slots of a swipe container and carries the action and undo
 * settings for that slot. Its position comes from the constructor arguments or from boolean XML
 * attributes. doSwipeAction passes the swiped container to the listener when one is set.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import at.brirono.android.r2mail2.R;

public class SwipeContainerImageView extends AppCompatImageView {

	public static final int POSITION_OUTER_LEFT = 0;
	public static final int POSITION_INNER_LEFT = 1;
	public static final int POSITION_INNER_RIGHT = 2;
	public static final int POSITION_OUTER_RIGHT = 3;
	
	public static final long DEFAULT_UNDO_TIMEOUT = 3000;
	
	public interface SwipeActionListener {
		public void onSwipe(View container);
	}
	
	/**
	 * -1 means no position; the positional constructor accepts only 0 to 3.
	 */
	private int mPosition = -1;
	private SwipeActionListener mSwipeActionListener = null;
	private boolean mAllowUndo = false;
	private String mUndoText = null;
	/**
	 * -1 marks an undo timeout that was never set.
	 */
	private long mUndoTimeout = -1;
	
	public SwipeContainerImageView(Context context) {
		super(context);
	}

	public SwipeContainerImageView(Context context, int position, SwipeActionListener swipeActionListener) {
		super(context);
		// Out-of-range values throw, so this constructor always leaves a known position.
		if(position < 0 || position > 3) {
			throw new IllegalArgumentException("Unknown position " + position);
		} else {
			mPosition = position;
			mSwipeActionListener = swipeActionListener;
		}
	}

	public SwipeContainerImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeContainerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.SwipeContainerImageView, 0, 0);

		int pos = -1;
		
		try {
			boolean innerLeft = a.getBoolean(0, false);
			boolean innerRight = a.getBoolean(1, false);
			boolean outerLeft = a.getBoolean(2, false);
			boolean outerRight = a.getBoolean(3, false);

			// If several flags are set, the first true one in the order outer left, inner left,
			// inner right, outer right wins; with none set the position stays -1. The listener
			// starts null and has to be set through setSwipeActionListener.
			if (outerLeft) {
				pos = SwipeContainerImageView.POSITION_OUTER_LEFT;
			} else if (innerLeft) {
				pos = SwipeContainerImageView.POSITION_INNER_LEFT;
			} else if (innerRight) {
				pos = SwipeContainerImageView.POSITION_INNER_RIGHT;
			} else if (outerRight) {
				pos = SwipeContainerImageView.POSITION_OUTER_RIGHT;
			}
		} finally {
			a.recycle();
		}

		mPosition = pos;
		mSwipeActionListener = null;
	}
	
	public void doSwipeAction(View container) {
		if(mSwipeActionListener != null) {
			mSwipeActionListener.onSwipe(container);
		}
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public SwipeActionListener getSwipeActionListener() {
		return mSwipeActionListener;
	}

	public void setSwipeActionListener(SwipeActionListener swipeActionListener) {
		mSwipeActionListener = swipeActionListener;
	}

	public boolean isAllowUndo() {
		return mAllowUndo;
	}

	public void setAllowUndo(boolean allowUndo) {
		// Whichever value is passed, a timeout that is still unset becomes DEFAULT_UNDO_TIMEOUT,
		// while one set earlier is kept.
		mAllowUndo = allowUndo;
		if(getUndoTimeout() == -1) {
			setUndoTimeout(DEFAULT_UNDO_TIMEOUT);
		}
	}

	public String getUndoText() {
		return mUndoText;
	}

	public void setUndoText(String undoText) {
		mUndoText = undoText;
	}

	public long getUndoTimeout() {
		return mUndoTimeout;
	}

	public void setUndoTimeout(long undoTimeout) {
		mUndoTimeout = undoTimeout;
	}
}
