/*
 * Clears a fixed set of job assignments in one crane-assignment decision variable and can put them
 * back. executeMove takes a snapshot of the variable before clearing, and undoMove copies that
 * snapshot back, so undoMove depends on executeMove having run first.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.nbhd.Move;

/**
 * Clears the crane assignments of the given jobs. Undoing the move restores the assignments held before execution.
 */
public class ClearAssignmentsMove implements Move {

  final int _dvIndex;
  final int[] _jobsToUnassign;
  /**
   * Written by executeMove and replaced on each call, so undo restores the state from before the
   * most recent execution.
   */
  CraneAssignmentDv _safeClone;

  ClearAssignmentsMove(int inDvIndex, int[] inJobsToUnassign) {
    _dvIndex = inDvIndex;
    _jobsToUnassign = inJobsToUnassign;
  }

  @Override
  public void executeMove(DecisionState inState) {
    CraneAssignmentDv dv = inState.get(_dvIndex);
    _safeClone = dv.safeClone();
    for (int i : _jobsToUnassign) {
      // Jobs that are already unassigned, or listed twice, are skipped, so only assigned jobs are
      // cleared.
      if (dv.isAssigned(i)) {
        dv.clearAssignment(i);
      }
    }
  }

  @Override
  public void undoMove(DecisionState inState) {
    CraneAssignmentDv dv = inState.get(_dvIndex);
    dv.copyValueOf(_safeClone);
  }

  public int getDvIndex() {
    return _dvIndex;
  }
}
