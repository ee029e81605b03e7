/*
 * Scores a solution by how many blocks hold at least one crane, taken from the crane distribution
 * in its YcBalancerResults and summed over time frames. The constructor caps the upper bound at
 * min(blocks, cranes) per frame times the number of frames, so a yard with spare blocks and one
 * with spare cranes each get a tight bound.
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
 * Counts number of blocks covered by at least one crane.
 */
public class BlocksWithAtLeastOneCraneMeasure extends AbstractMeasure {

    public static final TypedKey<Integer> KEY = TypedKey.integerKey("number of blocks with at least one crane");

    /**
     * Constructor
     *
     * @param inData problem data
     */
    public BlocksWithAtLeastOneCraneMeasure(YcBalancerProblemData inData) {
        super(KEY, MeasureType.INTEGER_EXACT);
        setLowerBound(0.0);

        // In any frame the covered blocks can number no more than the blocks and no more than the
        // cranes, because each crane is placed in one block. For example, four cranes on a yard
        // with at least four blocks give 4 × 6 = 24.
        int multiplier = Math.min(inData.getBlockCount(), inData.getCraneCount());
        // With zero cranes the min would be 0, making the upper bound equal the lower bound of 0.
        // Raising it to 1 keeps the range from 0 to the frame count.
        multiplier = Math.max(multiplier, 1); // we'll get some confused objectives if the problem contains no cranes
        setUpperBound(multiplier * DemandTimeFrame.count());
    }

    @Override
    public double evaluate(final Solution inSolution) {
        final YcBalancerResults results = (YcBalancerResults)inSolution.getResults();
        // The value is a total over all frames, not a count for one frame. Four cranes parked at
        // A1 evaluate to 6: one block in each of six frames.
        return results.getCraneDistribution().getBlocksWithAtLeastOneCrane();
    }
}
