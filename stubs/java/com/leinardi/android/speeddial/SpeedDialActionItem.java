// Stand-in for com.leinardi.android:speed-dial (only 3.x is served, built on androidx; its resources cannot be
// linked beside the support library's, see README). One action of the speed dial: id, icon and label.
package com.leinardi.android.speeddial;

import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;

public class SpeedDialActionItem {
    private final int id;
    private final int drawableRes;
    private final int labelRes;

    private SpeedDialActionItem(Builder builder) {
        id = builder.id;
        drawableRes = builder.drawableRes;
        labelRes = builder.labelRes;
    }

    public int getId() {
        return id;
    }

    public int getFabImageResource() {
        return drawableRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public static class Builder {
        private final int id;
        private final int drawableRes;
        private int labelRes;

        public Builder(@IdRes int id, @DrawableRes int drawableRes) {
            this.id = id;
            this.drawableRes = drawableRes;
        }

        public Builder setLabel(@StringRes int labelRes) {
            this.labelRes = labelRes;
            return this;
        }

        public SpeedDialActionItem create() {
            return new SpeedDialActionItem(this);
        }
    }
}
