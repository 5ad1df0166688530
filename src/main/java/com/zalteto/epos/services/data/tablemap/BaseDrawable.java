/*
 * Common base for table-map elements: each holds an integer position and a z-order and draws
 * itself onto a Canvas.
 */
package com.zalteto.epos.services.data.tablemap;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.util.SimpleArrayMap;

import java.io.Serializable;

public abstract class BaseDrawable implements Serializable {
    final public int x, y, zOrder;

    public abstract void draw(final Context ctx, final Canvas canvas);

    BaseDrawable(int x, int y, int zOrder) {
        this.x = x;
        this.y = y;
        this.zOrder = zOrder;
    }

    /**
     * Reads keys "x", "y" and "ZIndex"; a missing key or a non-Integer value makes the unboxing
     * cast throw.
     */
    BaseDrawable(final SimpleArrayMap<String, Object> map) {
        x = (int) map.get("x");
        y = (int) map.get("y");
        zOrder = (int) map.get("ZIndex");
    }

}
