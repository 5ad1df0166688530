/*
 * Turns a ProcessedToken emission into the shared SearchResults object. It passes the token, with
 * the held results, to a static helper on FindScanRelationRxDialog and then returns that same
 * results instance, so later stages keep working on one object.
 */
package nl.miribex.mpos.ui.common;

import com.zalteto.epos.services.data.ProcessedToken;

import io.reactivex.functions.Function;

public final class SearchResultsTokenFunction implements Function {
	private final FindScanRelationRxDialog.SearchResults  results;

	public SearchResultsTokenFunction(FindScanRelationRxDialog.SearchResults results) {
		this.results = results;
	}

	@Override public final Object apply(Object token) throws Exception {
		FindScanRelationRxDialog._lambda$null$17(this.results, (ProcessedToken) token);
		return this.results;
	}
}
