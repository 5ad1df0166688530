/*
 * A PagerTabStrip whose indicator color and full-underline flag come from the custom
 * MyPagerTabStrip XML attributes. By default the indicator is opaque white and there is no full
 * underline.
 */
package nl.miribex.mpos.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerTabStrip;
import android.util.AttributeSet;

import nl.miribex.mpos.R;

public class MyPagerTabStrip extends PagerTabStrip
{
	public MyPagerTabStrip(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyPagerTabStrip);

		this.setTabIndicatorColor( a.getColor(0, 0xffffffff) );
		this.setDrawFullUnderline( a.getBoolean(1, false) );

		// Releases the TypedArray, which must not be read after this call.
		a.recycle();
	}
}
