/*
 * Checks BlocksWithAtLeastOneCraneMeasure on the two-RTG-lane test yard. Two tests cover each side
 * of the min(blocks, cranes) upper bound, taking the expected value from the builder's own block
 * and crane lists. A third walks four cranes through several moves and shows how the summed
 * coverage changes.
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

public class BlocksWithAtLeastOneCraneMeasureSaTestSuite extends BaseN4Test implements YcBalancerMixin {

    @Test
    public void testUpperBoundBlocks() {
        // the smaller number is block count, so that's one of the two theoretical upper bound calculations

        final YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        // Five cranes are at least as many as the yard's blocks, so the block count sets the
        // bound.
        for (int i = 0; i < 5; i++) {
            builder.createCrane().withLastKnownPosition(builder.block("A1"));
        }

        final YcBalancerProblemData data = createYcBalancerProblemData(builder);
        final BlocksWithAtLeastOneCraneMeasure measure = new BlocksWithAtLeastOneCraneMeasure(data);
        final int expected = builder.getBalancerBlocks().size() * DemandTimeFrame.count();
        Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals(expected, measure.getSuggestedUpperBound(), 0.0);
    }

    @Test
    public void testUpperBoundCranes() {
        // the smaller number is crane count, so that's the other of the two theoretical upper bound calculations

        final YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        // A single crane is fewer than the blocks, so the crane count of 1 limits the bound to 1 ×
        // 6.
        builder.createCrane().withLastKnownPosition(builder.block("A1"));

        final YcBalancerProblemData data = createYcBalancerProblemData(builder);
        final BlocksWithAtLeastOneCraneMeasure measure = new BlocksWithAtLeastOneCraneMeasure(data);
        final int expected = builder.getCranes().size() * DemandTimeFrame.count();
        Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals(expected, measure.getSuggestedUpperBound(), 0.0);
    }

    @Test
    public void testEvaluate() {
        final YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.block("A1"));
        builder.createCrane().withLastKnownPosition(builder.block("A1"));
        builder.createCrane().withLastKnownPosition(builder.block("A1"));
        builder.createCrane().withLastKnownPosition(builder.block("A1"));

        final YcBalancerProblemData data = createYcBalancerProblemData(builder);
        final RiseTestShell shell = createYcBalancerShell(data);
        final IYcBalancerBlock blockA2 = builder.getBalancerBlock("A2");
        final IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");
        builder.getBalancerBlock("B2");

        final BlocksWithAtLeastOneCraneMeasure measure = new BlocksWithAtLeastOneCraneMeasure(data);
        // Four cranes on a yard with at least the four blocks A1, A2, B1 and B2 give min 4, and 4
        // × 6 frames = 24.
        Assert.assertEquals(24.0, measure.getSuggestedUpperBound(), 0.0);

        // all cranes stay at A1

        final Solution solution = shell.createDefaultSolution();
        // All four cranes share A1, so exactly one block is covered in each of the six frames.
        Assert.assertEquals(6.0, measure.evaluate(solution), 0.0);

        // one crane moves to A2 at time frame T2

        DecisionState state = shell.createDefaultDecisionState();
        YcBalancerDv dv = (YcBalancerDv)state.get(0);
        dv.moveCraneToBlock(blockA2, DemandTimeFrame.T2);

        final Solution solution1 = shell.buildSolution(state);
        // The other three cranes keep A1 covered in all six frames. The asserted 10 = 6 + 4
        // therefore means A2 counts in four frames.
        Assert.assertEquals(10.0, measure.evaluate(solution1), 0.0);

        // two cranes move to A2

        state = shell.createDefaultDecisionState();
        for (int i = 0; i < 2; i++) {
            dv = (YcBalancerDv)state.get(i);
            dv.moveCraneToBlock(blockA2, DemandTimeFrame.T2);
        }

        final Solution solution2 = shell.buildSolution(state);
        // A second crane in A2 leaves the value at 10, because a block counts once no matter how
        // many cranes it holds.
        Assert.assertEquals(10.0, measure.evaluate(solution2), 0.0);

        // one crane moves to B1 immediately

        state = shell.createDefaultDecisionState();
        dv = (YcBalancerDv)state.get(0);
        dv.moveCraneToBlock(blockB1, DemandTimeFrame.T0);

        final Solution solution3 = shell.buildSolution(state);
        // Even with the move at T0 the result is 11 = 6 + 5, not 12, so B1 counts in five of the
        // six frames.
        Assert.assertEquals(11.0, measure.evaluate(solution3), 0.0);
    }
}
