/*
 * Carries the balancer model from a finished solve as an ISolveCompletionEvent, with the search
 * result as an optional extra.
 */
package com.talbero.control.business.ycbalancer;

import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.util.Optional;

public class YcBalancerCompletionEvent implements ISolveCompletionEvent {

    private final IYcBalancerModel _model;
    private final SearchResult _searchResult;

    public YcBalancerCompletionEvent(IYcBalancerModel inModel) {
        this(inModel, null);
    }

    public YcBalancerCompletionEvent(IYcBalancerModel inModel, SearchResult inSearchResult) {
        _model = inModel;
        _searchResult = inSearchResult;
    }

    @Override
    public IYcBalancerModel getModel() {
        return _model;
    }

    /**
     * The one-argument constructor stores null, which comes back here as an empty Optional.
     */
    public Optional<SearchResult> getSearchResult() {
        return Optional.ofNullable(_searchResult);
    }
}
