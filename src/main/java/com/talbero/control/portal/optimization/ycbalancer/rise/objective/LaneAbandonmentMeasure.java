/*
 * Counts, for each lane, the frames in which its crane count falls to zero from a non-zero value
 * while one of its blocks has a cumulative deficit at that frame. evaluate walks the lanes from
 * the problem data and reads their per-frame crane counts from the solution's CraneDistribution.
 * It then asks isAnyDeficit about the coverage of each lane's blocks.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverage;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerLane;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.CraneDistribution;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * Counts lane abandonments in a solution.  A lane is abandoned each time its crane count drops to zero while one of
 * its blocks has a cumulative deficit.
 *
 * @see LaneChangeCountMeasure
 * @see LaneAbandonmentMeasureSaTestSuite
 *
 */
public class LaneAbandonmentMeasure extends AbstractMeasure {

    public static final TypedKey<Integer> KEY = TypedKey.integerKey("number of abandoned lanes");

    /**
     * Supplies the lanes walked by evaluate.
     */
    final YcBalancerProblemData _data;

    /**
     * The upper bound allows one abandonment per lane in each pair of demand time frames.
     *
     * @param inData  problem data
     */
    public LaneAbandonmentMeasure(YcBalancerProblemData inData) {
        super(KEY, MeasureType.INTEGER_EXACT);
        setLowerBound(0.0);
        // Integer division rounds an odd frame count down. The test suite expects 3 for one lane
        // and 6 for two.
        setUpperBound(inData.getLaneCount() * (DemandTimeFrame.count() / 2));

        _data = inData;
    }

    @Override
    public double evaluate(Solution inSolution) {
        YcBalancerResults results = (YcBalancerResults)inSolution.getResults();
        CraneDistribution craneDistribution = results.getCraneDistribution();
        int measureValue = 0;
        int tMax = DemandTimeFrame.count();
        int prevCount;

        for (IYcBalancerLane lane : _data.getLanes()) {
            int[] cranesInLane = craneDistribution.getCranesInLane(lane.getIndex());
            // Starting from the lane's initial count lets a drop to zero in T0 count as well.
            prevCount = lane.getInitialCraneCount();

            for (int t = 0; t < tMax; t++) {
                // Only a drop counts. A lane that was already empty, or still holds cranes, just
                // carries its count forward, so an empty stretch costs at most one abandonment and
                // the lane is re-armed once cranes return.
                if (prevCount == 0 || cranesInLane[t] != 0) {
                    prevCount = cranesInLane[t];
                    continue;
                }

                if (isAnyDeficit(results, lane, t)) {
                    measureValue += 1;
                }

                prevCount = 0;
            }
        }

        return measureValue;
    }


    /**
     * Returns at the first block of the lane whose coverage shows a cumulative deficit at inTime;
     * a lane with no blocks yields false.
     */
    protected boolean isAnyDeficit(YcBalancerResults inResults, IYcBalancerLane inLane, int inTime) {
        for (IYcBalancerBlock b : inLane.getBlocks()) {
            IBlockCoverage coverage = inResults.getCoverage(b);
            if (coverage.hasCumulativeDeficit(inTime)) {
                return true;
            }
        }
        return false;
    }
}
