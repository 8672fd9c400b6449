/*
 * Builds a list row whose content can be dragged sideways to reveal up to four action images and
 * trigger one of them. After inflation, onFinishInflate finds the content frame, action layer and
 * undo panel by id, hides the action images it finds, and attaches a touch listener that moves the
 * content frame during mostly horizontal drags. On release, a small movement goes to the parent
 * ListView as a click or long click. Otherwise the slot armed during the drag runs through
 * doAction, either at once or after an undo delay while an undo panel replaces the row. Tag,
 * checked and activated state are passed on to the view given to setContentView.
 */
package at.brirono.android.r2mail2.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.brirono.android.r2mail2.R;

import java.util.HashMap;

/**
 * Implements Checkable by storing the checked flag here and copying it to the content view when
 * that view is Checkable.
 */
public class SwipeContainerLayout extends FrameLayout implements Checkable {
    private FrameLayout contentViewLayout = null;
    private RelativeLayout imageViewLayout = null;
    private RelativeLayout undoLayout = null;
    private TextView undoText = null;
    private View contentView = null;
    private int activeBackgroundColor = Color.WHITE;
    /**
     * Maps slot numbers 0 to 3 to action images, with ids given by getViewIdFromPosition. It is
     * filled only in onFinishInflate, so setter calls made before inflation find no entry and do
     * nothing.
     */
    private HashMap<Integer, SwipeContainerImageView> swipeActions = new HashMap<Integer, SwipeContainerImageView>();
    private boolean checked;
    private boolean activated;

    /**
     * Moves mView (the content frame) with the finger and colours mBackgroundView (the action
     * layer) while an action is armed.
     */
    private class OnSwipeTouchListener implements OnTouchListener {
        private final View mView;
        private final View mBackgroundView;

        /**
         * A distance in pixels. For a release to count as a click, movement on both axes must stay
         * below it.
         */
        private int CLICK_ACTION_THRESHOLD = 15;
        private float startX;
        private float startY;
        private float deltaX;
        private float deltaY;

        /**
         * A bound is the distance from the content's left edge (left slots) or right edge (right
         * slots) to the far edge of that action image. It stays -1 until generateBoundaries finds
         * a visible image with a listener. A threshold is the extra zone beyond a bound where the
         * action arms.
         */
        private float leftOuterBound = -1;
        private float leftInnerBound = -1;
        private float leftOuterThreshHold = 0;
        private float leftInnerThreshHold = 0;
        private float rightOuterBound = -1;
        private float rightInnerBound = -1;
        private float rightOuterThreshHold = 0;
        private float rightInnerThreshHold = 0;

        /**
         * viewStartX is the content's x minus the finger's raw x at touch down, so raw x plus
         * viewStartX gives the new offset. For example, a view at 0 and a finger at 100 give -100,
         * and moving the finger to 160 gives viewMovedX 60.
         */
        private float viewStartX;
        private float viewMovedX;
        /**
         * The slot armed by the drag, or -1 for none. ACTION_UP reads it.
         */
        private int actionPos = -1;
        private boolean isLeftToRight = false;

