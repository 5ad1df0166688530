/*
 * Part of the replacement for the POS server that can't be had: the server-sent event stream
 * (SSEServlet) and the pm requests that fetch, acknowledge or ask for events.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static server.PosServer.obj;

final class Events {
    /** Put on a stream's queue to end it. */
    private static final String END = "";

    private final PosServer server;
    private final AtomicLong operations = new AtomicLong(1000);
    /** Open streams by device id. */
    private final Map<String, BlockingQueue<String>> streams = new ConcurrentHashMap<>();
    /** Devices whose user is at work (asked for an area) while their stream is open. */
    private final java.util.Set<String> atWork = ConcurrentHashMap.newKeySet();
    /** Payloads of pushed events by operation id, fetched (once) with pm a=9000. */
    private final Map<Long, JsonObject> payloads = new ConcurrentHashMap<>();

    Events(PosServer server) {
        this.server = server;
        server.on("pm", 9000, this::fetch);
        server.on("pm", 600, r -> {
            JsonObject o = new JsonObject();
            JsonArray msgs = new JsonArray();
            for (JsonObject n : r.session.notices) {
                msgs.add(obj("title", Store.str(n, "title", ""), "text", Store.str(n, "text", ""),
                        "icon", "", "group", Store.str(n, "title", ""), "action", ""));
            }
            o.add("msgs", msgs);
            return o;
        });
        // Acknowledgement of an event (or the result of a print job). The client acknowledges a
        // message before it fetches it, so the payload goes when it is fetched.
        server.on("pm", 9001, r -> null);
        // The client checks its stream: answer with SSE_PING on it.
        server.on("pm", 9002, r -> {
            push(r.uid(), "SSE_PING", null);
            return null;
        });
    }

    /** Sends an event to a device's open stream; the payload, if any, waits for the client to fetch it. */
    long push(String uid, String action, JsonObject payload) {
        long op = operations.incrementAndGet();
        if (payload != null) {
            payloads.put(op, payload);
        }
        BlockingQueue<String> q = uid == null ? null : streams.get(uid);
        if (q != null) {
            q.add(obj("action", action, "operation_id", op).toString());
        }
        return op;
    }

    /** Sends an event without payload to every open stream. */
    void pushAll(String action) {
        for (String uid : streams.keySet()) {
            push(uid, action, null);
        }
    }

    /**
     * A print job for the device's own printer (a Sunmi terminal): its text as ESC/POS bytes and
     * the reseller logo on top, pushed as PRINT. A device without a printer cancels it.
     */
    void print(String uid, String text) {
        JsonArray bytes = new JsonArray();
        for (byte b : ("\u001b@" + text + "\n\n\n").getBytes(StandardCharsets.UTF_8)) {
            bytes.add(b & 0xFF);
        }
        JsonObject data = new JsonObject();
        data.add("dataJson", bytes);
        JsonObject p = new JsonObject();
        p.add("data", data);
        p.addProperty("logoName", server.store.setting("resellerLogo", ""));
        p.addProperty("fileLastModified", 1000L);
        p.addProperty("logoTop", true);
        push(uid, "PRINT", p);
    }

    void close(String uid) {
        BlockingQueue<String> q = streams.get(uid);
        if (q != null) {
            q.add(END);
        }
    }

    void closeAll() {
        for (BlockingQueue<String> q : streams.values()) {
            q.add(END);
        }
    }

    /** pm a=9000: the content of a pushed SERVER_MESSAGE. */
    private Object fetch(PosServer.Req r) {
        long op = r.l("operation_id", 0);
        JsonObject p = payloads.remove(op);
        if (p == null) {
            return PosServer.error("No such event", "WARNING");
        }
        if (p.has("data")) {
            return p; // a print job: already in its answer's shape
        }
        // "operation_id" stays last: the client's reader needs a member after type and message.
        return obj("type", Store.str(p, "type", ""), "message", Store.str(p, "text", ""), "operation_id", op);
    }

    /** GET SSEServlet?uid: 401 without a session, else HEARTBEAT at once and every few seconds. */
    void stream(PosServer.Req r) throws IOException {
        HttpExchange ex = r.ex;
        String uid = r.uid();
        Session s = server.sessions.byDevice(uid);
        if (s == null) {
            ex.sendResponseHeaders(401, -1);
            return;
        }
        int heartbeat = server.store.number("heartbeat", 30);
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        BlockingQueue<String> old = streams.put(uid, q);
        if (old != null) {
            old.add(END);
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        if (atWork.contains(uid)) {
            deliver(s);
        }
        try (OutputStream out = ex.getResponseBody()) {
            // Other events don't rearm the client's watchdog: a heartbeat goes out every period.
            long due = 0;
            String next = null;
            while (next != END) {
                long now = System.currentTimeMillis();
                if (next == null && now >= due) {
                    next = heartbeat();
                    due = now + heartbeat * 1000L;
                }
                if (next != null) {
                    out.write(("data: " + next + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                next = q.poll(Math.max(1, due - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away or the server stops
        } finally {
            atWork.remove(uid);
            streams.remove(uid, q);
        }
    }

    private String heartbeat() {
        return obj("action", "HEARTBEAT", "operation_id", operations.incrementAndGet(),
                "heartbeat", server.store.number("heartbeat", 30)).toString();
    }

    /**
     * Pushes the messages waiting for this log-in (popups, confirmations and notifications) once
     * the user is at work, the device's stream open: an area screen asks for its data.
     */
    synchronized void deliver(Session s) {
        if (s.uid == null) {
            return;
        }
        atWork.add(s.uid);
        if (!streams.containsKey(s.uid)) {
            return; // they wait for the stream
        }
        for (JsonObject m : s.inbox) {
            String type = Store.str(m, "type", "POPUP");
            if (type.equals("NOTIFY") && server.isWinsale()) {
                s.notices.add(m);
                push(s.uid, "NOTIFY", null);
            } else {
                // FuturePos has no notification list: such a message becomes a notification.
                JsonObject p = obj("type", type.equals("NOTIFY") ? "NOTIFICATION" : type,
                        "text", Store.str(m, "text", ""));
                push(s.uid, "SERVER_MESSAGE", p);
            }
        }
        s.inbox.clear();
    }
}
