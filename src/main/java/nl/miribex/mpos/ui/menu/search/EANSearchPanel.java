/*
 * Shows search results for a code typed into an edit box, with an item quantity multiplier, and
 * sends list taps and the edit box's search action to one OnClickHandler. UiUtils.getOrientation
 * chooses between a phone layout, which has a quantity numpad, and a tablet layout, which has a
 * toolbar. The list's SearchResultsAdapter exists only after setMenuResources, and the handler
 * exists only after setOnClickHandler. The list and edit box listeners use both without checks, so
 * both calls must come before the user taps. selectSearchResults moves the checked row, and
 * getSelectedSearchResult reads it back.
 */
package nl.miribex.mpos.ui.menu.search;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.data.SearchResultItem;

import java.util.List;
import java.util.Locale;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.common.NumpadView;
import nl.miribex.mpos.ui.common.toolbar.SingleLineToolbar;
import nl.miribex.mpos.ui.common.toolbar.ToolbarMenu;
import nl.miribex.mpos.ui.menu.MenuResources;
import nl.miribex.mpos.ui.menu.MenuView;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.UiUtils;

/**
 * The only constructor takes a MenuView and uses its activity as the context, so the panel is
 * built in code rather than from XML, and the annotation silences lint's warning about that.
 */
@SuppressLint("ViewConstructor")
public class EANSearchPanel extends ConstraintLayout implements SearchPanel {
    /**
     * Bound to the looper of the thread that builds the panel, so the delayed focus task in
     * setSearchResults runs on that thread.
     */
    private final Handler handler =new Handler();
    private final NumpadView quantityNumpad;
    private final TextView quantityTextView;
    private final EditText eanCodeEditText;
    private final ListView searchListView;
    private final SingleLineToolbar toolbar;
    private SearchResultsAdapter searchListAdapter;
    private OnClickHandler onClickHandler;

    public EANSearchPanel(MenuView ownerView) {
        super(ownerView.getActivity(), null);

        // Main layout template
        LayoutInflater inflater = LayoutInflater.from(ownerView.getActivity());
        View root;
        // A return of 3 picks the tablet layout, with a toolbar and no numpad. Any other value
        // picks the phone layout, with a numpad and no toolbar. The field that does not apply is
        // set to null.
        if(UiUtils.getOrientation(ownerView.getActivity()) != 3) {
            root = inflater.inflate(R.layout.view_menu_ean_search_phone, this, true);
            quantityNumpad = root.findViewById(R.id.ean_quantity_numpad);
            toolbar = null;
        } else {
            root = inflater.inflate(R.layout.view_menu_ean_search_tablet, this, true);
            quantityNumpad = null;
            toolbar = root.findViewById(R.id.ean_toolbar);
            toolbar.setMenu(ToolbarMenu.MENU_EAN_SEARCH_FUNCTIONS);
        }

        // Set up search list view
        this.searchListView = root.findViewById(R.id.ean_search_list);
        // Taps and long taps report the same action, row position and item, and differ only in the
        // tap kind. The long-tap listener returns true so the press is not also handled as a plain
        // click.
        searchListView.setOnItemClickListener((parent, view, position, id) -> {
            SearchResultItem selectedItem = searchListAdapter.getItem(position);
            onClickHandler.onActionClick(
                    R.id.action_pick_ean_select_result, position, OnActionClickListener.SHORT_TAP, selectedItem);
        });
        searchListView.setOnItemLongClickListener((parent, view, position, id) -> {
            SearchResultItem selectedItem = searchListAdapter.getItem(position);
            onClickHandler.onActionClick(
                    R.id.action_pick_ean_select_result, position, OnActionClickListener.LONG_TAP, selectedItem);
            return true;
        });

        // Items quantity multiplier text view
        quantityTextView = root.findViewById(R.id.ean_multiplier);
        // Starts at the default quantity in the same "x<n>" form that SearchInputHolder gives for
        // a positive EAN quantity, for example "x1".
        quantityTextView.setText(String.format(Locale.US, "x%d", SearchInputHolder.DEFAULT_ITEM_QUANTITY));

        // Search edit text box
        eanCodeEditText = root.findViewById(R.id.ean_search_input);
        // The edit box may be absent from the inflated layout, so every use of it is guarded.
        if (eanCodeEditText!=null) {
            eanCodeEditText.setOnEditorActionListener((v, actionId, event) -> {
                // Fires on the keyboard's search or done action, or on a key-down carrying a
                // newline character (10) such as Enter. The typed text is sent with position -1
                // instead of a list index. Other actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getUnicodeChar() == 10)) {
                    onClickHandler.onActionClick(
                            R.id.action_pick_ean_search_result, -1, OnActionClickListener.SHORT_TAP,
                            UiUtils.toStr(eanCodeEditText));
                    return true;
                }
                return false;
        });
            eanCodeEditText.setFocusableInTouchMode(true);
        }

