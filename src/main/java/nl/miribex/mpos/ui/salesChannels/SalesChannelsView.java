/*
 * Shows sales channels as a grid of tiles, each with a name and a status. updateUI receives the
 * settings and the fetched list. On the first call it builds a grid layout with the column count
 * from AreaOptions, adds 4dp spacing and attaches the adapter. Later calls only replace the
 * adapter's list. Each tile shows the name with a green open label, or a red closed label when the
 * status is CLOSED. Clicking a tile reports the channel as a short-tap
 * R.id.action_sales_channel_item_selected action, with -1 as the position.
 */
package nl.miribex.mpos.ui.salesChannels;

import android.annotation.SuppressLint;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalteto.epos.services.data.SalesChannel;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.WorkspaceView;
import nl.miribex.mpos.ui.area.grid.AreaOptions;
import nl.miribex.mpos.ui.common.GridSpacingItemDecoration;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.utils.UiUtils;

@SuppressLint("CheckResult")
public class SalesChannelsView extends WorkspaceView {


    private final RecyclerView recyclerView;
    private final WorkspaceFragment ownerFragment;
    private Adapter salesChannelsAdapter;


    public SalesChannelsView(final WorkspaceFragment owner, final MainView view) {
        super(owner, view);
        final int titleId = R.string.sales_channels_title;
        setTitle(titleId);
        setPrimaryToolbar(R.id.app_toolbar, R.menu.sales_channels_screen_top);
        ownerFragment = owner;
        recyclerView = owner.getView().findViewById(R.id.active_salesChannels_list);
        // Tells the RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);
   }

    public void updateUI(final Settings settings, final List<SalesChannel> salesChannels) {
        // Layout manager, spacing decoration and adapter are set up once. Later calls only swap
        // the data, so the spacing decoration is never added twice.
        if (salesChannelsAdapter == null) {
            final AreaOptions options = new AreaOptions(ownerFragment.getContext(), settings);
            recyclerView.setLayoutManager(new GridLayoutManager(
                    ownerFragment.getContext(), options.columnsCount));
            int spanCount = options.columnsCount;
            // 4dp converted to pixels for the current screen density, used as the gap between
            // tiles.
            int spacing = UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, 4.0f);
            boolean includeEdge = false;
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
            salesChannelsAdapter = new Adapter();
            recyclerView.setAdapter(salesChannelsAdapter);
        }
        salesChannelsAdapter.setData(salesChannels);
    }

    private class Adapter extends RecyclerView.Adapter<SalesChannelsViewHolder> {
        /**
         * Null until the first setData; getItemCount returns 0 in that case.
         */
        private List<SalesChannel> salesChannels;

        @Override
        public SalesChannelsViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sales_channels_view,
                    parent, false);

            return new SalesChannelsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SalesChannelsViewHolder holder, final int position) {
            // The click listener looks up the channel by the position captured at bind time and
            // passes -1 as the position argument.
            holder.setData(salesChannels.get(position));
            final View.OnClickListener listener = v -> {
                final SalesChannel salesChannel = salesChannels.get(position);
                getActionClickHandler().onActionClick(R.id.action_sales_channel_item_selected, -1, OnActionClickListener.SHORT_TAP, salesChannel);
            };
            holder.setOnClick(listener);
        }

        @Override
        public int getItemCount() {
            return salesChannels != null ? salesChannels.size() : 0;
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setData(final List<SalesChannel> items) {
            this.salesChannels = items;
            // The whole grid is rebound on each update, since the new list is not compared with
            // the old one.
            notifyDataSetChanged();
        }
    }

    private class SalesChannelsViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView status;

        SalesChannelsViewHolder(final View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.sales_channel_name);
            status = itemView.findViewById(R.id.sales_channel_status);
        }

        void setData(final SalesChannel dto) {
            // The channel is also stored as the tile's tag.
            itemView.setTag(dto);

            name.setText(dto.name());
            // The open text and green color are set first and replaced only for CLOSED, so any
            // other status shows as open. Both are set on every bind because holders are reused
            // for other channels.
            status.setText(R.string.sales_channels_status_open);
            status.setTextColor(getActivity().getResources().getColor(R.color.inline_menu_green_color));
            if (dto.status().equals(SalesChannel.Status.CLOSED)) {
                status.setText(R.string.sales_channels_status_closed);
                status.setTextColor(getActivity().getResources().getColor(R.color.inline_menu_red_color));
            }
        }

        void setOnClick(final View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }

    }

}
