/*
 * Builds an area's map image once, so the view can reuse it rather than redraw tables on every
 * frame. The constructor copies the area data and, only when the area has a table map, renders a
 * bitmap. Rendering decodes the stored background image (or falls back to a generated grey
 * placeholder), tints each table from its matching area item, and paints all drawables in
 * ascending z-order onto that bitmap.
 */
package nl.miribex.mpos.ui.area.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;

import com.zalteto.epos.services.data.AreaData;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.tablemap.BaseDrawable;
import com.zalteto.epos.services.data.tablemap.TableDrawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.SystemUtils;

/**
 * The bitmap that is used as the background is generated once, then re-used in the {@link AreaMapLayout}
 * via the {@link AreaMapLayout#setData(AreaMapData)} method.
 */
public class AreaMapData extends AreaData {

  /**
   * Null when the area has no table map; otherwise the background with all tables already painted
   * on it.
   */
  public final Bitmap background;

  public AreaMapData(Context ctx, AreaData d) {
    super(d);
    background = d.hasTableMap() ? renderAreaMap(ctx, d) : null;
  }

  private static final int DEFAULT_BACKGROUND_WIDTH = 960;
  private static final int DEFAULT_BACKGROUND_HEIGHT = 600;

  /**
   * Fills a fixed 960x600 RGB_565 bitmap with one colour and, unless the resource id is 0, centres
   * a square icon on it with a 12 px margin: the side is min(960, 600) - 24 = 576, placed at left
   * (960 - 576) / 2 = 192 and top (600 - 576) / 2 = 12.
   */
  private static Bitmap createDefaultBitmap(Context ctx, int bgColor, int drawableResourceId) {
    Bitmap bitmap = Bitmap.createBitmap(DEFAULT_BACKGROUND_WIDTH, DEFAULT_BACKGROUND_HEIGHT, Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(bitmap);

    Paint paint = new Paint();
    paint.setColor(bgColor);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawPaint(paint);
    if (drawableResourceId != 0) {
      int iconSize = Math.min(DEFAULT_BACKGROUND_WIDTH, DEFAULT_BACKGROUND_HEIGHT);
      int margin = 12;
      iconSize -= margin * 2;
      int left = (DEFAULT_BACKGROUND_WIDTH - iconSize) / 2;
      int top = (DEFAULT_BACKGROUND_HEIGHT - iconSize) / 2;
      Drawable d = AppCompatDrawableManager.get().getDrawable(ctx, drawableResourceId);
      d.setBounds(left, top, left + iconSize, top + iconSize);
      d.draw(canvas);
    }

    return bitmap;
  }

  /**
   * A named image that fails to load gives a grey placeholder with a help icon, so a missing file
   * is still visible on the map; with no image name the placeholder is plain grey.
   */
  private static Bitmap decodeBackgroundBitmap(Context ctx, AreaData data) {

    String bgImageName = data.backgroundImage();
    if (bgImageName != null) {
      try {
        return SystemUtils.readBitmapFromFile(ctx, bgImageName);
      } catch (IOException ex) {
        return createDefaultBitmap(ctx, Color.LTGRAY, R.drawable.ic_help_outline_black_24dp);
      }
    } else {
      return createDefaultBitmap(ctx, Color.LTGRAY, 0);
    }
  }

  /**
   * Renders the original background image and draw all tables onto it.
   *
   * @param ctx Context to use for drawing.
   */
  private static Bitmap renderAreaMap(Context ctx, AreaData data) {
    Bitmap bitmap = decodeBackgroundBitmap(ctx, data);

    Canvas canvas = new Canvas(bitmap);

    List<BaseDrawable> renderList = new ArrayList<>();
    // Tints are set on the table drawables before any drawing, so each table is painted in its
    // area item's colour; a table with no matching item keeps whatever tint it had.
    for (BaseDrawable drawable : data.drawables()) {

      if (drawable instanceof TableDrawable) {
        TableDrawable table = (TableDrawable) drawable;

        // Assign the tint colour
        AreaItem a = data.item(table.tableId);
        if (a != null) {
          int color = a.tintColor();
          table.setTintColor(color);
        }
      }

      renderList.add(drawable);
    }

    // Ascending zOrder, so higher values are painted later and end up on top; the sort is stable,
    // so drawables with equal zOrder keep their list order.
    Collections.sort(renderList, (lhs, rhs) -> lhs.zOrder - rhs.zOrder);

    for (BaseDrawable renderItem : renderList) {
      renderItem.draw(ctx, canvas);
    }

    return bitmap;
  }
}
