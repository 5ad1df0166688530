/*
 * Places its child by its top edge so that a set height of it shows above the bottom of the
 * CoordinatorLayout: the top for a state is the parent height minus the visible height, and the
 * visible height is capped at the child's height. Each layout moves the child to the top for the
 * current state unless it is dragging or settling. Touches go to the support ViewDragHelper, which
 * is created on the first layout. A release, or setState after layout, picks a target and animates
 * there; SettleRunnable then sets the state once the helper stops. The height setters only request
 * a new layout, where the new value takes effect.
 */
package nl.miribex.mpos.ui.orderlist;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import nl.miribex.mpos.R;

/**
 * A bottom sheet that rests at three heights: collapsed (the minimum height shows), at the anchor
 * point (the anchor height shows) and expanded (the whole sheet shows). It is dragged between them
 * and snaps to the nearest one, or to the next one in the fling direction. State codes follow
 * BottomSheetBehavior where they overlap: 1 dragging, 2 settling, 3 expanded; 4 is the anchor
 * point and 5 collapsed.
 */
public class AnchorPointBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_ANCHOR_POINT = 4;
    public static final int STATE_COLLAPSED = 5;

    /**
     * Starts collapsed; the first layout places the child at the collapsed top.
     */
    private int mState = STATE_COLLAPSED;
    private int mAnchorHeight;
    private int mMinHeight;

    private int mParentHeight;
    private ViewDragHelper mDragHelper;
    private V mView;

    public AnchorPointBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnchorPointBehavior);
        // Both heights default to 0 px. With 0 the collapsed and anchor tops equal the parent
        // height, so the sheet is fully off screen in those states.
        mAnchorHeight = a.getDimensionPixelSize(R.styleable.AnchorPointBehavior_behavior_anchorHeight, 0);
        mMinHeight = a.getDimensionPixelSize(R.styleable.AnchorPointBehavior_behavior_dependsOnMinHeight, 0);
        a.recycle();
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> AnchorPointBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof AnchorPointBehavior)) {
            throw new IllegalArgumentException("The view is not associated with AnchorPointBehavior");
        }
        return (AnchorPointBehavior<V>) behavior;
    }

    public void setAnchorHeight(int px) {
        mAnchorHeight = px;
        relayout();
    }

    public int getMinHeight() {
        return mMinHeight;
    }

    public void setMinHeight(int px) {
        mMinHeight = px;
        relayout();
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        if (mView == null || mParentHeight == 0) {
            // Not laid out yet: the state is applied by the first layout.
            mState = state;
            return;
        }
        settleTo(state);
    }

    /** Leaves the expanded state for the anchor point; other states are kept. */
    public void setStateNotExpanded() {
        if (mState == STATE_EXPANDED) {
            setState(STATE_ANCHOR_POINT);
        }
    }

    private void relayout() {
        if (mView != null) {
            mView.requestLayout();
        }
    }

    /**
     * Needs mView and mParentHeight from a layout. Example: parent 1000, child 800, anchor 400,
     * min 100 give tops 200 expanded, 600 anchor, 900 collapsed. An anchor of 900 is capped to
     * 800, giving top 200.
     */
    private int topFor(int state) {
        int visible;
        switch (state) {
            case STATE_EXPANDED: visible = mView.getHeight(); break;
            case STATE_ANCHOR_POINT: visible = mAnchorHeight; break;
            default: visible = mMinHeight; break;
        }
        return mParentHeight - Math.min(visible, mView.getHeight());
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        // The parent lays the child out first, and the offset then moves it from that position to
        // the target top.
        parent.onLayoutChild(child, layoutDirection);
        mView = child;
        mParentHeight = parent.getHeight();
        if (mDragHelper == null) {
            mDragHelper = ViewDragHelper.create(parent, mDragCallback);
        }
        // During a drag or a settle the helper owns the position, so a layout pass does not make
        // the sheet jump.
        if (mState != STATE_DRAGGING && mState != STATE_SETTLING) {
            ViewCompat.offsetTopAndBottom(child, topFor(mState) - child.getTop());
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (mDragHelper == null || !child.isShown()) {
            return false;
        }
        // A press outside the sheet is not intercepted, so it reaches the views behind it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && !parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY())) {
            return false;
        }
        return mDragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (mDragHelper == null || !child.isShown()) {
            return false;
        }
        mDragHelper.processTouchEvent(event);
        // The rest of a gesture is consumed only while a drag is in progress.
        return mState == STATE_DRAGGING;
    }

    private void settleTo(int state) {
        int top = topFor(state);
        // The support helper returns false when the view already sits at that top, and the state
        // is then set at once.
        if (mDragHelper.smoothSlideViewTo(mView, mView.getLeft(), top)) {
            mState = STATE_SETTLING;
            ViewCompat.postOnAnimation(mView, new SettleRunnable(state));
        } else {
            mState = state;
        }
    }

    private final ViewDragHelper.Callback mDragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // A sheet that is settling cannot be grabbed until the settle ends.
            return child == mView && mState != STATE_SETTLING;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Only the start of a drag is mirrored here; release and settle code set the settling
            // and resting states.
            if (state == ViewDragHelper.STATE_DRAGGING) {
                mState = STATE_DRAGGING;
            }
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the top between the expanded top, which is the smallest, and the collapsed
            // top: 200 to 900 in the example above.
            return Math.max(topFor(STATE_EXPANDED), Math.min(top, topFor(STATE_COLLAPSED)));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A range above 0 lets the support helper treat the child as vertically draggable and
            // size its settle time; in the example it is 700.
            return topFor(STATE_COLLAPSED) - topFor(STATE_EXPANDED);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // With the tops in the topFor example (200, 600, 900) and a release at 700, an upward
            // fling picks the anchor, a downward one collapsed, and no fling the anchor as the
            // nearest. If no resting point lies in the fling direction, an upward fling falls back
            // to expanded and a downward one to collapsed. When two states are equally near, the
            // earlier one in this array wins.
            int[] states = {STATE_EXPANDED, STATE_ANCHOR_POINT, STATE_COLLAPSED};
            int top = releasedChild.getTop();
            int target = STATE_COLLAPSED;
            if (yvel < 0) {
                // Flung up: the nearest resting point above.
                target = STATE_EXPANDED;
                for (int s : states) if (topFor(s) < top) target = s;
            } else if (yvel > 0) {
                // Flung down: the nearest resting point below.
                for (int i = states.length - 1; i >= 0; i--) if (topFor(states[i]) > top) target = states[i];
            } else {
                int best = Integer.MAX_VALUE;
                for (int s : states) {
                    int d = Math.abs(topFor(s) - top);
                    if (d < best) { best = d; target = s; }
                }
            }
            // False means the view already rests at the target, so no animation is posted.
            if (mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), topFor(target))) {
                mState = STATE_SETTLING;
                ViewCompat.postOnAnimation(releasedChild, new SettleRunnable(target));
            } else {
                mState = target;
            }
        }
    };

    /**
     * Posts itself on each animation frame while the helper keeps settling, then sets the target
     * state. Until then mState stays SETTLING, so layout leaves the view alone.
     */
    private class SettleRunnable implements Runnable {
        private final int mTargetState;

        SettleRunnable(int targetState) {
            mTargetState = targetState;
        }

        @Override
        public void run() {
            if (mDragHelper != null && mDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(mView, this);
            } else {
                mState = mTargetState;
            }
        }
    }
}
