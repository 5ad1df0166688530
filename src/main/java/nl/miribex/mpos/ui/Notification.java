/*
 * Enumerates the notification kinds the app can show. Each kind fixes a numeric id, a small icon
 * drawable, a title string resource, whether it is ongoing, and the activity class it targets, and
 * the getters only read these constant values back.
 */
package nl.miribex.mpos.ui;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.main.MainActivity;
import nl.miribex.mpos.ui.winsale.CardReaderStateActivity;

public enum Notification {

    INCOMING_TEXT_MESSAGE(
            1,
            R.drawable.ic_launcher,
            R.string.common_acra_app_name,
            false,
            MainActivity.class),

    /**
     * Unlike the text message entry, this one is marked ongoing, and it points at the card reader
     * state screen.
     */
    BT_CARD_READER_NOT_CONNECTED(
            2,
            R.drawable.ic_btmag_not_connected_white,
            R.string.hc_notify_reader_not_connected,
            true,
            CardReaderStateActivity.class);

    private int mId;
    private int mSmallIconId;
    private int mTitleId;
    private boolean mOngoing;
    private Class<?> mTarget;

    Notification(int id, int smallIconId, int titleId, boolean ongoing, Class<?> target) {
        this.mId = id;
        this.mSmallIconId = smallIconId;
        this.mTitleId = titleId;
        this.mOngoing = ongoing;
        this.mTarget = target;
    }

    public int getId() {
        return mId;
    }

    public int getSmallIconId() {
        return mSmallIconId;
    }

    public Class<?> getTarget() {
        return mTarget;
    }

    public int getTitleId() {
        return mTitleId;
    }

    public boolean isOngoing() {
        return mOngoing;
    }
}
