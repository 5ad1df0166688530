package nl.miribex.mpos.ui.order;

import com.zalteto.epos.services.data.OrderItem;

import info.javaperformance.money.Money;

/** Handle order item view on OrderScreen */
public interface OrderItemView {

    /**
     * The order balance is passed along with each item, so every row can be bound with the same
     * total.
     */
    void setData(OrderItem item, Money orderBalance);
}
