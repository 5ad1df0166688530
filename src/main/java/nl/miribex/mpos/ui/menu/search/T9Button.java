/*
 * A clickable horizontal button that shows a primary label and a secondary label, both read from
 * its styled attributes, inside an inflated layout.
 */
package nl.miribex.mpos.ui.menu.search;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.miribex.mpos.R;

public class T9Button extends LinearLayout {
    public T9Button(Context context ) {
        this(context, null);}

    public T9Button(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Indexes 0, 2 and 1 give the primary text, the secondary text and the icon. The array is
        // recycled in finally even if a read throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.T9Button, 0, 0);
        String primary;
        String secondary;
        Drawable icon;
        try {
            primary = a.getString(0);
            secondary = a.getString(2);
            icon = a.getDrawable(1);
        } finally {
            a.recycle();
        }

        // Main layout template
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.view_t9_button, this, true);

        this.setOrientation(HORIZONTAL);
        this.setClickable(true);

        TextView tvPrimarySymbols = root.findViewById(R.id.tvPrimaryText);
        TextView tvSecondarySymbols = root.findViewById(R.id.tvSecondaryText);

        tvPrimarySymbols.setText(primary);
        tvSecondarySymbols.setText(secondary);

        // A given icon replaces the secondary text: the icon is drawn at the left of that view and
        // the text is cleared.
        if(icon != null) {
            tvSecondarySymbols.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            tvSecondarySymbols.setText("");
        }
    }

}
