/*
 * Reports how many times cranes move onto an idle block, reading the count already computed in the
 * solution's idle transitions. The constructor bounds it between 0 and the crane count times one
 * less than the number of demand time frames.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class ChangeToIdleBlockMeasure extends AbstractMeasure {
    public static final TypedKey<Double> KEY = TypedKey.doubleKey("crane moves to idle block");

    public ChangeToIdleBlockMeasure(YcBalancerProblemData inData) {
        super(KEY, MeasureType.DOUBLE);
        setLowerBound(0.0);
        // One transition per crane is allowed between each pair of adjacent time frames; the tests
        // expect 5 for one crane and 10 for two.
        setUpperBound(inData.getModel().getCranes().size() * (DemandTimeFrame.count() -1));
    }

    @Override
    public double evaluate(Solution inSolution) {
        YcBalancerResults res = inSolution.getResults();
        return res.getIdleTransitions();
    }
}
