package nl.miribex.mpos.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalteto.epos.services.utils.Formatter;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Simple class to parse and format {@link Money} values from a user entered input.
 * <p/>
 * Allows clearing, appending symbols, and keeps track of the number of fraction digits allowed.
 * <p>
 * Uses a StringBuilder to keep track of the input. The getTextValue Method
 * is used to return a formatted Money String value, dependent on the value in the StringBuilder.
 */
public class NumericInputParser {
	/**
	 * These are the result codes of validateValue.
	 */
	public static final int VALUEOK = 0;
	public static final int INVALID = 1;
	public static final int TOOSMALL = 2;
	public static final int TOOLARGE = 3;

	// Formatter used to parse and format the numbers
	private final Formatter mFormatter;

	// StringBuilder to keep track of the user input string
	private final StringBuilder mInput = new StringBuilder();

	// Value the input is set to when cleared
	private String mClearValue = "0";

	// Indicate the value is a percentage
	private boolean mPercentValue;

	// Indicate the value is a negative value
	private boolean mNegativeValue;

	// If set to true, clearing leaves the input empty instead of using the clear value
	private boolean mZeroAsEmpty;

	// Secure input: the raw input is kept and returned without formatting
	private boolean mSecureInput;

	// Number of fraction digits allowed in the input
	private int mFractionDigits;

	// When set, the next input replaces the whole value
	private boolean mSelectAllFlag;

	/**
	 * Create a new value parser.
	 *
	 * @param formatter      to use
	 * @param fractionDigits for this field to keep track of (must be consistent with the format used and <= it)
	 */
	public NumericInputParser(final Formatter formatter, final int fractionDigits) {
		mFormatter = formatter;
		mFractionDigits = fractionDigits;
	}

	/**
	 * Create a new value parser.
	 *
	 * @param formatter      to use
	 * @param fractionDigits for this field to keep track of (must be consistent with the format used and <= it)
	 * @param value          during creation. May be NULL
	 */
	public NumericInputParser(final Formatter formatter, final int fractionDigits, final Money value) {
		mFormatter = formatter;
		mFractionDigits = fractionDigits;

		if (value != null) {
			mInput.append(mFormatter.format(value, fractionDigits));

			// Unusual situation: the editor was set to integer values only
			if (mFractionDigits <= 0) {
				// Removes the decimal separator and everything after it.
				clearTrailingFractionDigits();
			}
		}
	}

	/**
	 * Create a new value parser.
	 *
	 * @param formatter      to use
	 * @param fractionDigits for this field to keep track of (must be consistent with the format used and <= it)
	 * @param value          text value during creation. May be NULL
	 */
	public NumericInputParser(final Formatter formatter, final int fractionDigits, final String value) {
		mFormatter = formatter;
		mFractionDigits = fractionDigits;

		if (StringUtils.isNotEmpty(value)) {
			mInput.append(mFormatter.format(MoneyFactory.fromString(value), fractionDigits));

			// Unusual situation: the editor was set to integer values only
			//
			if (mFractionDigits <= 0) {
				clearTrailingFractionDigits();
			}
		}
	}

	/**
	 * Add a dec char at the end. If it is not in the string always allow one.
	 * <p>
	 * Always return the formatted (including edits and such) string value.
	 *
	 * @return the value as a properly formatted string
	 */
	public String addDecimalSeparator() {
		// When all is selected, the input is emptied first, so the separator starts a new value.
		if (mSelectAllFlag) {
			mSelectAllFlag = false;
			mInput.setLength(0);
		}
		if (!hasDecimalSeparator()) {
			appendSymbol(mFormatter.getDecimalSeparator());
		}

		return getTextValue();
	}

	/**
	 * Toggle the percent sign.
	 * <p>
	 * Always return the formatted (including edits and such) string value.
	 *
	 * @return the value as a properly formatted string
	 */
	public String addPercent() {
		// The flag is cleared before addSymbol is called, so the current value is kept with its
		// trailing zero fractions trimmed instead of being wiped.
		if (mSelectAllFlag) {
			mSelectAllFlag = false;
			clearTrailingZeroFractionDigits();
		}
		return addSymbol("%");
	}

