/*
 * Asks for a money amount, a percentage or a masked secret through an on-screen numpad, hardware
 * keys or an NFC scan. Builder packs every option into the fragment's argument Bundle.
 * onActivityCreated injects the dependencies, builds a NumericInputParser from those arguments,
 * and fills the views that onCreateDialog inflated. Each key goes to the parser, and the parser's
 * text replaces the EditText. Confirming runs validateInput, then reports through mCallback using
 * the same argument Bundle, now carrying the result keys. Cancelling reports a zero, non-percent
 * value.
 */
package nl.miribex.mpos.ui.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalteto.epos.services.data.Session;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import java.io.Serializable;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.eventbus.NFCScanEvent;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.utils.NumericInputParser;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.SystemUtils;

public class CalculatorDialog extends DialogFragment
{
    /**
     * Set in onActivityCreated from the target fragment's or activity's graph, so none of these
     * can be used before that callback.
     */
    @Inject Session      mSession;
    @Inject DialogResult mCallback;
    @Inject Bus          mEventBus;

    /**
     * Both buttons get null listeners here; onStart replaces them so that a failed validation
     * leaves the dialog open.
     */
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View v = inflateDialogLayout();

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setNegativeButton(R.string.common_confirm_cancel, null)
                .setPositiveButton(R.string.common_confirm_ok, null)
                .create();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering only while resumed means an NFC scan can complete the dialog only while it
        // is in the foreground.
        mEventBus.register(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mEventBus.unregister(this);
    }

    @Subscribe
    public void onNFCScanEvent(NFCScanEvent event)
    {
        // Handle the NFC scan.
        String nfcPayload = SystemUtils.decodeNfcIntent(event.getNfcIntent());
        // A scan that yields no payload is ignored and the dialog stays open. A valid scan skips
        // validateInput and reports a positive result with only TAG_STRING_VALUE set, reusing the
        // argument Bundle.
        if (nfcPayload != null) {
            Bundle dialogResult = getArguments();
            dialogResult.putString(TAG_STRING_VALUE, nfcPayload);
            mCallback.onDialogResult(getTag(), DialogInterface.BUTTON_POSITIVE, dialogResult);
            dismiss();
        }
    }

    /**
     * Subclasses may return another layout, but it must contain every view id that
     * inflateDialogLayout looks up.
     */
    protected int getLayoutId() { return R.layout.dialog_calculator; }

    /**
     * Keys in the argument Bundle. The public ones are also read back by the result receiver,
     * because the same Bundle is returned as the result.
     */
    public static final String TAG_MONEY_VALUE     = "CalcMoney";
    public static final String TAG_VALUE_IS_PERCENT= "CalcIsPercent";
    public static final String TAG_STRING_VALUE    = "CalcString";
    private static final String TAG_MIN_VALUE      = "CalcMinValue";
    public static final String TAG_MAX_VALUE       = "CalcMaxValue";
    private static final String TAG_DEFAULT_VALUE  = "CalcDefValue";
    private static final String TAG_DEFAULT_IS_PERCENT = "CalcDefPercent";
    private static final String TAG_MESSAGE        = "CalcMessage";
    private static final String TAG_TITLE          = "CalcTitle";
    private static final String TAG_SHOW_PERCENT   = "CalcShowPercent";
    private static final String TAG_SHOW_SIGN      = "CalcShowSign";
    private static final String TAG_ZERO_ALLOWED   = "CalcZeroAllowed";
    private static final String TAG_PERCENT_ONLY   = "CalcPercentOnly";
    private static final String TAG_SECURE_INPUT   = "CalcSecureInput";
    private static final String TAG_FRACTION_DIGITS= "CalcFractionDigits";

    // Views.

    private TextView          mMessageText;
    private NumpadView        mCalculator;
    private EditText          mEditText;
    private NumericInputParser mInputParser;
    /**
     * True while mMessageText shows a validation error in place of the configured message. It is
     * saved and restored across recreation.
     */
    private boolean           mErrorFlag;

    protected View inflateDialogLayout()
    {
        // Inflate layout.

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because AlertDialog.Builder.setView attaches it. The views
        // found here are used by onActivityCreated, which runs later.
        View rootView   = inflater.inflate(getLayoutId(), null);
        Bundle dArgs     = getArguments();

        TextView dlgTitle = (TextView)rootView.findViewById(R.id.dialog_title_text);
        dlgTitle.setText(dArgs.getString(TAG_TITLE));

        mMessageText = (TextView)rootView.findViewById(R.id.calc_dialog_message_text);
        mEditText    = (EditText)rootView.findViewById(R.id.calc_edit_text);

        // Password variation masks the typed characters. Otherwise the field takes plain text,
        // which the parser's output fills in.
        if (isSecureInput())
            mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        else
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT);

