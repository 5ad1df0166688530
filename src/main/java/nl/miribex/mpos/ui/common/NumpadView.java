/*
 * Builds a calculator-style key grid of four rows in code and rebuilds it for each screen mode.
 * Each set...Mode method passes a flat KeyDef array to a new Populator, which removes all
 * children, sets the column count and adds one view per cell according to the key's style. The
 * remaining setters find keys by view id, so they only take effect after a mode method has run,
 * and a later mode call discards their effects, including click listeners. Up to three
 * PaymentButton cells show one payment method each; when there are more methods, the last button
 * opens a popup list built by Adapter.
 */
package nl.miribex.mpos.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.Space;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.ListPopupWindow;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendanix.android.foregroundviews.ForegroundImageView;
import com.zendanix.android.foregroundviews.ForegroundTextView;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.RoundedAmount;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.PaymentMethodPicture;
import nl.miribex.mpos.utils.UiUtils;

/**
 * Numeric keypad grid with 4 rows, offering key layouts for several screen modes.
 */
public class NumpadView extends GridLayout {

    // Grid properties
    private static final int ROW_COUNT = 4;

    /**
     * Row height for every cell in DP; Populator turns it into pixels once as itemHeight.
     */
    private static final int BUTTON_HEIGHT = 48; // DP

    /**
     * Padding in DP on all four sides of STYLE_LIMAGE keys only.
     */
    private static final int BUTTON_BACK_PADDING = 16;

    /**
     * One key: the view id it gets, a STYLE_ constant that chooses how Populator builds it, and a
     * resource id whose kind depends on the style: a string for text styles, a drawable or theme
     * attribute for image styles, 0 for none. Variants of the same key share an id (ZERO and
     * T9_ZERO, FBACK and LBACK, SIGN and FSIGN), so id-based setters work whichever variant a
     * layout uses.
     */
    enum KeyDef {
        ZERO(R.id.calc_key_0, STYLE_CALC, R.string.calc_text_0),
        ZERO2(R.id.calc_key_00, STYLE_CALC, R.string.calc_text_00),
        ONE(R.id.calc_key_1, STYLE_CALC, R.string.calc_text_1),
        TWO(R.id.calc_key_2, STYLE_CALC, R.string.calc_text_2),
        THREE(R.id.calc_key_3, STYLE_CALC, R.string.calc_text_3),
        FOUR(R.id.calc_key_4, STYLE_CALC, R.string.calc_text_4),
        FIVE(R.id.calc_key_5, STYLE_CALC, R.string.calc_text_5),
        SIX(R.id.calc_key_6, STYLE_CALC, R.string.calc_text_6),
        SEVEN(R.id.calc_key_7, STYLE_CALC, R.string.calc_text_7),
        EIGHT(R.id.calc_key_8, STYLE_CALC, R.string.calc_text_8),
        NINE(R.id.calc_key_9, STYLE_CALC, R.string.calc_text_9),
        DOT(R.id.calc_key_dot, STYLE_CALC, R.string.calc_text_dot),
        // T9
        T9_ZERO(R.id.calc_key_0, STYLE_LEFT, R.string.calc_text_0),
        T9_ZERO2(R.id.calc_key_00, STYLE_LEFT, R.string.calc_text_00),
        T9_DOT(R.id.calc_key_dot, STYLE_LEFT, R.string.calc_text_dot),
        T9_ONE(R.id.calc_key_1, STYLE_T9, R.string.calc_t9_1),
        T9_TWO(R.id.calc_key_2, STYLE_T9, R.string.calc_t9_2),
        T9_THREE(R.id.calc_key_3, STYLE_T9, R.string.calc_t9_3),
        T9_FOUR(R.id.calc_key_4, STYLE_T9, R.string.calc_t9_4),
        T9_FIVE(R.id.calc_key_5, STYLE_T9, R.string.calc_t9_5),
        T9_SIX(R.id.calc_key_6, STYLE_T9, R.string.calc_t9_6),
        T9_SEVEN(R.id.calc_key_7, STYLE_T9, R.string.calc_t9_7),
        T9_EIGHT(R.id.calc_key_8, STYLE_T9, R.string.calc_t9_8),
        T9_NINE(R.id.calc_key_9, STYLE_T9, R.string.calc_t9_9),
        // Functional
        FPERCENT(R.id.calc_key_percent, STYLE_FTEXT_BIG, 0),
        FBACK(R.id.calc_key_back, STYLE_FIMAGE, R.drawable.ic_backspace_white),
        /**
         * Passes a theme attribute instead of a drawable; both kinds go through
         * UiUtils.getDrawable.
         */
        LBACK(R.id.calc_key_back, STYLE_LIMAGE, R.attr.ic_calc_btn_back),
        FSIGN(R.id.calc_key_sign, STYLE_FTEXT_BIG, R.string.calc_text_sign),
        FCLEAR(R.id.calc_key_clear, STYLE_FTEXT_BIG, R.string.calc_text_c),
        SIGN(R.id.calc_key_sign, STYLE_CALC, R.string.calc_text_sign),
        /**
         * Payment keys start empty; setPaymentMethods fills them by id.
         */
        PAY1(R.id.calc_key_fkey1, STYLE_PAYMENT_METHOD, 0),
        PAY2(R.id.calc_key_fkey2, STYLE_PAYMENT_METHOD, 0),
        PAY3(R.id.calc_key_fkey3, STYLE_PAYMENT_METHOD, 0),
        LOGIN(R.id.calc_key_login, STYLE_FTEXT_SMALL, R.string.calc_text_login),
        CLEAR(R.id.calc_key_clear, STYLE_FTEXT_SMALL, R.string.calc_text_clear),
        SETTINGS(R.id.calc_key_settings, STYLE_FIMAGE, R.drawable.ic_settings_white),
        // Control
        DIV(0, STYLE_DIVIDER, 0),
        BLANK(0, STYLE_BLANK, 0),
        SPACE(0, STYLE_SPACE, 0);

