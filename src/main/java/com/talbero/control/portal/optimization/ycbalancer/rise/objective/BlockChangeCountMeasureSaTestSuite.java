/*
 * Checks BlockChangeCountMeasure on the two-RTG-lane test yard. Each test puts one or two cranes
 * on known stacks, edits a default decision state with moveCraneToBlock, and builds a solution
 * through the RiseTestShell. It then asserts the suggested bounds and the evaluated transition
 * count. Each test creates its own builder and shell, so tests share no state.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerDv;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.testharness.YardModelFactory;

import org.junit.Assert;
import org.junit.Test;

public class BlockChangeCountMeasureSaTestSuite extends BaseN4Test implements YcBalancerMixin {

    @Test
    public void testOneCraneNoChange() {
        final YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        // A single crane starts on a stack of block A1. The default solution is expected to leave
        // it there, which is why the measure must read zero.
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));

        final RiseTestShell shell = createYcBalancerShell(builder);
        final Solution baselineSolution = shell.createDefaultSolution();
        final YcBalancerDv dv0 = (YcBalancerDv)baselineSolution.getDecisionState().get(0);

        final BlockChangeCountMeasure measure = new BlockChangeCountMeasure((YcBalancerProblemData)shell.getProblemData());
        Assert.assertEquals(0, measure.getSuggestedLowerBound(), 0);
        // The upper bound is crane count times time frame count, so with one crane the asserted 6
        // means the horizon has six frames.
        Assert.assertEquals(6, measure.getSuggestedUpperBound(), 0);
        Assert.assertEquals(0.0, measure.evaluate(baselineSolution), 0);
    }

    @Test
    public void testOneCraneOneChange() {
        final YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));

        final RiseTestShell shell = createYcBalancerShell(builder);
        final DecisionState baselineState = shell.createDefaultDecisionState();
        final IYcBalancerBlock blockA2 = builder.getBalancerBlocks().get("A2");
        final YcBalancerDv dv0 = (YcBalancerDv)baselineState.get(0);

        // one solution moves the crane from A1 to A2 after the first time frame
        dv0.moveCraneToBlock(blockA2, DemandTimeFrame.T1);
        // The decision variable was changed inside baselineState, so the solution built from that
        // state carries the move.
        final Solution testSolution = shell.buildSolution(baselineState);

        final BlockChangeCountMeasure measure = new BlockChangeCountMeasure((YcBalancerProblemData)shell.getProblemData());
        Assert.assertEquals(0, measure.getSuggestedLowerBound(), 0);
        Assert.assertEquals(6, measure.getSuggestedUpperBound(), 0);
        // Leaving A1 for A2 at T1 is a single transition, because the crane never goes back.
        Assert.assertEquals(1.0, measure.evaluate(testSolution), 0);
    }

    @Test
    public void testOneCraneTwoChanges() {
        final YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));

        final RiseTestShell shell = createYcBalancerShell(builder);
        final DecisionState baselineState = shell.createDefaultDecisionState();
        final IYcBalancerBlock blockA1 = builder.getBalancerBlocks().get("A1");
        final IYcBalancerBlock blockA2 = builder.getBalancerBlocks().get("A2");
        final YcBalancerDv dv0 = (YcBalancerDv)baselineState.get(0);

        // one solution moves the crane to A2 right away and back to A1 at time frame T2
        dv0.moveCraneToBlock(blockA2, DemandTimeFrame.T0);
        // The move at T0 already counts as a change, since the crane's last known position was A1.
        // Returning to A1 at T2 adds a second change, for 2 in total.
        dv0.moveCraneToBlock(blockA1, DemandTimeFrame.T2);
        final Solution testSolution = shell.buildSolution(baselineState);

        final BlockChangeCountMeasure measure = new BlockChangeCountMeasure((YcBalancerProblemData)shell.getProblemData());
        Assert.assertEquals(0, measure.getSuggestedLowerBound(), 0);
        Assert.assertEquals(6, measure.getSuggestedUpperBound(), 0);
        Assert.assertEquals(2.0, measure.evaluate(testSolution), 0);
    }

    @Test
    public void testTwoCranesThreeChanges() {
        final YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane().withLastKnownPosition(builder.stack("A2", 1, 1));

        final RiseTestShell shell = createYcBalancerShell(builder);
        final DecisionState baselineState = shell.createDefaultDecisionState();
        final IYcBalancerBlock blockA1 = builder.getBalancerBlocks().get("A1");
        final IYcBalancerBlock blockA2 = builder.getBalancerBlocks().get("A2");
        final YcBalancerDv dv0 = (YcBalancerDv)baselineState.get(0);

        // crane 0 changes blocks twice: to A2 and back to A1
        dv0.moveCraneToBlock(blockA2, DemandTimeFrame.T0);
        dv0.moveCraneToBlock(blockA1, DemandTimeFrame.T2);

        // crane 1 changes blocks once: from A2 to A1
        final YcBalancerDv dv1 = (YcBalancerDv)baselineState.get(1);
        // Crane 1 starts at A2, so moving it to A1 at T1 is its only transition.
        dv1.moveCraneToBlock(blockA1, DemandTimeFrame.T1);

        final Solution testSolution = shell.buildSolution(baselineState);

        final BlockChangeCountMeasure measure = new BlockChangeCountMeasure((YcBalancerProblemData)shell.getProblemData());
        Assert.assertEquals(0, measure.getSuggestedLowerBound(), 0);
        // Two cranes double the bound to 2 × 6 = 12.
        Assert.assertEquals(12, measure.getSuggestedUpperBound(), 0);
        // Transitions add up across cranes: 2 from crane 0 plus 1 from crane 1 gives 3.
        Assert.assertEquals(3.0, measure.evaluate(testSolution), 0);
    }
}
