/*
 * Turns the raw timestamp strings and money values of a search report into display text.
 * Timestamps are parsed with the pattern yyyy-MM-dd HH:mm:ss.SSS and printed in a shorter header
 * or item form. If parsing fails, the input string is returned unchanged, and blank input gives an
 * empty string. Amounts always show exactly two decimals in the default locale. All formatters are
 * created once per instance, and SimpleDateFormat holds mutable state, so one instance should stay
 * on one thread.
 */
package nl.miribex.mpos.ui.search;

import android.content.Context;

import info.javaperformance.money.Money;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

class ReportFormatter {
    private static final String HEADER_DATE_OUTPUT_FORMAT = "dd.MM.yy HH:mm:ss";
    private static final String ITEM_DATE_OUTPUT_FORMAT = "dd.MM HH:mm";

    private final String headerPatternOpenCloseOrder;
    private final String headerPatternOpenOrder;


    private final DecimalFormat totalFormatter;
    private final SimpleDateFormat outputHeaderFormatter;
    private final SimpleDateFormat outputItemFormatter;

    ReportFormatter(Context context) {
        // Both header patterns are filled by String.format with the open date and then the close
        // date. The tablet variant is chosen once, when the formatter is built.
        headerPatternOpenCloseOrder = UiUtils.isTablet(context) ?
                context.getString(R.string.search_header_open_close_tablet) :
                context.getString(R.string.search_header_open_close_phone);
        headerPatternOpenOrder = context.getString(R.string.search_header_open);

        totalFormatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        outputHeaderFormatter = new SimpleDateFormat(HEADER_DATE_OUTPUT_FORMAT, Locale.getDefault());
        outputItemFormatter = new SimpleDateFormat(ITEM_DATE_OUTPUT_FORMAT, Locale.getDefault());

        totalFormatter.setMinimumFractionDigits(2);
        totalFormatter.setMaximumFractionDigits(2);
        totalFormatter.setParseBigDecimal(true);
    }

    /**
     * A sent time alone fills the open-only pattern, and a sent time plus a paid time fill the
     * open/close pattern. A paid time without a sent time gives an empty string.
     */
    String formatOrderTimestamp(String sentBill, String paidBill) {
        String formattedOrderDuration;
        if (StringUtils.isNotBlank(sentBill)) {
            String openDate = formatDate(sentBill, outputHeaderFormatter, "yyyy-MM-dd HH:mm:ss.SSS");
            if (StringUtils.isNotBlank(paidBill)) {
                String closeDate = formatDate(paidBill, outputHeaderFormatter, "yyyy-MM-dd HH:mm:ss.SSS");
                formattedOrderDuration = String.format(headerPatternOpenCloseOrder, openDate, closeDate);
            } else {
                formattedOrderDuration = String.format(headerPatternOpenOrder, openDate);
            }
        } else {
            formattedOrderDuration = "";
        }

        return formattedOrderDuration;
    }

    String formatItemDate(String itemDate) {
        return StringUtils.isNotBlank(itemDate) ? formatDate(itemDate, outputItemFormatter, "yyyy-MM-dd HH:mm:ss.SSS") : "";
    }

    String formatMoney(Money value) {
        // A null amount prints as an empty string, not as zero.
        return value != null ? totalFormatter.format(value.toDouble()) : "";
    }

    /**
     * DateUtils.parseDate tries each input pattern in turn and parses leniently. If none matches,
     * the ParseException is caught and the original string is returned as it was.
     */
    private static String formatDate(String inputDate, SimpleDateFormat outputFormatter, String... inputFormat) {
        String result = inputDate;

        try {
            Date date = DateUtils.parseDate(inputDate, inputFormat);
            result = outputFormatter.format(date).toLowerCase(Locale.getDefault());
        } catch (ParseException e) {
            // Silently ignored.
        }
        return result;
    }
}
