/*
 * Tests LanesWithAtLeastOneCraneMeasure on the two-lane yard from
 * YardModelFactory.twoRtgLanesWithoutTzs(). Two tests check the upper bound for different crane
 * counts, building only YcBalancerProblemData. The third builds a RiseTestShell from that same
 * problem data and evaluates a series of solutions. Each of those solutions is derived from a
 * fresh default decision state, so earlier moves do not carry into later cases.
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

public class LanesWithAtLeastOneCraneMeasureSaTestSuite extends BaseN4Test implements YcBalancerMixin {

  @Test
  public void testUpperBoundCranes() {
    final YcBalancerModelBuilder inModelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.block("A1"));

    YcBalancerProblemData problemData = createYcBalancerProblemData(inModelBuilder);

    final LanesWithAtLeastOneCraneMeasure measure = new LanesWithAtLeastOneCraneMeasure(problemData);

    Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
    // One crane and two lanes give min(2, 1) = 1, so the bound is 1 × DemandTimeFrame.count() = 6.
    Assert.assertEquals(6.0, measure.getSuggestedUpperBound(), 0.0);
  }

  @Test
  public void testUpperBoundLanes() {
    final YcBalancerModelBuilder inModelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.block("A1"));
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.block("A1"));
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.block("A1"));

    YcBalancerProblemData problemData = createYcBalancerProblemData(inModelBuilder);

    final LanesWithAtLeastOneCraneMeasure measure = new LanesWithAtLeastOneCraneMeasure(problemData);

    Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
    // Three cranes on two lanes cap the multiplier at the lane count: min(2, 3) = 2, so the bound
    // is 2 × 6 = 12.
    Assert.assertEquals(12.0, measure.getSuggestedUpperBound(), 0.0);
  }

  @Test
  public void testEvaluate() {
    final YcBalancerModelBuilder inModelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.block("A1"));
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.block("A1"));
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.block("A1"));
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.block("A1"));

    YcBalancerProblemData problemData = createYcBalancerProblemData(inModelBuilder);

    // Shell and measure share one YcBalancerProblemData, so the bounds and the evaluated solutions
    // come from the same model.
    final RiseTestShell shell = createYcBalancerShell(problemData);

    final IYcBalancerBlock blockA2 = inModelBuilder.getBalancerBlock("A2");
    final IYcBalancerBlock blockB1 = inModelBuilder.getBalancerBlock("B1");
    final IYcBalancerBlock blockB2 = inModelBuilder.getBalancerBlock("B2");


    final LanesWithAtLeastOneCraneMeasure measure = new LanesWithAtLeastOneCraneMeasure(problemData);
    Solution solution;
    DecisionState state;
    YcBalancerDv dv0;

    solution = shell.createDefaultSolution();
    // With all four cranes starting in A1 and no moves, the test expects a total of 6 over the
    // time frames.
    Assert.assertEquals(6.0, measure.evaluate(solution), 0.0);

    state = shell.createDefaultDecisionState();
    dv0 = (YcBalancerDv) state.get(0);
    dv0.moveCraneToBlock(blockA2, DemandTimeFrame.T2);
    solution = shell.buildSolution(state);
    // Moving one crane to A2 at T2 is expected to leave the total at 6.
    Assert.assertEquals(6.0, measure.evaluate(solution), 0.0);

    state = shell.createDefaultDecisionState();
    dv0 = (YcBalancerDv) state.get(0);
    dv0.moveCraneToBlock(blockB1, DemandTimeFrame.T2);
    solution = shell.buildSolution(state);
    // Moving one crane to B1 at T2 is expected to raise the total by 3, to 9.
    Assert.assertEquals(9.0, measure.evaluate(solution), 0.0);


    DecisionState state3 = shell.createDefaultDecisionState();
    YcBalancerDv dv3_0 = (YcBalancerDv) state3.get(0);
    dv3_0.moveCraneToBlock(blockB1, DemandTimeFrame.T2);
    YcBalancerDv dv3_1 = (YcBalancerDv) state3.get(1);
    dv3_1.moveCraneToBlock(blockB2, DemandTimeFrame.T2);
    Solution solution3 = shell.buildSolution(state3);
    // A second crane sent to B2 in the same frame adds nothing further: the expected total stays
    // 9.
    Assert.assertEquals(9.0, measure.evaluate(solution3), 0.0);


    DecisionState state4 = shell.createDefaultDecisionState();
    YcBalancerDv dv4 = (YcBalancerDv) state4.get(0);
    dv4.moveCraneToBlock(blockB1, DemandTimeFrame.T2);
    dv4.moveCraneToBlock(blockA2, DemandTimeFrame.T4);
    Solution solution4 = shell.buildSolution(state4);
    // Sending one crane to B1 at T2 and then to A2 at T4 is expected to give 7, between the 6 and
    // 9 above.
    Assert.assertEquals(7.0, measure.evaluate(solution4), 0.0);
  }


}
