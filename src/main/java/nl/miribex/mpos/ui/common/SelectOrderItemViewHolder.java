/*
 * Binds one order summary to a list row. It fills text for the number, total, date, description
 * and an area/staff title, and shows or hides groups of indicators for the order. The views are
 * looked up once in the constructor. setData runs on each bind and sets every indicator's
 * visibility in both branches, so a recycled row never keeps the previous order's state.
 * setSelected marks the row through the view's activated state.
 */
package nl.miribex.mpos.ui.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalteto.epos.services.data.OrderSummaryItem;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class SelectOrderItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * A builder reused for the title on every bind. It is emptied after each use so bindings never
     * share text.
     */
    private final StringBuilder sb = new StringBuilder(32);

    private final TextView number;
    private final TextView title;
    private final TextView total;
    private final TextView date;
    private final TextView desc;

    private final TextView currentServiceLevel;
    private final ImageView serviceLevelIcon;
    private final TextView totalServiceLevels;
    private final ImageView timerIcon;
    private final TextView timerValue;
    private final ImageView qrCodeIcon;
    private final ImageView guestsIcon;
    private final TextView guestsValue;

    private final ImageView warningIcon;

    public SelectOrderItemViewHolder(View itemView) {
        super(itemView);
        number = (TextView) itemView.findViewById(R.id.order_number);
        title = (TextView) itemView.findViewById(R.id.order_title);
        total = (TextView) itemView.findViewById(R.id.order_price);
        date = (TextView) itemView.findViewById(R.id.order_date);
        desc = (TextView) itemView.findViewById(R.id.order_description);

        currentServiceLevel = (TextView) itemView.findViewById(R.id.indicator_current_service_level);
        serviceLevelIcon = (ImageView) itemView.findViewById(R.id.indicator_service_level_icon);
        totalServiceLevels = (TextView) itemView.findViewById(R.id.indicator_total_service_levels);
        timerIcon = (ImageView) itemView.findViewById(R.id.indicator_timer_icon);
        timerValue = (TextView) itemView.findViewById(R.id.indicator_timer_value);
        qrCodeIcon = (ImageView) itemView.findViewById(R.id.indicator_qr_icon);
        guestsIcon = (ImageView) itemView.findViewById(R.id.indicator_guests_icon);
        guestsValue = (TextView) itemView.findViewById(R.id.indicator_guests_value);

        warningIcon = (ImageView) itemView.findViewById(R.id.indicator_warning);
    }

    public void setSelected(boolean value) {
        // Uses the activated state rather than selected, so the row's background can reflect it
        // through state-based styling.
        itemView.setActivated(value);
    }

    public void setData(OrderSummaryItem item) {
        Context context = itemView.getContext();

        number.setText(item.sequenceCode());
        // The total is formatted through a resource pattern with orderTotal as its argument.
        total.setText(String.format(context.getString(R.string.dialog_select_order_total_pattern), item.orderTotal()));
        date.setText(item.formattedDate());

        desc.setText(UiUtils.formatSubtitle(item.relation(), item.description()));

        // The title is the area name, with "/" and the staff value added when staff is not blank.
        // For example, area "Bar" with staff "7" gives "Bar/7", and with blank staff gives "Bar".
        sb.append(item.areaName());
        if (StringUtils.isNotBlank(item.staff())) {
            sb.append("/");
            sb.append(item.staff());
        }
        title.setText(sb.toString());
        // Without this reset, each bind would append to the previous title.
        sb.setLength(0);

        // region Indicators
        if (item.deliveryTime() != 0) {
            timerIcon.setVisibility(View.VISIBLE);
            timerValue.setVisibility(View.VISIBLE);
            timerValue.setText(UiUtils.formatTime(item.deliveryTime()));
        } else {
            timerIcon.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
        }

        // The level pair appears only when the order has service levels. For example, level 2 of 4
        // shows "2" and "4" around the icon.
        if (item.numberOfServiceLevels() > 0) {
            currentServiceLevel.setVisibility(View.VISIBLE);
            serviceLevelIcon.setVisibility(View.VISIBLE);
            totalServiceLevels.setVisibility(View.VISIBLE);

            currentServiceLevel.setText(String.valueOf(item.currentServiceLevel()));
            totalServiceLevels.setText(String.valueOf(item.numberOfServiceLevels()));
        } else {
            currentServiceLevel.setVisibility(View.GONE);
            serviceLevelIcon.setVisibility(View.GONE);
            totalServiceLevels.setVisibility(View.GONE);
        }

        if (item.attribute(OrderSummaryItem.Attributes.SHOW_QR_CODE)) {
            qrCodeIcon.setVisibility(View.VISIBLE);
        } else {
            qrCodeIcon.setVisibility(View.GONE);
        }
        // The guest icon and count are shown only for a positive count.
        if (item.guestsCount() > 0) {
            guestsIcon.setVisibility(View.VISIBLE);
            guestsValue.setVisibility(View.VISIBLE);
            guestsValue.setText(String.valueOf(item.guestsCount()));
        } else {
            guestsIcon.setVisibility(View.GONE);
            guestsValue.setVisibility(View.GONE);
        }
        // endregion

        warningIcon.setVisibility(item.attribute(OrderSummaryItem.Attributes.DELETED_AREA) ? View.VISIBLE : View.GONE);
    }

}
