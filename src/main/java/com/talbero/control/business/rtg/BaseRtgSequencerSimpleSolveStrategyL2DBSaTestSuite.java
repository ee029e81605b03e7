/*
 * Tests for the RTG sequencer. Each test builds a small lane-A yard model with RtgModelBuilder,
 * calls executeStrategy to write the model through the harness and run the sequencer for that
 * lane, then checks the sequence numbers in the results, looked up by each move builder's
 * container id. All moves, cranes and containers must be added before executeStrategy, because the
 * written model is whatever the builder holds at that moment. Two private helpers cover inbound
 * and outbound truck-timing scenarios, driven by nullable arrival offsets and an expected-order
 * flag.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

/**
 * Gets harness() and runRtgSequencer(...) from its supertypes; each test builds a fresh builder,
 * so no model state is shared between tests.
 */
public class BaseRtgSequencerSimpleSolveStrategyL2DBSaTestSuite extends BaseN4Test implements RtgMixin {
  @Test
  public void testTwoYardIntraMoves() {
    RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
    // The crane's last known stack uses the same first three arguments as move1's source, and
    // move1 is expected to be sequenced first.
    theBuilder.createCrane().coveringEntireLane().withLastKnownPosition(theBuilder.stack("A1", 1, 1));

    RtgModelBuilder.RtgMoveBuilder theMove1 = theBuilder.createIntrastackMove()
            .from(theBuilder.coordinate("A1", 1, 1, 1)).to(theBuilder.coordinate("A1", 1, 2, 1)).withMoveKind(WiMoveKindEnum.YardMove);
    RtgModelBuilder.RtgMoveBuilder theMove2 = theBuilder.createIntrastackMove()
            .from(theBuilder.coordinate("A1", 3, 1, 1)).to(theBuilder.coordinate("A1", 3, 2, 1)).withMoveKind(WiMoveKindEnum.YardMove);
    RtgSequencerResults theResultsBasicCase = executeStrategy(theBuilder);

    Assert.assertEquals("testTwoYardIntraMoves", 1L, theResultsBasicCase.getMoveForContainer(theMove1.getContainerId()).getAssignment().getSequence());
    Assert.assertEquals("testTwoYardIntraMoves", 2L, theResultsBasicCase.getMoveForContainer(theMove2.getContainerId()).getAssignment().getSequence());
  }

  /**
   * Both moves are yard moves at the same tier; the move marked for priority is expected to be sequenced first.
   */
  @Test
  public void testTwoYardIntraMovesOneMarkedForPriorityFetch() {
    RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
    theBuilder.createCrane().coveringEntireLane();

    RtgModelBuilder.RtgMoveBuilder theMove1 = theBuilder.createIntrastackMove()
            .from(theBuilder.coordinate("A1", 1, 1, 1)).to(theBuilder.coordinate("A1", 2, 1, 1)).withMoveKind(WiMoveKindEnum.YardMove);
    RtgModelBuilder.RtgMoveBuilder theMove2 = theBuilder.createIntrastackMove()
            .from(theBuilder.coordinate("A1", 1, 2, 1)).to(theBuilder.coordinate("A1", 2, 1, 1)).withMoveKind(WiMoveKindEnum.YardMove)
            .withMarkedForPriority();
    RtgSequencerResults theResultsBasicCase = executeStrategy(theBuilder);

    // Move1 was created first, yet it is expected at sequence 2 because only move2 carries the
    // priority flag.
    Assert.assertEquals("testTwoYardIntraMoves", 2L, theResultsBasicCase.getMoveForContainer(theMove1.getContainerId()).getAssignment().getSequence());
    Assert.assertEquals("testTwoYardIntraMoves", 1L, theResultsBasicCase.getMoveForContainer(theMove2.getContainerId()).getAssignment().getSequence());
  }

