/*
 * Stateless shared visitor that answers true only for a FrenchOrderItem; plain order items and
 * promotion items both give false, and a promotion's inner items are not looked at.
 */
package nl.miribex.mpos.ui;

import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemVisitor;
import com.zalteto.epos.services.data.PromotionsOrderItem;

/**
 * Returns true when the given OrderItem has a FrenchOrderItem type
 */
public class FrenchOrderItemTypeVisitor implements OrderItemVisitor<Boolean> {

    /**
     * The visitor has no state, so the single instance from instance() is reused for every call.
     */
    private static final FrenchOrderItemTypeVisitor VISITOR = new FrenchOrderItemTypeVisitor();

    public static FrenchOrderItemTypeVisitor instance() {
        return VISITOR;
    }

    private FrenchOrderItemTypeVisitor() {
    }

    @Override
    public Boolean acceptOrderItem(OrderItem item) {
        return false;
    }

    @Override
    public Boolean acceptFrenchItem(FrenchOrderItem item) {
        return true;
    }

    @Override
    public Boolean acceptPromotionItem(PromotionsOrderItem item) {
        return false;
    }
}
