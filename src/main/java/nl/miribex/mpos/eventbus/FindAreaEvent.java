/*
 * Tagged event carrying a single area, with the tag and extras handled by BaseEvent.
 */
package nl.miribex.mpos.eventbus;

import android.os.Bundle;

import com.zalteto.epos.services.data.AreaItem;

public class FindAreaEvent extends BaseEvent{

    private final AreaItem item;

    public FindAreaEvent(String tag, AreaItem item, Bundle extras) {

        super(tag, extras);

        this.item = item;
    }

    public AreaItem getArea() {

        return item;
    }
}
