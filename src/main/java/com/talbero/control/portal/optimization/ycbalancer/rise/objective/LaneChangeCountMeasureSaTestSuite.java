/*
 * Checks LaneChangeCountMeasure against small two-lane yards built with
 * YardModelFactory.twoRtgLanesWithoutTzs(). Each test places one or two cranes and builds a
 * RiseTestShell through the YcBalancerMixin. It may then edit the default decision state with
 * moveCraneToBlock and turn it into a Solution. Finally it builds the measure from the shell's
 * YcBalancerProblemData. Every test asserts a lower bound of 0, an upper bound of 3 with one crane
 * and 6 with two, and the count that evaluate returns, all with zero tolerance since the values
 * are whole numbers.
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

public class LaneChangeCountMeasureSaTestSuite extends BaseN4Test implements YcBalancerMixin {

  @Test
  public void testOneCraneNoChange() {
    final YcBalancerModelBuilder inModelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
    // Every scenario in this suite starts its first crane in block A1 at stack (1, 1), and the
    // moves below are made from that position.
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.stack("A1", 1 , 1));

    final RiseTestShell shell = createYcBalancerShell(inModelBuilder);
    // With no moves applied to the default decision state, the test expects evaluate to return 0.
    final Solution baselineSolution = shell.createDefaultSolution();
    final YcBalancerDv dv0 = (YcBalancerDv) baselineSolution.getDecisionState().get(0);

    final LaneChangeCountMeasure m = new LaneChangeCountMeasure((YcBalancerProblemData) shell.getProblemData());

    Assert.assertEquals(0.0, m.getSuggestedLowerBound(), 0.0);
    Assert.assertEquals(3.0, m.getSuggestedUpperBound(), 0.0);
    Assert.assertEquals(0.0, m.evaluate(baselineSolution), 0.0);
  }

  @Test
  public void testOneCraneOneChange() {
    final YcBalancerModelBuilder inModelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.stack("A1", 1 , 1));

    final RiseTestShell shell = createYcBalancerShell(inModelBuilder);
    // createDefaultDecisionState is used instead of createDefaultSolution so the decision
    // variables can be changed before a solution is built.
    final DecisionState baselineState = shell.createDefaultDecisionState();

    final IYcBalancerBlock blockB1 = inModelBuilder.getBalancerBlocks().get("B1");

    // get(0) is cast to YcBalancerDv to reach moveCraneToBlock; the cast fails if the state holds
    // another decision type at that index.
    final YcBalancerDv dv0 = (YcBalancerDv) baselineState.get(0);
    // Moving the crane to B1 at T1 is expected to produce exactly one lane change.
    dv0.moveCraneToBlock(blockB1, DemandTimeFrame.T1);

    // buildSolution runs after the move so the solution is built from the edited decision state.
    final Solution testSolution = shell.buildSolution(baselineState);

    final LaneChangeCountMeasure m = new LaneChangeCountMeasure((YcBalancerProblemData) shell.getProblemData());

    Assert.assertEquals(0.0, m.getSuggestedLowerBound(), 0.0);
    Assert.assertEquals(3.0, m.getSuggestedUpperBound(), 0.0);
    Assert.assertEquals(1.0, m.evaluate(testSolution), 0.0);
  }

  @Test
  public void testOneCraneTwoChanges() {
    final YcBalancerModelBuilder inModelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.stack("A1", 1 , 1));

    final RiseTestShell shell = createYcBalancerShell(inModelBuilder);
    final DecisionState baselineState = shell.createDefaultDecisionState();

    final IYcBalancerBlock blockA1 = inModelBuilder.getBalancerBlocks().get("A1");
    final IYcBalancerBlock blockB1 = inModelBuilder.getBalancerBlocks().get("B1");

    final YcBalancerDv dv0 = (YcBalancerDv) baselineState.get(0);

    // The crane goes to B1 at T0 and back to A1 at T2; the test expects this pair of moves to
    // count as two lane changes.
    dv0.moveCraneToBlock(blockB1, DemandTimeFrame.T0);
    dv0.moveCraneToBlock(blockA1, DemandTimeFrame.T2);

    final Solution testSolution = shell.buildSolution(baselineState);

    final LaneChangeCountMeasure m = new LaneChangeCountMeasure((YcBalancerProblemData) shell.getProblemData());

    Assert.assertEquals(0.0, m.getSuggestedLowerBound(), 0.0);
    Assert.assertEquals(3.0, m.getSuggestedUpperBound(), 0.0);
    Assert.assertEquals(2.0, m.evaluate(testSolution), 0.0);
  }

  @Test
  public void testTwoCranesThreeChanges() {
    final YcBalancerModelBuilder inModelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.stack("A1", 1 , 1));
    inModelBuilder.createCrane().withLastKnownPosition(inModelBuilder.stack("B1", 1 , 1));

    final RiseTestShell shell = createYcBalancerShell(inModelBuilder);
    final DecisionState baselineState = shell.createDefaultDecisionState();

    final IYcBalancerBlock blockA1 = inModelBuilder.getBalancerBlocks().get("A1");
    final IYcBalancerBlock blockB1 = inModelBuilder.getBalancerBlocks().get("B1");

    final YcBalancerDv dv0 = (YcBalancerDv) baselineState.get(0);
    final YcBalancerDv dv1 = (YcBalancerDv) baselineState.get(1);

    // dv0 repeats the two moves of the previous test, and dv1, which starts in B1, moves to A1 at
    // T1; the expected 3 is the sum 2 + 1 over both cranes.
    dv0.moveCraneToBlock(blockB1, DemandTimeFrame.T0);
    dv0.moveCraneToBlock(blockA1, DemandTimeFrame.T2);

    dv1.moveCraneToBlock(blockA1, DemandTimeFrame.T1);

    final Solution testSolution = shell.buildSolution(baselineState);

    final LaneChangeCountMeasure m = new LaneChangeCountMeasure((YcBalancerProblemData) shell.getProblemData());

    Assert.assertEquals(0.0, m.getSuggestedLowerBound(), 0.0);
    // The upper bound doubles from 3 to 6 when a second crane is added, while the lower bound
    // stays 0.
    Assert.assertEquals(6.0, m.getSuggestedUpperBound(), 0.0);
    Assert.assertEquals(3.0, m.evaluate(testSolution), 0.0);
  }

}
