/*
 * Abstract base for features that subclasses start, stop and query. It gives them the injected
 * action factory, context, settings and event bus, plus an optional reference count that
 * subclasses drive through the increment and decrement helpers.
 */
package nl.miribex.mpos.action;

import android.content.Context;

import com.squareup.otto.Bus;

import javax.inject.Inject;

import nl.miribex.mpos.Injector;
import nl.miribex.mpos.data.Settings;

public abstract class Feature {

	@Inject
	ActionFactory mActionFactory;
	
	@Inject
	Context mContext;

	@Inject
	Bus mEventBus;

	@Inject
	Settings mSettings;

	/**
	 * -1 marks a feature that is not reference-counted; setReferenceCounted(true) sets it to 0.
	 */
	private int mReferenceCount = -1;
	
	
	public Feature() {
		Injector.inject(this);
	}

	/**
	 * When counting, lowers the count and returns it, so 2 becomes 1. When the count is -1, it
	 * instead sets the count to 0 and returns 0.
	 */
	protected final int decReferenceCount() {
		if (mReferenceCount != -1) {
			--mReferenceCount;
		} else {
			mReferenceCount = 0;
		}
		
		return mReferenceCount;
	}
	
	protected <T extends BaseAction> T getAction(Class<T> clazz) {
		return mActionFactory.get(clazz);

	}

	protected Context getContext() {
		return mContext;
	}

	protected Settings getSettings() {
		return mSettings;
	}

	protected String getString(int resid) {
		return mContext.getString(resid);
	}
	
	/**
	 * Does nothing while the count is -1, so increments only take effect after
	 * setReferenceCounted(true) or a decrement.
	 */
	protected final void incReferenceCount() {
		if (mReferenceCount != -1) {
			++mReferenceCount;
		}
	}

	protected abstract boolean isStarted();

	protected void pause() {
		// can be overridden by derived classes
	}
	
	protected void postEvent(Object event) {
		mEventBus.post(event);
	}
	
	protected void setReferenceCounted(boolean referenceCounted) {
		mReferenceCount = (referenceCounted ? 0 : -1);
	}
	
	protected abstract void start();
	
	protected void resume() {
		// can be overridden by derived classes
	}

	protected abstract void stop();

	protected void subscribeToEventBus() {
		mEventBus.register(this);
	}
	
	protected void unsubscribeFromEventBus() {
		mEventBus.unregister(this);
	}
}
