/*
 * Shows a tip calculator for a payment where more was paid than owed, and reports the chosen tip
 * through an RxJava Maybe. The overpay is split across three linked fields: total with tip, tip,
 * and change. Only the selected field takes numpad input, held as a string. Each key press parses
 * that string to Money, caps it at the field's limit, and recomputes the other two fields from the
 * payable amount and the overpay. Session is injected from the context's object graph when the
 * Maybe is subscribed. OK resolves with the tip; cancel and back complete empty.
 */
package nl.miribex.mpos.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.Formatter;

import dagger.ObjectGraph;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import io.reactivex.Maybe;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.UiUtils;

public class TipAmountDialog {

	@Inject Session session;

	private final AlertDialog.Builder builder;
	private final Context context;

	private TextView totalTipView;
	private TextView tipView;
	private TextView changeView;
	private View totalTipActive;
	private View tipActive;
	private View changeActive;

	/**
	 * True just after a field is selected, so the next key replaces the shown value instead of
	 * extending it; every numpad press clears it.
	 */
	private boolean firstInput = true;
	private Field currentSelectedField;
	/**
	 * The selected field's value as typed, using '.' as decimal point; displayValues swaps in the
	 * locale separator.
	 */
	private String currentInput;

	private Money totalTipValue;
	private Money tipValue;
	private Money changeValue;

	private final Money amountPayable;
	private final Money overPay;
	/**
	 * The payable amount plus the overpay, which is the most the total field may reach.
	 */
	private final Money totalPaid;

	public TipAmountDialog(Context context, Money amountPayable, Money overPay) {
		this.context = context;
		this.builder = new AlertDialog.Builder(context);
		this.amountPayable = amountPayable;
		this.overPay = overPay;
		this.totalPaid = amountPayable.add(overPay);
	}

	@SuppressWarnings("unchecked")
	public Maybe<Money> show() {
		AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();

		return Maybe.<Money>create(emitter -> {
			if(!(context instanceof HasObjectGraph)) {
				throw new IllegalStateException("Owner activity doesn't provides the required dependencies");
			}

			ObjectGraph og = ((HasObjectGraph) context).getObjectGraph();
			// Must run before calculateNewValues below, because displayValues reads session.
			og.inject(this);

			int layout = R.layout.dialog_tip_calculator_tablet;

			// Portrait gets the phone layout; every other orientation gets the tablet layout.
			if (UiUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
				layout = R.layout.dialog_tip_calculator_phone;
			}

			View root = LayoutInflater.from(builder.getContext()).inflate(layout, null);

			((TextView)root.findViewById(R.id.dialog_title_text)).setText(R.string.tipping_amountdialog_title);

			totalTipView = (TextView) root.findViewById(R.id.total_tip_value);
			View v = root.findViewById(R.id.total_tip_container);
			v.setTag(Field.TOTALTIP);
			v.setOnClickListener(view -> {onInputFieldClick(view);});

			tipView = (TextView) root.findViewById(R.id.tip_value);
			v = root.findViewById(R.id.tip_container);
			v.setTag(Field.TIP);
			v.setOnClickListener(view -> {onInputFieldClick(view);});

			changeView = (TextView) root.findViewById(R.id.change_value);
			v = root.findViewById(R.id.change_container);
			v.setTag(Field.CHANGE);
			v.setOnClickListener(view -> {onInputFieldClick(view);});

			totalTipActive = root.findViewById(R.id.total_tip_active);
			tipActive = root.findViewById(R.id.tip_active);
			changeActive = root.findViewById(R.id.change_active);

			currentSelectedField = Field.TOTALTIP;
			// Opens on the total field at exactly the payable amount, so the tip is zero and the
			// change equals the overpay.
			currentInput = getStringWithFullDecimals(amountPayable);

			calculateNewValues(amountPayable);

			NumpadView numpadView = (NumpadView) root.findViewById(R.id.calc_dialog_numpad);
			numpadView
				.setPaymentScreenMode()
				.setEnableDecimalSeparator(true)
				.setEnableSign(false)
				.setOnClickHandler(view -> {onNumpadButtonClick(view);});

			builder.setView(root);
			// Only the tip is emitted; the total and change are not.
			builder.setPositiveButton(R.string.common_confirm_ok, (dialog, which) -> {
				emitter.onSuccess(tipValue);

				dialogRef.get().dismiss();
			});

			// Both cancel and back press complete without a value.
			builder.setNegativeButton(R.string.common_confirm_cancel, (dialog, which) -> {
				emitter.onComplete();
			});

			builder.setOnCancelListener(dialog -> {
				emitter.onComplete();
			});

			dialogRef.set(builder.show());
		}).doOnDispose(() -> {
			if (dialogRef.get() != null) {
				dialogRef.get().dismiss();
			}
		});
	}

