package nl.miribex.mpos.utils;

import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import nl.miribex.mpos.Config;

/**
 * Avoids double activation when the menu item is clicked very fast (i.e. in less than
 * 350ms detect this event as double clicked and discard it)
 */
public abstract class OnRapidMenuClickListener implements Toolbar.OnMenuItemClickListener {
	/**
	 * One time covers all menu items, so a different item clicked within 350 ms is also dropped.
	 */
	private long mLastClickTime;

	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		// See if the last click is too recent
		long time = mLastClickTime;
		mLastClickTime = System.currentTimeMillis();

		if ((mLastClickTime - time) < Config.RAPID_CLICK_CANCELER) {
			// Too fast: ignore
			Log.d("Subsequent clicks", "Too fast: ignore");
			// A dropped click still returns true, which reports the event as handled.
			return true;
		}

		return onSingleClick(item);
	}

	/**
	 * Wraps a {@link Toolbar.OnMenuItemClickListener} in a new instance
	 *
	 * @param listener to wrap
	 * @return the wrapped OnMenuItemClickListener
	 */
	public static Toolbar.OnMenuItemClickListener wrap(final Toolbar.OnMenuItemClickListener listener) {
		// Each call makes a new wrapper with its own timer, so debouncing applies only to clicks
		// through this instance.
		return new OnRapidMenuClickListener() {
			@Override
			public boolean onSingleClick(final MenuItem item) {
				return listener.onMenuItemClick(item);
			}
		};
	}

	public abstract boolean onSingleClick(MenuItem item);
}
