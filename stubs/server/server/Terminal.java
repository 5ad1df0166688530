/*
 * Stand-in for the card terminal (a device) behind the replacement's online EFT payments. It takes
 * a payment or a card top-up, shows its message (pm a=310) with a cancel button (a=312) or a
 * request for the card number (a=313), and decides a payment by its amount: above the data's card
 * limit ("cardLimit") it declines. A payment on a customer account is reported the same way, at once.
 * Each change is told to the device with a PAYMENT event.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static server.PosServer.error;
import static server.PosServer.obj;

final class Terminal {
    static final int RUNNING = 0, SUCCESS = 0x20, CANCELLED = 0x40, FAILED = 0x80;
    private static final long CANCEL_BUTTON = 1;

    /** What the terminal works on for one device. */
    private static final class Job {
        final long id;
        final Order order;
        final Payments.Payment payment;
        final BigDecimal amount;
        int status = RUNNING;
        String text;

        Job(long id, Order order, Payments.Payment payment, BigDecimal amount, String text) {
            this.id = id;
            this.order = order;
            this.payment = payment;
            this.amount = amount;
            this.text = text;
        }
    }

    private final PosServer server;
    private final Payments payments;
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(70);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "card-terminal");
        t.setDaemon(true);
        return t;
    });

    Terminal(PosServer server, Payments payments) {
        this.server = server;
        this.payments = payments;
        server.on("pm", 1170, r -> server.store.array("eftDevices"));
        server.on("pm", 310, this::message);
        server.on("pm", 312, this::button);
        server.on("pm", 313, this::card);
    }

    private String money(String uid, BigDecimal v) {
        Session s = server.sessions.byDevice(uid);
        return s == null ? v.toPlainString() : s.money(v);
    }

    /** A payment: the terminal decides after a moment, unless it is cancelled first. */
    void pay(String uid, Order o, Payments.Payment p) {
        Job job = new Job(ids.incrementAndGet(), o, p, p.amount, "Amount " + money(uid, p.amount) + ": present the card");
        jobs.put(uid, job);
        server.events.push(uid, "PAYMENT", null);
        timer.schedule(() -> {
            BigDecimal limit = new BigDecimal(server.store.setting("cardLimit", "1000"));
            boolean ok = job.amount.compareTo(limit) <= 0;
            finish(uid, job, ok ? SUCCESS : FAILED,
                    ok ? "Approved " + money(uid, job.amount) : "Declined: above the card limit of " + money(uid, limit));
        }, server.store.number("terminalDelay", 1500), TimeUnit.MILLISECONDS);
    }

    /** A payment on a customer account: no card to present, the server books it at once. */
    void charged(String uid, BigDecimal amount, String account) {
        Job job = new Job(ids.incrementAndGet(), null, null, amount, "Charged to " + account + ": " + money(uid, amount));
        job.status = SUCCESS;
        jobs.put(uid, job);
        server.events.push(uid, "PAYMENT", null);
    }

    /** A top-up: the terminal asks for the card to load. */
    void topUp(String uid, BigDecimal amount) {
        jobs.put(uid, new Job(ids.incrementAndGet(), null, null, amount, "Top-up " + money(uid, amount) + ": present the card"));
        server.events.push(uid, "PAYMENT", null);
    }

    private synchronized void finish(String uid, Job job, int status, String text) {
        if (job.status != RUNNING) {
            return;
        }
        job.status = status;
        job.text = text;
        if (job.payment != null) {
            payments.terminalDone(uid, job.order, job.payment, status == SUCCESS);
        }
        server.events.push(uid, "PAYMENT", null);
    }

    /** pm a=310: the terminal's message and state. */
    private Object message(PosServer.Req r) {
        Job job = jobs.get(r.uid());
        if (job == null) {
            return error("The card terminal has no payment", "WARNING");
        }
        JsonArray buttons = new JsonArray();
        if (job.status == RUNNING) {
            buttons.add(obj("i", CANCEL_BUTTON, "t", "Cancel"));
        }
        JsonObject m = obj("i", job.id, "c", "Card terminal", "t", job.text,
                "rk", job.status == RUNNING && job.payment == null ? "card" : "");
        m.add("a", buttons);
        JsonObject answer = obj("s", job.status);
        answer.add("m", m);
        return answer;
    }

    /** pm a=312 mid, aid: the cancel button of a running job. */
    private Object button(PosServer.Req r) {
        press(r.uid(), r.l("mid", 0), r.l("aid", 0));
        return null;
    }

    /** A button of the terminal's message (Winsale sends it as pm a=812 di, bi); false for another dialog's. */
    boolean press(String uid, long messageId, long buttonId) {
        Job job = jobs.get(uid);
        if (job == null || job.id != messageId || job.status != RUNNING) {
            return false;
        }
        if (buttonId == CANCEL_BUTTON) {
            finish(uid, job, CANCELLED, "Cancelled");
        }
        return true;
    }

    /** pm a=313 mid, cardNumber [aid]: the card for a top-up, or its cancel button. */
    private Object card(PosServer.Req r) {
        Job job = jobs.get(r.uid());
        if (job == null || job.id != r.l("mid", 0) || job.payment != null) {
            return error("The card terminal asks for no card", "WARNING");
        }
        if (r.l("aid", 0) == CANCEL_BUTTON) {
            finish(r.uid(), job, CANCELLED, "Cancelled");
            return null;
        }
        String card = r.q2("cardNumber");
        boolean ok = payments.topUp(card, job.amount);
        finish(r.uid(), job, ok ? SUCCESS : FAILED, ok ? "Card " + card + " topped up" : "Unknown card " + card);
        return null;
    }
}
