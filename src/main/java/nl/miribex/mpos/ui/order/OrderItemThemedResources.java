/*
 * Holds two color resource ids for order item rows, a default one and a disabled one, not resolved
 * color values.
 */
package nl.miribex.mpos.ui.order;

import android.content.Context;

import nl.miribex.mpos.R;

public class OrderItemThemedResources {

    public final int defaultColor;
    public final int disabledColor;

    public OrderItemThemedResources(Context context) {
        defaultColor = R.color.order_item_default_light;
        disabledColor = R.color.order_item_disabled_light;
    }
}
