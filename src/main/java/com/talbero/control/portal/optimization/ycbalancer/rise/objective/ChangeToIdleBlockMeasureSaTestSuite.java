/*
 * Checks the idle-move measure on a two-lane yard model where B1 serves as the idle block and A1
 * as the work block. Each test builds the default decision state through the shell, moves cranes
 * at chosen time frames, and builds a solution from it. It then checks the fixed bounds and the
 * number of idle transitions that evaluation returns. The last test checks that moving a crane
 * toward a block before its demand arrives counts as an idle move.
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

public class ChangeToIdleBlockMeasureSaTestSuite extends BaseN4Test implements YcBalancerMixin {

    @Test
    public void testOneCraneNoChange() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        // The crane starts on a stack inside A1, so its block is A1 at the start.
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));


        // The shell is built straight from the builder here, and the measure later takes its
        // problem data back from the shell.
        RiseTestShell shell = createYcBalancerShell(builder);
        Solution baselineSoln = shell.createDefaultSolution();

        YcBalancerDv dv = (YcBalancerDv) baselineSoln.getDecisionState().get(0);

        ChangeToIdleBlockMeasure measure = new ChangeToIdleBlockMeasure((YcBalancerProblemData) shell.getProblemData());
        Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals(5.0, measure.getSuggestedUpperBound(), 0.0); // 1 crane * 5 T

        // Leaving the crane where it is yields no idle transitions.
        Assert.assertEquals(0.0, measure.evaluate(baselineSoln), 0.0);
    }

    @Test
    public void testOneCraneOneChange() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));

        RiseTestShell shell = createYcBalancerShell(builder);

        DecisionState baselineDvs = shell.createDefaultDecisionState();
        IYcBalancerBlock idleBlock = builder.getBalancerBlocks().get("B1"); //The block of the idle stack used in these tests
        YcBalancerDv dv = (YcBalancerDv) baselineDvs.get(0);
        // A single move to the idle block at T1 is expected to count as one transition.
        dv.moveCraneToBlock(idleBlock, DemandTimeFrame.T1);
        Solution testSoln = shell.buildSolution(baselineDvs);

        ChangeToIdleBlockMeasure measure = new ChangeToIdleBlockMeasure((YcBalancerProblemData) shell.getProblemData());

        Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals(5.0, measure.getSuggestedUpperBound(), 0.0); // 1 crane * 5 T

        Assert.assertEquals(1.0, measure.evaluate(testSoln), 0.0);
    }

    @Test
    public void testOneCraneTwoChanges() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));

        RiseTestShell shell = createYcBalancerShell(builder);

        DecisionState baselineDvs = shell.createDefaultDecisionState();
        IYcBalancerBlock workBlock = builder.getBalancerBlocks().get("A1");
        IYcBalancerBlock idleBlock = builder.getBalancerBlocks().get("B1"); //The block of the idle stack used in these tests
        YcBalancerDv dv = (YcBalancerDv) baselineDvs.get(0);
        // Moving to B1 at T0 and back to A1 at T2 are both expected to count, so the result is
        // 2.0.
        dv.moveCraneToBlock(idleBlock, DemandTimeFrame.T0);
        dv.moveCraneToBlock(workBlock, DemandTimeFrame.T2);
        Solution testSoln = shell.buildSolution(baselineDvs);

        ChangeToIdleBlockMeasure measure = new ChangeToIdleBlockMeasure((YcBalancerProblemData) shell.getProblemData());

        Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals(5.0, measure.getSuggestedUpperBound(), 0.0); // 1 crane * 5 T

        Assert.assertEquals(2.0, measure.evaluate(testSoln), 0.0);
    }

    @Test
    public void testTwoCranesThreeChanges() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
        // The second crane starts on B1, the idle block, so its move to A1 at T1 changes its block
        // as well.
        builder.createCrane().withLastKnownPosition(builder.stack("B1", 1, 1));

        RiseTestShell shell = createYcBalancerShell(builder);

        DecisionState baselineDvs = shell.createDefaultDecisionState();
        IYcBalancerBlock workBlock = builder.getBalancerBlocks().get("A1");
        IYcBalancerBlock idleBlock = builder.getBalancerBlocks().get("B1"); //The block of the idle stack used in these tests

        YcBalancerDv dv0 = (YcBalancerDv) baselineDvs.get(0);
        dv0.moveCraneToBlock(idleBlock, DemandTimeFrame.T0);
        dv0.moveCraneToBlock(workBlock, DemandTimeFrame.T2);

        YcBalancerDv dv1 = (YcBalancerDv) baselineDvs.get(1);
        // The first crane's two moves plus this one give the expected total of 3.0.
        dv1.moveCraneToBlock(workBlock, DemandTimeFrame.T1);

        Solution testSoln = shell.buildSolution(baselineDvs);

        ChangeToIdleBlockMeasure measure = new ChangeToIdleBlockMeasure((YcBalancerProblemData) shell.getProblemData());

        Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals(10.0, measure.getSuggestedUpperBound(), 0.0); // 2 crane * 5 T

        Assert.assertEquals(3.0, measure.evaluate(testSoln), 0.0);
    }

    /*
     *  Validates demand capacity handling
     */
    @Test
    public void testCumulativeDemand() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        // The crane, with capacity 5.0, starts on A1 at T0.
        builder.createCrane().withCapacity(5.0).withLastKnownPosition(builder.block("A1")); // <- T0
        // Demand of 1.0 appears on A2 only from T2, so A2 has no demand in T0 and T1.
        builder.createDemandSource(1.0).withTimeFrame(DemandTimeFrame.T2).distributeToRange(builder.block("A2"));

        RiseTestShell shell = createYcBalancerShell(builder);

        ChangeToIdleBlockMeasure measure = new ChangeToIdleBlockMeasure((YcBalancerProblemData) shell.getProblemData());
        IYcBalancerBlock block = builder.getBalancerBlock("A2");

        Solution soln = shell.createDefaultSolution();
        Assert.assertEquals(0.0, measure.evaluate(soln), 0.0);

        // A single decision variable is created and passed to buildSolution on its own, instead of
        // a full decision state.
        YcBalancerDv dv = (YcBalancerDv) shell.createDecisionVariable();
        // Moving at T1, one frame before A2's demand appears, is expected to count as a move to an
        // idle block.
        dv.moveCraneToBlock(block, DemandTimeFrame.T1);

        soln = shell.buildSolution(dv);
        Assert.assertEquals(1.0, measure.evaluate(soln), 0.0);

        dv = (YcBalancerDv) shell.createDecisionVariable();
        // Moving at T2, when A2's demand starts, is expected to count no idle move.
        dv.moveCraneToBlock(block, DemandTimeFrame.T2);

        soln = shell.buildSolution(dv);
        Assert.assertEquals(0.0, measure.evaluate(soln), 0.0);

        dv = (YcBalancerDv) shell.createDecisionVariable();
        // A move at T3, after A2's demand has started, is likewise expected to give 0.
        dv.moveCraneToBlock(block, DemandTimeFrame.T3);

        soln = shell.buildSolution(dv);
        Assert.assertEquals(0.0, measure.evaluate(soln), 0.0);
    }

}
