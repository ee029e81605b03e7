package com.talbero.optimization.rise.search.tabu;

import com.talbero.optimization.rise.nbhd.Move;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Stand-in for the optimisation library's evaluator that evaluates the candidate moves one after another on the search's thread. */
public class SingleThreadedFastEvaluator implements NbhdEvaluator {

    @Override
    public <R> List<R> evaluateAll(final List<? extends Move> inMoves, final Function<Move, R> inEvaluation) {
        List<R> results = new ArrayList<>(inMoves.size());
        for (Move move : inMoves) {
            results.add(inEvaluation.apply(move));
        }
        return results;
    }
}
