/*
 * Event carrying a list of areas and a number string, with the tag and extras handled by
 * BaseEvent; the list and the number are returned as passed, with no copying or null checks.
 */
package nl.miribex.mpos.eventbus;

import android.os.Bundle;

import com.zalteto.epos.services.data.AreaItem;

import java.util.List;

public class AreaResultListEvent extends BaseEvent {

    private final List<AreaItem> items;

    private final String number;

    public AreaResultListEvent(String tag, List<AreaItem> areas, String number, Bundle extras) {

        super(tag, extras);

        this.items = areas;
        this.number = number;
    }

    public List<AreaItem> getAreas() {

        return items;
    }

    public String getNumber() {

        return number;
    }
}
