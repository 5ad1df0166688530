/*
 * Draws a soft card-style shadow around each visible RecyclerView item and reserves room for it.
 * getItemOffsets insets items by padding16dp at the sides and half of it between items, with the
 * full amount above the first and below the last; onDrawOver rebuilds the same rectangle per child
 * and draws a corner arc plus an edge strip four times, rotating the canvas 90 degrees between
 * sides. The corner path and both gradient shaders are built once in the constructor by
 * buildShadowCorners and reused for every child.
 */
package nl.miribex.mpos.ui.common;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.UiUtils;

public class CardViewItemDecoration extends RecyclerView.ItemDecoration {
    private static final int INNER_PADDING = 0;
    /**
     * Both sizes are in dp and converted to pixels by UiUtils in the constructor.
     */
    private static final float PADDING = 16.0f;
    private static final float SHADOW_SIZE = 2.0f;

    private final Rect bounds = new Rect();
    private final int padding16dp;
    private final int shadowEndColor;
    private final int shadowStartColor;
    /**
     * Top of each edge strip in the corner's local frame; the strip runs from here to
     * -cornerRadius, the shadowSize band just outside the card edge.
     */
    private final float edgeShadowTop;
    private final float shadowSize;

    private Paint cornerShadowPaint;
    private Paint edgeShadowPaint;
    private Path mCornerShadowPath;
    private float mCornerRadius;

    public CardViewItemDecoration(Resources res, float cornerRadius) {
        mCornerRadius = cornerRadius;
        padding16dp = UiUtils.getPixels(PADDING);
        shadowSize = UiUtils.getPixelsFloat(SHADOW_SIZE);
        shadowStartColor = res.getColor(R.color.cardview_shadow_start_color);
        shadowEndColor = res.getColor(R.color.cardview_shadow_end_color);

        cornerShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        cornerShadowPaint.setStyle(Paint.Style.FILL);
        cornerShadowPaint.setDither(true);
        edgeShadowPaint = new Paint(cornerShadowPaint);
        edgeShadowTop = -mCornerRadius - shadowSize;

        buildShadowCorners();
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Saving and restoring per child stops the translations and rotations from piling up
            // across items.
            int restoreCount = c.save();

            View child = parent.getChildAt(i);
            // Adding padding16dp to the decorated left and subtracting it from the decorated right
            // undoes the side offsets from getItemOffsets, leaving the child's own edges.
            bounds.set(layoutManager.getDecoratedLeft(child) + padding16dp + INNER_PADDING,
                    layoutManager.getDecoratedTop(child),
                    layoutManager.getDecoratedRight(child) - padding16dp + INNER_PADDING,
                    layoutManager.getDecoratedBottom(child));

            int childAdapterPosition = parent.getChildAdapterPosition(child);
            int itemCount = parent.getAdapter().getItemCount();

            // With padding16dp of 32 px the first item's top moves down 32 and others 16, the same
            // amounts getItemOffsets added, so the rectangle matches the child.
            bounds.top += (padding16dp / (childAdapterPosition == 0 ? 1 : 2)) + INNER_PADDING;
            bounds.bottom -= (padding16dp / (childAdapterPosition == itemCount - 1 ? 1 : 2)) + INNER_PADDING;

            // Origin moves to the centre of the top-left corner arc; the strip then runs along the
            // top edge for width minus both corner radii.
            c.translate(bounds.left + mCornerRadius, bounds.top + mCornerRadius);
            c.drawPath(mCornerShadowPath, cornerShadowPaint);
            c.drawRect(0, edgeShadowTop, bounds.width() - 2 * mCornerRadius,
                    -mCornerRadius, edgeShadowPaint);

            // Rotating 90 degrees and translating by minus (width - 2 * radius) in the rotated
            // frame puts the origin at the top-right corner, so the same path and strip draw the
            // right edge; the next two steps do the bottom and left.
            c.rotate(90f);
            c.translate(0, -bounds.width() + 2 * mCornerRadius);
            c.drawPath(mCornerShadowPath, cornerShadowPaint);
            c.drawRect(0, edgeShadowTop, bounds.height() - 2 * mCornerRadius,
                    -mCornerRadius, edgeShadowPaint);

            c.rotate(90f);
            c.translate(0, -bounds.height() + 2 * mCornerRadius);
            c.drawPath(mCornerShadowPath, cornerShadowPaint);
            c.drawRect(0, edgeShadowTop, bounds.width() - 2 * mCornerRadius,
                    -mCornerRadius, edgeShadowPaint);

            c.rotate(90f);
            c.translate(0, -bounds.width() + 2 * mCornerRadius);
            c.drawPath(mCornerShadowPath, cornerShadowPaint);
            c.drawRect(0, edgeShadowTop, bounds.height() - 2 * mCornerRadius,
                    -mCornerRadius, edgeShadowPaint);

            c.restoreToCount(restoreCount);
        }

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With padding16dp of 32 px the first item gets 32 on top and 16 below, middle items 16 on
        // each side, so the gap between two cards is 32, equal to the side margin.
        super.getItemOffsets(outRect, view, parent, state);
        int adapterPosition = parent.getChildAdapterPosition(view);
        int childCount = parent.getAdapter().getItemCount();
        int paddingTop = adapterPosition == 0 ? padding16dp : padding16dp / 2;
        int paddingBottom = adapterPosition == childCount - 1 ? padding16dp : padding16dp / 2;

        outRect.set(padding16dp, paddingTop, padding16dp, paddingBottom);
    }

    /**
     * Setup the shadow corners
     */
    private void buildShadowCorners() {
        // Builds a quarter ring in the upper-left quadrant between radius cornerRadius and
        // cornerRadius + shadowSize; even-odd fill keeps only the band between the two arcs.
        float innerCornerRadius = mCornerRadius;

        RectF innerBounds = new RectF(-innerCornerRadius, -innerCornerRadius,
                innerCornerRadius, innerCornerRadius);

        RectF outerBounds = new RectF(innerBounds);
        outerBounds.inset(-shadowSize, -shadowSize);

        if (mCornerShadowPath == null) {
            mCornerShadowPath = new Path();
        } else {
            mCornerShadowPath.reset();
        }

        mCornerShadowPath.setFillType(Path.FillType.EVEN_ODD);
        mCornerShadowPath.moveTo(-mCornerRadius, 0);
        mCornerShadowPath.rLineTo(-shadowSize, 0);
        // outer arc
        mCornerShadowPath.arcTo(outerBounds, 180f, 90f, false);
        // inner arc
        mCornerShadowPath.arcTo(innerBounds, 270f, -90f, false);
        mCornerShadowPath.close();

        // With cornerRadius 8 and shadowSize 4 this is 8 / 12, about 0.67, so the corner keeps the
        // start colour up to radius 8 and fades to the end colour at 12.
        float startRatio = mCornerRadius / (mCornerRadius + shadowSize);

        cornerShadowPaint.setShader(new RadialGradient(0, 0, mCornerRadius + shadowSize,
                new int[]{shadowStartColor, shadowStartColor, shadowEndColor},
                new float[]{0f, startRatio, 1f}, Shader.TileMode.CLAMP));

        // The gradient's midpoint falls at y = -cornerRadius, the strip's inner edge, so across
        // the strip the colour fades from start to end like the corner ring.
        edgeShadowPaint.setShader(new LinearGradient(0, -mCornerRadius + shadowSize, 0,
                -mCornerRadius - shadowSize,
                new int[]{shadowStartColor, shadowStartColor, shadowEndColor},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
    }
}
