package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.optimization.rise.nbhd.AbstractNbhd;
import com.talbero.optimization.rise.nbhd.SingleDvNbhd;
import com.talbero.optimization.rise.soln.Solution;

import java.util.ArrayList;
import java.util.List;

/**
 * A neighborhood which assigns unassigned jobs to empty time slot in a {@code CraneAssignmentDv}.
 * It generates moves for all jobs which are ready to be processed
 * at every empty time slot of each assignable crane, from the earliest feasible one
 * up to one past the latest assigned time slot.
 */
public class AssignToEmptyNbhd extends AbstractNbhd implements SingleDvNbhd {
    final int _dvIndex;
    final YardCraneProblemData _problemData;
    /**
     * Reused across calls: generateMoves clears and returns this same list, so callers must finish
     * with one result before asking for the next.
     */
    final List<AssignToEmptyMove> _moves = new ArrayList<>();

    /**
     * Construct this neighborhood by specifying the index of a CraneAssignmentDv and a YardCraneProblemData.
     *
     * @param inDvIndex       specifies the index of the CraneAssignmentDv in the DecisionState.
     * @param inProblemData gives access to static information about the problem.
     */
    public AssignToEmptyNbhd(int inDvIndex, YardCraneProblemData inProblemData) {
        super("assignToEmptyNbhd-" + inDvIndex);
        _problemData = inProblemData;
        _dvIndex = inDvIndex;
    }

    public int getDvIndex() {
        return _dvIndex;
    }

    @Override
    public List<AssignToEmptyMove> generateMoves(Solution inSolution) {
        _moves.clear();
        YardCraneResults results = (YardCraneResults)inSolution.getResults();
        CraneAssignmentDv dv = getDv(inSolution);
        // The upper bound is one past the latest assigned slot, capped at jobCount - 1. With job 0
        // at slot 1 and 2 jobs, min(2, 1) = 1.
        int maxTimeSlot = Math.min(results.getMaxAssignedTimeSlot() + 1, _problemData.getJobCount() - 1);

        // enumerate moves for each unassigned job
        for (CraneAssignmentDv.Assignment a : dv._assignments) {
            if (!a.isAssigned()) {
                // -1 means a direct predecessor is still unassigned, so this job gets no moves
                // until it is.
                int minTimeSlot = findEarliestFeasibleTimeSlot(dv, a._jobIndex);

                // if all preceding jobs are assigned
                if (minTimeSlot >= 0) {
                    int n = _problemData.getCraneCount();
                    for (int craneIndex = 0; craneIndex < n; ++craneIndex) {
                        // Moves come out grouped by job, then by crane in ascending index, then by
                        // time slot.
                        if (_problemData.isAssignable(a._jobIndex, craneIndex)) {
                            createMoves(dv, a._jobIndex, craneIndex, minTimeSlot, maxTimeSlot);
                        }
                    }
                }
            }
        }
        return _moves;
    }

    /**
     * Find the earliest feasible time slot given the assignments of the preceding jobs.
     *
     * @param inDv             specifies the CraneAssignmentDv which contains the unassigned job.
     * @param inUnassignedJob specifies the job to study
     * @return the earliest possible time slot or -1 if cannot be determined without additional jobs being assigned
     */
    final int findEarliestFeasibleTimeSlot(final CraneAssignmentDv inDv, int inUnassignedJob) {
        // Only direct predecessors are checked, on any crane. Predecessors at slots 0 and 2 give
        // an earliest slot of 3.
        int[] precedingJobs = _problemData.getDirectlyPrecedingJobs(inUnassignedJob);
        if (precedingJobs.length == 0) {
            return 0;
        } else {
            int earliestTimeSlot = -1;
            for (int p : precedingJobs) {
                CraneAssignmentDv.Assignment a = inDv.getAssignment(p);
                if (!a.isAssigned()) {
                    return -1;
                } else if (earliestTimeSlot < a.getAssignedTimeSlot()) {
                    earliestTimeSlot = a.getAssignedTimeSlot();
                }
            }
            return earliestTimeSlot + 1;
        }
    }

    /**
     * Create a set of {@code AssignToEmptyMove} which assign an unassigned job to a crane and time slot.
     *
     * @param inDv          specifies the CraneAssignmentDv which contains both the unassigned job and the crane.
     * @param inJobIndex   specifies the unassigned job index.
     * @param inCraneIndex specifies the crane index.
     * @param inMinTimeSlot specifies the first time slot which can be assigned
     * @param inMaxTimeSlot specifies the last time slot which can be assigned
     */
    void createMoves(CraneAssignmentDv inDv, int inJobIndex, int inCraneIndex, int inMinTimeSlot, int inMaxTimeSlot) {
        CraneAssignmentDv.Assignment[] craneSlots = inDv._craneTimeSlots[inCraneIndex];
        // If the earliest slot is past the upper bound, this crane yields no moves for the job.
        for (int timeSlot = inMinTimeSlot; timeSlot <= inMaxTimeSlot; ++timeSlot) {
            // A null entry marks a free slot; occupied slots are skipped.
            if (craneSlots[timeSlot] == null) {
                AssignToEmptyMove move = new AssignToEmptyMove(_dvIndex);
                move._jobIndex = inJobIndex;
                move._craneIndex = inCraneIndex;
                move._timeSlot = timeSlot;
                _moves.add(move);
            }
        }
    }


    @Override
    public boolean isProductive(Solution inSolution) {
        CraneAssignmentDv dv = getDv(inSolution);
        // True while any job is unassigned, even when every such job is blocked by predecessors
        // and generateMoves would return nothing.
        return dv.getUnassignedCount() > 0;
    }

    CraneAssignmentDv getDv(Solution inSolution) {
        return (CraneAssignmentDv) inSolution.getDecisionState().get(_dvIndex);
    }
}
