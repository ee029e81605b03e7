/*
 * Finds the largest shortfall of coverage against demand over all blocks in a solution. The
 * constructor keeps the problem data so that evaluate can walk its blocks, and sets the bounds
 * from the largest cumulative demand up to the last time frame over all blocks. Evaluate compares
 * each block's total demand with its total coverage from the solution's results and keeps the
 * largest positive difference, never going below 0.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Arrays;

public class GreatestBlockDeficitMeasure extends AbstractMeasure {
    public static final TypedKey<Double> KEY = TypedKey.doubleKey("greatest single block deficit");

    /**
     * Held so that evaluate can walk the same block array that the constructor used for the
     * bounds.
     */
    final YcBalancerProblemData _problemData;

    public GreatestBlockDeficitMeasure(YcBalancerProblemData inData) {
        super(KEY, MeasureType.DOUBLE);
        _problemData = inData;
        // The largest cumulative demand at the last time frame over all blocks gives the greatest
        // possible deficit; an empty block array gives 0.0.
        double maxDemand = Arrays.stream(inData.getBlocks())
                .map(IYcBalancerBlock::getDemand)
                .map(inDemand -> inDemand.getCumulativeDemand(DemandTimeFrame.lastTimeFrame().ordinal()))
                .max(Double::compareTo).orElse(0.0);
        setLowerBound(0.0);
        // The floor of 1.0 keeps the bound range non-zero when no block has demand.
        setUpperBound(Math.max(maxDemand, 1.0));
    }

    @Override
    public double evaluate(Solution inSolution) {
        YcBalancerResults results = inSolution.getResults();
        // Starting at 0.0 means blocks covered beyond their demand, whose deficit is negative,
        // never lower the result: demand 3 with coverage 5 gives -2 and is ignored, while demand 4
        // with coverage 1 gives 3.
        double greatestDeficit = 0.0;
        for (IYcBalancerBlock block: _problemData.getBlocks()) {
            double totalCoverage = results.getCoverage(block).getTotalCoverage();
            double totalDemand = block.getDemand().getTotalDemand();
            double blockDeficit = totalDemand - totalCoverage;
            if (greatestDeficit < blockDeficit) {
                greatestDeficit = blockDeficit;
            }
        }
        return greatestDeficit;
    }
}
