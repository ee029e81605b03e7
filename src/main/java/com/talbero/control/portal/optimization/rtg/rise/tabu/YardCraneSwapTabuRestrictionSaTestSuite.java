/*
 * Exercises YardCraneSwapTabuRestriction on the two-crane, three-move scenario from
 * createScenario: storing entries from a swap, the inclusive expiry at iteration plus tenure,
 * skipping negative job indices on either side, and clear(). Each SwapMove carries side A's job,
 * crane and timeslot in arguments two to four and side B's in five to seven, as the restriction's
 * indexing reads them.
 */
package com.talbero.control.portal.optimization.rtg.rise.tabu;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.dv.SwapMove;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.soln.Solution;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class YardCraneSwapTabuRestrictionSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

    @Test
    public void testSwapIsTabu() {
        RtgModelBuilder builder = createScenario();

        RiseTestShell shell = createTestShell(builder);
        YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
        YardCraneSwapTabuRestriction restriction = new YardCraneSwapTabuRestriction(problemData);

        restriction.setTenure(1);

        CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
        Solution solution = shell.buildSolution(dv);

        // Side B has job -1, so setTabu stores only job 0 at crane 1, slot 0, with expiry 0 + 1 =
        // 1.
        SwapMove fakeSwap = new SwapMove(0, 0, 0, 0, -1, 1, 0);
        restriction.setTabu(fakeSwap, solution);

        // Side A is job 0 at crane 1, slot 0, the cell just set, so this swap is tabu.
        SwapMove tabuSwap = new SwapMove(0, 0, 1, 0, 1, 1, 1);
        assert restriction.isTabu(tabuSwap, solution);

        // Side A is skipped, but side B reads cell [1][1][1], still 0 from array creation. The
        // check 0 <= 0 makes it tabu until the iteration moves to 1.
        SwapMove goodSwap = new SwapMove(0, -1, 0, 0, 1, 1, 1);
        Assert.assertTrue(restriction.isTabu(goodSwap, solution));

        restriction.setIteration(1);
        Assert.assertFalse(restriction.isTabu(goodSwap, solution));
    }

    @Test
    public void testIsTabuJobANegativeIndex() {

        RtgModelBuilder builder = createScenario();

        RiseTestShell shell = createTestShell(builder);
        YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();

        YardCraneSwapTabuRestriction restriction = new YardCraneSwapTabuRestriction(problemData);
        restriction.clear();
        // The replayed mock has no recorded calls, so any call the restriction made on the
        // solution would fail; isTabu and setTabu here work from the move alone.
        Solution solution = EasyMock.createMock(Solution.class);
        EasyMock.replay(solution);
        // inverse swaps the two sides of move, so its side A is job 1 at crane 0, slot 0, the cell
        // that setTabu fills below.
        SwapMove move = new SwapMove(0, -1, 0, 0, 1, 1, 1);
        SwapMove inverse = new SwapMove(0, 1, 0, 0, -1, 1, 1);
        Assert.assertFalse(restriction.isTabu(move, solution));

        restriction.setTenure(2);
        restriction.setIteration(1);
        // Only job 1 is stored, at side A's crane 0, slot 0, with expiry 1 + 2 = 3. It stays tabu
        // through iteration 3 and is free at 4.
        restriction.setTabu(move, solution);

        Assert.assertTrue(restriction.isTabu(inverse, solution));
        restriction.setIteration(2);
        Assert.assertTrue(restriction.isTabu(inverse, solution));
        restriction.setIteration(3);
        Assert.assertTrue(restriction.isTabu(inverse, solution));
        restriction.setIteration(4);
        Assert.assertFalse(restriction.isTabu(inverse, solution));

    }

    @Test
    public void testIsTabuJobBNegativeIndex() {
        RtgModelBuilder builder = createScenario();

        RiseTestShell shell = createTestShell(builder);
        YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();

        YardCraneSwapTabuRestriction restriction = new YardCraneSwapTabuRestriction(problemData);
        restriction.clear();
        Solution solution = EasyMock.createMock(Solution.class);
        EasyMock.replay(solution);
        // The mirror of the previous test: the negative job is on side B, so setTabu stores job 1
        // at crane 1, slot 1, which inverse reads through its own side B.
        SwapMove move = new SwapMove(0, 1, 0, 0, -1, 1, 1);
        SwapMove inverse = new SwapMove(0, -1, 0, 0, 1, 1, 1);
        Assert.assertFalse(restriction.isTabu(move, solution));

        restriction.setTenure(2);
        restriction.setIteration(1);
        restriction.setTabu(move, solution);

        Assert.assertTrue(restriction.isTabu(inverse, solution));
        restriction.setIteration(2);
        Assert.assertTrue(restriction.isTabu(inverse, solution));
        restriction.setIteration(3);
        Assert.assertTrue(restriction.isTabu(inverse, solution));
        restriction.setIteration(4);
        Assert.assertFalse(restriction.isTabu(inverse, solution));

    }

    @Test
    public void testClear() {
        RtgModelBuilder builder = createScenario();

        RiseTestShell shell = createTestShell(builder);
        YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
        YardCraneSwapTabuRestriction restriction = new YardCraneSwapTabuRestriction(problemData);

        // Writes the array directly through package access to show that clear() overwrites it with
        // -1.
        restriction._tabuSwaps[0][0][0] = 390;
        restriction.clear();

        Assert.assertEquals(-1L, restriction._tabuSwaps[0][0][0]);
    }

    /**
     * Two cranes cover all of lane A, placed with stack("A1", 1, 1) and stack("A1", 10, 1). The
     * loop adds three A1 moves with row values 2, 4 and 6.
     */
    final RtgModelBuilder createScenario() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane()
                .coveringEntireLane()
                .withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane()
                .coveringEntireLane()
                .withLastKnownPosition(builder.stack("A1", 10, 1));

        for (int i = 1; i <= 3; i++) {
            int row = i * 2;
            builder.createIntrastackMove()
                    .from(builder.coordinate("A1", row, 1, 1))
                    .to(builder.coordinate("A1", row, 4, 1));
        }

        // Index 2 is the third move made in the loop, the one with row 6; it becomes crane 0's
        // current move.
        builder.move(2)
                .asCurrentMoveForCrane(builder.crane(0));

        return builder;
    }

}
