/*
 * A search filter form that sends each change in its controls as an Event on a single
 * PublishRelay, read through getEvents. Buttons send only their view id, and text fields send
 * their trimmed text. The spinner sends the selected PaymentMethod, the date and time pickers send
 * the changed Calendar, and the range bar sends an OrderTotalRange. The uiEventsEnabled flag is
 * state shared by all of these. The setters clear it while they change widgets, so changes made in
 * code are not sent back as user events. The order-total bar maps 60 slider steps onto amounts
 * with a scale in three parts.
 */
package nl.miribex.mpos.ui.search;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appyvet.materialrangebar.IRangeBarFormatter;
import com.appyvet.materialrangebar.RangeBar;
import com.zalteto.epos.services.data.PaymentMethod;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.Observable;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.ui.common.CustomSpinner;

public class SearchCriteriaLayout extends ScrollView {
    /**
     * The scale has three bands. Steps 0 to 20 cover 0 to 100 in fives, steps 21 to 38 cover 150
     * to 1000 in fifties, and steps 39 to 60 cover 1250 to 6500 in steps of 250.
     */
    private static final int MAX_VALUE1 = 100;
    private static final int MAX_VALUE2 = 900;
    private static final int MAX_VALUE3 = 5500;
    /**
     * The top of the scale stands for no upper limit. The bar shows it as the infinity sign, the
     * listener sends it as max 0, and setOrderTotalMinMax maps 0 back to it.
     */
    private static final int MAX_TOTAL_AMOUNT = 6500;
    private static final int TICK_STEPS1 = 20;
    private static final int TICK_STEPS2 = 18;
    private static final int TICK_STEPS3 = 22;
    private static final int MAX_TICK_STEPS = TICK_STEPS1 + TICK_STEPS2 + TICK_STEPS3;
    private static final int TICK_SCALE_FACTOR1 = MAX_VALUE1 / TICK_STEPS1;
    private static final int TICK_SCALE_FACTOR2 = 50;
    private static final int TICK_SCALE_FACTOR3 = 250;

    private final PublishRelay<Event> uiEventsRelay = PublishRelay.create();
    /**
     * The pin label gets the step index as a string. For example, "45" becomes 1000 + 7 * 250 =
     * 2750, "60" shows the infinity sign, and text that is not a number shows "-".
     */
    private final IRangeBarFormatter rangeBarFormatter = steps -> {
        try {
            int value = stepsToValue(Integer.valueOf(steps));
            return  value == MAX_TOTAL_AMOUNT ? "∞" : String.valueOf(value);
        } catch (NumberFormatException e) {
            return "-";
        }
    };

    protected ColorFilter activeButtonColorFilter;

    /**
     * The flag is checked each time an event is emitted, so events sent while it is false are
     * dropped, not held back for later.
     */
    private boolean uiEventsEnabled = true;

    protected Button startDateBtn;
    protected Button startTimeBtn;
    protected Button endDateBtn;

    protected Button endTimeBtn;

    private AppCompatButton openOrdersBtn;

    private AppCompatButton closedOrdersBtn;

    private EditText tableNameEdit;

    private EditText waiterNameEdit;

    private EditText relationsEdit;

    private CustomSpinner paymentMethodsSpinner;

    private RangeBar orderTotalRangeBar;

    private TextView orderTotalValueText;

    public SearchCriteriaLayout(Context context) {
        super(context);
        init(context);
    }

    public SearchCriteriaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Observable<Event> getEvents() {
        // PublishRelay replays nothing, so subscribers receive only events sent after they
        // subscribe.
        return uiEventsRelay.filter(i -> uiEventsEnabled);
    }

    public void setClosedOrdersEnabled(boolean enabled) {
        setButtonEnabled(closedOrdersBtn, enabled);
    }

    /**
     * Only updates the button label and sends no event. Any id other than the two date buttons is
     * ignored.
     */
    public void setDate(int which, Calendar cal) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        String dateText = dateFormat.format(cal.getTime());

