/*
 * Base for tagged events with an optional Bundle; getTag returns an empty string instead of null,
 * while getExtras may return null.
 */
package nl.miribex.mpos.eventbus;

import android.os.Bundle;

import org.apache.commons.lang3.StringUtils;

public class BaseEvent {

    private final String tag;
    private final Bundle extras;

    public BaseEvent(String tag, Bundle extras) {

        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {

        return StringUtils.defaultString(tag);
    }

    public Bundle getExtras() {

        return extras;
    }
}
