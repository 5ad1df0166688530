/*
 * Inflates the period-only criteria layout into itself and binds its buttons to the fields and
 * click handler inherited from SearchCriteriaLayout. The four date and time buttons are kept in
 * those inherited fields, while the clear button is only wired to the handler and not kept.
 */
package nl.miribex.mpos.ui.unexpectedPayments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.search.SearchCriteriaLayout;

/**
 * Criteria panel with only the period: start and end date and time, and a clear button. Events,
 * the date/time texts and the pickers come from SearchCriteriaLayout.
 */
public class UnexpectedPaymentCriteriaLayout extends SearchCriteriaLayout {

    public UnexpectedPaymentCriteriaLayout(Context context) {
        super(context);
    }

    public UnexpectedPaymentCriteriaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(final Context context) {
        // With attachToRoot true, the inflated views are added to this layout and inflate returns
        // this layout, so the lookups below search it.
        View inflate = LayoutInflater.from(context).inflate(R.layout.view_unexpected_payment_criteria, this, true);

        startDateBtn = (Button) inflate.findViewById(R.id.start_date_button);
        // Every button shares sendOnClickEvent, which is passed the clicked view.
        startDateBtn.setOnClickListener(this::sendOnClickEvent);

        startTimeBtn = (Button) inflate.findViewById(R.id.start_time_button);
        startTimeBtn.setOnClickListener(this::sendOnClickEvent);

        endDateBtn = (Button) inflate.findViewById(R.id.end_date_button);
        endDateBtn.setOnClickListener(this::sendOnClickEvent);

        endTimeBtn = (Button) inflate.findViewById(R.id.end_time_button);
        endTimeBtn.setOnClickListener(this::sendOnClickEvent);

        inflate.findViewById(R.id.clear_filter_button).setOnClickListener(this::sendOnClickEvent);
    }
}
