package nl.miribex.mpos.ui.menu.chooser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.ProductCapacity;

import java.util.Locale;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.menu.MenuResources;
import nl.miribex.mpos.utils.UiUtils;

/**
 * This view shows a menu item in the chooser menu.
 */
public class MenuChooserItemView extends FrameLayout implements Checkable
{
    /**
     * Merged in while checked, so state_checked selectors in the background apply.
     */
    private static final int[] CheckedStateSet = {
            android.R.attr.state_checked
    };

    private boolean mChecked;
    private boolean mAlwaysSelected;
    private boolean mSetupDone;

    private final AppCompatTextView title;
    private AppCompatTextView stockNumber;
    private AppCompatTextView stockDailyReset;

    public MenuChooserItemView(Context context)
    {
        this(context, null);
    }

    public MenuChooserItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        title = new AppCompatTextView(context);
        title.setId(R.id.menu_item_title);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // One extra slot is reserved, because mergeDrawableStates writes state_checked into that
        // spare space.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            FrameLayout.mergeDrawableStates(drawableState, CheckedStateSet);
        }
        return drawableState;
    }

    public void setChecked(boolean checked)
    {
        // The drawable state is refreshed only when the value actually changes.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    public boolean isChecked()
    {
        return mChecked;
    }

    public void toggle()
    {
        setChecked(!mChecked);
    }

    /**
     * Gets the product data for this view
     *
     * @return the product data
     */
    public MenuItem getData()
    {
        // Returns the MenuItem stored by setData, or null before the first setData.
        return (MenuItem) getTag();
    }

    /**
     * Set the item always drawn as selected.
     *
     * @param mode true to turn it on, false to only draw it as selected when requested.
     */
    public void setAlwaysSelected(boolean mode)
    {
        // Only takes effect on the next setData.
        mAlwaysSelected = mode;
    }

    public void setPresentationCode(int code)
    {
        // Any other code leaves the title's gravity, line count and ellipsizing unchanged.
        switch (code)
        {
            case 1:
                // One line product presentation
                title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                title.setMaxLines(1);
                title.setEllipsize(TextUtils.TruncateAt.END);
                break;
            case 2:
                // Two line product presentation
                title.setGravity(Gravity.CENTER);
                title.setMaxLines(2);
                title.setEllipsize(TextUtils.TruncateAt.END);
                break;
        }
    }
    /**
     * Attaches a TreeNode to this view.
     * A Product Item view can be repeatedly re-used with different data, so that is why data is added separately.
     *
     * @param menuResources color/font resources
     * @param item          the Product Item data
     * @param productItem   the product capacity
     * @param selected      true if the view should be drawn as selected
     */
    public void setData(MenuResources menuResources, MenuItem item, ProductCapacity productItem, boolean selected)
    {
        setTag(item);

        if (!mSetupDone) {
            title.setTextSize(menuResources.menuItemTextSize());
            mSetupDone = true;
        }

        boolean drawnAsSelected = selected || mAlwaysSelected;
        // Set only when the bigger, bold selected sub-menu style was applied. Otherwise size and
        // typeface are reset below, since a reused view may still carry that style.
        boolean selectionSet = false;
        boolean drawnAsSubMenu = item.hasAttribute(MenuItem.Attribute.MENU);

        if (drawnAsSubMenu) {
            Drawable background = menuResources.menuItemBackground(item.color(), true, drawnAsSelected);
            setBackground(background);
            // With layout code 1 on a light theme, a selected sub-menu gets white text and an
            // unselected one black text. A dark theme always uses white. A selected sub-menu is 1
            // sp larger and bold.
            if (menuResources.layoutCode() == 1) {
                title.setTextColor(menuResources.isLightTheme() ? (drawnAsSelected ? Color.WHITE : Color.BLACK) : Color.WHITE);
                if (drawnAsSelected) {
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, menuResources.menuItemTextSize() + 1f);
                    title.setTypeface(null, Typeface.BOLD);
                    selectionSet = true;
                }
            } else {
                title.setTextColor(Color.WHITE);
            }
        } else {
            Drawable background = menuResources.menuItemBackground(item.color(), false, false);
            setBackground(background);

            // The theme determines the text color. Default for Dark Theme is white.
            title.setTextColor(menuResources.isLightTheme() ? Color.BLACK : Color.WHITE);
        }

        // Reset to the normal text size unless drawn as a selected sub-menu
        if (!selectionSet) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, menuResources.menuItemTextSize());
            title.setTypeface(null, Typeface.NORMAL);
        }

        // Show product capacity information, with a background color reflecting the stock level.
        if (productItem != null) {
            // The stock label is created once and reused. It is removed again when an item has no
            // capacity data.
            if (stockNumber == null) {
                stockNumber = new AppCompatTextView(getContext());
                stockNumber.setTextColor(Color.WHITE);
                addView(stockNumber, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM));
            }
            stockNumber.setPadding(menuResources.smallPadding, 0, menuResources.smallPadding, 0);

            final int smartTap;
            // Outside the stock editor a nonzero SmartTap value is shown with its sign, for
            // example 3 as "+3" and -2 as "-2". A negative value is red, a positive one green.
            if (!menuResources.isStockEditorMode() && (smartTap = productItem.smartTap) != 0) {
                stockNumber.setText(String.format(Locale.US, "%+d", smartTap));
                stockNumber.setBackgroundColor(productItem.smartTap < 0 ? 0x99FF0000 : 0xFF4EA877); // TODO : REMOVE HARDCODED COLOR
            } else {
                // A negative stock amount hides the label's text and background but keeps the
                // view.
                if (productItem.stockAmount >= 0) {
                    stockNumber.setText(String.valueOf(productItem.stockAmount));
                    // An attention level of 8 or more is red, 4 to 7 is yellow, and below 4 is
                    // grey.
                    if (productItem.attentionLevel >= 8) {
                        stockNumber.setBackgroundColor(0x99FF0000);  // TODO : REMOVE HARDCODED COLOR
                    } else if (productItem.attentionLevel >= 4) {
                        stockNumber.setBackgroundColor(0x99FFDE00);  // TODO : REMOVE HARDCODED COLOR
                    } else {
                        stockNumber.setBackgroundColor(0x99A8A8A8);  // TODO : REMOVE HARDCODED COLOR
                    }
                } else {
                    stockNumber.setText(null);
                    stockNumber.setBackground(null);
                }
            }
        } else if (stockNumber != null) {
            removeView(stockNumber);
            stockNumber = null;
        }

        // In stock editing mode, a daily reset marker is shown next to the stock number.
        if (menuResources.isStockEditorMode() && productItem != null && productItem.dailyReset) {
            // Created once. Both labels sit in the bottom-right corner, so the right margin of
            // twice doublePadding places the marker to the left of the stock number.
            if (stockDailyReset == null) {
                stockDailyReset = new AppCompatTextView(getContext());
                stockDailyReset.setText("R");
                stockDailyReset.setTextColor(Color.WHITE);
                stockDailyReset.setBackgroundColor(0x99FF0000);  // TODO : REMOVE HARDCODED COLOR
                stockDailyReset.setPadding(menuResources.smallPadding, 0, menuResources.smallPadding, 0);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
                params.rightMargin = menuResources.doublePadding * 2;
                addView(stockDailyReset, params);
            }
        } else if (stockDailyReset != null) {
            // Removed whenever the editor mode is off, there is no capacity, or the item has no
            // daily reset.
            removeView(stockDailyReset);
            stockDailyReset = null;
        }

        // Show the item title
        title.setText(UiUtils.formatMenuItemTitle(item));
    }
}
