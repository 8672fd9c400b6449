/*
 * Lays out three panes side by side, with optional dividers, and hides or shows the left pane.
 * Hiding and showing either animate translations of all panes or switch layout widths directly.
 * The first hide or show captures the measured pane widths and switches every pane from weights to
 * fixed pixel widths, so it needs a completed layout. isLeftShown stops repeated calls from acting
 * twice.
 */
package at.brirono.android.r2mail2.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** Horizontal layout holding 3 Views (left, middle, right) whose left view can be hidden and shown again.
 *  Supports dividers between these panes.
 */
public class ThreePaneLayout extends LinearLayout {

    /**
     * Milliseconds for each pane's slide.
     */
    private static final int ANIM_DURATION = 250;
    private View leftView, middleView, rightView;
    private View dividerLM, dividerMR;
    /**
     * leftWidth -1 marks that no widths have been captured yet. dividerWith stays 0 when there are
     * no dividers.
     */
    private int leftWidth = -1, middleWidth = -1, dividerWith = 0;
    private boolean isLeftShown;

    public ThreePaneLayout(Context context) {
        super(context);
        init();
    }

    public ThreePaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Three children are the panes alone; five alternate pane, divider, pane, divider, pane.
        if (getChildCount() == 3) {
            leftView = getChildAt(0);
            middleView = getChildAt(1);
            rightView = getChildAt(2);
        } else if (getChildCount() == 5) {
            leftView = getChildAt(0);
            dividerLM = getChildAt(1);
            middleView = getChildAt(2);
            dividerMR = getChildAt(3);
            rightView = getChildAt(4);
        } else {
            // Placeholder views that are never added as children, so later calls can use the pane
            // fields without null checks while changing nothing on screen.
            leftView = new View(getContext());
            middleView = new View(getContext());
            rightView = new View(getContext());
        }
        isLeftShown = true;
    }

    /** Hides the left view before layout: the middle view gets the left view's weight
     * and the right view gets the middle view's weight.
     */
    public void initialHideLeft() {
        if ((leftView == null) || (middleView == null) || (rightView == null)) {
            return; // nothing to do
        }

        LayoutParams leftLp = (LayoutParams) leftView.getLayoutParams();
        LayoutParams midLp = (LayoutParams) middleView.getLayoutParams();
        LayoutParams rightLp = (LayoutParams) rightView.getLayoutParams();
        final float left = leftLp.weight;
        final float mid = midLp.weight;

        // Shifts weights one pane right, for example 1, 2, 3 becomes 0, 1, 2, so the middle and
        // right panes fill the width of the left and middle panes.
        if ((left > -1) && (mid > -1)) { // 2 & 3 get new weights
            leftLp.weight = 0; // hide left
            midLp.weight = left; // middle gets full width of left
            rightLp.weight = mid; // right gets full width of middle
        }
        leftView.setLayoutParams(leftLp);
        middleView.setLayoutParams(midLp);
        rightView.setLayoutParams(rightLp);
        // The left divider collapses and its width moves to the right divider, which now separates
        // the visible panes.
        if ((dividerLM != null) && (dividerMR != null)) { // use first as reference
            int width = dividerLM.getLayoutParams().width;
            dividerLM.getLayoutParams().width = 0;
            dividerMR.getLayoutParams().width = width;
        }

        isLeftShown = false;
    }

    public View getLeftView() { return leftView; }
    public View getMiddleView() { return middleView; }
    public View getRightView() { return rightView; }

    public boolean isLeftShown() {
        return isLeftShown;
    }

    public void hideLeft(boolean animate) {
        // The right pane takes the middle's width, because after hiding, the middle takes the
        // left's width.
        if (leftWidth == -1) { // not persisted yet
            leftWidth = leftView.getWidth();
            middleWidth = middleView.getWidth();
            if (dividerLM != null) {
                dividerWith = dividerLM.getWidth();
            }

            resetWidget(leftView, leftWidth);
            resetWidget(middleView, middleWidth);
            resetWidget(rightView, middleWidth);
            requestLayout();
        }

        if (isLeftShown) {
            // The left pane keeps its width and all views slide left by leftWidth; the middle is
            // widened only when the animation ends.
            if (animate) {
                resetWidget(dividerLM, 0);
                resetWidget(dividerMR, dividerWith);
                translateWidgets(leftWidth * -1,
                        leftView, dividerLM, middleView, dividerMR, rightView);
            } else { // swap without animation
                // The left pane collapses to width 0 and the middle takes its width at once.
                resetWidget(dividerLM, 0);
                resetWidget(dividerMR, dividerWith);
                leftView.getLayoutParams().width = 0;
                middleView.getLayoutParams().width = leftWidth;
                requestLayout();
            }

            isLeftShown = false;
        }
    }

    public void showLeft(boolean animate) {
        // On a first call the left pane is assumed hidden as by initialHideLeft: the middle
        // currently has the left's width and the right has the middle's.
        if (leftWidth == -1) { // not persisted yet
            leftWidth = middleView.getWidth();
            middleWidth = rightView.getWidth();
            if (dividerMR != null) {
                dividerWith = dividerMR.getWidth();
            }
            resetWidget(leftView, 0);
            resetWidget(middleView, leftWidth);
            resetWidget(rightView, middleWidth);
            requestLayout();
        }

        if (!isLeftShown) {
            if (animate) {
                if (leftView.getLayoutParams().width == 0) { // left pane collapsed: restore its width off-screen
                    resetWidget(leftView, leftWidth);
                    requestLayout();
                    // Pre-translating by -leftWidth makes the slide-in start from where an
                    // animated hide would have left the views.
                    setTranslation(-leftWidth, leftView, dividerLM, middleView, dividerMR, rightView);
                }
                resetWidget(dividerLM, dividerWith);
                resetWidget(dividerMR, 0);
                // translationXBy adds to the current translation, so after an animated hide at
                // -leftWidth this returns every view to 0.
                translateWidgets(leftWidth,
                        leftView,
                        dividerLM,
                        middleView,
                        dividerMR,
                        rightView);
            } else { // swap without animation
                resetWidget(dividerLM, dividerWith);
                resetWidget(dividerMR, 0);
                leftView.getLayoutParams().width = leftWidth;
                middleView.getLayoutParams().width = middleWidth;
                // Clears any translation left by an earlier animated hide.
                setTranslation(0, leftView, dividerLM, middleView, dividerMR, rightView);
                requestLayout();
            }

            isLeftShown = true;
        }
    }

    /**
     * Only the last view gets the end listener; every call passes rightView last, so
     * translateFinished runs once per slide.
     */
    private void translateWidgets(int trans, View... views) {
        final boolean hideLeft = trans < 0;
        for (int i = 0; i < views.length; i++) {
            View v = views[i];
            if (v != null) {
                if (i == views.length-1) {
                    v.animate().translationXBy(trans).setDuration(ANIM_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            translateFinished(hideLeft);
                        }
                    });
                } else {
                    v.animate().translationXBy(trans).setDuration(ANIM_DURATION);
                }
            }
        }
    }

    /**
     * After hiding, the middle takes the width the left pane freed; after showing, it returns to
     * its captured width.
     */
    private void translateFinished(boolean hideLeft) {
        if (hideLeft) {
            middleView.getLayoutParams().width = leftWidth;
            requestLayout();
        } else {
            middleView.getLayoutParams().width = middleWidth;
            requestLayout();
        }
    }

    private void setTranslation(float trans, View... views) {
        for (View v : views) {
            if (v != null) {
                v.setTranslationX(trans);
            }
        }
    }

    private void setMiddleWidth(int width) {
        middleView.getLayoutParams().width = width;
        requestLayout();
    }

    /**
     * Weight 0 makes the LinearLayout use the pixel width. Null views, such as absent dividers,
     * are skipped, and callers request the layout themselves.
     */
    private void resetWidget(View v, int width) {
        if (v != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
            params.width = width;
            params.weight = 0;
        }
    }
}
