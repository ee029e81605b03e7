/*
 * Objective measure that returns the on-time coverage already computed in a solution's
 * YcBalancerResults, bounded by 0 and the model's total demand. The constructor keeps the problem
 * data in a public field, while evaluate reads only the solution.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * Measures the demand covered on time, bounded by the total demand.
 */
public class OnTimeCoverageMeasure extends AbstractMeasure {

  public static final TypedKey<Double> KEY = TypedKey.doubleKey("on time coverage");
  
  //======================================
  // Member variables
  //======================================
  public final YcBalancerProblemData _problemData;

  public OnTimeCoverageMeasure(YcBalancerProblemData inData) {
    super(KEY, MeasureType.DOUBLE);
    _problemData = inData;
    setLowerBound(0.0);
    // The floor of 1.0 gives an upper bound of 1 for a model without demand, while two 5-unit
    // sources give 10.
    setUpperBound(Math.max(inData.getModel().getDemandValues().getTotalDemand(), 1.0));
  }

  @Override
  public double evaluate(Solution inSolution) {
    // The cast fails with a ClassCastException if the solution's results are not
    // YcBalancerResults.
    YcBalancerResults results = (YcBalancerResults) inSolution.getResults();
    return results.getOnTimeCoverage();
  }

}
