// Replacement for the unserved info.javaperformance.money library (not on Maven Central or in Debian).
// Money: an immutable decimal amount held in a BigDecimal, with only the members this project calls.
package info.javaperformance.money;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Money implements Comparable<Money>, Serializable {
    public static final Money ZERO = new Money(BigDecimal.ZERO);
    public static final Money ONE = new Money(BigDecimal.ONE);

    private final BigDecimal value;

    Money(BigDecimal value) {
        this.value = value;
    }

    public Money add(Money other) {
        return new Money(value.add(other.value));
    }

    public Money subtract(Money other) {
        return new Money(value.subtract(other.value));
    }

    public Money multiply(long multiplier) {
        return new Money(value.multiply(BigDecimal.valueOf(multiplier)));
    }

    public Money multiply(double multiplier) {
        return new Money(value.multiply(BigDecimal.valueOf(multiplier)));
    }

    /** The quotient rounded half-up to the given number of decimals. */
    public Money divide(long divisor, int precision) {
        return new Money(value.divide(BigDecimal.valueOf(divisor), precision, RoundingMode.HALF_UP));
    }

    /** The quotient rounded half-up to the given number of decimals. */
    public Money divide(double divisor, int precision) {
        return new Money(value.divide(BigDecimal.valueOf(divisor), precision, RoundingMode.HALF_UP));
    }

    public Money negate() {
        return new Money(value.negate());
    }

    public BigDecimal toBigDecimal() {
        return value;
    }

    public double toDouble() {
        return value.doubleValue();
    }

    @Override
    public int compareTo(Money other) {
        return value.compareTo(other.value);
    }

    /** Equal amounts are equal whatever their scale: 1.5 equals 1.50. */
    @Override
    public boolean equals(Object other) {
        return other instanceof Money && compareTo((Money) other) == 0;
    }

    @Override
    public int hashCode() {
        return value.stripTrailingZeros().hashCode();
    }

    /** Plain decimal text with a dot and no trailing zeros, e.g. "12.5" or "100". */
    @Override
    public String toString() {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
