/*
 * An immutable menu entry that extends the base item with extra options, a group id, a remark, an
 * order status, the display and search text required by OrderComponent, and optional lists of info
 * lines at the top and bottom. Instances come only from Builder.build(). newBuilder() starts a
 * copy whose lists are fresh ArrayLists, so adding to the copy's lists leaves the source item's
 * lists unchanged. Defaults are filled at build time: no extra options gives an empty list, and no
 * status gives NEW.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class FrenchMenuItem extends MenuItem implements Serializable, OrderComponent {
    /**
     * Never null after construction: a builder with no options yields Collections.emptyList(),
     * which rejects add calls.
     */
    private final List<ExtraOptionsItem> extraOptions;
    private final UUID groupId;
    private final String remark;
    /**
     * Defaults to OrderStatus.NEW when the builder leaves it null; FrenchOrderItem.isModifiable
     * checks for NEW.
     */
    private final OrderStatus status;

    private final String search1;
    private final String column1;
    private final String column2;
    private final String column3;
    private final String column4;
    private final String search6;
    private final String search7;
    /**
     * Stays 0 unless the builder sets it, since the builder field is a plain int.
     */
    private final int highlight;
    /**
     * Unlike extraOptions, these two lists get no default: each is null unless topLine or
     * bottomLine was called on the builder.
     */
    private final List<OrderComponent> topLines;
    private final List<OrderComponent> bottomLines;

    /**
     * Takes every field from the builder after super(builder) has set the base MenuItem fields;
     * the builder's lists are stored as they are, not copied.
     */
    @SuppressWarnings("unused")
    private FrenchMenuItem(Builder builder) {
        super(builder);
        this.extraOptions = builder.extraOptions != null ? builder.extraOptions : Collections.emptyList();
        this.groupId = builder.groupId;
        this.remark = builder.remark;
        this.status = builder.status != null ? builder.status : OrderStatus.NEW;

        this.search1 = builder.search1;
        this.column1 = builder.column1;
        this.column2 = builder.column2;
        this.column3 = builder.column3;
        this.column4 = builder.column4;
        this.search6 = builder.search6;
        this.search7 = builder.search7;
        this.highlight = builder.highlight;
        this.topLines = builder.topLines;
        this.bottomLines = builder.bottomLines;

    }

    /**
     * Returns a builder seeded with all of this item's fields, base and French ones, through the
     * private copy constructor; the narrowed return type keeps the French setters available when
     * chaining.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public List<ExtraOptionsItem> extraOptions() {
        return extraOptions;
    }

    @SuppressWarnings("WeakerAccess")
    public UUID groupId() {
        return groupId;
    }

    public String remark() {
        return remark;
    }

    @SuppressWarnings("WeakerAccess")
    public OrderStatus status() {
        return status;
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
     * May return null when no top line was added, so callers must check before iterating.
     */
    public List<OrderComponent> topLines() {
        return topLines;
    }

    /**
     * May return null in the same way as topLines.
     */
    public List<OrderComponent> bottomLines() {
        return bottomLines;
    }

    /**
     * Collects the fields for a FrenchMenuItem; every setter returns this for chaining.
     */
    @SuppressWarnings({"NullableProblems", "unused"})
    public static class Builder extends MenuItem.Builder implements OrderComponent.OrderComponentBuilder {
        private List<ExtraOptionsItem> extraOptions;
        private UUID groupId;
        private String remark;
        private OrderStatus status;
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
            super();
        }

        // Copies only the base MenuItem fields, and all French fields start null or 0, so the
        // built item gets an empty option list and status NEW.
        public Builder(MenuItem item) {
            super(item);
        }

        // Used by newBuilder(). extraOptions is copied unconditionally because a built item never
        // holds null there, while the line lists are copied only when present and otherwise stay
        // null.
        private Builder(FrenchMenuItem item) {
            super(item);
            extraOptions = new ArrayList<>(item.extraOptions);
            groupId = item.groupId;
            remark = item.remark;
            status = item.status;

            search1 = item.search1;
            column1 = item.column1;
            column2 = item.column2;
            column3 = item.column3;
            column4 = item.column4;
            search6 = item.search6;
            search7 = item.search7;
            highlight = item.highlight;
            topLines = item.topLines != null ? new ArrayList<>(item.topLines) : null;
            bottomLines = item.bottomLines != null ? new ArrayList<>(item.bottomLines) : null;
        }

        // Builds from this builder's current fields, and the lists are handed over without
        // copying.
        @Override
        public FrenchMenuItem build() {
            return new FrenchMenuItem(this);
        }

        // Creates the list on first use with room for two entries, then appends. After
        // extraOptions(list) has been called, it appends to the caller's list instead.
        public Builder extraOption(ExtraOptionsItem option) {
            if (extraOptions == null) {
                extraOptions = new ArrayList<>(2);
            }
            extraOptions.add(option);
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public Builder groupId(UUID id) {
            this.groupId = id;
            return this;
        }

        // Replaces any options added so far. A null argument resets the field to a new empty
        // ArrayList rather than leaving it null, so later extraOption calls can still append.
        public Builder extraOptions(List<ExtraOptionsItem> options) {
            if (options != null) {
                this.extraOptions = options;
            } else {
                this.extraOptions = new ArrayList<>(2);
            }
            return this;
        }

        public Builder remark(String remark) {
            this.remark = remark;
            return this;
        }

        // Passing null here still yields NEW at build time.
        @SuppressWarnings("WeakerAccess")
        public Builder status(OrderStatus status) {
            this.status = status;
            return this;
        }

        @Override
        public Builder search1(String search1) {
            this.search1 = search1;
            return this;
        }

        @Override
        public Builder column1(String column1) {
            this.column1 = column1;
            return this;
        }

        @Override
        public Builder column2(String column2) {
            this.column2 = column2;
            return this;
        }

        @Override
        public Builder column3(String column3) {
            this.column3 = column3;
            return this;
        }

        @Override
        public Builder column4(String column4) {
            this.column4 = column4;
            return this;
        }

        @Override
        public Builder search6(String search6) {
            this.search6 = search6;
            return this;
        }

        @Override
        public Builder search7(String search7) {
            this.search7 = search7;
            return this;
        }

        @Override
        public Builder highlight(int highlight) {
            this.highlight = highlight;
            return this;
        }

        // OrderItemInfoLine must be an OrderComponent for this add to compile. The list is created
        // lazily, so an item built without any top line keeps null.
        public Builder topLine(OrderItemInfoLine line) {
            if (topLines == null) {
                topLines = new ArrayList<>();
            }

            topLines.add(line);
            return this;
        }

        // Uses the same lazy creation as topLine, but for bottomLines.
        public Builder bottomLine(OrderItemInfoLine line) {
            if (bottomLines == null) {
                bottomLines = new ArrayList<>();
            }

            bottomLines.add(line);
            return this;
        }
    }
}
