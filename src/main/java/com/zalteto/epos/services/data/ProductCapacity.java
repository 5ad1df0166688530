/*
 * Stock settings for one menu item: current amount, an attention level, a daily reset switch and a
 * smartTap number, held in public final fields. Values are gathered in the nested Builder;
 * newBuilder copies an existing capacity into a fresh Builder so one field can be changed and a
 * new instance built, leaving the original as it was.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.util.UUID;

public class ProductCapacity implements Serializable {

    public static class Builder {
        private UUID menuItemId;
        /**
         * Starts at -1 instead of 0, so a capacity built without calling amount reports -1, which
         * stays distinct from an explicit amount(0).
         */
        private int stockAmount = -1;
        private int attentionLevel;
        private boolean dailyReset;
        private int smartTap;

        public Builder() {
        }

        private Builder(ProductCapacity prev) {
            this.menuItemId = prev.menuItemId;
            this.stockAmount = prev.stockAmount;
            this.attentionLevel = prev.attentionLevel;
            this.dailyReset = prev.dailyReset;
            this.smartTap = prev.smartTap;
        }

        public ProductCapacity build() {
            return new ProductCapacity(this);
        }

        /**
         * Stores into stockAmount; any int is accepted, negatives included.
         */
        public Builder amount(int amount) {
            this.stockAmount = amount;
            return this;
        }

        public Builder attentionLevel(int attentionLevel) {
            this.attentionLevel = attentionLevel;
            return this;
        }

        public Builder dailyReset(boolean dailyReset) {
            this.dailyReset = dailyReset;
            return this;
        }

        public Builder menuItemId(UUID menuItemId) {
            this.menuItemId = menuItemId;
            return this;
        }

        public Builder smartTap(int smartTap) {
            this.smartTap = smartTap;
            return this;
        }
    }

    public final UUID menuItemId;
    public final int stockAmount;
    public final int attentionLevel;
    public final boolean dailyReset;
    public final int smartTap;

    private ProductCapacity(Builder builder) {
        this.menuItemId = builder.menuItemId;
        this.stockAmount = builder.stockAmount;
        this.attentionLevel = builder.attentionLevel;
        this.dailyReset = builder.dailyReset;
        this.smartTap = builder.smartTap;
    }

    /**
     * Every field is a primitive or a UUID, so the copy shares no mutable state with this
     * instance.
     */
    public Builder newBuilder() {
        return new ProductCapacity.Builder(this);
    }
}
