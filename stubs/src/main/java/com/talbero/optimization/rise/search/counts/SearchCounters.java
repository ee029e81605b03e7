package com.talbero.optimization.rise.search.counts;

/** Stand-in for the optimisation library's counters of a search: only what this module calls. */
public interface SearchCounters {

    /** @return the milliseconds since the search started */
    long getElapsedMillis();

    /** @return the number of iterations done */
    long getIterationCount();

    /** @return the number of candidate moves generated */
    long getCandidateCount();

    /** @return the number of candidate moves evaluated */
    long getEvaluationCount();

    /** @return the number of candidate moves found tabu */
    long getTabuCount();
}
