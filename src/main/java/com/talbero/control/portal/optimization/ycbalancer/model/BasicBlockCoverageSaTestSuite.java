/*
 * Unit tests for BasicBlockCoverage, each built on an EasyMock demand. Most tests replay the mock
 * with no expected calls and verify it at the end, which proves the methods under test never call
 * the demand. The tests read and write package-private fields directly to set deficits and flags.
 * fillWithRandom fills every valid demand/coverage pair, the deficits and the flags, and the
 * clone, copy and total tests rely on it. Values are random on each run, so sums built in a
 * different order from the class are compared with small tolerances.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class BasicBlockCoverageSaTestSuite
{
    /**
     * Unseeded, so each run uses different numbers and a failure may not repeat with the same
     * values.
     */
    static final Random RANDOM = new Random();

    @Test
    public void testConstructor()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        // No calls are expected, so verify at the end proves the constructor leaves the demand
        // untouched.
        EasyMock.replay(demand);
        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);
        Assert.assertSame(demand, coverage._blockDemand);
        Assert.assertEquals(DemandTimeFrame.count(), coverage._lateCoverage.length);
        Assert.assertEquals(DemandTimeFrame.count(), coverage._coverage.length);
        EasyMock.verify(demand);
    }

    @Test
    public void testClear()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        // The stub fills the passed array with 1, so after clear every deficit must equal 1.
        demand.copyDemand(EasyMock.anyObject(double[].class));
        EasyMock.expectLastCall().andAnswer(() -> {
            double[] target = (double[]) EasyMock.getCurrentArguments()[0];
            Arrays.fill(target, 1d);
            return null;
        });
        EasyMock.replay(demand);

        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);
        // Random state first, so clear has non-zero values to reset.
        fillWithRandom(coverage);

        coverage.clear();

        for (DemandTimeFrame t1 : DemandTimeFrame.VALUES)
        {
            Assert.assertEquals(0d, coverage.getCoverageForDemandFrom(t1.ordinal()), 0d);
            for (DemandTimeFrame t2 : t1.andLater())
                Assert.assertEquals(0d, coverage.getCoverage(t1.ordinal(), t2.ordinal()), 0d);
        }
        for (DemandTimeFrame t : DemandTimeFrame.VALUES)
            Assert.assertEquals(1d, coverage.getDeficits()[t.ordinal()], 0d);
        // Flags reset to zero give a count of zero frames.
        Assert.assertEquals(0, coverage.getTimeFramesWithCoverage());

        EasyMock.verify(demand);
    }

    @Test
    public void testGetCoverage()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        // Values are queued in the same loop order the second loop reads them, so removing from
        // the front pairs each expected value with its cell.
        Deque<Double> values = new LinkedList<>();
        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);
        for (DemandTimeFrame t1 : DemandTimeFrame.VALUES)
        {
            for (DemandTimeFrame t2 : t1.andLater())
            {
                double d = RANDOM.nextDouble();
                coverage.setCoverage(t1.ordinal(), t2.ordinal(), d);
                values.add(d);
            }
        }
        for (DemandTimeFrame t1 : DemandTimeFrame.VALUES)
        {
            for (DemandTimeFrame t2 : t1.andLater())
            {
                double expected = values.removeFirst();
                Assert.assertEquals(expected,
                                    coverage.getCoverage(t1.ordinal(), t2.ordinal()),
                                    0d);
            }
        }

        EasyMock.verify(demand);
    }

    @Test
    public void testGetCoverageForDemandFrom()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);
        for (DemandTimeFrame t1 : DemandTimeFrame.VALUES)
        {
            double sum = 0d;
            for (DemandTimeFrame t2 : t1.andLater())
            {
                double d = RANDOM.nextDouble();
                sum += d;
                coverage.setCoverage(t1.ordinal(), t2.ordinal(), d);
                // The running sum is checked after every write; the class adds the row in the same
                // index order, and untouched cells add zero, so a tolerance of 0 holds.
                Assert.assertEquals(sum, coverage.getCoverageForDemandFrom(t1.ordinal()), 0d);
            }
        }

        EasyMock.verify(demand);
    }

    @Test
    public void testGetCumulativeCoverage()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        int lastTimeFrame = DemandTimeFrame.lastTimeFrame().ordinal();
        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);

        // 1 covered on time in frame 0, 10 from frame 0 covered in frame 1, 100 covered on time in
        // frame 1, and 1000 from frame 0 covered in the last frame.
        coverage.setCoverage(0, 0,  1d);
        coverage.setCoverage(0, 1, 10d);
        coverage.setCoverage(1, 1, 100d);
        coverage.setCoverage(0, lastTimeFrame, 1000d);
        // Cumulative through frame 0 is 1, through frame 1 is 1 + 10 + 100 = 111, and through the
        // last frame the 1000 is added for 1111.
        Assert.assertEquals(  1d, coverage.getCumulativeCoverage(0), 0d);
        Assert.assertEquals(111d, coverage.getCumulativeCoverage(1), 0d);
        Assert.assertEquals(1111, coverage.getCumulativeCoverage(lastTimeFrame), 0d);
    }

    @Test
    public void testGetCoverageDuring()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        int lastTimeFrame = DemandTimeFrame.lastTimeFrame().ordinal();
        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);

        coverage.setCoverage(0, 0,  1d);
        coverage.setCoverage(0, 1, 10d);
        coverage.setCoverage(1, 1, 100d);
        coverage.setCoverage(0, lastTimeFrame, 1000d);
        // Counted by the frame the coverage lands in: frame 1 gets 10 + 100 = 110, and the last
        // frame gets only 1000.
        Assert.assertEquals(   1d, coverage.getCoverageDuring(0), 0d);
        Assert.assertEquals( 110d, coverage.getCoverageDuring(1), 0d);
        Assert.assertEquals(1000d, coverage.getCoverageDuring(lastTimeFrame), 0d);
    }

    @Test
    public void testSafeClone()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);
        fillWithRandom(coverage);

        BasicBlockCoverage clone = coverage.safeClone();
        Assert.assertNotSame(coverage, clone);
        // The clone must hold its own arrays, not references to the source's arrays.
        assertNoSharedObjects(coverage, clone);
        TestCase.assertTrue(clone.deepEquals(coverage));

        EasyMock.verify(demand);
    }

    void assertNoSharedObjects(BasicBlockCoverage inA, BasicBlockCoverage inB)
    {
        // An identity set, so arrays with equal contents still count as different; add returns
        // false only when the same array object is already present.
        Set<Object> uniqueObjects = Sets.newIdentityHashSet();

        uniqueObjects.add(inA._coverage);
        uniqueObjects.add(inA._lateCoverage);
        uniqueObjects.add(inA._deficits);
        // Each row of A's triangle is added too, since a shared row would also tie the two
        // instances together.
        Collections.addAll(uniqueObjects, inA._coverage);

        TestCase.assertTrue(uniqueObjects.add(inB._coverage));
        TestCase.assertTrue(uniqueObjects.add(inB._lateCoverage));
        TestCase.assertTrue(uniqueObjects.add(inB._deficits));
        for (double[] arr : inB._coverage)
        {
            TestCase.assertTrue(uniqueObjects.add(arr));
        }
    }

    @Test
    public void testCopyValueOf()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        BasicBlockCoverage coverageA = new BasicBlockCoverage(demand);
        BasicBlockCoverage coverageB = new BasicBlockCoverage(demand);

        fillWithRandom(coverageB);
        // Copies B's random state into A; both keep their own arrays.
        coverageA.copyValueOf(coverageB);

        assertNoSharedObjects(coverageA, coverageB);
        TestCase.assertTrue(coverageA.deepEquals(coverageB));

        EasyMock.verify(demand);
    }

    @Test
    public void testDeepEquals()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        BasicBlockCoverage coverageA = new BasicBlockCoverage(demand);
        BasicBlockCoverage coverageB = new BasicBlockCoverage(demand);

        TestCase.assertTrue(coverageA.deepEquals(coverageB));

        // Changing only A must break equality in both directions.
        coverageA.setCoverage(0, 1, 13d);
        Assert.assertFalse(coverageA.deepEquals(coverageB));
        Assert.assertFalse(coverageB.deepEquals(coverageA));
        coverageB.setCoverage(0, 1, 13d);
        TestCase.assertTrue(coverageA.deepEquals(coverageB));
        TestCase.assertTrue(coverageB.deepEquals(coverageA));

        // setCoverage does not touch deficits, so they are written directly.
        coverageA._deficits[0] = 1d;
        Assert.assertFalse(coverageA.deepEquals(coverageB));
        coverageB._deficits[0] = 1d;
        TestCase.assertTrue(coverageA.deepEquals(coverageB));

        // Both objects have flags 2 from the bit for frame 1, so 19 differs and only the flag
        // check fails.
        coverageA._timeFrameCoverageFlags = 19;
        Assert.assertFalse(coverageA.deepEquals(coverageB));

        EasyMock.verify(demand);
    }

    @Test
    public void testGetTotalCoverage()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);
        fillWithRandom(coverage);

        double expected = 0d;
        for (DemandTimeFrame t1 : DemandTimeFrame.VALUES)
            for (DemandTimeFrame t2 : t1.andLater())
                expected += coverage.getCoverage(t1.ordinal(), t2.ordinal());

        // The test adds cells in demand order while getTotalCoverage adds lateness totals, so
        // rounding can differ slightly.
        Assert.assertEquals(expected, coverage.getTotalCoverage(), 0.000000000001d);

        EasyMock.verify(demand);
    }

    @Test
    public void testGetOnTimeCoverage()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);
        fillWithRandom(coverage);

        double expected = 0d;
        // On-time coverage is the diagonal, where demand frame equals coverage frame, which
        // matches the lateness-0 total.
        for (DemandTimeFrame t1 : DemandTimeFrame.VALUES)
            expected += coverage.getCoverage(t1.ordinal(), t1.ordinal());

        Assert.assertEquals(expected, coverage.getOnTimeCoverage(), 0.000000000001d);

        EasyMock.verify(demand);
    }

    @Test
    public void testLatenessWeightedCoverage()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);
        fillWithRandom(coverage);

        double sum = 0d;
        for (int demandTimeFrame = 0; demandTimeFrame < DemandTimeFrame.count(); demandTimeFrame++)
        {
            for (int coverageTimeFrame = demandTimeFrame; coverageTimeFrame < DemandTimeFrame.count(); coverageTimeFrame++)
            {
                int lateness = coverageTimeFrame - demandTimeFrame;
                // Uses the same lateness index into WEIGHTS as the class.
                sum += BasicBlockCoverage.WEIGHTS[lateness] * coverage.getCoverage(demandTimeFrame, coverageTimeFrame);
            }
        }
        Assert.assertEquals(coverage.getLatenessWeightedCoverage(), sum, 0.00000001d);
    }

    @Test
    public void testWeightsDimension()
    {
        // With more frames than weights, getLatenessWeightedCoverage would index past the end of
        // WEIGHTS.
        Assert.assertEquals(DemandTimeFrame.count(), BasicBlockCoverage.WEIGHTS.length);
    }

    @Test
    public void testHasAnyCoverageDuring()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);
        for (int t = 0; t < DemandTimeFrame.count(); t++)
            Assert.assertFalse(coverage.hasAnyCoverageDuring(t));

        // The bit is set for coverage frame 2, not for demand frame 0.
        coverage.setCoverage(0, 2, 1d);
        Assert.assertFalse(coverage.hasAnyCoverageDuring(0));
        Assert.assertFalse(coverage.hasAnyCoverageDuring(1));
        TestCase.assertTrue(coverage.hasAnyCoverageDuring(2));
        Assert.assertFalse(coverage.hasAnyCoverageDuring(3));

        coverage.setCoverage(0, 0, 1d);
        TestCase.assertTrue(coverage.hasAnyCoverageDuring(0));
        Assert.assertFalse(coverage.hasAnyCoverageDuring(1));
        TestCase.assertTrue(coverage.hasAnyCoverageDuring(2));
        Assert.assertFalse(coverage.hasAnyCoverageDuring(3));

        // An amount below the 1e-06 deficit threshold still sets the bit, because setCoverage sets
        // it for any amount.
        coverage.setCoverage(1, 1, 0.0000005d);
        TestCase.assertTrue(coverage.hasAnyCoverageDuring(1));
    }


    @Test
    public void testGetTimeFramesWithCoverage()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);

        Assert.assertEquals(0, coverage.getTimeFramesWithCoverage());

        coverage.setCoverage(0, 2, 1d);
        Assert.assertEquals(1, coverage.getTimeFramesWithCoverage());

        // Both writes land in coverage frame 2, so the count stays at 1.
        coverage.setCoverage(1, 2, 2d);
        Assert.assertEquals(1, coverage.getTimeFramesWithCoverage());

        for (DemandTimeFrame t : DemandTimeFrame.VALUES)
            coverage.setCoverage(t.ordinal(), t.ordinal(), 1d);

        // One diagonal write per frame sets every frame's bit.
        Assert.assertEquals(DemandTimeFrame.count(), coverage.getTimeFramesWithCoverage());
    }

    @Test
    public void testGetDeficits()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);
        // The returned array is the field itself, which is how callers lower deficits in place.
        Assert.assertSame(coverage._deficits,
                          coverage.getDeficits());

        EasyMock.verify(demand);
    }

    @Test
    public void testHasAnyCumulativeDeficit()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);

        // A new instance has all-zero deficits, so no frame reports one.
        for (DemandTimeFrame t : DemandTimeFrame.VALUES)
        {
            Assert.assertFalse(coverage.hasCumulativeDeficit(t.ordinal()));
        }

        // A deficit in frame 3 shows from frame 3 onward, because each check scans frames 0
        // through t.
        coverage._deficits[3] = 1d;
        Assert.assertFalse(coverage.hasCumulativeDeficit(0));
        Assert.assertFalse(coverage.hasCumulativeDeficit(1));
        Assert.assertFalse(coverage.hasCumulativeDeficit(2));
        TestCase.assertTrue(coverage.hasCumulativeDeficit(3));
        TestCase.assertTrue(coverage.hasCumulativeDeficit(4));

        // 0.0000005 is below 1e-06, so it is ignored and the results stay the same.
        coverage._deficits[0] = 0.0000005d;
        Assert.assertFalse(coverage.hasCumulativeDeficit(0));
        Assert.assertFalse(coverage.hasCumulativeDeficit(1));
        Assert.assertFalse(coverage.hasCumulativeDeficit(2));
        TestCase.assertTrue(coverage.hasCumulativeDeficit(3));
        TestCase.assertTrue(coverage.hasCumulativeDeficit(4));

        EasyMock.verify(demand);
    }

    @Test
    public void testGetFirstTimeFrameWithDeficit()
    {
        IBlockDemand demand = EasyMock.createMock(IBlockDemand.class);
        EasyMock.replay(demand);

        BasicBlockCoverage coverage = new BasicBlockCoverage(demand);
        // All-zero deficits give the Integer.MAX_VALUE result.
        Assert.assertEquals(Integer.MAX_VALUE, coverage.getFirstTimeFrameWithDeficit());

        // The earliest frame with a deficit wins, here 0 over 2.
        coverage._deficits[0] = 1d;
        coverage._deficits[2] = 1d;
        Assert.assertEquals(0, coverage.getFirstTimeFrameWithDeficit());

        Arrays.fill(coverage._deficits, 0d);
        coverage._deficits[2] = 1d;
        Assert.assertEquals(2, coverage.getFirstTimeFrameWithDeficit());

        Arrays.fill(coverage._deficits, 0d);
        coverage._deficits[DemandTimeFrame.lastTimeFrame().ordinal()] = 1d;
        Assert.assertEquals(DemandTimeFrame.lastTimeFrame().ordinal(),
                            coverage.getFirstTimeFrameWithDeficit());

        Arrays.fill(coverage._deficits, 0d);
        // A value under the 1e-06 threshold does not count as a deficit.
        coverage._deficits[0] = 0.0000005d;
        Assert.assertEquals(Integer.MAX_VALUE, coverage.getFirstTimeFrameWithDeficit());
    }

    static void fillWithRandom(BasicBlockCoverage inCoverage)
    {
        for (DemandTimeFrame t1 : DemandTimeFrame.VALUES)
            for (DemandTimeFrame t2 : t1.andLater())
            {
                double d = RANDOM.nextDouble();
                inCoverage.setCoverage(t1.ordinal(), t2.ordinal(), d);
            }
        // Deficits are filled separately from coverage, so copying and comparing must handle them
        // as their own state.
        Arrays.setAll(inCoverage.getDeficits(), (int i) -> RANDOM.nextDouble());
        // Random flags from 0 to 99 are unrelated to the coverage set above, so clone, copy and
        // deepEquals must carry the field itself.
        inCoverage._timeFrameCoverageFlags = RANDOM.nextInt(100);
    }

}
