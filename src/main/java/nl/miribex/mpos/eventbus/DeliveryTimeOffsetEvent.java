/*
 * Event delivering a delivery time offset with an extras bundle; it has no tag, and both values
 * are returned as passed.
 */
package nl.miribex.mpos.eventbus;

import android.os.Bundle;

import com.zalteto.epos.services.data.DeliveryTimeOffset;

public class DeliveryTimeOffsetEvent {

    private DeliveryTimeOffset mData;

    private Bundle extras;

    public DeliveryTimeOffsetEvent(DeliveryTimeOffset data, Bundle extras) {

        mData = data;
        this.extras = extras;
    }

    public DeliveryTimeOffset getData() {

        return mData;
    }

    public Bundle getExtras() {

        return this.extras;
    }

}
