/*
 * Wraps one single-line text view that shows a toolbar entry built from a ToolbarItem, and the
 * constructor applies its id, a theme selection highlight, its colors, a top icon and a shortened
 * title. After construction the view's visibility stands for the enabled state, and setPosition
 * records order and position for whatever arranges the items. The id and title are read back from
 * the view, not from the item.
 */
package nl.miribex.mpos.ui.common.toolbar;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.zendanix.android.foregroundviews.ForegroundTextView;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.UiUtils;

class MenuItemViewHolder {

    private ForegroundTextView view;
    private ToolbarItem dataItem;
    private int order;
    private int position = -1;
    private int showAsAction;

    MenuItemViewHolder(ForegroundTextView view, ToolbarItem data) {
        this.view = view;
        this.dataItem = data;

        view.setTextSize(12);
        view.setMaxLines(1);
        view.setGravity(Gravity.CENTER);

        view.getContext().getTheme();
        Resources resources = view.getResources();

        // getItemId reads the id back from the view, so it depends on this assignment.
        view.setId(data.id);

        view.setForeground(UiUtils.getDrawable(view.getContext(), R.attr.selectableItemBackground));

        int textColor = data.textColor;
        // A value of 0 (STYLE_NOT_DEFINED) means the color is not set; any other value is treated
        // as a color resource id and resolved through resources.
        if (textColor != ToolbarItem.STYLE_NOT_DEFINED) {
            view.setTextColor(resources.getColor(textColor));
        }

        int bgColor = data.backgroundColor;
        // A background color takes precedence, and the background drawable is only used when no
        // color is set.
        if (bgColor != ToolbarItem.STYLE_NOT_DEFINED) {
            view.setBackgroundColor(resources.getColor(bgColor));
        } else {
            if (data.backgroundDrawable != ToolbarItem.STYLE_NOT_DEFINED) {
                view.setBackground(UiUtils.getDrawable(view.getContext(), data.backgroundDrawable));
            }
        }

        if (data.iconId != ToolbarItem.STYLE_NOT_DEFINED) {
            final Drawable d = UiUtils.getDrawable(view.getContext(), data.iconId);
            if (d != null) {
                // The icon goes in the top compound slot, so it is drawn above the title at its
                // own intrinsic size.
                view.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            }
        }

        int titleId = data.titleId;
        if (titleId != ToolbarItem.STYLE_NOT_DEFINED) {
            CharSequence cs = resources.getText(titleId);
            final TextPaint paint = new TextPaint();
            paint.setTextSize(12f);
            // The title is measured with a paint of text size 12 and cut to fit a width of 88,
            // with an ellipsis at the end, so any longer title shows as its start followed by "…".
            CharSequence txt = TextUtils.ellipsize(cs, paint, 88f, TextUtils.TruncateAt.END);
            view.setText(txt);
        }
    }

    public ToolbarItem getItem() {
        return dataItem;
    }

    public int getItemId() {
        return view.getId();
    }

    public int getOrder() {
        return order;
    }

    public int getPosition() {
        return position;
    }

    public int getShowAsAction() {
        return showAsAction;
    }

    public CharSequence getTitle() {
        return view.getText();
    }

    public View getView() {
        return view;
    }

    public boolean isEnabled() {
        // The enabled state comes from visibility, so a view made INVISIBLE elsewhere also counts
        // as disabled.
        return view.getVisibility() == View.VISIBLE;
    }

    @Override
    public String toString() {
        // Returns the displayed text, which may be the shortened title rather than the full
        // resource string.
        return view.getText().toString();
    }

    public void setEnabled(boolean enabled) {
        // A disabled item is hidden with GONE, so it takes no space in the layout instead of being
        // shown greyed.
        view.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Order and position are set only here; until then the position is -1 (unpositioned).
     */
    public void setPosition(int order, int position) {
        this.order = order;
        this.position = position;
    }

}
