package com.talbero.optimization.rise.search.tabu;

import com.talbero.optimization.rise.nbhd.Move;

import java.util.List;
import java.util.function.Function;

/** Stand-in for the optimisation library's evaluator of the candidate moves of one iteration. */
public interface NbhdEvaluator {

    /** @return the evaluation of each move, in the order of the moves */
    <R> List<R> evaluateAll(List<? extends Move> inMoves, Function<Move, R> inEvaluation);
}
