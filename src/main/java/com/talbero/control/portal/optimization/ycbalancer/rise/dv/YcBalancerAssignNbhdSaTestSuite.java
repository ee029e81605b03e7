/*
 * JUnit tests that build small yard models with YcBalancerModelBuilder, wrap them in a
 * RiseTestShell, and check what YcBalancerAssignNbhd produces. Most tests call generateMoves on a
 * default or mocked Solution and compare the move count, the target blocks or the time frames with
 * fixed expectations. assertMoves is shared by several tests: it executes and undoes each move on
 * the live state, checking uniqueness and restoration. The neighbourhood's fields
 * _firstTimeFrameWithDeficit, _freeCranes and _moveCount are read and written directly, which the
 * language only allows because the test shares the neighbourhood's package. Crane pins, crane
 * limits and the deficit restriction are set before the neighbourhood is built or before moves are
 * generated.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.dv;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.hash.DecisionStateHasher;
import com.talbero.optimization.rise.dv.hash.HashCode;
import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * The unqualified helpers createYcBalancerShell, createYcBalancerProblemData and runSearch are not
 * declared here, so they are inherited from BaseN4Test or YcBalancerMixin.
 */
public class YcBalancerAssignNbhdSaTestSuite extends BaseN4Test implements YcBalancerMixin
{
	/**
	 * Used only by assertMoves, to debug-log each move before it is executed.
	 */
	private static final Logger LOGGER = Logger.getLogger(YcBalancerAssignNbhdSaTestSuite.class);

    /**
     * One crane in a two-block yard, with no demand sources, is checked against a mocked Solution
     * whose state is a real default DecisionState. Six distinct, undoable moves are expected.
     */
    @Test
    public void testGenerateMovesSingleLane()
    {
        // The crane's last known position is stack 1,1 of block A1, so its default assignment
        // starts in A1.
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
        RiseTestShell shell = createYcBalancerShell(builder);
        YcBalancerProblemData problemData = (YcBalancerProblemData) shell.getProblemData();

        IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
        IYcBalancerBlock blockA2 = builder.getBalancerBlock("A2");

        DecisionState decisionState = shell.createDefaultDecisionState();

        // Only getDecisionState and getResults are stubbed. With anyTimes, any number of calls
        // passes verify, including none.
        Solution solution = EasyMock.createMock(Solution.class);
        EasyMock.expect(solution.getDecisionState()).andReturn(decisionState).anyTimes();

        YcBalancerResults results = EasyMock.createMock(YcBalancerResults.class);
        // Any block combined with any time frame reports zero cranes, whatever the decision state
        // holds.
        EasyMock.expect(results.getCranesInBlock(EasyMock.anyObject(IYcBalancerBlock.class), EasyMock.anyObject(DemandTimeFrame.class))).andReturn(0).anyTimes();
        EasyMock.expect(solution.getResults()).andReturn(results).anyTimes();

        // Until replay, the mocks are still recording expectations, so they must be switched
        // before the neighbourhood calls them.
        EasyMock.replay(solution, results);

        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);
        List<YcBalancerAssignMove> moves = nbhd.generateMoves(solution);

        // This runs before the count check, so a duplicate or non-undoable move fails first. Each
        // move is undone, so decisionState is left as it was.
        assertMoves(shell, decisionState, moves);

        Assert.assertEquals("unexpected number of moves", 6, moves.size());

