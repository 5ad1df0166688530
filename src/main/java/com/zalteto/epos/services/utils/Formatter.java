/*
 * Formats and parses money amounts with a locale's number symbols and a currency's standard number
 * of decimals. It also turns server timestamps into a short day-month-year display form. One
 * DecimalFormat built in the constructor backs both formatting and parsing, and the symbol and
 * separator getters read from it. The precision-specific format clones it so the shared settings
 * stay unchanged.
 */
package com.zalteto.epos.services.utils;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class Formatter {
    private final DecimalFormat moneyFormatter;
    private final DateFormat iso8601InputFormatter;
    private final DateFormat iso8601DateTimeFormatter;

    public Formatter(Locale locale, Currency currency) {
        // Decimals come from the currency rather than the locale. For example, with Locale.US and
        // a two-decimal currency, 1234.5 formats as "1,234.50"; a zero-decimal currency would give
        // "1,235".
        moneyFormatter = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        moneyFormatter.setCurrency(currency);
        final int digits = currency.getDefaultFractionDigits();
        moneyFormatter.setMinimumFractionDigits(digits);
        moneyFormatter.setMaximumFractionDigits(digits);
        // Parsing returns BigDecimal, so parsed amounts keep their exact decimal digits rather
        // than going through double.
        moneyFormatter.setParseBigDecimal(true);
        iso8601InputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", locale);
        iso8601DateTimeFormatter = new SimpleDateFormat("dd-MM-yy HH:mm", locale);
    }

    public String format(Money value) {
        return value != null ? moneyFormatter.format(value.toDouble()) : "";
    }

    public String format(Money value, int precision) {
        if (value != null) {
            int digits = precision < 0 ? 0 : precision;
            // Clones the shared formatter so the caller's precision does not change later format
            // or parse calls; a negative precision is treated as 0.
            DecimalFormat formatter = (DecimalFormat) moneyFormatter.clone();
            formatter.setMinimumFractionDigits(digits);
            formatter.setMaximumFractionDigits(digits);
            return formatter.format(value.toDouble());
        }
        return "";
    }

    /**
     * Any failure gives an empty string, including a null input or a string not matching
     * "yyyy-MM-dd HH:mm:ss.SSS". A valid input is shown as "dd-MM-yy HH:mm".
     */
    public String formatISO8601DateTime(String dateTimeISO8601) {
        try {
            final Date timestamp = this.iso8601InputFormatter.parse(dateTimeISO8601);
            return this.iso8601DateTimeFormatter.format(timestamp);
        } catch (Exception e) {
            return "";
        }
    }

    public String getCurrencySymbol() {
        return moneyFormatter.getDecimalFormatSymbols().getCurrencySymbol();
    }

    public String getDecimalSeparator() {
        char decimalSeparator = moneyFormatter.getDecimalFormatSymbols().getDecimalSeparator();
        return String.valueOf(decimalSeparator);
    }

    public char getDecimalSeparatorChar() {
        return moneyFormatter.getDecimalFormatSymbols().getDecimalSeparator();
    }

    public int getMaxFractionDigits() {
        return moneyFormatter.getMaximumFractionDigits();
    }

    public Money parse(String value) throws ParseException, NumberFormatException {
        if (StringUtils.isEmpty(value)) return null;
        // With a ParsePosition, DecimalFormat returns null instead of throwing when nothing can be
        // read from the start. It stops at the first character it cannot use, so "12abc" reads as
        // 12.
        final Number result = moneyFormatter.parse(value, new ParsePosition(0));
        // The parsed BigDecimal's plain text is passed on, so "1,234.50" under Locale.US becomes
        // "1234.50". When locale parsing fails, the raw string is tried directly, and MoneyFactory
        // may throw NumberFormatException.
        return result != null ? MoneyFactory.fromString(result.toString()) : MoneyFactory.fromString(value);
    }
}
