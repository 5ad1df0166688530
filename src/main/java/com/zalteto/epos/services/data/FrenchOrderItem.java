/*
 * An order line holding the French menu items chosen for one product, with a flag for whether the
 * whole set has been ordered. It takes part in the OrderItem visitor scheme, and it decides from
 * that flag and the items' statuses whether it may still be changed.
 */
package com.zalteto.epos.services.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class FrenchOrderItem extends OrderItem
{
    /**
     * Never null: when the builder list is empty it becomes Collections.emptyList().
     */
    private final List<FrenchMenuItem> frenchMenuItems;
    private final UUID productId;
    private final boolean isFullyOrdered;

    @SuppressWarnings("unused")
    private FrenchOrderItem(Builder builder)
    {
        super(builder);
        this.frenchMenuItems = builder.frenchMenuItems != null ? builder.frenchMenuItems : Collections.emptyList();
        this.productId = builder.productId;
        this.isFullyOrdered = builder.isFullyOrdered;
    }

    /**
     * Double dispatch routes the visitor to its French-specific handler, so the caller gets that
     * handler's result for this subtype.
     */
    @Override
    public <T> T accept(OrderItemVisitor<T> visitor)
    {
        return visitor.acceptFrenchItem(this);
    }

    public List<FrenchMenuItem> menuItems()
    {
        return frenchMenuItems;
    }

    public UUID productId()
    {
        return productId;
    }

    public boolean isFullyOrdered()
    {
        return isFullyOrdered;
    }

    /**
     * True when the set is not fully ordered; otherwise true only if at least one menu item still
     * has status NEW. For example, a fully ordered set with one NEW item gives true, one with no
     * NEW items gives false, and one with an empty item list gives false.
     */
    public boolean isModifiable()
    {
        if(!isFullyOrdered)
        {
            return true;
        }
        else
        {
            for(FrenchMenuItem menuItem : frenchMenuItems)
            {
                if(menuItem.status() == OrderStatus.NEW)
                {
                    return true;
                }
            }
            return false;
        }
    }

    public static class Builder extends OrderItem.Builder
    {
        private List<FrenchMenuItem> frenchMenuItems;
        private UUID productId;
        private boolean isFullyOrdered;

        /**
         * Appends one item, creating the list with room for three on first use; this builder
         * offers no way to remove or replace items.
         */
        public Builder frenchMenuItem(FrenchMenuItem item)
        {
            if (frenchMenuItems == null) {
                frenchMenuItems = new ArrayList<>(3);
            }

            frenchMenuItems.add(item);
            return this;
        }

        public Builder productId(UUID productId) {
            this.productId = productId;
            return this;
        }

        public Builder fullyOrdered(boolean fullyOrdered) {
            this.isFullyOrdered = fullyOrdered;
            return this;
        }

        @Override
        public FrenchOrderItem build()
        {
            return new FrenchOrderItem(this);
        }
    }
}