  @Test
  public void testOneYardIntraMoveOverstowedByCntr() {
    RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
    theBuilder.createCrane().coveringEntireLane();

    RtgModelBuilder.RtgMoveBuilder theMove1 = theBuilder.createIntrastackMove()
            .from(theBuilder.coordinate("A1", 1, 1, 1)).to(theBuilder.coordinate("A1", 2, 1, 1)).withMoveKind(WiMoveKindEnum.YardMove);
    // Places a container at move1's source coordinate with last argument 2 instead of 1; the
    // assertion expects move1 at sequence 2, so the sequencer must order something ahead of it.
    theBuilder.createContainer(theBuilder.coordinate("A1", 1, 1, 2));
    RtgSequencerResults theResults = executeStrategy(theBuilder);
    // The returned move list is not used; the check goes through getMoveForContainer.
    theResults.getModel().getMoves();
    Assert.assertEquals("testOneYardIntraMoveOverstowedByCntr", 2L, theResults.getMoveForContainer(theMove1.getContainerId()).getAssignment().getSequence());
  }

  @Test
  public void testTwoYardInboundMoves1() throws Exception {
    // Truck 1 arrived 1 minute ago and truck 2 arrived 7 minutes ago, so truck 2 was there longer;
    // with false the helper expects compare to return 1 and move2 to get sequence 1.
    assertTwoYardInboundMovesScenario(1L, 7L, false);
  }

  @Test
  public void testTwoYardInboundMoves2() throws Exception {
    // With only truck 1 given an arrival, the helper takes its else-branch, which does not read
    // the boolean and only checks that two moves exist.
    assertTwoYardInboundMovesScenario(3L, null, false);
  }

  @Test
  public void testTwoYardInboundMoves3() throws Exception {
    // Neither truck has an arrival, so the helper also requires the preferred-sequence map to be
    // empty.
    assertTwoYardInboundMovesScenario(null, null, false);
  }

