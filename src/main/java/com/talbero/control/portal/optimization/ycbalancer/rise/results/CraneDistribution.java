/*
 * Tracks crane counts and crane capacity for each block and demand time frame, and crane counts
 * for each lane and time frame. It also keeps two counters of how many block/time-frame and
 * lane/time-frame cells hold at least one crane. The arrays are sized once in the constructor, so
 * the number of blocks and lanes is fixed for the object's lifetime. incrementCountAndCapacity and
 * decrementCountAndCapacity update a cell and move the counters only when a cell changes between
 * empty and occupied. The counters therefore stay right only if each decrement matches an earlier
 * increment. copyValueOf and the copy helpers write into the existing arrays and need equal
 * dimensions; safeClone allocates new rows.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.results;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.optimization.rise.CopyAndClone;

import java.io.Serializable;
import java.util.Arrays;

public class CraneDistribution implements Serializable, Cloneable, CopyAndClone<CraneDistribution> {
    // indexing of sub-arrays: for block crane capacity and counts: one index per block,
    // for lane crane count: one index per lane , all sub-arrays are indexed on time frame ordinal

    double[][] _craneCapacity;
    /**
     * Same [block index][time frame ordinal] layout as the capacity array; it holds whole crane
     * counts.
     */
    int[][] _craneCount;
    /**
     * Counts occupied (block, time frame) cells rather than distinct blocks: one block with cranes
     * in three time frames adds 3.
     */
    int _blocksWithAtLeastOneCrane;

    /**
     * Indexed by [lane index][time frame ordinal]; a block's cranes land in the row given by its
     * getLaneIndex.
     */
    int[][] _craneCountForLanes;
    int _lanesWithAtLeastOneCrane;

    /**
     * Java fills new arrays with zeros, so a new distribution is empty and both occupied-cell
     * counters start at 0.
     */
    CraneDistribution(final int inBlockCount, final int inLaneCount) {
        _craneCapacity = new double[inBlockCount][DemandTimeFrame.count()];
        _craneCount = new int[inBlockCount][DemandTimeFrame.count()];
        _craneCountForLanes = new int[inLaneCount][DemandTimeFrame.count()];
    }

    public int getBlocksWithAtLeastOneCrane() {
        return _blocksWithAtLeastOneCrane;
    }

    public int getLanesWithAtLeastOneCrane() {
        return _lanesWithAtLeastOneCrane;
    }

    /**
     * Returns current crane capacity by time frame for given block at all planning horizons.
     */
    public double[] getCraneCapacity(int inBlockIndex) {
        // Returns the stored row itself, not a copy, so writing into it changes this distribution
        // and bypasses the occupied-cell counters.
        return _craneCapacity[inBlockIndex];
    }

    /**
     * Returns current crane capacity by time frame for one planning horizon.
     */
    public double getCraneCapacity(IYcBalancerBlock inBlock, DemandTimeFrame inTimeFrame) {
        // Looks up one cell using the block's getIndex and the time frame's ordinal as the two
        // indexes.
        return _craneCapacity[inBlock.getIndex()][inTimeFrame.ordinal()];
    }

    /**
     * Returns for given block the number of cranes per time frame at all planning horizons.
     */
    public int[] getCranesInBlock(int inBlockIndex) {
        // Returns the stored row itself; changes made through it bypass the counters.
        return _craneCount[inBlockIndex];
    }

    /**
     * Returns for given lane the number of cranes per time frame at all planning horizons.
     */
    public int[] getCranesInLane(int inLaneIndex) {
        // Returns the stored lane row itself; changes made through it bypass the counters.
        return _craneCountForLanes[inLaneIndex];
    }

    /**
     * Returns the number of YC operating in given block for one time frame.
     */
    public int getCranesInBlock(IYcBalancerBlock inBlock, DemandTimeFrame inTimeFrame) {
        return _craneCount[inBlock.getIndex()][inTimeFrame.ordinal()];
    }

    void incrementCountAndCapacity(
            IYcBalancerBlock inBlock,
            int inTimeFrame,
            double inCapacity) {
        // The post-increment compares the old value, so the counter rises only when a cell goes
        // from 0 to 1 cranes; going from 1 to 2 leaves it unchanged.
        if (_craneCount[inBlock.getIndex()][inTimeFrame]++ == 0) {
            _blocksWithAtLeastOneCrane++;
        }

        // If several blocks share a lane index, their cranes add to the same lane cell, and the
        // lane counter rises only for the first crane among them in that time frame.
        if (_craneCountForLanes[inBlock.getLaneIndex()][inTimeFrame]++ == 0) {
            _lanesWithAtLeastOneCrane++;
        }
        // Capacity is added on every call, whether or not the cell was empty before.
        _craneCapacity[inBlock.getIndex()][inTimeFrame] += inCapacity;
    }

    void decrementCountAndCapacity(
            IYcBalancerBlock inBlock,
            int inTimeFrame,
            double inCapacity) {
        // An old value of 1 means the cell is now empty, so the counter drops; decrementing a cell
        // that is already 0 gives -1 and leaves the counter unchanged.
        if (_craneCount[inBlock.getIndex()][inTimeFrame]-- == 1) {
            _blocksWithAtLeastOneCrane--;
        }

        if (_craneCountForLanes[inBlock.getLaneIndex()][inTimeFrame]-- == 1) {
            _lanesWithAtLeastOneCrane--;
        }
        // The capacity removed should equal the capacity added for that crane, or leftover
        // capacity stays in a cell whose count may be back to zero.
        _craneCapacity[inBlock.getIndex()][inTimeFrame] -= inCapacity;
    }

    /**
     * Copies one block row of counts and capacities using this object's row length, but leaves the
     * occupied-cell counters unchanged, so the caller must bring them into line.
     */
    void copyBlockCountsFrom(CraneDistribution inOther, int inBlockIndex) {
        System.arraycopy(
                inOther._craneCount[inBlockIndex],
                0,
                _craneCount[inBlockIndex],
                0,
                _craneCount[inBlockIndex].length);
        System.arraycopy(
                inOther._craneCapacity[inBlockIndex],
                0,
                _craneCapacity[inBlockIndex],
                0,
                _craneCapacity[inBlockIndex].length);
    }

    /**
     * Copies only one lane's count row; the lane counter is not adjusted.
     */
    void copyLaneCountsFrom(CraneDistribution inOther, int inLaneIndex) {
        int[] src = inOther._craneCountForLanes[inLaneIndex];
        int[] dst = _craneCountForLanes[inLaneIndex];
        System.arraycopy(src, 0, dst, 0, dst.length);
    }

    void reset() {
        // One loop clears both block arrays by the capacity array's length, relying on the count
        // array having the same number of rows.
        for (int i = 0; i < _craneCapacity.length; i++) {
            Arrays.fill(_craneCapacity[i], 0);
            Arrays.fill(_craneCount[i], 0);
        }
        for (int[] _craneCountForLane : _craneCountForLanes) {
            Arrays.fill(_craneCountForLane, 0);
        }
        _blocksWithAtLeastOneCrane = 0;
        _lanesWithAtLeastOneCrane = 0;
    }

    @Override
    public void copyValueOf(CraneDistribution inOther) {
        // Copies every block and lane row into the existing arrays, then takes both counters from
        // the other object, so the whole state matches afterwards.
        for (int i = 0; i < _craneCount.length; i++) {
            copyBlockCountsFrom(inOther, i);
        }
        for (int i = 0; i < _craneCountForLanes.length; i++) {
            copyLaneCountsFrom(inOther, i);
        }
        _blocksWithAtLeastOneCrane = inOther._blocksWithAtLeastOneCrane;
        _lanesWithAtLeastOneCrane = inOther._lanesWithAtLeastOneCrane;
    }

    @Override
    public CraneDistribution safeClone() {
        // The shallow clone still shares every row with this object, so all three arrays are
        // replaced with fresh copies before the clone is returned.
        CraneDistribution copy = clone();
        copy._craneCapacity = new double[_craneCapacity.length][];
        for (int i = 0; i < copy._craneCapacity.length; i++) {
            copy._craneCapacity[i] = Arrays.copyOf(_craneCapacity[i], _craneCapacity[i].length);
        }
        copy._craneCount = deepCopy2D(_craneCount);
        copy._craneCountForLanes = deepCopy2D(_craneCountForLanes);
        return copy;
    }

    /**
     * Copies each row into a newly allocated array, so changes to the copy never reach the source
     * rows.
     */
    static int[][] deepCopy2D(int[][] inArray) {
        int[][] copy = new int[inArray.length][];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = Arrays.copyOf(inArray[i], inArray[i].length);
        }
        return copy;
    }

    @Override
    protected CraneDistribution clone() {
        try {
            return (CraneDistribution) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this exception cannot occur here.
            throw new AssertionError();
        }
    }

    @Override
    public boolean deepEquals(final CraneDistribution other) {
        if (_blocksWithAtLeastOneCrane != other._blocksWithAtLeastOneCrane) {
            return false;
        }
        if (_lanesWithAtLeastOneCrane != other._lanesWithAtLeastOneCrane) {
            return false;
        }
        // Arrays.deepEquals compares double rows bit for bit, so capacities reached through a
        // different order of additions and subtractions can compare unequal.
        if (!Arrays.deepEquals(_craneCapacity, other._craneCapacity)) {
            return false;
        }
        if (!Arrays.deepEquals(_craneCount, other._craneCount)) {
            return false;
        }
        if (!Arrays.deepEquals(_craneCountForLanes, other._craneCountForLanes)) {
            return false;
        }
        return true;
    }

}
