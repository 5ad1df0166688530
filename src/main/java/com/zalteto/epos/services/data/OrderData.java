/*
 * Holds one order as a snapshot built through the nested Builder: callers set values on a Builder,
 * call build(), and the constructor copies each builder field into the order, replacing a null
 * description or relation with an empty string and a null rounding list with the empty list.
 * newBuilder() goes the other way, seeding a Builder with every field of an existing order so that
 * a changed copy can be built. Status bits such as new items or payable are packed into one int
 * and read with attribute(). List fields pass between order and builder by reference, so an order
 * and builders seeded from it can hold the same list objects.
 */
package com.zalteto.epos.services.data;

import android.annotation.SuppressLint;

import com.zalteto.epos.services.utils.ServicesUtils;

import info.javaperformance.money.Money;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("WeakerAccess")
@SuppressLint("ShiftFlags")
public class OrderData implements Serializable {
    /**
     * Bit flags for the attributes mask. Each constant is a distinct power of two (1, 2, 4 up to
     * 512), so several can be OR-ed into one int without overlapping and then tested one at a time
     * with attribute().
     */
    public static final int HAS_NEW_ITEMS = 1 << 0;
    public static final int HAS_CONFIRMED_ITEMS = 1 << 1;
    public static final int HAS_DELETED_ITEMS = 1 << 2;
    public static final int HAS_ANY_SALES_ITEMS = 1 << 3;
    public static final int READ_ONLY = 1 << 4;
    public static final int PAYABLE = 1 << 5;
    public static final int HAS_MODIFIED = 1 << 6;
    public static final int NO_TURNOVER = 1 << 7;
    public static final int QR_ORDERS = 1 << 8;
    public static final int HAS_WORKFLOW = 1 << 9;
    private final UUID areaId;
    private final String areaName;
    private final UUID orderId;
    private final UUID splitOrderId;
    private Money amountPayable;
    private final Money total;
    private final Money totalAmountEarlyPayments;
    private final String description;
    private final int orderRoundsCount;
    private final int numberOfPersons;
    private final boolean isOrderCanBeClosed;
    private final boolean isPaymentStarted;
    private final boolean isPaymentCanBeClosed;
    private final boolean isClosed;
    private final List<OrderItem> orderItems;
    private final List<ServiceLevel> serviceLevels;
    private final UUID selectedServiceLevelId;
    private final String relationId;
    private final String relation;
    private int priceLevel;
    // printed as pagerNumber in toString()
    private final int takeAwayId;
    private final long deliveryTime;
    private final int salesType;
    /**
     * Bitmask made of the flag constants above; the builder sets or clears bits through
     * attribute(flag, state), and attribute(flag) reads them.
     */
    private final int attributes;
    private final String createOrderTime;
    private final String closeOrderTime;
    private final long orderCreatedTimestamp;
    /**
     * Never null after construction, because the constructor substitutes the empty list; the
     * getter hands out an unmodifiable view.
     */
    private final List<RoundedAmount> rounding;
    private final boolean isFiscalCodeRegistered;
    /**
     * Copies the builder's values field by field. Description, relation and rounding get a default
     * for null here, orderItems goes through ServicesUtils.safe, and serviceLevels stays null and
     * is defaulted in its getter instead. Scalar values are fixed at this point, but list fields
     * are stored by reference.
     */
    protected OrderData(Builder b) {
        areaName = b.areaName;
        areaId = b.areaId;
        orderId = b.orderId;
        splitOrderId = b.splitOrderId;
        amountPayable = b.amountPayable;
        total = b.total;
        description = StringUtils.defaultString(b.description);
        orderRoundsCount = b.orderRoundsCount;
        numberOfPersons = b.numberOfPersons;
        isOrderCanBeClosed = b.isOrderCanBeClosed;
        isPaymentStarted = b.isPaymentStarted;
        isPaymentCanBeClosed = b.isPaymentCanBeClosed;
        isClosed = b.isClosed;
        isFiscalCodeRegistered = b.isFiscalCodeRegistered;
        orderItems = ServicesUtils.safe(b.orderItems);
        serviceLevels = b.serviceLevels;
        selectedServiceLevelId = b.selectedServiceLevelId;
        relationId = b.relationId;
        relation = StringUtils.defaultString(b.relation);
        priceLevel = b.priceLevel;
        takeAwayId = b.takeAwayId;
        deliveryTime = b.deliveryTime;
        salesType = b.salesType;
        attributes = b.attributes;
        createOrderTime = b.createOrderTime;
        closeOrderTime = b.closeOrderTime;
        orderCreatedTimestamp = b.orderCreatedTimestamp;
        // An order with no rounding entries holds the Collections.emptyList() instance itself;
        // Builder.rounding relies on that identity to swap in a growable list before adding.
        rounding = b.rounding != null
            ? b.rounding
            : Collections.<RoundedAmount>emptyList();
        totalAmountEarlyPayments = b.totalAmountEarlyPayments;
    }

