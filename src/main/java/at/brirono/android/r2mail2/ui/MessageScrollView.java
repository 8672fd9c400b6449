/*
 * Lets WebViews inside the scroll view keep receiving touch events while the scroll view still
 * scrolls when a drag starts over them. After inflation, or when excludeChildren is called, the
 * hierarchy is walked and every WebView found is recorded. A touch over one of those views is not
 * intercepted. Instead, the ScrollView's own intercept logic decides whether a drag began, and if
 * it did, the event is also fed to onTouchEvent. mInCustomDrag carries that state until ACTION_UP.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * ScrollView for message screen.
 * Touch events over contained WebViews are passed on to them while the
 * ScrollView still scrolls along when a drag is detected.
 */
public class MessageScrollView extends ScrollView {

    private boolean mInCustomDrag = false;
    private final ArrayList<View> mChildrenNeedingAllTouches = new ArrayList<>();
    /**
     * Only the first focus request from a visible WebView is redirected, after which normal focus
     * handling resumes.
     */
    private boolean mSkipWebViewScroll = true;

    public MessageScrollView(Context context) {
        super(context);
    }

    public MessageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        excludeChildrenFromInterceptions(this);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        final int action = getActionMasked(ev);
        // Ending the drag by intercepting ACTION_UP lets the scroll view finish the gesture, and
        // the child receives a cancel.
        if (action == MotionEvent.ACTION_UP && mInCustomDrag) {
            mInCustomDrag = false;
            onTouchEvent(ev);
            return true;
        }

        if (mInCustomDrag || isEventOverChild(ev, mChildrenNeedingAllTouches)) {
            // The assignment records whether the ScrollView would start dragging. Returning false
            // keeps the WebView in the event stream while onTouchEvent scrolls along with it.
            if (mInCustomDrag = super.onInterceptTouchEvent(ev)) {
                onTouchEvent(ev);
            }
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private int getActionMasked(final MotionEvent ev) {
        return ev.getAction() & MotionEvent.ACTION_MASK;
    }

    private boolean isEventOverChild(final MotionEvent ev, final ArrayList<View> children) {
        final int pointerIndex = ev.getActionIndex();
        // The scroll offset is added so the touch point can be compared with child hit rects laid
        // out in the scrolled content.
        final float x = ev.getX(pointerIndex) + getScrollX();
        final float y = ev.getY(pointerIndex)+ getScrollY();
        for (View child: children) {
            if (!canViewReceivePointerEvents(child)) {
                continue;
            }
            child.getHitRect(sHitFrame);
            if (sHitFrame.contains((int) x, (int) y)) {
                return true;
            }
        }
        return false;
    }

    private static boolean canViewReceivePointerEvents(final View view) {
        // A hidden or gone view still counts while an animation is attached.
        return view.getVisibility() == View.VISIBLE || view.getAnimation() != null;
    }

    private void excludeChildrenFromInterceptions(final View view) {
        // WebView is checked before ViewGroup because a WebView is also a ViewGroup, and its
        // subtree is not searched.
        if (view instanceof WebView) {
            mChildrenNeedingAllTouches.add(view);
        } else if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0, childCount = viewGroup.getChildCount(); i < childCount; i++) {
                final View child = viewGroup.getChildAt(i);
                excludeChildrenFromInterceptions(child);
            }
        }
    }

    @Override
    public void requestChildFocus(final View child, final View focused) {
        final Rect rect = new Rect();
        final boolean webviewRect = focused != null && focused.getGlobalVisibleRect(rect);
        // Instead of the WebView, super gets the direct child as the focused view, and the
        // WebView's focus is reported straight to this view's parent.
        if (mSkipWebViewScroll && focused instanceof WebView && webviewRect) {
            mSkipWebViewScroll = false;
            super.requestChildFocus(child, child);
            final ViewParent parent = getParent();
            if (parent != null) {
                parent.requestChildFocus(this, focused);
            }
        } else {
            super.requestChildFocus(child, focused);
        }
    }

    /**
     * Reused for every hit test so that no Rect is allocated per touch event.
     */
    private final Rect sHitFrame = new Rect();
    
    /**
     * Rescans the hierarchy, for WebViews added after inflation.
     */
    public void excludeChildren () {
        excludeChildrenFromInterceptions(this);
    }
}
