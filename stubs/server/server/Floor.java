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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static server.PosServer.obj;

final class Floor {
    static final int AREA = 32;
    static final int TABLE = 64;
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
        server.on("pm", 32, this::tablesByNumber);
        server.on("pm", 12, this::menuTree);
        server.on("pm", 13, this::stockData);
        // No tap installation in the data: no tap values.
        server.on("pm", 14, r -> {
            JsonObject o = obj("d", r.l("d", 0));
            o.add("data", new JsonArray());
            return o;
        });
    }

    private static int type(JsonObject area) {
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
     * pm a=1 (all children), a=3 (the tables with open orders), a=11 (the rooms only): the area
     * with its children, and its table plan where its tables have positions.
     */
    private Object areaData(PosServer.Req r, int mode) {
        long id = r.l("f", 0);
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
            if ((mode == 3 && open.isEmpty()) || (mode == 11 && type(child) != AREA)) {
                continue;
            }
            JsonObject item = obj("i", cid, "p", id, "t", Store.str(child, "title", ""), "ft", type(child),
                    "ot", open.isEmpty() ? "" : open.get(0).description, "al", 0, "ol", occupied(cid),
                    "sl", seats(child), "mroot", menuOf(cid), "oc", open.size(),
                    "cc", children(child).size() > 0 ? 1 : 0, "aul", false, "csl", 0, "nosl", 0, "rn", "",
                    "dt", open.isEmpty() ? 0 : (int) ((System.currentTimeMillis() - open.get(0).created) / 60000),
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
        int offset = r.i("offset", 0);
        java.util.List<Order> found = new java.util.ArrayList<>();
        for (Order o : server.orders.all.values()) {
            if (o.areaId == id && o.closed == closed) {
                found.add(o);
            }
        }
        found.sort((a, b) -> Long.compare(a.id, b.id));
        JsonArray items = new JsonArray();
        Session s = r.session;
        for (int i = offset; i < Math.min(found.size(), offset + PAGE); i++) {
            Order o = found.get(i);
            items.add(obj("id", o.id, "gt", s.money(o.total()), "fid", o.areaId, "np", o.persons,
                    "st", Orders.time(o.created), "ot", o.description,
                    "fs", Store.str(store.areas.get(o.areaId), "title", ""), "stf", o.staff, "closed", o.closed,
                    "created", o.created));
        }
        JsonObject oh = obj("prevOffset", offset > 0 ? Math.max(0, offset - PAGE) : -1,
                "nextOffset", offset + PAGE < found.size() ? offset + PAGE : -1);
        oh.add("oh", items);
        return obj("oh", oh);
    }

    /** pm a=12 i: a menu; categories carry their products, products their price and kind. */
    private Object menuTree(PosServer.Req r) {
        JsonObject menu = store.items.get(r.l("i", 0));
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
}
