/*
 * Runs one vertical drag, or one settle started by code, on a single child of the parent at a
 * time, and reports each step to the callback as a dy. Touch events enter through
 * shouldInterceptTouchEvent and processTouchEvent: ACTION_DOWN records the start, a move past the
 * touch slop captures the child under the start point and switches to dragging, and ACTION_UP
 * hands the fling velocity to onViewReleased. Inside that call settleCapturedViewAt may start the
 * scroller. After that, the view moves only as the owner calls continueSettling each frame, until
 * the state falls back to idle. mTop, the captured view and the drag state are shared by the touch
 * path and the settle path.
 */
package nl.miribex.mpos.ui.menu.accordion;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

/**
 * A vertical drag helper in the manner of ViewDragHelper, for views whose drag changes row
 * heights rather than positions (AccordionView). The "top" it tracks is a virtual position that
 * follows the finger: the callback turns each dy into height changes and clamps it in
 * clampViewPositionVertical. Settling targets are heights: settleCapturedViewAt(left, height,
 * reverse) moves the virtual top by the height difference, inverted when reverse is set (the
 * captured view shrinks as the finger moves down). smoothSlideViewTo asks the callback which
 * operation applies through onViewCapturedToSettle: 0 none, 1 the captured view grows with dy,
 * any other value it shrinks (reverse).
 */
public class WHViewDragHelper {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;

    private static final int INVALID_POINTER = -1;
    /**
     * Settle durations run from this base up to MAX_SETTLE_DURATION milliseconds; startSettle
     * scales them by distance.
     */
    private static final int BASE_SETTLE_DURATION = 256;
    private static final int MAX_SETTLE_DURATION = 600;

    /**
     * Quintic ease-out: at t 0.5 it returns 1 - 0.03125 = 0.96875, so a settle covers most of its
     * distance early and slows down at the end.
     */
    private static final Interpolator sInterpolator = t -> {
        t -= 1.0f;
        return t * t * t * t * t + 1.0f;
    };

    public abstract static class Callback {
        public void onViewDragStateChanged(int state) {}
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {}
        public void onViewCaptured(View capturedChild, int activePointerId) {}
        public void onViewReleased(View releasedChild, float xvel, float yvel) {}
        public int getViewHorizontalDragRange(View child) { return 0; }
        public int getViewVerticalDragRange(View child) { return 0; }
        public int clampViewPositionVertical(View child, int top, int dy) { return 0; }
        /** Called when a view is captured to settle by code; returns the operation, 0 for none. */
        public int onViewCapturedToSettle(View targetView) { return 0; }
        public abstract boolean tryCaptureView(View child, int pointerId, int x, int y);
    }

    private final ViewGroup mParentView;
    private final Callback mCallback;
    private final OverScroller mScroller;
    private final int mTouchSlop;
    private final float mMaxVelocity;

    private int mDragState = STATE_IDLE;
    private View mCapturedView;
    private int mActivePointerId = INVALID_POINTER;
    private VelocityTracker mVelocityTracker;
    private float mInitialY;
    private float mLastY;
    /**
     * The virtual top, set from the child's top when a view is captured. After that it moves only
     * by clamped drag steps or scroller positions, and it is never read back from the view.
     */
    private int mTop;
    /**
     * True only while onViewReleased runs, which is the only window in which settleCapturedViewAt
     * is accepted.
     */
    private boolean mReleaseInProgress;

    private WHViewDragHelper(ViewGroup forParent, float sensitivity, Callback cb) {
        mParentView = forParent;
        mCallback = cb;
        ViewConfiguration vc = ViewConfiguration.get(forParent.getContext());
        // Higher sensitivity lowers the slop: a scaled slop of 16 px with sensitivity 2 becomes 8
        // px.
        mTouchSlop = (int) (vc.getScaledTouchSlop() / sensitivity);
        mMaxVelocity = vc.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(forParent.getContext(), sInterpolator);
    }

    public static WHViewDragHelper create(ViewGroup forParent, float sensitivity, Callback cb) {
        return new WHViewDragHelper(forParent, sensitivity, cb);
    }

    public int getViewDragState() {
        return mDragState;
    }

