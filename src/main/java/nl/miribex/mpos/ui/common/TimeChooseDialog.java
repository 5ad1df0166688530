/*
 * Wraps a platform time picker in a dialog fragment and hands the confirmed time back to its
 * owner. The owner is found on attach: first the hosting activity if it implements Callback,
 * otherwise the target fragment. The picker opens on the hour and minute stored in the arguments
 * by the two-value factory or, with no arguments, on the current time. Its 24-hour style follows
 * the locale's long time pattern. The fragment tag is passed along with the time, so one owner can
 * tell several of these dialogs apart.
 */
package nl.miribex.mpos.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeChooseDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public interface Callback
    {
        /**
         * Receives this fragment's tag plus the chosen hour of day (0 to 23) and minute.
         */
        void onTimeChoosed(String tag, int hour, int minute);
    }

    private static final String TAG_HOUR = "Hour";
    private static final String TAG_MINUTE = "Minute";
    /**
     * Assigned in onAttach; onTimeSet relies on it being set.
     */
    private Callback mCallback;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity wins; the target fragment is consulted only when the activity is not a
        // Callback, and if neither is one the attach fails.
        if (activity instanceof Callback)
        {
            mCallback = (Callback) activity;
        }
        else
        {
            Fragment owner = getTargetFragment();
            if(owner instanceof Callback)
            {
                mCallback = (Callback) owner;
            }
            else
            {
                throw new IllegalStateException("Owner must implement TimeChooseDialog.Callbacks interface");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hour;
        int minute;

        Bundle arguments = getArguments();
        // Without arguments the picker starts at the device's current time; otherwise it starts at
        // the stored values, and Bundle.getInt yields 0 for a missing key.
        if(arguments == null)
        {
            final Calendar c = Calendar.getInstance();
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }
        else
        {
            hour = arguments.getInt(TAG_HOUR);
            minute = arguments.getInt(TAG_MINUTE);
        }

        // Create a new instance of TimePickerDialog and return it
        boolean is24HourView = this.privateIs24HourLocale();
        return new TimePickerDialog(getActivity(), this, hour, minute, is24HourView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mCallback.onTimeChoosed(getTag(), hourOfDay, minute);
    }


    /**
     * Chooses 24-hour display when the locale's long time pattern contains 'H' (hour of day 0 to
     * 23). For example, "HH:mm:ss z" gives true and "h:mm:ss a z" gives false; a formatter that is
     * not a SimpleDateFormat falls back to 12-hour.
     */
    private boolean privateIs24HourLocale() {
        boolean bval;
        
        Configuration config = getResources().getConfiguration();

        Locale thisLocale = config.locale;
        DateFormat natural = DateFormat.getTimeInstance(DateFormat.LONG, thisLocale);

        if (natural instanceof SimpleDateFormat) {
            SimpleDateFormat localizedSimpleFormat = (SimpleDateFormat) natural;
            String pattern = localizedSimpleFormat.toPattern();
            bval = (pattern.indexOf('H') >= 0);
        }
        else {
            bval = false;
        }
        return bval;
    }

    public static TimeChooseDialog newInstance() {
        return new TimeChooseDialog();
    }

    /**
     * The start time goes into the arguments because fragment arguments are kept when the platform
     * recreates the fragment.
     */
    public static TimeChooseDialog newInstance(int hourOfDay, int minute) {
        TimeChooseDialog dlg = new TimeChooseDialog();
        Bundle args = new Bundle();
        args.putInt(TAG_HOUR, hourOfDay);
        args.putInt(TAG_MINUTE, minute);
        dlg.setArguments(args);
        return dlg;
    }
}
