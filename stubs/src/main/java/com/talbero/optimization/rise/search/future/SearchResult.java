package com.talbero.optimization.rise.search.future;

import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.search.counts.SearchCounters;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.soln.Solution;

/** Stand-in for the optimisation library's result of a search: only what this module calls. */
public interface SearchResult {

    /** @return the best solution found, or null when none was */
    Solution getBestSolution();

    /** @return the score of the best solution, or null when none was found */
    ObjectiveScore getBestScore();

    /** @return the stop condition of the search, holding why it stopped */
    StopCondition getStopCondition();

    /** @return the counters at the end of the search */
    SearchCounters getCounters();
}
