/*
 * Reads the menu's display settings once at construction and serves them to menu views along with
 * a shared RecyclerView pool. These settings are the column limit, font size, layout and
 * presentation codes, theme lightness and pixel sizes. It also builds tinted item backgrounds and
 * product icons, caching them in one SparseArray keyed by color plus variation bits. Each
 * combination is therefore loaded from resources only once. Backgrounds are handed out as fresh
 * copies of the cached drawable, whereas icons return the cached instance itself.
 */
package nl.miribex.mpos.ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.TypedValue;

import nl.miribex.mpos.Config;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.utils.UiUtils;

public class MenuResources {
	private final Resources mResources;
	private final boolean mIsLightTheme;
	private final float mTextSize;
	/**
	 * Shared by menuItemBackground and menuItemColorDrawable. Entries are only added, one per
	 * distinct key, and never removed.
	 */
	private final SparseArray<Drawable> mIconsCache = new SparseArray<Drawable>();
	private final int mMaxColumnCount;
	private final int mMenuLayout;
	private final int mProductPresentation;
	/**
	 * One pool for every list that uses these resources, so item views of matching types can be
	 * reused across lists.
	 */
	private final RecyclerView.RecycledViewPool recyclerViewPool = new RecyclerView.RecycledViewPool();
	private final int mMenuPanelMargins;
	private final int mMenuItemMinHeight;
	public final int smallPadding;
	public final int doublePadding;
	private boolean isStockEditorMode;

