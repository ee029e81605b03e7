/*
 * Unit tests for YcBalancerDv, using EasyMock mocks for the crane and its blocks, and a crane with
 * no pinned blocks, so every slot starts at the start block. Each test records its expectations,
 * puts the mocks into replay, then drives the decision variable through setters, moves, clearing,
 * hashing, cloning and comparison. The tests then check the six-slot block array for T0 to T5.
 * verifyAll after each test confirms that the mocks received every call they expected.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.dv;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.optimization.rise.dv.hash.DecisionStateHasher;

import java.util.Collections;

import org.easymock.EasyMock;
import org.easymock.EasyMockSupport;
import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

/**
 * Tests for {@link YcBalancerDv}.
 *
 */
public class YcBalancerDvSaTestSuite extends EasyMockSupport {
  @Rule
  public final ExpectedException _exceptionRule = ExpectedException.none();

  @After
  public void verifyAllAfterTest() {
    // This also enforces exact call counts, such as the single writeDelimiter expected in
    // testWriteToHasher.
    verifyAll();
  }

  @Test
  public void testSetAssignedBlock() {
    final IYcBalancerCrane crane = createMock(IYcBalancerCrane.class);
    // An empty pinned list leaves the start block in every slot after construction.
    EasyMock.expect(crane.getPinnedBlocks()).andReturn(Collections.emptyList()).anyTimes();
    final IYcBalancerBlock startBlock = createMock("startBlock", IYcBalancerBlock.class);
    final IYcBalancerBlock otherBlock = createMock("otherBlock", IYcBalancerBlock.class);
    // Replay must come before the decision is built, because the constructor calls
    // getPinnedBlocks.
    replayAll();
    final YcBalancerDv dv = new YcBalancerDv(crane, startBlock);
    dv.setAssignedBlock(otherBlock, DemandTimeFrame.T0);
    Assert.assertSame(startBlock, dv.getStartBlock());
    Assert.assertSame(otherBlock, dv.getAssignedBlockAtTime(DemandTimeFrame.T0));
    // setAssignedBlock writes one slot only, so T0 keeps otherBlock while T1 is set.
    dv.setAssignedBlock(startBlock, DemandTimeFrame.T1);
    Assert.assertSame(startBlock, dv.getAssignedBlockAtTime(DemandTimeFrame.T1));
  }

