/*
 * Offers a single move that clears every job assignment except those of jobs marked as a crane's
 * current move. The list of jobs to clear is fixed when the neighborhood is built, so getMove
 * returns the same move instance for every solution. isProductive decides whether applying that
 * move could change anything.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.framework.util.Predicates;
import com.talbero.optimization.rise.nbhd.AbstractSingleMoveNbhd;
import com.talbero.optimization.rise.nbhd.SingleDvNbhd;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Arrays;

/**
 * This neighborhood allows for a new solution where all non-fixed job-crane assignments are cleared.  Jobs that are
 * current moves of a crane keep their assignments.
 */
public class ClearAssignmentsNbhd extends AbstractSingleMoveNbhd implements SingleDvNbhd {

  final int _dvIndex;
  final YardCraneProblemData _problemData;
  final ClearAssignmentsMove _move;

  public ClearAssignmentsNbhd(int inDvIndex, YardCraneProblemData inProblemData) {
    super("clearAssignmentsNbhd-" + inDvIndex);
    _dvIndex = inDvIndex;
    _problemData = inProblemData;
    // Built once from the problem data. Jobs whose isCurrentMove is true are left out, so their
    // assignments survive every execution of the move.
    int[] jobsWhichCanBeUnassigned = Arrays.stream(inProblemData.getJobs())
        .filter(Predicates.not(IRtgMove::isCurrentMove))
        .mapToInt(IIndexableObject::getIndex)
        .toArray();
    _move = new ClearAssignmentsMove(inDvIndex, jobsWhichCanBeUnassigned);
  }

  @Override
  public int getDvIndex() {
    return _dvIndex;
  }

  @Override
  public ClearAssignmentsMove getMove(Solution inSolution) {
    return _move;
  }

  @Override
  public boolean isProductive(Solution inSolution) {
    CraneAssignmentDv dv = inSolution.getDecisionState().get(_dvIndex);
    // Productive only when more jobs are assigned than there are ongoing moves. For example, 2
    // assigned with 1 ongoing gives true. An empty variable gives 0 > n, which is false for any
    // list size.
    return dv.getAssignedCount() > _problemData.getOngoingMoves().size();
  }

}
