/*
 * Draws a row of equal tabs, one per page, and turns a tap into a page position for the listener.
 * The setters store the count or the current page and invalidate, so onDraw repaints from them;
 * drawing and hit testing share tabWidth, so a tap maps back to the tab drawn under it.
 */
package nl.miribex.mpos.ui.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import nl.miribex.mpos.utils.UiUtils;

/**
 * Step indicator above the wizard pager: one tab per page, pages before the current one and the
 * current one highlighted. Tapping a tab reports its position to the listener.
 */
public class StepPagerStrip extends View {

	public interface OnPageSelectedListener {
		void onPageStripSelected(int position);
	}

	private final Paint donePaint = new Paint();
	private final Paint currentPaint = new Paint();
	private final Paint nextPaint = new Paint();
	private final int tabGap;
	private int pageCount;
	private int currentPage;
	private OnPageSelectedListener onPageSelectedListener;

	public StepPagerStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		donePaint.setColor(0xff7fa87f);
		currentPaint.setColor(0xff2e7d32);
		nextPaint.setColor(0xffbdbdbd);
		tabGap = UiUtils.convertDip2Pixels(context, 4);
	}

	public void setOnPageSelectedListener(OnPageSelectedListener listener) {
		onPageSelectedListener = listener;
	}

	public void setPageCount(int count) {
		pageCount = count;
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		invalidate();
	}

	private float tabWidth() {
		// Splits the inner width among the tabs after pageCount - 1 gaps: 400 px wide, no padding,
		// 8 px gaps and 3 pages give (400 - 16) / 3 = 128 px per tab.
		return (getWidth() - getPaddingLeft() - getPaddingRight() - tabGap * (pageCount - 1)) / (float) pageCount;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(UiUtils.convertDip2Pixels(getContext(), 8), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pageCount == 0) {
			return;
		}
		float width = tabWidth();
		for (int i = 0; i < pageCount; i++) {
			float left = getPaddingLeft() + i * (width + tabGap);
			// Tabs before the current page get the done paint, the current tab its own paint, and
			// later tabs the next paint.
			Paint paint = i < currentPage ? donePaint : i == currentPage ? currentPaint : nextPaint;
			canvas.drawRect(left, getPaddingTop(), left + width, getHeight() - getPaddingBottom(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (onPageSelectedListener != null && pageCount > 0 && event.getActionMasked() == MotionEvent.ACTION_UP) {
			// Divides by one tab plus its gap, so a tap in a gap counts for the tab to its left:
			// with 128 px tabs and 8 px gaps, x = 130 gives 130 / 136 = 0. The clamp keeps taps in
			// the padding within 0 to pageCount - 1.
			int position = (int) ((event.getX() - getPaddingLeft()) / (tabWidth() + tabGap));
			onPageSelectedListener.onPageStripSelected(Math.min(pageCount - 1, Math.max(0, position)));
		}
		// Returns true for every event, ACTION_DOWN included, so the view keeps receiving the
		// gesture up to its ACTION_UP.
		return true;
	}
}
