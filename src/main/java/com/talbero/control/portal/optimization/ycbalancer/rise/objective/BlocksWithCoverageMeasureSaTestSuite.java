/*
 * Checks the bounds and evaluation of the blocks-with-coverage measure on a small two-lane yard
 * model. The bound tests vary the crane count so that first the block count and then the crane
 * count is the smaller factor in the upper bound. The evaluation test builds solutions from
 * decision states in which cranes move to block A2, which carries demand in T1 and T2, and checks
 * the count each solution yields.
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

public class BlocksWithCoverageMeasureSaTestSuite extends BaseN4Test implements YcBalancerMixin {

    @Test
    public void testUpperBoundBlocks() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        // Five cranes exceed the yard's block count, so the block count must decide the expected
        // upper bound.
        for (int i = 0; i < 5; i++) {
            builder.createCrane().withLastKnownPosition(builder.block("A1"));
        }
        YcBalancerProblemData data = createYcBalancerProblemData(builder);
        BlocksWithCoverageMeasure measure = new BlocksWithCoverageMeasure(data);
        int expected = builder.getBalancerBlocks().size() * DemandTimeFrame.count();
        Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals(expected, measure.getSuggestedUpperBound(), 0.0);
    }

    @Test
    public void testUpperBoundCranes() {
        // A single crane makes the crane count the smaller factor, so the expected upper bound is
        // one time-frame count.
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.block("A1"));
        YcBalancerProblemData data = createYcBalancerProblemData(builder);
        BlocksWithCoverageMeasure measure = new BlocksWithCoverageMeasure(data);
        int expected = builder.getCranes().size() * DemandTimeFrame.count();
        Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals(expected, measure.getSuggestedUpperBound(), 0.0);
    }

    @Test
    public void testEvaluate() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.block("A1"));
        builder.createCrane().withLastKnownPosition(builder.block("A1"));
        // Demand is placed only on A2, and both cranes start on A1, so any coverage counted must
        // come from moving a crane onto A2.
        builder.createDemandSource(1.0).withTimeFrame(DemandTimeFrame.T1).distributeToRange(builder.block("A2"));
        builder.createDemandSource(1.0).withTimeFrame(DemandTimeFrame.T2).distributeToRange(builder.block("A2"));

        YcBalancerProblemData data = createYcBalancerProblemData(builder);
        RiseTestShell shell = createYcBalancerShell(data);
        builder.getBalancerBlock("A1");
        IYcBalancerBlock blockA2 = builder.getBalancerBlock("A2");

        BlocksWithCoverageMeasure measure = new BlocksWithCoverageMeasure(data);

        Solution solution = shell.createDefaultSolution();
        // With both cranes left on A1, the default solution is expected to cover no block.
        Assert.assertEquals(0.0, measure.evaluate(solution), 0.0);

        DecisionState state = shell.createDefaultDecisionState();
        YcBalancerDv dv = (YcBalancerDv)state.get(0);
        // Moving the first crane to A2 from T0 onward is expected to give 2.0.
        dv.moveCraneToBlock(blockA2, DemandTimeFrame.T0);

        solution = shell.buildSolution(state);
        Assert.assertEquals(2.0, measure.evaluate(solution), 0.0);

        state = shell.createDefaultDecisionState();
        // Moving both cranes to A2 at T0 is also expected to give 2.0, so a second crane on the
        // same block and frame does not raise the count.
        for(int i=0; i<2; i++) {
            dv = (YcBalancerDv) state.get(i);
            dv.moveCraneToBlock(blockA2, DemandTimeFrame.T0);
        }
        solution = shell.buildSolution(state);
        Assert.assertEquals(2.0, measure.evaluate(solution), 0.0); // 0 and 1 in last set

        state = shell.createDefaultDecisionState();
        dv = (YcBalancerDv)state.get(0);
        // Moving the crane later, at T2, is expected to lower the result to 1.0, compared with 2.0
        // for a move at T0.
        dv.moveCraneToBlock(blockA2, DemandTimeFrame.T2);
        solution = shell.buildSolution(state);
        Assert.assertEquals(1.0, measure.evaluate(solution), 0.0); // Just 0 in last set

        state = shell.createDefaultDecisionState();
        YcBalancerDv dv0 = (YcBalancerDv)state.get(0);
        dv0.moveCraneToBlock(blockA2, DemandTimeFrame.T4);
        solution = shell.buildSolution(state);
        Assert.assertEquals(1.0, measure.evaluate(solution), 0.0); // Just 0 far in future

        state = shell.createDefaultDecisionState();
        YcBalancerDv dv1 = (YcBalancerDv)state.get(0);
        dv1.moveCraneToBlock(blockA2, DemandTimeFrame.T4);
        YcBalancerDv dv2 = (YcBalancerDv)state.get(1);
        // The second crane moving at T5 on top of the first crane's move at T4 leaves the expected
        // value at 1.0, the same as the first crane's move alone.
        dv2.moveCraneToBlock(blockA2, DemandTimeFrame.T5);
        solution = shell.buildSolution(state);
        Assert.assertEquals(1.0, measure.evaluate(solution), 0.0); // 1 also covered in far future
    }
}
