/*
 * Asks for a supply time of day on a 24-hour TimePicker and returns the answer as a Maybe. OK
 * emits an epoch-millisecond time, Clear emits 0, and cancelling completes with no value. The
 * constructor seeds the hours and minutes from supplyTime, and the picker listener keeps those
 * fields current. The dialog is built and shown only when the Maybe is subscribed, and disposing
 * the subscription dismisses it.
 */
package nl.miribex.mpos.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import io.reactivex.Maybe;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import nl.miribex.mpos.R;

public class SupplyTimeDialog {

    private final AlertDialog.Builder builder;
    private final int salesType;

    private int supplyHours;
    private int supplyMinutes;

    public SupplyTimeDialog(Context context, int salesType, long supplyTime)
    {
        builder = new AlertDialog.Builder(context);
        this.salesType = salesType;

        Calendar calendar = Calendar.getInstance();
        // 0 stands for no time set, the same 0 that Clear emits, so the picker then starts at the
        // current time.
        calendar.setTime(supplyTime == 0 ? new Date() : new Date(supplyTime));
        supplyHours = calendar.get(Calendar.HOUR_OF_DAY); //24hr
        supplyMinutes = calendar.get(Calendar.MINUTE);
    }

    public Maybe<Long> show() {

        // Holds the shown dialog so doOnDispose can dismiss it; it stays empty if disposal comes
        // before the dialog is shown.
        AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();

        return Maybe.<Long>create(emitter -> {

            View root = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_set_supply_time, null);
            TextView title = root.findViewById(R.id.dialog_title_text);
            // sales type 3 is home delivery
            title.setText(salesType == 3 ? R.string.menu_change_delivery_time_short : R.string.menu_change_take_away_time_short);

            TimePicker timePicker = root.findViewById(R.id.supply_time_picker);
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(supplyHours);
            timePicker.setCurrentMinute(supplyMinutes);
            timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> {

                supplyHours = hourOfDay;
                supplyMinutes = minute;

            });

            builder.setNegativeButton(R.string.common_confirm_clear, (dialog, which) -> emitter.onSuccess(0L));
            builder.setPositiveButton(R.string.common_confirm_ok, (dialog, which) -> {
                // Starts from the current moment and replaces only the hour and minute, so the
                // seconds and milliseconds are those of now. A time already past today moves to
                // tomorrow: at 18:30, choosing 09:15 yields 09:15 tomorrow, while choosing 20:00
                // yields 20:00 today.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, supplyHours);
                cal.set(Calendar.MINUTE, supplyMinutes);
                if (cal.getTime().getTime() < new Date().getTime())
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                emitter.onSuccess(cal.getTime().getTime());
            });

            builder.setView(root);
            // Cancelling ends the Maybe empty, which callers can tell apart from Clear's 0.
            builder.setOnCancelListener(dialog -> emitter.onComplete());

            dialogRef.set(builder.show());

        }).doOnDispose(() -> {
            if (dialogRef.get() != null) {
                dialogRef.get().dismiss();
            }
        });
    }

}
