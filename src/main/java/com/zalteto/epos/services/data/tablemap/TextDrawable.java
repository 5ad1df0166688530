/*
 * Draws a text label, either free at its own position or, when linked to an ImageDrawable, bold
 * and centred on that image's box. Only the explicit constructor can set the link, so labels built
 * from a map always use their own position.
 */
package com.zalteto.epos.services.data.tablemap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;

public class TextDrawable extends BaseDrawable {
    public final String text;
    public final float textSize;
    public final int textColor;
    public final ImageDrawable table;

    public TextDrawable(int x, int y, int zOrder, String text, float textSize, int textColor, ImageDrawable table) {
        super(x, y, zOrder);
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.table = table;
    }

    public TextDrawable(final SimpleArrayMap<String, Object> map) {
        super(map);
        text = (String) map.get("text");
        textSize = (int) map.get("fontSize");
        // The colour comes from the key "color", while table labels read "fontColor".
        textColor = (int) map.get("color");
        table = null;
    }

    public void draw(final Context ctx, final Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor | 0xff000000);
        final Rect bounds = new Rect();
        // The height of "a" sets the vertical baseline offset in both branches below.
        paint.getTextBounds("a", 0, 1, bounds);

        final int tx, ty;
        if (table != null) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            // The linked image's box is used, and this label's own x and y are ignored.
            tx = table.x + table.width / 2;
            ty = table.y + (table.height + bounds.height()) / 2;
        } else {
            tx = x;
            // Left-aligned at x with the baseline one "a"-height below y, so lowercase text starts
            // near y.
            ty = y + bounds.height();
        }

        canvas.drawText(text, tx, ty, paint);
    }
}
