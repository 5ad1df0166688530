package nl.miribex.mpos.ui.orderlist;

import android.content.Context;
import android.util.AttributeSet;

import com.zalteto.epos.services.data.FrenchMenuItem;
import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.OrderItem;

import info.javaperformance.money.Money;

/**
 * Based on {@link OrderItemLayout}. 
 * <p/>Implements support for french-items (product-menu with combinations). Expects a
 * {@link FrenchOrderItem}.
 */
public class FrenchItemLayout extends OrderItemLayout {

    /** Instantiate programmatically */
    public FrenchItemLayout(Context context) {
        this(context, null);
    }

    /** Instantiate via layout xml */
    public FrenchItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void setData(OrderItem item, Money selectedQty, boolean newItem) {

        // Clears the previous lines first, because a recycled layout would otherwise add to old
        // content.
        prepareForNewData(selectedQty, newItem);

        // put item-title, qty, price etc. in title line
        setHeader(item, selectedQty);

        // place inner-items and their options in subtitle lines
        setInnerItems(item);

        // additional info will be put in link-lines
        addOrderLines(item.bottomLines());

        // Forces a redraw so the rebuilt lines are painted.
        invalidate();
    }

    private void setInnerItems(OrderItem item) {
        // Throws ClassCastException if the item is not a FrenchOrderItem.
        FrenchOrderItem fr_item = (FrenchOrderItem) item;
        // With null menu items only the header and the item's own bottom lines are shown.
        if (fr_item.menuItems() != null) {
            for (FrenchMenuItem innerItem : fr_item.menuItems()) {

                // The item-name line, etc
                subtitles.add(innerItem);

                // regular options
                addOrderLines(innerItem.topLines());

                // only set if there are any remarks, deposits, etc that need to be added to this inner-item
                addOrderLines(innerItem.extraOptions());

                // additional info will be put in link-lines
                addOrderLines(innerItem.bottomLines());
            }
        }
    }
}
