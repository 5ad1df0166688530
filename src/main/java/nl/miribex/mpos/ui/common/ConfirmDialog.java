/*
 * Confirm dialog whose title, message, button labels and button visibility travel in its arguments
 * Bundle, set by the newInstance overloads or the nested Builder. onCreateDialog reads those keys,
 * shows each button unless told not to, and falls back to the shared OK or Cancel string when no
 * label key exists. Each button press goes to the injected DialogResult with the fragment tag, the
 * button code and the same arguments Bundle, so a caller can tell dialogs apart by tag and get
 * back any extras it passed. The callback comes from the target fragment's object graph, or else
 * the activity's.
 */
package nl.miribex.mpos.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.DialogResult;

public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String TAG_CANCEL = "DlgCancelLabel";
    private static final String TAG_MESSAGE = "DlgMsg";
    private static final String TAG_OK = "DlgOkLabel";
    private static final String TAG_SHOW_CANCEL = "DlgShowCancel";
    private static final String TAG_SHOW_OK = "DlgShowOK";
    private static final String TAG_TITLE = "DlgTitle";

    @Inject
    DialogResult mCallback;

    /**
     * Uses the default labels; the caller's extra Bundle, if given, becomes the arguments and gets
     * the title and message added.
     */
    public static ConfirmDialog newInstance(String dlgTitle, String dlgMsg, Bundle extra) {
        ConfirmDialog dlg = new ConfirmDialog();
        Bundle args;
        if (extra != null) {
            args = extra;
        } else {
            args = new Bundle();
        }
        args.putString(TAG_TITLE, dlgTitle);
        args.putString(TAG_MESSAGE, dlgMsg);
        dlg.setArguments(args);
        return dlg;
    }

    /**
     * Even a null label is stored under its key, so containsKey sees it and the default string is
     * not used for that button.
     */
    public static ConfirmDialog newInstance(String dlgTitle, String dlgMsg, String negativeLabel, String positiveLabel, Bundle extra) {
        ConfirmDialog dlg = new ConfirmDialog();
        Bundle args;
        if (extra != null) {
            args = extra;
        } else {
            args = new Bundle();
        }
        args.putString(TAG_TITLE, dlgTitle);
        args.putString(TAG_MESSAGE, dlgMsg);
        args.putString(TAG_CANCEL, negativeLabel);
        args.putString(TAG_OK, positiveLabel);
        dlg.setArguments(args);
        return dlg;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirm, null);
        TextView title = (TextView) v.findViewById(R.id.dialog_title_text);
        TextView message = (TextView) v.findViewById(R.id.dialog_confirm_text);
        Bundle args = getArguments();
        title.setText(args.getString(TAG_TITLE));
        message.setText(args.getString(TAG_MESSAGE));
        v.setTag(getTag());
        builder.setView(v);
        // Both show flags default to true when absent, so only an explicit false from the Builder
        // hides a button.
        if (args.getBoolean(TAG_SHOW_OK, true)) {
            if (args.containsKey(TAG_OK)) {
                builder.setPositiveButton(args.getString(TAG_OK), this);
            } else {
                builder.setPositiveButton(R.string.common_confirm_ok, this);
            }
        }
        if (args.getBoolean(TAG_SHOW_CANCEL, true)) {
            if (args.containsKey(TAG_CANCEL)) {
                builder.setNegativeButton(args.getString(TAG_CANCEL), this);
            } else {
                builder.setNegativeButton(R.string.common_confirm_cancel, this);
            }
        }
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment target = getTargetFragment();
        // Falls back to the activity only when the target fragment has no object graph; if neither
        // has one, mCallback stays null.
        if (target instanceof HasObjectGraph) {
            ((HasObjectGraph) target).getObjectGraph().inject(this);
        } else {
            Activity activity = getActivity();
            if (activity instanceof HasObjectGraph) {
                ((HasObjectGraph) activity).getObjectGraph().inject(this);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the DialogInterface button constant, for example BUTTON_POSITIVE for the OK
        // button.
        mCallback.onDialogResult(getTag(), which, getArguments());
    }

    /**
     * Fluent way to fill the same argument keys as newInstance, and the only way here to hide a
     * button; each setter just writes a key, so they may be called in any order before build.
     */
    public static class Builder{
        private final Bundle args;

        public Builder(String dlgTitle, String dlgMsg, Bundle extra) {
            args = (extra != null) ? extra : new Bundle();
            args.putString(TAG_TITLE, dlgTitle);
            args.putString(TAG_MESSAGE, dlgMsg);
        }

        public ConfirmDialog build() {
            ConfirmDialog dlg = new ConfirmDialog();
            dlg.setArguments(args);
            return dlg;
        }

        public Builder negativeLabel(String value) {
            args.putString(TAG_CANCEL, value);
            return this;
        }

        public Builder positiveLabel(String value) {
            args.putString(TAG_OK, value);
            return this;
        }

        public Builder showNegativeChoice(boolean value) {
            args.putBoolean(TAG_SHOW_CANCEL, value);
            return this;
        }

        public Builder showPositiveChoice(boolean value) {
            args.putBoolean(TAG_SHOW_OK, value);
            return this;
        }
    }
}
