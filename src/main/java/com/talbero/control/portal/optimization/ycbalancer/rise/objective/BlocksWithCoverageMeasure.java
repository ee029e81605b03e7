/*
 * Counts the blocks that have non-zero coverage in a solution by reading the figure already
 * computed in the solution's results. The constructor fixes the search bounds once from the
 * problem data: a lower bound of 0, and an upper bound equal to the smaller of the block and crane
 * counts times the number of demand time frames.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class BlocksWithCoverageMeasure extends AbstractMeasure {
    public static final TypedKey<Integer> KEY = TypedKey.integerKey("number of blocks with coverage");

    private final int _nBlocks;

    public BlocksWithCoverageMeasure(YcBalancerProblemData inData) {
        super(KEY, MeasureType.INTEGER_EXACT);
        _nBlocks = inData.getBlockCount();
        setLowerBound(0.0);
        // With 3 blocks and 5 cranes the multiplier is 3, because no more blocks can be covered at
        // once than there are cranes or blocks.
        int multiplier = Math.min(inData.getBlockCount(), inData.getCraneCount());
        // The clamp to 1 keeps the upper bound at least one time-frame count when there are no
        // blocks or no cranes, so the bound range is never zero.
        multiplier = Math.max(multiplier, 1);

        setUpperBound(multiplier * DemandTimeFrame.count());
    }

    @Override
    public double evaluate(Solution inSolution) {
        YcBalancerResults results = inSolution.getResults();
        return results.getBlocksWithNonZeroCoverage();
    }
}
