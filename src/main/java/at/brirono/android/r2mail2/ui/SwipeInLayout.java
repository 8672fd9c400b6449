/*
 * Hides a content view off-screen and lets the user drag it in or out by touching a button view,
 * moving both views together with translations. Once inflated, the layout finds the button and
 * content by id, pushes the content out by its own height or width on its first layout, and
 * attaches a SwipeInTouchListener to the button. The listener records offsets on ACTION_DOWN,
 * moves both views on ACTION_MOVE, and on ACTION_UP either toggles on a tap or snaps to shown or
 * hidden using thresholds at one and two thirds of the content size. The outer mDirection decides
 * the initial offset, and the listener keeps its own copy.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import at.brirono.android.r2mail2.R;

/**
 * Layout that hides its content view behind a button and lets it be swiped in.
 */
public class SwipeInLayout extends FrameLayout {

    /**
     * The SwipeInTouchListener constructor accepts only these values, 0 to 3. For DIRECTION_UP the
     * hidden content sits one height below its place and slides up when shown; DOWN, LEFT and
     * RIGHT mirror this from above, from the right and from the left.
     */
    public static final int DIRECTION_UP = 0;
    public static final int DIRECTION_DOWN = 1;
    public static final int DIRECTION_LEFT = 2;
    public static final int DIRECTION_RIGHT = 3;
    private View mButtonView;
    private View mContentView;
    /**
     * Defaults to 0, which is DIRECTION_UP, until setDirection is called.
     */
    private int mDirection;

    public SwipeInLayout(Context context) {
        super(context);
    }

    public SwipeInLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeInLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Both ids must exist in the inflated children, since the lines below dereference both
        // views without a null check.
        mButtonView     = findViewById(R.id.swipe_in_layout_button);
        mContentView    = findViewById(R.id.swipe_in_layout_content);

        // Waits for the first layout because width and height are still 0 before it. It reads
        // mDirection at that moment, so a setDirection call made before the first layout decides
        // the initial hidden offset.
        mContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = mContentView.getHeight();
                int width = mContentView.getWidth();

