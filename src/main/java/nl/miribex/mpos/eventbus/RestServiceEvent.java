/*
 * Carries a tag, a string-keyed map of values and an extras bundle; get hands each lookup straight
 * to the map supplied at construction.
 */
package nl.miribex.mpos.eventbus;

import android.os.Bundle;

import java.util.Map;

public class RestServiceEvent {

    private final String tag;
    private final Map<String, Object>    data;
    private final Bundle extra;

    public RestServiceEvent(String tag, Map<String, Object> data, Bundle extra) {
        this.tag = tag;
        this.data = data;
        this.extra = extra;
    }

    public Object get(String key) {
        return data.get(key);
    }

    public Bundle extra() {
        return extra;
    }

    public String tag() {
        return tag;
    }
}