	/**
	 * Only String tags are handled. After a field switch the input first resets to "0", so a digit
	 * replaces the old value. A leading "0" is replaced by the key ("00" stays "0"), except '.',
	 * which appends to give "0.". With 2 fraction digits, "12.3" accepts "5" (1+1 is not above 2)
	 * but rejects "00" (1+2 is above 2).
	 */
	private void append(Object tag) {
		if (tag instanceof String) {
			if (firstInput) {
				currentInput = "0";
			}

			String s;
			if (currentInput.equals("0") && !tag.equals(".")) {
				s = tag.equals("00") ? "0" : (String) tag;
			}
			else {
				int index = currentInput.indexOf(".");
				int digits = session.formatter().getMaxFractionDigits();
				if (index != -1 && currentInput.length() - index - 1 + ((String) tag).length() > digits) {

					// Don't append, already at the maximum number of decimal places
					return;
				}
				s = currentInput + tag;
			}

			currentInput = s;
			Money newInput = MoneyFactory.fromString(s);

			newInput = validateInput(newInput);

			calculateNewValues(newInput);

		}
	}

	/**
	 * The total may reach the full amount paid, while tip and change may each reach only the
	 * overpay. A value over the limit shows that field's error toast and replaces both the typed
	 * string and the value with the limit.
	 */
	private Money validateInput(Money input) {
		Money max;
		if (currentSelectedField == Field.TOTALTIP) {
			max = totalPaid;
		} else {
			max = overPay;
		}

		if (input.compareTo(max) > 0) {
			Toast.makeText(context, currentSelectedField.error, Toast.LENGTH_LONG).show();
			currentInput = max.toString();
			return max;
		}

		return input;
	}

	/**
	 * Example with payable 20.00 and overpay 5.00. A total of 23.50 gives tip 3.50 and change
	 * 25.00 − 23.50 = 1.50. A total of 18.00, below payable, gives tip 0 and change 5.00. A tip of
	 * 2.00 gives total 22.00 and change 3.00.
	 */
	private void calculateNewValues(Money input) {

		switch (currentSelectedField) {
		case TOTALTIP:

			totalTipValue = input;
			if (input.compareTo(amountPayable) >= 0) {
				tipValue = totalTipValue.subtract(amountPayable);
				changeValue = totalPaid.subtract(totalTipValue);
			} else { // totalTipValue < amountPayable
				tipValue = Money.ZERO;
				changeValue = overPay;
			}

			break;
		case TIP:
			tipValue = input;
			totalTipValue = amountPayable.add(input);
			changeValue = overPay.subtract(input);

			break;
		case CHANGE:
			changeValue = input;
			tipValue = overPay.subtract(input);
			totalTipValue = amountPayable.add(tipValue);

			break;
		}

		displayValues();
	}

