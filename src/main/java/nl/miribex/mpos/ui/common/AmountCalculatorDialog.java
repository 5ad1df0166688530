/*
 * Dialog that splits an order amount evenly across a number of guests typed on a numpad.
 * newInstance packs the amount and the starting guest count into the arguments. onCreateDialog
 * builds the views; then onActivityCreated injects the session from the target fragment's graph,
 * reads the arguments and renders. Each key press edits inputValue, and formatValue redraws the
 * amount, the count and the share per guest.
 */
package nl.miribex.mpos.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalteto.epos.services.data.Session;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;

public class AmountCalculatorDialog extends DialogFragment {

    private static final int FRACTIONAL_DIGITS = 2;
    /**
     * Supplies the money formatter; it is set only when the target fragment exposes an object
     * graph.
     */
    @Inject Session session;

    public static AmountCalculatorDialog newInstance(Money amount, int numberOfGuests) {
        AmountCalculatorDialog dlg = new AmountCalculatorDialog();
        Bundle args = new Bundle();
        // The amount travels as its string form and is parsed back with MoneyFactory.fromString.
        args.putString("Amount",amount.toString());
        args.putInt("Guests",numberOfGuests);
        dlg.setArguments(args);
        return dlg;
    }

    private Money orderAmount;
    private String orderAmountText;
    private TextView amountText;
    private EditText editText;
    private TextView resultsText;

    /**
     * Guest count being typed; 0 means no split.
     */
    private int inputValue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the layout for this dialog
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_amount_calculator,null);
        ((TextView)view.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_amount_calculator_title);
        amountText = (TextView)view.findViewById(R.id.calc_amount);
        editText = (EditText)view.findViewById(R.id.calc_edit_text);
        resultsText = (TextView)view.findViewById(R.id.calc_results);
        // Set the view parameters
        NumpadView keypad = (NumpadView)view.findViewById(R.id.calc_dialog_numpad);
        AmountCalculatorDialog _this = this;
        //@formatter:off
        keypad.setPaymentScreenMode()
                .setEnableDecimalSeparator(false)
                .setEnableSign(false)
                .setOnClickHandler(v -> _this.onNumpadButtonClick(v));
        //@formatter:on
        // Show the dialog
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.common_confirm_close,null)
                .create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Get injections
        Fragment fragment = getTargetFragment();
        if (fragment instanceof HasObjectGraph) {
            ((HasObjectGraph) fragment).getObjectGraph().inject(this);
        }
        Bundle args = getArguments();
        orderAmount = MoneyFactory.fromString(args.getString("Amount"));
        orderAmountText = session.formatter().format(orderAmount);
        inputValue = args.getInt("Guests");
        // This runs after onCreateDialog, so the text views that formatValue writes already exist.
        formatValue();
    }

    private void append(Object value) {
        if (value instanceof String) {
            // The key's String tag is appended to the decimal text of the count, so a tag of "00"
            // on 12 gives 1200; a result beyond int range fails to parse and the key is ignored.
            String sp = String.valueOf(inputValue) + ((String) value);
            try {
                inputValue = Integer.parseInt(sp);
                formatValue();
            }
            catch (NumberFormatException e) {
                // just ignore
            }
        }
    }

    private void formatValue() {
        amountText.setText(orderAmountText);
        if (inputValue > 0) {
            // The share is computed only for positive counts, which avoids dividing by zero, and
            // is rounded to FRACTIONAL_DIGITS digits, e.g. 10.00 over 4 guests gives 2.50.
            Money results = orderAmount.divide(inputValue, FRACTIONAL_DIGITS);
            editText.setText(String.valueOf(inputValue));
            resultsText.setText(session.formatter().format(results));
        }
        else {
            // A count of 0 means no split, so the full amount is shown as the share.
            editText.setText("0");
            resultsText.setText(orderAmountText);
        }
    }

    private void set(Object value) {
        if (value instanceof String) {
            try {
                // Replaces the count outright; it is used when the count is 0, so the first digit
                // becomes the whole value.
                inputValue = Integer.parseInt((String)value);
                formatValue();
            }
            catch (NumberFormatException e) {
                // just ignore
            }
        }
    }

    private void onNumpadButtonClick(View v) {
        switch(v.getId()) {
            case R.id.calc_key_0:
            case R.id.calc_key_00:
                // Zero keys do nothing while the count is 0, which keeps leading zeros out of the
                // count.
                if (inputValue > 0) append(v.getTag());
                break;
            case R.id.calc_key_1:
            case R.id.calc_key_2:
            case R.id.calc_key_3:
            case R.id.calc_key_4:
            case R.id.calc_key_5:
            case R.id.calc_key_6:
            case R.id.calc_key_7:
            case R.id.calc_key_8:
            case R.id.calc_key_9:
                if (inputValue > 0) append(v.getTag());
                else set(v.getTag());
                break;
            case R.id.calc_key_back:
                if (inputValue > 0) {
                    // Integer division drops the last digit, e.g. 123 becomes 12 and 5 becomes 0.
                    inputValue = inputValue / 10;
                    formatValue();
                }
                break;
            case R.id.calc_key_clear:
                inputValue = 0;
                formatValue();
                break;
        }
    }
}
