/*
 * Holds a tag, a list of payment methods and an extras bundle in final fields set once by the
 * constructor and returned unchanged by the getters; neither the list nor the bundle is copied.
 */
package nl.miribex.mpos.eventbus;

import android.os.Bundle;

import com.zalteto.epos.services.data.PaymentMethod;

import java.util.List;

public class PaymentMethodsReceivedEvent {

    private final String          mTag;
    private final List<PaymentMethod> mData;
    private final Bundle              mExtras;

    public PaymentMethodsReceivedEvent(String tag, List<PaymentMethod> data, Bundle extras) {
        mTag = tag;
        mData = data;
        mExtras = extras;
    }

    public String getTag() {
        return mTag;
    }

    public List<PaymentMethod> getData() {
        return mData;
    }

    public Bundle getExtras() {
        return mExtras;
   }

}
