package nl.miribex.mpos.utils;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loader for a list of T objects that keeps the last loaded list and delivers it
 * again when loading is restarted.
 */
public abstract class AbstractListLoader<T> extends AsyncTaskLoader<List<T>> {
	/**
	 * The last loaded list of T objects.
	 */
	private List<T> mList;

	/**
	 * Create a new loader for the given context.
	 *
	 * @param context the context to use while loading
	 */
	public AbstractListLoader(final Context context) {
		super(context);
	}

	/**
	 * This method is called when a new result is ready.
	 *
	 * @param list the new list of items
	 */
	@Override
	public void deliverResult(final List<T> list) {
		if (isReset()) {
			// The loader was reset before the load completed: drop the result
			return;
		}

		// Assign the list, so it can be reused
		mList = list;

		// Report the new list to the UI if the loader is started
		if (isStarted()) {
			super.deliverResult(list);
		}
	}

	@Override
	protected void onReset() {
		// The cache is dropped only after the running load is cancelled.
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		mList = null;
	}

	@Override
	protected void onStartLoading() {
		if (mList != null) {
			// If we currently have a result available, deliver it immediately
			deliverResult(mList);
		}

		// takeContentChanged is called first so the changed flag is always consumed, even when
		// nothing is cached yet.
		if (takeContentChanged() || mList == null) {
			// Reload when the content changed or nothing was loaded yet
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Tell the Loader to stop the current load (if any)
		cancelLoad();
	}
}
