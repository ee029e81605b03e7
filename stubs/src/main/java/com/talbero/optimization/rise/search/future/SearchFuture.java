package com.talbero.optimization.rise.search.future;

import java.util.concurrent.Future;

/** Stand-in for the optimisation library's future of a running search. */
public interface SearchFuture extends Future<SearchResult> {
}
