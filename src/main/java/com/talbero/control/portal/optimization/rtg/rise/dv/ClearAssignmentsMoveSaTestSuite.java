/*
 * Exercises ClearAssignmentsMove on a variable built with two jobs and two cranes and held in a
 * decision state. It checks the assigned counts after each execution and after undo, and checks
 * that the move looks up the variable at its own index.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.optimization.rise.dv.BasicDecisionState;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.DecisionVariable;

import org.junit.Assert;
import org.junit.Test;

public class ClearAssignmentsMoveSaTestSuite extends BaseN4Test {

  @Test
  public void testExecuteAndMove() {
    int[] movesToUnassign = {1};
    CraneAssignmentDv dv = createDv(2, 2);
    ClearAssignmentsMove move = new ClearAssignmentsMove(0, movesToUnassign);

    // The state holds this same dv object, so changes made through the state show up in dv's
    // counts.
    DecisionState state = BasicDecisionState.create(new DecisionVariable[]{dv});

    // Nothing assigned
    move.executeMove(state);
    Assert.assertEquals(0, dv.getAssignedCount());

    // One assigned, but not the job to be unassigned
    dv.assign(0, 0, 0);
    move.executeMove(state);
    Assert.assertEquals(1, dv.getAssignedCount());

    // Two assigned; job 1 is cleared.
    dv.assign(1, 0, 1);
    move.executeMove(state);
    Assert.assertEquals(1, dv.getAssignedCount());

    // The snapshot comes from the third execution, taken while two jobs were assigned, so undo
    // raises the count from 1 back to 2.
    move.undoMove(state);
    Assert.assertEquals(2, dv.getAssignedCount());
  }

  @Test
  public void testGetDvIndex() {
    int[] movesToUnassign = {1};
    CraneAssignmentDv dv = createDv(2, 2);

    ClearAssignmentsMove move = new ClearAssignmentsMove(1, movesToUnassign);
    // Slot 0 is null, so the move with index 1 must reach dv at slot 1 and never read slot 0.
    DecisionState state = BasicDecisionState.create(new DecisionVariable[]{null, dv});

    dv.assign(0, 0, 0);
    dv.assign(1, 0, 1);
    move.executeMove(state);
    move.undoMove(state);

    Assert.assertEquals(1, move.getDvIndex());
  }

  CraneAssignmentDv createDv(int inJobCount, int inCraneCount) {
    return new CraneAssignmentDv(inJobCount, inCraneCount);
  }

}
