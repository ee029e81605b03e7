/*
 * Exercises LaneAbandonmentMeasure on small yards. The bound tests build problem data and check
 * the suggested upper bound. The evaluate tests place cranes and demand, move cranes through
 * YcBalancerDv decisions and compare the count for each rebuilt solution. Each scenario starts
 * from a fresh createDefaultDecisionState, so moves made in an earlier scenario do not carry over.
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

public class LaneAbandonmentMeasureSaTestSuite extends BaseN4Test implements YcBalancerMixin {

    @Test
    public void testUpperBoundEvenNumberOfLanes() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());

        YcBalancerProblemData data = createYcBalancerProblemData(builder);
        createYcBalancerShell(data);

        LaneAbandonmentMeasure uut = new LaneAbandonmentMeasure(data);

        final int expectedUpperBound = 6;
        Assert.assertEquals(expectedUpperBound, uut.getSuggestedUpperBound(), 0.0);
    }

    @Test
    public void testUpperBoundOneLane() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.oneTranstainerBlock());

        YcBalancerProblemData data = createYcBalancerProblemData(builder);
        createYcBalancerShell(data);

        LaneAbandonmentMeasure uut = new LaneAbandonmentMeasure(data);

        Assert.assertEquals(3.0, uut.getSuggestedUpperBound(), 0.0);
    }

    @Test
    public void testEvaluate() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());

        // All three cranes start in A1, and A1 has demand in T0, T1 and T2, so lane A only becomes
        // empty when every crane leaves.
        int nCranes = 3;
        for (int i = 0; i < nCranes; i++) {
            builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
        }

        builder.createDemandSource(1.0)
                .withTimeFrame(DemandTimeFrame.T0)
                .distributeToRange(builder.block("A1"));

        builder.createDemandSource(1.0)
                .withTimeFrame(DemandTimeFrame.T1)
                .distributeToRange(builder.block("A1"));

        builder.createDemandSource(1.0)
                .withTimeFrame(DemandTimeFrame.T2)
                .distributeToRange(builder.block("A1"));

        YcBalancerProblemData data = createYcBalancerProblemData(builder);
        RiseTestShell shell = createYcBalancerShell(data);
        // These blocks serve as move targets for the decision variables below.
        IYcBalancerBlock blockA2 = builder.getBalancerBlock("A2");
        IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");
        builder.getBalancerBlock("B2");

        LaneAbandonmentMeasure uut = new LaneAbandonmentMeasure(data);

        Solution solution = shell.createDefaultSolution();
        Assert.assertEquals(0.0, uut.evaluate(solution), 0.0);

        DecisionState state = shell.createDefaultDecisionState();
        YcBalancerDv dv = (YcBalancerDv)state.get(0);
        // Moving one of three cranes leaves two in lane A, so the lane never drops to zero and
        // nothing is counted.
        dv.moveCraneToBlock(blockB1, DemandTimeFrame.T0);
        solution = shell.buildSolution(state);
        Assert.assertEquals(0.0, uut.evaluate(solution), 0.0);

        state = shell.createDefaultDecisionState();
        // All three cranes leave in T1 while A1 still has demand, so lane A drops to zero once:
        // one abandonment.
        for (int i =0; i < nCranes; i++) {
            dv = (YcBalancerDv)state.get(i);
            dv.moveCraneToBlock(blockB1, DemandTimeFrame.T1);
        }
        solution = shell.buildSolution(state);
        Assert.assertEquals(1.0, uut.evaluate(solution), 0.0);

        state = shell.createDefaultDecisionState();
        // The same full move made in T3, after the last demand frame T2, is expected to count
        // nothing.
        for (int i =0; i < nCranes; i++) {
            dv = (YcBalancerDv)state.get(i);
            dv.moveCraneToBlock(blockB1, DemandTimeFrame.T3);
        }
        solution = shell.buildSolution(state);
        Assert.assertEquals(0.0, uut.evaluate(solution), 0.0);

        state = shell.createDefaultDecisionState();
        // This crane goes to B1 in T0 and to A2 in T2, but the other two never leave lane A, so
        // the count stays zero.
        dv = (YcBalancerDv)state.get(0);
        dv.moveCraneToBlock(blockB1, DemandTimeFrame.T0);
        dv.moveCraneToBlock(blockA2, DemandTimeFrame.T2);
        solution = shell.buildSolution(state);
        Assert.assertEquals(0.0, uut.evaluate(solution), 0.0);
    }

    /**
     * Tests the corner case that a lane can be abandoned within the first planning period T0.
     */
    @Test
    public void testAbandonLaneInT0() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.block("A1"));
        builder.createCrane().withLastKnownPosition(builder.block("B1"));

        builder.createDemandSource(1.0).withTimeFrame(DemandTimeFrame.T0).distributeToRange(builder.block("A2"));

        // The cranes start in A1 and B1, one per lane, and only A2 has demand, so only lane A can
        // be abandoned with a deficit.
        YcBalancerProblemData data = createYcBalancerProblemData(builder);
        RiseTestShell shell = createYcBalancerShell(data);
        IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
        IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");

        LaneAbandonmentMeasure uut = new LaneAbandonmentMeasure(data);
        Solution solution = shell.createDefaultSolution();
        Assert.assertEquals(0.0, uut.evaluate(solution), 0.0);

        // The crane in lane A moves to B1 in T0 while A2 has demand.  Lane A is abandoned.
        DecisionState state = shell.createDefaultDecisionState();
        YcBalancerDv dv = (YcBalancerDv)state.get(0);
        dv.moveCraneToBlock(blockB1, DemandTimeFrame.T0);
        solution = shell.buildSolution(state);
        // The drop happens in T0 itself, and evaluate compares T0 against the lane's initial
        // count, so it is counted.
        Assert.assertEquals(1.0, uut.evaluate(solution), 0.0);

        // In contrast with the prior case, this plan remains live in T0.
        state = shell.createDefaultDecisionState();
        // Lane B loses its only crane here, but its blocks carry no demand, so isAnyDeficit finds
        // nothing and the count stays zero.
        dv = (YcBalancerDv)state.get(1);
        dv.moveCraneToBlock(blockA1, DemandTimeFrame.T0);
        solution = shell.buildSolution(state);
        Assert.assertEquals(0.0, uut.evaluate(solution), 0.0);
    }

    @Test
    public void testAbandonLaneWithCumulativeDeficit() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));

        // The 200.0 demand on both A2 and B2 in T0 is what lets a later drop to zero count in
        // either lane.
        builder.createDemandSource(200.0).withTimeFrame(DemandTimeFrame.T0).distributeToRange(builder.block("A2"));
        builder.createDemandSource(200.0).withTimeFrame(DemandTimeFrame.T0).distributeToRange(builder.block("B2"));

        YcBalancerProblemData data = createYcBalancerProblemData(builder);
        RiseTestShell shell = createYcBalancerShell(data);
        IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
        IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");

        LaneAbandonmentMeasure uut = new LaneAbandonmentMeasure(data);
        Solution solution = shell.createDefaultSolution();
        Assert.assertEquals(0.0, uut.evaluate(solution), 0.0);

        // The only crane leaves lane A for B1 in T1.  Lane A is abandoned.
        DecisionState state = shell.createDefaultDecisionState();
        YcBalancerDv dv = (YcBalancerDv)state.get(0);
        dv.moveCraneToBlock(blockB1, DemandTimeFrame.T1);
        solution = shell.buildSolution(state);
        Assert.assertEquals(1.0, uut.evaluate(solution), 0.0);

        state = shell.createDefaultDecisionState();
        dv = (YcBalancerDv)state.get(0);
        dv.moveCraneToBlock(blockB1, DemandTimeFrame.T1);
        // Returning to A1 in T4 adds a second abandonment. Lane B, empty at the start, drops back
        // to zero in T4 while B2 has demand. Lane A is counted only for its T1 drop.
        dv.moveCraneToBlock(blockA1, DemandTimeFrame.T4);
        solution = shell.buildSolution(state);
        Assert.assertEquals(2.0, uut.evaluate(solution), 0.0);
    }

    /**
     * Tests that a crane leaving a lane is not counted as an abandonment when the lane's demand does not amount to a
     * cumulative deficit.
     */
    @Test
    public void testCraneLeavesLaneBeforeDemand() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.block("A1"));

        builder.createDemandSource(1.0).withTimeFrame(DemandTimeFrame.T1).distributeToRange(builder.block("A2"));

        YcBalancerProblemData data = createYcBalancerProblemData(builder);
        RiseTestShell shell = createYcBalancerShell(data);
        builder.getBalancerBlock("A1");
        IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");

        LaneAbandonmentMeasure uut = new LaneAbandonmentMeasure(data);

        DecisionState state = shell.createDefaultDecisionState();
        YcBalancerDv dv = (YcBalancerDv)state.get(0);
        // At T0 lane A drops to zero, but A2's demand only begins in T1, so no deficit is found.
        // In later frames the lane is already empty, so evaluate skips it and the result is zero.
        dv.moveCraneToBlock(blockB1, DemandTimeFrame.T0);
        Solution solution = shell.buildSolution(state);
        Assert.assertEquals(0.0, uut.evaluate(solution), 0.0);
    }
}
