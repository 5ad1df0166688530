/*
 * Shows an area's actions through AreaMenuAdapter and reports the chosen one through an injected
 * DialogResult. All state travels in the fragment arguments, so the dialog survives recreation.
 * The caller reads the same Bundle keys back with getArea and getAction.
 */
package nl.miribex.mpos.ui.area;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.data.AreaItem;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.DialogResult;

/**
 * The action menu of an area (long press on a table). A click on an action row reports
 * BUTTON_POSITIVE with the dialog's arguments plus the area and the chosen action.
 */
public class AreaActionDialog extends DialogFragment {
    private static final String TAG_SELECTED_AREA = "SelectedArea";
    private static final String TAG_SELECTED_ACTION = "SelectedAction";

    @Inject
    DialogResult mCallback;

    /**
     * The framework recreates the dialog through this constructor, which is why everything it
     * needs is kept in the arguments.
     */
    public AreaActionDialog() {
        // REQUIRED by API constraints
    }

    /**
     * args must not be null: the menu reads its "NoReprint" key.
     */
    public static AreaActionDialog newInstance(AreaItem item, Bundle args) {
        AreaActionDialog dlg = new AreaActionDialog();
        // A copy of args is used, so the caller's Bundle is left unchanged.
        Bundle b = new Bundle(args);
        b.putSerializable(TAG_SELECTED_AREA, item);
        dlg.setArguments(b);
        return dlg;
    }

    public static AreaItem getArea(Bundle data) {
        return (AreaItem) data.getSerializable(TAG_SELECTED_AREA);
    }

    public static AreaMenuAction getAction(Bundle data) {
        return (AreaMenuAction) data.getSerializable(TAG_SELECTED_ACTION);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The area is read back from the arguments, so the dialog relies on newInstance having
        // stored it.
        final AreaItem area = getArea(args);
        final View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_area_actions, null);

        TextView title = (TextView) root.findViewById(R.id.dialog_title_text);
        title.setText(area.title());

        final ListView listView = (ListView) root.findViewById(R.id.area_actions_list);
        listView.setAdapter(new AreaMenuAdapter(getActivity(), area, args));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog is dismissed before the callback runs. The result is built from a fresh
            // copy of the arguments, so it already carries the area and gains the chosen action
            // here.
            dismiss();
            Bundle result = new Bundle(args);
            result.putSerializable(TAG_SELECTED_ACTION, (AreaMenuAction) parent.getItemAtPosition(position));
            // getTag tells the receiver which dialog answered.
            mCallback.onDialogResult(getTag(), DialogInterface.BUTTON_POSITIVE, result);
        });

        return new AlertDialog.Builder(getActivity()).setView(root).create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Injection tries the target fragment's graph first, then the activity's. mCallback is
        // read only on a row click, which comes after this has run.
        final Fragment caller = getTargetFragment();
        if (caller instanceof HasObjectGraph) {
            ((HasObjectGraph) caller).getObjectGraph().inject(this);
        } else if (getActivity() instanceof HasObjectGraph) {
            ((HasObjectGraph) getActivity()).getObjectGraph().inject(this);
        } else {
            throw new IllegalStateException("Neither owner fragment nor activity provides the required dependencies");
        }
    }
}
