/*
 * Visitor with one callback for each of three order item kinds, each returning a T.
 */
package com.zalteto.epos.services.data;

public interface OrderItemVisitor<T> {
    T acceptOrderItem(OrderItem orderItem);
    T acceptFrenchItem(FrenchOrderItem frenchOrderItem);
    T acceptPromotionItem(PromotionsOrderItem promotionsOrderItem);
}
