/*
 * Wraps each order-service call in a Task handed to the dispatcher from taskDispatcher(), and
 * reports each outcome on the event bus. Every public method builds an anonymous Task whose
 * execute() looks up OrderService from servicesFactory, makes one service call, posts one event
 * carrying the result and returns that result. Order-changing calls post OrderDataUpdatedEvent,
 * and list lookups post ActionEvent with the list in its extras under the TAG_ constants. The
 * retry methods replay an earlier okhttp3.Request with a manager code through
 * OrderServiceRetriable. Because postEvent always follows the service call, an exception from the
 * service means no event is posted for that task.
 */
package nl.miribex.mpos.action;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.zalteto.epos.services.OrderService;
import com.zalteto.epos.services.OrderServiceRetriable;
import com.zalteto.epos.services.data.ActiveShift;
import com.zalteto.epos.services.data.DeliveryTimeOffset;
import com.zalteto.epos.services.data.Discount;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.PriceLevel;
import com.zalteto.epos.services.data.ServiceLevel;

import info.javaperformance.money.Money;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.DataReceivedEvent;
import nl.miribex.mpos.eventbus.DeliveryTimeOffsetEvent;
import nl.miribex.mpos.eventbus.OrderDataUpdatedEvent;
import nl.miribex.mpos.eventbus.RestServiceEvent;

/**
 * Silences Android lint's StaticFieldLeak check for the whole class; each anonymous Task below is
 * an inner class and so keeps a reference to this OrderAction.
 */
@SuppressLint("StaticFieldLeak")
public class OrderAction extends BaseAction {

    /**
     * Bundle keys for the list-returning methods, which put their result in the extras of the
     * posted ActionEvent; a listener reads the list back with the same key and must cast the
     * Serializable it gets.
     */
    public static final String TAG_PRICELEVEL_DATA = "PriceLevelData";
    public static final String TAG_PRINTER_INFO_DATA = "PrinterInfoData";
    public static final String TAG_DISCOUNTS_DATA = "DiscountsData";
    public static final String TAG_SERVICE_LEVELS_DATA = "ServiceLevelsData";

    // -----------------------------------------------------------------------------------------------
    // Order service based actions
    // -----------------------------------------------------------------------------------------------

    // start new order
    public Task<OrderData> startNewOrder(final UUID areaId, final int occupiedSeats) {
        // Creates an order for the area with the given seat count. The returned OrderData is both
        // posted as a tagged OrderDataUpdatedEvent carrying this task's extras and returned as the
        // task result.
        return new Task<OrderData>(taskDispatcher(), "Start a new order") {
            @Override
            protected OrderData execute() throws Exception {
                // If createNewOrder throws, the postEvent line is never reached, so listeners hear
                // nothing from a failed start.
                OrderData orderData = servicesFactory.get(OrderService.class).createNewOrder(areaId, occupiedSeats);
                postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                return orderData;
            }
        };
    }

    //    set number of guests
    public Task<Integer> setGuestsNumber(final UUID orderId, final int number) {
        // The posted count is the value setNumberOfOccupiedSubLocations returned, not the number
        // passed in. For example, a call with 6 posts whatever integer the service answered under
        // NumberOfGuests, and the same integer becomes the task result.
        return new Task<Integer>(taskDispatcher(), "Set number of guests") {
            @Override
            protected Integer execute() throws Exception {
                int guestCount = servicesFactory.get(OrderService.class).setNumberOfOccupiedSubLocations(orderId, number);
                // The count is added to the Bundle that ensureExtras builds from this task's
                // extras, so extras the caller attached travel with it in the ActionEvent.
                Bundle extras = ensureExtras(getExtras());
                extras.putInt("NumberOfGuests", guestCount);
                postEvent(new ActionEvent(getTag(), extras));
                return guestCount;
            }
        };
    }

