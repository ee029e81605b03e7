/*
 * Counts the cranes whose first move is ready, read from each crane's metrics in the solution
 * results. Each crane adds at most 1, so the score lies between 0 and the crane count, which are
 * the bounds set here.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneMetrics;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class ReadyMoveMeasure extends AbstractMeasure {
  public static final TypedKey<Double> KEY = TypedKey.doubleKey("favor first moves ready for dispatch");

  public ReadyMoveMeasure(YardCraneProblemData inProblemData) {
    super(KEY, MeasureType.DOUBLE);
    setLowerBound(0.0);
    // With 2 cranes the score can reach 2, when both first moves are ready.
    setUpperBound(inProblemData.getCraneCount());
  }

  @Override
  public double evaluate(Solution inSolution) {
    double readyMoves = 0.0;
    // Throws ClassCastException if the results are not YardCraneResults.
    YardCraneResults results = (YardCraneResults) inSolution.getResults();
    for (YardCraneMetrics craneMetric : results.getCraneMetrics()) {
      // A crane counts 1 or 0, never more.
      readyMoves += craneMetric.getFirstMoveReady() ? 1.0 : 0.0;
    }
    return readyMoves;
  }
}
