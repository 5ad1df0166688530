/*
 * Shows a rendered area map as its own background, with info-bullet child views for tables, and
 * turns touches into area-item events. setData must come first: it stores the area data that every
 * hit test and selection rectangle depends on. All touches are intercepted and passed to a gesture
 * detector, which resolves points to tables through their scaled touch rectangles and reports hits
 * to the click handler. Selection (blue) and highlight (green) rectangles are separate child
 * views, each replaced rather than stacked. The zoom listener scales this layout inside its
 * ZoomPanLayout parent and centres it while it is smaller than the parent.
 */
package nl.miribex.mpos.ui.area.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalteto.epos.services.data.AreaData;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.tablemap.BaseDrawable;
import com.zalteto.epos.services.data.tablemap.TableDrawable;
import com.qozix.tileview.widgets.ZoomPanLayout;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.area.grid.GridItemViewHolder;
import nl.miribex.mpos.utils.OnClickHandler;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Layout that draws an area map. Includes the background, tables on the floor and overlays.
 */
public class AreaMapLayout extends FrameLayout {
  private static final String TAG = "AreaMapLayout";

  /**
   * Converts map coordinates to screen pixels; used for touch rects, selection rects and
   * info-bullet placement.
   */
  private final float scalingFactor = getResources().getDisplayMetrics().scaledDensity;
  /**
   * Info bullets are inflated with this dark theme so their theme attributes, such as the timer
   * and QR icons, resolve against it.
   */
  private final ContextThemeWrapper mapContext = new ContextThemeWrapper(this.getContext(), R.style.FuturePos_Dark);
  /**
   * Caps the measured bullet at 1024 scaled pixels in each direction while letting it be smaller.
   */
  private final int infoBulletMeasureSpec = MeasureSpec.makeMeasureSpec((int) (1024 * scalingFactor), MeasureSpec.AT_MOST);

  private AreaData areaData;
  private GestureDetector gestureDetector;
  private OnClickHandler onClickHandler;
  private View selectionRectangleView;
  private View highlightRectangleView;

  public AreaMapLayout(Context context) {
    this(context, null);
  }