	/**
	 * showStockAmounts both turns on stock editor mode and picks the stock column limit instead of
	 * the menu column limit.
	 */
	public MenuResources(Context context, Settings settings, boolean showStockAmounts) {
		mResources = context.getResources();
		isStockEditorMode = showStockAmounts;
		mMenuPanelMargins = UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, Config.MENU_PANEL_MARGINS);
		smallPadding =  UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, 4);
		doublePadding = UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, 16);
		// Read the light theme flag from the current theme
		TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{ R.attr.panel_bgcolor, R.attr.is_light_theme });
		// Index 1 matches is_light_theme, the second attribute requested. A theme without that
		// attribute counts as dark.
		mIsLightTheme = ta.getBoolean(1, false);
		ta.recycle();
		mMaxColumnCount = showStockAmounts ? settings.getInt(Settings.Meta.STOCK_MAX_COLUMNS) : settings.getInt(Settings.Meta.MENU_MAX_COLUMNS);
		mTextSize = settings.getFloat(Settings.Meta.MENU_FONTSIZE);
		mMenuLayout = settings.getMenuLayout();
		mProductPresentation = settings.getInt(Settings.Meta.MENU_PRODUCT_PRESENTATION);
		// Get the correct height for menu items;
		int menuItemHeight = Config.MIN_MENU_ITEM_HEIGHT; // Base height in dp
		// The text size is truncated before the comparison. For example, 16.9 counts as 16 and
		// adds nothing, while 20 adds (20 - 16) * 2 = 8 dp to the base height.
		if ((int)mTextSize > 16) {
			menuItemHeight += ((int)mTextSize - 16) * 2; // Increase menu item height as the text size increases
		}
		mMenuItemMinHeight = UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, menuItemHeight);
	}

	public Drawable cardBackground() {
		return mIsLightTheme ? mResources.getDrawable(R.drawable.cardview_shadow_light) : mResources.getDrawable(R.drawable.cardview_shadow_dark) ;
	}

	public int cardBackgroundResource() {
		return mIsLightTheme ? R.drawable.cardview_shadow_light : R.drawable.cardview_shadow_dark ;
	}

	public boolean isLightTheme() {
		return mIsLightTheme;
	}

	public boolean isStockEditorMode() {
		return isStockEditorMode;
	}

	public int layoutCode() {
		return mMenuLayout;
	}

	public int maxColumnCount() {
		return mMaxColumnCount;
	}

	public Drawable menuItemBackground(int color, boolean isHeader, boolean isSelected) {
		// Build the cache key from the color without its alpha
		int tag = color & 0xffffff;
		// Encode a color variation if necessary
		if (isHeader) tag = tag | 0x1000000;
		// Encode a color variation if necessary
		if (isSelected) tag = tag | 0x2000000;
		// Check if the item is cached, if not, obtain it and put it in the cache
		Drawable itemLayerDrawable = mIconsCache.get(tag);
		// Example: color 0xFF336699 as a selected header gives key 0x336699 | 0x1000000 |
		// 0x2000000 = 0x3336699. The same color as a plain item gives 0x336699.
		if (itemLayerDrawable == null) {
			int drawableId = R.drawable.menu_group_tablet_gradient_light;
			// Selected wins over header when both flags are set. Layout code 1 uses the phone
			// drawables; any other code uses the tablet gradient, light by default and dark for a
			// dark theme.
			if (isSelected) {
				if (mMenuLayout == 1) {
					drawableId = isLightTheme() ? R.drawable.menu_group_phone_selected_light : R.drawable.menu_group_phone_selected_dark;
				} else {
					if (!isLightTheme()) {
						drawableId = R.drawable.menu_group_tablet_gradient_dark;
					}
				}
				// The cast below requires this drawable to be a LayerDrawable containing a layer
				// with the accent id, which is then replaced by the given color.
				itemLayerDrawable = mResources.getDrawable(drawableId);
				((LayerDrawable)itemLayerDrawable).setDrawableByLayerId(R.id.menu_header_accent_color, new ColorDrawable(color));
				mIconsCache.put(tag, itemLayerDrawable);
			} else if (isHeader) {
				if (mMenuLayout == 1) {
					drawableId = isLightTheme() ? R.drawable.menu_group_phone_normal_light : R.drawable.menu_group_phone_normal_dark;
				} else {
					if (!isLightTheme()) {
						drawableId = R.drawable.menu_group_tablet_gradient_dark;
					}
				}
				itemLayerDrawable = mResources.getDrawable(drawableId);
				((LayerDrawable)itemLayerDrawable).setDrawableByLayerId(R.id.menu_header_accent_color, new ColorDrawable(color));
				mIconsCache.put(tag, itemLayerDrawable);
			} else {
				// Plain items ignore the layout code and use the bar drawable for the theme, with
				// the item accent layer tinted.
				itemLayerDrawable = mResources.getDrawable(isLightTheme() ? R.drawable.menu_bar_light : R.drawable.menu_bar_dark);
				((LayerDrawable) itemLayerDrawable).setDrawableByLayerId(R.id.menu_item_accent_color, new ColorDrawable(color));
				mIconsCache.put(tag, itemLayerDrawable);
			}
		}
		// A new drawable from the constant state gives each caller its own instance, so bounds set
		// by one view do not move another.
		return itemLayerDrawable.getConstantState().newDrawable();
	}

	public Drawable menuItemColorDrawable(int color, boolean isHeader) {
		// Build the cache key from the color without its alpha
		// Bit 26 keeps icon keys apart from background keys in the shared cache
		int tag = (color & 0xffffff) | 0x4000000;
		// Encode a color variation if necessary
		if (isHeader) tag = tag | 0x2000000;
		// Check if the item is cached, if not, obtain it and put it in the cache
		Drawable colorDrawable = mIconsCache.get(tag);
		if (colorDrawable == null) {
			colorDrawable = isLightTheme() ? mResources.getDrawable(R.drawable.ic_product_light) : mResources.getDrawable(R.drawable.ic_product_dark);
			// mutate keeps the color filter from spreading to other drawables loaded from the same
			// resource.
			colorDrawable.mutate();
			if (isHeader) {
				// The cast requires the product icon to be a bitmap. Header icons are replaced by
				// a new, upside-down BitmapDrawable.
				colorDrawable = rotateDrawable(((BitmapDrawable) colorDrawable), 180);
			}
			int colorFilter;
			// Opaque white on a light theme is swapped for the menu_white_fix_light color, because
			// a white MULTIPLY filter would leave the icon unchanged.
			if (isLightTheme() && color == 0xffffffff) {
				colorFilter = mResources.getColor(R.color.menu_white_fix_light);
			} else {
				colorFilter = color;
			}
			colorDrawable.setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
			mIconsCache.put(tag, colorDrawable);
		}
		// The cached instance itself is returned, so every caller with the same key shares one
		// drawable and its color filter.
		return colorDrawable;
	}

	public float menuItemTextSize() {
		return mTextSize;
	}

	public int menuItemMinHeight() {
		return mMenuItemMinHeight;
	}

	public int menuPanelMargins() {
		return mMenuPanelMargins;
	}

	public int productPresentationCode() {
		return mProductPresentation;
	}

	public RecyclerView.RecycledViewPool recyclerViewPool() {
		return recyclerViewPool;
	}

	/**
	 * createBitmap applies the matrix and places the result in a new bitmap of the rotated bounds.
	 * For 180 degrees, width and height stay the same.
	 */
	private BitmapDrawable rotateDrawable(BitmapDrawable in, int angle) {
		Matrix matrix = new Matrix();
		matrix.preRotate(angle);
		Bitmap bitmap = in.getBitmap();
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		return new BitmapDrawable(mResources, bitmap);
	}

}
