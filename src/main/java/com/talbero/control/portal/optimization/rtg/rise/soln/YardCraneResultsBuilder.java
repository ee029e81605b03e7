/*
 * Turns the CraneAssignmentDv held as the decision state's first variable into YardCraneResults.
 * It loads each crane's start position and assigned jobs into the position model and lets the
 * model work out motion per slot. It then walks that motion to count distances and transitions per
 * crane, and has each preferred sequence score itself. buildResults does all of this in full.
 * update first applies a move to the inherited local state; for assign-to-empty and swap moves it
 * rebuilds crane positions only from the earliest changed slot and lets each sequence patch its
 * own metrics, and any other move gets a full rebuild.
 */
package com.talbero.control.portal.optimization.rtg.rise.soln;

import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.dv.AssignToEmptyMove;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.dv.SwapMove;
import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.soln.AbstractResultsBuilder;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Collection;

public class YardCraneResultsBuilder extends AbstractResultsBuilder<YardCraneResults>
{

    final YardCraneProblemData _problemData;

    final IRtgMove[] _jobs;
    final IRtgCrane[] _cranes;
    /**
     * In the same order as the sequence metrics in YardCraneResults, since both arrays come from
     * getPreferredSequences().values(); so index seq pairs a sequence with its metrics.
     */
    final PreferredSequence[] _sequences;
    final int _craneCount;
    final int _jobCount;

    final AssignToEmptyUpdater _assignToEmptyUpdater = new AssignToEmptyUpdater();
    final SwapUpdater _swapUpdater = new SwapUpdater();

    public YardCraneResultsBuilder(YardCraneProblemData inProblemData)
    {
        this._problemData = inProblemData;
        this._jobs = inProblemData.getJobs();
        this._cranes = inProblemData.getCranes();
        this._craneCount = inProblemData.getCraneCount();
        this._jobCount = inProblemData.getJobCount();
        Collection<PreferredSequence> sequences = inProblemData.getPreferredSequences().values();
        _sequences = sequences.toArray(new PreferredSequence[sequences.size()]);
    }

    @Override
    public YardCraneResults createNewResults()
    {
        return new YardCraneResults(this._problemData);
    }

    @Override
    public void buildResults(DecisionState inState, YardCraneResults inRecycle)
    {
        // Cranes and sequences are scored independently, and each step resets its own part of
        // inRecycle before filling it.
        fullCraneUpdate(inState, inRecycle);
        fullSequenceUpdate(inState, inRecycle);
    }

    void setCranePositions(CraneAssignmentDv inDv, LinearCranePositionModel inPositionModel)
    {
        // Initial positions are loaded first, so the recalculation below has a starting point for
        // every crane.
        for (IRtgCrane crane : _cranes) {
            inPositionModel.setCraneInitialPosition(crane.getIndex(), crane.getLastKnownPosition());
        }
        for (CraneAssignmentDv.Assignment assignmentDecision : inDv.getAssignments()) {
            if (assignmentDecision.isAssigned()) {
                IRtgMove job = _jobs[assignmentDecision.getJobIndex()];
                inPositionModel.setCraneAssigned(assignmentDecision.getAssignedCrane(), assignmentDecision.getAssignedTimeSlot(),
                        job.getStartCoordinate(), job.getEndCoordinate());
                // Tells the model that this crane is already busy with an in-progress move.
                if (job.isCurrentMove()) {
                    inPositionModel.setCraneHasCurrentMove(assignmentDecision.getAssignedCrane());
                }
            }
        }
        // Recalculating from slot 0 derives every crane's motion from the assignments just loaded.
        inPositionModel.recalculatePositionsPastTime(0); // full recalculation
    }
    
    void setCranePositionsPastTime(int inTime, CraneAssignmentDv inDv, LinearCranePositionModel inPositionModel)
    {
        // Initial positions are reloaded only when the update starts at slot 0.
        if (inTime == 0) {
            for (IRtgCrane crane : _cranes) {
                inPositionModel.setCraneInitialPosition(crane.getIndex(), crane.getLastKnownPosition());
            }
        }
        for (CraneAssignmentDv.Assignment assignmentDecision : inDv.getAssignments()) {
            // Assignments before inTime are skipped. The caller has just reset the model with
            // resetCranePositionsAtOrBeyondTime for the same time.
            if (assignmentDecision.isAssigned() && assignmentDecision.getAssignedTimeSlot() >= inTime) {
                IRtgMove job = _jobs[assignmentDecision.getJobIndex()];
                inPositionModel.setCraneAssigned(assignmentDecision.getAssignedCrane(), assignmentDecision.getAssignedTimeSlot(),
                        job.getStartCoordinate(), job.getEndCoordinate());
                if (job.isCurrentMove()) {
                    inPositionModel.setCraneHasCurrentMove(assignmentDecision.getAssignedCrane());
                }
            }
        }
        inPositionModel.recalculatePositionsPastTime(inTime);
    }

