/*
 * Decides whether the mix-items action applies by looking at the most recently added new sales
 * item. It scans the items from the end, takes the first one with type SALES and status NEW, and
 * returns true only if that item is not a french order item. Orders with no such item return
 * false.
 */
package nl.miribex.mpos.ui;

import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderStatus;
import com.zalteto.epos.services.data.OrderType;

public class MixItemsActionChecker {

    private static final MixItemsActionChecker CHECKER = new MixItemsActionChecker();

    public static boolean check(OrderData orderData) {
        return CHECKER.accept(orderData);
    }

    private MixItemsActionChecker() {
    }

    private boolean accept(OrderData data) {
        // true only if the last new sales item is not a french order item
        for (int i=data.items().size()-1; i>=0; i--) {
            OrderItem orderItem = data.items().get(i);
            if (orderItem.hasType(OrderType.SALES) && orderItem.hasStatus(OrderStatus.NEW))
                return !orderItem.accept(FrenchOrderItemTypeVisitor.instance());
        }
        return false;
    }
}
