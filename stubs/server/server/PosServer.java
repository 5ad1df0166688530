/*
 * Replacement for the POS server (FuturePos / Winsale family), which can't be had here. It answers
 * the client in com.zalteto.epos.services as that client reads the answers (see
 * ../shared/notes/protocol.md), from the small data file beside it (data.json), keeping sessions,
 * orders and payments in memory. Loopback only.
 *
 * Start: PosServer <port> <futurepos|winsale> [data file]
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PosServer {

    public static final String FUTUREPOS = "com.zalteto.futurepos";
    public static final String WINSALE = "com.zalteto.winsale";
    /** The client's default server path (Settings: SERVER_PATH). */
    public static final String BASE = "/booq/";

    /** A handler of one request kind; returns a JsonElement, a Reply, or null for an empty 200. */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A raw answer: status, content type and bytes. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request: servlet path, decoded query parameters, device id and, for pm/pa/pr, its session. */
    static final class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> raw = new LinkedHashMap<>();
        Session session;

        Req(HttpExchange ex, String path) {
            this.ex = ex;
            this.path = path;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String part : q.split("&")) {
                    int eq = part.indexOf('=');
                    String name = eq < 0 ? part : part.substring(0, eq);
                    raw.put(percentDecode(name), eq < 0 ? "" : part.substring(eq + 1));
                }
            }
        }

        /** A parameter decoded once, keeping '+' (the client sends raw values unencoded). */
        String q(String name) {
            String v = raw.get(name);
            return v == null ? null : percentDecode(v);
        }

        /** A parameter the client encoded twice (QueryBuilder.encodeAndAppend). */
        String q2(String name) {
            String v = q(name);
            try {
                return v == null ? null : URLDecoder.decode(v, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return v;
            }
        }

        long l(String name, long def) {
            String v = q(name);
            try {
                return v == null || v.isEmpty() ? def : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        int i(String name, int def) {
            return (int) l(name, def);
        }

        boolean b(String name) {
            return "true".equals(q(name));
        }

        String uid() {
            return q("uid");
        }
    }

    final Store store;
    final String serverType;
    final Sessions sessions;
    final Events events;
    final Orders orders;
    final Floor floor;
    final Payments payments;
    final SideScreens side;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pos-server");
        t.setDaemon(true);
        return t;
    });
    /** Handlers by servlet and action code ("pm:80", "pa:3", "app:getServerType", ...). */
    final Map<String, Handler> handlers = new HashMap<>();
    private volatile long answerDelay;

    public PosServer(int port, String serverType, File dataFile) throws IOException {
        this.serverType = serverType.contains(".") ? serverType
                : ("winsale".equalsIgnoreCase(serverType) ? WINSALE : FUTUREPOS);
        if (!this.serverType.equals(FUTUREPOS) && !this.serverType.equals(WINSALE)) {
            throw new IllegalArgumentException("Unknown server type " + serverType);
        }
        store = new Store(dataFile);
        events = new Events(this);
        sessions = new Sessions(this);
        orders = new Orders(this);
        floor = new Floor(this);
        payments = new Payments(this);
        side = new SideScreens(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(executor);
        http.createContext(BASE, this::dispatch);
    }

    boolean isWinsale() {
        return WINSALE.equals(serverType);
    }

    public PosServer start() {
        http.start();
        return this;
    }

    public void stop() {
        events.closeAll();
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Makes each answer but the event stream wait this long (a slow server). */
    public void delayAnswers(long millis) {
        answerDelay = millis;
    }

    /** Registers a handler for a servlet's action code. */
    void on(String servlet, Object code, Handler h) {
        handlers.put(servlet + ":" + code, h);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(BASE.length());
            if (path.equals("SSEServlet")) {
                events.stream(new Req(ex, path));
                return;
            }
            Thread.sleep(answerDelay);
            Req r = new Req(ex, path);
            Object result = route(r);
            send(ex, result);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, Reply.text(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private Object route(Req r) throws Exception {
        Handler h;
        switch (r.path) {
            case "app":
                // getServerType / getServerVersion carry "request"; the version check only
                // "version"; the APK download nothing more.
                String request = r.q("request");
                h = handlers.get("app:" + (request != null ? request : r.q("version") != null ? "version" : "apk"));
                break;
            case "resources":
                h = handlers.get("resources:");
                break;
            case "pa":
            case "pm":
            case "pr":
                String a = r.q("a");
                h = handlers.get(r.path + ":" + a);
                if (h == null) {
                    return Reply.text(404, "No handler for " + r.path + " a=" + a);
                }
                // Everything but the log-in family of pa needs a logged-in device.
                r.session = sessions.byDevice(r.uid());
                if (r.session == null && !r.path.equals("pa")) {
                    return error("Not logged in", "ERROR");
                }
                if (r.session != null && r.path.equals("pm") && (a.equals("1") || a.equals("3") || a.equals("11"))) {
                    events.deliver(r.session);
                }
                break;
            default:
                // REST calls by their resource (pos/api/<resource>/...), the device named in a header.
                String[] seg = r.path.split("/");
                h = handlers.get(r.path.startsWith("pos/api/") && seg.length > 2 ? "api:" + seg[2] : r.path + ":");
                r.session = sessions.byDevice(r.ex.getRequestHeaders().getFirst("X-booq-uuid"));
        }
        if (h == null) {
            return Reply.text(404, "Not found: " + r.path);
        }
        return h.handle(r);
    }

    private static void send(HttpExchange ex, Object result) throws IOException {
        Reply reply;
        if (result instanceof Reply) {
            reply = (Reply) result;
        } else if (result instanceof JsonElement) {
            reply = new Reply(200, "application/json; charset=utf-8",
                    result.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            reply = new Reply(200, "application/json; charset=utf-8", new byte[0]);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach(ex.getResponseHeaders()::set);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
    }

    /** The error object the client reads from any JSON answer (BaseService.goToFuturePosErrorMessage). */
    static JsonObject error(String text, String status) {
        JsonObject e = new JsonObject();
        e.addProperty("t", text);
        e.addProperty("s", status);
        JsonObject root = new JsonObject();
        root.add("e", e);
        return root;
    }

    static JsonObject obj(Object... keyValues) {
        return new Gson().toJsonTree(map(keyValues)).getAsJsonObject();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PosServer <port> <futurepos|winsale> [data file]");
            System.exit(2);
        }
        File data = new File(args.length > 2 ? args[2] : "stubs/server/data.json");
        PosServer server = new PosServer(Integer.parseInt(args[0]), args[1], data).start();
        System.out.println("POS server replacement (" + server.serverType + ") on http://127.0.0.1:"
                + server.port() + BASE + " with " + data);
    }
}
