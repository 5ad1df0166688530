/*
 * Display settings for the order list. Font sizes come from Settings when the Builder is
 * constructed, and flags are set through chainable Builder methods. Text colors come either from
 * light color resources via useWhiteTheme or from current theme attributes at build time. The
 * Builder writes into a single instance and build returns that same instance.
 */
package nl.miribex.mpos.ui.orderlist;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;

public class OrderListOptions {

    private float smallFontSize;
    private float bigFontSize;
    private boolean markNewItem;
    private boolean selectLastItem;
    private int enabledColor;
    private int disabledColor;
    private boolean singleTouchZone;

    private OrderListOptions() {
    }

    public float bigFontSize() {
        return bigFontSize;
    }

    @ColorInt
    public int enabledColor() {
        return enabledColor;
    }

    @ColorInt
    public int disabledColor() {
        return disabledColor;
    }

    public boolean markNewItem() {
        return markNewItem;
    }

    public boolean selectLastItem() {
        return selectLastItem;
    }

    public boolean singleTouchZone() {
        return singleTouchZone;
    }

    public float smallFontSize() {
        return smallFontSize;
    }

    public static class Builder {
        private final OrderListOptions mOptions;
        private final Context mContext;

        public Builder(Context context, Settings settings) {
            mContext = context;
            mOptions = new OrderListOptions();
            mOptions.bigFontSize = settings.getFloat(Settings.Meta.ORDER_FONTSIZE1);
            mOptions.smallFontSize = settings.getFloat(Settings.Meta.ORDER_FONTSIZE2);
        }

        public OrderListOptions build() {
            // A zero enabledColor means useWhiteTheme was not called, so both colors are resolved
            // from the theme instead.
            if (mOptions.enabledColor == 0) {
                // The array order fixes the indices, 0 for enabled and 1 for disabled; a missing
                // attribute yields 0.
                TypedArray a = mContext.getTheme().obtainStyledAttributes(new int[]{R.attr.order_item_default, R.attr.order_item_disabled});
                mOptions.enabledColor = a.getColor(0, 0);
                mOptions.disabledColor = a.getColor(1, 0);
                a.recycle();
            }
            return mOptions;
        }

        public Builder markNewItem(boolean value) {
            mOptions.markNewItem = value;
            return this;
        }

        public Builder selectLastItem(boolean value) {
            mOptions.selectLastItem = value;
            return this;
        }

        public Builder singleTouchZone(boolean value) {
            mOptions.singleTouchZone = value;
            return this;
        }

        public Builder useWhiteTheme() {
            Resources resources = mContext.getResources();
            // Sets both colors here, so build skips the theme lookup.
            mOptions.enabledColor = resources.getColor(R.color.order_item_default_light);
            mOptions.disabledColor = resources.getColor(R.color.order_item_disabled_light);
            return this;
        }
    }
}
