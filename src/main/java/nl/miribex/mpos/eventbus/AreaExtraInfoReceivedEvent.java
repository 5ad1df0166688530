/*
 * Event delivering an order summary for an area, with a tag and an optional extras bundle. A null
 * tag reads as an empty string, while data and extras are returned as passed and may be null.
 */
package nl.miribex.mpos.eventbus;

import android.os.Bundle;

import com.zalteto.epos.services.data.OrderSummaryData;

import org.apache.commons.lang3.ObjectUtils;

public class AreaExtraInfoReceivedEvent {

    private final OrderSummaryData mData;

    private final String mTag;

    private final Bundle mExtras;

    public AreaExtraInfoReceivedEvent(OrderSummaryData data, String tag, Bundle extras) {

        mTag = tag;
        mData = data;
        mExtras = extras;
    }

    public Bundle getExtras() {

        return mExtras;
    }

    public OrderSummaryData getAreaExtraInfo() {

        return mData;
    }

    public String getTag() {

        return ObjectUtils.defaultIfNull(mTag, "");
    }
}
