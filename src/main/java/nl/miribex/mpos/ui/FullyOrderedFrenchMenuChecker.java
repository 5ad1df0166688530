/*
 * Decides whether every item in an order counts as fully ordered. Plain items always pass, french
 * items pass only when isFullyOrdered, and promotions pass only when all their inner items pass.
 * The check stops at the first failing item, and an order with no items returns true.
 */
package nl.miribex.mpos.ui;

import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemVisitor;
import com.zalteto.epos.services.data.PromotionsOrderItem;

public class FullyOrderedFrenchMenuChecker {

    private static final OrderItemVisitor<Boolean> VISITOR = new OrderItemVisitor<Boolean>() {
        @Override
        public Boolean acceptOrderItem(OrderItem item) {
            return true;
        }

        @Override
        public Boolean acceptFrenchItem(FrenchOrderItem item) {
            return item.isFullyOrdered();
        }

        @Override
        public Boolean acceptPromotionItem(PromotionsOrderItem item) {
            // Recurses with the same VISITOR, so nested promotions are checked at any depth; a
            // promotion with no inner items passes.
            for (OrderItem innerItem : item.promotions())
                if (!innerItem.accept(VISITOR))
                    return false;
            return true;
        }
    };

    private static final FullyOrderedFrenchMenuChecker CHECKER = new FullyOrderedFrenchMenuChecker();

    public static boolean check(OrderData orderData) {
        return CHECKER.accept(orderData);
    }

    private FullyOrderedFrenchMenuChecker() {
    }

    private boolean accept(OrderData data) {
        for (OrderItem item : data.items()) {
            if (!item.accept(VISITOR))
                return false;
        }
        return true;
    }
}
