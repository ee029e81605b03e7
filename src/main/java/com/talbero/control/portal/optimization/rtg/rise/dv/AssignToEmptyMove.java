package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.nbhd.Move;

/**
 * A {@code Move} used by {@code AssignToEmptyNbhd} to mutate an {@code CraneAssignmentDv}.
 * {@code executeMove} will assign a job to an empty time slot in the crane dv.
 * {@code undoMove} will clear the assignment.
 */
public class AssignToEmptyMove implements Move {
    /**
     * Index into {@code DecisionState} identifying the crane assignment DV.
     */
    public final int _dvIndex;

    /**
     * Index into CraneAssignmentDv identifying the job in this move.
     */
    int _jobIndex;

    /**
     * Index into CraneAssignmentDv identifying the crane in this move.
     */
    int _craneIndex;

    /**
     * Index into CraneAssignmentDv identifying the time slot in this move.
     */
    int _timeSlot;

    /**
     * Job, crane and time slot stay 0; AssignToEmptyNbhd sets those fields directly after
     * construction.
     */
    public AssignToEmptyMove(int inDvIndex) {

        _dvIndex = inDvIndex;
    }

    /**
     * Construct a move which has full setup. This is a convenience constructor.
     *
     * @param inDvIndex    identifies the crane assignment dv
     * @param inJobIndex   identifies the job in the move
     * @param inCraneIndex identifies the crane in the move
     * @param inTimeSlot   identifies the time slot in the move
     */
    public AssignToEmptyMove(int inDvIndex, int inJobIndex, int inCraneIndex, int inTimeSlot) {
        _dvIndex = inDvIndex;
        _jobIndex = inJobIndex;
        _craneIndex = inCraneIndex;
        _timeSlot = inTimeSlot;
    }

    /**
     * Execute this move by assigning an unassigned job to an empty time slot of a crane.
     *
     * @param inState specifies the current set of decision variables.
     */
    @Override
    public void executeMove(DecisionState inState) {
        CraneAssignmentDv dv = (CraneAssignmentDv) inState.get(_dvIndex);
        // The slot is expected to be empty and the job unassigned; the neighborhood only builds
        // moves for such pairs.
        dv.assignToEmpty(_jobIndex, _craneIndex, _timeSlot);
    }

    /**
     * Undo (unexecute) this move by clearing the assignment of the job.
     *
     * @param inState specifies the current set of decision variables.
     */
    @Override
    public void undoMove(DecisionState inState) {
        // Clearing the job restores the earlier state only because executeMove filled a slot that
        // was empty before.
        CraneAssignmentDv dv = (CraneAssignmentDv) inState.get(_dvIndex);
        dv.clearAssignment(_jobIndex);
    }


    public int getDvIndex() {
        return _dvIndex;
    }

    public int getJobIndex() {
        return _jobIndex;
    }

    public int getCraneIndex() {
        return _craneIndex;
    }

    public int getTimeSlot() {
        return _timeSlot;
    }

    @Override
    public String toString() {
        return "AssignToEmptyMove{" +
                "_jobIndex=" + _jobIndex +
                ", _craneIndex=" + _craneIndex +
                ", _timeSlot=" + _timeSlot +
                '}';
    }
}
