/*
 * Event made of a string tag and an optional Bundle of extras, with tag constants for login,
 * logout, forced logout and popup messages. The bundle is created on the first putExtra, and each
 * reader returns a default when no bundle exists.
 */
package nl.miribex.mpos.eventbus;

import android.os.Bundle;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public class ActionEvent {
    public static final String TAG_USER_LOGIN = "UserLogin";
    public static final String TAG_USER_LOGOUT = "UserLogout";
    public static final String TAG_SERVER_FORCE_LOGOUT = "ServerForceLogout";
    public static final String TAG_SERVER_POPUP_MESSAGE = "ServerPopupMessage";

    private final String tag;
    private Bundle extras;

    public ActionEvent(String tag) {
        this.tag = tag;
        this.extras = null;
    }

    public ActionEvent(String tag, Bundle extras) {

        this.tag = tag;
        this.extras = extras;
    }

    public ActionEvent putExtra(String key, String data) {

        ensureExtras();

        extras.putString(key, data);

        return this;
    }

    public ActionEvent putExtra(String key, Serializable data) {

        ensureExtras();

        extras.putSerializable(key, data);

        return this;
    }

    public Bundle extras() {

        return extras;
    }

    public boolean extraBoolean(String key) {

        return extras != null && extras.getBoolean(key);
    }

    public int extraInt(String key) {

        return extras != null ? extras.getInt(key) : 0;
    }

    public Serializable extraSerializable(String key) {

        return extras != null ? extras.getSerializable(key) : null;
    }

    /**
     * Gives an empty string only when there is no bundle at all; a bundle without the key gives
     * null.
     */
    public String extraString(String key) {

        return extras != null ? extras.getString(key) : "";
    }

    public UUID extraUUID(String key) {

        // With no bundle this returns a UUID built from two zero longs instead of null, but a
        // bundle lacking the key gives null.
        return extras != null ? (UUID) extras.getSerializable(key) : new UUID(0, 0);
    }

    /**
     * A null tag reads as an empty string, so callers can compare tags without null checks.
     */
    public String tag() {

        return ObjectUtils.defaultIfNull(tag, "");
    }

    private void ensureExtras() {

        if (extras == null) {

            extras = new Bundle();
        }
    }
}
