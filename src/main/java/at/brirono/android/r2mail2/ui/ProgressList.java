/*
 * Shows a vertical checklist of named steps, one row per step, each with a state icon, and moves a
 * cursor through them. Steps come from the styled attributes or from setSteps, and either way
 * initProgressList builds the rows, each starting with the empty drawable. The cursor mPos picks
 * the row that start, finish and their variants restyle, while next and back only move it. Every
 * icon change goes through setStateDrawable, which swaps the indeterminate drawable of that row's
 * ProgressBar and ignores positions outside the step range.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.brirono.android.r2mail2.R;

public class ProgressList extends LinearLayout {

	/**
	 * Result codes accepted by finish and finishAndStartNext; getDrawableForResult maps each one
	 * to a drawable below, and any other value to the empty drawable.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_NOK = 1;
	public static final int RESULT_SKIP = 2;
	public static final int RESULT_PROGRESS = 3;
	public static final int RESULT_EMPTY = 4;
	
	private Drawable mOkDrawable;
	private Drawable mNokDrawable;
	private Drawable mSkipDrawable;
	private Drawable mProgressDrawable;
	private Drawable mEmptyDrawable;
	
	/**
	 * Step labels, one row each; null until set from attributes or setSteps, and every state
	 * change throws while it stays null.
	 */
	private CharSequence[] mSteps;

	/**
	 * Index of the row the next state change applies to; it can move past either end, and state
	 * changes there do nothing.
	 */
	private int mPos;

	public ProgressList(Context context) {
		super(context);
		init(null, 0);
	}

	public ProgressList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public ProgressList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.ProgressList, defStyle, 0);

		// styleable indices: 0 empty, 1 nok, 2 ok, 3 progress, 5 skip, 6 steps
		mSteps = a.getTextArray(6);
		
		if(a.hasValue(2)) {
			mOkDrawable = a.getDrawable(2);
			// Registering the view as callback lets the drawable request redraws and schedule
			// animation frames through it.
			mOkDrawable.setCallback(this);
		}
		
		if(a.hasValue(1)) {
			mNokDrawable = a.getDrawable(1);
			mNokDrawable.setCallback(this);
		}
		
		if(a.hasValue(5)) {
			mSkipDrawable = a.getDrawable(5);
			mSkipDrawable.setCallback(this);
		}
		
		if(a.hasValue(3)) {
			mProgressDrawable = a.getDrawable(3);
			mProgressDrawable.setCallback(this);
		}
		
		if(a.hasValue(0)) {
			mEmptyDrawable = a.getDrawable(0);
			mEmptyDrawable.setCallback(this);
		}
		
		a.recycle();
		
		mPos = 0;
		
		// With no steps configured, the layout editor preview gets four sample rows, each showing
		// a different state; child index 1 of each row is its ProgressBar.
		if(mSteps != null) {
			initProgressList();
		} else if (isInEditMode()) {
				mSteps = new String[] { "Step 1", "Step 2", "Step 3", "Step 4" };
				initProgressList();
				((ProgressBar) ((LinearLayout) getChildAt(0)).getChildAt(1)).setIndeterminateDrawable(mProgressDrawable);
				((ProgressBar) ((LinearLayout) getChildAt(1)).getChildAt(1)).setIndeterminateDrawable(mOkDrawable);
				((ProgressBar) ((LinearLayout) getChildAt(2)).getChildAt(1)).setIndeterminateDrawable(mNokDrawable);
				((ProgressBar) ((LinearLayout) getChildAt(3)).getChildAt(1)).setIndeterminateDrawable(mSkipDrawable);
		}
	}
	
	private void initProgressList() {
		removeAllViews();
		setOrientation(VERTICAL);
		for(CharSequence step : mSteps) {
			addView(generateChildView(step));
		}
	}
	
	private LinearLayout generateChildView(CharSequence text) {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		TextView desc = new TextView(getContext());
		desc.setPadding(5, 5, 5, 5);
		desc.setEllipsize(TextUtils.TruncateAt.END);
		desc.setSingleLine();
		desc.setGravity(Gravity.CENTER_VERTICAL);
		desc.setText(text);
		// Zero width with weight 1 lets the label fill the space left beside the icon, and long
		// labels end in an ellipsis.
		desc.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		row.addView(desc);
		// The ProgressBar only holds the state icon: its indeterminate drawable is what
		// setStateDrawable swaps.
		ProgressBar pb = new ProgressBar(getContext());
		pb.setIndeterminateDrawable(mEmptyDrawable);
		pb.setPadding(30, 0, 0, 0);
		row.addView(pb);
		
		return row;
	}
	
	public void start() {
		setStateDrawable(getDrawableForResult(RESULT_PROGRESS));
	}
	
	public void startNext() {
		mPos += 1;
		setStateDrawable(getDrawableForResult(RESULT_PROGRESS));
	}
	
	public void next() {
		mPos += 1;
	}
	
	public void back() {
		mPos = mPos -1; 
	}
	
	public void finish(int result) {
		setStateDrawable(getDrawableForResult(result));
	}	
	
	/**
	 * For example, at mPos 1 with RESULT_OK, row 1 shows the ok drawable, row 2 shows the progress
	 * drawable, and mPos ends at 2.
	 */
	public void finishAndStartNext(int result) {
		setStateDrawable(getDrawableForResult(result));
		mPos += 1;
		setStateDrawable(getDrawableForResult(RESULT_PROGRESS));
	}	
	
	public void abort() {
		if(mSteps == null) throw new IllegalStateException("No steps available - please set steps");
		
		// Marks the current row and all later rows as failed, then restores the cursor; with four
		// steps and mPos 1, rows 1 to 3 become nok and mPos stays 1.
		int pos = mPos;
		for(int i = pos; i < mSteps.length; i++) {
			mPos = i;
			setStateDrawable(mNokDrawable);
		}
		mPos = pos;
	}
	
	public void reset() {
		if(mSteps == null) throw new IllegalStateException("No steps available - please set steps");
		
		// Every row returns to the empty drawable, and the cursor goes back to the first row.
		for(int i = 0; i < mSteps.length; i++) {
			mPos = i;
			setStateDrawable(mEmptyDrawable);
		}
		mPos = 0;
	}
	
	private Drawable getDrawableForResult(int result) {
		
		Drawable ret;
		
		switch(result) {
			case RESULT_OK: ret = mOkDrawable; break;
			case RESULT_NOK: ret = mNokDrawable; break;
			case RESULT_SKIP: ret = mSkipDrawable; break;
			case RESULT_PROGRESS: ret = mProgressDrawable; break;
			case RESULT_EMPTY: 
			default: ret = mEmptyDrawable;
		}
		
		return ret;
	}
	
	private void setStateDrawable(Drawable result) {
		if(mSteps == null) throw new IllegalStateException("No steps available - please set steps");
		
		if(mPos >= 0 && mPos < mSteps.length) {
			LinearLayout row = (LinearLayout) getChildAt(mPos);
			ProgressBar pb = (ProgressBar) row.getChildAt(1);
			Drawable old = pb.getIndeterminateDrawable();
			// The old drawable's bounds are copied onto the new one, so the icon keeps the size
			// and place it had in the row.
			Rect bounds = old != null ? old.getBounds() : null;
			pb.setIndeterminateDrawable(result);
			if(result != null && bounds != null) {
				pb.getIndeterminateDrawable().setBounds(bounds);
			}
		}
	}
	
	public Drawable getOkDrawable() {
		return mOkDrawable;
	}

	/**
	 * Drawable setters only affect rows restyled afterwards; icons already shown stay as they are.
	 */
	public void setOkDrawable(Drawable okDrawable) {
		mOkDrawable = okDrawable;
	}

	public Drawable getNokDrawable() {
		return mNokDrawable;
	}

	public void setNokDrawable(Drawable nokDrawable) {
		mNokDrawable = nokDrawable;
	}

	public Drawable getSkipDrawable() {
		return mSkipDrawable;
	}

	public void setSkipDrawable(Drawable skipDrawable) {
		mSkipDrawable = skipDrawable;
	}

	public Drawable getProgressDrawable() {
		return mProgressDrawable;
	}

	public void setProgressDrawable(Drawable progressDrawable) {
		mProgressDrawable = progressDrawable;
	}

	public Drawable getEmptyDrawable() {
		return mEmptyDrawable;
	}

	public void setEmptyDrawable(Drawable emptyDrawable) {
		mEmptyDrawable = emptyDrawable;
	}

	public CharSequence[] getSteps() {
		return mSteps;
	}

	/**
	 * Rebuilds all rows from the new labels with the empty drawable; mPos is not changed here.
	 */
	public void setSteps(String[] steps) {
		mSteps = steps;
		initProgressList();
	}
}