        // This only fails on unexpected calls, because every stubbed call allows zero or more
        // invocations.
        EasyMock.verify(solution, results);
    }

    /**
     * One crane in a yard of four blocks (A1, A2, B1, B2). moveCraneToBlock is applied to the live
     * decision variable between generations, and the counts 16, 13 and 10 are checked. The changes
     * accumulate, because assertMoves restores the state after each probe but leaves the explicit
     * moveCraneToBlock edits in place.
     */
    @Test
    public void testGenerateMovesMultipleLanes()
    {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
        RiseTestShell shell = createYcBalancerShell(builder);
        YcBalancerProblemData problemData = (YcBalancerProblemData) shell.getProblemData();

        IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
        IYcBalancerBlock blockA2 = builder.getBalancerBlock("A2");
        IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");
        IYcBalancerBlock blockB2 = builder.getBalancerBlock("B2");

        DecisionState decisionState = shell.createDefaultDecisionState();

        Solution solution = EasyMock.createMock(Solution.class);
        EasyMock.expect(solution.getDecisionState()).andReturn(decisionState).anyTimes();

        YcBalancerResults results = EasyMock.createMock(YcBalancerResults.class);
        EasyMock.expect(results.getCranesInBlock(EasyMock.anyObject(IYcBalancerBlock.class), EasyMock.anyObject(DemandTimeFrame.class))).andReturn(0).anyTimes();
        EasyMock.expect(solution.getResults()).andReturn(results).anyTimes();

        EasyMock.replay(solution, results);

        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);

        // create some assignments
        List<YcBalancerAssignMove> moves = nbhd.generateMoves(solution);
        assertMoves(shell, decisionState, moves);
        Assert.assertEquals("unexpected number of moves", 16, moves.size());

        // move crane and create some assignments
        YcBalancerDv dv = (YcBalancerDv) decisionState.get(0);
        dv.moveCraneToBlock(blockB1, DemandTimeFrame.T0);
        moves = nbhd.generateMoves(solution);
        assertMoves(shell, decisionState, moves);
        Assert.assertEquals("unexpected number of moves", 13, moves.size());

        // move crane and create some assignments
        dv = (YcBalancerDv) decisionState.get(0);
        // This edit stacks on the B1 assignment at T0 made above, which is still in effect.
        dv.moveCraneToBlock(blockA2, DemandTimeFrame.T2);
        moves = nbhd.generateMoves(solution);
        assertMoves(shell, decisionState, moves);
        Assert.assertEquals("unexpected number of moves", 10, moves.size());

        EasyMock.verify(solution, results);
    }

    /**
     * The same four-block yard with two cranes, at A1 and A2. The 32 expected moves are twice the
     * 16 of the one-crane case, and a single edit to the second variable drops the count by 3,
     * just as the first edit did in the one-crane test.
     */
    @Test
    public void testGenerateMovesMultipleLanesMultipleCranes()
    {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane().withLastKnownPosition(builder.stack("A2", 1, 1));
        RiseTestShell shell = createYcBalancerShell(builder);
        YcBalancerProblemData problemData = (YcBalancerProblemData) shell.getProblemData();

        IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
        IYcBalancerBlock blockA2 = builder.getBalancerBlock("A2");
        IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");
        IYcBalancerBlock blockB2 = builder.getBalancerBlock("B2");

        DecisionState decisionState = shell.createDefaultDecisionState();

        Solution solution = EasyMock.createMock(Solution.class);
        EasyMock.expect(solution.getDecisionState()).andReturn(decisionState).anyTimes();

        YcBalancerResults results = EasyMock.createMock(YcBalancerResults.class);
        EasyMock.expect(results.getCranesInBlock(EasyMock.anyObject(IYcBalancerBlock.class), EasyMock.anyObject(DemandTimeFrame.class))).andReturn(0).anyTimes();
        EasyMock.expect(solution.getResults()).andReturn(results).anyTimes();

        EasyMock.replay(solution, results);

        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);

        // create some assignments
        List<YcBalancerAssignMove> moves = nbhd.generateMoves(solution);
        assertMoves(shell, decisionState, moves);
        Assert.assertEquals("unexpected number of moves", 32, moves.size());

        // move crane and create some assignments
        YcBalancerDv dv = (YcBalancerDv) decisionState.get(1);
        dv.moveCraneToBlock(blockB1, DemandTimeFrame.T1);
        moves = nbhd.generateMoves(solution);
        assertMoves(shell, decisionState, moves);
        Assert.assertEquals("unexpected number of moves", 29, moves.size());

        EasyMock.verify(solution, results);
    }

    /**
     * A crane in A1 with demand in A1 at T0 must never be offered a move into the block it already
     * holds in that time frame. The check is made first on the default solution and then on a
     * variable moved to A2 at T2.
     */
    @Test
    public void testAssignmentsInSameBlockNotAllowed()
    {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        builder.createCrane().withLastKnownPosition(builder.block("A1"));
        builder.createDemandSource(1).withTimeFrame(DemandTimeFrame.T0).distributeToRange(builder.block("A1"));
        RiseTestShell shell = createYcBalancerShell(builder);
        YcBalancerProblemData problemData = (YcBalancerProblemData) shell.getProblemData();
        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);

        IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
        IYcBalancerBlock blockA2 = builder.getBalancerBlock("A2");

        // This is a real solution built by the shell, not a mock, so results and state come from
        // the actual model.
        Solution solution = shell.createDefaultSolution();
        List<YcBalancerAssignMove> moves = nbhd.generateMoves(solution);
        Assert.assertEquals(6, moves.size());

        // get assignment blocks for all moves
        Set<IYcBalancerBlock> blocks = moves.stream().map(YcBalancerAssignMove::getToBlock).collect(Collectors.toSet());

        // crane can only move in block A2 and can never move to block A1
        Assert.assertEquals(blockA2, Iterables.getOnlyElement(blocks));

        // The new variable lives outside the first solution; buildSolution wraps it so that
        // generateMoves sees the A2 assignment at T2.
        YcBalancerDv dv = (YcBalancerDv) shell.createDecisionVariable();
        dv.moveCraneToBlock(blockA2, DemandTimeFrame.T2);
        Solution solution1 = shell.buildSolution(dv);

        moves = nbhd.generateMoves(solution1);
        Assert.assertEquals(6, moves.size());
        for (YcBalancerAssignMove move : moves)
        {
            DemandTimeFrame t = move.getTimeFrame();
            // For the move's own time frame, the variable's current block must differ from the
            // move's target. At T2, for example, the target must not be A2.
            Assert.assertNotEquals(dv.getAssignedBlockAtTime(t), move.getToBlock());
        }

    }

    /**
     * Checks every move in inMoves against inState, which is mutated and restored in place. A
     * fresh clone is taken before each move and must equal the state after the undo. If an
     * assertion fails mid-loop, the caller's state may be left modified.
     */
    void assertMoves(RiseTestShell inShell, DecisionState inState, List<YcBalancerAssignMove> inMoves)
    {
        DecisionStateHasher hasher = inShell.getDecisionVariableService().createHasher();
        // The set is presized to the move count, because at most one hash per move is added.
        Set<HashCode> hashCodes = new HashSet<>(inMoves.size());

        for (Move m : inMoves) {
            LOGGER.debug(m);

            // The snapshot is taken before executing, so the comparison after the undo catches any
            // leftover change.
            DecisionState clone = (DecisionState) inState.safeClone();

            // execute move
            m.executeMove(inState);
            // The hash is of the resulting state, not of the move object. Two different moves that
            // lead to the same state therefore count as duplicates.
            HashCode hc = hasher.calculateHash(inState);
            Assert.assertTrue("duplicate moves detected", hashCodes.add(hc));

            // Validates the state while the move is applied, before it is undone.
            inShell.checkDecisionState(inState);

            // undo move
            m.undoMove(inState);
            // Validated again after the undo, so an undo that corrupts internal consistency fails
            // even if the value comparison would pass.
            inShell.checkDecisionState(inState);

            Assert.assertTrue("undo move did not work", clone.deepEquals(inState));
        }
    }

    /**
     * The crane starts in A2 and is pinned there for one time frame. The test requires every
     * generated move to fall outside the pinned prefix of frames.
     */
    @Test
    public void testAssignNbhdMovesGenerationWithPinnedCrane()
    {
        YcBalancerModelBuilder ycBalancerBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        IYcBalancerCrane testCrane = ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.stack("A2", 1, 1));
        // There are five VeslLoad demands in A1 at T0, spread over a single stack, a row and the
        // whole block with amounts 1, 1 and 3, which add up to the source's 5. The problem data is
        // built here before the pins are set.
        ycBalancerBuilder.createDemandSource(5).withTimeFrame(DemandTimeFrame.T0).withMoveKind(WiMoveKindEnum.VeslLoad)
                .distributeToRange(ycBalancerBuilder.stack("A1", 1, 2), 1)
                .distributeToRange(ycBalancerBuilder.row("A1", 5), 1)
                .distributeToRange(ycBalancerBuilder.block("A1"), 3);        YcBalancerProblemData ycBalancerProblemData = createYcBalancerProblemData(ycBalancerBuilder);

        IYcBalancerBlock blockA1 = ycBalancerBuilder.getBalancerBlock("A1");
        IYcBalancerBlock blockA2 = ycBalancerBuilder.getBalancerBlock("A2");

        List<IYcBalancerBlock> pinnedBlocks = Collections.singletonList(blockA2);
        // Pins go on the crane before the shell and the neighbourhood are created from the problem
        // data, so both see them.
        testCrane.setPinnedBlocks(pinnedBlocks);

        RiseTestShell riseTestShell = createYcBalancerShell(ycBalancerProblemData);

        Solution solution = riseTestShell.createDefaultSolution();
        YcBalancerAssignNbhd ycBalancerAssignNbhd = new YcBalancerAssignNbhd(ycBalancerProblemData);
        List<YcBalancerAssignMove> moves = ycBalancerAssignNbhd.generateMoves(solution);

        for (YcBalancerAssignMove moveToCheck : moves)
        {
            // The frame's ordinal must be at least the pin list length. With one pinned entry,
            // only T0 (ordinal 0) is excluded.
            Assert.assertTrue("Assign neighborhood created invalid move for pinned crane", moveToCheck.getTimeFrame().ordinal() >= pinnedBlocks.size());
        }
    }

    /**
     * As above, but the pin list has three entries with a null in the middle. The check still uses
     * the list length, so frames 0 to 2 are all excluded.
     */
    @Test
    public void testAssignNbhdMovesGenerationWithPinnedCraneIncludingALaneChange()
    {
        YcBalancerModelBuilder ycBalancerBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        IYcBalancerCrane testCrane = ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.stack("A2", 1, 1));
        ycBalancerBuilder.createDemandSource(5).withTimeFrame(DemandTimeFrame.T0).withMoveKind(WiMoveKindEnum.VeslLoad)
                .distributeToRange(ycBalancerBuilder.stack("A1", 1, 2), 1)
                .distributeToRange(ycBalancerBuilder.row("A1", 5), 1)
                .distributeToRange(ycBalancerBuilder.block("A1"), 3);
        YcBalancerProblemData ycBalancerProblemData = createYcBalancerProblemData(ycBalancerBuilder);

        IYcBalancerBlock blockA1 = ycBalancerBuilder.getBalancerBlock("A1");
        IYcBalancerBlock blockA2 = ycBalancerBuilder.getBalancerBlock("A2");

        List<IYcBalancerBlock> pinnedBlocks = new ArrayList<>();
        pinnedBlocks.add(blockA2);
        // A null entry still counts toward the pinned prefix in this assertion. No move at T1 is
        // accepted, even though T1 has no pinned block.
        pinnedBlocks.add(null);
        pinnedBlocks.add(blockA2);
        testCrane.setPinnedBlocks(pinnedBlocks);

        RiseTestShell riseTestShell = createYcBalancerShell(ycBalancerProblemData);

        Solution solution = riseTestShell.createDefaultSolution();
        YcBalancerAssignNbhd ycBalancerAssignNbhd = new YcBalancerAssignNbhd(ycBalancerProblemData);
        List<YcBalancerAssignMove> moves = ycBalancerAssignNbhd.generateMoves(solution);

        for (YcBalancerAssignMove moveToCheck : moves)
        {
            // With a pin list of size 3, a move at T2 (ordinal 2) fails and T3 (ordinal 3) passes.
            Assert.assertTrue("Assign neighborhood created invalid move for pinned crane", moveToCheck.getTimeFrame().ordinal() >= pinnedBlocks.size());
        }
    }

    /**
     * Six pinned entries leave no frame free for this crane, so no move may be generated at all.
     */
    @Test
    public void testAssignNbhdMovesGenerationWithFullyPinnedCrane()
    {
        YcBalancerModelBuilder ycBalancerBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        IYcBalancerCrane testCrane = ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.stack("A2", 1, 1));
        ycBalancerBuilder.createDemandSource(5).withTimeFrame(DemandTimeFrame.T0).withMoveKind(WiMoveKindEnum.VeslLoad)
                .distributeToRange(ycBalancerBuilder.stack("A1", 1, 2), 1)
                .distributeToRange(ycBalancerBuilder.row("A1", 5), 1)
                .distributeToRange(ycBalancerBuilder.block("A1"), 3);
        YcBalancerProblemData ycBalancerProblemData = createYcBalancerProblemData(ycBalancerBuilder);

        IYcBalancerBlock blockA1 = ycBalancerBuilder.getBalancerBlock("A1");
        IYcBalancerBlock blockA2 = ycBalancerBuilder.getBalancerBlock("A2");

        List<IYcBalancerBlock> pinnedBlocks = new ArrayList<>();
        // One pinned A2 entry per loop index, 0 through 5.
        for (int tf = 0; tf < 6; tf++)
        {
            pinnedBlocks.add(blockA2);
        }
        testCrane.setPinnedBlocks(pinnedBlocks);

        RiseTestShell riseTestShell = createYcBalancerShell(ycBalancerProblemData);

        Solution solution = riseTestShell.createDefaultSolution();
        YcBalancerAssignNbhd ycBalancerAssignNbhd = new YcBalancerAssignNbhd(ycBalancerProblemData);
        List<YcBalancerAssignMove> moves = ycBalancerAssignNbhd.generateMoves(solution);

        // The JUnit 3 assertEquals from TestCase has the same effect here as Assert.assertEquals.
        TestCase.assertEquals("Unexpected number of moves generated for a fully pinned crane.", 0, moves.size());
    }

    /**
     * Two blocks, with the crane in A1 and the only demand in A1 at T0. Once the deficit
     * restriction is on, no move is expected.
     */
    @Test
    public void testNoMovesGeneratedWhenRestrictionEnabled()
    {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        builder.createCrane().withLastKnownPosition(builder.block("A1"));
        builder.createDemandSource(1).withTimeFrame(DemandTimeFrame.T0).distributeToRange(builder.block("A1"));
        RiseTestShell shell = createYcBalancerShell(builder);
        YcBalancerProblemData problemData = (YcBalancerProblemData) shell.getProblemData();

        Solution solution = shell.createDefaultSolution();
        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);
        nbhd.setRestrictMovesToBlocksWithDeficit(true);

        List<YcBalancerAssignMove> moves = nbhd.generateMoves(solution);
        Assert.assertTrue(moves.isEmpty());
    }

    /**
     * Demand is placed in A1 at T0 and in B1 at T4, with the crane in A1. The test checks the
     * per-block array of first deficit frames, which is indexed by block index across four blocks,
     * with and without the restriction. It then checks that move generation follows it.
     */
    @Test
    public void testUpdateFirstTimeFrameWithDeficit()
    {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.block("A1"));


        builder.createDemandSource(1).withTimeFrame(DemandTimeFrame.T0).distributeToRange(builder.block("A1"));
        builder.createDemandSource(1).withTimeFrame(DemandTimeFrame.T4).distributeToRange(builder.block("B1"));

        RiseTestShell shell = createYcBalancerShell(builder);
        YcBalancerProblemData problemData = (YcBalancerProblemData) shell.getProblemData();

        Solution solution = shell.createDefaultSolution();
        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);

        // without the restriction every block keeps time frame 0
        nbhd.updateFirstTimeFrameWithDeficit(solution);
        Assert.assertEquals(0, nbhd._firstTimeFrameWithDeficit[0]);
        Assert.assertEquals(0, nbhd._firstTimeFrameWithDeficit[1]);
        Assert.assertEquals(0, nbhd._firstTimeFrameWithDeficit[2]);
        Assert.assertEquals(0, nbhd._firstTimeFrameWithDeficit[3]);

        nbhd.setRestrictMovesToBlocksWithDeficit(true);
        nbhd.updateFirstTimeFrameWithDeficit(solution);
        // With the restriction on, a block with no deficit gets a value at or beyond the number of
        // time frames, which lies past the last valid frame ordinal.
        Assert.assertTrue(nbhd._firstTimeFrameWithDeficit[0] >= DemandTimeFrame.count());
        Assert.assertTrue(nbhd._firstTimeFrameWithDeficit[1] >= DemandTimeFrame.count());
        Assert.assertEquals(4, nbhd._firstTimeFrameWithDeficit[2]); // only index 2 has a value that is to be considered
        Assert.assertTrue(nbhd._firstTimeFrameWithDeficit[3] >= DemandTimeFrame.count());

        IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");
        // sanity check - generate moves and verify that restrict moves logic is used
        List<YcBalancerAssignMove> moves = nbhd.generateMoves(solution);
        // assertMoves runs on the real solution's own state, which is restored after each move.
        assertMoves(shell, solution.getDecisionState(), moves);
        Assert.assertEquals(2, moves.size());
        Assert.assertSame(blockB1, moves.get(0).getToBlock());
        Assert.assertEquals(DemandTimeFrame.T3, moves.get(0).getTimeFrame());
        Assert.assertSame(blockB1, moves.get(1).getToBlock());
        Assert.assertEquals(DemandTimeFrame.T4, moves.get(1).getTimeFrame());
    }

    /**
     * The flag starts false. Toggling it must rebuild _firstTimeFrameWithDeficit: after the
     * entries are forced to 1, switching off brings every entry back to 0.
     */
    @Test
    public void testSetRestrictMovesToBlocksWithDeficit()
    {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.block("A1"));


        builder.createDemandSource(1).withTimeFrame(DemandTimeFrame.T0).distributeToRange(builder.block("A1"));
        builder.createDemandSource(1).withTimeFrame(DemandTimeFrame.T4).distributeToRange(builder.block("B1"));

        RiseTestShell shell = createYcBalancerShell(builder);
        YcBalancerProblemData problemData = (YcBalancerProblemData) shell.getProblemData();

        Solution solution = shell.createDefaultSolution();
        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);

        // by default restrictMovesToBlocksWithDeficit should be set to false
        Assert.assertFalse("constructor should not enable _restrictMovesToBlocksWithDeficit", nbhd.isRestrictMovesToBlocksWithDeficit());

        // enable restriction of moves to blocks with deficit
        nbhd.setRestrictMovesToBlocksWithDeficit(true);
        Assert.assertTrue(nbhd.isRestrictMovesToBlocksWithDeficit());

        // change state of _firstTimeFrameWithDeficit array so we can
        // check whether setRestrictMovesToBlocksWithDeficit does call updateFirstTimeFrameWithDeficit
        // when the state changes
        Arrays.fill(nbhd._firstTimeFrameWithDeficit, 1);
        // turn off restriction and verify all values are again reset
        nbhd.setRestrictMovesToBlocksWithDeficit(false);
        Assert.assertTrue(Arrays.stream(nbhd._firstTimeFrameWithDeficit).allMatch(i -> i == 0)); // check we still have only zeros!
    }

    /**
     * The lookup depends on the destination block as well as the stored frame, for a crane in A1.
     * A2 with a stored 3 returns 3, while B1 with a stored 3 returns 2. B1 with a stored 0 returns
     * -1, so callers can receive a negative result.
     */
    @Test
    public void testGetFirstTimeFrameWithDeficit()
    {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.block("A1"));

        RiseTestShell shell = createYcBalancerShell(builder);
        YcBalancerProblemData problemData = (YcBalancerProblemData) shell.getProblemData();

        YcBalancerDv dv = (YcBalancerDv) shell.createDecisionVariable();
        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);

        IYcBalancerBlock blockA2 = builder.getBalancerBlock("A2");
        IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");

        // manually set the values for the two blocks and check return value of method
        nbhd._firstTimeFrameWithDeficit[blockA2.getIndex()] = 3;
        Assert.assertEquals(3, nbhd.getFirstTimeFrameWithDeficit(blockA2, dv));

        // repeat for an unblocked destination
        Arrays.fill(nbhd._firstTimeFrameWithDeficit, 0);
        nbhd._firstTimeFrameWithDeficit[blockB1.getIndex()] = 3;
        Assert.assertEquals(2, nbhd.getFirstTimeFrameWithDeficit(blockB1, dv));

        // repeat again for an unblocked destination at start of YT cycle
        Arrays.fill(nbhd._firstTimeFrameWithDeficit, 0);
        nbhd._firstTimeFrameWithDeficit[blockB1.getIndex()] = 0;
        Assert.assertEquals(-1, nbhd.getFirstTimeFrameWithDeficit(blockB1, dv));
    }

    /**
     * There is a deficit in A2 from T1, but the crane is pinned to A1 for three frames and the
     * restriction is on. The pins win: the earliest move is at ordinal 3, not 1.
     */
    @Test
    public void testCranePinnedAndRestrictMovesToBlocksWithDeficit()
    {
        YcBalancerModelBuilder ycBalancerBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        IYcBalancerCrane crane = ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.block("A1"));
        ycBalancerBuilder.createDemandSource(1).withTimeFrame(DemandTimeFrame.T1).distributeToRange(ycBalancerBuilder.block("A2"));
        RiseTestShell riseTestShell = createYcBalancerShell(ycBalancerBuilder);
        YcBalancerProblemData ycBalancerProblemData = (YcBalancerProblemData) riseTestShell.getProblemData();
        Solution solution = riseTestShell.createDefaultSolution();

        // Pins are set after the solution is built but before the neighbourhood is constructed,
        // which is the point at which they take effect here.
        crane.setPinnedBlocks(Collections.nCopies(3, ycBalancerBuilder.getBalancerBlock("A1")));

        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(ycBalancerProblemData);
        nbhd.setRestrictMovesToBlocksWithDeficit(true);
        List<YcBalancerAssignMove> moves = nbhd.generateMoves(solution);

        Assert.assertEquals(3, moves.size());
        // Takes the smallest frame ordinal among the moves; getAsInt would throw on an empty list,
        // which the size check above rules out.
        int earliest = moves.stream()
                .map(YcBalancerAssignMove::getTimeFrame)
                .mapToInt(Enum::ordinal)
                .min()
                .getAsInt();

        Assert.assertEquals(3, earliest);
    }

    /**
     * A crane pinned for six frames is left out of _freeCranes, while one pinned for only three
     * stays in. The array is filled by the constructor, since nothing else is called before it is
     * read.
     */
    @Test
    public void testFreeCranes()
    {
        YcBalancerModelBuilder ycBalancerBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        IYcBalancerCrane crane0 = ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.block("A1"));
        IYcBalancerCrane crane1 = ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.block("A2"));
        ycBalancerBuilder.createDemandSource(1).withTimeFrame(DemandTimeFrame.T0).distributeToRange(ycBalancerBuilder.block("A1"));
        RiseTestShell riseTestShell = createYcBalancerShell(ycBalancerBuilder);
        YcBalancerProblemData ycBalancerProblemData = (YcBalancerProblemData) riseTestShell.getProblemData();

        crane0.setPinnedBlocks(Collections.nCopies(6, ycBalancerBuilder.getBalancerBlock("A1")));
        crane1.setPinnedBlocks(Collections.nCopies(3, ycBalancerBuilder.getBalancerBlock("A1")));

        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(ycBalancerProblemData);

        // only one crane is considered free
        Assert.assertEquals(1, nbhd._freeCranes.length);
        Assert.assertSame(crane1, nbhd._freeCranes[0]);
    }

    /**
     * Each of the four blocks is limited to one crane, and there are cranes in A1 and B1. No move
     * may target a block that already holds its one allowed crane. The expected count is written
     * as 11 per crane times 2 cranes.
     */
    @Test
    public void testIsBlockBelowCraneLimit()
    {
        YcBalancerModelBuilder ycBalancerBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.block("A1"));
        ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.block("B1"));
        RiseTestShell riseTestShell = createYcBalancerShell(ycBalancerBuilder);
        YcBalancerProblemData ycBalancerProblemData = (YcBalancerProblemData) riseTestShell.getProblemData();

        // Limits are changed on the builder's blocks after the shell exists but before the
        // neighbourhood is built and moves are generated.
        for (IYcBalancerBlock block : ycBalancerBuilder.getBalancerBlocks().values())
            block.setCraneLimit(1);

        Solution solution = riseTestShell.createDefaultSolution();
        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(ycBalancerProblemData);
        List<YcBalancerAssignMove> moves = nbhd.generateMoves(solution);

        int expected = 11*2;
        Assert.assertEquals(expected, moves.size());
        // The count is asserted before assertMoves here, so a count mismatch is reported ahead of
        // any duplicate or undo failure.
        assertMoves(riseTestShell, solution.getDecisionState(), moves);

        IYcBalancerBlock blockA1 = ycBalancerBuilder.getBalancerBlock("A1");
        IYcBalancerBlock blockB1 = ycBalancerBuilder.getBalancerBlock("B1");
        for (YcBalancerAssignMove move : moves)
        {
            Assert.assertNotEquals(blockA1, move.getToBlock());
            Assert.assertNotEquals(blockB1, move.getToBlock());
        }
    }

    /**
     * With two cranes filling two blocks whose limit is one each, the neighbourhood has nothing to
     * offer. A full search must therefore stop before its first iteration.
     */
    @Test
    public void testCraneLimitPreventsMoves()
    {
        YcBalancerModelBuilder ycBalancerBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.block("A1"));
        ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.block("A2"));
        RiseTestShell riseTestShell = createYcBalancerShell(ycBalancerBuilder);
        YcBalancerProblemData ycBalancerProblemData = (YcBalancerProblemData) riseTestShell.getProblemData();

        for (IYcBalancerBlock block : ycBalancerBuilder.getBalancerBlocks().values())
            block.setCraneLimit(1);

        SearchResult r = runSearch(riseTestShell);
        Assert.assertEquals(0, r.getCounters().getIterationCount());
        // The stop reason is matched only as a substring of the returned message.
        Assert.assertTrue(r.getStopCondition().getStopReason().contains("no neighborhood is selected"));
    }

    /**
     * Demand is only in A1 at T0, where the crane already sits. isProductive must report true and
     * refresh the cached count while unrestricted, and false once the deficit restriction is on.
     */
    @Test
    public void testIsProductive()
    {
        YcBalancerModelBuilder ycBalancerBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.block("A1"));
        ycBalancerBuilder.createDemandSource(1).withTimeFrame(DemandTimeFrame.T0).distributeToRange(ycBalancerBuilder.block("A1"));
        RiseTestShell riseTestShell = createYcBalancerShell(ycBalancerBuilder);
        YcBalancerProblemData ycBalancerProblemData = (YcBalancerProblemData) riseTestShell.getProblemData();
        Solution solution = riseTestShell.createDefaultSolution();
        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(ycBalancerProblemData);

        // by forcing move count to max value we can check that if movecount is non-zero and we are not
        // deficit restricted then we are always in a position to make a move
        nbhd._moveCount = Integer.MAX_VALUE;
        Assert.assertTrue(nbhd.isProductive(solution));
        // since moveCount is already set to a value greater than 0, we should be able to conclude that we have 16 moves
        Assert.assertEquals(16, nbhd._moveCount);

        // enable restrictMovesToBlocksWithDeficit to impose additional limitations on validity of moves
        nbhd.setRestrictMovesToBlocksWithDeficit(true);
        Assert.assertFalse(nbhd.isProductive(solution));
    }

    /**
     * resetMoveCache puts _moveCount back to -1, the value that testIsMoveCacheReady treats as not
     * ready.
     */
    @Test
    public void testResetMoveCache()
    {
        YcBalancerModelBuilder ycBalancerBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.block("A1"));
        ycBalancerBuilder.createDemandSource(1).withTimeFrame(DemandTimeFrame.T0).distributeToRange(ycBalancerBuilder.block("A1"));
        RiseTestShell riseTestShell = createYcBalancerShell(ycBalancerBuilder);
        YcBalancerProblemData ycBalancerProblemData = (YcBalancerProblemData) riseTestShell.getProblemData();

        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(ycBalancerProblemData);
        nbhd._moveCount = 290;
        nbhd.resetMoveCache();
        Assert.assertEquals(-1, nbhd._moveCount);
    }

    /**
     * Readiness is decided by the sign of _moveCount: -1 is not ready, and 0 or any positive count
     * is ready.
     */
    @Test
    public void testIsMoveCacheReady()
    {
        YcBalancerModelBuilder ycBalancerBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.block("A1"));
        ycBalancerBuilder.createDemandSource(1).withTimeFrame(DemandTimeFrame.T0).distributeToRange(ycBalancerBuilder.block("A1"));
        RiseTestShell riseTestShell = createYcBalancerShell(ycBalancerBuilder);
        YcBalancerProblemData ycBalancerProblemData = (YcBalancerProblemData) riseTestShell.getProblemData();

        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(ycBalancerProblemData);

        // default move count is -1
        Assert.assertFalse(nbhd.isMoveCacheReady());
        // move count of zero means we have a valid cache
        nbhd._moveCount = 0;
        Assert.assertTrue(nbhd.isMoveCacheReady());
        // anything greater than zero is also a valid cache
        nbhd._moveCount = 1;
        Assert.assertTrue(nbhd.isMoveCacheReady());
    }

    /**
     * With a ready count of 2, generateMoves must return two moves without calling the solution
     * mock. The mock has no expectations, so any call on it would fail. Afterwards the count is
     * reset to -1, so the cache is used only once.
     */
    @Test
    public void testGenerateMovesResetsCache()
    {
        YcBalancerModelBuilder ycBalancerBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.block("A1"));
        ycBalancerBuilder.createDemandSource(1).withTimeFrame(DemandTimeFrame.T0).distributeToRange(ycBalancerBuilder.block("A1"));
        RiseTestShell riseTestShell = createYcBalancerShell(ycBalancerBuilder);
        YcBalancerProblemData ycBalancerProblemData = (YcBalancerProblemData) riseTestShell.getProblemData();

        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(ycBalancerProblemData);

        nbhd._moveCount = 2;
        Solution solution = EasyMock.createMock(Solution.class);
        EasyMock.replay(solution);
        List<YcBalancerAssignMove> moves = nbhd.generateMoves(solution);
        Assert.assertEquals(2, moves.size());
        Assert.assertEquals(-1, nbhd._moveCount);
        EasyMock.verify(solution);
    }

    /**
     * When the count already marks the cache as ready, cacheMoves must neither touch the solution
     * nor change the count.
     */
    @Test
    public void testCacheMovesWhenCacheIsReady()
    {
        YcBalancerModelBuilder ycBalancerBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        ycBalancerBuilder.createCrane().withLastKnownPosition(ycBalancerBuilder.block("A1"));
        ycBalancerBuilder.createDemandSource(1).withTimeFrame(DemandTimeFrame.T0).distributeToRange(ycBalancerBuilder.block("A1"));
        RiseTestShell riseTestShell = createYcBalancerShell(ycBalancerBuilder);
        YcBalancerProblemData ycBalancerProblemData = (YcBalancerProblemData) riseTestShell.getProblemData();

        YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(ycBalancerProblemData);

        nbhd._moveCount = 2;
        Solution solution = EasyMock.createMock(Solution.class);
        EasyMock.replay(solution);
        nbhd.cacheMoves(solution);
        Assert.assertEquals(2, nbhd._moveCount);
        EasyMock.verify(solution);
    }
}
