/*
 * Builds a wizard page where the user types an amount on an on-screen numeric keypad. The
 * constructor injects the session and seeds a NumericInputParser with the page's stored value and
 * the session's number formatter. It then inflates the layout and wires the keypad. Each handled
 * short tap is passed to the parser. updateInputValue then shows the parser's text and writes the
 * parsed money value back to the page as a string before notifying page listeners.
 */
package nl.miribex.mpos.ui.wizard.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalteto.epos.services.data.Session;

import javax.inject.Inject;

import nl.miribex.mpos.Injector;
import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.common.NumpadView;
import nl.miribex.mpos.ui.wizard.model.CalculatorPage;
import nl.miribex.mpos.utils.NumericInputParser;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.UiUtils;

/**
 * Displays the Calculator page.
 */
@SuppressLint("ViewConstructor")
public class CalculatorPageView extends LinearLayout {
    @Inject
    Session mSession;
    private final CalculatorPage page;
    private final NumericInputParser inputParser;
    private final TextView inputText;

    public CalculatorPageView(Context context, CalculatorPage page) {
        super(context);
        this.page = page;
        // Must come before the parser is built on the next line, since mSession is only set by
        // injection and would otherwise be null.
        Injector.inject(this);
        inputParser = new NumericInputParser(mSession.formatter(), 2, page.getValue());
        inputParser.selectAll();

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.wizard_calculator_page, this, true);
        setOrientation(LinearLayout.VERTICAL);
        int padding = UiUtils.convertDip2Pixels(context, 16);
        setPadding(padding, 0, padding, 0);
        TextView titleText = (TextView) root.findViewById(android.R.id.title);
        titleText.setText(page.getTitleText());
        // Display the current input value
        inputText = (TextView) root.findViewById(R.id.wizard_calc_edittext);
        inputText.setText(inputParser.getTextValue());
        NumpadView numpad = (NumpadView) root.findViewById(R.id.wizard_calc_numpad);
        // The keypad shows the decimal separator of the same formatter the parser was built with,
        // and its sign and percent keys are turned off.
        numpad.setCalculatorDialogMode()
                .setDecimalSeparator(mSession.formatter().getDecimalSeparator())
                .setEnableSign(false)
                .setEnablePercent(false)
                .setOnClickHandler(new OnClickHandler() {
                    @Override
                    public boolean onActionClick(int action, int position, int tap, Object data) {
                        // Only tap 1 is handled here; any other tap returns false and the
                        // press is left unhandled.
                        if (tap == OnActionClickListener.SHORT_TAP) {
                            switch (action) {
                                case R.id.calc_key_clear:
                                    updateInputValue(inputParser.clear());
                                    return true;
                                case R.id.calc_key_back:
                                    updateInputValue(inputParser.backspace());
                                    return true;
                                case R.id.calc_key_dot:
                                    updateInputValue(inputParser.addDecimalSeparator());
                                    return true;
                                // Digit and double-zero keys append the key's data to the input;
                                // data is cast to String, so these keys must carry their symbol as
                                // a String.
                                case R.id.calc_key_00:
                                case R.id.calc_key_sign:
                                case R.id.calc_key_7:
                                case R.id.calc_key_8:
                                case R.id.calc_key_9:
                                case R.id.calc_key_4:
                                case R.id.calc_key_5:
                                case R.id.calc_key_6:
                                case R.id.calc_key_3:
                                case R.id.calc_key_2:
                                case R.id.calc_key_1:
                                case R.id.calc_key_0:
                                    updateInputValue(inputParser.addSymbol((String) data));
                                    return true;
                                default:
                                    return false;
                            }
                        }
                        return false;
                    }
                });
    }

    /**
     * Refreshes the display with the parser's text, then stores the parsed money value on the page
     * in its string form. The value is set before notifyDataChanged so listeners read the new
     * amount. For example, a tap on clear shows the parser's cleared text and saves whatever money
     * value the parser now reports.
     */
    private void updateInputValue(String textValue) {
        inputText.setText(textValue);
        page.setValue(inputParser.getMoneyValue().toString());
        page.notifyDataChanged();
    }
}
