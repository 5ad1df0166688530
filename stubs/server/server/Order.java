/*
 * Part of the replacement for the POS server that can't be had: an order in memory, with its lines
 * and its own totals.
 */
package server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class Order {
    final long id;
    long areaId;
    int persons;
    final long created = System.currentTimeMillis();
    String description = "";
    String staff = "";
    /** Commits so far (order rounds). */
    int rounds;
    boolean paying;
    boolean closed;
    final List<Line> lines = new ArrayList<>();

    Order(long id, long areaId, int persons) {
        this.id = id;
        this.areaId = areaId;
        this.persons = persons;
    }

    static final class Line {
        final long id;
        final long productId;
        final String title;
        BigDecimal qty;
        BigDecimal price;
        String status = "NEW";
        int seq;

        Line(long id, long productId, String title, BigDecimal qty, BigDecimal price) {
            this.id = id;
            this.productId = productId;
            this.title = title;
            this.qty = qty;
            this.price = price;
        }

        BigDecimal amount() {
            return price.multiply(qty);
        }
    }

    BigDecimal total() {
        BigDecimal t = BigDecimal.ZERO;
        for (Line l : lines) {
            if (!"DELETED".equals(l.status)) {
                t = t.add(l.amount());
            }
        }
        return t;
    }

    boolean needsCommit() {
        for (Line l : lines) {
            if ("NEW".equals(l.status)) {
                return true;
            }
        }
        return false;
    }
}
