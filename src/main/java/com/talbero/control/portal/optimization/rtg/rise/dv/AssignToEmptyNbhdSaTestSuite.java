/*
 * Checks the moves AssignToEmptyNbhd generates for small RTG models built through
 * YardCraneOptimizationMixin: how many come out, in what order, and with which job, crane and time
 * slot. Each test builds a model and wraps it in a shell. It then takes either the default
 * solution or one built from a decision state with some jobs already assigned, and compares the
 * generated list with hand-traced expectations. Expected lists follow the nbhd's loop order: jobs
 * outermost, then cranes, then time slots.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.BaseRiseTest;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class AssignToEmptyNbhdSaTestSuite extends BaseRiseTest implements YardCraneOptimizationMixin {
    @Test
    public void testOneJob() {
        // With one job, the last slot is capped at jobCount - 1 = 0, so the only candidate is job
        // 0 on crane 0 at slot 0.
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(1);
        RiseTestShell shell = createTestShell(builder);
        Solution solution = shell.createDefaultSolution();
        AssignToEmptyNbhd nbhd = createNbhd(shell);
        List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);
        Assert.assertEquals("unexpected number of moves", 1, moves.size());
        AssignToEmptyMove move = moves.get(0);
        Assert.assertEquals(0, move._jobIndex);
        Assert.assertEquals(0, move._timeSlot);
        Assert.assertEquals(0, move._craneIndex);
    }

    @Test
    public void testTwoJobsOneCrane() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        RiseTestShell shell = createTestShell(builder);
        Solution solution = shell.createDefaultSolution();
        AssignToEmptyNbhd nbhd = createNbhd(shell);
        List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);
        // Neither job has a predecessor, so both start at slot 0. The expected count shows that on
        // a blank solution the upper slot bound is also 0, giving one move per job.
        Assert.assertEquals("unexpected number of moves", 2, moves.size());
        AssignToEmptyMove move0 = moves.get(0);
        Assert.assertEquals(0, move0._jobIndex);
        Assert.assertEquals(0, move0._timeSlot);
        Assert.assertEquals(0, move0._craneIndex);
        AssignToEmptyMove move1 = moves.get(1);
        Assert.assertEquals(1, move1._jobIndex);
        Assert.assertEquals(0, move1._timeSlot);
        Assert.assertEquals(0, move1._craneIndex);
    }

    @Test
    public void testOneJobTwoCranes() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(1);
        // A second crane covering the whole lane makes job 0 assignable to both cranes.
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        RiseTestShell shell = createTestShell(builder);
        Solution solution = shell.createDefaultSolution();
        AssignToEmptyNbhd nbhd = createNbhd(shell);
        List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);
        // Moves for one job come out in crane order, crane 0 before crane 1.
        Assert.assertEquals("unexpected number of moves", 2, moves.size());
        AssignToEmptyMove move0 = moves.get(0);
        Assert.assertEquals(0, move0._jobIndex);
        Assert.assertEquals(0, move0._timeSlot);
        Assert.assertEquals(0, move0._craneIndex);
        AssignToEmptyMove move1 = moves.get(1);
        Assert.assertEquals(0, move1._jobIndex);
        Assert.assertEquals(0, move1._timeSlot);
        Assert.assertEquals(1, move1._craneIndex);
    }

    @Test
    public void testTwoJobsTwoCranes() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        RiseTestShell shell = createTestShell(builder);
        Solution solution = shell.createDefaultSolution();
        AssignToEmptyNbhd nbhd = createNbhd(shell);
        List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);
        // Two jobs times two cranes times one slot gives 4 moves, ordered by job first and then by
        // crane.
        Assert.assertEquals("unexpected number of moves", 4, moves.size());
        AssignToEmptyMove move0 = moves.get(0);
        Assert.assertEquals(0, move0._jobIndex);
        Assert.assertEquals(0, move0._timeSlot);
        Assert.assertEquals(0, move0._craneIndex);
        AssignToEmptyMove move1 = moves.get(1);
        Assert.assertEquals(0, move1._jobIndex);
        Assert.assertEquals(0, move1._timeSlot);
        Assert.assertEquals(1, move1._craneIndex);
        AssignToEmptyMove move2 = moves.get(2);
        Assert.assertEquals(1, move2._jobIndex);
        Assert.assertEquals(0, move2._timeSlot);
        Assert.assertEquals(0, move2._craneIndex);
        AssignToEmptyMove move3 = moves.get(3);
        Assert.assertEquals(1, move3._jobIndex);
        Assert.assertEquals(0, move3._timeSlot);
        Assert.assertEquals(1, move3._craneIndex);
    }

    @Test
    public void testNbhdWithPrecedence() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        // Move 0 becomes a direct predecessor of move 1.
        builder.addPrecedence(
                builder.move(0),
                builder.move(1),
                "somePrecedenceRelation"
        );
        RiseTestShell shell = createTestShell(builder);
        Solution solution = shell.createDefaultSolution();
        AssignToEmptyNbhd nbhd = createNbhd(shell);
        List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);
        // Job 1's predecessor is unassigned, so its earliest slot is -1 and it gets no moves; only
        // job 0 does.
        Assert.assertEquals("unexpected number of moves", 1, moves.size());
        AssignToEmptyMove move0 = moves.get(0);
        Assert.assertEquals(0, move0._jobIndex);

        DecisionState state = shell.createDefaultDecisionState();
        CraneAssignmentDv dv = (CraneAssignmentDv)state.get(0);
        // This assigns job 0 to crane 0 at slot 0, using the argument order AssignToEmptyMove
        // uses.
        dv.assignToEmpty(0, 0, 0);

        Solution solution1 = shell.buildSolution(state);
        AssignToEmptyNbhd nbhd1 = createNbhd(shell);
        List<AssignToEmptyMove> moves1 = nbhd1.generateMoves(solution1);
        // Job 1 can now start at slot 0 + 1 = 1, and the upper bound is min(0 + 1, 2 - 1) = 1, so
        // slot 1 on crane 0 is its only move.
        Assert.assertEquals("unexpected number of moves", 1, moves1.size());
        AssignToEmptyMove move01 = moves1.get(0);
        Assert.assertEquals(1, move01._jobIndex);
        Assert.assertEquals(1, move01._timeSlot);
    }

    @Test
    public void testNbhdWithTwoPrecedenceRelations() {
        // Job 2 has two direct predecessors, jobs 0 and 1.
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(3);
        builder.addPrecedence(
                builder.move(0),
                builder.move(2)
        );
        builder.addPrecedence(
                builder.move(1),
                builder.move(2)
        );
        RiseTestShell shell = createTestShell(builder);
        Solution solution = shell.createDefaultSolution();
        AssignToEmptyNbhd nbhd = createNbhd(shell);
        List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);
        // Jobs 0 and 1 each get slot 0 on the single crane, while job 2 stays blocked.
        Assert.assertEquals("unexpected number of moves", 2, moves.size());

        DecisionState state = shell.createDefaultDecisionState();
        CraneAssignmentDv dv = (CraneAssignmentDv)state.get(0);
        dv.assignToEmpty(0, 0, 0);

        Solution solution1 = shell.buildSolution(state);
        AssignToEmptyNbhd nbhd1 = createNbhd(shell);
        List<AssignToEmptyMove> moves1 = nbhd1.generateMoves(solution1);
        // Job 1 may use slots 0 to min(0 + 1, 3 - 1) = 1, but job 0 holds slot 0, leaving slot 1.
        // Job 2 is still blocked because job 1 is unassigned, so there is one move in total.
        Assert.assertEquals("unexpected number of moves", 1, moves1.size());
    }
    @Test
    public void testMovesForSpecificCrane() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        // Each crane covers only one block, and each block holds one intrastack move.
        builder.createCrane().coveringEntireBlock("A1").withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane().coveringEntireBlock("A2").withLastKnownPosition(builder.stack("A2", 1, 1));
        builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 2, 2, 1));
        builder.createIntrastackMove().from(builder.coordinate("A2", 1, 1, 1)).to(builder.coordinate("A2", 2, 2, 1));
        RiseTestShell shell = createTestShell(builder);
        Solution solution = shell.createDefaultSolution();
        AssignToEmptyNbhd nbhd = createNbhd(shell);
        List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);
        // isAssignable limits each job to the crane of its own block, so two moves remain out of
        // four job-crane pairs.
        Assert.assertEquals(2, moves.size());
        AssignToEmptyMove move0 = moves.get(0);
        Assert.assertEquals(0, move0._jobIndex);
        Assert.assertEquals(0, move0._craneIndex);
        AssignToEmptyMove move1 = moves.get(1);
        Assert.assertEquals(1, move1._jobIndex);
        Assert.assertEquals(1, move1._craneIndex);
    }

    @Test
    public void testIsProductive() {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);
        RiseTestShell shell = createTestShell(builder);
        Solution blankSolution = shell.createDefaultSolution();
        AssignToEmptyNbhd nbhd = createNbhd(shell);
        // One unassigned job makes the nbhd productive; once it is assigned below, the unassigned
        // count drops to 0 and it is not.
        Assert.assertTrue(nbhd.isProductive(blankSolution));

        DecisionState state = shell.createDefaultDecisionState();
        CraneAssignmentDv dv = (CraneAssignmentDv)state.get(0);
        dv.assignToEmpty(0, 0, 0);
        Solution solution = shell.buildSolution(state);
        AssignToEmptyNbhd nbhd1 = createNbhd(shell);
        Assert.assertFalse(nbhd1.isProductive(solution));
    }

    @Test
    public void testMultipleTimeSlots() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        RiseTestShell shell = createTestShell(builder);
        DecisionState state = shell.createDefaultDecisionState();
        CraneAssignmentDv dv = (CraneAssignmentDv)state.get(0);
        // With job 0 on crane 0 at slot 0, job 1 may use slots 0 to min(0 + 1, 2 - 1) = 1.
        dv.assignToEmpty(0, 0, 0);
        Solution solution = shell.buildSolution(state);
        AssignToEmptyNbhd nbhd = createNbhd(shell);
        List<AssignToEmptyMove> moves = nbhd.generateMoves(solution);
        // Crane 0 has only slot 1 free and crane 1 has slots 0 and 1, so there are 1 + 2 = 3
        // moves.
        Assert.assertEquals(3, moves.size());
    }

    @Test
    public void testGetDvIndex() {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);
        RiseTestShell shell = createTestShell(builder);
        AssignToEmptyNbhd nbhd = createNbhd(shell);
        // createNbhd always passes dv index 0.
        Assert.assertEquals(0, nbhd.getDvIndex());
    }

    @Test
    public void testMaxTimeSlotIndexOutOfBounds() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        RiseTestShell shell = createTestShell(builder);
        CraneAssignmentDv dv = (CraneAssignmentDv)shell.createDecisionVariable();
        // This puts job 0 on crane 0 at slot 1, leaving slot 0 empty.
        dv.assign(0, 0, 1);
        // The solution is built from this single dv with no further decision variables.
        Solution solution = shell.buildSolution(dv, new DecisionVariable[0]);
        AssignToEmptyNbhd nbhd = createNbhd(shell);
        Collection<AssignToEmptyMove> moves = nbhd.generateMoves(solution);
        // The max assigned slot plus one would be 2, but the jobCount - 1 term caps it at 1, so
        // the loop checks only slots 0 and 1. Slot 1 is taken, which leaves job 1 one move at slot
        // 0.
        Assert.assertEquals(1, moves.size());
    }

    /**
     * Every test uses dv index 0, the same index the tests read from the decision state.
     */
    AssignToEmptyNbhd createNbhd(RiseTestShell inShell) {
        YardCraneProblemData data = (YardCraneProblemData)inShell.getProblemData();
        return new AssignToEmptyNbhd(0, data);
    }
}