        public OnSwipeTouchListener(View mView, View mBackgroundView) {
            this.mView = mView;
            this.mBackgroundView = mBackgroundView;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    viewStartX = mView.getX() - event.getRawX();
                    viewMovedX = 0;
                    actionPos = -1;

                    startX = event.getX();
                    startY = event.getY();
                    deltaX = 0;
                    deltaY = 0;

                    // Bounds are recomputed on every touch down, because images may have been
                    // shown, hidden or given listeners since the last gesture.
                    deactivateBackground();

                    generateBoundaries();

                    return true;

                case MotionEvent.ACTION_MOVE:
                    isLeftToRight = (event.getX() > startX);
                    deltaX = Math.abs(event.getX() - startX);
                    deltaY = Math.abs(event.getY() - startY);

                    // Only moves that are more horizontal than vertical move the row. The
                    // direction is measured against the touch-down point, not the previous move.
                    if (deltaX > deltaY) {
                        viewMovedX = event.getRawX() + viewStartX;
                        // The first branch that matches wins. Below the outer bound, the content
                        // follows the finger with slot 0 shown and nothing armed. In the threshold
                        // zone just past it, the content stops moving, the background is coloured
                        // and slot 0 is armed. For example, with bound 48 and threshold 12, an
                        // offset of 30 follows and 55 arms. A bound of -1 can never match, so the
                        // chain goes on to later branches.
                        if (isLeftToRight && viewMovedX >= 0 && viewMovedX < leftOuterBound) {
                            deactivateBackground();
                            SwipeContainerLayout.this.showAction(0);
                            actionPos = -1;
                            mView.setTranslationX(event.getRawX() + viewStartX);
                        } else if (isLeftToRight && viewMovedX >= 0 && viewMovedX < leftOuterBound + leftOuterThreshHold) {
                            activeBackground();
                            SwipeContainerLayout.this.showAction(0);
                            SwipeContainerLayout.this.hideAction(1);
                            actionPos = 0;
                        } else if (isLeftToRight && viewMovedX > 0 && viewMovedX < leftInnerBound) {
                            deactivateBackground();
                            SwipeContainerLayout.this.hideAction(0);
                            SwipeContainerLayout.this.showAction(1);
                            actionPos = -1;
                            mView.setTranslationX(event.getRawX() + viewStartX);
                        } else if (isLeftToRight && viewMovedX > 0 && viewMovedX < leftInnerBound + leftInnerThreshHold) {
                            activeBackground();
                            SwipeContainerLayout.this.hideAction(0);
                            SwipeContainerLayout.this.showAction(1);
                            actionPos = 1;
                        } else if (!isLeftToRight && viewMovedX <= 0 && (viewMovedX * -1) < rightOuterBound) {
                            deactivateBackground();
                            SwipeContainerLayout.this.showAction(3);
                            actionPos = -1;
                            mView.setTranslationX(event.getRawX() + viewStartX);
                        } else if (!isLeftToRight && viewMovedX <= 0 && (viewMovedX * -1) < rightOuterBound + rightOuterThreshHold) {
                            activeBackground();
                            SwipeContainerLayout.this.showAction(3);
                            SwipeContainerLayout.this.hideAction(2);
                            actionPos = 3;
                        } else if (!isLeftToRight && viewMovedX < 0 && (viewMovedX * -1) < rightInnerBound) {
                            deactivateBackground();
                            SwipeContainerLayout.this.hideAction(3);
                            SwipeContainerLayout.this.showAction(2);
                            actionPos = -1;
                            mView.setTranslationX(event.getRawX() + viewStartX);
                        } else if (!isLeftToRight && viewMovedX < 0 && (viewMovedX * -1) < rightInnerBound + rightInnerThreshHold) {
                            activeBackground();
                            SwipeContainerLayout.this.hideAction(3);
                            SwipeContainerLayout.this.showAction(2);
                            actionPos = 2;
                        }
                        // Once the drag is horizontal, ancestors such as the ListView are asked
                        // not to intercept, so a vertical scroll cannot take over the gesture.
                        SwipeContainerLayout.this.requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    SwipeContainerLayout.this.requestDisallowInterceptTouchEvent(false);

                    // Uses the deltas from the last move, so a down and up with no move in between
                    // leaves them at 0 and counts as a click. Long press versus click depends only
                    // on the time held, compared with the system long-press timeout.
                    if (deltaX < CLICK_ACTION_THRESHOLD && deltaY < CLICK_ACTION_THRESHOLD) {
                        mView.setTranslationX(0);
                        viewMovedX = 0;
                        // Click/Long press action on list entry
                        if ((int)(event.getEventTime() - event.getDownTime()) > ViewConfiguration.getLongPressTimeout()) {
                            SwipeContainerLayout.this.longClickContentView();
                        } else {
                            SwipeContainerLayout.this.clickContentView();
                        }
                    } else {
                        // With actionPos -1 there is no map entry, so doAction does nothing and
                        // the row just snaps back.
                        SwipeContainerLayout.this.doAction(actionPos);
                        mView.setTranslationX(0);
                        viewMovedX = 0;
                        deactivateBackground();
                    }
                    return true;

                // A cancelled gesture resets the row and background without running an action and
                // frees the parent to intercept again.
                case MotionEvent.ACTION_CANCEL:
                    mView.setTranslationX(0);
                    viewMovedX = 0;
                    deactivateBackground();

                    SwipeContainerLayout.this.requestDisallowInterceptTouchEvent(false);
                    return true;
            }
            return false;
        }

        private void activeBackground() {
            if (mBackgroundView != null) {
                mBackgroundView.setBackgroundColor(SwipeContainerLayout.this.activeBackgroundColor);
            }
        }

