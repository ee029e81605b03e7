/*
 * Unit tests for SwapNbhd. Each test builds a small yard model with RtgModelBuilder and wraps it
 * in a RiseTestShell. It then places jobs on cranes and time slots in the first decision variable
 * via assignToEmpty(job, crane, slot), builds a Solution, and asks the neighbourhood whether it is
 * productive or which swap moves it generates. Tests that get moves pass them to
 * assertMoveApplication, which applies and undoes each move in turn on one shared DecisionState,
 * so the state must come back unchanged before the next move runs. The expected counts fix which
 * job pairs count as swappable, and show that precedence or an ongoing move removes candidates.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.BaseRiseTest;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.hash.DecisionStateHasher;
import com.talbero.optimization.rise.dv.hash.HashCode;
import com.talbero.optimization.rise.soln.Solution;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class SwapNbhdSaTestSuite extends BaseRiseTest implements YardCraneOptimizationMixin {

    @Test
    public void testOneUnassignedJob() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(1);

        RiseTestShell shell = createTestShell(builder);
        Solution solution = shell.createDefaultSolution();
        SwapNbhd nbhd = createNbhd(shell);
        // With a single job in the default solution there is no second job to pair with, so the
        // neighbourhood must report itself unproductive.
        Assert.assertFalse("Should not generate any moves", nbhd.isProductive(solution));
    }

    @Test
    public void testTwoAssignedMovesOneCrane() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        RiseTestShell shell = createTestShell(builder);
        DecisionState state = shell.createDefaultDecisionState();
        CraneAssignmentDv dv = (CraneAssignmentDv)state.get(0);
        // Arguments are job, crane, time slot, as the field checks below confirm: job 0 sits on
        // crane 0 in slot 0 and job 1 on crane 0 in slot 1.
        dv.assignToEmpty(0, 0, 0);
        dv.assignToEmpty(1, 0, 1);
        Solution solution = shell.buildSolution(state);
        SwapNbhd nbhd = createNbhd(shell);
        nbhd.isProductive(solution);
        List<SwapMove> moves = nbhd.generateMoves(solution);
        // Two jobs form exactly one unordered pair, so one move; its A side is job 0 and its B
        // side job 1, both on crane 0, in slots 0 and 1.
        Assert.assertEquals("unexpected number of moves", 1, moves.size());
        SwapMove testMove = moves.get(0);
        Assert.assertEquals(0, testMove._jobIndexA);
        Assert.assertEquals(1, testMove._jobIndexB);
        Assert.assertEquals(0, testMove._craneIndexA);
        Assert.assertEquals(0, testMove._craneIndexB);
        Assert.assertEquals(0, testMove._timeSlotA);
        Assert.assertEquals(1, testMove._timeSlotB);

        assertMoveApplication(shell, moves, state);
    }

    @Test
    public void testFourAssignedMovesOneCrane() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(4);
        RiseTestShell shell = createTestShell(builder);
        DecisionState state = shell.createDefaultDecisionState();
        CraneAssignmentDv dv = (CraneAssignmentDv)state.get(0);
        dv.assignToEmpty(0, 0, 0);
        dv.assignToEmpty(1, 0, 1);
        dv.assignToEmpty(2, 0, 2);
        dv.assignToEmpty(3, 0, 3);
        Solution solution = shell.buildSolution(state);
        SwapNbhd nbhd = createNbhd(shell);
        nbhd.isProductive(solution);
        List<SwapMove> moves = nbhd.generateMoves(solution);
        // Four jobs on one crane give 4*3/2 = 6 unordered pairs, and each pair must appear exactly
        // once, in either orientation.
        Assert.assertEquals("unexpected number of moves", 6, moves.size());
        assertOneSwapExists(moves, 0, 1);
        assertOneSwapExists(moves, 0, 2);
        assertOneSwapExists(moves, 0, 3);
        assertOneSwapExists(moves, 1, 2);
        assertOneSwapExists(moves, 1, 3);
        assertOneSwapExists(moves, 2, 3);

        assertMoveApplication(shell, moves, state);
    }

    @Test
    public void testTwoAssignedMovesTwoCranes() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        // Adds a second crane covering the whole lane; it gets index 1 in the assignments below.
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1,1));
        RiseTestShell shell = createTestShell(builder);
        DecisionState state = shell.createDefaultDecisionState();
        CraneAssignmentDv dv = (CraneAssignmentDv)state.get(0);
        dv.assignToEmpty(0, 0, 0);
        // Job 1 goes to crane 1 in the same slot 0 that job 0 holds on crane 0.
        dv.assignToEmpty(1, 1, 0);
        Solution solution = shell.buildSolution(state);
        SwapNbhd nbhd = createNbhd(shell);
        nbhd.isProductive(solution);
        List<SwapMove> moves = nbhd.generateMoves(solution);
        // The only pair shares slot 0 on different cranes and the test expects no move for it;
        // with an empty list assertMoveApplication checks nothing.
        Assert.assertEquals("unexpected number of moves", 0, moves.size());

        assertMoveApplication(shell, moves, state);
    }

    @Test
    public void testFourAssignedMovesTwoCranes() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(4);
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1,1));
        RiseTestShell shell = createTestShell(builder);
        DecisionState state = shell.createDefaultDecisionState();
        CraneAssignmentDv dv = (CraneAssignmentDv)state.get(0);
        dv.assignToEmpty(0, 0, 0);
        dv.assignToEmpty(1, 1, 0);
        dv.assignToEmpty(2, 0, 1);
        dv.assignToEmpty(3, 1, 1);
        Solution solution = shell.buildSolution(state);
        SwapNbhd nbhd = createNbhd(shell);
        nbhd.isProductive(solution);
        List<SwapMove> moves = nbhd.generateMoves(solution);
        // Six pairs exist; the expected four matches leaving out the two cross-crane pairs that
        // share a slot (jobs 0 and 1 in slot 0, jobs 2 and 3 in slot 1), as in the two-crane case
        // with no moves.
        Assert.assertEquals("unexpected number of moves", 4, moves.size());

        assertMoveApplication(shell, moves, state);
    }

    @Test
    public void testTwoMovesWithPrecedence() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        builder.addPrecedence(builder.move(0), builder.move(1), "veryImportantPrecedence");
        RiseTestShell shell = createTestShell(builder);
        DecisionState state = shell.createDefaultDecisionState();
        CraneAssignmentDv dv = (CraneAssignmentDv) state.get(0);
        dv.assignToEmpty(0, 0, 0);
        dv.assignToEmpty(1, 0, 1);
        Solution solution = shell.buildSolution(state);
        SwapNbhd nbhd = createNbhd(shell);
        // Job 0 must precede job 1 and already does in slots 0 and 1; the only possible swap would
        // reverse that order, so no move is expected.
        Assert.assertFalse("Should not generate any moves", nbhd.isProductive(solution));
    }

    @Test
    public void testTwoMovesWithPrecedenceReversed() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        builder.addPrecedence(builder.move(1), builder.move(0), "veryImportantPrecedence");
        RiseTestShell shell = createTestShell(builder);
        DecisionState state = shell.createDefaultDecisionState();
        CraneAssignmentDv dv = (CraneAssignmentDv) state.get(0);
        dv.assignToEmpty(0, 0, 1);
        dv.assignToEmpty(1, 0, 0);
        Solution solution = shell.buildSolution(state);
        SwapNbhd nbhd = createNbhd(shell);
        // Mirror case: job 1 must precede job 0 and holds slot 0, so swapping would again reverse
        // the required order.
        Assert.assertFalse("Should not generate any moves", nbhd.isProductive(solution));
    }

    @Test
    public void testFourAssignedMovesTwoCranesWithPrecedence() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(4);
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1,1));
        builder.addPrecedence(builder.move(0), builder.move(2), "veryImportantPrecedence");
        builder.addPrecedence(builder.move(1), builder.move(3), "veryImportantPrecedence");
        RiseTestShell shell = createTestShell(builder);
        DecisionState state = shell.createDefaultDecisionState();
        CraneAssignmentDv dv = (CraneAssignmentDv)state.get(0);
        dv.assignToEmpty(0, 0, 0);
        dv.assignToEmpty(1, 1, 0);
        dv.assignToEmpty(2, 0, 1);
        dv.assignToEmpty(3, 1, 1);
        Solution solution = shell.buildSolution(state);
        SwapNbhd nbhd = createNbhd(shell);
        nbhd.isProductive(solution);
        List<SwapMove> moves = nbhd.generateMoves(solution);
        // With precedences 0 before 2 and 1 before 3 in force, the test expects no move at all,
        // down from four in the same layout without them.
        Assert.assertEquals("unexpected number of moves", 0, moves.size());
        assertMoveApplication(shell, moves, state);
    }

    @Test
    public void testOngoingMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.coordinate("A1",1,1,1));
        builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 1)).from(builder.coordinate("T1", 1, 1, 1));
        // The second move is marked as the crane's current move; only job 0 is assigned below, in
        // slot 1, beside that ongoing move.
        builder.createInboundMove().to(builder.coordinate("A1", 1, 2, 1)).from(builder.coordinate("T1", 1, 1, 1)).asCurrentMoveForCrane(builder.lastCrane());
        RiseTestShell shell = createTestShell(builder);
        DecisionState state = shell.createDefaultDecisionState();
        CraneAssignmentDv dv = (CraneAssignmentDv)state.get(0);
        dv.assignToEmpty(0, 0, 1);
        Solution solution = shell.buildSolution(state);
        SwapNbhd nbhd = createNbhd(shell);
        // One assigned job plus the crane's ongoing move must yield no swap.
        Assert.assertFalse("Should not generate any moves", nbhd.isProductive(solution));
    }

    @Test
    public void testCheRangeValidation() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane0 = builder.createCrane().withLastKnownPosition(builder.stack("A1", 1,1));
        // Crane 0 gets rows 1 to 6 and crane 1 rows 4 to 10, overlapping on rows 4 to 6; move 1
        // works at rows 10 and 8, outside crane 0's rows.
        crane0.getCheRanges().add(builder.rows("A1", 1, 6));
        IRtgCrane crane1 = builder.createCrane().withLastKnownPosition(builder.stack("A1", 7,1));
        crane1.getCheRanges().add(builder.rows("A1", 4, 10));
        builder.createIntrastackMove().from(builder.coordinate("A1", 3,1,1)).to(builder.coordinate("A1",1,1,1));
        builder.createIntrastackMove().from(builder.coordinate("A1", 10,2,1)).to(builder.coordinate("A1",8,1,1));
        RiseTestShell shell = createTestShell(builder);
        DecisionState state = shell.createDefaultDecisionState();
        CraneAssignmentDv dv = (CraneAssignmentDv)state.get(0);
        dv.assignToEmpty(0, 0, 1);
        dv.assignToEmpty(1, 1, 0);
        Solution solution = shell.buildSolution(state);
        SwapNbhd nbhd = createNbhd(shell);
        nbhd.isProductive(solution);
        List<SwapMove> moves = nbhd.generateMoves(solution);
        // No count is asserted; each move generated across the two cranes must pass the shell's
        // state check after being applied and after being undone.
        assertMoveApplication(shell, moves, state);
    }

    @Test
    public void testPrecedence() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(4);
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1,1));
        // Two-argument precedence, job 1 before job 0: job 1 sits in slot 1 ahead of job 0 in slot
        // 2 on crane 0, while crane 1 holds job 3 in slot 0 and job 2 in slot 1.
        builder.addPrecedence(builder.move(1), builder.move(0));
        RiseTestShell shell = createTestShell(builder);
        DecisionState state = shell.createDefaultDecisionState();
        CraneAssignmentDv dv = (CraneAssignmentDv)state.get(0);
        dv.assignToEmpty(0, 0, 2);
        dv.assignToEmpty(1, 0, 1);
        dv.assignToEmpty(2, 1, 1);
        dv.assignToEmpty(3, 1, 0);
        Solution solution = shell.buildSolution(state);
        SwapNbhd nbhd = createNbhd(shell);
        nbhd.isProductive(solution);
        List<SwapMove> moves = nbhd.generateMoves(solution);
        // Only the apply and undo checks run here, now with a precedence in force.
        assertMoveApplication(shell, moves, state);
    }

    //--------------------------------------------------------------
    // Support Methods
    //--------------------------------------------------------------

    private SwapNbhd createNbhd(RiseTestShell inShell) {
        // The shell's problem data must be a YardCraneProblemData or this cast fails.
        YardCraneProblemData data = (YardCraneProblemData)inShell.getProblemData();
        return new SwapNbhd(0, data);
    }

    private void assertOneSwapExists(List<SwapMove> inMoves, final int inJobIndexA, final int inJobIndexB) {
        // Counts moves over the pair in either orientation and demands exactly one, so a pair
        // listed both as (a, b) and as (b, a) fails.
        Assert.assertEquals(1, inMoves.stream()
            .filter(m -> (m._jobIndexA == inJobIndexA && m._jobIndexB == inJobIndexB) || (m._jobIndexA == inJobIndexB && m._jobIndexB == inJobIndexA))
            .count());
    }

    /**
     * Every move runs on the same state object, so each undo must restore it exactly; otherwise
     * later moves would start from a changed state and the deepEquals check would fail.
     */
    private void assertMoveApplication(RiseTestShell inShell, List<SwapMove> inSwapMoves, DecisionState inDecisionState) {
        DecisionStateHasher hasher = inShell.getDecisionVariableService().createHasher();
        Set<HashCode> hashCodes = new HashSet<>(inSwapMoves.size());
        // Produced with safeClone before any move runs; each undone state is compared against it.
        DecisionState referenceState = (DecisionState) inDecisionState.safeClone();

        for(SwapMove m : inSwapMoves) {
            m.executeMove(inDecisionState);
            HashCode hc = hasher.calculateHash(inDecisionState);
            // Set.add returns false for a hash already seen, which means two moves led to the same
            // state.
            Assert.assertTrue("duplicate moves detected", hashCodes.add(hc));
            inShell.checkDecisionState(inDecisionState);
            m.undoMove(inDecisionState);
            inShell.checkDecisionState(inDecisionState);
            Assert.assertTrue(referenceState.deepEquals(inDecisionState));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(SwapNbhdSaTestSuite.class);
}
