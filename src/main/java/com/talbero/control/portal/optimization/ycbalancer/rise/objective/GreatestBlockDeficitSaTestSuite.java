/*
 * Checks GreatestBlockDeficitMeasure on a two-block transtainer yard built through
 * YcBalancerModelBuilder. Each test places cranes and demand, builds a RiseTestShell, then reads
 * the measure's suggested bounds and its value on a default solution. The measure is built from
 * the shell's problem data, so the shell has to exist before the measure is created.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.testharness.YardModelFactory;

import junit.framework.TestCase;

import org.junit.Test;

public class GreatestBlockDeficitSaTestSuite extends BaseN4Test implements YcBalancerMixin {

    @Test
    public void testNoDemand() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));

        RiseTestShell shell = createYcBalancerShell(builder);
        Solution baselineSolution = shell.createDefaultSolution();

        GreatestBlockDeficitMeasure measure = new GreatestBlockDeficitMeasure((YcBalancerProblemData)shell.getProblemData());
        TestCase.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
        TestCase.assertEquals(1.0, measure.getSuggestedUpperBound(), 0.0);
        TestCase.assertEquals(0.0, measure.evaluate(baselineSolution), 0.0);
    }

    @Test
    public void testGreatestBlockDeficit() {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
        builder.createCrane().withLastKnownPosition(builder.stack("A2", 1, 1));

        // T0 demand goes to A1 (5.0) and A2 (6.0), and T1 demand goes to A2 again (6.0). The only
        // crane starts in A2, so A1 carries T0 demand with no crane in the default state.
        builder.createDemandSource(5.0)
                .withTimeFrame(DemandTimeFrame.T0)
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .distributeToRange(
                    builder.stack("A1", 1, 2),
                    5.0);

        builder.createDemandSource(6.0)
                .withTimeFrame(DemandTimeFrame.T0)
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .distributeToRange(
                    builder.stack("A2", 1, 2),
                    6.0);

        builder.createDemandSource(6.0)
                .withTimeFrame(DemandTimeFrame.T1)
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .distributeToRange(
                    builder.stack("A2", 1, 2),
                    6.0);

        RiseTestShell shell = createYcBalancerShell(builder);
        DecisionState baselineState = shell.createDefaultDecisionState();
        Solution testSolution = shell.buildSolution(baselineState);

        GreatestBlockDeficitMeasure measure = new GreatestBlockDeficitMeasure((YcBalancerProblemData)shell.getProblemData());
        TestCase.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
        TestCase.assertEquals(12.0, measure.getSuggestedUpperBound(), 0.0);
        // The expected deficit of 5 equals the T0 demand placed on A1, the block left without a
        // crane. The 0.001 tolerance allows for floating-point sums, unlike the exact bound checks
        // above.
        TestCase.assertEquals(5.0, measure.evaluate(testSolution), 0.001);
    }
}
