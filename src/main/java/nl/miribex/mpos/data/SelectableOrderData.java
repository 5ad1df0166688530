package nl.miribex.mpos.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;

import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.OrderStatus;
import com.zalteto.epos.services.data.OrderType;
import com.zalteto.epos.services.data.PromotionsOrderItem;

import info.javaperformance.money.Money;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Tracks a partial selection over one order. The map holds each selected item with its selected
 * quantity, and an absent key means not selected. The mixing choice is kept separately and never
 * touches that map.
 */
public class SelectableOrderData implements Serializable {
    private final OrderData orderData;
    private final SerializableArrayMap<OrderItem, Money> selection;
    private OrderItem mixingItem;
    /**
     * -1 means no item is selected for mixing.
     */
    private int mixingItemPosition = -1;

    /**
     * Subclass that gives the selection field a Serializable type and writes out its entries.
     */
    private static class SerializableArrayMap<K,V>
            extends SimpleArrayMap<K,V>
            implements Serializable
    {
        SerializableArrayMap(int capacity) {
            super(capacity);
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            int size = size();
            out.writeInt(size);
            for (int i = 0; i < size; i++) {
                out.writeObject(keyAt(i));
                out.writeObject(valueAt(i));
            }
        }

        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                K key = (K) in.readObject();
                V value = (V) in.readObject();
                put(key, value);
            }
        }
    }

    public SelectableOrderData(OrderData orderData) {
        this.orderData = orderData;
        this.selection = new SerializableArrayMap<>(4);
    }

    public OrderData data() {
        return orderData;
    }

    /**
     * Sets all the orderItem selections to zero.
     */
    public void deselect() {
        this.selection.clear();
    }

    /**
     * Sets all the orderItem selections for mixing to zero.
     */
    public void deselectForMixing() {
        mixingItem = null;
        mixingItemPosition = -1;
    }

    /**
     * Are all items fully selected (also works with empty orderData).
     */
    public boolean isAllSelected() {
        // Items that are not selectable are skipped, so an empty order gives true. A partial
        // quantity counts as not selected: with quantity 3, a selection of 2 returns false.
        for (int i = 0; i < size(); i++) {
            OrderItem orderItem = item(i);
            Money selectedQuantity = itemSelection(i);
            if (orderItem.isSelectable()) {
                if (selectedQuantity == null || ObjectUtils.notEqual(orderItem.quantity(), selectedQuantity)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Are any items selected?
     */
    public boolean isAnySelected() {
        // Counts only the regular selection; the mixing item does not count.
        return selection.size() > 0;
    }

    /**
     * Are any items selected for mixing?
     */
    public boolean isAnySelectedForMixing() {
        return mixingItem != null;
    }

    /**
     * Returns orderItem on given position (0..).
     */
    public OrderItem item(int position) {
        // Positions index the order's item list directly, so an out-of-range position throws.
        return orderData.items().get(position);
    }

    /**
     * Returns the position of given item (0..), or -1 if not found.
     */
    public int itemPosition(@Nullable OrderItem orderItem) {
        return orderItem == null ? -1 : orderData.items().indexOf(orderItem);
    }

    /**
     * Returns the position of given item id (0..), or -1 if not found.
     */
    public int itemPosition(@Nullable UUID itemId) {
        // A null id gives -1; otherwise the first item with an equal id wins.
        if (itemId != null) {
            int size = size();
            for (int i = 0; i < size; i++) {
                OrderItem item = item(i);
                if (ObjectUtils.equals(item.id(), itemId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the sub-selection of orderItem on given position (if any), or null.
     */
    public Money itemSelection(int position) {
        OrderItem orderItem = orderData.items().get(position);
        // The lookup is by item object, so it depends on OrderItem equality and hashing.
        return selection.get(orderItem);
    }

    /**
     * Returns the sub-selection of given orderItem (if any), or null.
     */
    public Money itemSelection(OrderItem orderItem) {
        return selection.get(orderItem);
    }

    /**
     * Returns the orderItem selected for mixing, or null if not found.
     */
    @Nullable
    public OrderItem mixingItem() {
        return mixingItem;
    }

    /**
     * Returns the position of the orderItem selected for mixing, or -1 if not found.
     */
    public int mixingItemPosition() {
        return mixingItemPosition;
    }

    public int size() {
        // A null orderData counts as an empty order here.
        return this.orderData != null ? this.orderData.items().size() : 0;
    }

    /**
     * Returns a list of orderItems that are selected, or null if no items are selected.
     */
    public List<OrderItem> selectedItems() {
        // Returns null rather than an empty list, so callers must check. The order is the map's
        // own order, not the order positions.
        int size = this.selection.size();
        if (size>0) {
            List<OrderItem> result = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                OrderItem orderItem = this.selection.keyAt(i);
                result.add(orderItem);
            }
            return result;
        }
        return null;
    }

    /**
     * Returns a selection of the orderItems, or null if no items are selected.
     */
    public List<OrderItemSelection> selection() {
        // Same null-for-empty rule and map ordering as selectedItems().
        int size = this.selection.size();
        if (size>0) {
            List<OrderItemSelection> result = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                OrderItem orderItem = this.selection.keyAt(i);
                Money quantity = this.selection.valueAt(i);
                OrderItemSelection orderItemSelection = new OrderItemSelection(orderItem, quantity);
                result.add(orderItemSelection);
            }
            return result;
        }
        return null;
    }

    /**
     * Are there any selected items that are confirmed.
     */
    public boolean selectionHasConfirmedItems() {
        int size = this.selection.size();
        for (int i = 0; i < size; i++) {
            OrderItem orderItem = this.selection.keyAt(i);
            if (orderItem.hasStatus(OrderStatus.CONFIRMED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Are there any selected items inside the promotion items of the order.
     */
    public boolean selectionHasPromotionItems() {
        // Walks the order items, not the selection, because promotion sub-items sit inside a
        // PromotionsOrderItem and are keys in the map themselves.
        int size = this.orderData.items().size();
        for (int i = 0; i < size; i++) {
            OrderItem orderItem = this.orderData.items().get(i);
            if (orderItem.type() == OrderType.PROMOTION && orderItem instanceof PromotionsOrderItem) {
                PromotionsOrderItem p = (PromotionsOrderItem) orderItem;
                // A selected sub-item counts even when its parent promotion item is not selected.
                for (OrderItem promotion : p.promotions()) {
                    if (this.selection.get(promotion) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Are there any selected items that have a workflow associated.
     */
    public boolean selectionHasWorkflow() {
        int size = this.selection.size();
        for (int i = 0; i < size; i++) {
            OrderItem orderItem = this.selection.keyAt(i);
            if (orderItem.hasWorkflow()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a selection holding the full quantity of this orderItem.
     */
    public static List<OrderItemSelection> selection(@NonNull OrderItem orderItem) {
        // Static: it ignores any instance selection and always uses the full quantity.
        List<OrderItemSelection> result = new ArrayList<>(1);
        result.add(new OrderItemSelection(orderItem, orderItem.quantity()));
        return result;
    }

    /**
     * Returns the number of selected items
     */
    public int selectionSize() {
        return this.selection.size();
    }

    /**
     * Sets (non/)selected for given item.
     */
    public void selectItem(int position, boolean checked) {
        selectItem(item(position), checked);
    }

    /**
     * Sets entire or nothing selected for given item.
     */
    public void selectItem(OrderItem orderItem, boolean checked) {
        if (checked) {
            // Replaces any partial quantity with the full one.
            selection.put(orderItem, orderItem.quantity());
        } else {
            selection.remove(orderItem);
        }
    }

    /**
     * Sets the selected quantity for orderItem on given position to value.
     */
    public void selectItem(int position, Money value) throws IllegalArgumentException {
        OrderItem orderItem = item(position);
        Money origQuantity = orderItem.quantity();

        int valueSign;
        // The allowed range follows the item's sign. Quantity 3 accepts 0..3; quantity -2 accepts
        // -2..0. A quantity of zero takes this branch and accepts only 0.
        if (ObjectUtils.compare(origQuantity, Money.ZERO) >= 0) {
            // Check limits of selection value for positive orderItem quantity
            if (ObjectUtils.compare(value, origQuantity) > 0) {
                throw new IllegalArgumentException("The sub-selection value is too big ("+value.toString()+")");
            }
            valueSign = ObjectUtils.compare(value, Money.ZERO);
            if (valueSign < 0) {
                throw new IllegalArgumentException("The sub-selection value is less than zero ("+value.toString()+")");
            }
        } else {
            // Check limits of selection value for negative orderItem quantity
            if (ObjectUtils.compare(value, origQuantity) < 0) {
                throw new IllegalArgumentException("The sub-selection value is too small ("+value.toString()+")");
            }
            valueSign = ObjectUtils.compare(value, Money.ZERO);
            if (valueSign > 0) {
                throw new IllegalArgumentException("The sub-selection value is greater than zero ("+value.toString()+")");
            }
        }

        // Zero removes the entry, so only non-zero picks stay in the map and count for
        // isAnySelected().
        if (valueSign != 0) {
            selection.put(orderItem, value);
        } else {
            selection.remove(orderItem);
        }
    }

    /**
     * Sets selected for mixing, only one item can be selected for mixing.
     *
     * @param selection Selected item, or null for deselect.
     */
    public void selectForMixing(@Nullable OrderItem selection, int position) {
        // The position is stored as given and is not checked against the item. Passing null keeps
        // the position, while deselectForMixing() resets both.
        mixingItem = selection;
        mixingItemPosition = position;
    }

}
