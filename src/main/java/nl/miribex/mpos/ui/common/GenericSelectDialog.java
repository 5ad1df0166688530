/*
 * Shows a list of items from its arguments bundle and reports the user's choice through an
 * injected DialogResult callback. A click sends BUTTON_POSITIVE; cancelling or the optional
 * negative button sends BUTTON_NEGATIVE. The nested Builder fills the arguments bundle.
 * onActivityCreated injects the callback from the target fragment's or the activity's object
 * graph, and clicks and cancels need that callback. The arguments bundle doubles as the result:
 * the selected item is added to it, and any extras the caller merged in travel back with it.
 */
package nl.miribex.mpos.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.DialogResult;

/**
 * Dialog to select one item from a list
 */
public class GenericSelectDialog<T> extends DialogFragment {

    private static final String TAG_ITEMS = "SelectDialogItems";
    private static final String TAG_TITLE_ID = "SelectDialogTitleId";
    private static final String TAG_EMPTY_MSG_ID = "SelectDialogEmptyMsgId";
    private static final String TAG_NEGATIVE_BUTTON_LABEL_ID = "SelectDialogNegativeId";
    /**
     * Public so the receiver of onDialogResult can read the chosen item from the bundle it is
     * given.
     */
    public static final String TAG_SELECTED_ITEM = "SelectDialogSelItem";

    /**
     * Set by injection in onActivityCreated and null until then, so clicks and cancels rely on
     * that injection having run.
     */
    @Inject
    DialogResult mCallback;

    public GenericSelectDialog() {
        // REQUIRED by API constraints
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must have been set, as Builder.build does. The same bundle is later extended
        // with the selection and handed to the callback.
        final Bundle args = getArguments();
        final View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_item, null);

        TextView tv = (TextView) root.findViewById(R.id.dialog_title_text);
        int res_id = R.string.dialog_select_generic_title;
        if (args.containsKey(TAG_TITLE_ID)) {
            res_id = args.getInt(TAG_TITLE_ID);
        }
        tv.setText(res_id);

        // Setup list view
        final ListView listView = (ListView) root.findViewById(R.id.items_list);
        final TextView emptyTv = (TextView) root.findViewById(R.id.empty_view);

        // When the list is null or empty, only the empty text is shown and no adapter is set, so
        // the click listener below can never fire.
        final List<T> items = (List<T>)args.getSerializable(TAG_ITEMS);
        if (items == null || items.size() <= 0) {
            emptyTv.setVisibility(View.VISIBLE);
            res_id = R.string.dialog_select_generic_empty;
            if (args.containsKey(TAG_EMPTY_MSG_ID)) {
                res_id = args.getInt(TAG_EMPTY_MSG_ID);
            }
            emptyTv.setText(res_id);
        }else {
            listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items));
        }

        // The dialog is dismissed first. The item at the clicked position is then stored in the
        // arguments and reported together with this fragment's tag, so one callback can tell
        // several dialogs apart.
        listView.setOnItemClickListener((parent, view, position, id) -> {
                dismiss();
                // Add selected item and send to caller
                final ArrayAdapter<T> adapter = (ArrayAdapter<T>) listView.getAdapter();
                final T selItem = adapter.getItem(position);
                // The element type must be Serializable, otherwise this cast throws.
                args.putSerializable(TAG_SELECTED_ITEM, (Serializable) selItem);
                mCallback.onDialogResult(getTag(), DialogInterface.BUTTON_POSITIVE, args);
        });
        root.setTag(getTag());

        // create alert dialog builder
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(root);

        // The negative button exists only when a label was given. It goes through onCancel, so the
        // caller gets BUTTON_NEGATIVE with the arguments, the same as for a plain cancel.
        if (args.containsKey(TAG_NEGATIVE_BUTTON_LABEL_ID)) {
            res_id = args.getInt(TAG_NEGATIVE_BUTTON_LABEL_ID);
            builder.setNegativeButton(res_id, (dialog, which) -> onCancel(null));
        }

        return builder.create();
  }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);  // Make sure we can close the popup by touching outside
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get the result holder
        final Fragment caller = getTargetFragment();
        // The target fragment's graph is preferred. If neither it nor the activity provides one,
        // creating the dialog fails here instead of failing later on a null callback.
        if (caller instanceof HasObjectGraph) {
            ((HasObjectGraph) caller).getObjectGraph().inject(this);
        }
        else if (getActivity() instanceof HasObjectGraph) {
            ((HasObjectGraph) getActivity()).getObjectGraph().inject(this);
        }
        else {
            throw new IllegalStateException("Neither owner fragment nor activity provides the required dependencies");
        }
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        mCallback.onDialogResult(getTag(), DialogInterface.BUTTON_NEGATIVE, getArguments());
    }

    public static class Builder<T> {
        private final Bundle args = new Bundle();

        public Builder(List<T> listItems) {
            args.putSerializable(TAG_ITEMS, (Serializable) listItems);
        }

        public GenericSelectDialog<T> build() {
            GenericSelectDialog<T> dlg = new GenericSelectDialog<>();
            dlg.setArguments(args);
            return dlg;
        }

        public Builder title(int messageResId) {
            args.putInt(TAG_TITLE_ID, messageResId);
            return this;
        }

        public Builder negativeButton(int messageResId) {
            args.putInt(TAG_NEGATIVE_BUTTON_LABEL_ID, messageResId);
            return this;
        }

        public Builder emptyText(int messageResId) {
            args.putInt(TAG_EMPTY_MSG_ID, messageResId);
            return this;
        }

        /**
         * Merged entries with the same key as the dialog's own keys overwrite them; a null bundle
         * is ignored. Because the arguments come back in the callback, extras can carry caller
         * context to the result handler.
         */
        public Builder extra(Bundle extra) {
            if (extra != null) {
                args.putAll(extra);
            }
            return this;
        }

    }
}
