/*
 * Discount definition carrying a Money value that is either a percentage or an amount, display
 * text, an editable flag, a group, a Type and an optional fixed-discount id. Instances come from
 * Builder, or from the no-argument constructor for a blank, editable, zero percentage discount;
 * newBuilder() copies every field so a variant can be made from an existing discount.
 */
package com.zalteto.epos.services.data;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import java.io.Serializable;
import java.util.UUID;

public class Discount implements Serializable {
    private final UUID id;
    private final Money value;
    private final String valueText;
    private final boolean isEditable, isPercent;
    /**
     * group and type are not final, but nothing in this class changes them after construction.
     */
    private int group;
    private Type type;
    private final UUID fixedDiscountId;

    private Discount(Builder b) {
        this.id = b.id;
        this.value = b.value;
        this.valueText = b.valueText;
        this.isEditable = b.isEditable;
        this.isPercent = b.isPercent;
        this.group = b.group;
        this.type = b.type;
        this.fixedDiscountId = b.fixedDiscountId;
    }

    public Discount() {
        this.id = null;
        this.value = MoneyFactory.fromUnits(0, 2);
        this.valueText = "";
        this.isEditable = true;
        this.isPercent = true;
        this.group = 0;
        this.type = Type.FREE;
        this.fixedDiscountId = null;

    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public UUID id() {
        return id;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isPercent() {
        return isPercent;
    }

    public int group() {
        return this.group;
    }

    public Type type() {
        return this.type;
    }

    public Money value() {
        return value;
    }

    public String valueText() {
        return valueText;
    }

    public UUID fixedDiscountId() {
        return fixedDiscountId;
    }

    @Override
    public String toString() {
        // Returns valueText, which is null for a builder-made discount that never had valueText
        // set.
        return this.valueText;
    }

    public enum Type {
        FREE, DEFINED, OTHER, DELETE
    }

    public static class Builder {
        private UUID id,fixedDiscountId;
        private Money value;
        private boolean isEditable;
        private boolean isPercent;
        private String valueText;
        private int group;
        private Type type;

        /**
         * Defaults are editable, percentage, FREE and group 0; value stays null so build() can
         * choose it.
         */
        public Builder() {
            this.isEditable = true;
            this.isPercent = true;
            this.type = Type.FREE;
            this.group = 0;
        }

        private Builder(Discount o) {
            this.id = o.id;
            this.value = o.value;
            this.isEditable = o.isEditable;
            this.isPercent = o.isPercent;
            this.valueText = o.valueText;
            this.group = o.group;
            this.type = o.type;
            this.fixedDiscountId = o.fixedDiscountId;
        }

        /**
         * A missing value is filled from the editable flag: editable gives 0 units, non-editable
         * gives 10000 units, both at precision 2. The default is written back into the builder, so
         * isEditable(false).build() followed by isEditable(true).build() still gives 10000 units.
         */
        public Discount build() {
            if(value == null) {
                value = MoneyFactory.fromUnits(isEditable ? 0L : 10000L, 2);
            }
            return new Discount(this);
        }

        public Builder isEditable(boolean v) {
            this.isEditable = v;
            return this;
        }

        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder group(int group) {
            this.group = group;
            return this;
        }

        public Builder type(Type t) {
            this.type = t;
            return this;
        }

        /**
         * Value and its percent flag are set together, so the builder cannot change one without
         * the other.
         */
        public Builder value(Money value, boolean percent) {
            this.value = value;
            this.isPercent = percent;
            return this;
        }

        public Builder valueText(String s) {
            this.valueText = s;
            return this;
        }

        public Builder fixedDiscountId(UUID fixedDiscountId) {
            this.fixedDiscountId = fixedDiscountId;
            return this;
        }
    }
}