        switch (which) {
            case R.id.start_date_button:
                startDateBtn.setText(dateText);
                break;
            case R.id.end_date_button:
                endDateBtn.setText(dateText);
                break;
        }
    }

    public void setOpenOrdersEnabled(boolean enabled) {
        setButtonEnabled(openOrdersBtn, enabled);
    }

    /**
     * Sets both pins from amounts while events are off, so the listener's emission is dropped.
     * Amounts round down to a tick. For example, min 120 becomes step 20, which shows 100, and max
     * 3000 becomes step 46, which shows 3000.
     */
    public void setOrderTotalMinMax(int min, int max) {
        try {
            uiEventsEnabled = false;

            // Max 0, or any amount above the scale, means no limit and moves the right pin to the
            // top step.
            max = max == 0 || max > MAX_TOTAL_AMOUNT ? MAX_TOTAL_AMOUNT : max;
            int leftIndex = valueToSteps(min);
            int rightIndex = valueToSteps(max);
            orderTotalRangeBar.setRangePinsByIndices(leftIndex, rightIndex);
        } catch (IllegalArgumentException e) {
            // If setting the pins by index throws IllegalArgumentException, the bar is reset to
            // cover the whole scale.
            orderTotalRangeBar.setRangePinsByValue(0, MAX_TICK_STEPS);
        } finally {
            orderTotalRangeBar.setFormatter(rangeBarFormatter);
            // This runs in finally, so events are turned back on even when the pins could not be
            // set.
            uiEventsEnabled = true;
        }
    }

    public void setOrderTotalText(String text) {
        orderTotalValueText.setText(text);
    }

    public void setTableName(String sequence) {
        // setText calls afterTextChanged synchronously, so the event it produces is filtered out
        // while the flag is false.
        uiEventsEnabled = false;
        tableNameEdit.setText(sequence);
        uiEventsEnabled = true;
    }

    public void setTime(int which, Calendar cal) {
        // %tR prints the time in 24-hour HH:mm form.
        String timeString = String.format("%tR", cal);

        switch (which) {
            case R.id.start_time_button:
                startTimeBtn.setText(timeString);
                break;
            case R.id.end_time_button:
                endTimeBtn.setText(timeString);
                break;
        }
    }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        // Muted only when there are items. The spinner reports its initial selection later, and
        // onItemSelected swallows that one callback and then turns events back on.
        uiEventsEnabled = paymentMethods.isEmpty();
        ArrayAdapter<PaymentMethod> adapter = new ArrayAdapter<>(
                getContext(), R.layout.custom_simple_list_item_left, paymentMethods);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paymentMethodsSpinner.setAdapter(adapter);
    }

    public void setRelations(String relationStr) {
        uiEventsEnabled = false;
        relationsEdit.setText(relationStr);
        uiEventsEnabled = true;
    }

    public void setWaiterName(String sequence) {
        uiEventsEnabled = false;
        waiterNameEdit.setText(sequence);
        uiEventsEnabled = true;
    }

    public void showDatePicker(final int idDateView, final Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // The picker changes the caller's Calendar in place and sends that same instance. Both
        // DatePickerDialog and Calendar count months from zero, so no conversion is needed.
        final DatePickerDialog dialog = new DatePickerDialog(getContext(),
                (view, yearOfYear, monthOfYear, dayOfMonth) -> {
                    cal.set(Calendar.YEAR, yearOfYear);
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    uiEventsRelay.accept(new Event(idDateView, cal));
                },
                year, month, day);

        dialog.setTitle("Select date");
        dialog.show();
    }

    public void showTimePicker(final int idTimeView, final Calendar cal) {
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        final int minute = cal.get(Calendar.MINUTE);

        // The last argument opens the picker in 24-hour mode, which matches the %tR labels set by
        // setTime.
        final TimePickerDialog dialog = new TimePickerDialog(getContext(),
                (view, hourOfDay, minute1) -> {
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute1);
                    uiEventsRelay.accept(new Event(idTimeView, cal));
                },
                hour, minute, true);

        dialog.setTitle("Select time");
        dialog.show();
    }

    protected void init(final Context context) {
        // The multiply filter tints the status buttons on Lollipop and later. setButtonEnabled
        // applies it or clears it.
        int statusBtnColor = getResources().getColor(R.color.search_screen_statusbtn_enabled);
        activeButtonColorFilter = new PorterDuffColorFilter(statusBtnColor, PorterDuff.Mode.MULTIPLY);

        View inflate = LayoutInflater.from(context).inflate(R.layout.view_search_criteria, this, true);

        startDateBtn = ((Button) inflate.findViewById(R.id.start_date_button));
        startDateBtn.setOnClickListener(this::sendOnClickEvent);

        startTimeBtn = ((Button) inflate.findViewById(R.id.start_time_button));
        startTimeBtn.setOnClickListener(this::sendOnClickEvent);

        endDateBtn = ((Button) inflate.findViewById(R.id.end_date_button));
        endDateBtn.setOnClickListener(this::sendOnClickEvent);

        endTimeBtn = ((Button) inflate.findViewById(R.id.end_time_button));
        endTimeBtn.setOnClickListener(this::sendOnClickEvent);

        openOrdersBtn = ((AppCompatButton) inflate.findViewById(R.id.open_orders_button));
        openOrdersBtn.setOnClickListener(this::sendOnClickEvent);

        closedOrdersBtn = ((AppCompatButton) inflate.findViewById(R.id.closed_orders_button));
        closedOrdersBtn.setOnClickListener(this::sendOnClickEvent);

        tableNameEdit = (EditText) inflate.findViewById(R.id.table_name_edit);
        tableNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Sends the trimmed text on every change, including the empty string once the
                // field is cleared.
                String tableName = tableNameEdit.getText().toString().trim();
                uiEventsRelay.accept(new Event<>(R.id.table_name_edit, tableName));
            }
        });

        waiterNameEdit = (EditText) inflate.findViewById(R.id.waiter_name_edit);
        waiterNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String waiterName = waiterNameEdit.getText().toString().trim();
                uiEventsRelay.accept(new Event<>(R.id.waiter_name_edit, waiterName));
            }
        });

        relationsEdit = (EditText) inflate.findViewById(R.id.relations_edit);
        relationsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String relGroup = relationsEdit.getText().toString().trim();
                uiEventsRelay.accept(new Event<>(R.id.relations_edit, relGroup));
            }
        });

        paymentMethodsSpinner = (CustomSpinner) inflate.findViewById(R.id.payment_method_spinner);
        paymentMethodsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Adapter adapter = adapterView.getAdapter();
                // When setPaymentMethods has turned events off, this skips the first selection the
                // spinner reports after the adapter is set.
                if (adapter != null && uiEventsEnabled) {
                    PaymentMethod paymentMethod = (PaymentMethod) adapter.getItem(position);
                    uiEventsRelay.accept(new Event<>(R.id.payment_method_spinner, paymentMethod));
                }

                // Turns events back on after any selection, so only one callback is ever
                // swallowed.
                uiEventsEnabled = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        orderTotalRangeBar = (RangeBar) inflate.findViewById(R.id.order_total_rangebar);
        orderTotalRangeBar.setFormatter(rangeBarFormatter);
        orderTotalRangeBar.setOnRangeBarChangeListener((rangeBar, leftIndex, rightIndex, leftValue, rightValue) -> {
            // Converts the pin indices to amounts. For example, pins at 10 and 60 send
            // OrderTotalRange(50, 0), where max 0 means no upper limit.
            int min = stepsToValue(leftIndex);
            int max = stepsToValue(rightIndex);
            if (max == MAX_TOTAL_AMOUNT) {
                max = 0;
            }

            uiEventsRelay.accept(new Event<>(R.id.order_total_rangebar, new OrderTotalRange(min, max)));
        });

        orderTotalValueText = (TextView) inflate.findViewById(R.id.order_total_value);

        Button clearBtn = (Button) inflate.findViewById(R.id.clear_filter_button);
        clearBtn.setOnClickListener(this::sendOnClickEvent);
    }

    protected void sendOnClickEvent(View view) {
        // All buttons share this handler, so subscribers can tell them apart only by the id.
        uiEventsRelay.accept(new Event(view.getId()));
    }

    protected void setButtonEnabled(AppCompatButton btn, boolean enabled) {
        // On Lollipop and later the background drawable is tinted directly, and a null filter
        // clears the tint. Older versions use a support tint list with an enabled or disabled
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btn.getBackground().setColorFilter(enabled ? activeButtonColorFilter : null);
        } else {
            ViewCompat.setBackgroundTintList(btn, ContextCompat.getColorStateList(getContext(),
                    enabled ? R.color.search_screen_statusbtn_enabled : R.color.search_screen_statusbtn_disabled));
        }
    }

    /**
     * Maps a step index to an amount band by band. For example, step 30 is in the second band and
     * gives 100 + 10 * 50 = 600.
     */
    private static int stepsToValue(int steps) {
        if (steps <= TICK_STEPS1) {
            return steps * TICK_SCALE_FACTOR1;
        } else if (steps <= TICK_STEPS1 + TICK_STEPS2) {
            return MAX_VALUE1 + (steps - TICK_STEPS1) * TICK_SCALE_FACTOR2;
        } else {
            return MAX_VALUE1 + MAX_VALUE2 + (steps - TICK_STEPS1 - TICK_STEPS2) * TICK_SCALE_FACTOR3;
        }
    }

    /**
     * The inverse of stepsToValue. Integer division rounds down within a band, so 620 gives 20 +
     * 520 / 50 = 30, which maps back to 600.
     */
    private static int valueToSteps(int val) {
        if (val <= MAX_VALUE1) {
            return val / TICK_SCALE_FACTOR1;
        } else if (val <= MAX_VALUE1 + MAX_VALUE2) {
            return TICK_STEPS1 + (val - MAX_VALUE1) / TICK_SCALE_FACTOR2;
        } else {
            return TICK_STEPS1 + TICK_STEPS2 + (val - MAX_VALUE1 - MAX_VALUE2) / TICK_SCALE_FACTOR3;
        }
    }

    /**
     * The constructor is private, so only this layout creates these. Max 0 means the top of the
     * scale.
     */
    public static final class OrderTotalRange {
        public final int min;
        public final int max;

        private OrderTotalRange(int min, int max) {
            this.min = min;
            this.max = max;
        }
    }
}
