package com.talbero.control.portal.optimization.ycbalancer.model;

import com.google.common.base.Preconditions;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockGroupLayout;
import com.talbero.yard.business.layout.IBlockRange;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Shared demand and priority information to be used for the rating
 * algorithm
 */
public class DemandValues implements IDemandValues {

    private static final int TIME_FRAME_COUNT = DemandTimeFrame.count();

    protected final IBlockGroupLayout _blockGroupLayout;
    /**
     * Identity maps compare keys by reference. Lookups must use the same block and group instances
     * the layout returned; an equal but separate instance finds nothing.
     */
    protected final Map<IBlock, BlockDemand> _blockDemand = new IdentityHashMap<>(64);
    protected final Map<IBlockGroup, LaneDemand> _laneDemand = new IdentityHashMap<>(32);
    protected double _totalDemand;
    protected double _totalPriorityScore;

    public DemandValues(final IBlockGroupLayout inBlockGroupLayout) {
        _blockGroupLayout = Preconditions.checkNotNull(inBlockGroupLayout);
    }

    @Override
    public double getTotalDemand() {
        return _totalDemand;
    }

    @Override
    public double getTotalPriorityScore() {
        return _totalPriorityScore;
    }

    @Override
    public double getDemandForLane(final IBlockGroup inBlockGroup, final DemandTimeFrame inTimeFrame) {
        final LaneDemand d = _laneDemand.get(inBlockGroup);
        return d == null ? 0d : d._laneTotalDemandByTimeFrame[inTimeFrame.ordinal()];
    }

    @Override
    public double getDemandForBlock(final IBlock inBlock, final DemandTimeFrame inTimeFrame) {
        final BlockDemand d = _blockDemand.get(inBlock);
        return d == null ? 0d : d._blockTotalDemandByTimeFrame[inTimeFrame.ordinal()];
    }

    @Override
    public double getPriorityScoreForBlock(final IBlock inBlock, final DemandTimeFrame inTimeFrame) {
        final BlockDemand d = _blockDemand.get(inBlock);
        return d == null ? 0d : d._blockTotalPriorityScoreByTimeFrame[inTimeFrame.ordinal()];
    }

    /**
     * Get the demand for a single range/stack at a given time frame.
     * <p/>
     * If this range is wider than a single bay, the demand of each bay in the range is summed.
     *
     * @param inBlockRange the single-tier range / stack
     * @param inTimeFrame  the time frame of interest
     * @return demand for the requested range at a given time frame
     */
    @Override
    public double getDemandForRange(final IBlockRange inBlockRange, final DemandTimeFrame inTimeFrame) {
        // A block with no recorded demand reads as zero, not as an error.
        final BlockDemand d = _blockDemand.get(_blockGroupLayout.findBlockContaining(inBlockRange));
        if (d == null) {
            return 0d;
        }
        return d.sumDemand(inBlockRange, inTimeFrame);
    }

    @Override
    public Optional<double[]> getSectionDemandValues(final IBlock inBlock, final DemandTimeFrame inTimeFrame) {
        final BlockDemand d = _blockDemand.get(inBlock);
        if (d == null) {
            return Optional.empty();
        } else {
            // The array is empty until some demand reaches this frame. When present, it is the
            // live internal array, so writing to it changes the stored demand.
            return Optional.ofNullable(d._sectionDemandByTimeFrame[inTimeFrame.ordinal()]);
        }
    }

    public void addDemand(final DemandRange inDemandRange) {
        final IBlockRange range = inDemandRange.getBlockRange();
        final BlockDemand blockDemand = findOrCreateBlockDemand(range);
        blockDemand.addDemand(range, inDemandRange);
    }

    /**
     * Totals are added onto existing values. Run this once, after every addDemand call: a second
     * call doubles the lane and overall totals, and lanes read zero before the first call.
     */
    public void computeLaneTotals() {
        for (final BlockDemand blockDemand : _blockDemand.values()) {
            final LaneDemand laneDemand = findOrCreateLaneDemand(blockDemand._block);
            laneDemand.addDemand(blockDemand);
            this._totalDemand += blockDemand._blockTotalDemand;
            this._totalPriorityScore += blockDemand._blockTotalPriority;
        }
    }

    @Override
    public String toString() {
        return "DemandValues{" +
                "_nBlocks=" + _blockDemand.size() +
                ", _nLanes=" + _laneDemand.size() +
                '}';
    }

    BlockDemand findOrCreateBlockDemand(final IBlockRange inRange) {
        final IBlock block = _blockGroupLayout.findBlockContaining(inRange);
        return _blockDemand.computeIfAbsent(block, BlockDemand::new);
    }

    LaneDemand findOrCreateLaneDemand(IBlock inBlock) {
        final IBlockGroup group = _blockGroupLayout.findBlockGroupContaining(inBlock);
        // Several blocks may share a group, so their demands sum into one LaneDemand.
        return _laneDemand.computeIfAbsent(group, inGroup -> new LaneDemand(inGroup));
    }

