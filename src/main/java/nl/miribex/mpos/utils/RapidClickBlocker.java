package nl.miribex.mpos.utils;

import nl.miribex.mpos.Config;

public class RapidClickBlocker {

    private long mLastClickTime;
    private int mLastControlId;

    /**
     * A different control always passes and records the time. The same control passes
     * only after more than 350 ms.
     */
    public boolean allowClick(int controlId) {
        if (controlId != mLastControlId) {
            mLastControlId = controlId;
            mLastClickTime = System.currentTimeMillis();
            return true;
        }

        long thisClickTime = System.currentTimeMillis();
        long timeSinceLastClick = thisClickTime - mLastClickTime;
        mLastClickTime = thisClickTime;
        return timeSinceLastClick > Config.RAPID_CLICK_CANCELER;
    }


}
