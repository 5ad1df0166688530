package nl.miribex.mpos.ui.menu.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.OnClickHandler;

/**
 * The phone T9 keypad of the search panel: T9Buttons for the digits (calc_key_0..9, tagged with
 * the digit), multiply, clear, enter and the arrows. Each key reports its id and tag to the
 * handler.
 */
public class T9Keyboard extends LinearLayout {

    public T9Keyboard(Context context) {
        this(context, null);
    }

    public T9Keyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_t9_keyboard, this, true);
    }

    public void setOnClickHandler(OnClickHandler handler) {
        setKeyHandler(this, handler);
    }

    private static void setKeyHandler(ViewGroup group, OnClickHandler handler) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof T9Button) {
                child.setOnClickListener(handler);
            } else if (child instanceof ViewGroup) {
                setKeyHandler((ViewGroup) child, handler);
            }
        }
    }
}