    void computeCraneMetrics(CraneAssignmentDv inDv, YardCraneResults inResults)
    {
        // This method only adds to the counters, so they must be reset first; fullCraneUpdate and
        // updateCranesAtOrBeyondTime both do that through YardCraneResults.
        for (int craneIndex = 0; craneIndex < _craneCount; craneIndex++) {
            IRtgCrane crane = _cranes[craneIndex];
            YardCraneMetrics craneMetrics = inResults.getCraneMetrics(craneIndex);
            LinearCraneMotion[] craneMotion = inResults._cranePositions.getCraneMotion(craneIndex);
            CraneAssignmentDv.Assignment[] craneAssignments = inDv.getAssignmentsForCrane(craneIndex);

            int startTimeslot;
            IRtgMove previousJob;
            int currentBlock;
            ICoordinate currentCoordinate;
            // A crane with an in-progress move treats that move as its slot-0 job. Counting then
            // starts at slot 1 from the move's end coordinate and block, and the move counts as
            // one assigned job. Without one, counting starts at slot 0 from the crane's last known
            // position and block.
            if (crane.getCurrentAssignment() == null) {
                startTimeslot = 0;
                previousJob = null;
                currentBlock = crane.getBlockIndex();
                currentCoordinate = crane.getLastKnownPosition();
            } else {
                startTimeslot = 1;
                previousJob = crane.getCurrentAssignment().getMove();
                currentBlock = previousJob.getBlockIndex();
                currentCoordinate = previousJob.getEndCoordinate();
                ++craneMetrics._assignedJobCount;	// count the current move as being assigned
                craneMetrics._maxAssignedTimeSlot = 0;    // timeslot for current move is 0
            }

            for (int timeslot = startTimeslot; timeslot < craneMotion.length; timeslot++) {
                LinearCraneMotion motion = craneMotion[timeslot];
                if (motion.getMotionType() == MotionType.IDLE) {
                    continue;
                }
                if (motion.getMotionType() == MotionType.REPOSITION) {
                    craneMetrics._repositionDistance += motion.getRepositionDistance();
                    craneMetrics._repositionCount++;
                } else {
                    // Any slot that is neither idle nor a reposition is read as a job, so the
                    // crane's assignment array must hold an assignment at that slot.
                    IRtgMove job = _jobs[craneAssignments[timeslot].getJobIndex()];
                    craneMetrics._assignedJobCount++;
                    craneMetrics._maxAssignedTimeSlot = timeslot;
                    // Within a block only unladen distance and row changes count. A row change
                    // needs X positions more than 10 cm apart: X 100 to 115 counts, while 100 to
                    // 108 does not.
                    if (currentBlock == job.getBlockIndex()) {
                        craneMetrics._unladenDistanceWithinBlocks += motion.getUnladenDistance();
                        if (isCoordinateInDifferentRow(currentCoordinate.getXCoord(), job.getStartCoordinate().getXCoord())) {
                            craneMetrics._rowTransitions++;
                        }
                    } else {
                        // Moving between blocks adds the block index distance. For example, block
                        // 4 to block 7 adds 3 to _blockTransitions and 1 to _blockReassignments.
                        craneMetrics._unladenDistanceBetweenBlocks += motion.getUnladenDistance();
                        craneMetrics._blockReassignments++;
                        craneMetrics._blockTransitions += Math.abs(currentBlock - job.getBlockIndex());
                    }
                    if (previousJob != null) {
                        // previousJob can be the in-progress move, so a length change from it to
                        // the first new job also counts.
                        if (job.getNominalLength() != (previousJob.getNominalLength())) {
                            craneMetrics._spreaderChangeCount++;
                        }
                    }
                    // The next job's distance and row check are measured from where this job ends.
                    currentCoordinate = job.getEndCoordinate();
                    currentBlock = job.getBlockIndex();
                    previousJob = job;
                }
            } // foreach timeslot
            // This is the first slot after any in-progress move. When it is empty, _firstMoveReady
            // and _stabilityCount keep their reset values.
            CraneAssignmentDv.Assignment firstAssignment = craneAssignments[startTimeslot];
            if (firstAssignment != null) {
                IRtgMove firstJob = _jobs[firstAssignment.getJobIndex()];
                craneMetrics._firstMoveReady = firstJob.isReadyToExecute();
                crane.getPreviousInitialMove();
                // Compares by reference, so only the very same move object sets the stability
                // count.
                if (firstJob == crane.getPreviousInitialMove()) {
                    craneMetrics._stabilityCount = 1;
                }
            }
        }
    }

