/*
 * Stateless UI helpers for the app. They convert dp values to pixels and resolve theme attributes
 * into drawables and colours. They classify the device as phone or tablet portrait or landscape,
 * and show or cancel notifications keyed by a Notification's id. Other helpers show toasts,
 * restart at the login screen, end the process, measure popup content width and recolour text in a
 * view tree. The rest build display strings for orders, titles and delivery times.
 */
package nl.miribex.mpos.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.TintAwareDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.OrderData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.AppTheme;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.Notification;
import nl.miribex.mpos.ui.login.LoginActivity;

import org.apache.commons.lang3.StringUtils;

public class UiUtils {

    public static final String DELIVERY_TIME_FORMAT = "HH:mm";
    public static final int ORIENTATION_PHONE = 1;
    public static final int ORIENTATION_TABLET_PORTRAIT = 2;
    public static final int ORIENTATION_TABLET_LANDSCAPE = 3;

    /**
     * Uses the given context's display metrics and truncates: at density 2.0, 16 dip gives 32, and
     * at 1.5, 3 dip gives 4.
     */
    public static int convertDip2Pixels(Context context, int dip) {
        Resources r = context.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
        return px;
    }

    /**
     * Uses the system display metrics instead of a context, and truncates the fraction like
     * convertDip2Pixels.
     */
    public static int getPixels(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Same conversion without truncation, for callers that need sub-pixel sizes.
     */
    public static float getPixelsFloat(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Accepts any TypedValue unit, for example COMPLEX_UNIT_SP for text sizes.
     */
    public static int getPixels(int unit, float value) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int) TypedValue.applyDimension(unit, value, metrics);
    }


    /**
     * Cancels by the same id that showNotification posts under, so both must use the same
     * Notification constant.
     */
    public static void dismissNotification(Context context, Notification n) {
        NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notMgr.cancel(n.getId());
    }

    /**
     * Falls back to Dark for an unknown id and also for null, since valueOf's exception is caught
     * either way.
     */
    public static AppTheme getAppTheme(String themeId) {
        AppTheme theme = AppTheme.Dark;
        try {
            theme = AppTheme.valueOf(themeId);
        } catch (Exception ex) {
            // do nothing
        }
        return theme;
    }

    /**
     * Phones always get ORIENTATION_PHONE. On tablets, any configuration other than portrait,
     * including an undefined one, counts as landscape.
     */
    public static int getOrientation(Context context) {
        int orientation = 1;
        if (UiUtils.isTablet(context)) {
            orientation = context.getResources().getConfiguration().orientation;
            orientation = (orientation == Configuration.ORIENTATION_PORTRAIT? ORIENTATION_TABLET_PORTRAIT : ORIENTATION_TABLET_LANDSCAPE);
        }
        return orientation;
    }

    /**
     * Accepts either kind of id: if attrId resolves as a theme attribute, its resource is loaded;
     * otherwise attrId itself is used as a drawable resource id. 0 returns null. On Lollipop and
     * later the theme is passed so theme references inside the drawable resolve.
     */
    public static Drawable getDrawable(Context context, int attrId) {
        if (attrId == 0) {
            return null;
        }

        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        TypedValue tv = new TypedValue();
        if (theme.resolveAttribute(attrId, tv, true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return resources.getDrawable(tv.resourceId, theme);
            } else {
                return resources.getDrawable(tv.resourceId);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return resources.getDrawable(attrId, theme);
            } else {
                return resources.getDrawable(attrId);
            }
        }
    }

    /**
     * Reads the drawable straight from the current theme, giving null when the theme does not
     * define the attribute; the array is recycled after the read.
     */
    public static Drawable getStyledDrawable(Context context, int attrId) {
        int[] attrs = new int[] { attrId };
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
        Drawable d = ta.getDrawable(0);
        ta.recycle();
        return d;
    }

