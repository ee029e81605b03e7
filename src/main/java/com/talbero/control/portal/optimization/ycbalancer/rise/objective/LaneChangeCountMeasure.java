/*
 * Reports the lane transition count already computed in the solution's YcBalancerResults. Its
 * bounds are sized from the problem data's crane count.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * Calculates the total number of lane transitions found in a solution.
 *
 * @see LaneAbandonmentMeasure
 * 
 */
public class LaneChangeCountMeasure extends AbstractMeasure {

    public static final TypedKey<Integer> KEY = TypedKey.integerKey("number of lane changes");

    /**
     * Kept by the constructor; evaluate itself does not read it.
     */
    public final YcBalancerProblemData _problemData;

    public LaneChangeCountMeasure(YcBalancerProblemData inData) {
        super(KEY, MeasureType.INTEGER_EXACT);
        _problemData = inData;
        setLowerBound(0.0);
        // Allows each crane one change per pair of frames, and integer division drops an odd last
        // frame. For example, four cranes with a frame count of six or seven give 4 × 3 = 12.
        setUpperBound(inData.getCraneCount() * (DemandTimeFrame.count() / 2));
    }

    @Override
    public double evaluate(Solution inSolution) {
        YcBalancerResults results = (YcBalancerResults)inSolution.getResults();
        return results.getLaneTransitions();
    }
}
