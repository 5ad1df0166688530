/*
 * Converts org.json objects and arrays from the back end into the services' data objects, mostly
 * by filling each type's Builder. Keys read with get* are required and a missing one throws
 * JSONException; keys read with opt* fall back to defaults. Order data takes the longest path:
 * parseOrderData and parsePaymentData both start in internalParseOrderData. That method sends each
 * order line to the French-menu branch, parsePromotionsOrderItem or parseOrderItem, and these
 * share parseDisplayColumns for display text. Amount strings mostly go through stringToMoney,
 * which uses the one locale-bound DecimalFormat built in the constructor and falls back to
 * failsafeStringToMoney. Numeric ids become UUIDs through toUuid.
 */
package com.zalteto.epos.services.futurepos;

import static com.zalteto.epos.services.utils.ServicesUtils.toId;
import static com.zalteto.epos.services.utils.ServicesUtils.toUuid;

import com.zalteto.epos.services.clientaction.ClientAction;
import com.zalteto.epos.services.clientaction.GotoScreenClientAction;
import com.zalteto.epos.services.clientaction.SimpleClientAction;
import com.zalteto.epos.services.clientaction.StartOrderClientAction;
import com.zalteto.epos.services.clientaction.SwipeCardClientAction;
import com.zalteto.epos.services.data.ActiveShift;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.CancellationReason;
import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.CardBalanceMethod;
import com.zalteto.epos.services.data.CustomerAccount;
import com.zalteto.epos.services.data.DeliveryTimeOffset;
import com.zalteto.epos.services.data.Discount;
import com.zalteto.epos.services.data.Drawer;
import com.zalteto.epos.services.data.EFTClientMessage;
import com.zalteto.epos.services.data.EFTDevice;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.FiscalCode;
import com.zalteto.epos.services.data.FrenchMenuItem;
import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.OrderComponent;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderDataHolder;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemInfoLine;
import com.zalteto.epos.services.data.OrderStatus;
import com.zalteto.epos.services.data.OrderSummaryData;
import com.zalteto.epos.services.data.OrderSummaryItem;
import com.zalteto.epos.services.data.OrderType;
import com.zalteto.epos.services.data.PaymentInfo;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.PriceLevel;
import com.zalteto.epos.services.data.ProcessedToken;
import com.zalteto.epos.services.data.ProductCapacity;
import com.zalteto.epos.services.data.PromotionsOrderItem;
import com.zalteto.epos.services.data.Relation;
import com.zalteto.epos.services.data.ReturnablePackage;
import com.zalteto.epos.services.data.RoundedAmount;
import com.zalteto.epos.services.data.SalesChannel;
import com.zalteto.epos.services.data.SearchResultItem;
import com.zalteto.epos.services.data.ServiceLevel;
import com.zalteto.epos.services.data.TokenCollection;
import com.zalteto.epos.services.data.WebLink;
import com.zalteto.epos.services.utils.ServicesUtils;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Locale-bound format used only by stringToMoney. It is one shared instance and DecimalFormat
     * is not synchronized, so a single JSONParser should not parse on several threads at once.
     */
    private final DecimalFormat mNumberFormat;

    /**
     * The cast requires NumberFormat.getInstance to return a DecimalFormat for the given locale.
     * setParseBigDecimal makes parse yield BigDecimal instead of Long or Double, so amounts such
     * as 0.1 keep their exact decimal digits, and stringToMoney relies on that for its own cast.
     */
    public JSONParser(Locale locale) {
        mNumberFormat = (DecimalFormat) NumberFormat.getInstance(locale);
        mNumberFormat.setParseBigDecimal(true);
    }

    /**
     * Every key is read with a get* call, so one element missing any of its eight fields throws
     * JSONException and no partial list is returned; shifts keep their array order.
     */
    public List<ActiveShift> parseActiveShifts(JSONArray data) throws JSONException {
        List<ActiveShift> result = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject jItem = data.getJSONObject(i);

            ActiveShift shift = new ActiveShift.Builder()
                    .setZnr(jItem.getInt("z_nr"))
                    .setIcon(jItem.getString("icon"))
                    .setFacility(jItem.getString("fac"))
                    .setInUse(jItem.getBoolean("inuse"))
                    .setStartDate(jItem.getString("started"))
                    .setStaff(jItem.getString("staff"))
                    .setId(jItem.getInt("id"))
                    .setType(jItem.getString("type"))
                    .build();
            result.add(shift);
        }
        return result;
    }

    /**
     * Each array element wraps its data in an "f" object. Ids, parent ids and menu roots are longs
     * converted by toUuid, and every item is typed TABLE whatever else the payload holds.
     */
    public List<AreaItem> parseAreaSelectionOptions(JSONArray data) throws JSONException {
        final List<AreaItem> result = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject jItem = data.getJSONObject(i).getJSONObject("f");
            AreaItem.Builder builder = new AreaItem.Builder()
                    .id(toUuid(jItem.getLong("i")))
                    .title(jItem.getString("t"))
                    .parentId(toUuid(jItem.getLong("p")))
                    .subLocations(jItem.getInt("sl"))
                    .occupiedSubLocations(jItem.getInt("ol"))
                    .attentionLevel(jItem.getInt("al"))
                    .ordersCount(jItem.getInt("oc"));

            // Only a child count of exactly 1 means children; 0, 2 or any other value gives false.
            boolean hasChildren = jItem.getInt("cc") == 1;
            // "qr" is optional through optBoolean and defaults to false, while "op" and "mroot"
            // are required.
            final AreaItem item = builder.hasChildren(hasChildren)
                    .type(AreaItem.Type.TABLE)
                    .showOrderDescriptionDialog(jItem.getBoolean("op"))
                    .showQRCode(jItem.optBoolean("qr"))
                    .menuId(toUuid(jItem.getLong("mroot")))
                    .build();
            result.add(item);
        }
        return result;
    }

    /**
     * Both id and name are required for each element, and the list keeps the array order.
     */
    public List<CardBalanceMethod> parseBalanceMethods(JSONArray data) throws JSONException {
        List<CardBalanceMethod> result = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject jItem = data.getJSONObject(i);
            CardBalanceMethod item = new CardBalanceMethod.Builder()
                    .id(toUuid(jItem.getLong("id")))
                    .name(jItem.getString("name"))
                    .build();
            result.add(item);
        }
        return result;
    }

    /**
     * Maps each action by its "i" name. Three ids get dedicated classes: the swipe-card action
     * receives the whole object and the start-order action its "c" array. Anything else becomes a
     * SimpleClientAction. A null array gives an empty list.
     */
    public List<ClientAction> parseClientActions(JSONArray actions) throws JSONException {
        List<ClientAction> result = new ArrayList<>();
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                JSONObject actionJSON = actions.getJSONObject(i);
                if (actionJSON != null) {
                    String sid = actionJSON.optString("i");
                    if (StringUtils.equals(sid, ClientAction.ID.LOYALTY_SWIPE_CARD.name())) {
                        result.add(new SwipeCardClientAction(actionJSON));
                    } else if (StringUtils.equals(sid, ClientAction.ID.LOYALTY_START_ORDER.name())) {
                        // getJSONArray makes "c" mandatory for this action, so without it the
                        // whole call throws.
                        JSONArray params = actionJSON.getJSONArray("c");
                        result.add(new StartOrderClientAction(params));
                    } else if (StringUtils.equals(sid, ClientAction.ID.START_PAYMENT.name())) {
                        result.add(new GotoScreenClientAction(GotoScreenClientAction.Destination.PAYMENT_SCREEN));
                    } else {
                        // EnumUtils.getEnum returns null for a name that matches no constant,
                        // including the empty string optString gives for a missing "i", so such an
                        // action is still added with a null id.
                        ClientAction.ID id = EnumUtils.getEnum(ClientAction.ID.class, sid);
                        result.add(new SimpleClientAction(id));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds the message step by step: "s" sets a status only when present, and the "m" block
     * marks the data as updated and fills caption, body, actions, image and request kind. Without
     * "m" the result carries at most a status.
     */
    public EFTClientMessage parseClientMessageData(final JSONObject json) throws JSONException {
        final EFTClientMessage.Builder builder = new EFTClientMessage.Builder();
        if (json.has("s")) {
            // The has check comes first, so the fallback 0 is used only when "s" holds a
            // non-number; parseClientMessageStatus maps unknown codes to DEFAULT.
            builder.status(parseClientMessageStatus(json.optInt("s", 0)));
        }
        // has alone is not enough, because "m" may be present but not an object, such as JSON
        // null, and is then ignored.
        if (json.has("m") && json.optJSONObject("m") != null) {
            final JSONObject clientJSON = json.getJSONObject("m");
            builder.setDataUpdated();
            builder.messageId(toUuid(clientJSON.optLong("i", 0L)));
            builder.caption(clientJSON.optString("c", ""));
            builder.messageBody(clientJSON.optString("t", ""));
            builder.showInputValue(clientJSON.optBoolean("showInputValue", false));
            // When "b" is present its lines replace the "t" body set just above. They are joined
            // with newlines and no trailing one, so ["Insert card", "PIN"] becomes "Insert
            // card\nPIN".
            JSONArray bodyArray = clientJSON.optJSONArray("b");
            if (bodyArray != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < bodyArray.length(); i++) {
                    String line = bodyArray.getString(i);
                    if (i > 0) {
                        sb.append("\n");
                    }
                    sb.append(line);
                }
                builder.messageBody(sb.toString());
            }

            final JSONArray jactions = clientJSON.optJSONArray("a");
            if (jactions != null) {
                for (int i = 0; i < jactions.length(); i++) {
                    final JSONObject jaction = jactions.getJSONObject(i);
                    // A missing action id becomes toUuid(0L) and missing text the empty string, so
                    // every array entry yields an action.
                    final UUID id = toUuid(jaction.optLong("i", 0L));
                    final String text = jaction.optString("t", "");
                    builder.action(new EFTClientMessage.ClientMessageAction(id, text));
                }
            }
            builder.image(clientJSON.optString("image"));
            builder.requestKind(clientJSON.optString("rk"));
        }

        return builder.build();
    }

    /**
     * A missing "t" gives a current time of 0. Each entry of "i" is added in array order, and a
     * non-numeric entry becomes 0 through optInt.
     */
    public DeliveryTimeOffset parseDeliveryTimeOffset(final JSONObject json) {

        DeliveryTimeOffset.Builder builder = new DeliveryTimeOffset.Builder();
        builder.currentTime(json.optInt("t"));

        final JSONArray list = json.optJSONArray("i");
        for (int i = 0; i < list.length(); i++) {
            builder.addTimeOption(list.optInt(i));
        }

        return builder.build();
    }

    /**
     * Returns the discounts ordered by group. Amounts go through MoneyFactory.fromString rather
     * than the locale-aware stringToMoney, so "amount" is read without the locale's separators.
     */
    public List<Discount> parseDiscounts(final JSONArray array) throws JSONException {

        int size = array.length();

        if (size > 0) {
            final List<Discount> result = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                JSONObject json = array.getJSONObject(i);
                final Money amount = MoneyFactory.fromString(json.optString("amount"));
                // The percentage flag goes into value() together with the amount, so the same
                // number is read either as a percentage or as a fixed sum.
                final boolean percentage = json.optBoolean("percentage");
                // fixedDiscountId stays null unless "discountId" exists, and a missing "id" falls
                // back to toUuid(0).
                result.add(
                        new Discount.Builder()
                                .id(ServicesUtils.toUuid(json.optLong("id", 0)))
                                .valueText(json.optString("dtxt"))
                                .isEditable(json.optBoolean("e"))
                                .value(amount, percentage)
                                .group(json.optInt("grp"))
                                .type(parseDiscountType(json.optString("type")))
                                .fixedDiscountId(json.has("discountId") ? ServicesUtils.toUuid(json.optLong("discountId")) : null)
                                .build()
                );
            }
            // Ascending by group. Collections.sort is stable, so discounts with equal groups keep
            // their server order; groups [2, 1, 2] for A, B, C come out as B, A, C.
            Collections.sort(result, new Comparator<Discount>() {
                @Override
                public int compare(Discount o1, Discount o2) {
                    return o1.group() - o2.group();
                }
            });
            return result;
        } else {
            // An empty input gets a fresh mutable list rather than a shared empty one.
            return new ArrayList<>(0);
        }
    }

    /**
     * Both fields are optional: a missing "i" gives toUuid(0) and a missing "t" an empty title.
     */
    public Drawer parseDrawer(final JSONObject json) {
        return new Drawer.Builder()
                .id(ServicesUtils.toUuid(json.optLong("i")))
                .title(json.optString("t", ""))
                .build();
    }

    /**
     * Package-private. "id" is read as an int before toUuid, and "type" defaults to 0 before its
     * conversion; id, title and address are required.
     */
    List<EFTDevice> parseEFTDevices(final JSONArray array) throws JSONException {
        // Presized to the array length, since one device is added per element.
        final ArrayList<EFTDevice> devices = new ArrayList<>(array.length());
        EFTDevice.Builder builder;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            builder = new EFTDevice.Builder()
                    .id(ServicesUtils.toUuid(obj.getInt("id")))
                    .title(obj.getString("title"))
                    .ipAddress(obj.getString("address"))
                    .interfaceType(ServicesUtils.toUuid(obj.optInt("type")))
                    .interfaceName(obj.optString("interface"));

            devices.add(builder.build());
        }
        return devices;
    }

    /**
     * The list sits in an "oh" array inside an "oh" object. A missing inner array gives size 0 and
     * a summary with no orders, and absent paging offsets default to -1.
     */
    public OrderSummaryData parseAreaOrders(final JSONObject response) throws JSONException {
        final JSONObject inner = response.getJSONObject("oh");

        final JSONArray array = inner.optJSONArray("oh");
        int size = 0;
        if (array != null) {
            size = array.length();
        }

        final OrderSummaryData.Builder builder = new OrderSummaryData.Builder(size)
                .previousPage(inner.optInt("prevOffset", -1))
                .nextPage(inner.optInt("nextOffset", -1));

        // Every item is flagged as a local order. The sequence code is "#" plus "did", so "17"
        // shows as "#17", or "#" plus toId of the order id when "did" is missing. A missing "fid"
        // leaves the facility null, while "id" and the "gt" total text are required.
        for (int i = 0; i < size; i++) {
            final JSONObject json = array.getJSONObject(i);
            final UUID id = toUuid(json.getLong("id"));

            final OrderSummaryItem item = new OrderSummaryItem.Builder()
                    .id(id)
                    .isLocalOrder(true)
                    .sequenceCode("#" + json.optString("did", toId(id)))
                    .facilityId(json.has("fid") ? toUuid(json.getLong("fid")) : null)
                    .orderTotal(json.getString("gt"))
                    .guestsCount(json.optInt("np", 0))
                    .formattedDate(json.optString("st"))
                    .relation(json.optString("rn"))
                    .description(json.optString("ot"))
                    .areaName(json.optString("fs"))
                    .staffName(json.optString("stf"))
                    .attribute(OrderSummaryItem.Attributes.READ_ONLY, json.optBoolean("ro"))
                    .attribute(OrderSummaryItem.Attributes.CLOSED, json.optBoolean("closed"))
                    .attribute(OrderSummaryItem.Attributes.CAN_BE_REOPENED, json.optBoolean("maybereopened"))
                    .attribute(OrderSummaryItem.Attributes.DELETED_AREA, json.optBoolean("deletedfacility"))
                    .attribute(OrderSummaryItem.Attributes.SHOW_QR_CODE, json.optBoolean("qr"))
                    .deliveryTime(json.optLong("shippingtime", 0))
                    .currentServiceLevel(json.optInt("csl", -1))
                    .numberOfServiceLevels(json.optInt("nosl", -1))
                    .orderCreatedTimestamp(json.optLong("created"))
                    .build();
            builder.order(item);
        }
        return builder.build();
    }

    /**
     * "s" is a bit field that defaults to ITEM's code, so an entry without it gets the attributes
     * sharing a bit with that code. The price is read locale-aware and is null when "tp" is blank
     * or missing.
     */
    public MenuItem parseMenuItem(JSONObject json) throws JSONException {
        return new MenuItem.Builder()
                .id(toUuid((json.getLong("i"))))
                .title(json.optString("t"))
                .attributes(parseMenuAttributes(
                        json.optInt("s", MenuItem.Attribute.ITEM.getAssociatedCode())
                ))
                .color(json.optInt("clr"))
                .unitPrompt(json.optString("upt", ""))
                .price(stringToMoney(json.optString("tp", "")))
                .build();
    }

    /**
     * Drops order lines marked DELETED, though the HAS_DELETED_ITEMS attribute still records that
     * some existed.
     */
    public OrderDataHolder parseOrderData(JSONObject json) throws JSONException {
        return internalParseOrderData(json, false).build();
    }

    /**
     * Passing true keeps deleted lines in the item list; the rest of the parse is the same.
     */
    public OrderDataHolder parseOrderData(JSONObject json, boolean includeDeletedItems) throws JSONException {
        return internalParseOrderData(json, includeDeletedItems).build();
    }

    /**
     * Parses the stock data response
     *
     * @param json the JSON to parse
     * @return a new CapacityData instance populated with the parsed StockData
     * @throws JSONException when the data cannot be parsed
     */
    CapacityData parseStockData(final JSONObject json) throws JSONException {
        // The "d" timestamp is required and goes to the stock timestamp; parseTapData sets the
        // smart-tap timestamp instead.
        final CapacityData.Builder builder = new CapacityData.Builder()
                .updateStockTimestamp(json.getLong("d"));
        final JSONArray array = json.getJSONArray("data");
        int size = array.length();

        // The size check only skips the loop, so an empty "data" array still yields a result with
        // the timestamp set.
        if (size > 0) {
            JSONObject itemJson;
            ProductCapacity.Builder productCapacityBuilder;
            for (int i = 0; i < size; i++) {
                itemJson = array.getJSONObject(i);
                // A missing "stock" gives -1, while "al" and "dsr" are required; each entry is put
                // into the capacity builder in array order.
                productCapacityBuilder = new ProductCapacity.Builder()
                        .menuItemId(toUuid(itemJson.getLong("i")))
                        .amount(itemJson.optInt("stock", -1))
                        .attentionLevel(itemJson.getInt("al"))
                        .dailyReset(itemJson.getBoolean("dsr"));
                builder.put(productCapacityBuilder.build());
            }
        }

        return builder.build();
    }

    /**
     * Parses the tap data response
     *
     * @param json the JSON to parse
     * @return a new CapacityData instance populated with the parsed TapData
     * @throws JSONException when the data cannot be parsed
     */
    CapacityData parseTapData(final JSONObject json) throws JSONException {
        final CapacityData.Builder builder = new CapacityData.Builder()
                .updateSmartTapTimestamp(json.getLong("d"));
        final JSONArray array = json.getJSONArray("data");
        int size = array.length();

        if (size > 0) {
            JSONObject itemJson;
            ProductCapacity.Builder productCapacityBuilder;
            for (int i = 0; i < size; i++) {
                itemJson = array.getJSONObject(i);
                // Tap entries identify the product by "catid" rather than "i", and a missing "v"
                // counts as 0.
                productCapacityBuilder = new ProductCapacity.Builder()
                        .menuItemId(toUuid(itemJson.getLong("catid")))
                        .smartTap(itemJson.optInt("v", 0));
                builder.put(productCapacityBuilder.build());
            }
        }

        return builder.build();
    }

    /**
     * Returns 0 when "np" is absent or not a number.
     */
    public int parseGuestNumber(JSONObject json) {
        return json.optInt("np");
    }

    /**
     * Builds on the shared order parse, then adds the EFT outcome, the client actions listed under
     * "ra" and the tenders under "te". An "eft" object reporting an error aborts the whole parse
     * with IllegalStateException.
     */
    public OrderDataHolder parsePaymentData(JSONObject json) throws JSONException, IllegalStateException {
        OrderDataHolder.Builder builder = internalParseOrderData(json, false);

        json.optJSONObject("t");

        JSONObject eftJson = json.optJSONObject("eft");
        if (eftJson != null) {

        	// error defaults to true, so an "eft" object without the key counts as a failure. Its
        	// "e" text becomes the exception message, and a missing "e" raises JSONException
        	// instead.
        	boolean error = eftJson.optBoolean("error", true);
            if (error) {
                String message = eftJson.getString("e");
                throw new IllegalStateException(message);

            } else {
                // A successful EFT block queues START_EFT for the client.
                builder.clientAction(new SimpleClientAction(ClientAction.ID.START_EFT));

            }
        }

        JSONArray actionsJSON = json.optJSONArray("ra");
        if (actionsJSON != null) {
            builder.clientActions(parseClientActions(actionsJSON));
        }

        // Tenders are added to the builder in array order, each read by parsePaymentMethod.
        if (json.has("te")) {
            JSONObject te = json.optJSONObject("te");
            JSONArray tenders = te.optJSONArray("ti");
            if (tenders != null) {
                for (int i = 0; i < tenders.length(); i++) {
                    JSONObject tender = tenders.getJSONObject(i);
                    builder.paymentMethod(parsePaymentMethod(tender));

                }
            }
        }

        return builder.build();
    }

    /**
     * Uses the same tender lookup as parsePaymentData but without the order. When "te" or its "ti"
     * array is missing, the immutable Collections.emptyList() is returned, so callers cannot add
     * to that result.
     */
    public List<PaymentMethod> parsePaymentMethods(JSONObject json) throws JSONException {
        if (json.has("te")) {
            JSONObject te = json.optJSONObject("te");
            JSONArray tenders = te.optJSONArray("ti");
            if (tenders != null) {
                List<PaymentMethod> methods = new ArrayList<>(tenders.length());
                for (int i = 0; i < tenders.length(); i++) {
                    JSONObject tender = tenders.getJSONObject(i);
                    methods.add(parsePaymentMethod(tender));
                }
                return methods;
            }
        }
        return Collections.emptyList();
    }

    public PaymentMethod parsePaymentMethod(JSONObject json) throws JSONException {

        // "i", "t", "scd" and "rate" are required. The scale comes from "cu" through
        // BigDecimal.valueOf(double), so 0.01 stays 0.01 without binary noise. The coin rate is
        // read with MoneyFactory.fromString, not the locale format.
        PaymentMethod.Builder builder = new PaymentMethod.Builder()
                .id(toUuid(json.getLong("i")))
                .rawText(json.getString("t"))
                .currencySymbol(json.optString("cs", ""))
                .scale(BigDecimal.valueOf(json.optDouble("cu", 0.0)))
                .facilityIdRoot(toUuid(json.optLong("fr", 0)))
                .picture(json.optString("tp", ""))
                .showCalculatorDialog(json.getBoolean("scd"))
                .rateForCoins(MoneyFactory.fromString(json.getString("rate")))
                .eftInterfaceType(toUuid(json.optInt("type")))
                .supportsDeviceOverride(json.optBoolean("supportsEftDeviceOverride", false))
                .blockPartialPayment(json.optBoolean("blockPartialPayment", false));

        // "s" is a bit field: each PaymentMethod.Type whose code shares a bit with it is added. If
        // two types had codes 1 and 4, s = 5 would add both and s = 2 neither; 0 or a missing key
        // adds none.
        int attrs = json.optInt("s", 0);
        for (PaymentMethod.Type type : PaymentMethod.Type.values()) {
            if ((type.getAssociatedCode() & attrs) != 0) {
                builder.attribute(type);
            }
        }
        return builder.build();
    }

    /**
     * All four keys are required, and the id stays an int here instead of becoming a UUID.
     */
    public List<PriceLevel> parsePriceLevels(JSONArray json) throws JSONException {
        final ArrayList<PriceLevel> priceLevels = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.getJSONObject(i);
            final PriceLevel.Builder builder = new PriceLevel.Builder()
                    .id(obj.getInt("id"))
                    .name(obj.getString("name"))
                    .number(obj.getInt("number"))
                    .active(obj.getBoolean("active"));
            priceLevels.add(builder.build());
        }
        return priceLevels;
    }

    /**
     * The reservation id stays a string, and the name sits one level down in the required "n"
     * object; a missing inner "n" gives an empty name.
     */
    public Relation parseRelation(JSONObject json) throws JSONException {
        return new Relation.Builder()
                .reservationId(json.optString("i"))
                .name(json.getJSONObject("n").optString("n"))
                .build();
    }

    /**
     * Reads the same fields as parseMenuItem, plus the "srch" search symbols, which default to
     * empty.
     */
    public SearchResultItem parseSearchItem(JSONObject json) throws JSONException {
        return new SearchResultItem.Builder()
                .id(toUuid((json.getLong("i"))))
                .title(json.optString("t"))
                .attributes(parseMenuAttributes(
                        json.optInt("s", MenuItem.Attribute.ITEM.getAssociatedCode())
                ))
                .color(json.optInt("clr"))
                .unitPrompt(json.optString("upt", ""))
                .price(stringToMoney(json.optString("tp", "")))
                .searchSymbols(json.optString("srch", ""))
                .build();
    }

    /**
     * The "payments" array is required, and so are amount, method, paymentId and timestamp in each
     * entry, all kept as strings; only "ordid" may be absent, which gives an empty string.
     */
    public List<PaymentInfo> parseUnexpectedPayments(final JSONObject json) throws JSONException {

        final JSONArray array = json.getJSONArray("payments");
        final ArrayList<PaymentInfo> results = new ArrayList<>();
        PaymentInfo.Builder builder;
        for (int i = 0; i < array.length(); i++) {
            final JSONObject item = array.getJSONObject(i);
            builder = new PaymentInfo.Builder()
                    .amount(item.getString("amount"))
                    .method(item.getString("method"))
                    .orderId(item.optString("ordid", ""))
                    .paymentId(item.getString("paymentId"))
                    .timestamp(item.getString("timestamp"));
            results.add(builder.build());
        }
        return results;
    }

    /**
     * Parses the web links response
     *
     * @param json the JSON to parse
     * @return the list of parsed web links
     * @throws JSONException when the data cannot be parsed
     */
    List<WebLink> parseURLs(final JSONObject json) throws JSONException{
        // Entries keep their array order. The id is a long converted by toUuid, and all three keys
        // are required.
        final List<WebLink> result = new ArrayList<>();

        final JSONArray jsonArray = json.getJSONArray("data");
        for ( int i = 0 ; i < jsonArray.length() ; i++ ) {
            final JSONObject urljson = jsonArray.getJSONObject(i);
            final WebLink webLink = new WebLink.Builder()
                    .setId(toUuid(urljson.getLong("id")))
                    .setTitle(urljson.getString("title"))
                    .setUrl(urljson.getString("url"))
                    .build();
            result.add(webLink);
        }
        return result;
    }

    /**
     * Blank or null input gives null, which callers such as parseOrderItem use to tell an absent
     * amount from zero. Otherwise the locale format reads the longest numeric prefix from position
     * 0, so "12.50 EUR" in an English locale gives 12.50. A null parse result falls back to
     * failsafeStringToMoney.
     */
    Money stringToMoney(String v) {
        if (StringUtils.isBlank(v)) {
            return null;
        }
        try {
            BigDecimal bd = (BigDecimal) mNumberFormat.parse(v, new ParsePosition(0));
            return bd != null ? MoneyFactory.fromBigDecimal(bd) : failsafeStringToMoney(v);
        } catch (NumberFormatException e) {
            return failsafeStringToMoney(v);
        }
    }

    /**
     * Treats a comma or dot as the decimal point only within the last three characters and drops
     * it anywhere else as a grouping mark, then passes the text to MoneyFactory.fromString. For
     * "1.234,56" (length 8) the dot at index 1 is dropped and the comma at index 5 becomes '.',
     * giving 1234.56. For "1,000" the comma at index 1 is below 2 and is dropped, giving 1000.
     */
    private static Money failsafeStringToMoney(String v) {
        try {
            int size = v.length();
            StringBuilder sb = new StringBuilder(size);
            char c;
            for (int i = 0; i < size; i++) {
                c = v.charAt(i);
                if ((c == ',') || (c == '.')) {
                    // size - 3 covers separators followed by at most two characters, so "12,5"
                    // keeps its comma at index 2, which is at least 1, and becomes "12.5".
                    if (i >= size - 3) {
                        sb.append('.');
                    }
                } else {
                    sb.append(c);
                }
            }
            return MoneyFactory.fromString(sb.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Matching is exact and case-sensitive. An unknown name is rethrown as JSONException carrying
     * the value, so it fails the order parse just like a missing key would.
     */
    private static PromotionsOrderItem.PromotionType decodePromotionType(String value) throws JSONException {
        try {
            return PromotionsOrderItem.PromotionType.valueOf(value);
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown promotion type " + value);
        }
    }

    /**
     * Linear search over the constants, where the first matching code wins. Any unmatched code,
     * including the 0 used for a malformed "s", gives DEFAULT.
     */
    private static EFTClientMessage.Status parseClientMessageStatus(final int code) {
        for (EFTClientMessage.Status status : EFTClientMessage.Status.values()) {
            if (status.getAssociatedCode() == code) {
                return status;
            }
        }
        return EFTClientMessage.Status.DEFAULT;
    }

    /**
     * The text is upper-cased before valueOf, so lower- or mixed-case names match. The empty
     * string from a missing "type" matches no constant and ends as JSONException.
     */
    private Discount.Type parseDiscountType(String s) throws JSONException {
        try {
            return Discount.Type.valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown discount type");
        }
    }

    /**
     * Collects every attribute whose code shares at least one bit with the given code, so a code
     * of 0 gives an empty set.
     */
    private static EnumSet<MenuItem.Attribute> parseMenuAttributes(int code) {
        EnumSet<MenuItem.Attribute> attrs = EnumSet.noneOf(MenuItem.Attribute.class);
        for (MenuItem.Attribute attr : MenuItem.Attribute.values()) {
            if ((attr.getAssociatedCode() & code) != 0) {
                attrs.add(attr);
            }
        }
        return attrs;
    }

    /**
     * Returns the builder unbuilt so parsePaymentData can add to it. Reads the order header from
     * "o", or only area name and description from "s"."fd" when "o" is absent. It then reads lines
     * from "v", totals from "t", service levels, split order id, relation and price level.
     */
    private OrderDataHolder.Builder internalParseOrderData(final JSONObject json,
                                                           boolean includeDeletedItems) throws JSONException {

        final OrderDataHolder.Builder builder = new OrderDataHolder.Builder();

        List<OrderItem> items = new ArrayList<>();

        JSONObject od = json.optJSONObject("o");
        // Every header field has a default, so a sparse "o" object still parses. "cc" counts as
        // closable only when it is exactly 1, and "salestype" defaults to 3.
        if (od != null) {
            // the numeric attribute arguments are order state bit flags
            builder
                    .areaName(od.optString("fs", ""))
                    .areaId(toUuid(od.optLong("fid", 0)))
                    .id(toUuid(od.optLong("id", 0)))
                    .numberOfPersons(od.optInt("np", 0))
                    .orderRoundsCount(od.optInt("pc", 0))
                    .description(od.optString("ot"))
                    .takeAwayId(od.optInt("tai", 0))
                    .orderCanBeClosed(od.optInt("cc", 0) == 1)
                    .paymentStarted(od.optBoolean("paying"))
                    .paymentCanBeClosed(od.optBoolean("ccps", false))
                    .closed(od.optBoolean("closed", false))
                    .fiscalCodeRegistered(od.optBoolean("fiscalCodeRegistered", false))
                    .deliveryTime(od.optLong("shippingtime", 0))
                    .salesType(od.optInt("salestype", 3))
                    .createOrderTime(od.optString("cts"))
                    .closeOrderTime(od.optString("et"))
                    .orderCreatedTimestamp(od.optLong("created"))
                    .attribute(OrderData.READ_ONLY, od.optBoolean("ro", false))
                    .attribute(OrderData.PAYABLE, od.optBoolean("epb", false))
                    .attribute(OrderData.NO_TURNOVER, od.optBoolean("nt", false))
                    .attribute(OrderData.HAS_MODIFIED, od.optBoolean("needscommit", false));

            // Only the QR_ORDERS string is recognized and other names are ignored. defaultString
            // keeps a null out of the switch, which would otherwise throw NullPointerException.
            final JSONArray attributes = od.optJSONArray("attributes");
            if (attributes != null) {
                for (int i = 0; i < attributes.length(); i++) {
                    final String attr = StringUtils.defaultString(attributes.getString(i));
                    switch (attr) {
                        case "QR_ORDERS":
                            builder.attribute(OrderData.QR_ORDERS, true);
                            break;
                    }
                }
            }
        } else if (json.has("s")) {
            // In this fallback, "s" must contain an "fd" object, and the area name is read from
            // "s" rather than "fs".
            od = json.getJSONObject("s").getJSONObject("fd");
            builder.areaName(od.optString("s"));
            builder.description(od.optString("ot"));
        }

        OrderItem orderItem;
        od = json.optJSONObject("v");
        if (od != null) {
            final JSONArray array = od.optJSONArray("order");
            JSONObject itemJson;
            // Each line is sent on by its "fm" flag before its type. A French menu line becomes a
            // FrenchOrderItem whatever its type, and a PROMOTION line gets its own builder. The
            // seven listed types use a plain OrderItem, and any other type leaves orderItem null,
            // so the line is skipped.
            for (int i = 0; i < array.length(); i++) {
                itemJson = array.getJSONObject(i);
                // Reset for each line, so a skipped type never adds the previous line a second
                // time.
                orderItem = null;
                final OrderType itemType = OrderType.from(itemJson.optString("type"));
                if (itemJson.optBoolean("fm", false)) {
                    final FrenchOrderItem.Builder itemBuilder =
                            new FrenchOrderItem.Builder()
                                    .productId(toUuid(itemJson.getLong("productid")))
                                    .fullyOrdered(itemJson.getBoolean("isfullyordered"));
                    // French menu sub-items are parsed and attached first; parseOrderItem then
                    // fills the fields shared with ordinary lines and builds the item.
                    final JSONArray frenchMenuItems = itemJson.optJSONArray("frenchMenuItems");
                    if (frenchMenuItems != null) {
                        for (int x = 0; x < frenchMenuItems.length(); x++) {
                            JSONObject frenchMenuItem = frenchMenuItems.getJSONObject(x);
                            itemBuilder.frenchMenuItem(parseFrenchMenuItem(frenchMenuItem));
                        }
                    }
                    itemBuilder.type(itemType);
                    orderItem = parseOrderItem(itemJson, itemBuilder);
                } else if (itemType == OrderType.PROMOTION) {
                    final PromotionsOrderItem.Builder itemBuilder = new PromotionsOrderItem.Builder();
                    itemBuilder.type(itemType);
                    orderItem = parsePromotionsOrderItem(itemJson, itemBuilder);
                } else if (itemType == OrderType.SALES ||
                        itemType == OrderType.TENDER ||
                        itemType == OrderType.TOTAL ||
                        itemType == OrderType.AUX ||
                        itemType == OrderType.DISCOUNT ||
                        itemType == OrderType.RECYCLING ||
                        itemType == OrderType.PAYMENT
                        ) {
                    orderItem = parseOrderItem(itemJson, new OrderItem.Builder());
                }
                // A deleted line always sets HAS_DELETED_ITEMS but is kept only on request, and it
                // never sets the sales or status flags below.
                if (orderItem != null) {
                    if (orderItem.hasStatus(OrderStatus.DELETED)) {
                        if (includeDeletedItems) {
                            items.add(orderItem);
                        }
                        builder.attribute(OrderData.HAS_DELETED_ITEMS, true);
                    } else {
                        items.add(orderItem);

                        // Only sales, promotion and recycling lines drive the item-state flags. A
                        // NEW sales line with a workflow sets HAS_ANY_SALES_ITEMS, HAS_NEW_ITEMS
                        // and HAS_WORKFLOW, while a CONFIRMED one sets HAS_ANY_SALES_ITEMS and
                        // HAS_CONFIRMED_ITEMS.
                        if (orderItem.hasType(OrderType.SALES) || orderItem.hasType(OrderType.PROMOTION) || orderItem.hasType(OrderType.RECYCLING)) {
                            builder.attribute(OrderData.HAS_ANY_SALES_ITEMS, true);
                            switch (orderItem.status()) {
                                case NEW:
                                    builder.attribute(OrderData.HAS_NEW_ITEMS, true);
                                    if (orderItem.hasWorkflow()) {
                                        builder.attribute(OrderData.HAS_WORKFLOW, true);
                                    }
                                    break;
                                case CONFIRMED:
                                    builder.attribute(OrderData.HAS_CONFIRMED_ITEMS, true);
                                    break;
                                default:
                                    break;
                            }
                        }

                    }

                }
            }
        }

        // Totals are optional, and each part below is read only when its own key is present.
        JSONObject totalsJson = json.optJSONObject("t");
        if (totalsJson != null) {
            final Money total;
            JSONObject totalJson = totalsJson.optJSONObject("t");
            if (totalJson != null) {
                // When the inner "t" object exists its "a" amount is required; it is parsed
                // locale-aware, so a blank text leaves the total null.
                total = stringToMoney(totalJson.getString("a"));
                builder.total(total);
            }

            // An order-level discount becomes a synthetic confirmed DISCOUNT line with quantity
            // one. It is added to the items before sorting, so it takes its place by type order
            // like any other line.
            JSONObject discountJson = totalsJson.optJSONObject("d");
            if (discountJson != null) {
                final OrderItem.Builder discountBuilder = new OrderItem.Builder();
                discountBuilder.quantity(Money.ONE);
                discountBuilder.type(OrderType.DISCOUNT);
                discountBuilder.status(OrderStatus.CONFIRMED);
                final JSONObject discountInfoJson = totalsJson.optJSONObject("discount");
                if (discountInfoJson != null) {
                    final JSONObject displayJson = discountInfoJson.optJSONObject("display");
                    if (displayJson != null) {
                        parseDisplayColumns(displayJson, discountBuilder);
                    }
                }
                final String v = discountJson.optString("v");
                final Money dv = stringToMoney(v);
                // Both branches use the same value and text, and "p" only decides whether value()
                // treats the amount as a percentage.
                if (discountJson.optBoolean("p", false)) {
                    discountBuilder.discount(new Discount.Builder().value(dv, true).valueText(v).build());
                } else {
                    discountBuilder.discount(new Discount.Builder().value(dv, false).valueText(v).build());
                }
                items.add(discountBuilder.build());
            }

            JSONObject payable = totalsJson.optJSONObject("p");
            if (payable != null) {
                final Money amountPayable = stringToMoney(payable.getString("bd"));
                builder.amountPayable(amountPayable);
            }

            // Each rounding entry belongs to one payment method and keeps both the server's
            // display text and a number built from the double "rvn", which defaults to 0.0. Unlike
            // the other totals, this number does not pass through the locale format.
            JSONArray rounding = totalsJson.optJSONArray("vpm");
            if (rounding != null) {
                for (int i = 0; i < rounding.length(); i++) {
                    JSONObject item = rounding.optJSONObject(i);
                    builder.rounding(
                            new RoundedAmount.Builder()
                                    .paymentMethodId(toUuid(item.optLong("id")))
                                    .amountText(item.optString("rv"))
                                    .amountValue(MoneyFactory.fromDouble(item.optDouble("rvn", 0.0)))
                                    .build());
                }
            }

            // Provisional payments add only their total "a", parsed like the other amounts.
            JSONObject earlyPayments = totalsJson.optJSONObject("provisionalPayments");
            if (earlyPayments != null) {
                final Money totalAmountEarlyPayments = stringToMoney(earlyPayments.getString("a"));
                builder.totalAmountEarlyPayments(totalAmountEarlyPayments);
            }
        }
        // Orders lines by their type's order value, ascending. The sort is stable, so lines of the
        // same type keep their server order before the id pass below.
        Collections.sort(items, (item1, item2) -> item1.type().order() - item2.type().order());
        // Then orders by id the items that have one, within the positions those items hold.
        // Collections.sort is stable, so items with equal ids keep the order left by the type
        // sort. Items whose id is null, renders as "0", or equals toUuid(-1L) keep their place.
        List<Integer> idSlots = new ArrayList<>();
        List<OrderItem> idItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            UUID itemId = items.get(i).id();
            // Each qualifying position and its item are recorded together, so idSlots and idItems
            // stay index-aligned for the write-back.
            if (itemId != null && !toId(itemId).equals("0") && itemId.compareTo(toUuid(-1L)) != 0) {
                idSlots.add(i);
                idItems.add(items.get(i));
            }
        }
        // Suppose the type-sorted list is [A, B, C], A and C have qualifying ids with C's ordering
        // before A's, and B has none. Positions 0 and 2 are recorded, the pair sorts to [C, A],
        // and the list becomes [C, B, A].
        Collections.sort(idItems, (item1, item2) -> item1.id().compareTo(item2.id()));
        for (int i = 0; i < idSlots.size(); i++) {
            items.set(idSlots.get(i), idItems.get(i));
        }
        // The builder receives the list after both sorts, including any synthetic discount line.
        builder.items(items);

        JSONArray serviceLevelsJson;
        JSONObject levelJson;
        // Service levels are optional, but when "sl" is present getJSONArray requires an array.
        // Each entry's "a" defaults to not in use.
        if (json.has("sl")) {
            serviceLevelsJson = json.getJSONArray("sl");
            for (int i = 0; i < serviceLevelsJson.length(); i++) {
                levelJson = serviceLevelsJson.getJSONObject(i);
                builder.serviceLevel(new ServiceLevel.Builder().id(toUuid(levelJson.optLong("i"))).inUse(levelJson.optBoolean("a", false)).title(levelJson.optString("t", "")).build());
            }
        }

        // The current level is read as an int, unlike the long ids elsewhere, and stays null when
        // the key is absent.
        builder.selectedServiceLevelId(json.has("currentServiceLevel") ? toUuid(json.optInt("currentServiceLevel")) : null);

        // A missing "newordid" still produces toUuid(0L), not null.
        builder.splitOrderId(toUuid(json.optLong("newordid", 0L)));

        // When "r" is present, both "id" and "name" are required.
        if (json.has("r")) {
            JSONObject relation = json.getJSONObject("r");
            builder.relationId(relation.getString("id"));
            builder.relation(relation.getString("name"));
        }
        // Price level defaults to 0 when "pl" is missing.
        builder.priceLevel(json.optInt("pl"));

        return builder;
    }

    /**
     * Fills the fields shared by all line kinds into the builder it is given, either a plain
     * OrderItem builder or a FrenchOrderItem builder, and builds it. The caller has already set
     * any kind-specific fields, and "i" is required.
     */
    private OrderItem parseOrderItem(JSONObject json, OrderItem.Builder builder) throws JSONException {
        final String priceText = json.optString("n", "");
        final Money quantity = stringToMoney(json.optString("c", ""));
        UUID uuid = null;
        UUID fallbackUuid = null;
        // optString with a null default separates an absent "uuid" from a present one. A present
        // value must be a UUID string, since UUID.fromString throws IllegalArgumentException
        // otherwise.
        if (json.optString("uuid", null) != null) {
            uuid = UUID.fromString(json.getString("uuid"));
        }
        builder
                .id(toUuid(json.getLong("i")))
                .price(stringToMoney(priceText))
                .quantity(quantity)
                .unitPrompt(json.optString("ut", ""))
                .orderSequence(json.optInt("r", 0))
                .provisionalPaymentId(uuid != null ? uuid : fallbackUuid);
        JSONArray info;
        // Reads the display columns, then optional top and bottom info lines, each parsed by
        // parseDisplayColumns into its own info-line builder. Every entry of these arrays must be
        // an object, or the cast throws ClassCastException.
        JSONObject display = json.optJSONObject("display");
        if (display != null) {
            parseDisplayColumns(display, builder);

            info = display.optJSONArray("toplines");
            if (info != null) {
                JSONObject topLine;
                OrderItemInfoLine.Builder infoBuider;
                for (int i = 0; i < info.length(); i++) {
                    topLine = (JSONObject) info.get(i);
                    infoBuider = new OrderItemInfoLine.Builder();
                    parseDisplayColumns(topLine, infoBuider);
                    builder.topLine(infoBuider.build());
                }
            }

            info = display.optJSONArray("bottomlines");
            if (info != null) {
                JSONObject bottomLine;
                OrderItemInfoLine.Builder infoBuider;
                for (int i = 0; i < info.length(); i++) {
                    bottomLine = (JSONObject) info.get(i);
                    infoBuider = new OrderItemInfoLine.Builder();
                    parseDisplayColumns(bottomLine, infoBuider);
                    builder.bottomLine(infoBuider.build());
                }
            }
        }

        // Type and status are set after the display data; OrderType.from and OrderStatus.from
        // receive "" when the keys are missing.
        builder.type(OrderType.from(json.optString("type")));
        final OrderStatus status = OrderStatus.from(json.optString("status"));
        builder.status(status);

        // A paid French menu replaces the "n" price set above with "frenchMenuPrice", and a blank
        // value leaves the price null.
        if (builder instanceof FrenchOrderItem.Builder && status == OrderStatus.PAYED) {
            final String fmp = json.optString("frenchMenuPrice");
            builder.price(stringToMoney(fmp));
        }

        // A line gets a service level only when "sl" is non-zero. The level is marked in use, and
        // it is marked changed only when the "slc" title is non-empty.
        final long serviceLevelId = json.optLong("sl", 0);
        final String slc = json.optString("slc");
        if (serviceLevelId != 0) {
            builder.serviceLevel(new ServiceLevel.Builder().id(toUuid(serviceLevelId)).title(slc).inUse(true).isChanged(StringUtils.isNotEmpty(slc)).build());
        }

        // Both branches parse "dp" the same way and differ only in the percentage flag taken from
        // "dip". A blank or unparsable "dp" adds no discount, and "dv" supplies the display text.
        boolean isPercent = json.optBoolean("dip");
        final Discount dd;
        if (isPercent) {
            Money dp = stringToMoney(json.optString("dp", ""));
            if (dp != null) {
                dd = new Discount.Builder().value(dp, true).valueText(json.optString("dv", "")).build();
                builder.discount(dd);
            }
        } else {
            Money dp = stringToMoney(json.optString("dp", ""));
            if (dp != null) {
                dd = new Discount.Builder().value(dp, false).valueText(json.optString("dv", "")).build();
                builder.discount(dd);
            }
        }

        // Entries count as notes by default: "n" missing or true adds the "t" text as a note, "n"
        // false with an "id" adds an extra option, and "n" false without "id" is dropped.
        JSONArray noteArray = json.optJSONArray("st");
        if (noteArray != null) {
            if (noteArray.length() > 0) {
                for (int i = 0; i < noteArray.length(); i++) {
                    JSONObject ja = noteArray.getJSONObject(i);
                    if (ja.optBoolean("n", true)) {
                        builder.noteText(ja.optString("t", ""));
                    } else {
                        if (ja.has("id")) {
                            builder.extraOption(parseExtraOption(ja));
                        }
                    }
                }
            }
        }

        // Status entries are added as strings in array order.
        JSONArray statusArray = json.optJSONArray("statuslist");
        if (statusArray != null && statusArray.length() > 0) {
            for (int i = 0; i < statusArray.length(); i++) {
                builder.statusItem(statusArray.getString(i));
            }
        }

        // The workflow is always set, to "" when the key is absent.
        builder.workflow(json.optString("workflow"));

        return builder.build();
    }

    /**
     * Extra options read their quantity as an int, unlike the Money quantity of order lines, and
     * take their price from "myPrice" through stringToMoney. They always get color 0, and "id" and
     * "t" are required.
     */
    private ExtraOptionsItem parseExtraOption(JSONObject ja) throws JSONException {
        ExtraOptionsItem.Builder builder = new ExtraOptionsItem.Builder();
        builder.quantity(ja.optInt("c")).price(stringToMoney(ja.optString("myPrice"))).workflow(ja.optString("workflow", "")).id(toUuid(ja.getLong("id"))).title(ja.getString("t")).color(0);
        JSONObject display = ja.optJSONObject("display");
        if (display != null) {
            parseDisplayColumns(display, builder);
        }
        return builder.build();
    }

    /**
     * Builds one sub-item of a French menu from its status, "french_menu" group, product id and
     * title, then adds notes and display data as parseOrderItem does.
     */
    private FrenchMenuItem parseFrenchMenuItem(JSONObject json) throws JSONException {
        FrenchMenuItem.Builder builder = (FrenchMenuItem.Builder) new FrenchMenuItem.Builder()
                .status(OrderStatus.from(json.optString("status")))
                .groupId(toUuid(json.getLong("french_menu")))
                .id(toUuid(json.getLong("productid")))
                .title(json.getString("t"));

        JSONArray noteArray = json.optJSONArray("st");
        if (noteArray != null) {
            if (noteArray.length() > 0) {
                for (int i = 0; i < noteArray.length(); i++) {
                    JSONObject ja = noteArray.getJSONObject(i);
                    // Here a note's "t" is required and each note becomes a remark; as in
                    // parseOrderItem, a non-note entry without "id" is dropped.
                    if (ja.optBoolean("n", true)) {
                        builder.remark(ja.getString("t"));
                    } else {
                        if (ja.has("id")) {
                            builder.extraOption(parseExtraOption(ja));
                        }
                    }
                }
            }
        }

        JSONArray info;
        JSONObject display = json.optJSONObject("display");
        // Display columns and info lines are handled as in parseOrderItem, but on the French menu
        // sub-item builder.
        if (display != null) {
            parseDisplayColumns(display, builder);

            info = display.optJSONArray("toplines");
            if (info != null) {
                JSONObject topLine;
                OrderItemInfoLine.Builder infoBuider;
                for (int i = 0; i < info.length(); i++) {
                    topLine = (JSONObject) info.get(i);
                    infoBuider = new OrderItemInfoLine.Builder();
                    parseDisplayColumns(topLine, infoBuider);
                    builder.topLine(infoBuider.build());
                }
            }

            info = display.optJSONArray("bottomlines");
            if (info != null) {
                JSONObject bottomLine;
                OrderItemInfoLine.Builder infoBuider;
                for (int i = 0; i < info.length(); i++) {
                    bottomLine = (JSONObject) info.get(i);
                    infoBuider = new OrderItemInfoLine.Builder();
                    parseDisplayColumns(bottomLine, infoBuider);
                    builder.bottomLine(infoBuider.build());
                }
            }
        }

        return builder.build();
    }

    /**
     * Promotion lines need "promotionType", "i", "c" and "myDiscount", and the discount carries
     * only its text, with no numeric value. An unknown promotion type fails through
     * decodePromotionType.
     */
    private PromotionsOrderItem parsePromotionsOrderItem(JSONObject json, final PromotionsOrderItem.Builder builder) throws JSONException {

        builder
                .color(json.optInt("clr", 0))
                .promotionType(JSONParser.decodePromotionType(json.getString("promotionType")))
                .id(toUuid(json.getLong("i")))
                .status(OrderStatus.from(json.optString("status")))
                .quantity(stringToMoney(json.getString("c")))
                .discount(new Discount.Builder().valueText(json.getString("myDiscount")).build());

        JSONArray info;
        JSONObject display = json.optJSONObject("display");
        // Display columns and info lines are read exactly as for ordinary lines.
        if (display != null) {
            parseDisplayColumns(display, builder);

            info = display.optJSONArray("toplines");
            if (info != null) {
                JSONObject topLine;
                OrderItemInfoLine.Builder infoBuider;
                for (int i = 0; i < info.length(); i++) {
                    topLine = (JSONObject) info.get(i);
                    infoBuider = new OrderItemInfoLine.Builder();
                    parseDisplayColumns(topLine, infoBuider);
                    builder.topLine(infoBuider.build());
                }
            }

            info = display.optJSONArray("bottomlines");
            if (info != null) {
                JSONObject bottomLine;
                OrderItemInfoLine.Builder infoBuider;
                for (int i = 0; i < info.length(); i++) {
                    bottomLine = (JSONObject) info.get(i);
                    infoBuider = new OrderItemInfoLine.Builder();
                    parseDisplayColumns(bottomLine, infoBuider);
                    builder.bottomLine(infoBuider.build());
                }
            }
        }

        // Each nested item is read by parseOrderItem into a plain OrderItem, so nested items
        // follow the same key rules as top-level lines.
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            JSONObject item;
            for (int i = 0; i < items.length(); i++) {
                item = items.getJSONObject(i);
                builder.promotionItem(parseOrderItem(item, new OrderItem.Builder()));
            }
        }

        return builder.build();
    }

    /**
     * Used by every builder that implements OrderComponentBuilder. Keys order1 to order4 feed
     * column1 to column4, and a missing key gives "" or, for highlight, 0, so each call sets all
     * eight fields.
     */
    private void parseDisplayColumns(JSONObject display, final OrderComponent.OrderComponentBuilder builder) {
        builder
                .search1(display.optString("search1"))
                .column1(display.optString("order1"))
                .column2(display.optString("order2"))
                .column3(display.optString("order3"))
                .column4(display.optString("order4"))
                .search6(display.optString("search6"))
                .search7(display.optString("search7"))
                .highlight(display.optInt("highlight"));
    }

    /**
     * Prices go straight to MoneyFactory.fromString rather than the locale-aware stringToMoney.
     * "selected" is read as an int, and all four keys are required.
     */
    public List<ReturnablePackage> parseReturnablePackages(final JSONArray json) throws JSONException{
        List<ReturnablePackage> list = new ArrayList<>();
        for ( int i = 0 ; i < json.length() ; i++) {
            final JSONObject item = json.getJSONObject(i);
            list.add(new ReturnablePackage.Builder()
                    .id(toUuid(item.getLong("id")))
                    .name(item.getString("txt"))
                    .price(MoneyFactory.fromString(item.getString("price")))
                    .selected(item.getInt("selected"))
                    .build()
            );
        }
        return list;
    }

    /**
     * The balance object is read twice, once for its formatted text and once for its numeric
     * value. A missing "value" gives NaN from optDouble, which BigDecimal.valueOf rejects with
     * NumberFormatException.
     */
    public CustomerAccount parseCustomerAccount(JSONObject json) throws JSONException {
        return new CustomerAccount.Builder()
                .id(json.getString("id"))
                .name(json.getString("name"))
                .balance(json.getJSONObject("balance").getString("formatted"))
                .balanceVal(MoneyFactory.fromBigDecimal(BigDecimal.valueOf(json.getJSONObject("balance").optDouble("value"))))
                .build();
    }

    /**
     * All three fields are required strings, and entries keep their array order.
     */
    public List<TokenCollection> parseTokenCollection(final JSONArray json) throws JSONException {
        List<TokenCollection> result = new ArrayList<>();

        for ( int i = 0 ; i < json.length() ; i++ ) {
            final JSONObject jItem = json.getJSONObject(i);
            final TokenCollection item = new TokenCollection.Builder()
                    .type(jItem.getString("type"))
                    .name(jItem.getString("name"))
                    .token(jItem.getString("token"))
                    .build();

            result.add(item);
        }
        return result;
    }

    /**
     * Both fields are required, so a response missing either throws JSONException.
     */
    public ProcessedToken parseProcessedToken(final JSONObject json) throws JSONException {
        return new ProcessedToken.Builder()
                .processed(json.getBoolean("processed"))
                .message(json.getString("message"))
                .build();
    }

    /**
     * The status string is mapped by SalesChannel.Status.fromJsonValue, and id and name are
     * required strings.
     */
    public List<SalesChannel> parseSalesChannel(final JSONArray json) throws JSONException{
        List<SalesChannel> result = new ArrayList<>();

        for ( int i = 0 ; i < json.length() ; i++ ) {
            final JSONObject jItem = json.getJSONObject(i);
            final SalesChannel item = new SalesChannel.Builder()
                    .id(jItem.getString("id"))
                    .name(jItem.getString("name"))
                    .status(SalesChannel.Status.fromJsonValue(jItem.getString("status")))
                    .build();

            result.add(item);
        }

        return result;
    }

    /**
     * Type and label are required strings, kept in array order.
     */
    public List<CancellationReason> parseCancellationReason(final JSONArray json) throws JSONException{
        List<CancellationReason> result = new ArrayList<>();

        for ( int i = 0 ; i < json.length() ; i++ ) {
            final JSONObject jItem = json.getJSONObject(i);
            final CancellationReason item = new CancellationReason.Builder()
                    .type(jItem.getString("type"))
                    .label(jItem.getString("label"))
                    .build();

            result.add(item);
        }

        return result;

    }

    /**
     * Both codes are required strings, so a response missing either throws JSONException.
     */
    public FiscalCode parseFiscalCode(final JSONObject json) throws JSONException{
        return new FiscalCode.Builder()
                .privateCode(json.getString("privateCode"))
                .lotteryCode(json.getString("lotteryCode"))
                .build();
    }
}