	/**
	 * The selected field shows the raw typed string, so partial input such as "3." stays visible;
	 * the other two fields show formatted values.
	 */
	private void displayValues() {
		Formatter formatter = session.formatter();
		String symbol = formatter.getCurrencySymbol();
		String cur = currentInput.replace(".", formatter.getDecimalSeparator());

		totalTipView.setText(symbol + ((currentSelectedField == Field.TOTALTIP) ? cur : formatter.format(totalTipValue)));
		tipView.setText(symbol + ((currentSelectedField == Field.TIP) ? cur : formatter.format(tipValue)));
		changeView.setText(symbol + ((currentSelectedField == Field.CHANGE) ? cur : formatter.format(changeValue)));

		totalTipActive.setVisibility(currentSelectedField == Field.TOTALTIP ? View.VISIBLE : View.GONE);
		tipActive.setVisibility(currentSelectedField == Field.TIP ? View.VISIBLE : View.GONE);
		changeActive.setVisibility(currentSelectedField == Field.CHANGE ? View.VISIBLE : View.GONE);
	}

	/**
	 * Leaving the total field while it is below payable shows a toast and resets the total to
	 * payable before the switch. The newly selected field's input is then reloaded with full
	 * fraction digits.
	 */
	private void onInputFieldClick(View v) {
		if (currentSelectedField == (Field) v.getTag()) {
			return;
		}

		if (currentSelectedField == Field.TOTALTIP) {
			if (totalTipValue.compareTo(amountPayable) < 0) {
				Toast.makeText(context, R.string.tipping_error_total_low, Toast.LENGTH_LONG).show();
				calculateNewValues(amountPayable);
			}
		}

		currentSelectedField = (Field) v.getTag();
		firstInput = true;

		switch (currentSelectedField)
		{
			case TOTALTIP:
				currentInput = getStringWithFullDecimals(totalTipValue);
				break;
			case TIP:
				currentInput = getStringWithFullDecimals(tipValue);
				break;
			case CHANGE:
				currentInput = getStringWithFullDecimals(changeValue);
				break;
		}

		displayValues();
	}

	/**
	 * Pads to the formatter's maximum fraction digits. With 2 digits, "12" becomes "12.00" and
	 * "3.5" becomes "3.50"; values that already have enough digits are left as they are.
	 */
	private String getStringWithFullDecimals(Money value) {
		String val = value.toString();
		int digits = session.formatter().getMaxFractionDigits();
		if (!val.contains(".")) {
			val += ".";
		}

		int neededExtraDigits = digits - (val.length() - val.indexOf(".") - 1);
		while (neededExtraDigits > 0) {
			val += "0";
			neededExtraDigits--;
		}

		return val;
	}

	private void onNumpadButtonClick(View v) {
		switch (v.getId()) {
		case R.id.calc_key_1:
		case R.id.calc_key_2:
		case R.id.calc_key_3:
		case R.id.calc_key_4:
		case R.id.calc_key_5:
		case R.id.calc_key_6:
		case R.id.calc_key_7:
		case R.id.calc_key_8:
		case R.id.calc_key_9:
			append(v.getTag());
			break;
		case R.id.calc_key_0:
		case R.id.calc_key_00:
			// 0 and 00 are ignored while the input is exactly "0", which avoids leading zeros.
			if (!currentInput.equals("0")) {
				append(v.getTag());
			}
			break;
		case R.id.calc_key_dot:
			// Already got a decimal and new input is not at start, so can't add another one
			if (currentInput.contains(".") && !firstInput) {
				break;
			}

			append(".");
			break;
		case R.id.calc_key_clear:
			currentInput = "0";
			calculateNewValues(Money.ZERO);
			break;
		// Backspace on a single character resets to zero. Otherwise the shortened string is parsed
		// directly, without the limit check in validateInput.
		case R.id.calc_key_back:
			if (currentInput.length() == 1) {
				currentInput = "0";
				calculateNewValues(Money.ZERO);
			} else {
				currentInput = currentInput.substring(0, currentInput.length() - 1);
				calculateNewValues(MoneyFactory.fromString(currentInput));
			}
			break;
		}

		// Every key, even one that was ignored, ends the first-input state.
		firstInput = false;
	}

	/**
	 * Each field carries the string resource shown when its input exceeds its limit.
	 */
	enum Field {
		TOTALTIP(R.string.tipping_error_total_high), TIP(R.string.tipping_error_tip), CHANGE(R.string.tipping_error_change);

		final int error;

		private Field(int error) {
			this.error = error;
		}
	}
}
