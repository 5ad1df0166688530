/*
 * A FrameLayout that draws one order row by hand on a Canvas: a big-font title, then small-font
 * subtitle lines set out in columns. Two transparent child views cover the row as touch zones, and
 * their bounds are recomputed on each draw. setOptions must run before drawing because it supplies
 * the font sizes and the colors getColor uses. setData rebuilds the subtitle list from the header,
 * an optional partial-selection line, the extra options and the bottom lines, then invalidates.
 * The measured height grows with the number of subtitles.
 */
package nl.miribex.mpos.ui.orderlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalteto.epos.services.data.OrderComponent;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemInfoLine;

import info.javaperformance.money.Money;

import java.util.ArrayList;
import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class OrderItemLayout extends FrameLayout {
    protected static final float WEIGHT_QUANTITY = 0.6f;
    protected static final float WEIGHT_PRICE = 1.4f;
    protected static final float WEIGHT_TOTAL = 1.6f;
    protected static final float WEIGHT_SUBTITLE = 4.0f;
    private static final float WEIGHT_TOUCH_ZONE1 = 1f;
    private static final float WEIGHT_TOUCH_ZONE2 = 1f;
    /**
     * The padded width is split into this many grid units. With 760 px of effective width one unit
     * is 100 px, so the total column gets 160 px and the subtitle text 400 px.
     */
    protected static final float WEIGHT_LINE2_SUM = 7.6f;
    private static final float WEIGHT_TOUCH_SUM = WEIGHT_TOUCH_ZONE1 + WEIGHT_TOUCH_ZONE2;

    protected final int xPadding;
    protected final int yPadding;
    protected final TextPaint textPaint;
    protected float bigFontSize;
    protected float smallFontSize;
    protected OrderListOptions options;
    protected List<OrderComponent> subtitles;
    private String title;
    private int titleHighlight;
    private boolean singleTouchZone;
    private View touchZone1;
    private View touchZone2;


    public OrderItemLayout(Context context) {
        this(context, null);
    }

    public OrderItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; it is enabled here because all text is drawn by
        // hand.
        setWillNotDraw(false);
        xPadding = UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, 8f);
        yPadding = UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, 4f);
        textPaint = new TextPaint();
        textPaint.setColor(0xFF000000);
        textPaint.setAntiAlias(true);

        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable-item background so the touch zones show press feedback.
        getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);

        touchZone1 = new View(getContext());
        touchZone1.setId(R.id.action_order_item_zone1);
        touchZone1.setBackgroundResource(outValue.resourceId);
        // Both zones start out covering the whole row; adjustTouchZones narrows them later. Their
        // ids reach the click handler, which tells the two zones apart by them.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(touchZone1, layoutParams);

        touchZone2 = new View(getContext());
        touchZone2.setId(R.id.action_order_item_zone2);
        touchZone2.setBackgroundResource(outValue.resourceId);
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(touchZone2, layoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken from the spec as given and height is computed from the fonts. Example:
        // big 20 px, small 14 px, yPadding 4 px and 3 subtitles give 20 + 12 + 42 = 74 px.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) bigFontSize + yPadding * 3;
        if (subtitles != null) {
            int count = subtitles.size();
            if (count > 0) {
                height += (int) (smallFontSize * count);
            }
        }
        setMeasuredDimension(widthSize, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Zone bounds are set at draw time, when getWidth and getHeight hold the laid-out size.
        adjustTouchZones();
        int effectiveWidth = getWidth() - 2 * xPadding;
        float line2Grid = effectiveWidth / WEIGHT_LINE2_SUM;
        float yPosition = drawItem(canvas, effectiveWidth, line2Grid);
        drawSubtitles(canvas, yPosition, line2Grid);
    }

    public void setData(OrderItem orderItem, Money selection, boolean selectedForMix) {
        // Order matters: prepareForNewData creates the fresh subtitle list that setHeader and
        // addOrderLines then append to.
        prepareForNewData(selection, selectedForMix);
        setHeader(orderItem, selection);
        addOrderLines(orderItem.extraOptions());
        addOrderLines(orderItem.bottomLines());
        invalidate();
    }

    protected void prepareForNewData(Money selection, boolean selectedForMix) {
        setSelected(selection, selectedForMix);
        // A new list on every bind keeps lines from a recycled row out of the new one.
        subtitles = new ArrayList<>(2);
    }

    protected void setHeader(OrderItem orderItem, Money selection) {
        // The first top line's column1 becomes column1 of the header subtitle; it stays empty when
        // topLines is null.
        String plu="";
        if(orderItem.topLines()!=null){
            plu = orderItem.topLines().get(0).column1();
        }
        title = orderItem.column1();
        titleHighlight = orderItem.highlight();
        OrderItemInfoLine.Builder builder = new OrderItemInfoLine.Builder();
        builder.column1(plu).column2(orderItem.column2()).column3(orderItem.column3()).column4(orderItem.column4()).highlight(orderItem.highlight());
        subtitles.add(builder.build());
        // A second line is added only when there is a selection and it differs from the item's
        // quantity, for example 2 selected of 5, shown through the selected_format string.
        boolean isSelectedLess = (selection != null && selection.compareTo(orderItem.quantity()) != 0);
        if (isSelectedLess) {
            String s = String.format(getResources().getString(R.string.order_view_subtitle_selected_format), selection.toString(), orderItem.quantity().toString());
            builder = new OrderItemInfoLine.Builder();
            builder.column1(s).highlight(orderItem.highlight());
            subtitles.add(builder.build());
        }
    }

    protected void addOrderLines(List<? extends OrderComponent> orderLines) {
        if (orderLines != null) {
            subtitles.addAll(orderLines);
        }
    }

    public void setOptions(OrderListOptions options) {
        this.options = options;
        // Option sizes are scaled by display density. With density 2 and bigFontSize 18, the title
        // is drawn at 36 px.
        float scale = getResources().getDisplayMetrics().density;
        bigFontSize = options.bigFontSize() * scale;
        smallFontSize = options.smallFontSize() * scale;
    }

    public void setSelectable(boolean value) {
        touchZone1.setEnabled(value);
        touchZone2.setEnabled(value);
    }

    public void setSingleTouchZone(boolean value) {
        singleTouchZone = value;
    }

    protected void adjustTouchZones() {
        int w = getWidth();
        int h = getHeight();
        // In single-zone mode zone1 spans the full width and zone2 collapses to zero width at the
        // right edge. Otherwise the row is split at half; for w = 600 that gives zone1 0–300 and
        // zone2 300–600.
        if (singleTouchZone) {
            touchZone1.setRight(w);
            touchZone2.setLeft(w);
        } else {
            float touch1Place = (w / 2f) * WEIGHT_TOUCH_ZONE1;
            touchZone1.setRight((int) touch1Place);
            touchZone2.setLeft((int) touch1Place);
        }
        // The zones are stretched to the full row height once a subtitle list exists, which
        // setData always creates.
        if (hasAnySubtitles()) {
            touchZone1.setBottom(h);
            touchZone2.setBottom(h);
        }
    }

    protected float drawItem(Canvas canvas, int width, float gridX) {
        // The title's baseline is bigFontSize. The returned value is the first subtitle baseline,
        // bigFontSize + smallFontSize + yPadding.
        textPaint.setColor(getColor(titleHighlight));
        if (StringUtils.isNotBlank(title)) {
            textPaint.setTextSize(bigFontSize);
            textPaint.setTextAlign(Paint.Align.LEFT);
            CharSequence text = TextUtils.ellipsize(title, textPaint, width, TextUtils.TruncateAt.END);
            canvas.drawText(text, 0, text.length(), xPadding, bigFontSize, textPaint);
        }
        float y = bigFontSize + smallFontSize + yPadding;
        return y;
    }

    /**
     * Columns are placed right to left. column4 is right-aligned at the right padding, column3 is
     * right-aligned 1.6 units further left, and column2 starts 2 more units left. column1 is
     * left-aligned at xPadding and cut to 4 units. Example: width 776, xPadding 8, unit 100 gives
     * column4 at 768, column3 at 608, column2 from 408, and column1 from 8 up to 400 px.
     */
    protected void drawSubtitles(Canvas canvas, float yPosition, float gridX) {
        textPaint.setTextSize(smallFontSize);
        float columnsWidth = gridX * WEIGHT_SUBTITLE;
        if (subtitles != null) {
            for (OrderComponent orderLine : subtitles) {
                textPaint.setColor(getColor(orderLine.highlight()));
                textPaint.setTextAlign(Paint.Align.RIGHT);
                float rightEdge = getWidth() - xPadding;
                if (orderLine.column4() != null) {
                    canvas.drawText(orderLine.column4(), rightEdge, yPosition, textPaint);
                }
                rightEdge -= gridX * WEIGHT_TOTAL;
                if (orderLine.column3() != null) {
                    canvas.drawText(orderLine.column3(), rightEdge, yPosition, textPaint);
                }
                rightEdge -= gridX * 2f;
                if (orderLine.column2() != null) {
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(orderLine.column2(), rightEdge, yPosition, textPaint);
                }
                if (orderLine.column1() != null) {
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    CharSequence text = TextUtils.ellipsize(orderLine.column1(), textPaint, columnsWidth, TextUtils.TruncateAt.END);
                    canvas.drawText(text, 0, text.length(), xPadding, yPosition, textPaint);
                }
                // Each line moves down by smallFontSize, matching the height that onMeasure adds
                // per subtitle.
                yPosition += smallFontSize;
            }
        }
    }

    protected boolean hasAnySubtitles() {
        return subtitles != null;
    }

    protected void setSelected(Money selection, boolean selectedForMix) {
        // The mix row gets the orange drawable and all others the dark one. The activated state is
        // set when the row has any selection or is the mixing row.
        if (selectedForMix) {
            setBackground(getResources().getDrawable(R.drawable.activated_background_orange));
        } else {
            setBackground(getResources().getDrawable(R.drawable.activated_background_dark));
        }
        setActivated((selection != null) || selectedForMix);
    }

    protected int getColor(int highLight) {
        int colorCode;
        // Highlight codes: 0 uses the disabled color from options, 1 and any unknown code use the
        // enabled color, and 2 and 3 use fixed opaque colors.
        switch (highLight) {
            case 0:
                colorCode = options.disabledColor();
                break;
            case 1:
                colorCode = options.enabledColor();
                break;
            case 2:
                colorCode = 0xFFFF6A00;
                break;
            case 3:
                colorCode = 0xFFFF0000;
                break;
            default:
                colorCode = options.enabledColor();
        }
        return colorCode;
    }
}
