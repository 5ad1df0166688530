/*
 * Callback for action taps, where tapType is one of the three constants.
 */
package nl.miribex.mpos.ui;

public interface OnActionClickListener {

    int SHORT_TAP = 1;

    int LONG_TAP = 2;

    int MULTI_TAP = 3;

    boolean onActionClick(int resourceId, int position, int tapType, Object tag);

}
