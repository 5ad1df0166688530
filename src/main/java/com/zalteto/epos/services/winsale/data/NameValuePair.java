/*
 * Immutable, Serializable label and value. ClientInfoImpl builds one for each "l" entry, so either
 * part may be an empty string when the JSON left it out.
 */
package com.zalteto.epos.services.winsale.data;

import java.io.Serializable;

/**
 * A labelled line of text.
 */
public class NameValuePair implements Serializable {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
