/*
 * Unit tests for BasicCoverageFunction, which spreads each time frame's block demand over crane
 * capacity in its own frame or in later frames. Each test builds a MaxBlockDemand for one block
 * and wraps it in the function. It then creates a BasicBlockCoverage from the function's demand
 * and calls computeCoverage with a per-frame capacity array. The checks cover per-pair coverage,
 * coverage during a frame and the remaining deficits. The cases show that uncovered demand moves
 * forward, earlier demand takes shared capacity first, a per-pair cap limits coverage, and tiny
 * rounding remainders are dropped.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Arrays;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class BasicCoverageFunctionSaTestSuite extends BaseN4Test {

    /**
     * One demand value per time frame index 0 to 5, shared by the tests that don't build their own
     * demand.
     */
    static final double[] DEMAND = new double[]{
            3d, 2d, 1d, .5, .25, .125
    };

    /**
     * Priority per time frame, passed to MaxBlockDemand together with a demand array; several
     * frames have zero priority.
     */
    static final double[] PRIORITY = new double[]{
            3d, 0d, 1d, .5, 0d, 0d
    };

    /**
     * Builds the function over block B of a YardModelFactory test yard; each call creates new
     * demand and function objects, so tests share no state.
     */
    static BasicCoverageFunction createCoverageFunction(double[] inDemand, double[] inPriority) {
        IBlock block = YardModelFactory.oneTranstainerBlockWithoutTz().block("B");
        IBlockDemand demand = new MaxBlockDemand(block, inDemand, inPriority);
        return new BasicCoverageFunction(demand);
    }

    @Test
    public void testGetBlockDemand() {
        BasicCoverageFunction function = createCoverageFunction(DEMAND, PRIORITY);

        // getDemandCopy must hand out a new array on each call, so two calls are not the same
        // object, while the contents still match DEMAND exactly.
        double[] copy = function.getBlockDemand().getDemandCopy();
        Assert.assertNotSame(copy, function.getBlockDemand().getDemandCopy());
        Assert.assertArrayEquals(DEMAND, copy, 0);
    }

    @Test
    public void testComputeCoverageZeroCapacity() {
        BasicCoverageFunction function = createCoverageFunction(DEMAND, PRIORITY);

        // A zero-filled array sized to the number of time frames gives no capacity anywhere, so
        // every frame's demand must come back unchanged as deficit.
        final double[] craneCapacity = new double[DemandTimeFrame.count()];
        BasicBlockCoverage coverage = new BasicBlockCoverage(function.getBlockDemand());
        function.computeCoverage(coverage, craneCapacity);

        Assert.assertArrayEquals(DEMAND, coverage.getDeficits(), 0d);

        for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
            Assert.assertFalse(coverage.hasAnyCoverageDuring(t.ordinal()));
        }
    }

    @Test
    public void testComputeCoverageFullCapacity() {
        BasicCoverageFunction function = createCoverageFunction(DEMAND, PRIORITY);

        double[] craneCapacity = new double[]{5d, 5d, 5d, 5d, 5d, 5d};
        BasicBlockCoverage coverage = new BasicBlockCoverage(function.getBlockDemand());
        // The coverage is prefilled with random values, so the exact checks below only pass if
        // computeCoverage replaces whatever the coverage held before.
        BasicBlockCoverageSaTestSuite.fillWithRandom(coverage);
        function.computeCoverage(coverage, craneCapacity);

        // crane capacity for each time frame exceeds the demand of that time frame.  Expect that all demand of each time
        // frame is covered during itself
        for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
            Assert.assertEquals(DEMAND[t.ordinal()], coverage.getCoverageDuring(t.ordinal()), 0d);
            Assert.assertEquals(DEMAND[t.ordinal()], coverage.getCoverage(t.ordinal(), t.ordinal()), 0d);
        }

        // With every frame covering its own demand, the deficits must equal a fresh all-zero array
        // of frame-count length.
        Assert.assertArrayEquals(new double[DemandTimeFrame.count()], coverage.getDeficits(), 0d);
    }

    @Test
    public void testCoverageOverflowFromT0() {
        double[] demand = new double[]{10, 7, 0, 0, 0, 0};
        double[] priority = new double[]{10, 7, 0, 0, 0, 0};
        double[] capacity = new double[]{0, 1, 1, 1, 10, 1};

        BasicCoverageFunction function = createCoverageFunction(demand, priority);
        BasicBlockCoverage coverage = new BasicBlockCoverage(function.getBlockDemand());
        BasicBlockCoverageSaTestSuite.fillWithRandom(coverage);
        function.computeCoverage(coverage, capacity);

        // T0 has no capacity of its own, so its demand is covered during later time frames
        Assert.assertEquals(0, coverage.getCoverage(0, 0), 0);
        // Trace: T0 needs 10 and has no capacity of its own, so it takes the single unit of T1, T2
        // and T3, then 7 of T4's 10, for a total of 10 and no deficit.
        Assert.assertEquals(1, coverage.getCoverage(0, 1), 0);
        Assert.assertEquals(1, coverage.getCoverage(0, 2), 0);
        Assert.assertEquals(1, coverage.getCoverage(0, 3), 0);
        Assert.assertEquals(7, coverage.getCoverage(0, 4), 0);
        Assert.assertEquals(0, coverage.getCoverage(0, 5), 0);
        Assert.assertEquals(0, coverage.getDeficit(0), 0);
        Assert.assertEquals(0, coverage.getCoverageDuring(0), 0);

        // T1 is under-covered
        Assert.assertEquals(3, coverage.getDeficit(1), 0);
        Assert.assertEquals(0, coverage.getCoverage(1, 1), 0);
        Assert.assertEquals(0, coverage.getCoverage(1, 2), 0);
        Assert.assertEquals(0, coverage.getCoverage(1, 3), 0);
        Assert.assertEquals(3, coverage.getCoverage(1, 4), 0);

        Assert.assertEquals(1, coverage.getCoverage(1, 5), 0);
    }

    @Test
    public void testComputeCoverageOverflow() {
        BasicCoverageFunction function = createCoverageFunction(DEMAND, PRIORITY);

        // Trace with DEMAND: t0 needs 3 and gets 2.5 in t0 plus .5 in t1. t1's own 2 fills the
        // rest of t1's 2.5. t2 has no capacity, so its 1 moves to t3 and fills it. That pushes
        // t3's .5 into t4 beside t4's own .25, and t5's 1 covers its .125.
        double[] craneCapacity = new double[]{2.5d, 2.5d, 0, 1d, 2d, 1d};
        BasicBlockCoverage coverage = new BasicBlockCoverage(function.getBlockDemand());
        function.computeCoverage(coverage, craneCapacity);

        // t0 is covered entirely
        Assert.assertEquals(2.5, coverage.getCoverage(0, 0), 0d);
        Assert.assertEquals(0d, coverage.getDeficit(0), 0d);
        Assert.assertEquals(2.5, coverage.getCoverageDuring(0), 0d);

        // the rest of t0's demand is covered during t1
        Assert.assertEquals(.5, coverage.getCoverage(0, 1), 0d);
        Assert.assertEquals(2d, coverage.getCoverage(1, 1), 0d);
        Assert.assertEquals(2.5, coverage.getCoverageDuring(1), 0d);
        Assert.assertEquals(0d, coverage.getDeficit(1), 0d);

        // t2 has no capacity, so nothing gets covered during it
        Assert.assertEquals(0d, coverage.getCoverageDuring(2), 0d);
        Assert.assertEquals(0d, coverage.getDeficit(2), 0d);

        // t2's demand is covered during t3
        Assert.assertEquals(1d, coverage.getCoverage(2, 3), 0d);
        Assert.assertEquals(0d, coverage.getCoverage(3, 3), 0d);
        Assert.assertEquals(1d, coverage.getCoverageDuring(3), 0d);
        Assert.assertEquals(0d, coverage.getDeficit(3), 0d);

        // t3's demand is covered during t4
        Assert.assertEquals(.5, coverage.getCoverage(3, 4), 0);
        Assert.assertEquals(.25, coverage.getCoverage(4, 4), 0d);
        Assert.assertEquals(.75, coverage.getCoverageDuring(4), 0d);
        Assert.assertEquals(0d, coverage.getDeficit(4), 0d);

        // t5 covers its own demand
        Assert.assertEquals(.125, coverage.getCoverage(5, 5), 0d);
        Assert.assertEquals(0d, coverage.getDeficit(5), 0d);
    }

    @Test
    public void testSetCoverageChecksTolerance() {
        // Only 5e-7 of t0's demand is left after t0 covers 5, which is below the coverage
        // tolerance, so t1's spare capacity must not pick it up.
        final double tinyValue = 0.0000005;
        final double[] demand = new double[]{tinyValue + 5, 0d, 0d, 0d, 0d, 0d};
        final double[] capacity = new double[]{5, 5, 0d, 0d, 0d, 0d};
        final BasicCoverageFunction function = createCoverageFunction(demand, PRIORITY);
        final BasicBlockCoverage coverage = new BasicBlockCoverage(function.getBlockDemand());

        function.computeCoverage(coverage, capacity);

        Assert.assertEquals(5, coverage.getCoverage(0, 0), 0);
        // Coverage of t0 from t1 must be exactly zero, and the frame mask must equal 1, meaning
        // only t0 has coverage.
        Assert.assertEquals(0, coverage.getCoverage(0, 1), 0);
        // With negligible numerical error, t1 should either not be included in the mask, or - if it is included - is zero.
        Assert.assertEquals(1L, coverage.getTimeFramesWithCoverage());
    }

    @Test
    public void testComputeCoverageOverflowLastTimeFrame() {
        double[] demand = new double[]{
                1, 2, 3, 4, 5, 6
        };

        double[] priority = new double[]{
                1, 2, 3, 4, 5, 6
        };

        // All capacity sits in the last frame. Its 12 units go in frame order: 1+2+3+4 = 10 for
        // frames 0 to 3, the remaining 2 for frame 4 (deficit 3), and none for frame 5 (deficit
        // 6).
        double[] capacity = new double[]{
                0, 0, 0, 0, 0, 12
        };
        BasicCoverageFunction function = createCoverageFunction(demand, priority);
        BasicBlockCoverage coverage = new BasicBlockCoverage(function.getBlockDemand());
        function.computeCoverage(coverage, capacity);

        Assert.assertEquals(1d, coverage.getCoverage(0, 5), 0d);
        Assert.assertEquals(2d, coverage.getCoverage(1, 5), 0d);
        Assert.assertEquals(3d, coverage.getCoverage(2, 5), 0d);
        Assert.assertEquals(4d, coverage.getCoverage(3, 5), 0d);
        Assert.assertEquals(2d, coverage.getCoverage(4, 5), 0d);
        Assert.assertEquals(0d, coverage.getCoverage(5, 5), 0d);

        Assert.assertEquals(3d, coverage.getDeficit(4), 0d);
        Assert.assertEquals(6d, coverage.getDeficit(5), 0d);
    }

    @Test
    public void testMaxAllowedCoverage() {
        // test that coverage does not exceed max allowed capacity
        double maxAllowedCoverage = 1;
        double[] demand = new double[]{20, 20, 20, 20, 20, 20};
        double[] priority = new double[]{20, 20, 20, 20, 20, 20};
        // Capacity equals demand in every frame, so only the per-pair cap can hold coverage back.
        double[] capacity = Arrays.copyOf(demand, demand.length);

        IBlock block = YardModelFactory.oneTranstainerBlockWithoutTz().block("B");

        // Overrides the cap so that no demand frame can take more than 1 from any single coverage
        // frame.
        IBlockDemand blockDemand = new MaxBlockDemand(block, demand, PRIORITY) {
            @Override
            public double getMaxAllowedCoverage(int inDemandTimeFrame, int inCoverageTimeFrame) {
                return maxAllowedCoverage;
            }
        };
        BasicCoverageFunction function = new BasicCoverageFunction(blockDemand);
        BasicBlockCoverage coverage = new BasicBlockCoverage(function.getBlockDemand());
        function.computeCoverage(coverage, capacity);

        // Demand of frame k can be covered in frames k to 5, that is 6 - k frames at 1 each: frame
        // 0 gets 6 of 20, leaving 14, and frame 5 gets 1, leaving 19.
        Assert.assertEquals(14, coverage.getDeficit(0), 0);
        Assert.assertEquals(15, coverage.getDeficit(1), 0);
        Assert.assertEquals(16, coverage.getDeficit(2), 0);
        Assert.assertEquals(17, coverage.getDeficit(3), 0);
        Assert.assertEquals(18, coverage.getDeficit(4), 0);
        Assert.assertEquals(19, coverage.getDeficit(5), 0);

        // each own time frame is at max capacity
        for (DemandTimeFrame demandTimeFrame : DemandTimeFrame.VALUES) {
            for (DemandTimeFrame coverageTimeFrame : demandTimeFrame.andLater()) {
                Assert.assertEquals(maxAllowedCoverage,
                        coverage.getCoverage(demandTimeFrame.ordinal(), coverageTimeFrame.ordinal()), 0);
            }
        }
    }

    /**
     * Builds the function over a strict EasyMock block replayed with no expectations, so any call
     * the code makes on the block fails the test.
     */
    @Deprecated
    BasicCoverageFunction createCoverageFunction() {
        IBlock block = EasyMock.createStrictMock(IBlock.class);
        EasyMock.replay(block);
        MaxBlockDemand demand = new MaxBlockDemand(block, DEMAND, PRIORITY);
        return new BasicCoverageFunction(demand);
    }

}