    void computeSequenceMetrics(int inSeqIndex, CraneAssignmentDv inDv, SequenceMetrics inMetrics)
    {
        _sequences[inSeqIndex].evaluate(inDv, inMetrics);
    }

    /**
     * Two X coordinates farther apart than the row margin indicate two different rows.
     */
    private static boolean isCoordinateInDifferentRow(double inRowX, double inOtherRowX)
    {
        return Math.abs(inRowX - inOtherRowX) > YardCraneMetrics.ROW_LOCATION_EQUALITY_MARGIN_CMS;
    }

    public void update(Move inMove)
    {
        // The move is applied to the inherited local state first, because every update path below
        // reads the assignments from it.
        inMove.executeMove(_localState);
        if (inMove instanceof AssignToEmptyMove) {
            _assignToEmptyUpdater.update((AssignToEmptyMove) inMove);
        } else if (inMove instanceof SwapMove) {
            _swapUpdater.update((SwapMove) inMove);
        } else {
            // Any other kind of move rebuilds cranes and sequences in full.
            buildResults(_localState, (YardCraneResults) _localResults);
        }
    }

    public void rollback(Move inMove)
    {
        // Throws away the rejected move's effects by copying back the inherited previous solution.
        copyValueOf(_previousSolution);
    }

    public void accept(Move inMove)
    {
        // no updates needed - we already have it via local
    }

    protected void fullCraneUpdate(DecisionState inState, YardCraneResults inRecycle)
    {
        // Clears all crane metrics and positions, so the steps below build them from zero.
        inRecycle.resetCranes();
        // The cast assumes the state's first variable is the CraneAssignmentDv; any other type
        // throws ClassCastException.
        CraneAssignmentDv dv = (CraneAssignmentDv) inState.get(0);
        setCranePositions(dv, inRecycle._cranePositions);
        computeCraneMetrics(dv, inRecycle);
    }

    protected void fullSequenceUpdate(DecisionState inState, YardCraneResults inRecycle)
    {
        inRecycle.resetSequences();
        CraneAssignmentDv dv = (CraneAssignmentDv) inState.get(0);
        for (int seq = 0; seq < _sequences.length; seq++) {
            computeSequenceMetrics(seq, dv, inRecycle.getSequenceMetrics(seq));
        }
    }

    protected void updateCranesAtOrBeyondTime(int inTime, DecisionState inState, YardCraneResults inRecycle)
    {
        // Positions are cleared only from inTime on, but every crane metric is counted again over
        // the full schedule.
        inRecycle.resetCranePositionsAtOrBeyondTime(inTime);
        CraneAssignmentDv dv = (CraneAssignmentDv) inState.get(0);
        setCranePositionsPastTime(inTime, dv, inRecycle._cranePositions);
        computeCraneMetrics(dv, inRecycle);
    }

    public class AssignToEmptyUpdater implements IYardCraneResultsUpdater<AssignToEmptyMove>
    {
        @Override
        public void update(AssignToEmptyMove inMove)
        {
            // Crane state is rebuilt from the move's slot, while sequences are patched through
            // assignToEmptyFastUpdate instead of being evaluated again.
            updateCranesAtOrBeyondTime(inMove.getTimeSlot(), _localState, (YardCraneResults) _localResults);
            CraneAssignmentDv dv = (CraneAssignmentDv) _localState.get(0);
            for (int seq = 0; seq < _sequences.length; seq++) {
                _sequences[seq].assignToEmptyFastUpdate(inMove, dv, ((YardCraneResults) _localResults).getSequenceMetrics(seq));
            }
        }
    }

    public class SwapUpdater implements IYardCraneResultsUpdater<SwapMove>
    {
        @Override
        public void update(SwapMove inMove)
        {
            // Both swapped slots change, so rebuilding starts from the earlier one; for example,
            // slots 6 and 3 rebuild from slot 3.
            updateCranesAtOrBeyondTime(Math.min(inMove._timeSlotA, inMove._timeSlotB),
                    _localState, (YardCraneResults) _localResults);
            CraneAssignmentDv dv = (CraneAssignmentDv) _localState.get(0);
            for (int seq = 0; seq < _sequences.length; seq++) {
                _sequences[seq].swapFastUpdate(inMove, dv, ((YardCraneResults) _localResults).getSequenceMetrics(seq));
            }
        }
    }

}
