/*
 * Snapshots an order item's id, sequence, status, price and discount with a chosen quantity, and
 * flags whether that quantity covers part or all of the item's own quantity.
 */
package com.zalteto.epos.services.data;

import info.javaperformance.money.Money;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public class OrderItemSelection implements Serializable {

    public final UUID id;
    public final int orderSequence;
    public final OrderStatus status;
    public final Money quantity;
    public final boolean hasSubSelection;
    public final boolean isAllSelected;
    public final Money price;
    public final Discount discount;

    public OrderItemSelection(OrderItem oi, Money quantity) {
        this.id = oi.id();
        this.orderSequence = oi.orderSequence();
        this.status = oi.status();
        this.quantity = quantity;
        // E.g. item quantity 3: selecting 2 sets hasSubSelection, 3 sets isAllSelected, and 4 sets
        // neither flag.
        this.hasSubSelection = ObjectUtils.compare(oi.quantity(), quantity) > 0;
        this.isAllSelected = ObjectUtils.compare(oi.quantity(), quantity) == 0;
        this.price = oi.price();
        this.discount = oi.discount();
    }
}
