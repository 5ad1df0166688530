/*
 * Builds a calculator-style AlertDialog for entering an amount or percentage, configured through
 * chained setters and delivered as an RxJava Maybe of RetValue. Nothing happens until the Maybe
 * from show() is subscribed: then the owner activity's object graph injects the Session, a
 * NumericInputParser is built from the configured values, and the layout is inflated and wired.
 * Numpad taps and hardware keys are both fed to the parser, and the parser's returned text is
 * copied into the EditText after each change. The OK button and Enter run validateInput before
 * emitting a POSITIVE RetValue; the cancel button, back and outside touches emit a NEGATIVE one,
 * and disposing the subscription dismisses the dialog.
 */
package nl.miribex.mpos.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalteto.epos.services.data.Session;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import io.reactivex.Maybe;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.utils.NumericInputParser;
import nl.miribex.mpos.utils.OnClickHandler;

/***
 * Calculator-like dialog for numeric input.
 *
 * Supports min and max values
 * Supports percentages
 * Supports secure input
 */

@SuppressWarnings("WeakerAccess, unused, nullable")

public class CalculatorRxDialog {
    /**
     * Created in the constructor from the owner activity; show() adds the view, buttons and cancel
     * listener to this same builder only when the Maybe is subscribed.
     */
    private final AlertDialog.Builder builder;
    private final Activity ownerActivity;

    /**
     * Passed to NumericInputParser.validateValue to decide whether a zero entry passes validation.
     */
    private final boolean zeroIsAllowed;

    /**
     * Bounds handed to validateValue; for a percent entry validateInput swaps the maximum for
     * 100.00 while this minimum still applies.
     */
    private Money minValue = Money.ZERO;
    private Money maxValue = Money.ZERO;

    private String title;
    private String message;
    /**
     * Starting value for the parser; with secureInput the parser is cleared right after creation,
     * so this value is not kept.
     */
    private Money defaultValue = Money.ZERO;
    /**
     * Decimals allowed by the parser; zero also disables the numpad's decimal separator key.
     */
    private int fractionDigits;
    /**
     * Enables password-style display, routes hardware characters through addSecureSymbol, skips
     * numeric validation and makes the result's string the raw typed text.
     */
    private boolean secureInput;
    private boolean showPercent;
    private boolean percentDefaultValue;
    private boolean percentOnly;
    private boolean showSign;
    /**
     * Set when validateInput has replaced the message with an error text, so clearErrorMessage
     * only touches the view after a failed validation.
     */
    private boolean errorFlag;

    /**
     * Only displays the parser's text; every input path calls setText with the string the parser
     * returns instead of editing the field directly.
     */
    EditText inputEditText;
    private TextView messageTextView;
    NumericInputParser inputParser;

    /**
     * Filled by the injection at the start of show(); its formatter is given to the parser and
     * supplies the numpad's decimal separator.
     */
    @Inject Session session;

    @SuppressWarnings({"WeakerAccess", "unused", "nullable"})
    public CalculatorRxDialog(Activity owner, boolean zeroIsAllowed) {
        ownerActivity = owner;
        builder = new AlertDialog.Builder(owner);
        this.zeroIsAllowed = zeroIsAllowed;
    }

    /**
     * isPercent tells the parser whether the default value is a percentage; it also sets the
     * percent key's initial label when showPercent is on.
     */
    public CalculatorRxDialog defaultValue(Money val, boolean isPercent) {
        defaultValue = val;
        percentDefaultValue = isPercent;
        return this;
    }

    public CalculatorRxDialog fractionDigits(int val) {
        fractionDigits = val;
        return this;
    }

    public CalculatorRxDialog message(String message) {
        this.message = message;
        return this;
    }

    public CalculatorRxDialog minValue(Money value) {
        minValue = value;
        return this;
    }

    public CalculatorRxDialog maxValue(Money value) {
        maxValue = value;
        return this;
    }

    public CalculatorRxDialog percentOnly(boolean value) {
        percentOnly = value;
        return this;
    }

    public CalculatorRxDialog secureInput(boolean value) {
        secureInput = value;
        return this;
    }

    public CalculatorRxDialog showPercent(boolean show) {
        showPercent = show;
        return this;
    }

    public CalculatorRxDialog showSign(boolean show) {
        showSign = show;
        return this;
    }

    public CalculatorRxDialog title(String title) {
        this.title = title;
        return this;
    }

