package com.talbero.optimization.rise.search.engine;

import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.search.future.BasicSearchResult;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.search.heuristic.HeuristicAlgorithm;
import com.talbero.optimization.rise.soln.Solution;

/** Stand-in for the optimisation library's engine of a "heuristic search": runs the command's heuristic algorithm once and scores its solution. */
public class HeuristicSearchEngine implements SearchEngine {

    @Override
    public SearchResult run(final SearchCommand inCommand, final AppContext inContext) {
        SearchSetup setup = new SearchSetup(inCommand, inContext);
        HeuristicAlgorithm algorithm = setup._context.findResourceOptional(HeuristicAlgorithm.KEY)
                .orElseThrow(() -> new IllegalArgumentException("the command holds no heuristic algorithm"));
        algorithm.init(setup._context);
        Solution solution = algorithm.createSolution();
        ObjectiveScore score = solution == null ? null : setup._objective.evaluateAndAdd(solution);
        setup._iterationCount = 1;
        setup._stopCondition.setStopFlag("heuristic algorithm finished");
        return new BasicSearchResult(setup._stopCondition, setup.snapshot(), score, solution);
    }
}
