/*
 * Unit tests for the per-block demand holder. Each test builds an EasyMock IBlock with no recorded
 * expectations and replays it. Any call the class under test makes on the block would therefore
 * fail at once, and verify confirms that none was expected. Tests build demand and priority arrays
 * of exactly DemandTimeFrame.count() entries, most of them zero. They check stored values, prefix
 * sums, totals and array copying, reading the package-private fields directly because they share
 * the package.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.yard.business.layout.IBlock;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test cases for {@link MaxBlockDemand}.
 */
public class MaxBlockDemandSaTestSuite
        extends BaseN4Test
{
  @Test
  public void testGetBlock()
  {
    IBlock blk = EasyMock.createMock(IBlock.class);
    EasyMock.replay(blk);
    // Zero-filled arrays of the right length are enough here, since only the block reference is
    // checked.
    MaxBlockDemand sut = new MaxBlockDemand(blk, new double[DemandTimeFrame.count()], new double[DemandTimeFrame.count()]);
    Assert.assertSame(blk, sut.getBlock());
    EasyMock.verify(blk);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testConstructorInvalidArrayLength()
  {
    IBlock blk = EasyMock.createMock(IBlock.class);
    EasyMock.replay(blk);
    // The demand array is one entry too long, so the first precondition throws. The object is
    // never built.
    MaxBlockDemand sut = new MaxBlockDemand(blk, new double[DemandTimeFrame.count()+1], new double[DemandTimeFrame.count()]);
  }

  @Test
  public void testConstructorCopiesArray()
  {
    IBlock blk = EasyMock.createMock(IBlock.class);
    EasyMock.replay(blk);

    double[] demand = new double[DemandTimeFrame.count()];
    demand[0] = 1.38;
    double[] priority = new double[DemandTimeFrame.count()];

    MaxBlockDemand sut = new MaxBlockDemand(blk, demand, priority);
    // assertNotSame proves the constructor copied the array rather than keeping the caller's
    // reference. The next two asserts use delta 0, which requires exact equality.
    Assert.assertNotSame(demand, sut._demand);
    Assert.assertArrayEquals(demand, sut._demand, 0);
    Assert.assertArrayEquals(priority, sut._priorityScore, 0);
    EasyMock.verify(blk);
  }

  @Test
  public void testGetDemand()
  {
    IBlock blk = EasyMock.createMock(IBlock.class);
    EasyMock.replay(blk);

    double[] demand = new double[DemandTimeFrame.count()];
    int requestedTimeFrame = 1;
    demand[requestedTimeFrame] = 1.38;
    double[] priority = new double[DemandTimeFrame.count()];

    MaxBlockDemand sut = new MaxBlockDemand(blk, demand, priority);

    Assert.assertEquals(1.38, sut.getDemand(requestedTimeFrame), 0);

    EasyMock.verify(blk);
  }

  @Test
  public void testGetPriority()
  {
    IBlock blk = EasyMock.createMock(IBlock.class);
    EasyMock.replay(blk);

    double[] demand = new double[DemandTimeFrame.count()];
    double[] priority = new double[DemandTimeFrame.count()];
    int requestedTimeFrame = 1;
    priority[requestedTimeFrame] = 1.38;

    MaxBlockDemand sut = new MaxBlockDemand(blk, demand, priority);

    Assert.assertEquals(1.38, sut.getPriorityScore(requestedTimeFrame), 0);

    EasyMock.verify(blk);
  }

  @Test
  public void testGetCumulativeDemand()
  {
    IBlock blk = EasyMock.createMock(IBlock.class);
    EasyMock.replay(blk);

    // Index of the final time frame, so the running sum is checked at its end as well as at the
    // start.
    int lastTFIx = DemandTimeFrame.lastTimeFrame().ordinal();

    double[] demand = new double[DemandTimeFrame.count()];
    demand[0] = 1;
    demand[1] = 10;
    demand[lastTFIx] = 100;

    double[] priority = new double[DemandTimeFrame.count()];

    MaxBlockDemand sut = new MaxBlockDemand(blk, demand, priority);

    // Frame 0 gives 1 and frame 1 gives 1 + 10 = 11. The frames in between are zero, so the sum
    // stays 11 until the last frame adds 100, giving 111.
    Assert.assertEquals(1, sut.getCumulativeDemand(0), 0);
    Assert.assertEquals(11, sut.getCumulativeDemand(1), 0);
    Assert.assertEquals(111, sut.getCumulativeDemand(lastTFIx), 0);
  }

  @Test
  public void testGetMaxAllowedCoverage()
  {
    IBlock blk = EasyMock.createMock(IBlock.class);
    EasyMock.replay(blk);

    double[] demand = new double[DemandTimeFrame.count()];
    demand[0] = 2.3389;
    demand[1] = 1.38;

    double[] priority = new double[DemandTimeFrame.count()];

    MaxBlockDemand sut = new MaxBlockDemand(blk, demand, priority);

    // Pairs each demand frame with each frame from tf.andLater(). Every pair must report the
    // demand frame's own value, whatever the coverage frame.
    for ( DemandTimeFrame tf : DemandTimeFrame.VALUES){
      for ( DemandTimeFrame e : tf.andLater()){
        Assert.assertEquals("max allowed coverage should equal demand in every time frame", sut.getDemand(tf.ordinal()), sut.getMaxAllowedCoverage(tf.ordinal(), e.ordinal()), 0);
      }
    }

    EasyMock.verify(blk);
  }

  @Test
  public void testGetDemandCopy()
  {
    IBlock blk = EasyMock.createMock(IBlock.class);
    EasyMock.replay(blk);

    double[] demand = new double[DemandTimeFrame.count()];
    int requestedTimeFrame = 1;
    demand[requestedTimeFrame] = 1.38;
    double[] priority = new double[DemandTimeFrame.count()];

    MaxBlockDemand sut = new MaxBlockDemand(blk, demand, priority);

    // Two checks: the returned array is a new object, and it matches the stored demand exactly.
    double[] copiedDemand = sut.getDemandCopy();
    Assert.assertNotSame(sut._demand, copiedDemand);
    Assert.assertArrayEquals(sut._demand, copiedDemand, 0);

    EasyMock.verify(blk);
  }

  @Test
  public void testGetPriorityCopy()
  {
    IBlock blk = EasyMock.createMock(IBlock.class);
    EasyMock.replay(blk);

    double[] demand = new double[DemandTimeFrame.count()];
    double[] priority = new double[DemandTimeFrame.count()];
    int requestedTimeFrame = 1;
    priority[requestedTimeFrame] = 1.38;

    MaxBlockDemand sut = new MaxBlockDemand(blk, demand, priority);

    double[] copiedPriority = sut.getPriorityCopy();
    Assert.assertNotSame(sut._priorityScore, copiedPriority);
    Assert.assertArrayEquals(sut._priorityScore, copiedPriority, 0);

    EasyMock.verify(blk);
  }

  @Test
  public void testGetTotalDemand()
  {
    IBlock blk = EasyMock.createMock(IBlock.class);
    EasyMock.replay(blk);

    double[] demand = new double[DemandTimeFrame.count()];
    demand[0] = 1.1;
    demand[1] = 10.1;
    demand[2] = 100.1;

    double[] priority = new double[DemandTimeFrame.count()];

    MaxBlockDemand sut = new MaxBlockDemand(blk, demand, priority);
    // The small delta allows for rounding in double addition of 1.1, 10.1 and 100.1.
    Assert.assertEquals("unexpected total demand", 1.1+10.1+100.1, sut.getTotalDemand(), 0.0000000001);
  }

  @Test
  public void testCopyDemand()
  {
    IBlock blk = EasyMock.createMock(IBlock.class);
    EasyMock.replay(blk);

    double[] demand = new double[DemandTimeFrame.count()];
    demand[0] = 1.38;
    demand[1] = 293.9;
    double[] priority = new double[DemandTimeFrame.count()];

    MaxBlockDemand sut = new MaxBlockDemand(blk, demand, priority);

    // The target is preallocated at full length because copyDemand writes into it instead of
    // allocating.
    double[] result = new double[DemandTimeFrame.count()];
    sut.copyDemand(result);
    Assert.assertNotSame(sut._demand, result);
    Assert.assertArrayEquals(sut._demand, result, 0);

    EasyMock.verify(blk);
  }
}
