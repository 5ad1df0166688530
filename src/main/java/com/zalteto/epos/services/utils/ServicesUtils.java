/*
 * Gathers static helpers used across the service layer. They decode and downscale Base64 images,
 * check and convert Money amounts, and parse locale strings. They also convert between UUIDs and
 * the numeric ids the server uses, map error status names, and map session permissions to short
 * codes. None of them keep state apart from the two UUID constants.
 */
package com.zalteto.epos.services.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.Session;

import info.javaperformance.money.Money;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ServicesUtils {
    private static final long UUID_MSB = 708584858269L;
    public static final UUID NONE_ID = new UUID(0, 0);

    /**
     * Returns null for empty input or invalid Base64. Otherwise the image is decoded in two
     * passes: the first reads only the dimensions, and the second decodes with a power-of-two
     * sample size.
     */
    public static Bitmap decodeBitmap(String encodedImage, int maxSize) {
        if (StringUtils.isEmpty(encodedImage)) return null;

        byte[] bitmapData;
        try {
            bitmapData = Base64.decode(encodedImage, Base64.DEFAULT);
        } catch (IllegalArgumentException ignore) {
            return null;
        }

        final BitmapFactory.Options dbo = new BitmapFactory.Options();
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, dbo);

        int scale = 1;
        if (dbo.outHeight > maxSize || dbo.outWidth > maxSize) {
            // The sample size is 2 raised to the rounded number of halvings from the longer side
            // to maxSize. For a 400x300 image and maxSize 100, log(0.25)/log(0.5) is 2, so it is 4
            // and the result is 100x75. For a longest side of 250, 1.32 rounds to 1, so the scale
            // is 2 and the result is 125.
            scale = (int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double)
                    Math.max(dbo.outHeight, dbo.outWidth)) / Math.log(0.5)));
        }

        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = scale;
        return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, opt);

    }

    /**
     * Treats null and the all-zero NONE_ID value alike.
     */
    public static boolean isEmptyUUID(final UUID uuid) {
        return uuid == null || uuid.getLeastSignificantBits() == 0 && uuid.getMostSignificantBits() == 0;
    }

    /**
     * True when the amount has no fractional part, so 3.00 is true and 2.5 is false; a null value
     * throws.
     */
    public static boolean isIntegerValue(Money value) {
        return value.toDouble() % 1d == 0d;
    }

    /**
     * The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
     */
    public static int toInt(Money value) {
        return (int) value.toDouble();
    }

    /**
     * False only for exactly 1 or -1. ObjectUtils.compare treats null as smaller than any value,
     * so a null count gives true.
     */
    public static boolean notOne(Money count) {
        return ObjectUtils.compare(count, Money.ONE) != 0 && ObjectUtils.compare(count, Money.ONE.negate()) != 0;
    }

    /**
     * Null or empty gives Locale.US. "en_US" and "en-US" both give language "en", country "US" and
     * an optional third part as the variant, and a string with neither separator is used as the
     * language alone.
     */
    public static Locale parseLocale(String asStr) {
        Locale result;
        if (asStr == null || asStr.length() == 0) {
            result = Locale.US;
        } else if (asStr.contains("_")) {
            final String[] parts = asStr.split("_");
            final String language = parts[0];
            final String country = parts[1];
            String variant = "";
            if (parts.length > 2) {
                variant = parts[2];
            }
            result = new Locale(language, country, variant);
        } else if (asStr.contains("-")) {
            final String[] parts = asStr.split("-");
            final String language = parts[0];
            final String country = parts[1];
            String variant = "";
            if (parts.length > 2) {
                variant = parts[2];
            }
            result = new Locale(language, country, variant);
        } else {
            result = new Locale(asStr);
        }
        return result;
    }

    public static <E> List<E> safe(List<E> other) {
        return other != null ? other : Collections.<E>emptyList();
    }

    /**
     * toUuid reverses this: it puts the id in the low bits under the fixed UUID_MSB high bits, so
     * toId(toUuid(5)) is "5".
     */
    public static String toId(UUID uuid) {
        return uuid != null ? String.valueOf(uuid.getLeastSignificantBits()) : "0";
    }

    public static UUID toUuid(long id) {
        return new UUID(UUID_MSB, id);
    }

    /**
     * Unknown names throw IllegalArgumentException and null throws NullPointerException; both fall
     * back to WARNING.
     */
    public static ErrorStatus getErrorStatus(String value) {
        try {
            return ErrorStatus.valueOf(value);
        } catch (Exception e) {
            return ErrorStatus.WARNING;
        }
    }

    /**
     * Maps each permission to the short code the server expects; any constant not listed gives an
     * empty string. A null permission throws NullPointerException from the switch.
     */
    public static String permissionToString(Session.Permission permission) {
        switch (permission) {
            case APP_SETTINGS:
                return "as";
            case CUSTOMER_ACCOUNTS_ADD:
                return "caadd";
            case CUSTOMER_ACCOUNTS_DEPOSIT:
                return "cadep";
            case CUSTOMER_ACCOUNTS_PAY:
                return "capay";
            case CASH_ACTIONS:
                return "ca";
            case DELETE_ORDER:
                return "do";
            case DELETE_ORDER_POSITION:
                return "dp";
            case KEEP_ORDER_OPEN_AFTER_EXCESS_PAYMENT:
                return "kooaep";
            case OPEN_CASH_DRAWER:
                return "ocd";
            case GIVE_DAMAGE:
                return "gdor";
            case GIVE_FREE_DISCOUNT:
                return "gfd";
            case GIVE_FIXED_DISCOUNT:
                return "gxd";
            case PRICE_LEVEL_SELECTION:
                return "pl";
            case REOPEN_ORDER:
                return "ro";
            case REPRINT_ORDER:
                return "rt";
            case SELF_SERVICE_STATUS:
                return "sesest";
            case STOCK_EDIT:
                return "se";
            case STOCK_PRINT:
                return "sp";
            case SHIFT_MANAGEMENT:
                return "smng";
            case UNEXPECTED_PAYMENTS:
                return "unp";
            default:
                return "";
        }
    }
}
