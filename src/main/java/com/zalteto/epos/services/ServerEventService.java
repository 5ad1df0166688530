/*
 * Declares server-event calls: notifications and popup messages fetched by a UUID path, raw print
 * data by id, an SSE connection check, and a report of results with error type, code and text.
 * Every method declares ServiceLayerException.
 */
package com.zalteto.epos.services;

import com.zalteto.epos.services.data.IncomingPopupMessage;
import com.zalteto.epos.services.data.RawPrintData;
import com.zalteto.epos.services.data.ServerNotification;

import java.util.List;
import java.util.UUID;

public interface ServerEventService extends RestService {

    List<ServerNotification> getNotifications(UUID path) throws ServiceLayerException;

    IncomingPopupMessage getIncomingPopupMessage(UUID path) throws ServiceLayerException;

    RawPrintData getRAWDataToPrint(UUID id) throws ServiceLayerException;

    void checkSSEConnection() throws ServiceLayerException;

    void sendSSEResults(UUID id, String field2, String errorType, int errorCode, String errorText)
            throws ServiceLayerException;

}
