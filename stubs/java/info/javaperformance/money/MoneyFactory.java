// Replacement for the unserved info.javaperformance.money library (not on Maven Central or in Debian).
// MoneyFactory: makes Money values from units, text, doubles and BigDecimals.
package info.javaperformance.money;

import java.math.BigDecimal;

public final class MoneyFactory {
    private MoneyFactory() {
    }

    /** units * 10^-precision, e.g. fromUnits(1250, 2) is 12.50. */
    public static Money fromUnits(long units, int precision) {
        return new Money(BigDecimal.valueOf(units, precision));
    }

    /** Throws NumberFormatException when the text is no plain decimal number. */
    public static Money fromString(String value) {
        return new Money(new BigDecimal(value.trim()));
    }

    public static Money fromDouble(double value) {
        return new Money(BigDecimal.valueOf(value));
    }

    public static Money fromBigDecimal(BigDecimal value) {
        return new Money(value);
    }
}
