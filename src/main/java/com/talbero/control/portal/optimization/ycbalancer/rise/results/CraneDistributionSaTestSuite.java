/*
 * Unit tests for CraneDistribution that check its per-block crane counts and capacities, its
 * per-lane crane counts and its counters of occupied blocks and lanes. Each test builds a fresh
 * distribution of 3 blocks and 2 lanes. It then sets the package-private arrays by hand or with
 * fillRandom, calls the increment, decrement, reset, copy, clone or serialization method under
 * test, and checks the result with getters or deepEquals. Blocks are EasyMock mocks that report
 * only a fixed block index and lane index. The distribution therefore finds its rows through those
 * two indices alone. Tests share no state, and fillRandom makes the values differ on every run.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.results;

import com.google.common.collect.Sets;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.framework.util.SerializableUtils;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Random;
import java.util.Set;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class CraneDistributionSaTestSuite extends BaseN4Test {

    /**
     * N_BLOCKS sizes the block-indexed arrays and N_LANES the lane-indexed one, so block indices
     * passed to block() must stay below 3 and lane indices below 2.
     */
    final static int N_BLOCKS = 3;
    final static int N_LANES = 2;

    @Test
    public void testConstructor() {
        CraneDistribution dist = createCraneDistribution();

        Assert.assertNotNull(dist._craneCount);
        Assert.assertNotNull(dist._craneCapacity);

        Assert.assertEquals(N_BLOCKS, dist._craneCount.length);
        Assert.assertEquals(N_BLOCKS, dist._craneCapacity.length);

        Assert.assertEquals(N_LANES, dist._craneCountForLanes.length);
    }

    @Test
    public void testIncrement() {
        CraneDistribution dist = createCraneDistribution();

        // The second argument is the time frame ordinal, so 0 matches the T0 lookups below, and
        // 1.5 is the capacity added.
        dist.incrementCountAndCapacity(block(0), 0, 1.5);

        Assert.assertEquals(1, dist._blocksWithAtLeastOneCrane);
        Assert.assertEquals(1, dist.getCranesInBlock(block(0), DemandTimeFrame.T0));
        Assert.assertEquals(1.5, dist.getCraneCapacity(block(0), DemandTimeFrame.T0), 0);

        Assert.assertEquals(0, dist.getCranesInBlock(block(0), DemandTimeFrame.T1));
        Assert.assertEquals(0, dist.getCranesInBlock(block(1), DemandTimeFrame.T0));

        // A second increment on the same block and time frame raises the count from 1 to 2 and the
        // capacity from 1.5 to 4.0 (1.5 + 2.5). The block counter stays at 1 because the block
        // already held a crane.
        dist.incrementCountAndCapacity(block(0), 0, 2.5);
        Assert.assertEquals(1, dist._blocksWithAtLeastOneCrane);
        Assert.assertEquals(2, dist.getCranesInBlock(block(0), DemandTimeFrame.T0));
        Assert.assertEquals(4.0, dist.getCraneCapacity(block(0), DemandTimeFrame.T0), 0);
    }

    @Test
    public void testIncrementLaneCounts() {
        CraneDistribution dist = createCraneDistribution();

        int i_b = 0;
        int i_l = 1;
        // Block 0 sits in lane 1, so only lane row 1 should change while lane 0 stays at zero.
        IYcBalancerBlock b = block(i_b, i_l);

        dist.incrementCountAndCapacity(b, 0, 1.5);

        Assert.assertEquals(1, dist._lanesWithAtLeastOneCrane);
        Assert.assertEquals(1, dist.getCranesInLane(1)[0]);
        Assert.assertEquals(0, dist.getCranesInLane(1)[1]);
        Assert.assertEquals(0, dist.getCranesInLane(0)[0]);

        dist.incrementCountAndCapacity(b, 0, 1.5);

        Assert.assertEquals(1, dist._lanesWithAtLeastOneCrane);
        Assert.assertEquals(2, dist.getCranesInLane(1)[0]);

        // The same lane in time frame 1 raises _lanesWithAtLeastOneCrane to 2, so the test expects
        // the lane counter to count lane and time-frame cells that became non-zero, not distinct
        // lanes.
        dist.incrementCountAndCapacity(b, 1, 1.5);

        Assert.assertEquals(2, dist._lanesWithAtLeastOneCrane);
        Assert.assertEquals(1, dist.getCranesInLane(1)[1]);
    }

    @Test
    public void testDecrement() {
        int i_b = 2;
        IYcBalancerBlock block = block(i_b);
        DemandTimeFrame t = DemandTimeFrame.T1;
        int i_t = t.ordinal();

        CraneDistribution dist = createCraneDistribution();
        // State is seeded by hand rather than through increments, so the counter and the cells are
        // set to agree: one occupied block holding 2 cranes with capacity 4.0 in T1.
        dist._blocksWithAtLeastOneCrane = 1;
        dist._craneCount[2][i_t] = 2;
        dist._craneCapacity[2][i_t] = 4.0;

        // Count goes 2 to 1 and capacity 4.0 to 2.5 (4.0 - 1.5); the block still holds a crane, so
        // its counter stays 1.
        dist.decrementCountAndCapacity(block, i_t, 1.5);

        Assert.assertEquals(1, dist._blocksWithAtLeastOneCrane);
        Assert.assertEquals(1, dist.getCranesInBlock(block, t));
        Assert.assertEquals(2.5, dist.getCraneCapacity(block, t), 0);

        // Removing the remaining 2.5 leaves count 0, capacity exactly 0 and the counter 0. The
        // zero delta holds because 4.0, 1.5 and 2.5 are exact in binary floating point.
        dist.decrementCountAndCapacity(block, i_t, 2.5);
        Assert.assertEquals(0, dist._blocksWithAtLeastOneCrane);
        Assert.assertEquals(0, dist.getCranesInBlock(block, t));
        Assert.assertEquals(0, dist.getCraneCapacity(block, t), 0);
    }

    @Test
    public void testDecrementLaneCounts() {
        int i_b = 2, i_l = 1;
        IYcBalancerBlock block = block(i_b, i_l);
        DemandTimeFrame t = DemandTimeFrame.T1;
        int i_t = t.ordinal();

        CraneDistribution dist = createCraneDistribution();
        dist._lanesWithAtLeastOneCrane = 1;
        // Only the lane cell and lane counter are seeded, and only lane values are asserted here.
        dist._craneCountForLanes[1][i_t] = 2;

        dist.decrementCountAndCapacity(block, i_t, 1.5);

        Assert.assertEquals(1, dist._lanesWithAtLeastOneCrane);
        Assert.assertEquals(1, dist._craneCountForLanes[1][i_t]);

        // The lane cell drops from 1 to 0 and the lane counter to 0; the capacity argument plays
        // no part in lane counts.
        dist.decrementCountAndCapacity(block, i_t, 2.5);

        Assert.assertEquals(0, dist._lanesWithAtLeastOneCrane);
        Assert.assertEquals(0, dist._craneCountForLanes[1][i_t]);
    }

    @Test
    public void testGetCraneCapacity() {
        // With random contents, each getter is compared with the raw array at [block index][time
        // frame ordinal] for every block and time frame.
        CraneDistribution dist = fillRandom(createCraneDistribution());
        double[][] capacity = dist._craneCapacity;
        for (int i_b = 0; i_b < N_BLOCKS; i_b++) {
            IYcBalancerBlock block = block(i_b);
            for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
                Assert.assertEquals(capacity[i_b][t.ordinal()], dist.getCraneCapacity(block, t), 0);
            }
        }

    }

    @Test
    public void testGetCranesInBlock() {
        CraneDistribution dist = fillRandom(createCraneDistribution());
        int[][] counts = dist._craneCount;
        for (int i_b = 0; i_b < N_BLOCKS; i_b++) {
            IYcBalancerBlock block = block(i_b);
            for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
                Assert.assertEquals(counts[i_b][t.ordinal()], dist.getCranesInBlock(block, t));
            }
        }
    }

    @Test
    public void testReset() {
        // reset must bring a filled distribution back to the state of a freshly constructed one.
        CraneDistribution a = createCraneDistribution();
        CraneDistribution b = fillRandom(createCraneDistribution());
        b.reset();
        Assert.assertTrue(a.deepEquals(b));
    }

    @Test
    public void testCopyValueOf() {
        CraneDistribution a = createCraneDistribution();
        CraneDistribution b = fillRandom(createCraneDistribution());
        // Only equality after copyValueOf is checked, not whether a and b share arrays afterwards.
        a.copyValueOf(b);
        Assert.assertTrue(a.deepEquals(b));
    }

    @Test
    public void testSafeClone() {
        CraneDistribution a = fillRandom(createCraneDistribution());
        CraneDistribution b = a.safeClone();

        // safeClone must produce new arrays and rows, which assertNoSharedObjects checks by
        // identity.
        assertNoSharedObjects(a, b);

        Assert.assertTrue(a.deepEquals(b));
    }

    @Test
    public void testDeepEquals() {
        CraneDistribution a = createCraneDistribution();
        CraneDistribution b = createCraneDistribution();

        Assert.assertTrue(a.deepEquals(b));

        a = createCraneDistribution();
        b = createCraneDistribution();

        // Each case changes one field of a fresh pair, so deepEquals is shown to notice counts,
        // capacities and the block counter separately. Lane arrays and the lane counter are not
        // exercised here.
        a._craneCount[1][1] = 1;

        Assert.assertFalse(a.deepEquals(b));

        a = createCraneDistribution();
        b = createCraneDistribution();

        a._craneCapacity[1][1] = 1;

        Assert.assertFalse(a.deepEquals(b));

        a = createCraneDistribution();
        b = createCraneDistribution();

        a._blocksWithAtLeastOneCrane = 1;

        Assert.assertFalse(a.deepEquals(b));
    }

    @Test
    public void testSerializable() {
        CraneDistribution a = fillRandom(createCraneDistribution());
        // A serialization round trip must reproduce every value in new objects.
        CraneDistribution b = (CraneDistribution) SerializableUtils.copySerializable(a);

        assertNoSharedObjects(a, b);

        Assert.assertTrue(a.deepEquals(b));
    }

    @Test
    public void copyValuesForBlock() {
        CraneDistribution from = fillRandom(createCraneDistribution());
        CraneDistribution to = createCraneDistribution();

        // A random block index means each run checks one of the three rows.
        int blockIndex = new Random().nextInt(N_BLOCKS);
        to.copyBlockCountsFrom(from, blockIndex);

        // The source's block counter is random, yet the target's must stay 0, so
        // copyBlockCountsFrom is expected to copy only that block's rows and not the counter.
        Assert.assertEquals(0, to._blocksWithAtLeastOneCrane);
        Assert.assertArrayEquals(to._craneCount[blockIndex], from._craneCount[blockIndex]);
        Assert.assertArrayEquals(to._craneCapacity[blockIndex], from._craneCapacity[blockIndex], 0);
    }


    CraneDistribution createCraneDistribution() {
        return new CraneDistribution(N_BLOCKS, N_LANES);
    }

    /**
     * The set compares by identity, so two arrays with equal contents still count as different
     * objects. add fails only if that same object was added earlier from either distribution.
     */
    void assertNoSharedObjects(final CraneDistribution inDistributionA,
                               final CraneDistribution inDistributionB) {
        //all mutable data structures must not be shared by a and b
        Set<Object> objects = Sets.newSetFromMap(new IdentityHashMap<>());

        Assert.assertTrue(objects.add(inDistributionA));
        Assert.assertTrue(objects.add(inDistributionA._craneCount));
        Assert.assertTrue(objects.addAll(Arrays.asList(inDistributionA._craneCount)));
        Assert.assertTrue(objects.add(inDistributionA._craneCapacity));
        Assert.assertTrue(objects.addAll(Arrays.asList(inDistributionA._craneCapacity)));
        Assert.assertTrue(objects.add(inDistributionA._craneCountForLanes));
        Assert.assertTrue(objects.addAll(Arrays.asList(inDistributionA._craneCountForLanes)));

        Assert.assertTrue(objects.add(inDistributionB));
        Assert.assertTrue(objects.add(inDistributionB._craneCount));
        Assert.assertTrue(objects.addAll(Arrays.asList(inDistributionB._craneCount)));
        Assert.assertTrue(objects.add(inDistributionB._craneCapacity));
        Assert.assertTrue(objects.addAll(Arrays.asList(inDistributionB._craneCapacity)));
        Assert.assertTrue(objects.add(inDistributionB._craneCountForLanes));
        Assert.assertTrue(objects.addAll(Arrays.asList(inDistributionB._craneCountForLanes)));
    }

    IYcBalancerBlock block(int inBlockIndex) {
        return block(inBlockIndex, 0);
    }

    IYcBalancerBlock block(int inBlockIndex, int inLaneIndex) {
        // The mock is named after its block index for readable failures. anyTimes lets the
        // distribution query index and lane repeatedly. replay must come before use, or the calls
        // would be recorded instead of answered.
        IYcBalancerBlock block = EasyMock.createMock("block_" + inBlockIndex, IYcBalancerBlock.class);
        EasyMock.expect(block.getIndex()).andReturn(inBlockIndex).anyTimes();
        EasyMock.expect(block.getLaneIndex()).andReturn(inLaneIndex).anyTimes();

        EasyMock.replay(block);

        return block;
    }

    /**
     * Fills the arrays in place and returns the same instance. The counters get their own random
     * values that do not match the arrays, so callers only use it where copies are compared, not
     * where counter rules are checked.
     */
    CraneDistribution fillRandom(CraneDistribution inDistribution) {
        Random r = new Random();

        for (double[] arr : inDistribution._craneCapacity) {
            Arrays.setAll(arr, (i) -> r.nextDouble());
        }

        for (int[] arr : inDistribution._craneCount) {
            Arrays.setAll(arr, (i) -> r.nextInt(100));
        }

        for (int[] arr : inDistribution._craneCountForLanes) {
            Arrays.setAll(arr, (i) -> r.nextInt(100));
        }

        inDistribution._blocksWithAtLeastOneCrane = r.nextInt(100);
        inDistribution._lanesWithAtLeastOneCrane = r.nextInt(100);

        return inDistribution;
    }

}
