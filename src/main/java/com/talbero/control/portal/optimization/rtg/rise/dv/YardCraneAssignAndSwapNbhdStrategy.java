/*
 * Chooses which neighbourhood the search runs next and reacts to each finished iteration. While
 * the assigned count is below the job count it returns the assignment neighbourhood. Once all jobs
 * are assigned it runs swaps until a swap budget is used up or no swap is productive, then returns
 * the clear neighbourhood and resets the budget. afterIteration raises _swapCounter and nextNbhd
 * reads and resets it; initSub must run first to create the three neighbourhoods and _swapLimit.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.nbhd.Nbhd;
import com.talbero.optimization.rise.nbhd.strategy.AbstractNbhdStrategy;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.iteration.IterationRecord;
import com.talbero.optimization.rise.soln.Solution;

import org.apache.log4j.Logger;

/**
 * Create nbhd strategies for doing assignments, as well as swaps.
 */
public class YardCraneAssignAndSwapNbhdStrategy extends AbstractNbhdStrategy {

    Nbhd _assignNbhd;
    Nbhd _clearNbhd;
    SwapNbhd _swapNbhd;
    YardCraneProblemData _problemData;

    /**
     * Counts swap iterations since the last clear that used up budget; reset to 0 whenever
     * nextNbhd falls back to clearing.
     */
    int _swapCounter = 0;
    /**
     * Value of _swapCounter at which swapping stops for the current full assignment.
     */
    int _swapLimit;

    @Override
    protected void initSub(AppContext inContext) {
        super.initSub(inContext);
        _problemData = (YardCraneProblemData) inContext.findResource(RiseResources.PROBLEM_DATA);
        // 5 plus one per ten jobs with integer division, capped at 15: 9 jobs give 5, 42 give 9,
        // and 100 or more give 15.
        _swapLimit = Math.min(5 + (_problemData.getJobCount() / 10), 15);

        IRtgModel model = _problemData.getModel();
        _assignNbhd = chooseAssignNbhd(model);
        _clearNbhd = new ClearAssignmentsNbhd(0, _problemData);
        _swapNbhd = new SwapNbhd(0, _problemData);
    }

    protected Nbhd chooseAssignNbhd(IRtgModel inModel) {
        if (inModel.containsKey(IRtgModel.CLOSE_CRANE_COUNT)) {
            Integer closeCraneCount = (Integer) inModel.getValue(IRtgModel.CLOSE_CRANE_COUNT);
            // The close-crane variant is used only when there are more than twice as many cranes
            // as the configured count, e.g. 5 cranes with a count of 2 (5 > 4).
            if (_problemData.getCraneCount() > 2 * closeCraneCount) {
                return new CloseCranesAssignToEmptyNbhd(0, _problemData);
            }
        }

        return new AssignToEmptyNbhd(0, _problemData);
    }

    public Nbhd nextNbhd(Solution inSolution) {
        CraneAssignmentDv dv = (CraneAssignmentDv) inSolution.getDecisionState().get(0);
        if (dv.getAssignedCount() == _problemData.getJobCount()) {
            // isProductive is only asked when budget remains, because the && short-circuits.
            if (_swapCounter < _swapLimit && _swapNbhd.isProductive(inSolution)) {
                return _swapNbhd;
            } else {
                // Resetting here gives the next complete assignment a fresh swap budget.
                _swapCounter = 0;
                return _clearNbhd;
            }
        } else {
            return _assignNbhd;
        }
    }

    public void afterIteration(IterationRecord inRecord) {
        if(inRecord.getNbhd() == _assignNbhd) {
            // All candidates tabu stops the whole search; 0 candidates with 0 tabu also satisfies
            // this equality.
            if(inRecord.getTabuCount() == inRecord.getCandidateCount()) {
                StopCondition stopCondition = (StopCondition) findResource(SearchResources.STOP_CONDITION);
                stopCondition.setStopFlag("all moves are tabu, search space has been exhausted");
            }
        }

        if(inRecord.getNbhd() == _swapNbhd) {
            if(inRecord.getTabuCount() == inRecord.getCandidateCount()) {
                // Setting the counter to the limit makes the next nextNbhd call on a full
                // assignment return the clear neighbourhood.
                _swapCounter = _swapLimit;
            } else if(!inRecord.getAcceptedScore().isFeasible()) {
                _swapCounter = _swapLimit;
            } else if(!inRecord.isImprovement()) {
                // Only feasible, non-improving swaps use budget; an improving swap leaves the
                // counter unchanged rather than resetting it.
                _swapCounter++;
            }
        }
    }

    private static final Logger LOGGER = Logger.getLogger(YardCraneAssignAndSwapNbhdStrategy.class);
}