        private final int id;
        private final int style;
        private final int resId;

        KeyDef(int id, int style, int resId) {
            this.id = id;
            this.style = style;
            this.resId = resId;
        }
    }

    // Button styles
    private static final int STYLE_CALC = 1;
    private static final int STYLE_PAYMENT_METHOD = 2;
    private static final int STYLE_T9 = 3;
    private static final int STYLE_IMAGE = 4;
    private static final int STYLE_FIMAGE = 5;
    private static final int STYLE_FTEXT_BIG = 6;
    private static final int STYLE_FTEXT_SMALL = 7;
    private static final int STYLE_BLANK = 8;
    private static final int STYLE_SPACE = 9;
    private static final int STYLE_LIMAGE = 10;
    private static final int STYLE_LEFT = 11;
    private static final int STYLE_DIVIDER = 19;

    /**
     * Hash of the last list given to setPaymentMethods, used to skip a rebuild when the same list
     * comes again. populate resets it to 1 so fresh buttons get filled; an empty List also hashes
     * to 1, so an empty list right after a populate changes nothing.
     */
    private int paymentMethodsHashCode = 1;
    /**
     * Fill order for setPaymentMethods: the first method goes to fkey1, which the layouts place in
     * the bottom-right cell, and any overflow lands on fkey3 at the top.
     */
    private final int[] paymentButtonsIDs = new int[] {
            R.id.calc_key_fkey1, R.id.calc_key_fkey2, R.id.calc_key_fkey3
    };

    public NumpadView(Context context) {
        this(context, null);
    }

