/*
 * Shows returnable deposit packages in a dialog where each package's selected count can be raised
 * or lowered, and returns the list through an RxJava Maybe. Subscribing to show() injects the
 * session, builds the views for the current orientation and opens the dialog. Row holders pass
 * plus and minus clicks to the adapter, which updates the package, redraws the rows and refreshes
 * the totals bar through setTotals. Confirm emits the same list object the caller passed in.
 */
package nl.miribex.mpos.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.data.ReturnablePackage;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.Formatter;

import info.javaperformance.money.Money;

import io.reactivex.Maybe;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.UiUtils;

public class ReturnDepositPackagesRxDialog {

    private final Context context;
    private final AlertDialog.Builder builder;

    /**
     * The adapter reads from this list and the confirm button emits this very list object, so the
     * caller gets back its packages as the rows changed them.
     */
    private final List<ReturnablePackage> packages;
    @Inject
    Session session;

    private TextView totalQuantity;
    private TextView totalPrice;

    public ReturnDepositPackagesRxDialog(Context context, List<ReturnablePackage> packages) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
        this.packages = packages;
    }

    public Maybe<List<ReturnablePackage>> show() {
        // Lets the dispose action reach the dialog built inside the create callback; stays null if
        // subscription failed before builder.show().
        final AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();
        return Maybe.<List<ReturnablePackage>>create(emitter -> {
            if (context instanceof HasObjectGraph) {
                HasObjectGraph hasObjectGraph = (HasObjectGraph) context;
                hasObjectGraph.getObjectGraph().inject(this);
            } else {
                // Thrown inside Maybe.create, so it reaches the subscriber as an error.
                throw new IllegalStateException("Owner activity doesn't provides the required dependencies");
            }

            int layout;
            if (UiUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
                layout = R.layout.dialog_recycling_container_collection_phone;
            } else {
                layout = R.layout.dialog_recycling_container_collection;
            }
            View root = LayoutInflater.from(builder.getContext()).inflate(layout, null);
            ((TextView) root.findViewById(R.id.dialog_title_text)).setText(R.string.recycling_container_collection_title);
            // The totals bar reuses the ids of a package row, so its quantity, price and button
            // views are looked up inside it.
            View v = root.findViewById(R.id.total_bar);
            totalQuantity = (TextView) v.findViewById(R.id.tvQuantity);
            totalQuantity.setTypeface(null, Typeface.BOLD);
            totalPrice = (TextView) v.findViewById(R.id.tvTotalPrice);
            totalPrice.setTypeface(null, Typeface.BOLD);

            // Outside portrait, the bar's row controls are made invisible but keep their space,
            // and the name column shows the total label.
            if(UiUtils.getOrientation(context) != Configuration.ORIENTATION_PORTRAIT) {
                v.findViewById(R.id.btQuantityMin).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.btQuantityPlus).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.tvProfilePrice).setVisibility(View.INVISIBLE);
                ((TextView) v.findViewById(R.id.tvProfileName)).setText(R.string.recycling_container_collection_total);
                ((TextView) v.findViewById(R.id.tvProfileName)).setTypeface(null, Typeface.BOLD);
            }

            // Needs the injected session and both total views, so it must stay after the lines
            // above.
            setTotals();

            ListView listView = (ListView) root.findViewById(R.id.lRecyclingProfiles);
            // getView picks its own row layout, so the resource argument of 0 is never inflated by
            // this code.
            listView.setAdapter(new DepositAdapter(builder.getContext(), 0, packages));

            builder.setView(root);
            // Emits every package, including ones left at zero.
            builder.setPositiveButton(R.string.common_confirm_ok, (dialog, which) -> {
                emitter.onSuccess(packages);
                emitter.onComplete();
            });
            // Cancelling completes empty, so only confirm yields a list.
            builder.setOnCancelListener((dialog) -> {
                emitter.onComplete();
            });
            dialogRef.set(builder.show());
        }).doOnDispose(() -> {
            // Closes a dialog that is still open when the subscriber disposes.
            if (dialogRef.get() != null) {
                dialogRef.get().dismiss();
            }
        });
    }

    private void setTotals() {
        // Example: counts 2 and 3 with line totals 0.50 and 0.30 show 5 and 0.80 in the bar.
        Formatter formatter = this.session.formatter();
        int qua = 0;
        Money pri = Money.ZERO;
        for(ReturnablePackage pack : packages) {
            qua += pack.selected();
            pri = pri.add(pack.totalPrice());
        }
        totalQuantity.setText(""+qua);
        totalPrice.setText(formatter.format(pri, 2));
    }

    private class DepositAdapter extends ArrayAdapter<ReturnablePackage> {

        public DepositAdapter(Context context, int resource, List items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row gets its holder and click handler once; a recycled row takes both from its
            // tag and only rebinds data.
            if (convertView == null) {
                int layout;
                if (UiUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
                    layout = R.layout.item_recycling_container_collection_phone;
                } else {
                    layout = R.layout.item_recycling_container_collection;
                }
                convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
                holder = new ViewHolder(convertView);
                // The item is looked up by the position the holder stored at its latest bind, so a
                // recycled row acts on the package it now shows.
                holder.setOnClickListener((cid, cposition) -> {
                    // here we will handle click event
                    ReturnablePackage item = getItem(cposition);
                    if (item != null) {
                        switch (cid) {
                            case R.id.btQuantityPlus:
                                item.add();
                                break;
                            case R.id.btQuantityMin:
                                item.remove();
                                break;
                        }
                    }
                    // Redraws rows so count, line total and minus state follow the change, then
                    // recomputes the bar.
                    notifyDataSetChanged();
                    setTotals();
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.update(position, getItem(position));

            return convertView;
        }
    }

    private class ViewHolder {
        private OnButtonClickListener listener;
        /**
         * Set by update on every bind and sent with each click.
         */
        private int position;
        private final TextView quantity;
        private final TextView name;
        private final TextView price;
        private final TextView total;
        private final ImageView plus;
        private final ImageView minus;
        private final ImageView minusGrey;

        public ViewHolder(View root) {
            plus = (ImageView) root.findViewById(R.id.btQuantityPlus);
            minus = (ImageView) root.findViewById(R.id.btQuantityMin);
            minusGrey = (ImageView) root.findViewById(R.id.btQuantityMinGrey);
            quantity = (TextView) root.findViewById(R.id.tvQuantity);
            name = (TextView) root.findViewById(R.id.tvProfileName);
            price = (TextView) root.findViewById(R.id.tvProfilePrice);
            total = (TextView) root.findViewById(R.id.tvTotalPrice);

            // Only plus and the active minus are wired; the grey minus has no listener set here.
            plus.setOnClickListener(this::onButtonClick);
            minus.setOnClickListener(this::onButtonClick);
        }

        public void setOnClickListener(OnButtonClickListener listener) {
            this.listener = listener;
        }

        void onButtonClick(View v) {
            if (listener != null) {
                listener.onButtonClick(v.getId(), position);
            }
        }

        public void update(int position, ReturnablePackage item) {
            this.position = position;

            Formatter formatter = session.formatter();

            quantity.setText("" + item.selected());
            name.setText(item.name());
            price.setText(formatter.format(item.price(), 2));
            total.setText(formatter.format(item.totalPrice(), 2));

            // At zero the grey minus replaces the active one, and an invisible view gets no
            // clicks, so a row can't send a minus click at 0; for example, selected 1 shows minus
            // and selected 0 shows grey.
            minus.setVisibility(item.selected() <=0 ? View.INVISIBLE : View.VISIBLE);
            minusGrey.setVisibility(item.selected() <=0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private interface OnButtonClickListener {
        void onButtonClick(int id, int position);
    }
}
