/*
 * Represents one line of an order: sale data such as quantity, price, discount, status and type,
 * plus the display columns it exposes through OrderComponent and optional info lines above and
 * below it. Instances are built through the nested Builder, directly or through newBuilder() for a
 * changed copy, and accept() hands the item to a visitor. Nothing here replaces null with a
 * default, so each list getter returns null when the builder never received an entry. List fields
 * are shared by reference between an item and builders seeded from it.
 */
package com.zalteto.epos.services.data;

import info.javaperformance.money.Money;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("WeakerAccess")
public class OrderItem implements Serializable, OrderItemVisitable, OrderComponent {
    private final Money quantity;
    private final Discount discount;
    private final UUID id;
    private final String noteText;
    private final Money price;
    private final OrderType type;
    private final ServiceLevel serviceLevel;
    private final List<ExtraOptionsItem> extraOptions;
    private final OrderStatus status;
    private final int orderSequence;
    private final String unitPrompt;
    private final List<String> statusList;
    private final String workflow;
    private final UUID provisionalPaymentId;
    //OrderComponent
    private final String search1;
    private final String column1;
    private final String column2;
    private final String column3;
    private final String column4;
    private final String search6;
    private final String search7;
    private final int highlight;
    private final List<OrderComponent> topLines;
    private final List<OrderComponent> bottomLines;
    
    /**
     * Copies references as given; a list collected by the builder becomes the item's list, so
     * adding through the same builder after build() also changes that item's list.
     */
    protected OrderItem(Builder b) {
        id = b.id;
        noteText = b.noteText;
        price = b.price;
        discount = b.discount;
        quantity = b.quantity;
        type = b.type;
        status = b.status;
        serviceLevel = b.serviceLevel;
        extraOptions = b.extraOptions;
        orderSequence = b.orderSequence;
        unitPrompt = b.unitPrompt;
        statusList = b.statusList;
        workflow = b.workflow;
        provisionalPaymentId = b.provisionalPaymentId;
        search1 = b.search1;
        column1 = b.column1;
        column2 = b.column2;
        column3 = b.column3;
        column4 = b.column4;
        search6 = b.search6;
        search7 = b.search7;
        highlight = b.highlight;
        topLines = b.topLines;
        bottomLines = b.bottomLines;
    }

