/*
 * Summary row for one order as shown in a list: identifiers, totals held as strings, timestamps,
 * names, a type and a set of flag attributes. Instances come only from the nested Builder;
 * newBuilder copies every field and the flag set into a new Builder, so a changed copy can be
 * built while the original keeps its values. Two nested enums are defined here, OrderType parsed
 * from JSON text and Attributes for the flags. isTransaction and showReportView are worked out
 * from the type and the local flag on each call.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class OrderSummaryItem implements Serializable {

    /**
     * This nested enum shadows the top-level OrderType of the same package, so a bare OrderType
     * anywhere inside this class means this one.
     */
    public enum OrderType {

        CONSUMPTION,
        DEPOSIT,
        WITHDRAWAL;

        /**
         * Matches the exact, case-sensitive constant name; any other text throws
         * IllegalStateException, and a null argument makes the string switch throw
         * NullPointerException.
         */
        public static OrderType fromJsonValue(String jsonValue) {
            switch (jsonValue) {
                case "CONSUMPTION":
                    return CONSUMPTION;
                case "DEPOSIT":
                    return DEPOSIT;
                case "WITHDRAWAL":
                    return WITHDRAWAL;
                default:
                    throw new IllegalStateException(String.format("Json value %s is not supported", jsonValue));
            }
        }
    }

    /**
     * Flags kept in an EnumSet; set or cleared with Builder.attribute and read with
     * attribute(Attributes).
     */
    public enum Attributes {
        READ_ONLY,
        CLOSED,
        CAN_BE_REOPENED,
        DELETED_AREA,
        SHOW_QR_CODE
    }

    /**
     * Mutable collector for every field; each setter returns this for chaining and nothing is
     * validated, so unset references stay null and unset numbers stay 0, apart from the two
     * service-level fields.
     */
    public static class Builder {
        private UUID id;
        private String uuid;
        private UUID facilityId;
        private int guestsCount;
        private String orderTotal;
        private String negativeTotal;
        private long orderCreatedTimestamp;
        private String dateString;
        private String description;
        private String areaName;
        private String staffName;
        private String sequenceCode;
        private OrderType type;
        private String relation;
        private String storeName;
        private boolean isLocalOrder;
        private long deliveryTime;
        private int currentServiceLevel;
        private int numberOfServiceLevels;
        /**
         * Final, so the same set object lives for the whole Builder; build hands this very object
         * to the item.
         */
        private final EnumSet<Attributes> attributes;

        public Builder() {
            // Both service-level fields start at -1 rather than Java's default 0, so an item built
            // without their setters reports -1 while 0 stays an explicit value.
            currentServiceLevel = -1;
            numberOfServiceLevels = -1;

            // Starts empty so attribute can add and remove without a null check.
            attributes = EnumSet.noneOf(Attributes.class);
        }

        /**
         * Copies the item's fields one by one; the flag set goes through the EnumSet overload of
         * copyOf, which accepts an empty set, so toggling flags here leaves prev's set untouched,
         * while the UUID, String and enum fields are immutable and simply shared.
         */
        private Builder(OrderSummaryItem prev) {
            this.id = prev.id;
            this.uuid = prev.uuid;
            this.facilityId = prev.facilityId;
            this.guestsCount = prev.guestsCount;
            this.orderTotal = prev.orderTotal;
            this.negativeTotal = prev.negativeTotal;
            this.orderCreatedTimestamp = prev.orderCreatedTimestamp;
            this.dateString = prev.dateString;
            this.description = prev.description;
            this.areaName = prev.areaName;
            this.staffName = prev.staffName;
            this.sequenceCode = prev.sequenceCode;
            this.type = prev.type;
            this.relation = prev.relation;
            this.storeName = prev.storeName;
            this.isLocalOrder = prev.isLocalOrder;
            this.deliveryTime = prev.deliveryTime;
            this.currentServiceLevel = prev.currentServiceLevel;
            this.numberOfServiceLevels = prev.numberOfServiceLevels;
            this.attributes = EnumSet.copyOf(prev.attributes);
        }

        public Builder areaName(String areaName) {
            this.areaName = areaName;
            return this;
        }

        /**
         * Adds the flag when state is true and removes it otherwise; adding a present flag or
         * removing an absent one changes nothing.
         */
        public Builder attribute(Attributes attribute, boolean state) {
            if (state) {
                attributes.add(attribute);
            } else {
                attributes.remove(attribute);
            }
            return this;
        }

        public Builder currentServiceLevel(int currentServiceLevel) {
            this.currentServiceLevel = currentServiceLevel;
            return this;
        }

        public Builder orderCreatedTimestamp(long orderCreatedTimestamp) {
            this.orderCreatedTimestamp = orderCreatedTimestamp;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder deliveryTime(long deliveryTime) {
            this.deliveryTime = deliveryTime;
            return this;
        }

        public Builder facilityId(UUID facilityId) {
            this.facilityId = facilityId;
            return this;
        }

        public Builder formattedDate(String dateString) {
            this.dateString = dateString;
            return this;
        }

        public Builder guestsCount(int guestsCount) {
            this.guestsCount = guestsCount;
            return this;
        }

        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder numberOfServiceLevels(int numberOfServiceLevels) {
            this.numberOfServiceLevels = numberOfServiceLevels;
            return this;
        }

        public Builder orderTotal(String orderTotal) {
            this.orderTotal = orderTotal;
            return this;
        }

        public Builder negativeTotal(String negativeTotal) {
            this.negativeTotal = negativeTotal;
            return this;
        }

        public Builder relation(String relation) {
            this.relation = relation;
            return this;
        }

        public Builder sequenceCode(String sequenceCode) {
            this.sequenceCode = sequenceCode;
            return this;
        }

        public Builder type(OrderType type) {
            this.type = type;
            return this;
        }

        public Builder storeName(String storeName) {
            this.storeName = storeName;
            return this;
        }

        public OrderSummaryItem build() {
            return new OrderSummaryItem(this);
        }

        public Builder isLocalOrder(boolean isLocalOrder) {
            this.isLocalOrder = isLocalOrder;
            return this;
        }

        public Builder staffName(String staffName) {
            this.staffName = staffName;
            return this;
        }
    }

    private final UUID id;
    private final String uuid;
    private final UUID facilityId;
    private final int guestsCount;
    private final String orderTotal;
    private final String negativeTotal;
    private final long orderCreatedTimestamp;
    private final String dateString;
    private final String description;
    private final String areaName;
    private final String staffName;
    private final String sequenceCode;
    private final OrderType type;
    private final String relation;
    private final String storeName;
    private final boolean isLocalOrder;
    private final long deliveryTime;
    private final int currentServiceLevel;
    private final int numberOfServiceLevels;
    private final EnumSet<Attributes> attributes;

    private OrderSummaryItem(OrderSummaryItem.Builder builder) {
        this.id = builder.id;
        this.uuid = builder.uuid;
        this.facilityId = builder.facilityId;
        this.guestsCount = builder.guestsCount;
        this.orderTotal = builder.orderTotal;
        this.negativeTotal = builder.negativeTotal;
        this.orderCreatedTimestamp = builder.orderCreatedTimestamp;
        this.dateString = builder.dateString;
        this.description = builder.description;
        this.areaName = builder.areaName;
        this.staffName = builder.staffName;
        this.sequenceCode = builder.sequenceCode;
        this.type = builder.type;
        // The only field that is normalised: a null relation becomes an empty string, so
        // relation() never returns null.
        this.relation = StringUtils.defaultString(builder.relation);
        this.storeName = builder.storeName;
        this.isLocalOrder = builder.isLocalOrder;
        this.deliveryTime = builder.deliveryTime;
        this.currentServiceLevel = builder.currentServiceLevel;
        this.numberOfServiceLevels = builder.numberOfServiceLevels;
        // The Builder's own set is kept, not copied, so calling attribute on the same Builder
        // after build also changes this item's flags.
        this.attributes = builder.attributes;
    }

    public OrderSummaryItem.Builder newBuilder() {
        return new OrderSummaryItem.Builder(this);
    }

    public String areaName() {
        return areaName;
    }

    /**
     * True when the flag was in the Builder's set, including changes made through that Builder
     * after build.
     */
    public boolean attribute(Attributes at) {
        return attributes.contains(at);
    }

    public long orderCreatedTimestamp() {
        return orderCreatedTimestamp;
    }

    public String description() {
        return this.description;
    }

    public int currentServiceLevel() {
        return currentServiceLevel;
    }

    public long deliveryTime() {
        return deliveryTime;
    }

    public UUID facilityId() {
        return facilityId;
    }

    public String formattedDate() {
        return dateString;
    }

    public int guestsCount() {
        return guestsCount;
    }

    public UUID id() {
        return this.id;
    }

    public String uuid() {
        return uuid;
    }

    public int numberOfServiceLevels() {
        return numberOfServiceLevels;
    }

    public String orderTotal() {
        return orderTotal;
    }

    public String negativeTotal() {
        return negativeTotal;
    }

    public String relation() {
        return relation;
    }

    /**
     * Returns the value given to Builder.staffName; the accessor name differs from the setter.
     */
    public String staff() {
        return staffName;
    }

    public String sequenceCode() {
        return sequenceCode;
    }

    public OrderType type() {
        return type;
    }

    /**
     * False when type was never set, since a null type equals none of the constants.
     */
    public boolean isConsumption(){
        return type == OrderType.CONSUMPTION;
    }

    /**
     * True only for DEPOSIT or WITHDRAWAL; CONSUMPTION and an unset type both give false.
     */
    public boolean isTransaction() { return type == OrderType.DEPOSIT || type == OrderType.WITHDRAWAL; }

    public String storeName() {
        return storeName;
    }

    public boolean isLocalOrder() {
        return isLocalOrder;
    }

    /**
     * False only for a transaction that is not local. E.g. a DEPOSIT with isLocalOrder false gives
     * !true || false = false, the same deposit marked local gives true, and a CONSUMPTION or an
     * unset type gives true whatever the local flag.
     */
    public boolean showReportView() {
        return !isTransaction() || isLocalOrder();
    }

    @Override
    public String toString() {
        return "OrderSummaryItem{id=" + id + ", orderTotal='" + orderTotal + "'}";
    }
}
