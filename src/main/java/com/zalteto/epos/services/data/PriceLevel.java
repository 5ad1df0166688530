/*
 * Immutable, Serializable price level assembled through Builder, holding an id, a display name, a
 * number and an active flag. The id and the number are kept as separate values and may differ.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;

/**
 * Price level that an order can be set to. An id of -1 stands for "clear the price level".
 */
public class PriceLevel implements Serializable {
    private final int id;
    private final String name;
    private final int number;
    private final boolean active;

    private PriceLevel(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.number = builder.number;
        this.active = builder.active;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    /** True for the level the current order already uses. */
    public boolean isActive() {
        return active;
    }

    public static class Builder {
        /**
         * Unset builder fields keep Java's defaults: id 0, number 0, name null and active false. A
         * level built without id(...) therefore gets id 0, not -1.
         */
        private int id;
        private String name;
        private int number;
        private boolean active;

        public PriceLevel build() {
            return new PriceLevel(this);
        }

        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder number(int number) {
            this.number = number;
            return this;
        }

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }
    }
}
