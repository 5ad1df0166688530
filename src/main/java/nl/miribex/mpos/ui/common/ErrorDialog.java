/*
 * Shows an error message in a dialog fragment with a caller-chosen title, message text color and
 * message background color, plus a single close button. newInstance stores the four values in the
 * fragment arguments, so they survive the fragment being recreated. onCreateDialog reads them back
 * to fill the inflated layout. The close button and touches outside the dialog both dismiss it.
 */
package nl.miribex.mpos.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.miribex.mpos.R;

/**
 * This dialog is shown if we have to show an error.
 *
 */
public class ErrorDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG_TEXTCOLOR = "TextColor";
    private static final String TAG_BACKGROUNDCOLOR = "BackgroundColor";
    private static final String TAG_TITLE = "Title";
    private static final String TAG_MSG = "MSG";

    /**
     * textColor and backGroundColor are color values passed straight to setTextColor and
     * setBackgroundColor, not resource ids.
     */
    public static ErrorDialog newInstance(int textColor, int backGroundColor, String title, String msg) {

        ErrorDialog dlg = new ErrorDialog();

        Bundle extra = new Bundle();
        extra.putInt(TAG_TEXTCOLOR, textColor);
        extra.putInt(TAG_BACKGROUNDCOLOR, backGroundColor);
        extra.putString(TAG_TITLE, title);
        extra.putString(TAG_MSG, msg);
        // store parameters for later use
        dlg.setArguments(extra);

        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent, because the builder attaches the view to the dialog.
        View view = inflater.inflate(R.layout.dialog_error_message, null);
        TextView text = (TextView) view.findViewById(R.id.dialog_message);
        text.setBackgroundColor(args.getInt(TAG_BACKGROUNDCOLOR));
        text.setTextColor(args.getInt(TAG_TEXTCOLOR));
        text.setText(args.getString(TAG_MSG));

        TextView title = (TextView) view.findViewById(R.id.dialog_title_text);
        title.setText(args.getString(TAG_TITLE));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(R.string.dialog_close, this);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In a DialogFragment, onCreateDialog runs before onCreateView, so getDialog() already
        // returns the built dialog here.
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismisses through the fragment, so the fragment manager removes the fragment along with
        // its dialog.
        dismiss();
    }
}
