// Stand-in for com.leinardi.android:speed-dial (see SpeedDialActionItem): the dimming layer shown behind an open
// speed dial; a tap on it closes the dial.
package com.leinardi.android.speeddial;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SpeedDialOverlayLayout extends FrameLayout {

    public SpeedDialOverlayLayout(Context context) {
        this(context, null);
    }

    public SpeedDialOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.argb(128, 255, 255, 255));
        setClickable(true);
        setVisibility(GONE);
    }

    void show(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }
}
