/*
 * Maps payment-method name strings to enum constants, each holding a theme attribute id, and turns
 * that attribute into a Drawable. The lookup goes through the current theme or through a given
 * style. getPicture does the name lookup and falls back to TENDER_NO_IMG. Both getPictureDrawable
 * overloads call getPicture first and return null for that fallback without touching the theme.
 */
package nl.miribex.mpos.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;

import nl.miribex.mpos.R;

public enum PaymentMethodPicture {
    /**
     * Holds 0 because it is never resolved; the drawable methods return null for it before any
     * attribute lookup.
     */
    TENDER_NO_IMG(0),
    TENDER_CASH(R.attr.payment_method_cash),
    TENDER_EFT(R.attr.payment_method_eft),
    TENDER_EFT_ITESSO(R.attr.payment_method_eft),
    TENDER_EFT_PIN(R.attr.payment_method_pin),
    TENDER_EFT_BUNQ(R.attr.payment_method_bunq),
    TENDER_INVOICE(R.attr.payment_method_eft),
    TENDER_VOUCHER(R.attr.payment_method_eft),
    TENDER_ROOM(R.attr.payment_method_eft),
    TENDER_CHECK(R.attr.payment_method_eft),
    TENDER_CA(R.attr.ic_customers);
    /**
     * A theme attribute id, not a drawable id, so the same constant can show a different image
     * under each theme.
     */
    private final int iconId;

    PaymentMethodPicture(int iconId) {
        this.iconId = iconId;
    }

    public int getIconId() {
        return iconId;
    }

    /**
     * Exact, case-sensitive name match: "TENDER_CASH" gives TENDER_CASH, while "cash", an unknown
     * name or null all give TENDER_NO_IMG.
     */
    public static PaymentMethodPicture getPicture(String pic) {
        PaymentMethodPicture picture = PaymentMethodPicture.TENDER_NO_IMG;
        if (pic != null) {
            try {
                picture = PaymentMethodPicture.valueOf(pic);
            } catch (IllegalArgumentException ex) {
                // do nothing
            }
        }
        return picture;
    }

    public static Drawable getPictureDrawable(Context context, String pic) {
        PaymentMethodPicture picture = getPicture(pic);
        Drawable drawable = null;

        if (PaymentMethodPicture.TENDER_NO_IMG != picture) {
            // Resolve the themed drawable attribute to a resource id
            int[] attrs = new int[] { picture.getIconId() };
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
            // The attribute's value in the theme is the drawable resource id; 0 is the default
            // when the theme does not set it.
            int drawableFromTheme = ta.getResourceId(0, 0);
            drawable = AppCompatResources.getDrawable(context, drawableFromTheme);
            // Recycled only after the id has been read, since the array is pooled and must not be
            // used afterwards.
            ta.recycle();
        }

        return drawable;
    }

    /**
     * Same as the overload above, but reads the attribute from the style resource themeStyle,
     * falling back to the context theme.
     */
    public static Drawable getPictureDrawable(Context context, int themeStyle, String pic) {
        PaymentMethodPicture picture = getPicture(pic);
        Drawable drawable = null;

        if (PaymentMethodPicture.TENDER_NO_IMG != picture) {
            // Resolve the drawable attribute from the given style
            int[] attrs = new int[] { picture.getIconId() };
            TypedArray ta = context.getTheme().obtainStyledAttributes(themeStyle, attrs);
            int drawableFromTheme = ta.getResourceId(0, 0);
            drawable = AppCompatResources.getDrawable(context, drawableFromTheme);
            ta.recycle();
        }
        return drawable;
    }
}