                // Removed on its first run so later layout passes do not push an already shown
                // content view back out.
                mContentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // The offsets match the ones hide() sets, so the listener's settled state (not
                // shown) agrees with the screen.
                if (mDirection == DIRECTION_UP) {
                    mContentView.setTranslationY(height);
                } else if (mDirection == DIRECTION_DOWN) {
                    mContentView.setTranslationY(-height);
                } else if (mDirection == DIRECTION_LEFT) {
                    mContentView.setTranslationX(width);
                } else if (mDirection == DIRECTION_RIGHT) {
                    mContentView.setTranslationX(-width);
                }
            }
        });

        // Built with the direction known now; setDirection replaces this listener when the
        // direction changes.
        mButtonView.setOnTouchListener(new SwipeInTouchListener(mButtonView, mContentView, mDirection));
    }

    /**
     * @param direction Direction which the swipeout button is placed.
     *                  Choose one of {@link #DIRECTION_UP}, {@link #DIRECTION_DOWN}, {@link #DIRECTION_LEFT}, {@link #DIRECTION_RIGHT}
     */
    public void setDirection(int direction) {
        mDirection = direction;
        // Before onFinishInflate the button is still null; the listener is then created in
        // onFinishInflate from the stored mDirection.
        if (mButtonView != null) {
            mButtonView.setOnTouchListener(new SwipeInTouchListener(mButtonView, mContentView, direction));
        }
    }

    /**
     * Tracks one drag on the button at a time, moves the content and button by the same amount,
     * and ends every gesture in either the shown or the hidden state.
     */
    public class SwipeInTouchListener implements View.OnTouchListener {

        private final View mHolder;
        private final View mView;

        /**
         * Absolute finger travel from the down point in the touched view's coordinates, used for
         * tap detection and for choosing the drag axis.
         */
        private float deltaX;
        private float deltaY;
        private float holderMovedX;
        private float holderMovedY;

        private float holderStartX;
        private float holderStartY;
        private float startX;
        private float startY;
        private float viewMovedX;
        private float viewMovedY;
        /**
         * Offsets added to a raw screen coordinate to turn it into the view's translation during a
         * drag.
         */
        private float viewStartX;
        private float viewStartY;

        /**
         * Maximum travel in pixels on each axis for a touch to still count as a tap.
         */
        private int CLICK_ACTION_THRESHOLD = 10;

        /**
         * mIsShown is the settled state. mIsShowing starts each gesture as mIsShown, then records
         * whether the latest move went toward showing, and decides the outcome on release.
         */
        private boolean mIsShown = false;
        private boolean mIsShowing = false;
        private final int mDirection;
        /**
         * Recomputed on every ACTION_DOWN from the content's current size.
         */
        private float mShowThreshold;
        private float mHideThreshold;

        /**
         * Handles Touch-Actions for the content as well as the swipe-out-button.
         *
         * @param holder Button-View which can be touched to swipe out mView.
         * @param view Content-View which will be swiped in.
         * @param direction Direction in which the content view is swiped in.
         */
        public SwipeInTouchListener(View holder, View view, int direction) {
            if (direction < 0 || direction > 3) {
                throw new IllegalArgumentException("Direction value not supported!");
            }

            mHolder = holder;
            mView = view;
            mDirection = direction;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN: {
                    // getY is top plus translationY, so for DIRECTION_UP subtracting top leaves
                    // translationY minus the raw down position. A move then gives current
                    // translation plus finger travel: translation 300, down at raw 800, finger at
                    // 700 gives 200.
                    viewStartX = mView.getX() - event.getRawX();
                    viewStartY = mView.getY() - event.getRawY();
                    if (mDirection == DIRECTION_UP) {
                        viewStartY -= mView.getTop();
                    }
                    // For DIRECTION_LEFT the offset is also reduced by the button width.
                    if (mDirection == DIRECTION_LEFT) {
                        viewStartX -= mHolder.getWidth();
                    }
                    // Starting values, so a release without any move compares the thresholds
                    // against the current translation.
                    viewMovedX = mView.getTranslationX();
                    viewMovedY = mView.getTranslationY();
                    mIsShowing = mIsShown;

                    holderStartX = mHolder.getX() - event.getRawX();
                    holderStartY = mHolder.getY() - event.getRawY();

                    if (mDirection == DIRECTION_UP) {
                        holderStartY -= mHolder.getTop();
                    }
                    if (mDirection == DIRECTION_LEFT) {
                        holderStartX -= mView.getWidth();
                    }
                    holderMovedX = 0;
                    holderMovedY = 0;

                    // Relative to the touched view, unlike the raw coordinates used for the
                    // offsets.
                    startX = event.getX();
                    startY = event.getY();
                    deltaX = 0;
                    deltaY = 0;

                    generateBoundaries();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Lets ancestors intercept touches again once the gesture ends.
                    requestDisallowInterceptTouchEvent(false);
                    // A short, nearly still press toggles regardless of the current position: both
                    // deltas under 10 pixels and a duration below the long-press timeout.
                    if (deltaX < CLICK_ACTION_THRESHOLD && deltaY < CLICK_ACTION_THRESHOLD
                            && (int) (event.getEventTime() - event.getDownTime()) < ViewConfiguration.getLongPressTimeout()) {
                        toggle();
                    } else if (!mIsShowing && viewMovedY > mHideThreshold && mDirection == DIRECTION_UP) {
                        hide();
                    } else if (!mIsShowing && viewMovedY < mHideThreshold && mDirection == DIRECTION_DOWN) {
                        hide();
                    } else if (mIsShowing && viewMovedY < mShowThreshold && mDirection == DIRECTION_UP) {
                        show();
                    } else if (mIsShowing && viewMovedY > mShowThreshold && mDirection == DIRECTION_DOWN) {
                        show();
                    } else if (!mIsShowing && viewMovedX < mHideThreshold && mDirection == DIRECTION_RIGHT) {
                        hide();
                    } else if (!mIsShowing && viewMovedX > mHideThreshold && mDirection == DIRECTION_LEFT) {
                        hide();
                    } else if (mIsShowing && viewMovedX > mShowThreshold && mDirection == DIRECTION_RIGHT) {
                        show();
                    } else if (mIsShowing && viewMovedX < mShowThreshold && mDirection == DIRECTION_LEFT) {
                        show();
                    } else {
                        abort();
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // A cancelled gesture returns the views to the settled state.
                    abort();
                    requestDisallowInterceptTouchEvent(false);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Only a move mostly along the direction's axis drags the views; other moves
                    // are ignored.
                    deltaX = Math.abs(event.getX() - startX);
                    deltaY = Math.abs(event.getY() - startY);
                    switch (mDirection) {
                        case DIRECTION_UP:
                            if (deltaY > deltaX) {
                                // Compared before viewMovedY is overwritten: true when this move
                                // lowered the translation, that is, the finger moved toward the
                                // shown position.
                                mIsShowing = viewMovedY > event.getRawY() + viewStartY;
                                viewMovedY = event.getRawY() + viewStartY;
                                holderMovedY = event.getRawY() + holderStartY;
                                // Dragging past full height snaps to hidden, and dragging above 0
                                // snaps to shown; both update mIsShown. Between the two, both
                                // views follow the finger.
                                if (viewMovedY >= mView.getHeight()) {
                                    hide();
                                } else if (viewMovedY < 0) {
                                    show();
                                } else {
                                    mView.setTranslationY(viewMovedY);
                                    mHolder.setTranslationY(holderMovedY);
                                }
                            }
                            break;
                        // Mirror of DIRECTION_UP: the hidden translation is negative, so showing
                        // means the translation rises toward 0.
                        case DIRECTION_DOWN:
                            if (deltaY > deltaX) {
                                mIsShowing = viewMovedY < event.getRawY() + viewStartY;
                                viewMovedY = event.getRawY() + viewStartY;
                                holderMovedY = event.getRawY() + holderStartY;
                                if (viewMovedY >= 0) {
                                    show();
                                } else if (viewMovedY < -mView.getHeight()) {
                                    hide();
                                } else {
                                    mView.setTranslationY(viewMovedY);
                                    mHolder.setTranslationY(holderMovedY);
                                }
                            }
                            break;
                        // Same as DIRECTION_UP on the x axis, with the hidden content to the right
                        // at a positive translation.
                        case DIRECTION_LEFT:
                            if (deltaX > deltaY) {
                                mIsShowing = viewMovedX > event.getRawX() + viewStartX;
                                viewMovedX = event.getRawX() + viewStartX;
                                holderMovedX = event.getRawX() + holderStartX;
                                if (viewMovedX >= mView.getWidth()) {
                                    hide();
                                } else if (viewMovedX < 0) {
                                    show();
                                } else {
                                    mView.setTranslationX(viewMovedX);
                                    mHolder.setTranslationX(holderMovedX);
                                }
                            }
                            break;
                        // Mirror of DIRECTION_LEFT, with a negative hidden translation rising
                        // toward 0 when shown.
                        case DIRECTION_RIGHT:
                            if (deltaX > deltaY) {
                                mIsShowing = viewMovedX < event.getRawX() + viewStartX;
                                viewMovedX = event.getRawX() + viewStartX;
                                holderMovedX = event.getRawX() + holderStartX;
                                if (viewMovedX >= 0) {
                                    show();
                                } else if (viewMovedX < -mView.getWidth()) {
                                    hide();
                                } else {
                                    mView.setTranslationX(viewMovedX);
                                    mHolder.setTranslationX(holderMovedX);
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // Called on every move, even one along the wrong axis, so ancestors such as
                    // scrolling containers do not take over the drag.
                    requestDisallowInterceptTouchEvent(true);
                    break;
                }
                default:
                    // Unhandled actions are reported as not consumed.
                    return false;
            }
            // Returning true for the handled actions keeps the rest of the gesture coming to this
            // listener.
            return true;
        }

        /** Rolls back to the last state (shown/hidden). */
        private void abort() {
            if (mIsShown) {
                show();
            } else {
                hide();
            }
        }

        private void toggle() {
            if (mIsShown) {
                hide();
            } else {
                show();
            }
        }

        /** Swipes the content view in and moves the button along. */
        private void show() {
            // The button moves by the content's full size in the same direction the content moved,
            // so it stays next to the content's edge.
            switch(mDirection) {
                case DIRECTION_DOWN:
                    mView.setTranslationY(0);
                    mHolder.setTranslationY(mView.getHeight());
                    break;
                case DIRECTION_UP:
                    mView.setTranslationY(0);
                    mHolder.setTranslationY(-mView.getHeight());
                    break;
                case DIRECTION_LEFT:
                    mView.setTranslationX(0);
                    mHolder.setTranslationX(-mView.getWidth());
                    break;
                case DIRECTION_RIGHT:
                    mView.setTranslationX(0);
                    mHolder.setTranslationX(mView.getWidth());
                    break;
                default:
                    break;
            }

            mIsShown = true;
        }

        /** Swipes the content view out and puts the button back. */
        private void hide() {
            // Restores the same offsets the first-layout listener applied and puts the button back
            // at its laid-out place.
            switch(mDirection) {
                case DIRECTION_DOWN:
                    mView.setTranslationY(-mView.getHeight());
                    mHolder.setTranslationY(0);
                    break;
                case DIRECTION_UP:
                    mView.setTranslationY(mView.getHeight());
                    mHolder.setTranslationY(0);
                    break;
                case DIRECTION_LEFT:
                    mView.setTranslationX(mView.getWidth());
                    mHolder.setTranslationX(0);
                    break;
                case DIRECTION_RIGHT:
                    mView.setTranslationX(-mView.getWidth());
                    mHolder.setTranslationX(0);
                    break;
                default:
                    break;
            }

            mIsShown = false;
        }

        /** Generates the thresholds beyond which the content view gets shown or hidden. */
        private void generateBoundaries() {
            // Integer division comes before the multiplication: height 100 gives thresholds 66 and
            // 33, and height 300 gives 200 and 100. They are negated for DOWN and RIGHT, where the
            // hidden translation is negative (-100 / 3 * 2 is -66).
            switch(mDirection) {
                case DIRECTION_DOWN:
                    mShowThreshold = -mView.getHeight() / 3 * 2;
                    mHideThreshold = -mView.getHeight() / 3;
                    break;
                case DIRECTION_UP:
                    mShowThreshold = mView.getHeight() / 3 * 2;
                    mHideThreshold = mView.getHeight() / 3;
                    break;
                case DIRECTION_LEFT:
                    mShowThreshold = mView.getWidth() / 3 * 2;
                    mHideThreshold = mView.getWidth() / 3;
                    break;
                case DIRECTION_RIGHT:
                    mShowThreshold = -mView.getWidth() / 3 * 2;
                    mHideThreshold = -mView.getWidth() / 3;
                    break;
                default:
                    break;
            }
        }
    }
}
