/*
 * Part of the replacement for the POS server that can't be had: orders in memory, the requests
 * that change them (pm a=20 ... a=1600), and the order data (OD) the client reads
 * (JSONParser.internalParseOrderData).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static server.PosServer.obj;

/**
 * Keeps orders only in memory, in a concurrent map keyed by ids counted up from 5000, and
 * registers the order requests on the PosServer by action code. A request routed through change()
 * looks up the session's current open order, applies its edit and answers with that order's data.
 * A request routed through on() has its Refused caught by guard(), which returns the refusal's
 * answer instead. An order must first be made current (a=30, 40 or 42) before most requests can
 * succeed. orderData() builds the answer from the order's lines, promotions and totals, then lets
 * the payments add their part.
 */
final class Orders {
    private final PosServer server;
    private final Store store;
    final Map<Long, Order> all = new ConcurrentHashMap<>();
    final AtomicLong ids = new AtomicLong(5000);
    private final AtomicLong lineIds = new AtomicLong(0);
    /** A PROMOTION line's id: this plus its deal's. */
    private static final long PROMOTION_IDS = 1_000_000;
    /** The web shop's delivery time offset in minutes (pm a=1600). */
    private int webshopOffset;

    /** Ends a request with another answer than the order data: a refusal, an error. */
    static final class Refused extends Exception {
        final JsonObject answer;

        Refused(JsonObject answer) {
            super(null, null, false, false);
            this.answer = answer;
        }
    }

    /** A change of the current order; the answer is its order data. */
    private interface Change {
        void apply(PosServer.Req r, Order o) throws Exception;
    }

