/*
 * Checks the priority-set time-slot measure in two ways: its bounds for one and two cranes, and
 * its score for partial and complete assignments of three jobs. Each expected upper bound follows
 * the constructor's even-spread formula. The always-false predicate in the bound tests shows that
 * set membership plays no part in the bounds.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.PrioritySet;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.framework.util.Predicates;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class PrioritySetTimeSlotSumMeasureSaTestSuite extends BaseN4Test  implements YardCraneOptimizationMixin {
  @Test
  public void testBoundsOneMove() {
    // 1 move - lower and upper bounds
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(1);
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    // The set is never populated here; the bounds come from job and crane counts only.
    PrioritySet set = new PrioritySet("name", Predicates.alwaysFalse(), problemData);
    PrioritySetTimeSlotSumMeasure measure = new PrioritySetTimeSlotSumMeasure(set, problemData);
    Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0);
    // With 1 job, n is 1 and the per-crane sum is 0, so the bound is 0 + 0 + 1.
    Assert.assertEquals(1.0, measure.getSuggestedUpperBound(), 0);
  }

  @Test
  public void testBoundsOneCrane() {
    // 3 moves - lower and upper bounds
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(3);
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    PrioritySet set = new PrioritySet("name", Predicates.alwaysFalse(), problemData);
    PrioritySetTimeSlotSumMeasure measure = new PrioritySetTimeSlotSumMeasure(set, problemData);
    Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0);
    // With 3 jobs on one crane, 3*2/2 = 3 and no remainder, so the bound is 3 + 1 = 4.
    Assert.assertEquals(4.0, measure.getSuggestedUpperBound(), 0);
  }

  @Test
  public void testBoundsTwoCranes() {
    // 5 moves - lower and upper bounds
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(5);
    // This adds a second crane, so 5 jobs split 2 per crane with 1 left over.
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 10, 1));
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    PrioritySet set = new PrioritySet("name", Predicates.alwaysFalse(), problemData);
    PrioritySetTimeSlotSumMeasure measure = new PrioritySetTimeSlotSumMeasure(set, problemData);
    Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0);
    Assert.assertEquals(5.0, measure.getSuggestedUpperBound(), 0);
  }

  @Test
  public void testEvaluate() {
    // 3 moves - 2 marked as priority but one is locked from starting - evaluation
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(3);
    // The precedence puts move 0 ahead of move 1; moves 1 and 2 are the ones marked as priority.
    builder.addPrecedence(builder.move(0), builder.move(1));
    builder.move(1).setMarkedForPriority();
    builder.move(2).setMarkedForPriority();
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    PrioritySet set = new PrioritySet("name", IRtgMove::isMarkedForPriority, problemData);
    PrioritySetTimeSlotSumMeasure measure = new PrioritySetTimeSlotSumMeasure(set, problemData);
    // Included moves are set after the measure is built. This is safe because the constructor
    // reads no set membership.
    set.findAndSetIncludedMoves(Arrays.asList(problemData.getJobs()), problemData);
    Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0);
    Assert.assertEquals(4.0, measure.getSuggestedUpperBound(), 0);

    Solution solution = shell.createDefaultSolution();
    // The default solution scores 0 here.
    Assert.assertEquals(0.0, measure.evaluate(solution), 0);

    CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
    // Only job 0, which is not a priority move, is placed, so the sum stays 0.
    dv.assign(0, 0, 0);
    Solution solution1 = shell.buildSolution((DecisionVariable) dv);
    Assert.assertEquals(0.0, measure.evaluate(solution1), 0);

    CraneAssignmentDv dv1 = (CraneAssignmentDv) shell.createDecisionVariable();
    dv1.assign(0, 0, 0);
    dv1.assign(1, 0, 1);
    dv1.assign(2, 0, 2);
    Solution solution2 = shell.buildSolution(dv1);
    // Moves 1 and 2 sit in slots 1 and 2, so the sum is 1 + 2 = 3.
    Assert.assertEquals(3.0, measure.evaluate(solution2), 0);
  }
}
