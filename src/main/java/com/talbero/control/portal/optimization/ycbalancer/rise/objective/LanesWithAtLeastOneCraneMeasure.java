/*
 * Objective measure that reports, for a solution, the number of lanes holding at least one crane,
 * read from the crane distribution in its YcBalancerResults. The bounds are fixed at construction
 * from the problem data. The lower bound is 0. The upper bound is the smaller of the lane and
 * crane counts, raised to at least 1, times DemandTimeFrame.count().
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerLane;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class LanesWithAtLeastOneCraneMeasure extends AbstractMeasure {

  public static final TypedKey<Integer> KEY = TypedKey.integerKey("number of lanes with at least one crane");

  //======================================
  // Member variables
  //======================================
  private final IYcBalancerLane[] _lanes;

  public LanesWithAtLeastOneCraneMeasure(YcBalancerProblemData inData) {
    super(KEY, MeasureType.INTEGER_EXACT);
    setLowerBound(0.0);
    int multiplier = Math.min(inData.getLaneCount(), inData.getCraneCount());
    // Raising the multiplier to 1 keeps the upper bound above the lower bound of 0 when there are
    // no lanes or no cranes. Example: two lanes and three cranes give min(2, 3) = 2, times six
    // frames = 12, as the test suite expects.
    multiplier = Math.max(multiplier, 1);
    setUpperBound(multiplier * DemandTimeFrame.count());
    _lanes = inData.getLanes();
  }

  @Override
  public double evaluate(Solution inSolution) {
    // The cast fails with a ClassCastException if the solution's results are not
    // YcBalancerResults.
    YcBalancerResults results  = (YcBalancerResults) inSolution.getResults();
    return results.getCraneDistribution().getLanesWithAtLeastOneCrane();
  }
}
