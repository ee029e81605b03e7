/*
 * Tests SingleUnassignNbhd, whose moves each name one assigned job to remove from the crane
 * assignment decision variable. Each test builds a yard model with RtgModelFactory or a builder
 * and turns it into a RiseTestShell through the mixin's createTestShell. It then assigns jobs on a
 * fresh CraneAssignmentDv and wraps that in a Solution. Each time, it calls isProductive before
 * generateMoves and checks which job indices the returned moves carry.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.soln.Solution;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class SingleUnassignNbhdSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {


  @Test
  public void testConstructor() {
    // The assertions below only look at the index 23, once inside the neighbourhood name and once
    // through getDvIndex, so a one-move model is enough.
    RtgModelBuilder randomBuilder = RtgModelFactory.createIntrastackMoves(1);
    YardCraneProblemData problemData = new YardCraneProblemData(randomBuilder);
    SingleUnassignNbhd nbhd = new SingleUnassignNbhd(23, problemData);
    Assert.assertTrue("unexpected name", nbhd.getNbhdName().contains("23"));
    Assert.assertEquals("unexpected dv index", 23, nbhd.getDvIndex());
  }

  @Test
  public void testGenerateMoves() {
    // Three intrastack moves; the precedence added below orders job 0 before job 1, which later
    // keeps job 0 out of the unassign candidates.
    RtgModelBuilder myModelBuilder = RtgModelFactory.createIntrastackMoves(3);
    // Add a precedence between moves 0 and 1.
    myModelBuilder.addPrecedence(myModelBuilder.move(0), myModelBuilder.move(1));

    RiseTestShell testShell = createTestShell(myModelBuilder);

    SingleUnassignNbhd nbhd = new SingleUnassignNbhd(0, (YardCraneProblemData) testShell.getProblemData());
    CraneAssignmentDv dv = (CraneAssignmentDv) testShell.createDecisionVariable();
    //assign move 0
    dv.assign(0, 0, 0);
    // buildSolution gets an empty array of further decision variables, so the solution holds just
    // this crane assignment dv.
    Solution testSoln = testShell.buildSolution(dv, new DecisionVariable[0]);
    // With only job 0 assigned, it has no assigned follower and is the single candidate; the first
    // argument of assign is the job index that getJobIndex reports back.
    Assert.assertTrue(nbhd.isProductive(testSoln));
    List<SingleUnassignMove> moves = nbhd.generateMoves(testSoln);
    Assert.assertEquals("unexpected number of moves", 1, moves.size());
    SingleUnassignMove move = moves.get(0);
    Assert.assertEquals(0, move.getJobIndex());

    //assign moves 0 and 1
    CraneAssignmentDv dv1 = (CraneAssignmentDv) testShell.createDecisionVariable();
    dv1.assign(0, 0, 0);
    dv1.assign(1, 0, 1);
    Solution testSoln1 = testShell.buildSolution(dv1, new DecisionVariable[0]);
    // Job 0 now precedes the assigned job 1, so only job 1, the end of the chain, may be
    // unassigned: one move, for job 1.
    Assert.assertTrue(nbhd.isProductive(testSoln1));
    List<SingleUnassignMove> moves1 = nbhd.generateMoves(testSoln1);
    Assert.assertEquals("unexpected number of moves", 1, moves1.size());
    SingleUnassignMove move1 = moves1.get(0);
    Assert.assertEquals(1, move1.getJobIndex());

    //assign moves 0, 1 and 2
    CraneAssignmentDv dv2 = (CraneAssignmentDv) testShell.createDecisionVariable();
    dv2.assign(0, 0, 0);
    dv2.assign(1, 0, 1);
    dv2.assign(2, 0, 2);
    Solution testSoln2 = testShell.buildSolution(dv2, new DecisionVariable[0]);
    Assert.assertTrue(nbhd.isProductive(testSoln2));
    List<SingleUnassignMove> moves2 = nbhd.generateMoves(testSoln2);
    ///Only moves 1 and 2 are available to unassign
    Assert.assertEquals("unexpected number of moves", 2, moves2.size());
    // Job 0 is still held back by its assigned follower job 1, while job 2 has no precedence; the
    // list is expected in the order job 1, job 2.
    Assert.assertEquals(1, moves2.get(0).getJobIndex());
    Assert.assertEquals(2, moves2.get(1).getJobIndex());
  }

  @Test
  public void testOngoingMoves() {
    // Lane A model in which one crane covers the whole lane and sits at A1-1-1; the second
    // outbound move, job 1, becomes its current move.
    RtgModelBuilder myModelBuilder = RtgModelFactory.newBuilderForLaneA();
    // Cannot unassign ongoing moves. Crane is inside stack, at A1-1-1.
    myModelBuilder.createCrane().coveringEntireLane().withLastKnownPosition(myModelBuilder.stack("A1", 1, 1));
    // One outbound move on A1-1-1, not the current move.
    myModelBuilder.createOutboundMove().from(myModelBuilder.coordinate("A1", 1, 1, 1)).to(myModelBuilder.coordinate("T1", 1, 1, 1));
    // One outbound move on A1-2-1, will be the crane's current move.
    myModelBuilder.createOutboundMove().from(myModelBuilder.coordinate("A1", 2, 1, 1)).to(myModelBuilder.coordinate("T1", 2, 1, 1)).asCurrentMoveForCrane(myModelBuilder.lastCrane());
    RiseTestShell testShell = createTestShell(myModelBuilder);
    SingleUnassignNbhd nbhd = new SingleUnassignNbhd(0, (YardCraneProblemData) testShell.getProblemData());

    //Only one job can potentially be unassigned
    Assert.assertEquals("unexpected number of jobs which may be assigned", 2, nbhd._jobsWhichCanBeUnassigned.length, 2);
    // The default solution assigns only the ongoing job, which the neighbourhood must not remove,
    // so isProductive is false and generateMoves still returns an empty list.
    Solution testSoln = testShell.createDefaultSolution();
    //Initial solution should automatically be a default solution, in which the current move is assigned to the crane.
    CraneAssignmentDv dv = (CraneAssignmentDv) testSoln.getDecisionState().get(0);
    Assert.assertEquals("current move should be assigned", 1, dv.getAssignedCount());
    Assert.assertFalse(nbhd.isProductive(testSoln));
    List<SingleUnassignMove> moves = nbhd.generateMoves(testSoln);
    Assert.assertTrue(moves.isEmpty());

    //Assign the non-current move and check that it can be unassigned
    CraneAssignmentDv dv1 = (CraneAssignmentDv) testShell.createDecisionVariable();
    // Only job 0, the non-current outbound move, is assigned here, so it is the one candidate.
    dv1.assign(0, 0, 1);
    Solution testSoln1 = testShell.buildSolution(dv1, new DecisionVariable[0]);
    Assert.assertTrue(nbhd.isProductive(testSoln1));
    List<SingleUnassignMove> moves1 = nbhd.generateMoves(testSoln1);
    Assert.assertEquals("unexpected number of moves", 1, moves1.size());
    Assert.assertEquals(0, moves1.get(0).getJobIndex());
  }
}
