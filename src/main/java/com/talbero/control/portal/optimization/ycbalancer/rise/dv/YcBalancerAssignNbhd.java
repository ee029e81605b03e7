package com.talbero.control.portal.optimization.ycbalancer.rise.dv;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverage;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.nbhd.AbstractNbhd;
import com.talbero.optimization.rise.soln.Solution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Neighbor generator class. This class overrides the {@code generateMoves(Solution)} method of {@link AbstractNbhd}
 * in order to generate the list of moves available.
 */
public class YcBalancerAssignNbhd extends AbstractNbhd {
    final IYcBalancerModel _model;

    // neighborhood list
    final ArrayList<YcBalancerAssignMove> _moves;

    // all blocks

    final IYcBalancerBlock[] _allBlocks;

    // cached move count

    int _moveCount = -1;

    // cranes that do not have all of their time frames pinned

    final IYcBalancerCrane[] _freeCranes;

    /**
     * Per block index, the first time frame with a deficit. A time frame has a deficit when the resource coverage is
     * less than the desired coverage.
     */
    final int[] _firstTimeFrameWithDeficit;

    /**
     * Indicates if moves are restricted to blocks with deficits.
     */
    boolean _restrictMovesToBlocksWithDeficit;

    /**
     * Builds a pooled neighborhood sized for the largest possible move set, so move generation
     * allocates nothing.
     */
    public YcBalancerAssignNbhd(YcBalancerProblemData inProblemData) {
        super("YcBalancerAssignNbhd");
        _model = inProblemData.getModel();

        // save array of all blocks
        _allBlocks = inProblemData.getBlocks();
        // All zeros means no deficit restriction until setRestrictMovesToBlocksWithDeficit(true)
        // and the next cacheMoves.
        _firstTimeFrameWithDeficit = new int[_allBlocks.length];

        // create an array of all cranes that do not have all of their positions pinned
        _freeCranes = Arrays.stream(inProblemData.getCranes())
                .filter(c -> c.getPinnedBlocks().size() < DemandTimeFrame.count())
                .toArray(IYcBalancerCrane[]::new);

        // create the list to hold all possible moves for free cranes in the problem
        //    (all possible combinations of crane, target block and time frame)

        final int maxNbhdSize = _freeCranes.length
                * (_allBlocks.length - 1)
                * DemandTimeFrame.count();
        _moves = new ArrayList<>(maxNbhdSize);
        // Pre-fills the pool so addMove can take moves by position.
        ensureNbhdSize(maxNbhdSize);
    }

    void ensureNbhdSize(int inNbhdSize) {
        int add = inNbhdSize - _moves.size();
        // Adds only the shortfall; the pool never shrinks.
        while (add-- > 0) {
            _moves.add(new YcBalancerAssignMove());
        }
    }

    @Override
    public List<YcBalancerAssignMove> generateMoves(Solution inSolution) {
        cacheMoves(inSolution);
        // The list is a view of pooled moves that the next generation overwrites, so it must be
        // consumed first. The cache is reset so the next call regenerates for its own solution.
        List<YcBalancerAssignMove> list = _moves.subList(0, _moveCount);
        resetMoveCache();
        return list;
    }

    protected boolean isMoveCacheReady() {
        return _moveCount >= 0;
    }

    protected void resetMoveCache() {
        _moveCount = -1;
    }

