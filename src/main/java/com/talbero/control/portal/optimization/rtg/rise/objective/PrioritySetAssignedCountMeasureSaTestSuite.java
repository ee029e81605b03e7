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
import com.talbero.optimization.rise.soln.Solution;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test cases specifically for {@link PrioritySetAssignedCountMeasure}.
 *
 */
public class PrioritySetAssignedCountMeasureSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

  /**
   * <b>Test:</b> Check measure bounds when there is only one move, so clearly no more than 1
   * move assigned.
   */
  @Test
  public void testBoundsOneMove() {
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(1);
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    
    // Bounds do not depend upon a particular set of included moves
    PrioritySet set = new PrioritySet("name", Predicates.alwaysFalse(), problemData);
    PrioritySetAssignedCountMeasure measure = new PrioritySetAssignedCountMeasure(set, problemData);
    
    // Lower bound always 0, upper bound is the move count
    Assert.assertEquals(0, measure.getSuggestedLowerBound(), 0.0);
    // With one job, at most one move can be assigned.
    Assert.assertEquals(1, measure.getSuggestedUpperBound(), 0.0);
  }
  
  /**
   * <b>Test:</b> Check measure bounds when there are multiple moves and only 1 crane.
   */
  @Test
  public void testBoundsOneCrane() {
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(3);
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    
    // Bounds do not depend upon a particular set of included moves
    PrioritySet set = new PrioritySet("name", Predicates.alwaysFalse(), problemData);
    PrioritySetAssignedCountMeasure measure = new PrioritySetAssignedCountMeasure(set, problemData);
    
    // Lower bound always 0, upper bound is the move count
    Assert.assertEquals(0, measure.getSuggestedLowerBound(), 0.0);
    // Unlike MaxTimeSlotMeasure, the upper bound ignores the crane count. Three jobs on one crane
    // still give 3.
    Assert.assertEquals(3, measure.getSuggestedUpperBound(), 0.0);
  }
  
  /**
   * <b>Test:</b> Check measure bounds when there is an odd number of moves and two cranes.
   */
  @Test
  public void testBoundsTwoCranes() {
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(5);
    // Adding a second crane leaves the upper bound at the job count of 5.
    builder.createCrane()
      .coveringEntireLane()
      .withLastKnownPosition(builder.stack("A1", 10, 1));
   
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    
    // Bounds do not depend upon a particular set of included moves
    PrioritySet set = new PrioritySet("name", Predicates.alwaysFalse(), problemData);
    PrioritySetAssignedCountMeasure measure = new PrioritySetAssignedCountMeasure(set, problemData);
    
    // Lower bound always 0, upper bound is the move count
    Assert.assertEquals(0, measure.getSuggestedLowerBound(), 0.0);
    Assert.assertEquals(5, measure.getSuggestedUpperBound(), 0.0);
  }

  /**
   * <b>Test:</b> Check values of {@link PrioritySetAssignedCountMeasure#evaluate(Solution)} for different
   * solutions and expected results.
   */
  @Test
  public void testEvaluate() {
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(3);
    // Move 0 is not marked, but it precedes marked move 1. The assertions below expect it to count
    // as included.
    builder.addPrecedence(builder.move(0), builder.move(1));
    builder.move(1).setMarkedForPriority();
    builder.move(2).setMarkedForPriority();
    
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    PrioritySet set = new PrioritySet("name", IRtgMove::isMarkedForPriority, problemData);
    PrioritySetAssignedCountMeasure measure = new PrioritySetAssignedCountMeasure(set, problemData);
    // Included moves are found after the measure is built. The bounds do not use them, but
    // evaluate reads them when called.
    set.findAndSetIncludedMoves(Arrays.asList(problemData.getJobs()), problemData);
    Assert.assertEquals(0, measure.getSuggestedLowerBound(), 0.0);
    Assert.assertEquals(3, measure.getSuggestedUpperBound(), 0.0);
    
    // Nothing is assigned
    Solution solution = shell.createDefaultSolution();
    // A default solution has no assignments, so no included move can count.
    Assert.assertEquals(0.0, measure.evaluate(solution), 0.0);
    
    // Only the first move is assigned
    CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
    dv.assign(0, 0, 0);
    Solution solution2 = shell.buildSolution(dv);
    // Only unmarked move 0 is assigned, and it counts because it precedes a marked move.
    Assert.assertEquals(1.0, measure.evaluate(solution2), 0.0);
    
    // All moves assigned
    CraneAssignmentDv dv2 = (CraneAssignmentDv) shell.createDecisionVariable();
    dv2.assign(0, 0, 0);
    dv2.assign(1, 0, 1);
    dv2.assign(2, 0, 2);
    Solution solution3 = shell.buildSolution(dv2);
    // All three moves are included, so assigning every one reaches the upper bound of 3.
    Assert.assertEquals(3.0, measure.evaluate(solution3), 0.0);
  }
}