    /**
     * Returns a builder preloaded with every field of this order, including the bitmask. Lists are
     * handed over as the same objects, so item() on that builder, when its list is neither null
     * nor the shared empty list, appends to the list this order returns from items().
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public Money amountPayable() {
        return amountPayable;
    }

    public Money totalAmountEarlyPayments() {
        return totalAmountEarlyPayments;
    }

    public UUID areaId() {
        return areaId;
    }

    public String areaName() {
        return areaName;
    }

    /**
     * True when any bit of the argument is set in the mask. Example: with attributes =
     * HAS_NEW_ITEMS | PAYABLE = 1 + 32 = 33, attribute(PAYABLE) computes 33 & 32 = 32, so true;
     * attribute(READ_ONLY) computes 33 & 16 = 0, so false. A combined argument such as
     * HAS_NEW_ITEMS | READ_ONLY is true if either bit is set.
     */
    public boolean attribute(@Attributes int attribute) {
        return (attributes & attribute) != 0;
    }

    public long deliveryTime() {
        return deliveryTime;
    }

    public String description() {
        return description;
    }

    public UUID id() {
        return orderId;
    }

    public boolean isOrderCanBeClosed() {
        return isOrderCanBeClosed;
    }

    public boolean isPaymentStarted() {
        return isPaymentStarted;
    }