        mCalculator = (NumpadView) rootView.findViewById(R.id.calc_dialog_numpad);
        // A missing TAG_FRACTION_DIGITS reads as 0, which disables the decimal key. A Builder with
        // no setFractionDigits call therefore gives whole numbers only.
        mCalculator.setCalculatorDialogMode()
                   .setEnableDecimalSeparator(dArgs.getInt(TAG_FRACTION_DIGITS) > 0)
                   .setEnablePercent(dArgs.getBoolean(TAG_SHOW_PERCENT))
                   .setEnableSign(dArgs.getBoolean(TAG_SHOW_SIGN))
                   .setOnClickHandler(new OnClickHandler() {
                       @Override
                       public boolean onActionClick(int actionId, int position, int tapType, Object tag)
                       {
                           // Only single taps are handled.
                           if (tapType != OnActionClickListener.SHORT_TAP)
                               return false;

                           switch (actionId)
                           {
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
                            case R.id.calc_key_sign: {
                                // The key's view tag carries its symbol. The parser returns the
                                // full display text, which replaces the field rather than being
                                // appended.
                                mEditText.setText(mInputParser.addSymbol((String)tag));
                                clearErrorMessage();
                                return true;
                            }
                            case R.id.calc_key_back: {
                                mEditText.setText(mInputParser.backspace());
                                clearErrorMessage();
                                return true;
                            }
                            case R.id.calc_key_clear: {
                                mEditText.setText(mInputParser.clear());
                                clearErrorMessage();
                                return true;
                            }
                            case R.id.calc_key_dot: {
                                mEditText.setText(mInputParser.addDecimalSeparator());
                                clearErrorMessage();
                                return true;
                            }
                            case R.id.calc_key_percent: {
                                mEditText.setText(mInputParser.addPercent());
                                // After the value toggles to or from percent, the numpad's percent
                                // key is refreshed with the parser's opposite symbol.
                                mCalculator.setPercentSymbol(mInputParser.getOppositePercentSymbol());
                                clearErrorMessage();
                            }
                           }
                           return false;
                       }
                   });
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Window window = getDialog().getWindow();
        if(window != null) {
            // Keeps the system keyboard hidden, since input comes from the numpad or a hardware
            // keyboard.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Enter closes the dialog only when confirm passes validation.
                if (keyCode == KeyEvent.KEYCODE_ENTER && confirm()) {
                    dismiss();
                } else {
                    int unicode = event.getUnicodeChar();
                    // Key events with no character (getUnicodeChar returns 0) are ignored. In
                    // secure mode, characters go through addSecureSymbol.
                    if (unicode != 0) {
                        if (isSecureInput()) {
                            mEditText.setText(mInputParser.addSecureSymbol((char) unicode));
                        } else {
                            mEditText.setText(mInputParser.addSymbol(String.valueOf((char) unicode)));
                        }
                    }
                }
            }
            // Every key event is reported as consumed.
            return true;
        });

        // The visible content comes from onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Fragment target = getTargetFragment();
        // The target fragment's graph takes precedence over the activity's. A host that offers
        // neither makes the dialog fail here.
        if (target instanceof HasObjectGraph) {
            ((HasObjectGraph)target).getObjectGraph().inject(this);
        }
        else if (getActivity() instanceof HasObjectGraph) {
            ((HasObjectGraph)getActivity()).getObjectGraph().inject(this);
        }
        else {
            throw new IllegalStateException("Neither owner fragment nor activity provides the required dependencies");
        }

        // Initialize the numeric input parser.

        Bundle args = getArguments();
        int  precision = args.getInt(TAG_FRACTION_DIGITS);
        String defValue = args.getString(TAG_DEFAULT_VALUE);
        // Rebuilt on every creation from the arguments. After recreation, its state is then
        // overwritten by restoreInstanceState.
        mInputParser = new NumericInputParser(mSession.formatter(), precision, defValue);

        if (savedInstanceState == null) {
            mInputParser.setSecureInput(isSecureInput());
            mInputParser.setPercentValue(args.getBoolean(TAG_DEFAULT_IS_PERCENT));
            mInputParser.selectAll();
            // On first creation the default value is shown fully selected, and the configured
            // message is displayed.
            setInput(mInputParser.getTextValue(), true);
            mMessageText.setText(args.getString(TAG_MESSAGE));
        }
        else {
            // These keys must match the ones written in onSaveInstanceState.
            mErrorFlag = savedInstanceState.getBoolean("NiErrorFlag");
            mInputParser.restoreInstanceState(savedInstanceState.getParcelable("NiParser"));
            CharSequence message = savedInstanceState.getCharSequence("NiMessage");
            // A saved message of null falls back to the configured one.
            mMessageText.setText(message != null ? message : args.getString(TAG_MESSAGE));
        }

        // Configure the caclulator.
        mCalculator.setDecimalSeparator(mSession.formatter().getDecimalSeparator());
        if (args.getBoolean(TAG_SHOW_PERCENT)) {
            // Only done when the percent key is shown. It starts with the symbol opposite to the
            // restored or default percent state.
            mCalculator.setPercentSymbol(mInputParser.getOppositePercentSymbol());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        //Override confirm and cancel methods. This overriding must be done here to prevent
        //the dialog from auto-dismissing. This allows validation.

        AlertDialog d = (AlertDialog)getDialog();
        // The buttons exist only once the AlertDialog is showing, which is why this is done in
        // onStart and not onCreateDialog.
        if (d != null) {
            final Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {
                if (confirm()) {
                    dismiss();
                }
            });
            Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
            // Cancel goes through cancel(), which reports BUTTON_NEGATIVE before dismissing.
            negativeButton.setOnClickListener(v -> cancel());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        savedState.putBoolean("NiErrorFlag", mErrorFlag);
        savedState.putParcelable("NiParser", mInputParser.saveInstanceState());
        savedState.putCharSequence("NiMessage", mMessageText.getText());
    }

    @Override public void onCancel(DialogInterface dialog)
    {
        // Also reached through a touch outside the dialog (enabled in onCreateView), so that path
        // reports the same negative result as the Cancel button.
        cancel();
    }

    private void cancel()
    {
        Bundle dialogResult = getArguments();
        // Money.ZERO is sent as a string, matching how the positive result encodes values.
        // TAG_STRING_VALUE keeps whatever the Bundle already held.
        dialogResult.putString(TAG_MONEY_VALUE, Money.ZERO.toString());
        dialogResult.putBoolean(TAG_VALUE_IS_PERCENT, false);
        mCallback.onDialogResult(getTag(), DialogInterface.BUTTON_NEGATIVE, dialogResult);
        dismiss();
    }

    private void clearErrorMessage()
    {
        // Only restores the configured message after an error, so ordinary key presses do not
        // rewrite the text.
        if (mErrorFlag)
        {
            mErrorFlag = false;
            mMessageText.setText(getArguments().getString(TAG_MESSAGE));
        }
    }

    protected Bundle buildResultDialogData()
    {
        // The money value becomes a string so it can travel in the Bundle. The receiver has to
        // parse it back.
        String moneyValue = mInputParser.getMoneyValue().toString();
        boolean percValue = mInputParser.isPercentValue();

        Bundle dialogResult = getArguments();
        dialogResult.putString(TAG_MONEY_VALUE, moneyValue);
        // In secure mode the raw typed text is returned. Otherwise this holds the same string as
        // TAG_MONEY_VALUE.
        dialogResult.putString(TAG_STRING_VALUE, isSecureInput() ? mInputParser.getTextValue() : moneyValue);
        dialogResult.putBoolean(TAG_VALUE_IS_PERCENT, percValue);

        return dialogResult;
    }

    private boolean confirm()
    {
        // Returns whether the caller should dismiss. The callback always runs before that dismiss.
        if (validateInput())
        {
            mCallback.onDialogResult(getTag(), DialogInterface.BUTTON_POSITIVE, buildResultDialogData());
            return true;
        }

        return false;
    }

    // Private methods.

    private boolean isSecureInput()
    {
        return getArguments().getBoolean(TAG_SECURE_INPUT);
    }

    private void setInput(String text, boolean select)
    {
        mEditText.setText(text);
        if (select) {
            mEditText.selectAll();
        }
    }

    private boolean validateInput()
    {
        // Verify percentage values.

        boolean oPercOnly = getArguments().getBoolean(TAG_PERCENT_ONLY);
        // The percent-only rule is checked first, so it applies to secure input as well.
        if (oPercOnly && !mInputParser.isPercentValue())
        {
            mErrorFlag = true;
            mMessageText.setText(R.string.calc_numinput_only_percent);
            return false;
        }

        // Secure input skips range validation.

        if (mInputParser.isSecureInput()) {
            // Secure input has passed the percent-only check by this point and is never compared
            // against min or max.
            return true;
        }

        // Get the value and validate against the min and max value.
        // Allow either 0 or the specified range.

        boolean oZeroAllowed = getArguments().getBoolean(TAG_ZERO_ALLOWED);
        // The Builder always stores a min and a max through validateArguments, so these strings
        // are present.
        Money minValue = MoneyFactory.fromString(getArguments().getString(TAG_MIN_VALUE));
        Money maxValue;
        if (mInputParser.isPercentValue())
            maxValue = MoneyFactory.fromUnits(10000, 2);
        else
            maxValue = MoneyFactory.fromString(getArguments().getString(TAG_MAX_VALUE));

        // Codes 1 to 3 set mErrorFlag and show a message, which the next edit clears. Any other
        // code falls through as valid.
        switch (mInputParser.validateValue(minValue, maxValue, oZeroAllowed))
        {
            case 1: // not a number
                mErrorFlag = true;
                mMessageText.setText(R.string.calc_numinput_invalid);
                return false;

            case 2: // below minimum
                mErrorFlag = true;
                mMessageText.setText(R.string.calc_numinput_min);
                return false;

            case 3: // above maximum
                mErrorFlag = true;
                mMessageText.setText(R.string.calc_numinput_max);
                return false;
        }

        // Report all was fine.

        return true;
    }

    // Builder.

    public static class Builder
    {
        /**
         * Passed to the dialog by buildDialog. Setters write straight into it, so the last write
         * to a key wins.
         */
        private final Bundle mArgs;

        public Builder()
        {
            mArgs = new Bundle();
            // Min, max and default are left unset here; validateArguments fills each one with "0".
            setZeroAllowed(true);
        }

        public Builder(String title, String message)
        {
            mArgs = new Bundle();
            setTitle(title);
            // With this constructor the minimum and the non-percent default are both Money.ONE,
            // which validateArguments keeps.
            setMinValue(Money.ONE);
            setDefaultValue(Money.ONE, false);
            setMessage(message);
            setShowPercent(false);
            setZeroAllowed(true);
        }

        public Builder setTitle(String title)
        {
            mArgs.putString(TAG_TITLE, title);
            return this;
        }

        public Builder setMessage(String text)
        {
            mArgs.putString(TAG_MESSAGE, text);
            return this;
        }

        public Builder setDefaultValue(Money value, boolean isPercent)
        {
            // A null value is stored as "0".
            String defValue = value!=null ? value.toString() : "0";
            mArgs.putString(TAG_DEFAULT_VALUE, defValue);
            mArgs.putBoolean(TAG_DEFAULT_IS_PERCENT, isPercent);

            return this;
        }

        public Builder setMinValue(Money value)
        {
            String minValue = value!=null ? value.toString() : "0";
            mArgs.putString(TAG_MIN_VALUE, minValue);

            return this;
        }

        public Builder setMaxValue(Money value)
        {
            String maxValue = value!=null ? value.toString() : "0";
            mArgs.putString(TAG_MAX_VALUE, maxValue);

            return this;
        }

        public Builder setShowPercent(boolean show)
        {
            mArgs.putBoolean(TAG_SHOW_PERCENT, show);
            return this;
        }

        public Builder setShowSign(boolean show)
        {
            mArgs.putBoolean(TAG_SHOW_SIGN, show);
            return this;
        }

        public Builder setZeroAllowed(boolean allow)
        {
            mArgs.putBoolean(TAG_ZERO_ALLOWED, allow);
            return this;
        }

        public Builder setPercentOnly(boolean allow)
        {
            mArgs.putBoolean(TAG_PERCENT_ONLY, allow);
            return this;
        }

        public Builder setSecureInput()
        {
            // Clears the default to an empty string. A later setDefaultValue call would overwrite
            // it.
            mArgs.putString(TAG_DEFAULT_VALUE, "");
            mArgs.putBoolean(TAG_SECURE_INPUT, true);
            return this;
        }

        public Builder setFractionDigits(int digits)
        {
            mArgs.putInt(TAG_FRACTION_DIGITS, digits);
            return this;
        }

        public Builder setExtra(Bundle args)
        {
            // putAll replaces keys that are already set, so extras that use these tag names
            // override the dialog's options.
            if (args != null)
                mArgs.putAll(args);

            return this;
        }

        public Builder setExtra(String name, int value)
        {
            mArgs.putInt(name, value);
            return this;
        }

        public Builder setExtra(String name, Serializable value)
        {
            mArgs.putSerializable(name, value);
            return this;
        }

        /**
         * Fills each missing min, max and default with "0" so the dialog can read them without a
         * null check. Keys that are already set are kept.
         */
        protected Bundle validateArguments()
        {
            if (!mArgs.containsKey(TAG_MIN_VALUE)) {
                mArgs.putString(TAG_MIN_VALUE, "0");
            }
            if (!mArgs.containsKey(TAG_MAX_VALUE)) {
                mArgs.putString(TAG_MAX_VALUE, "0");
            }
            if (!mArgs.containsKey(TAG_DEFAULT_VALUE)) {
                mArgs.putString(TAG_DEFAULT_VALUE, "0");
            }

            return mArgs;
        }

        public CalculatorDialog buildDialog()
        {
            CalculatorDialog dlg = new CalculatorDialog();
            // The arguments are completed just before they are attached, so setters called after
            // this have no effect on the returned dialog.
            dlg.setArguments(validateArguments());
            return dlg;
        }
    }

}
