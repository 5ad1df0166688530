/*
 * Process-wide holder for the current Session. getLocale() falls back to the device default Locale
 * while no session is set, and setValue(null) clears it.
 */
package nl.miribex.mpos.controller;

import com.zalteto.epos.services.data.Session;

import java.util.Locale;

/*
 * Global session helper,
 * which is used throughout the app
 */
public enum SessionHelper {
    INSTANCE;

    private Session userSession;

    public Locale getLocale(){
        return userSession != null ? userSession.locale() : Locale.getDefault();
    }

    public Session getSession() {
        return userSession;
    }

    public boolean hasSession(){
        return userSession != null;
    }

    public void setValue(Session userSession) {
        this.userSession = userSession;
    }
}
