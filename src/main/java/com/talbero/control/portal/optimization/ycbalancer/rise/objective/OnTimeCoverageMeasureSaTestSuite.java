/*
 * Tests OnTimeCoverageMeasure on a yard from YardModelFactory.twoTranstainerBlocks() with one
 * crane. The no-demand test checks the fallback bounds. The coverage test puts demand in A1 at two
 * time frames while the crane starts in A2. It then moves the crane to A1 at T1 and checks that
 * only part of the demand counts as on time.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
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

import junit.framework.TestCase;

import org.junit.Test;

public class OnTimeCoverageMeasureSaTestSuite extends BaseN4Test implements YcBalancerMixin {

  @Test
  public void testNoDemand() {
    final YcBalancerModelBuilder inModelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.stack("A1", 1 , 1));

    final RiseTestShell shell = createYcBalancerShell(inModelBuilder);
    final Solution baselineSolution = shell.createDefaultSolution();

    final OnTimeCoverageMeasure m = new OnTimeCoverageMeasure((YcBalancerProblemData) shell.getProblemData());

    TestCase.assertEquals(0.0, m.getSuggestedLowerBound(), 0.0);
    // No demand gives a total of 0, so the upper bound is floored at 1 and the on-time coverage is
    // 0.
    TestCase.assertEquals(1.0, m.getSuggestedUpperBound(), 0.0);
    TestCase.assertEquals(0.0, m.evaluate(baselineSolution), 0.0);
  }

  @Test
  public void testOnTimeCoverage() {
    final YcBalancerModelBuilder inModelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
    // The crane starts in A2, away from the block that holds all of the demand.
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.stack("A2", 1 , 1));

    // Two 5-unit vessel-load sources on the same A1 stack, one in T0 and one in T2, add up to the
    // total demand of 10.
    inModelBuilder.createDemandSource(5.0)
                  .withTimeFrame(DemandTimeFrame.T0)
                  .withMoveKind(WiMoveKindEnum.VeslLoad)
                  .distributeToRange(inModelBuilder.stack("A1", 1, 2), 5.0);

    inModelBuilder.createDemandSource(5.0)
                  .withTimeFrame(DemandTimeFrame.T2)
                  .withMoveKind(WiMoveKindEnum.VeslLoad)
                  .distributeToRange(inModelBuilder.stack("A1", 1, 2), 5.0);

    final RiseTestShell shell = createYcBalancerShell(inModelBuilder);

    final DecisionState baselineState = shell.createDefaultDecisionState();

    final IYcBalancerBlock blockA1 = inModelBuilder.getBalancerBlocks().get("A1");

    final YcBalancerDv dv0 = (YcBalancerDv) baselineState.get(0);
    // The crane reaches A1 at T1, after the T0 source and before the T2 source.
    dv0.moveCraneToBlock(blockA1, DemandTimeFrame.T1);

    final Solution testSolution = shell.buildSolution(baselineState);

    final OnTimeCoverageMeasure m = new OnTimeCoverageMeasure((YcBalancerProblemData) shell.getProblemData());

    TestCase.assertEquals(0.0, m.getSuggestedLowerBound(), 0.0);
    TestCase.assertEquals(10.0, m.getSuggestedUpperBound(), 0.0);
    // The expected on-time coverage of 5 equals one of the two 5-unit sources, out of the total of
    // 10.
    TestCase.assertEquals(5.0, m.evaluate(testSolution), 0.0);
  }


}
