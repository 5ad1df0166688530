/*
 * Shows one report page per search result in a pager, built only while the layout is visible. The
 * adapter keeps up to five recently loaded orders in an LRU cache. A page whose order is cached
 * gets a full report view. Other pages get a placeholder, and for reportable orders the
 * placeholder emits a load event on the shared relay. When setReportData puts that order in the
 * cache, getItemPosition reports the placeholder as stale and the pager rebuilds it as a full
 * report.
 */
package nl.miribex.mpos.ui.search;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderSummaryData;
import com.zalteto.epos.services.data.OrderSummaryItem;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.Observable;

import java.util.UUID;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.ui.OnActionClickListener;

import org.apache.commons.lang3.ObjectUtils;

/**
 * This layout shows a list of report views in a view pager
 *
 */
public class SearchReportLayout extends ViewPager {

    /**
     * Carries the report views' action clicks and the internal load requests to whoever subscribes
     * through getEvents.
     */
    private final PublishRelay<Event> uiEventsRelay = PublishRelay.create();
    private final Adapter adapter = new Adapter();
    /**
     * Read only when a page is built, so a change affects only pages created afterwards.
     */
    private boolean showPrintButtons;

    public SearchReportLayout(Context context) {
        this(context, null);
    }

    public SearchReportLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    public void setShowPrintButtons(boolean showPrintButtons) {
        this.showPrintButtons = showPrintButtons;
    }

    public Observable<Event> getEvents() {
        return uiEventsRelay;
    }

    public void setReportData(OrderData orderData) {
        adapter.setReportData(orderData);
    }

    public void setSearchResults(OrderSummaryData summaryData) {
        adapter.setSummaryData(summaryData);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding the pager sets its count to 0, which removes all its pages; showing it builds
        // them again.
        adapter.setShowData(visibility == View.VISIBLE);
    }

    public void showReport(int position) {
        // Jumps straight to the page without a scroll animation.
        setCurrentItem(position, false);
    }

    /**
     * Tags each page. orderId is the order shown on the page, or awaited by a placeholder.
     */
    private static class Holder {

        public final int position;
        public final UUID orderId;

        Holder(int position, UUID orderId) {
            this.position = position;
            this.orderId = orderId;
        }
    }

    private class Adapter extends PagerAdapter {

        /**
         * Holds only the five most recent orders, so a page rebuilt after its order was evicted
         * shows a placeholder and asks for the order again.
         */
        private final LruCache<UUID, OrderData> reportsCache = new LruCache<UUID, OrderData>(5);
        private final OnActionClickListener onActionClickListener = (actionId, tag, title, data) -> {
            uiEventsRelay.accept(new Event(actionId, data));
            return true;
        };
        private final ReportFormatter reportFormatter = new ReportFormatter(getContext());
        private OrderSummaryData summaryData;
        private boolean showData;

        public Adapter() {
            super();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Returns 0 while hidden or before results arrive, so instantiateItem is never called
            // with a null summaryData.
            return summaryData != null && showData ? summaryData.size() : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // lookup the reference to the order-item in the summary-data. if not found then the data is not up to date and the view should be recreated.
            if (summaryData != null && object instanceof View) {
                Holder holder = (Holder) ((View) object).getTag();
                // The Holder records which order the page was built for. A different order now at
                // that position, or a missing item, means the page is stale.
                OrderSummaryItem summary = summaryData.item(holder.position);
                if (summary != null) {
                    if (ObjectUtils.notEqual(holder.orderId, summary.id())) {
                        return POSITION_NONE;
                    } else if (object instanceof EmptySearchReportView) {
                        // a placeholder is replaced once the order-data is available in the in-memory cache
                        if (reportsCache.get(summary.id()) != null) {
                            return POSITION_NONE;
                        }
                    }
                    return POSITION_UNCHANGED;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Reads the order from the cache only. A page with no cached order, or whose summary
            // has no report view, becomes a placeholder.
            OrderSummaryItem summary = summaryData.item(position);
            OrderData orderData;

            // pick order data from in-memory cache
            orderData = reportsCache.get(summary.id());

            View view = null;
            if (orderData != null && summary.showReportView()) {
                SearchReportView reportView = new SearchReportView(getContext());
                reportView.setTag(new Holder(position, summary.id()));
                reportView.setOnActionClickListener(onActionClickListener);
                reportView.setReportFormatter(reportFormatter);
                reportView.setData(summary, orderData, showPrintButtons);
                view = reportView;
            }
            if (view == null) {
                EmptySearchReportView reportView = getReportViewPlaceholder(summary);
                reportView.setOnActionClickListener(onActionClickListener);
                reportView.setTag(new Holder(position, summary.id()));
                view = reportView;
            }
            container.addView(view);
            return view;
        }

        private EmptySearchReportView getReportViewPlaceholder(OrderSummaryItem summary) {
            if (summary.showReportView()) {
                // Only reportable orders send a load request. Other orders get a placeholder that
                // shows just the area name.
                uiEventsRelay.accept(new Event(R.id.action_internal_load_order_report, summary));
                if (summary.isConsumption()) {
                    return new EmptySearchReportView(getContext(), getContext().getString(R.string.customer_account_please_wait));
                } else {
                    return new EmptySearchReportView(getContext(), "");
                }
            } else {
                return new EmptySearchReportView(getContext(), summary.areaName());
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        void setReportData(OrderData data) {
            // Caches the order and then asks every page for its position, so any placeholder
            // waiting for this order is recreated as a full report.
            reportsCache.put(data.id(), data);
            notifyDataSetChanged();
        }

        void setShowData(boolean visibility) {
            showData = visibility;
            notifyDataSetChanged();
        }

        void setSummaryData(OrderSummaryData searchResults) {
            summaryData = searchResults;
            notifyDataSetChanged();
        }
    }
}
