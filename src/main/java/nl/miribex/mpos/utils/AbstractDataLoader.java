package nl.miribex.mpos.utils;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader for a single T object that keeps the last loaded result and delivers it again when
 * loading is restarted; the single-object form of AbstractListLoader.
 */
public abstract class AbstractDataLoader<T> extends AsyncTaskLoader<T> {
	/**
	 * The last loaded result.
	 */
	private T mData;

	public AbstractDataLoader(final Context context) {
		super(context);
	}

	@Override
	public void deliverResult(final T data) {
		if (isReset()) {
			// The loader was reset before the load completed: drop the result
			return;
		}

		mData = data;

		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onReset() {
		super.onReset();

		onStopLoading();

		mData = null;
	}

	@Override
	protected void onStartLoading() {
		if (mData != null) {
			deliverResult(mData);
		}

		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
}
