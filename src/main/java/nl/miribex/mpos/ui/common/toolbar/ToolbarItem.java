/*
 * Holds an immutable description of one toolbar entry: resource ids for icon, title, colors and
 * background, a style that picks the kind of view, a size, a starting visibility and a selection
 * style. Items are made only through Builder, whose values the private constructor copies. Width
 * and height are changed from dp to pixels once, in that constructor, so on a built item they hold
 * pixels or layout constants. For the resource fields, 0 means "not set", and the view holders
 * compare them with STYLE_NOT_DEFINED.
 */
package nl.miribex.mpos.ui.common.toolbar;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import nl.miribex.mpos.utils.UiUtils;

/**
 * responsible for the data holding of the item view
 */
public class ToolbarItem {

    /**
     * The value 0 also marks resource ids, colors and text size as unset wherever they are
     * compared with this constant. STYLE_TEXT_ONLY has no case of its own in
     * ToolbarItemViewHolder, so it gets the default plain text view.
     */
    static final int STYLE_NOT_DEFINED = 0;
    static final int STYLE_ICON_ONLY = 1;
    static final int STYLE_TEXT_ONLY = 2;
    static final int STYLE_TEXT_INSIDE = 3;
    static final int STYLE_TEXT_ON_RIGHT = 4;

    public final int id;
    public final int appFunctionId;
    public final int iconId;
    public final int alternateIconId;
    public final int style;
    public final int titleId;
    /**
     * This field and the other color fields hold color resource ids, not ARGB values; the view
     * code resolves them with getColor.
     */
    public final int textColor;
    public final int textSize;
    public final int backgroundColor;
    public final int backgroundDrawable;
    /**
     * Despite the name, this is in pixels or is a LayoutParams constant once the item is built.
     */
    public final int widthDP;
    public final int heightDP;
    public final boolean visible;
    public final boolean borderlessSelection;

    private ToolbarItem(ToolbarItem.Builder builder) {
        this.id = builder.id;
        this.appFunctionId = builder.appFunctionId;
        this.alternateIconId = builder.alternateIconId;
        this.backgroundColor = builder.backgroundColor;
        this.backgroundDrawable = builder.backgroundDrawable;
        this.iconId = builder.iconId;

        this.style = builder.style;
        this.textColor = builder.textColor;
        this.textSize = builder.textSize;
        this.titleId = builder.titleId;

        // The Builder's values are in dp; after this they are converted, so nothing downstream
        // converts again.
        this.widthDP = convertUnits(builder.widthDP);
        this.heightDP = convertUnits(builder.heightDP);

        this.borderlessSelection = builder.borderlessSelection;
        this.visible = builder.visible;
    }

    /**
     * @return 0 -> convert to LayoutParams.MATCH_PARENT (-1)
     * positive -> convert to pixels
     */
    private static int convertUnits(int units) {
        // For example, 48 is passed to UiUtils.getPixels, 0 becomes -1 (MATCH_PARENT), and -2
        // (WRAP_CONTENT) is returned unchanged.
        if (units > 0) {
            return UiUtils.getPixels(units);
        } else if (units == 0) {
            return -1; // MATCH_PARENT
        }
        return units;
    }

    /**
     * The annotation lists no allowed values and is kept only in source, so it marks style
     * parameters but any int is accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Style {
    }

    public static class Builder {

        private int id;
        private int appFunctionId;
        private int alternateIconId;
        private int iconId;

        @Style
        private int style;
        private int titleId;

        private int textColor;
        private int textSize;
        private int backgroundColor;
        private int backgroundDrawable;

        /**
         * Left at 0 by default, so an item fills its parent in both directions unless a size is
         * given.
         */
        private int widthDP;
        private int heightDP;

        private boolean borderlessSelection;
        private boolean visible;

        /**
         * @param id the identifier of menu item
         */
        public Builder(int id) {
            this.id = id;
            // Items are visible by default; every other field starts at 0, which means unset, and
            // borderlessSelection starts as false.
            this.style = STYLE_NOT_DEFINED;
            this.visible = true;
        }

        public ToolbarItem build() {
            // Each call makes a new item from the Builder's current state, so one Builder can make
            // several items.
            return new ToolbarItem(this);
        }

        /**
         * @param iconId the other icon used for replacing of normal icon
         */
        public ToolbarItem.Builder alternateIconId(int iconId) {
            this.alternateIconId = iconId;
            return this;
        }

        /**
         * @param id the identifier of the app function of the menu item
         */
        public ToolbarItem.Builder appFunctionId(int id) {
            this.appFunctionId = id;
            return this;
        }

        public ToolbarItem.Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        /**
         * @param drawable the resource for desired background for the menu item as drawable
         */
        public ToolbarItem.Builder backgroundDrawable(int drawable) {
            this.backgroundDrawable = drawable;
            return this;
        }

        public ToolbarItem.Builder borderlessSelection(boolean value) {
            this.borderlessSelection = value;
            return this;
        }

        /**
         * @param value 0 (MATCH_PARENT), positive (valueDP) or negative as in LayoutParams
         */
        public ToolbarItem.Builder heightDP(int value) {
            this.heightDP = value;
            return this;
        }

        public ToolbarItem.Builder iconId(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public ToolbarItem.Builder style(@Style int style) {
            this.style = style;
            return this;
        }

        public ToolbarItem.Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        /**
         * The size is later passed to TextView.setTextSize, which reads it as sp; 0 keeps the
         * default size.
         */
        public ToolbarItem.Builder textSize(int size) {
            this.textSize = size;
            return this;
        }

        public ToolbarItem.Builder titleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public ToolbarItem.Builder visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        /**
         * @param value 0 (MATCH_PARENT), positive (valueDP) or negative as in LayoutParams
         */
        public ToolbarItem.Builder widthDP(int value) {
            this.widthDP = value;
            return this;
        }

    }
}