  public AreaMapLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture, so the detector goes on to report show-press, taps
        // and long presses.
        return true;
      }

      @Override
      public void onShowPress(MotionEvent e) {
        int x = Math.round(e.getX());
        int y = Math.round(e.getY());
        TableDrawable table = getDrawableAtScreenPosition(x, y);
        Rect r;
        // Gives touch feedback: the blue rectangle appears while the finger is held on a table and
        // is cleared on ACTION_UP in onTouchEvent.
        if (table != null && (r = table.getScaledTouchRect(scalingFactor)).contains(x, y)) {
          drawSelectionRectangle(table);
        }
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        if (onClickHandler != null) {
          int x = Math.round(e.getX());
          int y = Math.round(e.getY());

          // Find correct childview, if any
          int childCount = getChildCount();
          // Child hit testing uses strict bounds, so a tap exactly on a child's edge does not
          // match it; the first visible child containing the point wins.
          if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
              View childView = getChildAt(i);
              if (childView.getVisibility() != GONE) {
                if (x > childView.getLeft() && x < childView.getRight() && y > childView.getTop() && y < childView.getBottom()) {
                  if (childView.getTag() instanceof GridItemViewHolder) {
                    GridItemViewHolder holder = (GridItemViewHolder) childView.getTag();
                    // The reported payload is the tag of the holder's item view, not the holder
                    // itself.
                    onClickHandler.onClick(R.id.action_area_item_selected, OnActionClickListener.SHORT_TAP, holder.itemView.getTag());
                  }
                  break;
                }
              }
            }
          }

          // Default to tapping on the canvas
          AreaItem tapped = getAreaItemAtScreenPosition(x, y);
          if (tapped != null) {
            onClickHandler.onClick(R.id.action_area_item_selected, OnActionClickListener.SHORT_TAP, tapped);
          }
        }

        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        return true;
      }

      @Override
      public void onLongPress(MotionEvent e) {
        int x = Math.round(e.getX());
        int y = Math.round(e.getY());

        // Find correct childview, if any
        for (int i = 0; i < getChildCount(); i++) {
          View childView = getChildAt(i);

          if (childView.getVisibility() != GONE) {
            if (x > childView.getLeft() && x < childView.getRight() && y > childView.getTop() && y < childView.getBottom()) {
              MotionEvent event = MotionEvent.obtain(e);

              event.offsetLocation(-childView.getLeft(), -childView.getTop());
              childView.dispatchTouchEvent(event);
              event.recycle();

              break;
            }
          }
        }

        // Default to long pressing on the canvas
        AreaItem pressed = getAreaItemAtScreenPosition(x, y);
        if (pressed != null && onClickHandler != null) {
          onClickHandler.onClick(R.id.action_area_item_selected, OnActionClickListener.LONG_TAP, pressed);
        }
      }
    });
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Every touch goes to onTouchEvent here; children only receive what the long-press handler
    // forwards to them.
    return true;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_UP:
        // Lifting the finger always clears the press-feedback rectangle before the gesture
        // detector sees the event.
        selectArea(null);
        break;
    }

    return gestureDetector.onTouchEvent(event);
  }

  /**
   * Finds the first table whose scaled touch rect contains the point, then the area item whose id
   * equals that table's id; the comparison is null-safe. Returns null when no data is set, no
   * table is hit or no item matches.
   */
  public AreaItem getAreaItemAtScreenPosition(int x, int y) {
    TableDrawable tableDrawable = getDrawableAtScreenPosition(x, y);
    if (tableDrawable != null) {
      for (AreaItem item : areaData.items()) {
        if (ObjectUtils.equals(item.id(), tableDrawable.tableId)) {
          return item;
        }
      }
    }
    return null;
  }

  public ZoomPanLayout.ZoomPanListener getZoomPanListener() {
    return new ZoomPanLayout.ZoomPanListener() {

      @Override
      public void onPanBegin(int x, int y, Origination origin) {}

      @Override
      public void onPanUpdate(int x, int y, Origination origin) {}

      @Override
      public void onPanEnd(int x, int y, Origination origin) {}

      @Override
      public void onZoomBegin(float scale, Origination origin) {}

      @Override
      public void onZoomUpdate(float scale, Origination origin) {
        // Pivot at the top-left makes the scale grow right and down, matching the parent's scaled
        // size.
        setPivotX(0);
        setPivotY(0);
        setScaleX(scale);
        setScaleY(scale);
        ZoomPanLayout parent = (ZoomPanLayout) getParent();

        // When the scaled map is smaller than the parent it is centred: a parent 800 px high
        // holding a 600 px scaled map gives a translation of (800 - 600) / 2 = 100; once it is
        // larger the offset is 0.
        int veticalSpace = parent.getHeight() - parent.getScaledHeight();
        if (veticalSpace > 0) {
          setTranslationY(veticalSpace / 2);
        } else {
          setTranslationY(0);
        }

        int horizontalSpace = parent.getWidth() - parent.getScaledWidth();
        if (horizontalSpace > 0) {
          setTranslationX(horizontalSpace / 2);
        } else {
          setTranslationX(0);
        }
      }

      @Override
      public void onZoomEnd(float scale, Origination origin) {}
    };
  }

  /**
   * Rebuilds the view for new data: removes all children, sets the pre-rendered bitmap as
   * background and adds an info bullet centred on each table whose item has a timer, a service
   * level or a QR flag. Returns the background size in screen pixels, e.g. 960x600 at a scaled
   * density of 1.5 gives 1440x900, for the caller to size its container.
   */
  public Point setData(AreaMapData data) {
    removeAllViews();
    areaData = data;

    Bitmap background = data.background;
    setBackground(new BitmapDrawable(getResources(), background));

    for (BaseDrawable drawable : data.drawables()) {

      if (drawable instanceof TableDrawable) {
        TableDrawable table = (TableDrawable) drawable;
        AreaItem area = data.item(table.tableId);
        if (area != null) {
          InfoBulletView infoBullet;

          int tintColor = area.tintColor();

          boolean showLastVisited = area.displayTimer() > 0;
          boolean showServiceLevels = area.currentServiceLevel() > 0;
          boolean showQR = area.isShowQRCode();

          if (showLastVisited || showServiceLevels || showQR) {
            // QR takes priority over the timer icon; 0 makes the bullet hide its icon.
            int iconId = showQR ? R.attr.ic_qr_code : showLastVisited ? R.attr.ic_timer : 0;

            infoBullet = newInfoBullet()
              .setLastVisitedTimer(iconId, area.displayTimer())
              .setServiceLevel(area.currentServiceLevel(), area.numberOfServiceLevels());

            // Measure so we know where to position the view relative to the tables on the canvas
            infoBullet.measure(infoBulletMeasureSpec, infoBulletMeasureSpec);
            int w = infoBullet.getMeasuredWidth();
            int h = infoBullet.getMeasuredHeight();

            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Centres the bullet on the table's point: x = 100 at density 2 maps to 200, and a
            // width of 80 gives a left margin of 160.
            p.leftMargin = Math.round(table.x * scalingFactor) - w / 2;
            p.topMargin = Math.round(table.y * scalingFactor) - h / 2;

            addView(infoBullet, p);
          }
        }
      }
    }

    DisplayMetrics metrics = getResources().getDisplayMetrics();

    return new Point((int) (background.getWidth() * metrics.scaledDensity), (int) (background.getHeight() * metrics.scaledDensity));
  }

  public void setOnClickHandler(OnClickHandler handler) {
    this.onClickHandler = handler;
  }

  /**
   * Draws a green rectangle around the area's table, replacing any previous highlight; null
   * removes it. An area with no table on the map leaves the existing highlight unchanged.
   */
  public void highlightArea(AreaItem area) {
    if (area != null) {
      TableDrawable table = getDrawableForArea(area);
      if (table != null) {
        if (highlightRectangleView != null) {
          removeView(highlightRectangleView);
        }

        // Draw highlight rectangle
        highlightRectangleView = new View(getContext());
        highlightRectangleView.setBackgroundResource(R.drawable.selection_roundrect_green);
        highlightRectangleView.setRotation(table.rotationAngle);
        Rect r = table.getScaledSelectionRect(scalingFactor);
        // The view is 2 px larger than the selection rect on every side, hence +4 in size and -2
        // in the margins.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(r.right - r.left + 4, r.bottom - r.top + 4);
        p.leftMargin = r.left - 2;
        p.topMargin = r.top - 2;
        addView(highlightRectangleView, p);
      }
    } else {
      if (highlightRectangleView != null) {
        removeView(highlightRectangleView);
        highlightRectangleView = null;
      }
    }
  }

  /**
   * Null clears the blue selection; a non-null area with no table on the map changes nothing.
   */
  public void selectArea(AreaItem area) {
    if (area != null) {
      TableDrawable table = getDrawableForArea(area);
      if (table != null) {
        drawSelectionRectangle(table);
      }
    } else {
      if (selectionRectangleView != null) {
        removeView(selectionRectangleView);
        selectionRectangleView = null;
      }
    }
  }

  private InfoBulletView newInfoBullet() {
    // Inflated without a parent, so its layout params come from the later addView call; init must
    // run before its setters are used.
    InfoBulletView view = (InfoBulletView) LayoutInflater.from(mapContext).inflate(R.layout.view_info_bullet, null);
    view.init();
    return view;
  }

  /**
   * Replaces any previous blue rectangle, rotated to the table's angle and padded 2 px on each
   * side like the highlight.
   */
  private void drawSelectionRectangle(TableDrawable table) {
    if (selectionRectangleView != null) {
      removeView(selectionRectangleView);
    }

    // Draw selection rectangle
    selectionRectangleView = new View(getContext());
    selectionRectangleView.setBackgroundResource(R.drawable.selection_roundrect_blue);
    selectionRectangleView.setRotation(table.rotationAngle);
    Rect r = table.getScaledSelectionRect(scalingFactor);
    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(r.right - r.left + 4, r.bottom - r.top + 4);
    p.leftMargin = r.left - 2;
    p.topMargin = r.top - 2;
    addView(selectionRectangleView, p);
  }

  private TableDrawable getDrawableAtScreenPosition(int x, int y) {
    if (areaData != null) {
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      for (BaseDrawable d : areaData.drawables()) {
        if (d instanceof TableDrawable) {
          TableDrawable table = (TableDrawable) d;

          Rect r = table.getScaledTouchRect(metrics.scaledDensity);
          if (r.contains(x, y)) {
            return table;
          }
        }
      }
    }
    return null;
  }

  /**
   * Matches by table id, null-safe, and returns the first match or null when no data is set.
   */
  private TableDrawable getDrawableForArea(AreaItem area) {
    if (areaData != null) {
      for (BaseDrawable d : areaData.drawables()) {
        if (d instanceof TableDrawable) {
          TableDrawable table = (TableDrawable) d;

          if (ObjectUtils.equals(table.tableId, area.id())) {
            return table;
          }
        }
      }
    }
    return null;
  }
}
