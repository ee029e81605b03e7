package com.talbero.control.business.rtg;

import com.google.common.util.concurrent.Futures;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.util.List;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the sequencer run through the Groovy strategy at SEQUENCER_SOLVE_STRATEGY_PATH.
 * runRtgSequencer is overridden below so every run in this suite uses that strategy.
 */
public class RtgSequencerDefaultSolveStrategySaTestSuite extends BaseN4Test implements RtgMixin, YardCraneOptimizationMixin {

  /**
   * Loaded both by runRtgSequencer and directly through GroovyHelper in the assignMoves tests, so
   * changing this path affects both routes.
   */
  public static final String SEQUENCER_SOLVE_STRATEGY_PATH = "extension/system/rtg/RtgSequencerDefaultSolveStrategy.groovy";

  /**
   * A single move is solved with the alternative solve strategy and gets assigned.
   */
  @Test
  public void testProblemSolutionWithAlternativeSolveStrategy() {

    // Given: a problem with 1 move
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    // A single crane covering the whole lane is the only possible assignee, so an unassigned move
    // can only come from the strategy.
    builder.createCrane().coveringEntireLane();

    addIntrastackMoves(builder, 1);

    harness().writeModel(builder);

    final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

    results.assertMoveCount(1);
    // When: the results are received and the crane is assigned

    Assert.assertTrue(results.getOnlyMove().isAssigned());
  }

