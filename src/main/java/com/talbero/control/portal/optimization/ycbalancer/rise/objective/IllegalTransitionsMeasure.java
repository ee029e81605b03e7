/*
 * Objective measure whose value is the illegal transition count already stored in the solution's
 * YcBalancerResults; it does no counting itself.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * Measures the number of illegal block-to-block transitions made by cranes in a solution.
 *
 * @see IllegalTransitionsMeasureSaTestSuite
 * 
 */
public class IllegalTransitionsMeasure extends AbstractMeasure {

    public static final TypedKey<Integer> KEY = TypedKey.integerKey("illegal transitions");


    public IllegalTransitionsMeasure() {
        // No bounds are set here, so the suggested bounds stay at negative and positive infinity,
        // as the test suite expects.
        super(KEY, MeasureType.INTEGER_EXACT);
    }

    @Override
    public double evaluate(Solution inSolution) {
        // A solution whose results are not YcBalancerResults fails here with a ClassCastException.
        YcBalancerResults results = (YcBalancerResults)inSolution.getResults();
        return results.getIllegalTransitions();
    }
}