    /**
     * Returns a cold Maybe: each subscription injects, builds and shows a new AlertDialog, and
     * dialogRef lets the button handlers and the dispose action reach the dialog created inside
     * the lambda.
     */
    public Maybe<RetValue> show() {
        AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();
        return Maybe.<RetValue>create(emitter -> {
            // The injection below needs the owner's object graph; the thrown exception ends the
            // Maybe with an error before any view is built.
            if (!(ownerActivity instanceof HasObjectGraph)) {
                throw new IllegalStateException("Owner activity doesn't provides the required dependencies");
            }
            ((HasObjectGraph) ownerActivity).getObjectGraph().inject(CalculatorRxDialog.this);

            // The parser is configured fully (secure mode, clearing, percent flag, selection)
            // before its text is first read into the EditText below.
            inputParser = new NumericInputParser(session.formatter(), fractionDigits, defaultValue);
            inputParser.setSecureInput(secureInput);
            if (secureInput) {
                inputParser.clear();
            }
            inputParser.setPercentValue(percentDefaultValue);
            inputParser.selectAll();

            View dialog = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_calculator, null);

            TextView titleTextView = (TextView) dialog.findViewById(R.id.dialog_title_text);
            titleTextView.setText(title);

            inputEditText = (EditText) dialog.findViewById(R.id.calc_edit_text);
            // The password variation masks the characters shown for secure input.
            if (secureInput) {
                inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                inputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            inputEditText.setText(inputParser.getTextValue());
            inputEditText.selectAll();

            NumpadView numpad = (NumpadView) dialog.findViewById(R.id.calc_dialog_numpad);
            numpad.setCalculatorDialogMode()
                    .setEnableDecimalSeparator(fractionDigits > 0)
                    .setDecimalSeparator(session.formatter().getDecimalSeparator())
                    .setEnablePercent(showPercent)
                    .setEnableSign(showSign)
                    .setOnClickHandler(new OnClickHandler() {
                        @Override
                        public boolean onActionClick(int action, int position, int tap, Object data) {
                            boolean result = false;
                            // Only short taps are handled; other tap kinds and unknown keys return
                            // false.
                            if (tap == OnActionClickListener.SHORT_TAP) {
                                switch (action) {
                                    case R.id.calc_key_0:
                                    case R.id.calc_key_00:
                                    case R.id.calc_key_1:
                                    case R.id.calc_key_2:
                                    case R.id.calc_key_3:
                                    case R.id.calc_key_4:
                                    case R.id.calc_key_5:
                                    case R.id.calc_key_6:
                                    case R.id.calc_key_7:
                                    case R.id.calc_key_8:
                                    case R.id.calc_key_9:
                                    case R.id.calc_key_sign:
                                        result = true;
                                        // Digit, double-zero and sign keys all pass the key's data
                                        // to addSymbol, so the numpad must supply that symbol as a
                                        // String for these keys.
                                        inputEditText.setText(inputParser.addSymbol((String) data));
                                        clearErrorMessage();
                                        break;

                                    case R.id.calc_key_back:
                                        result = true;
                                        inputEditText.setText(inputParser.backspace());
                                        clearErrorMessage();
                                        break;

                                    case R.id.calc_key_clear:
                                        result = true;
                                        inputEditText.setText(inputParser.clear());
                                        clearErrorMessage();
                                        break;

                                    case R.id.calc_key_dot:
                                        result = true;
                                        inputEditText.setText(inputParser.addDecimalSeparator());
                                        clearErrorMessage();
                                        break;

                                    // The parser adds the percent marker and the key label is set
                                    // to the parser's opposite symbol; this case leaves result
                                    // false.
                                    case R.id.calc_key_percent:
                                        inputEditText.setText(inputParser.addPercent());
                                        numpad.setPercentSymbol(inputParser.getOppositePercentSymbol());
                                        clearErrorMessage();
                                        break;
                                }
                            }
                            return result;
                        }
                    });

            // Initial key label follows the percent state the parser got from percentDefaultValue.
            if (showPercent) {
                numpad.setPercentSymbol(inputParser.getOppositePercentSymbol());
            }

            messageTextView = (TextView) dialog.findViewById(R.id.calc_dialog_message_text);
            messageTextView.setText(message);

            // Set buttons
            builder.setPositiveButton(R.string.common_confirm_ok, (dialog1, which) -> { /* Set in onShow */ });
            // Emits a NEGATIVE RetValue and then dismisses; dialogRef is filled before show(), so
            // get() is non-null by the time this can be clicked.
            builder.setNegativeButton(R.string.common_confirm_cancel, (dialog12, which) -> {
                emitter.onSuccess(new RetValue());
                dialogRef.get().dismiss();
            });

            builder.setView(dialog);

            // Back and touches outside the dialog cancel it, which also yields a NEGATIVE
            // RetValue.
            builder.setOnCancelListener(click -> emitter.onSuccess(new RetValue()));

            AlertDialog alertDialog = builder.create();
            // Keeps the soft keyboard hidden when the dialog opens, since entry comes from the
            // numpad and hardware keys.
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
            alertDialog.setCanceledOnTouchOutside(true);

            // Every key event except back is consumed by returning true, so the dialog's own key
            // handling runs only for back. Hardware characters are routed into the parser instead
            // of the EditText.
            alertDialog.setOnKeyListener((dlg, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // An Enter that fails validation is not consumed as a confirm; it falls to the
                    // character branch like any other key.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && validateInput()) {
                        emitter.onSuccess(buildPositiveResult());
                        dlg.dismiss();
                    } else {
                        int character = event.getUnicodeChar();
                        // Keys with no printable character, such as shift, report 0 and change
                        // nothing.
                        if (character != 0) {
                            if (secureInput) {
                                inputEditText.setText(inputParser.addSecureSymbol((char) character));
                            } else {
                                inputEditText.setText(inputParser.addSymbol(String.valueOf((char) character)));
                            }
                        }
                    }
                }
                return true;
            });

            // The positive button exists only after show, so its listener is replaced here; unlike
            // the builder's listener, which dismisses on any click, this keeps the dialog open
            // with the error text when validation fails.
            alertDialog.setOnShowListener(dialogInterface -> {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener((View view) -> {
                    if (validateInput()) {
                        emitter.onSuccess(buildPositiveResult());
                        dialogRef.get().dismiss();
                    }
                });
            });

            // Set before show() so the handlers and the dispose action can reach the dialog.
            dialogRef.set(alertDialog);

            alertDialog.show();

        }).doOnDispose(() -> {
            // Null when disposal happens before the create lambda stored the dialog, for example
            // after the injection check threw.
            AlertDialog shownDialog = dialogRef.get();
            if (shownDialog != null) {
                shownDialog.dismiss();
            }
        });
    }

    /**
     * Combines the parser's amount and percent flag; the string is the raw typed text for secure
     * input and otherwise the Money's toString.
     */
    private RetValue buildPositiveResult() {
        Money moneyValue = inputParser.getMoneyValue();
        boolean isPercentValue = inputParser.isPercentValue();
        String stringValue = secureInput ? inputParser.getTextValue() : moneyValue.toString();
        return new RetValue(moneyValue, isPercentValue, stringValue);
    }

    /**
     * Restores the configured message only when an error text is showing, so ordinary key presses
     * don't reset the view each time.
     */
    final void clearErrorMessage() {
        if (errorFlag) {
            errorFlag = false;
            messageTextView.setText(message);
        }
    }

    /**
     * Returns true if the input was valid, and the dialog can be dismissed or
     * returns false if validation did not succeed
     */
    private boolean validateInput() {
        // Checked before the secure-input shortcut, so with percentOnly even secure input is
        // rejected unless it is a percentage.
        if (percentOnly && !inputParser.isPercentValue()) {
            errorFlag = true;
            messageTextView.setText(R.string.calc_numinput_only_percent);
            return false;
        }

        // Don't validate secure input (e.g. password)
        if (inputParser.isSecureInput()) {
            return true;
        }

        // Validate normal numeric input
        Money effectiveMax = maxValue;
        // For example, with maxValue 1000.00 a percent entry of 150 is checked against 100.00
        // instead, while a plain amount of 150 is checked against 1000.00.
        if (inputParser.isPercentValue()) {
            // A percent value is capped at 10000 units with 2 fraction digits, which is 100.00.
            // The configured maxValue on the instance is kept for later non-percent validation.
            effectiveMax = MoneyFactory.fromUnits(10000L, 2);
        }
        // Codes 1 to 3 put an error text in the message view and keep the dialog open; any other
        // code counts as valid.
        int error = inputParser.validateValue(minValue, effectiveMax, zeroIsAllowed);
        switch (error) {
            case 1: // invalid amount
                errorFlag = true;
                messageTextView.setText(R.string.calc_numinput_invalid);
                return false;

            case 2: // below minimum
                errorFlag = true;
                messageTextView.setText(R.string.calc_numinput_min);
                return false;

            case 3: // above maximum
                errorFlag = true;
                messageTextView.setText(R.string.calc_numinput_max);
                return false;

            default:
                return true;
        }
    }

    /**
     * Emitted by show(): the no-argument form is a NEGATIVE choice with zero amount, empty string
     * and no percent, the other a POSITIVE choice carrying the entered values.
     */
    public static class RetValue {
        public final RxDialogChoice choice;
        public final boolean isPercentValue;
        public final Money moneyValue;
        public final String stringValue;

        RetValue() {
            choice = RxDialogChoice.NEGATIVE;
            moneyValue = Money.ZERO;
            stringValue = "";
            isPercentValue = false;
        }

        RetValue(Money money, boolean isPercent, String string) {
            choice = RxDialogChoice.POSITIVE;
            moneyValue = money;
            stringValue = string;
            isPercentValue = isPercent;
        }
    }
}
