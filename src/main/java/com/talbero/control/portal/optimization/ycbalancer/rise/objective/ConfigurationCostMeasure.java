/*
 * Reports the configuration cost already computed in a solution's results as the measure's value.
 * The constructor bounds it between 0 and the model's maximum expected transitions times the
 * largest single transition cost from the model's configuration costs.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.control.portal.optimization.ycbalancer.model.transitions.IYcTransitionCosts;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class ConfigurationCostMeasure extends AbstractMeasure {
    public static final TypedKey<Long> KEY = TypedKey.longKey("configuration cost");

    public ConfigurationCostMeasure(YcBalancerProblemData inData) {
        super(KEY, MeasureType.LONG_EXACT);
        IYcTransitionCosts costs = inData.getModel().getConfigurationCosts();
        setLowerBound(0);
        // Each expected transition is assumed to cost at most the maximum transition cost, so
        // their product covers every reachable total.
        setUpperBound(inData.getMaxExpectedTransitions() * costs.getMaxTransitionCost());
    }

    @Override
    public double evaluate(Solution inSolution) {
        YcBalancerResults results = inSolution.getResults();
        return results.getConfigurationCost();
    }
}
