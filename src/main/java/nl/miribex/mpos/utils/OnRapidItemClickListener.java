package nl.miribex.mpos.utils;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import nl.miribex.mpos.Config;

/**
 * Avoids double activation when the item is clicked very fast (i.e. in less than
 * 350ms detect this event as double clicked and discard it)
 */
public abstract class OnRapidItemClickListener implements AdapterView.OnItemClickListener {
	/**
	 * One time covers all positions, so a click on a different item within 350 ms is also dropped.
	 */
	private long mLastClickTime;

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// See if the last click is too recent
		long time = mLastClickTime;
		// The time is refreshed even on ignored clicks, so rapid repeated taps stay ignored until
		// a 350 ms pause.
		mLastClickTime = System.currentTimeMillis();

		if ((mLastClickTime - time) < Config.RAPID_CLICK_CANCELER) {
			// Too fast: ignore
			Log.d("Subsequent clicks", "Too fast: ignore");
			return;
		}

		onSingleItemClick(parent, view, position, id);
	}

	/**
	 * Wraps a {@link AdapterView.OnItemClickListener} in a new instance
	 *
	 * @param onItemClickListener to wrap
	 * @return the wrapped OnItemClickListener
	 */
	public static AdapterView.OnItemClickListener wrap(final AdapterView.OnItemClickListener onItemClickListener) {
		// Each call makes a new wrapper with its own timer, so debouncing applies only to clicks
		// through this instance.
		return new OnRapidItemClickListener() {
			@Override
			public void onSingleItemClick(final AdapterView<?> parent, final View view, final int position,
										  final long id) {
				onItemClickListener.onItemClick(parent, view, position, id);
			}
		};
	}

	public abstract void onSingleItemClick(AdapterView<?> parent, View view, int position, long id);
}
