/*
 * Wraps one message string, set at construction and read back unchanged through its getter.
 */
package nl.miribex.mpos.eventbus;

public class PopupMessageEvent {

    private final String mMessageText;

    public PopupMessageEvent(String msg) {
        mMessageText = msg;
    }

    public String getMessageText() {
        return mMessageText;
    }
}