    /**
     * Stores all the raw demand values for an individual block.
     * Contains an array of double values for each time frame.
     * Each slot in these arrays represents a single bay of the block.
     */
    static class BlockDemand {
        final IBlock _block;
        double _blockTotalDemand = 0d;
        double _blockTotalPriority = 0d;

        final double[][] _sectionDemandByTimeFrame = new double[TIME_FRAME_COUNT][];
        final double[] _blockTotalDemandByTimeFrame = new double[TIME_FRAME_COUNT];
        final double[] _blockTotalPriorityScoreByTimeFrame = new double[TIME_FRAME_COUNT];

        BlockDemand(final IBlock inBlock) {
            _block = Preconditions.checkNotNull(inBlock);
        }

        /**
         * Adds the given demand to the block. The per-bay values are raw demand numbers; priority
         * scores (priority multiplier times demand) are only accumulated in the totals.
         * <p/>
         * If the range spans more than one bay, the demand will be spread evenly across
         * all of the bays involved.
         *
         * @param inRange       the range/stack on which the demand will be applied.
         * @param inDemandRange original demand information, used to access the demand, priority multiplier and time frame.
         */
        void addDemand(final IBlockRange inRange, final DemandRange inDemandRange) {

            final int sectionCount = inRange.getBayCount();
            // Demand is split evenly across the range, e.g. 12 over a 3-bay range puts 4 on each
            // bay.
            final double demandPerSection = inDemandRange.getDemand() / sectionCount;
            final double[] arr = findOrCreateTimeFrameArr(inDemandRange.getTimeFrame());

            // Bay indexes are absolute, so they are shifted by the block's first bay. The range
            // must lie within this block, or the index falls outside the array.
            final int baseIndex = this._block.getFirstBayIndex();
            for (int row = inRange.getFirstBayIndex(), lastRow = inRange.getLastBayIndex(); row <= lastRow; ++row) {
                arr[row - baseIndex] += demandPerSection;
            }

            _blockTotalDemand += inDemandRange.getDemand();
            _blockTotalDemandByTimeFrame[inDemandRange.getTimeFrame().ordinal()] += inDemandRange.getDemand();

            // The priority score is multiplier times demand, e.g. multiplier 2 and demand 5 add
            // 10. It goes only into the totals, never into the per-bay arrays.
            this._blockTotalPriority += inDemandRange.getPriorityMultiplier() * inDemandRange.getDemand();
            this._blockTotalPriorityScoreByTimeFrame[inDemandRange.getTimeFrame().ordinal()]
                    += inDemandRange.getPriorityMultiplier() * inDemandRange.getDemand();
        }

        double sumDemand(final IBlockRange inRange, final DemandTimeFrame inTimeFrame) {
            // A null row means no demand was ever added in this frame.
            final double[] arr = _sectionDemandByTimeFrame[inTimeFrame.ordinal()];
            if (arr == null) {
                return 0d;
            }

            double sum = 0d;
            final int baseIndex = this._block.getFirstBayIndex();
            for (int row = inRange.getFirstBayIndex(), lastRow = inRange.getLastBayIndex(); row <= lastRow; ++row) {
                sum += arr[row - baseIndex];
            }
            return sum;
        }

        double[] findOrCreateTimeFrameArr(final DemandTimeFrame inTimeFrame) {
            double[] arr = _sectionDemandByTimeFrame[inTimeFrame.ordinal()];
            if (arr == null) {
                // Rows are created on first use, one slot per bay of the block.
                arr = new double[_block.getBayCount()];
                _sectionDemandByTimeFrame[inTimeFrame.ordinal()] = arr;
            }
            return arr;
        }

        @Override
        public String toString() {
            return "BlockDemand{" +
                    "_block=" + _block.getBlockName() +
                    ", _blockTotal=" + _blockTotalDemand +
                    '}';
        }
    }

    class LaneDemand {
        final IBlockGroup _lane;
        double _laneTotalDemand = 0d;
        final double[] _laneTotalDemandByTimeFrame = new double[TIME_FRAME_COUNT];
        double _laneTotalPriority = 0d;
        final double[] _laneTotalPriorityByTimeFrame = new double[TIME_FRAME_COUNT];

        LaneDemand(final IBlockGroup inLane) {
            _lane = inLane;
        }

        void addDemand(final BlockDemand inBlockDemand) {
            _laneTotalDemand += inBlockDemand._blockTotalDemand;
            _laneTotalPriority += inBlockDemand._blockTotalPriority;
            for (int i = 0; i < TIME_FRAME_COUNT; ++i) {
                _laneTotalDemandByTimeFrame[i] += inBlockDemand._blockTotalDemandByTimeFrame[i];
                _laneTotalPriorityByTimeFrame[i] += inBlockDemand._blockTotalPriorityScoreByTimeFrame[i];
            }
        }

        @Override
        public String toString() {
            return "LaneDemand{" +
                    "_lane=" + _lane.getGroupName() +
                    ", _laneTotalDemand=" + _laneTotalDemand +
                    ", _laneTotalPriority=" + _laneTotalPriority +
                    '}';
        }
    }

}
