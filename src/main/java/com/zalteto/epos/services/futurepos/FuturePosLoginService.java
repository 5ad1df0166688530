/*
 * Implements the login-side LoginService calls against a server reached through query builders
 * from BaseService, turning its JSON replies into session, drawer, version, report and option
 * objects. Each public method builds one request from a query name and an "a" action code, sends
 * it, and parses the reply; protocol and JSON errors become ServiceLayerException carrying the
 * request where one is at hand. login is the central path: it derives a status, may issue further
 * requests to cancel a sequence, fetch the active order, UI options and web links, and fills a
 * Session.Builder step by step. The JSONParser passed in handles drawer and link parsing, and
 * mServerId is stamped into every session that login builds.
 */
package com.zalteto.epos.services.futurepos;

import android.util.JsonReader;
import android.util.JsonToken;

import com.zalteto.epos.services.LoginService;
import com.zalteto.epos.services.R;
import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.base.BaseService;
import com.zalteto.epos.services.base.ReaderTask;
import com.zalteto.epos.services.base.SourceTask;
import com.zalteto.epos.services.data.Drawer;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.PrintableReport;
import com.zalteto.epos.services.data.ServerUpdateInfo;
import com.zalteto.epos.services.data.ServerVersionInfo;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.data.Session.Permission;
import com.zalteto.epos.services.data.Session.ServerId;
import com.zalteto.epos.services.data.Session.Status;
import com.zalteto.epos.services.data.UIOptions;
import com.zalteto.epos.services.data.VersionAndResellerInfo;
import com.zalteto.epos.services.data.WebLink;
import com.zalteto.epos.services.utils.QueryBuilder;
import com.zalteto.epos.services.utils.ServicesUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuturePosLoginService extends BaseService implements LoginService {
    /**
     * Value of the session's "m" field that marks POS mode; any other value, including a missing
     * field read as 0, gives posMode false.
     */
    private static final int POSMODE_POS = 2;

    private final JSONParser mParser;

    /**
     * Protected, so subclasses can set a different server id after this constructor runs; login
     * copies it into each Session it builds.
     */
    protected ServerId mServerId;

    public FuturePosLoginService(OkHttpClient client, ServicesModel model, JSONParser parser) {
        super(client, model);
        mParser = parser;
        mServerId = ServerId.FuturePOS;
    }

    /**
     * Sent from login only when both the "a" and "ps" flags in the "cs" object are non-zero,
     * before the active order is read.
     */
    private void cancelLastSequence() throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm")
                .append("a", "55");
        requestVoid(qb.build());
    }

    @Override
    public Boolean checkPermissionByCode(Permission permission, String managerCode) throws ServiceLayerException {
        final Request request = newQuery("pm")
                .append("a", "4")
                .append("ur", ServicesUtils.permissionToString(permission))
                .append("idtxt", managerCode)
                .build();
        // Any failure in the request itself surfaces from getJSONObject; only a missing or
        // non-boolean "result" reaches the catch below.
        JSONObject jsonObject = getJSONObject(request);
        try {
            return jsonObject.getBoolean("result");
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public void disablePrintReport(boolean isPrintDisable) throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm")
                .append("a", "423")
                .append("printTicketDisable", isPrintDisable);
        requestVoid(qb.build());
    }

    @Override
    public void downloadNewVersion(SourceTask task) throws ServiceLayerException {
        final QueryBuilder qb = newQuery("app");
        performTask(qb.build(), task);
    }

    @Override
    public void endCurrentShift() throws ServiceLayerException {
        final Request request = newQuery("pm")
                .append("a", "1021")
                .build();
        requestVoid(request);
    }

    @Override
    public List<Drawer> getDrawersList(String pinCode, boolean autoLogon) throws ServiceLayerException {
        final Request request = newQuery("pa")
                .append("a", "7")
                .append("p", pinCode)
                .appendWhen(autoLogon, "ali", "y")
                .build();
        JSONObject json = getJSONObject(request);
        // A non-empty "ex" is treated as a refusal whatever else the reply holds, and the server's
        // text is replaced by the access-denied string.
        String msg = json.optString("ex");
        if (StringUtils.isNotEmpty(msg)) {
            throw new ServiceLayerException(request, ErrorStatus.ERROR, R.string.msg_access_denied);
        }
        List<Drawer> drawers = new ArrayList<>();
        try {
            // A missing or non-array "d" yields an empty list rather than an error, while any
            // non-object entry inside it aborts the whole call.
            JSONArray ja = json.optJSONArray("d");
            if (ja != null) {
                for (int i = 0; i < ja.length(); ++i) {
                    JSONObject obj = ja.getJSONObject(i);
                    drawers.add(mParser.parseDrawer(obj));
                }
            }
            return drawers;
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public ServerVersionInfo getServerVersion(String currentAppVersion) throws ServiceLayerException {
        // Declared outside the try so the catch can attach it; if building fails, the exception is
        // thrown before the catch and request stays unused.
        Request request = null;
        try {
            request = newQuery("app")
                    .append("request", "getServerVersion")
                    .append("version", currentAppVersion)
                    .build();
            JSONObject response = getJSONObject(request);
            JSONObject serverInfo = response.optJSONObject("serverInfo");
            // Only "servertype" is required and throws when absent; the other fields fall back to
            // org.json defaults, and a missing "serverInfo" gives empty license key and hash code.
            return new ServerVersionInfo.Builder(ServerId.from(response.getString("servertype")))
                    .version(response.optString("serverversion"))
                    .updateAvailable(response.optBoolean("serverUpdateAvailable"))
                    .licenseKey(serverInfo != null ? serverInfo.optString("licenseKey") : "")
                    .hashCode(serverInfo != null ? serverInfo.optString("hashCode") : "")
                    .build();
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public UIOptions getUIOptions() throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm")
                .append("a", 1522);
        // The reply is read as a stream rather than loaded into a JSONObject; the builder is a
        // field of this task instance, so each call starts from an empty option set.
        return performTask(qb.build(), new ReaderTask<UIOptions>() {
            final UIOptions.Builder builder = new UIOptions.Builder();

            @Override
            public UIOptions execute(Reader input) throws Exception {
                final JsonReader reader = new JsonReader(input);
                try {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        // Only the top-level "data" key is used, and a null value there is skipped
                        // like any other key, so the result then has no toolbar items.
                        if (name.equals("data") && reader.peek() != JsonToken.NULL) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                readMenuToolbarItem(reader);
                            }
                            reader.endArray();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } finally {
                    // Closing in finally releases the reader even when a token is out of place,
                    // after which the exception propagates out of performTask.
                    reader.close();
                }
                return builder.build();
            }

            // Reads one array element; an element lacking "id" or "position" still adds an item,
            // with 0 for the missing value, and unknown keys are skipped.
            private void readMenuToolbarItem(JsonReader reader) throws IOException {
                int id = 0;
                int position = 0;
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    switch (name) {
                        case "id": id = reader.nextInt(); break;
                        case "position": position = reader.nextInt(); break;
                        default: reader.skipValue();
                    }
                }
                reader.endObject();
                builder.addMenuToolbarItem(id, position);
            }
        });
    }

    @Override
    public List<WebLink> getWebLinks() throws ServiceLayerException {
        final Request request = newQuery("pm")
                .append("a", "1523")
                .build();
        JSONObject json = getJSONObject(request);
        try {
            // Unlike the other calls, a parse failure here is swallowed and yields an empty list,
            // so a bad link reply does not stop login.
            return mParser.parseURLs(json);
        } catch (JSONException e) {
            return Collections.emptyList();
        }
    }

    @Override
    public VersionAndResellerInfo isNewAppVersionAvailable(String currentAppVersion) throws ServiceLayerException {
        final Request request = newQuery("app")
                .append("version", currentAppVersion)
                .build();
        JSONObject response = getJSONObject(request);
        // The version number is copied only when "dif" is true; otherwise the builder keeps its
        // own default while the about text, support email and logo name are always set, empty when
        // absent.
        boolean isDiff = response.optBoolean("dif", false);
        VersionAndResellerInfo.Builder builder = new VersionAndResellerInfo.Builder();
        if (isDiff) {
            builder.versionNumber(response.optString("version", ""));
        }
        builder.aboutText(response.optString("at", ""))
                .supportEmail(response.optString("se", ""))
                .logoName(response.optString("img", ""));
        return builder.build();
    }

    @Override
    public Session login(String appVersion, String pincode, UUID drawerId, boolean transferSession, boolean autoLogon) throws ServiceLayerException {
        // The "p" pin is sent only when it is not blank, so an automatic logon can go without it;
        // "hs" is added only when transferSession is set.
        final Request request = newQuery("pa")
                .append("a", "3")
                .appendWhen(StringUtils.isNotBlank(pincode), "p", pincode)
                .appendWhen(autoLogon, "ali", "y")
                .append("drid", ServicesUtils.toId(drawerId))
                .append("version", appVersion)
                .appendWhen(transferSession, "hs", "1")
                .build();
        JSONObject j = getJSONObject(request);
        Session.Builder sessionBuilder = new Session.Builder();
        sessionBuilder.serverId(mServerId);
        // A non-success status returns a session that holds only the server id and that status,
        // with no further parsing or requests.
        Status status = parseStatus(j);
        sessionBuilder.status(status);
        if (status != Status.LOGIN_SUCCESS) {
            return sessionBuilder.build();
        }
        String msg = j.optString("ex");
        // With a success status, a non-empty "ex" is still reported, as a warning carrying the
        // server's own message text.
        if (StringUtils.isNotEmpty(msg)) {
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                    .request(request)
                    .message(msg)
                    .build());
        }
        JSONObject jsession = j.optJSONObject("s");
        if (jsession == null) {
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                    .request(request)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails("Session object is missed in the server response")
                    .build());
        }
        // The feature flags below default to false when the server omits them, so older replies
        // simply leave those features off.
        sessionBuilder.posMode(jsession.optInt("m") == POSMODE_POS)
                .shiftStartTime(jsession.optLong("shiftStartTime"));
        sessionBuilder.tippingEnabled(jsession.optBoolean("tippingEnabled", false));
        sessionBuilder.customerAccountEnabled(jsession.optBoolean("customerAccountsEnabled", false));
        sessionBuilder.simplifiedTicketEnabled(jsession.optBoolean("simplifiedTicketEnabled", false));
        sessionBuilder.scanServicesEnabled(jsession.optBoolean("scanServicesEnabled", false));
        sessionBuilder.hasSalesChannels(jsession.optBoolean("hasSalesChannels", false));
        sessionBuilder.orderCancellationReasonEnabled(jsession.optBoolean("orderCancellationReasonEnabled", false));
        sessionBuilder.orderItemCancellationReasonEnabled(jsession.optBoolean("orderItemCancellationReasonEnabled", false));
        JSONObject jtmp = jsession.optJSONObject("cs");
        if (jtmp == null) {
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                    .request(request)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails("The session object is missed in the server response")
                    .build());
        }
        // The status chosen here overrides LOGIN_SUCCESS: "a" non-zero with "ps" non-zero gives
        // PAYMENT_ACTIVE, "a" non-zero with "ps" zero gives SESSION_ACTIVE, and "a" zero keeps
        // LOGIN_SUCCESS and skips the order lookup.
        int a = jtmp.optInt("a");
        boolean sessionActive = a != 0;
        int ps = jtmp.optInt("ps");
        boolean paymentActive = ps != 0;
        if (sessionActive) {
            if (paymentActive) {
                sessionBuilder.status(Status.PAYMENT_ACTIVE);
                // Runs before the order lookup below; if it throws, login fails and no session is
                // returned.
                cancelLastSequence();
            } else {
                sessionBuilder.status(Status.SESSION_ACTIVE);
            }
            final QueryBuilder qt = newQuery("pm").append("a", "80")
                    .append("v", "3");
            // A reply without an "o" object leaves both the active order id and area id null; an
            // "o" lacking "id" or "fid" still converts the default 0 through toUuid.
            JSONObject jo = getJSONObject(qt.build()).optJSONObject("o");
            sessionBuilder.activeOrderId(jo != null ? ServicesUtils.toUuid(jo.optInt("id", 0)) : null);
            sessionBuilder.activeAreaId(jo != null ? ServicesUtils.toUuid(jo.optInt("fid", 0)) : null);
        }
        JSONObject jtmp1 = jsession.optJSONObject("u");
        if (jtmp1 == null) {
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                    .request(request)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails("User object is missed in the server response")
                    .build());
        }
        // The full name is read from the "u" object, whose nested "ur" object then replaces jtmp1
        // and supplies the permission strings.
        sessionBuilder.fullName(jtmp1.optString("f", ""));
        jtmp1 = jtmp1.optJSONObject("ur");
        if (jtmp1 == null) {
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                    .request(request)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails("Permissions configuration is incorrect")
                    .build());
        }
        // Each permission gets the raw string from the reply; REPRINT_ORDER defaults to "YES" when
        // its key is absent, the keys from "eos" onward default to "NO", and the rest fall back to
        // optString's default.
        sessionBuilder
                .permission(Permission.GIVE_FREE_DISCOUNT, jtmp1.optString("gfd"))
                .permission(Permission.APP_SETTINGS, jtmp1.optString("as"))
                .permission(Permission.CASH_ACTIONS, jtmp1.optString("ca"))
                .permission(Permission.DELETE_ORDER, jtmp1.optString("do"))
                .permission(Permission.DELETE_ORDER_POSITION, jtmp1.optString("dp"))
                .permission(Permission.MOVE_ORDER, jtmp1.optString("mo"))
                .permission(Permission.OPEN_CASH_DRAWER, jtmp1.optString("ocd"))
                .permission(Permission.GIVE_DAMAGE, jtmp1.optString("gdor"))
                .permission(Permission.GIVE_FIXED_DISCOUNT, jtmp1.optString("gxd"))
                .permission(Permission.PRICE_LEVEL_SELECTION, jtmp1.optString("pl"))
                .permission(Permission.REOPEN_ORDER, jtmp1.optString("ro"))
                .permission(Permission.REPRINT_ORDER, jtmp1.optString("rt", "YES"))
                .permission(Permission.STOCK_EDIT, jtmp1.optString("se"))
                .permission(Permission.STOCK_PRINT, jtmp1.optString("sp"))
                .permission(Permission.SHIFT_MANAGEMENT, jtmp1.optString("smng"))
                .permission(Permission.END_CURRENT_SHIFT, jtmp1.optString("eos", "NO"))
                .permission(Permission.UNEXPECTED_PAYMENTS, jtmp1.optString("unp", "NO"))
                .permission(Permission.CUSTOMER_ACCOUNTS_ADD, jtmp1.optString("caadd", "NO"))
                .permission(Permission.CUSTOMER_ACCOUNTS_PAY, jtmp1.optString("capay", "NO"))
                .permission(Permission.CUSTOMER_ACCOUNTS_DEPOSIT, jtmp1.optString("cadep", "NO"))
                .permission(Permission.KEEP_ORDER_OPEN_AFTER_EXCESS_PAYMENT, jtmp1.optString("kooaep", "NO"))
                .permission(Permission.SELF_SERVICE_STATUS, jtmp1.optString("sesest", "NO"));
        jtmp1 = jsession.optJSONObject("fd");
        if (jtmp1 == null) {
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                    .request(request)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails("Facility data object is missed in the server response")
                    .build());
        }
        // The facility id is read as a long, unlike the order ids above which are read as ints,
        // and 0 is used when "i" is missing.
        sessionBuilder.rootAreaId(ServicesUtils.toUuid(jtmp1.optLong("i", 0)));
        jtmp1 = jsession.optJSONObject("li");
        if (jtmp1 == null) {
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                    .request(request)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails("Locale info object is missed in the server response")
                    .build());
        }
        // Both "l" and "c" default to an empty string; Currency.getInstance throws
        // IllegalArgumentException for a code it does not know, which leaves this method as an
        // unchecked exception.
        Locale locale = ServicesUtils.parseLocale(jtmp1.optString("l", ""));
        Currency currency = Currency.getInstance(jtmp1.optString("c", ""));
        sessionBuilder.locale(locale, currency);
        // Two more requests run here, in this order; a UI options failure aborts login, while a
        // web links parse failure only gives an empty list.
        sessionBuilder.uiOptions(getUIOptions());
        sessionBuilder.webLinks(getWebLinks());
        sessionBuilder.disablePrintTicket(jsession.optBoolean("printTicketDisable"));
        return sessionBuilder.build();
    }

    /**
     * Checks the flags in a fixed order and returns the first one above zero, so the order sets
     * precedence: with "tmp" 2 and "drw" 1 the result is TOO_MANY_SESSIONS; with none set it is
     * LOGIN_SUCCESS.
     */
    private static Status parseStatus(JSONObject json) {
        if (json.optInt("dl", 0) > 0) {
            return Status.ALREADY_LOGGED_IN;
        }
        if (json.optInt("tmp", 0) > 0) {
            return Status.TOO_MANY_SESSIONS;
        }
        if (json.optInt("dnr", 0) > 0) {
            return Status.DEVICE_NOT_REGISTERED;
        }
        if (json.optInt("drw", 0) > 0) {
            return Status.DRAWER_IN_USE;
        }
        if (json.optInt("ndr", 0) > 0) {
            return Status.DRAWER_NEEDED;
        }
        if (json.optInt("ali", 0) > 0) {
            return Status.AUTO_LOGIN_NOT_ALLOWED;
        }
        return Status.LOGIN_SUCCESS;
    }

    @Override
    public void logout() throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pa");
        qb.append("a", "4");
        requestVoid(qb.build());
    }

    @Override
    public List<PrintableReport> printableReports() throws ServiceLayerException {
        final Request request = newQuery("pr")
                .append("a", "30")
                .build();
        // Each item must carry "id", "title" and "managerCode"; one malformed entry aborts the
        // whole list instead of being skipped.
        JSONArray array = getJSONArray(request);
        List<PrintableReport> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                PrintableReport.Builder builder = new PrintableReport.Builder()
                        .ID(ServicesUtils.toUuid(item.getLong("id")))
                        .title(item.getString("title"))
                        .managerCode(item.getBoolean("managerCode"));
                list.add(builder.build());
            } catch (JSONException e) {
                throw new ServiceLayerException(request, e);
            }
        }
        return list;
    }

    @Override
    public void printReport(UUID reportID, String managerCode) throws ServiceLayerException {
        QueryBuilder qb = newQuery("pr")
                .append("a", "35")
                .append("i", ServicesUtils.toId(reportID));
        // Only null omits "idtxt"; an empty code is still sent as an empty value.
        if (managerCode != null) {
            qb.append("idtxt", managerCode);
        }
        requestVoid(qb.build());
    }

    @Override
    public String registerPOSTerminal(String device) throws ServiceLayerException {
        final Request request = newQuery("pa")
                .append("a", "5")
                .append("n", device)
                .build();
        JSONObject jsonObject = getJSONObject(request);
        try {
            // The returned "msg" text is passed to the caller unchanged; a reply without it
            // becomes an error.
            return jsonObject.getString("msg");
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public void resetAllDrawers() throws ServiceLayerException {
        final QueryBuilder qb = newQuery("pm")
                .append("a", "1020")
                .append("as", "true");
        requestVoid(qb.build());
    }

    @Override
    public ServerUpdateInfo updateServer() throws ServiceLayerException {
        final Request request = newQuery("pa")
                .append("a", "2000")
                .build();
        JSONObject response = getJSONObject(request);
        try {
            // "msg" is checked before "error", so a reply holding both counts as a success.
            if (response.has("msg")) {
                return new ServerUpdateInfo(true, response.getString("msg"));
            }
            if (response.has("error")) {
                return new ServerUpdateInfo(false, response.getString("error"));
            }
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
        // Reached only when the reply has neither key; this error, unlike the others, carries no
        // request.
        throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.ERROR)
                        .messageId(R.string.msg_unexpected_error)
                        .extraDetails("Server auto-detection is failed")
                        .build());
    }
}
