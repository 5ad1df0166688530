/*
 * Shows a message with one button that dismisses it, placed near the bottom of the screen.
 * newInstance stores the text in the arguments, and onCreateView reads it back under the same key.
 * onCreateDialog builds a themed Dialog without a title bar. onCreateView then positions the
 * window and inflates the message layout. No result is reported to any caller.
 */
package nl.miribex.mpos.ui.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.UiUtils;

/**
 * Generic dialog for displaying a nice looking message
 */
public class MessageDialog extends DialogFragment {

    /**
     * The button only closes the dialog; nothing is sent back.
     */
    private final Button.OnClickListener onClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public static MessageDialog newInstance(String msg) {
        MessageDialog f = new MessageDialog();

        Bundle args = new Bundle(1);
        // This key must match the one read in onCreateView.
        args.putString("DlgMsgText", msg);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Wrap the context to apply our own theme to the dialog window
        Dialog dialog = new Dialog(new ContextThemeWrapper(getActivity(), R.style.Theme_Window_NoMinWidth), getTheme());
        // requestFeature has to run before content is attached; the fragment adds the view from
        // onCreateView later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set the dialog on the bottom
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        // With BOTTOM gravity, y is the offset up from the bottom edge, here 100 dp converted to
        // pixels.
        lp.y = UiUtils.convertDip2Pixels(getContext(), 100);
        window.setAttributes(lp);

        View root = inflater.inflate(R.layout.dialog_message, container, false);
        TextView tv = (TextView) root.findViewById(R.id.message_text);
        tv.setText(getArguments().getString("DlgMsgText"));
        Button btn = (Button) root.findViewById(R.id.message_btn);
        btn.setOnClickListener(onClickListener);

        return root;
    }
}
