/*
 * Order line kinds, each with a single-bit code and an order value (SALES, PROMOTION and PAYMENT
 * share 1); from maps an exact constant name to its value and returns UNKNOWN, whose code and
 * order are both 0, for null or unrecognised names.
 */
package com.zalteto.epos.services.data;

public enum OrderType {
    SALES(0x00000001, 1),
    TENDER(0x00000002, 5),
    TOTAL(0x00000004, 6),
    AUX(0x00000008, 2),
    DISCOUNT(0x00000010, 3),
    PROMOTION(0x00000020, 1),
    RECYCLING(0x00000040, 4),
    PAYMENT(0x00000080, 1),
    UNKNOWN(0, 0);

    private final int value;
    private final int order;

    OrderType(int value, int order) {
        this.value = value;
        this.order = order;
    }

    public int code() {
        return this.value;
    }

    public int order() {
        return this.order;
    }

    public static OrderType from(String type){

        try{
            return OrderType.valueOf(type);
        }
        catch (Exception ex) {
            return UNKNOWN;
        }
    }
}
