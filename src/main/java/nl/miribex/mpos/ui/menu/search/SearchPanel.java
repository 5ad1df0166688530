package nl.miribex.mpos.ui.menu.search;

import com.zalteto.epos.services.data.SearchResultItem;

import java.util.List;

/**
 * Implemented by the T9 and EAN search panels, each of which keeps at most one checked result row.
 */
public interface SearchPanel {
    // Clears search results (this panel)
    void clearSearchResults();

    // Returns search result item selected in panel (or null)
    SearchResultItem getSelectedSearchResult();

    // Moves the selected search result by the given offset
    void selectSearchResults(int direction, boolean isLongClick);

    /**
     * Shows the given search results in the panel
     * @param data of type List<SearchResultItem>
     */
    void setSearchResults(List<SearchResultItem> data);

    /**
     * Updates the panel's user input text view
     * @param t9Input text to show
     */
    void setUserInput(String t9Input);

}
