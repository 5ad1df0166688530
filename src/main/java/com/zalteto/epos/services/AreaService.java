package com.zalteto.epos.services;

import androidx.annotation.IntDef;

import com.zalteto.epos.services.data.AreaData;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.OrderSummaryData;
import com.zalteto.epos.services.data.PaymentInfo;
import com.zalteto.epos.services.data.SearchCriteria;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.UUID;

/**
 * Every call reports failure as ServiceLayerException, whose ErrorInfo holds the failing request
 * and an error status.
 */
public interface AreaService extends RestService {

    int AREA_MODE_NORMAL = 2;
    int AREA_MODE_OPEN_ORDERS = 8;
    int AREA_MODE_ROOMSELECT = 16;
    int AREA_MODE_REPRINT = 4;
    int AREA_MODE_WITH_SUBPLANS = 32;

    /**
     * Source retention makes this a lint check only; at runtime any int reaches the implementation
     * unchecked.
     */
    @IntDef({AREA_MODE_NORMAL, AREA_MODE_OPEN_ORDERS, AREA_MODE_ROOMSELECT, AREA_MODE_REPRINT, AREA_MODE_WITH_SUBPLANS})
    @Retention(RetentionPolicy.SOURCE)
    @interface AreaDataMode {}

    List<AreaItem> getAreasByFacilityNumber(String facilityId) throws ServiceLayerException;

    AreaData getArea(UUID areaId, @AreaDataMode int dataMode) throws ServiceLayerException;

    /**
     * The dataMode argument is annotated, but extrainfo is a plain int that lint does not
     * restrict.
     */
    OrderSummaryData getAreaExtraInfo(UUID areaId, @AreaDataMode int dataMode, int extrainfo) throws ServiceLayerException;

    AreaItem findArea(UUID itemId, UUID areaId) throws ServiceLayerException;

    /**
     * Search for opened orders by text
     * @param description Orders text filter
     * @return OrderSummaryData
     */
    OrderSummaryData findOrders(SearchCriteria description, int range) throws ServiceLayerException;


    /**
     * Receive closed orders list
     * @param printjob True to print orders list
     */
    OrderSummaryData getClosedOrdersList(boolean printjob, int sourcetype) throws ServiceLayerException;

    /**
     * Receive transactions list by areaId
     * @param areaId Filter by Areas table
     * @param descr Orders text filter
     * @param firstOffset firstOffset=270 -> getting items 270-279 (startDate - currentTime).
     * @param pageSize Example: pageSize=500
     */
    OrderSummaryData findTransactions(String areaId, SearchCriteria descr, int firstOffset, int pageSize) throws ServiceLayerException;

    List<PaymentInfo> getUnexpectedPayments(SearchCriteria descr, String areaId) throws ServiceLayerException;

    /**
     * Marks all served orders as closed
     * @param buddyId current user id
     * @param subBuddyId  sub buddy id
     */
    void markAreaAsServiced(UUID buddyId, UUID subBuddyId) throws ServiceLayerException;

    File downloadResource(String url, long size) throws ServiceLayerException;
}
