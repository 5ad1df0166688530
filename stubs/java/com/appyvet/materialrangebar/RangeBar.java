/*
 * Stand-in for the material range bar library (com.appyvet.materialrangebar, not served): a small
 * working view with the members the app calls. A bar of ticks from mrb_tickStart to mrb_tickEnd
 * (step mrb_tickInterval) with a left and a right pin; a touch moves the nearer pin to the nearest
 * tick. Each pin change is reported to the listener with the pins' indices and tick values.
 */
package com.appyvet.materialrangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import nl.miribex.mpos.R;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float tickStart = 0;
    private float tickEnd = 5;
    private float tickInterval = 1;
    private int leftIndex;
    private int rightIndex;
    private IRangeBarFormatter formatter;
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the tick start, end and interval are read from XML; the library's bar also reads
        // its colour, size and pin attributes, which this stub ignores.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar);
        tickStart = a.getFloat(R.styleable.RangeBar_mrb_tickStart, tickStart);
        tickEnd = a.getFloat(R.styleable.RangeBar_mrb_tickEnd, tickEnd);
        tickInterval = a.getFloat(R.styleable.RangeBar_mrb_tickInterval, tickInterval);
        a.recycle();
        rightIndex = getTickCount() - 1;
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    private int getTickCount() {
        return (int) ((tickEnd - tickStart) / tickInterval) + 1;
    }

    private String valueAt(int index) {
        float value = tickStart + index * tickInterval;
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        if (leftPinIndex < 0 || rightPinIndex >= getTickCount() || leftPinIndex > rightPinIndex) {
            throw new IllegalArgumentException("Pin index left " + leftPinIndex + ", right " + rightPinIndex
                    + " out of bounds. Check that it is greater than the minimum ("
                    + 0 + ") and less than the maximum value (" + (getTickCount() - 1) + ")");
        }
        leftIndex = leftPinIndex;
        rightIndex = rightPinIndex;
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, valueAt(leftIndex), valueAt(rightIndex));
        }
        invalidate();
    }

    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        setRangePinsByIndices(Math.round((leftPinValue - tickStart) / tickInterval),
                Math.round((rightPinValue - tickStart) / tickInterval));
    }

    private float xOf(int index) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + w * index / Math.max(1, getTickCount() - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        int index = Math.round((event.getX() - getPaddingLeft()) / Math.max(1f, w) * (getTickCount() - 1));
        index = Math.max(0, Math.min(getTickCount() - 1, index));
        int left = leftIndex;
        int right = rightIndex;
        if (Math.abs(index - left) <= Math.abs(index - right) && index <= right) {
            left = index;
        } else {
            right = Math.max(index, left);
        }
        if (left != leftIndex || right != rightIndex) {
            setRangePinsByIndices(left, right);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * Draws a flat line with two dots and plain text above them; the library draws tick marks and
     * pin bubbles instead.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * 0.7f;
        float radius = getHeight() * 0.12f;
        paint.setStrokeWidth(radius / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(0), y, xOf(getTickCount() - 1), y, paint);
        paint.setColor(Color.rgb(0, 121, 107));
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint);
        for (int index : new int[]{leftIndex, rightIndex}) {
            canvas.drawCircle(xOf(index), y, radius, paint);
            String text = formatter != null ? formatter.format(valueAt(index)) : valueAt(index);
            canvas.drawText(text, xOf(index) - paint.measureText(text) / 2, y - 2 * radius, paint);
        }
    }
}
