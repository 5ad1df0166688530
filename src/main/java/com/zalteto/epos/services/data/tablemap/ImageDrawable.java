/*
 * Draws a named drawable resource stretched into an x, y, width, height box, optionally rotated
 * about the box centre and, for bitmaps, recoloured. It is built either from explicit values or
 * from a parsed map. The scaled-rect methods give callers that box in scaled view coordinates for
 * selection and touch handling.
 */
package com.zalteto.epos.services.data.tablemap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.AppCompatDrawableManager;

import com.zalteto.epos.services.R;

public class ImageDrawable extends BaseDrawable {
    /**
     * Resource name without extension, looked up among the app's drawable resources on every draw.
     */
    private final String drawableName;
    public final int width, height, rotationAngle;

    /**
     * Zero means no recolouring; it is applied only when the loaded drawable is a BitmapDrawable.
     */
    private int tintColor;

    public ImageDrawable(int x, int y, int zOrder, String drawableName, int width, int height, int rotationAngle) {
        super(x, y, zOrder);
        this.drawableName = drawableName;
        this.width = width;
        this.height = height;
        this.rotationAngle = rotationAngle;
    }

    public ImageDrawable(final SimpleArrayMap<String, Object> map) {
        super(map);
        width = (int) map.get("width");
        height = (int) map.get("height");
        rotationAngle = (int) map.get("rotationAngle");
        // Everything from the first dot is dropped, so "chair.png" becomes "chair" and a name with
        // no dot is kept whole.
        String s = (String) map.get("image");
        if (s.contains(".")) {
            s = s.substring(0, s.indexOf('.'));
        }
        drawableName = s;
    }

    public void setTintColor(final int color) {
        tintColor = color;
    }

    /**
     * Get the selection bounding box of this drawable, scaled by the given factor
     * @return scaled bounding box of this drawable
     */
    public Rect getScaledSelectionRect(final float scale) {
        // Position and size are rounded separately, so right is round(x*s) + round(w*s): x=10,
        // w=15, s=1.5 gives left 15 and right 15 + 23 = 38, because 22.5 rounds up.
        final int x = Math.round(this.x * scale);
        final int y = Math.round(this.y * scale);
        final int width = Math.round(this.width * scale);
        final int height = Math.round(this.height * scale);
        return new Rect(x, y, x + width, y + height);
    }

    /**
     * Get the touch bounding box of this drawable, scaled by the given factor
     * @return scaled bounding box of this drawable
     */
    public Rect getScaledTouchRect(final float scale) {
        // Uses the same rounding as the selection rect, so both return the same box for the same
        // scale.
        final int x = Math.round(this.x * scale);
        final int y = Math.round(this.y * scale);
        final int width = Math.round(this.width * scale);
        final int height = Math.round(this.height * scale);
        return new Rect(x, y, x + width, y + height);
    }


    public void draw(final Context ctx, final Canvas canvas) {
        // using the support libraries to get vector drawables.
        final Resources res = ctx.getResources();
        // getIdentifier returns 0 when no drawable has that name, and the help icon is then drawn
        // in its place.
        final int id = res.getIdentifier(drawableName, "drawable", ctx.getPackageName());
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(ctx, id != 0 ? id : R.drawable.ic_help_outline_black_24dp);

        // Drawables that are not BitmapDrawables, such as vector drawables, are drawn without
        // tinting.
        if (tintColor != 0 && drawable instanceof BitmapDrawable) {
            // get bitmap
            final Bitmap image = ((BitmapDrawable) drawable).getBitmap();

            // change pixel color
            final int w = image.getWidth();
            final int h = image.getHeight();
            final int[] pixels = new int[w * h];
            image.getPixels(pixels, 0, w, 0, 0, w, h);
            // Only pixels exactly equal to COLOR_TO_REPLACE, alpha included, are swapped, so
            // anti-aliased edge pixels of near colours keep their colour.
            for (int i = 0; i < pixels.length; i++) {
                if (pixels[i] == COLOR_TO_REPLACE) {
                    pixels[i] = tintColor;
                }
            }
            // The recoloured pixels go into a new bitmap with the source's size and config, and
            // the source bitmap is left unchanged.
            final Bitmap newImage = Bitmap.createBitmap(w, h, image.getConfig());
            newImage.setPixels(pixels, 0, w, 0, 0, w, h);
            drawable = new BitmapDrawable(newImage);
        }

        // save and restore keep the rotation to this drawable, so later drawables on the same
        // canvas are not rotated.
        if (rotationAngle != 0) {
            canvas.save();
            // The pivot is the box centre using integer halves, so x=10 and width=41 give a pivot
            // x of 30; the angle is in degrees.
            canvas.rotate(rotationAngle, this.x + width / 2, this.y + height / 2);
            drawable.setBounds(x, y, x + width, y + height);
            drawable.draw(canvas);
            canvas.restore();
        } else {
            drawable.setBounds(x, y, x + width, y + height);
            drawable.draw(canvas);
        }
    }

    private static final int COLOR_TO_REPLACE = 0xff5a7989;

    @Override
    public String toString() {
        return "ImageDrawable {" +
                "imageName='" + drawableName + '\'' +
                ", x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
