/*
 * Declares the order operations of the service layer: fetching, creating, opening, moving, merging
 * and cancelling orders; adding, changing and annotating items; price levels, service levels,
 * discounts, fiscal codes and returnable packages; and committing, closing, reopening and
 * printing. Most mutators take the order UUID and return an OrderData. Amounts travel as Money
 * values. Every method declares ServiceLayerException.
 */
package com.zalteto.epos.services;

import androidx.annotation.IntDef;

import com.zalteto.epos.services.data.CancellationReason;
import com.zalteto.epos.services.data.DeliveryTimeOffset;
import com.zalteto.epos.services.data.Discount;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.FiscalCode;
import com.zalteto.epos.services.data.FrenchMenuItem;
import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.PriceLevel;
import com.zalteto.epos.services.data.PrinterInfo;
import com.zalteto.epos.services.data.ReturnablePackage;
import com.zalteto.epos.services.data.ServiceLevel;

import info.javaperformance.money.Money;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface OrderService extends RestService {

    int TYPE_DELIVERY = 3;
    int TYPE_TAKE_AWAY = 4;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_DELIVERY, TYPE_TAKE_AWAY})
    @interface SalesType {}

    /**
     * withActions, save and forceOpen are independent flags; openOrder below also takes a
     * forceOpen flag, together with an item UUID.
     */
    OrderData fetchOrderById(UUID orderId, boolean withActions, boolean save, boolean forceOpen)
            throws ServiceLayerException;

    OrderData createNewOrder(UUID itemId, int defaultSalesType) throws ServiceLayerException;

    void deleteOrder(UUID orderId, String reason) throws ServiceLayerException;

    List<PriceLevel> getPriceLevels() throws ServiceLayerException;

    OrderData setPriceLevel(UUID orderId, PriceLevel priceLevel, String skipSetEntry)
            throws ServiceLayerException;

    OrderData setDescription(UUID orderId, String msg) throws ServiceLayerException;

    OrderData setPagerNumber(UUID orderId, int pagerNumber) throws ServiceLayerException;

    OrderData setRelation(UUID orderId, String relationUuid) throws ServiceLayerException;

    OrderData setNumberOfGuests(UUID orderId, int guests) throws ServiceLayerException;

    /**
     * Returns an int rather than OrderData, unlike the other setters here.
     */
    int setNumberOfOccupiedSubLocations(UUID orderId, int places) throws ServiceLayerException;

    OrderData splitFrenchMenuItem(UUID orderId, UUID itemId) throws ServiceLayerException;

    OrderData modifyFrenchMenu(UUID orderId, FrenchOrderItem orderItem, FrenchMenuItem selected)
            throws ServiceLayerException;

    /**
     * Works from the input string alone, with no order UUID.
     */
    OrderData evaluateCode(String input) throws ServiceLayerException;

    OrderData openOrder(UUID orderId, UUID itemId, boolean forceOpen)
            throws ServiceLayerException;

    OrderData openSearchScreenOrder(UUID orderId, UUID itemId, boolean areaitemorder)
            throws ServiceLayerException;

    OrderData moveSearchScreenOrder(UUID orderId, UUID itemId, UUID originorder, String areaitemorder)
            throws ServiceLayerException;

    /**
     * Combines a target area and item with an OrderItemSelection list, the same selection type
     * that requestItemsSelection, changeItemsAmount and setDiscount take. OrderServiceRetriable
     * has a deprecated moveOrder that takes a prebuilt Request instead.
     */
    OrderData moveOrder(UUID orderId, UUID toAreaId, UUID toItemId, int stealSeats,
                        List<OrderItemSelection> itemSelection, boolean replenkeys, String reason)
            throws ServiceLayerException;

    DeliveryTimeOffset deliveryTimeOffset(int deliveryType) throws ServiceLayerException;

    OrderData setSupplyTime(long time, int deliveryType) throws ServiceLayerException;

    List<ServiceLevel> getServiceLevels(UUID orderId) throws ServiceLayerException;

    OrderData selectServiceLevel(UUID orderId, UUID selected) throws ServiceLayerException;

    OrderData removeServiceLevels(UUID orderId) throws ServiceLayerException;

    OrderData requestItemsSelection(UUID orderId, List<OrderItemSelection> selection)
            throws ServiceLayerException;

    OrderData removeLastOrderedItem(UUID orderId) throws ServiceLayerException;

    /**
     * Takes its customization as a FrenchMenuItem list, while orderItem below takes
     * ExtraOptionsItem options and a separate extraPrice.
     */
    OrderData orderFrenchMenuItem(UUID orderId, MenuItem menuItem, Money price,
                                  List<FrenchMenuItem> customizeProductList, String note)
            throws ServiceLayerException;

    OrderData orderItem(UUID orderId, MenuItem menuItem, Money price,
                        List<ExtraOptionsItem> optionsList,
                        Money extraPrice, String note) throws ServiceLayerException;

    OrderData applyNote(UUID orderId, OrderItem item, String note) throws ServiceLayerException;

    OrderData applyServiceLevel(UUID orderId, OrderItem item, UUID serviceLevel)
            throws ServiceLayerException;

    OrderData applyExtraGlobalOptions(UUID orderId, OrderItem item,
                                      List<ExtraOptionsItem> optionsList) throws ServiceLayerException;

    /**
     * Returns an untyped string-keyed map, while commitOrder below returns OrderData;
     * withCardPayment, printAll and cancelPayment are independent flags there.
     */
    Map<String, Object> closeOrder(UUID orderId) throws ServiceLayerException;

    OrderData commitOrder(UUID orderId, boolean withCardPayment, boolean printAll,
                          boolean cancelPayment) throws ServiceLayerException;

    /**
     * Keyed by a String hash rather than a UUID.
     */
    OrderData fetchConsumptionOrderById(String hash) throws ServiceLayerException;

    OrderData reopenOrder(UUID orderId, String edit, String userCode) throws ServiceLayerException;

    FiscalCode getFiscalCode() throws ServiceLayerException;

    OrderData updateFiscalCode(FiscalCode fiscalcode) throws ServiceLayerException;

    List<CancellationReason> getCancellationReasons() throws ServiceLayerException;

    List<ReturnablePackage> getReturnablePackages() throws ServiceLayerException;

    OrderData registerRecyclingDeposits(List<ReturnablePackage> packageList)
            throws ServiceLayerException;

    OrderData getOpenOrderById(UUID orderId, boolean apply, boolean send) throws ServiceLayerException;

    List<PrinterInfo> getPrinters() throws ServiceLayerException;

    /**
     * printPaymentReceipt, printOrder and reprintOrder report their outcome as a boolean rather
     * than as OrderData.
     */
    boolean printPaymentReceipt(UUID orderId, OrderItem item) throws ServiceLayerException;

    /**
     * Takes the extra orders as an array, not as a List like the selection parameters elsewhere.
     */
    OrderData mergeFacilityOrders(UUID orderId, UUID[] extraOrders) throws ServiceLayerException;

    void cancelOrder(UUID orderId) throws ServiceLayerException;

    /**
     * Applies one Money amount to the selected items; forceamount, reason and userCode go with it
     * in the same call.
     */
    OrderData changeItemsAmount(UUID orderId, List<OrderItemSelection> selection,
                                Money amount, boolean forceamount, String reason,
                                String userCode) throws ServiceLayerException;

    OrderData setDiscount(UUID orderId, List<OrderItemSelection> selection, Discount discount,
                          String comment) throws ServiceLayerException;

    List<Discount> getDiscounts() throws ServiceLayerException;

    OrderData mixMenuItems(UUID orderId, OrderItem item,
                           List<ExtraOptionsItem> options) throws ServiceLayerException;

    boolean printOrder(UUID orderId, String print)
            throws ServiceLayerException;

    boolean reprintOrder(UUID orderId, String typeid,
                         String reason, boolean withpayments) throws ServiceLayerException;
}
