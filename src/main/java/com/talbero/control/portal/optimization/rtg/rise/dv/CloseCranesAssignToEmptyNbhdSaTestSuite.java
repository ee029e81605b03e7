/*
 * Unit tests for CloseCranesAssignToEmptyNbhd, a neighbourhood that proposes AssignToEmptyMove
 * candidates placing each unassigned job on a nearby crane at a time slot. Each test builds a yard
 * model with RtgModelBuilder and turns it into a RiseTestShell. It then gets a Solution either
 * from the default decision state or after assigning a job by hand on the CraneAssignmentDv, and
 * asserts on the moves generated. The tests fix the order of the move list: by job index, then
 * crane index. They also pin down how precedence, crane coverage, illegal assignments and crane
 * distance to the job trim the candidates.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.BaseRiseTest;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Collection;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The YardCraneOptimizationMixin supplies createTestShell, which turns a builder into the shell
 * that owns problem data, decision state and solution building.
 */
public class CloseCranesAssignToEmptyNbhdSaTestSuite extends BaseRiseTest implements YardCraneOptimizationMixin {

  @Test
  public void testOneJob() {
    // The factory model already holds one crane, because crane index 0 is offered without any
    // createCrane call.
    RtgModelBuilder modelBuilder = RtgModelFactory.createInboundMoves(1);
    RiseTestShell testShell = createTestShell(modelBuilder);
    Solution initialSolution = testShell.createDefaultSolution();

    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    List<AssignToEmptyMove> moves = nbhd.generateMoves(initialSolution);

    // One unassigned job times one crane gives exactly one candidate, at time slot 0 since the
    // crane has no work yet.
    assertEquals("unexpected number of moves", 1, moves.size());

    AssignToEmptyMove move = moves.get(0);
    assertEquals(0, move._jobIndex);
    assertEquals(0, move._timeSlot);
    assertEquals(0, move._craneIndex);
  }

  @Test
  public void testTwoJobsOneCrane() {
    // Same single factory crane, but two jobs, so one candidate per job.
    RtgModelBuilder modelBuilder = RtgModelFactory.createInboundMoves(2);
    RiseTestShell testShell = createTestShell(modelBuilder);
    Solution initialSolution = testShell.createDefaultSolution();

    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    List<AssignToEmptyMove> moves = nbhd.generateMoves(initialSolution);

    // Candidates are listed job by job: job 0 first, then job 1, both at slot 0 on crane 0.
    assertEquals("unexpected number of moves", 2, moves.size());

    AssignToEmptyMove move0 = moves.get(0);
    assertEquals(0, move0._jobIndex);
    assertEquals(0, move0._timeSlot);
    assertEquals(0, move0._craneIndex);

    AssignToEmptyMove move1 = moves.get(1);
    assertEquals(1, move1._jobIndex);
    assertEquals(0, move1._timeSlot);
    assertEquals(0, move1._craneIndex);
  }

  @Test
  public void testOneJobTwoCranes() {
    RtgModelBuilder modelBuilder = RtgModelFactory.createInboundMoves(1);
    // A second crane covering the whole lane is added; it becomes crane index 1 after the factory
    // crane.
    modelBuilder.createCrane().
            coveringEntireLane().
            withLastKnownPosition(modelBuilder.stack("A1", 1, 1));

    RiseTestShell testShell = createTestShell(modelBuilder);
    Solution initialSolution = testShell.createDefaultSolution();

    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    List<AssignToEmptyMove> moves = nbhd.generateMoves(initialSolution);
    // One job times two eligible cranes gives two candidates, ordered by crane index within the
    // job.
    assertEquals("unexpected number of moves", 2, moves.size());

    AssignToEmptyMove move0 = moves.get(0);
    assertEquals(0, move0._jobIndex);
    assertEquals(0, move0._timeSlot);
    assertEquals(0, move0._craneIndex);

    AssignToEmptyMove move1 = moves.get(1);
    assertEquals(0, move1._jobIndex);
    assertEquals(0, move1._timeSlot);
    assertEquals(1, move1._craneIndex);
  }

