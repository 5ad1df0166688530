/*
 * Draws a table as its image with a bold label on top, reading the table id, label text and text
 * styling from the same map as the image. The label is drawn after the image so it is not covered.
 * Each offset can place the label at a fixed distance from the box, or centre it when zero.
 */
package com.zalteto.epos.services.data.tablemap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;

import java.util.UUID;

public class TableDrawable extends ImageDrawable {
    private final String text;
    private final float textSize;
    private final int textColor, textOffsetX, textOffsetY;
    public final UUID tableId;

    public TableDrawable(final SimpleArrayMap<String, Object> map) {
        super(map);
        // tableId must already be stored as a UUID object, and fontSize is an Integer widened to
        // float.
        tableId = (UUID) map.get("tableId");
        text = (String) map.get("text");
        textSize = (int) map.get("fontSize");
        textColor = (int) map.get("fontColor");
        textOffsetX = (int) map.get("textOffsetX");
        textOffsetY = (int) map.get("textOffsetY");
    }

    public void draw(final Context ctx, final Canvas canvas) {
        super.draw(ctx, canvas);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setTextSize(textSize);
        // OR-ing in 0xff000000 forces full opacity whatever alpha the stored colour had.
        paint.setColor(textColor | 0xff000000);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        final int tx;
        final int ty;
        // An offset of 0 means centre on that axis, so a label cannot sit exactly at the box's
        // left or top edge.
        if (textOffsetX == 0) {
            tx = x + width / 2;
        } else {
            tx = x + textOffsetX;
        }
        if (textOffsetY == 0) {
            final Rect bounds = new Rect();
            paint.getTextBounds("a", 0, 1, bounds);
            // Places the baseline so a lowercase letter is vertically centred: y=100, height=60
            // and an "a" bounds height of 20 give ty=140.
            ty = y + (height + bounds.height()) / 2;
        } else {
            ty = y + textOffsetY;
        }

        canvas.drawText(text, tx, ty, paint);
    }

    @Override
    public String toString() {
        return "TableDrawable {" +
                "text='" + text + '\'' +
                ", x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
