/*
 * Event reporting a reader state code with a message; two helpers classify the code by fixed
 * values. isBluetoothEnabled accepts 2 through 5, and isReaderConnected accepts 5 alone.
 */
package nl.miribex.mpos.eventbus;

public class BTReaderStateEvent {

    private final String mMessage;

    private final int mState;

    public BTReaderStateEvent(int state, String msg) {

        mState = state;
        mMessage = msg;
    }

    public String getMessage() {

        return mMessage;
    }

    public int getState() {

        return mState;
    }

    public boolean isBluetoothEnabled() {

        // states 2 through 5 all require an enabled adapter
        return mState == 2 ||
               mState == 3 ||
               mState == 4 ||
               mState == 5;
    }

    /**
     * Any other value, including 2, 3 and 4, returns false.
     */
    public boolean isReaderConnected() {

        return mState == 5;
    }
}