  @Test
  public void testTwoJobsTwoCranes() {
    RtgModelBuilder modelBuilder = RtgModelFactory.createInboundMoves(2);
    // Adds a second lane-wide crane, so every job has two eligible cranes.
    modelBuilder.createCrane().
            coveringEntireLane().
            withLastKnownPosition(modelBuilder.stack("A1", 1, 1));

    RiseTestShell testShell = createTestShell(modelBuilder);
    Solution initialSolution = testShell.createDefaultSolution();

    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    List<AssignToEmptyMove> moves = nbhd.generateMoves(initialSolution);

    // Two jobs times two cranes gives four candidates, all at slot 0 because both cranes are
    // empty.
    assertEquals("unexpected number of moves", 4, moves.size());

    // The four expected moves show the nesting: the job index is the outer loop and the crane
    // index the inner one.
    AssignToEmptyMove move0 = moves.get(0);
    assertEquals(0, move0._jobIndex);
    assertEquals(0, move0._timeSlot);
    assertEquals(0, move0._craneIndex);

    AssignToEmptyMove move1 = moves.get(1);
    assertEquals(0, move1._jobIndex);
    assertEquals(0, move1._timeSlot);
    assertEquals(1, move1._craneIndex);

    AssignToEmptyMove move2 = moves.get(2);
    assertEquals(1, move2._jobIndex);
    assertEquals(0, move2._timeSlot);
    assertEquals(0, move2._craneIndex);

    AssignToEmptyMove move3 = moves.get(3);
    assertEquals(1, move3._jobIndex);
    assertEquals(0, move3._timeSlot);
    assertEquals(1, move3._craneIndex);
  }

  @Test
  public void testNbhdWithPrecedence() {
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
    // Job 1 must follow job 0, so job 1 is not offered until job 0 has been placed.
    builder.addPrecedence(builder.move(0), builder.move(1), "somePrecedenceRelation");

    RiseTestShell testShell = createTestShell(builder);
    Solution solution = testShell.createDefaultSolution();

    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);

    // Only job 0 is offered at first; job 1 is withheld because its predecessor is still
    // unassigned.
    assertEquals("unexpected number of moves", 1, moves.size());
    AssignToEmptyMove move = moves.get(0);
    assertEquals(0, move._jobIndex);

    // A separate decision state is built and changed by hand, since the solution from
    // createDefaultSolution is not edited.
    DecisionState decisionState = testShell.createDefaultDecisionState();
    CraneAssignmentDv craneDv = (CraneAssignmentDv) decisionState.get(0);
    // Assigns job 0 (all indices zero) through the decision variable at index 0, the same index
    // the neighbourhood is built with.
    craneDv.assignToEmpty(0, 0, 0);

