/*
 * Reserves space above each total row of a RecyclerView and paints a divider drawable into that
 * space. getItemOffsets adds the drawable's intrinsic height to the row's top offset, and onDraw
 * draws over that same strip; both pick rows with the view-type check in isTotalRow. With no
 * drawable set, neither method does anything.
 */
package nl.miribex.mpos.ui.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable above every total row of the order report (view type
 * SearchReportView.TOTAL_ITEM), and makes room for it.
 */
public class TotalItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Reused for every child and every frame in onDraw instead of allocating a new Rect each time.
     */
    private final Rect bounds = new Rect();
    private Drawable divider;

    public TotalItemDecoration(Context context) {
    }

    public void setDrawable(Drawable drawable) {
        // Offsets are read during layout, so a drawable set after the list is laid out takes
        // effect on the next layout.
        divider = drawable;
    }

    private boolean isTotalRow(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        return holder != null && holder.getItemViewType() == SearchReportView.TOTAL_ITEM;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider != null && isTotalRow(view, parent))
            outRect.top += divider.getIntrinsicHeight();
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null)
            return;
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!isTotalRow(child, parent))
                continue;
            // The decorated bounds include the offset added in getItemOffsets, so their top is the
            // top of the reserved strip. Adding translationY keeps the divider with the row while
            // the row animates.
            parent.getDecoratedBoundsWithMargins(child, bounds);
            int top = bounds.top + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
