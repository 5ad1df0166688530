/*
 * Holds one page of order summaries plus the offsets of the previous and next page, assembled
 * through the nested Builder. A fresh Builder collects items with order or append; newBuilder
 * seeds a Builder with a copy of the current list and offsets, so a page can be extended without
 * touching the original. items hands out a read-only view of the stored list.
 */
package com.zalteto.epos.services.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderSummaryData {
    public static class Builder {
        private final List<OrderSummaryItem> orders;
        private int previousPageOffset;
        private int nextPageOffset;

        /**
         * count only sizes the initial capacity of the list; it does not limit how many items can
         * be added.
         */
        public Builder(int count) {
            orders = new ArrayList<>(count);
        }

        protected Builder(OrderSummaryData copy) {
            this.previousPageOffset = copy.previousPageOffset;
            this.nextPageOffset = copy.nextPageOffset;
            this.orders = new ArrayList<>(copy.orders);
        }

        public OrderSummaryData build() {
            return new OrderSummaryData(this);
        }

        public Builder append(List<OrderSummaryItem> orderItems) {
            orders.addAll(orderItems);
            return this;
        }

        public Builder nextPage(int nextPageOffset) {
            this.nextPageOffset = nextPageOffset;
            return this;
        }

        public Builder order(OrderSummaryItem order) {
            orders.add(order);
            return this;
        }

        public Builder previousPage(int previousPageOffset) {
            this.previousPageOffset = previousPageOffset;
            return this;
        }
    }

    private final int previousPageOffset;
    private final int nextPageOffset;
    private final List<OrderSummaryItem> orders;

    protected OrderSummaryData(OrderSummaryData.Builder builder) {
        this.previousPageOffset = builder.previousPageOffset;
        this.nextPageOffset = builder.nextPageOffset;
        // The builder's list is taken as is, not copied, so items added through the same Builder
        // after build also appear in this instance.
        this.orders = builder.orders;
    }

    public OrderSummaryData.Builder newBuilder() {
        return new OrderSummaryData.Builder(this);
    }

    public int nextPage() {
        return nextPageOffset;
    }

    public OrderSummaryItem item(int position) {

        // Positions at or past the end return null instead of throwing, while a negative position
        // still reaches get and throws.
        return position < orders.size() ? orders.get(position) : null;
    }

    public List<OrderSummaryItem> items() {
        return Collections.unmodifiableList(orders);
    }

    public int previousPage() {
        return previousPageOffset;
    }

    public int size() {
        return orders.size();
    }
}
