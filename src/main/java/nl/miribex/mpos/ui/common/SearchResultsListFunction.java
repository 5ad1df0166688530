/*
 * Turns a list emission into the shared SearchResults object. It passes the list, with the results
 * it holds, to a static helper on FindScanRelationRxDialog and then returns that same results
 * instance.
 */
package nl.miribex.mpos.ui.common;

import io.reactivex.functions.Function;

import java.util.List;

public final class SearchResultsListFunction implements Function {
	private final FindScanRelationRxDialog.SearchResults  results;

	public SearchResultsListFunction(FindScanRelationRxDialog.SearchResults results) {
		this.results = results;
	}

	@Override public final Object apply(Object list) throws Exception {
		FindScanRelationRxDialog._lambda$null$21(this.results, (List) list);
		return this.results;
	}
}
