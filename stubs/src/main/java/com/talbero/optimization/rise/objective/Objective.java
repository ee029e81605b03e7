package com.talbero.optimization.rise.objective;

import com.talbero.optimization.rise.objective.measure.Measure;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the optimisation library's objective: an evaluator, the order of preference of scores, the fields of
 * the scores, and the best scores of the solutions added so far. Only what this module calls.
 */
public interface Objective {

    /** @return the name of the objective */
    String getObjectiveName();

    /** @return the evaluator */
    ObjectiveEvaluator<ObjectiveScore> getEvaluator();

    /** @return the order of scores: the better one first */
    Comparator<ObjectiveScore> getOutcomePreference();

    /** @return the fields of the scores */
    ObjectiveFields<ObjectiveScore> getFields();

    /** @return the measures of the objective */
    List<Measure> getMeasures();

    /** @return a new score with no values */
    ObjectiveScore createScore();

    /** Scores the solution and keeps the score (among the best kept); @return the score */
    ObjectiveScore evaluateAndAdd(Solution inSolution);

    /** @return the storage of the scores kept */
    ObjectiveStorage getStorage();

    /** @return the number of scores kept */
    int size();

    /** @return the best score kept, or null when none is */
    ObjectiveScore getTopScore();

    /** @return the best scores kept, best first, at most the given number */
    List<ObjectiveScore> getTopScores(int inCount);
}