  @Test
  public void testClearAssignment() {
    final IYcBalancerCrane crane = createMock(IYcBalancerCrane.class);
    EasyMock.expect(crane.getPinnedBlocks()).andReturn(Collections.emptyList()).anyTimes();
    final IYcBalancerBlock startBlock = createMock("startBlock", IYcBalancerBlock.class);
    final IYcBalancerBlock otherBlock = createMock("otherBlock", IYcBalancerBlock.class);
    replayAll();
    final YcBalancerDv dv = new YcBalancerDv(crane, startBlock);
    dv.setAssignedBlock(otherBlock, DemandTimeFrame.T0);
    // Clearing refills every slot with the start block, which undoes the T0 change.
    dv.clearAssignments();
    for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
      Assert.assertSame(startBlock, dv.getAssignedBlockAtTime(t));
    }
  }

  @Test
  public void testWriteToHasher() {
    // Both blocks return the same key, so the single writeLong(1920) expectation covers every
    // non-null slot.
    final Long blockGkey = 1920L;
    final IYcBalancerCrane crane = createMock(IYcBalancerCrane.class);
    EasyMock.expect(crane.getPinnedBlocks()).andReturn(Collections.emptyList()).anyTimes();
    final IYcBalancerBlock startBlock = createMock("startBlock", IYcBalancerBlock.class);
    EasyMock.expect(startBlock.getBlockGkey()).andReturn(blockGkey).anyTimes();
    final IYcBalancerBlock otherBlock = createMock("otherBlock", IYcBalancerBlock.class);
    // otherBlock is expected to be asked only once, because it fills only slot T1.
    EasyMock.expect(otherBlock.getBlockGkey()).andReturn(blockGkey);
    final DecisionStateHasher hasher = createMock(DecisionStateHasher.class);
    hasher.writeLong(blockGkey);
    EasyMock.expectLastCall().anyTimes();
    // Exactly one delimiter is expected, matching the one null slot written at T2.
    hasher.writeDelimiter();
    EasyMock.expectLastCall();
    replayAll();
    final YcBalancerDv dv = new YcBalancerDv(crane, startBlock);
    dv.setAssignedBlock(otherBlock, DemandTimeFrame.T1);
    dv.setAssignedBlock(null, DemandTimeFrame.T2);
    // The array is now [start, other, null, start, start, start], which gives five writeLong calls
    // and one writeDelimiter.
    dv.writeToHasher(hasher);
  }

  @Test
  public void testSafeClone() {
    final IYcBalancerCrane crane = createMock(IYcBalancerCrane.class);
    EasyMock.expect(crane.getPinnedBlocks()).andReturn(Collections.emptyList()).anyTimes();
    final IYcBalancerBlock startBlock = createMock("startBlock", IYcBalancerBlock.class);
    final IYcBalancerBlock otherBlock = createMock("otherBlock", IYcBalancerBlock.class);
    replayAll();
    final YcBalancerDv dv = new YcBalancerDv(crane, startBlock);
    dv.setAssignedBlock(otherBlock, DemandTimeFrame.T0);
    // The clone builds its own array in its constructor and copies the entries into it, so the
    // arrays differ while the entries are the same objects.
    final YcBalancerDv clone = dv.safeClone();
    Assert.assertNotSame(dv, clone);
    Assert.assertNotSame(dv._assignedBlocks, clone._assignedBlocks);
    Assert.assertSame(otherBlock, clone.getAssignedBlockAtTime(DemandTimeFrame.T0));
    Assert.assertTrue(dv.deepEquals(clone));
  }

  @Test
  public void testDeepEquals() {
    final IYcBalancerCrane crane = createMock(IYcBalancerCrane.class);
    EasyMock.expect(crane.getPinnedBlocks()).andReturn(Collections.emptyList()).anyTimes();
    final IYcBalancerBlock startBlock = createMock("startBlock", IYcBalancerBlock.class);
    final IYcBalancerBlock blockA = createMock("blockA", IYcBalancerBlock.class);
    final IYcBalancerBlock blockB = createMock("blockB", IYcBalancerBlock.class);
    replayAll();

    final YcBalancerDv dv1 = new YcBalancerDv(crane, startBlock);
    final YcBalancerDv dv2 = new YcBalancerDv(crane, startBlock);
    // Two fresh decisions hold the start block in all six slots, so they are equal element by
    // element.
    Assert.assertTrue(dv1.deepEquals(dv2));
    dv1.setAssignedBlock(blockA, DemandTimeFrame.T0);
    Assert.assertFalse(dv1.deepEquals(dv2));
    dv2.setAssignedBlock(blockA, DemandTimeFrame.T0);
    Assert.assertTrue(dv1.deepEquals(dv2));
    // After T1 is set, dv1 holds blockA at T1 and dv2 holds the start block there, so they differ
    // again.
    dv1.setAssignedBlock(blockA, DemandTimeFrame.T1);
    Assert.assertFalse(dv1.deepEquals(dv2));
  }

  @Test
  public void testGetLocationBefore() {
    final IYcBalancerCrane crane = createMock(IYcBalancerCrane.class);
    EasyMock.expect(crane.getPinnedBlocks()).andReturn(Collections.emptyList()).anyTimes();
    final IYcBalancerBlock blockA = createMock("blockA", IYcBalancerBlock.class);
    final IYcBalancerBlock blockB = createMock("blockB", IYcBalancerBlock.class);
    EasyMock.expect(blockA.isSameLane(blockB)).andReturn(false).anyTimes();
    replayAll();

    // With no moves, every slot holds blockA, so the location before any frame is blockA.
    YcBalancerDv dv = new YcBalancerDv(crane, blockA);
    // if the rtg did not move, last index will always be start block
    for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
      Assert.assertEquals(blockA, dv.getLocationBefore(t.ordinal()));
    }

    // if the rtg moved, last known will be the location before end of last rtg move
    dv.setAssignedBlock(null, DemandTimeFrame.T0);
    // The array becomes [null, B, B, B, B, B], which models a crane travelling during T0.
    dv.setAssignedBlock(blockB, DemandTimeFrame.T1);
    dv.setAssignedBlock(blockB, DemandTimeFrame.T2);
    dv.setAssignedBlock(blockB, DemandTimeFrame.T3);
    dv.setAssignedBlock(blockB, DemandTimeFrame.T4);
    dv.setAssignedBlock(blockB, DemandTimeFrame.T5);

    Assert.assertEquals(blockA, dv.getLocationBefore(DemandTimeFrame.T0.ordinal()));
    // For T1, slot 0 is null and the index is 1, so the start block A is returned; from T2 on,
    // slot 1 or later holds B.
    Assert.assertEquals(blockA, dv.getLocationBefore(DemandTimeFrame.T1.ordinal()));
    Assert.assertEquals(blockB, dv.getLocationBefore(DemandTimeFrame.T2.ordinal()));
    Assert.assertEquals(blockB, dv.getLocationBefore(DemandTimeFrame.T3.ordinal()));
    Assert.assertEquals(blockB, dv.getLocationBefore(DemandTimeFrame.T4.ordinal()));
    Assert.assertEquals(blockB, dv.getLocationBefore(DemandTimeFrame.T5.ordinal()));
  }

  @Test
  public void testMoveCraneToBlockSameLane() {
    final IYcBalancerCrane crane = createMock(IYcBalancerCrane.class);
    EasyMock.expect(crane.getPinnedBlocks()).andReturn(Collections.emptyList()).anyTimes();
    final IYcBalancerBlock blockA = createMock("blockA", IYcBalancerBlock.class);
    final IYcBalancerBlock blockB = createMock("blockB", IYcBalancerBlock.class);
    // Every lane pair returns true because the previous block can be either A or B at different
    // points in the test.
    EasyMock.expect(blockA.isSameLane(blockB)).andReturn(true).anyTimes();
    EasyMock.expect(blockB.isSameLane(blockA)).andReturn(true).anyTimes();
    EasyMock.expect(blockB.isSameLane(blockB)).andReturn(true).anyTimes();
    EasyMock.expect(blockA.isSameLane(blockA)).andReturn(true).anyTimes();
    replayAll();

    YcBalancerDv dv = new YcBalancerDv(crane, blockA);
    // Before T0 the crane is at start block A, in the same lane as B, so slots 0 to 5 are filled
    // with B and no travel slot is added.
    dv.moveCraneToBlock(blockB, DemandTimeFrame.T0);
    dv.checkState();
    Assert.assertArrayEquals(new IYcBalancerBlock[]{blockB, blockB, blockB, blockB, blockB, blockB}, dv.getAssignedBlocks());
    // The previous location at T2 is slot 1 (B), so slots 2 to 5 become A.
    dv.moveCraneToBlock(blockA, DemandTimeFrame.T2); //  should be allowed to move to the same lane.
    dv.checkState();
    Assert.assertArrayEquals(new IYcBalancerBlock[]{blockB, blockB, blockA, blockA, blockA, blockA}, dv.getAssignedBlocks());
    // now, move back to B
    dv.moveCraneToBlock(blockB, DemandTimeFrame.T3);
    // At T3 the previous slot 2 holds A, so slots 3 to 5 are refilled with B.
    dv.checkState();
    Assert.assertArrayEquals(new IYcBalancerBlock[]{blockB, blockB, blockA, blockB, blockB, blockB}, dv.getAssignedBlocks());
    // The previous slot 3 already holds B, and B is in B's lane, so refilling leaves the array
    // unchanged.
    dv.moveCraneToBlock(blockB, DemandTimeFrame.T4); // can re-require B if it was already the previous block
    dv.checkState();
    Assert.assertArrayEquals(new IYcBalancerBlock[]{blockB, blockB, blockA, blockB, blockB, blockB}, dv.getAssignedBlocks());
    dv.moveCraneToBlock(blockB, DemandTimeFrame.T5); // can re-require B if it was already the previous block
    dv.checkState();
    Assert.assertArrayEquals(new IYcBalancerBlock[]{blockB, blockB, blockA, blockB, blockB, blockB}, dv.getAssignedBlocks());
  }

  @Test
  public void testMoveCraneToBlockDifferentLane() {
    final IYcBalancerCrane crane = createMock(IYcBalancerCrane.class);
    EasyMock.expect(crane.getPinnedBlocks()).andReturn(Collections.emptyList()).anyTimes();
    final IYcBalancerBlock blockA = createMock("blockA", IYcBalancerBlock.class);
    final IYcBalancerBlock blockB = createMock("blockB", IYcBalancerBlock.class);
    // With the lanes different, each move spends its first frame as a null travel slot.
    EasyMock.expect(blockA.isSameLane(blockB)).andReturn(false).anyTimes();
    EasyMock.expect(blockB.isSameLane(blockA)).andReturn(false).anyTimes();
    replayAll();

    YcBalancerDv dv = new YcBalancerDv(crane, blockA);
    // The previous location at T0 is start A, which is in another lane, so slot 0 becomes null and
    // slots 1 to 5 become B.
    dv.moveCraneToBlock(blockB, DemandTimeFrame.T0);
    Assert.assertArrayEquals(new IYcBalancerBlock[]{null, blockB, blockB, blockB, blockB, blockB}, dv.getAssignedBlocks());
    // This passes because the last slot is non-null and no two null slots are adjacent.
    dv.checkState();
    // The previous location at T2 is slot 1 (B), which is in another lane from A, so slot 2
    // becomes null and slots 3 to 5 become A.
    dv.moveCraneToBlock(blockA, DemandTimeFrame.T2);
    dv.checkState();
    Assert.assertArrayEquals(new IYcBalancerBlock[]{null, blockB, null, blockA, blockA, blockA}, dv.getAssignedBlocks());
  }
}
