/*
 * Binds one AreaItem to a recycled grid cell. It fills the title, seat and occupancy counts, order
 * count, a timer or QR indicator, a service-level fraction, and an attention-based background.
 * Every branch sets visibility or text explicitly, so no state carries over from the item the
 * holder showed before.
 */
package nl.miribex.mpos.ui.area.grid;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalteto.epos.services.data.AreaItem;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.UiUtils;

public class GridItemViewHolder extends RecyclerView.ViewHolder {
	private final TextView mPrimaryText, mDisplayTimer, mSeatsCount, mOccupiedCount;
	private final TextView mOrdersCount, mCurrentServiceLevel, mTotalServiceLevels;
	private final ImageView mTimerIcon, mOrdersIcon, mServiceLevelIcon;
	private final AreaOptions mOptions;

	public GridItemViewHolder(View view, AreaOptions options) {
		super(view);
		mOptions = options;
		mPrimaryText = (TextView) view.findViewById(R.id.primary_text);
		mSeatsCount = (TextView) view.findViewById(R.id.seats_count);
		mOccupiedCount = (TextView) view.findViewById(R.id.occupied_seats);
		mOrdersCount = (TextView) view.findViewById(R.id.orders_count);
		mOrdersIcon = (ImageView) view.findViewById(R.id.orders_icon);
		mDisplayTimer = (TextView) view.findViewById(R.id.display_timer);
		mTimerIcon = (ImageView) view.findViewById(R.id.timer_icon);
		mCurrentServiceLevel = (TextView) view.findViewById(R.id.current_service_level);
		mServiceLevelIcon = (ImageView) view.findViewById(R.id.service_level_icon);
		mTotalServiceLevels = (TextView) view.findViewById(R.id.total_service_levels);

		// Font sizes come from AreaOptions and are set once per holder, not on each bind.
		mPrimaryText.setTextSize(options.bigFontSize);
		mSeatsCount.setTextSize(options.smallFontSize);
		mOccupiedCount.setTextSize(options.smallFontSize);
	}

	public void setData(AreaItem item) {
		// The item is stored as the view's tag so click handlers can find which area was tapped.
		itemView.setTag(item);
		
		mPrimaryText.setText(UiUtils.formatTitle(item.title(), item.relation(), item.description()));

		int seatsCount = item.subLocations();
		// Zero seats leave the label blank, one uses the singular string, and more are formatted.
		// For example, 4 seats fill 4 into the plural format.
		if (seatsCount == 0) {
			mSeatsCount.setText("");
		} else if (seatsCount == 1) {
			mSeatsCount.setText(R.string.facility_seats_count_one);
		} else {
			mSeatsCount.setText(format(R.string.facility_seats_count_many, seatsCount));
		}
		int occupiedCount = item.occupiedSubLocations();
		if (occupiedCount > 0) {
			mOccupiedCount.setText(format(R.string.facility_occupied_count, occupiedCount));
		} else {
			mOccupiedCount.setText("");
		}

		int ordersCount = item.ordersCount();
		if (ordersCount > 0) {
			mOrdersCount.setText(String.valueOf(ordersCount));
			mOrdersCount.setVisibility(View.VISIBLE);
			mOrdersIcon.setVisibility(View.VISIBLE);
		}
		else {
			// The count stays INVISIBLE and keeps its layout space, while the icon is GONE and
			// frees its space.
			mOrdersCount.setVisibility(View.INVISIBLE);
			mOrdersIcon.setVisibility(View.GONE);
		}

		// Show displayTimer icon if: displayTimer > 0, OR show QR-code
		int displayTimer = item.displayTimer();
		boolean showQrCode = item.isShowQRCode();
		if (displayTimer > 0 || showQrCode) {
			mDisplayTimer.setVisibility(View.VISIBLE);
			mTimerIcon.setVisibility(View.VISIBLE);

			// When both apply, the QR icon takes precedence over the timer icon.
			if (showQrCode)
				mTimerIcon.setImageResource(mOptions.qrCodeIconId);
			else
				mTimerIcon.setImageResource(mOptions.displayTimerIconId);

			if (displayTimer > 0)
				mDisplayTimer.setText(displayTimer >= 100 ? "\u221e" : String.valueOf(displayTimer));
			else
				mDisplayTimer.setText("");
		}
		else {
			mDisplayTimer.setVisibility(View.GONE);
			mTimerIcon.setVisibility(View.GONE);
		}

		// The attention tint applies only while the item has orders. Levels outside 0 to 2 fall to
		// the default branch and use the plain background, so level 2 with 3 orders is tinted high
		// but level 2 with no orders is plain.
		if (item.ordersCount() > 0) {
			switch (item.attentionLevel()) {
				default:
				case 0: setBackground(mOptions.background[0]); break;
				case 1: setBackground(mOptions.background[1]); break;
				case 2: setBackground(mOptions.background[2]); break;
			}
		}
		else
			setBackground(mOptions.background[0]);

		if (item.numberOfServiceLevels() > 0) {
			mCurrentServiceLevel.setText(String.valueOf(item.currentServiceLevel()));
			mTotalServiceLevels.setText(String.valueOf(item.numberOfServiceLevels()));
			mCurrentServiceLevel.setVisibility(View.VISIBLE);
			mTotalServiceLevels.setVisibility(View.VISIBLE);
			mServiceLevelIcon.setVisibility(View.VISIBLE);
		}
		else {
			mCurrentServiceLevel.setVisibility(View.GONE);
			mTotalServiceLevels.setVisibility(View.GONE);
			mServiceLevelIcon.setVisibility(View.GONE);
		}

	}

	/**
	 * Uses the default locale when formatting.
	 */
	private String format(int id, Object... params) {
		String format = mPrimaryText.getResources().getString(id);
		return String.format(format, params);
	}

	/**
	 * The Drawable instances come from AreaOptions and are shared by all cells. Padding is set
	 * again afterwards because setting a background can replace the view's padding with the
	 * drawable's own.
	 */
	private void setBackground(Drawable background) {
		itemView.setBackground(background);
		int spacing = mOptions.spacing;
		itemView.setPadding(spacing, spacing, spacing, spacing);
		itemView.setClickable(true);
		itemView.setFocusable(true);
	}

}
