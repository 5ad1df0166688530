/*
 * Part of the replacement for the POS server that can't be had: the area tree with its tables and
 * table plans (FuturePosAreaService's AreaDataReaderTask reads it), the open orders of a table, and
 * the menu tree with stock (FuturePosMenuService's MenuTreeReaderTask).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static server.PosServer.obj;

final class Floor {
    static final int AREA = 32;
    static final int TABLE = 64;
    static final int ROOM = 148;
    private static final int PAGE = 20;

    private final PosServer server;
    private final Store store;
    /** Stock by product, and when it last changed. */
    final Map<Long, Integer> stock = new ConcurrentHashMap<>();
    final Map<Long, Long> stockChanged = new ConcurrentHashMap<>();

    Floor(PosServer server) {
        this.server = server;
        this.store = server.store;
        for (JsonObject item : store.items.values()) {
            if (item.has("stock")) {
                stock.put(Store.id(item), item.get("stock").getAsInt());
                stockChanged.put(Store.id(item), 1L);
            }
        }
        server.on("pm", 1, r -> areaData(r, 1));
        server.on("pm", 3, r -> areaData(r, 3));
        server.on("pm", 11, r -> areaData(r, 11));
        server.on("pm", 101, this::childPlans);
        // Select an area as current.
        server.on("pm", 2, r -> {
            r.session.areaId = r.l("f", 0);
            return new JsonObject();
        });
        server.on("pm", 90, this::ordersOfArea);
        // pm a=91 m=4, ro, offset: the closed orders, to reopen or reprint.
        server.on("pm", 91, r -> {
            List<Order> closed = new ArrayList<>();
            for (Order o : server.orders.all.values()) {
                if (o.closed) {
                    closed.add(o);
                }
            }
            return summary(r.session, closed, r.i("offset", 0));
        });
        // Mark the table of the current order as serviced: its timer starts again.
        server.on("pm", 35, r -> {
            if (r.session.order != null) {
                r.session.order.serviced = System.currentTimeMillis();
            }
            return null;
        });
        server.on("pm", 32, this::tablesByNumber);
        server.on("pm", 12, this::menuTree);
        server.on("pm", 13, this::stockData);
        server.on("pm", 16, this::frenchMenuTree);
        server.on("pm", 26, this::optionsTree);
        server.on("pm", 500, this::search);
        // No tap installation in the data: no tap values.
        server.on("pm", 14, r -> {
            JsonObject o = obj("d", r.l("d", 0));
            o.add("data", new JsonArray());
            return o;
        });
    }

    static int type(JsonObject area) {
        return area.has("type") ? area.get("type").getAsInt() : AREA;
    }

    private static JsonArray children(JsonObject node) {
        JsonArray c = node.getAsJsonArray("children");
        return c != null ? c : new JsonArray();
    }

    /** The menu of an area: its own, or its nearest parent's. */
    long menuOf(long areaId) {
        for (Long id = areaId; id != null && store.areas.containsKey(id); id = store.areaParent.get(id)) {
            JsonObject a = store.areas.get(id);
            if (a.has("menu")) {
                return a.get("menu").getAsLong();
            }
        }
        return 0;
    }

    /**
     * pm a=1 (all children), a=3 (the tables with open orders), a=11 (the areas and hotel rooms):
     * the area with its children, and its table plan where its tables have positions.
     */
    private Object areaData(PosServer.Req r, int mode) {
        // f=0: the top of the tree (findArea of an area without parent asks so)
        long id = r.l("f", 0) == 0 ? store.number("rootArea", 0) : r.l("f", 0);
        JsonObject area = store.areas.get(id);
        if (area == null) {
            return PosServer.error("Unknown area " + id, "WARNING");
        }
        JsonObject base = obj("i", id, "p", store.areaParent.get(id), "t", Store.str(area, "title", ""),
                "ol", occupied(id), "sl", seats(area), "mroot", menuOf(id), "oc", server.orders.openAt(id).size(),
                "aul", false);
        JsonArray list = new JsonArray();
        JsonArray drawables = new JsonArray();
        for (JsonElement e : children(area)) {
            JsonObject child = e.getAsJsonObject();
            long cid = Store.id(child);
            List<Order> open = server.orders.openAt(cid);
            if ((mode == 3 && open.isEmpty()) || (mode == 11 && type(child) != AREA && type(child) != ROOM)) {
                continue;
            }
            JsonObject item = obj("i", cid, "p", id, "t", Store.str(child, "title", ""), "ft", type(child),
                    "ot", open.isEmpty() ? "" : open.get(0).description, "al", 0, "ol", occupied(cid),
                    "sl", seats(child), "mroot", menuOf(cid), "oc", open.size(),
                    "cc", children(child).size() > 0 ? 1 : 0, "aul", false, "csl", open.isEmpty() ? 0 : (int) open.get(0).serviceLevel,
                    "nosl", open.isEmpty() ? 0 : store.array("serviceLevels").size(),
                    "rn", open.isEmpty() || open.get(0).relationName == null ? "" : open.get(0).relationName,
                    "dt", open.isEmpty() ? 0 : (int) ((System.currentTimeMillis() - open.get(0).serviced) / 60000),
                    "qr", false, "op", false);
            list.add(item);
            JsonArray plan = child.getAsJsonArray("plan");
            if (plan != null) {
                drawables.add(obj("drawableType", "table", "id", (int) cid, "tableId", cid,
                        "x", plan.get(0).getAsInt(), "y", plan.get(1).getAsInt(), "width", plan.get(2).getAsInt(),
                        "height", plan.get(3).getAsInt(), "image", plan.get(4).getAsString(), "rotationAngle", 0,
                        "ZIndex", 1, "text", Store.str(child, "title", ""), "fontSize", 24,
                        "fontColor", 0xFF000000, "textOffsetX", 0, "textOffsetY", 0));
            }
        }
        base.add("c", list);
        JsonObject answer = new JsonObject();
        answer.add("fa", obj("f", base));
        if (drawables.size() > 0) {
            JsonObject plan = obj("backgroundImage", Store.str(area, "background", ""));
            plan.add("drawables", drawables);
            answer.add("tablePlan", plan);
        }
        return answer;
    }

    private int occupied(long areaId) {
        int n = 0;
        for (Order o : server.orders.openAt(areaId)) {
            n += o.persons;
        }
        return n;
    }

    /** A table's seats; an area's are those of its tables. */
    private static int seats(JsonObject area) {
        if (area.has("seats")) {
            return area.get("seats").getAsInt();
        }
        int n = 0;
        for (JsonElement c : children(area)) {
            n += seats(c.getAsJsonObject());
        }
        return n;
    }

    /** pm a=101: the table plans below an area (its rooms whose tables have positions). */
    private Object childPlans(PosServer.Req r) {
        long id = r.l("f", 0);
        JsonArray list = new JsonArray();
        JsonObject area = store.areas.get(id);
        for (JsonElement e : area == null ? new JsonArray() : children(area)) {
            JsonObject child = e.getAsJsonObject();
            for (JsonElement t : children(child)) {
                if (t.getAsJsonObject().has("plan")) {
                    list.add(obj("facilityId", Store.id(child), "id", Store.id(child),
                            "name", Store.str(child, "title", "")));
                    break;
                }
            }
        }
        return list;
    }

    /** pm a=32 fn: the tables whose name is that number. */
    private Object tablesByNumber(PosServer.Req r) {
        String number = r.q("fn");
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, JsonObject> e : store.areas.entrySet()) {
            JsonObject t = e.getValue();
            if (type(t) == TABLE && Store.str(t, "title", "").equals(number)) {
                long id = e.getKey();
                List<Order> open = server.orders.openAt(id);
                list.add(obj("f", obj("i", id, "t", number, "p", store.areaParent.get(id), "sl", seats(t),
                        "ol", occupied(id), "al", 0, "oc", open.size(), "cc", 0, "op", false, "mroot", menuOf(id))));
            }
        }
        return list;
    }

    /** pm a=90 f, m (2 open, 4 closed), offset: the orders of a table, a page at a time. */
    private Object ordersOfArea(PosServer.Req r) {
        long id = r.l("f", 0);
        boolean closed = r.i("m", 2) == 4;
        List<Order> found = new ArrayList<>();
        for (Order o : server.orders.all.values()) {
            if (o.areaId == id && o.closed == closed) {
                found.add(o);
            }
        }
        return summary(r.session, found, r.i("offset", 0));
    }

    /** A page of order summaries (AOS). */
    private Object summary(Session s, List<Order> found, int offset) {
        found.sort((a, b) -> Long.compare(a.id, b.id));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + PAGE); i++) {
            Order o = found.get(i);
            items.add(obj("id", o.id, "gt", s.money(o.total()), "fid", o.areaId, "np", o.persons,
                    "st", Orders.time(o.created), "ot", o.description,
                    "fs", Store.str(store.areas.get(o.areaId), "title", ""), "stf", o.staff, "closed", o.closed,
                    "maybereopened", o.closed, "rn", o.relationName == null ? "" : o.relationName,
                    "created", o.created));
        }
        JsonObject oh = obj("prevOffset", offset > 0 ? Math.max(0, offset - PAGE) : -1,
                "nextOffset", offset + PAGE < found.size() ? offset + PAGE : -1);
        oh.add("oh", items);
        return obj("oh", oh);
    }

    /**
     * pm a=12 i: a menu; categories carry their products, products their price and kind. Menu id 0
     * (a client area that came without one, as the start-order client action's) is the menu of the
     * session's current area.
     */
    private Object menuTree(PosServer.Req r) {
        JsonObject menu = store.items.get(r.l("i", 0) != 0 ? r.l("i", 0) : menuOf(r.session.areaId));
        if (menu == null) {
            return PosServer.error("Unknown menu " + r.q("i"), "WARNING");
        }
        return obj("m", obj("m", menuItem(menu, r.session)));
    }

    private JsonObject menuItem(JsonObject item, Session s) {
        JsonObject o = obj("i", Store.id(item), "t", Store.str(item, "title", ""));
        if (item.has("color")) {
            o.addProperty("clr", item.get("color").getAsInt());
        }
        if (item.has("children")) {
            o.addProperty("s", store.itemParent.get(Store.id(item)) == 0 ? 0x200 : 0x1);
            JsonArray c = new JsonArray();
            for (JsonElement e : children(item)) {
                c.add(menuItem(e.getAsJsonObject(), s));
            }
            o.add("c", c);
            return o;
        }
        int bits = 0x2;
        if (item.has("options")) {
            bits |= 0x400;
        }
        if (Store.bool(item, "openPrice")) {
            bits |= 0x800;
        }
        if (item.has("courses")) {
            bits |= 0x2000;
        }
        o.addProperty("s", bits);
        BigDecimal price = Store.money(item, "price");
        if (price != null) {
            o.addProperty("tp", s.money(price));
        }
        if (item.has("unit")) {
            o.addProperty("upt", Store.str(item, "unit", ""));
        }
        return o;
    }

    /** pm a=13 d: the stock that changed since d (all of it for d=0). */
    private Object stockData(PosServer.Req r) {
        long since = r.l("d", 0);
        long now = System.currentTimeMillis();
        JsonArray data = new JsonArray();
        for (Map.Entry<Long, Integer> e : stock.entrySet()) {
            if (stockChanged.get(e.getKey()) > since) {
                int n = e.getValue();
                data.add(obj("i", e.getKey(), "stock", n, "al", n < 0 ? 0 : n == 0 ? 2 : n < 5 ? 1 : 0, "dsr", false));
            }
        }
        JsonObject o = obj("d", now);
        o.add("data", data);
        return o;
    }

    /** Takes an amount of a product from its stock (a negative one gives it back); no more than there is. */
    synchronized void take(long productId, BigDecimal qty) throws Orders.Refused {
        Integer n = stock.get(productId);
        int q = qty.setScale(0, RoundingMode.UP).intValue();
        if (n == null || q == 0) {
            return;
        }
        if (q > n) {
            throw Orders.refuse("Only " + Math.max(n, 0) + " left of " + Store.str(store.items.get(productId), "title", ""));
        }
        stock.put(productId, n - q);
        stockChanged.put(productId, System.currentTimeMillis());
        server.events.pushAll("STOCK_UPDATE");
    }

    synchronized void giveBack(long productId, BigDecimal qty) {
        Integer n = stock.get(productId);
        if (n != null) {
            stock.put(productId, n + qty.setScale(0, RoundingMode.UP).intValue());
            stockChanged.put(productId, System.currentTimeMillis());
            server.events.pushAll("STOCK_UPDATE");
        }
    }

    /** An extra option (a choice of a product's options or of the order-wide ones) by id. */
    JsonObject choice(long id) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject item : store.items.values()) {
            all.add(item.getAsJsonObject("options"));
        }
        all.add(store.data.getAsJsonObject("orderOptions"));
        for (JsonObject options : all) {
            for (JsonElement c : options == null ? new JsonArray() : options.getAsJsonArray("choices")) {
                if (Store.id(c.getAsJsonObject()) == id) {
                    return c.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** pm a=26 c: the options of a product, c=0 the order-wide ones (an order row's); {} when there are none. */
    private Object optionsTree(PosServer.Req r) {
        long id = r.l("c", 0);
        JsonObject item = store.items.get(id);
        JsonObject options = id == 0 ? store.data.getAsJsonObject("orderOptions")
                : item == null ? null : item.getAsJsonObject("options");
        if (options == null) {
            return new JsonObject();
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : options.getAsJsonArray("choices")) {
            JsonObject c = e.getAsJsonObject();
            list.add(obj("item", Store.id(c), "title", Store.str(c, "title", ""), "min", 0, "max", 1));
        }
        JsonObject m = obj("item", id, "title", Store.str(options, "title", ""),
                "min", options.get("min").getAsInt(), "max", options.get("max").getAsInt());
        m.add("options", list);
        return obj("m", m);
    }

    /** pm a=16 i[, pi]: a French menu, its courses with the products to choose from. */
    private Object frenchMenuTree(PosServer.Req r) {
        JsonObject item = store.items.get(r.l("i", 0));
        if (item == null || !item.has("courses")) {
            return PosServer.error("Not a menu: " + r.q("i"), "WARNING");
        }
        JsonArray courses = new JsonArray();
        for (JsonElement e : item.getAsJsonArray("courses")) {
            JsonObject course = e.getAsJsonObject();
            JsonArray choices = new JsonArray();
            for (JsonElement p : course.getAsJsonArray("items")) {
                choices.add(menuItem(store.items.get(p.getAsLong()), r.session));
            }
            JsonObject c = obj("i", Store.id(course), "t", Store.str(course, "title", ""), "s", 0x1);
            c.add("c", choices);
            courses.add(c);
        }
        JsonObject root = obj("i", Store.id(item), "t", Store.str(item, "title", ""), "s", 0x200);
        root.add("c", courses);
        return obj("m", obj("m", root));
    }

    /**
     * pm a=500 s1, st: products by T9 keys (the start of their title's keys), by EAN (the start of
     * their code) or by text in their title; "srch" holds what the query is matched against.
     */
    private Object search(PosServer.Req r) {
        String query = r.q("s1") == null ? "" : r.q("s1").toLowerCase();
        String mode = r.q("st");
        JsonArray found = new JsonArray();
        for (JsonObject item : store.items.values()) {
            if (item.has("children") || store.itemParent.get(Store.id(item)) == 0) {
                continue;
            }
            String title = Store.str(item, "title", "");
            String symbols = "T9".equals(mode) ? t9(title) : "EAN".equals(mode) ? Store.str(item, "ean", "") : title;
            if ("PRODUCT".equals(mode) ? symbols.toLowerCase().contains(query) : symbols.startsWith(query)) {
                JsonObject o = menuItem(item, r.session);
                o.addProperty("srch", symbols);
                found.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("sr", found);
        return o;
    }

    private static String t9(String text) {
        StringBuilder keys = new StringBuilder();
        for (char c : text.toLowerCase().toCharArray()) {
            int i = "abcdefghijklmnopqrstuvwxyz".indexOf(c);
            if (i >= 0) {
                keys.append("22233344455566677778889999".charAt(i));
            } else if (c == ' ') {
                keys.append('0');
            }
        }
        return keys.toString();
    }
}
