/*
 * Stand-in for TileView's ZoomPanLayout (com.qozix:tileview 2.x, not served by Maven Central): a
 * small working view with only the members the area map calls. It holds a base size (setSize),
 * computes a scale (pinch zoom between a minimum, which fits or fills the view when
 * setShouldScaleToFit is on, and 2), reports scale changes to its ZoomPanListeners and pans by scrolling.
 * Children are laid out at the base size; a listener scales them (the area map does that itself).
 */
package com.qozix.tileview.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ZoomPanLayout extends ViewGroup {
  /** Scale modes for setScaleMode: the content fills the view, fits in it, or keeps scale 1. */
  public static final int SCALE_MODE_FILL = 0;
  public static final int SCALE_MODE_FIT = 1;
  public static final int SCALE_MODE_NONE = 2;

  public interface ZoomPanListener {
    enum Origination { DRAG, FLING, PINCH }

    void onPanBegin(int x, int y, Origination origin);
    void onPanUpdate(int x, int y, Origination origin);
    void onPanEnd(int x, int y, Origination origin);
    void onZoomBegin(float scale, Origination origin);
    void onZoomUpdate(float scale, Origination origin);
    void onZoomEnd(float scale, Origination origin);
  }

  /**
   * A fixed upper limit here, while the library's ZoomPanLayout lets the app set its own scale
   * limits.
   */
  private static final float MAX_SCALE = 2f;

  private final List<ZoomPanListener> listeners = new ArrayList<>();
  private final ScaleGestureDetector scaleDetector;
  private final int touchSlop;

  private int baseWidth;
  private int baseHeight;
  private float scale = 1f;
  private float minScale = 1f;
  private boolean shouldScaleToFit;
  private int scaleMode = SCALE_MODE_FIT;

  private float lastX, lastY, downX, downY;
  private boolean panning;

  public ZoomPanLayout(Context context) {
    this(context, null);
  }

  public ZoomPanLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setClipChildren(true);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        for (ZoomPanListener l : listeners) l.onZoomBegin(scale, ZoomPanListener.Origination.PINCH);
        return true;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        setScale(scale * detector.getScaleFactor());
        return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
        for (ZoomPanListener l : listeners) l.onZoomEnd(scale, ZoomPanListener.Origination.PINCH);
      }
    });
  }

  public void addZoomPanListener(ZoomPanListener listener) {
    listeners.add(listener);
  }

  /** The unscaled size of the content. */
  public void setSize(int width, int height) {
    baseWidth = width;
    baseHeight = height;
    updateMinScale();
    setScale(scale);
    requestLayout();
  }

  public void setShouldScaleToFit(boolean shouldScaleToFit) {
    this.shouldScaleToFit = shouldScaleToFit;
    updateMinScale();
    setScale(scale);
  }

  public void setScaleMode(int mode) {
    scaleMode = mode;
    updateMinScale();
    setScale(scale);
  }

  public int getScaledWidth() {
    return (int) (baseWidth * scale);
  }

  public int getScaledHeight() {
    return (int) (baseHeight * scale);
  }

  private void setScale(float value) {
    float s = Math.max(minScale, Math.min(value, Math.max(MAX_SCALE, minScale)));
    boolean changed = s != scale;
    scale = s;
    // Listeners are told even when unchanged, so a newly sized child is scaled as well.
    for (ZoomPanListener l : listeners) l.onZoomUpdate(scale, ZoomPanListener.Origination.PINCH);
    if (changed) constrainScroll();
  }

  private void updateMinScale() {
    if (!shouldScaleToFit || baseWidth <= 0 || baseHeight <= 0 || getWidth() <= 0 || getHeight() <= 0
            || scaleMode == SCALE_MODE_NONE) {
      minScale = 1f;
      return;
    }
    float sx = getWidth() / (float) baseWidth;
    float sy = getHeight() / (float) baseHeight;
    minScale = scaleMode == SCALE_MODE_FIT ? Math.min(sx, sy) : Math.max(sx, sy);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateMinScale();
    post(() -> setScale(scale));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.measure(MeasureSpec.makeMeasureSpec(baseWidth, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(baseHeight, MeasureSpec.EXACTLY));
    }
    setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
            resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
  }

  /**
   * Children keep the unscaled base size, while the library's layout gives them the scaled size.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.layout(0, 0, baseWidth, baseHeight);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    scaleDetector.onTouchEvent(ev);
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = lastX = ev.getX();
        downY = lastY = ev.getY();
        panning = false;
        break;
      case MotionEvent.ACTION_MOVE:
        // A second finger or a move beyond the touch slop takes the gesture from the child.
        if (ev.getPointerCount() > 1
                || Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
          return true;
        }
        break;
    }
    return false;
  }

  /**
   * Only drag panning and pinch zoom are handled, so Origination.FLING is never sent; the
   * library's layout also flings and zooms on a double tap.
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    scaleDetector.onTouchEvent(ev);
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        lastX = ev.getX();
        lastY = ev.getY();
        return true;
      case MotionEvent.ACTION_MOVE:
        if (!scaleDetector.isInProgress() && ev.getPointerCount() == 1) {
          if (!panning) {
            panning = true;
            for (ZoomPanListener l : listeners) l.onPanBegin(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
          }
          scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
          constrainScroll();
          for (ZoomPanListener l : listeners) l.onPanUpdate(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
        }
        lastX = ev.getX();
        lastY = ev.getY();
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (panning) {
          panning = false;
          for (ZoomPanListener l : listeners) l.onPanEnd(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
        }
        return true;
    }
    return true;
  }

  private void constrainScroll() {
    int maxX = Math.max(0, getScaledWidth() - getWidth());
    int maxY = Math.max(0, getScaledHeight() - getHeight());
    scrollTo(Math.max(0, Math.min(getScrollX(), maxX)), Math.max(0, Math.min(getScrollY(), maxY)));
  }
}
