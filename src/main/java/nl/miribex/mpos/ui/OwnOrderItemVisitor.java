/*
 * Visitor that answers whether a visited order item matches the looked-up id. A plain item matches
 * by its own id, and French and promotion items also match when any nested menu item or promotion
 * has that id.
 */
package nl.miribex.mpos.ui;

import com.zalteto.epos.services.data.FrenchMenuItem;
import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemVisitor;
import com.zalteto.epos.services.data.PromotionsOrderItem;

import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public class OwnOrderItemVisitor implements OrderItemVisitor<Boolean> {

    private final UUID lookupItemId;

    public OwnOrderItemVisitor(final UUID lookupItemId) {
        this.lookupItemId = lookupItemId;
    }

    @Override
    public Boolean acceptOrderItem(final OrderItem orderItem) {
        // The comparison is null-safe, so a null lookup id matches an item whose id is also null.
        return ObjectUtils.equals(lookupItemId, orderItem.id());
    }

    @Override
    public Boolean acceptFrenchItem(final FrenchOrderItem orderItem) {
        if (acceptOrderItem(orderItem)) {
            return true;
        }
        // Falls back to the nested menu items: the first match returns true, and an empty list
        // yields false.
        for (FrenchMenuItem menuItem : orderItem.menuItems()) {
            if (ObjectUtils.equals(lookupItemId, menuItem.id())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Boolean acceptPromotionItem(final PromotionsOrderItem orderItem) {
        if (acceptOrderItem(orderItem)) {
            return true;
        }
        // Same fallback as for French items, but over the promotion order items.
        for (OrderItem item : orderItem.promotions()) {
            if (ObjectUtils.equals(lookupItemId, item.id())) {
                return true;
            }
        }
        return false;
    }

}
