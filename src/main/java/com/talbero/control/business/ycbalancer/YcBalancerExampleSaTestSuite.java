/*
 * Runs the YC balancer end to end in the test harness. Two tests write an RTG model with three
 * outbound moves, then check the data provider's demand and crane count and that a full run
 * succeeds. One test builds a YcBalancerModelBuilder scenario and runs the solve strategy to get
 * baseline and recommended solutions. The last drives the RISE shell directly, building a default
 * solution and then a solution from an edited decision state.
 */
package com.talbero.control.business.ycbalancer;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandValues;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerDv;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.testharness.YardModelFactory;

import junit.framework.TestCase;

import org.junit.Assert;
import org.junit.Test;

public class YcBalancerExampleSaTestSuite extends BaseN4Test implements RtgMixin, YcBalancerMixin {

    @Test
    public void testRunYcBalancerDataProvider() {
        // Three outbound moves, all expected at T0 in block A1; the lane total equals the block
        // total because these are the only demand.
        RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(3);
        harness().writeModel(builder);

        IYcBalancerModel ycModel = runYcBalancerDataProvider();

        IDemandValues demandValues = ycModel.getDemandValues();
        TestCase.assertEquals("unexpected block demand", 3.0, demandValues.getDemandForBlock(builder.block("A1"),
                DemandTimeFrame.T0), 0.000001);
        TestCase.assertEquals("unexpected lane demand", 3.0, demandValues.getDemandForLane(builder.getRtgLane(), DemandTimeFrame.T0),
                0.000001);
        TestCase.assertEquals("unexpected number of cranes", 1, ycModel.getCranes().size());
    }

    @Test
    public void testRunYcBalancer() {
        RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(3);
        harness().writeModel(builder);

        runYcBalancer().assertSuccess();
    }

    @Test
    public void testRunYcBalancerOptimization() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        builder.createCrane()
                .withLastKnownPosition(builder.stack("A1", 1, 1));

        // Demand 4 split by weights 1, 1 and 2: 1 to A1 row 1, 1 to A1 row 5 and 2 to block A2,
        // with only one crane, in A1.
        builder.createDemandSource(4)
                .withTimeFrame(DemandTimeFrame.T0)
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .distributeToRange(builder.row("A1", 1), 1)
                .distributeToRange(builder.row("A1", 5), 1)
                .distributeToRange(builder.block("A2"), 2);

        runYcBalancerSolveStrategy(builder).assertSuccess();

        // The solve strategy stores both solutions back on the builder, and the harness must no
        // longer be active once it returns.
        Assert.assertNotNull("missing baseline solution", builder.getBaselineSolution());
        Assert.assertNotNull("missing recommended solution", builder.getRecommendedSolution());
        Assert.assertFalse(isHarnessActive());
    }

    @Test
    public void testYcBalancerRiseShell() {
        final YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane().withLastKnownPosition(builder.stack("A2", 1, 1));
        builder.createDemandSource(5)
                .withTimeFrame(DemandTimeFrame.T0)
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .distributeToRange(builder.stack("A1", 1, 2), 1)
                .distributeToRange(builder.row("A1", 5), 1)
                .distributeToRange(builder.block("A2"), 3);

        RiseTestShell shell = createYcBalancerShell(builder);
        IYcBalancerBlock blockA1 = builder.getBalancerBlocks().get("A1");
        IYcBalancerBlock blockA2 = builder.getBalancerBlocks().get("A2");
        YcBalancerDv dv0;
        YcBalancerDv dv1;

        // Entries 0 and 1 of the default decision state are YcBalancerDv objects, matching the two
        // cranes created above.
        Solution baselineSolution = shell.createDefaultSolution();
        dv0 = (YcBalancerDv) baselineSolution.getDecisionState().get(0);
        dv1 = (YcBalancerDv) baselineSolution.getDecisionState().get(1);
        YcBalancerResults results = (YcBalancerResults) baselineSolution.getResults();

        // A1's T0 coverage is 2.0, because the A1 stack and A1 row 5 each get 5 × 1/5 = 1 of the
        // source.
        TestCase.assertEquals(2.0, results.getCoverage(blockA1).getCoverageForDemandFrom(DemandTimeFrame.T0.ordinal()), 0.0);

        DecisionState state = shell.createDefaultDecisionState();
        YcBalancerDv dv = (YcBalancerDv) state.get(0);
        // Edits a fresh default state rather than the baseline's, assigning the first variable to
        // A2 at T1 before the shell rebuilds the results.
        dv.setAssignedBlock(blockA2, DemandTimeFrame.T1);

        Solution solution = shell.buildSolution(state);
        results = (YcBalancerResults) solution.getResults();
        // A2's capacity is about 6.67 at T0 and twice that, 13.33, at T1, consistent with the
        // reassigned crane adding its capacity to A2 from T1.
        TestCase.assertEquals(6.67, results.getCraneCapacity(blockA2, DemandTimeFrame.T0), 0.1);
        TestCase.assertEquals(13.33, results.getCraneCapacity(blockA2, DemandTimeFrame.T1), 0.1);

        Assert.assertFalse(isHarnessActive());
    }
}
