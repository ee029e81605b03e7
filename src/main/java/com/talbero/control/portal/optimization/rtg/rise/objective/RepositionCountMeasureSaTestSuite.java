/*
 * Tests the reposition-count measure. One test scores a default and a hand-built assignment for
 * two cranes. Another checks that a crane already busy with an ongoing job is charged a block
 * reassignment and repositions when it gets a job in another block. Three tests check the upper
 * bound. Their expected values match min(3, craneCount - 1) times the job count only if the
 * factory builder already holds one crane, so each explicitly created crane adds to that one.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.optimization.rise.BaseRiseTest;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.soln.Solution;

import org.junit.Assert;
import org.junit.Test;

public class RepositionCountMeasureSaTestSuite extends BaseRiseTest implements YardCraneOptimizationMixin {
  @Test
  public void testEvaluate() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    // The crane positions differ so that the assignments below can need repositioning.
    builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)).coveringEntireLane(); // crane 0
    builder.createCrane().withLastKnownPosition(builder.stack("A1", 2, 1)).coveringEntireLane(); // crane 1
    builder.createOutboundMove().from(builder.coordinate("A1", 3, 1, 1)).to(builder.coordinate("T1", 3, 1, 1));
    builder.createInboundMove().from(builder.coordinate("T1", 2, 1, 1)).to(builder.coordinate("A1", 2, 1, 1));
    builder.createOutboundMove().from(builder.coordinate("A1", 3, 1, 1)).to(builder.coordinate("T1", 3, 1, 1));
    builder.createInboundMove().from(builder.coordinate("T1", 1, 1, 1)).to(builder.coordinate("A1", 1, 1, 1));

    RiseTestShell shell = createTestShell(builder);
    RepositionCountMeasure measure = new RepositionCountMeasure((YardCraneProblemData) shell.getProblemData());

    // default solution: no repositions
    Solution solution = shell.createDefaultSolution();
    // The default solution scores 0 repositions.
    Assert.assertEquals(0.0, measure.evaluate(solution), 0);

    // fair solution: 2 jobs for crane0 and 2 for crane1
    CraneAssignmentDv dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();
    dv.assign(0, 0, 0);
    dv.assign(1, 0, 1);
    // Jobs 2 and 3 go to crane 1.
    dv.assign(2, 1, 2);
    dv.assign(3, 1, 3);
    Solution solution1 = shell.buildSolution((DecisionVariable) dv);
    Assert.assertEquals(2.0, measure.evaluate(solution1), 0); // two repositions (one for each crane)
  }

  @Test
  public void testWorkingCraneCausesRepositionForOngoingJob() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)).coveringEntireLane();
    builder.createCrane().withLastKnownPosition(builder.stack("A1", 2, 1)).coveringEntireLane();
    // crane 0 is already assigned to the ongoing job
    builder.createIntrastackMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("A1", 4, 1, 1))
            .asCurrentMoveForCrane(builder.getCranes().get(0));
    // This job is in block A2, a different block from crane 0's current job.
    builder.createIntrastackMove().from(builder.coordinate("A2", 4, 1, 1)).to(builder.coordinate("A2", 5, 1, 1));

    RiseTestShell shell = createTestShell(builder);
    CraneAssignmentDv dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();
    // Job 1, the A2 job, goes to the busy crane 0 in slot 1.
    dv.assign(0, 0, 1);
    Solution solution = shell.buildSolution((DecisionVariable) dv);
    // The metrics are read only after this call on the solution.
    shell.createSearchResult(solution);
    YardCraneResults results = (YardCraneResults) solution.getResults();
    // Moving crane 0 from its A1 job to A2 counts as one block reassignment.
    Assert.assertEquals("Unexpected number of block reassignments", 1, results.getCraneMetrics(0).getBlockReassignments());
    RepositionCountMeasure measure = new RepositionCountMeasure((YardCraneProblemData) shell.getProblemData());
    // The expected total is 2 repositions for this single placement.
    Assert.assertEquals(2.0, measure.evaluate(solution), 0);
  }

  @Test
  public void testUpperBound() {
    RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(3);
    builder.createCrane().withLastKnownPosition(builder.stack("A1", 5, 1)).coveringEntireLane();
    builder.createCrane().withLastKnownPosition(builder.stack("A2", 5, 1)).coveringEntireLane();
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    RepositionCountMeasure measure = new RepositionCountMeasure(problemData);
    Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0);
    // The expected 6 is 3 jobs * min(3, 2); the 2 explicit cranes plus the builder's own make 3
    // cranes.
    Assert.assertEquals(6.0, measure.getSuggestedUpperBound(), 0); // 3 jobs, but assume they could each involve repositions
  }

  @Test
  public void testUpperBoundZero() {
    RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    RepositionCountMeasure measure = new RepositionCountMeasure(problemData);
    Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0);
    // Only the builder's crane exists, so min(3, 0) is 0 and the bound falls back to 1.
    Assert.assertEquals(1.0, measure.getSuggestedUpperBound(), 0); // 2 jobs, except one crane exists which means no repositions
  }

  @Test
  public void testUpperBoundLimited() {
    RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(3);
    builder.createCrane().withLastKnownPosition(builder.stack("A1", 5, 1)).coveringEntireLane();
    builder.createCrane().withLastKnownPosition(builder.stack("A2", 5, 1)).coveringEntireLane();
    builder.createCrane().withLastKnownPosition(builder.stack("A2", 6, 1)).coveringEntireLane();
    builder.createCrane().withLastKnownPosition(builder.stack("A2", 7, 1)).coveringEntireLane();
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    RepositionCountMeasure measure = new RepositionCountMeasure(problemData);
    Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0);
    // With 5 cranes, min(3, 4) = 3, and 3 jobs * 3 = 9.
    Assert.assertEquals(9.0, measure.getSuggestedUpperBound(), 0); // 3 jobs, assume they could each involve repositions, except limit repositions to 3
  }
}
