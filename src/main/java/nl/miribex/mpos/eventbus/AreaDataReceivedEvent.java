/*
 * Event pairing received area map data with a tag; getTag turns a null tag into an empty string,
 * so comparisons need no null check.
 */
package nl.miribex.mpos.eventbus;

import nl.miribex.mpos.ui.area.map.AreaMapData;

import org.apache.commons.lang3.ObjectUtils;

public class AreaDataReceivedEvent {

    private final AreaMapData mData;

    private final String mTag;

    public AreaDataReceivedEvent(AreaMapData data, String tag) {

        mTag = tag;
        mData = data;
    }

    public AreaMapData getAreaData() {

        return mData;
    }

    public String getTag() {

        return ObjectUtils.defaultIfNull(mTag, "");
    }
}
