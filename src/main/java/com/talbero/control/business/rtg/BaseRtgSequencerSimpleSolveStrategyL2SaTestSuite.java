/*
 * Tests the RTG sequencer's simple solve strategy by building small lane models and checking how
 * it orders or assigns container moves. Each test creates a fresh RtgModelBuilder with one or more
 * cranes and inbound, outbound or intrastack moves. These moves carry yard and truck coordinates,
 * truck arrival times or in-transit status, and precedence edges added as
 * addPrecedenceRelation(first, second). The test then either runs the whole strategy through
 * executeStrategy or calls pickNext on a set of candidate moves. Assertions read each move's
 * assigned sequence number, whether it was assigned at all, or which candidate pickNext ranks
 * first. PathOverlapPrioritiesBuilderSetup builds one shared seven-move layout that three tests
 * reuse.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

/**
 * ION/L2 Simple solve algorithm - Test Suite.
 */
public class BaseRtgSequencerSimpleSolveStrategyL2SaTestSuite extends BaseN4Test implements RtgSequencerSimpleSolveStrategyMixin {

  /**
   * Edge label passed to addPrecedenceRelation for every precedence edge in this suite except the
   * two inbound-crane tests, which use "TRUCK_SEQ".
   */
  private static final String RELATION_TYPE = "PRECEDES";
  /**
   * Used only by testComplexDependenciesTwoStacks, to log every move before and after solving.
   */
  private static final Logger LOGGER = Logger.getLogger(BaseRtgSequencerSimpleSolveStrategyL2SaTestSuite.class);

  /**
   * Simple hard-coded test scenario with two intra-stack yard moves.
   */
  @Test
  public void testTwoYardIntraMoves() {
    // A single crane covering the whole lane receives both moves, so their sequence numbers form
    // one series starting at 1.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    // Both intrastack moves target the same slot, A1 bay 2 cell 1 tier 1, from two different cells
    // of bay 1.
    final RtgModelBuilder.RtgMoveBuilder moveA = builder.createIntrastackMove()
                                                        .from(builder.coordinate("A1", 1, 1, 1))

                                                        .to(builder.coordinate("A1", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove);

    // Like moveA, moveB has no truck time and no precedence edge, so the two moves differ only in
    // their source cell.
    final RtgModelBuilder.RtgMoveBuilder moveB = builder.createIntrastackMove()
                                                        .from(builder.coordinate("A1", 1, 2, 1))

                                                        .to(builder.coordinate("A1", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove);

    // The move list is shuffled before solving, so the assertions check each move's own sequence
    // and never a list position.
    builder.shuffleMovesList();

    // executeStrategy writes an assignment into each move builder, which the assertions read back
    // through getAssignment.
    executeStrategy(builder);

    // With no precedence or arrival data to separate them, the expected order is A as 1 and B as
    // 2.
    Assert.assertEquals("testTwoYardIntraMoves", 1, moveA.getAssignment().getSequence());
    Assert.assertEquals("testTwoYardIntraMoves", 2, moveB.getAssignment().getSequence());
  }

  /**
   * Two inbound moves go to different cells of block A1 with no precedence edge, so only the truck
   * states decide their order.
   */
  @Test
  public void testTwoYardInboundMoves() {
    // Negated for the cases where moveB is expected to be sequenced first.
    boolean expectMoveAToBeFirst = true;

    // Deltas are minutes before now. With (3, 1), A's truck arrived 3 minutes ago and B's 1 minute
    // ago, so A waited longer and is expected at sequence 1.
    assertTwoYardInboundMovesScenario(3L, 1L, expectMoveAToBeFirst);
    // Mirror case: B's truck arrived earlier, so B is expected at sequence 1.
    assertTwoYardInboundMovesScenario(1L, 3L, !expectMoveAToBeFirst);
    // An arrived truck is expected ahead of one still in transit, so A comes first here.
    assertTwoYardInboundMovesScenario(3L, null, expectMoveAToBeFirst);
    // Mirror case: only B's truck has arrived, so B is expected first.
    assertTwoYardInboundMovesScenario(null, 3L, !expectMoveAToBeFirst);
    // With no arrival time on either side, the test still expects A at sequence 1.
    assertTwoYardInboundMovesScenario(null, null, expectMoveAToBeFirst); // both trucks are in transit
  }

  /**
   * Tests the following scenario
   * - There are 2 inbound moves
   * - There are 2 cranes (crane A - block A1, crane B - block A2)
   * - Move A is in the block of crane A, move B is NOT in the block of crane A
   * - Tested objective - move A should be assigned, move B should NOT be assigned
   */
  @Test
  public void testTwoInboundMovesDifferentCranes() {
    // Two cranes each cover one block, so each move is in reach of exactly one crane.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    // The crane for block A1 is the only one that can take moveA.
    builder.createCrane().coveringEntireBlock("A1");
    // A crane does cover A2, yet moveB is still expected to stay unassigned.
    builder.createCrane().coveringEntireBlock("A2");

    // Move A is in block A1
    final IRtgMove moveA = builder.createInboundMove()
                                  .to(builder.coordinate("A1", 1, 1, 1))

                                  .from(builder.coordinate("T1", 1, 1, 1))

                                  .withMoveKind(WiMoveKindEnum.YardMove)

                                  .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

    // Move B is in block A2
    final IRtgMove moveB = builder.createTwinCarryWithPrevious()
                                  .to(builder.coordinate("A2", 1, 1, 1))

                                  .from(builder.coordinate("T2", 1, 1, 1));

    // The TRUCK_SEQ edge makes moveA, in block A1, a predecessor of moveB, in block A2.
    final PrecedenceModel<IRtgMove> precedenceModel = builder.getPrecedenceModel();
    // First argument precedes second: moveA must be done before the twin-carry moveB.
    precedenceModel.addPrecedenceRelation(moveA, moveB, "TRUCK_SEQ");

    // Both lists are shuffled, so the result cannot depend on the order in which moves or cranes
    // were created.
    builder.shuffleMovesList();
    builder.shuffleCranesList();

    executeStrategy(builder);
    // isAssigned checks only whether any crane took the move, not its sequence number.
    Assert.assertTrue("Move A is not assigned", moveA.isAssigned());
    // moveB has no move kind and no truck arrival of its own; it is the twin carry that follows
    // moveA.
    Assert.assertFalse("Move B is assigned", moveB.isAssigned());
  }

  /**
   * See testTwoInboundMovesDifferentCranes doc
   * Add 2 more inbound moves to the picture and validate the moves are still assigned correctly
   */
  @Test
  public void testFourInboundMovesTwoCranes() {
    // Same two-crane, two-block layout as testTwoInboundMovesDifferentCranes.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireBlock("A1");
    builder.createCrane().coveringEntireBlock("A2");

    // Move A is in block A1
    final IRtgMove moveA = builder.createInboundMove()
                                  .to(builder.coordinate("A1", 1, 1, 1))

                                  .from(builder.coordinate("T1", 1, 1, 1))

                                  .withMoveKind(WiMoveKindEnum.YardMove)

                                  .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

    // Move B is in block A2
    final IRtgMove moveB = builder.createTwinCarryWithPrevious()
                                  .to(builder.coordinate("A2", 1, 1, 1))

                                  .from(builder.coordinate("T2", 1, 1, 1));

    // Move C is in block A1
    final IRtgMove moveC = builder.createInboundMove()
                                  .to(builder.coordinate("A1", 5, 1, 1))

                                  .from(builder.coordinate("T1", 5, 1, 1))

                                  .withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));

    // moveD lies in block A2 like moveB but has its own arrived truck and no predecessor.
    final IRtgMove moveD = builder.createInboundMove()
                                  .to(builder.coordinate("A2", 5, 1, 1))

                                  .from(builder.coordinate("T2", 5, 1, 1))

                                  .withTruckArrivedAt(builder.coordinate("T2", 5, 1, 1));

    // The only edge links moveA to moveB; moveC and moveD are unconstrained.
    final PrecedenceModel<IRtgMove> precedenceModel = builder.getPrecedenceModel();
    precedenceModel.addPrecedenceRelation(moveA, moveB, "TRUCK_SEQ");

    // Shuffling moves and cranes checks that the extra moves do not change the A/B outcome under
    // any ordering.
    builder.shuffleMovesList();
    builder.shuffleCranesList();

    executeStrategy(builder);
    Assert.assertTrue("Move A is not assigned", moveA.isAssigned());
    Assert.assertFalse("Move B is assigned", moveB.isAssigned());
    // moveC shares block A1 with moveA and is expected to be assigned alongside it.
    Assert.assertTrue("Move C is not assigned", moveC.isAssigned());
    // moveD is expected to be assigned even though moveB in the same block is not, so the A2 crane
    // does take work.
    Assert.assertTrue("Move D is not assigned", moveD.isAssigned());
  }

