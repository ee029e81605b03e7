/*
 * Tests LatenessWeightedCoverageMeasure on a yard from YardModelFactory.twoTranstainerBlocks()
 * with one crane starting at stack (1, 1) of block A1. One test uses no demand at all. The other
 * adds one demand source, moves the crane in a default decision state, builds a solution from it,
 * and checks the bounds and the evaluated coverage.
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

public class LatenessWeightedCoverageMeasureSaTestSuite extends BaseN4Test implements YcBalancerMixin {

  @Test
  public void testNoDemand() {
    final YcBalancerModelBuilder inModelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.stack("A1", 1 , 1));

    final RiseTestShell shell = createYcBalancerShell(inModelBuilder);
    final Solution baselineSolution = shell.createDefaultSolution();

    final LatenessWeightedCoverageMeasure m = new LatenessWeightedCoverageMeasure((YcBalancerProblemData) shell.getProblemData());

    TestCase.assertEquals(0.0, m.getSuggestedLowerBound(), 0.0);
    // With no demand the total is 0, so the upper bound falls back to 1 and the coverage is 0.
    TestCase.assertEquals(1.0, m.getSuggestedUpperBound(), 0.0);
    TestCase.assertEquals(0.0, m.evaluate(baselineSolution), 0.0);
  }

  @Test
  public void testLatenessWeightedCoverage() {
    final YcBalancerModelBuilder inModelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.stack("A1", 1 , 1));

    // A single 20-unit vessel-load demand source in T0 is spread over stack ("A1", 1, 2), giving a
    // total demand and upper bound of 20.
    inModelBuilder.createDemandSource(20.0)
                  .withTimeFrame(DemandTimeFrame.T0)
                  .withMoveKind(WiMoveKindEnum.VeslLoad)
                  .distributeToRange(inModelBuilder.stack("A1", 1, 2), 20.0);

    final RiseTestShell shell = createYcBalancerShell(inModelBuilder);

    final DecisionState baselineState = shell.createDefaultDecisionState();

    final IYcBalancerBlock blockA1 = inModelBuilder.getBalancerBlocks().get("A1");

    final YcBalancerDv dv0 = (YcBalancerDv) baselineState.get(0);
    // The crane is assigned to A1 at T1, one frame after the demand's T0.
    dv0.moveCraneToBlock(blockA1, DemandTimeFrame.T1);

    final Solution testSolution = shell.buildSolution(baselineState);

    final LatenessWeightedCoverageMeasure m = new LatenessWeightedCoverageMeasure((YcBalancerProblemData) shell.getProblemData());

    TestCase.assertEquals(0.0, m.getSuggestedLowerBound(), 0.0);
    TestCase.assertEquals(20.0, m.getSuggestedUpperBound(), 0.0);
    // The test expects 18 of the 20 units rather than the full 20, and the 0.001 tolerance allows
    // for rounding in the weighted value.
    TestCase.assertEquals(18.0, m.evaluate(testSolution), 0.001);
  }


}
