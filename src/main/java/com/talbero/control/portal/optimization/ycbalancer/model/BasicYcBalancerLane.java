/*
 * Groups the balancer blocks of one yard block group into a lane with a fixed index,
 * per-time-frame demand and a counter of initially assigned cranes. Blocks and their indices are
 * snapshotted at construction, so block indices must be assigned before the lane is built. Demand
 * is set later, and its total is summed once at that time.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.google.common.base.Preconditions;
import com.talbero.yard.business.layout.IBlockGroup;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class BasicYcBalancerLane implements IYcBalancerLane {

    final IBlockGroup _blockGroup;

    final IYcBalancerBlock[] _blocks;

    final int[] _blockIndices;

    final int _index;

    int _initialCraneCount;


    double[] _demand;

    double _totalDemand;

    public BasicYcBalancerLane(@NotNull IBlockGroup inBlockGroup, @NotNull Collection<IYcBalancerBlock> inBlocks,
                               int inLaneIndex) {
        Preconditions.checkArgument(!inBlocks.isEmpty());
        _blockGroup = Preconditions.checkNotNull(inBlockGroup);
        _blocks = inBlocks.toArray(new IYcBalancerBlock[0]);
        // Reads each block's index now; a block not yet indexed contributes -1.
        _blockIndices = inBlocks.stream().mapToInt(IYcBalancerBlock::getIndex).toArray();
        _index = inLaneIndex;
    }

    @Override
    public IBlockGroup getBlockGroup() {
        return _blockGroup;
    }

    @Override
    public int getIndex() {
        return _index;
    }

    @Override
    public IYcBalancerBlock[] getBlocks() {
        return _blocks;
    }

    @Override
    public int[] getBlockIndices() {
        return _blockIndices;
    }

    @Override
    public String getLaneName() {
        return _blockGroup.getGroupName();
    }

    public void setDemand(double[] inDemand) {
        _demand = inDemand;
        // The array is kept, not copied, while the total is fixed at this point; getDemand throws
        // a NullPointerException until this is called.
        _totalDemand = Arrays.stream(inDemand).sum();
    }

    @Override
    public double getDemand(int inTimeFrame) {
        return _demand[inTimeFrame];
    }

    @Override
    public double getTotalDemand() {
        return _totalDemand;
    }

    @Override
    public int getInitialCraneCount() {
        return _initialCraneCount;
    }

    @Override
    public void incrementInitialCraneCount() {
        // Counts up from zero; nothing in this class resets it.
        _initialCraneCount++;
    }

    @Override
    public String toString() {
        return "BasicYcBalancerLane{" +
                "_name=" + _blockGroup.getGroupName() +
                '}';
    }
}
