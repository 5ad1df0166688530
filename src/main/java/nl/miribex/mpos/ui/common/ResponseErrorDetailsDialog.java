/*
 * Builds a plain-text error report from a ResponseErrorEvent and shows it in a dialog with three
 * buttons. The buttons close it (logging out when the event asks), share the report through
 * another app, or copy it to the clipboard. newInstance stores the event's task label, ErrorInfo
 * and logout flag in the fragment arguments. onCreateDialog turns them into mDetailsText, which
 * copyDetails and sendDetails reuse. The ActionFactory comes from the owner activity's object
 * graph in onActivityCreated and is only needed for the logout.
 */
package nl.miribex.mpos.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;

import com.zalteto.epos.services.data.ErrorInfo;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.LoginAction;
import nl.miribex.mpos.eventbus.ResponseErrorEvent;
import nl.miribex.mpos.utils.UiUtils;

import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;

/**
 * The dialog that allows to view to error details
 */
public class ResponseErrorDetailsDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG_TASK_LABEL = "TaskLabel";
    private static final String TAG_ERROR_INFO = "ErrorInfo";
    private static final String TAG_LOGOUT = "Logout";
    private static final String TAG_ERROR_REPORT = "BOOQ error report";

    @Inject
    ActionFactory mActionFactory;

    private String mDetailsText;

    /**
     * The event data travels through the arguments, so the ErrorInfo must be storable as a
     * Serializable.
     */
    public static ResponseErrorDetailsDialog newInstance(final ResponseErrorEvent ev) {
        final ResponseErrorDetailsDialog dlg = new ResponseErrorDetailsDialog();

        final Bundle args = new Bundle();
        args.putString(TAG_TASK_LABEL, ev.taskLabel());
        args.putSerializable(TAG_ERROR_INFO, ev.errorInfo());
        args.putBoolean(TAG_LOGOUT, ev.isClearActivityStack());
        dlg.setArguments(args);

        return dlg;
    }

    /**
     * Sections appear in a fixed order: request, response, message, extra details, each separated
     * by a blank line. A blank response or message is skipped. For example, no request, response
     * "timeout" and a blank message give "Server response:\ntimeout\n\nExtra details:\n...". The
     * extra details section is always added once an ErrorInfo exists.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = getArguments();
        StringBuilder sb = new StringBuilder(512);

        ErrorInfo errorInfo = (ErrorInfo)args.getSerializable(TAG_ERROR_INFO);
        if (errorInfo == null) {
            sb.append("Sorry, the ErrorInfo is not provided");
        } else {
            Request req = errorInfo.request();
            if (req != null) {
                sb.append("HTTP request:\n");
                sb.append(req.toString());
            }

            // Get the server response text
            String rsp = errorInfo.response();
            if (StringUtils.isNotBlank(rsp)) {
                ensureSectionSeparator(sb);
                sb.append("Server response:\n");
                sb.append(rsp);
            }

            String msg = errorInfo.message();
            if (StringUtils.isNotBlank(msg)) {
                ensureSectionSeparator(sb);
                sb.append("Error message:\n");
                sb.append(msg);
            }

            ensureSectionSeparator(sb);
            sb.append(String.format("Extra details:\nThe application task '%s' is failed.", args.getString(TAG_TASK_LABEL)));
            String extraHtml = errorInfo.extraDetails();
            if (StringUtils.isNotBlank(extraHtml)) {
                sb.append('\n');
                // The HTML is parsed into styled text, but appending it to the StringBuilder keeps
                // only its characters, so the report holds plain text without tags.
                sb.append(Html.fromHtml(extraHtml));
            }
        }

        mDetailsText = sb.toString();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_response_details_title)
                .setMessage(mDetailsText)
                .setPositiveButton("Done", this)
                .setNegativeButton("Send", this)
                .setNeutralButton("Copy", this)
                .create();
    }

    /**
     * Throws if the activity has no object graph; mActionFactory is first read in onClick.
     */
    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        Activity owner = getActivity();
        if (owner instanceof HasObjectGraph) {
            ((HasObjectGraph)owner).getObjectGraph().inject(this);
        } else {
            throw new IllegalStateException("Owner activity must provide the object graph");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The AlertDialog dismisses itself after any of these buttons. Done logs out only when the
        // event asked to clear the activity stack.
        switch(which) {
            case AlertDialog.BUTTON_POSITIVE:
                if (getArguments().getBoolean(TAG_LOGOUT)) {
                    mActionFactory.get(LoginAction.class).logout(false, true, null).exec();
                }
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                sendDetails();
                break;
            case AlertDialog.BUTTON_NEUTRAL:
                copyDetails();
                break;
        }
    }

    /**
     * Adds a blank line only when text already exists, so the first section starts at the top with
     * no leading gap.
     */
    private static void ensureSectionSeparator(StringBuilder sb) {
        if (sb.length() > 0) {
            sb.append("\n\n");
        }
    }

    private void copyDetails() {
        final ClipData clip = ClipData.newPlainText(TAG_ERROR_REPORT, mDetailsText);
        final ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);

        // The report is also written to the debug log under the same label.
        Log.d(TAG_ERROR_REPORT, mDetailsText);
    }

    private void sendDetails() {
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mDetailsText);
        sendIntent.setType("text/plain");

        final Intent startIntent = Intent.createChooser(sendIntent, "Send to..");
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Checks the plain send intent rather than the chooser to learn whether any app accepts
        // plain text; when none does, a toast is shown instead.
        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            try {
                startActivity(startIntent);
            } catch (ActivityNotFoundException e) {
                UiUtils.showToast(getActivity(), "Error while starting an activity: " + e.getMessage());
            }
        } else {
            UiUtils.showToast(getActivity(), "There is no application to send the report");
        }
    }
}
