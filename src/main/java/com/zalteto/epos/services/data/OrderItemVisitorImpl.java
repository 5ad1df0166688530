/*
 * Base visitor that routes French and promotion items to acceptOrderItem, so a subclass only has
 * to implement that one method unless it overrides these.
 */
package com.zalteto.epos.services.data;

public abstract class OrderItemVisitorImpl<T> implements OrderItemVisitor<T> {
    @Override
    public T acceptFrenchItem(FrenchOrderItem frenchOrderItem) {
        return acceptOrderItem(frenchOrderItem);
    }

    @Override
    public T acceptPromotionItem(PromotionsOrderItem promotionsOrderItem) {
        return acceptOrderItem(promotionsOrderItem);
    }
}
