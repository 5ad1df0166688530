package com.zalteto.epos.services.winsale.data;

import java.io.Serializable;

/**
 * A text with the numeric id it stands for.
 */
public class IdValuePair implements Serializable {
    private final int id;
    private final String value;

    public IdValuePair(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getID() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
