/*
 * Event carrying received menu data and a tag; unlike BaseEvent, getTag here returns the tag as
 * stored, so it can be null.
 */
package nl.miribex.mpos.eventbus;

import com.zalteto.epos.services.data.MenuData;

public class MenuTreeReceivedEvent {

    private final MenuData menuData;

    private final String tag;

    public MenuTreeReceivedEvent(String tag, MenuData menu) {

        this.tag = tag;
        this.menuData = menu;
    }

    public MenuData getMenuData() {

        return menuData;
    }

    public String getTag() {

        return tag;
    }
}
