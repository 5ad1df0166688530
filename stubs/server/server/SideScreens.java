/*
 * Part of the replacement for the POS server that can't be had: the side screens. Order search
 * (pm a=92), unexpected payments (a=122), active shifts and their end (a=1023, a=1020), the stock
 * editor (a=15, a=116, a=117, pr a=1940) and the REST calls under pos/api: customer accounts with
 * their transactions, deposits and withdrawals, and the sales channels.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import static server.PosServer.error;
import static server.PosServer.obj;

final class SideScreens {
    private static final int PAGE = 20;

    /** A customer account: its balance, credit limit and transactions. */
    private static final class Account {
        final String id;
        final String name;
        BigDecimal balance;
        final BigDecimal limit;
        final List<JsonObject> transactions = new ArrayList<>();

        Account(String id, String name, BigDecimal balance, BigDecimal limit) {
            this.id = id;
            this.name = name;
            this.balance = balance;
            this.limit = limit;
        }
    }

    private final PosServer server;
    private final Store store;
    private final Map<String, Account> accounts = new TreeMap<>();
    private final Map<String, String> channels = new ConcurrentHashMap<>();
    /** Shifts ended per user (the next one's Z number). */
    private final Map<Long, Integer> zNumbers = new ConcurrentHashMap<>();

    SideScreens(PosServer server) {
        this.server = server;
        this.store = server.store;
        for (JsonElement e : store.array("customerAccounts")) {
            JsonObject a = e.getAsJsonObject();
            String id = Store.str(a, "id", "");
            if (a.has("account") && !a.get("account").getAsBoolean()) {
                continue; // a relation without an account yet
            }
            accounts.put(id, new Account(id, Store.str(a, "name", ""), Store.money(a, "balance"), Store.money(a, "limit")));
        }
        for (JsonElement e : store.array("salesChannels")) {
            channels.put(Store.str(e.getAsJsonObject(), "id", ""), Store.str(e.getAsJsonObject(), "status", "CLOSED"));
        }
        server.on("pm", 92, this::search);
        server.on("pm", 122, this::unexpectedPayments);
        server.on("pm", 1023, this::activeShifts);
        server.on("pm", 1020, this::closeShifts);
        // The stock editor's menu: that of the current area.
        server.on("pm", 15, r -> {
            long area = r.session.areaId != 0 ? r.session.areaId : store.number("rootArea", 0);
            r.raw.put("i", String.valueOf(server.floor.menuOf(area)));
            return server.handlers.get("pm:12").handle(r);
        });
        server.on("pm", 116, r -> setStock(r, r.i("s", 0)));
        server.on("pm", 117, r -> setStock(r, -1));
        server.on("pr", 1940, this::printStock);
        server.on("api", "customer-account", this::customerAccount);
        server.on("api", "sales-channel", this::salesChannel);
    }

    // ---- order search and unexpected payments

    /** pm a=92: orders by time, state, table, waiter, customer, amount and payment method. */
    private Object search(PosServer.Req r) {
        long from = r.l("starting", 0), to = r.l("ending", Long.MAX_VALUE);
        boolean open = r.b("open"), closed = r.b("closed");
        String table = r.q2("f"), waiter = r.q2("waiter"), relation = r.q2("rel");
        long min = r.l("cs", 0), max = r.l("ce", 0), method = r.l("i", 0), tableId = r.l("fid", 0);
        List<Order> found = new ArrayList<>();
        for (Order o : server.orders.all.values()) {
            String area = Store.str(store.areas.get(o.areaId), "title", "");
            List<Payments.Payment> paid = server.payments.of(o.id);
            BigDecimal total = o.total();
            if (o.created < from || o.created > to || (o.closed ? !closed : !open)
                    || (tableId != 0 && o.areaId != tableId)
                    || (table != null && !area.equalsIgnoreCase(table))
                    || (waiter != null && !o.staff.toLowerCase().contains(waiter.toLowerCase()))
                    || (relation != null && paid.stream().noneMatch(p -> p.relation != null
                        && name(p.relation).toLowerCase().contains(relation.toLowerCase())))
                    || (min > 0 && total.compareTo(BigDecimal.valueOf(min)) < 0)
                    || (max > 0 && total.compareTo(BigDecimal.valueOf(max)) > 0)
                    || (method != 0 && paid.stream().noneMatch(p -> Store.id(p.method) == method))) {
                continue;
            }
            found.add(o);
        }
        found.sort((a, b) -> Long.compare(b.created, a.created));
        int offset = r.i("offset", 0);
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + PAGE); i++) {
            Order o = found.get(i);
            items.add(obj("id", o.id, "gt", r.session.money(o.total()), "fid", o.areaId, "np", o.persons,
                    "st", new SimpleDateFormat("dd-MM HH:mm").format(new Date(o.created)), "ot", o.description,
                    "fs", Store.str(store.areas.get(o.areaId), "title", ""), "stf", o.staff, "closed", o.closed,
                    "created", o.created));
        }
        JsonObject oh = obj("prevOffset", offset > 0 ? Math.max(0, offset - PAGE) : -1,
                "nextOffset", offset + PAGE < found.size() ? offset + PAGE : -1);
        oh.add("oh", items);
        return obj("oh", oh);
    }

    private String name(String accountId) {
        synchronized (accounts) {
            Account a = accounts.get(accountId);
            return a == null ? accountId : a.name;
        }
    }

    /** pm a=122 starting, ending [idtxt]: payments that came for no open payment (right "unp"). */
    private Object unexpectedPayments(PosServer.Req r) {
        JsonObject denied = server.sessions.denied(r, "unp");
        if (denied != null) {
            return denied;
        }
        long from = r.l("starting", 0), to = r.l("ending", Long.MAX_VALUE);
        JsonArray list = new JsonArray();
        synchronized (server.payments.unexpected) {
            for (JsonObject p : server.payments.unexpected) {
                long time = p.get("time").getAsLong();
                if (time >= from && time <= to) {
                    list.add(obj("amount", r.session.money(new BigDecimal(p.get("amount").getAsString())),
                            "method", Store.str(p, "method", ""), "ordid", Store.str(p, "ordid", ""),
                            "paymentId", Store.str(p, "paymentId", ""),
                            "timestamp", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(time))));
                }
            }
        }
        return obj("payments", list);
    }

    // ---- shifts and stock

    /** pm a=1023 [idtxt]: the shifts users hold (right "smng"). */
    private Object activeShifts(PosServer.Req r) {
        JsonObject denied = server.sessions.denied(r, "smng");
        if (denied != null) {
            return denied;
        }
        JsonArray list = new JsonArray();
        for (Session s : server.sessions.all()) {
            if (s.shiftStart == 0) {
                continue;
            }
            JsonObject drawer = store.byId("drawers", s.drawerId);
            list.add(obj("z_nr", zNumbers.getOrDefault(s.userId(), 0) + 1, "icon", drawer != null ? "drawer" : "staff",
                    "fac", Store.str(drawer, "title", ""), "inuse", s.uid != null,
                    "started", new SimpleDateFormat("dd-MM HH:mm").format(new Date(s.shiftStart)),
                    "staff", Store.str(s.user, "name", ""), "id", (int) s.userId(), "type", drawer != null ? "DRAWER" : "STAFF"));
        }
        return list;
    }

    /** The user's current shift ended (pm a=1021): the next one gets the next Z number. */
    void shiftEnded(long userId) {
        zNumbers.merge(userId, 1, Integer::sum);
    }

    /** pm a=1020 as, f, i [idtxt]: ends shifts; one in use only by force, which logs its user out. */
    private Object closeShifts(PosServer.Req r) {
        JsonObject denied = server.sessions.denied(r, "smng");
        if (denied != null) {
            return denied;
        }
        List<Long> chosen = new ArrayList<>();
        if (r.q("i") != null) {
            for (JsonElement e : JsonParser.parseString(r.q("i")).getAsJsonArray()) {
                chosen.add(e.getAsJsonObject().get("i").getAsLong());
            }
        }
        List<Session> ending = new ArrayList<>();
        for (Session s : server.sessions.all()) {
            if (s.shiftStart != 0 && (r.b("as") || chosen.contains(s.userId()))) {
                if (s.uid != null && !r.b("f")) {
                    return error("The shift of " + Store.str(s.user, "name", "") + " is in use", "WARNING");
                }
                ending.add(s);
            }
        }
        for (Session s : ending) {
            zNumbers.merge(s.userId(), 1, Integer::sum);
            String uid = s.uid;
            s.shiftStart = 0;
            if (uid != null && !uid.equals(r.uid())) {
                server.events.push(uid, "LOGOUT", null);
            }
        }
        return null;
    }

    /** pm a=116 i, s, dsr / a=117 i [idtxt]: a product's stock set, or cleared (right "se"). */
    private Object setStock(PosServer.Req r, int amount) {
        JsonObject denied = server.sessions.denied(r, "se");
        if (denied != null) {
            return denied;
        }
        long id = r.l("i", 0);
        if (!store.items.containsKey(id)) {
            return error("Unknown product", "WARNING");
        }
        server.floor.stock.put(id, amount);
        server.floor.stockChanged.put(id, System.currentTimeMillis());
        server.events.push(r.uid(), "STOCK_UPDATE", null);
        return null;
    }

    /** pr a=1940 [idtxt]: the products' stock (right "sp"), printed on the terminal. */
    private Object printStock(PosServer.Req r) {
        JsonObject denied = server.sessions.denied(r, "sp");
        if (denied != null) {
            return denied;
        }
        StringBuilder text = new StringBuilder("Stock");
        for (Map.Entry<Long, Integer> e : new TreeMap<>(server.floor.stock).entrySet()) {
            if (e.getValue() >= 0) { // -1: cleared, not counted
                text.append('\n').append(Store.str(store.items.get(e.getKey()), "title", "")).append(' ').append(e.getValue());
            }
        }
        server.events.print(r.uid(), text.toString());
        return null;
    }

    // ---- customer accounts

    private Locale locale(Session s) {
        if (s != null) {
            return s.locale;
        }
        String[] p = store.setting("locale", "en_US").split("[_-]");
        return p.length > 1 ? new Locale(p[0], p[1]) : new Locale(p[0]);
    }

    /** {formatted, value}: an amount with the currency, as the account screens show it. */
    private JsonObject amount(Session s, BigDecimal v) {
        NumberFormat f = NumberFormat.getCurrencyInstance(locale(s));
        f.setCurrency(Currency.getInstance(store.setting("currency", "EUR")));
        return obj("formatted", f.format(v), "value", v.doubleValue());
    }

    private JsonObject json(Session s, Account a) {
        JsonObject o = obj("id", a.id, "name", a.name);
        o.add("balance", amount(s, a.balance));
        o.add("limit", amount(s, a.limit));
        return o;
    }

    JsonObject account(String id) {
        synchronized (accounts) {
            Account a = id == null ? null : accounts.get(id);
            return a == null ? null : obj("id", a.id, "name", a.name);
        }
    }

    BigDecimal balanceOf(String id) {
        synchronized (accounts) {
            Account a = id == null ? null : accounts.get(id);
            return a == null ? null : a.balance;
        }
    }

    /** Why an account may not pay this amount (its balance and credit limit), or null. */
    String refusesCharge(String id, BigDecimal amount, Session s) {
        synchronized (accounts) {
            Account a = accounts.get(id);
            if (a == null) {
                return "Unknown customer account " + id;
            }
            BigDecimal room = a.balance.add(a.limit);
            return amount.compareTo(room) > 0 ? a.name + " can spend only " + s.money(room) : null;
        }
    }

    /** Books a transaction on an account: a consumption or withdrawal (negative) or a deposit. */
    void book(String id, String type, BigDecimal amount, Order o) {
        synchronized (accounts) {
            Account a = accounts.get(id);
            if (a == null) {
                return;
            }
            a.balance = a.balance.add(amount);
            a.transactions.add(obj("type", type, "orderId", o.id, "amount", amount.toPlainString(),
                    "time", System.currentTimeMillis(), "area", Store.str(store.areas.get(o.areaId), "title", "")));
        }
    }

    /** The manager code of a REST call (X-booq-manager) or the user's own right. */
    private boolean allowed(PosServer.Req r, String code) {
        return "YES".equals(Store.right(r.session.user, code))
                || server.sessions.allowedByCode(r.ex.getRequestHeaders().getFirst("X-booq-manager"), code);
    }

    private static String body(PosServer.Req r) {
        try (InputStreamReader in = new InputStreamReader(r.ex.getRequestBody(), StandardCharsets.UTF_8)) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static PosServer.Reply counted(JsonElement body, int total) {
        PosServer.Reply reply = new PosServer.Reply(200, "application/json; charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
        reply.headers.put("X-Total-Count", String.valueOf(total));
        return reply;
    }

    /** pos/api/customer-account/...: lookup, exists, add, deposit, withdraw, transactions. */
    private Object customerAccount(PosServer.Req r) throws ParseException {
        if (r.session == null) {
            return error("Not logged in", "ERROR");
        }
        String[] seg = r.path.split("/");
        String id = seg.length > 3 ? PosServer.percentDecode(seg[3]) : "";
        String action = seg.length > 4 ? seg[4] : "";
        String method = r.ex.getRequestMethod();
        synchronized (accounts) {
            Account a = accounts.get(id);
            if (id.equals("lookup")) {
                return lookup(r);
            }
            if (action.equals("exists")) {
                return obj("result", a != null);
            }
            if (method.equals("POST") && action.isEmpty()) {
                if (!allowed(r, "caadd")) {
                    return error("A manager code is needed", "DENY");
                }
                if (a != null) {
                    return error("The account " + id + " exists already", "WARNING");
                }
                String name = "Account " + id;
                for (JsonElement e : store.array("customerAccounts")) {
                    if (Store.str(e.getAsJsonObject(), "id", "").equals(id)) {
                        name = Store.str(e.getAsJsonObject(), "name", name);
                    }
                }
                a = new Account(id, name, BigDecimal.ZERO, new BigDecimal(store.setting("accountLimit", "0")));
                accounts.put(id, a);
                return json(r.session, a);
            }
            if (a == null) {
                return error("Unknown customer account " + id, "WARNING");
            }
            if (method.equals("POST") && (action.equals("deposit") || action.equals("withdraw"))) {
                if (!allowed(r, "cadep")) {
                    return error("A manager code is needed", "DENY");
                }
                BigDecimal amount = JsonParser.parseString(body(r)).getAsJsonObject().get("amount").getAsBigDecimal();
                if (amount.signum() <= 0) {
                    return error("The amount must be above zero", "WARNING");
                }
                boolean deposit = action.equals("deposit");
                if (!deposit && amount.compareTo(a.balance) > 0) {
                    return error("The balance of " + a.name + " is only " + r.session.money(a.balance), "WARNING");
                }
                server.payments.cashOrder(r.session, (deposit ? "Deposit " : "Withdrawal ") + a.name,
                        deposit ? amount : amount.negate(), a.id);
                return server.orders.orderData(r.session);
            }
            if (action.equals("transactions")) {
                return transactions(r, a);
            }
        }
        return PosServer.Reply.text(404, "Not found: " + r.path);
    }

    private Object lookup(PosServer.Req r) {
        String name = r.q2("searchName");
        List<Account> found = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (name == null || a.name.toLowerCase().contains(name.toLowerCase()) || a.id.equals(name)) {
                found.add(a);
            }
        }
        found.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
        int size = r.i("size", 50), from = r.i("page", 0) * size;
        JsonArray list = new JsonArray();
        for (int i = from; i < Math.min(found.size(), from + size); i++) {
            list.add(json(r.session, found.get(i)));
        }
        return counted(list, found.size());
    }

    /** The account with a page of its transactions, filtered by time (device-local) and type. */
    private Object transactions(PosServer.Req r, Account a) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        long from = r.q("from") == null ? 0 : f.parse(r.q("from")).getTime();
        long to = r.q("to") == null ? Long.MAX_VALUE : f.parse(r.q("to")).getTime() + 999;
        String types = r.q2("type");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : a.transactions) {
            long time = t.get("time").getAsLong();
            if (time >= from && time <= to && (types == null || types.contains(Store.str(t, "type", "")))) {
                found.add(t);
            }
        }
        int size = r.i("size", 50), start = r.i("page", 0) * size;
        JsonArray items = new JsonArray();
        for (int i = start; i < Math.min(found.size(), start + size); i++) {
            JsonObject t = found.get(i);
            long orderId = t.get("orderId").getAsLong();
            Order o = server.orders.all.get(orderId);
            JsonObject item = obj("type", Store.str(t, "type", ""));
            item.add("orderData", obj("orderId", orderId, "localOrder", true,
                    "localDateTime", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(t.get("time").getAsLong())),
                    "extraInfo", Store.str(t, "area", ""), "closed", o == null || o.closed, "maybereopened", false));
            BigDecimal amount = new BigDecimal(Store.str(t, "amount", "0"));
            item.add(amount.signum() > 0 ? "deposit" : "charge", amount(r.session, amount.abs()));
            items.add(item);
        }
        JsonObject answer = json(r.session, a);
        JsonObject tx = new JsonObject();
        tx.add("items", items);
        answer.add("transactions", tx);
        return counted(answer, found.size());
    }

    // ---- sales channels

    /** pos/api/sales-channel[/{id}]: the channels, and opening or closing one (right "sesest"). */
    private Object salesChannel(PosServer.Req r) {
        if (r.session == null) {
            return error("Not logged in", "ERROR");
        }
        boolean allowed = allowed(r, "sesest");
        String[] seg = r.path.split("/");
        if (r.ex.getRequestMethod().equals("PATCH") && seg.length > 3) {
            String id = PosServer.percentDecode(seg[3]);
            if (!allowed) {
                return PosServer.Reply.text(403, "A manager code is needed");
            }
            if (!channels.containsKey(id)) {
                return PosServer.Reply.text(404, "Unknown sales channel " + id);
            }
            String status = JsonParser.parseString(body(r)).getAsJsonObject().get("status").getAsString();
            if (!status.equals("OPEN") && !status.equals("CLOSED")) {
                return PosServer.Reply.text(400, "Unknown status " + status);
            }
            channels.put(id, status);
            return null;
        }
        if (!allowed) {
            return error("A manager code is needed", "DENY");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : store.array("salesChannels")) {
            String id = Store.str(e.getAsJsonObject(), "id", "");
            list.add(obj("id", id, "name", Store.str(e.getAsJsonObject(), "name", ""), "status", channels.get(id)));
        }
        return list;
    }
}
