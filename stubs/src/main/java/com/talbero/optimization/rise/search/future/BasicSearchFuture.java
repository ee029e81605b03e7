package com.talbero.optimization.rise.search.future;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** Stand-in for the optimisation library's future of a search run as a task. */
public class BasicSearchFuture extends FutureTask<SearchResult> implements SearchFuture {

    /**
     * @param inSearch the search
     */
    public BasicSearchFuture(final Callable<SearchResult> inSearch) {
        super(inSearch);
    }
}