    Orders(PosServer server) {
        this.server = server;
        this.store = server.store;
        // Create an order on a table and make it current; then read it.
        server.on("pm", 30, r -> {
            Order o = new Order(ids.incrementAndGet(), r.l("f", 0), r.i("o", 0));
            o.staff = Store.str(r.session.user, "name", "");
            o.deals = store.array("promotions");
            all.put(o.id, o);
            r.session.areaId = o.areaId;
            r.session.order = o;
            return null;
        });
        server.on("pm", 10, r -> orderData(r.session));
        server.on("pm", 40, this::select);
        server.on("pm", 42, this::select);
        server.on("pm", 80, r -> orderData(r.session));
        // An open order (a=41) or any order (a=422, v: with its deleted lines) by id, to look at.
        on(41, r -> orderData(r.session, byId(r.l("i", 0), false), false));
        on(422, r -> orderData(r.session, byId(r.l("i", 0), true), r.b("v")));
        // Leave the order (or its payment): what wasn't sent goes; an order left empty goes too.
        server.on("pm", 55, r -> {
            Order o = r.session.order;
            if (o != null) {
                for (Order.Line l : new ArrayList<>(o.lines)) {
                    if ("NEW".equals(l.status)) {
                        remove(o, l);
                    }
                }
                if (o.lines.isEmpty() && o.rounds == 0) {
                    all.remove(o.id);
                    r.session.order = null;
                }
            }
            return null;
        });
        change(20, this::orderItem);
        change(24, this::modifyFrenchMenu);
        // a=17 i: one of a French menu line of several becomes a line of its own.
        change(17, (r, o) -> {
            Order.Line l = line(o, r);
            if (l.qty.compareTo(BigDecimal.ONE) > 0) {
                l.qty = l.qty.subtract(BigDecimal.ONE);
                o.lines.add(copy(o, l, BigDecimal.ONE));
            }
        });
        // A line's mixed products (a=27: the client sends all, the new one last; each adds its
        // price) and extra options (a=28), its note (a=66).
        change(27, (r, o) -> line(o, r).options = options(r.q("os")));
        change(28, (r, o) -> line(o, r).options = options(r.q("os")));
        change(66, (r, o) -> line(o, r).note = r.q2("t") == null ? "" : r.q2("t"));
        // Service levels (courses): of a line or the new lines (a=100), of the order (a=601), none (a=99).
        change(100, (r, o) -> {
            for (Order.Line l : r.q("i") != null ? Collections.singletonList(line(o, r)) : o.lines) {
                if (r.q("i") != null || "NEW".equals(l.status)) {
                    l.serviceLevel = r.l("lid", 0);
                }
            }
        });
        change(601, (r, o) -> o.serviceLevel = r.l("level_id", 0));
        change(99, (r, o) -> {
            o.serviceLevel = 0;
            o.lines.forEach(l -> l.serviceLevel = 0);
        });
        change(60, (r, o) -> changeAmounts(r, o, false));
        change(61, (r, o) -> changeAmounts(r, o, true));
        // The selection of the pay-split screen (a=81 si): the selected lines and their total.
        on(81, r -> {
            Order o = current(r);
            Order sel = new Order(0, o.areaId, o.persons);
            sel.priceFactor = o.priceFactor;
            for (JsonElement e : list(r.q("si"))) {
                Order.Line l = o.line(e.getAsJsonObject().get("i").getAsLong());
                if (l != null && o.live(l)) {
                    Order.Line part = new Order.Line(l.id, l.productId, l.title,
                            e.getAsJsonObject().get("c").getAsBigDecimal().min(l.qty), l.price);
                    part.status = l.status;
                    part.seq = l.seq;
                    part.options = l.options;
                    part.discount = l.discount;
                    part.discountPercent = l.discountPercent;
                    sel.lines.add(part);
                }
            }
            return orderData(r.session, sel, false);
        });
        on(65, this::removeLast);
        change(71, this::discount);
        on(72, r -> discounts());
        // Price levels: the list (a=1510), one for the order (a=1520), none (a=1521).
        on(1510, r -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : store.array("priceLevels")) {
                JsonObject pl = e.getAsJsonObject();
                list.add(obj("id", Store.id(pl), "name", Store.str(pl, "name", ""), "number", pl.get("number").getAsInt(),
                        "active", r.session.order != null && r.session.order.priceLevel == Store.id(pl)));
            }
            return list;
        });
        change(1520, (r, o) -> {
            deny(r, "pl");
            JsonObject pl = store.byId("priceLevels", r.l("pl", 0));
            if (pl == null) {
                throw refuse("Unknown price level");
            }
            o.priceLevel = (int) Store.id(pl);
            o.priceFactor = Store.money(pl, "factor");
        });
        change(1521, (r, o) -> {
            o.priceLevel = 0;
            o.priceFactor = BigDecimal.ONE;
        });
        // Description, guests, pager number, delivery or take-away time, the web shop's offset.
        change(67, (r, o) -> o.description = r.q2("s") == null ? "" : r.q2("s"));
        on(68, r -> {
            Order o = current(r);
            o.persons = Math.max(0, r.i("o", o.persons));
            JsonObject od = orderData(r.session, o, false);
            od.addProperty("np", o.persons);
            return od;
        });
        change(69, (r, o) -> o.pager = Math.max(0, r.i("i", 0)));
        change(76, (r, o) -> {
            o.supplyTime = r.l("time", 0);
            o.salesType = r.i("type", 3);
        });
        on(1600, r -> {
            webshopOffset = Math.max(0, webshopOffset + r.i("c", 0));
            JsonArray choices = new JsonArray();
            for (int m : new int[]{0, 15, 30, 45, 60, 90}) {
                choices.add(m);
            }
            JsonObject o = obj("t", webshopOffset);
            o.add("i", choices);
            return o;
        });
        change(1120, (r, o) -> relation(o, r.q("r")));
        change(1121, (r, o) -> relation(o, null));
        on(800, this::findRelations);
        change(1130, this::evaluateCode);
        // Commit: what was ordered is sent.
        change(50, (r, o) -> {
            if (o.needsCommit()) {
                o.rounds++;
                o.lines.stream().filter(l -> "NEW".equals(l.status)).forEach(l -> l.status = "CONFIRMED");
            }
        });
        on(200, r -> {
            Order o = current(r);
            if (!o.closable()) {
                throw refuse(o.needsCommit() ? "The order has items that weren't sent" : "The order isn't paid");
            }
            close(o);
            return obj("co", orderData(r.session, o, false));
        });
        // Delete the order ({} also for a manager-code retry, read as order data); reopen a closed one.
        on(290, r -> {
            deny(r, "do");
            Order o = current(r);
            new ArrayList<>(o.lines).forEach(l -> remove(o, l));
            all.remove(o.id);
            r.session.order = null;
            return new JsonObject();
        });
        on(421, r -> {
            deny(r, "ro");
            Order o = byId(r.l("i", 0), true);
            if (!o.closed) {
                throw refuse("The order is open");
            }
            o.closed = false;
            o.closedAt = 0;
            r.session.order = o;
            r.session.areaId = o.areaId;
            return orderData(r.session, o, false);
        });
        on(190, this::move);
        on(195, this::merge);
        // Printers; printing (a=410), a payment receipt (a=414) and a reprint (a=420): no printer here.
        // Answers are {}, which a manager-code retry (read as order data) takes as well.
        on(405, r -> obj("printers", store.array("printers")));
        on(410, r -> {
            current(r);
            printer(r);
            return new JsonObject();
        });
        on(414, r -> new JsonObject());
        on(420, r -> {
            deny(r, "rt");
            byId(r.l("i", 0), true);
            printer(r);
            return new JsonObject();
        });
        // Returnable packages with the count returned in the current order.
        on(150, r -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : store.array("packages")) {
                JsonObject p = e.getAsJsonObject();
                Order.Line l = deposit(r.session.order, Store.id(p));
                list.add(obj("id", Store.id(p), "txt", Store.str(p, "txt", ""), "price", Store.str(p, "price", "0"),
                        "selected", l == null ? 0 : l.qty.intValue()));
            }
            return obj("packages", list);
        });
        change(155, this::deposits);
        // The receipt's fiscal codes (GET, POST; a missing code comes as the text "null").
        server.on("api", "private-fiscal-code", guard(r -> {
            Order o = current(r);
            if ("POST".equals(r.ex.getRequestMethod())) {
                JsonObject codes = JsonParser.parseReader(new InputStreamReader(r.ex.getRequestBody(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                o.privateCode = Store.str(codes, "privateCode", "").replaceFirst("^null$", "").trim();
                o.lotteryCode = Store.str(codes, "lotteryCode", "").replaceFirst("^null$", "").trim();
                return orderData(r.session, o, false);
            }
            return obj("privateCode", o.privateCode, "lotteryCode", o.lotteryCode);
        }));
        server.on("api", "cancellation-reason", r -> store.array("cancellationReasons"));
    }

    private void on(int code, PosServer.Handler h) {
        server.on("pm", code, guard(h));
    }

    private static PosServer.Handler guard(PosServer.Handler h) {
        return r -> {
            try {
                return h.handle(r);
            } catch (Refused e) {
                return e.answer;
            }
        };
    }

    private void change(int code, Change c) {
        on(code, r -> {
            Order o = current(r);
            c.apply(r, o);
            return orderData(r.session, o, false);
        });
    }

    static Refused refuse(String text) {
        return new Refused(PosServer.error(text, "WARNING"));
    }

    /** DENY unless the user, or the manager whose code came as idtxt, has the right. */
    void deny(PosServer.Req r, String code) throws Refused {
        JsonObject d = server.sessions.denied(r, code);
        if (d != null) {
            throw new Refused(d);
        }
    }

    Order current(PosServer.Req r) throws Refused {
        Order o = r.session == null ? null : r.session.order;
        if (o == null || o.closed) {
            throw refuse(r.session == null ? "Not logged in" : "No order is open");
        }
        return o;
    }

    private Order byId(long id, boolean closedToo) throws Refused {
        Order o = all.get(id);
        if (o == null || (o.closed && !closedToo)) {
            throw refuse("No such order");
        }
        return o;
    }

    private static Order.Line line(Order o, PosServer.Req r) throws Refused {
        Order.Line l = o.line(r.l("i", 0));
        if (l == null || !o.live(l)) {
            throw refuse("This item is no longer in the order");
        }
        return l;
    }

    /** Makes an open order current (pm a=40 / a=42 f, i). */
    private Object select(PosServer.Req r) {
        Order o = all.get(r.l("i", 0));
        if (o == null || o.closed) {
            return PosServer.error("This order is no longer open", "WARNING");
        }
        r.session.areaId = r.l("f", o.areaId);
        r.session.order = o;
        return null;
    }

    List<Order> openAt(long areaId) {
        List<Order> list = new ArrayList<>();
        for (Order o : all.values()) {
            if (!o.closed && o.areaId == areaId) {
                list.add(o);
            }
        }
        list.sort((a, b) -> Long.compare(a.id, b.id));
        return list;
    }

    void close(Order o) {
        o.closed = true;
        o.closedAt = System.currentTimeMillis();
    }

    static String time(long millis) {
        return new SimpleDateFormat("HH:mm").format(new Date(millis));
    }

    private static JsonArray list(String json) {
        return json == null || json.isEmpty() ? new JsonArray() : JsonParser.parseString(json).getAsJsonArray();
    }

    private static BigDecimal number(PosServer.Req r, String name) throws Refused {
        try {
            return new BigDecimal(r.q(name));
        } catch (RuntimeException e) {
            throw refuse("Bad number " + name + "=" + r.q(name));
        }
    }

    private Order.Line newLine(Order o, long productId, String title, BigDecimal qty, BigDecimal price) {
        Order.Line l = new Order.Line(lineIds.incrementAndGet(), productId, title, qty, price);
        l.seq = o.rounds + 1;
        // The order's current course, else the product's own one ("course" in the data).
        JsonObject p = store.items.get(productId);
        l.serviceLevel = o.serviceLevel != 0 || p == null || !p.has("course") ? o.serviceLevel : p.get("course").getAsLong();
        return l;
    }

    /** A new line for more of what a line holds. */
    private Order.Line copy(Order o, Order.Line from, BigDecimal qty) {
        Order.Line l = newLine(o, from.productId, from.title, qty, from.price);
        l.unit = from.unit;
        l.note = from.note;
        l.options = new ArrayList<>(from.options);
        l.courses = from.courses == null ? null : new ArrayList<>(from.courses);
        l.courseCount = from.courseCount;
        return l;
    }

    /** Extra options, mixed products or linked items: [{"i":id,"c":qty,"s":0[,"o":linked]}]. */
    private List<Order.Option> options(String json) throws Refused {
        List<Order.Option> list = new ArrayList<>();
        for (JsonElement e : list(json)) {
            JsonObject x = e.getAsJsonObject();
            long id = x.get("i").getAsLong();
            JsonObject item = store.items.get(id);
            if (item == null) {
                item = server.floor.choice(id);
            }
            if (item == null) {
                throw refuse("Unknown option " + id);
            }
            BigDecimal price = Store.money(item, "price");
            list.add(new Order.Option(id, Store.str(item, "title", ""), x.has("c") ? x.get("c").getAsInt() : 1,
                    price == null ? BigDecimal.ZERO : price));
        }
        return list;
    }

    private JsonObject product(long id) throws Refused {
        JsonObject p = store.items.get(id);
        if (p == null || p.has("children")) {
            throw refuse("Unknown product " + id);
        }
        return p;
    }

    /** pm a=20 i, c[, p][, s][, fm][, idtxt]: order a product; a negative count takes some back. */
    private void orderItem(PosServer.Req r, Order o) throws Exception {
        order(r, o, product(r.l("i", 0)), number(r, "c"));
    }

    private void order(PosServer.Req r, Order o, JsonObject product, BigDecimal qty) throws Exception {
        if (qty.signum() < 0) {
            deny(r, "dp");
        }
        String title = Store.str(product, "title", "");
        BigDecimal price = Store.bool(product, "openPrice") && r.q("p") != null ? number(r, "p")
                : Store.money(product, "price");
        if (price == null) {
            throw refuse("A price is needed for " + title);
        }
        List<Order.Option> options = options(r.q("s"));
        JsonObject choices = product.getAsJsonObject("options");
        if (choices != null && qty.signum() > 0 && (options.size() < choices.get("min").getAsInt()
                || options.size() > choices.get("max").getAsInt())) {
            throw refuse(title + ": choose " + choices.get("min") + " to " + choices.get("max") + " of "
                    + Store.str(choices, "title", ""));
        }
        server.floor.take(Store.id(product), qty);
        Order.Line l = newLine(o, Store.id(product), title, qty, price);
        l.unit = Store.str(product, "unit", "");
        l.options = options;
        if (product.has("courses")) {
            l.courseCount = product.getAsJsonArray("courses").size();
            l.courses = new ArrayList<>();
            for (JsonElement e : list(r.q("fm"))) {
                JsonObject x = e.getAsJsonObject();
                l.courses.add(course(x.get("l").getAsLong(), x.get("i").getAsLong(),
                        x.has("note") ? x.get("note").getAsString() : "", x.has("opt") ? x.get("opt").toString() : null));
            }
        }
        o.lines.add(l);
    }

    private Order.Option course(long course, long productId, String note, String options) throws Refused {
        Order.Option c = new Order.Option(productId, Store.str(product(productId), "title", ""), 1, BigDecimal.ZERO);
        c.course = course;
        c.note = note == null ? "" : note;
        c.options = options(options);
        return c;
    }

    /** pm a=24 i, l (course), o (its new choice)[, note][, options]. */
    private void modifyFrenchMenu(PosServer.Req r, Order o) throws Exception {
        Order.Line l = line(o, r);
        if (l.courses == null) {
            throw refuse(l.title + " is not a menu");
        }
        long course = r.l("l", 0);
        l.courses.removeIf(c -> c.course == course);
        l.courses.add(course(course, r.l("o", 0), r.q("note"), r.q("options")));
    }

    /** Takes a line out of the order: a line not yet sent goes, a sent one is marked DELETED. */
    private void remove(Order o, Order.Line l) {
        if ("SALES".equals(l.type)) {
            server.floor.giveBack(l.productId, l.qty);
        }
        if ("NEW".equals(l.status)) {
            o.lines.remove(l);
        } else {
            l.status = "DELETED";
        }
    }

    /**
     * pm a=60 (relative) / a=61 (absolute) si, d[, idtxt]: each selected part of a line gets the
     * amount d (absolute) or changes by d. Less of a sent line needs the right "dp".
     */
    private void changeAmounts(PosServer.Req r, Order o, boolean absolute) throws Exception {
        BigDecimal d = number(r, "d");
        List<Order.Line> lines = new ArrayList<>();
        List<BigDecimal> amounts = new ArrayList<>();
        for (JsonElement e : list(r.q("si"))) {
            JsonObject sel = e.getAsJsonObject();
            Order.Line l = o.line(sel.get("i").getAsLong());
            if (l == null || !o.live(l)) {
                throw refuse("This item is no longer in the order");
            }
            BigDecimal to = absolute ? l.qty.subtract(sel.get("c").getAsBigDecimal()).add(d) : l.qty.add(d);
            if (to.compareTo(l.qty) < 0 && !"NEW".equals(l.status)) {
                deny(r, "dp");
            }
            lines.add(l);
            amounts.add(to.max(BigDecimal.ZERO));
        }
        for (int i = 0; i < lines.size(); i++) {
            Order.Line l = lines.get(i);
            BigDecimal more = amounts.get(i).subtract(l.qty);
            if (amounts.get(i).signum() == 0) {
                remove(o, l);
                continue;
            }
            if ("SALES".equals(l.type)) {
                server.floor.take(l.productId, more);
            }
            if (more.signum() > 0 && !"NEW".equals(l.status)) {
                o.lines.add(copy(o, l, more));
            } else {
                l.qty = amounts.get(i);
            }
        }
    }

    /** pm a=65: takes back the last item ordered and not yet sent. */
    private Object removeLast(PosServer.Req r) throws Refused {
        Order o = current(r);
        for (int i = o.lines.size() - 1; i >= 0; i--) {
            Order.Line l = o.lines.get(i);
            if ("NEW".equals(l.status) && "SALES".equals(l.type)) {
                remove(o, l);
                return orderData(r.session, o, false);
            }
        }
        return obj("error", "no item that wasn't sent yet");
    }

    /** pm a=72: the discounts of the data. */
    private JsonArray discounts() {
        JsonArray list = new JsonArray();
        for (JsonElement e : store.array("discounts")) {
            JsonObject d = e.getAsJsonObject();
            list.add(obj("id", Store.id(d), "amount", Store.str(d, "amount", "0"), "percentage", Store.bool(d, "percentage"),
                    "dtxt", Store.str(d, "text", ""), "e", Store.bool(d, "editable"), "grp", 0,
                    "type", Store.str(d, "type", "DEFINED")));
        }
        return list;
    }

    /**
     * pm a=71 d, p, si[, dt][, idtxt]: a discount on the selected lines, or on the order when none
     * is selected; 0 takes it away (no right needed). A free discount needs "gfd", one of the data "gxd".
     */
    private void discount(PosServer.Req r, Order o) throws Exception {
        JsonObject defined = store.byId("discounts", r.l("dt", 0));
        BigDecimal d = number(r, "d");
        if (d.signum() != 0) {
            deny(r, defined == null || "FREE".equals(Store.str(defined, "type", "")) ? "gfd" : "gxd");
        }
        boolean percent = r.b("p");
        if (d.signum() < 0 || (percent && d.compareTo(new BigDecimal(100)) > 0)) {
            throw refuse("A discount can't be " + d + (percent ? "%" : ""));
        }
        BigDecimal set = d.signum() == 0 ? null : d;
        JsonArray si = list(r.q("si"));
        if (si.size() == 0) {
            if (!percent && d.compareTo(o.subtotal()) > 0) {
                throw refuse("The discount is more than the order's amount");
            }
            o.discount = set;
            o.discountPercent = percent;
            return;
        }
        List<Order.Line> lines = new ArrayList<>();
        for (JsonElement e : si) {
            Order.Line l = o.line(e.getAsJsonObject().get("i").getAsLong());
            if (l == null || !o.live(l)) {
                throw refuse("This item is no longer in the order");
            }
            if (!percent && d.compareTo(l.gross(o.priceFactor)) > 0) {
                throw refuse("The discount is more than the amount of " + l.title);
            }
            lines.add(l);
        }
        for (Order.Line l : lines) {
            l.discount = set;
            l.discountPercent = percent;
        }
    }

    /** A relation (one of the data's customer accounts) linked to the order; null unlinks. */
    private void relation(Order o, String id) throws Refused {
        JsonObject rel = null;
        for (JsonElement e : store.array("customerAccounts")) {
            if (Store.str(e.getAsJsonObject(), "id", "").equals(id)) {
                rel = e.getAsJsonObject();
            }
        }
        if (id != null && rel == null) {
            throw refuse("Unknown relation " + id);
        }
        o.relationId = id;
        o.relationName = rel == null ? null : Store.str(rel, "name", "");
    }

    /** pm a=800 key: the relations whose name holds the key or whose number is the key. */
    private Object findRelations(PosServer.Req r) {
        String key = r.q2("key") == null ? "" : r.q2("key").toLowerCase();
        JsonArray found = new JsonArray();
        for (JsonElement e : store.array("customerAccounts")) {
            JsonObject rel = e.getAsJsonObject();
            String name = Store.str(rel, "name", "");
            if (name.toLowerCase().contains(key) || Store.str(rel, "id", "").equals(key)) {
                found.add(obj("i", Store.str(rel, "id", ""), "n", obj("n", name)));
            }
        }
        JsonObject re = new JsonObject();
        re.add("r", found);
        JsonObject o = new JsonObject();
        o.add("re", re);
        return o;
    }

    /** pm a=1130 c: a scanned code is a product's EAN (one is ordered) or a relation's number. */
    private void evaluateCode(PosServer.Req r, Order o) throws Exception {
        String code = r.q("c");
        for (JsonObject item : store.items.values()) {
            if (code != null && code.equals(Store.str(item, "ean", null))) {
                order(r, o, item, BigDecimal.ONE);
                return;
            }
        }
        try {
            relation(o, code);
        } catch (Refused e) {
            throw refuse("Unknown code " + code);
        }
    }

    private void printer(PosServer.Req r) throws Refused {
        String ldn = r.q("printer");
        for (JsonElement e : store.array("printers")) {
            if (Store.str(e.getAsJsonObject(), "ldn", "").equals(ldn)) {
                return;
            }
        }
        if (ldn != null && !ldn.isEmpty()) {
            throw refuse("Unknown printer " + ldn);
        }
    }

    private static Order.Line deposit(Order o, long packageId) {
        if (o != null) {
            for (Order.Line l : o.lines) {
                if ("RECYCLING".equals(l.type) && l.productId == packageId && o.live(l)) {
                    return l;
                }
            }
        }
        return null;
    }

    /** pm a=155 s=[{"i":package,"c":count}]: returned packages; their deposit is paid back. */
    private void deposits(PosServer.Req r, Order o) throws Exception {
        for (JsonElement e : list(r.q("s"))) {
            JsonObject x = e.getAsJsonObject();
            JsonObject p = store.byId("packages", x.get("i").getAsLong());
            if (p == null) {
                throw refuse("Unknown package");
            }
            Order.Line l = deposit(o, Store.id(p));
            BigDecimal count = x.get("c").getAsBigDecimal();
            if (l != null && count.signum() == 0) {
                remove(o, l);
            } else if (l != null) {
                l.qty = count;
            } else if (count.signum() > 0) {
                l = newLine(o, Store.id(p), Store.str(p, "txt", ""), count, Store.money(p, "price").negate());
                l.type = "RECYCLING";
                o.lines.add(l);
            }
        }
    }

    /**
     * pm a=190 f (target), fm (source), np[, loadNewOrder][, orderID][, si][, idtxt]: moves the
     * current order, or the selected part of it into a new order, to another table.
     */
    private Object move(PosServer.Req r) throws Exception {
        deny(r, "mo");
        Order o = current(r);
        long target = r.l("f", 0);
        JsonObject table = store.areas.get(target);
        if (table == null || Floor.type(table) != Floor.TABLE) {
            throw refuse("Unknown table " + target);
        }
        int persons = r.i("np", 0);
        Order moved = o;
        if (r.q("si") != null) {
            moved = new Order(ids.incrementAndGet(), target, persons);
            moved.staff = o.staff;
            moved.deals = o.deals;
            moved.rounds = o.rounds;
            for (JsonElement e : list(r.q("si"))) {
                JsonObject sel = e.getAsJsonObject();
                Order.Line l = o.line(sel.get("i").getAsLong());
                BigDecimal c = sel.get("c").getAsBigDecimal();
                if (l == null || !o.live(l)) {
                    continue;
                }
                if (c.compareTo(l.qty) >= 0) {
                    o.lines.remove(l);
                    moved.lines.add(l);
                } else {
                    Order.Line part = copy(o, l, c);
                    part.status = l.status;
                    part.seq = l.seq;
                    l.qty = l.qty.subtract(c);
                    moved.lines.add(part);
                }
            }
            all.put(moved.id, moved);
            if (o.lines.isEmpty()) {
                all.remove(o.id);
                r.session.order = moved;
            }
        }
        moved.areaId = target;
        if (persons > 0) {
            moved.persons = persons;
        }
        return obj("newordid", moved.id);
    }

    /** pm a=195 f[, sf=[{"i":table}]]: the open orders of the tables become one order on table f. */
    private Object merge(PosServer.Req r) throws Refused {
        long target = r.l("f", 0);
        List<Order> orders = openAt(target);
        for (JsonElement e : list(r.q("sf"))) {
            long from = e.getAsJsonObject().get("i").getAsLong();
            if (from != target) {
                orders.addAll(openAt(from));
            }
        }
        if (orders.isEmpty()) {
            throw refuse("There is no order to merge");
        }
        Order into = orders.get(0);
        into.areaId = target;
        for (Order o : orders.subList(1, orders.size())) {
            into.lines.addAll(o.lines);
            into.persons += o.persons;
            into.rounds = Math.max(into.rounds, o.rounds);
            all.remove(o.id);
        }
        r.session.order = into;
        r.session.areaId = target;
        return orderData(r.session, into, false);
    }

    /** OD of the session's current order; an empty object when there is none. */
    JsonObject orderData(Session s) {
        return s.order == null ? new JsonObject() : orderData(s, s.order, false);
    }

    JsonObject orderData(Session s, Order o, boolean withDeleted) {
        JsonObject od = new JsonObject();
        JsonObject area = store.areas.get(o.areaId);
        JsonObject head = obj("fs", Store.str(area, "title", ""), "fid", o.areaId, "id", o.id, "np", o.persons,
                "pc", o.rounds, "ot", o.description, "tai", o.pager, "cc", o.closable() ? 1 : 0, "paying", o.paying,
                "closed", o.closed, "fiscalCodeRegistered", !o.privateCode.isEmpty(), "shippingtime", o.supplyTime,
                "salestype", o.salesType, "created", o.created, "cts", time(o.created), "needscommit", o.needsCommit());
        if (o.closedAt > 0) {
            head.addProperty("et", time(o.closedAt));
        }
        od.add("o", head);
        JsonArray lines = new JsonArray();
        JsonArray levels = new JsonArray();
        List<Order.Promotion> promotions = o.promotions();
        for (Order.Line l : o.lines) {
            if ((withDeleted || o.live(l)) && promotions.stream().noneMatch(p -> p.lines.contains(l))) {
                lines.add(line(s, o, l));
            }
        }
        for (Order.Promotion p : promotions) {
            lines.add(promotion(s, o, p));
        }
        JsonObject v = new JsonObject();
        v.add("order", lines);
        od.add("v", v);
        JsonObject t = obj("t", obj("a", s.money(o.total())), "p", obj("bd", s.money(o.total())));
        if (o.discount != null) {
            t.add("d", obj("v", o.discountPercent ? s.qty(o.discount) : s.money(o.discount), "p", o.discountPercent));
            t.add("discount", obj("display", obj("order1", "Discount", "order4", s.money(o.discountAmount().negate()))));
        }
        od.add("t", t);
        for (JsonElement e : store.array("serviceLevels")) {
            long id = Store.id(e.getAsJsonObject());
            levels.add(obj("i", id, "t", Store.str(e.getAsJsonObject(), "title", ""),
                    "a", o.lines.stream().anyMatch(l -> o.live(l) && l.serviceLevel == id)));
        }
        od.add("sl", levels);
        if (o.serviceLevel != 0) {
            od.addProperty("currentServiceLevel", o.serviceLevel);
        }
        if (o.relationId != null) {
            od.add("r", obj("id", o.relationId, "name", o.relationName));
        }
        od.addProperty("pl", o.priceLevel);
        server.payments.decorate(s, o, od);
        return od;
    }

    private static JsonObject line(Session s, Order o, Order.Line l) {
        JsonObject j = obj("type", l.type, "i", l.id, "n", s.money(l.unitPrice(o.priceFactor)), "c", s.qty(l.qty),
                "ut", l.unit, "r", l.seq, "status", l.status, "sl", l.serviceLevel);
        j.add("st", notes(s, l.note, l.options));
        String discount = "";
        if (l.discount != null) {
            discount = l.discountPercent ? s.qty(l.discount) + "%" : "-" + s.money(l.discount);
            j.addProperty("dip", l.discountPercent);
            j.addProperty("dp", l.discountPercent ? s.qty(l.discount) : s.money(l.discount));
            j.addProperty("dv", discount);
        }
        if (l.courses != null) {
            j.addProperty("fm", true);
            j.addProperty("productid", l.productId);
            j.addProperty("isfullyordered", l.courses.size() >= l.courseCount);
            JsonArray courses = new JsonArray();
            for (Order.Option c : l.courses) {
                JsonObject course = obj("status", l.status, "french_menu", c.course, "productid", c.id, "t", c.title);
                course.add("st", notes(s, c.note, c.options));
                course.add("display", obj("order1", c.title));
                courses.add(course);
            }
            j.add("frenchMenuItems", courses);
        }
        j.add("display", obj("order1", l.title, "order2", s.qty(l.qty), "order3", discount,
                "order4", s.money(l.amount(o.priceFactor))));
        return j;
    }

    /** A PROMOTION line: the deal with its lines inside, less its discount. */
    private static JsonObject promotion(Session s, Order o, Order.Promotion p) {
        JsonArray items = new JsonArray();
        BigDecimal amount = p.discount.negate();
        for (Order.Line l : p.lines) {
            items.add(line(s, o, l));
            amount = amount.add(l.amount(o.priceFactor));
        }
        JsonObject j = obj("type", "PROMOTION", "i", PROMOTION_IDS + Store.id(p.deal),
                "promotionType", Store.str(p.deal, "type", "COMBIDEAL"), "clr", p.deal.has("color") ? p.deal.get("color").getAsInt() : 0,
                "status", p.lines.stream().anyMatch(l -> "NEW".equals(l.status)) ? "NEW" : "CONFIRMED",
                "c", s.qty(p.sets), "myDiscount", s.money(p.discount));
        j.add("items", items);
        j.add("display", obj("order1", Store.str(p.deal, "title", ""), "order2", s.qty(p.sets),
                "order3", "-" + s.money(p.discount), "order4", s.money(amount)));
        return j;
    }

    /** The "st" list: a note, then the extra options. */
    private static JsonArray notes(Session s, String note, List<Order.Option> options) {
        JsonArray st = new JsonArray();
        if (!note.isEmpty()) {
            st.add(obj("n", true, "t", note));
        }
        for (Order.Option x : options) {
            JsonObject opt = obj("n", false, "id", x.id, "t", x.title, "c", x.qty, "myPrice", s.money(x.price));
            opt.add("display", obj("order1", x.title, "order2", String.valueOf(x.qty), "order4", s.money(x.price)));
            st.add(opt);
        }
        return st;
    }
}
