/*
 * Describes one area entry (ids, a Type, counts, service levels and display flags) as a value
 * object built through the nested Builder. build() passes the builder to the private constructor,
 * which copies its fields, turning a null relation into an empty string and a null service-level
 * list into an immutable empty list. newBuilder() seeds a builder from an existing item so a
 * caller can change a few fields and build a new item, while the original keeps its own
 * service-level list because the builder copies it.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public class AreaItem implements Serializable {

	/**
	 * Levels recognised by tintColor; attentionLevel itself is a plain int and the builder accepts
	 * any value.
	 */
	public static final int ATTENTION_LEVEL_LOW = 0;
	public static final int ATTENTION_LEVEL_MEDIUM = 1;
	public static final int ATTENTION_LEVEL_HIGH = 2;

    /**
     * Values tintColor returns for each attention level.
     */
    private static final int COLOR_LEVEL_LOW = -11426440;
    private static final int COLOR_LEVEL_MEDIUM = -86465;
    private static final int COLOR_LEVEL_HIGH = -176565;

    /**
     * Each kind carries a fixed integer code read through associatedCode(); the codes are
     * independent of declaration order, so code-based lookups must use associatedCode() rather
     * than ordinal().
     */
    public enum Type {
        NONE(0),
        ROOT(2),
        BR_OFFICE(16),
        AREA(32),
        TABLE(64),
        SEA(70),
        KITCHEN(128),
        BAR(130),
        ROOM(148),
        WAREHOUSE(256),
        POS(512),
        DRAWER(514);

        final private int code;

        Type(final int code) {
            this.code = code;
        }

        public int associatedCode() {
            return code;
        }
    }

    private final UUID id;
    private final UUID parentId;
    private final String title;
    private final String description;
    private final int subLocations;
    private final int occupiedSubLocations;
    private final int ordersCount;
    private final int displayTimer;
    private final boolean showOrderDescriptionDialog;
    private final boolean showQRCode;
    private final Type type;
    private final int attentionLevel;
    private final boolean hasChildren;
    /**
     * Never null after construction; a builder without a relation yields an empty string.
     */
    private final String relation;
    private final UUID menuId;
    private final boolean autoLogoff;
    /**
     * Never null; either the builder's own list object or an immutable empty list.
     */
    private final List<ServiceLevel> serviceLevels;
    private final int currentServiceLevel;
    private final int numberOfServiceLevels;

    private AreaItem(final Builder builder) {
        id = builder.id;
        parentId = builder.parentId;
        title = builder.title;
        description = builder.description;

        subLocations = builder.subLocations;
        occupiedSubLocations = builder.occupiedSubLocations;
        ordersCount = builder.ordersCount;
        displayTimer = builder.displayTimer;
        showOrderDescriptionDialog = builder.showOrderDescriptionDialog;
        showQRCode = builder.showQRCode;
        type = builder.type;
        attentionLevel = builder.attentionLevel;
        hasChildren = builder.hasChildren;
        relation = StringUtils.defaultString(builder.relation);
        menuId = builder.menuId;
        autoLogoff = builder.autoLogoff;
        serviceLevels = builder.serviceLevels != null ? builder.serviceLevels : Collections.<ServiceLevel>emptyList();
        currentServiceLevel = builder.currentServiceLevel;
        numberOfServiceLevels = builder.numberOfServiceLevels;

    }

    /**
     * Each call returns a fresh builder; building from it leaves this item untouched.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public int attentionLevel() { return attentionLevel; }

    public int currentServiceLevel() { return currentServiceLevel; }

    public String description() { return description; }

    public int displayTimer() { return displayTimer; }

    public boolean hasAutoLogoff() {
        return  autoLogoff;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    /**
     * True as soon as any argument equals this item's type; an empty argument list gives false.
     * Example: a TABLE item checked against (AREA, TABLE) returns true on the second value.
     */
    public boolean hasAnyType(final Type... values) {
        for (final Type type1 : values) {
            if (type == type1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enum identity comparison; a null argument matches only an item whose type was never set.
     */
    public boolean hasType(final Type typeToCheck) {
        return type == typeToCheck;
    }

    public UUID id() {
        return id;
    }

    public boolean isShowOrderDescriptionDialog() { return showOrderDescriptionDialog; }

    public boolean isShowQRCode() { return showQRCode; }

    public UUID menuId() { return menuId; }

    public int numberOfServiceLevels() {
        return numberOfServiceLevels;
    }

    public int occupiedSubLocations() { return occupiedSubLocations; }

    public int ordersCount() { return ordersCount; }

    public UUID parentId() { return parentId; }

    public String relation() { return relation; }

    public List<ServiceLevel> serviceLevels() { return serviceLevels; }

    public int subLocations() { return subLocations; }

    /**
     * Returns one of the three level values only when the item has at least one order; with
     * ordersCount of 0 or below, or an attentionLevel outside 0..2, the result is 0. Example:
     * ordersCount 3 with attentionLevel 1 gives COLOR_LEVEL_MEDIUM, while attentionLevel 5 gives
     * 0.
     */
    @SuppressWarnings("MagicNumber")
    public int tintColor() {
        if (ordersCount > 0) {
            if (attentionLevel == ATTENTION_LEVEL_LOW) {
                return COLOR_LEVEL_LOW;
            } else if (attentionLevel == ATTENTION_LEVEL_MEDIUM) {
                return COLOR_LEVEL_MEDIUM;
            } else if (attentionLevel == ATTENTION_LEVEL_HIGH) {
                return COLOR_LEVEL_HIGH;
            }
        }

        return 0;
    }

    public String title() { return title;}

    public Type type() {
        return type;
    }

    /**
     * Returns the title, so an untitled item yields null here.
     */
    @Override
    public String toString() {
        return title();
    }

    /**
     * Setters return the builder for chaining and may be called in any order before build(); the
     * same builder can build several items, which then share one serviceLevels list object, so a
     * later serviceLevel() call also shows up in items already built.
     */
    public static class Builder {
        private UUID id;
        private UUID parentId;
        private String title;
        private String description;
        private int subLocations;
        private int occupiedSubLocations;
        private int ordersCount;
        private int displayTimer;
        private boolean showOrderDescriptionDialog;
        private boolean showQRCode;
        private Type type;
        private boolean hasChildren;
        private UUID menuId;
        private boolean autoLogoff;
        private int currentServiceLevel;
        private int numberOfServiceLevels;
        private int attentionLevel;
        private String relation;
        private List<ServiceLevel> serviceLevels;

        /**
         * -1 marks both service-level counts as not set, unlike the other numeric fields, which
         * default to 0.
         */
        public Builder() {
            currentServiceLevel = -1;
            numberOfServiceLevels = -1;
        }

        /**
         * Copies the template's field values. The serviceLevels list is copied into a new list.
         */
        private Builder(final AreaItem template) {
            id = template.id;
            parentId = template.parentId;
            title = template.title;
            description = template.description;

            subLocations = template.subLocations;
            occupiedSubLocations = template.occupiedSubLocations;
            ordersCount = template.ordersCount;
            displayTimer = template.displayTimer;
            showOrderDescriptionDialog = template.showOrderDescriptionDialog;
            showQRCode = template.showQRCode;
            type = template.type;
            hasChildren = template.hasChildren;
            menuId = template.menuId;
            autoLogoff = template.autoLogoff;
            attentionLevel = template.attentionLevel;
            relation = template.relation;
            currentServiceLevel = template.currentServiceLevel;
            numberOfServiceLevels = template.numberOfServiceLevels;
            // Copied so that serviceLevel() calls on this builder do not add to the template's
            // list, which may be an immutable empty list that would throw
            // UnsupportedOperationException on add.
            serviceLevels = new ArrayList<>(template.serviceLevels);
        }

        /**
         * Does no validation; id, title and type may all be null in the result.
         */
        public AreaItem build() {
            return new AreaItem(this);
        }

        /**
         * Stored unchecked; values outside 0..2 simply make tintColor return 0.
         */
        public Builder attentionLevel(final int value) {
            attentionLevel = value;
            return this;
        }

        public Builder autoLogoff(final boolean value) {
            autoLogoff = value;
            return this;
        }

        /**
         * Overrides the -1 default; any int is accepted.
         */
        public Builder currentServiceLevel(final int value) {
            currentServiceLevel = value;
            return this;
        }

        public Builder description(final String description) {
            this.description = description;
            return this;
        }

        /**
         * Clamps to 0..100: -5 becomes 0, 150 becomes 100, and 40 stays 40.
         */
        public Builder displayTimer(final int value) {
            if (value < 0) {
                displayTimer = 0;
            } else if (value > 100) {
                displayTimer = 100;
            } else {
                displayTimer = value;
            }

            return this;
        }

        public Builder hasChildren(final boolean hasChildren) {
            this.hasChildren = hasChildren;
            return this;
        }

        public Builder id(final UUID id) {
            this.id = id;
            return this;
        }

        public Builder menuId(final UUID menuId) {
            this.menuId = menuId;
            return this;
        }

        public Builder numberOfServiceLevels(final int value) {
            numberOfServiceLevels = value;
            return this;
        }

        public Builder occupiedSubLocations(final int occupiedSubLocations) {
            this.occupiedSubLocations = occupiedSubLocations;
            return this;
        }

        public Builder ordersCount(final int ordersCount) {
            this.ordersCount = ordersCount;
            return this;
        }

        public Builder parentId(final UUID parentId) {
            this.parentId = parentId;
            return this;
        }

        public Builder relation(final String value) {
            relation = value;
            return this;
        }

        /**
         * Appends one entry per call, creating the list on first use; duplicates are kept.
         */
        public Builder serviceLevel(final ServiceLevel value) {
            if (serviceLevels == null) {
                serviceLevels = new ArrayList<>(2);
            }

            serviceLevels.add(value);
            return this;
        }

        public Builder showOrderDescriptionDialog(final boolean showOrderDescriptionDialog) {
            this.showOrderDescriptionDialog = showOrderDescriptionDialog;
            return this;
        }

        public Builder showQRCode(final boolean value) {
            showQRCode = value;
            return this;
        }

        public Builder subLocations(final int subLocations) {
            this.subLocations = subLocations;
            return this;
        }

        public Builder title(final String title) {
            this.title = title;
            return this;
        }

        public Builder type(final Type type) {
            this.type = type;
            return this;
        }
    }

    /**
     * Marker annotation kept only in source: it has no members and is dropped from compiled
     * classes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AttentionLevel { }
}
