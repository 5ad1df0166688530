/*
 * A horizontal row for one area menu action, which inflates its layout into itself; setData then
 * sets a view id, an optional icon resolved from the theme and placed left of the title, the title
 * text and whether the divider shows.
 */
package nl.miribex.mpos.ui.area;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.miribex.mpos.R;

public class AreaMenuItemView extends LinearLayout {
    private final TextView mTitle;
    private final View mDivider;

    public AreaMenuItemView(Context ctx) {
        super(ctx);
        View contentView = LayoutInflater.from(ctx).inflate(R.layout.item_area_menu_action, this, true);

        setOrientation(HORIZONTAL);

        mTitle = (TextView) contentView.findViewById(R.id.action_title);
        mDivider = contentView.findViewById(R.id.action_divider);
    }

    public void setData(int id, int icon, String title, boolean divider) {
        setId(id);

        // icon is a theme attribute id, not a drawable id, so it is looked up in the current theme
        // and the TypedArray is recycled after reading; a value of 0 leaves the title's drawables
        // as they were.
        if (icon != 0) {
            int[] attributes = new int[] {icon};
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attributes);
            mTitle.setCompoundDrawablesWithIntrinsicBounds(a.getDrawable(0), null, null, null);
            // The padding of 8 is in raw pixels, not dp.
            mTitle.setCompoundDrawablePadding(8);
            a.recycle();
        }

        mTitle.setText(title);
        mDivider.setVisibility(divider ? VISIBLE : GONE);
    }
}
