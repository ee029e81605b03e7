/*
 * Reports the travel cost already stored in a solution's results as an exact long measure under
 * KEY. The constructor fixes the bounds once from the problem data, and evaluate only casts and
 * reads, so solutions must carry YcBalancerResults.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.control.portal.optimization.ycbalancer.model.transitions.IYcTransitionCosts;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * Measure for total cost of transitions. Good solutions will have a small total cost, good moves will decrease the cost.
 */
public class TravelCostMeasure extends AbstractMeasure {

	public static final TypedKey<Long> KEY = TypedKey.longKey("travel cost");

	public TravelCostMeasure(YcBalancerProblemData inData) {
		super(KEY, MeasureType.LONG_EXACT);
		IYcTransitionCosts travelCosts = inData.getModel().getTravelCosts();
		setLowerBound(0);
		// Worst case: every expected transition costs the maximum, e.g. 10 transitions at a
		// maximum cost of 111 give an upper bound of 1110.
		setUpperBound(inData.getMaxExpectedTransitions() * travelCosts.getMaxTransitionCost());
	}

	@Override
	public double evaluate(Solution inSolution) {
		YcBalancerResults results = (YcBalancerResults) inSolution.getResults();
		return results.getTravelCost();
	}

}
