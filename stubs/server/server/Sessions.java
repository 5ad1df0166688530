/*
 * Part of the replacement for the POS server that can't be had: server detection (app), files
 * (resources), and the log-in family (pa, and the pm requests around a log-in).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import static server.PosServer.error;
import static server.PosServer.obj;

final class Sessions {
    /** Permission codes of the log-in answer's "ur" (FuturePosLoginService.login). */
    private static final String[] RIGHTS = {"gfd", "as", "ca", "do", "dp", "mo", "ocd", "gdor", "gxd", "pl", "ro",
            "rt", "se", "sp", "smng", "eos", "unp", "caadd", "capay", "cadep", "kooaep", "sesest"};

    private final PosServer server;
    private final Store store;
    private final Map<Long, Session> byUser = new HashMap<>();
    private final Map<String, Session> byDevice = new HashMap<>();
    private final Set<String> registered = new HashSet<>();
    private String serverVersion;

    Sessions(PosServer server) {
        this.server = server;
        this.store = server.store;
        serverVersion = store.setting("serverVersion", "1.0");
        server.on("app", "getServerType", r -> obj("servertype", server.serverType));
        server.on("app", "getServerVersion", r -> obj("servertype", server.serverType,
                "serverversion", serverVersion, "serverUpdateAvailable", !updateVersion().isEmpty()));
        server.on("app", "version", this::appVersion);
        server.on("app", "apk", r -> file(store.setting("apkFile", "")));
        server.on("resources", "", this::resource);
        server.on("pa", 3, this::login);
        server.on("pa", 4, this::logout);
        server.on("pa", 5, this::register);
        server.on("pa", 7, this::drawers);
        server.on("pa", 2000, this::updateServer);
        server.on("pm", 4, r -> obj("result", allowedByCode(r.q("idtxt"), r.q("ur"))));
        server.on("pm", 423, r -> {
            r.session.printTicketDisable = r.b("printTicketDisable");
            return null;
        });
        server.on("pm", 1021, this::endShift);
        server.on("pr", 30, r -> store.array("reports"));
        server.on("pr", 35, this::printReport);
        server.on("pm", 1522, r -> {
            JsonObject o = new JsonObject();
            JsonElement toolbar = store.data.get("toolbar");
            o.add("data", toolbar != null ? toolbar : JsonNull.INSTANCE);
            return o;
        });
        server.on("pm", 1523, r -> {
            JsonObject o = new JsonObject();
            o.add("data", store.array("webLinks"));
            return o;
        });
    }

    /** Every user's session, logged in or not (the shifts they hold). */
    synchronized java.util.List<Session> all() {
        return new java.util.ArrayList<>(byUser.values());
    }

        synchronized Session byDevice(String uid) {
        return uid == null ? null : byDevice.get(uid);
    }

    private String updateVersion() {
        return store.setting("serverUpdate", "");
    }

    /** App-version check: an update only when the data offers another version. */
    private Object appVersion(PosServer.Req r) {
        String offered = store.setting("appVersion", "");
        boolean dif = !offered.isEmpty() && !offered.equals(r.q("version"));
        return obj("dif", dif, "version", offered, "at", store.setting("about", ""),
                "se", store.setting("supportEmail", ""), "img", store.setting("resellerLogo", ""));
    }

    /** A file of the data folder ("files/"), or a plain placeholder for an image the data names. */
    private Object resource(PosServer.Req r) throws IOException {
        String name = r.q("name");
        if ("QR".equals(r.q("imageType"))) {
            return server.payments.qrCode(byDevice(r.uid()));
        }
        Object f = file(name == null ? "" : "files/" + name);
        if (f instanceof PosServer.Reply && ((PosServer.Reply) f).status == 404 && name != null
                && name.endsWith(".png")) {
            // A table plan's background covers its tables (with a margin); other images are 64x64.
            int w = 64, h = 64;
            for (JsonObject area : store.areas.values()) {
                if (name.equals(Store.str(area, "background", "")) && area.has("children")) {
                    for (JsonElement c : area.getAsJsonArray("children")) {
                        JsonArray plan = c.getAsJsonObject().getAsJsonArray("plan");
                        if (plan != null) {
                            w = Math.max(w, plan.get(0).getAsInt() + plan.get(2).getAsInt() + 20);
                            h = Math.max(h, plan.get(1).getAsInt() + plan.get(3).getAsInt() + 20);
                        }
                    }
                }
            }
            return png(new Color(Math.abs(name.hashCode()) % 0xFFFFFF), w, h);
        }
        return f;
    }

    private Object file(String name) throws IOException {
        File f = new File(store.dir, name);
        if (name.isEmpty() || name.contains("..") || !f.isFile()) {
            return PosServer.Reply.text(404, "No file " + name);
        }
        return new PosServer.Reply(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private static PosServer.Reply png(Color color, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new PosServer.Reply(200, "image/png", out.toByteArray());
    }

    /** pa a=3: log in by PIN (FuturePosLoginService.login reads the answer). */
    private Object login(PosServer.Req r) {
        String uid = r.uid();
        if (store.flag("registrationRequired") && !isRegistered(uid)) {
            return obj("dnr", 1);
        }
        JsonObject user = store.userByPin(r.q("p"));
        if (user == null) {
            return obj("ex", "Unknown PIN code");
        }
        if ("y".equals(r.q("ali")) && !Store.bool(user, "autoLogin")) {
            return obj("ali", 1);
        }
        long drawerId = r.l("drid", 0);
        Session s;
        String takenFrom = null;
        synchronized (this) {
            s = byUser.computeIfAbsent(Store.id(user), id -> new Session(user, store.setting("locale", "en_US")));
            if (s.uid != null && !s.uid.equals(uid)) {
                if (!"1".equals(r.q("hs"))) {
                    return obj("dl", 1);
                }
                takenFrom = s.uid;
            }
            Session onDevice = byDevice.get(uid);
            if (onDevice == null && takenFrom == null
                    && byDevice.size() >= store.number("maxSessions", Integer.MAX_VALUE)) {
                return obj("tmp", 1);
            }
            if (Store.bool(user, "drawer")) {
                if (store.byId("drawers", drawerId) == null) {
                    return obj("ndr", 1);
                }
                for (Session other : byDevice.values()) {
                    if (other != s && other.drawerId == drawerId) {
                        return obj("drw", 1);
                    }
                }
            } else {
                drawerId = 0;
            }
            if (takenFrom != null) {
                byDevice.remove(takenFrom);
            }
            if (onDevice != null && onDevice != s) {
                onDevice.uid = null;
            }
            s.uid = uid;
            s.drawerId = drawerId;
            byDevice.put(uid, s);
            if (s.shiftStart == 0) {
                s.shiftStart = System.currentTimeMillis();
            }
            s.inbox.clear();
            s.notices.clear();
            for (JsonElement m : store.array("messages")) {
                if (m.getAsJsonObject().get("user").getAsLong() == s.userId()) {
                    s.inbox.add(m.getAsJsonObject());
                }
            }
        }
        if (takenFrom != null) {
            // The device that held the session is told to log out.
            server.events.push(takenFrom, "LOGOUT", null);
            server.events.close(takenFrom);
        }
        return obj("s", sessionInfo(s));
    }

    private JsonObject sessionInfo(Session s) {
        JsonObject rights = new JsonObject();
        for (String code : RIGHTS) {
            rights.addProperty(code, Store.right(s.user, code));
        }
        Order o = s.order != null && !s.order.closed ? s.order : null;
        JsonObject info = obj("m", Store.bool(s.user, "posMode") ? 2 : 0,
                "shiftStartTime", s.shiftStart,
                "printTicketDisable", s.printTicketDisable,
                "cs", obj("a", o != null ? 1 : 0, "ps", o != null && o.paying ? 1 : 0),
                "u", obj("f", Store.str(s.user, "name", "")),
                "fd", obj("i", store.number("rootArea", 0)),
                "li", obj("l", store.setting("locale", "en_US"), "c", store.setting("currency", "EUR")));
        info.getAsJsonObject("u").add("ur", rights);
        for (String flag : new String[]{"tippingEnabled", "customerAccountsEnabled", "simplifiedTicketEnabled",
                "scanServicesEnabled", "hasSalesChannels", "orderCancellationReasonEnabled",
                "orderItemCancellationReasonEnabled"}) {
            info.addProperty(flag, store.flag(flag));
        }
        return info;
    }

    private Object logout(PosServer.Req r) {
        String uid = r.uid();
        synchronized (this) {
            Session s = byDevice.remove(uid);
            if (s != null) {
                s.uid = null;
            }
        }
        server.events.close(uid);
        return null;
    }

    private synchronized boolean isRegistered(String uid) {
        return registered.contains(uid);
    }

    private Object register(PosServer.Req r) {
        synchronized (this) {
            registered.add(r.uid());
        }
        return obj("msg", "Terminal " + r.q("n") + " is registered");
    }

    /** pa a=7: the drawers a user may choose from. */
    private Object drawers(PosServer.Req r) {
        if (store.userByPin(r.q("p")) == null) {
            return obj("ex", "Unknown PIN code");
        }
        JsonArray d = new JsonArray();
        for (JsonElement e : store.array("drawers")) {
            JsonObject drawer = e.getAsJsonObject();
            d.add(obj("i", Store.id(drawer), "t", Store.str(drawer, "title", "")));
        }
        JsonObject o = new JsonObject();
        o.add("d", d);
        return o;
    }

    private Object updateServer(PosServer.Req r) {
        String update = updateVersion();
        if (update.isEmpty() || update.equals(serverVersion)) {
            return obj("error", "The server is up to date (" + serverVersion + ")");
        }
        serverVersion = update;
        return obj("msg", "The server was updated to " + update);
    }

    private Object endShift(PosServer.Req r) {
        JsonObject denied = denied(r, "eos");
        if (denied != null) {
            return denied;
        }
        r.session.shiftStart = System.currentTimeMillis();
        server.side.shiftEnded(r.session.userId());
        return null;
    }

    /** pr a=35 i [idtxt]: a report that needs a manager code needs a shift manager's PIN; printed on the terminal. */
    private Object printReport(PosServer.Req r) {
        JsonObject report = store.byId("reports", r.l("i", 0));
        if (report == null) {
            return error("Unknown report", "WARNING");
        }
        if (Store.bool(report, "managerCode") && !allowedByCode(r.q("idtxt"), "smng")) {
            return error("A manager code is needed", "DENY");
        }
        server.events.print(r.uid(), Store.str(report, "title", "") + "\n" + Store.str(r.session.user, "name", "")
                + "\nShift since " + new java.util.Date(r.session.shiftStart));
        return null;
    }

    boolean allowedByCode(String pin, String code) {
        JsonObject u = store.userByPin(pin);
        return u != null && code != null && "YES".equals(Store.right(u, code));
    }

    /**
     * The DENY answer when the user lacks a right, unless the request carries (as idtxt) the PIN
     * of a user who has it. Null when allowed.
     */
    JsonObject denied(PosServer.Req r, String code) {
        if ("YES".equals(Store.right(r.session.user, code)) || allowedByCode(r.q("idtxt"), code)) {
            return null;
        }
        return error("A manager code is needed", "DENY");
    }
}
