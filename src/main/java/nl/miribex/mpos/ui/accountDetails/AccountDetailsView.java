/*
 * Extends the search screen view with three filter toggles and its own result row layout. Toggle
 * clicks are pushed into a relay and merged with the base view's event stream. The setFilter
 * methods only tint the buttons, so the actual filter state is kept by whoever consumes the events
 * and calls them back.
 */
package nl.miribex.mpos.ui.accountDetails;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;

import com.jakewharton.rxrelay2.PublishRelay;
import com.zalteto.epos.services.data.OrderSummaryData;

import io.reactivex.Observable;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.search.SearchView;

/**
 * Transactions of one customer account: the period panel of the search screen, three toggles for
 * orders, deposits and withdrawals, and the results shown with AccountDetailsItemViewHolder. The
 * title stays the customer's name.
 */
public class AccountDetailsView extends SearchView {

    /**
     * PublishRelay never terminates and reaches only current subscribers, so clicks made before
     * getEvents is subscribed are dropped.
     */
    private final PublishRelay<Event> togglesRelay = PublishRelay.create();
    /**
     * MULTIPLY with the enabled colour tints a button's background. One filter is built once and
     * shared by all three buttons.
     */
    private final PorterDuffColorFilter activeButtonColorFilter;
    private AppCompatButton ordersButton;
    private AppCompatButton depositsButton;
    private AppCompatButton withdrawalsButton;

    public AccountDetailsView(AccountDetailsFragment fragment, MainView container) {
        super(fragment, container);
        activeButtonColorFilter = new PorterDuffColorFilter(
                fragment.getResources().getColor(R.color.search_screen_statusbtn_enabled), PorterDuff.Mode.MULTIPLY);

        View rootView = fragment.getView();
        // The buttons and the row factory are set up only when the fragment already has its view.
        // Otherwise the button fields stay null.
        if (rootView != null) {
            ordersButton = (AppCompatButton) rootView.findViewById(R.id.orders_button);
            depositsButton = (AppCompatButton) rootView.findViewById(R.id.deposits_button);
            withdrawalsButton = (AppCompatButton) rootView.findViewById(R.id.withdrawals_button);
            // Each toggle sends an Event carrying its own view id, which is how receivers tell
            // orders, deposits and withdrawals apart.
            for (View button : new View[]{ordersButton, depositsButton, withdrawalsButton})
                button.setOnClickListener(v -> togglesRelay.accept(new Event(v.getId())));

            resultsLayout.setRowFactory(parent -> new AccountDetailsItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_account_details, parent, false)));
        }
    }

    @Override
    public Observable<Event> getEvents() {
        return Observable.merge(super.getEvents(), togglesRelay);
    }

    /**
     * Changes only the tint, not any filtering, and returns this so the three calls can be
     * chained.
     */
    public AccountDetailsView setFilterOrders(boolean value) {
        setButtonEnabled(ordersButton, value);
        return this;
    }

    public AccountDetailsView setFilterDeposits(boolean value) {
        setButtonEnabled(depositsButton, value);
        return this;
    }

    public AccountDetailsView setFilterWithdrawals(boolean value) {
        setButtonEnabled(withdrawalsButton, value);
        return this;
    }

    private void setButtonEnabled(AppCompatButton button, boolean enabled) {
        // A null filter clears the tint, so a disabled toggle shows its plain background.
        button.getBackground().setColorFilter(enabled ? activeButtonColorFilter : null);
    }

    /**
     * Like the search screen, but the count goes into the results header on every layout and the
     * title keeps the customer's name.
     */
    @Override
    public void showSearchQueryResults(OrderSummaryData searchResults) {
        resultsLayout.setSearchResults(searchResults);
        reportLayout.setVisibility(View.GONE);
        reportLayout.setSearchResults(searchResults);
        // The count is read back from the results layout after it took the new results, so it
        // counts what the layout actually holds.
        int count = resultsLayout.getItemCount();
        // The plus-form string is picked when nextPage() is above 0, for example 20 rows with
        // nextPage 2. With nextPage 0 the plain count string is used.
        String countText = String.format(getString(searchResults.nextPage() > 0
                ? R.string.search_resutls_number_plus : R.string.search_results_number), count);
        resultsInfo.setVisibility(View.VISIBLE);
        if (count > 0)
            resultsInfo.setText(String.format(getString(R.string.search_results_info_phone), countText));
        else
            resultsInfo.setText(R.string.search_results_none_long);
    }
}
