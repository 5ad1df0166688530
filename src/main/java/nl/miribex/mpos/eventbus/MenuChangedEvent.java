/*
 * Event listing menu ids; the list is returned as passed, without copying.
 */
package nl.miribex.mpos.eventbus;

import java.util.List;
import java.util.UUID;

public class MenuChangedEvent {

    private final List<UUID> menuIds;

    public MenuChangedEvent(List<UUID> menuIds) {

        this.menuIds = menuIds;
    }

    public List<UUID> getMenuIds() {

        return this.menuIds;
    }
}
