/*
 * Translates order operations of the point-of-sale client into HTTP requests against the POS back
 * end and turns the JSON replies into data objects. Most operations build a query with
 * newQuery("pm"), put an action code in parameter "a" with the operation's own parameters, send it
 * through the inherited getJSONObject, getJSONArray or requestVoid, and hand the reply to the
 * shared JSONParser. A few calls use newApiQuery REST paths instead. Many requests carry no order
 * identifier, so flows such as opening or moving an order first send a selection request and then
 * fetch order data with action 80. List-valued parameters are built by the private encode helpers
 * as already percent-encoded JSON arrays. The retry methods take a request that was refused for
 * lack of a manager code, swap its idtxt parameter through rewriteManagerCode and send it again.
 */
package com.zalteto.epos.services.futurepos;

import com.zalteto.epos.services.OrderService;
import com.zalteto.epos.services.OrderServiceRetriable;
import com.zalteto.epos.services.R;
import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.base.BaseService;
import com.zalteto.epos.services.data.ActiveShift;
import com.zalteto.epos.services.data.CancellationReason;
import com.zalteto.epos.services.data.DeliveryTimeOffset;
import com.zalteto.epos.services.data.Discount;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.FiscalCode;
import com.zalteto.epos.services.data.FrenchMenuItem;
import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderDataHolder;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.OrderStatus;
import com.zalteto.epos.services.data.PriceLevel;
import com.zalteto.epos.services.data.PrinterInfo;
import com.zalteto.epos.services.data.ReturnablePackage;
import com.zalteto.epos.services.data.ServiceLevel;
import com.zalteto.epos.services.utils.QueryBuilder;
import com.zalteto.epos.services.utils.ServicesUtils;
import com.zalteto.epos.services.utils.tags.RequestConnectionTimeout;

import info.javaperformance.money.Money;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the plain and the retriable order service contracts. Nearly every method that
 * returns order data has the same shape: build the request, fetch JSON, parse it, and rewrap any
 * JSONException together with the failing request as a ServiceLayerException. Callers therefore
 * see a single checked exception type whether the network call or the parsing failed.
 */