    /**
     * Fills _moves[0, _moveCount); does nothing while the cache is already filled.
     */
    void cacheMoves(Solution inSolution) {
        // if the move cache already has moves, we can just short-cut here
        if (isMoveCacheReady()) {
            return;
        }
        _moveCount = 0;
        updateFirstTimeFrameWithDeficit(inSolution);
        YcBalancerResults results = (YcBalancerResults) inSolution.getResults();
        DecisionState state = inSolution.getDecisionState();
        for (IYcBalancerCrane crane : _freeCranes) {
            // get crane index
            int craneIndex = crane.getIndex();
            YcBalancerDv dv = (YcBalancerDv) state.get(craneIndex);
            // Pinned frames are taken as the leading frames, so their count is the first frame
            // that may change.
            int pinnedTime = crane.getPinnedBlocks().size();
            // loop over each block where this crane can be moved
            for (IYcBalancerBlock toBlock : _allBlocks) {
                IYcBalancerBlock[] currentAssignments = dv.getAssignedBlocks();
                // determine the first time frame starting from
                // (which is the first time frame not pinned, or the first time frame with a resource coverage deficit)
                int startTime = Math.max(
                        pinnedTime,
                        getFirstTimeFrameWithDeficit(toBlock, dv));
                // startTime is never negative: max with the pinned count clamps the -1 that
                // getFirstTimeFrameWithDeficit can return.
                if (startTime >= DemandTimeFrame.count()) {
                    // no time frame is left to start from, so just continue
                    continue;
                }
                // Block the crane holds just before startTime; at frame 0 this is its start block.
                IYcBalancerBlock prev = (startTime == 0 ? dv.getStartBlock() : currentAssignments[startTime - 1]);
                for (DemandTimeFrame t : DemandTimeFrame.forIndex(startTime).andLater()) {
                    // No move starts in the frame after a null frame; prev only advances.
                    if (prev == null) {
                        // crane is currently not located in a yard block
                        prev = currentAssignments[t.ordinal()];
                    } else {
                        // prev is updated before any continue, so it always holds this frame's
                        // assignment for the next frame.
                        IYcBalancerBlock currentBlock = prev = currentAssignments[t.ordinal()];
                        if (currentBlock == null) {
                            if (DemandTimeFrame.lastTimeFrame() == t) {
                                continue;
                            }
                            // crane may be between blocks
                            currentBlock = currentAssignments[t.ordinal() + 1];
                        }

                        // if the block is the same or if there is no crane capacity to be added
                        if (toBlock == currentBlock || !isBlockBelowCraneLimit(toBlock, t, results)) {
                            continue;
                        }

                        // add move for the last hour
                        if (DemandTimeFrame.lastTimeFrame() == t) {
                            // add this move only when they are same lane
                            if (toBlock.isSameLane(currentBlock)) {
                                addMove(craneIndex, t, currentBlock, toBlock);
                            }
                            continue;
                        }

                        // otherwise add the move
                        addMove(craneIndex, t, currentBlock, toBlock);
                    }
                }
            }
        }
    }

    /**
     * Updates the cached first time frame with a deficit for each block.
     *
     * @param inSolution solution
     */
    protected void updateFirstTimeFrameWithDeficit(Solution inSolution) {
        // When unrestricted, the array stays all zeros, so deficits put no lower bound on the
        // start frame.
        if (_restrictMovesToBlocksWithDeficit) {
            YcBalancerResults results = (YcBalancerResults) inSolution.getResults();
            for (int blockIndex = 0; blockIndex < _firstTimeFrameWithDeficit.length; blockIndex++) {
                final IBlockCoverage coverage = results.getCoverage(blockIndex);
                _firstTimeFrameWithDeficit[blockIndex] = coverage.getFirstTimeFrameWithDeficit();
            }
        }
    }

    protected int getFirstTimeFrameWithDeficit(IYcBalancerBlock inTargetBlock, YcBalancerDv inDv) {
        // A value of DemandTimeFrame.count() or more means the block has no deficit.
        int t = _firstTimeFrameWithDeficit[inTargetBlock.getIndex()];

        // if the crane was in the same lane, it can stay in place during a deficit
        // otherwise, it needs to be moved beforehand
        if (t < DemandTimeFrame.count() && !inDv.getLocationBefore(t).isSameLane(inTargetBlock)) {
            t--;
        }
        return t;
    }

    protected void setRestrictMovesToBlocksWithDeficit(boolean inValue) {
        _restrictMovesToBlocksWithDeficit = inValue;
        // Clears stale deficits so they cannot keep restricting moves after the restriction is
        // turned off.
        if (!_restrictMovesToBlocksWithDeficit) {
            Arrays.fill(_firstTimeFrameWithDeficit, 0);
        }
    }

    protected boolean isRestrictMovesToBlocksWithDeficit() {
        return _restrictMovesToBlocksWithDeficit;
    }


    protected boolean isBlockBelowCraneLimit(
            IYcBalancerBlock inTargetBlock,
            DemandTimeFrame inTimeFrame,
            YcBalancerResults inResults) {
        final int targetMaxCranes = inTargetBlock.getCraneLimit();
        // Strictly below: with a limit of 2 and 2 cranes present, the block takes no more.
        final int targetCraneCount = inResults.getCranesInBlock(inTargetBlock, inTimeFrame);
        return targetCraneCount < targetMaxCranes;
    }

    protected void addMove(int inCraneIndex,
                           DemandTimeFrame inTimeFrame,
                           IYcBalancerBlock inFromBock,
                           IYcBalancerBlock inToBlock
    ) {
        // Relies on the pool size; going past it throws IndexOutOfBoundsException.
        final YcBalancerAssignMove move = _moves.get(_moveCount++);
        move.setMoveProperties(inCraneIndex, inTimeFrame, inFromBock, inToBlock);
    }

    @Override
    public boolean isProductive(Solution inSolution) {
        // Forces regeneration. The cache stays filled, so a following generateMoves reuses these
        // moves without recomputing them.
        resetMoveCache();
        cacheMoves(inSolution);
        return _moveCount > 0;
    }
}
