/*
 * Collects a free-text note. newInstance stores a title, a hint and the initial note in the
 * arguments, and onCreateDialog shows them with an editable field. onActivityCreated extends the
 * target fragment's object graph with TakeNoteModule before injecting, so the ChildDialogResult
 * callback comes from that extended graph. Each button press puts the current text under
 * TAG_NOTE_TEXT and reports it.
 */
package nl.miribex.mpos.ui.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import javax.inject.Inject;

import dagger.Module;
import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.ChildDialogResult;

public class TakeNoteDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG_HINT   = "Hint";
    private static final String TAG_TITLE  = "Title";
    private static final String TAG_NOTE   = "Note";
    /**
     * newInstance never sets TAG_OK or TAG_CANCEL; a caller may put them into extra to replace the
     * default button labels.
     */
    private static final String TAG_OK     = "Ok";
    private static final String TAG_CANCEL = "Cancel";

    /**
     * Result key for the edited text. It is written for both buttons, so the receiver uses which
     * to tell OK from Cancel.
     */
    public static final String TAG_NOTE_TEXT = "NoteText";

    private EditText mEditText;
    private TextView mHintText;

    @Inject ChildDialogResult mCallback;

    public static TakeNoteDialog newInstance(String title, String hint, String note, Bundle extra) {
        TakeNoteDialog dlg = new TakeNoteDialog();

        Bundle args;
        if ( extra != null )
            args = extra;
        else
            args = new Bundle();

        args.putString(TAG_TITLE, title);
        args.putString(TAG_HINT, hint);
        args.putString(TAG_NOTE, note);

        dlg.setArguments(args);
        return dlg;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_take_note, null);
        mEditText = (EditText)view.findViewById(R.id.etTakeNoteEdit);
        // A missing or null note starts the field empty.
        mEditText.setText(args.getString(TAG_NOTE, ""));

        TextView tvTitle = (TextView)view.findViewById(R.id.dialog_title_text);
        tvTitle.setText(args.getString(TAG_TITLE));
        mHintText = (TextView)view.findViewById(R.id.dialog_hint_text);
        mHintText.setText(args.getString(TAG_HINT));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.containsKey(TAG_OK))
            builder.setPositiveButton(args.getString(TAG_OK), this);
        else
            builder.setPositiveButton(R.string.common_confirm_ok, this);

        if (args.containsKey(TAG_CANCEL))
            builder.setNegativeButton(args.getString(TAG_CANCEL), this);
        else
            builder.setNegativeButton(R.string.common_confirm_cancel, this);

        builder.setView(view);

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shows the soft keyboard along with the dialog so typing can start at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Fragment target = getTargetFragment();
        // plus(new TakeNoteModule()) builds a child graph that lists this dialog as an injection
        // target; without a HasObjectGraph target, mCallback stays null.
        if (target instanceof HasObjectGraph) {
            ((HasObjectGraph)target).getObjectGraph().plus(new TakeNoteModule()).inject(this);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String note = mEditText.getText().toString();

        Bundle args = getArguments();
        // The text goes into the arguments bundle itself, so the callback also gets any extra keys
        // passed to newInstance.
        args.putString(TAG_NOTE_TEXT, note != null ? note : "");

        // which is the button constant, passed on unchanged. Cancelling by back or an outside
        // touch does not reach onClick, so no result is reported then.
        mCallback.onDialogResult(getTag(), which, args);
    }

    /**
     * complete = false lets this module rely on bindings such as ChildDialogResult that the parent
     * graph supplies.
     */
    @Module (
        injects = {
            TakeNoteDialog.class
        },
        complete = false
    )
    static class TakeNoteModule {
        public TakeNoteModule() {}
    }
}
