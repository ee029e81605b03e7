/*
 * Fills a block coverage by greedily matching each time frame's crane capacity against outstanding
 * demand, earliest demand first. computeCoverage first clears the coverage, which reloads its
 * deficits with full demand. It then lowers those deficits in place, so afterwards getDeficits
 * reports the demand left uncovered.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class BasicCoverageFunction implements IBlockCoverageFunction
{
    private final IBlockDemand _demand;


    public BasicCoverageFunction(IBlockDemand inDemand)
    {
        _demand = Preconditions.checkNotNull(inDemand);
    }

    @Override
    public IBlockDemand getBlockDemand() { return _demand; }


    @Override
    public void computeCoverage(IBlockCoverage inCoverage, double[] inCraneCapacity)
    {
        inCoverage.clear();
        double[] remainingDemand = inCoverage.getDeficits();
        // Works on a copy, so the caller's capacity array is left unchanged.
        double[] remainingCapacity = Arrays.copyOf(inCraneCapacity, inCraneCapacity.length);

        // greedily assign each time frame's capacity to the earliest outstanding demand
        int n = DemandTimeFrame.count();
        for (int colTimeFrame = 0; colTimeFrame < n; colTimeFrame++)
        {
            for (int rowTimeFrame = 0; rowTimeFrame <= colTimeFrame; rowTimeFrame++)
            {
                double maxAllowedCoverage = _demand.getMaxAllowedCoverage(rowTimeFrame, colTimeFrame);
                double availableCapacity = Math.min(maxAllowedCoverage, remainingCapacity[colTimeFrame]);
                // Example: 4 allowed, 6 capacity left and 3 demand left gives 3, which leaves 3
                // capacity for later demand frames.
                double coverage = Math.min(availableCapacity, remainingDemand[rowTimeFrame]);

                // Amounts of 1e-06 or less are skipped, so they set no coverage and no flag bit.
                if (coverage > 1e-06)
                {
                    inCoverage.setCoverage(rowTimeFrame, colTimeFrame, coverage);
                    remainingCapacity[colTimeFrame] -= coverage;
                    remainingDemand[rowTimeFrame] -= coverage;
                }
            }
        }
    }
}
