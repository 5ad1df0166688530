/*
 * Order states, each with a numeric code that getAssociatedCode returns; PAID and PAYED share 512.
 * from parses an exact constant name and yields NEW for null or any unknown name.
 */
package com.zalteto.epos.services.data;

public enum OrderStatus {
    CONFIRMED(256),
    PAID(512),
    PAYED(512),
    DELETED(1024),
    PRODUCED(2048),
    NODELETE(4096),
    EFT_ONLINE(8192),
    NEW(16384),
    MOVED(0);

    private final int value;

    OrderStatus(int value) {
        this.value = value;
    }

    public int getAssociatedCode() {
        return value;
    }

    public static OrderStatus from(String status) {

        try {
            return OrderStatus.valueOf(status);
        } catch (Exception ex) {
            return NEW;
        }
    }
}
