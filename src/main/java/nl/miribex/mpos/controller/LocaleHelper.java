/*
 * Process-wide holder for a user Locale, which stays null until setUserLocale() is called.
 */
package nl.miribex.mpos.controller;

import java.util.Locale;

/*
 * Global cached user Locale holder
 */
public enum LocaleHelper {
    INSTANCE;

    Locale userLocale;

    public Locale getUserLocale() {
        return userLocale;
    }

    public void setUserLocale(Locale userLocale) {
        this.userLocale = userLocale;
    }

}
