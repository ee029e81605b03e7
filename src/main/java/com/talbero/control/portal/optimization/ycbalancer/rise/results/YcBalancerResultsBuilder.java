package com.talbero.control.portal.optimization.ycbalancer.rise.results;

import com.talbero.control.portal.optimization.ycbalancer.model.BasicBlockCoverage;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverage;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverageFunction;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.transitions.IYcTransitionCosts;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerAssignMove;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerDv;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.soln.AbstractResultsBuilder;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Arrays;

/**
 * A results builder for the rise optimization of the YC balancer problem.
 * <br>
 * Incremental updating:
 * <br>
 * When a candidate move is determined from the current local search solution, we call the update method below, which
 * does two
 * important things:
 * <ol>
 * <li>Immediately execute the move on the currently active local search decision state. This is necessary to ensure
 * that the
 * neighborhood technique is generating moves off of the correct decision state.</li>
 * <li>Analyze the move and the current decision state, and update the current objective value and any other metrics
 * incrementally rather than recalculating them from scratch</li>
 * </ol>
 * In the case that the moved is accepted, no further calculations will be performed.
 * <br>
 * If the move is rejected, rollback is called with this move, and we must undo the move from the current state of the
 * decision state,
 * and disregard any objective value but placing the local search solution back into the same state it was in before the
 * move
 * was made.
 * <br>
 * To do this, we keep track of all metrics that might require updating, and note whether or not they were updated. When
 * rolling back
 * a move, those metrics that were updated will need to copy the true values from the previous solution into the current
 * local
 * search solution and its results.
 * <br>
 * One concern is that if a previous move in the current iteration of rise was rejected, that would mean that the
 * metrics of
 * the working rise solution's results would not account correctly for the current iteration's initial decision state.
 * However,
 * this is not a concern because if a move is rejected, rather that the changed metrics in the local rise results being
 * rolled back
 * to the truth, they are rather only set to be the same values as that of the previous iteration's results. And if that
 * previous
 * iteration rolled back itself to the truth, then the metrics would always match with the previous iteration's rise
 * results, and
 * thus, be true in any case.
 *
 */
public class YcBalancerResultsBuilder extends AbstractResultsBuilder<YcBalancerResults> {
    final YcBalancerProblemData _problemData;
    final IYcBalancerBlock[] _blocks;
    final IYcBalancerCrane[] _cranes;
    final IYcTransitionCosts _travelCosts;
    final IYcTransitionCosts _configurationCosts;

    // State used for incremental update purposes
    boolean[] _dirtyBlocks;
    boolean[] _dirtyLanes;
    YcBalancerDv _previousDv;
    YcBalancerDv _updatedDv;
    YcBalancerResults _prevResults;
    YcBalancerResults _localResults;
    final CraneCosts _tempCraneCosts = new CraneCosts();

    /**
     * Per-crane assignment arrays and capacity rows are indexed by time frame ordinal from 0 to
     * TMAX - 1.
     */
    static final int TMAX = DemandTimeFrame.count();

    public YcBalancerResultsBuilder(YcBalancerProblemData inProblemData) {
        _problemData = inProblemData;
        _blocks = inProblemData.getBlocks();
        _cranes = inProblemData.getCranes();
        _travelCosts = inProblemData.getModel().getTravelCosts();
        _configurationCosts = inProblemData.getModel().getConfigurationCosts();
    }

    /**
     * Creates a new results object with an empty coverage per block and an empty crane distribution.
     *
     * @return A new {@link YcBalancerResults} instance
     */
    @Override
    public YcBalancerResults createNewResults() {
        IBlockCoverage[] coverage = new IBlockCoverage[_blocks.length];
        for (IYcBalancerBlock block : _blocks) {
            // Coverage is stored by block index, so block indices must be distinct and cover 0 to
            // length - 1. Any gap leaves a null slot.
            coverage[block.getIndex()] = new BasicBlockCoverage(block.getDemand());
        }

        CraneDistribution craneDistribution = new CraneDistribution(_problemData.getBlockCount(), _problemData.getLaneCount());
        return new YcBalancerResults(coverage, craneDistribution);
    }

