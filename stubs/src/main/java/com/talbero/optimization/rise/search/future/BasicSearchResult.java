package com.talbero.optimization.rise.search.future;

import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.search.counts.SearchCounters;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.soln.Solution;

/** Stand-in for the optimisation library's plain search result. */
public class BasicSearchResult implements SearchResult {

    private final StopCondition _stopCondition;
    private final SearchCounters _counters;
    private final ObjectiveScore _bestScore;
    private final Solution _bestSolution;

    /**
     * @param inStopCondition the stop condition of the search
     * @param inCounters the counters at the end of the search
     * @param inBestScore the score of the best solution, or null
     * @param inBestSolution the best solution, or null
     */
    public BasicSearchResult(final StopCondition inStopCondition, final SearchCounters inCounters,
                             final ObjectiveScore inBestScore, final Solution inBestSolution) {
        _stopCondition = inStopCondition;
        _counters = inCounters;
        _bestScore = inBestScore;
        _bestSolution = inBestSolution;
    }

    @Override
    public Solution getBestSolution() {
        return _bestSolution;
    }

    @Override
    public ObjectiveScore getBestScore() {
        return _bestScore;
    }

    @Override
    public StopCondition getStopCondition() {
        return _stopCondition;
    }

    @Override
    public SearchCounters getCounters() {
        return _counters;
    }
}