  /**
   * Arrival offsets are in minutes before the builder's "now"; null leaves that move without a
   * truck arrival. The order checks run only when both offsets are non-null.
   */
  private void assertTwoYardInboundMovesScenario(Long inTt1ArrivalDelta, Long inTt2ArrivalDelta, boolean inExpectMove1ToBeFirst)
          throws Exception {
    RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
    theBuilder.createCrane().coveringEntireLane();
    RtgModelBuilder.RtgMoveBuilder theMove1 = theBuilder.createInboundMove()
            .from(theBuilder.coordinate("T1", 1, 1, 1)).to(theBuilder.coordinate("A1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.YardMove);

    if (inTt1ArrivalDelta != null) {
      theMove1 = theMove1.withTruckArrivedAt(theBuilder.coordinate("T1", 1, 1, 1), theBuilder.nowMinus(inTt1ArrivalDelta, TimeUnit.MINUTES));
    }

    RtgModelBuilder.RtgMoveBuilder theMove2 = theBuilder.createInboundMove().from(theBuilder.coordinate("T1", 2, 1, 1))
            .to(theBuilder.coordinate("A1", 1, 2, 2)).withMoveKind(WiMoveKindEnum.YardMove);

    if (inTt2ArrivalDelta != null) {
      theMove2 = theMove2.withTruckArrivedAt(theBuilder.coordinate("T1", 2, 1, 1), theBuilder.nowMinus(inTt2ArrivalDelta, TimeUnit.MINUTES));
    }

    RtgSequencerResults theResults = executeStrategy(theBuilder);
    List<IRtgMove> theMoves = theResults.getModel().getMoves();

    // Only when both trucks have arrived does the model need the "order internal moves by truck
    // arrival" preferred sequence; its compare must return -1 when move1 goes first and 1 when
    // move2 does.
    if (inTt1ArrivalDelta != null && inTt2ArrivalDelta != null) {
      Assert.assertTrue("No preferred sequences found.", !theResults.getModel().getPreferredSequences().isEmpty());
      Assert.assertTrue("Expected preferred sequence not found.",
              theResults.getModel().getPreferredSequences().containsKey("order internal moves by truck arrival"));

      PreferredSequence theTruckArrivalPreferredSequence = theResults.getModel().getPreferredSequences().get("order internal moves by truck arrival");
      IRtgMove theFirstMove = theResults.getMoveForContainer(theMove1.getContainerId());
      IRtgMove theSecondMove = theResults.getMoveForContainer(theMove2.getContainerId());

      if (inExpectMove1ToBeFirst) {
        Assert.assertEquals("Preferred sequence order is incorrect", -1L,
                theTruckArrivalPreferredSequence.compare(theFirstMove, theSecondMove));
      } else {
        Assert.assertEquals("Preferred sequence order is incorrect", 1L,
                theTruckArrivalPreferredSequence.compare(theFirstMove, theSecondMove));
      }

      Assert.assertEquals("assertTwoYardInboundMovesScenario", (inExpectMove1ToBeFirst ? 1 : 2),
              theResults.getMoveForContainer(theMove1.getContainerId()).getAssignment().getSequence());
      Assert.assertEquals("assertTwoYardInboundMovesScenario", (inExpectMove1ToBeFirst ? 2 : 1),
              theResults.getMoveForContainer(theMove2.getContainerId()).getAssignment().getSequence());
    } else {
      // If exactly one offset is null, nothing is asserted about preferred sequences and only the
      // move count is checked.
      if (inTt1ArrivalDelta == null && inTt2ArrivalDelta == null) {
        Assert.assertFalse("Unexpected preferred sequence found.",
                !theResults.getModel().getPreferredSequences().isEmpty());
      }
      Assert.assertEquals("assertTwoYardInboundMovesScenario", 2L, theMoves.size());
    }
  }

  @Test
  public void testTwoYardOutboundMoves1() throws Exception {
    // Move1's source gets the higher last coordinate argument; truck 1 arrived 1 second ago and
    // truck 2 arrived 3 seconds ago, and move1 is still expected first.
    assertTwoYardOutboundMovesScenario(1L, 3L, true, TwoMovePrecedenceScenario.MOVE1_MUST_PRECEDE_MOVE2);
  }

  @Test
  public void testTwoYardOutboundMoves2() throws Exception {
    // Same timings with the coordinate arguments swapped, so move2 is expected first.
    assertTwoYardOutboundMovesScenario(1L, 3L, false, TwoMovePrecedenceScenario.MOVE2_MUST_PRECEDE_MOVE1);
  }

  @Test
  public void testTwoYardOutboundMoves3() throws Exception {
    // Move2 sits in a different cell, and move1, whose truck arrived earlier (3 seconds ago
    // against 1), is expected first.
    assertTwoYardOutboundMovesScenario(3L, 1L, true, TwoMovePrecedenceScenario.MOVES_INDEPENDENT);
  }

  @Test
  public void testTwoYardOutboundMoves4() throws Exception {
    // Truck 2 is in transit; move2 is expected first.
    assertTwoYardOutboundMovesScenario(3L, null, false, TwoMovePrecedenceScenario.MOVE2_MUST_PRECEDE_MOVE1);
  }

  @Test
  public void testTwoYardOutboundMoves5() throws Exception {
    assertTwoYardOutboundMovesScenario(3L, null, true, TwoMovePrecedenceScenario.MOVE1_MUST_PRECEDE_MOVE2);
  }

  @Test
  public void testTwoYardOutboundMoves6() throws Exception {
    // Truck 1 is in transit and the sources are in different cells; move2, whose truck has
    // arrived, is expected first.
    assertTwoYardOutboundMovesScenario(null, 3L, false, TwoMovePrecedenceScenario.MOVES_INDEPENDENT);
  }

  @Test
  public void testTwoYardOutboundMoves7() throws Exception {
    // Both trucks are in transit; move2 is expected first.
    assertTwoYardOutboundMovesScenario(null, null, false, TwoMovePrecedenceScenario.MOVE2_MUST_PRECEDE_MOVE1);
  }

  @Test
  public void testTwoInboundMovesForDifferentCranes() {
    RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
    // One crane per block, so the two moves below land under different cranes.
    theBuilder.createCrane().coveringEntireBlock("A1");
    theBuilder.createCrane().coveringEntireBlock("A2");

    IRtgMove theMoveA = theBuilder.createInboundMove()
            .to(theBuilder.coordinate("A1", 1, 1, 1)).from(theBuilder.coordinate("T1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.VeslDisch).withTruckArrivedAt(theBuilder.coordinate("T1", 1, 1, 1));

    // The twin carry is tied to the move created just before it; the test requires that the
    // precedence model holds at least one relation and that moveA gets sequence 1.
    theBuilder.createTwinCarryWithPrevious()
            .to(theBuilder.coordinate("A2", 1, 1, 1)).from(theBuilder.coordinate("T2", 1, 1, 1));
    RtgSequencerResults theResults = executeStrategy(theBuilder);
    Assert.assertFalse("expecting a precedence relationship", theResults.getModel().getPrecedenceModel().getAllRelations().isEmpty());
    theResults.assertMoveCount(2);
    Assert.assertEquals("unexpected sequence", 1L, theResults.getMoveForContainer(theMoveA.getContainerId()).getAssignment().getSequence());
  }

  private void assertTwoYardOutboundMovesScenario(Long inTt1ArrivalDelta, Long inTt2ArrivalDelta, boolean inExpectMove1ToBeFirst, TwoMovePrecedenceScenario inPrecedenceScenario)
          throws Exception {

    // The scenario sets the source coordinates. MOVE1_MUST_PRECEDE_MOVE2 gives move1 last argument
    // 2 and move2 last argument 1, both in cell 1. MOVE2_MUST_PRECEDE_MOVE1 gives 1 and 2 in cell
    // 1. MOVES_INDEPENDENT gives 1 and 2 but puts move2 in cell 2.
    int theMove1YardTier = TwoMovePrecedenceScenario.MOVE1_MUST_PRECEDE_MOVE2.equals(inPrecedenceScenario) ? 2 : 1;
    int theMove2YardTier = TwoMovePrecedenceScenario.MOVE1_MUST_PRECEDE_MOVE2.equals(inPrecedenceScenario) ? 1 : 2;
    int theMove2Cell = TwoMovePrecedenceScenario.MOVES_INDEPENDENT.equals(inPrecedenceScenario) ? 2 : 1;

    RtgModelBuilder theBuilder = RtgModelFactory.newBuilderForLaneA();
    theBuilder.createCrane().coveringEntireLane();
    RtgModelBuilder.RtgMoveBuilder theMove1 = theBuilder.createOutboundMove()
            .from(theBuilder.coordinate("A1", 1, 1, theMove1YardTier)).to(theBuilder.coordinate("T1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.YardMove);
    // Outbound offsets are in seconds, unlike the inbound helper; null marks that truck as in
    // transit instead of leaving it unset.
    if (inTt1ArrivalDelta != null) {
      theMove1 = theMove1.withTruckArrivedAt(theBuilder.coordinate("T1", 1, 1, 1), theBuilder.nowMinus(inTt1ArrivalDelta, TimeUnit.SECONDS));
    } else {
      theMove1 = theMove1.withTruckInTransit();
    }

    RtgModelBuilder.RtgMoveBuilder theMove2 = theBuilder.createOutboundMove()
            .from(theBuilder.coordinate("A1", 1, theMove2Cell, theMove2YardTier)).to(theBuilder.coordinate("T1", 2, 1, 1)).withMoveKind(WiMoveKindEnum.YardMove);

    if (inTt2ArrivalDelta != null) {
      theMove2 = theMove2.withTruckArrivedAt(theBuilder.coordinate("T1", 2, 1, 1), theBuilder.nowMinus(inTt2ArrivalDelta, TimeUnit.SECONDS));
    } else {
      theMove2 = theMove2.withTruckInTransit();
    }

    RtgSequencerResults theResults = executeStrategy(theBuilder);
    // The returned move list is not used.
    theResults.getModel().getMoves();

    // Expected values are computed from the flag: true means move1 gets 1 and move2 gets 2, false
    // swaps them.
    Assert.assertEquals("assertTwoYardOutboundMovesScenario", (inExpectMove1ToBeFirst ? 1 : 2),
            theResults.getMoveForContainer(theMove1.getContainerId()).getAssignment().getSequence());
    Assert.assertEquals("assertTwoYardOutboundMovesScenario", (inExpectMove1ToBeFirst ? 2 : 1),
            theResults.getMoveForContainer(theMove2.getContainerId()).getAssignment().getSequence());
  }

  /**
   * The model must be written before the sequencer runs, because the run is addressed only by lane
   * name and reads what the harness stored.
   */
  private RtgSequencerResults executeStrategy(RtgModelBuilder inBuilder) {
    harness().writeModel(inBuilder);
    return runRtgSequencer(inBuilder.getLaneName());
  }
}
