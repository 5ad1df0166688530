/*
 * Shows a list of items in an AlertDialog and exposes the choice as an RxJava Maybe. It emits the
 * picked item, or completes with no value on cancel or the negative button. The setters only store
 * settings; they are read when the Maybe from show() is subscribed. Each subscription inflates a
 * new view and shows a new dialog from the shared builder. Items that are GenericDialogChoice with
 * enabled false are drawn disabled and ignore clicks. Disposing the subscription dismisses the
 * dialog.
 */
package nl.miribex.mpos.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.Maybe;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.GenericDialogChoice;

/**
 * Dialog to select one item from a list
 */
public class GenericSelectRxDialog<T> {

    private final android.app.AlertDialog.Builder builder;
    private final List<T> items;

    /**
     * Zero means not set; the default title and empty-text strings are then used.
     */
    private int titleResId = 0;
    /**
     * When non-null, this text wins over titleResId.
     */
    private String titleString = null;
    private int emptyMessageResId = 0;
    private int negativeCaptionResId = 0;
    /**
     * -1 means no row is checked. hasSelection alone decides whether rows use the single-choice
     * layout.
     */
    private int selectedItem = -1;
    private boolean hasSelection = false;

    public GenericSelectRxDialog(@NonNull Context context, @NonNull List<T> listItems) {
        builder = new android.app.AlertDialog.Builder(context);
        items = listItems;
    }

    public GenericSelectRxDialog<T> emptyText(int messageResId) {
        emptyMessageResId = messageResId;
        return this;
    }

    public GenericSelectRxDialog<T> negativeButton(int messageResId) {
        negativeCaptionResId = messageResId;
        return this;
    }

    /**
     * An out-of-range position still switches to radio-style rows but checks none. For example,
     * pos 5 with 3 items fails the bounds test in show().
     */
    public GenericSelectRxDialog<T> selectedItem(int pos) {
        selectedItem = pos;
        hasSelection = true;
        return this;
    }

    public GenericSelectRxDialog<T> title(int messageResId) {
        titleResId = messageResId;
        return this;
    }

    public GenericSelectRxDialog<T> title(String txt) {
        titleString = txt;
        return this;
    }

    public Maybe<T> show() {
        // We need a final reference to an object so put the dialog in a final reference holder
        final AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();
        // Nothing is built or shown until subscription.
        return Maybe.<T>create(e -> {
            int res_id = 0;
            final View root = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_select_item, null);
            if (titleString != null) {
                final TextView tv = (TextView) root.findViewById(R.id.dialog_title_text);
                tv.setText(titleString);
            }else {
                final TextView tv = (TextView) root.findViewById(R.id.dialog_title_text);
                // A title string set earlier takes precedence over this resource.
                res_id = titleResId == 0 ? R.string.dialog_select_generic_title : titleResId;
                tv.setText(res_id);
            }

            // Setup list view
            final ListView listView = (ListView) root.findViewById(R.id.items_list);
            final TextView emptyTv = (TextView) root.findViewById(R.id.empty_view);

            if (items == null || items.size() <= 0) {
                emptyTv.setVisibility(View.VISIBLE);
                res_id = emptyMessageResId == 0 ? R.string.dialog_select_generic_empty : emptyMessageResId;
                emptyTv.setText(res_id);
            }
            else {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setAdapter(new Adapter<>(builder.getContext(), hasSelection ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1, items));
                if ((selectedItem >= 0) && (selectedItem < items.size())) {
                    listView.setItemChecked(selectedItem, true);
                }
            }

            // A click on a disabled GenericDialogChoice does nothing and the dialog stays open.
            // Any other item is emitted and then the dialog is dismissed.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                final ArrayAdapter<T> adapter = (ArrayAdapter<T>) listView.getAdapter();
                T selItem = adapter.getItem(position);
                // Retrieve item and send to observer for processing
                GenericDialogChoice choice = null;
                if (selItem instanceof GenericDialogChoice) {
                    choice = (GenericDialogChoice)selItem;
                }
                if ((choice == null) || choice.enabled) {
                    e.onSuccess(selItem);
                    // dialogRef is filled by builder.show() before the user can click, so it is
                    // non-null here.
                    dialogRef.get().dismiss();
                }
            });

            builder.setView(root);

            if (negativeCaptionResId != 0) {
                builder.setNegativeButton(negativeCaptionResId, (dialog, which) -> e.onComplete());
            }
            // Back or an outside touch cancels the dialog, which completes the Maybe without a
            // value.
            builder.setOnCancelListener((dialogInterface) -> e.onComplete());
            dialogRef.set(builder.show());

        }).doOnDispose(() -> {
            // dialogRef is still null if disposal happens before the create body has shown the
            // dialog, so there is nothing to dismiss then.
            if (dialogRef.get() != null) {
                dialogRef.get().dismiss();
            }
        });
    }

    /**
     * Inner, non-static class so it can reach the builder's context. The row layout's root must be
     * a TextView, which holds for both simple_list_item_1 and simple_list_item_single_choice.
     */
    private class Adapter<T> extends ArrayAdapter<T> {

        private final int resource;

        public Adapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<T> objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row view is reused as is, and only its text and enabled state are
            // updated.
            if (convertView == null) {
                convertView = LayoutInflater.from(builder.getContext()).inflate(resource, parent, false);
            }

            T value = getItem(position);
            ((TextView) convertView).setText(value.toString());
            // Only a GenericDialogChoice changes enabled state; every other value keeps the row
            // view's enabled state.
            if (value instanceof GenericDialogChoice) {
                convertView.setEnabled(((GenericDialogChoice)value).enabled);
            }

            return convertView;
        }
    }
}
