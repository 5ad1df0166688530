/*
 * Part of the replacement for the POS server that can't be had: an order in memory, with its lines
 * and its own totals.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

final class Order {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    final long id;
    long areaId;
    int persons;
    final long created = System.currentTimeMillis();
    /** Last "serviced" mark (pm a=35); the table's timer counts from it. */
    long serviced = created;
    String description = "";
    String staff = "";
    /** Commits so far (order rounds). */
    int rounds;
    boolean paying;
    boolean closed;
    long closedAt;
    /** Pager / take-away number, delivery or take-away time and its sales type (3 or 4). */
    int pager;
    long supplyTime;
    int salesType = 3;
    /** Price level id (0 = none) and its price factor; current service level (0 = none). */
    int priceLevel;
    BigDecimal priceFactor = BigDecimal.ONE;
    long serviceLevel;
    String relationId;
    String relationName;
    /** Discount on the whole order: a percentage or an amount; null = none. */
    BigDecimal discount;
    boolean discountPercent;
    /** Fiscal codes of the receipt (pos/api/private-fiscal-code). */
    String privateCode = "";
    String lotteryCode = "";
    final List<Line> lines = new ArrayList<>();
    /** The deals of the data ("promotions") that price this order. */
    JsonArray deals = new JsonArray();

    Order(long id, long areaId, int persons) {
        this.id = id;
        this.areaId = areaId;
        this.persons = persons;
    }

    /** An extra option of a line, a mixed product, or a course choice of a French menu. */
    static final class Option {
        final long id;
        final String title;
        int qty;
        BigDecimal price;
        /** French menu: the course; its note and options. */
        long course;
        String note = "";
        List<Option> options = new ArrayList<>();

        Option(long id, String title, int qty, BigDecimal price) {
            this.id = id;
            this.title = title;
            this.qty = qty;
            this.price = price;
        }
    }

    static final class Line {
        final long id;
        final long productId;
        final String title;
        BigDecimal qty;
        BigDecimal price;
        String status = "NEW";
        String type = "SALES";
        String unit = "";
        String note = "";
        int seq;
        long serviceLevel;
        List<Option> options = new ArrayList<>();
        /** Courses of a French menu (null for other products), and how many it has. */
        List<Option> courses;
        int courseCount;
        BigDecimal discount;
        boolean discountPercent;

        Line(long id, long productId, String title, BigDecimal qty, BigDecimal price) {
            this.id = id;
            this.productId = productId;
            this.title = title;
            this.qty = qty;
            this.price = price;
        }

        /** The unit price with the extra options. */
        BigDecimal unitPrice(BigDecimal factor) {
            BigDecimal p = price;
            for (Option o : options) {
                p = p.add(o.price.multiply(BigDecimal.valueOf(o.qty)));
            }
            return "RECYCLING".equals(type) ? p : p.multiply(factor).setScale(2, RoundingMode.HALF_UP);
        }

        /** Before its discount. */
        BigDecimal gross(BigDecimal factor) {
            return unitPrice(factor).multiply(qty);
        }

        BigDecimal amount(BigDecimal factor) {
            BigDecimal g = gross(factor);
            return discount == null ? g : g.subtract(discountPercent
                    ? g.multiply(discount).divide(HUNDRED, 2, RoundingMode.HALF_UP) : discount);
        }
    }

    boolean live(Line l) {
        return !"DELETED".equals(l.status);
    }

    BigDecimal subtotal() {
        BigDecimal t = BigDecimal.ZERO;
        for (Line l : lines) {
            if (live(l)) {
                t = t.add(l.amount(priceFactor));
            }
        }
        for (Promotion p : promotions()) {
            t = t.subtract(p.discount);
        }
        return t;
    }

    /** A deal the order meets: a line of each of its products, taken as often as the fewest. */
    static final class Promotion {
        final JsonObject deal;
        final List<Line> lines = new ArrayList<>();
        BigDecimal sets;
        BigDecimal discount;

        Promotion(JsonObject deal) {
            this.deal = deal;
        }
    }

    /** The deals met, each taking its own lines (a line serves one deal). */
    List<Promotion> promotions() {
        List<Promotion> met = new ArrayList<>();
        List<Line> taken = new ArrayList<>();
        for (JsonElement e : deals) {
            Promotion p = new Promotion(e.getAsJsonObject());
            JsonArray items = p.deal.getAsJsonArray("items");
            BigDecimal full = BigDecimal.ZERO;
            for (JsonElement item : items) {
                for (Line l : lines) {
                    if (live(l) && "SALES".equals(l.type) && l.courses == null && l.productId == item.getAsLong()
                            && l.qty.signum() > 0 && !taken.contains(l) && !p.lines.contains(l)) {
                        p.lines.add(l);
                        full = full.add(l.unitPrice(priceFactor));
                        p.sets = p.sets == null ? l.qty : p.sets.min(l.qty);
                        break;
                    }
                }
            }
            if (p.lines.size() == items.size()) {
                p.discount = full.subtract(new BigDecimal(p.deal.get("price").getAsString())).max(BigDecimal.ZERO)
                        .multiply(p.sets);
                taken.addAll(p.lines);
                met.add(p);
            }
        }
        return met;
    }

    /** The order's discount as an amount. */
    BigDecimal discountAmount() {
        if (discount == null) {
            return BigDecimal.ZERO;
        }
        return discountPercent ? subtotal().multiply(discount).divide(HUNDRED, 2, RoundingMode.HALF_UP) : discount;
    }

    BigDecimal total() {
        return subtotal().subtract(discountAmount());
    }

    boolean needsCommit() {
        for (Line l : lines) {
            if ("NEW".equals(l.status)) {
                return true;
            }
        }
        return false;
    }

    /** Nothing left to pay and nothing waiting to be sent. */
    boolean closable() {
        return !needsCommit() && total().signum() == 0;
    }

    Line line(long lineId) {
        for (Line l : lines) {
            if (l.id == lineId) {
                return l;
            }
        }
        return null;
    }
}
