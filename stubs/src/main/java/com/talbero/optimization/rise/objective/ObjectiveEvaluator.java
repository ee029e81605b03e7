package com.talbero.optimization.rise.objective;

import com.talbero.optimization.rise.soln.Solution;

/**
 * Stand-in for the optimisation library's objective evaluator: scores solutions. Only what this module calls.
 *
 * @param <S> the kind of score
 */
public interface ObjectiveEvaluator<S extends ObjectiveScore> {

    /** @return a new score with no values */
    S createScore();

    /** @return the score of the solution */
    S evaluate(Solution inSolution);

    /** Scores the solution into the given score. */
    void evaluate(Solution inSolution, S inOutScore);
}