    /**
     * Called for all full recalculations.
     *
     * @param inState   The decision state of the current full solution
     * @param inRecycle The previously generated results object that is recycled in order to hopefully reuse memory
     */
    @Override
    public void buildResults(DecisionState inState, YcBalancerResults inRecycle) {
        // Order matters: coverage is computed from the crane capacities the distribution step
        // fills in. Transition costs depend on neither.
        calculateCraneDistribution(inState, inRecycle);
        calculateCoverageFromCapacity(inRecycle);
        calculateTransitionCosts(inState, inRecycle);
    }

    protected void calculateCraneDistribution(DecisionState inState, YcBalancerResults inRecycle) {
        CraneDistribution craneDistribution = inRecycle.getCraneDistribution();
        // The recycled object still holds the last solution's counts, which would otherwise be
        // added to.
        craneDistribution.reset();
        //Build the crane distribution information (crane count and capacity)
        for (IYcBalancerCrane crane : _cranes) {
            // The crane's index is also its position in the decision state. The cost loop below
            // relies on the same mapping.
            YcBalancerDv dv = (YcBalancerDv) inState.get(crane.getIndex());
            for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
                IYcBalancerBlock assignedBlock = dv.getAssignedBlockAtTime(t);
                if (assignedBlock != null) {
                    craneDistribution.incrementCountAndCapacity(assignedBlock, t.ordinal(), crane.getCraneCapacity());
                }
            }
        }
    }

    protected void calculateCoverageFromCapacity(YcBalancerResults inRecycle) {
        CoverageTotals totals = inRecycle._coverageTotals;
        // The totals are rebuilt by summing each block's coverage, so they must start from zero.
        totals.reset();
        CraneDistribution craneDistribution = inRecycle._craneDistribution;
        for (IYcBalancerBlock block : _blocks) {
            int blockIndex = block.getIndex();
            //Use the coverage function of each block to determine its current coverage from the crane capacity
            //of the crane distribution
            IBlockCoverageFunction function = block.getCoverageFunction();
            IBlockCoverage coverage = inRecycle._blockCoverage[blockIndex];
            double[] craneCapacity = craneDistribution._craneCapacity[blockIndex];
            function.computeCoverage(coverage, craneCapacity);

            totals.increment(coverage);
        }
    }

    /**
     * Determines the transition costs of all cranes: block and lane transition counts, travel and configuration
     * costs, the number of illegal transitions and the number of transitions to blocks without cumulative demand.
     *
     * @param inState  The decision state of the current full solution
     * @param inRecycle The previously generated results object that is recycled in order to hopefully reuse memory
     */
    protected void calculateTransitionCosts(DecisionState inState, YcBalancerResults inRecycle) {
        // re-initialize data
        CraneCosts costs = inRecycle._totalCosts;
        // Per-crane costs are added onto this object, so stale totals have to be cleared first.
        costs.reset();

        // determine the total number of transitions
        for (int craneIndex=0; craneIndex<_problemData.getCraneCount(); craneIndex++) {
            YcBalancerDv dv = (YcBalancerDv) inState.get(craneIndex);
            dv.getCrane();
            calculateTransitionCostsSingleCrane(dv, costs);
        }
    }

    /**
     * Adds the transition costs of a single crane, starting from its start block, to the given costs.
     *
     * @param inDv The decision variable for the crane
     * @param inCosts The costs object that collects travel costs, config costs, transition counts and illegal transitions
     */
    protected void calculateTransitionCostsSingleCrane(YcBalancerDv inDv, CraneCosts inCosts) {
        IYcBalancerCrane crane = inDv.getCrane();
        IYcBalancerBlock prevBlock = inDv.getStartBlock();
        IYcBalancerBlock[] assignedBlocks = inDv.getAssignedBlocks();
        // Every frame is scanned. Frames with no block leave prevBlock unchanged, so the next
        // assigned block is compared with the last assigned one, or with the start block if none
        // came before.
        for (int timeFrame=0; timeFrame<TMAX; timeFrame++) {
            IYcBalancerBlock nextBlock = assignedBlocks[timeFrame];
            if (nextBlock==null) {
                inCosts._laneTransitionCount++;			// extra lane transitions that occur BETWEEN assigned blocks only
                inCosts._blockTransitionCount--;		// remove the extra block transition that incorrectly showed up
            } else {
                if (prevBlock!=nextBlock) {
                    // a transition is occurring
                    inCosts._blockTransitionCount++;
                    int c = _travelCosts.getTransitionCost(crane, prevBlock, nextBlock);
                    // A cost of -1 marks an illegal transition; it is counted instead of added.
                    // Travel and configuration are checked separately, so one transition can add
                    // two illegal transitions.
                    if (c==-1) {
                        inCosts._illegalTransitions++;
                    } else {
                        inCosts._travelCost += c;
                    }
                    c = _configurationCosts.getTransitionCost(crane, prevBlock, nextBlock);
                    if (c==-1) {
                        inCosts._illegalTransitions++;
                    } else {
                        inCosts._configCost += c;
                    }

                    // determine if we're moving to a block without cumulative demand
                    if (nextBlock.getDemand().getCumulativeDemand(timeFrame)==0d) {
                        inCosts._idleTransitions++;
                    }
                }
                prevBlock = nextBlock;
            }
        }
    }

    @Override
    public void setPreviousSolution(Solution inPreviousSolution) {
        super.setPreviousSolution(inPreviousSolution);
        // Dirty flags are sized per block and per lane and are reset at every update.
        _dirtyBlocks = new boolean[_blocks.length];
        _dirtyLanes = new boolean[_problemData.getLaneCount()];
        // The previous results are the reference values for rollback. The local results are the
        // ones update changes in place.
        _prevResults = (YcBalancerResults) inPreviousSolution.getResults();
        _localResults = (YcBalancerResults) getResults();
    }

    /**
     * Executes the move on the local state and incrementally updates the crane distribution, the coverage of the
     * dirty blocks and the crane costs.
     *
     * @param inMove The move to update the results from when in incremental results calculations
     */
    public void update(Move inMove) {
        YcBalancerAssignMove move = (YcBalancerAssignMove) inMove;
        // The move must run on the local state before the updated decision variable is read on the
        // next lines. Otherwise the new assignments would not be visible yet.
        inMove.executeMove(_localState);

        //Get the two DVs involved in the move to be executed
        _previousDv = (YcBalancerDv) _previousSolution.getDecisionState().get(move.getCraneIndex());
        _updatedDv = (YcBalancerDv) _localState.get(move.getCraneIndex());

        // Flags are cleared per move, so rollback restores only what this move touched and not
        // what earlier moves touched.
        clearDirtyBlocks();
        markDirtyBlocks(move);
        // The distribution must be updated before coverage is recomputed, because coverage reads
        // the per-block crane capacities it holds.
        updateCraneDistribution(move);
        updateCoverageForDirtyBlocks();
        updateCraneCosts();
    }

    /**
     * Crane costs are updated by delta: add the crane's new costs, then subtract its old ones. For
     * example, a travel total of 50 with this crane going from 10 to 14 becomes 50 + 14 - 10 = 54.
     */
    protected void updateCraneCosts() {
        // determine the new costs
        calculateTransitionCostsSingleCrane(_updatedDv, _localResults._totalCosts);

        // compute the previous costs as well
        _tempCraneCosts.reset();
        // The costs calculation only accumulates, so the reused temporary object has to be reset
        // first, or earlier moves' costs would be subtracted again.
        calculateTransitionCostsSingleCrane(_previousDv, _tempCraneCosts);

        // subtract the old costs from the total costs
        _localResults._totalCosts.decrement(_tempCraneCosts);
    }

    protected void clearDirtyBlocks() {
        Arrays.fill(_dirtyBlocks, false);
        Arrays.fill(_dirtyLanes, false);
    }

    /**
     * A dirty block is the block to which a crane is being added, or, one to which a crane is being removed from
     * Determine all of the dirty blocks between the initial DV decode and the moved DV state
     */
    protected void markDirtyBlocks(YcBalancerAssignMove inMove) {
        // mark the 'to' block as dirty
        setDirtyBlock(inMove.getToBlock());

        // mark all blocks previously assigned to the crane as dirty as well
        IYcBalancerBlock[] prevBlocks = _previousDv.getAssignedBlocks();
        // Only frames from the move's time frame onward are marked. They match the frames whose
        // assignments updateCraneDistribution removes, so every block it changes is restored on
        // rollback.
        for (int t=inMove.getTimeFrame().ordinal(); t<TMAX; t++) {
            if (prevBlocks[t]!=null) {
                setDirtyBlock(prevBlocks[t]);
            }
        }
    }

    protected void setDirtyBlock(IYcBalancerBlock inBlock) {
        _dirtyBlocks[inBlock.getIndex()] = true;
        _dirtyLanes[inBlock.getLaneIndex()] = true;
    }

    /**
     * Given the moved made and the original decoded DV, use the previously generated results to determine the most
     * recent crane capacities
     *
     * @param inMove The move to update the results from when in incremental results calculations
     */
    protected void updateCraneDistribution(YcBalancerAssignMove inMove) {
        IYcBalancerCrane crane = _previousDv.getCrane();
        DemandTimeFrame timeFrame = inMove.getTimeFrame();
        CraneDistribution craneDistribution = _localResults._craneDistribution;

        // remove the original assignment of this crane from its original block
        IYcBalancerBlock[] previousAssignedBlocks = _previousDv.getAssignedBlocks();
        for (int t=timeFrame.ordinal(); t<TMAX; t++) {
            IYcBalancerBlock b = previousAssignedBlocks[t];
            if (b!=null) {
                craneDistribution.decrementCountAndCapacity(b, t, crane.getCraneCapacity());
            }
        }

        // now, add the crane back to the new block, but ignore the current time frame in which the crane is not active to avoid double counting
        int tStart = timeFrame.ordinal();
        if (_updatedDv.getAssignedBlockAtTime(timeFrame)==null) {
            tStart++;
        }
        // Example: a move at frame 2 with six frames, where the updated crane has no block at
        // frame 2, adds the crane to the to-block at frames 3, 4 and 5 only.
        for (int t=tStart; t<TMAX; t++) {
            craneDistribution.incrementCountAndCapacity(inMove.getToBlock(), t, crane.getCraneCapacity());
        }
    }

    protected void updateCoverageForDirtyBlocks() {
        for (int i=0; i<_dirtyBlocks.length; i++) {
            if (_dirtyBlocks[i]) {
                IYcBalancerBlock block = _blocks[i];
                IBlockCoverageFunction function = block.getCoverageFunction();
                IBlockCoverage coverage = _localResults._blockCoverage[i];
                // The block's old coverage has to leave the totals before computeCoverage
                // overwrites it in place. Reversing the order would subtract the new values.
                _localResults._coverageTotals.decrement(coverage);
                double[] craneCapacity = _localResults.getCraneCapacity(i);
                function.computeCoverage(coverage, craneCapacity);
                _localResults._coverageTotals.increment(coverage);
            }
        }
    }

    /**
     * If the move was rejected, restore the changed metrics from the previous results and undo the move that was
     * first executed on the local state object by the call to update()
     *
     * @param inMove The move to rollback
     */
    public void rollback(Move inMove) {
        rollbackDirtyBlocks();
        // Totals were changed by deltas, so they are restored whole from the previous results
        // rather than per dirty block.
        _localResults._totalCosts.copyValueOf(_prevResults._totalCosts);
        _localResults._coverageTotals.copyValueOf(_prevResults._coverageTotals);

        // Undoing the move returns the local state to the previous solution's assignments, which
        // keeps the next update's baseline consistent.
        inMove.undoMove(_localState);
    }

    protected void rollbackDirtyBlocks() {
        for (int blockIndex=0; blockIndex<_dirtyBlocks.length; blockIndex++) {
            if (_dirtyBlocks[blockIndex]) {
                // Block counts and coverage are copied only for blocks this move marked dirty. All
                // other blocks already equal the previous results.
                _localResults._craneDistribution.copyBlockCountsFrom(_prevResults._craneDistribution, blockIndex);
                _localResults._blockCoverage[blockIndex].copyValueOf(_prevResults._blockCoverage[blockIndex]);
            }
        }
        for (int laneIndex=0; laneIndex<_dirtyLanes.length; laneIndex++) {
            if (_dirtyLanes[laneIndex]) {
                _localResults._craneDistribution.copyLaneCountsFrom(_prevResults._craneDistribution, laneIndex);
            }
        }
        // These counters are single values that any dirty block or lane may have changed, so they
        // are copied whole.
        _localResults._craneDistribution._blocksWithAtLeastOneCrane = _prevResults._craneDistribution._blocksWithAtLeastOneCrane;
        _localResults._craneDistribution._lanesWithAtLeastOneCrane = _prevResults._craneDistribution._lanesWithAtLeastOneCrane;
    }

    /**
     * Nothing to do when a move is accepted, the results were already updated incrementally.
     *
     * @param inMove The move accepted
     */
    public void accept(Move inMove) {}
}
