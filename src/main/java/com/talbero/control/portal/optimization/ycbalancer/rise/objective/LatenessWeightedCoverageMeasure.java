/*
 * Objective measure that returns the lateness weighted coverage already computed in a solution's
 * YcBalancerResults. The constructor fixes its range from 0 up to the model's total demand.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * Measures the lateness weighted coverage of the demand, bounded by the total demand.
 */
public class LatenessWeightedCoverageMeasure extends AbstractMeasure {

  public static final TypedKey<Double> KEY = TypedKey.doubleKey("lateness weighted coverage");

  public LatenessWeightedCoverageMeasure(YcBalancerProblemData inData) {
    super(KEY, MeasureType.DOUBLE);
    setLowerBound(0.0);
    // Math.max with 1.0 keeps the upper bound at 1 when there is no demand, as the test suite
    // checks; with 20 units of demand the bound is 20.
    setUpperBound(Math.max(inData.getModel().getDemandValues().getTotalDemand(), 1.0));
  }

  @Override
  public double evaluate(Solution inSolution) {
    // The cast fails with a ClassCastException if the solution's results are not
    // YcBalancerResults.
    YcBalancerResults results = (YcBalancerResults) inSolution.getResults();
    return results.getLatenessWeightedCoverage();
  }

}
