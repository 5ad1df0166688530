/*
 * Part of the replacement for the POS server that can't be had: payments of the current order
 * (pm a=120/130 and the requests around them), rounding, tips, provisional payments, closing a paid
 * order, cash actions, card balances, the cash drawer, the QR code with the guest's payment, and
 * the Winsale loyalty requests (a=810-812). Payments live in memory beside the orders.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import static server.PosServer.error;
import static server.PosServer.obj;

final class Payments {
    /** Payment method kinds (PaymentMethod.Type codes). */
    static final int CASH = 0x1, EFT = 0x2, INVOICE = 0x10, ROOM = 0x20, LOYALTY = 0x40, ACCOUNT = 0x80, ONLINE = 0x200;

    /** One payment on an order: NEW until committed (PAID), EFT_ONLINE while the terminal works. */
    static final class Payment {
        final long id;
        final JsonObject method;
        final UUID uuid = UUID.randomUUID();
        final long time = System.currentTimeMillis();
        /** What the payment settles of the order, and what the guest handed over beyond it. */
        BigDecimal amount;
        BigDecimal tip = BigDecimal.ZERO;
        BigDecimal change = BigDecimal.ZERO;
        BigDecimal rounding = BigDecimal.ZERO;
        boolean provisional;
        String status = "NEW";
        String relation;

        Payment(long id, JsonObject method, BigDecimal amount) {
            this.id = id;
            this.method = method;
            this.amount = amount;
        }

        boolean pending() {
            return "EFT_ONLINE".equals(status);
        }
    }

    /** A cash-action order (cash action, account deposit or withdrawal): no turnover. */
    static final class CashMove {
        final String account;
        final BigDecimal amount;

        CashMove(String account, BigDecimal amount) {
            this.account = account;
            this.amount = amount;
        }
    }

    private final PosServer server;
    private final Store store;
    final Map<Long, List<Payment>> byOrder = new ConcurrentHashMap<>();
    final Map<Long, CashMove> cashMoves = new ConcurrentHashMap<>();
    /** Payments that reached the server for no open payment (Unexpected payments screen). */
    final List<JsonObject> unexpected = new ArrayList<>();
    /** Gift-card balances by card number; the Winsale loyalty card swiped last, by device. */
    private final Map<String, BigDecimal> cards = new ConcurrentHashMap<>();
    private final Map<String, String> swiped = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(800000);
    final Terminal terminal;

    Payments(PosServer server) {
        this.server = server;
        this.store = server.store;
        this.terminal = new Terminal(server, this);
        for (JsonElement e : store.array("giftCards")) {
            cards.put(Store.str(e.getAsJsonObject(), "card", ""), Store.money(e.getAsJsonObject(), "balance"));
        }
        server.on("pm", 121, r -> paymentData(r.session, new JsonObject()));
        server.on("pm", 120, r -> {
            Order o = current(r);
            if (o == null) {
                return error("There is no order to pay", "WARNING");
            }
            o.paying = true;
            return paymentData(r.session, server.orders.orderData(r.session));
        });
        server.on("pm", 130, this::register);
        server.on("pm", 64, r -> remove(r, r.l("i", 0)));
        server.on("pm", 82, r -> obj("status", status(current(r))));
        server.on("pm", 140, r -> server.sessions.denied(r, "ocd"));
        server.on("pm", 22, r -> store.array("balanceMethods"));
        server.on("pm", 23, r -> {
            Object balance = balance(r);
            return balance instanceof String ? obj("balanceString", balance) : balance;
        });
        server.on("pm", 413, r -> {
            Object balance = balance(r);
            return balance instanceof String ? null : balance;
        });
        server.on("pm", 75, r -> cashActions());
        server.on("pm", 21, this::cashAction);
        server.on("pm", 56, this::cancelCashAction);
        server.on("pm", 810, this::cardSwipe);
        server.on("pm", 811, this::clientInfo);
        server.on("pm", 812, this::clientAction);
        server.on("qr", "", this::guestPays);
        // Printing: no printer here, so a print is checked and answered (the order services' own first).
        onIfAbsent(405, r -> obj("printers", store.array("printers")));
        onIfAbsent(410, r -> current(r) == null ? error("There is no order", "WARNING") : printer(r));
        onIfAbsent(420, r -> {
            JsonObject denied = server.sessions.denied(r, "rt");
            return denied != null ? denied : !server.orders.all.containsKey(r.l("i", 0))
                    ? error("Unknown order", "WARNING") : printer(r);
        });
        server.on("pm", 414, r -> {
            Order o = current(r);
            boolean found = o != null && of(o.id).stream().anyMatch(p -> p.uuid.toString().equals(r.q("uuid")));
            return found ? null : error("There is no such payment to print", "WARNING");
        });
        // Requests the order requests share: a payment in progress takes them, the rest goes on.
        wrap(50, this::commit);
        wrap(55, this::cancel);
        wrap(65, this::removeLast);
        wrap(200, this::close);
    }

    /** A handler that answers when a payment is concerned and otherwise returns null to pass on. */
    private interface Step {
        Object handle(PosServer.Req r, PosServer.Handler next) throws Exception;
    }

    private void wrap(int code, Step step) {
        PosServer.Handler next = server.handlers.get("pm:" + code);
        server.on("pm", code, r -> step.handle(r, next));
    }

    private void onIfAbsent(int code, PosServer.Handler h) {
        if (!server.handlers.containsKey("pm:" + code)) {
            server.on("pm", code, h);
        }
    }

    private Object printer(PosServer.Req r) {
        String ldn = r.q("printer");
        for (JsonElement e : store.array("printers")) {
            if (Store.str(e.getAsJsonObject(), "ldn", "").equals(ldn)) {
                return null;
            }
        }
        return ldn == null ? null : error("Unknown printer " + ldn, "WARNING");
    }

    private static Object pass(PosServer.Req r, PosServer.Handler next, Object fallback) throws Exception {
        return next != null ? next.handle(r) : fallback;
    }

    private static Order current(PosServer.Req r) {
        return r.session == null ? null : r.session.order;
    }

    List<Payment> of(long orderId) {
        return byOrder.computeIfAbsent(orderId, id -> new CopyOnWriteArrayList<>());
    }

    JsonObject method(long id) {
        return store.byId("paymentMethods", id);
    }

    static boolean is(JsonObject method, int kind) {
        return (method.get("flags").getAsInt() & kind) != 0;
    }

    /** What is left to pay: the total less what the accepted payments settle. */
    BigDecimal rest(Order o) {
        BigDecimal rest = o.total();
        for (Payment p : of(o.id)) {
            if (!p.pending()) {
                rest = rest.subtract(p.amount);
            }
        }
        return rest;
    }

    /** The amount payable shown: the rest, never past zero against the order's sign. */
    private BigDecimal payable(Order o) {
        BigDecimal rest = rest(o);
        return rest.signum() * o.total().signum() < 0 ? BigDecimal.ZERO : rest;
    }

    private boolean anyPending(Order o) {
        return of(o.id).stream().anyMatch(Payment::pending);
    }

    private boolean anyProvisional(Order o) {
        return of(o.id).stream().anyMatch(p -> p.provisional);
    }

    /** Settled: nothing left to pay, no terminal at work, no payment that keeps it open. */
    boolean settled(Order o) {
        return payable(o).signum() == 0 && !anyPending(o) && !anyProvisional(o);
    }

    /** Rounds an amount to a method's rounding step (half up), e.g. 12.52 by 0.05 to 12.50. */
    static BigDecimal round(BigDecimal v, BigDecimal step) {
        return v.divide(step, 0, RoundingMode.HALF_UP).multiply(step);
    }

    /**
     * Adds the payments to an order's OD: tender lines, amount payable, rounding, state. A settled
     * order still in payment has a payment to close (ccps); the order can be closed (cc) once that
     * payment is committed.
     */
    void decorate(Session s, Order o, JsonObject od) {
        if (o == null || !od.has("o")) {
            return;
        }
        JsonObject head = od.getAsJsonObject("o");
        boolean settled = settled(o);
        head.addProperty("paying", o.paying);
        head.addProperty("cc", settled && !o.paying ? 1 : 0);
        head.addProperty("ccps", settled && (o.total().signum() != 0 || !of(o.id).isEmpty()));
        if (cashMoves.containsKey(o.id)) {
            head.addProperty("nt", true);
        }
        if (!od.has("v")) {
            od.add("v", obj("order", new JsonArray()));
        }
        if (!od.has("t")) {
            od.add("t", obj("t", obj("a", s.money(o.total()))));
        }
        JsonArray lines = od.getAsJsonObject("v").getAsJsonArray("order");
        BigDecimal provisional = BigDecimal.ZERO;
        for (Payment p : of(o.id)) {
            JsonObject display = obj("order1", Store.str(p.method, "title", ""), "order2", "",
                    "order4", s.money(p.amount.add(p.tip).add(p.change).subtract(p.rounding)));
            JsonArray bottom = new JsonArray();
            if (p.tip.signum() != 0) {
                bottom.add(obj("order1", "Tip", "order4", s.money(p.tip)));
            }
            if (p.rounding.signum() != 0) {
                bottom.add(obj("order1", "Rounding", "order4", s.money(p.rounding)));
            }
            if (p.change.signum() != 0) {
                bottom.add(obj("order1", "Change", "order4", s.money(p.change)));
            }
            display.add("bottomlines", bottom);
            JsonObject line = obj("type", p.provisional ? "PAYMENT" : "TENDER", "i", p.id, "n", s.money(p.amount), "c", "1",
                    "status", p.status, "uuid", p.uuid.toString());
            line.add("display", display);
            lines.add(line);
            if (p.provisional) {
                provisional = provisional.add(p.amount);
            }
        }
        JsonObject t = od.getAsJsonObject("t");
        BigDecimal payable = payable(o);
        t.add("p", obj("bd", s.money(payable)));
        JsonArray vpm = new JsonArray();
        for (JsonElement e : store.array("paymentMethods")) {
            BigDecimal step = Store.money(e.getAsJsonObject(), "rounding");
            if (step != null) {
                BigDecimal rounded = round(payable, step);
                vpm.add(obj("id", Store.id(e.getAsJsonObject()), "rv", s.money(rounded), "rvn", rounded.doubleValue()));
            }
        }
        t.add("vpm", vpm);
        if (provisional.signum() != 0) {
            t.add("provisionalPayments", obj("a", s.money(provisional)));
        }
    }

    /** PD: an OD with the payment methods (te.ti). */
    private JsonObject paymentData(Session s, JsonObject od) {
        JsonArray ti = new JsonArray();
        for (JsonElement e : store.array("paymentMethods")) {
            JsonObject m = e.getAsJsonObject();
            if (Store.bool(m, "hidden")) {
                continue;
            }
            BigDecimal step = Store.money(m, "rounding");
            JsonObject pm = obj("i", Store.id(m), "t", Store.str(m, "title", ""), "scd", Store.bool(m, "calculator"),
                    "rate", "1", "tp", Store.str(m, "icon", ""), "s", m.get("flags").getAsInt(),
                    "cu", step == null ? 0 : step.doubleValue(),
                    "blockPartialPayment", Store.bool(m, "blockPartialPayment"),
                    "supportsEftDeviceOverride", Store.bool(m, "deviceOverride"));
            if (m.has("rootArea")) {
                pm.addProperty("fr", m.get("rootArea").getAsLong());
            }
            ti.add(pm);
        }
        JsonObject te = new JsonObject();
        te.add("ti", ti);
        od.add("te", te);
        return od;
    }

    private static BigDecimal amount(PosServer.Req r, String name) {
        String v = r.q(name);
        return v == null || v.isEmpty() ? BigDecimal.ZERO : new BigDecimal(v);
    }

    /**
     * pm a=130 i (method), e (tendered), c (amount to pay), tip, isOpenOrder, r / ir (relation):
     * registers a payment on the current order. Cash gives change and rounds by its step; other
     * methods may not pay more than the rest; online EFT goes to the card terminal.
     */
    private Object register(PosServer.Req r) {
        Order o = current(r);
        JsonObject method = method(r.l("i", 0));
        if (o == null || o.closed) {
            return error("There is no open order to pay", "WARNING");
        }
        if (method == null) {
            return error("Unknown payment method", "WARNING");
        }
        if (anyPending(o)) {
            return error("The card terminal is still busy with a payment", "WARNING");
        }
        if (r.q("eftDeviceId") != null && store.byId("eftDevices", r.l("eftDeviceId", 0)) == null) {
            return error("Unknown card terminal " + r.q("eftDeviceId"), "WARNING");
        }
        Session s = r.session;
        BigDecimal tendered = amount(r, "e").signum() != 0 ? amount(r, "e") : amount(r, "c");
        BigDecimal tip = amount(r, "tip").max(BigDecimal.ZERO);
        boolean provisional = r.b("isOpenOrder");
        String relation = is(method, ROOM) ? r.q("ir") : r.q("r");
        relation = relation == null || relation.equals("0") ? null : relation;
        // A room payment without a guest is charged to the hotel room picked (f).
        JsonObject room = store.areas.get(r.l("f", 0));
        if (is(method, ROOM) && relation == null && room != null && Floor.type(room) == Floor.ROOM) {
            relation = Store.str(room, "title", "");
        }
        if (relation == null) {
            relation = o.relationId; // else the order's customer
        }
        BigDecimal paid = tendered.subtract(tip);
        BigDecimal rest = rest(o);
        if (rest.signum() == 0 && !provisional) {
            return error("Nothing is left to pay", "WARNING");
        }
        Payment p = new Payment(ids.incrementAndGet(), method, paid);
        p.tip = tip;
        p.provisional = provisional;
        p.relation = relation;
        if (!provisional && paid.abs().compareTo(rest.abs()) > 0 && paid.signum() == rest.signum()) {
            if (!is(method, CASH)) {
                return error(Store.str(method, "title", "") + " can't pay more than the rest of "
                        + s.money(rest), "WARNING");
            }
            p.amount = rest;
        }
        BigDecimal step = Store.money(method, "rounding");
        if (step != null && !provisional && paid.abs().compareTo(round(rest, step).abs()) >= 0) {
            // Cash settles the rest rounded to its step; the difference is booked as rounding.
            p.amount = rest;
            p.rounding = rest.subtract(round(rest, step));
        }
        p.change = paid.subtract(p.amount).add(p.rounding);
        if ((is(method, INVOICE) || is(method, ACCOUNT) || is(method, ROOM)) && relation == null) {
            return error(Store.str(method, "title", "") + " needs a customer", "WARNING");
        }
        // Loyalty points: those of the card linked to the order (the customer accounts are the
        // cards). Without one the client is asked for the card (its dialog's cancel is button 1).
        BigDecimal points = is(method, LOYALTY) && relation != null ? server.side.balanceOf(relation) : null;
        if (is(method, LOYALTY) && points == null) {
            JsonObject pd = paymentData(s, server.orders.orderData(s));
            pd.add("ra", actions(obj("i", "LOYALTY_SWIPE_CARD", "msg",
                    "No loyalty card is linked to the order: swipe it on the order's screen", "di", 1, "bi", 1)));
            return pd;
        }
        if (points != null && p.amount.compareTo(points) > 0) {
            return error("The loyalty card holds only " + s.money(points), "WARNING");
        }
        if (is(method, ACCOUNT)) {
            String refused = server.side.refusesCharge(relation, p.amount, s);
            if (refused != null) {
                return error(refused, "WARNING");
            }
        }
        o.paying = true;
        boolean online = is(method, EFT) && is(method, ONLINE);
        if (online) {
            p.status = "EFT_ONLINE";
        }
        of(o.id).add(p);
        if (online) {
            terminal.pay(r.uid(), o, p);
        } else if (is(method, ACCOUNT)) {
            terminal.charged(r.uid(), p.amount, Store.str(server.side.account(relation), "name", relation));
        }
        JsonObject pd = paymentData(s, server.orders.orderData(s));
        if (online) {
            pd.add("eft", obj("error", false));
        }
        if (points != null) {
            // The card's points changed: the client reads the order again.
            pd.add("ra", actions(obj("i", "LOYALTY_REQUERY_ORDER")));
        }
        return pd;
    }

    private static JsonArray actions(JsonObject action) {
        JsonArray ra = new JsonArray();
        ra.add(action);
        return ra;
    }

    /** The terminal's answer on a payment: accepted, or gone from the order. */
    void terminalDone(String uid, Order o, Payment p, boolean accepted) {
        List<Payment> list = of(o.id);
        synchronized (list) {
            if (!list.contains(p)) {
                if (accepted) {
                    // The order's payment was given up meanwhile: the money came all the same.
                    synchronized (unexpected) {
                        unexpected.add(obj("amount", p.amount.toPlainString(), "method",
                                Store.str(p.method, "title", ""), "ordid", String.valueOf(o.id),
                                "paymentId", String.valueOf(p.id), "timestamp", String.valueOf(System.currentTimeMillis()),
                                "time", System.currentTimeMillis()));
                    }
                }
                return;
            }
            if (accepted) {
                p.status = "NEW";
            } else {
                list.remove(p);
            }
        }
    }

    /**
     * pm a=50: commits the payments made (a partly paid order stays open with the rest to pay);
     * new lines are committed by the order service's commit. The order's commit on the payment
     * screen (directpay) leaves the order in payment.
     */
    private Object commit(PosServer.Req r, PosServer.Handler next) throws Exception {
        Order o = current(r);
        if (o != null && anyPending(o)) {
            return error("The card terminal is still busy with a payment", "WARNING");
        }
        boolean payment = o != null && (o.paying || of(o.id).stream().anyMatch(p -> p.status.equals("NEW")));
        if (payment) {
            for (Payment p : of(o.id)) {
                p.status = "PAID";
            }
            o.paying = r.b("directpay");
        }
        if (o == null || o.needsCommit() || !payment) {
            return pass(r, next, o == null ? error("There is no order", "WARNING") : commitLines(r.session, o));
        }
        return server.orders.orderData(r.session);
    }

    /** Commit of an order whose lines nothing else commits: new lines become confirmed. */
    private JsonObject commitLines(Session s, Order o) {
        if (o.needsCommit()) {
            for (Order.Line l : o.lines) {
                if ("NEW".equals(l.status)) {
                    l.status = "CONFIRMED";
                }
            }
            o.rounds++;
        }
        return server.orders.orderData(s);
    }

    /**
     * pm a=55: the payment is given up; what was not committed goes (a terminal at work goes on).
     * An order that still holds a payment stays in payment.
     */
    private Object cancel(PosServer.Req r, PosServer.Handler next) throws Exception {
        Order o = current(r);
        if (o != null) {
            List<Payment> list = of(o.id);
            synchronized (list) {
                list.removeIf(p -> !p.status.equals("PAID"));
            }
            o.paying = !list.isEmpty();
        }
        return pass(r, next, null);
    }

    /** pm a=65 cs: the last payment not yet committed goes; without cs it is the last ordered item. */
    private Object removeLast(PosServer.Req r, PosServer.Handler next) throws Exception {
        Order o = current(r);
        if (r.q("cs") == null) {
            return pass(r, next, error("There is nothing to remove", "WARNING"));
        }
        List<Payment> list = o == null ? new ArrayList<>() : of(o.id);
        return remove(r, list.isEmpty() ? -1 : list.get(list.size() - 1).id);
    }

    /** pm a=64 i / a=65: removes a payment; committed ones and card payments stay. */
    private Object remove(PosServer.Req r, long id) {
        Order o = current(r);
        Payment found = null;
        for (Payment p : o == null ? new ArrayList<Payment>() : of(o.id)) {
            if (p.id == id) {
                found = p;
            }
        }
        if (found == null) {
            return obj("error", "There is no payment to remove");
        }
        if (!found.status.equals("NEW") || is(found.method, EFT) && is(found.method, ONLINE)) {
            return obj("error", "A " + (found.pending() ? "running" : "confirmed") + " payment can't be removed");
        }
        of(o.id).remove(found);
        return server.orders.orderData(r.session);
    }

    /** pm a=200: closes a settled order; the change is told. Nothing paid yet: the order service's close. */
    private Object close(PosServer.Req r, PosServer.Handler next) throws Exception {
        Order o = current(r);
        if (o == null || o.closed) {
            return error("There is no open order", "WARNING");
        }
        if (next != null && of(o.id).isEmpty() && !cashMoves.containsKey(o.id)) {
            return next.handle(r);
        }
        if (!settled(o)) {
            return error(anyPending(o) ? "The card terminal is still busy with a payment"
                    : "There is still " + r.session.money(payable(o)) + " to pay", "WARNING");
        }
        BigDecimal change = BigDecimal.ZERO;
        for (Payment p : of(o.id)) {
            p.status = "PAID";
            change = change.add(p.change);
            if (is(p.method, ACCOUNT) || is(p.method, LOYALTY)) {
                server.side.book(p.relation, "CONSUMPTION", p.amount.negate(), o);
            }
        }
        CashMove move = cashMoves.get(o.id);
        if (move != null && move.account != null) {
            server.side.book(move.account, move.amount.signum() > 0 ? "DEPOSIT" : "WITHDRAWAL", move.amount, o);
        }
        o.paying = false;
        o.closed = true;
        JsonObject answer = change.signum() > 0 ? obj("msg", "Change: " + r.session.money(change)) : new JsonObject();
        answer.add("co", server.orders.orderData(r.session));
        return answer;
    }

    /** pm a=82: the state of the current order (the QR dialog polls it). */
    private String status(Order o) {
        if (o == null || o.closed) {
            return "CLOSED";
        }
        if (!of(o.id).isEmpty() && settled(o)) {
            return "PAID";
        }
        return o.paying ? "PAYING" : "OPEN";
    }

    /** resources?imageType=QR: a QR code of the address where a guest pays the current order. */
    PosServer.Reply qrCode(Session s) throws IOException {
        if (s == null || s.order == null) {
            return PosServer.Reply.text(404, "There is no order");
        }
        String url = "http://127.0.0.1:" + server.port() + PosServer.BASE + "qr?o=" + s.order.id;
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 200, 200);
        } catch (WriterException e) {
            throw new IOException(e);
        }
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new PosServer.Reply(200, "image/png", out.toByteArray());
    }

    /** GET qr?o=: the guest's phone pays the rest of the order online; the order closes. */
    private Object guestPays(PosServer.Req r) {
        Order o = server.orders.all.get(r.l("o", 0));
        JsonObject method = store.byId("paymentMethods", store.number("qrPaymentMethod", 0));
        if (o == null || method == null) {
            return PosServer.Reply.text(404, "No such order");
        }
        synchronized (of(o.id)) {
            Payment p = new Payment(ids.incrementAndGet(), method, rest(o));
            if (o.closed || p.amount.signum() == 0) {
                return PosServer.Reply.text(200, "This order is paid already");
            }
            p.status = "PAID";
            of(o.id).add(p);
            o.closed = settled(o);
            return PosServer.Reply.text(200, "Paid, thank you");
        }
    }

    /** pm a=23 / a=413 bid, cardid: a card's balance text, or the error answer. */
    private Object balance(PosServer.Req r) {
        JsonObject method = store.byId("balanceMethods", r.l("bid", 0));
        String card = r.q("cardid");
        BigDecimal balance = null;
        if (method != null && "account".equals(Store.str(method, "kind", ""))) {
            balance = server.side.balanceOf(card);
        } else if (method != null && card != null) {
            balance = cards.get(card);
        }
        if (balance == null) {
            return error("Unknown card " + card, "WARNING");
        }
        return Store.str(method, "name", "") + " " + card + ": " + r.session.money(balance);
    }

    /** pm a=75: the cash actions (a stream: a bare array). */
    private JsonArray cashActions() {
        JsonArray list = new JsonArray();
        for (JsonElement e : store.array("cashActions")) {
            JsonObject a = e.getAsJsonObject();
            list.add(obj("id", Store.id(a), "dtxt", Store.str(a, "title", ""), "type", Store.str(a, "type", "STANDARD"),
                    "amnt", Store.str(a, "amount", "0"), "rsn", Store.bool(a, "reason")));
        }
        return list;
    }

    /** A cash-action order on the current area: one line of the amount, paid like any order. */
    Order cashOrder(Session s, String title, BigDecimal amount, String account) {
        Order o = new Order(server.orders.ids.incrementAndGet(), s.areaId, 0);
        o.staff = Store.str(s.user, "name", "");
        o.lines.add(new Order.Line(server.orders.ids.incrementAndGet(), 0, title, BigDecimal.ONE, amount));
        o.lines.get(0).status = "CONFIRMED";
        o.paying = true;
        cashMoves.put(o.id, new CashMove(account, amount));
        server.orders.all.put(o.id, o);
        s.order = o;
        return o;
    }

    /**
     * pm a=21 i, p, d [idtxt]: a cash action (right "ca"); one the data marks "out" pays its amount
     * out of the drawer; an ONLINE one tops up a card on the terminal.
     */
    private Object cashAction(PosServer.Req r) {
        if (server.isWinsale()) {
            return error("Cash actions are not available", "WARNING");
        }
        JsonObject denied = server.sessions.denied(r, "ca");
        if (denied != null) {
            return denied;
        }
        JsonObject action = store.byId("cashActions", r.l("i", 0));
        if (action == null) {
            return error("Unknown cash action", "WARNING");
        }
        BigDecimal amount = Store.bool(action, "out") ? amount(r, "p").negate() : amount(r, "p");
        if (amount.signum() == 0) {
            return error("A cash action needs an amount", "WARNING");
        }
        String title = r.q("d") != null ? r.q("d") : Store.str(action, "title", "");
        Order o = cashOrder(r.session, title, amount, null);
        if ("ONLINE".equals(Store.str(action, "type", ""))) {
            terminal.topUp(r.uid(), amount);
        }
        return server.orders.orderData(r.session);
    }

    /** Tops up a gift card; false for a card that isn't known. */
    boolean topUp(String card, BigDecimal amount) {
        return card != null && cards.computeIfPresent(card, (c, b) -> b.add(amount)) != null;
    }

    /** pm a=56: the cash-action order is dropped while nothing of it is committed. */
    private Object cancelCashAction(PosServer.Req r) {
        Order o = current(r);
        if (o != null && cashMoves.containsKey(o.id) && of(o.id).stream().noneMatch(p -> p.status.equals("PAID"))) {
            byOrder.remove(o.id);
            cashMoves.remove(o.id);
            server.orders.all.remove(o.id);
            r.session.order = null;
        }
        return null;
    }

    /** pm a=810 t, tr1, tr2 (Winsale): a loyalty card swiped, its client's info to be asked; or an order ticket scanned. */
    private Object cardSwipe(PosServer.Req r) {
        String card = r.q2("tr2") != null ? r.q2("tr2") : r.q2("tr1");
        // A scanned order ticket (its order number) starts that open order on the terminal.
        Order ticket = card != null && card.matches("\\d{1,18}") ? server.orders.all.get(Long.parseLong(card)) : null;
        if (ticket != null && !ticket.closed) {
            JsonObject start = obj("i", "LOYALTY_START_ORDER");
            JsonArray c = new JsonArray();
            c.add(obj("fid", ticket.areaId));
            c.add(obj("oid", ticket.id));
            start.add("c", c);
            JsonArray ra = new JsonArray();
            ra.add(start);
            JsonObject answer = new JsonObject();
            answer.add("ra", ra);
            return answer;
        }
        if (card == null || server.side.balanceOf(card) == null) {
            return error("Unknown card " + (card == null ? "" : card), "WARNING");
        }
        swiped.put(r.uid(), card);
        JsonObject answer = new JsonObject();
        JsonArray ra = new JsonArray();
        ra.add(obj("i", "LOYALTY_CLIENT_INFO"));
        answer.add("ra", ra);
        return answer;
    }

    /** pm a=811 (Winsale): the client of the card swiped last (ClientInfoImpl's shape). */
    private Object clientInfo(PosServer.Req r) {
        String card = swiped.get(r.uid());
        JsonObject account = card == null ? null : server.side.account(card);
        if (account == null) {
            return error("No card was swiped", "WARNING");
        }
        JsonArray lines = new JsonArray();
        lines.add(obj("n", "Card", "v", card));
        lines.add(obj("n", "Balance", "v", r.session.money(server.side.balanceOf(card))));
        JsonArray buttons = new JsonArray();
        buttons.add(obj("i", 1, "v", "Link to the order"));
        buttons.add(obj("i", 2, "v", "Close"));
        JsonObject info = obj("di", 1, "t", Store.str(account, "name", ""),
                "m", r.session.order == null ? "Open an order to link this client" : "");
        info.add("l", lines);
        info.add("b", buttons);
        return info;
    }

    /** pm a=812 di, bi (Winsale): a button of the client dialog (1 links the client to the order) or of the terminal's message. */
    private Object clientAction(PosServer.Req r) throws Exception {
        Order o = current(r);
        if (terminal.press(r.uid(), r.l("di", 0), r.l("bi", 0))) {
            return paymentData(r.session, server.orders.orderData(r.session)); // the card terminal's button
        }
        String card = swiped.remove(r.uid());
        if (o == null) {
            return error("There is no order", "WARNING");
        }
        PosServer.Handler link = server.handlers.get("pm:1120");
        if (r.i("di", 0) == 1 && r.i("bi", 0) == 1 && card != null && link != null) {
            r.raw.put("r", card);
            Object answer = link.handle(r);
            if (answer instanceof JsonObject && ((JsonObject) answer).has("e")) {
                return answer;
            }
        }
        return paymentData(r.session, server.orders.orderData(r.session));
    }
}
