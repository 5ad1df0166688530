/*
 * Event carrying updated order data with an optional tag and extras bundle; the shorter
 * constructors leave the tag, or both the tag and the extras, null.
 */
package nl.miribex.mpos.eventbus;

import android.os.Bundle;

import com.zalteto.epos.services.data.OrderData;

import org.apache.commons.lang3.ObjectUtils;

public class OrderDataUpdatedEvent {

    private final OrderData mOrderData;

    private final String mTag;

    private final Bundle mExtras;

    public OrderDataUpdatedEvent(OrderData data) {

        mTag = null;
        mOrderData = data;

        mExtras = null;
    }

    public OrderDataUpdatedEvent(String tag, OrderData data) {

        mTag = tag;
        mOrderData = data;

        mExtras = null;
    }

    public OrderDataUpdatedEvent(String tag, OrderData data, Bundle extras) {

        mTag = tag;
        mOrderData = data;

        mExtras = extras;
    }

    public OrderData getOrderData() {

        return mOrderData;
    }

    /**
     * A null tag, as set by the one-argument constructor, reads as an empty string.
     */
    public String getTag() {

        return ObjectUtils.defaultIfNull(mTag, "");
    }

    /**
     * Returns 0 when there is no bundle, and Bundle.getInt also gives 0 for a missing key, so an
     * absent value and a stored zero look the same.
     */
    public int getExtraInt(String key) {

        return mExtras != null ? mExtras.getInt(key) : 0;
    }

    public Bundle getExtras() {

        return mExtras;
    }
}
