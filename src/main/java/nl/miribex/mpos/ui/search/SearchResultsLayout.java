/*
 * Shows a paged list of order summaries in a vertical RecyclerView and reports user actions as
 * Event objects on the one relay that getEvents returns. The inner adapter owns the current
 * OrderSummaryData and the selected row. setSearchResults replaces the data, a tap moves the
 * selection and emits the row position, and a downward scroll that reaches the last row emits the
 * scroll-end event. Rows come from a replaceable RowFactory, which is read each time the adapter
 * creates a holder.
 */
package nl.miribex.mpos.ui.search;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zalteto.epos.services.data.OrderSummaryData;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.Observable;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.ui.common.CardViewItemDecoration;
import nl.miribex.mpos.ui.common.SelectOrderItemViewHolder;

/**
 * List of found orders. A tap on a row emits action_show_order_report with the row position;
 * scrolling to the last row emits action_scroll_end, which loads the next page.
 */
public class SearchResultsLayout extends RecyclerView {

    /**
     * Builds the row holders; the account details screen shows its rows with its own holder.
     */
    public interface RowFactory {
        SelectOrderItemViewHolder create(ViewGroup parent);
    }

    /**
     * A PublishRelay never completes or errors, and a subscriber only receives events emitted
     * after it subscribes.
     */
    private final PublishRelay<Event> uiEventsRelay = PublishRelay.create();
    private final ResultsAdapter adapter = new ResultsAdapter();
    /**
     * Read in onCreateViewHolder, so a factory set after rows exist only applies to holders
     * created later.
     */
    private RowFactory rowFactory = parent -> new SelectOrderItemViewHolder(LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_dialog_select_order, parent, false));

    public SearchResultsLayout(Context context) {
        this(context, null);
    }

    public SearchResultsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        addItemDecoration(new CardViewItemDecoration(getResources(), 2));
        setAdapter(adapter);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // RecyclerView also calls onScrolled with dy 0 after a layout, so the dy > 0 check
                // limits the event to the user scrolling down. lastVisible is -1 when no row is
                // shown. With 20 rows, a last visible index of 19 passes 19 >= 19, and every
                // further downward scroll while that row shows emits the event again.
                if (dy > 0 && lastVisible >= 0 && lastVisible >= adapter.getItemCount() - 1)
                    uiEventsRelay.accept(new Event(R.id.action_scroll_end));
            }
        });
    }

    public Observable<Event> getEvents() {
        return uiEventsRelay;
    }

    public void setRowFactory(RowFactory factory) {
        rowFactory = factory;
    }

    /**
     * Shows the given results, which already hold every page loaded so far.
     */
    public void setSearchResults(OrderSummaryData data) {
        adapter.setData(data);
    }

    public int getItemCount() {
        return adapter.getItemCount();
    }

    private class ResultsAdapter extends Adapter<SelectOrderItemViewHolder> {
        private OrderSummaryData data;
        /**
         * -1 means that no row is selected.
         */
        private int selectedPosition = -1;

        @Override
        public SelectOrderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return rowFactory.create(parent);
        }

        @Override
        public void onBindViewHolder(SelectOrderItemViewHolder holder, int position) {
            holder.setData(data.item(position));
            holder.setSelected(position == selectedPosition);
            holder.itemView.setOnClickListener(v -> {
                // Uses the holder's current adapter position rather than the bound one, because
                // rows can move after binding; it is NO_POSITION while the row is being removed or
                // an update is pending.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                int oldPos = selectedPosition;
                selectedPosition = pos;
                // Rebinding both rows moves the highlight: with row 2 selected, a tap on row 5
                // rebinds row 2 unselected and row 5 selected. A tap on the selected row only
                // rebinds that row and still emits the event.
                if (oldPos >= 0)
                    notifyItemChanged(oldPos);
                notifyItemChanged(pos);
                uiEventsRelay.accept(new Event<>(R.id.action_show_order_report, Integer.valueOf(pos)));
            });
        }

        @Override
        public int getItemCount() {
            // Zero until setSearchResults supplies non-null data.
            return data != null ? data.size() : 0;
        }

        void setData(OrderSummaryData newData) {
            // A new first page starts without a selected row.
            if (newData == null || newData.previousPage() < 0)
                selectedPosition = -1;
            // On a later page the selection stays, since the data still holds the earlier pages at
            // their positions; notifyDataSetChanged then rebinds every visible row.
            data = newData;
            notifyDataSetChanged();
        }
    }
}
