/*
 * Wraps a single Session, stored at construction and handed back unchanged by getSession.
 */
package nl.miribex.mpos.eventbus;

import com.zalteto.epos.services.data.Session;

public class SessionReceivedEvent {
    private final Session mSession;

    public SessionReceivedEvent(Session session) {
        mSession = session;
    }

    public Session getSession() {
        return mSession;
    }
}