	/**
	 * Add a next symbol at the end.
	 * <p>
	 * Always return the formatted (including edits and such) string value.
	 * <p>
	 * If all is selected, the input is cleared first, so a new symbol replaces the whole string.
	 *
	 * @param text preferably one of the fixed values
	 * @return the value as a properly formatted string
	 */
	public String addSymbol(final String text) {
		if (mSelectAllFlag) {
			mSelectAllFlag = false;
			mInput.setLength(0);
		}

		// "-" and "+/-" toggle the sign, while "+" always makes the value positive. The sign is
		// kept apart from the input text.
		if (StringUtils.equalsAny(text, "-", "+/-")) {
			mNegativeValue = !mNegativeValue;

			// Make sure there is a digit to carry the sign
			if (mInput.length() == 0) {
				appendSymbol("0");
			}
		} else if ("+".equals(text)) {
			mNegativeValue = false;

		} else if ("%".equals(text)) {
			mPercentValue = !mPercentValue;

		} else if (".,".contains(text) & !hasDecimalSeparator()) {
			appendSymbol(mFormatter.getDecimalSeparator());

		} else if ("00".equals(text)) {
			// On empty input "00" adds a single zero, so the value never starts with "00". Secure
			// input keeps both zeros.
			if ((mInput.length() == 0) && !mSecureInput) {
				appendSymbol("0");
			} else {
				appendSymbol("00");
			}
		} else if ("1234567890".contains(text)) {
			appendSymbol(text);
		}

		return getTextValue();
	}

	/**
	 * Adds one symbol to a secure input
	 * <p>
	 * Always return the formatted (including edits and such) string value.
	 *
	 * @param symbol to append
	 * @return the value as a properly formatted string
	 */
	public String addSecureSymbol(final char symbol) {
		// Outside secure mode the symbol is ignored. In secure mode no fraction-digit limit
		// applies.
		if (mSecureInput) {
			mInput.append(symbol);
		}

		return getTextValue();
	}

	/**
	 * Remove the last character.
	 * <p>
	 * Always return the formatted (including edits and such) string value.
	 *
	 * @return the value as a properly formatted string
	 */
	public String backspace() {
		final int len = mInput.length();

		// Removing the last remaining character clears the input
		if (len > 1 && !mSelectAllFlag) {
			// For example, "12.5" becomes "12.". A single remaining character, or a select-all,
			// falls through to clear().
			mInput.setLength(len - 1);

			return getTextValue();

		} else {
			// Handle backspace on a Select All event
			if (mSelectAllFlag) {
				mSelectAllFlag = false;
			}
			return clear();
		}
	}

	/**
	 * Clear the string builder.
	 * <p>
	 * Always return the formatted (including edits and such) string value.
	 *
	 * @return the clear value as a properly formatted string; an empty string in secure input or zero-as-empty mode
	 */
	public String clear() {
		mInput.setLength(0);

		// The sign is reset but the percent mode is kept.
		mNegativeValue = false;

		if (mSecureInput || mZeroAsEmpty) {
			// The input stays empty, and getMoneyValue then reports zero.
			return StringUtils.EMPTY;

		} else {
			mInput.append(mClearValue);

			return getTextValue();
		}
	}

	/**
	 * Format as a localized value
	 *
	 * @return String with all rounding and such applied
	 */
	public String getTextValue() {
		if (mSecureInput) {
			return mInput.toString();
		}

		final Money value = getMoneyValue();
		int pos;

		final StringBuilder sb = new StringBuilder();

		// A negated zero formats without a sign, so the minus is added by hand to show that the
		// sign is pending.
		if (mNegativeValue && ObjectUtils.equals(value, Money.ZERO)) {
			sb.append('-');
		}

		// With exactly 2 digits the single-argument format is used. Any other count is passed
		// explicitly. Only the integer part of the result is kept.
		if (mFractionDigits != 2) {
			sb.append(mFormatter.format(value, mFractionDigits));
		} else {
			sb.append(mFormatter.format(value));
		}

		// The formatted integer part is used, the raw fraction part of the input is appended to it
		pos = sb.indexOf(mFormatter.getDecimalSeparator());

		// Always clear the formatted stuff beyond the decimal separator
		if (pos != -1) {
			sb.setLength(pos);
		}

		// When (variable) decimals string will look like 1.00 and 1.0 and 1. and 1
		if (mFractionDigits > 0) {
			pos = mInput.indexOf(mFormatter.getDecimalSeparator());
			if (pos != -1) {
				// The raw fraction is shown exactly as typed. For example, "1234.5" shows the
				// formatted integer part followed by ".5", and "1." keeps its trailing separator.
				sb.append(mInput.substring(pos));
			}
		}

		if (mPercentValue) {
			sb.append('%');
		}

		return sb.toString();
	}