    public NumpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the row count is fixed here; the column count is set by each mode through
        // Populator.populate.
        setOrientation(HORIZONTAL);
        setRowCount(ROW_COUNT);
    }

    /**
     * The dot key is always a ForegroundTextView (DOT and T9_DOT both go through addTextView), so
     * the cast holds; in modes without a dot key this does nothing.
     */
    public NumpadView setDecimalSeparator(String decimalSeparator) {
        TextView button = findViewById(R.id.calc_key_dot);
        if (button != null) {
            button.setText(decimalSeparator);
        }
        return this;
    }

    /**
     * INVISIBLE instead of GONE keeps the cell, so the other keys do not shift.
     */
    public NumpadView setEnableDecimalSeparator(boolean enableDecimalSeparator) {
        View button = findViewById(R.id.calc_key_dot);
        if (button != null) {
            button.setEnabled(enableDecimalSeparator);
            button.setVisibility(enableDecimalSeparator ? VISIBLE : INVISIBLE);
        }
        return this;
    }

    public NumpadView setEnablePaymentMethods(boolean enablePaymentMethods) {
        int visibility = enablePaymentMethods ? VISIBLE : INVISIBLE;
        for (int id : new int[] {
                R.id.calc_key_fkey1, R.id.calc_key_fkey2, R.id.calc_key_fkey3
        }) {
            View button = findViewById(id);
            if (button != null) {
                button.setVisibility(visibility);
            }
        }
        return this;
    }

    /**
     * The percent key is built as a text view, so disabling blanks its label; enabling does not
     * restore it, so call setPercentSymbol afterwards to show it again.
     */
    public NumpadView setEnablePercent(boolean enablePercent) {
        View button = findViewById(R.id.calc_key_percent);
        if (button != null) {
            button.setEnabled(enablePercent);
            if (button instanceof TextView) {
                if (!enablePercent) {
                    ((TextView) button).setText(null);
                }
            } else {
                button.setVisibility(enablePercent ? VISIBLE : INVISIBLE);
            }
        }
        return this;
    }

    /**
     * Unlike the percent key, enabling restores the sign label from R.string.calc_text_sign.
     */
    public NumpadView setEnableSign(boolean enableSign) {
        View button = findViewById(R.id.calc_key_sign);
        if (button != null) {
            button.setEnabled(enableSign);
            if (button instanceof TextView) {
                if (enableSign) {
                    ((TextView) button).setText(R.string.calc_text_sign);
                } else {
                    ((TextView) button).setText(null);
                }
            } else {
                button.setVisibility(enableSign ? VISIBLE : INVISIBLE);
            }
        }
        return this;
    }

    private NumpadView switchButton(int buttonId, boolean enable) {
        View button = findViewById(R.id.calc_key_sign);
        if (button != null) {
            button.setEnabled(enable);
            if (button instanceof TextView) {
                if (enable) {
                    ((TextView) button).setText(R.string.calc_text_sign);
                } else {
                    ((TextView) button).setText(null);
                }
            } else {
                button.setVisibility(enable ? VISIBLE : INVISIBLE);
            }
        }
        return this;
    }

    /**
     * Binds the handler to every key view present now, so call it after a mode method. Dividers,
     * blanks and spaces are plain Views or Space and get no listener. Payment buttons wrap the
     * handler so a tap also passes their PaymentMethod.
     */
    public NumpadView setOnClickHandler(OnClickHandler onClickHandler) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v instanceof ForegroundTextView || v instanceof ForegroundImageView) {
                v.setOnClickListener(onClickHandler);
            } else if (v instanceof PaymentButton) {
                ((PaymentButton) v).setOnClickHandler(onClickHandler);
            }
        }
        return this;
    }

    /**
     * Payment buttons record this listener through their setOnClickListener override, so
     * setPaymentMethod can attach it again later.
     */
    public NumpadView setOnClickHandler(OnClickListener onClickHandler) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v instanceof ForegroundTextView || v instanceof ForegroundImageView || v instanceof PaymentButton) {
                v.setOnClickListener(onClickHandler);
            }
        }
        return this;
    }

    /**
     * Seven columns: three digits, each followed by a divider, then a function key (2 * 3 + 1 =
     * 7). populate reads exactly columnCount * ROW_COUNT entries, so each layout array must have
     * 28 entries here; fewer would overrun the array, and extra entries are ignored.
     */
    public NumpadView setCalculatorDialogMode() {
        KeyDef[] keysLayout = new KeyDef[] {
                KeyDef.SEVEN, KeyDef.DIV, KeyDef.EIGHT, KeyDef.DIV, KeyDef.NINE, KeyDef.DIV, KeyDef.FPERCENT,
                KeyDef.FOUR, KeyDef.DIV, KeyDef.FIVE, KeyDef.DIV, KeyDef.SIX, KeyDef.DIV, KeyDef.FCLEAR,
                KeyDef.ONE, KeyDef.DIV, KeyDef.TWO, KeyDef.DIV, KeyDef.THREE, KeyDef.DIV, KeyDef.FBACK,
                KeyDef.ZERO, KeyDef.DIV, KeyDef.ZERO2, KeyDef.DIV, KeyDef.DOT, KeyDef.DIV, KeyDef.FSIGN
        };
        final Populator populator = new Populator();
        populator.populate(keysLayout, 2 * 3 + 1);
        return this;
    }

    /**
     * Three columns and twelve entries with no dividers; CLEAR and LBACK sit on either side of
     * ZERO in the bottom row.
     */
    public NumpadView setLoginPinCodeMode() {
        KeyDef[] keysLayout = new KeyDef[] {
                KeyDef.SEVEN, KeyDef.EIGHT, KeyDef.NINE, KeyDef.FOUR, KeyDef.FIVE, KeyDef.SIX,
                KeyDef.ONE, KeyDef.TWO, KeyDef.THREE, KeyDef.CLEAR, KeyDef.ZERO, KeyDef.LBACK
        };
        final Populator populator = new Populator();
        populator.populate(keysLayout, 3);
        return this;
    }

    /**
     * Payment keys fill the right column, PAY3 at the top down to PAY1 at the bottom, under the
     * sign key.
     */
    public NumpadView setMenuScreenMode() {
        KeyDef[] keysLayout = new KeyDef[] {
                KeyDef.SEVEN, KeyDef.DIV, KeyDef.EIGHT, KeyDef.DIV, KeyDef.NINE, KeyDef.DIV, KeyDef.SIGN,
                KeyDef.FOUR, KeyDef.DIV, KeyDef.FIVE, KeyDef.DIV, KeyDef.SIX, KeyDef.DIV, KeyDef.PAY3,
                KeyDef.ONE, KeyDef.DIV, KeyDef.TWO, KeyDef.DIV, KeyDef.THREE, KeyDef.DIV, KeyDef.PAY2,
                KeyDef.ZERO, KeyDef.DIV, KeyDef.ZERO2, KeyDef.DIV, KeyDef.DOT, KeyDef.DIV, KeyDef.PAY1
        };
        final Populator populator = new Populator();
        populator.populate(keysLayout, 7);

        return this;
    }

    /**
     * Same grid as the menu mode but with T9 digit keys; the bottom row holds only zero, with
     * Space cells where 00 and the dot would go.
     */
    public NumpadView setMenuT9ScreenMode() {
        KeyDef[] keysLayout = new KeyDef[] {
                KeyDef.T9_SEVEN, KeyDef.DIV, KeyDef.T9_EIGHT, KeyDef.DIV, KeyDef.T9_NINE, KeyDef.DIV, KeyDef.SIGN,
                KeyDef.T9_FOUR, KeyDef.DIV, KeyDef.T9_FIVE, KeyDef.DIV, KeyDef.T9_SIX, KeyDef.DIV, KeyDef.PAY3,
                KeyDef.T9_ONE, KeyDef.DIV, KeyDef.T9_TWO, KeyDef.DIV, KeyDef.T9_THREE, KeyDef.DIV, KeyDef.PAY2,
                KeyDef.T9_ZERO, KeyDef.DIV, KeyDef.SPACE, KeyDef.DIV, KeyDef.SPACE, KeyDef.DIV, KeyDef.PAY1
        };
        final Populator populator = new Populator();
        populator.populate(keysLayout, 7);

        return this;
    }

    /**
     * Six columns, 24 entries: the fourth column holds the function keys directly, with no divider
     * before them.
     */
    public NumpadView setEANInputMode() {
        KeyDef[] keysLayout = new KeyDef[] {
                KeyDef.SEVEN, KeyDef.DIV, KeyDef.EIGHT, KeyDef.DIV, KeyDef.NINE, KeyDef.FPERCENT,
                KeyDef.FOUR, KeyDef.DIV, KeyDef.FIVE, KeyDef.DIV, KeyDef.SIX, KeyDef.FCLEAR,
                KeyDef.ONE, KeyDef.DIV, KeyDef.TWO, KeyDef.DIV, KeyDef.THREE, KeyDef.FBACK,
                KeyDef.ZERO, KeyDef.DIV, KeyDef.ZERO2, KeyDef.DIV, KeyDef.SPACE, KeyDef.FSIGN
        };
        final Populator populator = new Populator();
        populator.populate(keysLayout, 6);
        return this;
    }

    /**
     * Like the menu mode, except the top-right cell is an empty View instead of the sign key.
     */
    public NumpadView setPaySplitScreenMode() {
        KeyDef[] keysLayout = new KeyDef[] {
                KeyDef.SEVEN, KeyDef.DIV, KeyDef.EIGHT, KeyDef.DIV, KeyDef.NINE, KeyDef.DIV, KeyDef.BLANK,
                KeyDef.FOUR, KeyDef.DIV, KeyDef.FIVE, KeyDef.DIV, KeyDef.SIX, KeyDef.DIV, KeyDef.PAY3,
                KeyDef.ONE, KeyDef.DIV, KeyDef.TWO, KeyDef.DIV, KeyDef.THREE, KeyDef.DIV, KeyDef.PAY2,
                KeyDef.ZERO, KeyDef.DIV, KeyDef.ZERO2, KeyDef.DIV, KeyDef.DOT, KeyDef.DIV, KeyDef.PAY1
        };
        final Populator populator = new Populator();
        populator.populate(keysLayout, 7);
        return this;
    }

    /**
     * Function keys fill the right column, and the bottom-right cell is left blank.
     */
    public NumpadView setPaymentScreenMode() {
        KeyDef[] keysLayout = new KeyDef[] {
                KeyDef.SEVEN, KeyDef.DIV, KeyDef.EIGHT, KeyDef.DIV, KeyDef.NINE, KeyDef.DIV, KeyDef.SIGN,
                KeyDef.FOUR, KeyDef.DIV, KeyDef.FIVE, KeyDef.DIV, KeyDef.SIX, KeyDef.DIV, KeyDef.FCLEAR,
                KeyDef.ONE, KeyDef.DIV, KeyDef.TWO, KeyDef.DIV, KeyDef.THREE, KeyDef.DIV, KeyDef.FBACK,
                KeyDef.ZERO, KeyDef.DIV, KeyDef.ZERO2, KeyDef.DIV, KeyDef.DOT, KeyDef.DIV, KeyDef.BLANK
        };
        final Populator populator = new Populator();
        populator.populate(keysLayout, 7);
        return this;
    }


    /**
     * Five columns and 20 entries: three digit columns separated by two dividers, with clear in
     * place of the dot.
     */
    public NumpadView setTableSelectMode() {
        KeyDef[] keysLayout = new KeyDef[] {
                KeyDef.SEVEN, KeyDef.DIV, KeyDef.EIGHT, KeyDef.DIV, KeyDef.NINE,
                KeyDef.FOUR, KeyDef.DIV, KeyDef.FIVE, KeyDef.DIV, KeyDef.SIX,
                KeyDef.ONE, KeyDef.DIV, KeyDef.TWO, KeyDef.DIV, KeyDef.THREE,
                KeyDef.ZERO, KeyDef.DIV, KeyDef.ZERO2, KeyDef.DIV, KeyDef.FCLEAR
        };
        final Populator populator = new Populator();
        populator.populate(keysLayout, 5);

        return this;
    }

    /**
     * Inner class, so it calls the enclosing grid's addView, setColumnCount and getContext. Its
     * fields are computed once when it is constructed, and each mode call makes a new one, so
     * theme values are read again on every rebuild.
     */
    private class Populator {

        /**
         * Left inset for left-aligned keys, passed to the one-argument UiUtils.getPixels.
         */
        private static final int LEFT_PADDING = 20;

        /**
         * Every key view is created with this context, so views pick up their theme defaults from
         * R.style.CalcQuickButton rather than from the screen's theme.
         */
        private final ContextThemeWrapper buttonContext = new ContextThemeWrapper(getContext(), R.style.CalcQuickButton);
        private final Resources resources = buttonContext.getResources();
        /**
         * Inset applied above and below each divider.
         */
        private final int halfMarginDimension = resources.getDimensionPixelSize(R.dimen.ui_half_padding);
        private final int itemHeight = UiUtils.getPixels(1, BUTTON_HEIGHT);
        private final int dividerWidth = UiUtils.getPixels(1, 1);
        private final int dividerBackground;
        private final int functionKeyBackground;

        /**
         * Both attributes are read as resource ids, defaulting to 0 when the theme lacks them; a
         * background resource of 0 makes setBackgroundResource remove the background.
         */
        Populator() {
            TypedArray a = buttonContext.getTheme().obtainStyledAttributes(new int[]{
                    R.attr.calc_divider_color,
                    R.attr.calc_function_background_color});
            dividerBackground = a.getResourceId(0, 0);
            functionKeyBackground = a.getResourceId(1, 0);
            a.recycle();
        }

        /**
         * Each pass of the loop handles one cell, and col is advanced after each one. With
         * columnCount 7, k = 7 brings col to 7, which wraps it to 0 and moves row to 1, so entry k
         * lands at row k / 7 and column k % 7. Any style without its own case is built as a text
         * key.
         */
        void populate(KeyDef[] keysLayout, int columnCount) {
            // Drops the old keys together with their listeners and payment contents; callers have
            // to reapply handlers, separators and payment methods after a mode change.
            removeAllViews();
            paymentMethodsHashCode = 1;
            setColumnCount(columnCount);
            final int keysCount = columnCount * ROW_COUNT;
            int col = 0;
            int row = 0;
            for (int k = 0; k < keysCount; k++, col++) {
                if (col == columnCount) {
                    col = 0;
                    row++;
                }
                KeyDef keyDef = keysLayout[k];
                switch (keyDef.style) {
                    case STYLE_FIMAGE:
                    case STYLE_IMAGE:
                    case STYLE_LIMAGE:
                        addImageView(keyDef, col, row);
                        break;
                    case STYLE_T9:
                        addT9TextView(keyDef, col, row);
                        break;
                    case STYLE_PAYMENT_METHOD:
                        addPaymentMethodView(keyDef, col, row);
                        break;
                    case STYLE_DIVIDER:
                        addDivider(col, row);
                        break;
                    case STYLE_BLANK:
                        addBlankView(col, row);
                        break;
                    case STYLE_SPACE:
                        addSpace(col, row);
                        break;
                    case STYLE_CALC:
                    case STYLE_FTEXT_BIG:
                    case STYLE_FTEXT_SMALL:
                    case STYLE_LEFT:
                    default:
                        addTextView(keyDef, col, row);
                        break;
                }
            }
        }

        /**
         * A weighted, empty, id-less cell that takes up space but does nothing on tap.
         */
        private void addBlankView(int col, int row) {
            View view = new View(buttonContext, null, 0);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0;
            params.height = itemHeight;
            params.columnSpec = spec(col, 1f);
            params.rowSpec = spec(row, 1f);
            addView(view, params);
        }

        /**
         * Fixed narrow width with column weight 0, so divider columns never stretch. The height
         * plus both margins adds up to itemHeight: with itemHeight 96 and a half margin of 8, the
         * view is 80 tall with 8 above and 8 below.
         */
        private void addDivider(int col, int row) {
            View view = new View(buttonContext, null, 0);
            view.setBackgroundResource(dividerBackground);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = dividerWidth;
            params.height = itemHeight - halfMarginDimension * 2;
            params.topMargin = halfMarginDimension;
            params.bottomMargin = halfMarginDimension;
            params.columnSpec = spec(col, 0f);
            params.rowSpec = spec(row, 1f);
            addView(view, params);
        }

        /**
         * STYLE_FIMAGE adds the function background, STYLE_LIMAGE adds padding, and STYLE_IMAGE
         * gets neither. A resId of 0 leaves the image empty.
         */
        private void addImageView(KeyDef keyDef, int col, int row) {
            ForegroundImageView button = new ForegroundImageView(buttonContext, null, 0);
            button.setId(keyDef.id);
            if (keyDef.style == STYLE_FIMAGE) {
                button.setBackgroundResource(functionKeyBackground);
            }
            if (keyDef.resId != 0) {
                button.setImageDrawable(UiUtils.getDrawable(getContext(), keyDef.resId));
            }
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0;
            params.height = itemHeight;
            params.columnSpec = spec(col, 1f);
            params.rowSpec = spec(row, 1f);
            if (keyDef.style == STYLE_LIMAGE) {
                int padding = UiUtils.getPixels(1, BUTTON_BACK_PADDING);
                button.setPadding(padding, padding, padding, padding);
            }
            addView(button, params);
        }

        /**
         * The button starts empty and disabled by nothing; setPaymentMethods or clear gives it its
         * state later.
         */
        private void addPaymentMethodView(KeyDef keyDef, int col, int row) {
            PaymentButton button = new PaymentButton(buttonContext);
            button.setId(keyDef.id);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0;
            params.height = itemHeight;
            params.columnSpec = spec(col, 1f);
            params.rowSpec = spec(row, 1f);
            addView(button, params);
        }

        /**
         * Space fills a cell without drawing anything, unlike the blank View.
         */
        private void addSpace(int col, int row) {
            View view = new Space(buttonContext);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0;
            params.height = itemHeight;
            params.columnSpec = spec(col, 1f);
            params.rowSpec = spec(row, 1f);
            addView(view, params);
        }

        /**
         * The T9 string must have at least one character: its first character becomes the tag that
         * handlers read as the key value, and the rest becomes the letters. For a one-character
         * string the spans cover the empty range 1 to 1.
         */
        private void addT9TextView(KeyDef keyDef, int col, int row) {
            ForegroundTextView button = new ForegroundTextView(buttonContext, null, 0);
            button.setId(keyDef.id);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setPadding(UiUtils.getPixels(LEFT_PADDING), 0, 0, 0);
            if (keyDef.resId != 0) {
                String text = getString(keyDef.resId);
                button.setTag(text.substring(0, 1));
                // First character is the digit, the rest are the smaller grey letters
                SpannableString styledText = new SpannableString(text);
                int length = text.length();
                // All three spans share the range from 1 to the end, so only the letters are
                // shrunk to 60% size, turned grey and given a ShiftBaselineSpan.
                styledText.setSpan(new RelativeSizeSpan(0.6f), 1, length, 0);
                styledText.setSpan(new ForegroundColorSpan(Color.GRAY), 1, length, 0);
                styledText.setSpan(new ShiftBaselineSpan(0.2f), 1, length, 0);
                button.setText(styledText, TextView.BufferType.SPANNABLE);
            }
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0;
            params.height = itemHeight;
            params.columnSpec = spec(col, 1f);
            params.rowSpec = spec(row, 1f);
            addView(button, params);
        }

        /**
         * Every style sets the text and tag through setDefaultTextAndStyle, then changes only its
         * own attributes. setTextSize with a plain number uses sp units.
         */
        private void addTextView(KeyDef keyDef, int col, int row) {
            ForegroundTextView button = new ForegroundTextView(buttonContext, null, 0);
            button.setId(keyDef.id);
            switch (keyDef.style) {
                case STYLE_FTEXT_BIG:
                    setDefaultTextAndStyle(keyDef, button);
                    button.setTextSize(22);
                    // Function text keys get a fixed light text colour as an ARGB int, chosen so
                    // it does not depend on the theme, on top of the function background.
                    button.setTextColor(0xfff3f3f3);
                    button.setBackgroundResource(functionKeyBackground);
                    break;
                case STYLE_FTEXT_SMALL:
                    setDefaultTextAndStyle(keyDef, button);
                    button.setTextSize(12);
                    button.setAllCaps(true);
                    break;
                // Left-aligned text with the same inset as the T9 keys, so zero, 00 and the dot
                // line up with the T9 digits above them.
                case STYLE_LEFT:
                    setDefaultTextAndStyle(keyDef, button);
                    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    button.setPadding(UiUtils.getPixels(LEFT_PADDING), 0, 0, 0);
                    break;
                case STYLE_CALC:
                default:
                    setDefaultTextAndStyle(keyDef, button);
                    button.setTextSize(22);
                    break;
            }
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0;
            params.height = itemHeight;
            params.columnSpec = spec(col, 1f);
            params.rowSpec = spec(row, 1f);
            addView(button, params);
        }

        private String getString(int resourceId) {
            return resources.getString(resourceId);
        }

        /**
         * The tag holds the full label, for example the 00 key's string, so click handlers can
         * read the key value. A resId of 0 leaves both the text and the tag unset, as for the
         * percent key.
         */
        private void setDefaultTextAndStyle(KeyDef keyDef, ForegroundTextView button) {
            if (keyDef.resId != 0) {
                String text = getString(keyDef.resId);
                button.setTag(text);
                button.setText(text);
            }
        }
    }

    /**
     * The percent key exists only in the calculator dialog and EAN modes; elsewhere this does
     * nothing.
     */
    public NumpadView setPercentSymbol(String percent) {
        TextView button = findViewById(R.id.calc_key_percent);
        if (button != null) {
            button.setText(percent);
        }
        return this;
    }

    /**
     * Distributes the methods over the three buttons in paymentButtonsIDs order. With 5 methods,
     * fkey1 gets method 0, fkey2 gets method 1, and fkey3, as the last button with 5 > 3, gets
     * subList(2, 5) and becomes a three-entry popup. With 1 method, fkey1 gets it and the other
     * two are cleared. Rounding is not applied here, so call setRounding afterwards to fill in the
     * amounts.
     */
    public NumpadView setPaymentMethods(List<PaymentMethod> paymentMethods) {
        int hashCode = paymentMethods.hashCode();
        if (paymentMethodsHashCode != hashCode) {
            // re-populate
            paymentMethodsHashCode = hashCode;
            int methodsCount = paymentMethods.size();
            int buttonsCount = paymentButtonsIDs.length;
            for (int i = 0; i < buttonsCount; i++) {
                View view = findViewById(paymentButtonsIDs[i]);
                if (view instanceof PaymentButton) {
                    PaymentButton button = (PaymentButton) view;
                    if (i < methodsCount) {
                        if (i == buttonsCount - 1 && methodsCount > buttonsCount) {
                            button.setPaymentMethods(paymentMethods.subList(buttonsCount - 1, methodsCount));
                        } else {
                            button.setPaymentMethod(paymentMethods.get(i));
                        }
                    } else {
                        button.clear();
                    }
                }
            }
        }
        return this;
    }

    /**
     * Hands the same list to every payment button: single-method buttons update their amount text
     * right away, and the overflow button keeps the list for its popup.
     */
    public NumpadView setRounding(List<RoundedAmount> rounding) {
        for (int id : paymentButtonsIDs) {
            View v = findViewById(id);
            if (v instanceof PaymentButton) {
                PaymentButton paymentButton = (PaymentButton) v;
                paymentButton.setRounding(rounding);
            }
        }
        return this;
    }

    /**
     * Has two modes. After setPaymentMethod it shows one method's icon, title and amount and
     * reports that method on a tap. After setPaymentMethods it shows only "..." and opens a popup
     * list on a tap. onClickHandler and onClickListener are stored so either mode can route taps
     * back to the caller.
     */
    private static class PaymentButton extends FrameLayout {

        private final ImageView icon;
        private final TextView text1;
        private final TextView text2;
        private PaymentMethod paymentMethod;
        private List<PaymentMethod> paymentMethods;
        private OnClickHandler onClickHandler;
        private OnClickListener onClickListener;
        private List<RoundedAmount> rounding;

        public PaymentButton(Context context) {
            super(context);

            // Inflated with attach set to true, so root is this FrameLayout and the three lookups
            // search its new children.
            View root = LayoutInflater.from(context).inflate(R.layout.view_payment_button1, this, true);
            icon = root.findViewById(R.id.icon);
            text1 = root.findViewById(R.id.text1);
            text2 = root.findViewById(R.id.text2);

            // Draws the theme's selectable-item feedback as a foreground above the inflated
            // content.
            setForeground(UiUtils.getDrawable(context, R.attr.selectableItemBackground));
            setClickable(true);
        }

        /**
         * Goes through the overridden setOnClickListener, so this wrapper also becomes the stored
         * onClickListener and survives a later setPaymentMethod. Taps report nothing while no
         * single method is set.
         */
        public void setOnClickHandler(OnClickHandler onClickHandler) {
            this.onClickHandler = onClickHandler;
            setOnClickListener(v -> {
                if (paymentMethod != null) {
                    onClickHandler.onClick(v.getId(), OnActionClickListener.SHORT_TAP, paymentMethod);
                }
            });
        }

        /**
         * Records the listener before installing it. The mode setters call
         * super.setOnClickListener directly, so the popup listener never overwrites the one
         * recorded here.
         */
        @Override
        public void setOnClickListener(OnClickListener l) {
            onClickListener = l;
            super.setOnClickListener(l);
        }

        /**
         * Only removes the tag and disables the button; the icon and texts from an earlier method
         * stay on screen.
         */
        public void clear() {
            setTag(null);
            setEnabled(false);
        }

        /**
         * The amount shown in text1 is computed by RoundedAmount.of for this method's id; in
         * overflow mode only the list is stored, and the popup reads it when opened.
         */
        public void setRounding(List<RoundedAmount> rounding) {
            this.rounding = rounding;
            if (paymentMethod != null) {
                text1.setText(RoundedAmount.of(rounding, paymentMethod.id()));
            }
        }

        /**
         * Resets text1 to empty until setRounding supplies an amount. The tag is set to the
         * method, and the recorded listener is installed again, replacing any popup listener left
         * by overflow mode.
         */
        public void setPaymentMethod(PaymentMethod paymentMethod) {
            this.paymentMethod = paymentMethod;
            icon.setVisibility(VISIBLE);
            text2.setVisibility(VISIBLE);
            text1.setText("");
            text2.setText(paymentMethod.title());

            Drawable d = PaymentMethodPicture.getPictureDrawable(getContext(), paymentMethod.picture());
            icon.setImageDrawable(d);
            setTag(paymentMethod);
            setEnabled(true);
            super.setOnClickListener(onClickListener);
        }

        /**
         * Hides the icon and title and centres text1 across the cell to show "...".
         */
        public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
            this.paymentMethods = paymentMethods;
            icon.setVisibility(GONE);
            text2.setVisibility(GONE);

            LayoutParams lp = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.rightMargin = 0;
            lp.bottomMargin = 0;

            text1.setLayoutParams(lp);
            text1.setGravity(Gravity.CENTER);
            text1.setText("...");

            setEnabled(true);
            // Installed through super so the caller's listener stays recorded. The Adapter is
            // built on each tap; paymentMethods here is the list passed in, while rounding is the
            // field, so the popup shows the amounts from the latest setRounding.
            super.setOnClickListener(v -> {
                ContextThemeWrapper context = new ContextThemeWrapper(((View) getParent()).getContext(),
                        R.style.FuturePos_Light);

                ListPopupWindow popupMenu = new ListPopupWindow(context);
                Adapter adapter = new Adapter(context, paymentMethods, rounding);
                popupMenu.setAdapter(adapter);
                popupMenu.setModal(true);

                // With a handler, the tapped row's method is reported under this button's id. With
                // only a plain listener, the listener gets the button view and learns nothing
                // about the chosen method.
                popupMenu.setOnItemClickListener((parent, view, position, id) -> {
                    popupMenu.dismiss();
                    if (onClickHandler != null) {
                        if (position >= 0 && position < paymentMethods.size()) {
                            PaymentMethod paymentMethod = paymentMethods.get(position);
                            onClickHandler.onClick(getId(), OnActionClickListener.SHORT_TAP, paymentMethod);
                        }
                    } else if (onClickListener != null) {
                        onClickListener.onClick(v);
                    }
                });
                // The popup is at least 160 (through UiUtils.getPixels) wide, or as wide as its
                // widest row when that is larger.
                int menuMinWidth = UiUtils.getPixels(1, 160);
                int contentWidth = UiUtils.measurePopupMenuContentWidth(getContext(), adapter);
                if (contentWidth < menuMinWidth) {
                    contentWidth = menuMinWidth;
                }
                popupMenu.setContentWidth(contentWidth);
                popupMenu.setAnchorView(v);
                // Vertical offset in pixels relative to the anchor button.
                popupMenu.setVerticalOffset(-32);
                popupMenu.show();
            });
        }
    }

    /**
     * A position-based list adapter. getItem gives nothing, and the popup's item listener looks up
     * the method by position in the same list, so row order and list order must match. A null list
     * shows no rows.
     */
    public static class Adapter extends BaseAdapter {

        private final Context context;
        private List<PaymentMethod> methods;
        private List<RoundedAmount> rounding;

        public Adapter(Context context, List<PaymentMethod> methods, List<RoundedAmount> rounding) {
            this.context = context;
            this.methods = methods;
            this.rounding = rounding;
        }

        @Override
        public int getCount() {
            return methods != null ? methods.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_menu_payment_list_item, parent, false);
                holder = new ViewHolder();
                holder.icon = view.findViewById(R.id.icon);
                holder.text1 = view.findViewById(R.id.text1);
                holder.text2 = view.findViewById(R.id.text2);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            PaymentMethod paymentMethod = this.methods.get(position);
            if (paymentMethod != null) {
                holder.text1.setText(RoundedAmount.of(rounding, paymentMethod.id()));
                holder.text2.setText(paymentMethod.title());
                Drawable d = PaymentMethodPicture.getPictureDrawable(context, paymentMethod.picture());
                holder.icon.setImageDrawable(d);
            }
            return view;
        }
    }

    /**
     * Caches a row's three view lookups; it is stored as the row view's tag.
     */
    private static class ViewHolder {
        private ImageView icon;
        private TextView text1;
        private TextView text2;
    }
}
