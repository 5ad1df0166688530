/*
 * Pairs a search query with its result items, so a receiver can tell which query the results
 * answer. Serializing it works only if the list and its items are serializable too.
 */
package nl.miribex.mpos.eventbus;

import com.zalteto.epos.services.data.SearchResultItem;

import java.io.Serializable;
import java.util.List;

public class MenuSearchResultsEvent implements Serializable {

    private final String query;

    private final List<SearchResultItem> data;

    public MenuSearchResultsEvent(String query, List<SearchResultItem> data) {

        this.query = query;
        this.data = data;
    }

    public String getQuery() {

        return query;
    }

    public List<SearchResultItem> getResults() {

        return data;
    }

}
