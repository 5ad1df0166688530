/*
 * Keeps its own foreground drawable and wires it into View's drawable handling. setForeground
 * makes this view the drawable's callback, and verifyDrawable accepts it so its invalidations
 * reach the view. The state and hotspot overrides keep it in step with presses, and draw paints it
 * over the image.
 */
package com.zendanix.android.foregroundviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView with a foreground drawable on every API level (View has one only from API 23).
 */
public class ForegroundImageView extends ImageView implements ForegroundView {
	private Drawable mForeground;

	public ForegroundImageView(Context context) {
		super(context);
	}

	public ForegroundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ForegroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setForeground(Drawable foreground) {
		// Setting the same drawable again does nothing, so it is not unregistered and registered
		// again.
		if (mForeground == foreground) return;
		if (mForeground != null) {
			// The old drawable is detached so its later invalidations or scheduled frames no
			// longer reach this view.
			mForeground.setCallback(null);
			unscheduleDrawable(mForeground);
		}
		mForeground = foreground;
		if (foreground != null) {
			foreground.setCallback(this);
			// A stateful drawable takes the view's current state at once instead of waiting for
			// the next state change.
			if (foreground.isStateful()) foreground.setState(getDrawableState());
		}
		invalidate();
	}

	@Override
	public Drawable getForeground() {
		return mForeground;
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Without this, View ignores invalidate and schedule requests from the foreground, and an
		// animated foreground would not redraw.
		return super.verifyDrawable(who) || who == mForeground;
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (mForeground != null) mForeground.jumpToCurrentState();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (mForeground != null && mForeground.isStateful()) mForeground.setState(getDrawableState());
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		if (mForeground != null) mForeground.setHotspot(x, y);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (mForeground != null) {
			// The bounds are offset by the scroll position so the foreground covers the visible
			// area.
			mForeground.setBounds(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
			mForeground.draw(canvas);
		}
	}
}
