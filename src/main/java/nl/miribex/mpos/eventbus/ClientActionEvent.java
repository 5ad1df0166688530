/*
 * Event wrapping a list of client actions, with lookups by action type.
 */
package nl.miribex.mpos.eventbus;

import com.zalteto.epos.services.clientaction.ClientAction;
import com.zalteto.epos.services.utils.ServicesUtils;

import java.util.List;

public class ClientActionEvent {

    private final List<ClientAction> mActions;

    public ClientActionEvent(List<ClientAction> actions) {

        mActions = actions;
    }

    public List<ClientAction> getActions() {

        return mActions;
    }

    /**
     * Returns the first action whose class is cls or a subclass of it, or null if none matches;
     * the cast is unchecked, but isAssignableFrom has already checked the type.
     */
    public <T extends ClientAction> T getClientAction(Class<T> cls) {

        for (ClientAction action : ServicesUtils.safe(mActions)) {
            if (cls.isAssignableFrom(action.getClass())) {
                return (T) action;
            }
        }

        return null;

    }

    /**
     * Uses the same match rule as getClientAction, but only answers whether a match exists.
     */
    public <T extends ClientAction> boolean hasClientAction(Class<T> cls) {

        for (ClientAction action : ServicesUtils.safe(mActions)) {
            if (cls.isAssignableFrom(action.getClass())) {
                return true;
            }
        }

        return false;
    }
}