    public boolean isPaymentCanBeClosed() {
        return isPaymentCanBeClosed;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public boolean isFiscalCodeRegistered() {
        return isFiscalCodeRegistered;
    }

    public List<OrderItem> items() {
        return orderItems;
    }

    public int numberOfPersons() {
        return numberOfPersons;
    }

    public long orderCreatedTimestamp() {
        return orderCreatedTimestamp;
    }

    public int orderRoundsCount() {
        return orderRoundsCount;
    }

    public int priceLevel() {
        return priceLevel;
    }

    public String relation() {
        return relation;
    }

    public String relationId() {
        return relationId;
    }

    /**
     * Wraps the list in an unmodifiable view on every call, so callers cannot add to it, unlike
     * items(), which returns the stored list itself.
     */
    public List<RoundedAmount> rounding() {
        return Collections.unmodifiableList(rounding);
    }

    public int salesType() {
        return salesType;
    }

    public UUID selectedServiceLevelId() {
        return selectedServiceLevelId;
    }

    /**
     * A null serviceLevels, left when the builder never received one, is reported as an empty list
     * here rather than in the constructor.
     */
    public List<ServiceLevel> serviceLevels() {
        return (serviceLevels == null) ? Collections.<ServiceLevel>emptyList() : serviceLevels;
    }

    public UUID splitOrderId() {
        return splitOrderId;
    }

    public int takeAwayId() {
        return takeAwayId;
    }

    public Money total() {
        return total;
    }

    public String createOrderTime() {
        return createOrderTime;
    }

    public String closeOrderTime() {
        return closeOrderTime;
    }

    @Override
    public String toString() {
        // Prints areaId under the label facilityId and leaves out several fields, among them the
        // attributes mask, salesType, relation, the time strings and rounding, so this output does
        // not show the whole order.
        return "OrderData{"
               + "areaName='" + areaName + '\''
               + ", facilityId=" + areaId
               + ", orderId=" + orderId
               + ", splitOrderId=" + splitOrderId
               + ", amountPayable=" + amountPayable
               + ", total=" + total
               + ", description='" + description + '\''
               + ", orderRoundsCount=" + orderRoundsCount
               + ", numberOfPersons=" + numberOfPersons
               + ", isOrderCanBeClosed=" + isOrderCanBeClosed
               + ", isPaymentStarted=" + isPaymentStarted
               + ", isPaymentCanBeClosed=" + isPaymentCanBeClosed
               + ", orderItems=" + orderItems
               + ", serviceLevels=" + serviceLevels
               + ", priceLevel=" + priceLevel
               + ", pagerNumber=" + takeAwayId
               + ", deliveryTime=" + deliveryTime
               + ", totalAmountEarlyPayments= " + totalAmountEarlyPayments
               + '}';
    }

    /**
     * Marker annotation kept only in source; it has no members and nothing in the code ties it to
     * the flag constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Attributes {

    }

    /**
     * Mutable collector for order values; each setter stores its argument and returns this, so
     * calls chain before build(). Fields left unset keep Java defaults: null for objects, 0 for
     * numbers, false for booleans.
     */
    public static class Builder {
        private UUID areaId;
        private String areaName;
        private UUID orderId;
        private UUID splitOrderId;
        private Money amountPayable;
        private Money total;
        private String description;
        private int orderRoundsCount;
        private int numberOfPersons;
        private boolean isOrderCanBeClosed;
        private boolean isPaymentStarted;
        private boolean isPaymentCanBeClosed;
        private boolean isClosed;
        private boolean isFiscalCodeRegistered;
        private List<OrderItem> orderItems;
        private List<ServiceLevel> serviceLevels;
        private UUID selectedServiceLevelId;
        private String relationId;
        private String relation;
        private int priceLevel;
        private int takeAwayId;
        private long deliveryTime;
        private int salesType;
        private int attributes;
        private String createOrderTime;
        private String closeOrderTime;
        private long orderCreatedTimestamp;
        private List<RoundedAmount> rounding;
        private Money totalAmountEarlyPayments;
        public Builder() {

        }

        /**
         * Called by newBuilder(); copies the already defaulted values, so a rebuilt order keeps an
         * empty description rather than null and keeps the same list objects.
         */
        private Builder(OrderData other) {
            areaName = other.areaName;
            areaId = other.areaId;
            orderId = other.orderId;
            splitOrderId = other.splitOrderId;
            amountPayable = other.amountPayable;
            total = other.total;
            description = other.description;
            orderRoundsCount = other.orderRoundsCount;
            numberOfPersons = other.numberOfPersons;
            isOrderCanBeClosed = other.isOrderCanBeClosed;
            isPaymentStarted = other.isPaymentStarted;
            isPaymentCanBeClosed = other.isPaymentCanBeClosed;
            isClosed = other.isClosed;
            isFiscalCodeRegistered = other.isFiscalCodeRegistered;
            orderItems = other.orderItems;
            serviceLevels = other.serviceLevels;
            selectedServiceLevelId = other.selectedServiceLevelId;
            relationId = other.relationId;
            relation = other.relation;
            priceLevel = other.priceLevel;
            takeAwayId = other.takeAwayId;
            deliveryTime = other.deliveryTime;
            salesType = other.salesType;
            attributes = other.attributes;
            createOrderTime = other.createOrderTime;
            closeOrderTime = other.closeOrderTime;
            orderCreatedTimestamp = other.orderCreatedTimestamp;
            rounding = other.rounding;
            totalAmountEarlyPayments = other.totalAmountEarlyPayments;
        }

        public Builder amountPayable(Money val) {
            amountPayable = val;
            return this;
        }

        public Builder totalAmountEarlyPayments(Money val) {
            totalAmountEarlyPayments = val;
            return this;
        }

        /**
         * Sets or clears the given bits without touching others. Example: attributes = 33
         * (HAS_NEW_ITEMS | PAYABLE); attribute(PAYABLE, false) computes 33 & ~32 = 1, and
         * attribute(READ_ONLY, true) then gives 1 | 16 = 17. Setting a flag that is already set,
         * or clearing one that is clear, leaves the mask unchanged.
         */
        public Builder attribute(@Attributes int flag, boolean state) {
            if (state) {
                attributes |= flag;
            } else {
                attributes &= ~flag;
            }
            return this;
        }

        /**
         * Each call creates a new OrderData from the current builder state; orders built one after
         * another from the same builder share its list objects.
         */
        public OrderData build() {
            return new OrderData(this);
        }

        public Builder deliveryTime(long val) {
            deliveryTime = val;
            return this;
        }

        public Builder description(String val) {
            description = val;
            return this;
        }

        public Builder areaId(UUID val) {
            areaId = val;
            return this;
        }

        public Builder areaName(String val) {
            areaName = val;
            return this;
        }

        public Builder id(UUID val) {
            orderId = val;
            return this;
        }

        /**
         * Appends one item. Both null and a list identical to Collections.emptyList(), which
         * rejects add(), are replaced by a fresh ArrayList first. Any other list already held,
         * including one passed to items() or taken over from an existing order, is appended to in
         * place.
         */
        public Builder item(OrderItem val) {
            if (orderItems == null || orderItems == Collections.<OrderItem>emptyList()) {
                orderItems = new ArrayList<>();
            }
            orderItems.add(val);
            return this;
        }

        /**
         * Replaces any items collected so far with the caller's list object itself; later item()
         * calls add into that same list.
         */
        public Builder items(List<OrderItem> val) {
            orderItems = val;
            return this;
        }

        public Builder numberOfPersons(int val) {
            numberOfPersons = val;
            return this;
        }

        public Builder orderCanBeClosed(boolean val) {
            isOrderCanBeClosed = val;
            return this;
        }

        public Builder orderCreatedTimestamp(long val) {
            orderCreatedTimestamp = val;
            return this;
        }

        public Builder orderRoundsCount(int val) {
            orderRoundsCount = val;
            return this;
        }

        public Builder paymentStarted(boolean val) {
            isPaymentStarted = val;
            return this;
        }


        public Builder paymentCanBeClosed(boolean val) {
            isPaymentCanBeClosed = val;
            return this;
        }

        public Builder priceLevel(int val) {
            priceLevel = val;
            return this;
        }

        public Builder relation(String val) {
            relation = val;
            return this;
        }

        public Builder relationId(String val) {
            relationId = val;
            return this;
        }

        /**
         * Same pattern as item(): the order constructor stores Collections.emptyList() for missing
         * rounding, so a builder from newBuilder() can hold that list, and the identity check
         * swaps it for a new ArrayList with initial capacity 6 before adding.
         */
        public Builder rounding(RoundedAmount val) {
            if (rounding == null || rounding == Collections.<RoundedAmount>emptyList()) {
                rounding = new ArrayList<>(6);
            }
            rounding.add(val);
            return this;
        }

        public Builder salesType(int val) {
            salesType = val;
            return this;
        }

        public Builder selectedServiceLevelId(UUID val) {
            selectedServiceLevelId = val;
            return this;
        }

        /**
         * Only null is replaced here, since the order never substitutes an empty list into its
         * serviceLevels field; a list taken over from an existing order is appended to in place.
         */
        public Builder serviceLevel(ServiceLevel val) {
            if (serviceLevels == null) {
                serviceLevels = new ArrayList<>();
            }
            serviceLevels.add(val);
            return this;
        }

        public Builder splitOrderId(UUID val) {
            splitOrderId = val;
            return this;
        }

        public Builder takeAwayId(int val) {
            takeAwayId = val;
            return this;
        }

        public Builder total(Money val) {
            total = val;
            return this;
        }

        public Builder closeOrderTime(String val) {
            closeOrderTime = val;
            return this;
        }

        public Builder createOrderTime(String val) {
            createOrderTime = val;
            return this;
        }

        public Builder closed(boolean val) {
            isClosed = val;
            return this;
        }

        public Builder fiscalCodeRegistered(boolean val) {
            isFiscalCodeRegistered = val;
            return this;
        }
    }
}