    /**
     * Finishing the activity first lets it leave the back stack. The process is then ended with
     * status 0 whether or not the context was an activity.
     */
    public static void exitApplication(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        Runtime.getRuntime().exit(0);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * NEW_TASK with CLEAR_TASK drops every activity of the task, so the login screen is left
     * alone. "Logoff" is always true, and "Msg" is added only when the text is not blank.
     */
    public static void showLoginScreen(Context ctx, String msg) {
        Intent intent = new Intent(ctx, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("Logoff", true);
        if (StringUtils.isNotBlank(msg)) {
            intent.putExtra("Msg", msg);
        }
        ctx.startActivity(intent);
    }

    /**
     * Measures each row with UNSPECIFIED specs so it reports its natural width, and returns the
     * widest, or 0 for an empty adapter. The last view is passed back as convertView while the
     * view type stays the same. It is dropped when the type changes so getView never gets a view
     * of the wrong layout. One FrameLayout is created lazily to serve as the parent for inflation.
     */
    public static int measurePopupMenuContentWidth(Context context, ListAdapter listAdapter) {
        int maxWidth = 0;
        View itemView = null;
        int type = 0;
        FrameLayout measureParent = null;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int size = listAdapter.getCount();

        for (int i = 0; i < size; i++) {
            int positionType = listAdapter.getItemViewType(i);
            if (positionType != type) {
                type = positionType;
                itemView = null;
            }

            if (measureParent == null) {
                measureParent = new FrameLayout(context);
            }

            itemView = listAdapter.getView(i, itemView, measureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            int itemWidth = itemView.getMeasuredWidth();

            maxWidth = Math.max(maxWidth, itemWidth);
        }

        return maxWidth;
    }

    /**
     * Recurses depth-first into nested groups; views that are neither groups nor TextViews are
     * left unchanged.
     */
    public static void setTextColor(final ViewGroup root, int textColor) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View o = root.getChildAt(i);
            if (o instanceof ViewGroup) {
                setTextColor((ViewGroup) o, textColor);
            } else if (o instanceof TextView) {
                ((TextView) o).setTextColor(textColor);
            }
        }
    }

    /**
     * A theme attribute can point at a colour resource, loaded through ContextCompat, or hold a
     * literal colour, which sits in data with resourceId 0.
     */
    public static int resolveColorAttr(Context context, @AttrRes int colorAttr) {
        TypedValue resolvedAttr = resolveThemeAttr(context, colorAttr);
        int colorRes = resolvedAttr.resourceId;
        if (colorRes ==0) {
            // it's not a resource after all
            return resolvedAttr.data;
        }
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * The boolean from resolveAttribute is ignored; an unresolved attribute leaves the new
     * TypedValue's fields at 0, so resolveColorAttr then returns 0.
     */
    private static TypedValue resolveThemeAttr(Context context, @AttrRes int attrRes) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attrRes, typedValue, true);
        return typedValue;
    }

