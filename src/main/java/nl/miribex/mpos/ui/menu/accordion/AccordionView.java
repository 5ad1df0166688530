/*
 * Lays rows out in one column as an accordion, where the user drags vertically to move height from
 * the expanded row to a collapsed one. Touch events reach a WHViewDragHelper, whose anonymous
 * callback in init picks a drag operation on capture, clamps movement, and shifts height between
 * the captured row and its opposite row by editing their layout heights. The expanded row is not
 * stored; it is found again each time as the tallest child. setPageInfo must be called before any
 * touch or expandRow call, since both read mPageInfo.
 */
package nl.miribex.mpos.ui.menu.accordion;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class AccordionView extends GridLayout {

	public AccordionView(Context context) {
		super(context);
		init();
	}

	public AccordionView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init();
	}

	@Override
	public void computeScroll() {
		// Runs during drawing; while the helper is still settling, it asks for another frame so
		// the animation keeps going.
		if (mDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While settling, every event is intercepted, so children get no taps in the middle of the
		// animation.
		if (mDragHelper.getViewDragState() == WHViewDragHelper.STATE_SETTLING) {
			return true; // don't propagate to children
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Up or cancel ends any drag and returns false, so a plain tap still reaches the
				// child row.
				mDragHelper.cancel();
				return false; // let children take action
		}
		return mDragHelper.shouldInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events that arrive while settling are dropped; returning true keeps the rest of the
		// gesture coming to this view.
		if (mDragHelper.getViewDragState() != WHViewDragHelper.STATE_SETTLING) {
			mDragHelper.processTouchEvent(event);
		}
		return true;
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	/**
	 * Rows stack in the order they are added, because there is one column; drags later change the
	 * fixed height set here through these same layout params.
	 */
	public void addRowView(View rowView, int rowHeight) {
		LayoutParams params = new LayoutParams();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = rowHeight;
		addView(rowView, params);
	}

	public void expandRow(int rowIndex) {
		int childCount = getChildCount();
		// An index out of range or equal to the expanded row is ignored. A true result from
		// smoothSlideViewTo means an animation started, so a frame is requested.
		if (childCount > 0 && rowIndex >= 0 && rowIndex < childCount) {
			int expandedIndex = getExpandedRow();
			if (rowIndex != expandedIndex) {
				View v = getChildAt(rowIndex);
				if (v != null && mDragHelper.smoothSlideViewTo(v, 0, mPageInfo.rowMaxHeight)) {
					ViewCompat.postInvalidateOnAnimation(this);
				}
			}
		}
	}

	public int getExpandedRow() {
		// Returns the tallest child, keeping the lower index on ties because the test is strict,
		// and -1 when there are no children or every height is 0. Example: heights 40, 120, 40
		// give 1.
		int result = -1;
		int rowHeight = 0;
		int childCount = getChildCount();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				View v = getChildAt(i);
				int h = v.getHeight();
				if (h > rowHeight) {
					result = i;
					rowHeight = h;
				}
			}
		}
		return result;
	}

	public void setPageInfo(PageInfo pageInfo) {
		mPageInfo = pageInfo;
	}


	private void init() {
		// One column makes each added view its own row.
		setColumnCount(1);

		mDragHelper = WHViewDragHelper.create(this, 1.f, new WHViewDragHelper.Callback() {
			private static final int OP_IDLE = 0;
			private static final int OP_DOWN_TO_EXPAND = 1;
			private static final int OP_DOWN_TO_COLLAPSE = 2;
			private static final int OP_UP_TO_EXPAND = 3;

			private int mDragOperation;
			private int mCapturedChildIndex;
			private int mOppositeChildIndex;
			private int mDragStartHeight;
			private int mDragEndHeight;

			@Override
			public boolean tryCaptureView(View child, int pointerId, int x, int y) {
				// Touches whose y exceeds rowMinHeight are rejected, so only a touch within that
				// distance can start a drag.
				if (y > mPageInfo.rowMinHeight)
					return false;
				return indexOfChild(child) >= 0;
			}

			@Override
			public int getViewHorizontalDragRange(View child) {
				return 0;
			}

			@Override
			public int getViewVerticalDragRange(View child) {
				return mPageInfo.rowMaxHeight - mPageInfo.rowMinHeight;
			}

			@Override
			public int onViewCapturedToSettle(View targetView) {
				// When no operation is active, a row above the expanded one expands downward and
				// any other row expands upward. The result is the operation constant, or 0 when
				// none was chosen.
				if (mDragOperation == OP_IDLE) {
					int currentDragChild = indexOfChild(targetView);
					int expandedChildIndex = getExpandedRow();
					if (currentDragChild != -1 && expandedChildIndex != -1) {
						if (expandedChildIndex > currentDragChild) {
							mDragOperation = OP_DOWN_TO_EXPAND; // move down
						} else {
							mDragOperation = OP_UP_TO_EXPAND; // move up
						}
						mCapturedChildIndex = currentDragChild;
						mOppositeChildIndex = expandedChildIndex;
						mDragStartHeight = mPageInfo.rowMinHeight;
						mDragEndHeight = mPageInfo.rowMaxHeight;
					}
				}
				return mDragOperation;
			}

			@Override
			public void onViewCaptured(View capturedChild, int pointerId) {
				// With rows 0 to 3 and row 2 expanded: grabbing row 2 collapses it into row 1;
				// grabbing row 1 moves the capture to row 0 and expands it downward; grabbing row
				// 3 expands it upward. Grabbing row 0, or the expanded row when it is row 0,
				// leaves the operation idle.
				if (mDragOperation == OP_IDLE) {
					int currentDragChild = indexOfChild(capturedChild);
					int expandedChildIndex = getExpandedRow();
					if (currentDragChild == expandedChildIndex) {
						if (currentDragChild > 0) {
							mDragOperation = OP_DOWN_TO_COLLAPSE; // collapse
							mCapturedChildIndex = currentDragChild;
							mOppositeChildIndex = currentDragChild - 1;
							mDragStartHeight = mPageInfo.rowMaxHeight;
							mDragEndHeight = mPageInfo.rowMinHeight;
						}
					} else {
						mOppositeChildIndex = expandedChildIndex;
						if (mOppositeChildIndex != -1) {
							if (expandedChildIndex > currentDragChild) {
								if (currentDragChild > 0) {
									mDragOperation = OP_DOWN_TO_EXPAND; // move down
									mDragHelper.captureChildView(getChildAt(currentDragChild - 1), pointerId); // move up and expand upper
									mCapturedChildIndex = currentDragChild - 1;
									mDragStartHeight = mPageInfo.rowMinHeight;
									mDragEndHeight = mPageInfo.rowMaxHeight;
								}
							} else {
								mDragOperation = OP_UP_TO_EXPAND; // move up
								mCapturedChildIndex = currentDragChild;
								mDragStartHeight = mPageInfo.rowMinHeight;
								mDragEndHeight = mPageInfo.rowMaxHeight;
							}
						}
					}
				}
			}

			@Override
			public int clampViewPositionVertical(View child, int top, int dy) {
				// Offsets the proposed top by any overshoot so the captured row stays between its
				// start and end heights. Example: up-to-expand with max 300, height 290 and dy -20
				// gives 310, so top moves back by 10.
				int result = top;
				if (dy < 0) { // move up
					switch (mDragOperation) {
						case OP_DOWN_TO_EXPAND: // move down
							int newCapturedChildHeight = getCapturedChildHeight() + dy;
							if (newCapturedChildHeight < mDragStartHeight)
								result = top + (mDragStartHeight - newCapturedChildHeight);
							break;
						case OP_UP_TO_EXPAND: // move up
							newCapturedChildHeight = getCapturedChildHeight() - dy;
							if (newCapturedChildHeight > mDragEndHeight)
								result = top + (newCapturedChildHeight - mDragEndHeight);
							break;
						case OP_DOWN_TO_COLLAPSE: // move up
							newCapturedChildHeight = getCapturedChildHeight() - dy;
							if (newCapturedChildHeight > mDragStartHeight)
								result = top + (newCapturedChildHeight - mDragStartHeight);
							break;
					}
				} else { // move down
					switch (mDragOperation) {
						case OP_DOWN_TO_EXPAND: // move down
							int newCapturedChildHeight = getCapturedChildHeight() + dy;
							if (newCapturedChildHeight > mDragEndHeight)
								result = top - (newCapturedChildHeight - mDragEndHeight);
							break;
						case OP_UP_TO_EXPAND: // move up
							newCapturedChildHeight = getCapturedChildHeight() - dy;
							if (newCapturedChildHeight < mDragStartHeight)
								result = top - (mDragStartHeight - newCapturedChildHeight);
							break;
						case OP_DOWN_TO_COLLAPSE: // move up
							newCapturedChildHeight = getCapturedChildHeight() - dy;
							if (newCapturedChildHeight < mDragEndHeight)
								result = top - (mDragEndHeight - newCapturedChildHeight);
							break;
					}
				}
				return result;
			}

			@Override
			public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
				// The captured row and the opposite row change by dy in opposite directions, so
				// their combined height stays the same; requestLayout applies the new heights.
				switch (mDragOperation) {
					case OP_DOWN_TO_EXPAND: // move down
						getChildAt(mOppositeChildIndex).getLayoutParams().height -= dy;
						getChildAt(mCapturedChildIndex).getLayoutParams().height += dy;
						requestLayout();
						break;
					case OP_UP_TO_EXPAND: // move up
						getChildAt(mOppositeChildIndex).getLayoutParams().height += dy;
						getChildAt(mCapturedChildIndex).getLayoutParams().height -= dy;
						requestLayout();
						break;
					case OP_DOWN_TO_COLLAPSE: // collapse
						getChildAt(mOppositeChildIndex).getLayoutParams().height += dy;
						getChildAt(mCapturedChildIndex).getLayoutParams().height -= dy;
						requestLayout();
						break;
				}
			}

			@Override
			public void onViewReleased(View releasedChild, float xvel, float yvel) {
				// The direction of the fling picks the target, and the op flag goes unchanged to
				// settleCapturedViewAt. With zero velocity, only heights strictly between min and
				// max settle, and they are compared to half the range: with min 40 and max 240 in
				// down-to-expand, a height of 80 goes back to 40 and 150 goes on to 240.
				int finalTop = 0;
				int height = getCapturedChildHeight();
				boolean op = false;
				if (yvel < 0) { // move up
					switch (mDragOperation) {
						case OP_DOWN_TO_EXPAND: // move down
							finalTop = mDragStartHeight;
							break;
						case OP_UP_TO_EXPAND: // move up
							finalTop = mDragEndHeight;
							op = true;
							break;
						case OP_DOWN_TO_COLLAPSE: // collapse
							finalTop = mDragStartHeight;
							op = true;
							break;
					}
				} else if (yvel > 0) { // move down
					switch (mDragOperation) {
						case OP_DOWN_TO_EXPAND: // move down
							finalTop = mDragEndHeight;
							break;
						case OP_UP_TO_EXPAND: // move up
							finalTop = mDragStartHeight;
							op = true;
							break;
						case OP_DOWN_TO_COLLAPSE: // collapse
							finalTop = mDragEndHeight;
							op = true;
							break;
					}
				} else { // vel == 0
					int delta = mPageInfo.rowMaxHeight - mPageInfo.rowMinHeight;
					if (height > mPageInfo.rowMinHeight && height < mPageInfo.rowMaxHeight) {
						switch (mDragOperation) {
							case OP_DOWN_TO_EXPAND: // move down
								if (height < (delta / 2)) {
									finalTop = mDragStartHeight;
								} else {
									finalTop = mDragEndHeight;
								}
								break;
							case OP_UP_TO_EXPAND: // move up
								if (height < (delta / 2)) {
									finalTop = mDragStartHeight;
									op = true;
								} else {
									finalTop = mDragEndHeight;
									op = true;
								}
								break;
							case OP_DOWN_TO_COLLAPSE: // collapse
								if (height > (delta / 2)) {
									finalTop = mDragStartHeight;
									op = true;
								} else {
									finalTop = mDragEndHeight;
								}
								break;
						}
					}
				}
				// finalTop stays 0 when no operation is active or a stopped drag sits at a bound,
				// and then nothing settles.
				if (finalTop != 0) {
					mDragHelper.settleCapturedViewAt(0, finalTop, op);
					invalidate();
				}
			}

			@Override
			public void onViewDragStateChanged(int state) {
				// Clears the operation when idle so the next capture chooses again; an index of -1
				// makes getCapturedChildHeight return 0.
				if (state == WHViewDragHelper.STATE_IDLE) {
					mDragOperation = OP_IDLE;
					mCapturedChildIndex = -1;
					mOppositeChildIndex = -1;
				}
			}

			private int getCapturedChildHeight() {
				if (mCapturedChildIndex >= 0) {
					View v = getChildAt(mCapturedChildIndex);
					return v.getHeight();
				}
				return 0;
			}
		});
	}

	private void log(String tag, int op, int h, int finalH, boolean reverse) {
		String sOp;
		switch (op) {
			case 1: sOp = "OP_DOWN_TO_EXPAND"; break;
			case 2: sOp = "OP_DOWN_TO_COLLAPSE"; break;
			case 3: sOp = "OP_UP_TO_EXPAND"; break;
			default: sOp = "--"; break;
		}
		Log.d("AccordionView", "Tag="+tag+" OP="+sOp+" h="+h+" final="+finalH+" reverse="+reverse);
	}

	/**
	 * Created in init, so it is set after either constructor; mPageInfo stays null until
	 * setPageInfo is called.
	 */
	private WHViewDragHelper mDragHelper;
	private PageInfo mPageInfo;

}
