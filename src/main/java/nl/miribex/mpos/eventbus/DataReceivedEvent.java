/*
 * Generic tagged event carrying one received value of any type, with the tag and extras handled by
 * BaseEvent.
 */
package nl.miribex.mpos.eventbus;

import android.os.Bundle;

public class DataReceivedEvent<T> extends BaseEvent {

    private final T mData;

    public DataReceivedEvent(String tag, T data, Bundle extras) {

        super(tag, extras);

        mData = data;
    }

    public T getData() {

        return mData;
    }
}
