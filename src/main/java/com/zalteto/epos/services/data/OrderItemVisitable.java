/*
 * Lets an order item type dispatch itself to a visitor and return its result.
 */
package com.zalteto.epos.services.data;

public interface OrderItemVisitable {
    <T> T accept(OrderItemVisitor<T> visitor);
}
