/*
 * Part of the replacement for the POS server that can't be had: one user's session. It outlives a
 * log-out, so that the next log-in finds the order (and payment) the user left open.
 */
package server;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Session {
    final JsonObject user;
    /** The device holding the session; null while logged out. */
    String uid;
    long drawerId;
    long shiftStart;
    boolean printTicketDisable;
    /** Current area (pm a=2) and order (pm a=40 / a=30). */
    long areaId;
    Order order;
    /** Messages to push once the device's event stream is open. */
    final List<JsonObject> inbox = new ArrayList<>();
    /** Notifications pushed so far (read by the Winsale notification request). */
    final List<JsonObject> notices = new ArrayList<>();
    final Locale locale;

    Session(JsonObject user, String locale) {
        this.user = user;
        String[] parts = locale.split("[_-]");
        this.locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    long userId() {
        return Store.id(user);
    }

    /** An amount as the client reads it: the session locale's decimal separator, no grouping. */
    String money(BigDecimal v) {
        DecimalFormat f = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(locale));
        return f.format(v.setScale(2, RoundingMode.HALF_UP));
    }

    /** A quantity, with decimals only where it has them. */
    String qty(BigDecimal v) {
        return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(locale)).format(v);
    }
}
