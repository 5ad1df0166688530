/*
 * Keeps an item quantity with a sign, plus a short key sequence, and returns display text after
 * each change. EAN methods edit the quantity digit by digit and format it as "x5" or "x-5". T9
 * methods collect keys and format them as "5x 234". Both modes share holder and quantity, and
 * getItemQuantity applies the sign.
 */
package nl.miribex.mpos.ui.menu.search;

import java.util.Locale;

public class SearchInputHolder {
    public static final int DEFAULT_ITEM_QUANTITY = 1;

    private final StringBuilder holder = new StringBuilder();
    private int quantity = DEFAULT_ITEM_QUANTITY;
    private boolean isModified;
    private boolean isNegative;

    /**
     * After a reset the first digit replaces the default: from 1, "5" gives 5 and then "2" gives
     * 52. A value past int range fails to parse, and the old quantity stays.
     */
    public String appendEANQuantity(String digit) {
        holder.setLength(0);
        if (isModified) {
            holder.append(quantity);
        }
        holder.append(digit);
        try {
            quantity = Integer.valueOf(holder.toString());
        } catch (NumberFormatException ignore) {}
        isModified = true;

        return formatEANValue();
    }

    public String appendT9Key(int key) {
        // Once three characters are held, the next key starts a new sequence: keys 2, 3, 4 then 5
        // give "5".
        if (holder.length()==3) { holder.setLength(0); } // Check for overflow
        holder.append(key);
        return formatT9Value();
    }

    public String changeEANSign() {
        isNegative = !isNegative;
        return formatEANValue();
    }

    public int getItemQuantity() {
        return isNegative ? -quantity : quantity;
    }

    public String getValue() {
        return holder.toString();
    }

    public String resetEANItemQuantity() {
        quantity = DEFAULT_ITEM_QUANTITY;
        isModified = false;
        isNegative = false;
        holder.setLength(0);
        return formatEANValue();
    }

    public String setT9ItemQuantity(int q) {
        quantity = Math.abs(q);
        isNegative = q<0;
        holder.setLength(0);
        return formatT9Value();
    }


    /**
     * Drops the last digit, so 52 becomes 5. Removing the only digit restores 1 and clears both
     * flags.
     */
    public String subtractEANQuantity() {
        holder.setLength(0);
        holder.append(quantity);
        holder.deleteCharAt(holder.length()-1);
        if (holder.length()==0) {
            holder.append('1');
            isModified = false;
            isNegative = false;
        }
        try {
            quantity = Integer.valueOf(holder.toString());
        } catch (NumberFormatException ignore) {}
        return formatEANValue();
    }

    private String formatEANValue() {
        return String.format(
                Locale.US, isNegative ? "x-%d" : "x%d", quantity);
    }

    private String formatT9Value() {
        return String.format(
                Locale.US, "%dx %s", quantity, holder.toString());
    }

}