        private void deactivateBackground() {
            if (mBackgroundView != null) {
                mBackgroundView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * Compares screen positions of each action image and the content frame. It uses only
         * images that are visible and have a listener, so shown images without listeners never
         * arm.
         */
        private void generateBoundaries() {
            for (SwipeContainerImageView swipeContainerImageView : swipeActions.values()) {
                int[] actionLocation = new int[2];
                swipeContainerImageView.getLocationOnScreen(actionLocation);
                int actionImgStart = actionLocation[0];
                int actionImgWidth = swipeContainerImageView.getWidth();
                int[] viewLocation = new int[2];
                mView.getLocationOnScreen(viewLocation);
                int viewStart = viewLocation[0];
                int viewWidth = mView.getWidth();

                if (swipeContainerImageView.getVisibility() == View.VISIBLE && swipeContainerImageView.getSwipeActionListener() != null) {
                    switch (swipeContainerImageView.getPosition()) {
                        case 0:
                            // For example, a view starting at screen x 0 and an image at 8 with
                            // width 40 give a bound of 48 and a threshold of 10. The division is
                            // on integers before the value is stored as a float.
                            leftOuterBound = actionImgStart - viewStart + actionImgWidth;
                            leftOuterThreshHold = actionImgWidth / 4;
                            break;
                        case 1:
                            leftInnerBound = actionImgStart - viewStart + actionImgWidth;
                            leftInnerThreshHold = actionImgWidth / 2;
                            break;
                        case 2:
                            // For example, a view at 0 with width 400 and an image starting at 352
                            // give 48, the distance from the view's right edge to the image's left
                            // edge.
                            rightInnerBound = viewStart + viewWidth - actionImgStart;
                            rightInnerThreshHold = actionImgWidth / 2;
                            break;
                        case 3:
                            rightOuterBound = viewStart + viewWidth - actionImgStart;
                            rightOuterThreshHold = actionImgWidth / 4;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns the layout id for slots 0 to 3 and -1 for any other number.
     */
    private int getViewIdFromPosition(int pos) {
        switch (pos) {
            case 0:
                return R.id.message_list_swipe_container_outer_left;
            case 1:
                return R.id.message_list_swipe_container_inner_left;
            case 2:
                return R.id.message_list_swipe_container_inner_right;
            case 3:
                return R.id.message_list_swipe_container_outer_right;
        }
        return -1;
    }

    public SwipeContainerLayout(Context context) { super(context); }

    public SwipeContainerLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public SwipeContainerLayout(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onFinishInflate() {
        super.onFinishInflate();
        contentViewLayout = findViewById(R.id.message_list_swipe_container_content);
        imageViewLayout = findViewById(R.id.message_list_swipe_container_action_layout);
        undoLayout = findViewById(R.id.message_list_swipe_container_undo_layout);
        undoText = findViewById(R.id.message_list_swipe_container_undo_action);

        // The listener catches touches on the whole row but moves only the content frame.
        this.setOnTouchListener(new OnSwipeTouchListener(contentViewLayout, imageViewLayout));
        if (imageViewLayout != null) {
            // Each image found starts as GONE. It becomes visible through setSwipeActionImage, or
            // through showAction during a drag.
            for (int i = 0; i < 4; i++) {
                View viewFromLayout = imageViewLayout.findViewById(getViewIdFromPosition(i));
                if (viewFromLayout != null && viewFromLayout instanceof SwipeContainerImageView) {
                    viewFromLayout.setVisibility(View.GONE);
                    swipeActions.put(i, (SwipeContainerImageView) viewFromLayout);
                }
            }
        }
    }

    /**
     * Returns null for a slot whose image was not found during inflation.
     */
    public SwipeContainerImageView getSwipeAction(int pos) {
        return swipeActions.get(pos);
    }

    public void setActiveBackgroundColor(int color) {
        activeBackgroundColor = color;
    }

    /**
     * Making the image visible here lets generateBoundaries use it once it also has a listener.
     */
    public void setSwipeActionImage(int pos, int resId) {
        SwipeContainerImageView imageView = swipeActions.get(pos);
        if (imageView != null) {
            imageView.setImageResource(resId);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    public void setSwipeActionListener(int pos, SwipeContainerImageView.SwipeActionListener listener) {
        SwipeContainerImageView imageView = swipeActions.get(pos);
        if (imageView != null) {
            imageView.setSwipeActionListener(listener);
        }
    }

    /**
     * Passes -1 as the timeout, which the full overload ignores, so the image keeps its current
     * timeout.
     */
    public void setSwipeActionUndo(int pos, boolean allowUndo) {
        setSwipeActionUndo(pos, allowUndo, null, -1);
    }

    public void setSwipeActionUndo(int pos, boolean allowUndo, String text) {
        setSwipeActionUndo(pos, allowUndo, text, -1);
    }

    /**
     * The timeout is applied only when it is positive. The undo text is always replaced, even with
     * null, which later hides the undo text view.
     */
    public void setSwipeActionUndo(int pos, boolean allowUndo, String text, long timeout) {
        SwipeContainerImageView imageView = swipeActions.get(pos);
        if (imageView != null) {
            imageView.setAllowUndo(allowUndo);
            imageView.setUndoText(text);
            if (timeout > 0) {
                imageView.setUndoTimeout(timeout);
            }
        }
    }

    /**
     * Visibility is changed only when it differs from the target.
     */
    private void showAction(int pos) {
        SwipeContainerImageView imageView = swipeActions.get(pos);
        if (imageView != null) {
            if (imageView.getVisibility() != View.VISIBLE) {
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the image's layout space.
     */
    private void hideAction(int pos) {
        SwipeContainerImageView imageView = swipeActions.get(pos);
        if (imageView != null) {
            if (imageView.getVisibility() != View.INVISIBLE) {
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Nothing happens without a content view. The undo path needs both allowUndo and a positive
     * timeout; otherwise the action runs at once on the content view.
     */
    private void doAction(int pos) {
        final SwipeContainerImageView action = swipeActions.get(pos);
        if (action != null) {
            if (contentView != null) {
                if (action.isAllowUndo() && action.getUndoTimeout() > 0) {
                    // Hides the content and action layers and shows the undo panel in their place
                    // until undo is clicked.
                    undoLayout.setVisibility(View.VISIBLE);
                    imageViewLayout.setVisibility(View.GONE);
                    contentViewLayout.setVisibility(View.GONE);
                    if (undoText != null) {
                        if (action.getUndoText() == null) {
                            undoText.setVisibility(View.GONE);
                        } else {
                            undoText.setVisibility(View.VISIBLE);
                            undoText.setText(action.getUndoText());
                        }
                    }
                    final Runnable delayedAction = new Runnable() {
                        @Override
                        public void run() {
                            action.doSwipeAction(contentView);
                        }
                    };
                    undoLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Removes the pending callback from the image's handler, the same
                            // queue postDelayed used, so the action never runs. A new touch
                            // listener is installed so the next drag starts from clean state.
                            action.getHandler().removeCallbacks(delayedAction);
                            imageViewLayout.setVisibility(View.VISIBLE);
                            contentViewLayout.setVisibility(View.VISIBLE);
                            undoLayout.setVisibility(View.GONE);
                            SwipeContainerLayout.this.setOnTouchListener(new OnSwipeTouchListener(contentViewLayout, imageViewLayout));
                        }
                    });
                    // The action runs on the content view after the image's undo timeout, unless
                    // the undo panel is clicked first.
                    action.postDelayed(delayedAction, action.getUndoTimeout());
                } else {
                    action.doSwipeAction(contentView);
                }
            }
        }
    }

    public FrameLayout getContentViewLayout() {
        return contentViewLayout;
    }

    /**
     * Replaces any earlier content child. Before inflation, when the frame is null, the view is
     * only stored and not added.
     */
    public void setContentView(View view) {
        if (contentViewLayout != null) {
            if (contentView != null) {
                contentViewLayout.removeView(contentView);
            }
            contentViewLayout.addView(view);
        }
        contentView = view;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Reports the click through the parent ListView, using this row's list position and id, so the
     * list's item click listener handles it.
     */
    private void clickContentView() {
        if (getParent() instanceof ListView) {
            ListView listView = (ListView) getParent();
            listView.performItemClick(this, listView.getPositionForView(this), getId());
        }
    }

    private void longClickContentView() {
        if (getParent() instanceof ListView) {
            ListView listView = (ListView) getParent();
            int position = listView.getPositionForView(this);
            // The long click is sent only when the list is long-clickable and has a listener. The
            // listener's return value is ignored.
            if (listView.isLongClickable() && listView.getOnItemLongClickListener() != null) {
                listView.getOnItemLongClickListener().onItemLongClick(listView, this, position, getId());
            }
        }
    }

    /**
     * Tags live on the content view. Without one, getTag returns null and setTag has no effect.
     */
    @Override
    public Object getTag() {
        return contentView != null ? contentView.getTag() : null;
    }

    @Override
    public void setTag(Object tag) {
        if (contentView != null) {
            contentView.setTag(tag);
        }
    }

    @Override
    public Object getTag(int key) {
        return contentView != null ? contentView.getTag(key) : null;
    }

    @Override
    public void setTag(int key, Object tag) {
        if (contentView != null) {
            contentView.setTag(key, tag);
        }
    }

    /**
     * The flag is stored even without a content view, so isChecked keeps reporting it.
     */
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (contentView != null && contentView instanceof Checkable) {
            ((Checkable) contentView).setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Stores the flag and passes it to the content view only. The layout's own activated state is
     * not set.
     */
    @Override
    public void setActivated(boolean activated) {
        this.activated = activated;
        if (contentView != null) {
            contentView.setActivated(activated);
        }
    }

    @Override
    public boolean isActivated() {
        return activated;
    }

    /**
     * Flips the stored flag through setChecked, so the content view is updated too.
     */
    @Override
    public void toggle() {
        setChecked(!checked);
    }

}
