/*
 * Builds one shared set of grid display settings for the area page and its item cells from stored
 * settings and the current theme. The constructor reads column count and font sizes from Settings,
 * resolves themed icon and background resources, and loads three background drawables in order:
 * plain, medium-attention tint and high-attention tint. AreaPageView creates one instance when its
 * adapter is first built, and every GridItemViewHolder then reads these fields while binding.
 */
package nl.miribex.mpos.ui.area.grid;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;

import java.io.InputStream;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.utils.UiUtils;

public class AreaOptions {
	public final int columnsCount;
	public final boolean isTablet;
	public final Drawable[] background = new Drawable[3];
	public final float bigFontSize;
	public final float smallFontSize;
	public final int displayTimerIconId;
	public final int divisionSlashIconId;
	public final int qrCodeIconId;
	public final int spacing;

	@SuppressWarnings("ResourceType")
	public AreaOptions(Context context, Settings settings) {
		columnsCount = settings.getInt(Settings.Meta.AREA_COLUMNS);
		bigFontSize = settings.getFloat(Settings.Meta.AREA_FONTSIZE1);
		smallFontSize = settings.getFloat(Settings.Meta.AREA_FONTSIZE2);
		isTablet  = UiUtils.isTablet(context);

		// The indices passed to getResourceId below follow the order of this attribute array, and
		// an attribute the theme does not define yields 0.
		TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{ R.attr.panel_area_background, R.attr.ic_timer,
				R.attr.ic_division_slash, R.attr.ic_qr_code });
		int bgResId = ta.getResourceId(0, 0);
		displayTimerIconId = ta.getResourceId(1, 0);
		divisionSlashIconId = ta.getResourceId(2, 0);
		qrCodeIconId = ta.getResourceId(3, 0);
		// The TypedArray is recycled only after all four ids have been copied out.
		ta.recycle();

		Resources resources = context.getResources();
		TypedValue typedValue = new TypedValue();
		// Resolves the background resource to its file path and asset cookie without following
		// references, so getBackground can open the file directly.
		resources.getValue(bgResId, typedValue, false);

		// Each index is decoded from the file separately, so each gets its own Drawable and the
		// color filter applied to one leaves the others untouched. GridItemViewHolder selects
		// among them by attention level.
		background[0] = getBackground(resources, typedValue, 0);
		background[1] = getBackground(resources, typedValue, R.color.area_item_need_visit_medium);
		background[2] = getBackground(resources, typedValue, R.color.area_item_need_visit_high);

		spacing = UiUtils.getPixels(1, 12);
	}

	private static Drawable cloneAndTint(Context context, Drawable bg, int tintColorId) {
		Resources res = context.getResources();
		Drawable tinted = DrawableCompat.wrap(bg.getConstantState().newDrawable());
		if (tintColorId != 0)
			DrawableCompat.setTint(tinted, res.getColor(tintColorId));
		return tinted;
	}

	/**
	 * Decodes a fresh drawable from the file named in typedValue and, when tintColorId is
	 * non-zero, recolors it with SRC_IN. If anything fails, it falls back to the resource's
	 * regular drawable, which gets no tint.
	 */
	static private Drawable getBackground(Resources resources, TypedValue typedValue, int tintColorId) {
		try {
			String file = typedValue.string.toString();
			AssetFileDescriptor afd = resources.getAssets().openNonAssetFd(typedValue.assetCookie, file);
			InputStream is = afd.createInputStream();
			Drawable bg = Drawable.createFromResourceStream(resources, typedValue, is, file, null);
			is.close();
			if (tintColorId != 0) {
				bg.setColorFilter(resources.getColor(tintColorId), PorterDuff.Mode.SRC_IN);
			}
			return bg;
		} catch (Exception e) {
			return resources.getDrawable(typedValue.resourceId);
		}
	}

}
