/*
 * Declares calls that each take a prebuilt OkHttp Request and a String tag, and return OrderData,
 * an ActiveShift list, a Boolean or nothing. It does not extend RestService, so
 * ServicesFactory.get cannot return it. Two of its methods are deprecated.
 */
package com.zalteto.epos.services;

import com.zalteto.epos.services.data.ActiveShift;
import com.zalteto.epos.services.data.OrderData;

import java.util.List;

import okhttp3.Request;

public interface OrderServiceRetriable {
    @Deprecated
    OrderData moveOrder(Request request, String tag) throws ServiceLayerException;

    @Deprecated
    OrderData removeLastOrderedItem(Request request, String tag) throws ServiceLayerException;

    List<ActiveShift> retryGetActiveShifts(Request request, String tag) throws ServiceLayerException;

    OrderData retryOrderDataRequest(Request request, String tag) throws ServiceLayerException;

    Boolean retryPermissionCheck(Request request, String tag) throws ServiceLayerException;

    void retryVoidRequest(Request request, String tag) throws ServiceLayerException;
}
