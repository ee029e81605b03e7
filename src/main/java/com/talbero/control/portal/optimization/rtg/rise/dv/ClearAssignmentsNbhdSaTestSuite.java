/*
 * Checks ClearAssignmentsNbhd on models built with RtgModelBuilder and run in a RiseTestShell. The
 * tests confirm that executing the neighborhood's move clears ordinary assignments and keeps the
 * one tied to a crane's current move. They also confirm that the neighborhood reports nothing to
 * do on a solution with no assignments. Each test builds the neighborhood for decision variable
 * index 0 only after the shell's problem data exists, because the constructor reads the job list
 * from that data.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.soln.Solution;

import org.junit.Assert;
import org.junit.Test;

public class ClearAssignmentsNbhdSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

  @Test
  public void testClearAllMoves() {
    // No move in this model is a current move, so the move's job list covers every job and both
    // assignments are cleared.
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(3);
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData data = shell.getProblemData();

    ClearAssignmentsNbhd nbhd = new ClearAssignmentsNbhd(0, data);
    CraneAssignmentDv dv = shell.createDecisionVariable();
    dv.assign(0, 0, 1);
    dv.assign(1, 0, 2);

    // The solution wraps dv itself, so executing the move on its decision state changes dv's count
    // directly.
    Solution solution = shell.buildSolution(dv);

    Assert.assertTrue("neighborhood should be productive", nbhd.isProductive(solution));
    Move move = nbhd.getMove(solution);
    move.executeMove(solution.getDecisionState());
    Assert.assertEquals("neighborhood should clear all assignments", 0, dv.getAssignedCount());
  }

  @Test
  public void testOngoingMoves() {
    // One of the three outbound moves is marked as the crane's current move, so the neighborhood's
    // move leaves that job out of its list.
    RtgModelBuilder builder = createModelWithOngoingMove(3);

    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData data = shell.getProblemData();

    ClearAssignmentsNbhd nbhd = new ClearAssignmentsNbhd(0, data);
    CraneAssignmentDv dv = shell.createDecisionVariable();
    dv.assign(0, 0, 1);
    dv.assign(1, 0, 2);

    Solution solution = shell.buildSolution(dv);

    // Two assignments exceed the ongoing-move count, so the neighborhood is productive even though
    // one assignment has to stay.
    Assert.assertTrue("neighborhood should be productive", nbhd.isProductive(solution));
    Move move = nbhd.getMove(solution);
    move.executeMove(solution.getDecisionState());
    Assert.assertEquals("ongoing/current move must still be assigned", 1, dv.getAssignedCount());
  }

  @Test
  public void testIsProductiveEmptySolution() {
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(3);
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData data = shell.getProblemData();

    ClearAssignmentsNbhd nbhd = new ClearAssignmentsNbhd(0, data);

    // The default solution for DV has no assignments at all.  The neighborhood should find nothing to do.
    Solution solution = shell.createDefaultSolution();
    Assert.assertFalse("neighborhood should not be productive", nbhd.isProductive(solution));
  }

  @Test
  public void testIsProductiveOngoingMove() {
    RtgModelBuilder builder = createModelWithOngoingMove(3);
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData data = shell.getProblemData();

    ClearAssignmentsNbhd nbhd = new ClearAssignmentsNbhd(0, data);

    // The default solution for DV has no assignments at all.  The neighborhood should find nothing to do.
    Solution solution = shell.createDefaultSolution();
    // Ongoing moves exist here, but zero assignments cannot exceed their count, so the result is
    // still false.
    Assert.assertFalse("neighborhood should not be productive", nbhd.isProductive(solution));
  }


  /**
   * Builds one crane spanning the whole lane and inMoveCount outbound moves, then marks one of
   * those moves as that crane's current move. inMoveCount must be at least 1, or the marked index
   * would be negative.
   */
  RtgModelBuilder createModelWithOngoingMove(int inMoveCount) {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 1, 1));

    for (int i = 1; i <= inMoveCount; ++i) {
      // The loop variable feeds both coordinates, so each move gets its own source and
      // destination.
      builder.createOutboundMove().from(builder.coordinate("A1", i, 1, 1))
          .to(builder.coordinate("T1", i, 1, 1));
    }

    // Mark the move at index inMoveCount - 1 as the crane's ongoing/current move
    builder.move(inMoveCount - 1).asCurrentMoveForCrane(builder.lastCrane());

    return builder;
  }
}