    /**
     * Drops only the pointer and the velocity tracker; the drag state and the captured view are
     * kept, so a settle that is running goes on.
     */
    public void cancel() {
        mActivePointerId = INVALID_POINTER;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    public void captureChildView(View childView, int activePointerId) {
        mCapturedView = childView;
        mActivePointerId = activePointerId;
        mTop = childView.getTop();
        // onViewCaptured is called before the state change, so the callback already knows the view
        // when onViewDragStateChanged(STATE_DRAGGING) arrives.
        mCallback.onViewCaptured(childView, activePointerId);
        setDragState(STATE_DRAGGING);
    }

    /** Settles the view captured by code to the given height; false when no operation applies. */
    public boolean smoothSlideViewTo(View child, int finalLeft, int finalTop) {
        int op = mCallback.onViewCapturedToSettle(child);
        if (op == 0) {
            return false;
        }
        mCapturedView = child;
        // No finger drives a settle started by code, so no pointer stays active.
        mActivePointerId = INVALID_POINTER;
        mTop = child.getTop();
        return startSettle(finalTop, op != 1);
    }

    public boolean settleCapturedViewAt(int finalLeft, int finalTop, boolean reverse) {
        if (!mReleaseInProgress) {
            throw new IllegalStateException("Cannot settleCapturedViewAt outside of a call to Callback#onViewReleased");
        }
        return startSettle(finalTop, reverse);
    }

    private boolean startSettle(int finalHeight, boolean reverse) {
        // Example: height 100 and target 160 give dh 60, so the virtual top moves by +60, or by
        // -60 when reverse is set. With a drag range of 240 the duration is 256 + 256*60/240 = 320
        // ms, capped at 600. A range of 0 is raised to 1 before it is used as a divisor.
        int dh = finalHeight - mCapturedView.getHeight();
        int dy = reverse ? -dh : dh;
        if (dy == 0) {
            // Nothing to move: any running scroll stops and the state goes idle, which also clears
            // the captured view. The false result lets callers set their end state directly.
            mScroller.abortAnimation();
            setDragState(STATE_IDLE);
            return false;
        }
        int range = Math.max(1, mCallback.getViewVerticalDragRange(mCapturedView));
        int duration = Math.min(MAX_SETTLE_DURATION,
                BASE_SETTLE_DURATION + BASE_SETTLE_DURATION * Math.abs(dy) / range);
        // The scroll starts from mTop, not from the view's real top, because continueSettling
        // measures each step against mTop.
        mScroller.startScroll(0, mTop, 0, dy, duration);
        setDragState(STATE_SETTLING);
        return true;
    }

    public boolean continueSettling(boolean deferCallbacks) {
        if (mDragState == STATE_SETTLING) {
            // Each call moves the scroller forward and reports only the change since mTop. With
            // deferCallbacks the switch to idle is posted to the parent's queue, so the state is
            // still SETTLING when this call returns and the result is still true.
            boolean keepGoing = mScroller.computeScrollOffset();
            int y = mScroller.getCurrY();
            int dy = y - mTop;
            if (dy != 0) {
                mTop = y;
                mCallback.onViewPositionChanged(mCapturedView, 0, y, 0, dy);
            }
            if (!keepGoing) {
                if (deferCallbacks) {
                    mParentView.post(() -> setDragState(STATE_IDLE));
                } else {
                    setDragState(STATE_IDLE);
                }
            }
        }
        return mDragState == STATE_SETTLING;
    }

    public boolean shouldInterceptTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = mLastY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:
                tryCapture(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
        }
        // True once a drag has been captured, so the parent takes over the rest of the gesture.
        return mDragState == STATE_DRAGGING;
    }

    /** Captures the row under the initial touch once the finger has moved beyond the touch slop. */
    private void tryCapture(MotionEvent ev) {
        // Nothing is captured without a pointer, or while a drag or a settle is already running.
        if (mActivePointerId == INVALID_POINTER || mDragState != STATE_IDLE) return;
        int index = ev.findPointerIndex(mActivePointerId);
        if (index < 0) return;
        float y = ev.getY(index);
        if (Math.abs(y - mInitialY) > mTouchSlop) {
            int x = (int) ev.getX(index);
            // The current x is paired with the y of the first touch, so the child under the point
            // where the gesture began is captured even after the finger has moved.
            View child = findChildUnder(x, (int) mInitialY);
            // A child whose drag range is 0 is never offered. tryCaptureView gets the touch point
            // relative to the child's own left and top.
            if (child != null && mCallback.getViewVerticalDragRange(child) > 0
                    && mCallback.tryCaptureView(child, mActivePointerId, x - child.getLeft(), (int) mInitialY - child.getTop())) {
                // The slop distance already covered is dropped here, so capturing a view does not
                // make it jump.
                mLastY = y;
                captureChildView(child, mActivePointerId);
            }
        }
    }

    public void processTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = mLastY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mActivePointerId);
                if (index < 0) break;
                float y = ev.getY(index);
                if (mDragState == STATE_IDLE) {
                    tryCapture(ev);
                } else if (mDragState == STATE_DRAGGING) {
                    // Example: mTop 300, finger step 20 and a clamp limit of 310 give clamped 310.
                    // Only realDy 10 is applied and reported, and a step clamped to no change
                    // reports nothing.
                    int dy = (int) (y - mLastY);
                    if (dy != 0) {
                        int clamped = mCallback.clampViewPositionVertical(mCapturedView, mTop + dy, dy);
                        int realDy = clamped - mTop;
                        mTop = clamped;
                        if (realDy != 0) {
                            mCallback.onViewPositionChanged(mCapturedView, 0, clamped, 0, realDy);
                        }
                    }
                    mLastY = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (mDragState == STATE_DRAGGING) {
                    // The velocity is in pixels per second, capped at the device's maximum fling
                    // velocity.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
                    release(mVelocityTracker.getYVelocity(mActivePointerId));
                }
                // The pointer and tracker are dropped only after the release, so a settle started
                // in onViewReleased keeps running.
                cancel();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragState == STATE_DRAGGING) {
                    // A cancelled gesture is released as if it had no velocity.
                    release(0);
                }
                cancel();
                break;
        }
    }

    private void release(float yvel) {
        mReleaseInProgress = true;
        mCallback.onViewReleased(mCapturedView, 0, yvel);
        mReleaseInProgress = false;
        // Covers a callback that did not call settleCapturedViewAt. If that call found nothing to
        // move, startSettle has already gone idle.
        if (mDragState == STATE_DRAGGING) {
            // The callback did not settle the view.
            setDragState(STATE_IDLE);
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with a fresh tracker and pointer, so the speed of the last
            // gesture is not mixed into this one.
            cancel();
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private View findChildUnder(int x, int y) {
        // Children are checked from the last to the first, so where children overlap the one drawn
        // on top wins; coordinates are in the parent's space.
        for (int i = mParentView.getChildCount() - 1; i >= 0; i--) {
            View child = mParentView.getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    /**
     * The callback hears only real changes. Entering idle drops the captured view, so each later
     * drag or settle must capture again.
     */
    private void setDragState(int state) {
        if (mDragState != state) {
            mDragState = state;
            mCallback.onViewDragStateChanged(state);
            if (state == STATE_IDLE) {
                mCapturedView = null;
            }
        }
    }
}
