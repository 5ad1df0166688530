/*
 * Implements the area service against a POS backend by building query requests, sending them
 * through the inherited BaseService helpers and turning the responses into area, order,
 * transaction and payment data. Most calls use newQuery("pm") with an "a" action code, plus
 * parameters such as "f" for a facility id and "offset" for a page. Flat JSON replies are handed
 * to the injected JSONParser, while area and table-plan replies are streamed by the two nested
 * reader tasks. Some operations first send selection requests (selectArea, selectOrder) and then
 * an action that carries no ids. JSON and encoding failures are wrapped in ServiceLayerException,
 * which carries the request where one was built.
 */
package com.zalteto.epos.services.futurepos;

import android.support.v4.util.SimpleArrayMap;
import android.util.JsonReader;

import com.zalteto.epos.services.AreaService;
import com.zalteto.epos.services.R;
import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.base.BaseService;
import com.zalteto.epos.services.data.AreaData;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.OrderSummaryData;
import com.zalteto.epos.services.data.OrderSummaryItem;
import com.zalteto.epos.services.data.PaymentInfo;
import com.zalteto.epos.services.data.SearchCriteria;
import com.zalteto.epos.services.data.ServiceLevel;
import com.zalteto.epos.services.data.TablePlan;
import com.zalteto.epos.services.data.TransactionsSummaryData;
import com.zalteto.epos.services.data.tablemap.ImageDrawable;
import com.zalteto.epos.services.data.tablemap.TableDrawable;
import com.zalteto.epos.services.data.tablemap.TextDrawable;
import com.zalteto.epos.services.utils.QueryBuilder;
import com.zalteto.epos.services.utils.ServicesUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuturePosAreaService extends BaseService implements AreaService {

    /**
     * Parser for the plain JSONObject or JSONArray replies used by findOrders,
     * getAreasByFacilityNumber, getAreaExtraInfo, getClosedOrdersList and getUnexpectedPayments.
     */
    private final JSONParser mParser;

    public FuturePosAreaService(OkHttpClient httpClient, ServicesModel model,
                                JSONParser parser) {
        super(httpClient, model);
        mParser = parser;
    }

    /**
     * Adds no behaviour of its own and delegates straight to the BaseService download.
     */
    @Override
    public File downloadResource(String resourcePath, long lastTimeModified)
            throws ServiceLayerException {
        return super.downloadResource(resourcePath, lastTimeModified);
    }

    /**
     * Depth-first search that sends one action-1 request per visited area. It checks the fetched
     * area itself, then its direct children, and only then recurses into children of type AREA. It
     * returns the first match, or null once every branch has been searched. For example, a target
     * two levels below the root costs at least two requests: one for the root and one for the
     * child that contains the target.
     */
    @Override
    public AreaItem findArea(UUID areaToFindId, UUID rootAreaId)
            throws ServiceLayerException {
        QueryBuilder qb = newQuery("pm");
        qb.append("f", ServicesUtils.toId(rootAreaId))
                .append("a", "1");
        // A new reader task is created for every request because the task keeps its AreaData
        // builder in a field, so each response starts from an empty builder.
        AreaData areaData = performTask(qb.build(), new AreaDataReaderTask());
        // ObjectUtils.equals is null-safe, so a null id compares without throwing.
        if (ObjectUtils.equals(areaToFindId, areaData.area().id())) {
            return areaData.area();
        } else {
            for (AreaItem a : areaData.items()) {
                if (ObjectUtils.equals(areaToFindId, a.id())) {
                    return a;
                }
            }
            // Not a direct child: search recursively in the child areas
            for (AreaItem a : areaData.items()) {
                if (a.hasType(AreaItem.Type.AREA)) {
                    AreaItem foundArea = findArea(areaToFindId, a.id());
                    if (foundArea != null) {
                        return foundArea;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Lists orders through action 92 for the criteria's time window. Flags are sent only when they
     * are true, and amount bounds only when they are above zero, so 0 means no bound. Free-text
     * names go through encodeAndAppend, which can throw UnsupportedEncodingException.
     */
    @Override
    public OrderSummaryData findOrders(SearchCriteria criteria, int page)
            throws ServiceLayerException {
        // Declared outside the try so that the JSONException handler can attach the request. It
        // stays null if building the query fails before assignment.
        Request request = null;
        try {
            QueryBuilder qb = newQuery("pm")
                    .append("a", "92")
                    .append(
                            "starting",
                            criteria.startingDateTime.getTimeInMillis()
                    )
                    .append("ending", criteria.endingDateTime.getTimeInMillis())
                    .appendWhen(criteria.showOpenOrders, "open", true)
                    .appendWhen(criteria.showClosedOrders, "closed", true)
                    .appendWhen(criteria.tableId != null, "fid",
                            ServicesUtils.toId(criteria.tableId))
                    .encodeAndAppend("f", criteria.tableName)
                    .encodeAndAppend("waiter", criteria.waiterName)
                    .encodeAndAppend("rel", criteria.relationName)
                    .appendWhen(
                            criteria.minTotalAmount > 0,
                            "cs",
                            criteria.minTotalAmount
                    )
                    .appendWhen(
                            criteria.maxTotalAmount > 0,
                            "ce",
                            criteria.maxTotalAmount
                    )
                    .append("offset", page);
            // The payment-method filter is added only when a method is set; its id is sent as the
            // numeric form of its UUID.
            if (criteria.paymentMethod != null) {
                qb.append("i",
                        ServicesUtils.toId(criteria.paymentMethod.id()));
            }
            request = qb.build();
            JSONObject json = getJSONObject(request);
            return mParser.parseAreaOrders(json);
        } catch (UnsupportedEncodingException e1) {
            // An encoding failure is reported as an INFO-level generic error with the encoder's
            // message as extra detail, rather than as a request error.
            throw new ServiceLayerException(
                    new ErrorInfo.Builder(ErrorStatus.INFO)
                            .messageId(R.string.msg_unexpected_error)
                            .extraDetails("Failed to encode string value. " + e1.getMessage())
                            .build()
            );
        } catch (JSONException e2) {
            throw new ServiceLayerException(request, e2);
        }
    }


    /**
     * Reads one page of a customer account's transactions from the path-style API, with a fixed
     * page size of 50. Each item becomes an OrderSummaryItem. Balance and limit are taken when
     * they are present. The next page number comes from the X-Total-Count response header compared
     * with how many items the caller already holds (currentSize).
     */
    @Override
    public OrderSummaryData findTransactions(
            String customerNumber,
            SearchCriteria criteria,
            int page,
            int currentSize
    ) throws ServiceLayerException {

        JSONException jsonError;
        Exception otherError;
        // Without an explicit time zone, SimpleDateFormat formats in the JVM default zone, and the
        // text carries no offset. A new instance is made on every call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String from = sdf.format(new Date(criteria.startingDateTime.getTimeInMillis()));
        String to = sdf.format(new Date(criteria.endingDateTime.getTimeInMillis()));

        // Builds a comma-separated type filter in a fixed order. For example, orders and
        // withdrawals give "CONSUMPTION,WITHDRAWAL", and no flags leave the string empty.
        String type = "";
        if (criteria.showOrders) {
            type = "CONSUMPTION";
        }
        if (criteria.showDeposits) {
            if (type.length() > 0) {
                type += ",DEPOSIT";
            } else {
                type = "DEPOSIT";
            }
        }
        if (criteria.showWithdrawals) {
            if (type.length() > 0) {
                type += ",WITHDRAWAL";
            } else {
                type = "WITHDRAWAL";
            }
        }

        Request request = null;
        try {
            request = newApiQuery()
                    .appendPath("customer-account")
                    .appendPath(customerNumber)
                    .appendPath("transactions")
                    .append("page", page)
                    .append("size", 50)
                    .append("from", from)
                    .append("to", to)
                    .encodeAndAppend("type", type)
                    .build();
            // This variant returns the headers as well as the body, and the paging logic below
            // needs the headers.
            ResponseData<JSONObject> json = getJSONObjectHeaders(request);
            JSONObject data = json.body;
            // getJSONObject and getJSONArray throw JSONException when a key is missing, so a reply
            // without transactions.items ends in the JSONException handler.
            JSONArray ta = data.getJSONObject("transactions").getJSONArray("items");
            int aaSize = ta.length();
            final TransactionsSummaryData.TransactionsBuilder builder =
                    new TransactionsSummaryData.TransactionsBuilder(aaSize);
            for (int i = 0; i < aaSize; i++) {
                JSONObject ai = ta.getJSONObject(i);
                JSONObject orderData = ai.getJSONObject("orderData");
                // Every item must carry orderData.orderId, deposits and withdrawals included, or
                // the getLong call throws.
                UUID orderId = ServicesUtils.toUuid(orderData.getLong("orderId"));
                String printableIdentifier;
                // Deposits and withdrawals are labelled with their type name, and every other type
                // with "#" followed by the numeric order id, e.g. "#1234".
                switch (ai.getString("type")) {
                    case "DEPOSIT":
                    case "WITHDRAWAL":
                        printableIdentifier = ai.getString("type");
                        break;
                    default:
                        printableIdentifier = "#" + ServicesUtils.toId(orderId);
                }
                // Optional fields fall back to empty strings or false. isLocalOrder defaults to
                // true when the key is absent. Deposit amounts fill orderTotal and charges fill
                // negativeTotal, each from the "formatted" text.
                OrderSummaryItem v = new OrderSummaryItem.Builder()
                        .id(orderId)
                        .uuid(orderData.optString("orderUuid"))
                        .sequenceCode(printableIdentifier)
                        .type(OrderSummaryItem.OrderType.fromJsonValue(ai.getString("type")))
                        .storeName(orderData.optString("storeName"))
                        .isLocalOrder(
                                !orderData.has("localOrder") || orderData.getBoolean("localOrder")
                        )
                        .orderTotal(ai.has("deposit") ?
                                ai.getJSONObject("deposit").getString("formatted") : "")
                        .negativeTotal(ai.has("charge") ?
                                ai.getJSONObject("charge").getString("formatted") : "")
                        .formattedDate(
                                orderData.has("localDateTime") ?
                                        orderData.getString("localDateTime") : ""
                        )
                        .areaName(orderData.optString("extraInfo"))
                        .attribute(
                                OrderSummaryItem.Attributes.CLOSED,
                                orderData.optBoolean("closed")
                        )
                        .attribute(
                                OrderSummaryItem.Attributes.CAN_BE_REOPENED,
                                orderData.optBoolean("maybereopened")
                        )
                        .build();
                builder.order(v);
            }
            if (data.has("balance")) {
                JSONObject balanceObject = data.getJSONObject("balance");
                builder.balance(balanceObject.getString("formatted"));
            }
            if (data.has("limit")) {
                JSONObject limitObject = data.getJSONObject("limit");
                builder.limit(limitObject.getString("formatted"));
            }
            // Example: with currentSize 50 and 50 new items, a total of 120 gives 100 < 120, so
            // the next page is page + 1. A total of 100 gives -1, meaning there are no more pages.
            int totalReceived = currentSize + ta.length();
            // A non-numeric header value makes parseInt throw NumberFormatException, which the
            // generic catch below wraps.
            int totalCount = Integer.parseInt(json.headers.get("X-Total-Count"));
            if (totalCount > totalReceived) {
                // The pre-increment passes page + 1.
                builder.nextPage(++page);
            } else {
                builder.nextPage(-1);
            }
            return builder.build();
        } catch (JSONException e) {
            jsonError = e;
            throw new ServiceLayerException(request, jsonError);
        } catch (Exception e) {
            otherError = e;
            throw new ServiceLayerException(request, otherError);
        }
    }

    /**
     * Chooses the action by mode: 3 for open orders, 11 for room selection and 1 for every other
     * mode. In AREA_MODE_WITH_SUBPLANS, a reply that contained a tablePlan triggers a second
     * request (action 101). That request fetches the child table plans, which are merged into a
     * copy of the result through newBuilder.
     */
    @Override
    public AreaData getArea(UUID areaId, int mode)
            throws ServiceLayerException {
        QueryBuilder qb = newQuery("pm");
        qb.append("f", ServicesUtils.toId(areaId));
        switch (mode) {
            case AreaService.AREA_MODE_OPEN_ORDERS:
                qb.append("a", "3");
                break;
            case AreaService.AREA_MODE_ROOMSELECT:
                qb.append("a", "11");
                break;
            default:
                qb.append("a", "1");
        }
        AreaData areaData = performTask(qb.build(), new AreaDataReaderTask());
        // hasTableMap is true only when the reader met a "tablePlan" key, so areas without a map
        // never cost the second request.
        if (mode == AreaService.AREA_MODE_WITH_SUBPLANS && areaData.hasTableMap()) {
            qb = newQuery("pm");
            qb.append("a", "101");
            qb.append("f", ServicesUtils.toId(areaId));
            List<TablePlan> tablePlans = performTask(qb.build(), new TablePlanReaderTask());
            areaData = areaData
                    .newBuilder()
                    .childrenTablePlans(tablePlans)
                    .build();
        }
        return areaData;
    }

    /**
     * Action 32 looks areas up by facility number. Only the parse step sits inside the try, so
     * just JSONException is wrapped here.
     */
    @Override
    public List<AreaItem> getAreasByFacilityNumber(String facilityNumber)
            throws ServiceLayerException {
        Request request = newQuery("pm")
                .append("a", "32")
                .append("fn", facilityNumber)
                .build();
        JSONArray jaResponse = getJSONArray(request);
        try {
            return mParser.parseAreaSelectionOptions(jaResponse);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    /**
     * Selects the facility first (with 0 occupied sub-locations) and ignores the returned
     * AreaData. It then requests action 90 with the given mode and page offset.
     */
    @Override
    public OrderSummaryData getAreaExtraInfo(UUID facilityId, int mode, int page)
            throws ServiceLayerException {
        selectArea(facilityId, 0);
        Request request = newQuery("pm")
                .append("a", "90")
                .append("f", ServicesUtils.toId(facilityId))
                .append("m", mode)
                .append("offset", page)
                .build();
        JSONObject json = getJSONObject(request);
        try {
            return mParser.parseAreaOrders(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    /**
     * Action 91 with a fixed mode of 4. The "ro" flag restricts the list to orders that can be
     * reopened.
     */
    @Override
    public OrderSummaryData getClosedOrdersList(boolean onlyAbleToBeReopen,
                                                final int page) throws ServiceLayerException {

        Request request = newQuery("pm")
                .append("a", "91")
                .append("m", 4)
                .append("ro", onlyAbleToBeReopen)
                .append("offset", page)
                .build();
        JSONObject json = getJSONObject(request);
        try {
            return mParser.parseAreaOrders(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    /**
     * Action 35 carries no area or order id of its own, so it relies on the two selection requests
     * that precede it. The order is area first, then order.
     */
    @Override
    public void markAreaAsServiced(UUID areaId, UUID orderId)
            throws ServiceLayerException {
        selectArea(areaId, 0);
        selectOrder(areaId, orderId);
        QueryBuilder qb = newQuery("pm")
                .append("a", "35");
        requestVoid(qb.build());
    }

    /**
     * Action 2 selects a facility and returns its area data. The callers in this class use it only
     * for the selection and drop the result.
     */
    private AreaData selectArea(UUID facilityId, int occupiedSubLocations)
            throws ServiceLayerException {
        QueryBuilder qb = newQuery("pm");
        qb.append("a", "2");
        qb.append("f", ServicesUtils.toId(facilityId));
        qb.append("o", occupiedSubLocations);
        return performTask(qb.build(), new AreaDataReaderTask());
    }

    /**
     * Action 40 selects an order within a facility and expects no body.
     */
    private void selectOrder(UUID facilityId, UUID orderId) throws ServiceLayerException {
        QueryBuilder qb = newQuery("pm")
                .append("a", "40")
                .append("f", ServicesUtils.toId(facilityId))
                .append("i", ServicesUtils.toId(orderId));
        requestVoid(qb.build());
    }

    /**
     * Action 122 lists payments within the criteria's time window. The "idtxt" parameter is added
     * only when a PIN code is given.
     */
    @Override
    public List<PaymentInfo> getUnexpectedPayments(SearchCriteria criteria, String pinCode) throws ServiceLayerException {
        Request rq = newQuery("pm")
                .append("a", 122)
                .appendWhen(pinCode != null, "idtxt", pinCode)
                .append("starting", criteria.startingDateTime.getTimeInMillis())
                .append("ending", criteria.endingDateTime.getTimeInMillis())
                .build();

        JSONObject json = getJSONObject(rq);
        try {
            return mParser.parseUnexpectedPayments(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(rq, e);
        }
    }

    /**
     * Streams the action-101 reply. An array yields one TablePlan per element, an object is
     * scanned only for its error entry, and any other top-level token returns an empty list.
     */
    private static class TablePlanReaderTask extends FuturePosReaderTask<List<TablePlan>> {

        @Override
        public List<TablePlan> execute(Reader reader) throws Exception {
            List<TablePlan> tablePlans = new ArrayList<>();
            JsonReader jsonReader = new JsonReader(reader);
            try {
                switch (jsonReader.peek()) {
                    case BEGIN_ARRAY:
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            tablePlans.add(decodeTablePlan(jsonReader));
                        }
                        jsonReader.endArray();
                        break;
                    case BEGIN_OBJECT:
                        // An object instead of an array carries an error message
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String name = jsonReader.nextName();
                            if ("e".equals(name)) {
                                // The error value is consumed by the inherited handler; other keys
                                // are skipped so the reader stays in step.
                                handleErrorMessage(jsonReader);
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();
                        break;
                    default:
                        break;
                }
            } finally {
                // Runs even when parsing throws; Android's JsonReader.close also closes the
                // underlying Reader.
                jsonReader.close();
            }
            return tablePlans;
        }

        /**
         * Reads one plan object, mapping facilityId to areaId, id to id and name to title, with
         * both ids converted from longs to UUIDs.
         */
        private TablePlan decodeTablePlan(JsonReader reader) throws IOException {
            TablePlan.Builder tpb = new TablePlan.Builder();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A switch on a null String would throw NullPointerException, so a null name is
                // mapped to "" and ends up skipped.
                switch (name != null ? name : "") {
                    case "facilityId":
                        tpb.areaId(ServicesUtils.toUuid(reader.nextLong()));
                        continue;
                    case "id":
                        tpb.id(ServicesUtils.toUuid(reader.nextLong()));
                        continue;
                    case "name":
                        tpb.title(reader.nextString());
                        continue;
                }
                // Each continue in the switch jumps past this line. Unknown keys reach it, and
                // their value must be consumed before the next nextName call.
                reader.skipValue();
            }
            reader.endObject();
            return tpb.build();
        }
    }

    /**
     * Streams an area reply whose top-level object may contain "fa" (which wraps the base area
     * under "f"), "tablePlan", "e" and "msg". Every read method writes into the single shared
     * dataBuilder field. That means one instance describes one response, and execute builds the
     * result only after the whole object has been read.
     */
    private static class AreaDataReaderTask extends FuturePosReaderTask<AreaData> {

        /**
         * Shared by all read methods of this task; base area, child items, drawables, message and
         * table-map flag all accumulate here.
         */
        final AreaData.Builder dataBuilder = new AreaData.Builder();

        @Override
        public AreaData execute(Reader reader) throws Exception {
            JsonReader jr = new JsonReader(reader);
            try {
                jr.beginObject();
                while (jr.hasNext()) {
                    String name = jr.nextName();
                    switch (name != null ? name : "") {
                        case "fa":
                            jr.beginObject();
                            while (jr.hasNext()) {
                                name = jr.nextName();
                                if ("f".equals(name)) {
                                    readBaseArea(jr);
                                } else {
                                    jr.skipValue();
                                }
                            }
                            jr.endObject();
                            break;
                        case "tablePlan":
                            readTablePlan(jr);
                            break;
                        case "e":
                            handleErrorMessage(jr);
                            break;
                        case "msg":
                            dataBuilder.message(jr.nextString());
                            break;
                        default:
                            jr.skipValue();
                    }
                }
                jr.endObject();
            } finally {
                jr.close();
            }
            return dataBuilder.build();
        }

        /**
         * Reads the requested area itself. Its "c" array holds the child areas, and readChildArea
         * adds those straight to dataBuilder as items rather than to this area's builder. The base
         * area is stored last, once its object is fully read.
         */
        private void readBaseArea(JsonReader jr) throws IOException {
            AreaItem.Builder areaItemBuilder = new AreaItem.Builder();

            jr.beginObject();
            while (jr.hasNext()) {
                String name = jr.nextName();
                switch (name != null ? name : "") {
                    case "i":
                        areaItemBuilder.id(ServicesUtils.toUuid(jr.nextLong()));
                        continue;
                    case "p":
                        // A parent id of 1 means the area has no parent
                        long parentId = jr.nextLong();
                        areaItemBuilder.parentId(parentId == 1 ? null : ServicesUtils.toUuid(parentId));
                        continue;
                    case "t":
                        areaItemBuilder.title(jr.nextString());
                        continue;
                    case "c":
                        jr.beginArray();
                        while (jr.hasNext()) {
                            readChildArea(jr);
                        }
                        jr.endArray();
                        continue;
                    case "ol":
                        areaItemBuilder.occupiedSubLocations(jr.nextInt());
                        continue;
                    case "sl":
                        areaItemBuilder.subLocations(jr.nextInt());
                        continue;
                    case "mroot":
                        areaItemBuilder.menuId(ServicesUtils.toUuid(jr.nextLong()));
                        continue;
                    case "oc":
                        areaItemBuilder.ordersCount(jr.nextInt());
                        continue;
                    case "aul":
                        areaItemBuilder.autoLogoff(jr.nextBoolean());
                        continue;
                }
                jr.skipValue();
            }
            jr.endObject();
            dataBuilder.area(areaItemBuilder.build());
        }

        /**
         * Reads one child entry with a richer key set than the base area. Unlike the base area,
         * its parent id is converted as-is, with no special case for 1. The facility type and
         * attention level are decoded from integer codes, and service levels are appended one by
         * one.
         */
        private void readChildArea(JsonReader jr) throws IOException {
            AreaItem.Builder areaItemBuilder = new AreaItem.Builder();
            jr.beginObject();
            while (jr.hasNext()) {
                String name = jr.nextName();
                switch (name != null ? name : "") {
                    case "i":
                        areaItemBuilder.id(ServicesUtils.toUuid(jr.nextLong()));
                        continue;
                    case "p":
                        areaItemBuilder.parentId(ServicesUtils.toUuid(jr.nextLong()));
                        continue;
                    case "t":
                        areaItemBuilder.title(jr.nextString());
                        continue;
                    case "ft":
                        areaItemBuilder.type(decodeFacilityType(jr.nextInt()));
                        continue;
                    case "ot":
                        areaItemBuilder.description(jr.nextString());
                        continue;
                    case "al":
                        areaItemBuilder.attentionLevel(decodeAttentionLevel(jr.nextInt()));
                        continue;
                    case "ol":
                        areaItemBuilder.occupiedSubLocations(jr.nextInt());
                        continue;
                    case "sl":
                        areaItemBuilder.subLocations(jr.nextInt());
                        continue;
                    case "mroot":
                        areaItemBuilder.menuId(ServicesUtils.toUuid(jr.nextLong()));
                        continue;
                    case "oc":
                        areaItemBuilder.ordersCount(jr.nextInt());
                        continue;
                    case "cc":
                        // Only the presence of children is kept, e.g. a count of 3 becomes true
                        // and 0 becomes false.
                        areaItemBuilder.hasChildren(jr.nextInt() > 0);
                        continue;
                    case "aul":
                        areaItemBuilder.autoLogoff(jr.nextBoolean());
                        continue;
                    case "csl":
                        areaItemBuilder.currentServiceLevel(jr.nextInt());
                        continue;
                    case "nosl":
                        areaItemBuilder.numberOfServiceLevels(jr.nextInt());
                        continue;
                    case "rn":
                        areaItemBuilder.relation(jr.nextString());
                        continue;
                    case "dt":
                        areaItemBuilder.displayTimer(jr.nextInt());
                        continue;
                    case "qr":
                        areaItemBuilder.showQRCode(jr.nextBoolean());
                        continue;
                    case "op":
                        areaItemBuilder.showOrderDescriptionDialog(jr.nextBoolean());
                        continue;
                    case "serviceLevels":
                        jr.beginArray();
                        while (jr.hasNext()) {
                            readServiceLevels(jr, areaItemBuilder);
                        }
                        jr.endArray();
                        continue;
                }
                jr.skipValue();
            }
            jr.endObject();
            dataBuilder.item(areaItemBuilder.build());
        }

        /**
         * Reads one service-level object and appends it to the child's builder. The id is read
         * with nextInt, so a value outside int range throws NumberFormatException.
         */
        private static void readServiceLevels(JsonReader jr,
                                              AreaItem.Builder areaItemBuilder) throws IOException {
            ServiceLevel.Builder serviceLevelBuilder = new ServiceLevel.Builder();
            jr.beginObject();
            while (jr.hasNext()) {
                String name = jr.nextName();
                switch (name != null ? name : "") {
                    case "id":
                        serviceLevelBuilder.id(ServicesUtils.toUuid(jr.nextInt()));
                        continue;
                    case "title":
                        serviceLevelBuilder.title(jr.nextString());
                        continue;
                }
                jr.skipValue();
            }
            jr.endObject();
            areaItemBuilder.serviceLevel(serviceLevelBuilder.build());
        }

        /**
         * Reads the background image and drawables, then marks the data as having a table map even
         * when no drawables were present. getArea relies on that flag.
         */
        private void readTablePlan(JsonReader jr) throws IOException {
            jr.beginObject();
            while (jr.hasNext()) {
                String name = jr.nextName();
                switch (name != null ? name : "") {
                    case "backgroundImage":
                        dataBuilder.backgroundImage(jr.nextString());
                        continue;
                    case "drawables":
                        jr.beginArray();
                        while (jr.hasNext()) {
                            readTablePlanDrawables(jr);
                        }
                        jr.endArray();
                        continue;
                }
                jr.skipValue();
            }
            jr.endObject();
            dataBuilder.hasTableMap(true);
        }

        /**
         * Collects the known drawable keys into a map keyed by their JSON names. Values are
         * Strings, Integers or, for tableId, a UUID. The drawableType then picks the drawable
         * class that receives the map. A missing or unrecognised type drops the entry without
         * error.
         */
        private void readTablePlanDrawables(JsonReader jr) throws IOException {
            SimpleArrayMap<String, Object> data = new SimpleArrayMap<>();
            jr.beginObject();
            while (jr.hasNext()) {
                String name = jr.nextName();
                switch (name != null ? name : "") {
                    case "image":
                    case "drawableType":
                    case "name":
                    case "text":
                        data.put(name, jr.nextString());
                        continue;
                    case "id":
                    case "color":
                    case "ZIndex":
                    case "rotationAngle":
                    case "width":
                    case "height":
                    case "x":
                    case "y":
                    case "fontSize":
                    case "textOffsetX":
                    case "textOffsetY":
                    case "fontColor":
                        data.put(name, jr.nextInt());
                        continue;
                    case "tableId":
                        data.put(name, ServicesUtils.toUuid(jr.nextLong()));
                        continue;
                }
                jr.skipValue();
            }
            jr.endObject();
            // drawableType is only ever stored through nextString, so this cast holds.
            String drawableType = (String) data.get("drawableType");
            if (drawableType != null) {
                switch (drawableType) {
                    case "table":
                        dataBuilder.footage(new TableDrawable(data));
                        break;
                    case "text":
                        dataBuilder.footage(new TextDrawable(data));
                        break;
                    case "image":
                        dataBuilder.footage(new ImageDrawable(data));
                        break;
                }
            }
        }

        /**
         * Buckets a code into three levels: below 4 (negatives included) gives 0, 4 to 7 gives 1,
         * and 8 or more gives 2. For example, 5 gives 1 and 12 gives 2.
         */
        private int decodeAttentionLevel(int levelCode) {
            if (levelCode < 4) {
                return 0;
            }
            if (levelCode >= 4 && levelCode < 8) {
                return 1;
            }
            return 2;
        }

        /**
         * Linear search for the first type whose associated code matches; an unmatched code yields
         * NONE instead of failing.
         */
        private AreaItem.Type decodeFacilityType(int facilityTypeCode) {
            for (AreaItem.Type type : AreaItem.Type.values()) {
                if (type.associatedCode() == facilityTypeCode) {
                    return type;
                }
            }
            return AreaItem.Type.NONE;
        }
    }
}