	/**
	 * Parse the string and return a Money value.
	 * <p>
	 * If an invalid string is input, return Money.ZERO
	 *
	 * @return Money
	 */
	public Money getMoneyValue() {
		// Empty input is zero
		//
		if (mInput.length() == 0) {
			return Money.ZERO;
		}

		try {
			// The input string may be in a variable format, so use the formatter parser
			//
			Money value = mFormatter.parse(mInput.toString());
			return (mNegativeValue && (value != null)) ? value.negate() : value;

		} catch (Exception ignore) {
			// Unparsable input counts as zero
			return Money.ZERO;
		}
	}

	/**
	 * Used in fragment to know how to switch between % and normal quantities
	 *
	 * @return the unit value for this alternative
	 */
	public String getOppositePercentSymbol() {
		// Returns the unit of the other mode, which is the currency symbol while in percent mode.
		return mPercentValue ? mFormatter.getCurrencySymbol() : "%";
	}

	/**
	 * Use this to get the state on whether we are dealing with a percentage value
	 *
	 * @return true when the value is a percentage
	 */
	public boolean isPercentValue() {
		return mPercentValue;
	}

	/**
	 * Use this to know if we are working with secure input
	 *
	 * @return true when secure input is on
	 */
	public boolean isSecureInput() {
		return mSecureInput;
	}

	/**
	 * Applies a state previously returned by {@link #saveInstanceState()}
	 *
	 * @param state Parcelable state
	 */
	public void restoreInstanceState(final Parcelable state) {
		// Throws ClassCastException for any state not made by saveInstanceState.
		SavedState ss = (SavedState) state;
		mPercentValue = ss.percentValue;
		mNegativeValue = ss.negativeValue;
		mSelectAllFlag = ss.selectAll;
		mSecureInput = ss.secureInput;  // Normally not changed
		mFractionDigits = ss.fractionDigits; // Normally not changed
		mZeroAsEmpty = ss.clearToEmpty;  // Normally not changed

		mInput.setLength(0);
		mInput.append(ss.input);
	}

	/**
	 * Return a Parcelable instance that represents the current state of the control
	 *
	 * @return The parcelable to push
	 */
	public Parcelable saveInstanceState() {
		final SavedState ss = new SavedState();
		ss.percentValue = mPercentValue;
		ss.negativeValue = mNegativeValue;
		ss.selectAll = mSelectAllFlag;
		ss.secureInput = mSecureInput;
		ss.fractionDigits = mFractionDigits;
		ss.clearToEmpty = mZeroAsEmpty;
		ss.input = mInput.toString();

		return ss;
	}

	/**
	 * Enables you to override the default clear value. Normally 0
	 *
	 * @param value the string value
	 */
	public void setClearValue(final String value) {
		mClearValue = value;
	}

	/**
	 * Set to true to show % value; false to show currency value
	 *
	 * @param newValue true or false
	 */
	public void setPercentValue(final boolean newValue) {
		mPercentValue = newValue;
		if (newValue) {
			// Only switching to percent trims the input. For example, "10.00" becomes "10" and
			// "12.50" becomes "12.5".
			clearTrailingZeroFractionDigits();
		}
	}

	/**
	 * Use this to leave the input empty when cleared
	 *
	 * @param value true or false
	 */
	public void setRepresentZeroAsEmpty(final boolean value) {
		mZeroAsEmpty = value;
	}

	/**
	 * Set to true to keep the raw input without formatting
	 *
	 * @param value true or false
	 */
	public void setSecureInput(final boolean value) {
		mSecureInput = value;
	}

	/**
	 * Clears the control and add the new string value as input
	 *
	 * @param text string value to start with
	 * @return formatted string
	 */
	public String setValue(final String text) {
		clear();
		mInput.append(text);

		return getTextValue();
	}

	/**
	 * Select all the input. The next symbol will clear first and start all over.
	 */
	public void selectAll() {
		mSelectAllFlag = true;
	}

	/**
	 * Use this to validate the value.
	 * <p>
	 * Error codes:
	 * <p>
	 * VALUEOK the value is valid
	 * INVALID the value can not be parsed, or is zero while zero is not allowed
	 * TOOSMALL the value is below the minimum value
	 * TOOLARGE the value is above the maximum value
	 * <p>
	 * A NULL or zero minimum or maximum value is not checked.
	 *
	 * @param minValue    minimum value
	 * @param maxValue    maximum value
	 * @param zeroAllowed whether zero is a valid value
	 * @return Return the error code
	 */
	public int validateValue(final Money minValue, final Money maxValue, final boolean zeroAllowed) {
		// Empty input is replaced by "0" in the stored input itself, not only for this check.
		if (StringUtils.isEmpty(mInput.toString())) {
			mInput.append('0');
		}

		try {
			Money value = mFormatter.parse(mInput.toString());
			if (value == null) {
				return INVALID;
			}
			// The zero check runs before the sign is applied. The limit checks run after, so
			// negative values are compared against the limits.
			if (!zeroAllowed && value.compareTo(Money.ZERO) == 0) {
				return INVALID;
			}
			if (mNegativeValue) {
				value = value.negate();
			}
			// A null or zero limit is skipped, so a limit of exactly zero cannot be enforced.
			if (maxValue != null && maxValue.compareTo(Money.ZERO) != 0 && maxValue.compareTo(value) < 0) {
				return TOOLARGE;
			}
			if (minValue != null && minValue.compareTo(Money.ZERO) != 0 && minValue.compareTo(value) > 0) {
				return TOOSMALL;
			}
			return VALUEOK;

		} catch (Exception e) {
			return INVALID;
		}
	}