    /**
     * Before Lollipop only drawables implementing TintAwareDrawable lose their tint; others are
     * left as they are.
     */
    public static void removeTint(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setTintList(null);
        } else if (drawable instanceof TintAwareDrawable) {
            ((TintAwareDrawable) drawable).setTintList(null);
        }
    }

    /**
     * Posting under n.getId() replaces any notification with that id, and setOnlyAlertOnce keeps
     * such updates silent. Ongoing notifications are not dismissed on tap, while the others are. A
     * tap opens the target activity only when one is set.
     */
    public static void showNotification(Context context, Notification n, String text) {
        NotificationCompat.Builder notBilder = new NotificationCompat.Builder(context);
        notBilder.setSmallIcon(n.getSmallIconId());
        notBilder.setContentTitle(context.getString(n.getTitleId()));
        notBilder.setContentText(text);
        notBilder.setOngoing(n.isOngoing());
        notBilder.setAutoCancel(!n.isOngoing());
        notBilder.setOnlyAlertOnce(true);

        Class<?> activityClass = n.getTarget();
        if (activityClass != null) {
            Intent notIntent = new Intent(context, activityClass);
            // Request code 0 with FLAG_UPDATE_CURRENT makes notifications that target the same
            // activity class share one PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notBilder.setContentIntent(contentIntent);
        }

        NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notMgr.notify(n.getId(), notBilder.build());
    }

    public static void showToast(Context ctx, int resid) {
        Toast.makeText(ctx, resid, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
    }

    /**
     * shortTitle wins whenever it is non-null, even if empty.
     */
    public static String formatMenuItemTitle(MenuItem menu) {
        String title = (menu.shortTitle() != null? menu.shortTitle() : menu.title());
        return title;
    }

    /**
     * ("A", "B") gives "A, B", ("A", "") gives "A", and two empty or null values give "".
     */
    public static String formatSubtitle(String relation, String description) {
        String sub = "";
        boolean hasRelation = StringUtils.isNotEmpty(relation);
        boolean hasDescription = StringUtils.isNotEmpty(description);

        if (hasRelation && hasDescription) {
            sub = String.format("%s, %s", relation, description);
        } else if (hasRelation) {
            sub = relation;
        } else if (hasDescription) {
            sub = description;
        }
        return sub;
    }

    /**
     * ("Order", "A", "B") gives "Order (A, B)" and ("Order", null, "B") gives "Order (B)". Since
     * isNotEmpty is used, a blank but non-empty value still gets brackets.
     */
    public static String formatTitle(String title, String relation, String description) {
        String caption;
        boolean hasRelation = StringUtils.isNotEmpty(relation);
        boolean hasDescription = StringUtils.isNotEmpty(description);

        if (hasRelation && hasDescription) {
            caption = String.format("%s (%s, %s)", title, relation, description);
        } else if (hasRelation) {
            caption =  String.format("%s (%s)", title, relation);
        } else if (hasDescription) {
            caption = String.format("%s (%s)", title, description);
        } else {
            caption = title;
        }

        return caption;
    }

    /**
     * Gives "" when the workspace has no order. Otherwise the area name comes first, with relation
     * and description on their own lines. Unlike the overload above, whitespace-only parts are
     * skipped because isNotBlank is used.
     */
    public static String formatTitle(Workspace ws) {
        String caption = "";
        SelectableOrderData order = ws.order();
        if (order != null) {
            OrderData data = order.data();
            StringBuilder sb = new StringBuilder().append(data.areaName());
            if (StringUtils.isNotBlank(data.relation())) {
                sb.append('\n').append(data.relation());
            }
            if (StringUtils.isNotBlank(data.description())) {
                sb.append('\n').append(data.description());
            }
            caption = sb.toString();
        }
        return caption;
    }

    /**
     * Trims surrounding whitespace so a field holding only spaces yields "".
     */
    public static String toStr(TextView edit) {
        return edit.getText().toString().trim();
    }

    /**
     * Treats deliveryTime as epoch milliseconds and formats it in the device's default time zone
     * as a 24-hour time. Locale.US keeps the digits ASCII.
     */
    public static String formatTime(long deliveryTime) {
        SimpleDateFormat sdf = new SimpleDateFormat(DELIVERY_TIME_FORMAT, Locale.US);
        return sdf.format(new Date(deliveryTime));
    }

    /**
     * Only "DEPOSIT" and "WITHDRAWAL" are translated; any other code is returned as it is. seq
     * must not be null, since a string switch on null throws NullPointerException.
     */
    public static String getOrderSequence(String seq, Context context) {
        String strSeq;

        switch (seq) {
            case "DEPOSIT": strSeq = context.getString(R.string.customer_account_details_deposit); break;
            case "WITHDRAWAL": strSeq = context.getString(R.string.customer_account_details_withdrawal); break;
            default: strSeq = seq; break;
        }
        return strSeq;
    }


}
