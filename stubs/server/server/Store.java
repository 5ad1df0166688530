/*
 * Part of the replacement for the POS server that can't be had: the data file (users, drawers,
 * areas, menus, ...) read once at start and indexed by id. Everything that changes lives in memory
 * elsewhere.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

final class Store {
    final File dir;
    final JsonObject data;
    final JsonObject settings;
    final Map<Long, JsonObject> areas = new HashMap<>();
    final Map<Long, Long> areaParent = new HashMap<>();
    /** Menus, categories and products by id. */
    final Map<Long, JsonObject> items = new HashMap<>();
    final Map<Long, Long> itemParent = new HashMap<>();

    Store(File file) throws IOException {
        dir = file.getAbsoluteFile().getParentFile();
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        settings = data.getAsJsonObject("settings");
        index(data.getAsJsonObject("area"), 1, areas, areaParent);
        for (JsonElement menu : array("menus")) {
            index(menu.getAsJsonObject(), 0, items, itemParent);
        }
    }

    private static void index(JsonObject node, long parent, Map<Long, JsonObject> into, Map<Long, Long> parents) {
        long id = node.get("id").getAsLong();
        into.put(id, node);
        parents.put(id, parent);
        if (node.has("children")) {
            for (JsonElement c : node.getAsJsonArray("children")) {
                index(c.getAsJsonObject(), id, into, parents);
            }
        }
    }

    JsonArray array(String name) {
        JsonArray a = data.getAsJsonArray(name);
        return a != null ? a : new JsonArray();
    }

    String setting(String name, String def) {
        JsonElement e = settings.get(name);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    boolean flag(String name) {
        return Boolean.parseBoolean(setting(name, "false"));
    }

    int number(String name, int def) {
        return Integer.parseInt(setting(name, String.valueOf(def)));
    }

    JsonObject userByPin(String pin) {
        if (pin == null || pin.isEmpty()) {
            return null;
        }
        for (JsonElement u : array("users")) {
            if (pin.equals(str(u.getAsJsonObject(), "pin", null))) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject byId(String list, long id) {
        for (JsonElement e : array(list)) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A user's right for a permission code: YES, NO or ASK_CODE; "rt" is YES unless set. */
    static String right(JsonObject user, String code) {
        JsonObject rights = user.getAsJsonObject("rights");
        return str(rights, code, "rt".equals(code) ? "YES" : "NO");
    }

    static String str(JsonObject o, String name, String def) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.getAsBoolean();
    }

    static long id(JsonObject o) {
        return o.get("id").getAsLong();
    }

    static BigDecimal money(JsonObject o, String name) {
        String v = str(o, name, null);
        return v == null ? null : new BigDecimal(v);
    }
}
