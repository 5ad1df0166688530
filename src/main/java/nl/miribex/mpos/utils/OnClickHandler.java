package nl.miribex.mpos.utils;

import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import nl.miribex.mpos.Config;
import nl.miribex.mpos.ui.OnActionClickListener;

/**
 * The OnClickHandler implements several event listeners in one class. This will enable you to simply trigger
 * an {@link OnActionClickListener} event (via {@link #onActionClick(int, int, int, Object)} and the Click handler
 * will make sure it will not execute if the same control was clicked in a very short time, hence preventing
 * the same action from being executed twice.
 */
public class OnClickHandler implements
		View.OnClickListener,
		View.OnLongClickListener,
		Toolbar.OnMenuItemClickListener,
		ActionMenuView.OnMenuItemClickListener,
		OnActionClickListener {

	/**
	 * Tap values passed on are 1 for a click, 2 for a long click and 3 for a click rejected as too
	 * fast.
	 */
	private static final boolean DEBUG = false;

	private OnActionClickListener mListener;

	// Avoid one click to be handled multiple times because the user tapped
	// the screen repeatedly before the screen updated
	//
	private int mLastControlId;

	private long mLastClickTime;

	public OnClickHandler() {
	}

	/**
	 * Set the listener the process the click
	 *
	 * @param listener instance
	 */
	public void setOnActionClickListener(final OnActionClickListener listener) {
		mListener = listener;
	}

	/**
	 * Process this event
	 *
	 * @param actionId from any view
	 * @param position from any view
	 * @param tap      from any view
	 * @param obj      from any view
	 * @return true or false depending on if this was handled
	 */
	@Override
	public boolean onActionClick(final int actionId, final int position, final int tap, final Object obj) {
		// A click that comes too fast is passed on with tap type 3
		//
		final int accepted_tap = (isClickAccepted(actionId))
				? tap
				: OnActionClickListener.MULTI_TAP;

		// Validate the listener
		if (mListener != null) {
			// Rejected clicks are still forwarded with tap 3, and the listener decides whether to
			// ignore them.
			return mListener.onActionClick(actionId, position, accepted_tap, obj);

		} else {
			return false;
		}
	}

	@Override
	public void onClick(final View v) {
		// List position is -1 for sources that are not list items.
		onActionClick(v.getId(), -1, OnActionClickListener.SHORT_TAP, v.getTag());
	}

	@Override
	public boolean onLongClick(final View v) {
		return onActionClick(v.getId(), -1, OnActionClickListener.LONG_TAP, v.getTag());
	}

	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		// One method serves both the Toolbar and ActionMenuView menu interfaces. The menu item's
		// intent is passed as the object.
		return onActionClick(item.getItemId(), -1, OnActionClickListener.SHORT_TAP, item.getIntent());
	}

	/**
	 * Simply send a tap
	 * @param actionId id to send
	 */
	public void onClick(final int actionId) {
		onActionClick(actionId, -1, OnActionClickListener.SHORT_TAP, null);
	}

	/**
	 * Process any action with a simple call.
	 *
	 * @param actionId id of the view
	 * @param tap type of the tap
	 * @param obj any object to pass to the receiver of the event
	 */
	public void onClick(final int actionId, final int tap, final Object obj) {
		onActionClick(actionId, -1, tap, obj);
	}

	/**
	 * A click on the same control within 350 ms of the previous one is not accepted
	 *
	 * @param id of the clicked control
	 * @return true when the click is accepted
	 */
	private boolean isClickAccepted (final int id) {
		// Get the current tap times in a local constant
		if (id == mLastControlId) {
			// Only the last control is remembered, so fast clicks that alternate between two
			// controls are all accepted.
			final long last_tap_time = mLastClickTime;

			// The time is refreshed even on rejected clicks, so steady rapid tapping keeps being
			// rejected until a 350 ms pause.
			mLastClickTime = System.currentTimeMillis();

			// No events within 350 ms are accepted
			return (mLastClickTime - last_tap_time) >= Config.RAPID_CLICK_CANCELER;

		} else {
			// A new control was tapped. The event has to be processed
			mLastControlId = id;
			mLastClickTime = System.currentTimeMillis();

			return true;
		}
	}
}