	/**
	 * Add this one value unless it breaks the fraction digits restriction
	 *
	 * @param text the fixed text value
	 */
	private void appendSymbol(final String text) {
		final int pos = mInput.indexOf(mFormatter.getDecimalSeparator());
		// There are some decimals to take into account
		if (pos != -1) {
			// Do not exceed the allowed number of fraction digits
			if ((mFractionDigits - (mInput.length() - pos - 1)) < text.length()) {
				return;
			}
		}

		mInput.append(text);
	}

	private void clearTrailingFractionDigits() {
		final char dc = mFormatter.getDecimalSeparatorChar();
		char c;

		// Scans from the end and cuts at the last separator. Input without a separator is left
		// unchanged.
		for (int i = mInput.length() - 1; i >= 0; i--) {
			c = mInput.charAt(i);

			// Cut the input at the decimal char
			if (c == dc) {
				mInput.setLength(i);
				return;
			}
		}
	}

	/**
	 * Remove the trailing zero fraction digits, and the decimal separator when only zeros follow it
	 */
	private void clearTrailingZeroFractionDigits() {
		final char dc = mFormatter.getDecimalSeparatorChar();
		final int len = mInput.length();
		char c;

		// Only input that contains a separator is trimmed. Integer input such as "100" keeps its
		// zeros.
		for (int i = 0; i < len; i++) {
			c = mInput.charAt(i);

			// Only inputs with a decimal char are handled
			if (c == dc) {
				// Now keep track of all trailing zeros
				for (int x = len - 1; x >= 0; x--) {
					c = mInput.charAt(x);

					// Skip trailing zeros
					if (c == '0') {
						continue;

					} else if (c == dc) {
						// We get here if only zero's follow the decimal dot
						mInput.setLength(x);

					} else {
						// Have something else then zero, so keep this pos
						mInput.setLength(x + 1);
					}

					break;
				}

				// get out here
				return;
			}
		}
	}

	/**
	 * Check if the value has a decimal separator
	 *
	 * @return true or false
	 */
	private boolean hasDecimalSeparator() {
		return (mInput.indexOf(mFormatter.getDecimalSeparator()) != -1);
	}

    /*
     * Save the state internally
     */
	static class SavedState implements Parcelable {
		/**
		 * Fields are read back in the same order writeToParcel writes them. The two must change
		 * together.
		 */
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(final Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(final int size) {
				return new SavedState[size];
			}
		};

		// Whether the value is a percentage
		boolean percentValue;

		// Whether we are in negative sign mode
		boolean negativeValue;

		// Select all mode
		boolean selectAll;

		// Secure input mode
		boolean secureInput;

		// Clear number as empty instead of using the clear value
		boolean clearToEmpty;

		// Fraction digits to use which does not need to be the formatter's digits
		int fractionDigits;

		// The current input string
		String input;

		/**
		 * Empty constructor
		 */
		SavedState() { }

		/**
		 * Reconstruct state from a previous stored configuration
		 * @param in serialized stream to parse
		 */
		SavedState(final Parcel in) {
			percentValue = (in.readInt() > 0);
			negativeValue = (in.readInt() > 0);
			selectAll = (in.readInt() > 0);
			secureInput = (in.readInt() > 0);
			fractionDigits = in.readInt();
			clearToEmpty = (in.readInt() > 0);
			input = in.readString();
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(final Parcel out, final int flags) {
			out.writeInt(percentValue ? 1 : 0);
			out.writeInt(negativeValue ? 1 : 0);
			out.writeInt(selectAll ? 1 : 0);
			out.writeInt(secureInput ? 1 : 0);
			out.writeInt(fractionDigits);
			out.writeInt(clearToEmpty ? 1 : 0);
			out.writeString(input);
		}
	}
}
