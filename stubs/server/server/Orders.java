/*
 * Part of the replacement for the POS server that can't be had: orders in memory and the order
 * data (OD) the client reads (JSONParser.internalParseOrderData).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static server.PosServer.obj;

final class Orders {
    private final PosServer server;
    final Map<Long, Order> all = new ConcurrentHashMap<>();
    final AtomicLong ids = new AtomicLong(5000);

    Orders(PosServer server) {
        this.server = server;
        // Create an order on a table and make it current; then read it.
        server.on("pm", 30, r -> {
            Order o = new Order(ids.incrementAndGet(), r.l("f", 0), r.i("o", 0));
            o.staff = Store.str(r.session.user, "name", "");
            all.put(o.id, o);
            r.session.areaId = o.areaId;
            r.session.order = o;
            return null;
        });
        server.on("pm", 10, r -> orderData(r.session));
        server.on("pm", 40, this::select);
        server.on("pm", 80, r -> orderData(r.session));
        // Cancel the payment in progress on the current order.
        server.on("pm", 55, r -> {
            if (r.session.order != null) {
                r.session.order.paying = false;
            }
            return null;
        });
    }

    /** Makes an open order current (pm a=40 f, i). */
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

    static String time(long millis) {
        return new SimpleDateFormat("HH:mm").format(new Date(millis));
    }

    /** OD of the session's current order; an empty object when there is none. */
    JsonObject orderData(Session s) {
        Order o = s.order;
        JsonObject od = new JsonObject();
        if (o == null) {
            return od;
        }
        JsonObject area = server.store.areas.get(o.areaId);
        od.add("o", obj("fs", Store.str(area, "title", ""), "fid", o.areaId, "id", o.id, "np", o.persons,
                "pc", o.rounds, "ot", o.description, "cc", o.lines.isEmpty() ? 1 : 0, "paying", o.paying,
                "closed", o.closed, "created", o.created, "cts", time(o.created), "needscommit", o.needsCommit()));
        JsonArray lines = new JsonArray();
        for (Order.Line l : o.lines) {
            if ("DELETED".equals(l.status)) {
                continue;
            }
            JsonObject line = obj("type", "SALES", "i", l.id, "n", s.money(l.price), "c", s.qty(l.qty),
                    "r", l.seq, "status", l.status);
            line.add("display", obj("order1", s.qty(l.qty), "order2", l.title, "order4", s.money(l.amount())));
            lines.add(line);
        }
        JsonObject v = new JsonObject();
        v.add("order", lines);
        od.add("v", v);
        od.add("t", obj("t", obj("a", s.money(o.total())), "p", obj("bd", s.money(o.total()))));
        JsonArray levels = new JsonArray();
        for (JsonElement e : server.store.array("serviceLevels")) {
            JsonObject sl = e.getAsJsonObject();
            levels.add(obj("i", Store.id(sl), "t", Store.str(sl, "title", ""), "a", false));
        }
        od.add("sl", levels);
        server.payments.decorate(s, o, od);
        return od;
    }
}
