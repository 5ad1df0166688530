/*
 * Binds one order summary row of the account list to its text views. Each view is looked up once
 * in the constructor, and setData fills all of them from an OrderSummaryItem. Selection is shown
 * through the row's activated state.
 */
package nl.miribex.mpos.ui.accountDetails;

import android.view.View;
import android.widget.TextView;

import com.zalteto.epos.services.data.OrderSummaryItem;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.common.SelectOrderItemViewHolder;
import nl.miribex.mpos.utils.UiUtils;

public class AccountDetailsItemViewHolder extends SelectOrderItemViewHolder {
    private final TextView number;
    private final TextView date;
    private final TextView storeName;
    private final TextView extraInfo;
    private final TextView totalPos;
    private final TextView totalNeg;

    public AccountDetailsItemViewHolder(View itemView) {
        super(itemView);

        number = (TextView) itemView.findViewById(R.id.order_number);
        extraInfo = (TextView) itemView.findViewById(R.id.order_extra_info);
        totalPos = (TextView) itemView.findViewById(R.id.order_price_pos);
        totalNeg = (TextView) itemView.findViewById(R.id.order_price_neg);
        date = (TextView) itemView.findViewById(R.id.order_date);
        storeName = (TextView) itemView.findViewById(R.id.store_name);
    }

    @Override
    public void setSelected(boolean value) {
        // Uses the activated state, which state-list drawables in the row can style, instead of
        // the view's selected flag.
        itemView.setActivated(value);
    }


    @Override
    public void setData(OrderSummaryItem orderSummaryItem) {
        // The raw sequence code is formatted through UiUtils with the row's context. Every field,
        // including both totals, is set on each bind, so a recycled row never keeps a previous
        // item's values.
        number.setText(UiUtils.getOrderSequence(
            orderSummaryItem.sequenceCode(), itemView.getContext()));
        totalPos.setText(orderSummaryItem.orderTotal());
        totalNeg.setText(orderSummaryItem.negativeTotal());
        date.setText(orderSummaryItem.formattedDate());
        extraInfo.setText(orderSummaryItem.areaName());
        storeName.setText(orderSummaryItem.storeName());

    }
}
