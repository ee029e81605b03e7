/*
 * Totals the repositions across all cranes from the per-crane metrics in the solution results. The
 * lower bound is 0. With one crane the upper bound is 1. Otherwise it is the job count times the
 * number of other cranes, capped at REPOSITION_UPPER_BOUND.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneMetrics;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class RepositionCountMeasure extends AbstractMeasure {
  public static final TypedKey<Integer> KEY = TypedKey.integerKey("total number of repositions across all cranes");
  /**
   * Caps how many other cranes the upper bound assumes a job may involve.
   */
  protected static final int REPOSITION_UPPER_BOUND = 3;

  public RepositionCountMeasure(YardCraneProblemData inProblemData) {
    super(KEY, MeasureType.INTEGER_EXACT);
    setLowerBound(0.0);
    // For example, 3 cranes give min(3, 2) = 2, and 5 cranes give min(3, 4) = 3.
    int cranes = Math.min(REPOSITION_UPPER_BOUND, inProblemData.getCraneCount() - 1);
    if (cranes == 0) {
      setUpperBound(1.0); // there is one crane, which will not reposition, which achieves the single minimum bound
    } else {
      // For 3 jobs and 3 cranes this is 3 * 2 = 6.
      setUpperBound(inProblemData.getJobCount() * cranes);
    }
  }

  @Override
  public double evaluate(Solution inSolution) {
    int repositionCount = 0;
    YardCraneResults results = (YardCraneResults) inSolution.getResults();
    for (YardCraneMetrics metrics : results.getCraneMetrics()) {
      // The sum comes from each crane's metric; the measure counts no moves itself.
      repositionCount += metrics.getRepositionCount();
    }
    return repositionCount;
  }
}