        // Set up numpad input mode
        if (quantityNumpad !=null)
            quantityNumpad.setEANInputMode();

        // Animates child views as they are added, removed or resized, over 150 ms.
        LayoutTransition lt = new LayoutTransition();
        lt.setDuration(150L);
        this.setLayoutTransition(lt);
    }

    @Override
    public void clearSearchResults() {
        searchListView.setItemChecked(-1, true);
        if (searchListAdapter !=null) {
            searchListAdapter.setData(null);
        }
        if (eanCodeEditText!=null) {
            eanCodeEditText.setText("");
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
                // Nothing moves when no row is checked (-1) or row 0 is checked. Otherwise the
                // step is clamped at 0, so row 1 with direction -3 becomes 0.
                if (pos > 0) {
                    pos += direction;
                    if (pos < 0) { pos = 0; }
                    searchListView.setItemChecked(pos, true);
                    searchListView.smoothScrollToPosition(pos);
                }
            } else if (direction > 0) {
                // Increment
                int pos = searchListView.getCheckedItemPosition();
                // With 5 rows, max is 4: row 3 with direction 2 gives 5, which is clamped to 4.
                // With no checked row (-1) and direction 1 the result is row 0. An empty list
                // gives max -1, so nothing moves.
                int max = searchListAdapter.getCount() - 1;
                if (pos < max) {
                    pos += direction;
                    if (pos > max) { pos = max; }
                    searchListView.setItemChecked(pos, true);
                    searchListView.smoothScrollToPosition(pos);
                }
            }
        }
    }

    /**
     * Each call makes a new adapter. Until the first call, setSearchResults and clearSearchResults
     * leave the list alone.
     */
    public void setMenuResources(MenuResources res) {
        searchListAdapter = new SearchResultsAdapter(getContext(), res);
        searchListView.setAdapter(searchListAdapter);
    }

    public void setOnClickHandler(OnClickHandler handler) {
        onClickHandler = handler;
        if (toolbar != null) {
            toolbar.setOnClickHandler(handler);
        }
        if(quantityNumpad!=null) {
            quantityNumpad.setOnClickHandler(handler);
        }
    }

    @Override
    public void setSearchResults(List<SearchResultItem> data) {
        if (searchListAdapter != null) {
            searchListAdapter.setData(data);
            // Checks row 0 even when the list is empty or null, so step keys and
            // getSelectedSearchResult start from the first result.
            searchListView.setItemChecked(0, true);
            searchListView.invalidateViews();
        }
        // 100 ms later the panel selects all text in the edit box and focuses it, so the next
        // typed code replaces the old one. This runs even when no adapter is set.
        handler.postDelayed(() -> {
            if (eanCodeEditText !=null) {
                eanCodeEditText.selectAll();
                eanCodeEditText.requestFocus();
            }
        }, 100);
    }

    @Override
    public void setUserInput(String input) {
        quantityTextView.setText(input);
    }

    /**
     * true toggles the soft keyboard with a forced show, so a keyboard already on screen would be
     * hidden. false hides it for the edit box's window, or does nothing when the box is absent.
     */
    private void showSoftKeyboard(boolean bShow) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (bShow) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            if (eanCodeEditText !=null) {
                imm.hideSoftInputFromWindow(eanCodeEditText.getWindowToken(), 0);
            }
        }
    }
}
