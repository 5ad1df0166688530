/*
 * A dialog for editing the server URL, either by typing or by scanning a QR code. newInstance
 * stores the title and the initial value as arguments, and onCreateDialog builds an AlertDialog
 * with an edit field, a camera button and OK, Cancel and Clear buttons. Dependencies come from the
 * target fragment's object graph, or from the activity's if the target has none, once the activity
 * is created. While the dialog is resumed, scan results arrive on the bus as BarcodeScanEvent and
 * replace the text. OK sends the text to the injected DialogResult together with this fragment's
 * tag.
 */
package nl.miribex.mpos.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.ui.scan.CameraScanActivity;
import nl.miribex.mpos.utils.UiUtils;

public class QRCodeEditDialog
        extends DialogFragment {
    /**
     * The result bundle stores the entered text under this key.
     */
    public static final String TAG_SERVER_URL = "QrCodeEdit.ServerUrl";

    private static final String TAG_TITLE = "Title";
    private static final String TAG_VALUE = "Value";
    /**
     * A separate key for saved state, so edits survive recreation instead of being reset to the
     * argument value.
     */
    private static final String TAG_SAVE_STATE_VALUE = "QrCodeEdit.Value";

    /**
     * These are injected in onActivityCreated and are only used later, from the OK handler and
     * from onResume and onPause.
     */
    @Inject DialogResult callback;
    @Inject Bus eventBus;

    private EditText editText;

    public static QRCodeEditDialog newInstance(CharSequence title, String value) {
        QRCodeEditDialog f = new QRCodeEditDialog();

        // Supply title and value as arguments.
        Bundle args = new Bundle(2);
        args.putCharSequence(TAG_TITLE, title);
        args.putString(TAG_VALUE, value);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // View setup
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.qrcode_edit_dialog, null);

        ImageButton button = (ImageButton) customView.findViewById(R.id.camera_button);
        // Starts CameraScanActivity with request code 1001 and the caller's class name as an
        // extra. This dialog only sees the scanned text through onBarcodeScanEvent, and the cast
        // fails if the host is not a FragmentActivity.
        button.setOnClickListener(btn -> {
            Activity activity = getActivity();
            Intent intent = new Intent(activity, CameraScanActivity.class);
            intent.putExtra("Caller", activity.getClass().getName());
            ((FragmentActivity) activity).startActivityForResult(intent, 1001);
        });

        editText = (EditText) customView.findViewById(R.id.edit);
        // On first creation the field shows the argument value. After recreation it shows the text
        // saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            editText.setText(getArguments().getString(TAG_VALUE));

        } else {
            editText.setText(savedInstanceState.getString(TAG_SAVE_STATE_VALUE));
        }

        builder.setView(customView);

        // Set up the buttons
        builder.setTitle(getArguments().getCharSequence(TAG_TITLE));

        builder.setPositiveButton(R.string.common_confirm_ok, (dialog, which) -> {
            Bundle data = new Bundle(1);
            data.putString(TAG_SERVER_URL, UiUtils.toStr(editText));
            // which is DialogInterface.BUTTON_POSITIVE here and is passed on as the result code.
            callback.onDialogResult(getTag(), which, data);
        });

        builder.setNegativeButton(R.string.common_confirm_cancel, (dialog, which) -> {
            // nothing to do: the dialog is dismissed
        });
        // A button added through the builder dismisses the dialog when clicked. onStart replaces
        // this button's listener so Clear empties the field without closing the dialog.
        builder.setNeutralButton(R.string.common_confirm_clear, null);    // click is handled in onStart()
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Fragment target = getTargetFragment();

        // The target fragment's graph is tried first, then the activity's. If neither provides
        // one, the dialog fails immediately.
        if (target instanceof HasObjectGraph) {
            HasObjectGraph hasObjectGraph = (HasObjectGraph) target;
            hasObjectGraph.getObjectGraph().inject(this);
        } else if (getActivity() instanceof HasObjectGraph) {
            HasObjectGraph hasObjectGraph = (HasObjectGraph) getActivity();
            hasObjectGraph.getObjectGraph().inject(this);
        } else {
            throw new IllegalStateException("Neither owner fragment nor activity provides the required dependencies");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // the neutral button clears the text
        AlertDialog d = (AlertDialog) getDialog();
        // getButton only returns the button once the dialog has been shown, which is why this
        // setup is done in onStart rather than in onCreateDialog.
        Button neutralButton = d.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(v -> {
            editText.setText("");
        });
    }



    @Override
    public void onResume() {
        super.onResume();
        // Otto does not buffer events, so a scan posted while the dialog is paused never reaches
        // it.
        eventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        eventBus.unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TAG_SAVE_STATE_VALUE, UiUtils.toStr(editText));
    }


    @Subscribe
    public void onBarcodeScanEvent(BarcodeScanEvent event){
        // The scanned value replaces the whole field, not just the selection.
        editText.setText(event.barcodeValue);
    }

}
