/*
 * Dialog fragment for entering an amount in an extra currency (coins) with an on-screen numpad,
 * the hardware keyboard or a scanned barcode. It starts from a value derived from a total and a
 * rate. newInstance stores the rate, total, input value and currency name as strings in the
 * arguments. onActivityCreated injects dependencies through the target fragment's object graph,
 * parses those strings back into Money and prepares a NumericInputParser. Every input path goes
 * through the parser and then update(), which shows the text and keeps currencyAmount in step. On
 * OK the amount is written into the arguments and passed to the DialogResult callback together
 * with the fragment tag.
 */
package nl.miribex.mpos.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalteto.epos.services.data.Session;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.utils.NumericInputParser;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ExtraCalculatorDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Bundle key for the parser state saved across recreation.
     */
    private static final String EXTRA_INPUT_PARSER = "NiParser";
    /**
     * Number of fractional digits the parser accepts.
     */
    private static final int FRACTIONAL_DIGITS = 2;

    public static final String EXTRA_TOTAL_AMOUNT = "CALC_DIALOG_EXTRA_TOTAL_AMOUNT";
    public static final String EXTRA_RATE_COINS = "CALC_DIALOG_EXTRA_RATE_COINS_";
    public static final String EXTRA_INPUT_VALUE = "CALC_DIALOG_EXTRA_INPUT_VALUE";
    public static final String EXTRA_AMOUNT_RESULT = "CALC_DIALOG_EXTRA_AMOUNT_RESULT";
    public static final String EXTRA_CURRENCY_NAME = "CALC_DIALOG_EXTRA_CURRENCY_NAME";

    private NumpadView calculator;
    private TextView coinsTitle, editCoins, dialogTitle, totalAmountText;
    private ImageButton cameraScanButton;
    /**
     * Rate read from the arguments. When it is zero, the initial conversion is skipped and OK
     * reports no result.
     */
    private Money rateForCoins;

    @Inject
    DialogResult mCallback;

    @Inject
    Session session;

    @Inject
    public Bus mEventBus;

    @Inject
    Settings mSettings;

    /**
     * Latest entered amount, kept in step with the parser by update() and read on OK.
     */
    private Money currencyAmount;
    private NumericInputParser inputParser;


    /**
     * The Money values are stored as their toString() text and parsed back with
     * MoneyFactory.fromString, so rateForCoins, totalAmount and inputValue must be non-null. A
     * passed-in bundle is reused as the arguments, so its other keys come back to the callback on
     * OK.
     */
    public static ExtraCalculatorDialog newInstance(Money rateForCoins, Money totalAmount, Money inputValue, String currencyName, Bundle extra) {
        ExtraCalculatorDialog dialog = new ExtraCalculatorDialog();
        extra = extra != null ? extra : new Bundle();
        extra.putString(EXTRA_RATE_COINS, rateForCoins.toString());
        extra.putString(EXTRA_TOTAL_AMOUNT, totalAmount.toString());
        extra.putString(EXTRA_INPUT_VALUE, inputValue.toString());
        extra.putString(EXTRA_CURRENCY_NAME, currencyName);
        dialog.setArguments(extra);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate and set the layout for the dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_extra_calculator, null);
        // Hardware keys reaching the root view go to onKeyEvent, which feeds them into the same
        // parser as the numpad.
        view.setOnKeyListener((v, keyCode, event) -> onKeyEvent(v, keyCode, event));

        dialogTitle = (TextView) view.findViewById(R.id.dialog_title_text);
        dialogTitle.setText(getString(R.string.dialog_extra_calc_coin_title));

        cameraScanButton = (ImageButton) view.findViewById(R.id.camera_button);
        cameraScanButton.setOnClickListener(v -> {
            // Only posts a request; the scanned value arrives later through onBarcodeScanEvent
            // while the dialog is registered on the bus.
            mEventBus.post(new ActionEvent("CameraScanCode"));
        });

        coinsTitle = (TextView) view.findViewById(R.id.tv_coins_label);
        totalAmountText = (TextView) view.findViewById(R.id.calc_amount);

        editCoins = (TextView) view.findViewById(R.id.calc_edit_coins);

        calculator = (NumpadView) view.findViewById(R.id.calc_dialog_numpad);
        calculator.setCalculatorDialogMode().setEnableDecimalSeparator(true).setEnableSign(false)
                .setOnClickHandler(v -> onNumPadButtonClick(v));

        // Build dialog
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(getString(R.string.common_confirm_cancel), null)
                .setPositiveButton(getString(R.string.common_confirm_ok), this)
                .create();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so barcode events reach this dialog only when it is in
        // the foreground.
        mEventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventBus.unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment target = getTargetFragment();
        // The injected fields are filled only here, and only when the target fragment exposes an
        // object graph. session is used right below, so the dialog needs such a target fragment.
        if (target instanceof HasObjectGraph) {
            ((HasObjectGraph) target).getObjectGraph().inject(this);
        }
        calculator.setDecimalSeparator(session.formatter().getDecimalSeparator());

        Bundle args = getArguments();
        Money totalAmount = MoneyFactory.fromString(args.getString(EXTRA_TOTAL_AMOUNT));
        rateForCoins = MoneyFactory.fromString(args.getString(EXTRA_RATE_COINS));
        Money inputValue = MoneyFactory.fromString(args.getString(EXTRA_INPUT_VALUE));
        String currencyName = args.getString(EXTRA_CURRENCY_NAME);
        if (!TextUtils.isEmpty(currencyName)) {
            coinsTitle.setText(currencyName);
            dialogTitle.setText(currencyName);
        }
        totalAmountText.setText(session.formatter().format(totalAmount));
        currencyAmount = inputValue;

        // Calculate from total amount and rate
        if (ObjectUtils.compare(inputValue, Money.ZERO) == 0 && ObjectUtils.compare(rateForCoins, Money.ZERO) != 0) {
            // With no input value but a known rate, the coin amount is the total divided by the
            // rate at 15 digits of precision; for example, a total of 10.00 at a rate of 2.50
            // gives 4.
            currencyAmount = totalAmount.divide(rateForCoins.toDouble(), 15);
        }
        inputParser = new NumericInputParser(session.formatter(), FRACTIONAL_DIGITS, currencyAmount.toString());
        editCoins.setText(currencyAmount.toString());

        // On a fresh start the whole seeded value is selected in the parser. After recreation the
        // saved parser state replaces the seed, and update() refreshes both the shown text and
        // currencyAmount.
        if (savedInstanceState == null) {
            inputParser.selectAll();
            editCoins.setText(inputParser.getTextValue());
        } else {
            inputParser.restoreInstanceState(savedInstanceState.getParcelable(EXTRA_INPUT_PARSER));
            update(inputParser.getMoneyValue().toString());
        }
        // The scan button is shown only when the camera setting is on.
        cameraScanButton.setVisibility(mSettings.getBoolean(Settings.Meta.CAMERA_ENABLED)? View.VISIBLE: View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (inputParser != null) {
            // The parser is null if state is saved before onActivityCreated has run.
            savedState.putParcelable(EXTRA_INPUT_PARSER, inputParser.saveInstanceState());
        }
    }

    private void onNumPadButtonClick(View v) {
        switch (v.getId()) {
            case R.id.calc_key_0:
            case R.id.calc_key_1:
            case R.id.calc_key_2:
            case R.id.calc_key_3:
            case R.id.calc_key_4:
            case R.id.calc_key_5:
            case R.id.calc_key_6:
            case R.id.calc_key_7:
            case R.id.calc_key_8:
            case R.id.calc_key_9:
            case R.id.calc_key_00:
                // Each digit key's tag holds the text that key adds to the parser.
                update(inputParser.addSymbol((String) v.getTag()));
                break;

            case R.id.calc_key_dot:
                // Use user specific decimal separator
                update(inputParser.addDecimalSeparator());
                break;

            case R.id.calc_key_back:
                update(inputParser.backspace());
                break;

            case R.id.calc_key_clear:
                update(inputParser.clear());
                break;
        }
    }

    /**
     * Only key-down events are handled. DEL acts as backspace, and keys with no Unicode character
     * (getUnicodeChar returns 0) pass through. Digits are added, and either ',' or '.' becomes the
     * session's decimal separator. Any other printable key is consumed with no effect.
     */
    private boolean onKeyEvent(View v, int keyCode, KeyEvent event) {
        // Filter out the keys we are not interested in
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            update(inputParser.backspace());
            return true;
        }
        char ch = (char) event.getUnicodeChar();
        if (ch == 0) {
            return false;
        }
        String key = String.valueOf(ch);
        if (StringUtils.isNumeric(key)) {
            update(inputParser.addSymbol(key));
        } else if (ch == ',' || ch == '.') {
            update(inputParser.addDecimalSeparator());
        }
        return true;
    }

    private void update(CharSequence text) {
        // Skipped while the views are not built. In that case currencyAmount is not refreshed
        // either.
        if (editCoins != null) {
            editCoins.setText(text);
            currencyAmount = inputParser.getMoneyValue();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A zero rate or a zero amount returns without calling the callback, yet the dialog still
        // closes, as AlertDialog buttons dismiss after their listener.
        if (ObjectUtils.compare(rateForCoins, Money.ZERO) == 0) {
            return;
        }
        if (ObjectUtils.compare(currencyAmount, Money.ZERO) == 0) {
            return;
        }
        Bundle extra = getArguments();
        // The same amount is written under two keys into the arguments bundle, which then goes to
        // the callback as its extras.
        extra.putString("InputToPay", currencyAmount.toString());
        extra.putString(EXTRA_AMOUNT_RESULT, currencyAmount.toString());
        // which is BUTTON_POSITIVE here, since only the OK button uses this listener.
        mCallback.onDialogResult(getTag(), which, extra);
    }

    /*++++++++++++++++++++++++++++++++++++++++++++++++++
    EventBus callbacks
    ++++++++++++++++++++++++++++++++++++++++++++++++++*/
    @Subscribe
    public void onBarcodeScanEvent(BarcodeScanEvent ev) {
        // Only scans with status 0 are applied.
        if (ev.status == 0) {
            String barcode = ev.barcodeValue;
            if (StringUtils.isNotBlank(barcode)) {
                // A scan replaces the current entry: digits are added, ',' and '.' become the
                // decimal separator, and other characters are dropped. For example, "12.5x" enters
                // 12, a separator and 5. The text is shown once at the end.
                inputParser.clear();
                for (char ch : barcode.toCharArray()) {
                    String key = String.valueOf(ch);
                    if (StringUtils.isNumeric(key)) {
                        inputParser.addSymbol(key);
                    } else if (ch == ',' || ch == '.') {
                        inputParser.addDecimalSeparator();
                    }
                }
                update(inputParser.getTextValue());
            }
        }
    }

}