    /**
     * Double dispatch: the visitor's acceptOrderItem receives this item, and its return value is
     * passed back unchanged.
     */
    @Override
    public <T> T accept(OrderItemVisitor<T> v) {
        return v.acceptOrderItem(this);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public Money quantity() {
        return quantity;
    }

    public Discount discount() {
        return discount;
    }

    public List<ExtraOptionsItem> extraOptions() {
        return extraOptions;
    }

    /**
     * Identity comparison; a null status matches only a null argument.
     */
    public boolean hasStatus(OrderStatus val) {
        return status == val;
    }

    public boolean hasType(OrderType val) {
        return type == val;
    }

    /**
     * False for both null and empty strings; any other text, whitespace included, counts as a
     * prompt.
     */
    public boolean hasUnitPrompt() {
        return StringUtils.isNotEmpty(unitPrompt);
    }

    public UUID id() {
        return id;
    }

    /**
     * Requires the SALES type and a status other than PAID, DELETED and MOVED. A null status
     * passes the status checks, while a null type fails the first one. Example: a SALES item with
     * status PAID gives true && false, so it is not selectable.
     */
    public boolean isSelectable() {
        return hasType(OrderType.SALES)
               && !hasStatus(OrderStatus.PAID)
               && !hasStatus(OrderStatus.DELETED)
               && !hasStatus(OrderStatus.MOVED);
    }

    public Money price() {
        return price;
    }

    public String extraNotesText() {
        return noteText;
    }

    public int orderSequence() {
        return orderSequence;
    }

    public ServiceLevel serviceLevel() {
        return serviceLevel;
    }

    public OrderStatus status() {
        return status;
    }

    public List<String> statusList() {
        return statusList;
    }

    /**
     * Shows only column1, falling back to the text undefined when it is null, so different items
     * can print the same.
     */
    @Override
    public String toString() {
        return ObjectUtils.defaultIfNull(column1, "undefined");
    }

    public OrderType type() {
        return type;
    }

    public String unitPrompt() {
        return unitPrompt;
    }

    public String workFlow() {
        return workflow;
    }

    /**
     * True if the item's own workflow or the workflow of any extra option equals exactly
     * serverdialog; the comparison is case-sensitive and null-safe and stops at the first match. A
     * null extraOptions list counts as having none.
     */
    public boolean hasWorkflow() {
        if (StringUtils.equals(workflow, "serverdialog")) {
            return true;
        }
        if (extraOptions != null) {
            for (ExtraOptionsItem extraOptionsItem : extraOptions) {
                if (StringUtils.equals(extraOptionsItem.workflow(), "serverdialog")) {
                    return true;
                }
            }
        }
        return false;
    }

    public UUID getProvisionalPaymentId() {
        return provisionalPaymentId;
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

    public List<OrderComponent> topLines() {
        return topLines;
    }

    public List<OrderComponent> bottomLines() {
        return bottomLines;
    }
    
    /**
     * Setters return Builder rather than the interface type, so OrderComponent setters and item
     * setters can be mixed in one chain ending in build().
     */
    public static class Builder implements OrderComponent.OrderComponentBuilder {
        private Money quantity;
        private Discount discount;
        private UUID id;
        private String noteText;
        private Money price;
        private OrderType type;
        private ServiceLevel serviceLevel;
        private List<ExtraOptionsItem> extraOptions;
        private OrderStatus status;
        private int orderSequence;
        private String unitPrompt;
        private List<String> statusList;
        private String workflow;
        private UUID provisionalPaymentId;
        //OrderComponent
        private String search1;
        private String column1;
        private String column2;
        private String column3;
        private String column4;
        private String search6;
        private String search7;
        private int highlight;
        private List<OrderComponent> topLines;
        private List<OrderComponent> bottomLines;

        public Builder() {

        }

        /**
         * Used by newBuilder(); seeds every field from an existing item, lists included as the
         * same objects.
         */
        protected Builder(OrderItem other) {
            id = other.id;
            noteText = other.noteText;
            price = other.price;
            discount = other.discount;
            quantity = other.quantity;
            type = other.type;
            status = other.status;
            serviceLevel = other.serviceLevel;
            extraOptions = other.extraOptions;
            orderSequence = other.orderSequence;
            unitPrompt = other.unitPrompt;
            statusList = other.statusList;
            workflow = other.workflow;
            provisionalPaymentId = other.provisionalPaymentId;
            search1 = other.search1;
            column1 = other.column1;
            column2 = other.column2;
            column3 = other.column3;
            column4 = other.column4;
            search6 = other.search6;
            search7 = other.search7;
            highlight = other.highlight;
            topLines = other.topLines;
            bottomLines = other.bottomLines;
        }

        public OrderItem build() {
            return new OrderItem(this);
        }

        
        public Builder quantity(Money val) {
            quantity = val;
            return this;
        }

        public Builder discount(Discount val) {
            discount = val;
            return this;
        }

        /**
         * Starts a list only when none is held; a list taken over through extraOptions() or from
         * an existing item is appended to in place.
         */
        public Builder extraOption(ExtraOptionsItem val) {
            if (extraOptions == null) {
                extraOptions = new ArrayList<>();
            }
            extraOptions.add(val);
            return this;
        }

        public Builder extraOptions(List<ExtraOptionsItem> val) {
            extraOptions = val;
            return this;
        }


        public Builder id(UUID val) {
            id = val;
            return this;
        }

        
        public Builder noteText(String val) {
            noteText = val;
            return this;
        }

        
        public Builder orderSequence(int val) {
            orderSequence = val;
            return this;
        }

        
        public Builder price(Money val) {
            price = val;
            return this;
        }

        
        public Builder serviceLevel(ServiceLevel val) {
            serviceLevel = val;
            return this;
        }

        public Builder status(OrderStatus val) {
            status = val;
            return this;
        }

        public Builder type(OrderType val) {
            type = val;
            return this;
        }

        public Builder unitPrompt(String val) {
            unitPrompt = val;
            return this;
        }
        
        /**
         * Appends one status string; repeated values are kept, and statusList() returns them in
         * call order.
         */
        public Builder statusItem(String val) {
            if (statusList == null) {
                statusList = new ArrayList<>();
            }
            statusList.add(val);
            return this;
        }
        

        
        public Builder workflow(String val) {
            workflow = val;
            return this;
        }
        
        public Builder provisionalPaymentId(UUID val) {
            provisionalPaymentId = val;
            return this;
        }
        
        @Override
        public Builder search1(String val) {
            search1 = val;
            return this;
        }
        
        @Override
        public Builder column1(String val) {
            column1 = val;
            return this;
        }
        
        @Override
        public Builder column2(String val) {
            column2 = val;
            return this;
        }
        
        @Override
        public Builder column3(String val) {
            column3 = val;
            return this;
        }
        
        @Override
        public Builder column4(String val) {
            column4 = val;
            return this;
        }
        
        @Override
        public Builder search6(String val) {
            search6 = val;
            return this;
        }
        
        @Override
        public Builder search7(String val) {
            search7 = val;
            return this;
        }


        @Override
        public Builder highlight(int val) {
            highlight = val;
            return this;
        }

        
        /**
         * Accepts only info lines although the stored list is typed as OrderComponent, so an
         * OrderItem cannot be nested through topLine or bottomLine.
         */
        public Builder topLine(OrderItemInfoLine val) {
            if (topLines == null) {
                topLines = new ArrayList<>();
            }
            topLines.add(val);
            return this;
        }

        
        public Builder bottomLine(OrderItemInfoLine val) {
            if (bottomLines == null) {
                bottomLines = new ArrayList<>();
            }
            bottomLines.add(val);
            return this;
        }
    }
}
