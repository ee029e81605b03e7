/*
 * Tests the ready-move measure. Two tests check that the bounds run from 0 to the crane count. Two
 * others run a full search with one crane and two moves, and expect the move that is ready to get
 * time slot 0 and the move whose truck is in transit to get slot 1. Those two tests depend on the
 * whole search result, not on this measure alone.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.BaseRiseTest;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.search.future.SearchResult;

import org.junit.Assert;
import org.junit.Test;

public class ReadyMoveMeasureSaTestSuite extends BaseRiseTest implements YardCraneOptimizationMixin {
  @Test
  public void testBoundsOneCrane() {
    // This builder holds no crane of its own; each test adds its cranes explicitly.
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    ReadyMoveMeasure measure = new ReadyMoveMeasure(problemData);
    Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0);
    Assert.assertEquals(1.0, measure.getSuggestedUpperBound(), 0); // one crane ready
  }

  @Test
  public void testBoundsTwoCranes() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    ReadyMoveMeasure measure = new ReadyMoveMeasure(problemData);
    Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0);
    Assert.assertEquals(2.0, measure.getSuggestedUpperBound(), 0); // two cranes each ready
  }

  @Test
  public void testReadyMoveWithTruck() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 2, 1));
    // The truck has arrived at the transfer coordinate and is ready for transfer.
    IRtgMove readyMove = builder.createInboundMove().to(builder.coordinate("A1", 9, 1, 1)).from(builder.coordinate("T1", 9, 1, 1)).withTruckArrivedAt(builder.coordinate("T1", 9, 1, 1)).withTruckReadyForTransfer();
    // This truck is still in transit, so the move is the one expected second.
    IRtgMove transitMove = builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 1)).from(builder.coordinate("T1", 1, 1, 1)).withTruckInTransit();
    RiseTestShell shell = createTestShell(builder);
    // The outcome depends on every objective the search uses.
    SearchResult searchResult = runSearch(shell);
    CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
    // The assignment is looked up by the move's index in the decision variable.
    int readyMoveSlot = dv.getAssignment(readyMove.getIndex()).getAssignedTimeSlot();
    Assert.assertEquals("Move with truck arrived should be done first", 0, readyMoveSlot);
    int transitMoveSlot = dv.getAssignment(transitMove.getIndex()).getAssignedTimeSlot();
    Assert.assertEquals("Move with truck in transit should be done second", 1, transitMoveSlot);
  }

  @Test
  public void testReadyIntrastackMove() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 2, 1));
    // This intrastack move has no truck; the test expects it to be treated as ready.
    IRtgMove readyMove = builder.createIntrastackMove().to(builder.coordinate("A1", 9, 1, 1)).from(builder.coordinate("A1", 9, 2, 1));
    IRtgMove transitMove = builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 1)).from(builder.coordinate("T1", 1, 1, 1)).withTruckInTransit();
    RiseTestShell shell = createTestShell(builder);
    SearchResult searchResult = runSearch(shell);
    CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
    // Slot 0 is expected for the intrastack move, ahead of the move with the truck in transit.
    int readyMoveSlot = dv.getAssignment(readyMove.getIndex()).getAssignedTimeSlot();
    Assert.assertEquals("Move with truck arrived should be done first", 0, readyMoveSlot);
    int transitMoveSlot = dv.getAssignment(transitMove.getIndex()).getAssignedTimeSlot();
    Assert.assertEquals("Move with truck in transit should be done second", 1, transitMoveSlot);
  }
}
