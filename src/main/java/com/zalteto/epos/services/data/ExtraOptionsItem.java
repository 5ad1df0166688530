/*
 * Menu item extended with order data: quantity, price, workflow text, seven search and column
 * strings and a highlight value. Instances come from its Builder, which extends MenuItem.Builder
 * so inherited fields are set the same way, or from the constructor that wraps an existing
 * MenuItem with default order values; newBuilder() copies every field for editing.
 */
package com.zalteto.epos.services.data;

import info.javaperformance.money.Money;

import java.io.Serializable;
import java.util.Locale;

public class ExtraOptionsItem extends MenuItem implements Serializable, OrderComponent {
    private final int quantity;
    private final Money price;
    private final String workflow;
    private final String search1, column1, column2, column3, column4, search6, search7;
    private final  int highlight;


    /**
     * A null price becomes Money.ZERO here, so price() never returns null.
     */
    private ExtraOptionsItem(Builder b) {
        super(b);
        this.quantity = b.quantity;
        this.price = b.price != null ? b.price : Money.ZERO;
        this.workflow = b.workflow;
        search1 = b.search1;
        column1 = b.column1;
        column2 = b.column2;
        column3 = b.column3;
        column4 = b.column4;
        search6 = b.search6;
        search7 = b.search7;
        highlight = b.highlight;
    }

    /**
     * Wraps a plain MenuItem by copying it through MenuItem.Builder, then sets quantity 1, zero
     * price, empty workflow, null search and column strings and highlight 1.
     */
    public ExtraOptionsItem(MenuItem parent) {
        super(new MenuItem.Builder(parent));
        this.quantity = 1;
        this.price = Money.ZERO;
        this.workflow = "";
        search1 = null;
        column1 = null;
        column2 = null;
        column3 = null;
        column4 = null;
        search6 = null;
        search7 = null;
        highlight = 1;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public Money price() {
        return price;
    }

    public int quantity() {
        return quantity;
    }

    public String workflow() {
        return this.workflow;
    }

    /**
     * Adds the quantity only when above 1, e.g. title "Chips" with quantity 3 gives "Chips x3",
     * while 1 or less gives the bare title; Locale.US keeps the number in ASCII digits.
     */
    public String toString() {
        return quantity > 1 ? String.format(Locale.US, "%s x%d", title(), quantity()) : title();
    }

    public String search1() {
        return search1;
    }

    public String column1() {
        return column1;
    }

    public String column2() {
        return column2;
    }

    public String column3() {
        return column3;
    }

    public String column4() {
        return column4;
    }

    public String search6() {
        return search6;
    }

    public String search7() {
        return search7;
    }

    public int highlight() {
        return highlight;
    }


    public static class Builder extends MenuItem.Builder implements OrderComponent.OrderComponentBuilder {
        private int quantity;
        private Money price;
        private String workflow;

        private String search1, column1, column2, column3, column4, search6, search7;
        private int highlight;

        /**
         * Quantity defaults to 1 but highlight to 0, unlike the MenuItem constructor, which sets
         * 1; a price left null becomes zero at build.
         */
        public Builder() {
            quantity = 1;
        }

        /**
         * Passes the item to MenuItem.Builder to copy the inherited fields, then copies the fields
         * declared here.
         */
        private Builder(ExtraOptionsItem clone) {
            super(clone);
            quantity = clone.quantity;
            price = clone.price;
            workflow = clone.workflow;

            search1 = clone.search1;
            column1 = clone.column1;
            column2 = clone.column2;
            column3 = clone.column3;
            column4 = clone.column4;
            search6 = clone.search6;
            search7 = clone.search7;
            highlight = clone.highlight;
        }

        public ExtraOptionsItem build() {
            return new ExtraOptionsItem(this);
        }

        public Builder price(Money p) {
            this.price = p;
            return this;
        }

        public Builder quantity(int qty) {
            this.quantity = qty;
            return this;
        }

        public Builder workflow(String workflow) {
            this.workflow = workflow;
            return this;
        }

        public Builder search1(String s) {
            this.search1 = s;
            return this;
        }

        public Builder column1(String s) {
            this.column1 = s;
            return this;
        }

        public Builder column2(String s) {
            this.column2 = s;
            return this;
        }

        public Builder column3(String s) {
            this.column3 = s;
            return this;
        }

        public Builder column4(String s) {
            this.column4 = s;
            return this;
        }

        public Builder search6(String s) {
            this.search6 = s;
            return this;
        }

        public Builder search7(String s) {
            this.search7 = s;
            return this;
        }

        /**
         * Overrides the supertype's highlight setter and returns this Builder type so chaining
         * keeps the subclass setters.
         */
        @Override
        public Builder highlight(int h) {
            this.highlight = h;
            return this;
        }
    }
}
