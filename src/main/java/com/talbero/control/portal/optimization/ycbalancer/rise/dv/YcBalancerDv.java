package com.talbero.control.portal.optimization.ycbalancer.rise.dv;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.dv.hash.DecisionStateHasher;

import java.util.Arrays;

/**
 * The yard crane balancer decision variable.
 *
 */
public class YcBalancerDv implements DecisionVariable {

  final IYcBalancerCrane _crane;
  final IYcBalancerBlock _startBlock;
  /**
   * One entry per demand time frame, indexed by ordinal. A null entry means the crane is
   * travelling between blocks during that frame.
   */
  final IYcBalancerBlock[] _assignedBlocks;

  YcBalancerDv(IYcBalancerCrane inCrane, IYcBalancerBlock inStartBlock) {
    _crane = inCrane;
    _startBlock = inStartBlock;
    // Every frame starts at the start block, so a variable nobody has changed means the crane
    // never moves.
    _assignedBlocks = new IYcBalancerBlock[DemandTimeFrame.count()];
    Arrays.fill(_assignedBlocks, _startBlock);

    // Pinned block i overwrites frame i, so pins always occupy the leading frames. A pinned list
    // longer than DemandTimeFrame.count() throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < inCrane.getPinnedBlocks().size(); i++) {
      // add all of the pinned blocks
      _assignedBlocks[i] = inCrane.getPinnedBlocks().get(i);
    }
  }

  public IYcBalancerCrane getCrane() {
    return _crane;
  }

  /**
   * Returns the crane start block at the beginning of the planning horizon.
   */
  public IYcBalancerBlock getStartBlock() {
    return _startBlock;
  }

  /**
   * Returns the block assignments for the crane.
   */
  public IYcBalancerBlock[] getAssignedBlocks() {
    return _assignedBlocks;
  }

  /**
   * Returns the assigned block for the provided time frame.
   * A null value means that the crane is moving between blocks in that time frame.
   */
  public IYcBalancerBlock getAssignedBlockAtTime(final DemandTimeFrame inTimeFrame) {
    return _assignedBlocks[inTimeFrame.ordinal()];
  }

  /**
   * Assigns the crane to the provided block for the provided time frame.
   */
  public void setAssignedBlock(final IYcBalancerBlock inBlock, final DemandTimeFrame inTimeFrame) {
    _assignedBlocks[inTimeFrame.ordinal()] = inBlock;
  }

  /**
   * For the given time frame, get the yard crane's last location
   *
   * @param inTimeFrame The time frame that we want the last location of
   * @return The block at the last location
   */
  public IYcBalancerBlock getLocationBefore(int inTimeFrame) {
    // Cranes are always at the start block for the first time frame (index 0), so just return that as the last location
    if (inTimeFrame == 0) {
      return _startBlock;
    }

    // Otherwise, search through previous demand time frames in this decision to attempt to find a last location
    IYcBalancerBlock block = _assignedBlocks[inTimeFrame - 1];
    if (block != null) {
      return block;
    } else if (inTimeFrame == 1) {
      // Edge case where we are in second time frame, and nothing in the previous time is set, return start block
      return _startBlock;
    } else {
      // Any other block in any other time frame will always have a value that is non-null except for first bucket (start block,
      // handled above) Just return that one.
      return _assignedBlocks[inTimeFrame - 2];
    }
  }

  /**
   * Moves the RTG to the given block within the provided opt time frame.
   *
   * @param inBlock     the block to which the crane should be moved for the given time frame.
   * @param inTimeFrame the time frame.
   */
  public void moveCraneToBlock(final IYcBalancerBlock inBlock, final DemandTimeFrame inTimeFrame) {
    moveCraneToBlock(inBlock, inTimeFrame.ordinal());
  }

  /**
   * Moves the RTG to the given block starting at the given time frame index. If the previous block is not in the same lane,
   * the crane is unassigned (null) for that time frame while it travels.
   *
   * @param inBlock     The block to which the crane should be moved for the given time frame.
   * @param inTimeFrame The time frame index.
   */
  public void moveCraneToBlock(final IYcBalancerBlock inBlock, final int inTimeFrame) {
    // Valid only for indexes in range. Index 0 compares against the start block, whatever frame 0
    // currently holds.
    final IYcBalancerBlock previousBlock = getLocationBefore(inTimeFrame);

    // Every frame from inTimeFrame to the end is overwritten, so any later move is discarded.
    // Example with six frames, at B and moving to A in another lane at index 2: frame 2 becomes
    // null and frames 3 to 5 become A. A different-lane move at the last index leaves the last
    // frame null, which checkState rejects.
    if (previousBlock.isSameLane(inBlock)) { // same lane: no time frame is spent travelling.
      Arrays.fill(_assignedBlocks, inTimeFrame, _assignedBlocks.length, inBlock);
    } else {
      _assignedBlocks[inTimeFrame] = null;
      Arrays.fill(_assignedBlocks, inTimeFrame + 1, _assignedBlocks.length, inBlock);
    }
  }

  /**
   * Clears all assignments such that no moves are performed in any time frame.
   */
  public void clearAssignments() {
    Arrays.fill(_assignedBlocks, _startBlock);
  }

  public void writeToHasher(DecisionStateHasher inHasher) {
    for (IYcBalancerBlock block : _assignedBlocks) {
      if (block != null) {
        // The delimiter stands in for a travelling frame. Two assignments that differ only in
        // where the crane travels therefore write different sequences.
        inHasher.writeLong(block.getBlockGkey());
      } else {
        inHasher.writeDelimiter();
      }
    }
  }

  public void checkState() {
    // The crane must be at a block in the last frame. A move costs at most one frame, so two nulls
    // in a row are rejected below.
    Preconditions.checkState(_assignedBlocks[DemandTimeFrame.lastTimeFrame().ordinal()] != null);

    // check that no two consecutive time frames are unassigned.
    boolean prevValueNull = false;
    for (IYcBalancerBlock block : _assignedBlocks) {
      if (block == null) {
        Preconditions.checkState(!prevValueNull);
        prevValueNull = true;
      } else {
        prevValueNull = false;
      }
    }
  }

  @Override
  public void copyValueOf(DecisionVariable inOther) {
    YcBalancerDv other = (YcBalancerDv) inOther;
    // Only the assignments are copied. The crane and start block of this instance are kept. A
    // non-YcBalancerDv argument throws ClassCastException.
    System.arraycopy(other.getAssignedBlocks(), 0, _assignedBlocks, 0, _assignedBlocks.length);
  }

  @Override
  public YcBalancerDv safeClone() {
    // The constructor applies the pins, then copyValueOf overwrites the whole array with the
    // source's assignments.
    YcBalancerDv clone = new YcBalancerDv(_crane, _startBlock);
    clone.copyValueOf(this);
    return clone;
  }

  @Override
  public boolean deepEquals(DecisionVariable inOther) {
    YcBalancerDv other = (YcBalancerDv) inOther;
    // Compares only the per-frame assignments, element by element with equals. Crane and start
    // block are not compared.
    return Arrays.deepEquals(_assignedBlocks, other.getAssignedBlocks());
  }

  @Override
  public String toString() {
    return "CraneBalancerDv{" +
            "_crane=" + _crane.getCheName() +
            ", _startBlock=" + _startBlock +
            ", _assignedBlocks=" + Arrays.toString(_assignedBlocks) +
            '}';
  }
}
