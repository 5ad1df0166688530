/*
 * Vertical RecyclerView that lists PaymentInfo search results as cards. The inner Adapter holds
 * the list passed through setSearchResults and redraws every row on each change. Each row is
 * inflated from item_unexpected_payment and filled by PaymentItemViewHolder. getItemCount exposes
 * the adapter's count so the screen can report how many results are shown.
 */
package nl.miribex.mpos.ui.unexpectedPayments;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalteto.epos.services.data.PaymentInfo;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.common.CardViewItemDecoration;

public class UnexpectedPaymentResultsLayout extends RecyclerView {

    public UnexpectedPaymentResultsLayout(Context context) {
        super(context);
        init(context);
    }

    public UnexpectedPaymentResultsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors call this, so instances inflated from XML and instances created in code
     * get the same layout manager, card spacing and adapter; setSearchResults depends on the
     * adapter being this inner type.
     */
    private void init(Context context) {
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        addItemDecoration(new CardViewItemDecoration(getResources(), 2));
        setAdapter(new Adapter());
    }

    public void setSearchResults(List<PaymentInfo> data) {
        ((Adapter) getAdapter()).setData(data);
    }

    public int getItemCount () {
        return getAdapter().getItemCount();
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {
        private List<PaymentInfo> data;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_unexpected_payment, parent, false);
            view.setTag("PaymentItem");
            return new PaymentItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            PaymentInfo itemData = data.get(position);

            PaymentItemViewHolder payment = (PaymentItemViewHolder) holder;
            payment.setData(itemData);
        }

        @Override
        public int getItemCount() {
            // Before the first search the list is null, which counts as zero rows.
            return (data != null) ? data.size() : 0;
        }

        /**
         * Keeps the caller's list reference and rebinds every row through notifyDataSetChanged,
         * without computing which rows changed.
         */
        void setData(List<PaymentInfo> newData) {
            data = newData;
            notifyDataSetChanged();
        }

    }

    private class PaymentItemViewHolder extends RecyclerView.ViewHolder {
        private TextView timestamp;
        private TextView orderId;
        private TextView amount;
        private TextView method;

        public PaymentItemViewHolder(View viewItem) {
            super(viewItem);
            timestamp = (TextView) viewItem.findViewById(R.id.payment_date);
            orderId = (TextView) viewItem.findViewById(R.id.order_number);
            amount = (TextView) viewItem.findViewById(R.id.payment_amount);
            method = (TextView) viewItem.findViewById(R.id.payment_method);
        }

        public void setData(PaymentInfo data) {
            timestamp.setText (data.timestamp());
            // The amount goes through a format-pattern string resource, using the default locale.
            amount.setText(String.format(
                    getContext().getString(R.string.dialog_select_order_total_pattern),
                    data.amount()
            ));
            method.setText (data.method());

            String ID = data.orderId();
            // An empty order id is shown as N/A; any other id gets a # prefix, so "1234" becomes
            // "#1234".
            if ("".equals(ID))
                ID = "N/A";
            else
                ID = "#" + ID;
            orderId.setText(ID);
        }
    }

}
