/*
 * Describes a display-only line attached to an order item: the text columns, search fields and
 * highlight value that OrderComponent requires, with no price, quantity or status. The constructor
 * is private, so lines are made through the nested Builder, and OrderItem.Builder collects them
 * into an item's top and bottom lists.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;

public class OrderItemInfoLine implements Serializable, OrderComponent {
    //OrderComponent
    private final String search1;
    private final String column1;
    private final String column2;
    private final String column3;
    private final String column4;
    private final String search6;
    private final String search7;
    private final int highlight;
    
    /**
     * Copies the builder's values with no defaults, so unset text fields are null and highlight is
     * 0.
     */
    private OrderItemInfoLine(Builder b) {
        search1 = b.search1;
        column1 = b.column1;
        column2 = b.column2;
        column3 = b.column3;
        column4 = b.column4;
        search6 = b.search6;
        search7 = b.search7;
        highlight = b.highlight;
    }

    @Override
    public String search1() {
        return search1;
    }

    @Override
    public String column1() {
        return column1;
    }

    @Override
    public String column2() {
        return column2;
    }

    @Override
    public String column3() {
        return column3;
    }

    @Override
    public String column4() {
        return column4;
    }

    @Override
    public String search6() {
        return search6;
    }

    @Override
    public String search7() {
        return search7;
    }


    @Override
    public int highlight() {
        return highlight;
    }
    
    /**
     * Unlike OrderItem.Builder, each setter returns the OrderComponentBuilder interface type, so a
     * result typed as OrderItemInfoLine comes from calling build() on a variable of type Builder
     * rather than at the end of a setter chain.
     */
    public static class Builder implements OrderComponent.OrderComponentBuilder {
        //OrderComponent
        private String search1;
        private String column1;
        private String column2;
        private String column3;
        private String column4;
        private String search6;
        private String search7;
        private int highlight;
        
        @Override
        public OrderComponent.OrderComponentBuilder search1(String val) {
            search1 = val;
            return this;
        }
        
        @Override
        public OrderComponent.OrderComponentBuilder column1(String val) {
            column1 = val;
            return this;
        }
        
        @Override
        public OrderComponent.OrderComponentBuilder column2(String val) {
            column2 = val;
            return this;
        }
        
        @Override
        public OrderComponent.OrderComponentBuilder column3(String val) {
            column3= val;
            return this;
        }
        
        @Override
        public OrderComponent.OrderComponentBuilder column4(String val) {
            column4 = val;
            return this;
        }
        
        @Override
        public OrderComponent.OrderComponentBuilder search6(String val) {
            search6 = val;
            return this;
        }
        
        @Override
        public OrderComponent.OrderComponentBuilder search7(String val) {
            search7 = val;
            return this;
        }


        @Override
        public OrderComponent.OrderComponentBuilder highlight(int val) {
            highlight = val;
            return this;
        }
        
        
        /**
         * Each call produces a new line from the current values; the line holds only strings and
         * an int, so later setter calls on a reused builder leave lines already built unchanged.
         */
        public OrderItemInfoLine build() {
            return new OrderItemInfoLine(this);
        }
    }
}
