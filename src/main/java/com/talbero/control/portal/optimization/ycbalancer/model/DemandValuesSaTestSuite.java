/*
 * Exercises DemandValues, which adds up DemandRange weights per block, per lane, per bay range and
 * per DemandTimeFrame. Each test builds a fresh instance over a YardModelFactory yard. It then
 * creates DemandSource objects with a time frame and sometimes a priority multiplier, feeds ranges
 * through addDemand and reads the totals back. Block, range and section queries are read straight
 * after addDemand, while the lane and total-priority tests call computeLaneTotals first. Empty
 * instances are checked to give zero or an empty Optional rather than fail.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockGroupLayout;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Optional;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class DemandValuesSaTestSuite extends BaseN4Test {

  @Test
  public void testGetDemandForLaneWhenEmpty() {
    IBlockGroupLayout layout = EasyMock.createMock(IBlockGroupLayout.class);
    IBlockGroup blockGroup = EasyMock.createMock(IBlockGroup.class);
    // Both mocks are replayed with no recorded calls, so any method DemandValues invokes on them
    // during construction or lookup fails the test; verify at the end confirms none happened.
    EasyMock.replay(layout, blockGroup);

    DemandValues demandValues = new DemandValues(layout);
    // With no demand added, every time frame reads exactly 0.0, checked with zero tolerance.
    Assert.assertEquals(0.0, demandValues.getDemandForLane(blockGroup, DemandTimeFrame.T0), 0.0);
    Assert.assertEquals(0.0, demandValues.getDemandForLane(blockGroup, DemandTimeFrame.T1), 0.0);
    Assert.assertEquals(0.0, demandValues.getDemandForLane(blockGroup, DemandTimeFrame.T2), 0.0);

    EasyMock.verify(layout, blockGroup);
  }

  @Test
  public void testGetDemandForLane() {
    YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
    IBlockGroup laneA = yardModel.group("A");
    IBlockGroup laneB = yardModel.group("B");
    DemandValues demandValues = new DemandValues(yardModel);

    DemandSource demand1 = new DemandSource("demand1", 3.0);
    demand1.setTimeFrame(DemandTimeFrame.T0);
    // Lane totals are sums of the DemandRange weights: lane A in T0 gets 1.5 from rows 1 to 3 of
    // A1 plus 1.0 from A2, giving 2.5, and lane B gets 0.5 from B1.
    demandValues.addDemand(new DemandRange(demand1, yardModel.rows("A1", 1, 3), 1.5));
    demandValues.addDemand(new DemandRange(demand1, yardModel.block("A2"), 1.0));
    demandValues.addDemand(new DemandRange(demand1, yardModel.block("B1"), 0.5));

    // demand2 is built without an amount, yet its T2 weights alone give lane A 0.75 and lane B
    // 0.25.
    DemandSource demand2 = new DemandSource("demand2");
    demand2.setTimeFrame(DemandTimeFrame.T2);
    demandValues.addDemand(new DemandRange(demand2, yardModel.block("A2"), 0.75));
    demandValues.addDemand(new DemandRange(demand2, yardModel.block("B1"), 0.25));

    // computeLaneTotals runs after all addDemand calls; the lane map then holds one entry per lane
    // that received demand, here A and B.
    demandValues.computeLaneTotals();
    Assert.assertEquals(2, demandValues._laneDemand.size());
    Assert.assertEquals(2.5, demandValues.getDemandForLane(laneA, DemandTimeFrame.T0), 0.000001);
    // A frame that received no demand reads as exactly zero.
    Assert.assertEquals(0.0, demandValues.getDemandForLane(laneA, DemandTimeFrame.T1), 0.0);
    Assert.assertEquals(0.75, demandValues.getDemandForLane(laneA, DemandTimeFrame.T2), 0.000001);

    Assert.assertEquals(0.5, demandValues.getDemandForLane(laneB, DemandTimeFrame.T0), 0.000001);
    Assert.assertEquals(0.0, demandValues.getDemandForLane(laneB, DemandTimeFrame.T1), 0.0);
    Assert.assertEquals(0.25, demandValues.getDemandForLane(laneB, DemandTimeFrame.T2), 0.000001);
  }

  @Test
  public void testGetDemandForBlockWhenEmpty() {
    YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
    DemandValues demandValues = new DemandValues(yardModel);
    Assert.assertEquals(0.0, demandValues.getDemandForBlock(yardModel.block("A1"), DemandTimeFrame.T0), 0.0);
  }

  @Test
  public void testGetDemandForBlock() {
    YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
    IBlock blockA1 = yardModel.block("A1");
    IBlock blockA2 = yardModel.block("A2");
    IBlock blockB1 = yardModel.block("B1");
    IBlock blockB2 = yardModel.block("B2");
    DemandValues demandValues = new DemandValues(yardModel);

    DemandSource demand1 = new DemandSource("demand1", 100.0);
    demand1.setTimeFrame(DemandTimeFrame.T0);
    // Overlapping ranges in one block both count in full: rows 1 to 3 at 1.5 plus rows 2 to 4 at
    // 0.6 give A1 a T0 total of 2.1.
    demandValues.addDemand(new DemandRange(demand1, blockA1.rows(1, 3), 1.5));
    demandValues.addDemand(new DemandRange(demand1, blockA1.rows(2, 4), 0.6));
    demandValues.addDemand(new DemandRange(demand1, blockA2, 1.0));

    // B1 collects 0.5 from row 4 and 0.85 from the whole block, 1.35 in T0.
    demandValues.addDemand(new DemandRange(demand1, blockB1.row(4), 0.5));
    demandValues.addDemand(new DemandRange(demand1, blockB1, 0.85));
    demandValues.addDemand(new DemandRange(demand1, blockB2, 0.125));

    DemandSource demand2 = new DemandSource("demand2", 100.0);
    demand2.setTimeFrame(DemandTimeFrame.T2);
    demandValues.addDemand(new DemandRange(demand2, blockA2, 0.75));
    demandValues.addDemand(new DemandRange(demand2, blockB1, 0.25));
    // A single-row weight adds to the whole-block weight: B1 in T2 reads 0.25 + 10.0 = 10.25.
    demandValues.addDemand(new DemandRange(demand2, blockB1.row(3), 10.0));

    // The block map is filled by addDemand alone, without computeLaneTotals, and holds one entry
    // per block with any demand in any frame: A1, A2, B1 and B2.
    Assert.assertEquals(4, demandValues._blockDemand.size());
    Assert.assertEquals(2.1, demandValues.getDemandForBlock(blockA1, DemandTimeFrame.T0), 0.000001);
    Assert.assertEquals(0.0, demandValues.getDemandForBlock(blockA1, DemandTimeFrame.T1), 0.0);
    Assert.assertEquals(0.0, demandValues.getDemandForBlock(blockA1, DemandTimeFrame.T2), 0.000001);

    Assert.assertEquals(1.0, demandValues.getDemandForBlock(blockA2, DemandTimeFrame.T0), 0.000001);
    Assert.assertEquals(0.0, demandValues.getDemandForBlock(blockA2, DemandTimeFrame.T1), 0.0);
    Assert.assertEquals(0.75, demandValues.getDemandForBlock(blockA2, DemandTimeFrame.T2), 0.000001);

    Assert.assertEquals(1.35, demandValues.getDemandForBlock(blockB1, DemandTimeFrame.T0), 0.000001);
    Assert.assertEquals(0.0, demandValues.getDemandForBlock(blockB1, DemandTimeFrame.T1), 0.0);
    Assert.assertEquals(10.25, demandValues.getDemandForBlock(blockB1, DemandTimeFrame.T2), 0.000001);

    Assert.assertEquals(0.125, demandValues.getDemandForBlock(blockB2, DemandTimeFrame.T0), 0.000001);
    Assert.assertEquals(0.0, demandValues.getDemandForBlock(blockB2, DemandTimeFrame.T1), 0.0);
    Assert.assertEquals(0.0, demandValues.getDemandForBlock(blockB2, DemandTimeFrame.T2), 0.000001);
  }

  @Test
  public void testGetPriorityScoreForBlock() {
    YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
    IBlock blockA1 = yardModel.block("A1");
    DemandValues demandValues = new DemandValues(yardModel);

    DemandSource demand1 = new DemandSource("demand1", 100.0);
    demand1.setTimeFrame(DemandTimeFrame.T0);
    demand1.setPriorityMultiplier(2.0);
    demandValues.addDemand(new DemandRange(demand1, blockA1.rows(1, 3), 1.5));
    demandValues.addDemand(new DemandRange(demand1, blockA1.rows(2, 4), 0.6));

    DemandSource demand2 = new DemandSource("demand2", 100.0);
    demand2.setTimeFrame(DemandTimeFrame.T2);
    demand2.setPriorityMultiplier(4.0);
    demandValues.addDemand(new DemandRange(demand2, blockA1.rows(1, 3), 4.0));

    // Both sources touch only A1, so the block map has a single entry.
    Assert.assertEquals(1, demandValues._blockDemand.size());
    // The priority score is the weight times the source multiplier: T0 gives (1.5 + 0.6) × 2.0 =
    // 4.2 and T2 gives 4.0 × 4.0 = 16.0.
    Assert.assertEquals(4.2, demandValues.getPriorityScoreForBlock(blockA1, DemandTimeFrame.T0), 0.000001);
    Assert.assertEquals(0.0, demandValues.getPriorityScoreForBlock(blockA1, DemandTimeFrame.T1), 0.0);
    Assert.assertEquals(16.0, demandValues.getPriorityScoreForBlock(blockA1, DemandTimeFrame.T2), 0.000001);
  }

  @Test
  public void testGetTotalPriorityScoreForBlock() {
    YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
    IBlock blockA1 = yardModel.block("A1");
    DemandValues demandValues = new DemandValues(yardModel);

    DemandSource demand1 = new DemandSource("demand1", 100.0);
    demand1.setTimeFrame(DemandTimeFrame.T0);
    demand1.setPriorityMultiplier(2.0);
    demandValues.addDemand(new DemandRange(demand1, blockA1.rows(1, 3), 1.5));
    demandValues.addDemand(new DemandRange(demand1, blockA1.rows(2, 4), 0.6));

    DemandSource demand2 = new DemandSource("demand2", 100.0);
    demand2.setTimeFrame(DemandTimeFrame.T2);
    demand2.setPriorityMultiplier(4.0);
    demandValues.addDemand(new DemandRange(demand2, blockA1.rows(1, 3), 4.0));

    demandValues.computeLaneTotals();
    // The total priority score sums every frame for every block: 4.2 from T0 plus 16.0 from T2
    // gives 20.2.
    Assert.assertEquals(20.2, demandValues.getTotalPriorityScore(), 0.000001);
  }

  @Test
  public void testGetDemandForRange() {
    YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
    IBlock blockA1 = yardModel.block("A1");
    double demandInBlock = 100.0;
    // Demand over a whole block is spread evenly by bay, so each bay holds 100.0 divided by the
    // bay count.
    double demandPerBay = demandInBlock / blockA1.getBayCount();
    DemandValues demandValues = new DemandValues(yardModel);
    DemandSource demand1 = new DemandSource("demand1", demandInBlock);
    demand1.setTimeFrame(DemandTimeFrame.T0);
    demandValues.addDemand(new DemandRange(demand1, blockA1, 100.0));

    int firstBay = blockA1.getFirstBayIndex();
    int lastBay = blockA1.getLastBayIndex();
    // Every contiguous bay span i to j in A1 is checked against (j - i + 1) bays of demand, and
    // the zero delta requires an exact floating-point match.
    for (int i = firstBay; i <= lastBay; i++) {
      for (int j = i; j <= lastBay; j++) {
        IBlockRange range = blockA1.rows(i, j);
        double expected = (j - i + 1) * demandPerBay;
        Assert.assertEquals(expected, demandValues.getDemandForRange(range, DemandTimeFrame.T0), 0.0);
      }
    }
  }

  @Test
  public void testGetDemandForRangeWhenEmpty() {
    // create a yard model
    YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
    DemandValues demandValues = new DemandValues(yardModel);
    // With no demand added, a range query returns 0.0 rather than failing.
    Assert.assertEquals(0.0, demandValues.getDemandForRange(yardModel.rows("A1", 1, 3), DemandTimeFrame.T0), 0.0);
  }

  @Test
  public void testAddDemand() {
    YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
    IBlock blockA1 = yardModel.block("A1");
    IBlock blockB1 = yardModel.block("B1");
    DemandValues demandValues = new DemandValues(yardModel);

    DemandSource demand1 = new DemandSource("demand1", 1.0);
    // The multipliers set in this test leave the demand values unchanged: row 1 reads its weight
    // of 1.0, not 3.0.
    demand1.setPriorityMultiplier(3);
    demand1.setTimeFrame(DemandTimeFrame.T0);
    demandValues.addDemand(new DemandRange(demand1, blockA1.row(1), 1.0));

    Assert.assertEquals(1.0, demandValues.getDemandForRange(blockA1.row(1), DemandTimeFrame.T0), 0.0);

    DemandSource demand2 = new DemandSource("demand2", 5.0);
    demand2.setPriorityMultiplier(10);
    demand2.setTimeFrame(DemandTimeFrame.T1);
    // A weight of 5.0 over all of B1 yields 1.0 per bay, so each row check below holds only when
    // B1 has five bays.
    demandValues.addDemand(new DemandRange(demand2, blockB1, 5.0));

    for (int i = blockB1.getFirstBayIndex(), stop = blockB1.getLastBayIndex(); i <= stop; i++) {
      Assert.assertEquals(1.0, demandValues.getDemandForRange(blockB1.row(i), DemandTimeFrame.T1), 0.0);
    }
  }

  @Test
  public void testComputeLaneTotalsWhenEmpty() {
    // create a yard model
    YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
    DemandValues demandValues = new DemandValues(yardModel);
    demandValues.computeLaneTotals();
    for (DemandTimeFrame frame : DemandTimeFrame.values()) {
      Assert.assertEquals(0.0, demandValues.getDemandForLane(yardModel.group("A"), frame), 0.0);
    }
  }

  @Test
  public void testGetSectionDemandValues() {
    // create a yard model
    YardModel yardModel = YardModelFactory.oneTranstainerBlock();
    IBlock blockBB = yardModel.block("BB");
    DemandValues demandValues = new DemandValues(yardModel);
    DemandSource demand1 = new DemandSource("demand1", 1.5);
    demand1.setTimeFrame(DemandTimeFrame.T0);
    // Block BB has ten bays, and 1.5 over rows 1 to 3 gives 0.5 per bay.
    demandValues.addDemand(new DemandRange(demand1, yardModel.rows("BB", 1, 3), 1.5));

    // A frame with no demand for the block yields an empty Optional rather than an array of zeros.
    Optional<double[]> demands = demandValues.getSectionDemandValues(blockBB, DemandTimeFrame.T1);
    Assert.assertFalse(demands.isPresent());

    demands = demandValues.getSectionDemandValues(blockBB, DemandTimeFrame.T0);
    Assert.assertTrue(demands.isPresent());
    double[] actualDemands = demands.get();
    Assert.assertEquals(10, blockBB.getBayCount());
    // Rows 1 to 3 land at indices 0 to 2 of the section array, and index 3 stays zero.
    Assert.assertEquals(0.5, actualDemands[0], 0.0);
    Assert.assertEquals(0.5, actualDemands[1], 0.0);
    Assert.assertEquals(0.5, actualDemands[2], 0.0);
    Assert.assertEquals(0.0, actualDemands[3], 0.0);
  }
}
