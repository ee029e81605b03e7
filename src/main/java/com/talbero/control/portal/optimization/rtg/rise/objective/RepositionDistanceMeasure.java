/*
 * Totals the reposition distance across all cranes from the per-crane metrics in the solution
 * results. With one crane the upper bound is 1. Otherwise it is the reposition count capped the
 * same way as in the count measure, times half the lane length. The total is summed as a long and
 * returned as a double.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneMetrics;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class RepositionDistanceMeasure extends AbstractMeasure {
  public static final TypedKey<Integer> KEY = TypedKey.integerKey("total distance of repositions across all cranes");

  public RepositionDistanceMeasure(YardCraneProblemData inProblemData) {
    super(KEY, MeasureType.INTEGER_EXACT);
    setLowerBound(0.0);

    // The literal 3 matches RepositionCountMeasure.REPOSITION_UPPER_BOUND, so the two measures cap
    // the count alike.
    int cranes = Math.min(3, inProblemData.getCraneCount() - 1);
    if (cranes == 0) {
      setUpperBound(1.0); // there is one crane, which will not reposition, which achieves the single minimum bound
    } else {
      // The resource must be a Long, or the cast throws; a null value throws when unboxed. The
      // halving uses integer division, so a lane of 6001 cm gives 3000.
      long maxRepositionDistance = (Long) inProblemData.getModel().findResource(IRtgModel.LANE_LENGTH_CM) / 2L;
      int maxRepositionCount = cranes * inProblemData.getJobCount();
      // For example, 2 cranes, 3 jobs and a 6000 cm lane give 1 * 3 * 3000 = 9000.
      setUpperBound(maxRepositionCount * maxRepositionDistance);
    }
  }

  @Override
  public double evaluate(Solution inSolution) {
    // The total is kept as a long so that many large distances are summed without int overflow.
    long repositionDistance = 0;
    YardCraneResults results = (YardCraneResults) inSolution.getResults();
    for (YardCraneMetrics metrics : results.getCraneMetrics()) {
      repositionDistance += metrics.getRepositionDistance();
    }
    return repositionDistance;
  }
}
