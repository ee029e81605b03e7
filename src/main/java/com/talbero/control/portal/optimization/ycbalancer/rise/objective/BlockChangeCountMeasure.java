/*
 * Scores a solution by how many block transitions its cranes make over the horizon, reading the
 * count already stored in its YcBalancerResults. The constructor sets the bounds the objective
 * scales with: from 0 up to crane count times time frame count.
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
 * Measure calculates the penalty for how many times the cranes change assignments during the horizon.
 */
public class BlockChangeCountMeasure extends AbstractMeasure {

    public static final TypedKey<Integer> KEY = TypedKey.integerKey("number of block changes");

    /**
     * Constructor
     *
     * @param inData problem data
     */
    public BlockChangeCountMeasure(YcBalancerProblemData inData) {
        super(KEY, MeasureType.INTEGER_EXACT);
        setLowerBound(0.0);
        // One crane in a six-frame horizon gives an upper bound of 1 × 6 = 6, and two cranes give
        // 12.
        setUpperBound(inData.getCraneCount() * DemandTimeFrame.count());
    }

    @Override
    public double evaluate(final Solution inSolution) {
        // The cast is unchecked, so the solution's results must be YcBalancerResults or a
        // ClassCastException is thrown.
        return ((YcBalancerResults)inSolution.getResults()).getBlockTransitions();
    }
}
