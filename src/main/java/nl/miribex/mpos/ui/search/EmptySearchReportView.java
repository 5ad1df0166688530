/*
 * A small message panel that inflates view_empty_search_report into itself, shows the given error
 * text and passes clicks on its close button to an OnActionClickListener set by the owner.
 */
package nl.miribex.mpos.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.OnActionClickListener;

public class EmptySearchReportView extends FrameLayout {
    private OnActionClickListener onActionClickListener;

    public EmptySearchReportView(Context context, String errorMessage) {
        super(context, null);

        View view = LayoutInflater.from(context).inflate(R.layout.view_empty_search_report, this, true);

        TextView emptySearchText = (TextView) view.findViewById(R.id.empty_search_text);
        emptySearchText.setText(errorMessage);

        ImageButton reportClose = (ImageButton) view.findViewById(R.id.report_close);
        reportClose.setOnClickListener(v -> {
            if (onActionClickListener != null) {
                // Sends the close button's id, position -1 and SHORT_TAP, so the listener can tell
                // which control fired. Taps made before a listener is set do nothing.
                onActionClickListener.onActionClick(v.getId(), -1, OnActionClickListener.SHORT_TAP, null);
            }
        });
    }

    public void setOnActionClickListener(OnActionClickListener onActionClickListener) {
        this.onActionClickListener = onActionClickListener;
    }
}