    // open an order
    public Task<OrderData> openOrder(final UUID areaId, final UUID orderId, final boolean consolidateItems) {
        // Loads an existing order; consolidateItems goes unchanged to openOrder, and the result is
        // announced with the task's tag and extras.
        return new Task<OrderData>(taskDispatcher(), "Get order") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).openOrder(areaId, orderId, consolidateItems);
                postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                return orderData;
            }
        };
    }

    // order an item
    public Task<OrderData> orderAnItem(final UUID orderId, final MenuItem menuItem, final Money quantity, final List<ExtraOptionsItem> extraOptionsItems, final Money varPrice, final String pincode) {
        // Adds one menu item in a single service call, with its quantity, extra options, variable
        // price and pincode. The arguments are captured as finals by the anonymous task, so a list
        // mutated before execute runs is passed in its mutated state.
        return new Task<OrderData>(taskDispatcher(), "Order an item") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).orderItem(orderId, menuItem, quantity, extraOptionsItems, varPrice, pincode);
                postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                return orderData;
            }
        };
    }

    //    set price level
    public Task<OrderData> setPriceLevel(final UUID orderId, final PriceLevel level, final String managerCode) {
        // Unlike most updates here, the event is built from the order data alone, so this task's
        // tag and extras do not reach the listener through it.
        return new Task<OrderData>(taskDispatcher(), "Set price level") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).setPriceLevel(orderId, level, managerCode);
                postEvent(new OrderDataUpdatedEvent(orderData));
                return orderData;
            }
        };
    }

    // set a relation ID
    public Task<OrderData> setRelation(final UUID orderId, final String relation) {
        // Attaches the relation string to the order and announces the updated order with the
        // task's tag and extras.
        return new Task<OrderData>(taskDispatcher(), "Set relation") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).setRelation(orderId, relation);
                postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                return orderData;
            }
        };
    }

    // change service level
    public Task<OrderData> changeServiceLevel(final UUID orderId, final OrderItem orderItem, final UUID serviceLevelUID) {
        // Applies the service level to one order item and posts the untagged
        // OrderDataUpdatedEvent, as setPriceLevel does.
        return new Task<OrderData>(taskDispatcher(), "Change service level") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).applyServiceLevel(orderId, orderItem, serviceLevelUID);
                postEvent(new OrderDataUpdatedEvent(orderData));
                return orderData;
            }
        };
    }

    //    evaluate a scan code
    public Task<OrderData> evaluateCode(final String scanCode) {
        // No order ID is passed; evaluateCode receives the scanned code alone, and the OrderData
        // it returns is announced with tag and extras.
        return new Task<OrderData>(taskDispatcher(), "Evaluate a scan code") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).evaluateCode(scanCode);
                postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                return orderData;
            }
        };
    }

    //    commit order
    public Task<OrderData> commitOrder(final UUID orderId, final boolean returnData, final boolean consolidateItems, final boolean beforePay) {
        // The three flags go unchanged to commitOrder, and the event is posted with whatever
        // OrderData comes back.
        return new Task<OrderData>(taskDispatcher(), "Commit order") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).commitOrder(orderId, returnData, consolidateItems, beforePay);
                postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                return orderData;
            }
        };
    }

    //        request order selection
    public Task<OrderData> requestOrderSelection(final UUID orderId, final List<OrderItemSelection> selectionList) {
        // Sends the chosen item selections to requestItemsSelection and announces the order the
        // service returns.
        return new Task<OrderData>(taskDispatcher(), "Request order selection") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).requestItemsSelection(orderId, selectionList);
                postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                return orderData;
            }
        };
    }

    //        delete order
    public Task<Void> deleteOrder(final UUID orderId, final String managerCode) {
        // Posts an ActionEvent with the tag only, so this task's extras are dropped, unlike in
        // cancelOrder. The task result is always null, so completion is signalled only by the
        // event.
        return new Task<Void>(taskDispatcher(), "Delete order") {
            @Override
            protected Void execute() throws Exception {
                servicesFactory.get(OrderService.class).deleteOrder(orderId, managerCode);
                postEvent(new ActionEvent(getTag()));
                return null;
            }
        };
    }

    //        cancel order
    public Task<Void> cancelOrder(final UUID orderId) {
        // Cancels without a manager code; the ActionEvent carries the task's tag and extras, and
        // the result is always null.
        return new Task<Void>(taskDispatcher(), "Cancel order") {
            @Override
            protected Void execute() throws Exception {
                servicesFactory.get(OrderService.class).cancelOrder(orderId);
                postEvent(new ActionEvent(getTag(), getExtras()));
                return null;
            }
        };
    }

    //        delete last ordered item (send to backend)
    public Task<OrderData> deleteLastOrderedItem(final UUID orderId) {
        // Takes only the order ID. It posts the untagged OrderDataUpdatedEvent, while the
        // request-replaying overload below posts the tagged form.
        return new Task<OrderData>(taskDispatcher(), "Delete last ordered item") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).removeLastOrderedItem(orderId);
                postEvent(new OrderDataUpdatedEvent(orderData));
                return orderData;
            }
        };
    }

    //        delete last ordered item, retrying the request with a pincode
    public Task<OrderData> deleteLastOrderedItem(final okhttp3.Request initialRequest, final String managerCode) {
        // Overload that replays an earlier request with a manager code. Only an
        // OrderServiceRetriable can do this, so with any other OrderService implementation execute
        // throws IllegalStateException and posts no event.
        return new Task<OrderData>(taskDispatcher(), "Delete last ordered item with pincode") {
            @Override
            protected OrderData execute() throws Exception {
                OrderService orderService = servicesFactory.get(OrderService.class);
                if (orderService instanceof OrderServiceRetriable) {
                    OrderData orderData = ((OrderServiceRetriable) orderService).removeLastOrderedItem(initialRequest, managerCode);
                    postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                    return orderData;
                } else {
                    // Thrown from execute, so it takes the same path as any failure from the
                    // service call itself.
                    throw new IllegalStateException("Retriable service is not implemented");
                }
            }
        };
    }

    //        get price levels
    public Task<List<PriceLevel>> getPriceLevels() {
        // Fetches the price levels and delivers them both as the task result and inside the
        // ActionEvent extras under TAG_PRICELEVEL_DATA.
        return new Task<List<PriceLevel>>(taskDispatcher(), "Get price levels") {
            @Override
            protected List<PriceLevel> execute() throws Exception {
                List<PriceLevel> priceLevels = servicesFactory.get(OrderService.class).getPriceLevels();
                Bundle extras = ensureExtras(getExtras());
                // The cast to Serializable succeeds only if the list object the service returned
                // implements it; otherwise a ClassCastException is thrown here and no event is
                // posted.
                extras.putSerializable(TAG_PRICELEVEL_DATA, (Serializable) priceLevels);
                postEvent(new ActionEvent(getTag(), extras));
                return priceLevels;
            }
        };
    }

    /**
     * Same pattern as getPriceLevels but scoped to one order, with the list stored under
     * TAG_SERVICE_LEVELS_DATA.
     */
    public Task<List<ServiceLevel>> getServiceLevels(final UUID orderId) {
        return new Task<List<ServiceLevel>>(taskDispatcher(), "Get service levels") {
            @Override
            protected List<ServiceLevel> execute() throws Exception {
                List<ServiceLevel> serviceLevels = servicesFactory.get(OrderService.class).getServiceLevels(orderId);
                Bundle extras = ensureExtras(getExtras());
                // Carries the same Serializable cast requirement as the price-level list.
                extras.putSerializable(TAG_SERVICE_LEVELS_DATA, (Serializable) serviceLevels);
                postEvent(new ActionEvent(getTag(), extras));
                return serviceLevels;
            }
        };
    }

    //        remove service levels
    public Task<OrderData> removeServiceLevels(final UUID orderId) {
        // Clears the order's service levels and announces the updated order with tag and extras.
        return new Task<OrderData>(taskDispatcher(), "Remove service levels") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).removeServiceLevels(orderId);
                postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                return orderData;
            }
        };
    }

    //        get delivery time offset
    public Task<DeliveryTimeOffset> deliveryTimeOffset(final int modification) {
        // Requests a delivery time offset for the given modification. It posts a
        // DeliveryTimeOffsetEvent that takes the task's extras but no tag argument.
        return new Task<DeliveryTimeOffset>(taskDispatcher(), "delivery time") {
            @Override
            protected DeliveryTimeOffset execute() throws Exception {
                DeliveryTimeOffset deliveryTimeOffset = servicesFactory.get(OrderService.class).deliveryTimeOffset(modification);
                postEvent(new DeliveryTimeOffsetEvent(deliveryTimeOffset, getExtras()));
                return deliveryTimeOffset;
            }
        };
    }

    //        set discount
    public Task<OrderData> setDiscount(final UUID orderId, final List<OrderItemSelection> selection, final Discount discount, final String managerCode) {
        // Applies the discount to the selected items, with a manager code, and posts the untagged
        // OrderDataUpdatedEvent.
        return new Task<OrderData>(taskDispatcher(), "Set discount") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).setDiscount(orderId, selection, discount, managerCode);
                postEvent(new OrderDataUpdatedEvent(orderData));
                return orderData;
            }
        };
    }

    //        get discounts
    public Task<List<Discount>> getDiscounts() {
        // Discounts follow the getPriceLevels pattern under TAG_DISCOUNTS_DATA. The cast has the
        // same requirement: a non-Serializable list fails before the event.
        return new Task<List<Discount>>(taskDispatcher(), "Get discounts") {
            @Override
            protected List<Discount> execute() throws Exception {
                List<Discount> discounts = servicesFactory.get(OrderService.class).getDiscounts();
                Bundle bundle = ensureExtras(getExtras());
                bundle.putSerializable(TAG_DISCOUNTS_DATA, (Serializable) discounts);
                postEvent(new ActionEvent(getTag(), bundle));
                return discounts;
            }
        };
    }

    //    move an order to other location
    public Task<OrderData> moveOrder(final UUID areaId, final UUID orderId, final UUID targetAreaId, final int personCount, final List<OrderItemSelection> selection, final boolean loadNewOrder, final String managerCode) {
        // Passes source area, order, target area, person count, selection, loadNewOrder flag and
        // manager code to moveOrder in one call. The OrderData it returns is announced with tag
        // and extras.
        return new Task<OrderData>(taskDispatcher(), "Move order") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).moveOrder(areaId, orderId, targetAreaId, personCount, selection, loadNewOrder, managerCode);
                postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                return orderData;
            }
        };
    }

    //    retry a request that returns order data
    public Task<OrderData> retryOrderDataRequest(final okhttp3.Request initialRequest, final String managerCode) {
        // Replays initialRequest with managerCode for any call whose answer is OrderData. The data
        // is announced as a tagged order update, so the retried call reaches listeners the way the
        // order-changing methods do.
        return new Task<OrderData>(taskDispatcher(), "Retry a request") {
            @Override
            protected OrderData execute() throws Exception {
                // The instance check is needed because only OrderServiceRetriable declares the
                // retry methods. The same check and the same IllegalStateException appear in every
                // request-replaying method here.
                OrderService orderService = servicesFactory.get(OrderService.class);
                if (orderService instanceof OrderServiceRetriable) {
                    OrderData orderData = ((OrderServiceRetriable) orderService).retryOrderDataRequest(initialRequest, managerCode);
                    postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                    return orderData;
                } else {
                    throw new IllegalStateException("Retriable service is not implemented");
                }
            }
        };
    }

    //    retry a request without result
    public Task<Void> retryVoidRequest(final okhttp3.Request initialRequest, final String managerCode) {
        // Replayed requests with no result signal success only by the tagged ActionEvent with the
        // task's extras; the task result is always null.
        return new Task<Void>(taskDispatcher(), "Retry a request") {
            @Override
            protected Void execute() throws Exception {
                OrderService orderService = servicesFactory.get(OrderService.class);
                if (orderService instanceof OrderServiceRetriable) {
                    ((OrderServiceRetriable) orderService).retryVoidRequest(initialRequest, managerCode);
                    postEvent(new ActionEvent(getTag(), getExtras()));
                    return null;
                } else {
                    throw new IllegalStateException("Retriable service is not implemented");
                }
            }
        };
    }

    //    retry a permission check
    public Task<Void> retryPermissionCheck(final okhttp3.Request initialRequest, final String managerCode) {
        // The permission answer is not the task result, which is always null. It travels only in
        // the ActionEvent under CheckPermissionByCodeResponseResult, together with the manager
        // code under ManagerCode.
        return new Task<Void>(taskDispatcher(), "Retry a request") {
            @Override
            protected Void execute() throws Exception {
                OrderService orderService = servicesFactory.get(OrderService.class);
                if (orderService instanceof OrderServiceRetriable) {
                    Boolean result = ((OrderServiceRetriable) orderService).retryPermissionCheck(initialRequest, managerCode);
                    // This event starts from the tag alone, so extras attached to the task are not
                    // included.
                    postEvent(new ActionEvent(getTag()).putExtra("CheckPermissionByCodeResponseResult", result)
                            .putExtra("ManagerCode", managerCode));
                    return null;
                } else {
                    throw new IllegalStateException("Retriable service is not implemented");
                }
            }
        };
    }

    //    retry getting the active shifts
    public Task<List<ActiveShift>> retryGetActiveShifts(final okhttp3.Request initialRequest, final String managerCode) {
        // Replays an active-shift request with the manager code and posts the shifts as a
        // DataReceivedEvent rather than an ActionEvent.
        return new Task<List<ActiveShift>>(taskDispatcher(), "Get active shifts") {
            @Override
            protected List<ActiveShift> execute() throws Exception {
                OrderService orderService = servicesFactory.get(OrderService.class);
                if (orderService instanceof OrderServiceRetriable) {
                    List<ActiveShift> activeShifts = ((OrderServiceRetriable) orderService).retryGetActiveShifts(initialRequest, managerCode);
                    Bundle extras = ensureExtras(getExtras());
                    // The manager code is put in the extras under ShiftPinCode, so listeners
                    // receive it together with the shifts.
                    extras.putString("ShiftPinCode", managerCode);
                    postEvent(new DataReceivedEvent<List<ActiveShift>>(getTag(), activeShifts, extras));
                    return activeShifts;
                } else {
                    throw new IllegalStateException("Retriable service is not implemented");
                }
            }
        };
    }

    //    move an order to other location
    public Task<OrderData> moveOrder(final okhttp3.Request initialRequest, final String managerCode) {
        // Request-replaying overload of moveOrder. Like the other retry methods, it works only
        // with an OrderServiceRetriable and otherwise throws.
        return new Task<OrderData>(taskDispatcher(), "Move order with pincode") {
            @Override
            protected OrderData execute() throws Exception {
                OrderService orderService = servicesFactory.get(OrderService.class);
                if (orderService instanceof OrderServiceRetriable) {
                    OrderData orderData = ((OrderServiceRetriable) orderService).moveOrder(initialRequest, managerCode);
                    postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                    return orderData;
                } else {
                    throw new IllegalStateException("Retriable service is not implemented");
                }
            }
        };
    }

    //    set a note
    public Task<OrderData> setNote(final UUID orderId, final OrderItem orderItem, final String note) {
        // Sets a note on one order item and posts the untagged OrderDataUpdatedEvent.
        return new Task<OrderData>(taskDispatcher(), "Set note") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).applyNote(orderId, orderItem, note);
                postEvent(new OrderDataUpdatedEvent(orderData));
                return orderData;
            }
        };
    }

    //    move an order from the search screen to other location
    public Task<OrderData> moveSearchScreenOrder(final UUID areaId, final UUID orderId, final UUID targetAreaId, final String managerCode) {
        // Moves an order from the search screen. Only source area, order, target area and manager
        // code are passed, with no person count or item selection.
        return new Task<OrderData>(taskDispatcher(), "Move search screen order") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).moveSearchScreenOrder(areaId, orderId, targetAreaId, managerCode);
                postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                return orderData;
            }
        };

    }

    //    set a description
    public Task<OrderData> setDescription(final UUID orderId, final String description) {
        // Sets the order description; the update is posted in untagged form.
        return new Task<OrderData>(taskDispatcher(), "Set description") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).setDescription(orderId, description);
                postEvent(new OrderDataUpdatedEvent(orderData));
                return orderData;
            }
        };
    }

    //    apply extra global options
    public Task<OrderData> setExtraGlobalOptions(final UUID orderId, final OrderItem orderItem, final List<ExtraOptionsItem> extraOptionsItems) {
        // Applies extra global options to one order item and posts the untagged
        // OrderDataUpdatedEvent.
        return new Task<OrderData>(taskDispatcher(), "Set extra global options") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).applyExtraGlobalOptions(orderId, orderItem, extraOptionsItems);
                postEvent(new OrderDataUpdatedEvent(orderData));
                return orderData;
            }
        };
    }

    //    mix order items with menu items
    public Task<OrderData> mixMenuItems(final UUID orderId, final OrderItem orderItem, final List<ExtraOptionsItem> extraOptionsItems) {
        // Passes the order item and option list to mixMenuItems and posts the untagged update with
        // the returned order.
        return new Task<OrderData>(taskDispatcher(), "mix order item with menu items") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).mixMenuItems(orderId, orderItem, extraOptionsItems);
                postEvent(new OrderDataUpdatedEvent(orderData));
                return orderData;
            }
        };
    }

    /**
     * Reopens the order with a manager code and a reason string, and announces the result with tag
     * and extras.
     */
    public Task<OrderData> reopenOrder(final UUID orderId, final String managerCode, final String reason) {
        return new Task<OrderData>(taskDispatcher(), "Reopen order") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).reopenOrder(orderId, managerCode, reason);
                postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                return orderData;
            }
        };
    }

    /**
     * quantity and isAbsoluteValue go to changeItemsAmount as a pair, so the caller's flag decides
     * how the service treats quantity. The manager code and cancellation reason travel with them.
     */
    public Task<OrderData> changeItemsAmount(final UUID orderId, final List<OrderItemSelection> selection, final Money quantity, final boolean isAbsoluteValue, final String managerCode, final String orderItemCancellationReason) {
        return new Task<OrderData>(taskDispatcher(), "Change amount of items") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).changeItemsAmount(orderId, selection, quantity, isAbsoluteValue, managerCode, orderItemCancellationReason);
                postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                return orderData;
            }
        };
    }

    /**
     * Stores the pager number on the order and announces the updated order with tag and extras.
     */
    public Task<OrderData> setPagerNumber(final UUID orderId, final int pagerNumber) {
        return new Task<OrderData>(taskDispatcher(), "Set pager number") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).setPagerNumber(orderId, pagerNumber);
                postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                return orderData;
            }
        };
    }

    /**
     * Merges the orders whose IDs are in selection within the facility. The array is captured by
     * reference, so changes to it before execute runs reach the service.
     */
    public Task<OrderData> mergeOrders(final UUID facilityId, final UUID[] selection) {
        return new Task<OrderData>(taskDispatcher(), "Merge orders") {
            @Override
            protected OrderData execute() throws Exception {
                OrderData orderData = servicesFactory.get(OrderService.class).mergeFacilityOrders(facilityId, selection);
                postEvent(new OrderDataUpdatedEvent(getTag(), orderData, getExtras()));
                return orderData;
            }
        };
    }

    /**
     * Unlike the other order calls, closeOrder yields an untyped map instead of OrderData. The map
     * is posted as a RestServiceEvent with tag and extras and returned unchanged.
     */
    public Task<Map<String, Object>> closeOrder(final UUID orderId) {
        return new Task<Map<String, Object>>(taskDispatcher(), "Close order") {
            @Override
            protected Map<String, Object> execute() throws Exception {
                Map<String, Object> data = servicesFactory.get(OrderService.class).closeOrder(orderId);
                postEvent(new RestServiceEvent(getTag(), data, getExtras()));
                return data;
            }
        };
    }
}
