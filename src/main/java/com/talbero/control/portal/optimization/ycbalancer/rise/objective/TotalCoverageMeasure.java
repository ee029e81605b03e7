/*
 * Objective measure that returns the total coverage already computed in a solution's
 * YcBalancerResults. It is bounded by 0 below and by the model's total demand above.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class TotalCoverageMeasure extends AbstractMeasure {

  public static final TypedKey<Double> KEY = TypedKey.doubleKey("total coverage");
  
  //======================================
  // Member variables
  //======================================
  public final YcBalancerProblemData _problemData;
  public TotalCoverageMeasure(YcBalancerProblemData inData) {
    super(KEY, MeasureType.DOUBLE);
    _problemData = inData;
    setLowerBound(0.0);
    // Math.max with 1.0 keeps the upper bound at 1 when total demand is 0, so the range never
    // collapses to [0, 0].
    setUpperBound(Math.max(inData.getModel().getDemandValues().getTotalDemand(), 1.0));
  }

  @Override
  public double evaluate(Solution inSolution) {
    // The cast fails with a ClassCastException if the solution's results are not
    // YcBalancerResults.
    YcBalancerResults results = (YcBalancerResults) inSolution.getResults();
    return results.getTotalCoverage();
  }
}
