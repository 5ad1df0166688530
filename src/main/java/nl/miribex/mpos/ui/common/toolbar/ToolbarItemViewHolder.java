/*
 * Turns a ToolbarItem into an Android view whose kind depends on the item's style. Icon-only items
 * become an image view with an inset icon; text-inside items become a text view with the icon as
 * its foreground; text-on-right items become a text view with the icon on its left. Any other
 * style becomes a centered plain text view. Width and height are copied from the item for the
 * caller's layout params. Each view then gets the item's id, the ITEM_TAG tag and its starting
 * visibility, which SingleLineToolbar relies on to find and control its item views.
 */
package nl.miribex.mpos.ui.common.toolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zendanix.android.foregroundviews.ForegroundImageView;
import com.zendanix.android.foregroundviews.ForegroundTextView;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.UiUtils;

public class ToolbarItemViewHolder {

    /**
     * SingleLineToolbar compares child tags against this exact string, so changing it changes
     * which children the toolbar manages.
     */
    public static final String ITEM_TAG = "ToolbarITem";
    /**
     * Already converted by ToolbarItem, in pixels or as a LayoutParams constant.
     */
    public final int itemWidth;
    public final int itemHeight;
    public final View view;

    public ToolbarItemViewHolder(Context context, ToolbarItem item) {

        itemWidth = item.widthDP;
        itemHeight = item.heightDP;

        int padding = 0;
        switch (item.style) {
            case ToolbarItem.STYLE_ICON_ONLY: {
                view = obtainImageView(context, item);
                break;
            }
            case ToolbarItem.STYLE_TEXT_INSIDE: {
                ForegroundTextView textView = new ForegroundTextView(context);

                textView.setDrawTextOnForeground(true);

                if (item.titleId != ToolbarItem.STYLE_NOT_DEFINED) {
                    textView.setText(item.titleId);
                }

                // In this style the selection highlight goes in the background, because the
                // foreground holds the icon.
                textView.setBackground(getSelectionDrawable(context, item));

                if (item.iconId != 0) {
                    Drawable d = AppCompatResources.getDrawable(context, item.iconId);
                    if (d != null) {
                        padding = UiUtils.getPixels(1, 8f);
                        // The icon is inset by the same amount on all sides, so it does not touch
                        // the view's edges.
                        InsetDrawable iDrawable = new InsetDrawable(d, padding);
                        textView.setForeground(iDrawable);
                    }
                }
                view = textView;
                break;
            }
            // The icon goes in the left compound slot and the title follows to its right; only
            // left padding is added.
            case ToolbarItem.STYLE_TEXT_ON_RIGHT:
                view = obtainTextView(context, item);
                padding = UiUtils.getPixels(1, 8);
                view.setPadding(padding, 0, 0, 0);
                if (item.iconId != 0) {
                    Drawable d = AppCompatResources.getDrawable(context, item.iconId);
                    if (d != null) {
                        ((TextView)view).setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                    }
                }
                break;
            // This covers STYLE_NOT_DEFINED, STYLE_TEXT_ONLY and any unknown value, and it shows
            // no icon even when iconId is set.
            default:
                view = obtainTextView(context, item);
        }

        // These three steps run for every style; the id is what switchAction and updateAction look
        // for.
        view.setId(item.id);
        view.setTag(ITEM_TAG); // for comparing the views types
        view.setVisibility(item.visible ? View.VISIBLE : View.GONE); // finally set the visibility
    }

    private static Drawable getSelectionDrawable(Context context, ToolbarItem item) {
        // Both highlights are resolved from theme attributes; the borderless one can draw outside
        // the view's bounds.
        return UiUtils.getDrawable(context,
                (item.borderlessSelection ? R.attr.selectableItemBackgroundBorderless : R.attr.selectableItemBackground));
    }

    private static ForegroundImageView obtainImageView(Context context, ToolbarItem item) {

        ForegroundImageView view = new ForegroundImageView(context);

        context.getResources();
        int padding = UiUtils.getPixels(1, 8f);

        // With borderless selection the highlight takes the background and backgroundColor is
        // ignored; otherwise the color stays in the background and the highlight goes in the
        // foreground, so both are shown.
        if (item.borderlessSelection) {
            view.setBackground(getSelectionDrawable(context, item));
        } else {
            int backgroundColor = item.backgroundColor;
            if (backgroundColor != ToolbarItem.STYLE_NOT_DEFINED) {
                view.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));
            }

            view.setForeground(getSelectionDrawable(context, item));
        }

        if (item.iconId != ToolbarItem.STYLE_NOT_DEFINED) {
            Drawable d = AppCompatResources.getDrawable(context, item.iconId);
            if (d != null) {
                view.setImageDrawable(new InsetDrawable(d, padding));
            }
        }
        return view;
    }

    private static ForegroundTextView obtainTextView(Context context, ToolbarItem data) {

        ForegroundTextView view = new ForegroundTextView(context);

        view.setGravity(Gravity.CENTER);

        // The same background and highlight rule as for image views applies here.
        if (data.borderlessSelection) {
            view.setBackground(getSelectionDrawable(context, data));
        } else {
            int backgroundColor = data.backgroundColor;
            if (backgroundColor != ToolbarItem.STYLE_NOT_DEFINED) {
                view.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));
            }

            view.setForeground(getSelectionDrawable(context, data));
        }

        int textSize = data.textSize;
        // A text size of 0 keeps the default size.
        if (textSize != ToolbarItem.STYLE_NOT_DEFINED) {
            view.setTextSize(textSize);
        }

        int titleId = data.titleId;
        if (titleId != ToolbarItem.STYLE_NOT_DEFINED) {
            view.setText(titleId);
        }

        return view;
    }
}
