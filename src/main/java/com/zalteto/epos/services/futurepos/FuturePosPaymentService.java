/*
 * Implements the payment operations of the point-of-sale service layer by sending HTTP requests
 * and turning the JSON replies into data objects. Most methods build a query on the "pm" path,
 * where the "a" value selects the server operation. They send it through the base-class helpers
 * and hand the reply to the shared JSONParser. The customer-account methods instead build
 * REST-style paths with newApiQuery and attach PINs and POST bodies. Some steps depend on call
 * order: initiatePayment, and registerPayment when payment has not started, first send the a=40
 * request with facility and order ids, and only then read payment data. Parser JSONExceptions are
 * rethrown as ServiceLayerException carrying the request that failed.
 */
package com.zalteto.epos.services.futurepos;

import android.util.JsonReader;

import com.zalteto.epos.services.PaymentService;
import com.zalteto.epos.services.R;
import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.base.BaseService;
import com.zalteto.epos.services.clientaction.ClientAction;
import com.zalteto.epos.services.data.CardBalanceMethod;
import com.zalteto.epos.services.data.CashAction;
import com.zalteto.epos.services.data.CustomerAccount;
import com.zalteto.epos.services.data.CustomerAccountsData;
import com.zalteto.epos.services.data.EFTClientMessage;
import com.zalteto.epos.services.data.EFTDevice;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.Relation;
import com.zalteto.epos.services.utils.QueryBuilder;
import com.zalteto.epos.services.utils.ServicesUtils;
import com.zalteto.epos.services.utils.tags.RequestConnectionTimeout;
import com.zalteto.epos.services.winsale.data.ClientInfo;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuturePosPaymentService extends BaseService implements PaymentService {

    /**
     * Converts JSON replies into order, payment, relation, device and account objects for the
     * methods below; getCashActions decodes its own stream instead, and a few methods read single
     * fields straight from the reply.
     */
    protected final JSONParser mParser;

    public FuturePosPaymentService(OkHttpClient httpClient, ServicesModel model, JSONParser parser) {
        super(httpClient, model);
        mParser = parser;
    }

    @Override
    public void cancelCashAction(UUID orderId) throws ServiceLayerException {
        // Only the request is sent; no reply body is read, so the caller learns of nothing but a
        // failure raised by requestVoid.
        requestVoid(newQuery("pm")
                .append("a", "56")
                .build()
        );
    }

    @Override
    public OrderData cancelPayment(UUID facilityID) throws ServiceLayerException {
        // Two requests run in sequence: the a=55 request goes first, and only then is the order
        // fetched with a=80 and v=3, so the returned OrderData reflects the state after the
        // cancel.
        requestVoid(newQuery("pm")
                .append("a", "55")
                .build()
        );

        Request request = newQuery("pm")
                .append("a", "80")
                .append("v", 3)
                .build();

        JSONObject orderData = getJSONObject(request);
        try {
            return mParser.parseOrderData(orderData);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData commitPayment(UUID orderId) throws ServiceLayerException {
        // Carries a connection-timeout tag of 31, the same value used by registerPayment and the
        // customer-account calls; the reply is parsed as the updated order.
        Request request = newQuery("pm")
                .addTag(new RequestConnectionTimeout(31))
                .append("a", "50")
                .build();

        JSONObject orderData = getJSONObject(request);
        try {
            return mParser.parseOrderData(orderData);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public List<Relation> findRelations(UUID eftDeviceID, UUID orderID, String searchString) throws ServiceLayerException {
        // Delegates with customerAccount false, so no "type" parameter is sent; the second
        // argument fills the tenderId slot of the four-argument overload and is sent only when
        // non-null.
        return findRelations(eftDeviceID,orderID,searchString,false);
    }

    @Override
    public List<Relation> findRelations(UUID eftDeviceID, UUID tenderTypeID, String searchString, boolean customerAccount) throws ServiceLayerException {
        Request request = null;
        try {
            // The device id is sent as the "a" value. The search string is URL-encoded, which can
            // raise UnsupportedEncodingException, while tenderId and type=customerAccount are
            // appended only when their conditions hold.
            request = newQuery("pm")
                    .append("a", ServicesUtils.toId(eftDeviceID))
                    .appendWhen(tenderTypeID != null, "tenderId", ServicesUtils.toId(tenderTypeID))
                    .encodeAndAppend("key", searchString)
                    .appendWhen(customerAccount,"type","customerAccount")
                    .build();
        } catch (UnsupportedEncodingException uee) {
            // Encoding failures become an INFO-level error with the generic unexpected-error
            // message and the exception text in the extra details.
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.INFO)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails("Failed to encode string value. " + uee.getMessage())
                    .build());
        }

        JSONObject jRelations = getJSONObject(request);

        // The expected reply is an object whose "re" object holds an "r" array. Each element is
        // parsed into a Relation in array order, and a missing key makes org.json throw
        // JSONException, which is rethrown with the request.
        List<Relation> data = new ArrayList<>();
        try {
            JSONObject r = jRelations.getJSONObject("re");
            if (r != null) {
                JSONArray ja = r.getJSONArray("r");
                if (ja != null) {
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jRelation = ja.getJSONObject(i);
                        data.add(mParser.parseRelation(jRelation));
                    }
                }
            }
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }

        return data;
    }

    @Override
    public List<CashAction> getCashActions() throws ServiceLayerException {
        // Unlike most methods here, the reply is consumed as a stream through performTask and
        // decoded by decodeCashActions instead of being loaded as a JSONObject.
        Request request = newQuery("pm")
                .append("a", 75).build();

        return performTask(request, (Reader reader) -> decodeCashActions(reader));
    }

    /**
     * Expects a top-level JSON array of cash-action objects and returns them in array order; an
     * empty array yields an empty list.
     */
    private List<CashAction> decodeCashActions(Reader is) throws IOException {
        List<CashAction> actions = new ArrayList<>(3);

        JsonReader reader = new JsonReader(is);
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                actions.add(decodeCashAction(reader));
            }
            reader.endArray();
        } catch (Throwable t) {
            try {
                reader.close();
            } catch (Throwable t2) {
                // a failing close must not hide the original error
            }
            throw t;
        }
        reader.close();

        return actions;
    }

    /**
     * Reads one object. "id" arrives as an int and is turned into a UUID by ServicesUtils.toUuid,
     * and "amnt" is read as text and parsed by MoneyFactory.fromString. Keys not listed are
     * skipped, so extra fields do not break decoding. For example
     * {"id":3,"dtxt":"Till","amnt":"10.00","x":1} gives an id derived from 3, title Till and
     * amount 10.00, and x is ignored.
     */
    private CashAction decodeCashAction(JsonReader reader) throws IOException {
        CashAction.Builder builder = new CashAction.Builder();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "id":
                    builder.id(ServicesUtils.toUuid(reader.nextInt()));
                    break;
                case "dtxt":
                    builder.title(reader.nextString());
                    break;
                case "type":
                    builder.type(reader.nextString());
                    break;
                case "amnt":
                    builder.amount(MoneyFactory.fromString(reader.nextString()));
                    break;
                case "rsn":
                    builder.reason(reader.nextBoolean());
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return builder.build();
    }

    @Override
    public List<CardBalanceMethod> getBalanceMethods() throws ServiceLayerException {
        Request request = newQuery("pm")
                .append("a", "22").build();

        // The reply must be a top-level JSON array, which is handed whole to the parser.
        JSONArray json = getJSONArray(request);

        try {
            return mParser.parseBalanceMethods(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public ClientInfo getClientInfo(String customerCardId) throws ServiceLayerException {
        // Not supported here: every call throws a WARNING-level ServiceLayerException and no
        // request is sent.
        throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                .messageId(R.string.msg_method_not_supported)
                .extraDetails("Method getCientInfo(String) is not supported")
                .build());
    }

    @Override
    public EFTClientMessage getClientMessage(UUID eftDeviceID) throws ServiceLayerException {
        Request request = newQuery("pm")
                .append("a", "310")
                .build();

        JSONObject json = getJSONObject(request);
        try {
            return mParser.parseClientMessageData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }

    }

    @Override
    public String getCurrentBalance(UUID balanceMethodID, String creditID) throws ServiceLayerException {
        Request request = newQuery("pm")
                .append("a", "23")
                .append("bid", ServicesUtils.toId(balanceMethodID))
                .append("cardid", creditID)
                .build();

        JSONObject jo = getJSONObject(request);
        // optString returns an empty string instead of throwing when "balanceString" is absent, so
        // such a reply yields "" rather than an exception.
        return jo.optString("balanceString");
    }

    @Override
    public void printCurrentBalance(UUID balanceMethodID, String creditID) throws ServiceLayerException {
        // Takes the same bid and cardid parameters as getCurrentBalance but uses a=413 and reads
        // no reply.
        Request request = newQuery("pm")
                .append("a", "413")
                .append("bid", ServicesUtils.toId(balanceMethodID))
                .append("cardid", creditID)
                .build();
        requestVoid(request);
    }

    @Override
    public List<EFTDevice> getEFTDevices() throws ServiceLayerException {
        Request request = newQuery("pm")
                .append("a", 1170).build();

        JSONArray json = getJSONArray(request);
        try {
            return mParser.parseEFTDevices(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public List<PaymentMethod> getPaymentMethods(UUID facilityID) throws ServiceLayerException {
        Request request = newQuery("pm").append("a", "121").build();

        JSONObject jsonPM = getJSONObject(request);

        try {
            return mParser.parsePaymentMethods(jsonPM);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData initiatePayment(UUID facilityID, UUID orderID) throws ServiceLayerException {
        // First step of a payment: a=40 with facility id f and order id i is sent and its reply
        // ignored. registerPayment sends this same request itself when its paymentStarted flag is
        // false.
        QueryBuilder queryBuilder = newQuery("pm").append("a", "40")
                .append("f", ServicesUtils.toId(facilityID))
                .append("i", ServicesUtils.toId(orderID));

        requestVoid(queryBuilder.build());

        // The payment data is read afterwards in a separate a=120 request, so the two requests
        // must run in this order.
        Request getOrderDataQ = newQuery("pm").append("a", "120").build();

        JSONObject jsonOD = getJSONObject(getOrderDataQ);

        try {
            return mParser.parsePaymentData(jsonOD);
        } catch (JSONException e) {
            throw new ServiceLayerException(getOrderDataQ, e);
        } catch (IllegalStateException ise) {
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.ERROR)
                    .request(getOrderDataQ)
                    .message(ise.getMessage())
                    .build());
        }
    }

    @Override
    public void openCashDrawer(String pincode) throws ServiceLayerException {
        // idtxt is appended only when a pincode is given; a null pincode sends the request without
        // it.
        Request request = newQuery("pm")
                .append("a", "140")
                .appendWhen(pincode != null, "idtxt", pincode)
                .build();

        requestVoid(request);
    }

    @Override
    public OrderData registerPayment(UUID facilityID, UUID orderID, PaymentMethod pm, UUID selectedEFTdeviceID,
                                     Money count, Money notEnough, boolean paymentStarted,
                                     boolean showConsolidated, String relationID,
                                     Money tip, boolean provisionary) throws ServiceLayerException {
        // Callers that have already run initiatePayment pass paymentStarted true, which skips
        // repeating the a=40 start request.
        if (!paymentStarted) {
            QueryBuilder queryBuilder = newQuery("pm")
                    .append("a", "40")
                    .append("f", ServicesUtils.toId(facilityID))
                    .append("i", ServicesUtils.toId(orderID));

            requestVoid(queryBuilder.build());
        }

        // Amounts, the consolidated flag and the provisional flag are appended as given;
        // eftDeviceId is added only for a non-null device.
        QueryBuilder queryBuilder = newQuery("pm")
                .addTag(new RequestConnectionTimeout(31))
                .append("a", "130")
                .append("i", ServicesUtils.toId(pm.id()))
                .appendWhen(selectedEFTdeviceID != null, "eftDeviceId", ServicesUtils.toId(selectedEFTdeviceID))
                .append("e", count)
                .append("c", notEnough)
                .append("f", ServicesUtils.toId(facilityID))
                .append("cs", showConsolidated)
                .append("tip", tip)
                .append("isOpenOrder", provisionary);

        if (pm.hasType(PaymentMethod.Type.ROOM)) {
            // room payments pass the relation as "ir" and a zero "r"
            queryBuilder.append("r", 0);
            queryBuilder.append("ir", relationID);
        }
        else {
            // Non-room methods send the relation id in r, falling back to "0" when it is null or
            // empty: relationID "17" gives r=17, while null or "" gives r=0.
            queryBuilder.append("r", StringUtils.isNotEmpty(relationID) ? relationID : "0");
        }

        Request request = queryBuilder.build();

        JSONObject jsonOD = getJSONObject(request);

        try {
            return mParser.parsePaymentData(jsonOD);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        } catch (IllegalStateException ise) {
            // Handled as in initiatePayment: parser state errors become an ERROR-level exception
            // with the request attached.
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.ERROR)
                    .request(request)
                    .message(ise.getMessage())
                    .build());
        }

    }

    @Override
    public OrderData removeLastPayment(UUID facilityID, boolean showConsolidated) throws ServiceLayerException {
        Request request = newQuery("pm")
                .append("a", "65")
                .append("cs", showConsolidated)
                .build();

        JSONObject json = getJSONObject(request);
        // A reply containing "error" is turned into a WARNING with msg_not_allowed formatted
        // around that text. This check runs before any attempt to parse the reply as order data.
        if (json.has("error")) {
            throw new ServiceLayerException(
                    new ErrorInfo.Builder(ErrorStatus.WARNING)
                            .request(request)
                            .message(getString(R.string.msg_not_allowed, json.optString("error")))
                            .build());
        }
        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData removePayment(UUID facilityID, UUID paymentID, boolean showConsolidated) throws ServiceLayerException {
        // Removes the payment named by i, whereas removeLastPayment sends no payment id; the
        // "error" check below works the same way.
        Request request = newQuery("pm").append("a", "64")
                .append("i", ServicesUtils.toId(paymentID))
                .append("cs", showConsolidated)
                .build();

        JSONObject json = getJSONObject(request);
        if (json.has("error")) {
            throw new ServiceLayerException(
                    new ErrorInfo.Builder(ErrorStatus.WARNING)
                            .request(request)
                            .message(getString(R.string.msg_not_allowed, json.optString("error")))
                            .build());
        }

        try {
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public List<ClientAction> sendCardSwipe(String track1, String track2, int dataType) throws ServiceLayerException {
        throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                .messageId(R.string.msg_method_not_supported)
                .extraDetails("Method sendCardSwipe(String,String,int) is not supported")
                .build());
    }

    @Override
    public OrderData sendClientAction(UUID eftDeviceId, UUID messageID, UUID selectedActionId) throws ServiceLayerException {
        // Only the message id and the chosen action id are sent. The reply is not read and null is
        // returned, so callers get no OrderData from this path.
        QueryBuilder queryBuilder = newQuery("pm")
                .append("a", "312")
                .append("mid", ServicesUtils.toId(messageID))
                .append("aid", ServicesUtils.toId(selectedActionId));

        requestVoid(queryBuilder.build());
        return null;
    }

    @Override
    public OrderData sendClientActionCardID(UUID eftDeviceId, UUID messageID, UUID selectedActionId, String cardID) throws ServiceLayerException {
        try {
            // The card number is URL-encoded, which can raise the UnsupportedEncodingException
            // caught below. aid is added only when an action id is given, and like
            // sendClientAction this returns null.
            QueryBuilder queryBuilder = newQuery("pm")
                    .append("a", "313")
                    .append("mid", ServicesUtils.toId(messageID))
                    .encodeAndAppend("cardNumber", cardID);
            if (selectedActionId != null) {
                queryBuilder.append("aid", ServicesUtils.toId(selectedActionId));
            }
            requestVoid(queryBuilder.build());
            return null;
        } catch (UnsupportedEncodingException uee) {
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.INFO)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails("Failed to encode string value. " + uee.getMessage())
                    .build());
        }
    }

    @Override
    public OrderData setCashAction(CashAction action, String password) throws ServiceLayerException {
        // Sends the action's id as i and its amount as p. The title goes in d and the password in
        // idtxt only when they are non-null, and the reply is parsed as the updated order.
        Request request = newQuery("pm")
                .append("a", 21)
                .append("i", ServicesUtils.toId(action.id))
                .append("p", action.amount)
                .appendWhen(action.title != null, "d", action.title)
                .appendWhen(password != null, "idtxt", password)
                .build();

        try {
            JSONObject json = getJSONObject(request);
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public File downloadQRCode() throws ServiceLayerException {
        return super.downloadResource(null, 0L, "QR");
    }

    @Override
    public String getOrderStatus() throws ServiceLayerException {
        Request request = newQuery("pm").append("a", 82).build();
        try {
            // getString throws JSONException when "status" is absent, and that exception is
            // rethrown with the request.
            return getJSONObject(request).getString("status");
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public CustomerAccountsData getCustomerAccounts(int pageNo, int accounts, String query) throws ServiceLayerException {
        Request request = null;
        // Asks for a fixed page size of 50 and the given page number. The accounts argument is not
        // a page size but the number of accounts the caller already holds, and it is used below to
        // decide whether more pages exist.
        QueryBuilder qb = newApiQuery()
                .addTag(new RequestConnectionTimeout(31))
                .appendPath("customer-account")
                .appendPath("lookup")
                .append("page",pageNo)
                .append("size",50);
        try {
            // searchName is appended only for a non-empty query; with a null or empty query no
            // search parameter is sent.
            if (StringUtils.isNotEmpty(query)) {
                qb.encodeAndAppend("searchName", query);
            }
            request = qb.build();
            ResponseData<JSONArray> responseData = getJSONArrayHeaders(request);
            JSONArray accountsArray = responseData.body;
            CustomerAccountsData.Builder builder = new CustomerAccountsData.Builder(accountsArray.length());
            JSONObject jItem;
            CustomerAccount account;
            for (int i = 0; i < accountsArray.length(); i++) {
                jItem = accountsArray.getJSONObject(i);
                account = mParser.parseCustomerAccount(jItem);
                builder.account(account);
            }
            // accounts becomes the running total including this page and is compared with the
            // X-Total-Count header to pick the next page, where -1 means none. Example: pageNo 0,
            // accounts 0, 50 items and a total of 120 gives 50 < 120, so the next page is 1;
            // pageNo 2 with accounts 100 and 20 items gives 120, which is not above 120, so -1.
            accounts = accounts + accountsArray.length();
            int totalAccounts = Integer.parseInt(responseData.headers.get("X-Total-Count"));
            if (totalAccounts > accounts) {
                builder.nextPage(pageNo + 1);
            } else {
                builder.nextPage(-1);
            }

            return builder.build();
        } catch (UnsupportedEncodingException ue) {
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.INFO)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails("Failed to encode string value. " + ue.getMessage())
                    .build());
        } catch (JSONException je) {
            throw new ServiceLayerException(request, je);
        }
    }

    @Override
    public boolean customerAccountExists(String cardNumber) throws ServiceLayerException {
        // The card number is a path segment, as in customer-account/<card>/exists. A reply without
        // a boolean "result" raises JSONException, which is rethrown with the request.
        Request request = newApiQuery()
                .addTag(new RequestConnectionTimeout(31))
                .appendPath("customer-account")
                .appendPath(cardNumber)
                .appendPath("exists")
                .build();

        JSONObject jsonObject = getJSONObject(request);

        try {
            return jsonObject.getBoolean("result");

        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public CustomerAccount addCustomerAccount(String cardNumber, String pin) throws ServiceLayerException {
        // The card number is sent both as a path segment and as the plain-text POST body, and the
        // PIN is attached through setPIN.
        RequestBody body = RequestBody.create(MediaType.get("text/plain"), cardNumber);

        Request request = newApiQuery()
                .addTag(new RequestConnectionTimeout(31))
                .setPIN(pin)
                .appendPath("customer-account")
                .appendPath(cardNumber)
                .addBody("POST", body)
                .build();

        try {
            JSONObject json = getJSONObject(request);
            return mParser.parseCustomerAccount(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }

    }

    @Override
    public OrderData addDeposit(String cardNumber, Money amount, String pin) throws ServiceLayerException {
        // The amount is concatenated unquoted, so its toString text becomes a JSON number; an
        // amount that prints as 12.5 gives {"amount": 12.5}.
        String bodyS = "{\"amount\": " + amount.toString() + "}";
        RequestBody body = RequestBody.create(MediaType.get("application/json"), bodyS);

        Request request = newApiQuery()
                .addTag(new RequestConnectionTimeout(31))
                .setPIN(pin)
                .appendPath("customer-account")
                .appendPath(cardNumber)
                .appendPath("deposit")
                .addBody("POST",body)
                .build();

        try {
            JSONObject json = getJSONObject(request);
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData addWithdrawal(String cardNumber, Money amount, String pin) throws ServiceLayerException {
        // Built the same way as addDeposit but posted to the withdraw path; the reply is parsed as
        // order data.
        String bodyS = "{\"amount\": " + amount.toString() + "}";
        RequestBody body = RequestBody.create(MediaType.get("application/json"), bodyS);

        Request request = newApiQuery()
                .addTag(new RequestConnectionTimeout(31))
                .setPIN(pin)
                .appendPath("customer-account")
                .appendPath(cardNumber)
                .appendPath("withdraw")
                .addBody("POST",body)
                .build();

        try {
            JSONObject json = getJSONObject(request);
            return mParser.parseOrderData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public CustomerAccount getCustomerAccountById(String cardId) throws ServiceLayerException {
        // Requests the transactions path with page 0 and size 1 and parses the reply object as a
        // CustomerAccount.
        Request request = newApiQuery()
                .addTag(new RequestConnectionTimeout(31))
                .appendPath("customer-account")
                .appendPath(cardId)
                .appendPath("transactions")
                .append("page",0)
                .append("size",1)
                .build();

        try {
            ResponseData<JSONObject> responseData = getJSONObjectHeaders(request);
            JSONObject json = responseData.body;
            return mParser.parseCustomerAccount(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

}