public class FuturePosOrderService extends BaseService
        implements OrderService, OrderServiceRetriable {

    /**
     * One parser decodes every reply of this service; it is set once in the constructor and never
     * replaced.
     */
    private final JSONParser mParser;

    /**
     * The HTTP client and model go to BaseService, which supplies newQuery, newApiQuery and the
     * request helpers used throughout.
     */
    public FuturePosOrderService(OkHttpClient httpClient, ServicesModel model, JSONParser parser) {
        super(httpClient, model);
        mParser = parser;
    }

    @Override
    public OrderData applyExtraGlobalOptions(UUID orderId, OrderItem orderItem, List<ExtraOptionsItem> extras) throws ServiceLayerException {
        // Action 28 targets one ordered item by its order sequence and its id. The extras become
        // the encoded array in "os", and a null or empty list still sends the encoded empty array.
        final Request request = newQuery("pm")
                .append("a", "28")
                .append("s", orderItem.orderSequence())
                .append("i", ServicesUtils.toId(orderItem.id()))
                .append("os", encodeExtraOptions(extras))
                .build();
        final JSONObject response = getJSONObject(request);
        try {
            return mParser.parseOrderData(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData applyNote(UUID orderId, OrderItem orderItem, String note) throws ServiceLayerException {
        // The request starts as null because encodeAndAppend can throw
        // UnsupportedEncodingException before any request exists. By the time the JSONException
        // handler can run, the request has been built, so it can be attached to that error.
        Request request = null;
        try {
            // defaultString turns a null note into the empty string, so "t" is present in every
            // request.
            request = newQuery("pm")
                    .append("a", "66")
                    .encodeAndAppend("t", StringUtils.defaultString(note))
                    .append("s", orderItem.orderSequence())
                    .append("i", ServicesUtils.toId(orderItem.id()))
                    .build();
            final JSONObject response = getJSONObject(request);
            return mParser.parseOrderData(response);
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is reported as an INFO error without a request, since none could
            // be built at that point.
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.INFO)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails("Failed to encode string value. " + e.getMessage())
                    .build());
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData applyServiceLevel(UUID orderId, OrderItem orderItem, UUID serviceLevel) throws ServiceLayerException {
        // When orderItem is null the request carries only the service level id. With an item, its
        // sequence and id are added to name that ordered item.
        final QueryBuilder qb = newQuery("pm")
                .append("a", "100")
                .append("lid",  ServicesUtils.toId(serviceLevel));
        if (orderItem != null) {
            qb.append("s", orderItem.orderSequence());
            qb.append("i", ServicesUtils.toId(orderItem.id()));
        }
        final Request request = qb.build();
        final JSONObject response = getJSONObject(request);
        try {
            return mParser.parseOrderData(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public void cancelOrder(UUID orderId) throws ServiceLayerException {
        // Only the action code is sent, and no reply data reaches the caller; failures surface
        // only as a ServiceLayerException.
        final QueryBuilder qb = newQuery("pm").append("a", "55");
        requestVoid(qb.build());
    }

    @Override
    public OrderData changeItemsAmount(UUID orderId, List<OrderItemSelection> selection, Money quantity, boolean absolute, String pincode, String itemCancellationReason) throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm");
        // Check if the quantity is an absolute value, then use different query action
        if (absolute) {
            qb.append("a", "61");
        } else {
            qb.append("a", "60");
        }
        // The selection is encoded with the same absolute flag. A relative change may therefore
        // send a count of 1 instead of the item's quantity; see encodeSelection.
        qb.append("si", encodeSelection(selection, absolute));
        qb.append("d", quantity);
        // A null pincode or reason becomes the empty string, so both "idtxt" and "reason" appear
        // in every request.
        qb.append("idtxt", (pincode != null) ? pincode : "");
        qb.append("reason", (itemCancellationReason != null) ? itemCancellationReason : "");
        final Request request = qb.build();
        final JSONObject response = getJSONObject(request);
        try {
            return mParser.parseOrderData(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public Map<String, Object> closeOrder(UUID orderID) throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm")
                .append("a", "200");
        final Request request = qb.build();

        final JSONObject js = getJSONObject(request);
        // The map holds at most two entries: "TextMessage" when the reply has "msg", and
        // "OrderData" when it has "co". A reply with neither yields an empty map, not an error.
        final Map<String,Object> data = new HashMap<>(1);

        if (js.has("msg")) {
            data.put("TextMessage", js.optString("msg"));
        }
        if (js.has("co")) {
            try {
                // Only the nested "co" object is parsed. If it is malformed the whole call fails,
                // even though a message may already have been collected.
                OrderData orderData = mParser.parseOrderData(js.getJSONObject("co"));
                data.put("OrderData", orderData);
            } catch (JSONException e) {
                throw new ServiceLayerException(request, e);
            }
        }
        return data;
    }

    @Override
    public OrderData commitOrder(UUID origOrderId, boolean active, boolean consolidate, boolean beforePayment) throws ServiceLayerException {
        // "directpay" is added only when beforePayment is true, so the false case omits the
        // parameter rather than sending false.
        final Request request = newQuery("pm")
                .append("a", "50")
                .append("cs", consolidate)
                .appendWhen(beforePayment, "directpay", beforePayment)
                .build();
        final JSONObject response = getJSONObject(request);
        try {
            return mParser.parseOrderData(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData createNewOrder(UUID areaId, int seats) throws ServiceLayerException {
        // The two requests must run in this order. Action 30 sends the area id and the seat count,
        // and its reply is not read. Action 10 with i=0 then fetches the order data that this
        // method returns.
        requestVoid(newQuery("pm")
                .append("a", "30")
                .append("f", ServicesUtils.toId(areaId))
                .append("o", seats)
                .build());
        final Request request = newQuery("pm")
                .append("a", "10")
                .append("i", "0")
                .build();
        final JSONObject response = getJSONObject(request);
        try {
            return mParser.parseOrderData(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public void deleteOrder(UUID orderId, String pincode) throws ServiceLayerException {
        // The pincode is passed to append as given, without the null-to-empty substitution that
        // several other methods apply.
        final QueryBuilder qb = newQuery("pm")
                .append("a", "290")
                .append("idtxt", pincode);
        requestVoid(qb.build());
    }

    @Override
    public DeliveryTimeOffset deliveryTimeOffset(int relativeOffset) throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm").append("a", "1600");
        // A zero offset leaves "c" out entirely, so an offset of zero and a missing offset produce
        // the same request.
        if (relativeOffset != 0) {
            qb.append("c", relativeOffset);
        }
        final JSONObject json = getJSONObject(qb.build());
        return mParser.parseDeliveryTimeOffset(json);
    }

    @Override
    public OrderData evaluateCode(String barcodeText) throws ServiceLayerException {
        final Request request = newQuery("pm")
                .append("a", 1130)
                .append("c", barcodeText)
                .build();
        final JSONObject response = getJSONObject(request);
        try {
            return mParser.parseOrderData(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData fetchOrderById(UUID orderId, boolean collapse, boolean consolidate, boolean verbose) throws ServiceLayerException {
        // verbose goes both into the query parameter "v" and to parseOrderData. The parser
        // therefore expects the reply shape the server was asked for.
        final QueryBuilder qb = newQuery("pm")
                .append("a", "422")
                .append("i", ServicesUtils.toId(orderId))
                .append("col", collapse)
                .append("cs", consolidate)
                .append("v", verbose);
        final Request request = qb.build();

        final JSONObject response = getJSONObject(request);
        try {
            return mParser.parseOrderData(response, verbose);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData fetchConsumptionOrderById(String orderId) throws ServiceLayerException {
        // This REST call uses the path fo-support/order/{orderId} with a per-request
        // connection-timeout tag of 31, which the HTTP layer reads. The order id is a plain string
        // path segment here, not a UUID converted with toId.
        final Request request = newApiQuery()
                .addTag(new RequestConnectionTimeout(31))
                .appendPath("fo-support")
                .appendPath("order")
                .appendPath(orderId)
                .build();
        try {
            // The response headers in ResponseData are not used; only the body is parsed.
            final ResponseData<JSONObject> responseData = getJSONObjectHeaders(request);
            final JSONObject response = responseData.body;
            return mParser.parseOrderData(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData getOpenOrderById(UUID orderID, boolean collapse, boolean consolidateItems) throws ServiceLayerException {
        // The order id itself is sent in "i", so this call needs no earlier selection request.
        final Request request = newQuery("pm")
                .append("a", "41")
                .append("i", ServicesUtils.toId(orderID))
                .append("col", collapse)
                .append("cs", consolidateItems)
                .build();

        final JSONObject response = getJSONObject(request);
        try {
            return mParser.parseOrderData(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public List<Discount> getDiscounts() throws ServiceLayerException {
        // Discounts arrive as a bare JSON array, hence getJSONArray instead of getJSONObject.
        final Request request = newQuery("pm").append("a", "72").build();
        final JSONArray response = getJSONArray(request);
        try {
            return mParser.parseDiscounts(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public List<PriceLevel> getPriceLevels() throws ServiceLayerException {
        final Request request = newQuery("pm").append("a", "1510").build();
        final JSONArray json = getJSONArray(request);
        try {
            return mParser.parsePriceLevels(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public List<PrinterInfo> getPrinters() throws ServiceLayerException {
        final Request request = newQuery("pm").append("a", "405").build();
        final JSONObject resp = getJSONObject(request);
        // The initial capacity of 2 is only a sizing hint; the list grows with the reply.
        final List<PrinterInfo> out = new ArrayList<>(2);
        try {
            final JSONArray array = resp.getJSONArray("printers");
            // Each printer entry must have an integer "id", a "ldn" and a "title". One missing or
            // mistyped field throws a JSONException and discards the whole list. The integer id is
            // mapped back to a UUID through ServicesUtils.toUuid.
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.getJSONObject(i);
                out.add(new PrinterInfo.Builder()
                        .id(ServicesUtils.toUuid(item.getInt("id")))
                        .ldn(item.getString("ldn"))
                        .title(item.getString("title")).build());
            }
            return out;
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public List<ServiceLevel> getServiceLevels(UUID orderId) {
        // No request is sent, and callers always get an empty immutable list.
        return Collections.emptyList();
    }

    @Override
    public List<ReturnablePackage> getReturnablePackages() throws ServiceLayerException {
        final Request request = newQuery("pm").append("a", 150).build();
        final JSONObject js = getJSONObject(request);
        try {
            // The packages are read from the "packages" array inside the reply object. A missing
            // key becomes a ServiceLayerException carrying the request.
            return mParser.parseReturnablePackages(js.getJSONArray("packages"));
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData registerRecyclingDeposits(List<ReturnablePackage> packages) throws ServiceLayerException {
        // The selected count of each package goes into the encoded array under "c"; see
        // encodeRecyclingPackages.
        final Request request = newQuery("pm")
                .append("a", 155)
                .append("s", encodeRecyclingPackages(packages))
                .build();

        final JSONObject json = getJSONObject(request);
        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData mergeFacilityOrders(UUID targetFacilityID, UUID[] sourceFacilityIDs) throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm")
                .append("a", "195")
                .append("f", ServicesUtils.toId(targetFacilityID));
        // An empty source array leaves "sf" out instead of sending an encoded empty list.
        if (sourceFacilityIDs.length > 0) {
            qb.append("sf", encodeUUIDArray(sourceFacilityIDs));
        }
        final Request request = qb.build();

        final JSONObject result = getJSONObject(request);
        try {
            return mParser.parseOrderData(result);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData mixMenuItems(UUID orderId, OrderItem orderItem, List<ExtraOptionsItem> extras) throws ServiceLayerException {
        // The parameters are the same as in applyExtraGlobalOptions; only the action code, 27
        // instead of 28, differs between the two requests.
        final Request request = newQuery("pm")
                .append("a", "27")
                .append("s", orderItem.orderSequence())
                .append("i", ServicesUtils.toId(orderItem.id()))
                .append("os", encodeExtraOptions(extras))
                .build();
        final JSONObject response = getJSONObject(request);
        try {
            return mParser.parseOrderData(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData modifyFrenchMenu(UUID orderID, FrenchOrderItem orderItem, FrenchMenuItem changedItemData) throws ServiceLayerException {
        // "note" is added only when the remark has non-whitespace text. The French menu item id
        // goes in "i" and the changed option's group and id go in "l" and "o".
        final QueryBuilder qb = newQuery("pm")
                .append("a", 24)
                .append("i", ServicesUtils.toId(orderItem.id()))
                .append("l", ServicesUtils.toId(changedItemData.groupId()))
                .append("o", ServicesUtils.toId(changedItemData.id()))
                .append("s", orderItem.orderSequence())
                .appendWhen(StringUtils.isNotBlank(changedItemData.remark()),
                        "note", changedItemData.remark());
        final List<ExtraOptionsItem> options = changedItemData.extraOptions();
        // Extra options are sent under "options" only when the list is non-empty, so an item with
        // no extras produces no options parameter at all.
        if (options.size() > 0) {
            qb.append("options", encodeExtraOptions(options));
        }
        final Request request = qb.build();
        final JSONObject jsonData = getJSONObject(request);
        try {
            return mParser.parseOrderData(jsonData);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData moveOrder(Request request, String pincode) throws ServiceLayerException {
        // loadNewOrder is read from the original URL before rewriting. Any value other than an
        // absent parameter or the exact text "false" counts as true: "true" gives true, and no
        // parameter gives false.
        final String loadNewOrderParam = request.url().queryParameter("loadNewOrder");
        final boolean loadNewOrder = !(loadNewOrderParam == null || loadNewOrderParam.equals("false"));

        // Rewrite the request to use the manager code
        request = rewriteManagerCode(request, pincode);

        // The rewritten request is sent once. Its reply is parsed only when loadNewOrder is set,
        // and then only to find the split order id to select.
        final JSONObject returnData1 = getJSONObject(request);
        // Load the new order
        if (loadNewOrder) {
            try {
                // The target area comes from the request's "f" parameter, which the other
                // moveOrder overload fills with the target area id. The value is parsed as a long
                // and mapped back to a UUID.
                final OrderDataHolder orderData = mParser.parseOrderData(returnData1);
                // Get target area id (= floor id) from the request
                final UUID targetAreaId = ServicesUtils.toUuid(
                        Long.parseLong(request.url().queryParameter("f")));
                // Select the new order as active order
                internalSelectOrder(targetAreaId, orderData.splitOrderId());
            } catch (JSONException e) {
                throw new ServiceLayerException(request, e);
            }
        }
        // Get new fresh order data after the move/copy action is complete
        final Request request2 = newQuery("pm")
                .append("a", "80")
                .append("v", 3)
                .build();
        // Action 80 with v=3 reads the order that is selected after the move, not the one named in
        // the replayed request.
        final JSONObject returnData2 = getJSONObject(request2);
        try {
            // When loading, the returned data gets its splitOrderId from the request's "orderID"
            // parameter. This matches what the other overload returns for moveAll.
            if (loadNewOrder) {
                final UUID orderId = ServicesUtils.toUuid(
                        Long.parseLong(request.url().queryParameter("orderID")));
                return mParser.parseOrderData(returnData2)
                                .newBuilder()
                                .splitOrderId(orderId)
                                .build();
            }
            return mParser.parseOrderData(returnData2);
        } catch (JSONException e) {
            // Parse errors in this last step are reported with request2, the fetch request, not
            // the move request.
            throw new ServiceLayerException(request2, e);
        }
    }

    /**
     * <em>Moves an order or a selection of its items to a new location (i.e. table).</em>
     *
     * @param areaId The UUID of the order's current location (floor or area).
     * @param orderId The UUID of the order to move.
     * @param targetAreaId The order's new location (target floor or area UUID).
     * @param personsCount The number of persons sitting at the new location (target).
     * @param items Optional list of order items that should be moved.
     * @param moveAll Selects the resulting order at the target location afterwards.
     * @param pincode the manager code
     * @return The order data loaded after the move.
     * @throws ServiceLayerException
     */
    @Override
    public OrderData moveOrder(UUID areaId, UUID orderId, UUID targetAreaId, int personsCount,
                               List<OrderItemSelection> items, boolean moveAll, String pincode)
            throws ServiceLayerException {

        // Make sure the order is selected
        internalSelectOrder(areaId, orderId);

        // The query records loadNewOrder and orderID in the URL, so moveOrder(Request,String) can
        // read both back when this request is replayed with a manager code.
        final QueryBuilder qb = newQuery("pm")
                .append("a", "190")
                .append("f", ServicesUtils.toId(targetAreaId))
                .append("fm", ServicesUtils.toId(areaId))
                .append("np", personsCount)
                .append("loadNewOrder", moveAll)
                .append("orderID", ServicesUtils.toId(orderId));
        // A null items list omits "si". Items are encoded with absolute=true, so each quantity is
        // sent unchanged.
        if (items != null) {
            qb.append("si", encodeSelection(items, true));
        }
        qb.append("idtxt", pincode == null ? "" : pincode);

        final Request request1 = qb.build();
        final JSONObject returnData1 = getJSONObject(request1);
        // Load the new order
        if (moveAll) {
            try {
                // After moving everything, the split order id from the move reply is selected at
                // the target area. The following action 80 therefore reads that order and not the
                // source one.
                final OrderDataHolder orderData = mParser.parseOrderData(returnData1);
                // Select the new order as active order
                internalSelectOrder(targetAreaId, orderData.splitOrderId());
            } catch (JSONException e) {
                throw new ServiceLayerException(request1, e);
            }
        }

        // Get new fresh order data after the move/copy action is complete
        final Request request2 = newQuery("pm")
                .append("a", "80")
                .append("v", 3)
                .build();
        final JSONObject returnData2 = getJSONObject(request2);
        try {
            // With moveAll the result carries the original orderId as its splitOrderId; otherwise
            // the fetched data is returned as parsed.
            if (moveAll) {
                return mParser.parseOrderData(returnData2)
                                .newBuilder()
                                .splitOrderId(orderId)
                                .build();
            }
            return mParser.parseOrderData(returnData2);
        } catch (JSONException e) {
            throw new ServiceLayerException(request2, e);
        }
    }

    /**
     * <em>Moves and order to a new seating location.</em>
     *
     * @param sourceFloorId The seating location identifier for the order to be moved.
     * @param orderId The order id to be moved/transferred.
     * @param targetFloorId The new seating location identifier for the order.
     * @param pincode Personal id or PIN-code for permission check.
     * @return The order data opened at the target location.
     * @throws ServiceLayerException
     */
    @Override
    public OrderData moveSearchScreenOrder(UUID sourceFloorId, UUID orderId, UUID targetFloorId,
                                           String pincode) throws ServiceLayerException {
        // Select order in source floor
        requestVoid(newQuery("pm")
                .append("a", "42")
                .append("f", ServicesUtils.toId(sourceFloorId))
                .append("i", ServicesUtils.toId(orderId))
                .build());

        // Move order to target floor without the loadNewOrder option
        requestVoid(newQuery("pm")
                .append("a", "190")
                .append("f", ServicesUtils.toId(targetFloorId))
                .append("fm", ServicesUtils.toId(sourceFloorId))
                .append("np", 0)
                .append("idtxt", pincode == null ? "" : pincode)
                .build());

        // Open the (new) order in target floor
        final Request request = newQuery("pm")
                .append("a", "80")
                .append("v", 3)
                .build();
        // Only this third reply is parsed; the replies of the select and move requests are not
        // read. The move sends np=0 and no loadNewOrder or orderID parameters, so this flow cannot
        // be replayed by moveOrder(Request,String).
        final JSONObject returnData = getJSONObject(request);
        try {
            return mParser.parseOrderData(returnData);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData openOrder(UUID areaId, UUID orderId, boolean consolidateItems) throws ServiceLayerException {
        // Select order
        internalSelectOrder(areaId, orderId);


        // Open the opened order
        final Request request = newQuery("pm")
                .append("a", "80") // Request order data
                .append("cs", consolidateItems)
                .append("v", 3)
                .build();
        // The order id reaches the server only through internalSelectOrder, so the selection must
        // come before this fetch for the reply to describe the wanted order.
        final JSONObject returnData = getJSONObject(request);
        try {
            return mParser.parseOrderData(returnData);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
     }

    @Override
    public OrderData openSearchScreenOrder(UUID floorId, UUID orderId, boolean consolidateItems) throws ServiceLayerException {
        // Select the floor
        requestVoid(newQuery("pm")
                .append("a", "2")
                .append("f", ServicesUtils.toId(floorId))
                .append("o", 0)
                .build());

        // Select the order
        requestVoid(newQuery("pm")
                .append("a", "42")
                .append("f", ServicesUtils.toId(floorId))
                .append("i", ServicesUtils.toId(orderId))
                .build());

        // Open the opened order
        final Request request = newQuery("pm")
                .append("a", "80") // Request order data
                .append("cs", consolidateItems)
                .append("v", 3)
                .build();
        // Unlike openOrder, the floor is first chosen with action 2 and o=0, and the order is then
        // selected with action 42 instead of 40. All three requests run in sequence, and only the
        // last reply is parsed.
        final JSONObject returnData = getJSONObject(request);
        try {
            return mParser.parseOrderData(returnData);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData orderItem(UUID orderId, MenuItem item, Money itemCount, List<ExtraOptionsItem> extraOptionsItems, Money varPrice, String pincode) throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm");
        qb.append("a", "20");
        qb.append("i", ServicesUtils.toId(item.id()));
        qb.append("c", itemCount);
        // p contains the price of an open-price product
        if (item.hasAttribute(MenuItem.Attribute.OPENPRICE) && varPrice != null) {
            // "p" is sent only for open-price items and only when a price is supplied. An
            // open-price item with a null varPrice goes out without a price.
            qb.append("p", varPrice);
        }
        qb.append("idtxt", (pincode == null ? "" : pincode));
        // Null or empty extras omit "s" entirely, rather than sending an encoded empty array.
        if (extraOptionsItems != null) {
            if (extraOptionsItems.size() > 0) {
                qb.append("s", encodeExtraOptions(extraOptionsItems));
            }
        }
        final Request request = qb.build();

        final JSONObject json = getJSONObject(request);
        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData orderFrenchMenuItem(UUID orderId, MenuItem item, Money itemCount, List<FrenchMenuItem> orderedItems, String pincode) throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm");
        qb.append("a", "20");
        qb.append("i", ServicesUtils.toId(item.id()));
        qb.append("c", itemCount);
        qb.append("idtxt", (pincode == null ? "" : pincode));
        // Unlike orderItem, "fm" is always sent. When orderedItems is null or empty it carries the
        // encoded empty array.
        qb.append("fm", encodeFrenchMenuOptions(orderedItems));

        final Request request = qb.build();
        final JSONObject json = getJSONObject(request);
        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public boolean printOrder(UUID orderId, String printerLDN) throws ServiceLayerException {
        // A blank or null printer LDN leaves "printer" out of the request.
        final QueryBuilder qb = newQuery("pm")
                .append("a", "410")
                .appendWhen(StringUtils.isNotBlank(printerLDN), "printer", printerLDN);
        final Request request = qb.build();

        requestVoid(request);
        // The method never returns false. True only means that requestVoid completed without
        // throwing.
        return true;
    }

    @Override
    public boolean printPaymentReceipt(UUID orderId, OrderItem orderItem) throws ServiceLayerException {
        // The receipt is named by the item's order sequence and its provisional payment id. The
        // payment id is passed as "uuid" directly, without conversion through toId.
        final Request request = newQuery("pm")
                .append("a", "414")
                .append("s", orderItem.orderSequence())
                .append("uuid", orderItem.getProvisionalPaymentId()).build();

        requestVoid(request);
        return true;
    }

    @Override
    public OrderData removeLastOrderedItem(Request request, String pincode) throws ServiceLayerException {
        // Always throws a WARNING error; the request-based retry variant has no implementation in
        // this service.
        throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                    .messageId(R.string.msg_method_not_supported)
                    .extraDetails("Method removeLastOrderedItem(Request,String) is not supported")
                    .build());
    }

    @Override
    public OrderData removeLastOrderedItem(UUID orderId) throws ServiceLayerException {
        final Request request = newQuery("pm").append("a", "65").build();
        final JSONObject json = getJSONObject(request);

        // An "error" key in the reply becomes a WARNING that carries the request and the server's
        // text inside the msg_not_allowed message. This check runs before any parsing is
        // attempted.
        if (json.has("error")) {
            throw new ServiceLayerException(
                    new ErrorInfo.Builder(ErrorStatus.WARNING)
                            .request(request)
                            .message(getString(R.string.msg_not_allowed,
                                    json.optString("error")))
                            .build());
        }

        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData removeServiceLevels(UUID orderId) throws ServiceLayerException {
        // The order id is converted with toId and sent in "s", not in "i" as in most other calls.
        final Request request = newQuery("pm")
                .append("a", "99")
                .append("s", ServicesUtils.toId(orderId))
                .build();
        final JSONObject response = getJSONObject(request);
        try {
            return mParser.parseOrderData(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData reopenOrder(UUID orderId, String pincode, String cancellationReason) throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm");
        qb.append("a", "421");
        qb.append("i", ServicesUtils.toId(orderId));
        // The pincode and the cancellation reason are sent only when non-empty; null and "" both
        // omit them.
        if (StringUtils.isNotEmpty(pincode)) {
            qb.append("idtxt", pincode);
        }
        if (StringUtils.isNotEmpty(cancellationReason)) {
            qb.append("cancellationReason", cancellationReason);
        }
        final Request request = qb.build();

        final JSONObject json = getJSONObject(request);
        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public boolean reprintOrder(UUID orderId, String printerLDN, String pincode, boolean detail) throws ServiceLayerException {
        // The printer and the pincode are included only when non-blank. "simplified" is added only
        // when detail is true and omitted otherwise.
        final Request request = newQuery("pm")
                .append("a", "420")
                .append("i", ServicesUtils.toId(orderId))
                .appendWhen(StringUtils.isNotBlank(printerLDN), "printer", printerLDN)
                .appendWhen(StringUtils.isNotBlank(pincode), "idtxt", pincode)
                .appendWhen(detail, "simplified", true)
                .build();

        requestVoid(request);
        return true;
    }

    @Override
    public OrderData requestItemsSelection(UUID orderId, List<OrderItemSelection> list) throws ServiceLayerException {
        // The selection is encoded with absolute=true, so every quantity is sent as stored in the
        // selection.
        final Request request = newQuery("pm")
                .append("a", "81")
                .append("si", encodeSelection(list, true))
                .build();

        final JSONObject json = getJSONObject(request);
        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData retryOrderDataRequest(Request request, String pincode) throws ServiceLayerException {
        // Rewrite the request with the manager code
        final Request rewritten = rewriteManagerCode(request, pincode);

        final JSONObject json = getJSONObject(rewritten);
        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public void retryVoidRequest(Request request, String pincode) throws ServiceLayerException {
        // Rewrite the request with the manager code
        request = rewriteManagerCode(request, pincode);
        // The same rewrite as in retryOrderDataRequest is applied, but the reply is not read.
        requestVoid(request);
    }

    @Override
    public Boolean retryPermissionCheck(Request request, String pincode) throws ServiceLayerException {
        final Request rewritten = rewriteManagerCode(request, pincode);
        final JSONObject jsonObject = getJSONObject(rewritten);
        try {
            // The reply must carry a boolean "result". org.json also accepts the strings "true"
            // and "false" here, in any letter case. Any other value, or a missing key, becomes a
            // ServiceLayerException.
            return jsonObject.getBoolean("result");
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public List<ActiveShift> retryGetActiveShifts(Request request, String pincode) throws ServiceLayerException {
        final Request rewritten = rewriteManagerCode(request, pincode);
        // The replayed request must answer with a JSON array of active shifts; any other reply
        // shape fails in getJSONArray or in the parser.
        final JSONArray json = getJSONArray(rewritten);
        try {
            return mParser.parseActiveShifts(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData selectServiceLevel(UUID orderId, UUID serviceLevelId) throws ServiceLayerException {
        final Request request = newQuery("pm")
                .append("a", "601")
                .append("level_id", ServicesUtils.toId(serviceLevelId))
                .build();
        final JSONObject response = getJSONObject(request);
        try {
            return mParser.parseOrderData(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData setSupplyTime(long timeInSeconds, int type) throws ServiceLayerException {
        // The time is sent as a count of seconds in "time", together with the caller's type code,
        // both unchanged.
        final Request request = newQuery("pm").append("a", "76")
                .append("time", timeInSeconds)
                .append("type", type).build();
        final JSONObject json = getJSONObject(request);
        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData setDescription(UUID orderId, String text) throws ServiceLayerException {
        Request request = null;
        try {
            // This uses the same encode-then-build pattern as applyNote. A null text is sent as
            // the empty string, and request stays null only if encoding fails.
            request = newQuery("pm")
                    .append("a", "67")
                    .encodeAndAppend("s", StringUtils.defaultString(text))
                    .build();
            final JSONObject json = getJSONObject(request);
            return mParser.parseOrderData(json);
        } catch (UnsupportedEncodingException e) {
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.INFO)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails("Failed to encode string value. " + e.getMessage())
                    .build());
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData setDiscount(UUID orderId, List<OrderItemSelection> itemSelection, Discount discountValue, String pincode) throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm");
        qb.append("a", "71");
        // The discount value is sent as its toString text in "d", and the isPercent flag is sent
        // separately in "p". The selection uses absolute=true, so quantities go out unchanged.
        qb.append("d", discountValue.value().toString());
        qb.append("p", discountValue.isPercent());
        qb.append("si", encodeSelection(itemSelection, true));
        // The discount type id "dt" and the fixed discount id "fd" are added only when they are
        // non-null. The pincode is added only when non-empty.
        if (discountValue.id() != null) {
            qb.append("dt", ServicesUtils.toId(discountValue.id()));
        }
        if (StringUtils.isNotEmpty(pincode)) {
            qb.append("idtxt", pincode);
        }
        if (discountValue.fixedDiscountId() != null) {
            qb.append("fd", ServicesUtils.toId(discountValue.fixedDiscountId()));
        }
        final Request request = qb.build();
        final JSONObject json = getJSONObject(request);
        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    /**
     * Sets the number of guests as the number of occupied sub-locations.
     *
     * @param orderId not used by this implementation
     * @param guestsNo the guest number
     * @return the updated order data
     * @throws ServiceLayerException common error handling
     */
    @Override
    public OrderData setNumberOfGuests(UUID orderId, int guestsNo) throws ServiceLayerException {
        final Request request = newQuery("pm")
                .append("a", "68") // Set number of sublocations parameter
                .append("o", guestsNo)
                .build();

        final JSONObject json = getJSONObject(request);
        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    /**
     * Sets the number of occupied sub-locations and returns the resulting guest number.
     *
     * @param orderId not needed with current implementation
     * @param occupiedSeats the guest number (= number of occupied sub-locations)
     * @return guest number expected by the BackOffice
     * @throws ServiceLayerException common error handling
     */
    @Override
    public int setNumberOfOccupiedSubLocations(UUID orderId, int occupiedSeats) throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm")
                .append("a", "68") // Set number of sublocations parameter
                .append("o", occupiedSeats);
        // This sends the same action 68 request as setNumberOfGuests. Only the reply handling
        // differs: it reads the guest number rather than full order data.
        final JSONObject json = getJSONObject(qb.build());
        return mParser.parseGuestNumber(json);
    }

    @Override
    public OrderData setPagerNumber(UUID orderId, int pagerNumber) throws ServiceLayerException {
        final Request request = newQuery("pm")
                .append("a", "69") // Set pager number parameter
                .append("i", pagerNumber)
                .build();

        final JSONObject json = getJSONObject(request);
        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData setPriceLevel(UUID orderId, PriceLevel selected, String pincode) throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm");
        // Ids of 0 and above set a level, and any id of -1 or below resets. For example, id 0
        // sends action 1520 with pl=0, while id -1 sends action 1521 with no other parameters.
        if (selected.getId() > -1) {
            qb.append("a", "1520") // Set or change price level
              .append("pl", selected.getId())
              .appendWhen(pincode != null, "idtxt", pincode);
        }
        else {
            qb.append("a", "1521"); // Reset price levels parameter
        }
        final Request request = qb.build();
        final JSONObject json = getJSONObject(request);
        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData setRelation(UUID orderId, String tag) throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm");
        // A whitespace-only tag counts as non-empty and is sent as the relation. Only null or ""
        // trigger the removal action.
        if (StringUtils.isNotEmpty(tag)) {
            qb.append("a", 1120) // Set relation tag
                    .append("r", tag);
        }
        else {
            qb.append("a", 1121); // Remove relation tag
        }
        final Request request = qb.build();
        final JSONObject json = getJSONObject(request);
        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData splitFrenchMenuItem(UUID orderId, UUID uuid) throws ServiceLayerException {
        // The uuid argument, not orderId, names the French menu item to split; it is converted
        // with toId into "i".
        final QueryBuilder qb = newQuery("pm")
                .append("a", 17)
                .append("i", ServicesUtils.toId(uuid));
        final Request request = qb.build();

        final JSONObject json = getJSONObject(request);
        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    /**
     * Builds a percent-encoded JSON array of {"i":id} objects. For example, two UUIDs whose ids
     * are 3 and 8 give %5B%7B%22i%22:3%7D,%7B%22i%22:8%7D%5D, which is [{"i":3},{"i":8}]. Null or
     * empty input yields the encoded empty array.
     */
    private static String encodeUUIDArray(UUID[] items) {
        if (items != null && items.length > 0) {
            final StringBuilder sb = new StringBuilder();
            for (final UUID item: items) {
                // An empty builder marks the first element. The opening bracket is therefore
                // written once, and a comma precedes every later element; the other encoders use
                // the same scheme.
                if (sb.length() == 0) {
                    sb.append("%5B");
                } else {
                    sb.append(',');
                }

                sb.append("%7B%22i%22:");
                sb.append(ServicesUtils.toId(item));
                sb.append("%7D");
            }
            sb.append("%5D");
            return sb.toString();
        }
        return "%5B%5D";
    }

    /**
     * Each extra becomes {"i":id,"c":quantity,"s":0}, and "o" with the linked id is added when the
     * extra is linked. For example, id 5, quantity 2, linked to 9 gives
     * [{"i":5,"c":2,"s":0,"o":9}] in percent-encoded form. The quantity is written with its
     * toString.
     */
    private static String encodeExtraOptions(List<ExtraOptionsItem> extras) {
        if (extras != null && extras.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            for (final ExtraOptionsItem item: extras) {
                if (sb.length() == 0) {
                    sb.append("%5B");
                } else {
                    sb.append(',');
                }

                // Already URL-encoded JSON, no string encoding needed
                sb.append("%7B%22i%22:");
                sb.append(ServicesUtils.toId(item.id()));
                sb.append(",%22c%22:");
                sb.append(item.quantity());
                // Status is always sent as 0
                sb.append(",%22s%22:0");
                // No need to encode -- pure integer value or not used
                if (item.linkedItem() != null) {
                    sb.append(",%22o%22:");
                    sb.append(ServicesUtils.toId(item.linkedItem()));
                }
                sb.append("%7D");
            }
            if (sb.length() > 0) {
                sb.append("%5D");
            }
            return sb.toString();
        }

        return "%5B%5D";
    }

    /**
     * Each French menu item becomes {"i":id,"l":groupId,...,"c":1}. A non-blank remark adds
     * "note", encoded by encodeJsonString. Non-empty extras add a nested "opt" array from
     * encodeExtraOptions; its output is already encoded and is embedded as is.
     */
    private static String encodeFrenchMenuOptions(List<FrenchMenuItem> frenchMenuItems) {
        if (frenchMenuItems != null && frenchMenuItems.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            for (final FrenchMenuItem item: frenchMenuItems) {
                if (sb.length() == 0) {
                    sb.append("%5B");
                } else {
                    sb.append(',');
                }

                sb.append("%7B%22i%22:"); // "id": UUID
                sb.append(ServicesUtils.toId(item.id()));
                // Group id of the french menu item
                sb.append(",%22l%22:");
                sb.append(ServicesUtils.toId(item.groupId()));
                // Separate note, special scenario for french menu items
                if (StringUtils.isNotBlank(item.remark())) {
                    sb.append(",%22note%22:");
                    sb.append(encodeJsonString(item.remark()));
                }
                // Normal extra option items
                final List<ExtraOptionsItem> options = item.extraOptions();
                if (options.size() > 0) {
                    sb.append(",%22opt%22:");
                    sb.append(encodeExtraOptions(options));
                }
                // Always one item since one menu item per essence
                sb.append(",%22c%22:1");
                sb.append("%7D");
            }
            if (sb.length() > 0) {
                sb.append("%5D");
            }
            return sb.toString();
        }

        return "%5B%5D";
    }

    /**
     * Quotes the value as a JSON string, then URL-encodes it. URLEncoder turns spaces into '+', so
     * those are rewritten to %20; a literal '+' was already encoded as %2B and is not affected.
     * Example: no salt becomes "no salt", then %22no+salt%22, then %22no%20salt%22.
     */
    private static String encodeJsonString(String value) {
        try {
            return URLEncoder.encode(JSONObject.quote(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; it is
            // rethrown unchecked to keep callers free of a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each selection becomes {"i":id,"c":count,"s":orderSequence}, and a null or empty list yields
     * the encoded empty array. The absolute flag affects only the count that is written.
     */
    private static String encodeSelection(List<OrderItemSelection> selection, boolean absolute) {
        if (selection != null && selection.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            for (final OrderItemSelection item: selection) {
                if (sb.length() == 0) {
                    sb.append("%5B");
                } else {
                    sb.append(',');
                }
                sb.append("%7B%22i%22:");
                sb.append(ServicesUtils.toId(item.id));
                // Example: a relative change (absolute false) on a NEW item with quantity 3, no
                // sub-selection and not all-selected sends c=1. The same item with absolute true,
                // or in any other status, sends 3.
                sb.append(",%22c%22:");
                // Relative changes of a single new item without sub-selection count as one
                sb.append(!absolute && !item.hasSubSelection && !item.isAllSelected &&
                        item.status == OrderStatus.NEW ? 1 : item.quantity);
                sb.append(",%22s%22:");
                sb.append(item.orderSequence);
                sb.append("%7D");
            }
            if (sb.length() > 0) {
                sb.append("%5D");
            }
            return sb.toString();
        }
        return "%5B%5D";
    }

    /**
     * Each package becomes {"i":id,"c":selected}. For example, ids 4 and 6 with selected counts 2
     * and 0 give [{"i":4,"c":2},{"i":6,"c":0}] in percent-encoded form.
     */
    private static String encodeRecyclingPackages(List<ReturnablePackage> packages) {
        if (packages != null && packages.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            for (final ReturnablePackage item: packages) {
                if (sb.length() == 0) {
                    sb.append("%5B");
                } else {
                    sb.append(',');
                }
                sb.append("%7B%22i%22:");
                sb.append(ServicesUtils.toId(item.id()));
                sb.append(",%22c%22:");
                sb.append(item.selected());
                sb.append("%7D");
            }
            if (sb.length() > 0) {
                sb.append("%5D");
            }
            return sb.toString();
        }
        return "%5B%5D";
    }

    /**
     * Action 40 selects the order in the given area, and its reply is not read. openOrder and both
     * moveOrder overloads call it before requests that carry no order id.
     */
    private void internalSelectOrder(UUID areaId, UUID targetOrderId) throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm")
                .append("a", "40")
                .append("f", ServicesUtils.toId(areaId))
                .append("i", ServicesUtils.toId(targetOrderId));
        requestVoid(qb.build());
    }

    /**
     * Utility method that rewrites the manager code in the URL.
     *
     * @param orig the original request to be rewritten
     * @param newCode the manager code to be inserted into the new request
     * @return the rewritten request
     */
    private static Request rewriteManagerCode(Request orig, String newCode) {
        // Build the request to be retried with the manager code
        final Request.Builder builder = orig.newBuilder();
        // Every existing idtxt value is removed before the new one is added. The replay thus
        // carries exactly one manager code, whether the original had several values or none. The
        // method, headers and body are kept through newBuilder.
        final HttpUrl.Builder urlBuilder = orig.url().newBuilder();
        urlBuilder.removeAllQueryParameters("idtxt");
        urlBuilder.addQueryParameter("idtxt", newCode);
        builder.url(urlBuilder.build());
        return builder.build();
    }

    @Override
    public FiscalCode getFiscalCode() throws ServiceLayerException {
        // Reads the fiscal code from the private-fiscal-code REST path, not through a pm action.
        final Request request = newApiQuery().appendPath("private-fiscal-code").build();
        final JSONObject response = getJSONObject(request);
        try {
            return mParser.parseFiscalCode(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData updateFiscalCode(FiscalCode fiscalCodeObject) throws ServiceLayerException {
        // The JSON body is built by hand, and JSONObject.quote escapes quotes and backslashes in
        // each value. String.valueOf turns a null code into the text null, which is then sent as
        // the quoted string "null".
        final String bodyS = "{\"privateCode\": " + JSONObject.quote(String.valueOf(fiscalCodeObject.getPrivateCode()))
                + ", \"lotteryCode\": " + JSONObject.quote(String.valueOf(fiscalCodeObject.getLotteryCode())) + "}";
        final RequestBody body = RequestBody.create(MediaType.get("application/json"), bodyS);
        // This posts to the same path that getFiscalCode reads, and the reply is parsed as order
        // data, not as a fiscal code.
        final Request request = newApiQuery().appendPath("private-fiscal-code")
                .addBody("POST", body).build();
        final JSONObject response = getJSONObject(request);
        try {
            return mParser.parseOrderData(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public List<CancellationReason> getCancellationReasons() throws ServiceLayerException {
        final Request request = newApiQuery().appendPath("cancellation-reason").build();
        try {
            // The response headers are not used; only the body array is parsed into cancellation
            // reasons.
            final ResponseData<JSONArray> responseData = getJSONArrayHeaders(request);
            final JSONArray json = responseData.body;
            return mParser.parseCancellationReason(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }
}
