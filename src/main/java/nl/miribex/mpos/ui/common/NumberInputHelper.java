/*
 * Links a NumericInputParser to a TextView. Each key action goes to the parser, and the display
 * text it returns is shown. The parser holds the number; getValue reads it as Money. saveState and
 * restoreState keep the parser state in a Bundle under one shared key, so restoreState needs a
 * bundle written by saveState.
 */
package nl.miribex.mpos.ui.common;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.zalteto.epos.services.utils.Formatter;

import info.javaperformance.money.Money;

import nl.miribex.mpos.utils.NumericInputParser;

/**
 * Helper class for accepting all types of numerical input mixed with the formatting of the values
 */
public class NumberInputHelper {

    private final TextView mInputText;
    private final NumericInputParser mInputParser;

    public NumberInputHelper(@NonNull Formatter formatter, @NonNull TextView inputText) {
        // With two fraction digits, typing 1, 2, 5 goes through the parser as amounts with two
        // decimals.
        this(formatter, inputText, 2);  // By default we have a 2 decimal denotation
    }

    public NumberInputHelper(@NonNull Formatter formatter, @NonNull TextView inputText, int fractionDigits) {
        mInputText = inputText;
        mInputParser = new NumericInputParser(formatter, fractionDigits);
    }


    public void addDigit(@NonNull String digit) {
        // Each parser call returns the full text to show, not just the added symbol.
        String val = mInputParser.addSymbol(digit);
        mInputText.setText(val);
    }
    public void addDecimalSeparator() {
        String val = mInputParser.addDecimalSeparator();
        mInputText.setText(val);
    }
    public void backSpace() {
        String val = mInputParser.backspace();
        mInputText.setText(val);
    }

    public void clear() {
        String val = mInputParser.clear();
        mInputText.setText(val);
    }

    @NonNull
    public Money getValue() {
        return mInputParser.getMoneyValue();
    }

    /**
     * Only the parser state is stored, so the text is rebuilt from the restored Money value with
     * toString.
     */
    public void restoreState(@NonNull Bundle savedInstanceState) {
        // Restore state
        mInputParser.restoreInstanceState(savedInstanceState.getParcelable("NumberInputParser"));
        // Set text
        mInputText.setText(mInputParser.getMoneyValue().toString());
    }

    public void saveState(@NonNull Bundle outState) {
        // We only do the numeric value
        outState.putParcelable("NumberInputParser", mInputParser.saveInstanceState());
    }

    /**
     * Disabling only hides the text as INVISIBLE, which keeps its layout space. The parser still
     * accepts input.
     */
    public void setEnabled(boolean enable) {
        mInputText.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Changes how the parser renders a zero value in the text it returns afterwards.
     */
    public void setRepresentZeroAsEmpty(boolean value) {
        mInputParser.setRepresentZeroAsEmpty(value);
    }

}