  /**
   * Builds two inbound yard moves on one lane-wide crane, runs the strategy and checks which of
   * them gets sequence 1. A null delta means that move's truck is in transit; otherwise the delta
   * is minutes before now.
   */
  private void assertTwoYardInboundMovesScenario(Long inTt1ArrivalDelta,
                                                 Long inTt2ArrivalDelta,
                                                 boolean inExpectmoveAToBeFirst) {
    // A fresh builder per call keeps scenarios from sharing moves or assignments.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    // Not final because the truck state below reassigns the builder returned by the chain.
    RtgModelBuilder.RtgMoveBuilder moveA = builder.createInboundMove()
                                                  .from(builder.coordinate("T1", 1, 1, 1))

                                                  .to(builder.coordinate("A1", 1, 1, 1))

                                                  .withMoveKind(WiMoveKindEnum.YardMove);

    // A non-null delta records an arrival at the truck slot the move starts from; null selects
    // withTruckInTransit instead. Units here are MINUTES, while the outbound helper uses SECONDS.
    if (inTt1ArrivalDelta != null) {
      moveA = moveA.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1),
        builder.nowMinus(inTt1ArrivalDelta, TimeUnit.MINUTES));
    } else {
      moveA = moveA.withTruckInTransit();
    }

    // moveB goes to cell 2 of bay 1 while moveA goes to cell 1, and no precedence edge is added
    // between them.
    RtgModelBuilder.RtgMoveBuilder moveB = builder.createInboundMove()
                                                  .from(builder.coordinate("T1", 2, 1, 1))

                                                  .to(builder.coordinate("A1", 1, 2, 2))

                                                  .withMoveKind(WiMoveKindEnum.YardMove);

    if (inTt2ArrivalDelta != null) {
      moveB = moveB.withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
        builder.nowMinus(inTt2ArrivalDelta, TimeUnit.MINUTES));
    } else {
      moveB = moveB.withTruckInTransit();
    }

    builder.shuffleMovesList();

    // Runs after both truck states are set, since the strategy reads them when ordering.
    executeStrategy(builder);

    Assert.assertTrue("At least one preferred sequence expected.", builder.getPreferredSequences().isEmpty());

    // The two expected values are always 1 and 2 in opposite order, so exactly one move must come
    // first.
    Assert.assertEquals("assertTwoYardInboundMovesScenario", inExpectmoveAToBeFirst ? 1 : 2, moveA.getAssignment()
                                                                                            .getSequence());
    Assert.assertEquals("assertTwoYardInboundMovesScenario", inExpectmoveAToBeFirst ? 2 : 1, moveB.getAssignment()
                                                                                            .getSequence());
  }

  /**
   * Covers every mix of precedence scenario with arrived or in-transit trucks, checking when the
   * stacking edge wins over wait time.
   */
  @Test
  public void testTwoYardOutboundMoves() {
    // Negated for the calls where moveB must come first.
    boolean expectmoveAToBeFirst = true;

    // Deltas are seconds. B's truck waited longer (3 s against 1 s), but A sits on top of B, so
    // precedence puts A first.
    assertTwoYardOutboundMovesScenario(1L,
                                       3L,
                                       expectmoveAToBeFirst,
                                       TwoMovePrecedenceScenario.MOVE1_MUST_PRECEDE_MOVE2);
    // Reverse of the previous case: A waited longer, but B is on top, so B is expected first.
    assertTwoYardOutboundMovesScenario(3L,
                                       1L,
                                       !expectmoveAToBeFirst,
                                       TwoMovePrecedenceScenario.MOVE2_MUST_PRECEDE_MOVE1);
    // Arrival and precedence agree here, both favouring A.
    assertTwoYardOutboundMovesScenario(3L,
                                       1L,
                                       expectmoveAToBeFirst,
                                       TwoMovePrecedenceScenario.MOVE1_MUST_PRECEDE_MOVE2);
    // Arrival and precedence agree, both favouring B.
    assertTwoYardOutboundMovesScenario(1L,
                                       3L,
                                       !expectmoveAToBeFirst,
                                       TwoMovePrecedenceScenario.MOVE2_MUST_PRECEDE_MOVE1);
    // Different stacks and no edge, so wait time alone decides: A waited 3 s against B's 1 s, and
    // A is first.
    assertTwoYardOutboundMovesScenario(3L,
                                       1L,
                                       expectmoveAToBeFirst,
                                       TwoMovePrecedenceScenario.MOVES_INDEPENDENT);
    // Independent mirror: B waited longer and is expected first.
    assertTwoYardOutboundMovesScenario(1L,
                                       3L,
                                       !expectmoveAToBeFirst,
                                       TwoMovePrecedenceScenario.MOVES_INDEPENDENT);

    // null means the truck is still in transit
    assertTwoYardOutboundMovesScenario(null,
                                       3L,
                                       expectmoveAToBeFirst,
                                       TwoMovePrecedenceScenario.MOVE1_MUST_PRECEDE_MOVE2);
    // B's truck is still in transit, yet B sits on top of A and is expected first, so precedence
    // also overrides truck state.
    assertTwoYardOutboundMovesScenario(3L, null, !expectmoveAToBeFirst,
                                       TwoMovePrecedenceScenario.MOVE2_MUST_PRECEDE_MOVE1);
    // A is on top and its truck has arrived, so both factors favour A.
    assertTwoYardOutboundMovesScenario(3L, null, expectmoveAToBeFirst, TwoMovePrecedenceScenario
      .MOVE1_MUST_PRECEDE_MOVE2);
    // A's truck has arrived but B is on top, so B is expected first.
    assertTwoYardOutboundMovesScenario(null, 3L, !expectmoveAToBeFirst,
                                       TwoMovePrecedenceScenario.MOVE2_MUST_PRECEDE_MOVE1);
    // Independent stacks: only A's truck has arrived, so A is expected first.
    assertTwoYardOutboundMovesScenario(3L,
                                       null,
                                       expectmoveAToBeFirst,
                                       TwoMovePrecedenceScenario.MOVES_INDEPENDENT);
    // Independent stacks: only B's truck has arrived, so B is expected first.
    assertTwoYardOutboundMovesScenario(null,
                                       3L,
                                       !expectmoveAToBeFirst,
                                       TwoMovePrecedenceScenario.MOVES_INDEPENDENT);
    // With both trucks in transit, the stacking edge alone sets the order: A first.
    assertTwoYardOutboundMovesScenario(null,
                                       null,
                                       expectmoveAToBeFirst,
                                       TwoMovePrecedenceScenario.MOVE1_MUST_PRECEDE_MOVE2);
    // Both trucks in transit and B on top, so B is expected first.
    assertTwoYardOutboundMovesScenario(null,
                                       null,
                                       !expectmoveAToBeFirst,
                                       TwoMovePrecedenceScenario.MOVE2_MUST_PRECEDE_MOVE1);
    // No edge and no arrivals to compare; the test expects A first.
    assertTwoYardOutboundMovesScenario(null,
                                       null,
                                       expectmoveAToBeFirst,
                                       TwoMovePrecedenceScenario.MOVES_INDEPENDENT);
  }

  /**
   * Checks the sequence of two outbound moves for the given truck arrival deltas and precedence scenario.
   *
   * @param inTt1ArrivalDelta                time difference in seconds between current time and move A truck arrival
   * @param inTt2ArrivalDelta                time difference in seconds between current time and move B truck arrival
   * @param inExpectmoveAToBeFirst           true iff moveA should be sequenced first
   * @param inPrecedenceScenario             precedence between moveA and moveB
   */
  private void assertTwoYardOutboundMovesScenario(Long inTt1ArrivalDelta,
                                                  Long inTt2ArrivalDelta,
                                                  boolean inExpectmoveAToBeFirst,
                                                  TwoMovePrecedenceScenario inPrecedenceScenario) {
    // With MOVE1_MUST_PRECEDE_MOVE2, A is at tier 2 above B at tier 1 in the same cell. In every
    // other scenario A is at tier 1 and B at tier 2.
    final int moveAYardTier = TwoMovePrecedenceScenario.MOVE1_MUST_PRECEDE_MOVE2.equals(inPrecedenceScenario) ? 2 : 1;
    final int moveBYardTier = TwoMovePrecedenceScenario.MOVE1_MUST_PRECEDE_MOVE2.equals(inPrecedenceScenario) ? 1 : 2;
    // Only MOVES_INDEPENDENT moves B to cell 2, putting it on a different stack from A.
    final int moveBCell = TwoMovePrecedenceScenario.MOVES_INDEPENDENT.equals(inPrecedenceScenario) ? 2 : 1;

    // A single crane covers the lane, so the sequence numbers for both moves come from one series.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    RtgModelBuilder.RtgMoveBuilder moveA = builder.createOutboundMove()
                                                  .from(builder.coordinate("A1", 1, 1, moveAYardTier))

                                                  .to(builder.coordinate("T1", 1, 1, 1))

                                                  .withMoveKind(WiMoveKindEnum.YardMove);

    // null marks the truck as in transit; otherwise it arrived inTt1ArrivalDelta seconds before
    // now.
    if (inTt1ArrivalDelta != null) {
      moveA = moveA.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1),
        builder.nowMinus(inTt1ArrivalDelta, TimeUnit.SECONDS));
    } else {
      moveA = moveA.withTruckInTransit();
    }

    // Cell and tier come from the values derived above, which fixes whether B sits on, under or
    // beside A.
    RtgModelBuilder.RtgMoveBuilder moveB = builder.createOutboundMove()
                                                  .from(builder.coordinate("A1", 1, moveBCell, moveBYardTier))

                                                  .to(builder.coordinate("T1", 2, 1, 1))

                                                  .withMoveKind(WiMoveKindEnum.YardMove);
    // Same truck handling as moveA, applied to moveB with inTt2ArrivalDelta.
    if (inTt2ArrivalDelta != null) {
      moveB = moveB.withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
        builder.nowMinus(inTt2ArrivalDelta, TimeUnit.SECONDS));
    } else {
      moveB = moveB.withTruckInTransit();
    }

    // Adds the edge that matches the stacking set up above; the independent scenario gets no edge.
    setPrecedenceModelForTwoMoveCases(inPrecedenceScenario, builder, moveA, moveB);

    // Shuffled so the expected order cannot come from creation order.
    builder.shuffleMovesList();

    executeStrategy(builder);

    // Expected values swap with inExpectmoveAToBeFirst, so the pair is always {1, 2}.
    Assert.assertEquals("assertTwoYardOutboundMovesScenario", inExpectmoveAToBeFirst ? 1 : 2, moveA.getAssignment()
                                                                                              .getSequence());
    Assert.assertEquals("assertTwoYardOutboundMovesScenario", inExpectmoveAToBeFirst ? 2 : 1, moveB.getAssignment()
                                                                                             .getSequence());
  }

  /**
   * Adds MoveA and MoveB on the same stack or different stack
   * The ordering, thus the precedence model for MoveA and MoveB can be either MoveA must precede MoveB,
   * MoveB must precede MoveA , or the moves independent if they are on different stacks
   * @param inPrecedenceScenario scenario used for moveA and moveB
   * @param inBuilder builder who contains both the move A and the move B that have to be added to the graph
   * @param inMoveA first move to be added to the precedence model
   * @param inMoveB second move to be added to the precedence model
   */
  private static void setPrecedenceModelForTwoMoveCases(final TwoMovePrecedenceScenario inPrecedenceScenario,
                                                        final RtgModelBuilder inBuilder,
                                                        final RtgModelBuilder.RtgMoveBuilder inMoveA,
                                                        final RtgModelBuilder.RtgMoveBuilder inMoveB) {
    // Only the two ordered scenarios add an edge; MOVES_INDEPENDENT, or any other value, leaves
    // the precedence model unchanged.
    if (TwoMovePrecedenceScenario.MOVE1_MUST_PRECEDE_MOVE2.equals(inPrecedenceScenario)) {
      // Argument order sets direction: the first move must be done before the second.
      inBuilder.getPrecedenceModel().addPrecedenceRelation(inMoveA, inMoveB, RELATION_TYPE);
    } else if (TwoMovePrecedenceScenario.MOVE2_MUST_PRECEDE_MOVE1.equals(inPrecedenceScenario)) {
      // Arguments swapped so that moveB precedes moveA.
      inBuilder.getPrecedenceModel().addPrecedenceRelation(inMoveB, inMoveA, RELATION_TYPE);
    }
  }

  // Three moves on one stack
  // C -> A
  // C -> B
  // B -> A
  // Expected sequence is C-1, B-2, A-3
  @Test
  public void testComplexDependenciesOneStack() {
    // All three moves sit in bay 1 cell 1 at tiers 1, 2 and 3, so one lane-wide crane sequences
    // them as 1 to 3.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    // Move A on row (bay) 1, time now - 3
    final RtgModelBuilder.RtgMoveBuilder moveA = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 1, 1))

                                                        .to(builder.coordinate("T1", 1, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1),
                                                                            builder.nowMinus(3, TimeUnit.SECONDS));

    // Move B on row (bay) 1, time now - 5
    final RtgModelBuilder.RtgMoveBuilder moveB = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 1, 2))

                                                        .to(builder.coordinate("T1", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
                                                                            builder.nowMinus(5, TimeUnit.SECONDS));

    // Move C on row (bay) 1, time now - 1
    final RtgModelBuilder.RtgMoveBuilder moveC = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 1, 3))

                                                        .to(builder.coordinate("T1", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
                                                                            builder.nowMinus(1, TimeUnit.SECONDS));

    // C is the only move with no predecessor, so it must be first even though B's truck has waited
    // longer (5 s against C's 1 s).
    builder.getPrecedenceModel().addPrecedenceRelation(moveC, moveA, RELATION_TYPE);
    builder.getPrecedenceModel().addPrecedenceRelation(moveC, moveB, RELATION_TYPE);
    // This edge makes B precede A, turning the three edges into the single chain C, B, A.
    builder.getPrecedenceModel().addPrecedenceRelation(moveB, moveA, RELATION_TYPE);

    // Shuffling shows the chain alone fixes the result, whatever the list order.
    builder.shuffleMovesList();

    executeStrategy(builder);

    // Tier 1 move A has two predecessors and is expected last.
    Assert.assertEquals("testComplexDependenciesOneStack", 3, moveA.getAssignment().getSequence());
    Assert.assertEquals("testComplexDependenciesOneStack", 2, moveB.getAssignment().getSequence());
    Assert.assertEquals("testComplexDependenciesOneStack", 1, moveC.getAssignment().getSequence());
  }

  // Two stacks
  // B -> A
  // D -> C
  // Timings
  // A: now - 3
  // B: now - 7
  // C: now - 5
  // D: now - 1
  // Expected sequence is B-1, D-2, C-3, A-4
  @Test
  public void testComplexDependenciesTwoStacks() {
    // Two stacks in bay 1 of block A1: A under B in cell 1, and C under D in cell 2, all on one
    // crane.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    // Move A on row (bay) 1, time now - 3
    final RtgModelBuilder.RtgMoveBuilder moveA = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 1, 1))

                                                        .to(builder.coordinate("T1", 1, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1),
                                                                            builder.nowMinus(3, TimeUnit.SECONDS));

    // Move B on row (bay) 1, time now - 7
    final RtgModelBuilder.RtgMoveBuilder moveB = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 1, 2))

                                                        .to(builder.coordinate("T1", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
                                                                            builder.nowMinus(7, TimeUnit.SECONDS));

    // Move C on row (bay) 1, cell 2, time now - 5
    final RtgModelBuilder.RtgMoveBuilder moveC = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 2, 1))

                                                        .to(builder.coordinate("T1", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
                                                                            builder.nowMinus(5, TimeUnit.SECONDS));

    // Move D on row (bay) 1, cell 2, time now - 1
    final RtgModelBuilder.RtgMoveBuilder moveD = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 2, 2))

                                                        .to(builder.coordinate("T1", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
                                                                            builder.nowMinus(1, TimeUnit.SECONDS));

    // Each edge puts the upper move of a stack ahead of the move beneath it.
    builder.getPrecedenceModel().addPrecedenceRelation(moveD, moveC, RELATION_TYPE);
    builder.getPrecedenceModel().addPrecedenceRelation(moveB, moveA, RELATION_TYPE);

    // The move list is shuffled before solving, so only the edges and arrival times drive the
    // expected sequence.
    builder.shuffleMovesList();
    // Logs each move's state before solving, for comparison with the log after.
    builder.getMoves().stream().forEach(move -> LOGGER.info(move.toString()));
    executeStrategy(builder);
    // Logs the same moves again once assignments have been made.
    builder.getMoves().stream().forEach(move -> LOGGER.info(move.toString()));
    // A is last even though its truck (3 s ago) arrived before D's (1 s ago). The test expects D
    // at 2, ahead of A, because D uncovers C, which waited 5 s.
    Assert.assertEquals("testComplexDependenciesTwoStacks", 4, moveA.getAssignment().getSequence());
    // B starts with the longest wait (7 s) of the two free top moves, B and D, and is expected at
    // 1.
    Assert.assertEquals("testComplexDependenciesTwoStacks", 1, moveB.getAssignment().getSequence());
    Assert.assertEquals("testComplexDependenciesTwoStacks", 3, moveC.getAssignment().getSequence());
    Assert.assertEquals("testComplexDependenciesTwoStacks", 2, moveD.getAssignment().getSequence());
  }

  // Same setup as testComplexDependenciesTwoStacks; checks which of the two top moves pickNext returns first
  @Test
  public void testPickNext() {
    // Same four-move, two-stack setup as testComplexDependenciesTwoStacks.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    // Move A on row (bay) 1, time now - 3
    final RtgModelBuilder.RtgMoveBuilder moveA = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 1, 1))

                                                        .to(builder.coordinate("T1", 1, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1),
                                                                            builder.nowMinus(3, TimeUnit.SECONDS));

    // Move B on row (bay) 1, time now - 7
    final RtgModelBuilder.RtgMoveBuilder moveB = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 1, 2))

                                                        .to(builder.coordinate("T1", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
                                                                            builder.nowMinus(7, TimeUnit.SECONDS));

    // Move C on row (bay) 1, cell 2, time now - 5
    final RtgModelBuilder.RtgMoveBuilder moveC = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 2, 1))

                                                        .to(builder.coordinate("T1", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
                                                                            builder.nowMinus(5, TimeUnit.SECONDS));

    // Move D on row (bay) 1, cell 2, time now - 1
    final RtgModelBuilder.RtgMoveBuilder moveD = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 2, 2))

                                                        .to(builder.coordinate("T1", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
                                                                            builder.nowMinus(1, TimeUnit.SECONDS));

    // Same edges as the two-stack test: D before C and B before A.
    builder.getPrecedenceModel().addPrecedenceRelation(moveD, moveC, RELATION_TYPE);
    builder.getPrecedenceModel().addPrecedenceRelation(moveB, moveA, RELATION_TYPE);

    builder.shuffleMovesList();

    // Built directly so pickNext can be called without running a full assignment.
    final BaseRtgSequencerSimpleSolveStrategy solveStrategy = createMockedSimpleSolveStrategy(builder);

    // Passes only the free top moves, B and D, as candidates. The move builders are themselves
    // IRtgMove values, so they go straight into the list.
    final List<IRtgMove> nextMoves = solveStrategy.pickNext(
      builder.getPrecedenceModel().getGraph(),
      Arrays.asList(
        moveB,
        moveD
      )
    );
    // B has waited 7 s against D's 1 s, and the test expects B at the head of the returned list.
    Assert.assertEquals("testPickNext() - expected nextMoves[0] to be moveB", moveB, nextMoves.get(0));
  }

  /**
   * Path overlap - moveB and moveD both precede moveA.
   * pickNext is expected to return moveB first.
   */
  @Test
  public void testPickNextPathOverlap() {
    // B and D both sit above A, so A cannot be picked until both are done.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    // Move A on row (bay) 1, time now - 103
    final RtgModelBuilder.RtgMoveBuilder moveA = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 1, 1))

                                                        .to(builder.coordinate("T1", 1, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1),
                                                                            builder.nowMinus(103, TimeUnit.SECONDS));

    // Move B on row (bay) 1, time now - 7
    final RtgModelBuilder.RtgMoveBuilder moveB = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 1, 2))

                                                        .to(builder.coordinate("T1", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
                                                                            builder.nowMinus(7, TimeUnit.SECONDS));
    // Move D on row (bay) 1, cell 2, time now - 1
    final RtgModelBuilder.RtgMoveBuilder moveD = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 2, 2))

                                                        .to(builder.coordinate("T1", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
                                                                            builder.nowMinus(1, TimeUnit.SECONDS));

    // Both edges end at the same move A, so the two candidates' paths overlap at A.
    builder.getPrecedenceModel().addPrecedenceRelation(moveD, moveA, RELATION_TYPE);
    builder.getPrecedenceModel().addPrecedenceRelation(moveB, moveA, RELATION_TYPE);

    // Shuffling is kept, although pickNext below receives its candidates explicitly.
    builder.shuffleMovesList();

    final BaseRtgSequencerSimpleSolveStrategy solveStrategy = createMockedSimpleSolveStrategy(builder);

    // Only B and D are offered; A, with its 103 s wait, is blocked by both.
    final List<IRtgMove> nextMoves = solveStrategy.pickNext(
      builder.getPrecedenceModel().getGraph(),
      Arrays.asList(
        moveB,
        moveD
      )
    );
    // B is expected first; it waited 7 s against D's 1 s, and both lead to the same blocked move
    // A.
    Assert.assertEquals("testPickNextPathOverlap() - expected nextMoves[0] to be moveB", moveB, nextMoves.get(0));
  }

  // Same as testComplexDependenciesTwoStacks, only that the stacks are in different blocks
  // Expected result is stack 1 list A-2, B-1, containing moves from block A1
  // Expected result is stack 2 list C-2, D-1, containing moves from block A2
  @Test
  public void testComplexDependenciesTwoStacksInDiffBlocks() {
    // One crane per block, so each crane sequences only its own stack and numbering starts at 1
    // for each.
    final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    // This crane takes moves A and B from block A1.
    builder.createCrane().coveringEntireBlock("A1"); // First stack
    // This crane takes moves C and D from block A2.
    builder.createCrane().coveringEntireBlock("A2"); // Second stack

    // Move A on row (bay) 1, time now - 3
    final RtgModelBuilder.RtgMoveBuilder moveA = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 1, 1))

                                                        .to(builder.coordinate("T1", 1, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1),
                                                                            builder.nowMinus(3, TimeUnit.SECONDS));

    // Move B on row (bay) 1, time now - 7
    final RtgModelBuilder.RtgMoveBuilder moveB = builder.createOutboundMove()

                                                        .from(builder.coordinate("A1", 1, 1, 2))

                                                        .to(builder.coordinate("T1", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
                                                                            builder.nowMinus(7, TimeUnit.SECONDS));

    // Move C on row (bay) 1, cell 2, time now - 5
    final RtgModelBuilder.RtgMoveBuilder moveC = builder.createOutboundMove()

                                                        .from(builder.coordinate("A2", 1, 2, 1))

                                                        .to(builder.coordinate("T2", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
                                                                            builder.nowMinus(5, TimeUnit.SECONDS));

    // Move D on row (bay) 1, cell 2, time now - 1
    final RtgModelBuilder.RtgMoveBuilder moveD = builder.createOutboundMove()

                                                        .from(builder.coordinate("A2", 1, 2, 2))

                                                        .to(builder.coordinate("T2", 2, 1, 1))

                                                        .withMoveKind(WiMoveKindEnum.YardMove)

                                                        .withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1),
                                                                            builder.nowMinus(1, TimeUnit.SECONDS));

    // Same edges as the single-block test; each edge stays within one block.
    builder.getPrecedenceModel().addPrecedenceRelation(moveD, moveC, RELATION_TYPE);
    builder.getPrecedenceModel().addPrecedenceRelation(moveB, moveA, RELATION_TYPE);

    builder.shuffleMovesList();

    // A single run assigns moves to both cranes.
    executeStrategy(builder);

    // A follows its predecessor B on the A1 crane.
    Assert.assertEquals("testComplexDependenciesTwoStacksInDiffBlocks()", 2, moveA.getAssignment().getSequence());
    Assert.assertEquals("testComplexDependenciesTwoStacksInDiffBlocks()", 1, moveB.getAssignment().getSequence());

    // C follows its predecessor D on the A2 crane, restarting at 1 and 2 as on the A1 crane.
    Assert.assertEquals("testComplexDependenciesTwoStacksInDiffBlocks()", 2, moveC.getAssignment().getSequence());
    Assert.assertEquals("testComplexDependenciesTwoStacksInDiffBlocks()", 1, moveD.getAssignment().getSequence());
  }

  /**
   * Offers the three top moves of the path-overlap layout to pickNext and checks which one ranks
   * first.
   */
  @Test
  public void testPickNextWithPathOverlapAndPriorities() {
    // invoke builds the layout and returns the same setup object, so the getters can be read right
    // away.
    PathOverlapPrioritiesBuilderSetup builderSetup = new PathOverlapPrioritiesBuilderSetup().invoke();
    RtgModelBuilder builder = builderSetup.getBuilder();

    // Each path's A move is the top of its stack, so these three are the only moves free to start.
    final RtgModelBuilder.RtgMoveBuilder path1MoveA = builderSetup.getPath1MoveA();
    final RtgModelBuilder.RtgMoveBuilder path2MoveA = builderSetup.getPath2MoveA();
    final RtgModelBuilder.RtgMoveBuilder path3MoveA = builderSetup.getPath3MoveA();

    // Created directly rather than through executeStrategy, so no assignment happens before
    // pickNext.
    final BaseRtgSequencerSimpleSolveStrategy solveStrategy = createMockedSimpleSolveStrategy(builder);

    // Candidates in path order 1, 2, 3, with waits of 7 s, 18 s and 1 s.
    final List<IRtgMove> nextMoves = solveStrategy.pickNext(builder.getPrecedenceModel().getGraph(),
                                                            Arrays.asList(path1MoveA, path2MoveA, path3MoveA));

    // path3MoveA has the shortest wait, yet it is expected first; it is the only candidate whose
    // successor (path3MoveB) is marked for priority.
    Assert.assertEquals("testPickNextWithPathOverlapAndPriorities() - expected nextMoves[0] to be moveB",
                 path3MoveA,
                 nextMoves.get(0));
  }

  /**
   * Case A:
   * Sequences all moves of the path overlap setup without any additional priority.
   */
  @Test
  public void testPathOverlapPrioritiesCaseA() {
    // The layout is used unchanged, so path3MoveB is the only move marked for priority.
    PathOverlapPrioritiesBuilderSetup builderSetup = new PathOverlapPrioritiesBuilderSetup().invoke();
    RtgModelBuilder builder = builderSetup.getBuilder();
    // Runs the full strategy on the single lane-wide crane, numbering all seven moves from 1 to 7.
    executeStrategy(builder);

    // Path 3 - A and B
    Assert.assertEquals("testPathOverlapPriorities()", 1, builderSetup.getPath3MoveA().getAssignment().getSequence());
    // Path 3's A (1 s wait) and then its priority B move come first, ahead of moves that have
    // waited longer.
    Assert.assertEquals("testPathOverlapPriorities()", 2, builderSetup.getPath3MoveB().getAssignment().getSequence());
    // Path 2-A
    Assert.assertEquals("testPathOverlapPriorities()", 3, builderSetup.getPath2MoveA().getAssignment().getSequence());
    // Path 1 - A and B
    Assert.assertEquals("testPathOverlapPriorities()", 4, builderSetup.getPath1MoveA().getAssignment().getSequence());
    // After path 2's A (18 s) and path 1's A (7 s), path 1's B (17 s) is expected ahead of path
    // 2's B (1 s).
    Assert.assertEquals("testPathOverlapPriorities()", 5, builderSetup.getPath1MoveB().getAssignment().getSequence());
    // Path 2 - B
    Assert.assertEquals("testPathOverlapPriorities()", 6, builderSetup.getPath2MoveB().getAssignment().getSequence());
    // Move C
    Assert.assertEquals("testPathOverlapPriorities()", 7, builderSetup.getMoveC().getAssignment().getSequence());
  }

  /**
   * Case B
   * Same as previous, except move 2A is marked as priority
   */
  @Test
  public void testPathOverlapPrioritiesCaseB() {
    // Same layout as Case A, with an extra priority mark added below.
    PathOverlapPrioritiesBuilderSetup builderSetup = new PathOverlapPrioritiesBuilderSetup().invoke();
    RtgModelBuilder builder = builderSetup.getBuilder();
    // Called after invoke has already shuffled the moves, so this adds a second priority move to
    // the layout.
    builderSetup.getPath2MoveA().setMarkedForPriority();
    // Runs the strategy once both path2MoveA and path3MoveB are marked.
    executeStrategy(builder);

    // Path 2-A
    Assert.assertEquals("testPathOverlapPriorities()", 1, builderSetup.getPath2MoveA().getAssignment().getSequence());
    // Path 3 - A and B
    Assert.assertEquals("testPathOverlapPriorities()", 2, builderSetup.getPath3MoveA().getAssignment().getSequence());
    // Path 3's A and B follow straight after the newly marked path2MoveA, again pulled ahead by
    // path3MoveB's priority.
    Assert.assertEquals("testPathOverlapPriorities()", 3, builderSetup.getPath3MoveB().getAssignment().getSequence());
    // Path 1 - A and B
    Assert.assertEquals("testPathOverlapPriorities()", 4, builderSetup.getPath1MoveA().getAssignment().getSequence());
    // The rest follows Case A's order: path 1's A and B, then path 2's B.
    Assert.assertEquals("testPathOverlapPriorities()", 5, builderSetup.getPath1MoveB().getAssignment().getSequence());
    // Path 2 - B and move C
    Assert.assertEquals("testPathOverlapPriorities()", 6, builderSetup.getPath2MoveB().getAssignment().getSequence());
    // Move C has all six path moves as predecessors and is always expected last.
    Assert.assertEquals("testPathOverlapPriorities()", 7, builderSetup.getMoveC().getAssignment().getSequence());
  }



  /**
   * Executes the simple solve strategy
   * @param inBuilder builder with crane and moves to sequence
   */
  private void executeStrategy(final RtgModelBuilder inBuilder) {
    // A new strategy is built from the builder each time, so nothing carries over between calls.
    final BaseRtgSequencerSimpleSolveStrategy solveStrategy = createMockedSimpleSolveStrategy(inBuilder);
    // Sequences the builder's moves for every crane in the model; the results are read back from
    // each move's assignment.
    solveStrategy.assignMovesToAllCranes();
  }

  /**
   * Builds the shared layout: three stacks in bay 1 of block A1 (cells 1 to 3), each with an A
   * move at tier 3 over a B move at tier 2, plus move C at cell 1 tier 1. Fields stay null until
   * invoke is called.
   */
  private class PathOverlapPrioritiesBuilderSetup {
    /**
     * Owns every move below; tests pass it to executeStrategy or to
     * createMockedSimpleSolveStrategy.
     */
    private RtgModelBuilder _builder;
    private RtgModelBuilder.RtgMoveBuilder _path1MoveA;
    private RtgModelBuilder.RtgMoveBuilder _path2MoveA;
    private RtgModelBuilder.RtgMoveBuilder _path3MoveA;
    private RtgModelBuilder.RtgMoveBuilder _path1MoveB;
    private RtgModelBuilder.RtgMoveBuilder _path2MoveB;
    private RtgModelBuilder.RtgMoveBuilder _path3MoveB;
    /**
     * Move C is a successor of all six path moves.
     */
    private RtgModelBuilder.RtgMoveBuilder _moveC;

    /**
     * Plain getters; each returns null if invoke has not yet run.
     */
    public RtgModelBuilder getBuilder() {
      return _builder;
    }

    public RtgModelBuilder.RtgMoveBuilder getPath1MoveA() {
      return _path1MoveA;
    }

    public RtgModelBuilder.RtgMoveBuilder getPath2MoveA() {
      return _path2MoveA;
    }

    public RtgModelBuilder.RtgMoveBuilder getPath3MoveA() {
      return _path3MoveA;
    }

    public RtgModelBuilder.RtgMoveBuilder getPath1MoveB() {
      return _path1MoveB;
    }

    public RtgModelBuilder.RtgMoveBuilder getPath2MoveB() {
      return _path2MoveB;
    }

    public RtgModelBuilder.RtgMoveBuilder getPath3MoveB() {
      return _path3MoveB;
    }

    public RtgModelBuilder.RtgMoveBuilder getMoveC() {
      return _moveC;
    }

    /**
     * Creates the builder, crane, moves and edges, then returns this so a caller can chain
     * getters. Calling it again replaces every field with a new layout.
     */
    public PathOverlapPrioritiesBuilderSetup invoke() {
      // A new builder per invoke keeps each test's layout separate.
      _builder = RtgModelFactory.newBuilderForLaneA();
      // One crane covering the lane takes all seven moves, numbering them from 1 to 7.
      _builder.createCrane().coveringEntireLane();

      // Path 1
      // Move A on row (bay) 1, cell 1, tier 3, time now - 7
      _path1MoveA = _builder.createOutboundMove()
                            .from(_builder.coordinate("A1", 1, 1, 3))
                            .to(_builder.coordinate("T1", 2, 1, 1))
                            .withMoveKind(WiMoveKindEnum.YardMove)
                            .withTruckArrivedAt(_builder.coordinate("T1", 2, 1, 1),
              _builder.nowMinus(7, TimeUnit.SECONDS));

      // Move B on row (bay) 1, cell 1, tier 2, time now - 17
      _path1MoveB = _builder.createOutboundMove()
                            .from(_builder.coordinate("A1", 1, 1, 2))

                            .to(_builder.coordinate("T1", 2, 1, 1))

                            .withMoveKind(WiMoveKindEnum.YardMove)

                            .withTruckArrivedAt(_builder.coordinate("T1", 2, 1, 1),
                              _builder.nowMinus(17, TimeUnit.SECONDS));

      // Path 2
      // Move A on row (bay) 1, cell 2, tier 3, time now - 18
      _path2MoveA = _builder.createOutboundMove()

                            .from(_builder.coordinate("A1", 1, 2, 3))

                            .to(_builder.coordinate("T1", 2, 1, 1))

                            .withMoveKind(WiMoveKindEnum.YardMove)

                            .withTruckArrivedAt(_builder.coordinate("T1", 2, 1, 1),
                              _builder.nowMinus(18, TimeUnit.SECONDS));

      // Move B on row (bay) 1, cell 2, tier 2, time now - 1
      _path2MoveB = _builder.createOutboundMove()

                            .from(_builder.coordinate("A1", 1, 2, 2))

                            .to(_builder.coordinate("T1", 2, 1, 1))

                            .withMoveKind(WiMoveKindEnum.YardMove)

                            .withTruckArrivedAt(_builder.coordinate("T1", 2, 1, 1),
                              _builder.nowMinus(1, TimeUnit.SECONDS));

      // Path 3
      // Move A on row (bay) 1, cell 3, tier 3, time now - 1
      _path3MoveA = _builder.createOutboundMove()

                            .from(_builder.coordinate("A1", 1, 3, 3))

                            .to(_builder.coordinate("T1", 2, 1, 1))

                            .withMoveKind(WiMoveKindEnum.YardMove)

                            .withTruckArrivedAt(_builder.coordinate("T1", 2, 1, 1),
                              _builder.nowMinus(1, TimeUnit.SECONDS));

      // Move B on row (bay) 1, cell 3, tier 2, time now - 3, marked for priority
      _path3MoveB = _builder.createOutboundMove()

                            .from(_builder.coordinate("A1", 1, 3, 2))

                            .to(_builder.coordinate("T1", 2, 1, 1))

                            .withMoveKind(WiMoveKindEnum.YardMove)

            .withMarkedForPriority()

                            .withTruckArrivedAt(_builder.coordinate("T1", 2, 1, 1),
              _builder.nowMinus(3, TimeUnit.SECONDS));

      // Move C on row (bay) 1, cell 1, tier 1, time now - 5
      _moveC = _builder.createOutboundMove()
                       .from(_builder.coordinate("A1", 1, 1, 1))

                       .to(_builder.coordinate("T1", 1, 1, 1))

                       .withMoveKind(WiMoveKindEnum.YardMove)

                       .withTruckArrivedAt(_builder.coordinate("T1", 1, 1, 1),
          _builder.nowMinus(5, TimeUnit.SECONDS));

      // Path 1 structure
      _builder.getPrecedenceModel().addPrecedenceRelation(_path1MoveA, getMoveC(), RELATION_TYPE);
      // Inside each path, the A move on top must come before the B move beneath it.
      _builder.getPrecedenceModel().addPrecedenceRelation(_path1MoveA, _path1MoveB, RELATION_TYPE);
      // Each B move is also a direct predecessor of C, which lies under the B move of path 1.
      _builder.getPrecedenceModel().addPrecedenceRelation(_path1MoveB, getMoveC(), RELATION_TYPE);

      // Path 2 structure
      _builder.getPrecedenceModel().addPrecedenceRelation(_path2MoveA, getMoveC(), RELATION_TYPE);
      // Path 2 follows the same edge pattern as path 1, in cell 2.
      _builder.getPrecedenceModel().addPrecedenceRelation(_path2MoveA, _path2MoveB, RELATION_TYPE);
      // Together with the other paths, this makes all six path moves predecessors of C, so their
      // paths overlap at C.
      _builder.getPrecedenceModel().addPrecedenceRelation(_path2MoveB, getMoveC(), RELATION_TYPE);

      // Path 3 structure
      _builder.getPrecedenceModel().addPrecedenceRelation(_path3MoveA, getMoveC(), RELATION_TYPE);
      // Path 3 uses the same pattern in cell 3; its B move is the one marked for priority.
      _builder.getPrecedenceModel().addPrecedenceRelation(_path3MoveA, _path3MoveB, RELATION_TYPE);
      // Last edge; C now has three direct A predecessors and three direct B predecessors.
      _builder.getPrecedenceModel().addPrecedenceRelation(_path3MoveB, getMoveC(), RELATION_TYPE);

      // Shuffled at the end, so every test using this setup gets the moves in a different list
      // order.
      _builder.shuffleMovesList();
      return this;
    }
  }
}
