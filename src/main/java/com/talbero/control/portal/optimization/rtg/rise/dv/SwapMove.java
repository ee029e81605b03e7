/*
 * Swaps two positions of one CraneAssignmentDv, found in the DecisionState at _dvIndex.
 * executeMove places each job at the other side's crane and time slot, and undoMove puts them back
 * at their own. A job index of -1 marks an empty side, which is then only vacated or filled.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.nbhd.Move;

/**
 * Move swapping two positions in the solution. One of the two may be empty.
 */
public class SwapMove implements Move {

  /**
   * The A and B triples record each side's job and its position before the move; job -1 means that
   * position is empty.
   */
  public final int _dvIndex;
  public final int _jobIndexA;
  public final int _craneIndexA;
  public final int _timeSlotA;
  public final int _jobIndexB;
  public final int _craneIndexB;
  public final int _timeSlotB;

  public SwapMove(int dvIndex, int jobIndexA, int craneIndexA, int timeSlotA, int jobIndexB, int craneIndexB, int timeSlotB) {
    _dvIndex = dvIndex;
    _jobIndexA = jobIndexA;
    _craneIndexA = craneIndexA;
    _timeSlotA = timeSlotA;
    _jobIndexB = jobIndexB;
    _craneIndexB = craneIndexB;
    _timeSlotB = timeSlotB;
  }

  @Override
  public void executeMove(DecisionState state) {
    CraneAssignmentDv dv = (CraneAssignmentDv) state.get(_dvIndex);
    // Both jobs are cleared before either is re-placed, so each target position is free when
    // assignToEmpty runs; with job A still in place, job B would land on A's occupied slot.
    if (_jobIndexA != -1) {
      dv.clearAssignment(_jobIndexA);
    }
    if (_jobIndexB != -1) {
      dv.clearAssignment(_jobIndexB);
      dv.assignToEmpty(_jobIndexB, _craneIndexA, _timeSlotA);
    }
    if (_jobIndexA != -1) {
      dv.assignToEmpty(_jobIndexA, _craneIndexB, _timeSlotB);
    }
  }

  @Override
  public void undoMove(DecisionState state) {
    // Example: A is job 5 at crane 0, slot 2, and B is empty at crane 1, slot 3. Execute moved job
    // 5 to (1, 3); undo clears it and restores it at (0, 2).
    CraneAssignmentDv dv = (CraneAssignmentDv) state.get(_dvIndex);
    if (_jobIndexA != -1) {
      dv.clearAssignment(_jobIndexA);
    }
    if (_jobIndexB != -1) {
      dv.clearAssignment(_jobIndexB);
      dv.assignToEmpty(_jobIndexB, _craneIndexB, _timeSlotB);
    }
    if (_jobIndexA != -1) {
      dv.assignToEmpty(_jobIndexA, _craneIndexA, _timeSlotA);
    }
  }

  public int getDvIndex() {
    return _dvIndex;
  }

  @Override
  public String toString() {
    return "SwapMove{" +
        "_jobIndexA=" + _jobIndexA +
        ", _craneIndexA=" + _craneIndexA +
        ", _timeSlotA=" + _timeSlotA +
        "_jobIndexB=" + _jobIndexB +
        ", _craneIndexB=" + _craneIndexB +
        ", _timeSlotB=" + _timeSlotB +
        '}';
  }
}