  /**
   * The problem being solved contains a conflict.
   */
  @Test
  public void testProblemSolutionWithConflict() {
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    // Both cranes cover the whole lane and start at neighbouring positions in block A1, so they
    // compete for the same moves.
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 2, 1));

    // The builder's default coordinates are overwritten: the three moves sit at positions 2, 4 and
    // 6 in A1, each going from 1 to 4 in the next coordinate.
    addIntrastackMoves(builder, 3);
    builder.getMoves().get(0).setStartCoordinate(builder.coordinate("A1", 2, 1, 1));
    builder.getMoves().get(0).setEndCoordinate(builder.coordinate("A1", 2, 4, 1));
    builder.getMoves().get(1).setStartCoordinate(builder.coordinate("A1", 4, 1, 1));
    builder.getMoves().get(1).setEndCoordinate(builder.coordinate("A1", 4, 4, 1));
    builder.getMoves().get(2).setStartCoordinate(builder.coordinate("A1", 6, 1, 1));
    builder.getMoves().get(2).setEndCoordinate(builder.coordinate("A1", 6, 4, 1));

    harness().writeModel(builder);

    // When: the results are received and the crane is assigned
    runRtgSequencer(builder.getLaneName());

    // When: the parameter for minimum safe distance is overridden (to a large value, ensure conflict is observed in results)
    long minimumSafetyDistanceOverride = 2400;
    // A fresh test config is used and only the safety distance is changed, so this run differs
    // from the first by that one value.
    RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
    testConfigProvider.setMinimumCraneSafetyDistance(minimumSafetyDistanceOverride);

    RtgSequencerResults resultsWithOverride = runRtgSequencer(builder.getLaneName(), testConfigProvider);

    // fetch model and assignments
    ((BasicRtgSolveCompletionEvent) resultsWithOverride.getSolveStatusEvent().getCompletionEvent())
        .getModel().getRtgAssignments();

    // The value is read back from the solved model, which shows the override reached the solve and
    // was not just set on the provider. The Long cast is unboxed for ==, so a missing value would
    // throw NullPointerException instead of failing with this message.
    Assert.assertTrue("Override of MinimumSafetyDistance not used",
                      (Long) ((BasicRtgSolveCompletionEvent) resultsWithOverride.getSolveStatusEvent()
                          .getCompletionEvent()).getModel().getValue(IRtgModel.MINIMUM_SAFE_CRANE_DISTANCE) ==
                      minimumSafetyDistanceOverride);
  }

  /**
   * Assign moves that should be assigned and no more.
   */
  @Test
  public void testAssignMoves() {
    // Given: a problem with 1 move assigned
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
    addIntrastackMoves(builder, 1);
    final RiseTestShell shell = createTestShell(builder);
    final CraneAssignmentDv dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();
    // Arguments are move, crane and timeslot, as spelled out in testAssignMovesSkipsTimeslot. Here
    // move 0 goes to crane 0 in slot 0.
    dv.assign(0, 0, 0);
    final Solution solution = shell.buildSolution(dv);

    // Then: the solution assigns the crane to the move

    final GroovyHelper extension =
        GroovyHelper.create(SEQUENCER_SOLVE_STRATEGY_PATH);
    // setModel must come before assignMoves, because the assignments land on the builder's model
    // and the asserts read them from there.
    extension.invokeMethod("setModel", builder);
    extension.invokeMethod("assignMoves", solution);

    // Verify results
    Assert.assertTrue(builder.move(0).isAssigned());
    // assertSame checks identity: the assignment must point at the builder's own crane object.
    Assert.assertSame(builder.crane(0), builder.move(0).getAssignment().getCrane());
  }

  /**
   * Crane 0 has no assignment in the middle timeslot; both of its assignments must still be kept in time order.
   */
  @Test
  public void testAssignMovesSkipsTimeslot() {
    // Given: a problem with 3 moves assigned
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    // Move 0 is assigned to crane 0 in slot 0. Move 1 is assigned to crane 0 in slot 2. Move 2 is assigned to crane 1
    // in slot 1 (that is, the slot with no other assignments).
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A2", 1, 1));
    addIntrastackMoves(builder, 3);
    final RiseTestShell shell = createTestShell(builder);
    final CraneAssignmentDv dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();
    dv.assign(0, 0, 0);
    // Crane 0 has nothing in slot 1. Its list must still hold move 0 then move 1, in slot order.
    dv.assign(1, 0, 2);
    dv.assign(2, 1, 1);
    final Solution solution = shell.buildSolution(dv);

    final GroovyHelper extension = GroovyHelper.create(SEQUENCER_SOLVE_STRATEGY_PATH);
    extension.invokeMethod("setModel", builder);
    extension.invokeMethod("assignMoves", solution);

    // Verify results
    final List<IRtgAssignment> assignments = builder.crane(0).getAssignments();
    // Two, not three: the empty slot adds no entry to crane 0's list.
    Assert.assertEquals(2, assignments.size());
    Assert.assertSame(builder.move(0), assignments.get(0).getMove());
    Assert.assertSame(builder.move(1), assignments.get(1).getMove());
  }

  /**
   * Test RISE behavior when there are moves present but no cranes are present. RISE should abort.
   */
  @Test
  public void testModelWithZeroCranes() {
    // The expectation is registered before the run so the WARN logged during the run is matched.
    _loggers.expect(BaseRtgSequencerSolveStrategy.class).withMessage("no cranes present in model, scheduling cannot proceed", Level.WARN);
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    addIntrastackMoves(builder, 2);
    harness().writeModel(builder);

    final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    // With no cranes the run aborts, and the returned model carries no moves even though two were
    // written.
    Assert.assertTrue(results.getModel().getMoves().isEmpty());
  }

  /**
   * The Dispatch test works like this:
   * 1) create one intra-stack move
   * 2) run dispatch
   * 3) run the sequencer
   * 4) verify that the crane has the ongoing move assignment.
   */
  @Test
  public void testOneOngoingMove() {
    // The logger is lowered before the expectation so the message below is not filtered out by
    // level.
    _loggers.setLevel(BaseRtgSequencerSolveStrategy.class, Level.DEBUG);
    // After dispatch the only move is ongoing, so the sequencer has nothing left to schedule and
    // logs this.
    _loggers.expect(BaseRtgSequencerSolveStrategy.class).withMessage("no moves, scheduling is not required");
    final RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);

    harness().writeModel(builder);
    // Dispatch must run before the sequencer, because it turns the move into the crane's current
    // assignment, which the check below expects.
    runRtgDispatcher().assertOneDispatchSuccess();
    final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    Assert.assertNotNull(results.getOnlyCrane().getCurrentAssignment());
  }

  /**
   * Results in a crane that has one ongoing move and one assigned move (2 total moves).
   */
  @Test
  public void testOneOngoingMoveAndOneOtherMove() {
    final RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
    harness().writeModel(builder);
    runRtgDispatcher().assertOneDispatchSuccess();
    final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    Assert.assertNotNull(results.getOnlyCrane().getCurrentAssignment());
    // Of the two moves, one is ongoing after dispatch, so only the other appears in the assignment
    // list.
    Assert.assertEquals(1, results.getOnlyCrane().getAssignments().size());
  }

  /**
   * Test RISE run history is recording sequencer run records.
   */
  @Test
  public void testRiseSequencerRunHistoryRecording() {
    final RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
    harness().writeModel(builder);
    runRtgDispatcher().assertOneDispatchSuccess();
    final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    Assert.assertNotNull(results.getOnlyCrane().getCurrentAssignment());
    Assert.assertEquals(1, results.getOnlyCrane().getAssignments().size());
    // Counted in its own session after the run; exactly one record is expected for the single
    // sequencer run.
    session().openAndRun(() -> Assert.assertEquals("Unexpected number of records in optimization results", 1,
                                                   OptimizationTestUtils.getOptimizationResults().size()));
  }

  /**
   * Some moves may be missing.  They must not cause a dereference of a null pointer.
   */
  @Test
  public void testAssignMovesSomeMovesMissing() {
    // Given: a problem with 1 move assigned
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
    addIntrastackMoves(builder, 3);
    final RiseTestShell shell = createTestShell(builder);
    final CraneAssignmentDv dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();
    // Only move 0 is in the solution. Moves 1 and 2 must come out with a null assignment instead
    // of throwing.
    dv.assign(0, 0, 0);
    final Solution solution = shell.buildSolution(dv);

    // Then: the solution assigns the crane to the move

    final GroovyHelper extension =
        GroovyHelper.create(SEQUENCER_SOLVE_STRATEGY_PATH);
    extension.invokeMethod("setModel", builder);
    extension.invokeMethod("assignMoves", solution);

    // Verify results
    builder.crane(0).getAssignments();
    Assert.assertNotNull(builder.move(0).getAssignment());
    Assert.assertNull(builder.move(1).getAssignment());
    Assert.assertNull(builder.move(2).getAssignment());

  }

  // ----------------------------------------------------
  void addIntrastackMoves(final RtgModelBuilder inBuilder, final int inHowMany) {
    // At most four moves are supported
    Assert.assertTrue(inHowMany <= 4);
    // Rejects more than four moves up front; zero creates none.
    for (int i = 1; i <= inHowMany; i++) {
      inBuilder.createIntrastackMove().from(inBuilder.coordinate("A1", 1, inHowMany, 1)).to(inBuilder.coordinate("A1", 2, inHowMany, 1));
    }
  }

  /**
   * Overrides the RtgMixin run to add the Groovy strategy path.
   */
  @Override
  public RtgSequencerResults runRtgSequencer(final String inLaneName) {
    // Invalidated and rebuilt before each run so the sequencer sees the model the test just wrote.
    invalidateLiveDataCache();
    rebuildLiveDataCache();

    final IProblemSolverClient client =
        RtgTestUtils.buildRtgSequencer().setConfigProvider(RtgTestUtils.getRtgSequencerConfigForTests())
                           .setSolveStrategyFromPath(SEQUENCER_SOLVE_STRATEGY_PATH)
                           .setUserContext(harness().getUserForYard())
                           .setSolveContext(RtgMixin.createRtgSequencerSolveContext(inLaneName))
                           .buildClientAndStart();
    // Blocks until the solve finishes. Futures.getUnchecked rethrows a failed solve as an
    // unchecked exception, which fails the test.
    final ISolveStatusEvent solveStatusEvent = (ISolveStatusEvent) Futures.getUnchecked(client);
    return new RtgSequencerResults(solveStatusEvent, client.getProblemSolver());
  }
}
