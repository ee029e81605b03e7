/*
 * Tests that crane assignment places cranes where expected, reports unladen distance and flags
 * crane conflicts on a single lane. Each test builds lane A with a builder, writes it through the
 * harness, loads it back by lane name into an IRtgModel and wraps it in a RiseTestShell. Some
 * tests run the search and check the best solution's assignments, metrics and per-slot
 * LinearCraneMotion values. Others fill a default decision state by hand, build a Solution from
 * it, and check the conflict flag and the feasibility reported by the objective named
 * "yardCraneBalancedObjective".
 */
package com.talbero.control.portal.optimization.rtg.rise.soln;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.Solution;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The two mixins supply the helpers each test calls: harness, runRtgSequencerDataProvider,
 * createTestShell and runSearch.
 */
public class CranePositionL2SaTestSuite extends BaseN4Test
    implements RtgMixin, YardCraneOptimizationMixin {

  @Test
  public void testLastKnownPosition() {
    // Two cranes that both cover the whole lane, parked at first stack index 1 and 3, and one move
    // from index 1 to index 2.
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder
        .createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 1, 1));
    builder
        .createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 3, 1));

    builder
        .createIntrastackMove()
        .from(builder.coordinate("A1", 1, 1, 1))
        .to(builder.coordinate("A1", 2, 1, 1));

    // The built cranes and moves are written out before the lane is loaded by name on the next
    // line.
    harness().writeModel(builder);

    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
    RiseTestShell shell = createTestShell(model);
    SearchResult searchResult = runSearch(shell);
    YardCraneResults results = (YardCraneResults)searchResult.getBestSolution().getResults();
    CraneAssignmentDv dv = (CraneAssignmentDv)searchResult.getBestSolution().getDecisionState().get(0);
    // The search is expected to give the only move to crane 0, which is already parked at the
    // pickup stack.
    assertEquals("unexpected assignment", 0, dv.getAssignment(0).getAssignedCrane());
    assertFalse("unexpected conflict", results.hasCraneConflicts());

    //Verify metrics
    assertEquals("results.getMaxAssignedTimeSlot", 0, results.getMaxAssignedTimeSlot());
    // With one move there is only slot 0; crane 0 holds the job, and crane 1 has no job and no
    // unladen driving.
    assertEquals("results.getAssignedJobCount", 1, results.getCraneMetrics(0).getAssignedJobCount());
    assertEquals("results.getUnladenDistanceWithinBlocks", 0, results.getCraneMetrics(1).getUnladenDistanceWithinBlocks());
    assertEquals("results.getAssignedJobCount", 0, results.getCraneMetrics(1).getAssignedJobCount());

    //Verify finalized motion patterns
    LinearCraneMotion motion = results.getCraneMotion(0, 0);
    // Start and intermediate are both 0 because crane 0 starts at the pickup, so its unladen
    // distance is 0; the end, 609, is the drop-off at index 2.
    assertEquals(MotionType.ASSIGNED, motion.getMotionType());
    assertEquals(0, motion.getStartPosition());
    assertEquals(0, motion.getIntermediatePosition());
    assertEquals(609, motion.getEndPosition());

    // Crane 1 stays IDLE, so setStartPosition put all three points at its start; the expected 1219
    // is where it was parked at index 3.
    LinearCraneMotion motion1 = results.getCraneMotion(1, 0);
    assertEquals(MotionType.IDLE, motion1.getMotionType());
    assertEquals(1219, motion1.getStartPosition());
    assertEquals(1219, motion1.getIntermediatePosition());
    assertEquals(1219, motion1.getEndPosition());
  }


  @Test
  public void testUnladenDrive() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    // One crane parked at index 1 gets two moves, one within index 1 and one within index 2.
    builder
        .createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 1, 1));

    builder
        .createIntrastackMove()
        .from(builder.coordinate("A1", 1, 1, 1))
        .to(builder.coordinate("A1", 1, 2, 1));

    builder
        .createIntrastackMove()
        .from(builder.coordinate("A1", 2, 1, 1))
        .to(builder.coordinate("A1", 2, 2, 1));

    harness().writeModel(builder);

    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
    RiseTestShell shell = createTestShell(model);
    SearchResult searchResult = runSearch(shell);
    YardCraneResults results = (YardCraneResults)searchResult.getBestSolution().getResults();

    //Verify metrics
    assertEquals("results.getMaxAssignedTimeSlot", 1, results.getMaxAssignedTimeSlot());
    // Both moves go to the one crane, which needs slots 0 and 1; the 609 comes from slot 1, where
    // the crane drives empty from 0 to the pickup at 609.
    assertEquals("results.getUnladenDistanceWithinBlocks", 609, results.getCraneMetrics(0).getUnladenDistanceWithinBlocks());

    //Verify finalized motion patterns
    LinearCraneMotion motion = results.getCraneMotion(0, 0);
    // The slot 0 move stays within index 1, so the crane starts and ends at 0.
    assertEquals(0, motion.getStartPosition());
    assertEquals(0, motion.getEndPosition());

    motion = results.getCraneMotion(0, 1);
    // Slot 1 starts at 0, where slot 0 ended, and the intermediate point 609 marks the end of the
    // empty drive.
    assertEquals(0, motion.getStartPosition());
    assertEquals(609, motion.getIntermediatePosition());
    assertEquals(609, motion.getIntermediatePosition());
  }



  @Test
  public void testLogicalAssignmentDifferentRows() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder
        .createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 1, 1));
    builder
        .createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 5, 1));

    // Moves 1 to 3 and 5 to 7, each starting at the stack where one of the cranes is parked, so
    // each crane can take one move in slot 0.
    builder
        .createIntrastackMove()
        .from(builder.coordinate("A1", 1, 1, 1))
        .to(builder.coordinate("A1", 3, 1, 1));

    builder
        .createIntrastackMove()
        .from(builder.coordinate("A1", 5, 1, 1))
        .to(builder.coordinate("A1", 7, 1, 1));

    harness().writeModel(builder);

    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
    RiseTestShell shell = createTestShell(model);
    SearchResult searchResult = runSearch(shell);
    YardCraneResults results = (YardCraneResults)searchResult.getBestSolution().getResults();


    //Verify metrics
    assertEquals("results.getMaxAssignedTimeSlot", 0, results.getMaxAssignedTimeSlot());


    //Verify finalized motion patterns
    LinearCraneMotion motion = results.getCraneMotion(0, 0);
    // Crane 0 carries its move from 0 to 1219, and crane 1 carries its move from 2438 to 3657,
    // both in slot 0.
    assertEquals(0, motion.getStartPosition());
    assertEquals(1219, motion.getEndPosition());

    motion = results.getCraneMotion(0, 1);
    // No job remains for slot 1, so each crane is IDLE at the point where its slot 0 motion ended.
    assertEquals(MotionType.IDLE, motion.getMotionType());
    assertEquals(1219, motion.getStartPosition());
    assertEquals(1219, motion.getEndPosition());


    LinearCraneMotion motion1 = results.getCraneMotion(1, 0);
    assertEquals(2438, motion1.getStartPosition());
    assertEquals(3657, motion1.getEndPosition());

    motion1 = results.getCraneMotion(1, 1);
    assertEquals(MotionType.IDLE, motion1.getMotionType());
    assertEquals(3657, motion1.getStartPosition());
    assertEquals(3657, motion1.getEndPosition());
  }



  @Test
  public void testLogicalAssignmentSameRow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder
        .createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 1, 1));
    builder
        .createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 5, 1));

    // Both moves are at index 1, where crane 0 is parked.
    builder
        .createIntrastackMove()
        .from(builder.coordinate("A1", 1, 1, 1))
        .to(builder.coordinate("A1", 1, 2, 1));

    builder
        .createIntrastackMove()
        .from(builder.coordinate("A1", 1, 3, 1))
        .to(builder.coordinate("A1", 1, 4, 1));

    harness().writeModel(builder);

    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
    RiseTestShell shell = createTestShell(model);
    SearchResult searchResult = runSearch(shell);


    // The search is expected to put both moves on crane 0; the crane's index is taken from the
    // model by name, not from build order.
    CraneAssignmentDv dv = (CraneAssignmentDv)searchResult.getBestSolution().getDecisionState().get(0);
    IRtgCrane crane = model.findCraneByName(builder.crane(0).getCheName());
    assertEquals("move assigned to wrong crane", crane.getIndex(), dv.getAssignment(0).getAssignedCrane());
    assertEquals("move assigned to wrong crane", crane.getIndex(), dv.getAssignment(1).getAssignedCrane());


    // Hand-built state: move 0 on crane 0 and move 1 on crane 1, both in slot 0, which puts two
    // cranes at the same index at once.
    CraneAssignmentDv dv1 = (CraneAssignmentDv)shell.createDefaultDecisionState().get(0);
    dv1.assign(0, 0, 0);
    dv1.assign(1, 1, 0);


    // Only the crane assignment variable is supplied; the empty array stands for no other decision
    // variables.
    Solution solution = shell.buildSolution(dv1,  new DecisionVariable<?>[0]);
    YardCraneResults results = (YardCraneResults)solution.getResults();
    assertTrue(results._cranePositions.hasConflict(0));

    Objective objective = shell.getObjective("yardCraneBalancedObjective");
    // The conflict found above is expected to make the objective report the solution as
    // infeasible.
    ObjectiveScore score = objective.evaluateAndAdd(solution);

    assertFalse(score.isFeasible());
  }


  @Test
  public void testLogicalAssignmentNeighboringRowsWithNoSafetyDistanceConfigured() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder
        .createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 1, 1));
    builder
        .createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 5, 1));

    // Moves ending at index 1 and index 2, so the two cranes work next to each other.
    builder
        .createIntrastackMove()
        .from(builder.coordinate("A1", 1, 1, 1))
        .to(builder.coordinate("A1", 1, 2, 1));

    builder
        .createIntrastackMove()
        .from(builder.coordinate("A1", 2, 3, 1))
        .to(builder.coordinate("A1", 2, 4, 1));

    harness().writeModel(builder);

    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
    RiseTestShell shell = createTestShell(model);


    /** Make moves into neighboring rows assigned to the individual cranes.  Ensure no conflict detected */
    CraneAssignmentDv dv = (CraneAssignmentDv)shell.createDefaultDecisionState().get(0);

    //get array index so we can invoke dv.assign
    int indexOne = model.getMoves().stream().filter(m -> m.getEndCoordinate().getFirstBayIndex() == 1).findFirst().get().getIndex();
    // findFirst().get() throws NoSuchElementException if no move ends at that index.
    int indexTwo = model.getMoves().stream().filter(m -> m.getEndCoordinate().getFirstBayIndex() == 2).findFirst().get().getIndex();

    // Each crane takes one move in slot 0, working at neighboring indices.
    dv.assign(indexOne, 0, 0);
    dv.assign(indexTwo, 1, 0);

    Solution solution = shell.buildSolution(dv,  new DecisionVariable<?>[0]);
    YardCraneResults results = (YardCraneResults)solution.getResults();
    // With no safety distance set, the cranes working at indices 1 and 2 must not be flagged.
    assertFalse("Unexpected conflict detected!", results._cranePositions.hasConflict(0));

    Objective objective = shell.getObjective("yardCraneBalancedObjective");
    ObjectiveScore score = objective.evaluateAndAdd(solution);

    assertTrue(score.isFeasible());
  }


  @Test
  public void testLogicalAssignmentNeighboringRowsWithSafetyDistanceConfigured() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder
        .createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 1, 1));
    builder
        .createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 5, 1));

    builder
        .createIntrastackMove()
        .from(builder.coordinate("A1", 1, 1, 1))
        .to(builder.coordinate("A1", 1, 2, 1));

    builder
        .createIntrastackMove()
        .from(builder.coordinate("A1", 2, 3, 1))
        .to(builder.coordinate("A1", 2, 4, 1));

    harness().writeModel(builder);

    // The safety distance is set on the test configuration before the model is loaded, so the
    // loaded model uses it.
    RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
    configProvider.setMinimumCraneSafetyDistance(1400);
    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), configProvider);
    RiseTestShell shell = createTestShell(model);


    /** Make moves into neighboring rows assigned to the individual cranes.  Ensure crane conflict detected */
    CraneAssignmentDv dv = (CraneAssignmentDv)shell.createDefaultDecisionState().get(0);

    //get array index so we can invoke dv.assign
    int indexOne = model.getMoves().stream().filter(m -> m.getEndCoordinate().getFirstBayIndex() == 1).findFirst().get().getIndex();
    int indexTwo = model.getMoves().stream().filter(m -> m.getEndCoordinate().getFirstBayIndex() == 2).findFirst().get().getIndex();

    // The assignments match the previous test; only the configured safety distance differs.
    dv.assign(indexOne, 0, 0);
    dv.assign(indexTwo, 1, 0);

    Solution solution = shell.buildSolution(dv,  new DecisionVariable<?>[0]);
    YardCraneResults results = (YardCraneResults)solution.getResults();
    // In the positions asserted in the tests above, indices 1 and 2 sit 609 apart, which is less
    // than the 1400 set here, so a conflict is expected.
    assertTrue("Expected conflict not detected!", results._cranePositions.hasConflict(0));
    Objective objective = shell.getObjective("yardCraneBalancedObjective");
    ObjectiveScore score = objective.evaluateAndAdd(solution);

    assertFalse(score.isFeasible());
  }





}
