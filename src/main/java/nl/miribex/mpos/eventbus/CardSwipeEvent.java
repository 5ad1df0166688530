/*
 * Result of a card swipe: either two track strings with STATUS_OK, or a status code with no track
 * data.
 */
package nl.miribex.mpos.eventbus;

public class CardSwipeEvent {

    public static final int STATUS_OK      = 0;
    public static final int STATUS_ERROR   = 1;
    public static final int STATUS_TIMEOUT = 2;

    private final String mCardTrack1;
    private final String mCardTrack2;
    private final int mStatus;

    /**
     * Used for error or timeout results; both tracks are null here, so check getStatus before
     * reading them.
     */
    public CardSwipeEvent(int status) {

        mCardTrack1 = null;
        mCardTrack2 = null;
        mStatus = status;
    }

    public CardSwipeEvent(String track1, String track2) {

        mCardTrack1 = track1;
        mCardTrack2 = track2;
        mStatus = STATUS_OK;
    }

    public String getCardTrack1() {

        return mCardTrack1;
    }

    public String getCardTrack2() {

        return mCardTrack2;
    }

    public int getStatus() {

        return mStatus;
    }

}