    Solution solution1 = testShell.buildSolution(decisionState);
    // A new neighbourhood instance is built for the second solution instead of reusing the first.
    nbhd = createNbhd(testShell);
    moves = nbhd.generateMoves(solution1);
    // Once job 0 is placed, job 1 becomes eligible, and it is the only unassigned job.
    assertEquals("unexpected number of moves", 1, moves.size());
    move = moves.get(0);
    assertEquals(1, move._jobIndex);
    // Job 1 is offered at slot 1, after job 0, which now takes slot 0 on the single crane.
    assertEquals(1, move._timeSlot);
  }

  @Test
  public void testNbhdWithTwoPrecedenceRelations() {
    RtgModelBuilder modelBuilder = RtgModelFactory.createInboundMoves(3);
    // Job 2 has two predecessors, jobs 0 and 1.
    modelBuilder.addPrecedence(modelBuilder.move(0), modelBuilder.move(2));
    modelBuilder.addPrecedence(modelBuilder.move(1), modelBuilder.move(2));

    RiseTestShell testShell = createTestShell(modelBuilder);
    Solution initialSolution = testShell.createDefaultSolution();

    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    List<AssignToEmptyMove> moves = nbhd.generateMoves(initialSolution);
    // Jobs 0 and 1 have no predecessors and are offered; job 2 is held back.
    assertEquals("unexpected number of moves", 2, moves.size());

    DecisionState decisionState = testShell.createDefaultDecisionState();
    CraneAssignmentDv craneDv = (CraneAssignmentDv) decisionState.get(0);
    craneDv.assignToEmpty(0, 0, 0);

    Solution solution1 = testShell.buildSolution(decisionState);
    nbhd = createNbhd(testShell);
    moves = nbhd.generateMoves(solution1);
    // After only job 0 is placed, job 2 still waits on job 1, so job 1 is the single candidate.
    assertEquals("unexpected number of moves", 1, moves.size());
  }

  @Test
  public void testMovesForSpecificCrane() {
    // A lane builder that starts with no cranes: the first crane created here gets index 0.
    RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
    // Each crane covers only its own block, so it is eligible only for jobs in that block.
    modelBuilder.createCrane().
            coveringEntireBlock("A1").
            withLastKnownPosition(modelBuilder.stack("A1", 1, 1));

    modelBuilder.createCrane().
            coveringEntireBlock("A2").
            withLastKnownPosition(modelBuilder.stack("A2", 1, 1));

    // Both jobs are intra-stack moves: job 0 stays inside block A1 and job 1 inside A2.
    modelBuilder.createIntrastackMove().
            from(modelBuilder.coordinate("A1", 1, 1, 1)).
            to(modelBuilder.coordinate("A1", 2, 2, 1));

    modelBuilder.createIntrastackMove().
            from(modelBuilder.coordinate("A2", 1, 1, 1)).
            to(modelBuilder.coordinate("A2", 2, 2, 1));

    RiseTestShell testShell = createTestShell(modelBuilder);
    Solution solution = testShell.createDefaultSolution();

    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);

    // Coverage filters the cranes: one candidate per job instead of two jobs times two cranes.
    assertEquals(2, moves.size());
    AssignToEmptyMove move0 = moves.get(0);
    assertEquals(0, move0._jobIndex);
    // The job in A1 goes only to the A1 crane (index 0), and the job in A2 only to the A2 crane
    // (index 1).
    assertEquals(0, move0._craneIndex);

    AssignToEmptyMove move1 = moves.get(1);
    assertEquals(1, move1._jobIndex);
    assertEquals(1, move1._craneIndex);
  }

  @Test
  public void testIsProductive() {
    // One intra-stack job on the factory's single crane.
    RtgModelBuilder modelBuilder = RtgModelFactory.createIntrastackMoves(1);
    RiseTestShell testShell = createTestShell(modelBuilder);

    Solution blankSolution = testShell.createDefaultSolution();
    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    // The neighbourhood counts as productive while some job is still open to assignment.
    assertTrue(nbhd.isProductive(blankSolution));

    DecisionState decisionState = testShell.createDefaultDecisionState();
    CraneAssignmentDv craneDv = (CraneAssignmentDv) decisionState.get(0);
    // Places the only job, so nothing is left for this neighbourhood to offer.
    craneDv.assignToEmpty(0, 0, 0);

    Solution partialSolution = testShell.buildSolution(decisionState);
    nbhd = createNbhd(testShell);
    // With every job assigned, the neighbourhood reports it has nothing to do.
    assertFalse(nbhd.isProductive(partialSolution));
  }

  @Test
  public void testMultipleTimeSlots() {
    RtgModelBuilder modelBuilder = RtgModelFactory.createInboundMoves(2);
    // Second lane-wide crane; crane 0 gets job 0 below, and crane 1 stays empty.
    modelBuilder.createCrane().
            coveringEntireLane().
            withLastKnownPosition(modelBuilder.stack("A1", 1, 1));

    RiseTestShell testShell = createTestShell(modelBuilder);
    DecisionState decisionState = testShell.createDefaultDecisionState();
    CraneAssignmentDv craneDv = (CraneAssignmentDv) decisionState.get(0);
    // Job 0 is placed on crane 0 before any move is generated, so only job 1 remains.
    craneDv.assignToEmpty(0, 0, 0);

    Solution solution = testShell.buildSolution(decisionState);
    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);

    // Only job 1 is open, yet there are three candidates, more than the two cranes, so at least
    // one crane is offered at more than one time slot.
    assertEquals(3, moves.size());
  }

  @Test
  public void testGetDvIndex() {
    RtgModelBuilder modelBuilder = RtgModelFactory.createIntrastackMoves(1);
    RiseTestShell testShell = createTestShell(modelBuilder);

    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    // Reports the decision-variable index given in createNbhd, which is 0.
    assertEquals(0, nbhd.getDvIndex());
  }

  @Test
  public void testMaxTimeSlotIndexOutOfBounds() {
    RtgModelBuilder modelBuilder = RtgModelFactory.createInboundMoves(2);
    RiseTestShell testShell = createTestShell(modelBuilder);

    // Here the decision variable comes straight from the shell, not from a DecisionState.
    CraneAssignmentDv dv = (CraneAssignmentDv) testShell.createDecisionVariable();
    // Uses assign rather than assignToEmpty, and the solution is then built from this single
    // variable.
    dv.assign(0, 0, 1);

    Solution solution = testShell.buildSolution(dv);
    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    Collection<AssignToEmptyMove> moves = nbhd.generateMoves(solution);
    // Generation must still succeed and yield exactly one candidate for the remaining job.
    assertEquals(1, moves.size());
  }

  @Test
  public void testCloseCranesMoveHigh() {
    RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
    // Four lane-wide cranes sit at stacks 1 to 4 of block A1 (indices 0 to 3), all below the job's
    // stack 5.
    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 1, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 2, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 3, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 4, 1));

    // The inbound job lands at stack 5 of A1, above every crane.
    modelBuilder.createInboundMove()
        .from(modelBuilder.coordinate("T1", 5, 1, 1))
        .to(modelBuilder.coordinate("A1", 5, 1, 1));

    RiseTestShell testShell = createTestShell(modelBuilder);
    Solution solution = testShell.createDefaultSolution();

    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);

    // Only the nearest cranes are offered, not all four: here two candidates.
    assertEquals("unexpected number of moves", 2, moves.size());

    AssignToEmptyMove move0 = moves.get(0);
    assertEquals(0, move0._jobIndex);
    assertEquals(0, move0._timeSlot);
    // The two nearest to stack 5 are the cranes at stacks 3 and 4, indices 2 and 3. Cranes 0 and 1
    // are farther away and are dropped.
    assertEquals(2, move0._craneIndex);

    AssignToEmptyMove move1 = moves.get(1);
    assertEquals(0, move1._jobIndex);
    assertEquals(0, move1._timeSlot);
    assertEquals(3, move1._craneIndex);
  }

  @Test
  public void testCloseCranesMoveLow() {
    RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();

    // Mirror of the previous test: cranes at stacks 2 to 5 (indices 0 to 3), with the job at stack
    // 1 below them all.
    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 2, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 3, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 4, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 5, 1));

    modelBuilder.createInboundMove()
        .from(modelBuilder.coordinate("T1", 1, 1, 1))
        .to(modelBuilder.coordinate("A1", 1, 1, 1));

    RiseTestShell testShell = createTestShell(modelBuilder);
    Solution solution = testShell.createDefaultSolution();

    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);

    // Again only two cranes, both on the one side that has any cranes.
    assertEquals("unexpected number of moves", 2, moves.size());

    AssignToEmptyMove move0 = moves.get(0);
    assertEquals(0, move0._jobIndex);
    assertEquals(0, move0._timeSlot);
    // The cranes at stacks 2 and 3 are nearest to stack 1, so indices 0 and 1 are expected.
    assertEquals(0, move0._craneIndex);

    AssignToEmptyMove move1 = moves.get(1);
    assertEquals(0, move1._jobIndex);
    assertEquals(0, move1._timeSlot);
    assertEquals(1, move1._craneIndex);
  }

  @Test
  public void testCloseCranesBetweenMiddle() {
    RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
    // Cranes at stacks 1, 2, 3, 5, 6 and 7 (indices 0 to 5), with a gap at 4 where the job lands.
    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 1, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 2, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 3, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 5, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 6, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 7, 1));

    modelBuilder.createInboundMove()
        .from(modelBuilder.coordinate("T1", 4, 1, 1))
        .to(modelBuilder.coordinate("A1", 4, 1, 1));

    RiseTestShell testShell = createTestShell(modelBuilder);
    Solution solution = testShell.createDefaultSolution();

    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);

    // With cranes on both sides, four candidates are expected: two from each side.
    assertEquals("unexpected number of moves", 4, moves.size());

    AssignToEmptyMove move0 = moves.get(0);
    assertEquals(0, move0._jobIndex);
    assertEquals(0, move0._timeSlot);
    // Below stack 4, the cranes at stacks 2 and 3 (indices 1 and 2) are kept. Above it, stacks 5
    // and 6 (indices 3 and 4) are kept. Stacks 1 and 7 are the farthest and are dropped.
    assertEquals(1, move0._craneIndex);

    AssignToEmptyMove move1 = moves.get(1);
    assertEquals(0, move1._jobIndex);
    assertEquals(0, move1._timeSlot);
    assertEquals(2, move1._craneIndex);

    AssignToEmptyMove move2 = moves.get(2);
    assertEquals(0, move2._jobIndex);
    assertEquals(0, move2._timeSlot);
    assertEquals(3, move2._craneIndex);

    AssignToEmptyMove move3 = moves.get(3);
    assertEquals(0, move3._jobIndex);
    assertEquals(0, move3._timeSlot);
    assertEquals(4, move3._craneIndex);
  }

  @Test
  public void testCloseCranesMiddleSameRow() {
    RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
    // Seven cranes at stacks 1 to 7 (indices 0 to 6); crane 3 sits exactly at the job's stack 4.
    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 1, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 2, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 3, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 4, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 5, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 6, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 7, 1));

    modelBuilder.createInboundMove()
        .from(modelBuilder.coordinate("T1", 4, 1, 1))
        .to(modelBuilder.coordinate("A1", 4, 1, 1));

    RiseTestShell testShell = createTestShell(modelBuilder);
    Solution solution = testShell.createDefaultSolution();

    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);

    // Still four candidates, even though one crane shares the job's stack.
    assertEquals("unexpected number of moves", 4, moves.size());

    AssignToEmptyMove move0 = moves.get(0);
    assertEquals(0, move0._jobIndex);
    assertEquals(0, move0._timeSlot);
    // Expected indices 2 to 5 are stacks 3 and 4 on one side and 5 and 6 on the other. The crane
    // at the job's own stack therefore fills one of the two low-side places, which drops stack 2
    // (index 1).
    assertEquals(2, move0._craneIndex);

    AssignToEmptyMove move1 = moves.get(1);
    assertEquals(0, move1._jobIndex);
    assertEquals(0, move1._timeSlot);
    assertEquals(3, move1._craneIndex);

    AssignToEmptyMove move2 = moves.get(2);
    assertEquals(0, move2._jobIndex);
    assertEquals(0, move2._timeSlot);
    assertEquals(4, move2._craneIndex);

    AssignToEmptyMove move3 = moves.get(3);
    assertEquals(0, move3._jobIndex);
    assertEquals(0, move3._timeSlot);
    assertEquals(5, move3._craneIndex);
  }

  @Test
  public void testCloseCranesExtendedSearch() {
    RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
    // The crane references are kept so that they can be marked illegal for the job below.
    IRtgCrane closeCraneOne = modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 2, 1));

    IRtgCrane closeCraneTwo = modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 3, 1));

    modelBuilder.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(modelBuilder.stack("A1", 4, 1));

    IRtgMove move = modelBuilder.createInboundMove()
        .from(modelBuilder.coordinate("T1", 1, 1, 1))
        .to(modelBuilder.coordinate("A1", 1, 1, 1));

    // The two cranes nearest the job (stacks 2 and 3) are both marked illegal for it.
    modelBuilder.addIllegalAssignment(move, closeCraneOne, "the world will explode");
    modelBuilder.addIllegalAssignment(move, closeCraneTwo, "the world will explode, but a different color");

    RiseTestShell testShell = createTestShell(modelBuilder);
    Solution solution = testShell.createDefaultSolution();

    CloseCranesAssignToEmptyNbhd nbhd = createNbhd(testShell);
    List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);

    // The search skips the illegal cranes and reaches farther, so one candidate still comes out.
    assertEquals("unexpected number of moves", 1, moves.size());

    AssignToEmptyMove move0 = moves.get(0);
    assertEquals(0, move0._jobIndex);
    assertEquals(0, move0._timeSlot);
    // Crane 2 at stack 4 is the next nearest legal crane and is the one offered.
    assertEquals(2, move0._craneIndex);
  }

  /**
   * Builds the neighbourhood over decision variable 0, the one every test edits through
   * decisionState.get(0). The shell's problem data must be a YardCraneProblemData for the cast to
   * succeed.
   */
  CloseCranesAssignToEmptyNbhd createNbhd(RiseTestShell inShell) {
    YardCraneProblemData data = (YardCraneProblemData) inShell.getProblemData();
    return new CloseCranesAssignToEmptyNbhd(0, data);
  }
}
