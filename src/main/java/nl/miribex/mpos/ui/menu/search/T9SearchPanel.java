/*
 * Shows T9 search results in a list and sends row taps to one OnClickHandler as
 * action_pick_t9_search_result. UiUtils.getOrientation chooses between a phone layout, which has a
 * T9 keyboard, and a tablet layout, which has a toolbar. The input line shows whatever
 * setUserInput receives. The adapter exists only after setMenuResources and the handler only after
 * setOnClickHandler, and the row listeners use both without checks. selectSearchResults moves the
 * checked row, and getSelectedSearchResult reads it back.
 */
package nl.miribex.mpos.ui.menu.search;

import android.animation.LayoutTransition;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.data.SearchResultItem;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.common.toolbar.SingleLineToolbar;
import nl.miribex.mpos.ui.common.toolbar.ToolbarMenu;
import nl.miribex.mpos.ui.menu.MenuResources;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.UiUtils;

public class T9SearchPanel extends ConstraintLayout implements SearchPanel {
    private final T9Keyboard t9Keyboard;
    private final TextView t9TextView;
    private final ListView searchListView;
    private final SingleLineToolbar toolbar;
    private SearchResultsAdapter searchListAdapter;
    private OnClickHandler onClickHandler;

    public T9SearchPanel(Context context) {
        this(context, null);
    }

    public T9SearchPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Main layout template
        LayoutInflater inflater = LayoutInflater.from(context);
        View root;
        // A return of 3 picks the tablet layout, with a toolbar and no keyboard. Any other value
        // picks the phone layout, with a keyboard and no toolbar.
        if(UiUtils.getOrientation(context) != 3) {
            root = inflater.inflate(R.layout.view_menu_search_phone, this, true);
            t9Keyboard = root.findViewById(R.id.search_keyboard);
            toolbar = null;
        } else {
            root = inflater.inflate(R.layout.view_menu_search_tablet, this, true);
            t9Keyboard = null;
            toolbar = root.findViewById(R.id.t9_toolbar);
            toolbar.setMenu(ToolbarMenu.MENU_SEARCH_FUNCTIONS);
        }

        // Set up search list view
        this.searchListView = root.findViewById(R.id.search_list);
        searchListView.setOnItemClickListener((parent, view, position, id) -> {
            SearchResultItem selectedItem = searchListAdapter.getItem(position);
            onClickHandler.onActionClick(
                    R.id.action_pick_t9_search_result, position, OnActionClickListener.SHORT_TAP, selectedItem);
        });
        // Long taps report the same action with LONG_TAP and return true, so no plain click
        // follows.
        searchListView.setOnItemLongClickListener((parent, view, position, id) -> {
            SearchResultItem selectedItem = searchListAdapter.getItem(position);
            onClickHandler.onActionClick(
                    R.id.action_pick_t9_search_result, position, OnActionClickListener.LONG_TAP, selectedItem);
            return true;
        });

        // T9 input text: <items quantity>x <input keys sequence>
        t9TextView = root.findViewById(R.id.t9_input_text);
        // Has the same shape as SearchInputHolder's T9 text for quantity 1 with no keys, without
        // that text's trailing space.
        t9TextView.setText("1x");

        LayoutTransition lt = new LayoutTransition();
        lt.setDuration(150L);
        this.setLayoutTransition(lt);
    }

    @Override
    public void clearSearchResults() {
        // Unlike the EAN panel, this panel leaves the input text line as it is.
        searchListView.setItemChecked(-1, true);
        if (searchListAdapter !=null) {
            searchListAdapter.setData(null);
        }
    }

    @Override
    public SearchResultItem getSelectedSearchResult() {
        if (searchListAdapter !=null) {
            int position = searchListView.getCheckedItemPosition();
            if (position>=0) {
                return searchListAdapter.getItem(position);
            }
        }
        return null;
    }


    @Override
    public void selectSearchResults(int direction, boolean isLongClick) {
        if (searchListAdapter !=null && !isLongClick) {
            if (direction < 0) {
                // Decrement
                int pos = searchListView.getCheckedItemPosition();
                // Steps back by the given amount, clamped at row 0, so row 2 with direction -5
                // gives 0. Nothing moves when no row is checked (-1) or row 0 is checked.
                if (pos > 0) {
                    pos += direction;
                    if (pos < 0) { pos = 0; }
                    searchListView.setItemChecked(pos, true);
                    searchListView.smoothScrollToPosition(pos);
                }
            } else if (direction > 0) {
                // Increment
                int pos = searchListView.getCheckedItemPosition();
                int max = searchListAdapter.getCount() - 1;
                // With 3 rows, max is 2: row 1 with direction 4 gives 2. No checked row with
                // direction 1 gives 0. An empty list never moves, and long clicks are ignored.
                if (pos < max) {
                    pos += direction;
                    if (pos > max) { pos = max; }
                    searchListView.setItemChecked(pos, true);
                    searchListView.smoothScrollToPosition(pos);
                }
            }
        }
    }

    public void setMenuResources(MenuResources res) {
        searchListAdapter = new SearchResultsAdapter(getContext(), res);
        searchListView.setAdapter(searchListAdapter);
    }

    public void setOnClickHandler(OnClickHandler handler) {
        onClickHandler = handler;
        if (toolbar != null) {
            toolbar.setOnClickHandler(handler);
        }
        if (t9Keyboard !=null) {
            t9Keyboard.setOnClickHandler(handler);
        }
    }

    @Override
    public void setSearchResults(List<SearchResultItem> data) {
        if (searchListAdapter != null) {
            searchListAdapter.setData(data);
            // Checks the first row so step keys and getSelectedSearchResult start there. With no
            // adapter the results are not shown.
            searchListView.setItemChecked(0, true);
            searchListView.invalidateViews();
        }
    }

    @Override
    public void setUserInput(String t9Input) {
        t9TextView.setText(t9Input);
    }
}
