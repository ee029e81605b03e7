/*
 * Forbids assign moves that would recreate a pattern of first-slot jobs already seen in a complete
 * solution. When setTabu receives an AssignToEmptyMove and the crane assignment decision variable
 * has no unassigned jobs left, it stores, per crane, the job at that crane's first assignable
 * timeslot. isTabu then rejects an AssignToEmptyMove into a crane's first slot while the
 * solution's current pattern matches a stored one. Stored patterns do not depend on the iteration;
 * only clear() removes them.
 */
package com.talbero.control.portal.optimization.rtg.rise.tabu;

import com.google.common.primitives.Ints;
import com.talbero.control.portal.optimization.rtg.rise.dv.AssignToEmptyMove;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.nbhd.HasDvIndex;
import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.rise.tabu.AbstractTabuRestriction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class YardCraneAssignTabuRestriction extends AbstractTabuRestriction<Move> implements HasDvIndex {

    final YardCraneProblemData _problemData;
    /**
     * One job index per crane in crane order, -1 for an empty slot; list equality is element-wise,
     * so equal patterns from different solutions occupy a single entry.
     */
    final Set<List<Integer>> _permanentlyForbidden = new HashSet<>(256);
    /**
     * Indexed in the order of getCranes() and used as the slot index read for each crane in
     * createListOfFirstAssignments.
     */
    final int[] _firstAssignableTimeslot;


    public YardCraneAssignTabuRestriction(YardCraneProblemData inProblemData) {
        _problemData = inProblemData;

        // cranes with a current assignment can first be assigned at timeslot 1
        _firstAssignableTimeslot = Arrays.stream(_problemData.getCranes()).mapToInt(crane -> crane.getCurrentAssignment() == null ? 0 : 1).toArray();
    }

    public int getDvIndex() {
        return 0; // only CraneAssignmentDv
    }

    /**
     * Only assigns into a crane's first assignable slot are checked, using the pattern of
     * inSolution as given; other move types and later slots always return false.
     */
    public boolean isTabu(Move inMove, Solution inSolution) {
        if(inMove instanceof AssignToEmptyMove) {
            AssignToEmptyMove move = (AssignToEmptyMove) inMove;
            int craneIndex = move.getCraneIndex();
            int timeslot = move.getTimeSlot();
            if(isFirstInSequence(craneIndex, timeslot)) {
                List<Integer> list = createListOfFirstAssignments(inSolution);
                if(_permanentlyForbidden.contains(list)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores a pattern only when no job is left unassigned, so partial solutions add nothing.
     */
    public void setTabu(Move inMove, Solution inSolution) {
        if(inMove instanceof AssignToEmptyMove) {
            CraneAssignmentDv dv = (CraneAssignmentDv) inSolution.getDecisionState().get(0);
            if(dv.getUnassignedCount()==0) {
                List<Integer> list = createListOfFirstAssignments(inSolution);
                _permanentlyForbidden.add(list);
            }
        }
    }

    /**
     * Example: two cranes, the second with a current assignment, so slots 0 and 1 are read. If
     * crane 0 holds job 3 at slot 0 and crane 1 has nothing at slot 1, the result is [3, -1].
     * Ints.asList wraps a fresh array, so stored lists are not altered by later calls.
     */
    List<Integer> createListOfFirstAssignments(Solution inSolution) {
        CraneAssignmentDv dv = (CraneAssignmentDv) inSolution.getDecisionState().get(0);
        int nCranes = _problemData.getCraneCount();
        int[] arr = new int[nCranes];
        for(int crane = 0; crane < nCranes; crane++) {
            int timeslot = _firstAssignableTimeslot[crane];
            CraneAssignmentDv.Assignment assignment = dv.getAssignmentsForCrane(crane)[timeslot];
            arr[crane] = assignment == null ? -1 : assignment.getJobIndex();
        }
        return Ints.asList(arr);
    }


    @Override
    public void clear() {
        _permanentlyForbidden.clear();
    }

    @Override
    public boolean test(Move inMove) {
        return true;
    }

    boolean isFirstInSequence(int inCraneIndex, int inTimeSlot) {
        return _firstAssignableTimeslot[inCraneIndex]==inTimeSlot;
    }

}
